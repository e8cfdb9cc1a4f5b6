package com.elrivex.littleprofessor;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Drives MainActivity as a person would: started as the launcher starts it, keys pressed in turn. */
final class App {
    /**
     * The groups are first number, operator sign and second number. A display with typed digits
     * after "=" does not match.
     */
    static final Pattern EXERCISE = Pattern.compile("(\\d+)([-+\u00D7\u00F7])(\\d+)=");

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the tasks setup posted to the main looper without moving the clock, so the first
        // exercise is on the display.
        idle(0);
        return controller;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String display(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.calc_text)).getText().toString();
    }

    static int keyId(int key) {
        try {
            // Keys are found by field name, so calc_btn_0 to calc_btn_15 must exist. Key 12 is
            // calc_btn_12.
            return R.id.class.getField("calc_btn_" + key).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void press(MainActivity activity, int... keys) {
        for (int key : keys) {
            activity.findViewById(keyId(key)).performClick();
            // Runs what the click posted before the next key, so the presses are handled in order.
            idle(0);
        }
    }

    /** The answer to the exercise on the display, such as 7 for "3+4=". */
    static int answer(MainActivity activity) {
        Matcher m = EXERCISE.matcher(display(activity));
        if (!m.matches()) {
            throw new AssertionError("no exercise on the display: " + display(activity));
        }
        int a = Integer.parseInt(m.group(1));
        int b = Integer.parseInt(m.group(3));
        switch (m.group(2)) {
            case "+": return a + b;
            case "-": return a - b;
            case "\u00D7": return a * b;
            // Division exercises always divide evenly, so integer division gives the answer.
            default: return a / b;
        }
    }

    /** Types the answer to the exercise on the display and waits for the next one. */
    static void answerRight(MainActivity activity) {
        for (char digit : String.valueOf(answer(activity)).toCharArray()) {
            press(activity, digit - '0');
        }
        // 300 ms lets the next exercise take the display after a right answer.
        idle(300);
    }

    /** A digit that is neither the answer nor its first digit. */
    static int wrongDigit(MainActivity activity) {
        int right = answer(activity);
        int digit = 1;
        // Skips the answer and its leading digit for answers below 1000. For example, right = 12
        // skips 1 and returns 2.
        while (digit == right || digit == right / 10 || digit == right / 100) {
            digit++;
        }
        return digit;
    }
}
