/*
 * Unit tests that drive Engine directly, without an activity. A recording listener keeps the last
 * displayed line. The tests feed key codes through handleButton and move past pauses by calling
 * onTimerEnd themselves. They check the number ranges for each level and operation, that recent
 * exercises don't repeat, the setting-mode keys under the partial level limit, left-to-right
 * evaluation in the calculator, and saving and restoring engine state through a Bundle.
 */
package com.elrivex.littleprofessor;

import static org.junit.Assert.*;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    /** Records what the engine shows; the test ends each sleep itself with onTimerEnd. */
    private static class Owner implements Engine.EngineNotificationListener {
        /**
         * The last line the engine displayed; every check reads exercises and results from here.
         */
        String line;
        int menus;
        public void OnDisplayLine(String line) { this.line = line; }
        public void OnSleep(int sleep_ms) {}
        public void OnEndSet(Engine.Score score) {}
        /**
         * Counts menu requests so a test can tell that a key opened the menu.
         */
        public void OnOpenMenu() { menus++; }
        public void OnSettingChanged() {}
    }

    private final Owner owner = new Owner();

    /**
     * Each engine starts with all levels unlocked, so a test that needs the partial limit sets it
     * afterwards.
     */
    private Engine engine(Engine.EngineMode mode) {
        Engine engine = new Engine(mode, owner);
        engine.setLevelLimit(Engine.LEVEL_LIMIT_ALL);
        return engine;
    }

    /**
     * Splits an exercise line such as "3+4=" into its two operands, failing the test if the line
     * is not an exercise.
     */
    private static int[] numbers(String line) {
        Matcher m = App.EXERCISE.matcher(line);
        assertTrue(line, m.matches());
        return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(3))};
    }

    private void keys(Engine engine, int... codes) {
        for (int code : codes) {
            engine.handleButton(code);
        }
    }

    @Test
    public void exercisesKeepToTheLevelTables() {
        // Per-level caps, indexed by level - 1. For + both operands stay within addMax; for - the
        // subtrahend and the difference do. At level 2, 8+5= passes because 8 and 5 are both at
        // most 10, but 15-3= fails because 12 exceeds 10.
        int[] addMax = {5, 10, 20, 50, 99};
        int[] mulMax1 = {3, 5, 9, 20, 31};
        int[] mulMax2 = {9, 9, 9, 10, 31};
        int[] divisorMax = {3, 5, 9, 27, 31};
        int[] quotientMax = {9, 9, 9, 99, 31};
        // Visits every code from BTN_ADD to BTN_DIV; the other tests store + as 12 and ÷ as 15, so
        // this covers the four operations.
        for (int op = Engine.BTN_ADD; op <= Engine.BTN_DIV; op++) {
            for (int level = 1; level <= 5; level++) {
                Engine engine = engine(Engine.EngineMode.Professor);
                engine.setOperation(op);
                engine.setDifficultyLevel(level);
                // Forty fresh sets per level and operation give each range check many draws; only
                // the first exercise of each set is inspected.
                for (int n = 0; n < 40; n++) {
                    engine.startNewExerciseSet();
                    int[] ab = numbers(owner.line);
                    int a = ab[0], b = ab[1], answer;
                    String where = owner.line + " level " + level;
                    if (op == Engine.BTN_ADD || op == Engine.BTN_SUB) {
                        answer = op == Engine.BTN_ADD ? a + b : a - b;
                        assertTrue(where, b <= addMax[level - 1]);
                        assertTrue(where, (op == Engine.BTN_ADD ? a : answer) <= addMax[level - 1]);
                        assertTrue(where, answer >= 0);
                    } else if (op == Engine.BTN_MUL) {
                        answer = a * b;
                        assertTrue(where, a <= mulMax1[level - 1] && b <= mulMax2[level - 1]);
                    } else {
                        // Division must come out exact, so a is a multiple of b; for example 24÷6=
                        // gives 4.
                        assertEquals(where, 0, a % b);
                        answer = a / b;
                        assertTrue(where, b <= divisorMax[level - 1] && answer <= quotientMax[level - 1]);
                        // Level 4 allows quotients up to 99, yet the dividend itself stays within
                        // two digits.
                        assertTrue(where, level != 4 || a <= 99);
                    }
                    // From level 4 on, no operand or result may be 0 or 1, which rules out steps
                    // like 7×1= or 9-8=.
                    if (level >= 4) {
                        assertFalse(where, a <= 1 || b <= 1 || answer <= 1);
                    }
                }
            }
        }
    }

    @Test
    public void noExerciseRepeatsAnyOfTheLastFiveEitherWayRound() {
        // The sum is the right answer only because a new engine starts on +; onTimerEnd then ends
        // the pause and brings the next exercise.
        Engine engine = engine(Engine.EngineMode.Professor);
        List<String> pairs = new ArrayList<>();
        for (int set = 0; set < 3; set++) {
            engine.startNewExerciseSet();
            for (int n = 0; n < Engine.EXERCISE_SET_LENGTH; n++) {
                int[] ab = numbers(owner.line);
                // Pairs are stored smallest first, so 3+4 and 4+3 count as the same exercise.
                String pair = Math.min(ab[0], ab[1]) + "," + Math.max(ab[0], ab[1]);
                // Only the last five pairs are checked, and since pairs is never cleared, the
                // window runs across set boundaries.
                int from = Math.max(0, pairs.size() - 5);
                assertFalse(pairs + " then " + pair, pairs.subList(from, pairs.size()).contains(pair));
                pairs.add(pair);
                for (char digit : String.valueOf(ab[0] + ab[1]).toCharArray()) {
                    engine.handleButton(digit - '0');
                }
                engine.onTimerEnd();
            }
            // With all ten right, the end-of-set line starts with the score of 10.
            assertTrue(owner.line, owner.line.startsWith("10 - "));
        }
    }

    @Test
    public void settingModeRulesUnderThePartialLevelLimit() {
        Engine engine = engine(Engine.EngineMode.Professor);
        engine.setLevelLimit(Engine.LEVEL_LIMIT_PART);
        // Level 3 is locked under the partial limit: the line reads LOCK, and GO leaves level 1 in
        // place.
        keys(engine, Engine.BTN_SET, 3);
        assertEquals("LOCK  OP +", owner.line);
        keys(engine, Engine.BTN_GO_);
        assertEquals(1, engine.getDifficultyLevel());
        // Level 5 is open, and MIX sets the mixed operation in the same setting session.
        keys(engine, Engine.BTN_SET, 5, Engine.BTN_MIX, Engine.BTN_GO_);
        assertEquals(5, engine.getDifficultyLevel());
        assertEquals(Engine.BTN_MIX, engine.getOperation());

        // In calculator mode the digits set nothing, and 8 opens the menu.
        keys(engine, Engine.BTN_SET, Engine.BTN_MOD, 2, Engine.BTN_ADD);
        assertEquals("CALC", owner.line);
        // The menu key opens the menu and resets the display to 0, while the level and operation
        // chosen earlier stay.
        keys(engine, Engine.BTN_MNU);
        assertEquals(1, owner.menus);
        assertEquals("0", owner.line);
        assertEquals(5, engine.getDifficultyLevel());
        assertEquals(Engine.BTN_MIX, engine.getOperation());
    }

    @Test
    public void calculatorWorksLeftToRightAndShowsEPastTheLimit() {
        Engine engine = engine(Engine.EngineMode.Calculator);
        engine.startCalculatorMode();
        // Evaluated left to right with no precedence: 2+3 gives 5, then ×4 gives 20, not 14.
        keys(engine, 2, Engine.BTN_ADD, 3, Engine.BTN_MUL, 4, Engine.BTN_GO_);
        assertEquals("20", owner.line);
        // An operator after GO continues from the result: 20-25 gives -5.
        keys(engine, Engine.BTN_SUB, 2, 5, Engine.BTN_GO_);
        assertEquals("-5", owner.line);
        // Restarting calculator mode clears the running value, so the next calculation starts
        // fresh.
        engine.startCalculatorMode();
        keys(engine, 1, Engine.BTN_DIV, 3, Engine.BTN_GO_);
        // Division keeps fractional digits: 1÷3 shows 0.3333333, eight digits in all.
        assertEquals("0.3333333", owner.line);
        engine.startCalculatorMode();
        keys(engine, 5, Engine.BTN_DIV, 0, Engine.BTN_GO_);
        assertEquals("E", owner.line);
    }

    @Test
    public void savedStateRestoresTheExerciseAndFallsBackOnABadMode() {
        Engine engine = engine(Engine.EngineMode.Professor);
        engine.setOperation(Engine.BTN_MUL);
        engine.startNewExerciseSet();
        String exercise = owner.line;
        int[] ab = numbers(exercise);
        Bundle state = new Bundle();
        // The restored engine is built in Calculator mode, so only the bundle can make it come
        // back in Professor mode.
        engine.onSaveInstanceState(state);

        Engine restored = engine(Engine.EngineMode.Calculator);
        restored.onRestoreInstanceState(state);
        assertEquals(Engine.EngineMode.Professor, restored.getEngineMode());
        for (char digit : String.valueOf(ab[0] * ab[1]).toCharArray()) {
            restored.handleButton(digit - '0');
        }
        // Typing the product on the restored engine completes the same exercise, which shows that
        // the operands came back and not just the text.
        assertEquals(exercise + ab[0] * ab[1], owner.line);

        // A mode ordinal with no matching mode falls back to Professor instead of failing.
        state.putInt("engine_mode", 7);
        restored = engine(Engine.EngineMode.Calculator);
        restored.onRestoreInstanceState(state);
        assertEquals(Engine.EngineMode.Professor, restored.getEngineMode());
    }
}
