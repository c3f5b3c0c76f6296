/*
 * Robolectric tests of ActivityInitPrefs, the first-run screen that either logs in through the
 * licence server or switches to the demo database. The login test points every registration URL at
 * a local LicenceServerStandIn, which refuses the credentials. It then checks that the screen
 * shows the refusal, stays open and stores no login. The demo test starts from a different saved
 * connection, presses Demo and checks that the default preferences now hold the test database and
 * the demo client type. Each test puts the static state it changed back in a finally block, so
 * later tests in the same JVM see the normal setup.
 */
package com.zenratra.pos_android;

import static com.zenratra.pos_android.TestDb.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.zenratra.pos_android.registration.LicenceServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.sql.Connection;
import java.util.Arrays;

/** Connection settings: a login goes to the licence server (its stand-in refuses); Demo stores the demo connection. */
@RunWith(RobolectricTestRunner.class)
public class ActivityInitPrefsTest {
    /**
     * Default SharedPreferences of the Robolectric application, the store the assertions read
     * after the screen has acted.
     */
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void loginIsRefusedByTheLicenceServer() throws Exception {
        // App.REGISTRATION_SERVICE_URLS is a static array shared with every other test, so a copy
        // is kept for the finally block to restore.
        String[] urls = App.REGISTRATION_SERVICE_URLS.clone();
        try (LicenceServerStandIn server = new LicenceServerStandIn()) {
            // Every entry gets the local URL, so whichever service URL the screen tries, the
            // request reaches the refusing server.
            Arrays.fill(App.REGISTRATION_SERVICE_URLS, server.url());
            ActivityInitPrefs a = Robolectric.buildActivity(ActivityInitPrefs.class).setup().get();
            ((EditText) a.findViewById(R.id.edit_login_init)).setText("shop@example.com");
            ((EditText) a.findViewById(R.id.edit_pass_init)).setText("secret");
            a.findViewById(R.id.btn_start_init).performClick();
            // The login request completes asynchronously, so this polls until a dialog appears
            // instead of reading it straight after the click.
            await(() -> ShadowDialog.getLatestDialog() != null);
            Dialog d = ShadowDialog.getLatestDialog();
            assertEquals(a.getString(R.string.incorrect_login_or_password),
                    ((TextView) d.findViewById(android.R.id.message)).getText().toString());
            assertFalse(a.isFinishing());
            // A refused login must leave no CLIENT_LOGIN entry behind.
            assertFalse(prefs.contains("CLIENT_LOGIN"));
        } finally {
            // The saved entries are copied back into the same array object rather than replacing
            // the field. Otherwise later tests would keep calling the closed local server.
            System.arraycopy(urls, 0, App.REGISTRATION_SERVICE_URLS, 0, urls.length);
        }
    }

    @Test
    public void demoStoresTheDemoConnection() throws Exception {
        try (Connection db = TestDb.fresh()) {
            // Starts from an unreachable connection and a CAFE client type, so the assertions
            // below prove that Demo overwrote all three keys. commit() writes synchronously, so
            // the values are in place before the activity is created.
            prefs.edit().putString("DB_URL", "jdbc:mysql://127.0.0.1:1/none").putString("DB_DB", "none")
                    .putString("CLIENT_TYPE", "CAFE").commit();
            // Points the demo connection at the test database for this test; the finally block
            // switches it back.
            MainActivityTest.demoOnTestDb(true);
            ActivityInitPrefs a = Robolectric.buildActivity(ActivityInitPrefs.class).setup().get();
            a.findViewById(R.id.btn_demo_init).performClick();
            // Demo finishes the screen once the connection is stored, so finishing marks the point
            // where the preferences can be read.
            await(a::isFinishing);
            assertEquals(TestDb.URL, prefs.getString("DB_URL", null));
            assertEquals(TestDb.NAME, prefs.getString("DB_DB", null));
            assertEquals(App.DEMO_CLIENT_TYPE, prefs.getString("CLIENT_TYPE", null));
            assertTrue(App.isDemoDatabaseConnection());
        } finally {
            MainActivityTest.demoOnTestDb(false);
        }
    }
}
