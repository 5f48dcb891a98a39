/*
 * Progress-dialog task that deletes a message thread on the server, then deletes that thread's
 * messages from the local message table. It reports back to the target fragment with request code
 * 10, result code 0 and no data. If the server call throws, the method exits before the local
 * delete, so the local messages are kept.
 */
package com.galnotro.maa.ui.fragments.dialogs;

import com.galnotro.maa.R;
import com.galnotro.maa.common.ConnectionException;
import com.galnotro.maa.connection.ServiceManager;
import com.galnotro.maa.data.db.DbProvider;

public class DeleteMessageDialogFragment extends SupportProgressDialogFragment {

    private static final String CLASS = DeleteMessageDialogFragment.class.getName();
    private static final String ARG_THREAD_ID = CLASS + ".threadId";

    public DeleteMessageDialogFragment() {
    }

    public DeleteMessageDialogFragment(String threadId) {
        super(
                303,
                R.string.deleting_message
        );

        // Stored in the arguments bundle so the no-argument constructor can restore it.
        getArguments().putString(ARG_THREAD_ID, threadId);
    }

    @Override
    public Object loadInBackground() throws ConnectionException {
        String threadId = getArguments().getString(ARG_THREAD_ID);
        // The server delete runs first, so a ConnectionException here skips the local delete.
        ServiceManager.getInstance().deleteMessage(threadId);

        // Delete the thread's messages locally
        DbProvider.getInstance().delete(
                "message",
                "message_threadId = ?",
                new String[] {
                        threadId
                }
        );

        return null;
    }

    @Override
    public void onFinishedLoading(boolean running, Object result) {
        // Uses the target fragment set by the caller. The same code, 10, is sent regardless of
        // result, which this method ignores.
        getTargetFragment().onActivityResult(
                10,
                0,
                null
        );
    }
}
