package io.dcloud.feature.uniapp;

import android.app.Application;

/**
 * Stand-in for the uni-app runtime's hook interface: the runtime creates the plug-in's hooks class
 * and calls it when the main process or a sub-process starts.
 */
public interface UniAppHookProxy {
    void onSubProcessCreate(Application application);

    void onCreate(Application application);
}
