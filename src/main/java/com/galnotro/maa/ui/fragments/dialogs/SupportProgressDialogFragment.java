/*
 * Shows an indeterminate spinner dialog while a loader runs the subclass's loadInBackground off
 * the main thread, then passes the outcome to onFinishedLoading and closes itself. The loader and
 * message ids travel in the argument bundle. onActivityCreated starts the loader, onCreateLoader
 * wraps the subclass result or any exception in a LoaderPayload, and onLoadFinished posts the
 * callback and the dismissal through the shared Handler.
 */
package com.galnotro.maa.ui.fragments.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.galnotro.maa.common.ConnectionException;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.data.LoaderPayload;
import com.galnotro.maa.data.SupportAsyncLoader;

public abstract class SupportProgressDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<LoaderPayload> {

    private static final String CLASS = SupportProgressDialogFragment.class.getName();
    private static final String ARG_LOADER_ID = CLASS + ".loaderId";
    private static final String ARG_MESSAGE_ID = CLASS + ".messageId";

    /**
     * Read from the arguments in onActivityCreated and must be set before initLoader, because
     * onCreateLoader and onLoadFinished match incoming ids against it.
     */
    private int mLoaderId;

    /**
     * Bound to the looper of the thread that creates the fragment, so posted work runs there on a
     * later pass rather than inside the caller's stack.
     */
    private Handler mHandler = new Handler();

    /**
     * The framework uses this constructor when it recreates the fragment; its state then comes
     * from the restored arguments.
     */
    public SupportProgressDialogFragment() {
        super();
    }

    /**
     * messageId is a string resource id, resolved with getString when the dialog is built.
     */
    public SupportProgressDialogFragment(int loaderId, int messageId) {
        super();

        Bundle args = new Bundle();
        args.putInt(ARG_LOADER_ID, loaderId);
        args.putInt(ARG_MESSAGE_ID, messageId);
        setArguments(args);
    }

    /**
     * Posting defers the fragment transaction to a later pass of the handler's looper instead of
     * committing it from the current call stack.
     */
    public void show(final FragmentManager fm) {
        mHandler.post(new Runnable() {
            public void run() {
                show(fm, null);
            }
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity(), getTheme());
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(getString(getArguments().getInt(ARG_MESSAGE_ID)));
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mLoaderId = getArguments().getInt(ARG_LOADER_ID);
        // initLoader, not restartLoader, so a recreated activity reuses the running load and its
        // result instead of starting a fresh load.
        getLoaderManager().initLoader(mLoaderId, null, this);
    }

    public Loader<LoaderPayload> onCreateLoader(int id, final Bundle args) {

        // Any id other than mLoaderId yields null.
        Loader<LoaderPayload> loader = null;

        if (id == mLoaderId) {
            loader = new SupportAsyncLoader(getActivity()) {
                public LoaderPayload loadInBackground() {
                    LoaderPayload payload;
                    try {
                        Object data = SupportProgressDialogFragment.this.loadInBackground();
                        // status 0: loaded successfully
                        payload = new LoaderPayload(LoaderPayload.STATUS_OK, data);
                    } catch (Exception ex) {
                        // Any Exception, not only ConnectionException, becomes an error payload,
                        // so a failing load still delivers a result to onLoadFinished.
                        Utils.printStackTrace(ex);
                        // status 1: loading failed
                        payload = new LoaderPayload(LoaderPayload.STATUS_ERROR);
                    }

                    return payload;
                }
            };
        }

        return loader;
    }

    public void onLoadFinished(Loader<LoaderPayload> loader, final LoaderPayload payload) {
        if (loader.getId() == mLoaderId) {
            final int status = payload.status;
            // The support LoaderManager rejects fragment transactions such as dismiss made inside
            // onLoadFinished, so the callback and the dismissal run on a later handler pass.
            mHandler.post(new Runnable() {
                public void run() {
                    // success is true only for STATUS_OK, and the subclass sees its result before
                    // the dialog closes.
                    onFinishedLoading(status == LoaderPayload.STATUS_OK, payload.data);
                    dismiss();
                }
            });
        }
    }

    public void onLoaderReset(Loader<LoaderPayload> loader) {
        // Nothing to do here.
    }

    protected abstract Object loadInBackground() throws ConnectionException;

    protected abstract void onFinishedLoading(boolean success, Object data);

}
