package com.galnotro.maa;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.AbsListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galnotro.maa.connection.AuthServiceManager;
import com.galnotro.maa.data.AppDataLoader;
import com.galnotro.maa.data.User;
import com.galnotro.maa.sendbird.groupchannel.GroupChatFragment;
import com.galnotro.maa.ui.EventsActivity;
import com.galnotro.maa.ui.LoginPasswordActivity;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.fragments.events.AgendaFragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the event-mode tests share: Ada signed in with the app in event mode, and finding what the screens show. */
abstract class EventModeTest extends AppTest {
    /** Signs Ada in with her password and gives the intent of the screen the app opens next. */
    static Intent signInWithPassword() throws Exception {
        AuthServiceManager.getInstance().getAuthenticationToken("ada");
        LoginPasswordActivity login = Robolectric.buildActivity(LoginPasswordActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.test_password_edit)).setText("password1");
        login.findViewById(R.id.test_password_login_button).performClick();
        Intent next = started(login, MainActivity.class);
        assertNotNull("the screen after sign-in", next);
        return next;
    }

    /** Signs Ada in with the app in event mode, and opens the screen sign-in leads to once the event is stored. */
    static EventsActivity openEvent() throws Exception {
        App.instance.setInToplinkMode(false);
        Intent next = signInWithPassword();
        assertEquals(EventsActivity.class.getName(), next.getComponent().getClassName());
        EventsActivity main = start(next);
        Object stored = await(() -> rows("session") > 0 && rows("participant") > 0 && AppDataLoader.Companion.getInstance().isAgendaLoaded()
                && loaded(AppDataLoader.EVENTS) && User.getCurrent() != null && User.getCurrent().getPermissions() != null ? true : null);
        assertNotNull("the event data stored: sessions " + rows("session") + ", participants " + rows("participant") + ", agenda items " + rows("agendaItem")
                + ", agenda loaded " + AppDataLoader.Companion.getInstance().isAgendaLoaded() + ", user's data loaded " + loaded(AppDataLoader.EVENTS) + ", permissions", stored);
        return main;
    }

    /** Shows a screen as the app pushes details, and waits until it shows the text. */
    static <T extends Fragment> T open(MainActivity main, T fragment, String text) throws InterruptedException {
        main.showDetail(fragment, false);
        assertNotNull(text, await(() -> fragment.getView() == null ? null : shown(fragment.getView(), text)));
        return fragment;
    }

    /** The first added fragment of the type, looking into child fragments too, or null. */
    static <T extends Fragment> T fragment(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
            if (f.isAdded()) {
                T inner = fragment(f.getChildFragmentManager(), type);
                if (inner != null) return inner;
            }
        }
        return null;
    }

    /** Waits for a fragment of the type to be shown in the activity. */
    static <T extends Fragment> T awaitFragment(MainActivity main, Class<T> type) throws InterruptedException {
        return await(() -> {
            T f = fragment(main.getSupportFragmentManager(), type);
            if (f instanceof DialogFragment) return ((DialogFragment) f).getDialog() != null ? f : null;
            return f != null && f.getView() != null ? f : null;
        });
    }

    /** The members of the chat the app opened, once it has them. */
    static Set<String> chatMembers(MainActivity main) throws InterruptedException {
        GroupChatFragment chat = awaitFragment(main, GroupChatFragment.class);
        assertNotNull("the chat", chat);
        return await(() -> chat.getAllUserIds().isEmpty() ? null : chat.getAllUserIds());
    }

    /** The root view of a shown dialog fragment. */
    static View dialogView(DialogFragment dialog) {
        Dialog shown = dialog.getDialog();
        return shown == null ? null : shown.getWindow().getDecorView();
    }

    /** Waits until a visible view with the id is found under root. */
    static View awaitView(View root, int id) throws InterruptedException {
        return await(() -> {
            View v = root.findViewById(id);
            return v != null && v.isShown() ? v : null;
        });
    }

    /**
     * The agenda half of the programme tab, switched to as a user who waits for the tab does: once the tab has loaded
     * (its AgendaFragment is added, and with it the switch's listeners), then until the agenda shows.
     */
    static AgendaFragment agenda(EventsActivity main) throws InterruptedException {
        main.getBottomNavigation().setSelectedItemId(R.id.action_programme);
        AgendaFragment agenda = awaitFragment(main, AgendaFragment.class);
        assertNotNull("the programme tab loaded", agenda);
        View agendaButton = awaitView(main.getWindow().getDecorView(), R.id.test_segmented_button_agenda);
        assertNotNull("the agenda switch", agendaButton);
        agendaButton.performClick();
        assertNotNull("the agenda", await(() -> agenda.getView() != null && agenda.getView().isShown() ? agenda : null));
        return agenda;
    }

    /** Picks an item of the options menu the way a tap on the toolbar does; false when no toolbar offers it. */
    static boolean pickMenuItem(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = toolbarWith(activity.getWindow().getDecorView(), id);
        return toolbar != null && toolbar.getMenu().performIdentifierAction(id, 0);
    }

    /** The action view of a toolbar menu item (items that show their own button), or null. */
    static View menuActionView(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = toolbarWith(activity.getWindow().getDecorView(), id);
        return toolbar == null ? null : toolbar.getMenu().findItem(id).getActionView();
    }

    private static Toolbar toolbarWith(View root, int id) {
        if (root instanceof Toolbar) {
            Menu menu = ((Toolbar) root).getMenu();
            if (menu.findItem(id) != null && menu.findItem(id).isVisible()) return (Toolbar) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Toolbar found = toolbarWith(((ViewGroup) root).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the row of a list view (an expandable list too) that holds the view, as the list's item listener sees it. */
    static void tapRow(View inRow) {
        View row = inRow;
        while (!(row.getParent() instanceof AbsListView)) row = (View) row.getParent();
        AbsListView list = (AbsListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** The access token of the signed-in user, to read the stand-in's state the way the app does. */
    static String token() {
        return User.getCurrent().getAccessToken();
    }

    /** Takes "Camera" in the photo dialog and gives the camera the app starts, checked to get a file it may open and write. */
    static Intent cameraWithAWritableFile(Activity main) throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent capture = await(() -> shadowOf(main).peekNextStartedActivityForResult() == null ? null
                : shadowOf(main).getNextStartedActivityForResult().intent);
        assertNotNull("the camera", capture);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("a file the camera app may open", "content", output.getScheme());
        assertTrue("and write", (capture.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        return capture;
    }

    /** Waits for the gallery that the screen opened and picks a small JPEG in it. */
    static void pickAPhotoInTheGallery(Activity main) throws Exception {
        Intent pick = await(() -> shadowOf(main).peekNextStartedActivityForResult() == null ? null
                : shadowOf(main).getNextStartedActivityForResult().intent);
        assertNotNull("the gallery", pick);
        File image = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }
}
