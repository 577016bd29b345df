package com.taobao.weex.bridge;

/**
 * Stand-in for the Weex runtime's callback into a page script: invoke delivers a result and
 * releases the callback, invokeAndKeepAlive delivers one and keeps it for later results.
 */
public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
