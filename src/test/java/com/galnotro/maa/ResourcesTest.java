/*
 * Inflates every layout and every menu found under src/main/res under the app's theme. Each
 * failure is recorded with its file name instead of stopping the run, so one failed assertion
 * reports them all.
 */
package com.galnotro.maa;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** Every layout and every menu of the app inflates under the app's theme. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /**
     * Wrapping the application in AppTheme lets theme attributes used in the resources resolve.
     */
    private final ContextThemeWrapper context =
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    /** The app's own resources of a type: the files in src/main/res/<type>. */
    private static List<String> names(String type) {
        List<String> names = new ArrayList<>();
        // The path is relative, so the test needs the module directory as its working directory.
        // If the directory is missing, list() gives null and the loop throws.
        for (String f : new File("src/main/res/" + type).list()) {
            // Drops the last four characters, the ".xml" extension: "activity_main.xml" becomes
            // "activity_main".
            names.add(f.substring(0, f.length() - 4));
        }
        return names;
    }

    private int id(String name, String type) {
        // getIdentifier gives 0 for an unknown name, and inflating 0 then throws and is recorded
        // as a failure.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        List<String> failed = new ArrayList<>();
        // An activity's inflater, so that a layout naming its fragment finds a fragment manager.
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        // The theme is set before create so that the activity and its inflater use it.
        controller.get().setTheme(R.style.AppTheme);
        FragmentActivity activity = controller.create().get();
        FrameLayout parent = new FrameLayout(activity);
        for (String name : names("layout")) {
            try {
                // With attachToRoot false, the parent only supplies layout params, and each
                // inflated layout is left unattached.
                LayoutInflater.from(activity).inflate(id(name, "layout"), parent, false);
            } catch (Exception e) {
                // Only Exceptions are caught here, so an Error thrown while inflating still ends
                // the test.
                failed.add(name + ": " + e);
            }
        }
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }

    @Test
    public void everyMenuInflates() throws Exception {
        List<String> failed = new ArrayList<>();
        for (String name : names("menu")) {
            try {
                Menu menu = new androidx.appcompat.view.menu.MenuBuilder(context);
                // SupportMenuInflater fills a MenuBuilder, which inflates menus without a toolbar
                // or activity.
                new androidx.appcompat.view.SupportMenuInflater(context).inflate(id(name, "menu"), menu);
                // An empty menu counts as a failure. The AssertionError it throws is caught below
                // with everything else.
                assertTrue(name, menu.size() > 0);
            } catch (Throwable e) {
                failed.add(name + ": " + e);
            }
        }
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }
}
