package com.galnotro.maa;

import android.view.View;
import android.widget.EditText;

import com.galnotro.maa.ui.EventsActivity;
import com.galnotro.maa.ui.fragments.events.MeetingDeclineFragment;
import com.galnotro.maa.ui.fragments.events.MeetingDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 40: a meeting request's detail, declined with a message. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeetingsTest extends EventModeTest {
    @Test
    public void meetingRequestIsDeclinedWithAMessage() throws Exception {
        EventsActivity main = openEvent();
        MeetingDetailFragment detail = open(main, MeetingDetailFragment.Companion.newInstance("b1", null), "Decline");
        Screens.shot(main, "meeting-detail");
        View decline = await(() -> shown(detail.requireView(), "Decline"));
        assertNotNull("the decline action", decline);
        tap(decline);
        MeetingDeclineFragment form = awaitFragment(main, MeetingDeclineFragment.class);
        assertNotNull("the decline form", form);
        ((EditText) form.requireView().findViewById(R.id.add_message)).setText("Sorry, I am travelling then.");
        View send = await(() -> {
            View v = main.getWindow().getDecorView().findViewById(R.id.sendButtonForToolbar);
            return v != null && v.isShown() ? v : null;
        });
        assertNotNull("the send button", send);
        send.performClick();
        assertNotNull("declined on the server", await(() ->
                api("/bilateral/api/v2/obb/b1", token()).contains("\"Declined\"") ? true : null));
        assertTrue(api("/bilateral/api/v2/obb/b1", token()).startsWith("200"));
    }
}
