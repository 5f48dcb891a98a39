/*
 * Shows a non-cancelable message with a single OK button, built fluently. The constructor gives
 * the fragment an empty argument bundle, and title and message write into it and return the same
 * instance. show then adds the dialog on a later looper pass, with no tag.
 */
package com.galnotro.maa.ui.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

public class SupportNotificationDialogFragment extends DialogFragment {


    private static final String CLASS = SupportNotificationDialogFragment.class.getName();
    private static final String ARG_TITLE = CLASS + ".title";
    private static final String ARG_MESSAGE = CLASS + ".message";

    private Handler mHandler = new Handler();


    public SupportNotificationDialogFragment(){
        setArguments(new Bundle());
    }

    public SupportNotificationDialogFragment title(String title){
        getArguments().putString(ARG_TITLE, title);
        return this;
    }
    public SupportNotificationDialogFragment message(String message){
        getArguments().putString(ARG_MESSAGE, message);
        return this;
    }

    public void show(final FragmentManager fm) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                show(fm, null);
            }
        });
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getArguments().getString(ARG_TITLE));
        builder.setMessage(getArguments().getString(ARG_MESSAGE));
        builder.setCancelable(false);
        // A null listener still closes the dialog on OK, which is the only way out because back
        // presses and outside touches are disabled.
        builder.setNeutralButton(android.R.string.ok, null);

        return builder.create();
    }

}
