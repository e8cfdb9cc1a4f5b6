package com.elrivex.littleprofessor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Tells what is new in this version, shown once after an update.
 */
public class WhatsNewDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built in onCreateDialog so the fragment can rebuild it after recreation. OK has no
        // listener and only dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.whats_new_title)
                .setMessage(R.string.whats_new_message)
                .setPositiveButton(R.string.dlg_button_ok, null)
                .create();
    }
}
