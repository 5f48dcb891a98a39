/*
 * Asks the user to confirm a new event and routes the yes or no answer either back to a target
 * fragment or to local handling. The caller passes the event through show, which stores it in the
 * arguments so onCreateDialog can read it back, including after recreation. When a target fragment
 * is set, the choice is delivered to it as an activity result carrying the event. Without one, no
 * starts DeltaService.doDelta and yes saves the event and opens the cache-clearing dialog.
 */
package com.galnotro.maa.ui.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import java.util.regex.Matcher;

import com.galnotro.maa.App;
import com.galnotro.maa.R;
import com.galnotro.maa.connection.DeltaService;
import com.galnotro.maa.data.CurrentEvent;
import com.galnotro.maa.data.RequestCode;
import com.galnotro.maa.ui.SettingsActivity;

public class NewEventConfirmationDialogFragment extends DialogFragment {


    public static final String CLASS = NewEventConfirmationDialogFragment.class.getName();
    public static final String ARG_EVENT = CLASS + ".event";
    private Handler mHandler = new Handler();


    public void show(final FragmentManager fm, final CurrentEvent event) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_EVENT, event);
        setArguments(args);
        // The actual show runs on a later pass of the looper that created the handler, and the
        // dialog is tagged with the class name.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                show(fm, CLASS);
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final CurrentEvent event = getArguments().getParcelable(ARG_EVENT);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


        builder.setTitle(R.string.new_event_dialog_title);
        String message = App.getContext().getString(R.string.new_event_dialog_message);
        // quoteReplacement keeps any dollar sign or backslash in the name literal: for a message
        // "Join %s?" and a name "A$1", the result is "Join A$1?" instead of a group-reference
        // error. A null name leaves the slot empty.
        message = message.replaceFirst("%s", Matcher.quoteReplacement(event.name == null ? "" : event.name));
        builder.setMessage(message);
        builder.setCancelable(false);


        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Fragment targetFragment = getTargetFragment();
                if (targetFragment != null) {
                    Intent intent = new Intent().putExtra(SettingsActivity.SyncFragment.ARG_EVENT, event);
                    // The result code is the id of the clicked button,
                    // DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE, so the target fragment
                    // tells yes from no by that code.
                    targetFragment.onActivityResult(RequestCode.CONFIRMATION, which, intent);
                } else {

                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            DeltaService.doDelta(getActivity());
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            event.save();
                            new ClearCacheDialogFragment().showDialog(getActivity().getFragmentManager());
                            break;
                    }
                }
            }
        };

        builder.setPositiveButton(R.string.yes, onClickListener);
        builder.setNegativeButton(R.string.no, onClickListener);


        return builder.create();

    }

}
