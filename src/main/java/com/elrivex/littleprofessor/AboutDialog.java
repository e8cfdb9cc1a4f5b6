/*
 * Builds the About box as an alert dialog whose HTML message is pieced together from string
 * resources and the fragment's arguments (version, version code, screen info). Config.showAds()
 * decides whether the message goes into a custom link-clickable TextView or the dialog's plain
 * message; the shown Config always returns false. The OK button only dismisses, while the web and
 * rate buttons build a URL and pass it to goto_web, which opens it only if some activity can
 * handle it.
 */
package com.elrivex.littleprofessor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.List;

public class AboutDialog extends DialogFragment {
    // About Dialog
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // retrieve launch args (version, version code, screen info)
        String version = "?";
        // Defaults stay in place when no arguments were passed; a missing key in a present Bundle
        // yields null or 0 instead.
        int versionCode = 0;
        String screenInfo = "?";
        Bundle args = getArguments();
        if (args != null) {
            version = args.getString("version");
        }
        if (args != null) {
            versionCode = args.getInt("versionCode");
        }
        if (args != null) {
            screenInfo = args.getString("screen_info");
        }

        // message to show
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Pieces are joined with <br/> tags because the whole text is later parsed as HTML by
        // fromHtml.
        String aboutMsg = getResources().getString(R.string.about_message);
        aboutMsg += "<br/><br/>" + getResources().getString(R.string.about_version);
        aboutMsg += " " + version;

        aboutMsg += "<br/><br/>" + getResources().getString(R.string.about_privacy);

        // show or hide ads
        // -- the message gets its own view only when ads are shown, so the purchase link is clickable
        TextView about_ads_view = null;
        // With the shown Config this is always false, so about_ads_view stays null and the
        // setMessage path below is used.
        if (Config.showAds()) {
            String adsMsg = getResources().getString(R.string.buy_ad_free_text);
            String buyAdFreeLink  = getResources().getString(R.string.buy_ad_free_link);
            aboutMsg = aboutMsg + "<br/><br/>" + adsMsg
                    + " <a href=\"market://details?id=com.elrivex.littleprofessor.pro\">" + buyAdFreeLink + "</a>";

            about_ads_view = new TextView(getActivity());
            about_ads_view.setMovementMethod(LinkMovementMethod.getInstance());
            // TextView padding is in pixels, so it is not scaled by screen density.
            about_ads_view.setPadding(40, 10, 40, 10);
        }

        // add information about screen configuration
        if (screenInfo != null && !"".equals(screenInfo)) {
            aboutMsg += "<br/><br/>" + screenInfo;
        }
        aboutMsg += "<br/>";
        // show the message
        if (about_ads_view != null) {
            // setTextSize(float) takes scaled pixels (sp).
            about_ads_view.setText(fromHtml(aboutMsg));
            about_ads_view.setTextSize(18.0f);
            builder.setView(about_ads_view);
        } else {
            builder.setMessage(fromHtml(aboutMsg));
        }

        // The anonymous listeners can only capture effectively final locals, and versionCode and
        // version are reassigned above, hence these copies.
        final int versionCode_final = versionCode;
        final String version_final = version;
        builder
            .setPositiveButton(R.string.dlg_button_ok, new DialogInterface.OnClickListener() {
                // Left empty because an AlertDialog button already dismisses the dialog after its
                // listener runs.
                public void onClick(DialogInterface dialog, int id) {
                }
            })
            .setNegativeButton(R.string.dlg_button_goto_web, new DialogInterface.OnClickListener() {
                // Go to web site ("more info")
                public void onClick(DialogInterface dialog, int id) {
                    String web_page = getResources().getString(R.string.about_website);
                    // For versionCode 12 and version "1.3" this appends "?v=12&n=1.3"; the values
                    // are added as-is, not URL-encoded.
                    web_page += "?v=" + versionCode_final + "&n=" + version_final;
                    goto_web(web_page);
                }
            })
            .setNeutralButton(R.string.dlg_button_rate, new DialogInterface.OnClickListener() {
                // Rate it / Go to Play Store
                public void onClick(DialogInterface dialog, int id) {
                    String web_page = getResources().getString(R.string.playstore_page);
                    Activity activity = getActivity();
                    // Without an attached activity the bare store page string is opened with no
                    // package name appended.
                    if (activity != null)
                        web_page = web_page + activity.getPackageName();
                    goto_web(web_page);
                }
            })
            .setTitle(R.string.app_name);

        return builder.create();
    }
    private void goto_web(String web_page) {
        Uri uri = Uri.parse(web_page);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        Activity activity = getActivity();

        // Starting an intent that nothing resolves would throw, so the click silently does nothing
        // when no handler exists or the fragment is detached.
        if (activity != null && queryIntentActivities(activity.getPackageManager(),intent).size() > 0) {
            startActivity(intent);
        }
    }

    private List<ResolveInfo> queryIntentActivities(PackageManager packageManager, Intent intent) {
        // API 33 and later take the ResolveInfoFlags overload; older releases take the int-flags
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return packageManager.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0));
        } else
            return packageManager.queryIntentActivities(intent, 0);
    }

    @SuppressWarnings("deprecation")
    private Spanned fromHtml(String string) {
        // API 24 and later need an explicit mode; the older single-argument form is deprecated,
        // hence the suppression above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(string, Html.FROM_HTML_MODE_LEGACY);
        } else
            return Html.fromHtml(string);
    }
}
