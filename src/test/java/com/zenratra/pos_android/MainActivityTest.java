/*
 * Tests the launcher activity against a fresh database holding a POS user and a CAFE user, each
 * with its own card. A card typed into the password field followed by a login click either queues
 * a start of the screen for that user's type or sets an error on the password layout. The demo
 * start path points App's static demo connection settings at the test database and puts them back
 * after every test. The orientation test checks that a menu click changes the orientation App
 * applies to activities created later.
 */
package com.zenratra.pos_android;

import static com.zenratra.pos_android.TestDb.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.zenratra.pos_android.data.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.sql.Connection;

/** The launcher: login by card, routing by the user's type, the choice dialog and the orientation item. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Copied once when the class loads, so demoOnTestDb(false) can put back App's own values after
     * a test has replaced them.
     */
    static final String[] DEMO = {App.DEMO_DB_URL, App.DEMO_DB_USER, App.DEMO_DB_PASS, App.DEMO_DB_DB};
    Connection db;

    /** Points App's demo connection at the test database (true) or back at App's own (false). */
    static void demoOnTestDb(boolean on) {
        App.DEMO_DB_URL = on ? TestDb.URL : DEMO[0];
        App.DEMO_DB_USER = on ? TestDb.USER : DEMO[1];
        App.DEMO_DB_PASS = on ? TestDb.PASS : DEMO[2];
        App.DEMO_DB_DB = on ? TestDb.NAME : DEMO[3];
    }

    @Before
    public void setUp() throws Exception {
        db = TestDb.fresh();
        // Card 1234 belongs to a POS user and 5678 to a CAFE user; the card 0000 used later is
        // neither.
        TestDb.exec(db, "INSERT INTO Users (Nt, Card, Level, Kasx, Typex, Deleted) VALUES "
                + "('Олена', '1234', 'K', 1, 'POS', 0), ('Петро', '5678', 'K', 1, 'CAFE', 0)");
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, so a test that fails part-way still leaves App's demo settings as
        // they were.
        demoOnTestDb(false);
        db.close();
    }

    private MainActivity login(String card) throws InterruptedException {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.edit_pass)).setText(card);
        a.findViewById(R.id.Button_login).performClick();
        TextInputLayout ti = a.findViewById(R.id.ti_edit_pass);
        // Login finishes in the background. peekNextStartedActivity leaves the queued intent in
        // place, so the caller can still take it with getNextStartedActivity.
        await(() -> ti.getError() != null || shadowOf(a).peekNextStartedActivity() != null);
        return a;
    }

    @Test
    public void knownCardOpensTheScreenOfTheUsersType() throws Exception {
        Intent pos = shadowOf(login("1234")).getNextStartedActivity();
        assertEquals("com.zenratra.pos_android.ActivityPos", pos.getComponent().getClassName());
        assertEquals("Олена", ((User) pos.getParcelableExtra("User")).name());
        assertTrue(pos.hasExtra("LayoutWidths"));
        Intent cafe = shadowOf(login("5678")).getNextStartedActivity();
        assertEquals("com.zenratra.pos_android.ActivityCafe", cafe.getComponent().getClassName());
        assertEquals("Петро", ((User) cafe.getParcelableExtra("User")).name());
        // Logging in the CAFE user also sets App.CLIENT_TYPE to that user's type.
        assertEquals("CAFE", App.CLIENT_TYPE);
    }

    @Test
    public void wrongCardShowsTheError() throws Exception {
        MainActivity a = login("0000");
        assertEquals(a.getString(R.string.incorrect_password),
                String.valueOf(((TextInputLayout) a.findViewById(R.id.ti_edit_pass)).getError()));
        // getNextStartedActivity returns null when no start was queued, so the wrong card opened
        // nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void demoAdminChoosesBooking() throws Exception {
        demoOnTestDb(true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The start button must be visible before it is clicked.
        View start = a.findViewById(R.id.Button_start);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog choice = ShadowDialog.getLatestDialog();
        choice.findViewById(R.id.btn_activity_choice_booking).performClick();
        // Choosing booking closes the choice dialog and then starts the booking host.
        assertFalse(choice.isShowing());
        assertEquals("com.zenratra.booking.BookingHostActivity",
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void orientationItemChangesWhatAppApplies() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(a).clickMenuItem(R.id.action_change_orientation);
        ((App) RuntimeEnvironment.getApplication()).onCreate();
        Activity next = Robolectric.buildActivity(Activity.class).create().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, next.getRequestedOrientation());
    }
}
