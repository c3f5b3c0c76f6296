/*
 * Robolectric tests of ActivityPos returns, receipt copies, the daily report and the boutique
 * grid, plus the pay-back screen ActivityPosRet. They run against a freshly created test database,
 * with MySQL features such as LOCK TABLES and GROUP_CONCAT. setUp clears the static async-task
 * fields of both activities, then seeds one user, two goods, a till holding 500 and two printed
 * sales (5 and 6). The sale rows go in the table named after the current year. Tests drive the UI
 * through helpers shared from ActivityPosTest, then wait with idle() or await until the background
 * tasks clear their fields. They check dialog messages, jobs captured by a TestPrinter, and the
 * rows and sums left in the database. The ActivityPosRet tests build the return header with
 * PosPayTest.run(POS_RETURN_BILL) and start the screen with User, BillHeader, PayType and ConfKas
 * extras.
 */
package com.zenratra.pos_android;

import static com.zenratra.pos_android.TestDb.await;
import static com.zenratra.pos_android.ActivityPosTest.click;
import static com.zenratra.pos_android.ActivityPosTest.count;
import static com.zenratra.pos_android.ActivityPosTest.dialogMessage;
import static com.zenratra.pos_android.ActivityPosTest.menuItem;
import static com.zenratra.pos_android.ActivityPosTest.row;
import static com.zenratra.pos_android.ActivityPosTest.search;
import static com.zenratra.pos_android.ActivityPosTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.slider.Slider;
import com.zenratra.pos_android.async.AsyncAction;
import com.zenratra.pos_android.data.BillHeader;
import com.zenratra.pos_android.data.BillItem;
import com.zenratra.pos_android.data.PayType;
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
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/** ActivityPos's returns, receipt copies, daily report and boutique grid, and the return screen ActivityPosRet. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPosReturnTest {
    /**
     * Four-digit current year, read once when the class loads; sale rows are stored in a table
     * with this name, so the SQL below quotes it with backticks.
     */
    static final String YR = new SimpleDateFormat("yyyy").format(new Date());
    Connection db;

    @Before
    public void setUp() throws Exception {
        // These static fields outlive an activity and a test. A reference left from an earlier
        // test would make idle() wait forever, or make a new screen act as if a task were still
        // running.
        ActivityPos.mAsyncPos = null;
        ActivityPos.mAsyncCatalog = null;
        ActivityPos.mAsyncDailyReport = null;
        ActivityPos.mAsyncPosPay = null;
        ActivityPos.mAsyncPrro = null;
        ActivityPosRet.mAsyncPay = null;
        db = TestDb.fresh();
        // Main holds the stock left after both sales (1001: 10, 2001: 5). Sale 5 is 2 × 32.50 + 1
        // × 20.00 = 85 and sale 6 is 2 × 20.00 = 40. The Oldq/Newq pairs record stock before and
        // after each line.
        TestDb.exec(db, "INSERT INTO Users (Ind, Nt, Level, Kasx, Typex) VALUES (1, 'Олена', 'K', 1, 'POS')",
                "INSERT INTO Main (Code, Nt, Ss, Price, Ei, Quant, Cat, C2) VALUES ('1001', 'Молоко', 20, 32.50, 0, 10, 1, 0), ('2001', 'Хліб', 12, 20.00, 0, 5, 1, 0)",
                "INSERT INTO Kas (Kas, Sum) VALUES ('Кассовое место N1', 500)",
                // sale 5: 2 × 1001 and 1 × 2001 (85.00); sale 6: 2 × 2001 (40.00)
                "INSERT INTO Cheks (Nc, Sum, User, Isreturn, Printed, Fil, Kasm, Kas, Dat, NcReturn) VALUES"
                        + " (5, 85, 1, 0, 1, 0, 1, 'Кассовое место N1', now(), 0), (6, 40, 1, 0, 1, 0, 1, 'Кассовое место N1', now(), 0)",
                "INSERT INTO `" + YR + "` (Code, Nt, Ss, Nac, Sprice, Price, Ei, Quant, Sh, Cat, Noskid, Nn, Oldq, Newq, Dat, Nc) VALUES"
                        + " ('1001', 'Молоко', 20, 0, 32.50, 32.50, 0, 2, '', 1, 0, 'БН', 12, 10, now(), 5),"
                        + " ('2001', 'Хліб', 12, 0, 20.00, 20.00, 0, 1, '', 1, 0, 'БН', 6, 5, now(), 5),"
                        + " ('2001', 'Хліб', 12, 0, 20.00, 20.00, 0, 2, '', 1, 0, 'БН', 7, 5, now(), 6)");
    }

    @After
    public void tearDown() throws Exception {
        db.close();
    }

    /**
     * Waits only on ActivityPos's five task fields, each of which is cleared when its task ends;
     * ActivityPosRet's task is awaited separately where it matters.
     */
    static void idle() {
        await(() -> ActivityPos.mAsyncPos == null && ActivityPos.mAsyncCatalog == null && ActivityPos.mAsyncDailyReport == null
                && ActivityPos.mAsyncPosPay == null && ActivityPos.mAsyncPrro == null);
    }

    /**
     * Replaces every Conf_user row with the printer settings the TestPrinter supplies, so the next
     * print job lands in that printer and can be read back with job().
     */
    void printerAt(TestPrinter p) throws Exception {
        TestDb.exec(db, "DELETE FROM Conf_user", p.confRows(1, 0));
    }

    /** Types a number into the input dialog that is showing and presses its right button. */
    static void enter(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.etext)).setText(text);
        click(d, R.id.btn_right);
    }

    /**
     * The blue button asks for the number of the sale being returned against; the check, and the
     * pay-back if it passes, then run in the background until idle() returns.
     */
    static void returnAgainst(ActivityPos a, String number) {
        a.findViewById(R.id.btn_blue).performClick();
        enter(number);
        idle();
    }

    /**
     * Returns the first column of the first row as text, or null when the query yields no rows.
     */
    String one(String sql) throws Exception {
        try (java.sql.ResultSet rs = db.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    public void returnIsCheckedAgainstTheSaleThenPaidBackAndPrinted() throws Exception {
        // Searching a code twice raises that line's quantity rather than adding a line, so the
        // bill holds 2 × 1001 and 2 × 2001.
        ActivityPos a = start(ActivityPosTest.user(false));
        search(a, "1001");
        search(a, "1001");
        search(a, "2001");
        search(a, "2001");

        // No sale 999 exists in Cheks, so the return is refused by number.
        returnAgainst(a, "999");
        assertEquals(a.getString(R.string.bill_S_not_found, "999"), dialogMessage());
        // Sale 5 contains only one 2001, so a bill with two is refused and left as it was.
        returnAgainst(a, "5");
        assertTrue(dialogMessage(), dialogMessage().startsWith(a.getString(R.string.incorrect_item_qty_in_bill_S, "5")));
        assertEquals(2, a.mBillItemList.size());

        // The row opened here is set to quantity 1. The success that follows shows the bill then
        // equals sale 5 (2 × 1001, 1 × 2001).
        row(a.findViewById(R.id.rv_bill_item), 2).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.et_qty)).setText("1");
        click(edit, R.id.btn_add_item);
        try (TestPrinter printer = new TestPrinter()) {
            printerAt(printer);
            returnAgainst(a, "5");
            assertEquals(a.getString(R.string.return_completed_successfully), dialogMessage());
            assertEquals(0, a.mBillItemList.size());
            String receipt = printer.job(0, StandardCharsets.ISO_8859_1);
            // The return receipt lists both codes and the full 85.00 paid back.
            assertTrue(receipt, receipt.contains("1001") && receipt.contains("2001") && receipt.contains("85.00"));
        }
        String ret = one("SELECT Nc FROM Cheks WHERE Isreturn=1 AND NcReturn=5");
        // Return rows are stored with negative quantities in the current-year table: −2 − 1 = −3.
        assertEquals(-3, count(db, "SELECT SUM(Quant) FROM `" + YR + "` WHERE Nc=" + ret));
        // Stock is restored line by line: 10 + 2 = 12 and 5 + 1 = 6, shown with three decimals.
        assertEquals("12.000 6.000", one("SELECT GROUP_CONCAT(Quant ORDER BY Code SEPARATOR ' ') FROM Main"));
        // The till pays out the returned amount: 500 − 85 = 415.
        assertEquals("415.00", one("SELECT Sum FROM Kas WHERE Kas='Кассовое место N1'"));
    }

    @Test
    public void returnOfALastYearSaleTakesItsRowsFromThatYearsTable() throws Exception {
        String last = String.valueOf(Integer.parseInt(YR) - 1);
        // Sale 7 is dated a year back and its row exists only in last year's table, created with
        // the same columns as this year's.
        TestDb.exec(db, "CREATE TABLE `" + last + "` LIKE `" + YR + "`",
                "INSERT INTO Cheks (Nc, Sum, User, Isreturn, Printed, Fil, Kasm, Kas, Dat, NcReturn) VALUES (7, 32.5, 1, 0, 1, 0, 1, 'Кассовое место N1', now() - INTERVAL 1 YEAR, 0)",
                "INSERT INTO `" + last + "` (Code, Nt, Ss, Nac, Sprice, Price, Ei, Quant, Sh, Cat, Noskid, Nn, Oldq, Newq, Dat, Nc) VALUES"
                        + " ('1001', 'Молоко', 20, 0, 32.50, 32.50, 0, 1, '', 1, 0, 'БН', 11, 10, now() - INTERVAL 1 YEAR, 7)");
        ActivityPos a = start(ActivityPosTest.user(false));
        search(a, "1001");
        returnAgainst(a, "7");
        assertEquals(a.getString(R.string.return_completed_successfully), dialogMessage());
        String ret = one("SELECT Nc FROM Cheks WHERE Isreturn=1 AND NcReturn=7");
        // The return rows themselves still go into the current-year table, with −1 for the single
        // item.
        assertEquals(-1, count(db, "SELECT SUM(Quant) FROM `" + YR + "` WHERE Nc=" + ret));
    }

    @Test
    public void returnScreenRunsTheCardActionThenPaysBack() throws Exception {
        // A 10% discount card, whose effect shows in the prices checked at the end.
        TestDb.exec(db, "INSERT INTO Discount_cards (Code, Df, Di, Disc, Tel) VALUES ('CARD7', 'Коваль', 'Іван', 10, '0501234567')");
        User u = ActivityPosTest.user(false);
        ArrayList<BillItem> items = new ArrayList<>();
        items.add(BillItem.create(0, "1001", "Молоко", 0, false, 0, false, null, 32.50, 2, 0, 0, 0, 0, false));
        items.add(BillItem.create(0, "2001", "Хліб", 0, false, 0, false, null, 20.00, 1, 0, 0, 0, 0, false));
        // The returned array carries the BillHeader at index 0 and the PayType at index 2; the
        // header keeps the sale number it returns against.
        Object[] ret = PosPayTest.run(AsyncAction.POS_RETURN_BILL, u, items, "5");
        BillHeader head = (BillHeader) ret[0];
        assertEquals(5, head.ncReturn());
        ContentValues confKas = new ContentValues();
        // and_act_2 set to 1 makes the return screen open ActivityPosRetAction2 for a result
        // before paying anything back.
        confKas.put("and_act_2", "1");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityPosRet.class).putExtra("User", u).putExtra("BillHeader", head)
                .putExtra("PayType", (PayType) ret[2]).putExtra("ConfKas", confKas);
        ActivityPosRet screen = Robolectric.buildActivity(ActivityPosRet.class, i).setup().get();
        await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);

        ShadowActivity.IntentForResult card = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ActivityPosRetAction2.class.getName(), card.intent.getComponent().getClassName());
        ActivityPosRetAction2 act = Robolectric.buildActivity(ActivityPosRetAction2.class, card.intent).setup().get();
        // The card screen's loading task clears this field when done, so its list can be clicked
        // only after this point.
        await(() -> ActivityPosRetAction2.mAsyncPos == null);
        row(act.findViewById(R.id.rv_item), 1).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.btn_right);
        await(act::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());

        try (TestPrinter printer = new TestPrinter()) {
            printerAt(printer);
            // Robolectric does not pass a result from one started activity to another, so the card
            // screen's result is delivered to the return screen by hand.
            shadowOf(screen).receiveResult(card.intent, Activity.RESULT_OK, shadowOf(act).getResultIntent());
            await(screen::isFinishing);
            assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("IsBillPaid", false));
            assertTrue(printer.job(0, StandardCharsets.ISO_8859_1).contains("1001"));
        }
        // 32.50 less the card's 10% is 29.25, stored with −2 for the two returned.
        assertEquals("29.25 -2.000", one("SELECT CONCAT_WS(' ', Price, Quant) FROM `" + YR + "` WHERE Code='1001' AND Nc=" + head.number()));
        // 76.50 was paid out (500 − 76.50 = 423.50). This matches the 10% taken off both lines:
        // 58.50 + 18.00.
        assertEquals("423.50", one("SELECT Sum FROM Kas WHERE Kas='Кассовое место N1'"));
    }

    @Test
    public void returnScreenRecreatedWhileTheCardScreenIsOpenWaitsForIt() throws Exception {
        User u = ActivityPosTest.user(false);
        ArrayList<BillItem> items = new ArrayList<>();
        items.add(BillItem.create(0, "1001", "Молоко", 0, false, 0, false, null, 32.50, 2, 0, 0, 0, 0, false));
        Object[] ret = PosPayTest.run(AsyncAction.POS_RETURN_BILL, u, items, "5");
        ContentValues confKas = new ContentValues();
        confKas.put("and_act_2", "1");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityPosRet.class).putExtra("User", u).putExtra("BillHeader", (BillHeader) ret[0])
                .putExtra("PayType", (PayType) ret[2]).putExtra("ConfKas", confKas);
        ActivityController<ActivityPosRet> c = Robolectric.buildActivity(ActivityPosRet.class, i).setup();
        await(() -> shadowOf(c.get()).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult card = shadowOf(c.get()).getNextStartedActivityForResult();
        // The screen is recreated while the card screen is still pending. The new instance must
        // keep waiting for that result rather than pay back at once, which the unchanged till of
        // 500 confirms.
        c.recreate();
        await(() -> ActivityPosRet.mAsyncPay == null && ActivityPosRet.mAsyncPos == null);
        assertFalse(c.get().isFinishing());
        assertEquals("500.00", one("SELECT Sum FROM Kas WHERE Kas='Кассовое место N1'"));
        shadowOf(c.get()).receiveResult(card.intent, Activity.RESULT_CANCELED, null);
        // A cancelled card action still lets the pay-back go ahead, and the screen then finishes.
        await(c.get()::isFinishing);
        // One line of 2 × 32.50 = 65 was paid out: 500 − 65 = 435.
        assertEquals("435.00", one("SELECT Sum FROM Kas WHERE Kas='Кассовое место N1'"));
    }

    @Test
    public void returnPaymentThatEndsWhileTheAppIsAwayClosesTheScreenOnReturn() throws Exception {
        User u = ActivityPosTest.user(false);
        ArrayList<BillItem> items = new ArrayList<>();
        items.add(BillItem.create(0, "1001", "Молоко", 0, false, 0, false, null, 32.50, 2, 0, 0, 0, 0, false));
        Object[] ret = PosPayTest.run(AsyncAction.POS_RETURN_BILL, u, items, "5");
        // Empty ConfKas: no card action is configured, so the pay-back task starts as soon as the
        // screen is set up.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityPosRet.class).putExtra("User", u).putExtra("BillHeader", (BillHeader) ret[0])
                .putExtra("PayType", (PayType) ret[2]).putExtra("ConfKas", new ContentValues());
        try (Connection lock = DriverManager.getConnection(TestDb.URL, TestDb.USER, TestDb.PASS)) {
            // The lock is held on a second connection, so the pay-back task blocks on the Kas
            // table until the unlock below.
            TestDb.exec(lock, "LOCK TABLES Kas WRITE"); // the pay-back waits for the till
            ActivityController<ActivityPosRet> c = Robolectric.buildActivity(ActivityPosRet.class, i).setup();
            await(() -> ActivityPosRet.mAsyncPay != null);
            // The task object itself is kept, so its status can still be polled after the static
            // field no longer refers to it.
            AsyncTask<?, ?, ?> pay = ActivityPosRet.mAsyncPay;
            c.pause().stop().saveInstanceState(new Bundle()); // the app goes to the background
            TestDb.exec(lock, "UNLOCK TABLES");
            // The task finishes while the activity is stopped, so its result cannot be applied to
            // a visible screen until the activity resumes.
            await(() -> pay.getStatus() == AsyncTask.Status.FINISHED);
            c.restart().resume(); // and comes back
            // On resume the screen must pick up the finished pay-back and close with IsBillPaid
            // set.
            assertTrue("the paid-back return closes the return screen", c.get().isFinishing());
            assertTrue(shadowOf(c.get()).getResultIntent().getBooleanExtra("IsBillPaid", false));
        }
        assertEquals("435.00", one("SELECT Sum FROM Kas WHERE Kas='Кассовое место N1'"));
    }

    static TextView preview() {
        // Text view of the receipt preview in whichever dialog is showing last.
        return ShadowDialog.getLatestDialog().findViewById(R.id.tv_check_preview);
    }

    @Test
    public void copyMenuPrintsTheSavedOrRebuiltReceiptAndHandsFiscalToPrro() throws Exception {
        // Only sale 5 has saved receipt text; sale 6 has none and must be rebuilt from its rows.
        TestDb.exec(db, "INSERT INTO Cheks_print (Nc, Txt, Dt) VALUES (5, '[L]SAVED COPY 5\n', now())");
        ActivityPos a = start(ActivityPosTest.user(false));

        a.findViewById(R.id.ib_show_menu_ext).performClick();
        menuItem(R.id.action_copy_bill);
        enter("5");
        // In the dialog after the number entry, the right button hands the reprint to the PRRO
        // task. The assertion reads that task's private mAction before idle() lets it finish.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        assertEquals(AsyncAction.PRRO_PREPARE_REPRINT, ReflectionHelpers.getField(ActivityPos.mAsyncPrro, "mAction"));
        idle();

        for (String nc : new String[]{"5", "6"}) {
            a.findViewById(R.id.ib_show_menu_ext).performClick();
            menuItem(R.id.action_copy_bill);
            enter(nc);
            // The left button instead takes the local copy path, with a preview and a printer.
            click(ShadowDialog.getLatestDialog(), R.id.btn_left);
            idle();
            try (TestPrinter printer = new TestPrinter()) {
                printerAt(printer);
                String shown = preview().getText().toString();
                click(ShadowDialog.getLatestDialog(), R.id.btn_fiscal_print);
                idle();
                String printed = printer.job(0, StandardCharsets.ISO_8859_1);
                if (nc.equals("5")) {
                    assertTrue(shown, shown.contains("SAVED COPY 5"));
                    assertTrue(printed, printed.contains("SAVED COPY 5"));
                } else {
                    // Sale 6 is rebuilt from its single row: code 2001, 2 × 20.00 = 40.00.
                    assertTrue(shown, shown.contains("2001") && shown.contains("40.00"));
                    assertTrue(printed, printed.contains("2001"));
                }
            }
        }
        // Printing the rebuilt copy stores its text once in Cheks_print for sale 6.
        assertEquals(1, count(db, "SELECT COUNT(*) FROM Cheks_print WHERE Nc=6"));
    }

    @Test
    public void dailyReportIsPreviewedSharedPrintedAndBlockedByIsdeyrep() throws Exception {
        // Adds return 7 of 20 against sale 6, and a dayrep template whose placeholders the report
        // fills in.
        TestDb.exec(db, "INSERT INTO Cheks (Nc, Sum, User, Isreturn, Printed, Fil, Kasm, Kas, Dat, NcReturn) VALUES (7, 20, 1, 1, 1, 0, 1, 'Кассовое место N1', now(), 6)",
                "INSERT INTO Cheks_templ (Tc, Txt) VALUES ('dayrep', '[C]%repname%\n[L]SALES %sumprod%\n[L]RET %sumret%\n[L]NET %sumclear%\n[L]CHECKS %clients%\n[L]KAS%kasses%\n')");
        ActivityPos a = start(ActivityPosTest.user(false));
        a.findViewById(R.id.ib_show_menu_ext).performClick();
        menuItem(R.id.action_daily_report);
        idle();
        Dialog report = ShadowDialog.getLatestDialog();
        String shown = preview().getText().toString();
        // Sales are 85 + 40 = 125 and returns 20, so net is 105. The checks count 3 covers the two
        // sales and the return. The single till line ends in ": 105.00".
        assertTrue(shown, shown.contains("SALES 125.00") && shown.contains("RET 20.00") && shown.contains("NET 105.00") && shown.contains("CHECKS 3") && shown.contains(": 105.00"));

        click(report, R.id.btn_fiscal_share);
        // Sharing starts a chooser wrapping an intent whose EXTRA_TEXT is the report text.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("SALES 125.00"));
        try (TestPrinter printer = new TestPrinter()) {
            printerAt(printer);
            click(report, R.id.btn_fiscal_print);
            idle();
            String printed = printer.job(0, StandardCharsets.ISO_8859_1);
            assertTrue(printed, printed.contains("SALES 125.00") && printed.contains("CHECKS 3"));
        }

        // Conf_kas isdeyrep=1 for till place 1 makes the next report request show a refusal
        // instead of a preview.
        TestDb.exec(db, "INSERT INTO Conf_kas (Kasm, Nt, Val) VALUES (1, 'isdeyrep', '1')");
        a.findViewById(R.id.ib_show_menu_ext).performClick();
        menuItem(R.id.action_daily_report);
        idle();
        assertEquals(a.getString(R.string.daily_report_disabled_by_admin), dialogMessage());
    }

    @Test
    public void boutiqueGridAddsItemsAndOneCardAndSavesGridSize() throws Exception {
        TestDb.exec(db, "INSERT INTO Conf (Nt, Val) VALUES ('Disc', 'DC')",
                "INSERT INTO Cat1 (Uin, Cat1, Level, Puin, Pict) VALUES (1, 'Одяг', 0, 0, ''), (2, 'Сукні', 1, 1, '')",
                "INSERT INTO Main (Code, Nt, Price, Ei, Cat, C2, Dopinf) VALUES ('3001', 'Сукня синя', 900, 0, 2, 0, 0), ('3002', 'Сукня червона', 950, 0, 2, 0, 0), ('DC05', 'Картка 5%', 5, 0, 2, 0, 2)");
        // A user of type BOUTIQUE, under which the screen shows category and item grids.
        User u = User.create(1, "Олена", "K", "1234", 1, "BOUTIQUE", Print2Type.NONE, false, 0, new ArrayList<>(), 0, "", "", "");
        // Robolectric installs no manifest providers; the device creates PicassoProvider at start, which gives Picasso.get() its context
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.zenratra.pos_android.com.squareup.picasso");
        ActivityPos a = start(u);
        idle();
        RecyclerView cats = a.findViewById(R.id.rv_category);
        // Only the top-level category is listed at first; clicking it adds its child category
        // below.
        assertEquals(1, cats.getAdapter().getItemCount());
        row(cats, 0).performClick();
        assertEquals(2, cats.getAdapter().getItemCount());
        row(cats, 1).performClick();
        idle();

        RecyclerView goods = a.findViewById(R.id.rv_item);
        // The chosen category lists four grid entries for its three goods, including card DC05.
        assertEquals(4, goods.getAdapter().getItemCount());
        row(goods, 2).performClick();
        row(goods, 3).performClick();
        row(goods, 1).performClick();
        row(goods, 1).performClick();
        // After the two clicks on position 1, the latest dialog is the card message and the bill
        // holds a single card line.
        assertEquals(a.getString(R.string.discount_card_has_been_added_to_bill), dialogMessage());
        assertEquals(3, a.mBillItemList.size());
        assertEquals("3001 3002 DC05", a.mBillItemList.get(0).code() + " " + a.mBillItemList.get(1).code() + " " + a.mBillItemList.get(2).code());
        // The card line has quantity 0 and adds nothing to the sum: 900 + 950 = 1850.00.
        assertEquals(0.0, a.mBillItemList.get(2).qty(), 0.0);
        assertEquals("1850.00", a.mTvItemSum.getText().toString());

        a.findViewById(R.id.ib_boutique_view_settings).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        ((Slider) settings.findViewById(R.id.slider_boutique_category_scale)).setValue(3);
        ((Slider) settings.findViewById(R.id.slider_boutique_item_scale)).setValue(0);
        // Slider values map to span counts: category scale 3 gives 5 columns, and item scale 0
        // gives 2. The grids change as the sliders move, before Save is pressed.
        assertEquals(5, ((GridLayoutManager) cats.getLayoutManager()).getSpanCount());
        assertEquals(2, ((GridLayoutManager) goods.getLayoutManager()).getSpanCount());
        click(settings, R.id.btn_boutique_view_save);
        // Saving runs in the background, so the check polls Conf_user until both settings for user
        // 1 appear. A checked SQL exception is wrapped because the lambda cannot throw it.
        await(() -> {
            try {
                return "andr_boutique_cat_scale=3 andr_boutique_item_scale=0".equals(
                        one("SELECT GROUP_CONCAT(CONCAT(Nt, '=', Val) ORDER BY Nt SEPARATOR ' ') FROM Conf_user WHERE User=1"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}
