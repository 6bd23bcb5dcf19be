/*
 * Checks the drawer's HTML pages. Each menu item sets the title, clears the subtitle and loads its
 * asset page. The page and title come back after the activity is recreated. The page's WebView
 * client sends tapped links out of the app as ACTION_VIEW intents. Each test first places the
 * expansion file and grants permissions, so MainActivity gets past its start-up checks.
 */
package com.jalnorel.struiknature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HtmlPageTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        Host.placeExpansionFile();
        controller = Host.start();
        activity = controller.get();
    }

    /**
     * performIdentifierAction runs the same handler as a tap. Idling lets the resulting work
     * finish before the WebView is read.
     */
    private WebView choose(int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.web);
    }

    @Test
    public void drawerItemsOpenTheirPages() {
        int[] items = {R.id.nav_books, R.id.nav_apps, R.id.nav_contact};
        String[] titles = {"Books", "Apps", "Contact"};
        for (int i = 0; i < items.length; i++) {
            WebView web = choose(items[i]);
            assertEquals(titles[i], activity.getSupportActionBar().getTitle().toString());
            assertNull(activity.getSupportActionBar().getSubtitle());
            assertEquals("file:///android_asset/" + titles[i].toLowerCase() + ".html", shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void pageSurvivesRotation() {
        choose(R.id.nav_books);
        // recreate tears down and rebuilds the activity like a rotation, so the new instance has
        // to be fetched again.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Books", activity.getSupportActionBar().getTitle().toString());
        assertEquals("file:///android_asset/books.html", shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadedUrl());
    }

    @Test
    public void tappedLinkOpensOutsideTheApp() {
        WebView web = choose(R.id.nav_contact);
        // Calls the client directly, as a tapped link would, and then expects an outgoing view
        // intent for the same URI.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:info@publisher.example");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("mailto:info@publisher.example", view.getDataString());
    }
}
