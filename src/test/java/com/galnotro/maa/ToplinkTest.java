/*
 * Covers the toplink-mode screens: feed search, recreating the screen, the notification bell and
 * badge, browsing communities, initiatives, and the community detail tabs. Most tests open
 * ToplinkActivity through openToplink and reach a screen through its bottom tabs or the More rows.
 * They then await the fragment that comes up and the text it shows. Taps and assertions follow the
 * user's path, so each await depends on the step before it.
 */
package com.galnotro.maa;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.galnotro.maa.data.toplink.Toplink;
import com.galnotro.maa.ui.ToplinkActivity;
import com.galnotro.maa.ui.fragments.toplink.BrowseCommunitiesFragment;
import com.galnotro.maa.ui.fragments.toplink.CommunityDetailsFragment;
import com.galnotro.maa.ui.fragments.toplink.CommunityDetailsViewModel;
import com.galnotro.maa.ui.fragments.toplink.DiscussionDetailFragment;
import com.galnotro.maa.ui.fragments.toplink.MyGroupsFragment;
import com.galnotro.maa.ui.fragments.toplink.NewsfeedFragment;
import com.galnotro.maa.ui.fragments.toplink.ProjectDetailsFragment;
import com.galnotro.maa.ui.fragments.toplink.ProjectsViewPagerFragment;
import com.galnotro.maa.ui.fragments.toplink.SearchFeedFragment;
import com.galnotro.maa.ui.fragments.toplink.ToplinkNotificationsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Communities, initiatives, search everywhere and the notification centre with its badge. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToplinkTest extends ToplinkModeTest {

    @Test
    public void searchFromTheFeedFindsACommunityAndOpensIt() throws Exception {
        ToplinkActivity main = openToplink();
        NewsfeedFragment feed = awaitFragment(main, NewsfeedFragment.class);
        tap(awaitView(feed.requireView(), R.id.search_button));
        SearchFeedFragment search = awaitFragment(main, SearchFeedFragment.class);
        assertNotNull("the search screen", search);
        ((SearchView) search.requireView().findViewById(R.id.search_view)).setQuery("Future", true);
        TextView found = await(() -> shown(search.requireView(), "Future of Computing"));
        assertNotNull("the community found", found);
        Screens.shot(main, "search");
        tap(found);
        CommunityDetailsFragment community = awaitFragment(main, CommunityDetailsFragment.class);
        assertNotNull("the community opened", community);
        assertNotNull(await(() -> shown(community.requireView(), "Future of Computing")));
    }

    /**
     * Builds the activity with a controller instead of openToplink so the same screen can be
     * recreated below. Toplink mode must be set before signIn for the sign-in to lead to
     * ToplinkActivity.
     */
    @Test
    public void theFeedShowsAgainWhenTheScreenIsRecreated() throws Exception {
        App.instance.setInToplinkMode(true);
        ActivityController<ToplinkActivity> screen = Robolectric.buildActivity(ToplinkActivity.class, signIn()).setup();
        assertNotNull("the newsfeed", awaitFragment(screen.get(), NewsfeedFragment.class));
        // recreate destroys the activity and builds a new instance, as a rotation does. The check
        // is that the new instance shows the feed fragment again.
        ToplinkActivity again = screen.recreate().get();
        assertNotNull("the newsfeed shows again after the screen is recreated (rotation)", awaitFragment(again, NewsfeedFragment.class));
    }

    @Test
    public void bellShowsTheBadgeAndTheNotificationOpensThePost() throws Exception {
        ToplinkActivity main = openToplink();
        awaitFragment(main, NewsfeedFragment.class);
        View bell = await(() -> {
            View action = menuActionView(main, R.id.test_menu_notifications);
            TextView badge = action == null ? null : action.findViewById(R.id.notification_badge_textview_custom_layout);
            // The bell counts only when its badge is shown and reads exactly "3". While the badge
            // is missing, hidden or shows another count, null keeps await polling.
            return badge != null && badge.isShown() && "3".equals(badge.getText().toString()) ? action : null;
        });
        assertNotNull("the bell with Ada's three unseen notifications", bell);
        bell.performClick();
        ToplinkNotificationsFragment centre = awaitFragment(main, ToplinkNotificationsFragment.class);
        assertNotNull("the notification centre", centre);
        TextView liked = await(() -> shown(centre.requireView(), "Grace Hopper liked your post"));
        assertNotNull("Grace's like", liked);
        assertNotNull(shown(centre.requireView(), "Alan Turing started following you"));
        Screens.shot(main, "notifications");

        // Tapping the row opens the post the notification refers to, and that also leaves the
        // centre.
        tap(liked);
        DiscussionDetailFragment post = awaitFragment(main, DiscussionDetailFragment.class);
        assertNotNull("the liked post", post);
        assertNotNull(await(() -> shown(post.requireView(), "First draft of the atlas")));
        // Leaving the centre marks the notifications seen.
        assertNotNull("the badge cleared on the server",
                await(() -> api("/notifications/v1/notification/badge-count", token()).contains("\"count\":0") ? true : null));
    }

    @Test
    public void communitiesAreBrowsedAndOneOpened() throws Exception {
        ToplinkActivity main = openToplink();
        more(main, "Browse communities");
        BrowseCommunitiesFragment browse = awaitFragment(main, BrowseCommunitiesFragment.class);
        assertNotNull("the communities", browse);
        TextView space = await(() -> shown(browse.requireView(), "Space Exploration"));
        assertNotNull("a community Ada may join", space);
        Screens.shot(main, "communities");
        ViewPager pages = browse.requireView().findViewById(R.id.view_pager);
        // Page 1 of the communities pager is checked by its title before being selected.
        assertEquals("My groups", pages.getAdapter().getPageTitle(1));
        pages.setCurrentItem(1);
        MyGroupsFragment groups = awaitFragment(main, MyGroupsFragment.class);
        // If the groups fragment was not found, the supplier keeps yielding null and the assertion
        // fails rather than throwing.
        assertNotNull("Ada's group under My groups", await(() -> groups == null ? null : shown(groups.requireView(), "AI Working Group")));
        // Taps the Space Exploration row found on the first page earlier, after the pager has
        // moved to My groups.
        tap(space);
        CommunityDetailsFragment community = awaitFragment(main, CommunityDetailsFragment.class);
        assertNotNull("the community", community);
        assertNotNull(await(() -> shown(community.requireView(), "Space Exploration")));
        Screens.shot(main, "community");
    }

    @Test
    public void initiativesAreListedAndOneOpened() throws Exception {
        ToplinkActivity main = openToplink();
        more(main, "Platform initiatives");
        ProjectsViewPagerFragment projects = awaitFragment(main, ProjectsViewPagerFragment.class);
        assertNotNull("the initiatives", projects);
        // Found by name among the initiatives the pager shows; a tap on it opens the initiative's
        // detail.
        TextView atlas = await(() -> shown(projects.requireView(), "Open Compute Atlas"));
        assertNotNull("a forum project", atlas);
        Screens.shot(main, "initiatives");
        tap(atlas);
        ProjectDetailsFragment project = awaitFragment(main, ProjectDetailsFragment.class);
        assertNotNull("the initiative", project);
        assertNotNull("its summary", await(() -> shown(project.requireView(), "A shared map of computing capacity")));
        Screens.shot(main, "initiative");
    }

    @Test
    public void theChosenCommunityTabStaysWhenTheDetailsArriveAgain() throws Exception {
        ToplinkActivity main = openToplink();
        more(main, "Browse communities");
        BrowseCommunitiesFragment browse = awaitFragment(main, BrowseCommunitiesFragment.class);
        TextView space = await(() -> shown(browse.requireView(), "Space Exploration"));
        assertNotNull("a community", space);
        tap(space);
        CommunityDetailsFragment community = awaitFragment(main, CommunityDetailsFragment.class);
        assertNotNull("the community", community);
        // A provider on the fragment returns the model kept in that fragment's store. It is the
        // same instance the fragment uses if the fragment scoped its model to itself.
        CommunityDetailsViewModel model = new ViewModelProvider(community).get(CommunityDetailsViewModel.class);
        Toplink.Community loaded = await(model::getCommunity);
        assertNotNull("the community's details", loaded);
        ViewPager pages = community.getViewPager();
        // Finds the index of the tab titled About. contentEquals is used because page titles are
        // CharSequences, not necessarily Strings.
        Integer about = await(() -> {
            for (int i = 0; i < pages.getAdapter().getCount(); i++)
                if ("About".contentEquals(pages.getAdapter().getPageTitle(i))) return i;
            return null;
        });
        assertNotNull("the About tab", about);
        // false switches without the smooth scroll, so the current item is About at once.
        pages.setCurrentItem(about, false);
        model.loadCommunityDetails(loaded.getId());
        // Compares references: a reload sets a new Community object, so a different instance means
        // the details have arrived again.
        assertNotNull("the details arrive again", await(() -> model.getCommunity() != loaded ? true : null));
        // The pager must still be on About after the reload, rather than being reset to another
        // tab.
        assertEquals("still on the tab chosen", (int) about, pages.getCurrentItem());
    }
}
