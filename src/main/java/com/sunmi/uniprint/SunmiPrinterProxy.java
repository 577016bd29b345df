/*
 * Called by the uni-app runtime at start-up, each hook registers the four printer modules under
 * fixed JS names, with Sunmi-Print-Self mapped to SunmiPrintS and each other name mapped to its
 * own module class. A WXException from any registration is only logged, and it skips the
 * registrations after it in that hook.
 */
package com.sunmi.uniprint;

import android.app.Application;

import com.taobao.weex.common.WXException;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKEngine;

/**
 * Registers the same four module names both in the main process and in sub-processes, so JS can
 * reach them from either one.
 */
public class SunmiPrinterProxy implements UniAppHookProxy {
    @Override
    public void onSubProcessCreate(Application application) {
        try {
            UniSDKEngine.registerUniModule("Sunmi-Print-Outter", SunmiPrintO.class);
            UniSDKEngine.registerUniModule("Sunmi-Print-Self", SunmiPrintS.class);
            UniSDKEngine.registerUniModule("Sunmi-Print-Ble", SunmiPrintBle.class);
            UniSDKEngine.registerUniModule("Sunmi-Print-Inner", SunmiPrintI.class);
        } catch (WXException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Application application) {
        try {
            //注册uniAPP模块
            UniSDKEngine.registerUniModule("Sunmi-Print-Outter", SunmiPrintO.class);
            UniSDKEngine.registerUniModule("Sunmi-Print-Self", SunmiPrintS.class);
            UniSDKEngine.registerUniModule("Sunmi-Print-Ble", SunmiPrintBle.class);
            UniSDKEngine.registerUniModule("Sunmi-Print-Inner", SunmiPrintI.class);
        } catch (WXException e) {
            e.printStackTrace();
        }
    }
}
