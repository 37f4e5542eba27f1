package com.calranor.webview;

import android.app.Activity;
import android.webkit.JavascriptInterface;

/**
 * Bridge between a web view's JavaScript and the host; only the one-argument call is exposed to
 * scripts.
 */
public interface CWebViewPluginInterface {
    /***
     * Entry point for JavaScript; forwards the message as a "CallFromJS" callback
     */
    @JavascriptInterface
    void call(String arg);

    /***
     * Dispatch a callback of a specific callback type
     * @param name executed callback type
     * @param arg   message passed to the callback
     */
    void call(String name, String arg);

    Activity getActivity();
    String getInterfaceName();


    /**
     * True when a back-button handler is registered, letting the caller decide whether to handle
     * back itself.
     */
    boolean isGoBackCallbackSet();
    void SetKeyboardVisible(boolean show);
}
