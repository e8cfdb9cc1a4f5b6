/*
 * Robolectric tests for the settings screen. It is reached through the popup menu that a long
 * press on the main screen opens, and the tests check the summaries and level rows it shows. They
 * also check that changes made there take effect on the main screen once the result comes back,
 * including when the result reaches a rebuilt main screen before it resumes.
 */
package com.elrivex.littleprofessor;

import static com.elrivex.littleprofessor.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.PopupMenu;

import androidx.preference.ListPreference;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsScreenChangesApplyOnReturn() {
        MainActivity main = start().get();
        // A long press on this key opens the popup menu; choosing its settings item must start
        // SettingsActivity for a result.
        main.findViewById(R.id.calc_btn_10).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_settings));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());

        // The activity is built from the intent the main screen sent; the last test builds it
        // without that intent and gets two level rows instead of five.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        idle(0);
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        ListPreference operation = fragment.findPreference("list_operation");
        ListPreference level = fragment.findPreference("list_level");
        assertEquals("Operation: Addition", operation.getSummary().toString());
        assertEquals("Level: Level 1", level.getSummary().toString());
        assertEquals(5, level.getEntries().length);

        // The stored values are codes, not labels: operation "7" must read "Calculator" and level
        // "3" must read "Level 3" in the summaries.
        operation.setValue("7");
        level.setValue("3");
        ((SwitchPreferenceCompat) fragment.findPreference("feedback_dialog")).setChecked(false);
        assertEquals("Operation: Calculator", operation.getSummary().toString());
        assertEquals("Level: Level 3", level.getSummary().toString());
        settings.finish();

        // This delivers RESULT_OK to the main screen as if the settings screen had just returned.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        idle(0);
        // After switching to the calculator, the display must be reset to "0".
        assertEquals("0", display(main));
        // The professor operation is kept for later.
        assertEquals("12", prefs().getString("list_operation", null));
        assertEquals("3", prefs().getString("list_level", null));
        // Ending a set with this score must show no dialog, even 3 s later, because the
        // feedback_dialog switch was turned off on the settings screen.
        main.OnEndSet(new Engine(Engine.EngineMode.Professor, main).new Score(10, 5));
        idle(3000);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aResultThatReachesARecreatedScreenBeforeItsViewsApplies() {
        ActivityController<MainActivity> first = start();
        Bundle state = new Bundle();
        // The state is saved before destroying, as the system does when it rebuilds the screen, so
        // the second controller can restore from it.
        first.pause().stop().saveInstanceState(state).destroy();
        // The settings screen chose the calculator while the main screen was rebuilt.
        prefs().edit().putString("list_operation", "7").commit();
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class)
                .create(state).start().restoreInstanceState(state).postCreate(state);
        second.get().onActivityResult(1, Activity.RESULT_OK, new Intent());
        second.resume().visible();
        idle(0);
        assertEquals("0", display(second.get()));
        // The engine mode is stored as the enum ordinal, so the check compares against
        // Calculator.ordinal().
        assertEquals(Engine.EngineMode.Calculator.ordinal(), prefs().getInt("engine_type", -1));
    }

    @Test
    public void withoutALevelLimitTheLevelListHasTwoRows() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle(0);
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        ListPreference level = fragment.findPreference("list_level");
        // With no intent from the main screen, the level list offers only two rows.
        assertEquals(2, level.getEntries().length);
        // Even with only two rows, value "5" must still produce the summary "Level: Level 5".
        level.setValue("5");
        assertEquals("Level: Level 5", level.getSummary().toString());
    }
}
