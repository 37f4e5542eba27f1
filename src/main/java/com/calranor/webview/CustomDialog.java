package com.calranor.webview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Full-screen, transparent, title-less dialog that hosts the plugin layout.
 */
public class CustomDialog extends Dialog {
    public CustomDialog(Context context, View pluginLayout) {
        super(context);
        // Must come before setContentView, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Outside taps never close the dialog; the back key still can.
        setCanceledOnTouchOutside(false);
        setContentView(pluginLayout);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Display cutout mode exists only from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // Let the dialog extend into the display cutout area on the short edges.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // Fill the whole screen
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void show()
    {

        // Applied after super.show() because the decor view and its flags are set up when the
        // dialog is shown.
        super.show();

        // Hide action and navigation bar
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                // This flag lets applications get hide navigation and status bars but still be
                // able to receive touch events. It behaves just like
                // SYSTEM_UI_FLAG_IMMERSIVE, but does not prevent the user from receiving
                // touch events outside of your app.
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                // Hide the nav bar and status bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                // Keep the app content behind the bars even if user has them revealed
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

        Window window = getWindow();
        window.getDecorView().setSystemUiVisibility(flags);
    }
}
