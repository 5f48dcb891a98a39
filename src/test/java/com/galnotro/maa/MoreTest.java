/*
 * Covers what is reached from the More tab and from sign-in: a mailed password reset, the rules
 * for a new password, help, the privacy setting, and a switched user's way back or out of event
 * mode. Server effects are checked against StandInServer's record of mails or through direct API
 * and service calls, not only on screen. Dialogs are found through ShadowDialog's latest dialog,
 * filtered by whether it shows a given text. More rows are found by scrolling the RecyclerView,
 * because only bound rows can be searched.
 */
package com.galnotro.maa;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galnotro.maa.connection.AuthServiceManager;
import com.galnotro.maa.data.User;
import com.galnotro.maa.ui.ChooseNewPasswordActivity;
import com.galnotro.maa.ui.EventsActivity;
import com.galnotro.maa.ui.IntroActivity;
import com.galnotro.maa.ui.LoginPasswordActivity;
import com.galnotro.maa.ui.LoginUsernameActivity;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.ToplinkActivity;
import com.galnotro.maa.ui.fragments.dialogs.EventsPrivacySettingsDialogFragment;
import com.galnotro.maa.ui.fragments.dialogs.HelpDialogFragment;
import com.galnotro.maa.ui.fragments.dialogs.SwitchUserDialogFragment;
import com.galnotro.maa.ui.fragments.events.BaseMoreFragment;
import com.galnotro.maa.ui.fragments.events.EventsMoreFragment;
import com.galnotro.maa.ui.fragments.events.ToplinkMoreFragment;
import com.galnotro.maa.ui.fragments.events.EventsSettingsFragment;
import com.galnotro.standin.StandInServer;

import org.json.JSONObject;

import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Password reset, help with live chat and feedback, settings and privacy, reached from the More tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoreTest extends ToplinkModeTest {

    @Test
    public void mailedResetLinkSetsANewPassword() throws Exception {
        assertNull("nobody signed in", User.getCurrent());
        AuthServiceManager.getInstance().getAuthenticationToken("alan");
        LoginPasswordActivity login = Robolectric.buildActivity(LoginPasswordActivity.class).setup().get();
        // The last mail to u3 is kept as text before the tap, with String.valueOf turning null
        // into "null", so the wait below can tell a new mail from one that was already there.
        String before = String.valueOf(StandInServer.lastMessageTo("u3"));
        login.findViewById(R.id.test_btn_password_reset).performClick();
        // The lambda gives null while the last mail to u3 still equals the earlier one, and the
        // new mail once it changes.
        String mail = await(() -> before.equals(String.valueOf(StandInServer.lastMessageTo("u3"))) ? null : StandInServer.lastMessageTo("u3"));
        assertNotNull("the reset mail", mail);
        assertNotNull("the mail-sent notice", await(() -> latestDialogShowing("Reset password success")));

        // The mail body is JSON, and its token field is what the reset link carries;
        // chooseNewPassword opens the screen with that token as the link would.
        ChooseNewPasswordActivity choose = chooseNewPassword(new JSONObject(mail).getString("token"));
        ((EditText) choose.findViewById(R.id.test_new_password)).setText("Engine42");
        ((EditText) choose.findViewById(R.id.test_confirm_password)).setText("Engine42");
        Screens.shot(choose, "more-choose-new-password");
        choose.findViewById(R.id.test_button_reset_password).performClick();
        // Success leads back to the username screen. The last line then signs alan in with the new
        // password and expects account u3, the one the mail went to.
        assertNotNull("back to sign-in", started(choose, LoginUsernameActivity.class));
        assertEquals("u3", AuthServiceManager.getInstance().authenticateWithPassword("alan", "Engine42").getId());
    }

    @Test
    public void newPasswordIsSentOnlyWhenItMeetsTheRulesAndIsConfirmed() throws Exception {
        ChooseNewPasswordActivity choose = chooseNewPassword("any-link");
        View send = choose.findViewById(R.id.test_button_reset_password);
        EditText password = choose.findViewById(R.id.test_new_password);
        EditText confirm = choose.findViewById(R.id.test_confirm_password);
        // Each weak password goes into both fields, so only the rules can keep the button off.
        // Each one misses at least one of length, a capital, a small letter or a digit; Eng42, for
        // example, has five characters.
        for (String weak : new String[]{"Eng42", "engine42", "ENGINE42", "Engines"}) {
            password.setText(weak);
            confirm.setText(weak);
            assertFalse(weak, send.isEnabled());
        }
        // Engine42 passes the rules, yet a confirmation one digit off keeps the button disabled;
        // typing the same text again enables it.
        password.setText("Engine42");
        confirm.setText("Engine43");
        assertFalse("not confirmed", send.isEnabled());
        confirm.setText("Engine42");
        assertTrue(send.isEnabled());
    }

    @Test
    public void anUnknownResetLinkLeadsBackToSignIn() throws Exception {
        // The server does not know this token, so sending must end in the refusal dialog, and that
        // dialog's positive button must lead to sign-in.
        ChooseNewPasswordActivity choose = chooseNewPassword("no-such-link");
        ((EditText) choose.findViewById(R.id.test_new_password)).setText("Engine42");
        ((EditText) choose.findViewById(R.id.test_confirm_password)).setText("Engine42");
        choose.findViewById(R.id.test_button_reset_password).performClick();
        Dialog alert = await(() -> latestDialogShowing("Unable to reset password"));
        assertNotNull("the refusal", alert);
        ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull("back to sign-in", started(choose, LoginUsernameActivity.class));
    }

    @Test
    public void helpOffersFeedbackWhenNoAgentIsAvailable() throws Exception {
        ToplinkActivity main = openToplink();
        more(main, "Support");
        Screens.shot(main, "more-toplink");
        HelpDialogFragment help = awaitFragment(main, HelpDialogFragment.class);
        assertNotNull("the help dialog", help);
        // The live chat entry must be in the help dialog. With no agent available, tapping it
        // brings the unavailable alert, and that alert's positive button leads on to mail.
        View chat = awaitView(dialogView(help), R.id.live_chat_container);
        assertNotNull("live chat offered", chat);
        assertNotNull("Ada's engagement manager", shown(dialogView(help), "Katherine Johnson is your engagement manager"));
        chat.performClick();
        Dialog alert = await(() -> latestDialogShowing("Live chat agent unavailable"));
        assertNotNull("no agent: the alert", alert);
        ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The loop takes each recorded start in turn and skips any that is not a chooser. If none
        // is found this pass gives null, and the skipped intents are used up.
        Intent chooser = await(() -> {
            for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) if (Intent.ACTION_CHOOSER.equals(next.getAction())) return next;
            return null;
        });
        assertNotNull("the mail chooser", chooser);
        // The chooser wraps the mail intent in EXTRA_INTENT; it must be a send, and the first
        // address in EXTRA_EMAIL must be the feedback address.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void helpInEventModeOffersToMessageTheRegistrationsManager() throws Exception {
        EventsActivity main = openEvent();
        tap(moreRow(main, EventsMoreFragment.class, "Support"));
        HelpDialogFragment help = awaitFragment(main, HelpDialogFragment.class);
        assertNotNull("the help dialog", help);
        // In event mode the help dialog must show the contact_pem_container together with the
        // manager's name.
        assertNotNull("Ada's manager offered", awaitView(dialogView(help), R.id.contact_pem_container));
        assertNotNull("by name", shown(dialogView(help), "Katherine Johnson is your engagement manager"));
    }

    @Test
    public void helpInToplinkModeMessagesTheEngagementManager() throws Exception {
        ToplinkActivity main = openToplink();
        more(main, "Support");
        HelpDialogFragment help = awaitFragment(main, HelpDialogFragment.class);
        assertNotNull("the help dialog", help);
        TextView manager = await(() -> shown(dialogView(help), "Katherine Johnson is your engagement manager"));
        assertNotNull("Ada's engagement manager", manager);
        tap(manager);
        // Tapping the manager's line opens a chat whose members must be exactly u1, Ada's id, and
        // u4; Set.equals ignores their order.
        assertEquals(Set.of("u1", "u4"), chatMembers(main));
    }

    @Test
    public void privacySettingIsSavedOnTheServer() throws Exception {
        ToplinkActivity main = openToplink();
        tap(moreRow(main, ToplinkMoreFragment.class, "Settings"));
        EventsSettingsFragment settings = awaitFragment(main, EventsSettingsFragment.class);
        assertNotNull("the settings screen", settings);
        // rowIn scrolls the settings list until the Privacy settings row is shown, and gives null
        // if the list ends without it.
        TextView row = rowIn(settings.requireView().findViewById(R.id.empty_list), "Privacy settings");
        Screens.shot(main, "more-settings");
        assertNotNull("the privacy row", row);
        tap(row);
        EventsPrivacySettingsDialogFragment privacy = awaitFragment(main, EventsPrivacySettingsDialogFragment.class);
        assertNotNull("the privacy dialog", privacy);
        // The lambda waits until the e-mail box is shown and checked, the value the server holds,
        // so the tap below turns it off from that state.
        CheckBox email = (CheckBox) await(() -> {
            View v = dialogView(privacy).findViewById(R.id.email);
            return v != null && v.isShown() && ((CheckBox) v).isChecked() ? v : null;
        });
        assertNotNull("the e-mail visibility, as the server holds it", email);
        email.performClick();
        ((AlertDialog) privacy.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog leaving the fragment manager marks the save as done, so the server is read
        // only after it.
        assertNotNull("the dialog closes once saved", await(() -> privacy.isAdded() ? null : true));
        // The API returns the settings as JSON text: e-mail visibility must now be false and
        // session attendance must still be true.
        String saved = api("/users/v1/privacy_settings", token());
        assertTrue(saved, saved.contains("\"primaryEmailVisible\":false"));
        assertTrue(saved, saved.contains("\"sessionAttendanceVisible\":true"));
    }

    @Test
    public void aSwitchedUserLogsBackInFromTheMoreTab() throws Exception {
        ToplinkActivity main = openToplink();
        // row gives null instead of failing, so this asserts that the log-back row is absent
        // before any switch.
        assertNull("no way back before a switch", row(main, ToplinkMoreFragment.class, "Log back in as Ada Lovelace"));
        // Showing the switch dialog for u4 starts IntroActivity, which in turn starts
        // MainActivity. Each launch is caught and built in turn, and the last one is used as a
        // ToplinkActivity.
        SwitchUserDialogFragment.Companion.newInstance("u4").show(main.getSupportFragmentManager(), null);
        ToplinkActivity switched = start(started(start(started(main, IntroActivity.class)), MainActivity.class));
        assertEquals("u4", User.getCurrent().getId());
        assertNotNull("the portal token of the user switched to", User.getCurrent().getToplinkAccessToken());
        // After the switch the current user has its own portal token, and it must differ from the
        // parent user's token.
        assertNotEquals(User.getParent().getToplinkAccessToken(), User.getCurrent().getToplinkAccessToken());

        TextView back = moreRow(switched, ToplinkMoreFragment.class, "Log back in as Ada Lovelace");
        Screens.shot(switched, "more-toplink-switched");
        // Logging back must fire IntroActivity, leave u1 as the current user and clear the parent
        // link.
        tap(back);
        assertNotNull(started(switched, IntroActivity.class));
        assertEquals("u1", User.getCurrent().getId());
        assertNull(User.getParent());
    }

    @Test
    public void aSwitchedUserCannotLeaveEventMode() throws Exception {
        ToplinkActivity main = openToplink();
        SwitchUserDialogFragment.Companion.newInstance("u4").show(main.getSupportFragmentManager(), null);
        ToplinkActivity switched = start(started(start(started(main, IntroActivity.class)), MainActivity.class));
        assertEquals("u4", User.getCurrent().getId());
        // This row takes the switched user into event mode; the EventsActivity it starts is built
        // by hand.
        tap(moreRow(switched, ToplinkMoreFragment.class, "Settings launch event mode"));
        EventsActivity event = start(started(switched, EventsActivity.class));

        // For a switched user the leave row must bring the refusal dialog, and the event activity
        // must stay open.
        tap(moreRow(event, EventsMoreFragment.class, "Leave event mode"));
        assertNotNull("the other mode is refused", await(() -> latestDialogShowing("Toplink disabled message")));
        Screens.shot(event, "more-events-switched");
        assertFalse("still in event mode", event.isFinishing());
        // The sign-in's own start of the main screen (a new task) may still come in late; leaving the mode would not.
        for (Intent next; (next = shadowOf(event).getNextStartedActivity()) != null; ) {
            // The AND with FLAG_ACTIVITY_CLEAR_TASK tells the sign-in's late start, which carries
            // that flag, from a leave, which would not. For example, an intent for ToplinkActivity
            // with only NEW_TASK set gives 0 and fails here.
            assertFalse(String.valueOf(next), next.getComponent() != null && next.getComponent().getClassName().equals(ToplinkActivity.class.getName())
                    && (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0);
        }
    }

    /** Opens the More tab and gives its row with just the text, scrolling the list to it as a user does. */
    private static TextView moreRow(MainActivity main, Class<? extends BaseMoreFragment> type, String text) throws InterruptedException {
        TextView row = row(main, type, text);
        assertNotNull(text, row);
        return row;
    }

    /**
     * Selects the More tab, waits for the given More fragment type and searches its list. Unlike
     * moreRow it gives null when no row has the text, so it can also check that a row is absent.
     */
    private static TextView row(MainActivity main, Class<? extends BaseMoreFragment> type, String text) throws InterruptedException {
        main.getBottomNavigation().setSelectedItemId(R.id.action_more);
        BaseMoreFragment more = awaitFragment(main, type);
        assertNotNull("the More tab", more);
        return rowIn(more.requireView().findViewById(R.id.empty_list), text);
    }

    /** The row of the list with just the text, scrolling the list to it as a user does; null when it has none. */
    private static TextView rowIn(RecyclerView list, String text) throws InterruptedException {
        // At least one row must be bound before scrolling starts; otherwise an empty list would
        // already be unable to scroll, and the search would give null at once.
        assertNotNull("the rows", await(() -> list.getChildCount() > 0 ? true : null));
        // The search starts at the top and moves half a list height per pass, so the rows of one
        // pass overlap the next. With a 1000-pixel list, for example, each step is 500 pixels.
        for (list.scrollToPosition(0); ; list.scrollBy(0, list.getHeight() / 2)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                // Rows are matched on their R.id.text child and its whole text, so a row that
                // merely contains the words does not match.
                TextView t = list.getChildAt(i).findViewById(R.id.text);
                if (t != null && t.isShown() && t.getText().toString().equals(text)) return t;
            }
            // Once the list cannot scroll further down, the last pass has already been searched,
            // so the result is null.
            if (!list.canScrollVertically(1)) return null;
        }
    }

    /** Opens the new-password screen as the mailed reset link does. */
    private static ChooseNewPasswordActivity chooseNewPassword(String token) {
        // The token goes in the authenticationToken extra of an intent aimed at
        // ChooseNewPasswordActivity, and setup runs the screen through to resumed.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), ChooseNewPasswordActivity.class).putExtra("authenticationToken", token);
        return Robolectric.buildActivity(ChooseNewPasswordActivity.class, link).setup().get();
    }

    /** The latest dialog, when it is showing and holds the text. */
    private static Dialog latestDialogShowing(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The decor view holds the whole dialog window, title and buttons included, so the text
        // may be anywhere in it. No dialog, or a dialog not showing, gives null.
        return d != null && d.isShowing() && shown(d.getWindow().getDecorView(), text) != null ? d : null;
    }
}
