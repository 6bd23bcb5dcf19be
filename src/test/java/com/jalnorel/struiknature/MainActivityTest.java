/*
 * Follows one start-up path. MainActivity first asks for camera and external-storage write
 * permissions and shows nothing else. Once these are granted it opens Home, fills the drawer with
 * four items and copies the database. It then shows the "New in v1.0" dialog. A second start in
 * the same application opens Home again, this time without that dialog, since it appears once per
 * version.
 */
package com.jalnorel.struiknature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.Menu;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.jalnorel.struiknature.utils.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startWaitsForPermissionsThenOpensHomeAndShowsWhatsNewOncePerVersion() throws Exception {
        Host.placeExpansionFile();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The permissions are compared as sets, so the order in which they are requested does not
        // matter.
        assertEquals(Set.of(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Set.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Before the grant, the dialog must not be shown yet.
        assertNull(Host.dialog("New in v1.0"));

        Host.grantRequestedPermissions(activity);
        assertEquals("Home", activity.getSupportActionBar().getTitle().toString());
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        List<String> items = Arrays.asList(drawer.getItem(0).getTitle().toString(), drawer.getItem(1).getTitle().toString(),
                drawer.getItem(2).getTitle().toString(), drawer.getItem(3).getTitle().toString());
        assertEquals(List.of("Home", "Books", "Apps", "Contact"), items);
        // The up button opens the drawer, and the loop below steps its slide until it reports
        // open.
        assertTrue(activity.onSupportNavigateUp());
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        // Robolectric draws no frames, so the drawer's slide is stepped by hand.
        for (int i = 0; i < 40 && !drawerLayout.isDrawerOpen(GravityCompat.START); i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawerLayout.computeScroll();
        }
        assertTrue(drawerLayout.isDrawerOpen(GravityCompat.START));
        // 3 rows in Master show that start-up copied the database.
        assertEquals(3, DatabaseUtils.queryNumEntries(DataUtils.getGlobalDatabaseHelper(activity).getDatabase(), "Master"));
        assertNotNull(Host.dialog("New in v1.0"));
        // No verification alert is shown here, so start-up passed its package check.
        assertNull(Host.dialog(activity.getString(R.string.app_verify_alert_title)));

        Host.dialog("New in v1.0").dismiss();
        // The second activity shares the application and what the first one stored, so permissions
        // are already granted and the dialog stays hidden.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Home", again.getSupportActionBar().getTitle().toString());
        assertNull(Host.dialog("New in v1.0"));
    }
}
