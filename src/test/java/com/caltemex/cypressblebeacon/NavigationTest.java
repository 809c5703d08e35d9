/*
 * Drives the navigation drawer by clicking rows of its list. Rows 2 to 4 replace the main_view
 * fragment with About, Contact Us and Open Source Licenses and hide the device/graph/log button
 * bar. Row 0 brings back the graph screen, and row 1 starts the settings activity for a result.
 * Back from a drawer screen returns to the graph. Back with the drawer open only closes it, and
 * Back on the graph asks before finishing the activity.
 */
package com.caltemex.cypressblebeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The drawer, its screens, and Back. */
public class NavigationTest extends AppTestBase {

    /**
     * Clicks row item of the drawer's list view, passing the position as the row id too, then
     * idles so the chosen screen is in place before the caller checks it.
     */
    void choose(int item) {
        ((ListView) app.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView())
                .performItemClick(null, item, item);
        idle();
    }

    Fragment screen() {
        return app.getSupportFragmentManager().findFragmentById(R.id.main_view);
    }

    /**
     * The graph screen is recognised by its fragment type, its Device/Graph/Log title and both
     * button bars being visible. Every return to it is checked the same way.
     */
    void assertMainScreen() {
        assertTrue(screen() instanceof GraphFragment);
        assertEquals("Device/Graph/Log", app.getActionBar().getTitle());
        assertEquals(View.VISIBLE, app.findViewById(R.id.buttonview_dgl).getVisibility());
        assertEquals(View.VISIBLE, app.findViewById(R.id.buttonview_sc).getVisibility());
    }

    @Test
    public void drawerOpensEachScreenAndBackReturnsToTheMainScreen() {
        start();
        String[] titles = {"About", "Contact Us", "Open Source Licenses"};
        Class<?>[] screens = {AboutFragment.class, ContactUsFragment.class, LicensesFragment.class};
        for (int i = 0; i < 3; i++) {
            // Drawer rows 2, 3 and 4 pair with titles[i] and screens[i] for i = 0, 1 and 2.
            choose(2 + i);
            assertEquals(titles[i], app.getActionBar().getTitle());
            assertTrue(screens[i].isInstance(screen()));
            assertEquals(View.GONE, app.findViewById(R.id.buttonview_dgl).getVisibility());
        }
        choose(0);
        assertMainScreen();

        choose(2);
        // Row 2 is About, whose text holds the version string; Back from it must restore the full
        // graph screen.
        assertTrue(((TextView) app.findViewById(R.id.text)).getText().toString().contains("Version 1.0"));
        app.onBackPressed();
        idle();
        assertMainScreen();

        choose(1);
        // Row 1 opens no fragment; it starts SettingsPrefActivity for a result, which the test
        // only reads from the shadow and never runs.
        assertEquals(SettingsPrefActivity.class.getName(),
                shadowOf(app).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void backClosesTheDrawerThenAsksBeforeExiting() {
        start();
        DrawerLayout drawer = (DrawerLayout) app.findViewById(R.id.drawer_layout);
        // Opening without animation leaves the drawer open at once, so the next Back finds it
        // open.
        drawer.openDrawer(GravityCompat.START, false);
        app.onBackPressed();
        idle();
        // No exit dialog and still on the graph: this Back only closed the drawer.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(screen() instanceof GraphFragment);
        drawer.closeDrawer(GravityCompat.START, false);   // ends the closing slide, which is never drawn here

        app.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alert_message_exit), shadowOf(exit).getMessage());
        // The negative button leaves the activity running; only the positive one finishes it.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(app.isFinishing());
        app.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(app.isFinishing());
    }
}
