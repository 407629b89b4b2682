/*
 * Shows a toast and cancels the previous one, so messages replace each other instead of queueing;
 * a null context shows nothing.
 */
package com.norrarix.foboTool.helper;

import android.content.Context;
import android.widget.Toast;

public class ToastMessageHelper {
    /**
     * Last toast shown, shared by all callers so the next call can cancel it.
     */
    private static Toast toast;
    public static void showMessage(Context context, String message, boolean longTime){
        if (context != null) {
            if (toast != null) {
                toast.cancel();
            }
            if (longTime) {
                toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            } else {
                toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            }
            toast.show();
        }
    }
}
