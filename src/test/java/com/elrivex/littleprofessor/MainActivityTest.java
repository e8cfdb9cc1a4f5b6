/*
 * Robolectric tests of MainActivity as a whole. They cover the start screen, professor mode from
 * wrong tries to the end of a set, the calculator's digit limit, setting mode on the keypad,
 * pressing back twice to leave, state kept across recreation, and stored settings that are out of
 * range. Preferences are written before start() so the activity reads them when it is created.
 * Keys are pressed by number through App.press, which idles the main looper after each press.
 */
package com.elrivex.littleprofessor;

import static com.elrivex.littleprofessor.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsCaseDisplayKeysAndFirstExercise() {
        MainActivity activity = start().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.calc_bmp).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.mustache_bmp).getVisibility());
        // All sixteen keys, calc_btn_0 to calc_btn_15, must accept clicks.
        for (int key = 0; key < 16; key++) {
            assertTrue(activity.findViewById(keyId(key)).isClickable());
        }
        assertTrue(display(activity), EXERCISE.matcher(display(activity)).matches());
    }

    @Test
    public void professorAnswersErrorsAndEndOfSet() {
        // Level 3 with the score dialog turned off, so the end of the set leads straight into the
        // next one.
        prefs().edit().putString("list_level", "3").putBoolean("feedback_dialog", false).commit();
        MainActivity activity = start().get();
        String exercise = display(activity);
        int right = answer(activity);

        // Three wrong tries: ERROR, the exercise again, and after the third the answer.
        for (int tries = 1; tries <= 3; tries++) {
            // Each wrong digit shows ERROR; after the first two tries a one-second wait brings the
            // exercise back, and after the third 0.7 s is enough for the answer to be revealed.
            press(activity, wrongDigit(activity));
            assertEquals("ERROR", display(activity));
            idle(tries < 3 ? 1000 : 700);
        }
        assertEquals(exercise + right, display(activity));
        // Lets the revealed answer go by before the second exercise is read.
        idle(2000);

        // Nine more, typed digit by digit: a partial answer shows the digits so far.
        int partials = 0;
        for (int n = 2; n <= 10; n++) {
            exercise = display(activity);
            String answer = String.valueOf(answer(activity));
            for (int i = 1; i <= answer.length(); i++) {
                press(activity, answer.charAt(i - 1) - '0');
                assertEquals(exercise + answer.substring(0, i), display(activity));
            }
            // Counts the digits typed before the last one; at least one answer must have two
            // digits, or the partial display would go unchecked.
            partials += answer.length() - 1;
            idle(300);
        }
        assertTrue(partials > 0);
        // The first exercise was missed, so the end line shows 9.
        assertTrue(display(activity), display(activity).matches("9 - \\d+ s"));

        // The score dialog is off: the next set starts by itself.
        idle(3500);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(display(activity), EXERCISE.matcher(display(activity)).matches());
    }

    @Test
    public void calculatorComputesUpToEightDigits() {
        // Calculator mode is chosen by storing the enum ordinal under engine_type.
        prefs().edit().putInt("engine_type", Engine.EngineMode.Calculator.ordinal()).commit();
        MainActivity activity = start().get();
        assertEquals("0", display(activity));
        // Key 12 is + and 11 is GO, so 12+3 gives 15.
        press(activity, 1, 2, 12, 3, 11);
        assertEquals("15", display(activity));
        // Nine 9s are pressed but only eight are shown, so the ninth is dropped.
        press(activity, 9, 9, 9, 9, 9, 9, 9, 9, 9);
        assertEquals("99999999", display(activity));
        // Key 14 is ×, and 99999999×2 runs past eight digits, which shows E.
        press(activity, 14, 2, 11);
        assertEquals("E", display(activity));
    }

    @Test
    public void settingModeOnTheKeys() {
        MainActivity activity = start().get();
        // Key 10 is SET; the line shows the level and the operation.
        press(activity, 10);
        assertEquals("L 1      OP +", display(activity));
        press(activity, 3, 14);
        assertEquals("L 3     OP \u00D7", display(activity));
        // GO stores the choices as strings, level "3" and operation "14", and starts a × exercise.
        press(activity, 11);
        assertEquals("3", prefs().getString("list_level", null));
        assertEquals("14", prefs().getString("list_operation", null));
        assertTrue(display(activity), display(activity).matches("\\d+\u00D7\\d+="));

        // In setting mode 9 picks the mixed operation and 7 picks calculator mode, which GO stores
        // as the Calculator ordinal.
        press(activity, 10, 9);
        assertEquals("L 3     MIX", display(activity));
        press(activity, 7);
        assertEquals("CALC", display(activity));
        press(activity, 11);
        assertEquals("0", display(activity));
        assertEquals(Engine.EngineMode.Calculator.ordinal(), prefs().getInt("engine_type", -1));

        // SET then 8 opens the popup menu, the same one a long press on SET opens.
        press(activity, 10, 8);
        assertTrue(shadowOf(ShadowPopupMenu.getLatestPopupMenu()).isShowing());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        MainActivity activity = start().get();
        // The first press only shows the hint toast; after 2.1 s a press counts as a first press
        // again, and only a second press inside the window finishes the activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.press_back_twice), ShadowToast.getTextOfLatestToast());
        idle(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void engineStateSurvivesRecreation() {
        ActivityController<MainActivity> controller = start();
        // 7 in setting mode switches the engine to calculator mode without storing it.
        press(controller.get(), 10, 7);
        // The unsaved calculator mode must survive recreation through saved state, so the display
        // reads 0 rather than an exercise.
        controller.recreate();
        idle(0);
        assertEquals("0", display(controller.get()));
    }

    @Test
    public void storedSettingsOutOfRangeFallBackToDefaults() {
        // Operation 16, level 9 and engine type 5 are all out of range; start rewrites the
        // operation to 12 (+) and the level to 1.
        prefs().edit().putString("list_operation", "16").putString("list_level", "9")
                .putInt("engine_type", 5).commit();
        MainActivity activity = start().get();
        assertEquals("12", prefs().getString("list_operation", null));
        assertEquals("1", prefs().getString("list_level", null));
        press(activity, 10);
        assertEquals("L 1      OP +", display(activity));
    }
}
