/*
 * Tests what MainActivity does at start-up: the rate date kept in three string preferences, the
 * in-app review request once that date has come, the RateItDialog buttons, and the what's-new
 * dialog after an update. A review request is detected by the failure line logged under
 * MainActivity.LOG_TAG. Preferences are written before each start() so the activity reads them
 * while it starts.
 */
package com.elrivex.littleprofessor;

import static com.elrivex.littleprofessor.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class RateWhatsNewTest {
    private static final String REVIEW_FAILED = "[Rate it] in-app review: failed to continue";

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MainActivity.LOG_TAG)) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Expects today plus three days; Calendar.MONTH is zero-based, so the stored month runs from 0
     * to 11.
     */
    private static void assertStoredInThreeDays() {
        GregorianCalendar later = new GregorianCalendar();
        later.add(Calendar.DAY_OF_MONTH, 3);
        assertEquals(String.valueOf(later.get(Calendar.DAY_OF_MONTH)), prefs().getString("later_d", null));
        assertEquals(String.valueOf(later.get(Calendar.MONTH)), prefs().getString("later_m", null));
        assertEquals(String.valueOf(later.get(Calendar.YEAR)), prefs().getString("later_y", null));
    }

    private static void storeDate(String day, String month, String year) {
        prefs().edit().putString("later_d", day).putString("later_m", month).putString("later_y", year).commit();
    }

    @Test
    public void firstStartStoresARateDateThreeDaysAheadAndShowsNothing() {
        start();
        // A first start stores the date and version 2, and shows no dialog and asks for no review.
        assertStoredInThreeDays();
        assertEquals("2", prefs().getString("prev_version", null));
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(logged(REVIEW_FAILED));
    }

    @Test
    public void startOnOrAfterTheDateRequestsTheReviewFlow() {
        // A date long past makes the start request a review.
        storeDate("1", "0", "2020");
        start();
        assertTrue(logged(REVIEW_FAILED));
    }

    @Test
    public void neverAndFutureDatesAskNothingWhileABadDateIsDueNow() {
        // KEY_RATEIT_NEVER in the year field turns the request off for good.
        storeDate("1", "0", RateItDialog.KEY_RATEIT_NEVER);
        start();
        assertFalse(logged(REVIEW_FAILED));
        // A year far ahead is not yet due.
        storeDate("1", "0", "2999");
        start();
        assertFalse(logged(REVIEW_FAILED));
        // A day that is not a number counts as due now, not as never.
        storeDate("x", "0", "2020");
        start();
        assertTrue(logged(REVIEW_FAILED));
    }

    @Test
    public void rateItDialogOffersRateLaterNever() {
        MainActivity activity = start().get();
        new RateItDialog().show(activity.getSupportFragmentManager(), "rate");
        idle(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.notify_rate_it), shadowOf(dialog).getMessage().toString());
        assertEquals("Rate", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Never", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

        // A past date is stored first so that Later can be seen to overwrite it with a date three
        // days ahead.
        storeDate("1", "0", "2020");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertStoredInThreeDays();

        new RateItDialog().show(activity.getSupportFragmentManager(), "rate");
        idle(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(0);
        // Never stores its marker in the year field, which later starts check.
        assertEquals(RateItDialog.KEY_RATEIT_NEVER, prefs().getString("later_y", null));
    }

    @Test
    public void whatsNewShowsOnceAfterAnUpdateOnly() {
        // Stored versions 0 and 2 show nothing and 1 shows the dialog; every start stores 2.
        for (String previous : new String[] {"0", "2", "1"}) {
            prefs().edit().putString("prev_version", previous).commit();
            MainActivity activity = start().get();
            assertEquals("2", prefs().getString("prev_version", null));
            boolean shown = activity.getSupportFragmentManager()
                    .findFragmentByTag("com.elrivex.littleprofessor.whats_new_dlg") != null;
            assertEquals(previous, previous.equals("1"), shown);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("What's new", shadowOf(dialog).getTitle().toString());
    }
}
