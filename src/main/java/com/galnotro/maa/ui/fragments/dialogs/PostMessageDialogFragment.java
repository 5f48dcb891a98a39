/*
 * Progress-dialog task that sends a message through ServiceManager using the recipient, subject,
 * body and thread id stored in its arguments bundle. It then reports back to the target fragment
 * with request code 20, result code 0 and no data. Nothing is stored locally, and a
 * ConnectionException from the post leaves loadInBackground before it returns.
 */
package com.galnotro.maa.ui.fragments.dialogs;

import android.text.TextUtils;

import com.galnotro.maa.R;
import com.galnotro.maa.common.ConnectionException;
import com.galnotro.maa.connection.ServiceManager;

public class PostMessageDialogFragment extends SupportProgressDialogFragment {

    private static final String CLASS = PostMessageDialogFragment.class.getName();
    private static final String ARG_TO = CLASS + ".to";
    private static final String ARG_SUBJECT = CLASS + ".subject";
    private static final String ARG_BODY = CLASS + ".body";
    private static final String ARG_THREAD_ID = CLASS + ".threadId";

    public PostMessageDialogFragment() {
    }

    public PostMessageDialogFragment(
            String to,
            String subject,
            String body,
            String threadId
    ) {
        super(
                304,
                R.string.sending_message
        );

        // All four values are kept in the arguments bundle so they survive re-creation through the
        // no-argument constructor.
        getArguments().putString(ARG_TO, to);
        getArguments().putString(ARG_SUBJECT, subject);
        getArguments().putString(ARG_BODY, body);
        getArguments().putString(ARG_THREAD_ID, threadId);
    }

    @Override
    public Object loadInBackground() throws ConnectionException {
        String to = getArguments().getString(ARG_TO);
        String subject = getArguments().getString(ARG_SUBJECT);
        String body = getArguments().getString(ARG_BODY);
        String threadId = getArguments().getString(ARG_THREAD_ID);

        // A null or empty thread id is sent as "0"; any other value is passed through unchanged.
        if (TextUtils.isEmpty(threadId)) {
            threadId = "0";
        }

        ServiceManager.getInstance().postMessage(to, subject, body, threadId);

        return null;
    }

    @Override
    public void onFinishedLoading(boolean running, Object result) {
        // Sends request code 20 whatever the result, so the target handles it alongside the delete
        // dialog's code 10.
        getTargetFragment().onActivityResult(
                20,
                0,
                null
        );
    }
}
