/*
 * Runs the PRRO jobs end to end against a FiscalLedger served by a SigningServer, with a
 * TestPrinter socket, on a freshly loaded test database. setUp registers one register number with
 * the ledger, writes the matching prro_ settings for Kasm 1 and a network printer for user 7, then
 * rebuilds the user with the PRRO configurations read back from the database. Tests either press
 * ActivityPrro's buttons and wait until its static mAsyncPrro is null again, or run AsyncPrro
 * actions through CheckboxTest's helpers, then check dialog texts, the screen's table, printed
 * bytes and the Fiscal tables.
 */
package com.zenratra.pos_android.prro;

import static com.zenratra.pos_android.TestDb.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenratra.pos_android.R;
import com.zenratra.pos_android.TestDb;
import com.zenratra.pos_android.TestPrinter;
import com.zenratra.pos_android.async.AsyncAction;
import com.zenratra.pos_android.async.AsyncPrro;
import com.zenratra.pos_android.data.BillHeader;
import com.zenratra.pos_android.data.PayType;
import com.zenratra.pos_android.data.Print2Type;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.prro.POSTerminal.Ticket;
import com.zenratra.pos_android.prro.POSTerminal.shifttotals.ShiftTotals;
import com.zenratra.pos_android.prro.checkbox.CheckboxTest;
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

import java.sql.Connection;
import java.sql.ResultSet;

import fiscalserver.FiscalLedger;
import fiscalserver.SigningServer;

/**
 * The PRRO jobs on one evpez register (local_crypto=0) whose signing server is the stand-in under
 * stubs/, with the tests' printer socket (TestPrinter).
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class PrroTest {
    /**
     * The register number the ledger knows and Conf_kas sets as prro_cashRegNum; the fiscal copy's
     * QR link and the ext result must carry it back.
     */
    static final String REG = "4000123456";
    Connection db;
    FiscalLedger ledger;
    SigningServer server;
    TestPrinter printer;
    User user;

    @Before
    public void setUp() throws Exception {
        db = TestDb.fresh();
        ledger = new FiscalLedger();
        ledger.register(REG, "Каса 1", "ТОВ Колос & Ко", "Крамниця", "Київ, вул. Садова, 1", "12345678", null);
        server = new SigningServer(ledger);
        printer = new TestPrinter();
        // Each pair becomes a Conf_kas row for Kasm 1 named 'prro_' plus the key; serverUrl is the
        // running server's, so signing goes through the ledger set up above.
        String[][] kas = {{"provider", "evpez"}, {"active", "1"}, {"local_crypto", "0"}, {"serverUrl", server.url()},
                {"orgName", "ТОВ Колос & Ко"}, {"tin", "12345678"}, {"pointName", "Крамниця"}, {"pointAddress", "Київ, вул. Садова, 1"},
                {"cashRegNum", REG}, {"cashier", "Олена"}, {"key", "a2V5"}, {"pass", "c2VjcmV0"}, {"astav", "20"}};
        for (String[] kv : kas) TestDb.exec(db, "INSERT INTO Conf_kas (Kasm, Nt, Val) VALUES (1, 'prro_" + kv[0] + "', '" + kv[1] + "')");
        TestDb.exec(db, printer.confRows(7, 0));
        // The first user has no PRRO list and serves only as getAvailablePrros' argument; the
        // second carries that list, which prroConfList later hands back.
        user = User.create(7, "Олена", "K", "", 1, "POS", Print2Type.ALL, false, 0, null, 0, "", "", "");
        user = User.create(7, "Олена", "K", "", 1, "POS", Print2Type.ALL, false, 0, PrroHelper.getAvailablePrros(db, user), 0, "", "", "");
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        printer.close();
        db.close();
    }

    // ------------------------------------------------------------------ helpers

    static void click(ActivityPrro a, View button) throws InterruptedException {
        // Presses the button and blocks, up to TestDb.await's 30 s, until the static mAsyncPrro is
        // null; the tests take that as the job being done, so its results can be read on the next
        // line.
        button.performClick();
        await(() -> ActivityPrro.mAsyncPrro == null);
    }

    static String texts(View v) {
        // Flattens a view tree depth first, each TextView's text followed by a newline; buttons
        // are TextViews too, and checks such as "Відкрито\nКасир\n" rely on a label and its value
        // being neighbouring views in that order.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** The text of the dialog shown last, then closes it. */
    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        String s = texts(d.getWindow().getDecorView());
        d.dismiss();
        return s;
    }

    String printedText() {
        // ISO-8859-1 maps each byte to one char, so ASCII parts such as sums and fiscal numbers
        // can be found whatever code page the printer was sent.
        return printer.text(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** Runs an AsyncPrro job the way the payment screens do: a listener that takes the result. */
    Object[] run(AsyncAction action, Object... params) throws InterruptedException {
        return CheckboxTest.ok(CheckboxTest.run(action, params));
    }

    /** A paid bill: its Fiscal rows for register 1 and its Cheks row. */
    BillHeader bill(long nc, long ncReturn, String kas, double sum, String... rows) throws Exception {
        // Each row string fills Code, Nt, Price, Sprice and Quant in that order; the helper adds
        // Ei and C2 as 0, the current time and Nprro 1.
        for (String row : rows) TestDb.exec(db, "INSERT INTO Fiscal (Nc, Code, Nt, Price, Sprice, Quant, Ei, C2, Dat, Nprro) VALUES (" + nc + ", " + row + ", 0, 0, NOW(), 1)");
        // NcReturn links a return to the sold bill and is 0 for a sale; the tests pair the cash
        // place's Kas name with CASH and the cashless one with CREDIT_BANK.
        TestDb.exec(db, "INSERT INTO Cheks (Nc, Sum, User, Kasm, Kas, Dat, NcReturn) VALUES (" + nc + ", " + sum + ", 7, 1, '" + kas + "', NOW(), " + ncReturn + ")");
        return BillHeader.create(nc, 0, "", sum, 1, sum, new java.util.Date(), ncReturn);
    }

    Ticket sendCheck(BillHeader b, PayType pt, Object... extra) throws InterruptedException {
        // Params are user, 0, bill, null and the pay type, then any extras, so the return in the
        // shift test passes Boolean.TRUE sixth; slot 0 of the result is the error, slot 1 the
        // Ticket.
        Object[] base = {user, 0, b, null, pt};
        Object[] params = java.util.Arrays.copyOf(base, base.length + extra.length);
        System.arraycopy(extra, 0, params, base.length, extra.length);
        Object[] r = run(AsyncAction.PRRO_SEND_CHECK, params);
        if (r[0] != null) throw new AssertionError((Exception) r[0]);
        return (Ticket) r[1];
    }

    String fiscalNum(long nc) throws Exception {
        // The fiscal number the job wrote on the bill's Fiscal rows, DISTINCT so several rows read
        // as one value; null when the bill has no rows.
        try (ResultSet rs = db.createStatement().executeQuery("SELECT DISTINCT OrderTaxNum FROM Fiscal WHERE Nc=" + nc)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    ActivityController<ActivityPrro> openScreen() throws InterruptedException {
        ActivityController<ActivityPrro> c = Robolectric.buildActivity(ActivityPrro.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityPrro.class).putExtra("User", user)).setup();
        // Waits for the job the screen starts on load, so the register state is in the table
        // before the first check reads it.
        await(() -> ActivityPrro.mAsyncPrro == null);
        return c;
    }

    // ------------------------------------------------------------------ tests
    /** Types into the amount dialog shown last and presses its right button. */
    static void answer(String text) throws InterruptedException {
        // Fills etext of the latest dialog, presses btn_right, then waits as click does; the shift
        // test uses it for amounts and bill numbers, and an empty text for a cash-out that must
        // send nothing.
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.etext)).setText(text);
        d.findViewById(R.id.btn_right).performClick();
        await(() -> ActivityPrro.mAsyncPrro == null);
    }

    /** The screen's jobs chained on one register: a shift with two sales and a return, its reports and its close. */
    @Test
    public void shiftFromOpenToPeriodicalReport() throws Exception {
        try (ActivityController<ActivityPrro> c = openScreen()) {
            ActivityPrro a = c.get();
            // State, on load: the registered register, its shift closed.
            assertTrue(texts(a.binding.tableLayout).contains("Закрито\n"));
            assertTrue(texts(a.binding.tableLayout).contains("Каса 1\n"));

            click(a, a.binding.btnOpenShift);
            assertTrue(texts(a.binding.tableLayout).contains("Відкрито\nКасир\nОлена\n"));
            // Opening an open shift: the code refuses it after reading the state.
            click(a, a.binding.btnOpenShift);
            assertTrue(dialogText().contains(a.getString(R.string.shift_is_already_opened)));

            click(a, a.binding.btnServiceInput);
            answer("500");

            // Two sales (cash, card) and a return of the first, sent as the payment screens send them.
            Ticket t1 = sendCheck(bill(101, 0, "Кассовое место N1", 91, "'1', 'Хліб', 25.50, 25.50, 2", "'2', 'Молоко', 40, 40, 1"), PayType.CASH);
            Ticket t2 = sendCheck(bill(102, 0, "Безналичная касса N1", 120, "'3', 'Сир', 120, 120, 1"), PayType.CREDIT_BANK);
            Ticket t3 = sendCheck(bill(103, 101, "Кассовое место N1", 40, "'2', 'Молоко', 40, 40, -1"), PayType.CASH, Boolean.TRUE);
            assertEquals(t1.ORDERTAXNUM, fiscalNum(101));
            assertEquals(t3.ORDERTAXNUM, fiscalNum(103));

            click(a, a.binding.btnXReport);
            String x = dialogText();
            // Sales 211 = 91 cash + 120 card; the return is 40 and the earlier cash-in 500.
            assertTrue(x, x.matches("(?s).*Готівка +91\\.00 грн\n.*Банківська картка +120\\.00 грн\n.*Сума продажу +211\\.00.*"));
            assertTrue(x, x.matches("(?s).*Сума повернень +40\\.00.*Службове внесення +500\\.00.*"));

            click(a, a.binding.btnShiftTotals);
            assertTrue(texts(a.binding.tableLayout).contains("Totals.Real.Sum\n211.0\n"));

            click(a, a.binding.btnState);
            a.binding.btnShiftDocuments.performClick();
            answer("");
            String docs = texts(a.binding.tableLayout);
            // Five, as many as the jobs sent since the shift opened: the opening, the cash-in, two
            // sales and the return.
            assertTrue(docs, docs.contains(a.getString(R.string.documents_count) + "\n5\n"));
            assertTrue(docs, docs.contains("Повернення\n" + t3.ORDERTAXNUM + "\n"));
            assertTrue(docs, docs.contains("Продаж\n" + t2.ORDERTAXNUM + "\n"));

            // Cash out: an empty amount sends nothing; then 100 (the screen counts 500 + 211 - 40 in the drawer).
            click(a, a.binding.btnServiceOutput);
            assertEquals("671.00", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.etext)).getText().toString());
            answer("");
            // The table still holds the documents list word for word, so the empty amount sent no
            // job.
            assertTrue(texts(a.binding.tableLayout).contains(docs));
            click(a, a.binding.btnServiceOutput);
            answer("100");
            assertTrue(texts(a.binding.tableLayout).contains(a.getString(R.string.ORDERNUM) + "\n6\n"));

            click(a, a.binding.btnZReport);
            Dialog z = ShadowDialog.getLatestDialog();
            String zText = texts(z.getWindow().getDecorView());
            assertTrue(zText, zText.matches("(?s).*Продаж: +211\\.00\n.*Повернення: +40\\.00\n.*вилучення: +100\\.00.*"));
            z.findViewById(R.id.btn_fiscal_print).performClick();
            await(() -> ActivityPrro.mAsyncPrro == null);
            // Takes the fiscal number out of the Z dialog; if that line were absent, replaceAll
            // would return the whole text and the print wait below would time out.
            String zNum = zText.replaceAll("(?s).*Фіскальний номер: +(\\d+).*", "$1");
            // Polls the printer's bytes, up to 30 s, until both the Z number and the sales sum
            // have arrived.
            await(() -> printedText().contains(zNum) && printedText().contains("211.00"));
            try (ResultSet rs = db.createStatement().executeQuery("SELECT Rsum, Tax1 FROM Fiscal_zrep")) {
                assertTrue(rs.next());
                assertEquals(211.0, rs.getDouble(1), 0.001);
                // Tax1 is the tax inside the 211 of sales at the prro_astav of 20: 211 × 20 / 120
                // ≈ 35.17.
                assertEquals(35.17, rs.getDouble(2), 0.001);
            }

            click(a, a.binding.btnCloseShift);
            assertTrue(texts(a.binding.tableLayout).contains("Закрито\n"));

            a.binding.btnPeriodicalReport.performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_period_confirm).performClick();
            await(() -> ActivityPrro.mAsyncPrro == null);
            String period = dialogText();
            // Lists card 120 and cash 91 over two checks, the 40 cash return and the 100 paid out,
            // then the Z report's number.
            assertTrue(period, period.matches("(?s).*Картка: 120\\.00 грн\nГотівка: 91\\.00 грн\n.*Кількість чеків: 2 шт.*"
                    + "Готівка: 40\\.00 грн.*Службове вилучення: 100\\.00 грн.*\n" + zNum + " .*"));

            click(a, a.binding.btnExt);
            assertTrue(a.binding.tvResult.getText().toString().contains("\"NumFiscal\":" + REG));
        }
    }

    /** A shift with service cash but no returns prints its cash in and out on the Z report. */
    @Test
    public void zReportOfAShiftWithoutReturnsPrintsServiceCash() throws Exception {
        // Only the service sums are set, there are no returns, and an empty Ticket goes with them;
        // the result keeps the [R] right-alignment markup, not printer bytes.
        ShiftTotals totals = new ShiftTotals();
        totals.ServiceInput = 500;
        totals.ServiceOutput = 100;
        String z = AsyncPrro.createPrintZReport(db, user, totals, new Ticket());
        assertTrue(z, z.contains("внесення:[R]500.00\n") && z.contains("вилучення:[R]100.00\n"));
    }

    /** The payment screens' jobs: a card check and its fiscal copy, a check not sent, and the screen's print of a bill. */
    @Test
    public void fiscalChecksOfThePaymentScreens() throws Exception {
        PrroConf conf = user.prroConfList().get(0);
        run(AsyncAction.PRRO_OPEN_SHIFT, conf, user);
        Object[] sent = run(AsyncAction.PRRO_SEND_CHECK, user, 0,
                bill(201, 0, "Безналичная касса N1", 120, "'3', 'Сир', 120, 120, 1"), null, PayType.CREDIT_BANK);
        assertNull(sent[0]);
        String fn = ((Ticket) sent[1]).ORDERTAXNUM;
        assertEquals(fn, fiscalNum(201));
        assertTrue(String.valueOf(sent[3]).contains(fn));

        // A check whose screen went away while it was sent (a rotation): accepted, so no error; a code on two rows keeps each row's tax.
        AsyncPrro away = new AsyncPrro(CheckboxTest.listener(new MyAsyncTaskResult[1]), AsyncAction.PRRO_SEND_CHECK);
        away.execute(user, 0, bill(203, 0, "Кассовое место N1", 76.5, "'1', 'Хліб', 25.50, 25.50, 1", "'1', 'Хліб', 25.50, 25.50, 2"), null, PayType.CASH);
        away.onDetached();
        assertNull(((Object[]) away.get(30, java.util.concurrent.TimeUnit.SECONDS).getResult())[0]);
        // Both rows of code 1 keep their own tax at 20 of 120: 25.50 × 20 / 120 = 4.25 and 2 ×
        // 25.50 × 20 / 120 = 8.50.
        try (ResultSet rs = db.createStatement().executeQuery("SELECT SumA FROM Fiscal WHERE Nc=203 ORDER BY Ind")) {
            assertTrue(rs.next());
            assertEquals(4.25, rs.getDouble(1), 0.001);
            assertTrue(rs.next());
            assertEquals(8.50, rs.getDouble(1), 0.001);
        }

        // Not sent: the slot's rows move to Fiscal_err with the note, and the callers' array comes back.
        bill(202, 0, "Кассовое место N1", 25.5, "'1', 'Хліб', 25.50, 25.50, 1");
        // The bill goes in as a fresh BillHeader with no date and the note as the sixth param; its
        // Fiscal rows must be gone and Fiscal_err must hold the note in Com.
        Object[] notSent = run(AsyncAction.PRRO_NOT_SEND_CHECK, user, 0, BillHeader.create(202, 0, "", 25.5, 1, 25.5), null, PayType.CASH, "без зв'язку");
        assertNull(notSent[0]);
        try (ResultSet rs = db.createStatement().executeQuery("SELECT (SELECT COUNT(*) FROM Fiscal WHERE Nc=202), Com FROM Fiscal_err WHERE Nc=202")) {
            assertTrue(rs.next());
            assertEquals(0, rs.getInt(1));
            assertEquals("без зв'язку", rs.getString(2));
        }

        // The fiscal copy of bill 201 (ActivityPos): the receipts, a preview, then the print.
        Object[] prepared = run(AsyncAction.PRRO_PREPARE_REPRINT, user, "201");
        Bundle receipt = ((java.util.ArrayList<Bundle>) prepared[0]).get(0);
        assertEquals(fn, receipt.getString("tax_num"));
        Object[] preview = run(AsyncAction.PRRO_PREVIEW_CHECK, user, fn, receipt.getInt("prro_num"));
        assertNull(preview[0]);
        assertTrue(String.valueOf(preview[2]).contains("120.00"));
        // Slot 2 is the preview text and slot 3 a map of placeholders to values; the %qrcode% link
        // must name the receipt by id and the register by fn.
        String link = ((java.util.Map<String, String>) preview[3]).get("%qrcode%");
        assertTrue(link, link.contains("id=" + fn + "&fn=" + REG));
        Object[] copy = run(AsyncAction.PRRO_PRINT_CHECK, user, fn, receipt.getInt("prro_num"));
        assertNull(copy[0]);
        await(() -> printedText().contains(link));

        // The PRRO screen's print of a bill by its number.
        printer.jobs.clear();
        // The jobs were cleared just before, so only the screen's print can satisfy the wait
        // below.
        try (ActivityController<ActivityPrro> c = openScreen()) {
            c.get().binding.btnPrintBill.performClick();
            answer("201");
            await(() -> printedText().contains(fn));
        }
    }
}
