/*
 * Runs ActivityPos and its checkout screens under Robolectric against a database prepared by
 * TestDb, seeding three catalog items before each test. Tests check bill lines, totals, parked
 * bills, e-tax tags, discounts and the rows the screens write. Helpers start the activity for a
 * built User, type into the search box and wait until both static task fields, mAsyncPos and
 * mAsyncCatalog, are null. Other helpers lay out a RecyclerView so a row can be clicked and reach
 * popup-menu items and dialog texts. Several tests lock a table from a second connection to keep a
 * background task running while the activity is paused or destroyed, then unlock or drop the table
 * to let the task end.
 */
package com.zenratra.pos_android;

import static com.zenratra.pos_android.TestDb.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.budiyev.android.codescanner.CodeScanner;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import com.zenratra.pos_android.data.BillItem;
import com.zenratra.pos_android.data.Print2Type;
import com.zenratra.pos_android.data.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/** The cashier's sale screen against the schema's database: catalog search, bill lines, parked bills, checkout. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPosTest {
    /**
     * Opened fresh in setUp and closed in tearDown. Tests use it to seed extra rows and to count
     * what the app wrote.
     */
    Connection db;

    @Before
    public void setUp() throws Exception {
        // The static task fields outlive an activity, so they are cleared before each test or
        // waitTasks could see a stale task.
        ActivityPos.mAsyncPos = null;
        ActivityPos.mAsyncCatalog = null;
        db = TestDb.fresh();
        TestDb.exec(db, "INSERT INTO Main (Code, Nt, Price, Ei, Cat, C2) VALUES "
                + "('1001','Молоко 2,5%',32.50,0,1,1),('1002','Молоко козяче',55.00,0,1,1),('2001','Хліб житній',20.00,0,2,1)");
    }

    @After
    public void tearDown() throws Exception {
        db.close();
    }

    /**
     * Only the etax flag varies between tests. The e-tax test passes true, the others false.
     */
    static User user(boolean etax) {
        return User.create(1, "Олена", "K", "1234", 1, "POS", Print2Type.NONE, etax, 0, new ArrayList<>(), 0, "", "", "");
    }

    static ActivityPos start(User u) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityPos.class).putExtra("User", u);
        return Robolectric.buildActivity(ActivityPos.class, i).setup().get();
    }

    /**
     * Returns only when both static task fields are null, so no search or bill task is still
     * running.
     */
    static void waitTasks() {
        await(() -> ActivityPos.mAsyncPos == null && ActivityPos.mAsyncCatalog == null);
    }

    /**
     * Fires the keyboard's search action the way the search key does, then blocks until the tasks
     * it started are done.
     */
    static void search(ActivityPos a, String text) {
        EditText e = a.findViewById(R.id.edit_search);
        e.setText(text);
        e.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitTasks();
    }

    /**
     * The list is measured and laid out at 1080×1920 first. Rows that were never laid out have no
     * view holder, so findViewHolderForAdapterPosition would return null.
     */
    static View row(RecyclerView rv, int position) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, h);
        return h.itemView;
    }

    /**
     * Idling the main looper runs what the click posted, such as dismissing this dialog or showing
     * the next one.
     */
    static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when no snackbar view is present.
     */
    static String snackbar(ActivityPos a) {
        TextView t = a.findViewById(com.google.android.material.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    @Test
    public void searchAddsOneHitPicksFromSeveralAndReportsNone() {
        ActivityPos a = start(user(false));

        // The same code searched twice merges into one line of qty 2, so the sum is 2 × 32.50 =
        // 65.00.
        search(a, "1001");
        search(a, "1001");
        assertEquals(1, a.mBillItemList.size());
        assertEquals(2.0, a.mBillItemList.get(0).qty(), 0.0001);
        assertEquals("65.00", a.mTvItemSum.getText().toString());

        search(a, "молоко");
        assertEquals(View.VISIBLE, a.findViewById(R.id.vg_found_list).getVisibility());
        // The search matches both milk items. Position 2 adds 1002, the second hit, and closes the
        // found list.
        row(a.findViewById(R.id.rv_found_list), 2).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.vg_found_list).getVisibility());
        assertEquals(2, a.mBillItemList.size());
        assertEquals("1002", a.mBillItemList.get(1).code());

        // An unmatched code leaves the bill unchanged and shows the nothing-found snackbar with
        // the searched text.
        search(a, "9999999");
        assertEquals(2, a.mBillItemList.size());
        assertEquals(a.getString(R.string.nothing_found_to_request_S, "9999999"), snackbar(a));
    }

    /**
     * Reads the first column of the first row, so the query must return at least one row.
     */
    static int count(Connection db, String sql) throws Exception {
        try (ResultSet rs = db.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    public void scanOnTsdScreenSearchesTheCodeAndWeightLabelGivesQty() throws Exception {
        // Conf Ves is set to 22, the digits the scanned label below starts with. The label also
        // carries code 00123, and the test expects qty 1.25, so the sum is 1.25 × 300.00 = 375.00.
        TestDb.exec(db, "INSERT INTO Conf (Nt, Val) VALUES ('Ves', '22')",
                "INSERT INTO Main (Code, Nt, Price, Ei, Cat) VALUES ('00123', 'Сир ваговий', 300.00, 1, 2)");
        ActivityPos a = start(user(false));
        a.findViewById(R.id.btn_scan_code).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(TsdActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(AC.CARD_SCANNED_ADDQUANT, scan.requestCode);

        // The scanner fragment needs camera permission. The beep sound needs media info
        // registered, or ShadowMediaPlayer cannot prepare it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + a.getPackageName() + "/" + R.raw.beep_good),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        ActivityController<TsdActivity> tsdController = Robolectric.buildActivity(TsdActivity.class, scan.intent).setup();
        TsdActivity tsd = tsdController.get();
        Fragment f = tsd.getSupportFragmentManager().findFragmentById(R.id.container);
        // mCodeScanner is a private field of the fragment, so it is read by reflection and handed
        // a decoded result directly instead of a camera frame.
        CodeScanner scanner = ReflectionHelpers.getField(f, "mCodeScanner");
        assertTrue(scanner.decode(new Result("2200123012507", null, null, BarcodeFormat.EAN_13)));
        assertTrue(tsd.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tsd).getResultCode());
        // After pausing, two seconds of delayed work are run so the check shows the preview does
        // not come back on.
        tsdController.pause();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertFalse("camera stays released", ReflectionHelpers.<Boolean>getField(scanner, "previewActive"));

        // The TSD screen's result is delivered back to ActivityPos, which searches the code and
        // fills in the quantity.
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(tsd).getResultIntent());
        waitTasks();
        assertEquals(1, a.mBillItemList.size());
        assertEquals("00123", a.mBillItemList.get(0).code());
        assertEquals(1.25, a.mBillItemList.get(0).qty(), 0.0001);
        assertEquals("375.00", a.mTvItemSum.getText().toString());
    }

    @Test
    public void lineQuantityIsEditedAndLineDeleted() {
        ActivityPos a = start(user(false));
        search(a, "1001");
        search(a, "2001");
        RecyclerView rv = a.findViewById(R.id.rv_bill_item);

        // Adapter position 1 holds the first bill line here, so the edit lands on 1001: 3 × 32.50
        // + 20.00 = 117.50.
        row(rv, 1).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.et_qty)).setText("3");
        click(edit, R.id.btn_add_item);
        assertEquals(3.0, a.mBillItemList.get(0).qty(), 0.0001);
        assertEquals("117.50", a.mTvItemSum.getText().toString());

        // Position 2 is the bread line. btn_del opens a confirmation and its btn_right confirms,
        // leaving only 1001 at 97.50.
        row(rv, 2).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btn_del);
        click(ShadowDialog.getLatestDialog(), R.id.btn_right);
        assertEquals(1, a.mBillItemList.size());
        assertEquals("1001", a.mBillItemList.get(0).code());
        assertEquals("97.50", a.mTvItemSum.getText().toString());
    }

    @Test
    public void etaxLineTakesTagAfterDuplicateWarning() throws Exception {
        // Main_etax marks 2001 as an e-tax item, and the history already holds tag AAAB123456,
        // which the tag typed below repeats.
        TestDb.exec(db, "INSERT INTO Main_etax (Code, Isetax) VALUES ('2001', 1)",
                "INSERT INTO Main_etax_hist (Code, Etax, Ndoc, Kasm, Dat) VALUES ('2001', 'AAAB123456', 7, 1, now())");
        ActivityPos a = start(user(true));
        search(a, "2001");
        BillItem line = a.mBillItemList.get(0);
        assertTrue(line.isEtax());

        Dialog tagDialog = ShadowDialog.getLatestDialog();
        ((EditText) tagDialog.findViewById(R.id.etext)).setText(" AAAB123456 ");
        click(tagDialog, R.id.btn_right);
        // The duplicate check runs in the background, so the test waits until a new dialog has
        // replaced the tag dialog.
        await(() -> ShadowDialog.getLatestDialog() != tagDialog);
        Dialog warning = ShadowDialog.getLatestDialog();
        String message = ((TextView) warning.findViewById(R.id.tv_message)).getText().toString();
        assertTrue(message, message.contains(a.getString(R.string.etax_duplicate_history_warning)));
        // Until the warning is confirmed, the line carries no tag.
        assertTrue(line.tags().isEmpty());

        click(warning, R.id.btn_right);
        assertEquals("AAAB123456", line.tags().get(0));
        assertTrue(!tagDialog.isShowing());
    }

    @Test
    public void billsAreParkedListedOpenedAndDeleted() throws Exception {
        ActivityPos a = start(user(false));
        // Three bills, the second holding 2001 twice. Each yellow press parks the bill and empties
        // the screen.
        String[][] bills = {{"1001"}, {"2001", "2001"}, {"1002"}};
        for (String[] bill : bills) {
            for (String code : bill) search(a, code);
            a.findViewById(R.id.btn_yellow).performClick();
            waitTasks();
            assertEquals(0, a.mBillItemList.size());
        }
        assertEquals(3, count(db, "SELECT COUNT(DISTINCT Noc) FROM Otlcheks WHERE Kasm=1"));

        // A fourth bill is refused with the maximum-reached message and its line stays. Orange
        // followed by btn_right then clears it before the parked list is opened.
        search(a, "1001");
        a.findViewById(R.id.btn_yellow).performClick();
        waitTasks();
        assertEquals(a.getString(R.string.count_of_pending_bill_reached_max), dialogMessage());
        assertEquals(1, a.mBillItemList.size());
        a.findViewById(R.id.btn_orange).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btn_right);

        a.findViewById(R.id.ib_show_menu_ext).performClick();
        menuItem(R.id.action_show_pending_bills);
        waitTasks();
        RecyclerView rv = a.findViewById(R.id.rv_bill_header);
        assertEquals(View.VISIBLE, a.findViewById(R.id.vg_bill_list).getVisibility());
        assertEquals(3, rv.getAdapter().getItemCount());

        // The swipe callback is reached through the ItemTouchHelper attached as an item
        // decoration, whose mCallback field is read by reflection.
        ItemTouchHelper.Callback swipe = null;
        for (int i = 0; i < rv.getItemDecorationCount(); i++) {
            if (rv.getItemDecorationAt(i) instanceof ItemTouchHelper) swipe = ReflectionHelpers.getField(rv.getItemDecorationAt(i), "mCallback");
        }
        // The parked bills are looked up by number 1 and 2, as the Otlcheks checks by Noc below
        // expect. position maps a number to its row in the list.
        int first = position(a, 1);
        // Called only to lay the list out, so the swiped row has a view holder.
        row(rv, first);
        swipe.onSwiped(rv.findViewHolderForAdapterPosition(first), ItemTouchHelper.LEFT);
        click(ShadowDialog.getLatestDialog(), R.id.btn_right);
        waitTasks();
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(0, count(db, "SELECT COUNT(*) FROM Otlcheks WHERE Noc=1"));

        // Opening bill 2 moves its merged line, 2001 at qty 2, back into the bill and deletes its
        // Otlcheks rows.
        row(rv, position(a, 2)).performClick();
        waitTasks();
        assertEquals(View.GONE, a.findViewById(R.id.vg_bill_list).getVisibility());
        assertEquals(1, a.mBillItemList.size());
        assertEquals("2001", a.mBillItemList.get(0).code());
        assertEquals(2.0, a.mBillItemList.get(0).qty(), 0.0001);
        assertEquals(0, count(db, "SELECT COUNT(*) FROM Otlcheks WHERE Noc=2"));
    }

    /** Picks an item of the popup menu that is showing (the last window added). */
    static void menuItem(int id) {
        // A popup menu is not in the activity's view tree, so the last view added to
        // WindowManagerGlobal is searched for its ListView. Each adapter entry is a MenuItem
        // matched by id.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView list = listIn(windows.get(windows.size() - 1));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id) list.performItemClick(null, i, id);
        }
    }

    /**
     * Depth-first search. Returns the first ListView found, or null when there is none.
     */
    static ListView listIn(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = listIn(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /**
     * Throws so that a missing bill number fails the test with that number in the message.
     */
    static int position(ActivityPos a, long number) {
        for (int i = 0; i < a.mPendBillHeaderList.size(); i++) if (a.mPendBillHeaderList.get(i).number() == number) return i;
        throw new AssertionError("no parked bill " + number);
    }

    /**
     * android.R.id.message is the message view of the platform alert dialog layout.
     */
    static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void resetClearsTheBillAfterConfirmation() {
        ActivityPos a = start(user(false));
        search(a, "1001");
        a.findViewById(R.id.btn_orange).performClick();
        // btn_left cancels the reset and keeps the line. btn_right confirms it and empties the
        // bill.
        click(ShadowDialog.getLatestDialog(), R.id.btn_left);
        assertEquals(1, a.mBillItemList.size());
        a.findViewById(R.id.btn_orange).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btn_right);
        assertEquals(0, a.mBillItemList.size());
        assertEquals("0.00", a.mTvItemSum.getText().toString());
    }

    @Test
    public void checkoutRunsHandDiscountAndCardScreensThenPayment() throws Exception {
        // handdiscount and and_act_1 for register 1 add the hand-discount and card screens to
        // checkout. CARD7 gives the card screen a row to pick.
        TestDb.exec(db, "INSERT INTO Conf_kas (Kasm, Nt, Val) VALUES (1, 'handdiscount', '1'), (1, 'and_act_1', '1')",
                "INSERT INTO Discount_cards (Code, Df, Di, Disc, Tel) VALUES ('CARD7', 'Коваль', 'Іван', 10, '0501234567')");
        ActivityPos a = start(user(false));
        search(a, "1001");
        search(a, "1001");
        search(a, "2001");
        // Green starts checkout. Andr_int gets one row per bill line (1001 merged, plus 2001), and
        // Cheks gets Sum 2 × 32.50 + 20.00 = 85.
        a.findViewById(R.id.btn_green).performClick();
        waitTasks();
        long nc = a.mBillHeader.number();
        assertEquals(2, count(db, "SELECT COUNT(*) FROM Andr_int WHERE Nc=" + nc));
        assertEquals(85, count(db, "SELECT Sum FROM Cheks WHERE Nc=" + nc));

        ShadowActivity.IntentForResult hand = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ActivityPosHandDiscount.class.getName(), hand.intent.getComponent().getClassName());
        ActivityPosHandDiscount hd = Robolectric.buildActivity(ActivityPosHandDiscount.class, hand.intent).setup().get();
        // The hand-discount screen loads its lines in a static task, and rows exist only after it
        // clears.
        await(() -> ReflectionHelpers.getStaticField(ActivityPosHandDiscount.class, "mAsyncPos") == null);
        row(hd.findViewById(R.id.rv_items), 1).performClick();
        Dialog rowDialog = ShadowDialog.getLatestDialog();
        ((EditText) rowDialog.findViewById(R.id.edit_final_price)).setText("15.00");
        click(rowDialog, R.id.btn_apply);
        ((EditText) hd.findViewById(R.id.edit_check_discount_sum)).setText("5.00");
        hd.findViewById(R.id.btn_apply).performClick();
        await(hd::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(hd).getResultCode());
        assertEquals(75, count(db, "SELECT Sum FROM Cheks WHERE Nc=" + nc));
        assertEquals(5, count(db, "SELECT Chds FROM Cheks WHERE Nc=" + nc));

        // Each screen's OK result starts the next one: hand discount, then the card screen, then
        // payment.
        shadowOf(a).receiveResult(hand.intent, Activity.RESULT_OK, shadowOf(hd).getResultIntent());
        ShadowActivity.IntentForResult card = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ActivityPosAction1.class.getName(), card.intent.getComponent().getClassName());
        ActivityPosAction1 act = Robolectric.buildActivity(ActivityPosAction1.class, card.intent).setup().get();
        await(() -> ActivityPosAction1.mAsyncPos == null);
        // Picking the CARD7 row and confirming writes a Cheks_cli row that links the card to this
        // check number.
        row(act.findViewById(R.id.rv_item), 1).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btn_right);
        await(act::isFinishing);
        assertEquals(1, count(db, "SELECT COUNT(*) FROM Cheks_cli WHERE Card='CARD7' AND Cnc=" + nc));

        shadowOf(a).receiveResult(card.intent, Activity.RESULT_OK, null);
        Intent pay = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityPosPay.class.getName(), pay.getComponent().getClassName());
        // The payment screen gets the same bill number and a flag that a manual discount was
        // applied. A paid result then clears the bill.
        assertEquals(nc, ((com.zenratra.pos_android.data.BillHeader) pay.getParcelableExtra("BillHeader")).number());
        assertTrue(pay.getBooleanExtra("ManualDiscountApplied", false));
        shadowOf(a).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra("IsBillPaid", true));
        assertEquals(0, a.mBillItemList.size());
    }

    @Test
    public void cardListShowsACardWithoutPhoneAndKeepsAllCardsAfterRecreate() throws Exception {
        // CARD8 has no phone and its row shows "-". With two cards the list reports three items,
        // so one item is not a card.
        TestDb.exec(db, "INSERT INTO Discount_cards (Code, Df, Di, Disc, Tel) VALUES ('CARD7', 'Коваль', 'Іван', 10, '0501234567'), ('CARD8', 'Бондар', 'Ольга', 5, NULL)");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityPosAction1.class).putExtra("User", user(false));
        ActivityController<ActivityPosAction1> c = Robolectric.buildActivity(ActivityPosAction1.class, i).setup();
        await(() -> ActivityPosAction1.mAsyncPos == null);
        assertEquals("-", ((TextView) row(c.get().findViewById(R.id.rv_item), 2).findViewById(R.id.tv_tel)).getText().toString());
        ((EditText) c.get().findViewById(R.id.edit_search)).setText("CARD7");
        c.recreate();
        RecyclerView rv = c.get().findViewById(R.id.rv_item);
        assertEquals(2, rv.getAdapter().getItemCount());
        ((EditText) c.get().findViewById(R.id.edit_search)).setText("");
        assertEquals(3, rv.getAdapter().getItemCount());
    }

    @Test
    public void searchFinishedWhileTheScreenWasAwayLandsInTheBillOnReturn() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityPos.class).putExtra("User", user(false));
        ActivityController<ActivityPos> c = Robolectric.buildActivity(ActivityPos.class, i).setup();
        ActivityPos a = c.get();
        waitTasks();
        // A second connection holds a write lock on Main, so the search query waits until UNLOCK,
        // after the activity has been stopped and its state saved.
        try (Connection lock = java.sql.DriverManager.getConnection(TestDb.URL, TestDb.USER, TestDb.PASS)) {
            TestDb.exec(lock, "LOCK TABLES Main WRITE");
            EditText e = a.findViewById(R.id.edit_search);
            e.setText("1001");
            e.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            c.pause().stop().saveInstanceState(new android.os.Bundle()); // the app goes to the background
            TestDb.exec(lock, "UNLOCK TABLES");
        }
        // The task field may already be null or just FINISHED. Either means the result was posted
        // while the screen was stopped.
        await(() -> ActivityPos.mAsyncCatalog == null || ActivityPos.mAsyncCatalog.getStatus() == android.os.AsyncTask.Status.FINISHED);
        c.restart().resume(); // and comes back to the same screen
        assertEquals(1, a.mBillItemList.size());
        // A later search still works and adds a second line next to the one delivered on return.
        search(a, "2001");
        assertEquals(2, a.mBillItemList.size());
    }

    @Test
    public void cardListLoadedWhileTheScreenWasAwayShowsOnReturn() throws Exception {
        TestDb.exec(db, "INSERT INTO Discount_cards (Code, Df, Di, Disc, Tel) VALUES ('CARD7', 'Коваль', 'Іван', 10, '0501234567')");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityPosAction2.class).putExtra("User", user(false));
        // The same pattern for the card list of ActivityPosAction2: the lock holds its load until
        // the screen is in the background.
        try (Connection lock = java.sql.DriverManager.getConnection(TestDb.URL, TestDb.USER, TestDb.PASS)) {
            TestDb.exec(lock, "LOCK TABLES Discount_cards WRITE");
            ActivityController<ActivityPosAction2> c = Robolectric.buildActivity(ActivityPosAction2.class, i).setup();
            c.pause().stop().saveInstanceState(new android.os.Bundle()); // the app goes to the background
            TestDb.exec(lock, "UNLOCK TABLES");
            await(() -> ActivityPosAction2.mAsyncPos == null || ActivityPosAction2.mAsyncPos.getStatus() == android.os.AsyncTask.Status.FINISHED);
            c.restart().resume(); // and comes back to the same screen
            // The card list loaded in the background is shown once the screen resumes.
            assertEquals(2, ((RecyclerView) c.get().findViewById(R.id.rv_item)).getAdapter().getItemCount());
        }
    }

    @Test
    public void cardListLoadFailingAfterBackShowsNothingOnTheClosedScreen() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityPosAction2.class).putExtra("User", user(false));
        try (Connection lock = java.sql.DriverManager.getConnection(TestDb.URL, TestDb.USER, TestDb.PASS)) {
            TestDb.exec(lock, "LOCK TABLES Discount_cards WRITE");
            ActivityController<ActivityPosAction2> c = Robolectric.buildActivity(ActivityPosAction2.class, i).setup();
            // The running load is kept here before the screen closes, so its status can still be
            // checked after the activity is destroyed.
            android.os.AsyncTask<?, ?, ?> load = ActivityPosAction2.mAsyncPos;
            c.get().onBackPressed();
            c.pause().stop().destroy();
            // Dropping the table from the locking connection makes the waiting load fail. The test
            // expects no error dialog, because the screen is already gone.
            TestDb.exec(lock, "DROP TABLE Discount_cards"); // the load then fails
            await(() -> load.getStatus() == android.os.AsyncTask.Status.FINISHED);
            assertEquals(null, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void handDiscountRowTakesATypedPrice() throws Exception {
        // One line of 1001, qty 2 at 32.50, in bill 77, matching the BillHeader passed to the
        // screen.
        TestDb.exec(db, "INSERT INTO Andr_int (Code, Nt, Sprice, Price, Ei, Quant, Nc) VALUES ('1001', 'Молоко', 32.50, 32.50, 0, 2, 77)");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityPosHandDiscount.class).putExtra("User", user(false))
                .putExtra("BillHeader", com.zenratra.pos_android.data.BillHeader.create(77, 0, "", 65, 2, 65));
        ActivityPosHandDiscount hd = Robolectric.buildActivity(ActivityPosHandDiscount.class, i).setup().get();
        await(() -> ReflectionHelpers.getStaticField(ActivityPosHandDiscount.class, "mAsyncPos") == null);
        row(hd.findViewById(R.id.rv_items), 0).performClick();
        Dialog rowDialog = ShadowDialog.getLatestDialog();
        EditText price = rowDialog.findViewById(R.id.edit_final_price);
        price.setText("");
        // Keys are inserted at the cursor one at a time, as typing does. getSelectionStart can be
        // -1 without a cursor, hence Math.max.
        for (String key : new String[]{"2", "5"}) price.getText().insert(Math.max(0, price.getSelectionStart()), key);
        click(rowDialog, R.id.btn_apply);
        // (32.50 − 25) × 2 = 15.00 of discount.
        assertEquals("15.00", ((TextView) hd.findViewById(R.id.edit_total_discount)).getText().toString());
    }
}
