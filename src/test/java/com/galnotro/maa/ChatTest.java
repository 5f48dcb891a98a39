/*
 * Drives the app's chat screens under Robolectric, with Ada (u1) as the signed-in user. Each
 * conversation test first has Grace (u2) write through the SendBird client, and does so before
 * openToplink, because that helper connects as Grace and disconnects when done. The tests then go
 * from the inbox into a conversation or its settings and check what the views show or which
 * activity was started. The last two tests instead create Ada's own channel with Grace, send a
 * file that cannot upload, and bind rows of a fresh GroupChatAdapter by hand, so that row 0 is the
 * only message being checked.
 */
package com.galnotro.maa;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galnotro.maa.sendbird.groupchannel.GroupChannelListFragment;
import com.galnotro.maa.sendbird.groupchannel.GroupChannelSettingsFragment;
import com.galnotro.maa.sendbird.groupchannel.GroupChatAdapter;
import com.galnotro.maa.sendbird.groupchannel.GroupChatFragment;
import com.galnotro.maa.sendbird.utils.MediaPlayerActivity;
import com.galnotro.maa.sendbird.utils.PhotoViewerActivity;
import com.galnotro.maa.sendbird.utils.SendbirdPreferenceUtils;
import com.galnotro.maa.ui.ToplinkActivity;
import com.galnotro.maa.ui.fragments.toplink.CreateNewGroupRecipientsSearchFragment;
import com.galnotro.maa.ui.fragments.toplink.InviteMembersRecipientsSearchFragment;
import com.sendbird.android.BaseChannel;
import com.sendbird.android.FileMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.GroupChannelParams;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat inbox and conversations (a photo or video opens in its viewer), starting a group with chosen people, inviting more and changing the cover. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest extends ToplinkModeTest {

    /**
     * Covers both directions in one conversation: Grace's text and photo arrive, Ada's reply
     * appears in the chat and then as the inbox preview, and the photo opens full size.
     */
    @Test
    public void aMessageSentShowsInTheConversationAndTheInboxAndAPhotoOpensInTheViewer() throws Exception {
        graceWritesToAda("Hello Ada, shall we meet?", picture("venue.png"));
        ToplinkActivity main = openToplink();
        GroupChannelListFragment inbox = messages(main);
        TextView row = await(() -> shown(inbox.requireView(), "venue.png"));
        assertNotNull("Grace's conversation in the inbox, ending with her photo", row);
        tap(row);

        GroupChatFragment chat = awaitFragment(main, GroupChatFragment.class);
        assertNotNull("the conversation", chat);
        assertNotNull("Grace's message", await(() -> shown(chat.requireView(), "Hello Ada, shall we meet?")));
        ((EditText) chat.requireView().findViewById(R.id.edittext_group_chat_message)).setText("Yes, at ten");
        chat.requireView().findViewById(R.id.button_group_chat_send).performClick();
        assertNotNull("the sent message in the conversation", await(() -> shown(chat.requireView(), "Yes, at ten")));
        Screens.shot(main, "chat-conversation");

        // The thumbnail view may exist before it is laid out visibly, so the lambda returns null
        // until isShown is true.
        View photo = await(() -> {
            View thumbnail = chat.requireView().findViewById(R.id.image_group_chat_file_thumbnail);
            return thumbnail != null && thumbnail.isShown() ? thumbnail : null;
        });
        assertNotNull("Grace's photo", photo);
        tap(photo);
        Intent viewer = started(main, PhotoViewerActivity.class);
        assertNotNull("the photo viewer", viewer);
        PhotoViewerActivity shown = start(viewer);
        ImageView image = shown.findViewById(R.id.main_image_view);
        // The viewer loads its image after starting; the lambda gives null until the drawable is a
        // BitmapDrawable.
        assertNotNull("the photo shown", await(() -> image.getDrawable() instanceof BitmapDrawable ? true : null));
        // 64 is the width of the bitmap that picture draws (64 by 48), so the viewer shows the
        // sent file at its own size.
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        shown.finish();

        // Popping the back stack returns from the conversation to the inbox, whose preview should
        // now be Ada's reply and no longer the photo.
        main.getSupportFragmentManager().popBackStack();
        assertNotNull("the sent message in the inbox", await(() -> {
            // Right after the pop the list fragment may be missing or have no view yet, and both
            // cases mean not ready.
            GroupChannelListFragment back = fragment(main.getSupportFragmentManager(), GroupChannelListFragment.class);
            return back == null || back.getView() == null ? null : shown(back.getView(), "Yes, at ten");
        }));
    }

    @Test
    public void aVideoFromAnotherOpensInThePlayer() throws Exception {
        // The file gets eight bytes, so the size that graceWritesToAda passes as (int)
        // photo.length() is 8 and not 0.
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "talk.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        graceWritesToAda("The talk, recorded", video, "video/mp4");
        ToplinkActivity main = openToplink();
        GroupChannelListFragment inbox = messages(main);
        TextView row = await(() -> shown(inbox.requireView(), "talk.mp4"));
        assertNotNull("Grace's conversation in the inbox, ending with her video", row);
        tap(row);
        GroupChatFragment chat = awaitFragment(main, GroupChatFragment.class);
        assertNotNull("the conversation", chat);
        View clip = awaitView(chat.requireView(), R.id.image_group_chat_file_thumbnail);
        assertNotNull("Grace's video", clip);
        tap(clip);
        Intent player = started(main, MediaPlayerActivity.class);
        assertNotNull("the video player", player);
        MediaPlayerActivity shown = start(player);
        // The player must hand its VideoView the same url that the tap put into the intent's "url"
        // extra.
        assertEquals(player.getStringExtra("url"), shadowOf((VideoView) shown.findViewById(R.id.video_view)).getVideoURIString());
        assertTrue("the video file", player.getStringExtra("url").endsWith("talk.mp4"));
        assertFalse("the player stays open", shown.isFinishing());
    }

    @Test
    public void aGroupStartsWithThePeopleChosen() throws Exception {
        ToplinkActivity main = openToplink();
        GroupChannelListFragment inbox = messages(main);
        tap(inbox.requireView().findViewById(R.id.fab_group_channel_list));
        CreateNewGroupRecipientsSearchFragment search = awaitFragment(main, CreateNewGroupRecipientsSearchFragment.class);
        assertNotNull("the recipient search", search);
        choose(search, "Grace Hopper");
        choose(search, "Alan Turing");
        // The screen's item handler reports false ("not consumed") after it has started the group.
        pickMenuItem(main, R.id.action_search_recipients);

        // Three members: u1 for the signed-in user who started the group, plus the two people
        // chosen in the search.
        assertEquals(Set.of("u1", "u2", "u3"), chatMembers(main));
    }

    @Test
    public void invitingOffersOnlyPeopleNotYetInTheConversation() throws Exception {
        // A null file means that only the text is sent, so that text is the conversation's last
        // message and finds it in the inbox.
        graceWritesToAda("Could you add Katherine?", null);
        ToplinkActivity main = openToplink();
        GroupChannelSettingsFragment settings = settingsOfTheConversationWith(main, "Could you add Katherine?");
        tap(settings.requireView().findViewById(R.id.channel_settings_add_members));

        InviteMembersRecipientsSearchFragment invite = awaitFragment(main, InviteMembersRecipientsSearchFragment.class);
        assertNotNull("the invite search", invite);
        // Grace and Katherine both work at the Naval Research Laboratory; Grace is in the conversation already.
        ((EditText) invite.requireView().findViewById(R.id.search_edit_text)).setText("Naval");
        View list = invite.requireView().findViewById(R.id.recipients_list);
        TextView katherine = await(() -> shown(list, "Katherine Johnson"));
        assertNotNull("Katherine offered", katherine);
        assertNull("Grace not offered again", shown(list, "Grace Hopper"));
        tap(katherine);
        pickMenuItem(main, R.id.action_search_recipients);
        // The settings fragment's channel is read again on each poll until member u4, the invited
        // person, is in it.
        assertNotNull("Katherine in the conversation", await(() ->
                settings.getChannel().getMembers().stream().anyMatch(m -> m.getUserId().equals("u4")) ? true : null));
    }

    @Test
    public void theConversationCoverIsChangedFromTheMediaLibrary() throws Exception {
        graceWritesToAda("A cover for us?", null);
        ToplinkActivity main = openToplink();
        // The storage permission is granted before the edit icon is tapped, so the app already
        // holds it when it offers camera or library.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GroupChannelSettingsFragment settings = settingsOfTheConversationWith(main, "A cover for us?");
        tap(settings.requireView().findViewById(R.id.channel_settings_edit_photo_icon));
        assertTrue("camera or media library", ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The cover URL is taken before a source is chosen, so the await below can tell when it
        // changes; it must be non-null for equals.
        String before = settings.getChannel().getCoverUrl();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        pickAPhotoInTheGallery(main);
        assertNotNull("the new cover", await(() -> before.equals(settings.getChannel().getCoverUrl()) ? null : true));
    }

    @Test
    public void myFileShowsItsRingWhileSendingAndTheFailedLabelAfterwards() throws Exception {
        ToplinkActivity main = openToplink();
        messages(main);
        GroupChannel channel = adasChatWithGrace();
        // The same checks run for a document and for a video, each with its own failed send and
        // two fresh adapters.
        for (String type : Arrays.asList("application/pdf", "video/mp4")) {
            AtomicReference<FileMessage> failed = new AtomicReference<>();
            // The pending message comes back from sendFileMessage at once, and the failed one
            // arrives later through the callback.
            FileMessage pending = sendMissingFile(channel, type, failed);
            assertNotNull("the failed upload", await(failed::get));

            // A new adapter holding only the pending message, so row 0 shows it mid-upload.
            GroupChatAdapter sending = new GroupChatAdapter(main);
            sending.insertSucceededMessages(Arrays.asList(pending));
            View row = bound(main, sending, 0);
            assertEquals(type + " uploading shows its ring", View.VISIBLE, row.findViewById(R.id.circle_progress).getVisibility());

            // A second adapter holds only the failed copy, so row 0 shows the state after the
            // failure.
            GroupChatAdapter afterwards = new GroupChatAdapter(main);
            afterwards.insertFailedMessages(Arrays.asList(failed.get()));
            afterwards.updateFailedMessages(Arrays.asList(failed.get()));
            row = bound(main, afterwards, 0);
            TextView receipt = row.findViewById(R.id.text_group_chat_read_receipt);
            assertEquals(type + " failed", "Message failed", receipt.getText().toString());
            assertEquals(View.VISIBLE, receipt.getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.circle_progress).getVisibility());
        }
    }

    @Test
    public void newMessagesAreAddedAsNewRowsAfterTheFailedOnes() throws Exception {
        ToplinkActivity main = openToplink();
        messages(main);
        AtomicReference<FileMessage> failed = new AtomicReference<>();
        FileMessage pending = sendMissingFile(adasChatWithGrace(), "application/pdf", failed);
        assertNotNull("the failed upload", await(failed::get));

        GroupChatAdapter adapter = new GroupChatAdapter(main);
        List<String> events = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                events.add("inserted at " + positionStart);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                events.add("changed at " + positionStart);
            }
        });
        adapter.insertSucceededMessages(Arrays.asList(pending));
        adapter.removeSucceededMessages(Arrays.asList(pending));
        adapter.insertFailedMessages(Arrays.asList(failed.get()));
        adapter.insertSucceededMessages(Arrays.asList(pending));
        // The observer records only range inserts and range changes, not removals or whole-set
        // notifications. The four calls must therefore yield just these two: the re-added message
        // lands at 1, after the failed row, as a new row rather than a change.
        assertEquals(Arrays.asList("inserted at 0", "inserted at 1"), events);
    }

    /** Opens the Messages tab once the app is connected to the chat, and gives its inbox list. */
    private static GroupChannelListFragment messages(ToplinkActivity main) throws InterruptedException {
        // The user id is set only once the app has connected to the chat, and the Messages tab is
        // selected after that.
        assertNotNull("connected to the chat", await(() -> SendbirdPreferenceUtils.INSTANCE.getUserId()));
        main.getBottomNavigation().setSelectedItemId(R.id.action_messages);
        GroupChannelListFragment inbox = awaitFragment(main, GroupChannelListFragment.class);
        assertNotNull("the Messages tab", inbox);
        return inbox;
    }

    /** Searches the recipients for a name and ticks the person found. */
    private static void choose(CreateNewGroupRecipientsSearchFragment search, String name) throws InterruptedException {
        ((EditText) search.requireView().findViewById(R.id.search_edit_text)).setText(name.substring(0, 4));
        // The search above types only the first four letters of the name ("Grac" for "Grace
        // Hopper"), so the full name must appear in the results; a name shorter than four
        // characters would throw.
        TextView found = await(() -> shown(search.requireView().findViewById(R.id.recipients_list), name));
        assertNotNull(name, found);
        tap(found);
        assertNotNull(name + " chosen", await(() -> shown(search.requireView().findViewById(R.id.selected_recipients_list), name)));
    }

    /** Grace (u2) opens a chat with Ada (u1) and writes to her, and sends the photo or video if one is given, before Ada opens the app. */
    /** Opens, from the inbox, the conversation whose last message is the text, and its settings. */
    private static GroupChannelSettingsFragment settingsOfTheConversationWith(ToplinkActivity main, String text) throws Exception {
        GroupChannelListFragment inbox = messages(main);
        TextView row = await(() -> shown(inbox.requireView(), text));
        assertNotNull("Grace's conversation in the inbox", row);
        tap(row);
        GroupChatFragment chat = awaitFragment(main, GroupChatFragment.class);
        // Waits until the conversation has loaded its member ids, before the settings item is
        // picked from its menu.
        assertNotNull("the conversation", await(() -> chat.getAllUserIds().isEmpty() ? null : chat));
        assertTrue("conversation settings", pickMenuItem(main, R.id.action_group_channel_settings));
        GroupChannelSettingsFragment settings = awaitFragment(main, GroupChannelSettingsFragment.class);
        // awaitFragment may give null, so the lambda checks it before reading the channel, and
        // waits until the channel is set.
        assertNotNull("the conversation settings", await(() -> settings == null ? null : settings.getChannel()));
        return settings;
    }

    /**
     * Defaults the file type to PNG; with a null file the type goes unused.
     */
    private static void graceWritesToAda(String text, File photo) throws InterruptedException {
        graceWritesToAda(text, photo, "image/png");
    }

    /**
     * Connects as u2 and opens a distinct channel with u1, which SendBird reuses for the same
     * pair. It then sends the text and optionally the file, and disconnects so the app later runs
     * as its own user.
     */
    private static void graceWritesToAda(String text, File photo, String type) throws InterruptedException {
        AtomicReference<GroupChannel> channel = new AtomicReference<>();
        // The connect callback ignores its error; a failed connect or create leaves channel null,
        // and the assert below fails.
        SendBird.connect("u2", "grace", (user, e) -> GroupChannel.createChannel(
                new GroupChannelParams().setDistinct(true).addUserIds(Arrays.asList("u1")), (c, e2) -> channel.set(c)));
        assertNotNull("Grace's chat with Ada", await(channel::get));
        AtomicReference<Boolean> sent = new AtomicReference<>();
        channel.get().sendUserMessage(text, (message, e) -> sent.set(e == null));
        // sent holds false on an error and stays null until the callback runs, so only true
        // passes.
        assertEquals(true, await(sent::get));
        if (photo != null) {
            AtomicReference<Boolean> uploaded = new AtomicReference<>();
            channel.get().sendFileMessage(photo, photo.getName(), type, (int) photo.length(), null, null, null,
                    new BaseChannel.SendFileMessageWithProgressHandler() {
                        @Override
                        public void onProgress(int bytesSent, int totalBytesSent, int totalBytesToSend) {
                        }

                        @Override
                        public void onSent(FileMessage message, SendBirdException e) {
                            uploaded.set(e == null);
                        }
                    });
            assertEquals(true, await(uploaded::get));
        }
        SendBird.disconnect(null);
    }

    /** A small picture saved as a PNG file. */
    private static File picture(String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(230, 120, 40));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Ada's (the signed-in user's) distinct chat with Grace. */
    private static GroupChannel adasChatWithGrace() throws InterruptedException {
        AtomicReference<GroupChannel> channel = new AtomicReference<>();
        // A distinct channel with u2 created as the signed-in user; the same pair always maps to
        // one channel.
        GroupChannel.createChannel(new GroupChannelParams().setDistinct(true).addUserIds(Arrays.asList("u2")),
                (c, e) -> channel.set(c));
        assertNotNull("Ada's chat with Grace", await(channel::get));
        return channel.get();
    }

    /** Sends a file that is not there: returns the pending message and gives the failed one to the reference. */
    private static FileMessage sendMissingFile(GroupChannel channel, String type, AtomicReference<FileMessage> failed) {
        // The file is never written. For "application/pdf" the name is "missing-application-pdf",
        // so each type gets its own name.
        File missing = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing-" + type.replace('/', '-'));
        return channel.sendFileMessage(missing, missing.getName(), type, 0, null, null, null,
                new BaseChannel.SendFileMessageWithProgressHandler() {
                    @Override
                    public void onProgress(int bytesSent, int totalBytesSent, int totalBytesToSend) {
                    }

                    @Override
                    public void onSent(FileMessage message, SendBirdException e) {
                        // Only a send that ends with an error sets the reference; a success sets
                        // null, and await keeps waiting.
                        failed.set(e != null ? message : null);
                    }
                });
    }

    /** The row the adapter makes and binds for the position. */
    private static View bound(Activity activity, GroupChatAdapter adapter, int position) {
        // Builds and binds the holder without a RecyclerView: a FrameLayout serves as parent, and
        // the view type comes from the position.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(activity), adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }
}
