/*
 * Exercises the toplink home newsfeed and its threads against StandInServer. It covers which posts
 * show, liking, replying and deleting, writing and editing a post, a post's picture and link, a
 * failed reload, the composer's checks, and who may change a post. Screen steps are paired with
 * direct ToplinkServiceManager calls, so each change is also checked on the server. Helpers scroll
 * a RecyclerView row by row, read list dialogs through ShadowDialog, and draw a view into a bitmap
 * to read pixel colours.
 */
package com.galnotro.maa;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galnotro.maa.connection.ToplinkServiceManager;
import com.galnotro.maa.data.toplink.Toplink;
import com.galnotro.maa.ui.ToplinkActivity;
import com.galnotro.maa.ui.fragments.toplink.DiscussionAttachmentDetailFragment;
import com.galnotro.maa.ui.fragments.toplink.DiscussionDetailFragment;
import com.galnotro.maa.ui.fragments.toplink.NewsfeedFragment;
import com.galnotro.maa.ui.fragments.toplink.TLLikesListFragment;
import com.galnotro.maa.ui.fragments.toplink.ToplinkComposer;
import com.galnotro.maa.ui.fragments.toplink.ToplinkReplyComposer;
import com.galnotro.maa.ui.fragments.toplink.WebViewFragment;
import com.galnotro.maa.ui.fragments.toplink.WhereToPostFragment;
import com.galnotro.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home newsfeed, a discussion with its likes and replies, writing a post, and a post's picture and link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsfeedTest extends ToplinkModeTest {

    @Test
    public void homeFeedShowsThePosts() throws Exception {
        ToplinkActivity main = openToplink();
        NewsfeedFragment feed = awaitFragment(main, NewsfeedFragment.class);
        assertNotNull("the home feed", feed);
        assertNotNull("Ada's project post", await(() -> rowWith(feed.getList(), "First draft of the atlas")));
        Screens.shot(main, "newsfeed");
        assertNotNull("Grace's community post", rowWith(feed.getList(), "Welcome to the Future of Computing"));
        // rowWith scrolls through every row, so null here means the post is nowhere in the feed,
        // not merely off screen.
        assertNull("posts of a community Ada is not in", rowWith(feed.getList(), "Who is coming to the space session?"));
    }

    @Test
    public void threadIsLikedRepliedToAndTheReplyDeleted() throws Exception {
        ToplinkActivity main = openToplink();
        NewsfeedFragment feed = awaitFragment(main, NewsfeedFragment.class);
        tap(await(() -> rowWith(feed.getList(), "Welcome to the Future of Computing")));
        DiscussionDetailFragment thread = awaitFragment(main, DiscussionDetailFragment.class);
        assertNotNull("the thread", thread);
        assertNotNull("Ada's earlier reply", await(() -> rowWith(thread.getList(), "looking forward to the Opening Plenary")));

        // Ada liked Grace's post before: the like button takes the like back.
        View post = itemOf(rowWith(thread.getList(), "Welcome to the Future of Computing"));
        post.findViewById(R.id.discussion_like_button).performClick();
        // likedOnServer gives null when the call fails, so only a real false from the server ends
        // this wait.
        assertNotNull("the like taken back", await(() -> Boolean.FALSE.equals(likedOnServer("pt1")) ? true : null));

        // The reply box is a child of the thread fragment, so it is looked for in the thread's
        // child fragment manager.
        ToplinkReplyComposer composer = await(() -> fragment(thread.getChildFragmentManager(), ToplinkReplyComposer.class));
        assertNotNull("the reply box", composer);
        ((EditText) composer.requireView().findViewById(R.id.edit_message)).setText("Count me in");
        composer.requireView().findViewById(R.id.btn_send).performClick();
        View reply = await(() -> rowWith(thread.getList(), "Count me in"));
        assertNotNull("the new reply", reply);
        Screens.shot(main, "discussion");
        assertTrue(repliesOnServer("pt1").contains("Count me in"));

        itemOf(reply).findViewById(R.id.discussion_options_button).performClick();
        // Delete is picked from the options list, and the confirmation then becomes the latest
        // dialog, whose positive button is pressed next.
        pickDialogItem("Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull("the reply gone", await(() -> rowWith(thread.getList(), "Count me in") == null ? true : null));
        assertTrue(!repliesOnServer("pt1").contains("Count me in"));

        // Who still likes the post.
        tap(itemOf(rowWith(thread.getList(), "Welcome to the Future of Computing")).findViewById(R.id.discussion_likes_count));
        TLLikesListFragment likes = awaitFragment(main, TLLikesListFragment.class);
        assertNotNull("the likes", likes);
        assertNotNull("Alan's like", await(() -> shown(likes.requireView(), "Alan Turing")));
        // Ada's name must be missing, since her like was taken back earlier in this test.
        assertNull("Ada's like taken back", shown(likes.requireView(), "Ada Lovelace"));
    }

    @Test
    public void postIsWrittenFromTheFeed() throws Exception {
        ToplinkActivity main = openToplink();
        NewsfeedFragment feed = awaitFragment(main, NewsfeedFragment.class);
        tap(awaitView(feed.requireView(), R.id.composer_fake_layout));
        ToplinkComposer composer = awaitFragment(main, ToplinkComposer.class);
        assertNotNull("the composer", composer);
        tap(composer.requireView().findViewById(R.id.comChooContainer));
        WhereToPostFragment where = awaitFragment(main, WhereToPostFragment.class);
        assertNotNull("where to post", where);
        tap(await(() -> shown(where.requireView(), "Future of Computing")));
        // After the place is chosen the composer is looked up anew, and the chosen community must
        // show in it.
        ToplinkComposer back = awaitFragment(main, ToplinkComposer.class);
        assertNotNull("the place chosen", await(() -> shown(back.requireView(), "Future of Computing")));
        ((EditText) back.requireView().findViewById(R.id.edit_message)).setText("Notes of our first meetup");
        Screens.shot(main, "composer");
        back.requireView().findViewById(R.id.btn_send).performClick();

        NewsfeedFragment again = awaitFragment(main, NewsfeedFragment.class);
        assertNotNull("the new post in the feed", await(() -> rowWith(again.getList(), "Notes of our first meetup")));
        // The community feed fetched for c1, with the arguments shown, must hold the new text.
        assertTrue(texts(ToplinkServiceManager.getInstance().getCommunityNewsfeed("c1", false, 0)).contains("Notes of our first meetup"));

        // Ada edits her post.
        itemOf(rowWith(again.getList(), "Notes of our first meetup")).findViewById(R.id.discussion_options_button).performClick();
        pickDialogItem("Edit");
        ToplinkComposer editor = awaitFragment(main, ToplinkComposer.class);
        EditText text = editor.requireView().findViewById(R.id.edit_message);
        // The editor must open already filled with the post's current text.
        assertEquals("Notes of our first meetup", text.getText().toString());
        text.setText("Notes and slides of our first meetup");
        editor.requireView().findViewById(R.id.btn_send).performClick();
        NewsfeedFragment edited = awaitFragment(main, NewsfeedFragment.class);
        assertNotNull("the edited post", await(() -> rowWith(edited.getList(), "Notes and slides of our first meetup")));
        assertTrue(texts(ToplinkServiceManager.getInstance().getCommunityNewsfeed("c1", false, 0)).contains("Notes and slides of our first meetup"));
    }

    @Test
    public void postsPictureOpensOnItsOwn() throws Exception {
        ToplinkActivity main = openToplink();
        NewsfeedFragment feed = awaitFragment(main, NewsfeedFragment.class);
        View post = itemOf(await(() -> rowWith(feed.getList(), "Slides of the learning machines session")));
        View preview = post.findViewById(R.id.discussion_attachment_preview);
        assertTrue("the picture in the post", preview.isShown());
        preview.performClick();
        DiscussionAttachmentDetailFragment shown = awaitFragment(main, DiscussionAttachmentDetailFragment.class);
        assertNotNull("the picture on its own", shown);
        ImageView image = shown.requireView().findViewById(R.id.main_image_view);
        // The size is read once, and every pass of the wait below reuses w and h.
        int w = image.getWidth(), h = image.getHeight();
        Integer picture = await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lets a cross-fade from the placeholder run
            // For a 1080 by 1920 view the centre is (540, 960), and the corner sample is x 54, y
            // (1920 - 1080) / 2 + 54 = 474, just inside the top left of a square picture centred
            // vertically.
            int centre = colourAt(image, w / 2, h / 2);
            // The stand-in's picture is square and fits the width: its corners show too, nothing crops it.
            int corner = colourAt(image, w / 20, (h - w) / 2 + w / 20);
            // The pixel is accepted only when it is not transparent, is not the placeholder blue
            // and matches the corner; until then the pass gives null.
            return Color.alpha(centre) > 0 && centre != PLACEHOLDER_BLUE && corner == centre ? centre : null;
        });
        assertNotNull("the stand-in's picture, not the placeholder, with its corners", picture);
        Screens.shot(main, "post-picture");
    }

    @Test
    public void postsLinkOpensInTheApp() throws Exception {
        ToplinkActivity main = openToplink();
        NewsfeedFragment feed = awaitFragment(main, NewsfeedFragment.class);
        tap(await(() -> rowWith(feed.getList(), "https://news.example/atlas-draft")));
        WebViewFragment page = awaitFragment(main, WebViewFragment.class);
        assertNotNull("the linked page", page);
        WebView web = page.requireView().findViewById(R.id.web_view);
        // The WebView's last loaded URL, read through its shadow, must be the post's link.
        assertEquals("https://news.example/atlas-draft", await(() -> shadowOf(web).getLastLoadedUrl()));
        Screens.shot(main, "post-link");
    }

    @Test
    public void aFailedReloadKeepsThePostsShown() throws Exception {
        ToplinkActivity main = openToplink();
        NewsfeedFragment feed = awaitFragment(main, NewsfeedFragment.class);
        assertNotNull(await(() -> rowWith(feed.getList(), "First draft of the atlas")));
        SwipeRefreshLayout swipe = feed.requireView().findViewById(R.id.swipe_layout);
        // The server is stopped before the refresh and restarted in finally, so the other tests
        // have it even if this one fails.
        StandInServer.stop();
        try {
            // The pull-to-refresh gesture, with the server out of reach.
            swipe.setRefreshing(true);
            // setRefreshing(true) alone does not call the refresh listener, so onRefresh is called
            // directly, as a pull would trigger it.
            feed.onRefresh();
            // The spinner going off shows the failed load was handled, and the posts loaded before
            // must still be listed.
            assertNotNull("the failed reload ends", await(() -> swipe.isRefreshing() ? null : true));
            assertNotNull("the posts still shown", rowWith(feed.getList(), "First draft of the atlas"));
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void aPostNeedsAPlaceBeforeItIsSent() throws Exception {
        ToplinkActivity main = openToplink();
        NewsfeedFragment feed = awaitFragment(main, NewsfeedFragment.class);
        tap(awaitView(feed.requireView(), R.id.composer_fake_layout));
        ToplinkComposer composer = awaitFragment(main, ToplinkComposer.class);
        ((EditText) composer.requireView().findViewById(R.id.edit_message)).setText("Posted nowhere");
        composer.requireView().findViewById(R.id.btn_send).performClick();
        assertNotNull("the composer asks where to post",
                await(() -> shown(dialogWindow(), "Please choose where to post")));
        assertTrue("the composer stays", composer.isResumed());
        // The member feed of u1 must lack the text, so nothing was sent without a place.
        assertTrue(!texts(ToplinkServiceManager.getInstance().getMemberNewsfeed("u1")).contains("Posted nowhere"));
    }

    @Test
    public void aPhotoTakenWithTheCameraIsShownInThePost() throws Exception {
        ToplinkActivity main = openToplink();
        // The camera permission is granted first, so tapping the photo button goes on to the
        // capture intent.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        NewsfeedFragment feed = awaitFragment(main, NewsfeedFragment.class);
        tap(awaitView(feed.requireView(), R.id.composer_fake_layout));
        ToplinkComposer composer = awaitFragment(main, ToplinkComposer.class);
        composer.requireView().findViewById(R.id.btn_photo).performClick();
        Intent capture = cameraWithAWritableFile(main);
        // The capture is answered with RESULT_OK and an empty Intent, and the composer's photo
        // view must then show.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent());
        assertNotNull("the photo in the post", await(() -> composer.requireView().findViewById(R.id.photo).isShown() ? true : null));
    }

    @Test
    public void othersPostsCannotBeEditedOrDeleted() throws Exception {
        ToplinkActivity main = openToplink();
        NewsfeedFragment feed = awaitFragment(main, NewsfeedFragment.class);
        View grace = itemOf(await(() -> rowWith(feed.getList(), "Welcome to the Future of Computing")));
        grace.findViewById(R.id.discussion_options_button).performClick();
        // Options for another user's post hold only Copy; that dialog is dismissed so the next
        // latest dialog read is the own post's.
        assertEquals(Arrays.asList("Copy"), dialogItems());
        ShadowDialog.getLatestDialog().dismiss();
        View own = itemOf(rowWith(feed.getList(), "First draft of the atlas"));
        own.findViewById(R.id.discussion_options_button).performClick();
        // The list is compared in order, so Edit, Delete and Copy must come in exactly that
        // sequence.
        assertEquals(Arrays.asList("Edit", "Delete", "Copy"), dialogItems());
    }

    @Test
    public void onlyTheAuthorMayDeleteAPost() throws Exception {
        openToplink();
        try {
            // Deleting Grace's pt1 directly must throw. AssertionError is an Error, not an
            // Exception, so if no exception comes it passes the catch and fails the test.
            ToplinkServiceManager.getInstance().deletePoint("pt1");
            throw new AssertionError("Grace's post is not Ada's to delete");
        } catch (Exception e) {
            // The failure must be a ConnectionException with response code 403, and the post must
            // still be readable afterwards.
            assertEquals(403, ((com.galnotro.maa.common.ConnectionException) e).responseCode);
        }
        assertNotNull(ToplinkServiceManager.getInstance().getDiscussion("pt1"));
    }

    /** The colour of the placeholder_background_image shape. */
    private static final int PLACEHOLDER_BLUE = 0xFF3679B6;

    /** The colour the view draws at a point. */
    private static int colourAt(View view, int x, int y) {
        // Draws the whole view into a new ARGB_8888 bitmap of its size and reads one pixel, so x
        // and y must lie inside the view. A view of zero width or height makes createBitmap throw.
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        return drawn.getPixel(x, y);
    }

    /** The list row that holds a view. */
    private static View itemOf(View view) {
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        // Climbs the parents up to the view whose parent is the RecyclerView, which is the row;
        // the given view must sit inside a RecyclerView for the cast to keep working.
        return view;
    }

    /**
     * Gives the server's liked flag for the post, or null when the call throws.
     */
    private static Boolean likedOnServer(String pointId) {
        try {
            return ToplinkServiceManager.getInstance().getDiscussion(pointId).getPoint().getLiked();
        } catch (Exception e) {
            return null;
        }
    }

    /** Scrolls the list row by row until a row shows the text; gives that text, or null. */
    private static TextView rowWith(RecyclerView list, String text) {
        // Idles first so a list still loading can bind its adapter. Each position is then scrolled
        // to and laid out before the search, because only bound rows are in the view tree; an
        // unset or empty adapter gives null.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            TextView found = shown(list, text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the item of the shown list dialog (the post options) with the text. */
    private static void pickDialogItem(String text) {
        // The index in the item texts is used as both position and id for performItemClick, and a
        // text not in the list throws at once.
        int i = dialogItems().indexOf(text);
        if (i < 0) throw new AssertionError("no dialog item " + text);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
    }

    /** The items of the shown list dialog. */
    private static List<String> dialogItems() {
        shadowOf(Looper.getMainLooper()).idle();
        // The items come from the adapter, not the drawn rows, so items off screen count too;
        // String.valueOf turns each one into its text.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) texts.add(String.valueOf(items.getAdapter().getItem(i)));
        return texts;
    }

    /** The window of the latest dialog shown, or null. */
    private static View dialogWindow() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives the decor view of the latest dialog only while it shows, else null.
        return dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView();
    }

    private static String repliesOnServer(String pointId) throws Exception {
        // The server's replies for the post, joined by texts, so that callers can check reply text
        // with contains.
        return texts(ToplinkServiceManager.getInstance().getDiscussionReplies(pointId, 0));
    }

    /** The texts of the posts of a feed. */
    private static String texts(Object[] posts) {
        StringBuilder all = new StringBuilder();
        for (Object post : posts) {
            // Anything that is not a Discussion, or has no point, is skipped, and each kept text
            // ends with a newline: two posts Hi and Yo give Hi, newline, Yo, newline.
            if (post instanceof Toplink.Discussion && ((Toplink.Discussion) post).getPoint() != null) {
                all.append(((Toplink.Discussion) post).getPoint().getPoint()).append('\n');
            }
        }
        return all.toString();
    }
}
