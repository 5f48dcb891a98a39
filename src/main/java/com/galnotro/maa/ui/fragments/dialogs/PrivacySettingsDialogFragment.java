/*
 * Shows the user's privacy settings as checkboxes, loading them from the server when the dialog
 * starts and sending the edited values back on save. Two loaders share one callback object: the
 * load loader fetches the settings and fills the checkboxes, and the update loader builds settings
 * from the checkboxes and submits them. Each loader switches the dialog to its progress state when
 * it is created. Its result then shows the content or an error message, or, after a successful
 * update, dismisses the dialog.
 */
package com.galnotro.maa.ui.fragments.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galnotro.maa.R;
import com.galnotro.maa.common.ConnectionException;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.connection.ServiceManager;
import com.galnotro.maa.data.AsyncLoader;
import com.galnotro.maa.data.LoaderPayload;
import com.galnotro.maa.data.PrivacySettings;

public class PrivacySettingsDialogFragment extends DialogFragment {

    /**
     * Used only to post the dismissal out of onLoadFinished.
     */
    private Handler mHandler = new Handler();


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        @SuppressLint("InflateParams") View view = getActivity().getLayoutInflater().inflate(R.layout.privacy_settings, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(view);
        // The listener is null here because onStart installs its own click handler on this button.
        builder.setPositiveButton(R.string.save, null);
        builder.setNegativeButton(R.string.cancel, null);

        return builder.create();

    }

    @Override
    public void onStart() {
        super.onStart();

        // The button only exists once the dialog has been shown, which super.onStart does.
        // Replacing its click listener also bypasses the builder's automatic dismissal, so the
        // dialog stays open while the update runs.
        Button btnUpdate = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLoaderManager().restartLoader(UPDATE_SETTINGS_LOADER, null, loaderCallbacks);
            }
        });
        // restartLoader discards any earlier load, so every start refetches the settings from the
        // server.
        getLoaderManager().restartLoader(LOAD_SETTINGS_LOADER, null, loaderCallbacks);
    }



    /**
     * Hides the save button, the settings and the error text and shows only the progress view, so
     * the user cannot resubmit while a request is in flight.
     */
    private void showProgress() {
        ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
        getDialog().findViewById(R.id.progress).setVisibility(View.VISIBLE);
        getDialog().findViewById(R.id.error_message).setVisibility(View.GONE);
        getDialog().findViewById(R.id.settings_container).setVisibility(View.GONE);
    }

    /**
     * Only reveals the error text; the other views keep whatever state the last show call left
     * them in.
     */
    private void showErrorMessage(int messageId) {
        TextView tvError = (TextView) getDialog().findViewById(R.id.error_message);
        tvError.setVisibility(View.VISIBLE);
        String message = getString(messageId);
        tvError.setText(message);
    }

    private void showContent() {
        ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        getDialog().findViewById(R.id.progress).setVisibility(View.GONE);
        getDialog().findViewById(R.id.error_message).setVisibility(View.GONE);
        getDialog().findViewById(R.id.settings_container).setVisibility(View.VISIBLE);
    }



    /**
     * Distinct ids let the loader manager keep the fetch and the update as separate loaders.
     */
    private static final int LOAD_SETTINGS_LOADER = 12;
    private static final int UPDATE_SETTINGS_LOADER = 13;

    private LoaderManager.LoaderCallbacks<LoaderPayload> loaderCallbacks = new LoaderManager.LoaderCallbacks<LoaderPayload>() {
        @Override
        public Loader<LoaderPayload> onCreateLoader(int id, Bundle args) {

            AsyncLoader loader = null;

            switch (id) {

                case LOAD_SETTINGS_LOADER:
                    // Runs when the loader is created, so the progress state appears before the
                    // request starts.
                    showProgress();
                    loader = new AsyncLoader(getActivity()) {
                        @Override
                        public LoaderPayload loadInBackground() {
                            try {
                                // A connection failure becomes an error payload instead of
                                // propagating, so onLoadFinished sees STATUS_ERROR rather than an
                                // exception.
                                PrivacySettings ss = ServiceManager.getInstance().getPrivacySettings();
                                return new LoaderPayload(LoaderPayload.STATUS_OK, ss);
                            } catch (ConnectionException e) {
                                Utils.printStackTrace(e);
                                return new LoaderPayload(LoaderPayload.STATUS_ERROR);
                            }
                        }
                    };
                    break;

                case UPDATE_SETTINGS_LOADER:
                    showProgress();
                    loader = new AsyncLoader(getActivity()) {
                        @Override
                        public LoaderPayload loadInBackground() {
                            try {
                                // The checkbox states are read when the loader runs, not when the
                                // button is pressed, and each of the eight checkboxes maps to one
                                // visibility field.
                                PrivacySettings ss = new PrivacySettings();
                                Dialog dlg = getDialog();
                                ss.notificationsMessagesVisible = ((CheckBox)dlg.findViewById(R.id.notifications_messages)).isChecked();
                                ss.notificationsFollowersVisible = ((CheckBox)dlg.findViewById(R.id.notifications_followers)).isChecked();
                                ss.notificationsSessionChangesVisible = ((CheckBox)dlg.findViewById(R.id.notifications_session_changes)).isChecked();
                                ss.phoneVisible = ((CheckBox)dlg.findViewById(R.id.phone)).isChecked();
                                ss.mobilePhoneVisible = ((CheckBox)dlg.findViewById(R.id.mobile)).isChecked();
                                ss.primaryEmailVisible = ((CheckBox)dlg.findViewById(R.id.email)).isChecked();
                                ss.nationalityVisible = ((CheckBox)dlg.findViewById(R.id.nationality)).isChecked();
                                ss.sessionAttendanceVisible = ((CheckBox)dlg.findViewById(R.id.session_attendance)).isChecked();

                                ServiceManager.getInstance().updatePrivacySettings(ss);
                                return new LoaderPayload(LoaderPayload.STATUS_OK);
                            } catch (ConnectionException e) {
                                Utils.printStackTrace(e);
                                return new LoaderPayload(LoaderPayload.STATUS_ERROR);
                            }
                        }
                    };
                    break;
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<LoaderPayload> loader, final LoaderPayload payload) {

            switch (loader.getId()) {

                case LOAD_SETTINGS_LOADER:
                    // Content is shown before the checkboxes are filled. On failure the progress
                    // view stays visible beside the error, because showErrorMessage changes
                    // nothing else.
                    if (payload.status == LoaderPayload.STATUS_OK) {
                        showContent();
                        PrivacySettings settings = (PrivacySettings) payload.data;
                        Dialog dlg = getDialog();
                        ((CheckBox)dlg.findViewById(R.id.notifications_messages)).setChecked(settings.notificationsMessagesVisible);
                        ((CheckBox)dlg.findViewById(R.id.notifications_followers)).setChecked(settings.notificationsFollowersVisible);
                        ((CheckBox)dlg.findViewById(R.id.notifications_session_changes)).setChecked(settings.notificationsSessionChangesVisible);
                        ((CheckBox)dlg.findViewById(R.id.phone)).setChecked(settings.phoneVisible);
                        ((CheckBox)dlg.findViewById(R.id.mobile)).setChecked(settings.mobilePhoneVisible);
                        ((CheckBox)dlg.findViewById(R.id.email)).setChecked(settings.primaryEmailVisible);
                        ((CheckBox)dlg.findViewById(R.id.nationality)).setChecked(settings.nationalityVisible);
                        ((CheckBox)dlg.findViewById(R.id.session_attendance)).setChecked(settings.sessionAttendanceVisible);
                    } else{
                        showErrorMessage(R.string.loading_privacy_settings_error);
                    }
                    break;

                case UPDATE_SETTINGS_LOADER:
                    if (payload.status == LoaderPayload.STATUS_OK) {
                        // dismiss commits a fragment transaction, which is not allowed inside
                        // onLoadFinished, so it is posted to run afterwards.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                            }
                        });
                    }
                    else{
                        // showContent hides the error view, so it must run before
                        // showErrorMessage; the checkboxes keep the user's edits for a retry.
                        showContent();
                        showErrorMessage(R.string.updating_privacy_settings_error);
                    }
                    break;

            }
        }

        // No loader data is held, so a reset needs no cleanup.
        @Override
        public void onLoaderReset(Loader<LoaderPayload> loader) {

        }
    };


}
