/*
 * Decides when to ask the user to rate the app, and shows the request. openRateItDialog keeps a
 * "later" date as three preference strings for day, zero-based month and year. It seeds that date
 * three days ahead on first use and calls open only once the date is reached. The word "never" in
 * the year key stops all prompts. open uses the Play in-app review flow on Lollipop and above and
 * this fragment's own dialog below it, whose buttons rewrite the same keys.
 */
package com.elrivex.littleprofessor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class RateItDialog extends DialogFragment {

    /**
     * Fallback returned for a missing key; finding it in any of the three date keys means no
     * complete later date has been stored yet.
     */
    public static final String KEY_RATEIT_DEFAULT = "default";
    public static final String KEY_RATEIT_NEVER = "never";
    /**
     * The month key holds Calendar.MONTH, which is zero-based; the GregorianCalendar constructor
     * also takes a zero-based month, so the stored value round-trips unchanged.
     */
    public static final String KEY_LATER_DAY = "later_d";
    public static final String KEY_LATER_MONTH = "later_m";
    public static final String KEY_LATER_YEAR = "later_y";
    /**
     * Preferences passed in by open; null on an instance the framework recreates, which getPref
     * covers.
     */
    private SharedPreferences _pref;

    public static void openRateItDialog(final MainActivity activity,
                                        FragmentManager fm,
                                        SharedPreferences pref) {
        GregorianCalendar now = new GregorianCalendar();
        GregorianCalendar later;
        String stored_day = pref.getString(KEY_LATER_DAY, KEY_RATEIT_DEFAULT);
        String stored_month = pref.getString(KEY_LATER_MONTH, KEY_RATEIT_DEFAULT);
        String stored_year = pref.getString(KEY_LATER_YEAR, KEY_RATEIT_DEFAULT);

        // The never marker is checked first and only in the year key, which is the only key
        // setNever writes.
        if (KEY_RATEIT_NEVER.equals(stored_year)) {
            // Never again - skip
            return;
        } else if (!KEY_RATEIT_DEFAULT.equals(stored_year) &&
                !KEY_RATEIT_DEFAULT.equals(stored_month) &&
                !KEY_RATEIT_DEFAULT.equals(stored_day)){
            // Retrieve stored later date
            try {
                // A parsed date starts at midnight, so a prompt stored for day 13 opens from the
                // start of that day.
                later = new GregorianCalendar(Integer.parseInt(stored_year),
                        Integer.parseInt(stored_month),
                        Integer.parseInt(stored_day));
            } catch(Exception ex) {
                MainActivity.log_err("[Rate it] invalid rateit date values: " + stored_year + "." +
                        stored_month + "." + stored_day + " - " + ex.toString());
                // Falling back to now makes now.before(later) false, so an unreadable stored date
                // leads to the prompt opening at once.
                later = now;
            }
            MainActivity.logger("[Rate it] later date is: "
                + DateFormat.getDateInstance().format(later.getTime()));
        } else {
            // Set up later date
            try {
                // First run: the later date is three days ahead at the current time of day. It is
                // stored before the check below, so this call returns early unless the calendar
                // step failed.
                later = new GregorianCalendar();
                later.add(Calendar.DAY_OF_MONTH, 3);
            } catch(Exception ex) {
                MainActivity.log_err("[Rate it] failed to set rateit date: " + ex.toString());
                later = now;
            }
            MainActivity.logger("[Rate it] Initialize later date: "
                    + DateFormat.getDateInstance().format(later.getTime()));

            stored_day = String.valueOf(later.get(Calendar.DAY_OF_MONTH));
            stored_month = String.valueOf(later.get(Calendar.MONTH));
            stored_year = String.valueOf(later.get(Calendar.YEAR));

            SharedPreferences.Editor editor = pref.edit();
            editor.putString(KEY_LATER_DAY, stored_day);
            editor.putString(KEY_LATER_MONTH, stored_month);
            editor.putString(KEY_LATER_YEAR, stored_year);
            editor.commit();
        }

        // The prompt waits until the stored moment has passed; equal times count as reached.
        if (now.before(later)) {
            MainActivity.log_dbg("[Rate it] Wait until later " + DateFormat.getDateInstance().format(later.getTime()));
            return;
        }

        open(activity, fm, pref);
    }

    /**
     * Only the fallback dialog's buttons write the date or the never marker. The in-app review
     * path leaves the stored date in the past, so each later call of openRateItDialog reaches open
     * again.
     */
    public static void open(final MainActivity activity, FragmentManager fm, SharedPreferences pref) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            RateItDialog rateDlg = new RateItDialog();
            rateDlg.setPref(pref);
            rateDlg.show(fm, "com.elrivex.littleprofessor.rateit_dlg");
        } else {
            final ReviewManager reviewMgr = ReviewManagerFactory.create(activity);
            Task<ReviewInfo> request = reviewMgr.requestReviewFlow();
            request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(Task<ReviewInfo> task) {
                    // The review info request is asynchronous, and the flow can only be launched
                    // from its result; a failed request is only logged.
                    if (task.isSuccessful()) {
                        // We got the ReviewInfo object
                        MainActivity.log_dbg("[Rate it] in-app review: continue");
                        ReviewInfo reviewInfo = task.getResult();
                        Task<Void> flow = reviewMgr.launchReviewFlow(activity, reviewInfo);
                        flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                // The flow has finished
                                MainActivity.log_dbg("in-app review: finished");
                            }
                        });
                    } else {
                        // There was some problem requesting the review flow
                        MainActivity.log_err("[Rate it] in-app review: failed to continue");
                    }
                }
            });
        }
    }

    private SharedPreferences getPref() {
        // Lazily loads the default preferences when setPref was not called, as for a recreated
        // fragment.
        if (_pref == null) {
            _pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        }
        return _pref;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getResources().getString(R.string.notify_rate_it))
        .setPositiveButton(R.string.dlg_button_rate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Store page prefix from resources plus this package name. The never marker is
                // written before leaving, so openRateItDialog returns early from then on.
                String uri = getResources().getString(R.string.playstore_page) + getActivity().getPackageName();
                setNever();
                goto_web(uri);
            }
        })
        .setNegativeButton(R.string.dlg_button_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Later button: uses the same three-day offset and key format as the first-run
                // setup in openRateItDialog.
                GregorianCalendar later = new GregorianCalendar();
                later.add(Calendar.DAY_OF_MONTH, 3);
                MainActivity.log_dbg("[Rate it] Set later date " + DateFormat.getDateInstance().format(later.getTime()));
                SharedPreferences.Editor editor = getPref().edit();
                editor.putString(KEY_LATER_DAY, String.valueOf(later.get(Calendar.DAY_OF_MONTH)));
                editor.putString(KEY_LATER_MONTH, String.valueOf(later.get(Calendar.MONTH)));
                editor.putString(KEY_LATER_YEAR, String.valueOf(later.get(Calendar.YEAR)));
                editor.commit();
            }
        })
        .setTitle(R.string.app_name);

        // The never button is offered only when Config.showAds() is false; otherwise the user can
        // only rate or postpone.
        if (!Config.showAds()) {
            builder.setNeutralButton(R.string.dlg_button_never, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    setNever();
                }
            });
        }

        return builder.create();
    }

    private void goto_web(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        Activity activity = getActivity();
        if (activity != null) {
            List<ResolveInfo> info = queryIntentActivities(activity.getPackageManager(), intent);
            // Starts the intent only if some activity can handle it, so startActivity is not
            // called with no handler; with no activity attached nothing happens.
            if (info.size() > 0) {
                startActivity(intent);
            }
        }
    }

    private List<ResolveInfo> queryIntentActivities(PackageManager pm, Intent intent) {
        // API 33 takes flags as ResolveInfoFlags, while older versions use the int overload; 0
        // means no extra flags in both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return pm.queryIntentActivities(intent,
                    PackageManager.ResolveInfoFlags.of(0));
        } else {
            return pm.queryIntentActivities(intent, 0);
        }
    }

    private void setNever() {
        MainActivity.logger("[Rate it] Stop bothering");
        SharedPreferences.Editor editor = getPref().edit();
        // Writing only the year key is enough because openRateItDialog checks it before the day
        // and month.
        editor.putString(KEY_LATER_YEAR, KEY_RATEIT_NEVER);
        editor.commit();
    }

    private void setPref(SharedPreferences pref) { _pref = pref; }
}
