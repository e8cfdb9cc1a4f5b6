/*
 * Tests the end-of-set feedback in MainActivity with Robolectric. A good full set makes the
 * mustache picture blink before the score dialog opens. A set with wrong tries opens the dialog
 * with no blink. Each pair of score and time maps to a fixed message and star count. openDialog
 * takes the latest dialog Robolectric recorded and treats one that is already closed as none.
 */
package com.elrivex.littleprofessor;

import static com.elrivex.littleprofessor.App.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    private static Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void goodSetBlinksTheMustacheThenScoreDialogStartsNextSet() {
        MainActivity activity = start().get();
        // Nine right answers, each followed by a wait; the tenth is typed without answerRight's
        // 300 ms idle so the blink can be watched from its start.
        for (int n = 0; n < 9; n++) {
            answerRight(activity);
        }
        for (char digit : String.valueOf(answer(activity)).toCharArray()) {
            press(activity, digit - '0');
        }
        View mustache = activity.findViewById(R.id.mustache_bmp);
        boolean blinked = false;
        // Polls every 50 ms for up to 1.5 s, stopping once a dialog opens, and records whether the
        // mustache was visible at any poll.
        for (int ms = 0; ms < 1500 && openDialog() == null; ms += 50) {
            idle(50);
            blinked |= mustache.getVisibility() == View.VISIBLE;
        }
        assertTrue(blinked);
        // The loop must have ended by timing out, not because the dialog opened during the blink.
        assertNull(openDialog());
        idle(500);

        Dialog dialog = openDialog();
        assertNotNull(dialog);
        String line = ((TextView) dialog.findViewById(R.id.result_line)).getText().toString();
        assertTrue(line, line.startsWith("10 right answers in "));
        // The stars are read only after four more seconds of idle time, and they must show 5 by
        // then.
        idle(4000);
        assertEquals(5, ((RatingBar) dialog.findViewById(R.id.result_stars)).getProgress());
        assertTrue(display(activity), display(activity).matches("10 - \\d+ s"));

        // Closing the dialog starts the next set, so an exercise is on the display again.
        dialog.findViewById(R.id.result_close).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        assertTrue(display(activity), EXERCISE.matcher(display(activity)).matches());
    }

    @Test
    public void weakSetOpensTheDialogAtOnce() {
        MainActivity activity = start().get();
        for (int n = 0; n < 10; n++) {
            // The first three exercises each get one wrong digit and a one-second pause before the
            // right answer.
            if (n < 3) {
                press(activity, wrongDigit(activity));
                idle(1000);
            }
            answerRight(activity);
        }
        assertNotNull(openDialog());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.mustache_bmp).getVisibility());
    }

    @Test
    public void scoreAndTimeGiveMessageAndStars() {
        MainActivity activity = start().get();
        // Each row gives right answers, seconds, expected stars and the message; neighbouring rows
        // fix each boundary, so 10 right in 19 s gives 5 stars but in 20 s only 4.
        Object[][] cases = {
            {10, 19, 5, "Excellent! Lightning fast!"},
            {10, 20, 4, "Excellent! Fast!"},
            {9, 39, 4, "Very good! Fast!"},
            {9, 40, 3, "Very good! Now try to be quicker."},
            {8, 5, 2, "Good."},
            {7, 5, 1, "Good."},
            {5, 5, 1, "Not bad, keep practising."},
            {4, 5, 1, "Keep trying!"},
        };
        for (Object[] c : cases) {
            int right = (Integer) c[0];
            int seconds = (Integer) c[1];
            // OnEndSet is called directly with a made-up Score, skipping play; Score is an inner
            // class, so an Engine is needed to create it.
            activity.OnEndSet(new Engine(Engine.EngineMode.Professor, activity).new Score(right, seconds));
            idle(6000);
            Dialog dialog = openDialog();
            String line = ((TextView) dialog.findViewById(R.id.result_line)).getText().toString();
            assertEquals(right + " right answers in " + seconds + " seconds.\n" + c[3] + "\n", line);
            assertEquals(c[3].toString(), c[2], ((RatingBar) dialog.findViewById(R.id.result_stars)).getProgress());
            // Each dialog is dismissed so that only one is on screen when the next score is shown.
            dialog.dismiss();
            idle(0);
        }
    }
}
