/*
 * Shows the app's version name and offers buttons that open things outside the app: the system app
 * details screen, an external web page, a feedback email and the privacy policy. onCreate reads
 * the version name from the package manager into the static appVersion field and displays it. Each
 * button handler builds an Intent; most fall back to a second target when the first cannot be
 * started, and the email handler shows a toast instead.
 */
package galtetia.batterychargealertmanagement;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VersionActivity extends Activity {
    TextView versionText;
    /**
     * Static, so it keeps the last version name read by any instance; onCreate writes it while
     * holding the class lock.
     */
    public static String appVersion = "";

    private void openPrivacyPolicy() {
        Intent intent = new Intent(this, WebviewActivity.class);
        intent.putExtra("ACTION", "PRIVACY");
        startActivity(intent);
    }

    /**
     * Starts the view only when some activity resolves the intent; otherwise it does nothing.
     * Exceptions are printed rather than thrown.
     */
    public static void openUrl(Context context, String url) {
        try {

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the default locale's string form, such as "en_US", and falls back to "en" when no
     * default is set or reading it throws.
     */
    private String getLocaleTag() {
        String locale_tag = "en";
        try {

            if (Locale.getDefault() == null) {
                return locale_tag;
            }

            locale_tag = Locale.getDefault().toString();

            return locale_tag;

        } catch (Exception ex) {
            locale_tag = "en";
            return locale_tag;
        }
    }


    /**
     * Wraps the checked lookup failure in an unchecked exception, which onCreate does not catch.
     */
    public String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0/* flags */).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * If no activity handles the details screen for this package, it opens the general
     * manage-applications screen instead.
     */
    public void btnAppDtlSetting(View v) {

        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:" + this.getPackageName()));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
        }
    }

    public void btnLetGoBlog(View v) {
        String url = "http://developer-blog.example";

        Uri originalUrl = Uri.parse(url);

        // Adds a scheme when the address has none, so the view intent can resolve to a browser.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            originalUrl = Uri.parse("http://" + url);
        }

        try {
            Intent intentU = new Intent(Intent.ACTION_VIEW);
            intentU.setData(originalUrl);
            startActivity(intentU);
        } catch (Exception ex) {
            // openUrl retries with the raw string and ignores any further failure.
            openUrl(this, url);
        }
    }

    /**
     * Finds activities that accept plain-text sends and builds one targeted intent for each match
     * whose package name contains the given substring. Each intent gets a fixed recipient and a
     * subject prefixed by the locale tag in brackets, e.g. "[en_US]" followed by the subject
     * string.
     */
    public void btnTranClicked(View v) {
        try {
            //need this to prompts email client only
            final Intent emailIntent = new Intent(Intent.ACTION_SEND);

            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.setType("text/plain");

            PackageManager pm = getPackageManager();
            final List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, 0);
            // Returns silently when no activity accepts the send.
            if (matches.isEmpty())
                return;

            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            for (final ResolveInfo info : matches) {

                final String packageName = info.activityInfo.packageName;

                final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");

                // Only Gmail is offered as a target
                if (packageName.contains("com.google.android.gm")) {

                    final ComponentName componentName = new ComponentName(
                            packageName, info.activityInfo.name);

                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@mail.example"});

                    intent.putExtra(
                            Intent.EXTRA_SUBJECT,
                            "[" + getLocaleTag() + "]" + getResources().getString(R.string.content_txt_82));
                    intent.setComponent(componentName);
                    intent.setPackage(packageName);
                    targetedShareIntents.add(intent);

                }
            }

            // Returns silently when no installed package passed the package-name filter.
            if (targetedShareIntents.isEmpty())
                return;

            // Now create the chooser
            final Intent chooserIntent = Intent.createChooser(
                    targetedShareIntents.remove(0), getResources().getString(R.string.content_txt_96) /* title for the chooser */);

            // Add the rest of the intents
            chooserIntent.putExtra(
                    Intent.EXTRA_INITIAL_INTENTS,
                    targetedShareIntents.toArray(new Parcelable[targetedShareIntents
                            .size()]));

            startActivity(chooserIntent);
        } catch (Exception ex) {

            // Any exception during the lookup or launch shows this short toast.
            Toast.makeText(this, "There is no email client installed.",
                    Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * On API 26 and later the policy always opens in the in-app web view; older versions try an
     * external browser first.
     */
    public void callPrivacyPolicy(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            openPrivacyPolicy();

        } else {
            //execute the code specific to device running Android version less than Oreo (API 26)
            try {
                Intent intentU = new Intent(Intent.ACTION_VIEW);
                intentU.setData(Uri.parse("https://developer-blog.example/169"));
                startActivity(intentU);
            } catch (ActivityNotFoundException e) {
                // if there is no browser on the phone, show the policy in the in-app web view
                openPrivacyPolicy();
            }
        }
    }

    public void onBtnBackClicked(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);

        versionText = findViewById(R.id.textView25);

        this.getSharedPreferences("Y_PREF", MODE_PRIVATE);

        // Holds the class lock because the field is static and shared by every instance.
        synchronized (VersionActivity.class) {
            appVersion = getVersionName(getApplicationContext());
        }

        versionText.setText(appVersion);
    }
}
