/*
 * Asks CustomTabsActivity to open a URL or to close by starting it with an action string.
 * CLEAR_TOP with SINGLE_TOP makes an existing instance in the task receive the intent instead of a
 * new one being stacked.
 */
package com.calranor.webview;

import android.content.Context;
import android.content.Intent;

public class CustomTabs {
    private Context mContext;
    private final Object mCallbackLock = new Object();

    public CustomTabs(Context context) {
        mContext = context;
    }

    public void close() {
        Intent intent = new Intent(mContext, CustomTabsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(CustomTabsActivity.CLOSE_ACTION);
        mContext.startActivity(intent);
    }

    public void open(String url) {
        Intent intent = new Intent(mContext, CustomTabsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(CustomTabsActivity.OPEN_ACTION);

        // The address travels under the "url" extra; close sends no extras.
        intent.putExtra("url", url);
        mContext.startActivity(intent);
    }
}
