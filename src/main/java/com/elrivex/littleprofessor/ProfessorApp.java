/*
 * Logs a start banner when the application object is constructed.
 */
package com.elrivex.littleprofessor;

import android.app.Application;

public class ProfessorApp extends Application {
    public ProfessorApp() {
        MainActivity.log_dbg("========== Start application ==========");
    }
}
