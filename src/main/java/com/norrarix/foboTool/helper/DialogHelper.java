/*
 * Shows one modal dialog at a time (warning, confirm or loading) on the fragment manager of an
 * UltraMainActivity, and lets callers update or close it later. A single static field holds
 * whichever dialog was shown last. Every show method first dismisses that dialog and then replaces
 * it, so a new dialog closes the previous one whatever its kind. The dismiss and update methods
 * check the stored dialog's class, so each one acts only on its own kind of dialog.
 */
package com.norrarix.foboTool.helper;

import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;

import com.norrarix.foboTool.activities.UltraMainActivity;
import com.norrarix.foboTool.dialogs.ConfirmDialog;
import com.norrarix.foboTool.dialogs.LoadingDialog;
import com.norrarix.foboTool.dialogs.WarningInfoDialog;

public class DialogHelper {

    /**
     * Holds the last dialog shown by any show method. Dismissing does not clear it, so it keeps
     * pointing at the closed dialog until the next show call replaces it.
     */
    public static DialogFragment dialogFragment;

    /**
     * The title and message are passed to WarningInfoDialog.newInstance in the order (title,
     * message), and the click listener is handed over unchanged.
     */
    public static void showWarningInfoDialog(Context context, String message, String title, DialogInterface.OnClickListener dialogClickListener){
        //dismiss previous+++++++++++++++++++++++++++++++++++++++
        if (dialogFragment != null){
            try {
                dialogFragment.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //dismiss previous ---------------------------------------
        dialogFragment = WarningInfoDialog.newInstance(title, message, dialogClickListener);
        // The dialog is not cancelable, so a back press or a touch outside does not close it; only
        // its own buttons or a dismiss call can.
        dialogFragment.setCancelable(false);
        try {
            // The context must be an UltraMainActivity. Any other context throws
            // ClassCastException inside this try, which is only printed, so no dialog appears
            // while dialogFragment still holds the new instance.
            dialogFragment.show(((UltraMainActivity)context).getSupportFragmentManager(),"WarningInfoDialog");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void dismissWarningInfoDialog(){
        // If the current dialog is a confirm or loading dialog, this does nothing, so it never
        // closes another kind of dialog.
        if (dialogFragment != null && dialogFragment instanceof WarningInfoDialog){
            try {
                dialogFragment.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showConfirmDialog(Context context, String message, String title, String titleOk, String titleCancel,DialogInterface.OnClickListener dialogClickOk,DialogInterface.OnClickListener dialogClickCancel){
        //dismiss previous+++++++++++++++++++++++++++++++++++++++
        if (dialogFragment != null){
            try {
                dialogFragment.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //dismiss previous ---------------------------------------
        dialogFragment = ConfirmDialog.newInstance(message, title, titleOk,titleCancel, dialogClickOk,dialogClickCancel);
        dialogFragment.setCancelable(false);
        try {
            dialogFragment.show(((UltraMainActivity)context).getSupportFragmentManager(),"ConfirmDialog");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void dismissConfirmDialog(){
        // Acts only when a ConfirmDialog is current, for the same reason as the warning dismiss.
        if (dialogFragment != null && dialogFragment instanceof ConfirmDialog){
            try {
                dialogFragment.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showLoadingDialog(Context context, String message, String title){
        //dismiss previous+++++++++++++++++++++++++++++++++++++++
        if (dialogFragment != null){
            try {
                dialogFragment.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //dismiss previous ---------------------------------------
        dialogFragment = LoadingDialog.newInstance(message, title);
        dialogFragment.setCancelable(false);
        try {
            dialogFragment.show(((UltraMainActivity)context).getSupportFragmentManager(),"LoadingDialog");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Progress reaches the loading dialog only when it is the current dialog; otherwise the call
     * is dropped silently. For example, after showConfirmDialog, setLoadingDialogProgress(5, 10)
     * has no effect.
     */
    public static void setLoadingDialogProgress(int progress, int maxProgress){
        if (dialogFragment != null && dialogFragment instanceof LoadingDialog) {
            ((LoadingDialog) dialogFragment).setProgress(progress, maxProgress);
        }
    }

    public static void setLoadingMessage(String message) {
        // The same type check applies here, so a message update sent while another kind of dialog
        // is showing is lost.
        if (dialogFragment != null && dialogFragment instanceof LoadingDialog) {
            ((LoadingDialog) dialogFragment).setMessage(message);
        }
    }

    public static void dismissLoadingDialog(){
        if (dialogFragment != null && dialogFragment instanceof LoadingDialog){
            try {
                dialogFragment.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
