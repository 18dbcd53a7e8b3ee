/*
 * Inflates the launcher's main layout, the shared account toolbar binding and the launcher's menu
 * under a light AppCompat theme. It checks that each id resolves to a view of the class the
 * launcher casts it to, or to a menu item it looks up. Both tests get their context from themed(),
 * so AppCompat widgets such as the Toolbar can inflate. An id that goes missing or changes type
 * fails here, instead of with a null or a ClassCastException when the launcher opens.
 */
package com.bravazo.flickfolio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravazo.sharedlibrary.databinding.AccountToolbarBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The launcher's layout, toolbar and menu hold the views and items SelectAlbumActivity looks up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LauncherLayoutsTest {

    /**
     * Wraps the application in Theme.AppCompat.Light, which is looked up by name at run time,
     * because AppCompat and Material widgets will not inflate without an AppCompat theme.
     * getIdentifier gives 0 when the style is not found, so a renamed theme shows up as inflation
     * failures in both tests.
     */
    private static Context themed() {
        Context app = RuntimeEnvironment.getApplication();
        int theme = app.getResources().getIdentifier("Theme.AppCompat.Light", "style", app.getPackageName());
        return new ContextThemeWrapper(app, theme);
    }

    @Test
    public void mainLayoutHoldsTheViewsTheLauncherCastsTo() {
        // The layout is inflated with a null parent, so only the root loses its layout params.
        // Every child keeps the params its own parent generated, and the FrameLayout checks below
        // depend on that.
        View main = LayoutInflater.from(themed()).inflate(R.layout.main, null);
        assertTrue(main.findViewById(R.id.actionbar) instanceof Toolbar);
        assertTrue(main.findViewById(R.id.swipeRefresh) instanceof SwipeRefreshLayout);
        assertTrue(main.findViewById(R.id.grid) instanceof GridView);
        assertTrue(main.findViewById(R.id.searchField) instanceof EditText);
        assertTrue(main.findViewById(R.id.uploadbutton) instanceof ImageButton);
        assertTrue(main.findViewById(R.id.sort_title) instanceof TextView);
        // The launcher casts the sort button's and layout button's params to FrameLayout's.
        assertTrue(main.findViewById(R.id.sort_button).getLayoutParams() instanceof FrameLayout.LayoutParams);
        assertTrue(main.findViewById(R.id.layout_button).getLayoutParams() instanceof FrameLayout.LayoutParams);
        // These two ids are checked only for presence, not for a view class.
        assertNotNull(main.findViewById(R.id.trial_layout));
        assertNotNull(main.findViewById(R.id.search_layout));
        // The account selector that the launcher puts into its toolbar binds without a missing view.
        assertNotNull(AccountToolbarBinding.inflate(LayoutInflater.from(themed())).accountLocation);
    }

    @Test
    public void launcherMenuHoldsEveryItemTheLauncherFinds() {
        Context context = themed();
        // A PopupMenu supplies a working Menu to inflate into, because Menu itself is an
        // interface. The anchor view only has to exist, since the popup is never shown.
        Menu menu = new PopupMenu(context, new View(context)).getMenu();
        new android.view.MenuInflater(context).inflate(R.menu.selectaccountmenu_noncast, menu);
        // findItem also searches submenus, so an item nested under another item still counts as
        // found.
        for (int id : new int[] {R.id.search, R.id.slideshow, R.id.refresh, R.id.settings, R.id.sendLogs,
                R.id.accounts, R.id.uploads, R.id.hide, R.id.overflow}) {
            assertNotNull(menu.findItem(id));
        }
    }
}
