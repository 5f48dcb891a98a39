/*
 * Robolectric tests of the projects part of toplink mode. project() opens a project from the
 * Discover tab's projects list, and button() waits for one of the project's action views to take
 * taps. The tests fill in and send an offer of support, send one with no need chosen, open a
 * project's offers list, and check the recommended projects. Server effects are read back with
 * api() on the project's engagements, either to find the sent text or to confirm it is unchanged.
 */
package com.galnotro.maa;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galnotro.maa.ui.ToplinkActivity;
import com.galnotro.maa.ui.fragments.toplink.DiscoverFragment;
import com.galnotro.maa.ui.fragments.toplink.ProjectDetailsFragment;
import com.galnotro.maa.ui.fragments.toplink.ProjectEngagementsListFragment;
import com.galnotro.maa.ui.fragments.toplink.ProjectRequestToEngageFragment;
import com.galnotro.maa.ui.fragments.toplink.ProjectsDiscoverListFragment;
import com.galnotro.maa.ui.fragments.toplink.ProjectsViewPagerFragment;
import com.galnotro.maa.ui.fragments.toplink.RecommendedProjectsPagerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Initiatives and recommended projects, offering support to a project, and the offers a project's manager sees. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectsTest extends ToplinkModeTest {

    /** Opens a project from the Discover tab's projects list, as a user does. */
    private static ProjectDetailsFragment project(ToplinkActivity main, String name) throws InterruptedException {
        // discover() comes from ToplinkModeTest and gives the Discover tab's fragment.
        DiscoverFragment discover = discover(main);
        tap(awaitView(discover.requireView(), R.id.projects_button));
        ProjectsViewPagerFragment projects = awaitFragment(main, ProjectsViewPagerFragment.class);
        assertNotNull("the projects", projects);
        // The project's name is matched as visible text inside the projects pager.
        TextView row = await(() -> shown(projects.requireView(), name));
        assertNotNull(name, row);
        tap(row);
        ProjectDetailsFragment detail = awaitFragment(main, ProjectDetailsFragment.class);
        assertNotNull("the project", detail);
        return detail;
    }

    /** Waits until the project's button with the id takes taps (it does once its section has loaded). */
    private static View button(ProjectDetailsFragment project, int id) throws InterruptedException {
        // A button is accepted only when it is shown and has a click listener, since both appear
        // only once its section has loaded.
        View button = await(() -> {
            View b = project.requireView().findViewById(id);
            return b != null && b.isShown() && b.hasOnClickListeners() ? b : null;
        });
        // The id's resource entry name becomes the assertion message, so a failure names the
        // missing button.
        assertNotNull(project.getResources().getResourceEntryName(id), button);
        return button;
    }

    @Test
    public void supportIsOfferedToAProject() throws Exception {
        ToplinkActivity main = openToplink();
        ProjectDetailsFragment project = project(main, "Orbit Commons");
        tap(button(project, R.id.engage_button));
        ProjectRequestToEngageFragment engage = awaitFragment(main, ProjectRequestToEngageFragment.class);
        assertNotNull("the offer form", engage);
        // The form lists the project's needs, and Space law advice. is one of them.
        TextView need = await(() -> shown(engage.requireView(), "Space law advice."));
        assertNotNull("the project's need", need);
        // Tapping the need selects it. The next test shows that without a selection the form
        // refuses to send.
        tap(need);
        EditText how = (EditText) awaitView(engage.requireView(), R.id.project_need_describe_support_edit_text);
        assertNotNull("how Ada can help", how);
        how.setText("I drafted treaty texts.");
        Screens.shot(main, "project-engage");
        // pickMenuItem reports whether the Engage item was found and picked.
        assertTrue("the Engage button", pickMenuItem(main, R.id.menu_engage));
        // Counts as sent only when the latest dialog is an AlertDialog that is showing and says
        // "The request has been sent".
        assertNotNull("the offer sent", await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "The request has been sent") != null ? true : null));
        // The server's engagements for project pr2 must now hold the text typed into the form.
        assertTrue(api("/communities/v1/projects/pr2/engagements", token()).contains("I drafted treaty texts."));
    }

    @Test
    public void nothingIsSentWithoutANeedChosen() throws Exception {
        ToplinkActivity main = openToplink();
        ProjectDetailsFragment project = project(main, "Orbit Commons");
        tap(button(project, R.id.engage_button));
        ProjectRequestToEngageFragment engage = awaitFragment(main, ProjectRequestToEngageFragment.class);
        assertNotNull(await(() -> shown(engage.requireView(), "Space law advice.")));
        // A snapshot of the engagements before the attempt, compared again at the end.
        String before = api("/communities/v1/projects/pr2/engagements", token());
        assertTrue(pickMenuItem(main, R.id.menu_engage));
        // The alert is read without waiting, so it must already be showing when pickMenuItem
        // returns.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(shown(alert.getWindow().getDecorView(), "Select at least one option"));
        // The positive button closes the alert without sending anything.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull("the alert closed", await(() -> !alert.isShowing() ? true : null));
        // An unchanged engagements list shows that no offer was sent.
        org.junit.Assert.assertEquals(before, api("/communities/v1/projects/pr2/engagements", token()));
    }

    @Test
    public void managerSeesTheOffersToTheProject() throws Exception {
        ToplinkActivity main = openToplink();
        // Open Compute Atlas is the project whose offers the signed-in user can view, which the
        // test checks through its offers button.
        ProjectDetailsFragment project = project(main, "Open Compute Atlas");
        tap(button(project, R.id.view_all_project_offers));
        ProjectEngagementsListFragment offers = awaitFragment(main, ProjectEngagementsListFragment.class);
        assertNotNull("the offers", offers);
        // The offer is found by its text in the offers list.
        assertNotNull("Alan's offer", await(() -> shown(offers.requireView(), "I can help with the models.")));
        Screens.shot(main, "project-offers");
    }

    /** The Discover tab recommends the projects Ada is not in (Orbit Commons). */
    @Test
    public void discoverRecommendsProjects() throws Exception {
        ToplinkActivity main = openToplink();
        DiscoverFragment discover = discover(main);
        // The recommended list is searched alone, so a match elsewhere on the tab does not count.
        View recommended = awaitView(discover.requireView(), R.id.recommended_projects_list);
        assertNotNull("the recommended projects", recommended);
        assertNotNull("Orbit Commons recommended", await(() -> shown(recommended, "Orbit Commons")));
        // Asks the list's parents to scroll the whole list on screen before the screenshot.
        recommended.requestRectangleOnScreen(new android.graphics.Rect(0, 0, recommended.getWidth(), recommended.getHeight()), true);
        Screens.shot(main, "discover-recommended");
    }

    /** The projects' Discover page lists the initiatives by topic, and all recommended projects open by insight area. */
    @Test
    public void initiativesAndRecommendedProjectsAreShown() throws Exception {
        ToplinkActivity main = openToplink();
        DiscoverFragment discover = discover(main);
        tap(awaitView(discover.requireView(), R.id.projects_button));
        // The projects button opens the projects' discover page, the first page of the projects
        // list.
        ProjectsDiscoverListFragment page = awaitFragment(main, ProjectsDiscoverListFragment.class);
        assertNotNull("the projects' discover page", page);
        View initiatives = awaitView(page.requireView(), R.id.initiatives_projects_list);
        assertNotNull("the initiatives", initiatives);
        assertNotNull("a topic with its projects", await(() -> shown(initiatives, "Artificial Intelligence")));
        // Each topic shows its project count in this text form.
        assertNotNull(shown(initiatives, "1 project(s)"));
        View recommended = awaitView(page.requireView(), R.id.recommended_projects_list);
        assertNotNull("the recommended projects", recommended);
        assertNotNull(await(() -> shown(recommended, "Orbit Commons")));
        Screens.shot(main, "projects-discover");
        // The view-all link opens every recommended project in a pager.
        tap(page.requireView().findViewById(R.id.view_all_recommended_projects));
        RecommendedProjectsPagerFragment all = awaitFragment(main, RecommendedProjectsPagerFragment.class);
        assertNotNull("all recommended projects", all);
        assertNotNull(await(() -> shown(all.requireView(), "Orbit Commons")));
        Screens.shot(main, "recommended-projects");
    }
}
