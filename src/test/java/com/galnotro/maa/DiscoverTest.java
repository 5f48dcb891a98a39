/*
 * Walks the discover side of the app in its top-link mode, following taps from a list item to its
 * detail screen and waiting for known text at each step. It checks the platforms, the topic maps,
 * an article found by search, the recommended experts list and the people tab. Screenshots are
 * taken along the way once a screen shows its data.
 */
package com.galnotro.maa;

import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.galnotro.maa.ui.ToplinkActivity;
import com.galnotro.maa.ui.fragments.toplink.ArticleDetailsFragment;
import com.galnotro.maa.ui.fragments.toplink.DiscoverExpertsFragment;
import com.galnotro.maa.ui.fragments.toplink.DiscoverFragment;
import com.galnotro.maa.ui.fragments.toplink.PeopleTabFragment;
import com.galnotro.maa.ui.fragments.toplink.PlatformDetailFragment;
import com.galnotro.maa.ui.fragments.toplink.SearchFeedFragment;
import com.galnotro.maa.ui.fragments.toplink.TopicDetailsFragment;
import com.galnotro.maa.ui.fragments.toplink.TransformationMapsTopicsListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertNotNull;

/** The discover hub with its platforms, topics and intelligence, and the people tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiscoverTest extends ToplinkModeTest {

    @Test
    public void discoverHubShowsAPlatformAndItsDetail() throws Exception {
        ToplinkActivity main = openToplink();
        DiscoverFragment discover = discover(main);
        TextView technology = await(() -> shown(discover.requireView(), "Technology"));
        assertNotNull("the platform strip", technology);
        tap(technology);
        // Tapping a platform in the strip fills the section below with that platform's name.
        assertNotNull("the platform chosen", await(() -> shown(discover.requireView(), "Centre for Technology")));
        Screens.shot(main, "discover");
        // The "more" link of the chosen platform opens its full detail screen.
        tap(discover.requireView().findViewById(R.id.platform_details_more));
        PlatformDetailFragment platform = awaitFragment(main, PlatformDetailFragment.class);
        assertNotNull("the platform detail", platform);
        assertNotNull(await(() -> shown(platform.requireView(), "Shaping the future of technology")));
        Screens.shot(main, "platform");
    }

    @Test
    public void topicsAreListedAndOneOpened() throws Exception {
        ToplinkActivity main = openToplink();
        // Selecting the tab directly, then waiting for its fragment, because the intelligence
        // button lives inside it.
        main.getBottomNavigation().setSelectedItemId(R.id.action_discover);
        DiscoverFragment discover = awaitFragment(main, DiscoverFragment.class);
        tap(awaitView(discover.requireView(), R.id.intelligence_button));
        TransformationMapsTopicsListFragment topics = awaitFragment(main, TransformationMapsTopicsListFragment.class);
        assertNotNull("the topics", topics);
        TextView ai = await(() -> shown(topics.requireView(), "Artificial Intelligence"));
        assertNotNull("a transformation map", ai);
        Screens.shot(main, "topics");
        tap(ai);
        TopicDetailsFragment topic = awaitFragment(main, TopicDetailsFragment.class);
        assertNotNull("the topic", topic);
        assertNotNull(await(() -> shown(topic.requireView(), "How AI changes work and life")));
        Screens.shot(main, "topic");
    }

    /** An article found by the feed's search opens with its summary and related articles. */
    @Test
    public void articleFoundFromTheFeedShowsItsTextAndRelatedArticles() throws Exception {
        ToplinkActivity main = openToplink();
        // The search button is looked up across the whole window, not inside one fragment.
        tap(awaitView(main.getWindow().getDecorView(), R.id.search_button));
        SearchFeedFragment search = awaitFragment(main, SearchFeedFragment.class);
        ((SearchView) search.requireView().findViewById(R.id.search_view)).setQuery("climate", true);
        // The query above is submitted with "climate", so the results must list the matching
        // article before it can be tapped.
        tap(await(() -> shown(search.requireView(), "AI for the climate")));
        ArticleDetailsFragment article = awaitFragment(main, ArticleDetailsFragment.class);
        assertNotNull("the article", article);
        assertNotNull("its summary", await(() -> shown(article.requireView(), "Models help to forecast floods.")));
        assertNotNull("a related article", await(() -> shown(article.requireView(), "Machines learn to read")));
        Screens.shot(main, "article");
    }

    /** "See all" of the Discover tab's experts lists every recommended expert. */
    @Test
    public void allRecommendedExpertsAreListed() throws Exception {
        ToplinkActivity main = openToplink();
        tap(awaitView(discover(main).requireView(), R.id.see_all_experts));
        DiscoverExpertsFragment experts = awaitFragment(main, DiscoverExpertsFragment.class);
        assertNotNull("all recommended experts", experts);
        assertNotNull("Grace Hopper", await(() -> shown(experts.requireView(), "Grace Hopper")));
        assertNotNull("Alan Turing", shown(experts.requireView(), "Alan Turing"));
        Screens.shot(main, "experts");
    }

    @Test
    public void peopleTabOpens() throws Exception {
        ToplinkActivity main = openToplink();
        main.getBottomNavigation().setSelectedItemId(R.id.action_people);
        PeopleTabFragment people = awaitFragment(main, PeopleTabFragment.class);
        assertNotNull("the people tab", people);
        // Either person is enough, since the tab can show someone as recommended or as met.
        assertNotNull("someone recommended or met", await(() -> shown(people.requireView(), "Grace Hopper") != null
                || shown(people.requireView(), "Alan Turing") != null ? true : null));
        Screens.shot(main, "people");
    }
}
