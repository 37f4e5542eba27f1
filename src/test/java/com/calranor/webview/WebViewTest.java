/*
 * Tests the Android side of the web view plug-in with Robolectric. CWebViewPluginInterfaceNative
 * routes named calls to native callback addresses; a shadow of its static callNativeCallback
 * records each one as "address:message" in a list that setUp clears. Further tests check that
 * CustomDialog shows full screen, transparent and immersive, and that CustomTabs starts
 * CustomTabsActivity with an open action, that activity starts a view intent for the URL, and
 * either a close action or a return from the tab finishes it.
 */
package com.calranor.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The shadow replaces callNativeCallback for the whole class, so routing can be checked without
 * any native code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewTest.ShadowNativeWebView.class)
public class WebViewTest {
    /** The game's web view plug-in, which receives the native callbacks. */
    @Implements(CWebViewPluginInterfaceNative.class)
    public static class ShadowNativeWebView {
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void callNativeCallback(long nativeWebviewCallbackAddress, String msg) {
            calls.add(nativeWebviewCallbackAddress + ":" + msg);
        }
    }

    private Activity activity;

    @Before
    public void setUp() {
        // The call list is static and kept across tests, so it is emptied before each one.
        ShadowNativeWebView.calls.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void callsReachTheNativeCallbackSetForTheirName() {
        CWebViewPluginInterfaceNative bridge = new CWebViewPluginInterfaceNative(activity);
        // With no callback set, the call reaches nothing and only logs a warning under the
        // UbiWebview tag.
        bridge.call("CallOnHooked", "unset");
        assertEquals("[WARNING] Web View callback is not set!", ShadowLog.getLogsForTag("UbiWebview").get(0).msg);
        // Each call name has its own address: CallOnHooked uses the plain callback (11),
        // CallOnStarted the started one (22) and CallOnBackButtonPressed the back-button one (33).
        bridge.setNativeCallback(11);
        bridge.setNativeOnStartedCallback(22);
        bridge.setNativeOnBackButtonPressedCallback(33);
        // Setting the back-button callback makes isGoBackCallbackSet true; the removal test shows
        // it turning false again.
        assertTrue(bridge.isGoBackCallbackSet());

        bridge.call("CallOnHooked", "hooked");
        bridge.call("CallOnStarted", "started");
        bridge.call("CallOnBackButtonPressed", "back");
        // An unknown name and the one-argument form reach no callback, so only three entries are
        // expected.
        bridge.call("CallOnSomethingElse", "ignored");
        bridge.call("{\"from\":\"js\"}");

        // Entries keep call order; "11:hooked" is address 11 joined to the message.
        assertEquals(Arrays.asList("11:hooked", "22:started", "33:back"), ShadowNativeWebView.calls);
    }

    @Test
    public void removedCallbacksAreNotCalled() {
        CWebViewPluginInterfaceNative bridge = new CWebViewPluginInterfaceNative(activity);
        bridge.setNativeCallback(11);
        bridge.setNativeOnStartedCallback(22);
        bridge.setNativeOnBackButtonPressedCallback(33);

        // After each remove, calls of that name reach nothing, as when no callback was ever set.
        bridge.removeNativeCallback();
        bridge.removeNativeOnStartedCallback();
        bridge.removeNativeOnBackButtonPressedCallback();
        bridge.call("CallOnHooked", "a");
        bridge.call("CallOnStarted", "b");
        bridge.call("CallOnBackButtonPressed", "c");

        assertFalse(bridge.isGoBackCallbackSet());
        assertEquals(Collections.emptyList(), ShadowNativeWebView.calls);
    }

    @Test
    public void dialogShowsFullScreenTransparentAndImmersive() {
        // Only the window setup is checked, so any View will do as content.
        CustomDialog dialog = new CustomDialog(activity, new View(activity));
        dialog.show();

        Window window = dialog.getWindow();
        assertTrue(dialog.isShowing());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, window.getAttributes().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, window.getAttributes().height);
        // The window background is a ColorDrawable whose colour must be fully transparent.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) window.getDecorView().getBackground()).getColor());
        assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
        // A touch outside the dialog must not cancel it.
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        // Masking with the three flags checks that each is set while ignoring any other flags the
        // dialog adds.
        int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN;
        assertEquals(immersive, window.getDecorView().getSystemUiVisibility() & immersive);
    }

    @Test
    public void customTabOpensTheUrlAndCloseFinishesIt() {
        CustomTabs tabs = new CustomTabs(activity);
        // open does not show the URL itself: it starts CustomTabsActivity with OPEN_ACTION, and
        // that activity, once set up, starts an ACTION_VIEW intent for the same URL.
        tabs.open("https://example.com/rules");
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomTabsActivity.OPEN_ACTION, open.getAction());

        ActivityController<CustomTabsActivity> controller = Robolectric.buildActivity(CustomTabsActivity.class, open).setup();
        Intent tab = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(Uri.parse("https://example.com/rules"), tab.getData());

        // close targets the activity that is already running: with SINGLE_TOP the CLOSE_ACTION
        // intent goes to that instance's onNewIntent, which controller.newIntent imitates here.
        tabs.close();
        Intent close = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomTabsActivity.CLOSE_ACTION, close.getAction());
        assertTrue((close.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        controller.newIntent(close);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void returningFromTheTabFinishesTheHost() {
        // Built by hand with the URL in the "url" extra, without going through CustomTabs.
        Intent open = new Intent(activity, CustomTabsActivity.class).setAction(CustomTabsActivity.OPEN_ACTION)
                .putExtra("url", "https://example.com/");
        ActivityController<CustomTabsActivity> controller = Robolectric.buildActivity(CustomTabsActivity.class, open).setup();

        // Pause, stop and restart imitate leaving for the tab and coming back, and on return the
        // activity finishes itself.
        controller.pause().stop().restart();

        assertTrue(controller.get().isFinishing());
    }
}
