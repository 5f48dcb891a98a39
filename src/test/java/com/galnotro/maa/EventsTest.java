/*
 * Drives the events list, an event's detail tabs and affiliated events through the app's real
 * fragments under Robolectric, waiting on text that appears on screen rather than on fixed delays.
 * Tests start either from a signed-in main screen or from toplink mode. annualMeeting reaches an
 * event's detail by tapping through the Discover tab and the events list as a user would, and tab
 * then moves the detail's pager to a named page and hands back that page's fragment. Each test
 * asserts on visible texts from the event data and saves a screenshot of the state it checks.
 */
package com.galnotro.maa;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.galnotro.maa.data.CurrentEvent;
import com.galnotro.maa.ui.IntroActivity;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.ToplinkActivity;
import com.galnotro.maa.ui.fragments.events.UpcomingEventFragment;
import com.galnotro.maa.ui.fragments.toplink.AffiliatedEventDetailsFragment;
import com.galnotro.maa.ui.fragments.toplink.DiscoverFragment;
import com.galnotro.maa.ui.fragments.toplink.DocumentDetailFragment;
import com.galnotro.maa.ui.fragments.toplink.EventLibraryFragment;
import com.galnotro.maa.ui.fragments.toplink.EventLogisticsFragment;
import com.galnotro.maa.ui.fragments.toplink.EventOverviewFragment;
import com.galnotro.maa.ui.fragments.toplink.EventDetailsFragment;
import com.galnotro.maa.ui.fragments.toplink.EventLogisticDetailsFragment;
import com.galnotro.maa.ui.fragments.toplink.EventsWithChipFiltersListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The events lists, event detail and its tabs (co-chairs, useful information, library), affiliated events. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventsTest extends ToplinkModeTest {

    @Test
    public void myAndPastEventsAreListed() throws Exception {
        // Starts the main screen with the signed-in intent from signIn, so the list is shown
        // without the toplink path.
        MainActivity main = start(signIn());
        EventsWithChipFiltersListFragment list = new EventsWithChipFiltersListFragment();
        main.showDetail(list, false);
        // Right after showDetail the fragment may not have a view yet, so the supplier guards
        // getView and yields null until the view exists and shows the upcoming event.
        assertNotNull("my events", await(() -> list.getView() == null ? null : shown(list.getView(), "Summer Summit")));
        Screens.shot(main, "events-list");
        // The past chip switches the list's filter; the following await waits for the list to
        // rebuild with a past event.
        list.requireView().findViewById(R.id.chip_past).performClick();
        assertNotNull("past events", await(() -> shown(list.requireView(), "Regional Roundtable")));
        // Checked right after a past row has appeared, so the refresh is done: the filter replaced
        // the upcoming events rather than adding to them.
        assertNull(shown(list.requireView(), "Summer Summit"));
    }

    /** Opens the Annual Meeting's detail from the Discover tab's events list, as a user does in toplink mode. */
    private static EventDetailsFragment annualMeeting(ToplinkActivity main) throws InterruptedException {
        DiscoverFragment discover = discover(main);
        discover.requireView().findViewById(R.id.events_button).performClick();
        // The events button pushes the list fragment, so it is looked up by class once it is
        // attached.
        EventsWithChipFiltersListFragment list = awaitFragment(main, EventsWithChipFiltersListFragment.class);
        assertNotNull("the events list", list);
        TextView row = await(() -> shown(list.requireView(), "Annual Meeting"));
        assertNotNull("my event", row);
        tap(row);
        EventDetailsFragment detail = awaitFragment(main, EventDetailsFragment.class);
        assertNotNull("the event detail", detail);
        // Waiting for the location text makes sure the event has loaded before callers use the
        // detail's pager, whose tabs depend on that data.
        assertNotNull("where and when", await(() -> shown(detail.requireView(), "Davos")));
        return detail;
    }

    /** Swipes the event detail to the tab with the title and gives that tab's fragment. */
    private static <T extends Fragment> T tab(ToplinkActivity main, EventDetailsFragment detail, String title, Class<T> type)
            throws InterruptedException {
        ViewPager pager = detail.getViewPager();
        // Every page title is compared, and a later match would win over an earlier one; smooth
        // scrolling is off so the page changes at once.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (title.contentEquals(pager.getAdapter().getPageTitle(i))) pager.setCurrentItem(i, false);
        }
        // If no title matched, the current page is unchanged and this fails with the wanted title
        // as its message.
        assertEquals(title, pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString());
        // The page's fragment is found by its class, not by its position in the pager.
        T page = awaitFragment(main, type);
        assertNotNull(title, page);
        return page;
    }

    @Test
    public void eventDetailShowsTheEventAndItsCoChairs() throws Exception {
        ToplinkActivity main = openToplink();
        EventDetailsFragment detail = annualMeeting(main);
        EventOverviewFragment overview = tab(main, detail, "Overview", EventOverviewFragment.class);
        assertNotNull("the co-chairs", await(() -> shown(overview.requireView(), "Grace Hopper")));
        Screens.shot(main, "event-detail");
    }

    @Test
    public void usefulInformationOpensItsDetail() throws Exception {
        ToplinkActivity main = openToplink();
        EventLogisticsFragment info = tab(main, annualMeeting(main), "Useful info", EventLogisticsFragment.class);
        TextView row = await(() -> shown(info.requireView(), "Badge collection"));
        assertNotNull("the logistics rows", row);
        Screens.shot(main, "useful-info");
        tap(row);
        EventLogisticDetailsFragment detail = awaitFragment(main, EventLogisticDetailsFragment.class);
        assertNotNull("the logistic detail", detail);
        WebView text = detail.requireView().findViewById(R.id.logistic_text);
        // A WebView does not render under Robolectric, so the HTML last passed to
        // loadDataWithBaseURL is searched instead; the supplier yields null rather than false
        // until both hold.
        assertNotNull("its text", await(() -> text.isShown()
                && shadowOf(text).getLastLoadDataWithBaseURL().data.contains("Hall A") ? true : null));
    }

    @Test
    public void libraryDocumentIsDownloadedAndShown() throws Exception {
        ToplinkActivity main = openToplink();
        // The storage permission is granted up front, so tapping a document can go straight on to
        // the download with no permission request in between.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EventLibraryFragment library = tab(main, annualMeeting(main), "Library", EventLibraryFragment.class);
        TextView row = await(() -> shown(library.requireView(), "Participant Guide"));
        assertNotNull("the documents", row);
        Screens.shot(main, "event-library");
        tap(row);
        DocumentDetailFragment document = awaitFragment(main, DocumentDetailFragment.class);
        assertNotNull("the downloaded document", document);
        Screens.shot(main, "document");
    }

    /** A past affiliated event shows its contact and its organiser. */
    @Test
    public void affiliatedEventShowsItsContactAndOrganiser() throws Exception {
        ToplinkActivity main = openToplink();
        // Same route into the events list as annualMeeting, but the test stays on the list.
        discover(main).requireView().findViewById(R.id.events_button).performClick();
        EventsWithChipFiltersListFragment list = awaitFragment(main, EventsWithChipFiltersListFragment.class);
        // The affiliated event is a past one, so the past filter must be on before its row can be
        // found.
        list.requireView().findViewById(R.id.chip_past).performClick();
        tap(await(() -> shown(list.requireView(), "Regional Roundtable")));
        AffiliatedEventDetailsFragment event = awaitFragment(main, AffiliatedEventDetailsFragment.class);
        assertNotNull("the affiliated event", event);
        assertNotNull("its contact", await(() -> shown(event.requireView(), "Grace Hopper")));
        assertNotNull("its organiser", shown(event.requireView(), "Analytical Engines Ltd"));
        Screens.shot(main, "affiliated-event-people");
    }

    @Test
    public void affiliatedEventOpensFromItsLink() throws Exception {
        // Only the signed-in state matters here; the link is opened in a fresh IntroActivity.
        signIn();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/affiliated-events/e3"));
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, link).setup().get();
        // The intro screen does not show the event itself; it starts toplink mode, and that
        // started intent is taken here.
        Intent next = started(intro, ToplinkActivity.class);
        // The last path segment of the link, e3, must arrive as the affiliated-event id extra
        // under the fragment's own argument key.
        assertEquals("e3", next.getStringExtra(AffiliatedEventDetailsFragment.Companion.getARG_AFFILIATED_EVENT_ID()));
        ToplinkActivity toplink = start(next);
        // The whole window is searched because the fragment that toplink mode opens for the id is
        // not looked up here.
        assertNotNull("the affiliated event", await(() -> shown(toplink.getWindow().getDecorView(), "A roundtable with partners")));
        Screens.shot(toplink, "affiliated-event");
    }
}
