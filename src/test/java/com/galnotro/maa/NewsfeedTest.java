package com.galnotro.maa;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.galnotro.maa.connection.ToplinkServiceManager;
import com.galnotro.maa.data.toplink.Toplink;
import com.galnotro.maa.ui.ToplinkActivity;
import com.galnotro.maa.ui.fragments.toplink.DiscussionDetailFragment;
import com.galnotro.maa.ui.fragments.toplink.NewsfeedFragment;
import com.galnotro.maa.ui.fragments.toplink.TLLikesListFragment;
import com.galnotro.maa.ui.fragments.toplink.ToplinkComposer;
import com.galnotro.maa.ui.fragments.toplink.ToplinkReplyComposer;
import com.galnotro.maa.ui.fragments.toplink.WhereToPostFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 41-43: the home newsfeed, a discussion with its likes and replies, and writing a post. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsfeedTest extends ToplinkModeTest {

    @Test
    public void onlyTheAuthorMayDeleteAPost() throws Exception {
        openToplink();
        try {
            ToplinkServiceManager.getInstance().deletePoint("pt1");
            throw new AssertionError("Grace's post is not Ada's to delete");
        } catch (Exception e) {
            assertEquals(403, ((com.galnotro.maa.common.ConnectionException) e).responseCode);
        }
        assertNotNull(ToplinkServiceManager.getInstance().getDiscussion("pt1"));
    }

    /** The list row that holds a view. */
    private static View itemOf(View view) {
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    private static Boolean likedOnServer(String pointId) {
        try {
            return ToplinkServiceManager.getInstance().getDiscussion(pointId).getPoint().getLiked();
        } catch (Exception e) {
            return null;
        }
    }
}
