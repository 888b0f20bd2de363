/*
 * Checks the about screen reached from the main screen: it shows the version name, and each of its
 * buttons starts one intent, read back from the shadow in call order. The feedback button builds a
 * chooser only when ACTION_SEND of plain text resolves to the one mail package it accepts. The
 * sender helper fakes resolve entries so each test decides which packages resolve.
 */
package galtetia.batterychargealertmanagement;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VersionScreenTest {

    /**
     * Fills only the package and an activity name derived from it, enough for the screen to choose
     * a package and aim an intent at it.
     */
    private static ResolveInfo sender(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Compose";
        return info;
    }

    @Test
    public void aboutScreenFromMainShowsVersionAndOpensItsLinks() {
        // Launches main with ACTION_MAIN, then follows the intent its version button records.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        main.onBtnVersionClicked(null);
        YellowVersionActivity about = Robolectric.buildActivity(YellowVersionActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The version text must read 1.0 in the test build.
        assertEquals("1.0", ((TextView) about.findViewById(R.id.textView25)).getText().toString());

        about.btnAppDtlSetting(null);
        Intent details = shadowOf(about).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The data must be this app's package: URI, so the details page opened is this app's own.
        assertEquals(Uri.parse("package:" + about.getPackageName()), details.getData());

        // The blog button starts a VIEW intent on a fixed web address.
        about.btnLetGoBlog(null);
        Intent blog = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, blog.getAction());
        assertEquals("http://devblog.example", blog.getDataString());

        // The privacy policy opens the in-app web view with ACTION extra PRIVACY, not an outside
        // viewer.
        about.callPrivacyPolicy(null);
        Intent privacy = shadowOf(about).getNextStartedActivity();
        assertEquals(YellowWebviewActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals("PRIVACY", privacy.getStringExtra("ACTION"));

        about.onBtnBackClicked(null);
        assertTrue(about.isFinishing());
    }

    @Test
    public void feedbackChooserOffersOnlyGmailWithAddressAndSubject() {
        YellowVersionActivity about = Robolectric.buildActivity(YellowVersionActivity.class).setup().get();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // With only another mail package resolvable, the button starts nothing.
        shadowOf(about.getPackageManager()).addResolveInfoForIntent(send, sender("org.other.mail"));
        about.btnTranClicked(null);
        assertNull(shadowOf(about).getNextStartedActivity());

        // Once the accepted package also resolves, a chooser wraps a send intent aimed at it,
        // carrying the developer address and a subject ending in "]" plus content_txt_82.
        shadowOf(about.getPackageManager()).addResolveInfoForIntent(send, sender("com.google.android.gm"));
        about.btnTranClicked(null);
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.google.android.gm", mail.getComponent().getPackageName());
        assertArrayEquals(new String[]{"developer@devblog.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("]" + about.getString(R.string.content_txt_82)));
    }
}
