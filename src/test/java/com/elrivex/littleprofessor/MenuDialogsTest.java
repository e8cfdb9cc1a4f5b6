/*
 * Tests the popup menu that a long press on SET opens and the dialogs behind it: About with its
 * two outside links, the level and operation pickers, and how dialog rows map to stored codes.
 * menu() fires the chosen item through the popup's click listener rather than a touch. Each step
 * idles the main looper so that fragment transactions and preference writes finish before the
 * checks.
 */
package com.elrivex.littleprofessor;

import static com.elrivex.littleprofessor.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class MenuDialogsTest {

    /** Long press on SET, then the menu item. */
    private static void menu(MainActivity activity, int item) {
        activity.findViewById(R.id.calc_btn_10).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle(0);
    }

    private static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails at once if the latest dialog is already closed, so a stale dialog from an earlier
        // step cannot pass.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        // Buttons are clicked as views, so the dialog's own listener runs.
        dialog.getButton(button).performClick();
        idle(0);
    }

    @Test
    public void longPressOnSetOpensTheMenuAndExitLeaves() {
        MainActivity activity = start().get();
        activity.findViewById(R.id.calc_btn_10).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        // Items are checked by position as well as by count, so their order matters.
        String[] titles = {"Operation", "Level", "Settings", "About", "Exit"};
        assertEquals(titles.length, popup.getMenu().size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], popup.getMenu().getItem(i).getTitle().toString());
        }
        // Exit finishes the activity.
        menu(activity, R.id.menu_exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutShowsVersionAndOpensLinksOnlyWhereSomeAppTakesThem() {
        MainActivity activity = start().get();
        menu(activity, R.id.menu_about);
        AlertDialog dialog = dialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        assertTrue(message, message.startsWith(activity.getString(R.string.about_message)));
        assertTrue(message, message.contains("Version 1.1"));
        assertTrue(message, message.contains(activity.getString(R.string.about_privacy)));
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // No app takes the link: nothing starts.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The website link carries query parameters and the store link uses the package id; each
        // must match the dialog's intent exactly to resolve.
        String web = activity.getString(R.string.about_website) + "?v=2&n=1.1";
        String store = "market://details?id=com.elrivex.littleprofessor";
        for (String link : new String[] {web, store}) {
            // Registering a ResolveInfo for each exact view intent makes the package manager
            // report a handler, so the dialog now starts the intent.
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(link)), new ResolveInfo());
        }
        menu(activity, R.id.menu_about);
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        // The negative button opens the website and the neutral button opens the store listing.
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
        menu(activity, R.id.menu_about);
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(store, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void levelDialogPreselectsStoresAndRestartsOnOkOnly() {
        // With level 2 stored, row 1 is checked, since the rows are levels 1 to 5 in order.
        prefs().edit().putString("list_level", "2").commit();
        MainActivity activity = start().get();
        menu(activity, R.id.menu_level);
        AlertDialog dialog = dialog();
        assertEquals(5, dialog.getListView().getCount());
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(3);
        // Choosing row 3 and then cancelling leaves the stored level at 2.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("2", prefs().getString("list_level", null));

        String exercise = display(activity);
        menu(activity, R.id.menu_level);
        dialog = dialog();
        shadowOf(dialog).clickOnItem(3);
        // OK stores row 3 as level 4 and starts a new set.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("4", prefs().getString("list_level", null));
        // A new set starts, and an exercise never repeats the one before.
        assertNotEquals(exercise, display(activity));
        // SET shows the new level, which proves the engine took it and not only the preferences.
        press(activity, 10);
        assertEquals("L 4     OP +", display(activity));
    }

    @Test
    public void operationDialogPreselectsAndSwitchesMode() {
        MainActivity activity = start().get();
        menu(activity, R.id.menu_operation);
        AlertDialog dialog = dialog();
        // Six rows, with + preselected as row 0 on a fresh start.
        assertEquals(6, dialog.getListView().getCount());
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        // Row 5 switches to calculator mode, which shows 0 and stores the Calculator ordinal.
        shadowOf(dialog).clickOnItem(5);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("0", display(activity));
        assertEquals(Engine.EngineMode.Calculator.ordinal(), prefs().getInt("engine_type", -1));

        menu(activity, R.id.menu_operation);
        dialog = dialog();
        // With calculator mode on, row 5 comes preselected.
        assertEquals(5, dialog.getListView().getCheckedItemPosition());
        // Row 2 stores × as code 14 and returns to professor mode with a × exercise.
        shadowOf(dialog).clickOnItem(2);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("14", prefs().getString("list_operation", null));
        assertTrue(display(activity), display(activity).matches("\\d+\u00D7\\d+="));
    }

    @Test
    public void dialogRowsMapToTheStoredCodes() {
        MainActivity activity = start().get();
        // The dialog's row order by stored code: the four operation codes 12 to 15, then 9 for
        // mixed and 7 for calculator.
        int[] ops = {12, 13, 14, 15, 9, 7};
        for (int row = 0; row < ops.length; row++) {
            OperationDialog operation = new OperationDialog();
            Bundle args = new Bundle();
            // prevOp decides the preselected row, so each code must land on its own row.
            args.putInt("prevOp", ops[row]);
            operation.setArguments(args);
            operation.show(activity.getSupportFragmentManager(), "op");
            idle(0);
            AlertDialog dialog = dialog();
            assertEquals(row, dialog.getListView().getCheckedItemPosition());
            click(dialog, DialogInterface.BUTTON_POSITIVE);
            // Calculator mode keeps the operation before it (mixed).
            String stored = String.valueOf(ops[row] == 7 ? 9 : ops[row]);
            assertEquals(stored, prefs().getString("list_operation", null));
            // engine_type is 0 for the calculator row and 1 for every other row.
            assertEquals(ops[row] == 7 ? 0 : 1, prefs().getInt("engine_type", -1));
        }

        // The two-row list of the partial level limit maps to levels 1 and 5.
        for (int row = 1; row >= 0; row--) {
            LevelDialog level = new LevelDialog();
            Bundle args = new Bundle();
            args.putInt("prevLevel", 1);
            // A level_limit of 2 gives the two-row list; prevLevel only sets the preselection.
            args.putInt("level_limit", 2);
            level.setArguments(args);
            level.show(activity.getSupportFragmentManager(), "level");
            idle(0);
            AlertDialog dialog = dialog();
            assertEquals(2, dialog.getListView().getCount());
            shadowOf(dialog).clickOnItem(row);
            click(dialog, DialogInterface.BUTTON_POSITIVE);
            assertEquals(row == 1 ? "5" : "1", prefs().getString("list_level", null));
        }
    }
}
