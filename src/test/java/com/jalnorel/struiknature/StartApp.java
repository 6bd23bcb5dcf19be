/*
 * Places the expansion file, starts the activity through Host, and prints the toolbar title, every
 * drawer menu item and any dialog that is showing. It asserts nothing, so it passes unless startup
 * throws.
 */
package com.jalnorel.struiknature;

import android.app.Dialog;
import android.view.Menu;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in Robolectric as a person would (see README) and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.placeExpansionFile();
        MainActivity activity = Host.start().get();

        System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < drawer.size(); i++)
            System.out.println("Drawer item: " + drawer.getItem(i).getTitle());
        // May be null, or a dialog already dismissed; only one that is showing is printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + Host.title(dialog) + "\n        " + Host.message(dialog));
        }
    }
}
