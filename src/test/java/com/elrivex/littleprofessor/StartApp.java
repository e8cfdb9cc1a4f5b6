/*
 * A manual driver, not an assertion test: it launches the main screen, replays the keys from the
 * system property and logs what the user would see. Everything runs on Robolectric's main looper,
 * which is advanced by fixed durations after each key so that delayed UI work can finish. A
 * TextWatcher logs each change to the display, and after each key any toast, popup menu or dialog
 * is printed and cleared. At the end the decor view is drawn into a PNG.
 */
package com.elrivex.littleprofessor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as its launcher does, under Robolectric, prints the display and writes
 * target/screenshot.png. The property keys presses calculator keys in turn, e.g.
 * -Dkeys="10 3 11 a L10 back": a key number, a to type the answer to the exercise shown, L and a
 * number for a long press, or back. After each
 * it lets 6 s (1 s after back) pass and prints every line the display showed, and any toast, menu or dialog (which
 * it then closes).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // An explicit MAIN/LAUNCHER intent gives the activity the same intent it would receive
        // from the home screen.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.elrivex.littleprofessor", "com.elrivex.littleprofessor.MainActivity");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Posted startup work runs during these 100 ms, before the display is first read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TextView display = activity.findViewById(R.id.calc_text);
        System.out.println("display: " + display.getText());
        display.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // This field holds the last printed text. It starts from the current display text so
            // that text is not printed a second time, and re-setting the same text is ignored.
            private String shown = display.getText().toString();

            public void afterTextChanged(Editable s) {
                if (!s.toString().equals(shown)) {
                    shown = s.toString();
                    System.out.println("display: " + shown);
                }
            }
        });

        // Keys are split on whitespace or commas. An unset property yields a single empty string,
        // which the check below skips.
        for (String key : System.getProperty("keys", "").trim().split("[\\s,]+")) {
            if (key.isEmpty()) {
                continue;
            }
            System.out.println("key " + key);
            if (key.equals("back")) {
                activity.onBackPressed();
            } else if (key.equals("a")) {
                App.answerRight(activity);
            } else if (key.startsWith("L")) {
                // "L10" becomes key number 10 through substring(1). Any key that is not a number
                // makes parseInt throw and ends the run.
                activity.findViewById(App.keyId(Integer.parseInt(key.substring(1)))).performLongClick();
            } else {
                App.press(activity, Integer.parseInt(key));
            }
            // Back twice leaves only within 2 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(key.equals("back") ? 1 : 6));
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                // Resetting keeps the same toast from being printed again after the next key.
                ShadowToast.reset();
            }
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            // The latest popup menu is still returned after it has been dismissed, so isShowing
            // stops it from being printed again; the dialog below is checked the same way.
            if (popup != null && shadowOf(popup).isShowing()) {
                for (int i = 0; i < popup.getMenu().size(); i++) {
                    System.out.println("menu: " + popup.getMenu().getItem(i).getTitle());
                }
                popup.dismiss();
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                printTexts("dialog: ", dialog.getWindow().getDecorView());
                dialog.dismiss();
            }
            if (activity.isFinishing()) {
                System.out.println("activity finished");
            }
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. The NATIVE graphics mode on the class
        // is what makes draw() produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }

    private static void printTexts(String prefix, View view) {
        // This walks the tree depth first and prints only visible, non-empty TextViews. A TextView
        // subclass such as Button is printed but not searched further.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println(prefix + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(prefix, ((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
