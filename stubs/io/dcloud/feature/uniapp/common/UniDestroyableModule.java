package io.dcloud.feature.uniapp.common;

import com.taobao.weex.WXSDKInstance;

/**
 * Stand-in for the uni-app runtime's module base class: the runtime sets the page instance before
 * a page calls the module, forwards permission results, and destroys the module with the page.
 */
public abstract class UniDestroyableModule {
    public WXSDKInstance mWXSDKInstance;

    public abstract void destroy();

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
