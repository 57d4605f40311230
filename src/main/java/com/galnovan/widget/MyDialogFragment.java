package com.galnovan.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Progress dialog as a fragment: an indeterminate spinner with an optional message, which is
 * kept in the arguments so a recreated fragment shows it again.
 */
public class MyDialogFragment extends DialogFragment {

    private static final String ARG_MSG = "msg";

    public MyDialogFragment() {
    }

    public MyDialogFragment(String msg) {
        Bundle args = new Bundle();
        args.putString(ARG_MSG, msg);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        String msg = getArguments() == null ? null : getArguments().getString(ARG_MSG);
        if (msg != null) {
            dialog.setMessage(msg);
        }
        return dialog;
    }
}
