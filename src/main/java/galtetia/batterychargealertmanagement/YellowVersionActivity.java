/*
 * Screen that shows the app's version name and offers buttons for app settings, a blog link, a
 * feedback mail and the privacy policy. onCreate reads the version through getAppVersionName and
 * stores it in the static appVersion before showing it. The button handlers each build an intent,
 * and several fall back to another path when it cannot be started: the blog link falls back to the
 * static openUrl helper, and the privacy policy falls back to YellowWebviewActivity through
 * openPrivacyScreen. The mail handler narrows the share targets to Gmail activities and adds the
 * current locale string to the subject line.
 */
package galtetia.batterychargealertmanagement;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class YellowVersionActivity extends Activity {
    /**
     * Starts as an empty string and is only written in onCreate, while holding the class lock.
     */
    static public String appVersion = "";
    TextView versionText;


    /**
     * YellowWebviewActivity maps the "PRIVACY" ACTION extra to the privacy page address and sets
     * its title text.
     */
    private void openPrivacyScreen() {
        Intent intent = new Intent(this, YellowWebviewActivity.class);
        intent.putExtra("ACTION", "PRIVACY");
        startActivity(intent);
    }

    /**
     * 현재 기본 Locale 값을 문자열로 반환하는 함수
     *
     * @return 정상적으로 실행되었을 때는 현재 사용자의 Locale 값을 반환하고 실패했을 경우에는 'en'을 반환한다.
     */
    private String getLocaleTag() {
        // The value comes from Locale.toString, so it has the underscore form such as "ko_KR", not
        // a hyphenated language tag.
        String retString = "en";

        try {
            if (Locale.getDefault() == null) {
                return retString;
            } else {
                return Locale.getDefault().toString();
            }
        } catch (Exception e) {
            // 예외사항 발생 시 반환값은 en.
        }

        return retString;
    }

    /**
     * Starts the view intent only when some activity resolves it, so with no browser installed
     * nothing happens. Exceptions are printed and not rethrown.
     */
    public static void openUrl(Context context, String url) {
        try {
            Intent vIntent = new Intent(
                    Intent.ACTION_VIEW, Uri.parse(url));
            if (vIntent
                    .resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(vIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing package is rethrown as an unchecked RuntimeException, which reaches the caller in
     * onCreate.
     */
    public String getAppVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * The view argument is never read.
     */
    public void btnAppDtlSetting(View view) {
        try {
            // 애플리케이션 정보창 보여주기 -> 여기서 권한수정 가능
            startActivity(new Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            // Falls back to the general app list when no detail screen resolves. This second start
            // has no catch, so a failure here propagates.
            startActivity(new Intent(
                    android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
        }
    }

    public void btnLetGoBlog(View view) {
        // The same address is passed again to openUrl in the catch below.
        Uri webpage = Uri.parse("http://devblog.example");

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(webpage);
            startActivity(intent);
        } catch (Exception e) {
            // openUrl checks resolution first, so if the direct start failed because no browser
            // exists, this call does nothing.
            openUrl(this, "http://devblog.example");
        }
    }

    /**
     * Offers a share chooser limited to Gmail activities, with the recipient and subject filled
     * in.
     */
    public void btnTranClicked(View view) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setData(Uri.parse("mailto:"));
            // Intent.setType clears the data set on the line above, so the query matches
            // ACTION_SEND handlers for text/plain.
            emailIntent.setType("text/plain");

            // 텍스트 전송을 처리할 수 있는 앱 목록을 조회한다.
            PackageManager pm;
            List<ResolveInfo> matches;
            pm = getPackageManager();
            matches = pm.queryIntentActivities(emailIntent, 0);

            // Returns without a toast when no app can send text.
            if (matches.isEmpty()) {
                return;
            }

            String packageName;
            List<Intent> targetShareIntents = new ArrayList<>();

            /* ======================================================================== */
            /* Gmail 에게 미리 Extra 값으로 데이터를 전달하여 처리한다. */
            /* ======================================================================== */
            for (ResolveInfo info : matches) {
                packageName = info.activityInfo.packageName;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                // A substring check, so any package whose name contains the Gmail package name
                // also matches. Each matching activity gets its own explicit intent.
                if (packageName.contains("com.google.android.gm")) {
                    ActivityInfo activityInfo = info.activityInfo;
                    ComponentName name = new ComponentName(packageName,
                            activityInfo.name);
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@devblog.example"});
                    // Builds a subject such as "[ko_KR]" followed by the string resource.
                    intent.putExtra(Intent.EXTRA_SUBJECT,
                            "[" + getLocaleTag() + "]" + getResources().getString(R.string.content_txt_82));

                    intent.setComponent(name);
                    intent.setPackage(packageName);
                    targetShareIntents.add(intent);
                }
            }

            /* ======================================================================== */
            /* 보낼 대상이 없으면 그대로 종료한다. */
            /* ======================================================================== */
            if (targetShareIntents.isEmpty()) {
                // Returns silently when no Gmail activity was found.
                return;
            }


            /* ======================================================================== */
            /* 첫 인텐트로 선택창을 만들고 나머지는 EXTRA_INITIAL_INTENTS 에 */
            /* 담아 함께 보여준다. */
            /* ======================================================================== */
            Intent chooserIntent = Intent.createChooser(
                    targetShareIntents.remove(0),
                    getResources().getString(R.string.content_txt_96));
            // The first Gmail intent becomes the chooser target and the rest go in
            // EXTRA_INITIAL_INTENTS. For example, with two matches one is the target and the array
            // holds one; with a single match the array is empty.
            chooserIntent
                    .putExtra(
                            Intent.EXTRA_INITIAL_INTENTS,
                            targetShareIntents
                                    .toArray(new Parcelable[targetShareIntents
                                            .size()]));
            startActivity(chooserIntent);
        } catch (Exception e) {
            // Any exception anywhere in the flow, including from startActivity, ends up showing
            // this toast.
            Toast.makeText(this, "There is no email client installed.",
                    Toast.LENGTH_SHORT).show();
        }
    }


    public void callPrivacyPolicy(View view) {
        // API Level 26 미만에서는 개인정보취급방침 페이지를 외부 브라우저로 열고,
        // 그 이상이거나 브라우저가 없으면 앱 내 웹뷰 화면으로 연다.
        if (Build.VERSION.SDK_INT < 26) {
            try {
                Intent vIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://devblog.example/169"));
                startActivity(vIntent);
                // Returning here skips the web view once the browser has started.
                return;
            } catch (ActivityNotFoundException e) {
                // 브라우저를 열 수 없으면 웹뷰 화면으로 연다.
            }
        }
        openPrivacyScreen();
    }



    public void onBtnBackClicked(View view) {
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 레이아웃 파일을 연결한다.
        setContentView(R.layout.activity_yello_version);
        versionText = findViewById(R.id.textView25);
        getSharedPreferences("Y_PREF", MODE_PRIVATE);

        // 앱 버전명을 읽어 저장하고 화면에 표시한다.
        String version;
        // The version is read into a local variable under the lock, so setText does not read the
        // shared static field again.
        synchronized (YellowVersionActivity.class) {
            version = appVersion = getAppVersionName(getApplicationContext());
        }
        versionText.setText(version);
    }

}
