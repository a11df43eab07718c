package com.valnetix.util.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class DialogUtils {

    /** Show the HTML rendered in a dialog with an OK button; its links can be followed. */
    public static void showHTMLDialog(Activity activity, String html) {
        // The message view exists only once the dialog is shown, so the movement method is set
        // after show(); without it links are drawn but taps do nothing.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(Html.fromHtml(html))
                .setPositiveButton(android.R.string.ok, null)
                .show();
        ((TextView) dialog.findViewById(android.R.id.message))
                .setMovementMethod(LinkMovementMethod.getInstance());
    }
}
