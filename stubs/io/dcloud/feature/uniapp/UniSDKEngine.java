package io.dcloud.feature.uniapp;

import com.taobao.weex.common.WXException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the uni-app runtime's module registry: keeps each registered module name and class,
 * so the host can create a module when a page asks for it by name.
 */
public class UniSDKEngine {
    private static final Map<String, Class<?>> MODULES = new ConcurrentHashMap<>();

    public static boolean registerUniModule(String moduleName, Class<?> moduleClass)
            throws WXException {
        MODULES.put(moduleName, moduleClass);
        return true;
    }

    /** The class registered under the name, or null; the host's way to create modules. */
    public static Class<?> getModuleClass(String moduleName) {
        return MODULES.get(moduleName);
    }
}
