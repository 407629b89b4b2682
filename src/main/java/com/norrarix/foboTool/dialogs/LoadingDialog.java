/*
 * Shows a titled dialog with a message line and a progress bar, both taken from the dialog_loading
 * layout. setMessage and setProgress store their values and push them to the views once those
 * views exist, so updates made before or after creation both end up shown.
 */
package com.norrarix.foboTool.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.norrarix.foboTool.R;

/**
 * A heading over a text and a progress bar. The text and progress may be set before the dialog is
 * created.
 */
public class LoadingDialog extends DialogFragment {
    private String heading, text;
    /**
     * max starts at 100, so a dialog that never gets setProgress shows 0 of 100.
     */
    private int progress, max = 100;
    private TextView textView;
    private ProgressBar progressBar;

    public static LoadingDialog newInstance(String heading, String text) {
        LoadingDialog dialog = new LoadingDialog();
        dialog.heading = heading;
        dialog.text = text;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The views are bound first, and then the stored text and progress are replayed into them
        // through the same setters that callers use.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_loading, null);
        textView = view.findViewById(R.id.textView_loading_message);
        progressBar = view.findViewById(R.id.progressBar_loading);
        setMessage(text);
        setProgress(progress, max);
        return new AlertDialog.Builder(getActivity()).setTitle(heading).setView(view).create();
    }

    public void setProgress(int progress, int max) {
        this.progress = progress;
        this.max = max;
        if (progressBar != null) {
            progressBar.setMax(max);
            progressBar.setProgress(progress);
        }
    }

    public void setMessage(String text) {
        this.text = text;
        if (textView != null) {
            textView.setText(text);
        }
    }
}
