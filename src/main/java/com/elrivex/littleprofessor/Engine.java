/*
 * Runs a drill game that poses arithmetic exercises, plus a small calculator, both driven by
 * integer button codes passed to handleButton. handleButton sends each key to the settings,
 * professor or calculator handler depending on whether settings are open and on the mode. Each
 * handler rewrites _line, which is then pushed to the listener through OnDisplayLine. For timed
 * pauses, setState records a pending State and asks the listener to sleep; onTimerEnd is the
 * counterpart that moves on from that recorded state. A set has ten exercises with up to three
 * tries each, and all fields can be saved to and restored from a Bundle.
 */
package com.elrivex.littleprofessor;

import android.os.Bundle;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Random;

/**
 * Business logic of the Little Professor Android game
 */
/* package */ class Engine {

    /**
     * Carries the first-try right answers and the elapsed seconds of a finished set to OnEndSet.
     * It is an inner class, so each instance is created from an Engine.
     */
    public class Score {
        public Score(int right_answers, long time_in_seconds) {
            this.right_answers = right_answers;
            this.time_in_seconds = time_in_seconds;
        }

        public int getRightAnswers() {
            return right_answers;
        }

        public long getTimeInSeconds() {
            return time_in_seconds;
        }

        private final int right_answers;
        private final long time_in_seconds;
    }

    /**
     * Callbacks the engine uses to push display text, request a pause, report a finished set, and
     * announce that the menu was opened or the settings were confirmed.
     */
    public interface EngineNotificationListener {
        void OnDisplayLine(String line);
        void OnSleep(int sleep_ms);
        void OnEndSet(Score score);
        void OnOpenMenu();
        void OnSettingChanged();
    }

    /**
     * createExercise ends the set once _exerciseCounter reaches this value and the last exercise
     * has been resolved.
     */
    public static final int EXERCISE_SET_LENGTH = 10;

    /**
     * Digits 0 to 9 arrive as their own values. BTN_MOD, BTN_MNU and BTN_MIX reuse 7, 8 and 9:
     * handleButtonSettingMode reads them as commands, while the professor and calculator handlers
     * read them as digits. BTN_GO_ and BTN_EQL share 11. The range checks depend on BTN_ADD to
     * BTN_DIV being the contiguous values 12 to 15. BTN_NIL marks "nothing selected".
     */
    public static final int BTN_NIL = 16;
    public static final int BTN_MIX = 9;
    public static final int BTN_MOD = 7;
    public static final int BTN_MNU = 8;
    public static final int BTN_GO_ = 11;
    public static final int BTN_ADD = 12;
    public static final int BTN_SUB = 13;
    public static final int BTN_MUL = 14;
    public static final int BTN_DIV = 15;
    public static final int BTN_EQL = 11;
    public static final int BTN_SET = 10;

    public static final int LEVEL_MIN = 1;
    public static final int LEVEL_MAX = 5;
    public static final String LEVEL_MIN_STR = "1";
    public static final String LEVEL_MAX_STR = "5";

    /**
     * Only LEVEL_LIMIT_PART is tested in this class; under it, only levels 1 and 5 can be chosen.
     * Any other value, including the default 0, leaves all five levels open.
     */
    public static final int LEVEL_LIMIT_PART = 2;
    public static final int LEVEL_LIMIT_ALL = 4;

    public static enum EngineMode {
        Calculator, Professor
    }

    /**
     * Holds the reason for the current pause; setState writes it and onTimerEnd consumes it.
     */
    enum State {
        NONE, RIGHT_ANSWER, END_SET, TRY_AGAIN,
        ALL_ERROR, SHOW_RESULT, LEVEL_CHANGE
    }

    /**
     * After the third wrong answer the exercise goes to ALL_ERROR, and the answer is then
     * revealed.
     */
    private static final int NUMBER_OF_ERROR_RETRIES = 3;

    /**
     * MAX_TIME caps only the displayed seconds; Score gets the uncapped value. MAX_VALUE seeds
     * _rightAnswer with -999 so that no typed number can match. INTERMEDIATE_RESET marks that no
     * digit has been typed yet, so the next digit replaces the value instead of being appended.
     */
    private static final int MAX_TIME = 999;
    private static final int MAX_VALUE = 999;
    private static final int INTERMEDIATE_RESET = 9999;

    private final EngineNotificationListener _owner;
    private Random _rnd;
    private int _level;
    private EngineMode _engine_mode;
    private int _level_limit;
    /**
     * Text currently meant for the display; every handler writes here before the listener is
     * notified.
     */
    private String _line;
    private int _op;
    private boolean _mixedOp;
    /**
     * While either field is not BTN_NIL, the settings screen is open and all keys go to
     * handleButtonSettingMode.
     */
    private int _settingOperation, _settingLevel;
    private int _number1;
    private int _number2;
    /**
     * Digits typed so far for the current answer, built in base ten.
     */
    private int _intermediateAnswer;
    private int _rightAnswer;
    private int _exerciseCounter;

    /**
     * Wrong answers on the current exercise. _score counts only exercises solved with no wrong
     * answer. _time is the set start in milliseconds, and _score_time is the rounded duration in
     * seconds.
     */
    private int _triesCounter;
    private int _score;
    private long _time;
    private long _score_time;
    /**
     * Per-set counts of accepted exercises that contain a 1 or a 0 in an operand or the answer;
     * they feed the per-level limits in createExercise.
     */
    private int _oneCount;
    private int _zeroCount;
    private State _state;

    /**
     * Row PREV_N1 holds first operands and row PREV_N2 second operands. Slots 0 to 4 hold the last
     * five exercises, and slot 5 is a staging slot that the shift loop in createExercise reads
     * from.
     */
    private static final int PREV_COUNT = 5;
    private static final int PREV_N1 = 0;
    private static final int PREV_N2 = 1;
    private final int[][] _prevExercise = new int[2][PREV_COUNT + 1];

    /**
     * Pause length in milliseconds that setState requests for each state.
     */
    private static final int SLEEP_TIME = 1000;
    private static final int SLEEP_TIME_RIGHT_ANSWER = 300;
    private static final int SLEEP_TIME_END_SET = 3500;
    private static final int SLEEP_TIME_ALL_ERROR = 700;
    private static final int SLEEP_TIME_SHOW_RESULT = 2000;

    // Calculator mode
    private final double CALC_MAX_VALUE = 100000000.0;
    /**
     * CALC_MAX_VALUE is 10^8, the smallest nine-digit number, so entries stay within eight digits.
     * CALC_FRACTION_WIDTH allows up to seven fraction digits, leaving room for one integer digit.
     */
    private final int CALC_MAX_DIGITS = 8;
    private final int CALC_FRACTION_WIDTH = CALC_MAX_DIGITS - 1;
    /**
     * _calc_val is the entry or the result on screen, and _calc_result is the running accumulator.
     * _calc_op is the operation waiting for its right operand. _calc_got_op means the next digit
     * starts a new number.
     */
    private double _calc_val;
    private int _calc_op;
    private boolean _calc_got_op;
    private double _calc_result;

    /**
     * Starts at level 1 with addition and with the settings screen closed. The history is filled
     * with -1, which no generated operand (always 0 or more) can equal. _level_limit stays 0, so
     * levels are unrestricted.
     */
    public Engine(EngineMode mode, EngineNotificationListener owner)
    {
        _owner = owner;
        _rnd = new Random();
        _level = LEVEL_MIN;
        _engine_mode = mode;
        _line = "";
        _op = BTN_ADD;
        _mixedOp = false;
        _settingOperation = BTN_NIL;
        _settingLevel = BTN_NIL;
        _state = State.NONE;

        _number1 = -1;
        _number2 = -1;
        for (int i=0; i<PREV_COUNT+1; i++) {
            _prevExercise[PREV_N1][i] = -1;
            _prevExercise[PREV_N2][i] = -1;
        }

        _calc_val = 0;
        _calc_result = 0;
        _calc_op = BTN_NIL;
        _calc_got_op = false;
    }

    // Save/restore game state

    private static final String ENGINE_LINE_TAG = "engine_line";
    /**
     * Bundle keys, one per saved field.
     */
    private static final String ENGINE_MODE_TAG = "engine_mode";
    private static final String PROF_LEVEL_TAG = "engine_prof_level";
    private static final String PROF_LEVEL_LIMIT = "engine_prof_level_limit";
    private static final String PROF_OP_TAG = "engine_prof_op";
    private static final String PROF_SETTINGOP_TAG = "engine_prof_settingOperation";
    private static final String PROF_SETTINGLEVEL_TAG = "engine_prof_settingLevel";
    private static final String PROF_N1_TAG = "engine_prof_number1";
    private static final String PROF_N2_TAG = "engine_prof_number2";
    private static final String PROF_IA_TAG = "engine_prof_intermediateAnswer";
    private static final String PROF_RA_TAG = "engine_prof_rightAnswer";
    private static final String PROF_EC_TAG = "engine_prof_exerciseCounter";
    private static final String PROF_TC_TAG = "engine_prof_triesCounter";
    private static final String PROF_SCORE_TAG = "engine_prof_score";
    private static final String PROF_ZC_TAG = "engine_prof_zeroCount";
    private static final String PROF_OC_TAG = "engine_prof_oneCount";
    private static final String PROF_STATE_TAG = "engine_prof_state";
    private static final String PROF_TIME_TAG = "engine_prof_time";
    private static final String PROF_SCORE_TIME_TAG = "engine_prof_score_time";
    private static final String PROF_MIXED_OP_TAG = "engine_mixedOp";
    private static final String CALC_RESULT_TAG = "calc_result";
    private static final String CALC_VAL_TAG = "calc_val";
    private static final String CALC_OP_TAG = "calc_op";
    private static final String CALC_GOT_OP_TAG = "calc_got_op";

    /**
     * Saves every field except the random generator and the exercise history. Enums are stored as
     * ordinals, so restoring depends on the declaration order of EngineMode and State.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(ENGINE_LINE_TAG, _line);
        outState.putInt(ENGINE_MODE_TAG, _engine_mode.ordinal());
        outState.putInt(PROF_LEVEL_TAG, _level);
        outState.putInt(PROF_OP_TAG, _op);
        outState.putInt(PROF_SETTINGOP_TAG, _settingOperation);
        outState.putInt(PROF_SETTINGLEVEL_TAG, _settingLevel);
        outState.putInt(PROF_N1_TAG, _number1);
        outState.putInt(PROF_N2_TAG, _number2);
        outState.putInt(PROF_IA_TAG, _intermediateAnswer);
        outState.putInt(PROF_RA_TAG, _rightAnswer);
        outState.putInt(PROF_EC_TAG, _exerciseCounter);
        outState.putInt(PROF_TC_TAG, _triesCounter);
        outState.putInt(PROF_SCORE_TAG, _score);
        outState.putInt(PROF_LEVEL_LIMIT, _level_limit);
        outState.putInt(PROF_ZC_TAG, _zeroCount);
        outState.putInt(PROF_OC_TAG, _oneCount);
        outState.putInt(PROF_STATE_TAG, _state.ordinal());
        outState.putLong(PROF_TIME_TAG, _time);
        outState.putLong(PROF_SCORE_TIME_TAG, _score_time);
        outState.putBoolean(PROF_MIXED_OP_TAG, _mixedOp);
        outState.putDouble(CALC_RESULT_TAG, _calc_result);
        outState.putDouble(CALC_VAL_TAG, _calc_val);
        outState.putInt(CALC_OP_TAG, _calc_op);
        outState.putBoolean(CALC_GOT_OP_TAG, _calc_got_op);
    }

    public void onRestoreInstanceState(Bundle inState) {
        // The generator is not part of the Bundle, so one is created if none exists.
        if (_rnd == null)
            _rnd = new Random();
        try {
            // An ordinal outside EngineMode makes values() throw; the catch then logs a warning
            // and falls back to Professor.
            _engine_mode = EngineMode.values()[inState.getInt(ENGINE_MODE_TAG)];
        }
        catch(Exception ex) {
            MainActivity.log_warn("restore instance: illegal engine mode " + inState.getInt(ENGINE_MODE_TAG));
            _engine_mode = EngineMode.Professor;
        }
        _line = inState.getString(ENGINE_LINE_TAG);
        _level = inState.getInt(PROF_LEVEL_TAG);
        _op = inState.getInt(PROF_OP_TAG);
        _settingOperation = inState.getInt(PROF_SETTINGOP_TAG);
        _settingLevel = inState.getInt(PROF_SETTINGLEVEL_TAG);
        _number1 = inState.getInt(PROF_N1_TAG);
        _number2 = inState.getInt(PROF_N2_TAG);
        _intermediateAnswer = inState.getInt(PROF_IA_TAG);
        _rightAnswer = inState.getInt(PROF_RA_TAG);
        _exerciseCounter = inState.getInt(PROF_EC_TAG);
        _triesCounter = inState.getInt(PROF_TC_TAG);
        _score = inState.getInt(PROF_SCORE_TAG);
        _level_limit = inState.getInt(PROF_LEVEL_LIMIT);
        _zeroCount = inState.getInt(PROF_ZC_TAG);
        _oneCount = inState.getInt(PROF_OC_TAG);
        _state = State.values()[inState.getInt(PROF_STATE_TAG)];
        _time = inState.getLong(PROF_TIME_TAG);
        _score_time = inState.getLong(PROF_SCORE_TIME_TAG);
        _mixedOp = inState.getBoolean(PROF_MIXED_OP_TAG);

        // The history is not saved, so after a restore the repeat check starts empty.
        for (int i=0; i<PREV_COUNT+1; i++) {
            _prevExercise[PREV_N1][i] = -1;
            _prevExercise[PREV_N2][i] = -1;
        }
        _calc_result = inState.getDouble(CALC_RESULT_TAG);
        _calc_val = inState.getDouble(CALC_VAL_TAG);
        _calc_op = inState.getInt(CALC_OP_TAG);
        _calc_got_op = inState.getBoolean(CALC_GOT_OP_TAG);
    }

    /**
     * Resets the per-set counters and the clock, then poses the first exercise through
     * createExercise. Config.Level is called with true and the level here, and with false at the
     * set's end.
     */
    public void startNewExerciseSet() {
        MainActivity.logger("CalcProf - Start new exercise set" + ": " + getOperationString() + ", level: " + getDifficultyLevel());

        _exerciseCounter = 0;
        _score = 0;
        _time = (new Date()).getTime();
        _score_time = 0;

        // Key-related
        _state = State.NONE;
        // Holds an unreachable value until createExercise stores the real answer.
        _rightAnswer = -MAX_VALUE;

        // Exercise-related
        _oneCount = 0;
        _zeroCount = 0;

        Config.Level(true, _level);

        createExercise();
    }

    /**
     * Restarts the set clock, so time spent before this call is excluded from the score time, and
     * redisplays the current line.
     */
    public void resetStartTime() {
        _time = (new Date()).getTime();
        _owner.OnDisplayLine(_line);
    }

    /**
     * Silently ignores levels outside 1 to 5. Under LEVEL_LIMIT_PART it also ignores 2 to 4: for
     * example, setting 3 leaves _level unchanged.
     */
    public void setDifficultyLevel(int new_level) {
        if (new_level < LEVEL_MIN || new_level > LEVEL_MAX) {
            return;
        }
        if (_level_limit == LEVEL_LIMIT_PART && new_level != LEVEL_MIN && new_level != LEVEL_MAX) {
            return;
        }
        MainActivity.logger("CalcProf - set level: " + new_level);
        _level = new_level;
    }

    /**
     * BTN_MIX turns on mixed mode and also draws a concrete _op, so isIllegalState still sees a
     * valid operation. Codes outside 12 to 15 and 9 are ignored.
     */
    public void setOperation(int new_op) {
        if (new_op >= BTN_ADD && new_op <= BTN_DIV) {
            MainActivity.logger("CalcProf - set operation: " + buttonCodeToString(new_op));
            _mixedOp = false;
            _op = new_op;
        }
        else if (new_op == BTN_MIX) {
            MainActivity.logger("CalcProf - set operation: mixed");
            _mixedOp = true;
            _op = getRandomOperation();
        }
    }

    public String getOperationString() {
        if (_mixedOp)
            return "mixed";
        return buttonCodeToString(_op);
    }

    /**
     * Maps each state to its pause length; NONE maps to 0 ms. OnSleep is called even for 0 ms.
     */
    private void setState(State newState) {
        int sleepTime = 0;
        switch(newState) {
            case ALL_ERROR:
                sleepTime = SLEEP_TIME_ALL_ERROR;
                break;
            case SHOW_RESULT:
                sleepTime = SLEEP_TIME_SHOW_RESULT;
                break;
            case END_SET:
                sleepTime = SLEEP_TIME_END_SET;
                break;
            case LEVEL_CHANGE:
            case TRY_AGAIN:
                sleepTime = SLEEP_TIME;
                break;
            case RIGHT_ANSWER:
                sleepTime = SLEEP_TIME_RIGHT_ANSWER;
                break;
        }
        MainActivity.log_dbg("CalcProf set state " + newState + " (sleep: " + sleepTime + " ms)");

        _state = newState;
        _owner.OnSleep(sleepTime);
    }

    public void onTimerEnd() {
        // The previous state is read before setState(NONE) overwrites it. That reset also calls
        // OnSleep(0).
        State prevState = _state;
        setState(State.NONE);
        switch(prevState) {
            case ALL_ERROR:
            case SHOW_RESULT:
            case RIGHT_ANSWER:
                MainActivity.log_dbg("CalcProf timer tick - new exercise");
                createExercise();
                break;

            case END_SET:
            case LEVEL_CHANGE:
                MainActivity.log_dbg("CalcProf timer tick - start new set");
                startNewExerciseSet();
                break;

            // Redraws the same exercise without digits. _intermediateAnswer was already reset when
            // the error was counted.
            case TRY_AGAIN:
                MainActivity.log_dbg("CalcProf reset timer tick - try again");
                formatExercise();
                _owner.OnDisplayLine(_line);
                break;

            case NONE:
                MainActivity.log_dbg("CalcProf timer tick");
                break;
        }
    }

    /**
     * BTN_SET (10) opens the settings screen, seeding it with the current level and with BTN_MIX
     * or the current operation. While the screen is open, every other key goes to the settings
     * handler. In all cases the resulting _line is pushed at the end.
     */
    public void handleButton(int code)
    {
        if (code == BTN_SET) {
            if (_mixedOp) {
                _settingOperation = BTN_MIX;
            }
            else {
                _settingOperation = _op;
            }
            _settingLevel = _level;
            setSettingLine();
        }
        else if (_settingLevel != BTN_NIL || _settingOperation != BTN_NIL) {
            handleButtonSettingMode(code);
        }
        else {
            if (_engine_mode == EngineMode.Professor) {
                handleButtonProfessorMode(code);
            } else if (_engine_mode == EngineMode.Calculator) {
                handleButtonCalcMode(code);
            }
        }

        _owner.OnDisplayLine(_line);
    }

    /**
     * Tests run in order: 1 to 5 set the level, then 12 to 15 or 9 set the operation, then 7
     * toggles the mode, 8 opens the menu and 11 confirms. Other codes change nothing. Level and
     * operation only change in Professor mode.
     */
    public void handleButtonSettingMode(int code) {
        if (code >= LEVEL_MIN && code <= LEVEL_MAX) {
            if (_engine_mode == EngineMode.Professor) {
                _settingLevel = code;
                setSettingLine();
            }
        }
        else if ((code >= BTN_ADD && code <= BTN_DIV) || code == BTN_MIX) {
            if (_engine_mode == EngineMode.Professor) {
                _settingOperation = code;
                setSettingLine();
            }
        }
        else if (code == BTN_MOD) {
            // Toggle mode
            if (_engine_mode == EngineMode.Professor) {
                // The mode toggle takes effect at once, even if the screen is later left through
                // the menu key.
                _engine_mode = EngineMode.Calculator;
            } else {
                _engine_mode = EngineMode.Professor;
            }
            setSettingLine();
        }
        else if (code == BTN_MNU) {
            // Closing through the menu discards the chosen level and operation, but keeps any mode
            // toggle already made.
            _settingLevel = BTN_NIL;
            _settingOperation = BTN_NIL;
            _owner.OnOpenMenu();
            if (_engine_mode == EngineMode.Professor) {
                startNewExerciseSet();
            } else {
                startCalculatorMode();
            }
        }
        else if (code == BTN_EQL) {
            // End settings
            if (_engine_mode == EngineMode.Professor) {
                // Applied through the setters, so a locked level chosen under LEVEL_LIMIT_PART is
                // dropped silently and the previous level stays.
                setDifficultyLevel(_settingLevel);
                setOperation(_settingOperation);
            }
            _settingLevel = BTN_NIL;
            _settingOperation = BTN_NIL;
            _owner.OnSettingChanged();
            if (_engine_mode == EngineMode.Professor) {
                startNewExerciseSet();
            } else {
                startCalculatorMode();
            }
        }
    }

    /**
     * Each digit extends the typed answer, which is compared against the answer and its 1-, 2- and
     * 3-digit prefixes. Example, answer 42: typing 4 matches 42/10 and shows "…=4", then typing 2
     * gives 42 and counts as right. Typing 5 first matches neither value nor prefix, so it is an
     * error. Non-digit codes do nothing here.
     */
    public void handleButtonProfessorMode(int code) {
        if (code >= 0 && code <= 9) {
            if (_intermediateAnswer == INTERMEDIATE_RESET) {
                _intermediateAnswer = code;
            }
            else {
                _intermediateAnswer = 10 * _intermediateAnswer + code;
            }

            if (_intermediateAnswer == _rightAnswer) {
                if (_triesCounter == 0) {
                    // A correct answer after a wrong try still moves on, but earns no point.
                    _score++;
                }
                MainActivity.log_dbg("CalcProf - right answer");
                // Display answer
                _line = _number1 + buttonCodeToString(_op) +
                        _number2 + "=" + _intermediateAnswer;

                setState(State.RIGHT_ANSWER);
            }
            else if ((_intermediateAnswer == (_rightAnswer/10) ||
                    _intermediateAnswer == (_rightAnswer/100) ||
                    _intermediateAnswer == (_rightAnswer/1000)) &&
                    _intermediateAnswer != 0) {
                // Partial answer, show the digits entered so far
                _line = _number1 + buttonCodeToString(_op) +
                        _number2 + "=" + _intermediateAnswer;
            }
            else {    // error
                // Wrong input clears the typed digits. The first two errors redraw the same
                // exercise after SLEEP_TIME; the third goes to ALL_ERROR, after which
                // createExercise reveals the answer.
                _line = "ERROR";

                _triesCounter++;
                _intermediateAnswer = INTERMEDIATE_RESET;
                MainActivity.log_dbg("CalcProf - error " + _triesCounter);
                if (_triesCounter < NUMBER_OF_ERROR_RETRIES) {
                    setState(State.TRY_AGAIN);
                }
                else {
                    setState(State.ALL_ERROR);
                }
            }
        }
    }

    /**
     * Show settings on screen
     */
    private void setSettingLine() {
        // Professor example: level 1 with addition gives "L 1      OP +", and level 3 gives "L 3
        // OP +" with one space fewer. BTN_MIX shows as "MIX". Under LEVEL_LIMIT_PART, levels 2 to
        // 4 show "LOCK  " followed by the operation. Calculator mode shows "CALC".
        if (_engine_mode == EngineMode.Professor) {
            String shownOp = "OP " + buttonCodeToString(_settingOperation);

            if (_settingOperation == BTN_MIX) {
                shownOp = "MIX";
            }

            if (_level_limit == LEVEL_LIMIT_PART) {
                if (_settingLevel != LEVEL_MIN && _settingLevel != LEVEL_MAX) {
                    // Level is locked under the partial limit
                    _line = "LOCK  " + shownOp;
                    return;
                }
            }

            if (_settingLevel == LEVEL_MIN)
                _line = "L " + _settingLevel + "      " + shownOp;
            else
                _line = "L " + _settingLevel + "     " + shownOp;
        }
        else {
            _line = "CALC";
        }
    }

    /**
     * Tests run in order: first an answer reveal after three errors, then the end of the set,
     * otherwise a new exercise. Because the reveal comes first, a failed tenth exercise still
     * shows its answer before the set ends. The reveal does not count as an exercise; the next
     * timer end calls this method again with _triesCounter back at 0.
     */
    private void createExercise() {
        if (isIllegalState())
            return;

        if (_triesCounter == NUMBER_OF_ERROR_RETRIES) {
            // Show the answer
            MainActivity.log_dbg("CalcProf - too many errors, show result");
            _triesCounter = 0;
            _line = _number1 + buttonCodeToString(_op) + _number2 + "=" + _rightAnswer;

            _owner.OnDisplayLine(_line);
            setState(State.SHOW_RESULT);
            return;
        }
        else if (_exerciseCounter == EXERCISE_SET_LENGTH) {
            MainActivity.log_dbg("CalcProf - end set");
            long end = (new Date()).getTime();
            // Milliseconds are rounded to the nearest second: 12 600 ms gives (12600 + 500) / 1000
            // = 13.
            long diff = (end - _time + 500) / 1000;
            _score_time = diff;
            diff = (diff > MAX_TIME) ? MAX_TIME : diff;

            _line = _score + " - " + diff + " s";
            _owner.OnDisplayLine(_line);
            setState(State.END_SET);
            _owner.OnEndSet(new Score(_score, _score_time));
            Config.Level(false, _level);
        }
        else {
            _triesCounter = 0;
            _intermediateAnswer = INTERMEDIATE_RESET;
            boolean validExercise;
            // min stays 0 for addition, subtraction and multiplication; only division sets it to
            // 1. The same _op is used for every retry of the loop below.
            int max = 5;
            int min = 0;
            int maxMulAndDiv = 5;

            if (_mixedOp) {
                _op = getRandomOperation();
                MainActivity.log_dbg("CalcProf - Mixed operation mode - select " + buttonCodeToString(_op));
            }

            // Draws operands until an exercise passes the repeat check and the 0 and 1 limits.
            do {
                switch (_op) {
                    case BTN_ADD:
                    case BTN_SUB:
                        // Both addends come from 0 to the level's max; for example, level 3 gives
                        // 0 to 20.
                        switch (_level) {
                            case 1:
                                max = 5;
                                break;
                            case 2:
                                max = 10;
                                break;
                            case 3:
                                max = 20;
                                break;
                            case 4:
                                max = 50;
                                break;
                            case 5:
                                max = 99;
                                break;
                        }
                        _number1 = getRandom(min, max);
                        _number2 = getRandom(min, max);
                        // Subtraction is built backwards so the answer is never negative: draws 3
                        // and 4 become 7-4 with answer 3.
                        if (_op == BTN_SUB) {
                            _rightAnswer = _number1;
                            _number1 += _number2;
                        }
                        else {
                            _rightAnswer = _number1 + _number2;
                        }
                        break;
                    case BTN_MUL:
                        switch (_level) {
                            case 1:
                                maxMulAndDiv = 3;
                                max = 9;
                                min = 0;
                                break;
                            case 2:
                                maxMulAndDiv = 5;
                                max = 9;
                                min = 0;
                                break;
                            case 3:
                                maxMulAndDiv = 9;
                                max = 9;
                                min = 0;
                                break;
                            case 4:
                                maxMulAndDiv = 20;
                                max = 10;
                                min = 0;
                                break;
                            case 5:
                                maxMulAndDiv = 31;
                                max = 31;
                                min = 0;
                                break;
                        }
                        // The first factor ranges to maxMulAndDiv and the second to max. At level
                        // 5 both reach 31, so answers reach 961.
                        _number1 = getRandom(min, maxMulAndDiv);
                        _number2 = getRandom(min, max);
                        _rightAnswer = _number1 * _number2;
                        break;
                    case BTN_DIV:
                        switch (_level) {
                            case 1:
                                min = 1;
                                max = 3;
                                maxMulAndDiv = 9;
                                break;
                            case 2:
                                min = 1;
                                max = 5;
                                maxMulAndDiv = 9;
                                break;
                            case 3:
                                min = 1;
                                max = 9;
                                maxMulAndDiv = 9;
                                break;
                            case 4:
                                min = 1;
                                max = 27;
                                maxMulAndDiv = 31;
                                break;
                            case 5:
                                min = 1;
                                max = 31;
                                maxMulAndDiv = 31;
                                break;
                        }
                        // The divisor starts at 1, so it is never zero. The dividend is the
                        // quotient times the divisor, so every division is exact.
                        _number2 = getRandom(min, max);
                        if (_level == 4) {
                            // dividend limited to 99
                            _rightAnswer = getRandom(0, 99/_number2);
                        }
                        else {
                            // min - 1 is 0, so the quotient ranges from 0 to maxMulAndDiv.
                            _rightAnswer = getRandom(min - 1, maxMulAndDiv);
                        }
                        _number1 = _rightAnswer * _number2;
                        break;
                }

                validExercise = true;
                for (int i = 0; i < PREV_COUNT; i++) {
                    // A pair matches in either order, so 4+3 is rejected if 3+4 was among the last
                    // five. For subtraction the stored pair is minuend and subtrahend.
                    if ((_number1 == _prevExercise[PREV_N1][i] && _number2 == _prevExercise[PREV_N2][i]) ||
                            (_number2 == _prevExercise[PREV_N1][i] && _number1 == _prevExercise[PREV_N2][i])) {
                        validExercise = false;
                        break;
                    }
                }

                // Limit 0 problems: level 1 twice, levels 2-3 once,
                // levels 4-5 none.
                if (validExercise) {
                    int maxZeroCount = ((_level >= 4) ? 0 : ((_level >= 2) ? 1 : 2));
                    // The answer counts too, so 5-5=0 is a zero exercise.
                    if (_number1 == 0 || _number2 == 0 || _rightAnswer == 0) {
                        if (_zeroCount >= maxZeroCount) {
                            validExercise = false;
                        }
                    }

                    // A 1 in the exercise decides validity by this check alone, with the same
                    // per-level limit as zeros
                    if (_number1 == 1 || _number2 == 1 || _rightAnswer == 1) {
                        // For example, at level 4 or 5 the limit is 0, so 1×7 or 8÷8 is always
                        // redrawn.
                        validExercise = _oneCount < maxZeroCount;
                    }
                }
            } while (!validExercise);

            // Remember the last exercises to avoid repeating them
            _prevExercise[PREV_N1][PREV_COUNT] = _number1;
            _prevExercise[PREV_N2][PREV_COUNT] = _number2;
            // The new pair sits in slot 5 and every entry moves down one, dropping the oldest from
            // slot 0. The check above reads only slots 0 to 4.
            for (int i = 0; i < PREV_COUNT; i++) {
                _prevExercise[PREV_N1][i] = _prevExercise[PREV_N1][i + 1];
                _prevExercise[PREV_N2][i] = _prevExercise[PREV_N2][i + 1];
            }
            // Counted only for accepted exercises; startNewExerciseSet zeroes these counts for
            // each set.
            if (_number1 == 0 || _number2 == 0 || _rightAnswer == 0) {
                _zeroCount++;
            }
            if (_number1 == 1 || _number2 == 1 || _rightAnswer == 1) {
                _oneCount++;
            }

            // Counts exercises posed. When the tenth has been answered or revealed, the next call
            // ends the set.
            _exerciseCounter++;

            formatExercise();
            _owner.OnDisplayLine(_line);
        }
    }

    private void formatExercise() {
        // Produces, for example, "7×8=", which the typed digits later extend.
        _line = _number1 + buttonCodeToString(_op) + _number2 + "=";
    }

    private int getRandom(int min, int max) {
        // Both bounds are inclusive: (0, 5) calls nextInt(6) and gives 0 to 5. max must not be
        // below min, or nextInt gets a non-positive bound.
        int diff = (max - min + 1);
        return _rnd.nextInt(diff) + min;
    }

    private int getRandomOperation() {
        // Draws from 12 to 15, which depends on the four operation codes being contiguous.
        return getRandom(BTN_ADD, BTN_DIV);
    }

    private boolean isIllegalState() {
        // Writes an error text into _line and makes createExercise return without posing an
        // exercise.
        if (_level < LEVEL_MIN || _level > LEVEL_MAX) {
            _line = "LEVEL ERR";
            MainActivity.log_err("CalcProf - Illegal state - level is " + _level);
            return true;
        }
        else if (_op < BTN_ADD || _op > BTN_DIV) {
            _line = "OP ERR";
            MainActivity.log_err("CalcProf - operation is " + _op);
            return true;
        }
        return false;
    }

    /**
     * _calc_result is kept, but with _calc_op at BTN_NIL the next operation key overwrites it with
     * the entry first.
     */
    public void startCalculatorMode() {
        _calc_val = 0;
        _calc_op = BTN_NIL;
        _calc_got_op = false;
        _line = "0";
        _owner.OnDisplayLine(_line);
    }

    public void handleButtonCalcMode(int code) {
        if (code >= 0 && code <= 9) {
            // After an operation key, the first digit starts a new number instead of extending the
            // shown result.
            if (_calc_got_op) {
                _calc_got_op = false;
                _calc_val = 0;
            }
            double new_val = 10 * _calc_val + code;
            // A digit that would reach nine digits is dropped: 12345678 followed by 9 would give
            // 123456789, so the entry stays 12345678.
            if (new_val < CALC_MAX_VALUE) {
                _calc_val = new_val;
            }
        }
        else if (code >= BTN_GO_ && code <= BTN_DIV) {
            _calc_val = calculateOp(code);
        }
        setCalculatorLine();
    }

    private void setCalculatorLine() {
        // Values of 10^8 or more show "E"; a double divided by zero gives infinity and lands here.
        if (_calc_val >= CALC_MAX_VALUE) {
            _line = "E";
        } else if (_calc_val % 1.0 == 0.0) {
            // Whole values print as integers and are cut to eight characters.
            _line = String.format("%1$d", (long)_calc_val);
            if (_line.length() > CALC_MAX_DIGITS)
                _line = _line.substring(0, CALC_MAX_DIGITS);
        }
        else {
            // Fractions use the default locale's format, so the separator may be a comma. Grouping
            // is turned off and the text is cut to nine characters, eight digits plus the
            // separator: 2÷3 shows "0.6666667".
            NumberFormat format = NumberFormat.getInstance();
            format.setMaximumFractionDigits(CALC_FRACTION_WIDTH);
            format.setGroupingUsed(false);
            _line = format.format(_calc_val);
            if (_line.length() > CALC_MAX_DIGITS+1)
                _line = _line.substring(0, CALC_MAX_DIGITS+1);
        }

        _owner.OnDisplayLine(_line);
    }

    /**
     * Any other string, including null, gives BTN_NIL, because "+".equals(null) is false.
     */
    public static int operationStringTocode(String op) {
             if ("+".equals(op))  return BTN_ADD;
        else if ("-".equals(op))  return BTN_SUB;
        else if ("*".equals(op))  return BTN_MUL;
        else if ("/".equals(op))  return BTN_DIV;
        else                      return BTN_NIL;
    }

    /**
     * Because BTN_EQL equals BTN_GO_, it prints "GO", and codes 7 to 9 print as digits. Unknown
     * codes give "invalid". × and ÷ are written as Unicode escapes.
     */
    public static String buttonCodeToString(int button_code) {
        String ret = "invalid";
        switch (button_code) {
            case 0: ret = "0";
                break;
            case 1: ret = "1";
                break;
            case 2: ret = "2";
                break;
            case 3: ret = "3";
                break;
            case 4: ret = "4";
                break;
            case 5: ret = "5";
                break;
            case 6: ret = "6";
                break;
            case 7: ret = "7";
                break;
            case 8: ret = "8";
                break;
            case 9: ret = "9";
                break;
            case BTN_GO_: ret = "GO";
                break;
            case BTN_ADD: ret = "+";
                break;
            case BTN_SUB: ret = "-";
                break;
            case BTN_MUL: ret = "\u00D7";
                break;
            case BTN_DIV: ret = "\u00F7";
                break;
            case BTN_NIL: ret = "none";
                break;
            case BTN_SET: ret = "SET";
                break;
        }
        return ret;
    }

    private double calculateOp(int new_op) {
        // Applies the pending operation to the accumulator using the current entry; with none
        // pending, the entry becomes the accumulator. Example: 3 + 4 GO makes the result 3, then
        // 7, and clears the pending operation. A following × 2 GO starts from the shown 7 and
        // gives 14.
        switch (_calc_op) {
            case BTN_ADD: _calc_result += _calc_val;
                break;
            case BTN_SUB: _calc_result -= _calc_val;
                break;
            case BTN_MUL: _calc_result *= _calc_val;
                break;
            case BTN_DIV: _calc_result /= _calc_val;
                break;
            case BTN_NIL: _calc_result = _calc_val;
                break;
            default:
                break;
        }

        // GO leaves nothing pending, so the next operation key copies the shown value into the
        // accumulator.
        if (new_op == BTN_GO_) {
            _calc_op = BTN_NIL;
        }
        else {
            _calc_op = new_op;
        }
        _calc_got_op = true;

        return _calc_result;
    }

    public int getDifficultyLevel() {
        return _level;
    }

    public EngineMode getEngineMode() {
        return _engine_mode;
    }

    /**
     * Reports BTN_MIX in mixed mode, matching what setOperation accepts, instead of the operation
     * drawn for the current exercise.
     */
    public int getOperation() {
        if (_mixedOp)
            return BTN_MIX;
        return _op;
    }

    /**
     * Only stores the mode; the display is not refreshed until the next handler or start method
     * runs.
     */
    public void setEngineMode(EngineMode new_mode) {
        _engine_mode = new_mode;
    }

    /**
     * The limit is stored and saved; only LEVEL_LIMIT_PART changes behaviour in this class.
     */
    public void setLevelLimit(int new_limit) {
        _level_limit = new_limit;
    }
}
