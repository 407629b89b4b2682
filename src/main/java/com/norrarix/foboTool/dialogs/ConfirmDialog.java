/*
 * Builds a two-button alert from the values given to newInstance: a title, a message, and a
 * positive and a negative button, each with the label and click listener the caller supplies.
 */
package com.norrarix.foboTool.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * A heading, a text and two buttons, each with its own listener.
 */
public class ConfirmDialog extends DialogFragment {
    private String heading, text, titleOk, titleCancel;
    private DialogInterface.OnClickListener onClickOk, onClickCancel;

    /**
     * The values are kept in plain fields, and onCreateDialog reads them when the dialog is built;
     * a null listener leaves that button only dismissing the dialog.
     */
    public static ConfirmDialog newInstance(String heading, String text, String titleOk, String titleCancel, DialogInterface.OnClickListener onClickOk, DialogInterface.OnClickListener onClickCancel) {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.heading = heading;
        dialog.text = text;
        dialog.titleOk = titleOk;
        dialog.titleCancel = titleCancel;
        dialog.onClickOk = onClickOk;
        dialog.onClickCancel = onClickCancel;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(heading)
                .setMessage(text)
                .setPositiveButton(titleOk, onClickOk)
                .setNegativeButton(titleCancel, onClickCancel)
                .create();
    }
}
