/*
 * Robolectric tests of the cafe pay and divide screens, each started by payIntent with waiter 1,
 * bill 10's header and its lines, over a database from seedBill whose rows match that intent.
 * Payment tests press a payment button and wait until the screen finishes or shows a dialog. They
 * then read Cheks, the tills in Kas, stock in Main, the current year's sales table, the open bills
 * and the report tables. Local printer and terminal servers receive the jobs, while locks or a
 * trigger hold or break a payment midway. The last test calls the pay task's static plusMinus
 * directly to check how a dish writes off its components.
 */
package com.zenratra.pos_android;

import static com.zenratra.pos_android.TestDb.await;
import static com.zenratra.pos_android.CafeTestUtil.clickInDialog;
import static com.zenratra.pos_android.CafeTestUtil.q;
import static com.zenratra.pos_android.CafeTestUtil.row;
import static com.zenratra.pos_android.CafeTestUtil.typeInDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenratra.pos_android.data.BillHeader;
import com.zenratra.pos_android.data.BillItem;
import com.zenratra.pos_android.terminal.PrivatTerminalStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;

/** Paying a cafe bill (stock and till are written, the bill leaves the open ones, the receipt prints) and dividing it. */
@RunWith(RobolectricTestRunner.class)
public class CafePayTest {

    /**
     * The two lines match the Rest_opr rows seedBill writes: 2 × 85 + 1 × 60 = 230, the sum in the
     * header and in Rest_cheks. Extra lines go after them.
     */
    static Intent payIntent(BillItem... more) {
        ArrayList<BillItem> lines = new ArrayList<>(Arrays.asList(
                BillItem.create(1, "101", "Борщ", 0, false, 0, false, null, 85, 2, 10, 1, 0, 0, false),
                BillItem.create(2, "102", "Вареники", 0, false, 0, false, null, 60, 1, 10, 1, 0, 0, false)));
        lines.addAll(Arrays.asList(more));
        return new Intent().putExtra("User", CafeTestUtil.user(1, "Іра", "K"))
                .putExtra("CurrentHeader", BillHeader.create(10, 1, "Стіл 1", 230, 3, 230))
                .putExtra("BillItemList", lines);
    }

    /**
     * Stock starts at 10 Борщ and 5 Вареники, and both bill lines are already marked printed.
     */
    static Connection seedBill() throws Exception {
        Connection c = TestDb.fresh();
        TestDb.exec(c, "INSERT INTO Users (Ind, Nt, Level, Typex) VALUES (1,'Іра','K','CAFE')",
                "INSERT INTO Rest_stol (Ind, Nt) VALUES (1,'Стіл 1')",
                "INSERT INTO Main (Code, Nt, Price, Ei, Quant) VALUES ('101','Борщ',85,0,10),('102','Вареники',60,0,5)",
                "INSERT INTO Cheks (Nc, User, Kasm) VALUES (10,1,1)",
                "INSERT INTO Rest_cheks (Nc, Stol, User, Sum) VALUES (10,1,1,230)",
                "INSERT INTO Rest_opr (Ind, Code, Nt, Quant, Price, Nc, Printed) VALUES (1,'101','Борщ',2,85,10,1),(2,'102','Вареники',1,60,10,1)");
        return c;
    }

    @Test
    public void cashPaymentWritesStockAndTillAndPrintsTheReceiptOnRetry() throws Exception {
        int deadPort;
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so the receipt printer connection fails.
        try (ServerSocket s = new ServerSocket(0)) {
            deadPort = s.getLocalPort();
        }
        try (Connection c = seedBill(); TestPrinter printer = new TestPrinter()) {
            // The cash till starts at 100. confRows registers the printer, and then its port is
            // pointed at the dead one.
            TestDb.exec(c, "INSERT INTO Kas (Kas, Sum) VALUES ('Кассовое место N1',100)", printer.confRows(1, 0),
                    "UPDATE Conf_user SET Val='" + deadPort + "' WHERE Nt='printer_0_port'");
            try (ActivityController<ActivityCafePay> ac = Robolectric.buildActivity(ActivityCafePay.class, payIntent()).setup()) {
                ActivityCafePay a = ac.get();
                await(() -> a.findViewById(R.id.view_progress).getVisibility() == View.GONE);
                assertEquals(a.getString(R.string.sum_two_point) + " 230.00 " + a.getString(R.string.uah),
                        ((TextView) a.findViewById(R.id.tv_pay_sum)).getText().toString());
                a.findViewById(R.id.btn_orange).performClick();
                // the receipt printer is off (a harmless mistake): the sale is saved, printing is offered again
                await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
                // The sale is saved even though printing failed: Sum and the cash part Nal are
                // both 230.00, on the cash till.
                assertEquals("230.00 230.00 Кассовое место N1", q(c, "SELECT CONCAT(Sum,' ',Nal,' ',Kas) FROM Cheks WHERE Nc=10"));
                // 100 + 230 = 330.00.
                assertEquals("330.00", q(c, "SELECT Sum FROM Kas"));
                // Stock drops by the sold quantities: 10 − 2 = 8 and 5 − 1 = 4.
                assertEquals("8.000 4.000", q(c, "SELECT GROUP_CONCAT(Quant ORDER BY Code SEPARATOR ' ') FROM Main"));
                // Sale lines go to a table named after the current year.
                assertEquals("101:2.000 102:1.000", q(c, "SELECT GROUP_CONCAT(Code,':',Quant ORDER BY Code SEPARATOR ' ') FROM `"
                        + java.time.Year.now() + "` WHERE Nc=10"));
                // The paid bill is no longer open, so Rest_cheks is empty.
                assertEquals("0", q(c, "SELECT COUNT(*) FROM Rest_cheks"));

                // The port is pointed back at the live printer before the retry, so the second
                // attempt can print.
                TestDb.exec(c, "UPDATE Conf_user SET Val='" + printer.server.getLocalPort() + "' WHERE Nt='printer_0_port'");
                clickInDialog(R.id.btn_right);
                await(a::isFinishing);
                assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("IsBillPaid", false));
                await(() -> printer.jobs.size() == 1);
                String receipt = printer.job(0, TestPrinter.CP866);
                assertTrue(receipt, receipt.contains("Борщ") && receipt.contains("Вареники"));
            }
        }
    }

    @Test
    public void paymentThatEndsWhileTheAppIsAwayClosesTheScreenOnReturn() throws Exception {
        // lock is a second connection, used to hold a write lock on Kas so the payment task blocks
        // partway through the sale.
        try (Connection c = seedBill(); Connection lock = DriverManager.getConnection(TestDb.URL, TestDb.USER, TestDb.PASS)) {
            TestDb.exec(c, "INSERT INTO Kas (Kas, Sum) VALUES ('Кассовое место N1',100)");
            try (ActivityController<ActivityCafePay> ac = Robolectric.buildActivity(ActivityCafePay.class, payIntent()).setup()) {
                ActivityCafePay a = ac.get();
                await(() -> a.findViewById(R.id.view_progress).getVisibility() == View.GONE);
                TestDb.exec(lock, "LOCK TABLES Kas WRITE"); // the payment waits for the till
                a.findViewById(R.id.btn_orange).performClick();
                // The static task field is read before the screen stops, so the test can still
                // wait on that task while the activity is in the background.
                AsyncTask<?, ?, ?> pay = ActivityCafePay.mAsyncPay;
                ac.pause().stop().saveInstanceState(new Bundle()); // the app goes to the background
                TestDb.exec(lock, "UNLOCK TABLES");
                // The task ends while the screen is stopped; the screen acts on the result only
                // after restart and resume.
                await(() -> pay.getStatus() == AsyncTask.Status.FINISHED);
                ac.restart().resume(); // and comes back
                assertTrue("the paid bill closes the pay screen", a.isFinishing());
                assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("IsBillPaid", false));
                // The till got 230 once: 100 + 230 = 330.00.
                assertEquals("330.00", q(c, "SELECT Sum FROM Kas"));
            }
        }
    }

    @Test
    public void linkLostAfterStockAndTillAreWrittenRetriesTheSaleWithoutWritingItTwice() throws Exception {
        try (Connection c = seedBill()) {
            TestDb.exec(c, "INSERT INTO Kas (Kas, Sum) VALUES ('Кассовое место N1',100)");
            // The constant sets up the drop_link trigger that breaks the link on the first Cheks
            // update; Link_drop counts how often it fired.
            TestDb.exec(c, TestDb.LINK_LOST_ON_FIRST_CHEKS_UPDATE);
            try (ActivityController<ActivityCafePay> ac = Robolectric.buildActivity(ActivityCafePay.class, payIntent()).setup()) {
                ActivityCafePay a = ac.get();
                await(() -> a.findViewById(R.id.view_progress).getVisibility() == View.GONE);
                a.findViewById(R.id.btn_orange).performClick();
                await(a::isFinishing);
                // The link broke once, yet stock, sale lines, till and till report each show a
                // single write: 8 and 4 left, 2 sale rows, 330.00 and one Kas_report row.
                assertEquals("1", q(c, "SELECT COUNT(*) FROM Link_drop"));
                assertEquals("8.000 4.000", q(c, "SELECT GROUP_CONCAT(Quant ORDER BY Code SEPARATOR ' ') FROM Main"));
                assertEquals("2", q(c, "SELECT COUNT(*) FROM `" + java.time.Year.now() + "` WHERE Nc=10"));
                assertEquals("330.00 1", q(c, "SELECT CONCAT(Sum,' ',(SELECT COUNT(*) FROM Kas_report)) FROM Kas"));
            }
            TestDb.exec(c, "DROP TRIGGER drop_link", "DROP TABLE Link_drop");
        }
    }

    @Test
    public void combinedPaymentSplitsTheSumBetweenCashAndBank() throws Exception {
        try (Connection c = seedBill()) {
            // Both tills exist: cash starts at 100 and bank at 0.
            TestDb.exec(c, "INSERT INTO Kas (Kas, Sum) VALUES ('Кассовое место N1',100),('Безналичная касса N1',0)");
            try (ActivityController<ActivityCafePay> ac = Robolectric.buildActivity(ActivityCafePay.class, payIntent()).setup()) {
                ActivityCafePay a = ac.get();
                a.findViewById(R.id.btn_green).performClick();
                await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.edit_cash) != null);
                Dialog split = ShadowDialog.getLatestDialog();
                ((TextView) split.findViewById(R.id.edit_cash)).setText("100");
                ((TextView) split.findViewById(R.id.edit_bank)).setText("100"); // 30 short (a harmless mistake): refused
                // 100 + 100 = 200 falls short of 230, so the dialog stays open.
                split.findViewById(R.id.btn_apply).performClick();
                assertTrue(split.isShowing());
                ((TextView) split.findViewById(R.id.edit_bank)).setText("130");
                // 100 + 130 = 230 matches the sum and is accepted.
                split.findViewById(R.id.btn_apply).performClick();
                await(a::isFinishing);
                // Ordered by till name descending, cash comes first: 100 + 100 = 200.00, then bank
                // 0 + 130 = 130.00.
                assertEquals("200.00 130.00", q(c, "SELECT GROUP_CONCAT(Sum ORDER BY Kas DESC SEPARATOR ' ') FROM Kas"));
                // The split is logged per bill in Kas_soplata, and Cheks names the combined till.
                assertEquals("100.00 130.00", q(c, "SELECT CONCAT(Nal,' ',Bn) FROM Kas_soplata WHERE Ndoc=10"));
                assertEquals("Комбинированная оплата N1", q(c, "SELECT Kas FROM Cheks WHERE Nc=10"));
            }
        }
    }

    @Test
    public void privatTerminalPaymentOfACardBillGoesToTheBankTillAndAccruesTheBonus() throws Exception {
        try (Connection c = seedBill(); PrivatTerminalStandIn terminal = new PrivatTerminalStandIn(new BigDecimal("500.00"))) {
            // The Conf_kas rows for till 1 select the terminal and point it at the local
            // terminal's port. Card D5 starts with a bonus of 3 at 5 %.
            TestDb.exec(c, "INSERT INTO Kas (Kas, Sum) VALUES ('Безналичная касса N1',0)",
                    "INSERT INTO Discount_cards (Code, Bonus, Bonus_p) VALUES ('D5', 3, 5)",
                    "INSERT INTO Conf_kas (Kasm, Nt, Val) VALUES (1,'term','Приватбанк (WiFi)'),(1,'priv_term_ip','127.0.0.1'),"
                            + "(1,'priv_term_port','" + terminal.getPort() + "'),(1,'term_merchant_id','M42')");
            // the card line's price is its discount percent: 10 % off 230.00
            BillItem card = BillItem.create(3, "D5", "Картка", 0, false, 0, true, null, 10, 1, 10, 1, 0, 0, false);
            try (ActivityController<ActivityCafePay> ac = Robolectric.buildActivity(ActivityCafePay.class, payIntent(card)).setup()) {
                ActivityCafePay a = ac.get();
                await(() -> a.findViewById(R.id.view_progress).getVisibility() == View.GONE);
                a.findViewById(R.id.btn_terminal_privat).performClick();
                await(a::isFinishing);
                // The terminal is asked for the discounted sum, 230.00 − 23.00 = 207.00, and the
                // sale goes to the bank till.
                assertEquals("207.00", terminal.getLastAmount());
                assertEquals("Безналичная касса N1 207.00", q(c, "SELECT CONCAT(Kas,' ',Sum) FROM Cheks WHERE Nc=10"));
                assertEquals("207.00", q(c, "SELECT Sum FROM Kas"));
                // 5 % of each discounted line: 2 × 76.50 -> 7.65, 54.00 -> 2.70
                assertEquals("13.35", q(c, "SELECT Bonus FROM Discount_cards WHERE Code='D5'"));
                // Each accrual is logged with the balance before it: 3.00 then 7.65, then 3.00 +
                // 7.65 = 10.65 then 2.70, ending at 13.35.
                assertEquals("3.00 7.65 10.65 2.70", q(c, "SELECT GROUP_CONCAT(Old, ' ', Sum ORDER BY Ind SEPARATOR ' ') FROM Discount_breport"
                        + " WHERE Card='D5' AND Ifrom='sell_accrual' AND Ndoc=10"));
            }
        }
    }

    /**
     * Taps a line of the old bill and confirms, in the dialog that opens, the quantity to move.
     */
    static void move(RecyclerView old, int position, String qty) {
        row(old, position).performClick();
        typeInDialog(R.id.et_qty, qty);
        clickInDialog(R.id.btn_add_item);
    }

    @Test
    public void movesLinesIntoANewBillOnTheSameTable() throws Exception {
        try (Connection c = seedBill();
             ActivityController<ActivityCafeDivide> ac = Robolectric.buildActivity(ActivityCafeDivide.class, payIntent()).setup()) {
            ActivityCafeDivide a = ac.get();
            RecyclerView old = a.findViewById(R.id.rv_divide_old);
            move(old, 0, "5"); // more than the bill holds (a harmless mistake): nothing moves
            assertEquals(0, a.mBillItemListNew.size());
            // The dialog stays open after the refusal, so the new quantity is typed without
            // tapping the line again.
            typeInDialog(R.id.et_qty, "1");
            clickInDialog(R.id.btn_add_item);
            // Row 1 is still Вареники because one Борщ stays behind; moving its only portion
            // leaves the old list with one line.
            move(old, 1, "1");
            assertEquals(1, a.mBillItemListOld.size());
            assertEquals(2, a.mBillItemListNew.size());

            a.findViewById(R.id.btn_divide).performClick();
            await(a::isFinishing);
            assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("IsBillDivided", false));
            assertEquals("101:1.000", q(c, "SELECT GROUP_CONCAT(Code,':',Quant) FROM Rest_opr WHERE Nc=10"));
            String nc = q(c, "SELECT Nc FROM Rest_cheks WHERE Nc<>10");
            // The new bill takes the same table and user, and its sum is 85 + 60 = 145.00; bill 10
            // keeps 85.00.
            assertEquals("1 1 145.00", q(c, "SELECT CONCAT(Stol,' ',User,' ',Sum) FROM Rest_cheks WHERE Nc=" + nc));
            assertEquals("85.00", q(c, "SELECT Sum FROM Rest_cheks WHERE Nc=10"));
            assertEquals("101:1.000:85.00 102:1.000:60.00", q(c, "SELECT GROUP_CONCAT(Code,':',Quant,':',Price ORDER BY Code SEPARATOR ' ') FROM Rest_opr WHERE Nc=" + nc));
        }
    }

    @Test
    public void kitchenDishWritesOffItsComponentsOncePerPortionAndDropsEmptiedBatches() throws Exception {
        try (Connection c = seedBill()) {
            // Ei 2 marks Борщ as a dish written off through Sostav, with each portion using 0.5 of
            // Буряк.
            TestDb.exec(c, "UPDATE Main SET Ei=2 WHERE Code='101'",
                    "INSERT INTO Main (Code, Nt, Ei, Quant) VALUES ('301','Буряк',0,10)",
                    "INSERT INTO Sostav (Parent, Code, Quant) VALUES ('101','301',0.5)",
                    "INSERT INTO Fifo (Code, Quant, Nn, Dat) VALUES ('101',1,'N1','2024-01-01'),('101',1.5,'N2','2024-01-02')");
            // 2 portions: 1 from the first batch (emptied), 1 from the second
            com.zenratra.pos_android.async.AsyncCafePay.plusMinus(App.getDatabaseConnection(), CafeTestUtil.user(1, "Іра", "K"),
                    BillItem.create(1, "101", "Борщ", 2, false, 0, false, null, 85, 2, 10, 1, 0, 0, false), false);
            // Two portions use 2 × 0.5 = 1 of Буряк, leaving 9 of 10. The call goes through the
            // app's own database connection.
            assertEquals("9.000", q(c, "SELECT Quant FROM Main WHERE Code='301'"));
            // The emptied first batch is deleted, and 1.5 − 1 = 0.5 is left in the second.
            assertEquals("0.500", q(c, "SELECT GROUP_CONCAT(Quant) FROM Fifo"));
        }
    }
}
