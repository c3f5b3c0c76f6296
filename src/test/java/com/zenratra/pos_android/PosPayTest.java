/*
 * Drives the POS payment screen end to end on a fresh database. Each test first runs
 * POS_CHECKOUT_BILL and POS_GET_CONF_KAS through AsyncPos, waiting on the listener's callback. It
 * then starts ActivityPosPay with the bill header, bill lines and till settings as extras. The
 * screen's buttons and dialogs are clicked, and the outcome is read back from the result intent
 * and by SQL queries on the bill, till, stock, bonus and debt tables. Some tests add local servers
 * for a printer, a card terminal or the price tag service, or block a table from a second
 * connection to hold a payment midway.
 */
package com.zenratra.pos_android;

import static com.zenratra.pos_android.TestDb.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.zenratra.pos_android.async.AsyncAction;
import com.zenratra.pos_android.async.AsyncListener;
import com.zenratra.pos_android.async.AsyncPos;
import com.zenratra.pos_android.data.BillHeader;
import com.zenratra.pos_android.data.BillItem;
import com.zenratra.pos_android.data.Print2Type;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.pricetags.PricetagsServiceStandIn;
import com.zenratra.pos_android.terminal.PrivatTerminalStandIn;
import com.zenratra.pos_android.util.MyAsyncTaskResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.math.BigDecimal;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** The payment screen: each job from a bill that POS_CHECKOUT_BILL writes, as ActivityPos's checkout does. */
@RunWith(RobolectricTestRunner.class)
public class PosPayTest {
    Connection db;
    User user;
    /**
     * Kept so tearDown can close whichever activity a test opened; it stays null when a test never
     * opens one.
     */
    ActivityController<ActivityPosPay> screen;

    @Before
    public void setUp() throws Exception {
        db = TestDb.fresh();
        // Two goods with stock 50 and 40, and five till rows of which only the first starts at
        // 100. That till's sum after a payment is therefore 100 plus the cash part.
        TestDb.exec(db,
                "INSERT INTO Users (Ind, Nt, Level, Kasx, Typex) VALUES (1, 'Олена', 'K', 1, 'POS')",
                "INSERT INTO Main (Code, Nt, Ss, Price, Ei, Quant) VALUES ('1001', 'Хліб', 10, 25.50, 0, 50), ('1002', 'Молоко', 20, 32.00, 0, 40)",
                "INSERT INTO Kas (Kas, Sum) VALUES ('Кассовое место N1', 100), ('Безналичная касса N1', 0), ('Комбинированная оплата N1', 0), ('Долг, касса N1', 0), ('Бонусы, касса N1', 0)");
        user = user(0, 0);
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null) screen.close();
        db.close();
    }

    /**
     * printQuest and liqpay fill the ninth and eleventh arguments. printQuest 1 makes the cash
     * button show a print preview, and liqpay 1 turns the yellow button into a LiqPay payment, as
     * the tests below use them. The last argument, with its ampersand and hash, is later expected
     * whole in the QR image address.
     */
    static User user(int printQuest, int liqpay) {
        return User.create(1, "Олена", "K", "", 1, "POS", Print2Type.NONE, false, printQuest, new ArrayList<>(), liqpay, "priv", "pub", "Кава & тістечко #1");
    }

    /** Runs POS_CHECKOUT_BILL for 2 × 1001 and 1 × 1002 (83.00) and opens the pay screen with ActivityPos's extras. */
    ActivityPosPay checkoutAndOpen(User u) {
        // 2 × 25.50 = 51.00 plus 1 × 32.00 gives 83.00, the total that the payment tests check.
        return checkoutAndOpen(u, BillItem.create(0, "1001", "Хліб", 0, false, 0, false, null, 25.50, 2, 0, 0, 0, 0, false),
                BillItem.create(0, "1002", "Молоко", 0, false, 0, false, null, 32.00, 1, 0, 0, 0, 0, false));
    }

    ActivityPosPay checkoutAndOpen(User u, BillItem... lines) {
        ArrayList<BillItem> items = new ArrayList<>(java.util.Arrays.asList(lines));
        // The checkout returns the header at index 0 and the lines at index 1, and both go to the
        // screen unchanged.
        Object[] bill = run(AsyncAction.POS_CHECKOUT_BILL, u, items);
        ContentValues confKas = (ContentValues) run(AsyncAction.POS_GET_CONF_KAS, u)[0];
        // These are the same extras ActivityPos's checkout sends, including a fixed action number
        // and two discount flags.
        Intent pay = new Intent(RuntimeEnvironment.getApplication(), ActivityPosPay.class)
                .putExtra("User", u).putExtra("BillHeader", (BillHeader) bill[0])
                .putExtra("BillItemList", (ArrayList<BillItem>) bill[1])
                .putExtra("ConfKas", confKas)
                .putExtra("CurrAddActionNumber", 4).putExtra("HandDiscountHandled", true).putExtra("ManualDiscountApplied", false);
        screen = Robolectric.buildActivity(ActivityPosPay.class, pay).setup();
        ActivityPosPay a = screen.get();
        // Returning only after mBillItemList is set keeps a test from clicking before the screen
        // has its lines.
        await(() -> a.mBillItemList != null);
        return a;
    }

    /** Runs an AsyncPos action as the sale screen does and returns its result. */
    static Object[] run(AsyncAction action, Object... args) {
        AtomicReference<Object[]> res = new AtomicReference<>();
        // Only the result callback matters here: progress calls are ignored and the context is the
        // Robolectric application.
        new AsyncPos(new AsyncListener() {
            public Context getContext() { return RuntimeEnvironment.getApplication(); }
            public void showProgress(AsyncAction a, boolean b) { }
            public void postResult(AsyncAction a, MyAsyncTaskResult r) {
                // An error from the action is thrown as an AssertionError from inside the callback
                // instead of being returned.
                if (r.getError() != null) throw new AssertionError(r.getError());
                res.set((Object[]) r.getResult());
            }
        }, action).execute(args);
        // execute runs the task asynchronously, so the result is polled until the callback has
        // stored it.
        await(() -> res.get() != null);
        return res.get();
    }

    /**
     * Does the same as CafeTestUtil.q, but lets a SQL error propagate as a checked exception.
     */
    String one(String sql) throws Exception {
        try (ResultSet rs = db.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    void assertPaid(ActivityPosPay a) {
        // A finishing screen means it has handed back its result; IsBillPaid must then be true.
        await(a::isFinishing);
        Intent result = shadowOf(a).getResultIntent();
        assertTrue(result.getBooleanExtra("IsBillPaid", false));
    }

    @Test
    public void cashPaymentGivesChangeAndRecordsTheSale() throws Exception {
        ActivityPosPay a = checkoutAndOpen(user);
        long nc = a.mBillHeader.number();
        a.binding.editCash.setText("100");
        // 100 - 83.00 = 17.00, computed as soon as the cash field changes.
        assertEquals("17.00", a.binding.editChange.getText().toString());
        a.binding.btnOrange.performClick();
        assertPaid(a);
        // Nal holds the cash part of the bill, here the whole 83.00.
        assertEquals("83.00", one("SELECT Nal FROM Cheks WHERE Nc=" + nc));
        assertEquals("1", one("SELECT Printed FROM Cheks WHERE Nc=" + nc));
        assertEquals("183.00", one("SELECT Sum FROM Kas WHERE Kas='Кассовое место N1'"));
        // Sale lines go to a table named after the current year, with one row per bill line.
        assertEquals("2", one("SELECT COUNT(*) FROM `" + java.time.Year.now() + "` WHERE Nc=" + nc));
        // 50 - 2 sold = 48.000.
        assertEquals("48.000", one("SELECT Quant FROM Main WHERE Code='1001'"));
        // The bill's row in Andr_int is gone once the bill is paid.
        assertEquals("0", one("SELECT COUNT(*) FROM Andr_int"));
    }

    @Test
    public void paymentThatEndsWhileTheAppIsAwayClosesTheScreenOnReturn() throws Exception {
        ActivityPosPay a = checkoutAndOpen(user);
        try (Connection lock = DriverManager.getConnection(TestDb.URL, TestDb.USER, TestDb.PASS)) {
            // Another connection's write lock on Kas holds the payment task inside its till
            // update.
            TestDb.exec(lock, "LOCK TABLES Kas WRITE"); // the payment waits for the till
            a.binding.btnOrange.performClick();
            // The static task is captured before the activity is stopped, so its end can still be
            // awaited afterwards.
            AsyncTask<?, ?, ?> pay = ActivityPosPay.mAsyncPay;
            // The tables are unlocked only after the state is saved, so the task finishes while
            // the screen is stopped.
            screen.pause().stop().saveInstanceState(new Bundle()); // the app goes to the background
            TestDb.exec(lock, "UNLOCK TABLES");
            await(() -> pay.getStatus() == AsyncTask.Status.FINISHED);
        }
        screen.restart().resume(); // and comes back
        // The result that arrived while the screen was stopped takes effect on resume, closing the
        // screen as paid.
        assertTrue("the paid bill closes the pay screen", a.isFinishing());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("IsBillPaid", false));
        assertEquals("183.00", one("SELECT Sum FROM Kas WHERE Kas='Кассовое место N1'"));
    }

    @Test
    public void linkLostAfterStockAndTillAreWrittenRetriesThePaymentWithoutWritingItTwice() throws Exception {
        ActivityPosPay a = checkoutAndOpen(user);
        long nc = a.mBillHeader.number();
        // This statement installs the drop_link trigger and the Link_drop table, which are dropped
        // at the end of the test. The single Link_drop row checked below shows that one lost link
        // was hit.
        TestDb.exec(db, TestDb.LINK_LOST_ON_FIRST_CHEKS_UPDATE);
        a.binding.editCash.setText("100");
        a.binding.btnOrange.performClick();
        assertPaid(a);
        assertEquals("1", one("SELECT COUNT(*) FROM Link_drop"));
        // Stock, sale lines and till each show a single write despite the retry: stock 48.000, two
        // lines, and a till of 183.00 with one Kas_report row.
        assertEquals("48.000", one("SELECT Quant FROM Main WHERE Code='1001'"));
        assertEquals("2", one("SELECT COUNT(*) FROM `" + java.time.Year.now() + "` WHERE Nc=" + nc));
        assertEquals("183.00 1", one("SELECT CONCAT(Sum, ' ', (SELECT COUNT(*) FROM Kas_report)) FROM Kas WHERE Kas='Кассовое место N1'"));
        // Removing the trigger and table keeps them from acting on any later statement on this
        // connection.
        TestDb.exec(db, "DROP TRIGGER drop_link", "DROP TABLE Link_drop");
    }

    @Test
    public void kitchenItemFromAFifoBatchWritesOffItsComponentsOnce() throws Exception {
        // Salad 2001 has no stock of its own and one FIFO batch of 5. Each salad uses 0.2 of
        // cucumber 3001, which has 10 in stock.
        TestDb.exec(db, "INSERT INTO Main (Code, Nt, Price, Ei, Quant) VALUES ('2001', 'Салат', 40, 2, 0), ('3001', 'Огірок', 0, 0, 10)",
                "INSERT INTO Sostav (Parent, Code, Quant) VALUES ('2001', '3001', 0.2)",
                "INSERT INTO Fifo (Code, Quant, Nn) VALUES ('2001', 5, 'П1')");
        ActivityPosPay a = checkoutAndOpen(user, BillItem.create(0, "2001", "Салат", 2, false, 0, false, null, 40, 2, 0, 0, 0, 0, false));
        a.binding.editCash.setText("80");
        a.binding.btnOrange.performClick();
        assertPaid(a);
        // The batch drops by the 2 sold to 3.000, and the component drops to 10 - 2 × 0.2 = 9.600,
        // so it is written off once.
        assertEquals("3.000", one("SELECT Quant FROM Fifo WHERE Code='2001'"));
        assertEquals("9.600", one("SELECT Quant FROM Main WHERE Code='3001'"));
    }

    @Test
    public void cashBelowTheSumKeepsTheCashButtonOff() {
        ActivityPosPay a = checkoutAndOpen(user);
        a.binding.editCash.setText("50");
        // 50 - 83.00 = -33.00; with cash short of the total, the cash button stays disabled.
        assertEquals("-33.00", a.binding.editChange.getText().toString());
        assertFalse(a.binding.btnOrange.isEnabled());
    }

    @Test
    public void bankCardWithoutTerminalGoesToTheBankTill() throws Exception {
        ActivityPosPay a = checkoutAndOpen(user);
        long nc = a.mBillHeader.number();
        // With no terminal configured in this test, the blue button pays straight into the bank
        // till with no cash part.
        a.binding.btnBlue.performClick();
        assertPaid(a);
        assertEquals("Безналичная касса N1", one("SELECT Kas FROM Cheks WHERE Nc=" + nc));
        assertEquals("0.00", one("SELECT Nal FROM Cheks WHERE Nc=" + nc));
        assertEquals("83.00", one("SELECT Sum FROM Kas WHERE Kas='Безналичная касса N1'"));
    }

    @Test
    public void mixedPaymentSplitsCashBankBonusAndDebt() throws Exception {
        ActivityPosPay a = checkoutAndOpen(user);
        long nc = a.mBillHeader.number();
        // Card C77 holds a bonus of 20 at a 5 % rate and allows debt up to 100. Linking it to the
        // bill through Cheks_cli lets the mixed dialog take bonus and debt.
        TestDb.exec(db, "INSERT INTO Discount_cards (Code, Bonus, Bonus_p, Isdolg, Maxdolg) VALUES ('C77', 20, 5, 1, 100)",
                "INSERT INTO Cheks_cli (Cnc, Card) VALUES (" + nc + ", 'C77')");
        a.binding.btnGreen.performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) d.findViewById(R.id.edit_cash)).setText("40");
        ((android.widget.EditText) d.findViewById(R.id.edit_bank)).setText("20");
        ((android.widget.EditText) d.findViewById(R.id.edit_bonus)).setText("10");
        ((android.widget.EditText) d.findViewById(R.id.edit_debt)).setText("13");
        // 40 + 20 + 10 + 13 = 83.00, the bill total, so the apply button is enabled.
        assertTrue(d.findViewById(R.id.btn_apply).isEnabled());
        d.findViewById(R.id.btn_apply).performClick();
        assertPaid(a);
        assertEquals("40.00 20.00 10.00 13.00 C77", one("SELECT CONCAT_WS(' ', Nal, Bn, Bonus, Debt, Card) FROM Kas_soplata WHERE Ndoc=" + nc));
        // The bill goes to the combined till with 40.00 as its cash part.
        assertEquals("Комбинированная оплата N1 40.00", one("SELECT CONCAT_WS(' ', Kas, Nal) FROM Cheks WHERE Nc=" + nc));
        // Only the cash part reaches the cash till: 100 + 40 = 140.00.
        assertEquals("140.00", one("SELECT Sum FROM Kas WHERE Kas='Кассовое место N1'"));
        // 10 spent, then 5 % of each line accrued: 51.00 -> 2.55, 32.00 -> 1.60
        assertEquals("14.15", one("SELECT Bonus FROM Discount_cards WHERE Code='C77'"));
        // Each accrual row holds the old balance and the amount: 10.00 + 2.55 = 12.55, then 12.55
        // + 1.60 = 14.15.
        assertEquals("10.00 2.55 12.55 1.60", one("SELECT GROUP_CONCAT(Old, ' ', Sum ORDER BY Ind SEPARATOR ' ') FROM Discount_breport"
                + " WHERE Card='C77' AND Ifrom='sell_accrual' AND Ndoc=" + nc));
        // The 13.00 debt part is recorded against the card and this bill.
        assertEquals("13.00", one("SELECT Sum FROM Discount_dolg WHERE Code='C77' AND Nc=" + nc));
    }

    @Test
    public void failedReceiptPrintOffersRetryThatPrints() throws Exception {
        int closedPort;
        // Port 0 takes a free local port. Closing the socket at once leaves a port that refuses
        // connections.
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = gone.getLocalPort();
        }
        try (TestPrinter printer = new TestPrinter()) {
            // confRows sets up one printer, and its port is then swapped for the closed one, so
            // the first print fails.
            TestDb.exec(db, printer.confRows(1, 0), "UPDATE Conf_user SET Val='" + closedPort + "' WHERE Nt='printer_0_port'");
            ActivityPosPay a = checkoutAndOpen(user);
            a.binding.btnBlue.performClick();
            // The retry dialog is recognised by its right button.
            await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_right) != null);
            android.app.Dialog retry = ShadowDialog.getLatestDialog();
            // A failed print keeps the screen open instead of reporting the bill as paid.
            assertFalse(a.isFinishing());
            // The port is pointed at the live printer before the retry, so the second attempt can
            // succeed.
            TestDb.exec(db, "UPDATE Conf_user SET Val='" + printer.server.getLocalPort() + "' WHERE Nt='printer_0_port'");
            retry.findViewById(R.id.btn_right).performClick();
            assertPaid(a);
            // ISO-8859-1 maps each byte to one char, so the codes and the 83.00 total can be
            // searched for in the raw job.
            String receipt = printer.job(0, StandardCharsets.ISO_8859_1);
            assertTrue(receipt, receipt.contains("1001") && receipt.contains("1002") && receipt.contains("83.00"));
        }
    }

    @Test
    public void printQuestShowsThePreviewAndPrintsFromIt() throws Exception {
        try (TestPrinter printer = new TestPrinter()) {
            TestDb.exec(db, printer.confRows(1, 0));
            ActivityPosPay a = checkoutAndOpen(user(1, 0));
            a.binding.btnOrange.performClick();
            // With printQuest 1, the cash button opens a preview dialog instead of printing.
            await(() -> ShadowDialog.getLatestDialog() != null);
            android.app.Dialog preview = ShadowDialog.getLatestDialog();
            String shown = ((android.widget.TextView) preview.findViewById(R.id.tv_check_preview)).getText().toString();
            assertTrue(shown, shown.contains("Молоко"));
            // Nothing is printed until the preview's print button is pressed.
            assertTrue(printer.jobs.isEmpty());
            preview.findViewById(R.id.btn_fiscal_print).performClick();
            assertPaid(a);
            assertTrue(printer.job(0, StandardCharsets.ISO_8859_1).contains("1002"));
        }
    }

    void configureTerminal(int port) throws Exception {
        // Register 1 gets a terminal type, a local address and port, and a merchant id. These rows
        // are what make the terminal button visible in the approval test.
        TestDb.exec(db, "INSERT INTO Conf_kas (Kasm, Nt, Val) VALUES (1, 'term', 'Приватбанк (WiFi)'), (1, 'priv_term_ip', '127.0.0.1'),"
                + " (1, 'priv_term_port', '" + port + "'), (1, 'term_merchant_id', 'M42')");
    }

    @Test
    public void terminalApprovalRecordsABankPayment() throws Exception {
        // The local terminal starts with 500.00 available, enough to cover 83.00.
        try (PrivatTerminalStandIn terminal = new PrivatTerminalStandIn(new BigDecimal("500.00"))) {
            configureTerminal(terminal.getPort());
            ActivityPosPay a = checkoutAndOpen(user);
            long nc = a.mBillHeader.number();
            assertEquals(android.view.View.VISIBLE, a.binding.btnTerminalPrivat.getVisibility());
            a.binding.btnTerminalPrivat.performClick();
            assertPaid(a);
            assertEquals("83.00", terminal.getLastAmount());
            // 500.00 - 83.00 = 417.00 remains on the terminal after the approval.
            assertEquals(new BigDecimal("417.00"), terminal.getBalance());
            // The masked card number from the approval reaches the receipt values under
            // %card_rekv%.
            assertTrue(a.mAdditionalPrintValues.get("%card_rekv%").contains("5168XXXXXXXX1234"));
            assertEquals("Безналичная касса N1", one("SELECT Kas FROM Cheks WHERE Nc=" + nc));
        }
    }

    @Test
    public void terminalDeclineLeavesTheBillUnpaid() throws Exception {
        // 50.00 is below the 83.00 bill, so the terminal declines.
        try (PrivatTerminalStandIn terminal = new PrivatTerminalStandIn(new BigDecimal("50.00"))) {
            configureTerminal(terminal.getPort());
            ActivityPosPay a = checkoutAndOpen(user);
            long nc = a.mBillHeader.number();
            a.binding.btnTerminalPrivat.performClick();
            // The wait needs both the task cleared and the amount seen by the terminal, so the
            // decline has been fully handled.
            await(() -> a.mPrivatTerminalTask == null && "83.00".equals(terminal.getLastAmount()));
            android.widget.TextView bar = a.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
            // The decline reason from the terminal is shown in a snackbar.
            assertTrue(bar.getText().toString().contains("Недостатньо коштів"));
            assertFalse(a.isFinishing());
            // Printed stays 0 and the bank till stays 0.00, so nothing of the sale was written.
            assertEquals("0", one("SELECT Printed FROM Cheks WHERE Nc=" + nc));
            assertEquals("0.00", one("SELECT Sum FROM Kas WHERE Kas='Безналичная касса N1'"));
        }
    }

    @Test
    public void deleteBillRemovesItAndTellsTheSaleScreen() throws Exception {
        ActivityPosPay a = checkoutAndOpen(user);
        long nc = a.mBillHeader.number();
        // With liqpay 0 the yellow button asks to delete the bill, and btn_right confirms it.
        a.binding.btnYellow.performClick();
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_right).performClick();
        await(a::isFinishing);
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("IsBillDeleted", false));
        assertEquals("0", one("SELECT COUNT(*) FROM Cheks WHERE Nc=" + nc));
        // The deleted bill's row in Andr_int is removed as well.
        assertEquals("0", one("SELECT COUNT(*) FROM Andr_int"));
    }

    @Test
    public void deletingABillKeepsTheLinesOfAnotherBillOfTheRegister() throws Exception {
        ArrayList<BillItem> other = new ArrayList<>();
        other.add(BillItem.create(0, "1002", "Молоко", 0, false, 0, false, null, 32.00, 1, 0, 0, 0, 0, false));
        // A second bill on the same register is checked out but never opened, so its row stays in
        // Andr_int.
        long otherNc = ((BillHeader) run(AsyncAction.POS_CHECKOUT_BILL, user, other)[0]).number();
        ActivityPosPay a = checkoutAndOpen(user);
        a.binding.btnYellow.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        await(a::isFinishing);
        // Only the other bill's number is left, so the delete removed rows of its own bill and not
        // of the whole register.
        assertEquals(String.valueOf(otherNc), one("SELECT GROUP_CONCAT(Nc) FROM Andr_int"));
    }

    @Test
    public void liqpayStatusRowPaysTheBillByBank() throws Exception {
        // Image requests fail but record their address, which carries the QR page parameters.
        // lastImage is static, so it is reset to keep an earlier test's value from satisfying the
        // wait.
        CafeTestUtil.offlineImages();
        CafeTestUtil.lastImage = null;
        ActivityPosPay a = checkoutAndOpen(user(0, 1));
        long nc = a.mBillHeader.number();
        a.binding.btnYellow.performClick();
        // With liqpay 1 the yellow button starts ActivityLiqpay for a result instead of deleting
        // the bill.
        await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ActivityLiqpay.class.getName(), started.intent.getComponent().getClassName());
        // The started intent is replayed into a real ActivityLiqpay, since Robolectric only
        // records the start.
        try (ActivityController<ActivityLiqpay> liqpay = Robolectric.buildActivity(ActivityLiqpay.class, started.intent).setup()) {
            String sum = ((android.widget.TextView) liqpay.get().findViewById(R.id.tv_sum)).getText().toString();
            assertTrue(sum, sum.contains("83.0"));
            assertFalse(liqpay.get().isFinishing());
            // the QR page gets each value whole
            await(() -> CafeTestUtil.lastImage != null);
            // getQueryParameter decodes the value, so the ampersand and hash were sent encoded and
            // arrive intact.
            assertEquals("Кава & тістечко #1", CafeTestUtil.lastImage.getQueryParameter("lqdesc"));
            assertEquals(App.DB_PASS, CafeTestUtil.lastImage.getQueryParameter("dbpass"));
            // the payment service's status row
            TestDb.exec(db, "INSERT INTO Liqpay_hist (order_id, status, Dat) VALUES ('arm_" + nc + "', 'OK', now())");
            await(liqpay.get()::isFinishing);
            assertEquals(777, shadowOf(liqpay.get()).getResultCode());
            // The 777 result is handed back to the pay screen by hand, as the system would deliver
            // it.
            shadowOf(a).receiveResult(started.intent, 777, null);
        }
        assertPaid(a);
        assertEquals("Безналичная касса N1", one("SELECT Kas FROM Cheks WHERE Nc=" + nc));
    }

    @Test
    public void pricetagsPdfComesFromTheServiceAndOpens() throws Exception {
        // The login and password for the price tag service are taken from the default preferences.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("STAT_LOGIN", "stat").putString("STAT_PASS", "pw").commit();
        TestDb.pointApp();
        // The service listens on port 443 with the key store named in the JVM's SSL properties.
        try (PricetagsServiceStandIn service = new PricetagsServiceStandIn(443, System.getProperty("javax.net.ssl.keyStore"),
                System.getProperty("javax.net.ssl.keyStorePassword").toCharArray())) {
            ActivityPosPay a = checkoutAndOpen(user);
            a.binding.ibPricetagsBtn.performClick();
            android.app.Dialog options = ShadowDialog.getLatestDialog();
            ((android.widget.CheckBox) options.findViewById(R.id.pricetags_isquant_checkbox)).setChecked(true);
            options.findViewById(R.id.btn_create).performClick();
            await(() -> shadowOf(a).peekNextStartedActivity() != null);
            Intent view = shadowOf(a).getNextStartedActivity();
            assertEquals("application/pdf", view.getType());
            // The bill's goods codes are sent joined by commas, and the checked box is sent as
            // isquant 1.
            assertEquals("1001,1002", service.getLastForm().get("filters[products]"));
            assertEquals("1", service.getLastForm().get("isquant"));
            // The PDF is looked up in the app's external Downloads folder by the last segment of
            // the viewed URI.
            java.io.File pdf = new java.io.File(RuntimeEnvironment.getApplication().getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS),
                    view.getData().getLastPathSegment());
            String body = new String(java.nio.file.Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
            assertTrue(body, body.startsWith("%PDF") && body.contains("Product 1002"));
            // Main_tmp holds 2.000 for 1001, the quantity on that bill line.
            assertEquals("2.000", one("SELECT Quant FROM Main_tmp WHERE Code='1001'"));
        }
    }
}
