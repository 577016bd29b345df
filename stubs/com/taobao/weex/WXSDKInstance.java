package com.taobao.weex;

import android.content.Context;

/** Stand-in for the Weex page instance that the runtime hands each module; its context is the page's Activity. */
public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
