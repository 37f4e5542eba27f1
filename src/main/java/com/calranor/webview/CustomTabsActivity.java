package com.calranor.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;

/**
 * Transparent host of a Custom Tab: OPEN_ACTION opens the "url" extra in a tab above it, and
 * CLOSE_ACTION, which CustomTabs sends to the running instance, finishes it and the tab above it.
 */
public class CustomTabsActivity extends Activity {
    /**
     * These strings must match the actions CustomTabs puts on the intents it sends.
     */
    public static final String OPEN_ACTION = "com.calranor.webview.CustomTabsActivity.OPEN";
    public static final String CLOSE_ACTION = "com.calranor.webview.CustomTabsActivity.CLOSE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent, not the one that created the
        // activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from the tab means the user closed it: the game below gets its screen back.
        finish();
    }

    /**
     * An intent with neither action is ignored and the activity stays open.
     */
    private void handleIntent(Intent intent) {
        if (CLOSE_ACTION.equals(intent.getAction())) {
            finish();
        } else if (OPEN_ACTION.equals(intent.getAction())) {
            String url = intent.getStringExtra("url");
            new CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(url));
        }
    }
}
