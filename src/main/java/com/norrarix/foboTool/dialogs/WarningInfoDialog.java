/*
 * Builds a one-button alert whose button carries the platform's OK label; the given listener runs
 * when OK is pressed, and a null listener only dismisses the dialog.
 */
package com.norrarix.foboTool.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * A heading, a text and one OK button, which runs the listener when one is given.
 */
public class WarningInfoDialog extends DialogFragment {
    private String heading, text;
    private DialogInterface.OnClickListener onClickListener;

    /**
     * The parameter order is message text first and heading second, the reverse of
     * ConfirmDialog.newInstance.
     */
    public static WarningInfoDialog newInstance(String text, String heading, DialogInterface.OnClickListener onClickListener) {
        WarningInfoDialog dialog = new WarningInfoDialog();
        dialog.text = text;
        dialog.heading = heading;
        dialog.onClickListener = onClickListener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(heading)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .create();
    }
}
