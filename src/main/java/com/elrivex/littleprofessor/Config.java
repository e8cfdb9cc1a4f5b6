package com.elrivex.littleprofessor;

import android.content.Context;
import android.widget.RelativeLayout;

// Ad hooks; in this build no ads are shown and the hooks do nothing.
public class Config {

    public static void CreateAdView(Context context, RelativeLayout layout, float screenDensity) {}

    /**
     * Always false here, so the About dialog never adds the purchase link.
     */
    static boolean showAds() {
        return false;
    }

    static void Destroy() {}

    static void Pause() {
    }

    static void Resume() {
    }

    static void Level(boolean show, int x) {
    }
}
