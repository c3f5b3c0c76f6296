/*
 * Drives the app's Checkbox fiscal path end to end. setUp starts a CheckboxServer with one
 * register, one cashier and one 20% tax, and writes matching prro_ settings into Conf_kas of a
 * fresh test database, from which PrroHelper.getAvailablePrros builds the user's register list.
 * Both tests send AsyncPrro actions through run, which waits for the listener's result. The main
 * test also passes each result to ok, which turns a reported error into a failure and returns the
 * result array. Its steps must run in this order, because the server refuses a sale or a close
 * without an open shift, and a return without its sale.
 */
package com.zenratra.pos_android.prro.checkbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenratra.pos_android.TestDb;
import com.zenratra.pos_android.async.AsyncAction;
import com.zenratra.pos_android.async.AsyncListener;
import com.zenratra.pos_android.async.AsyncPrro;
import com.zenratra.pos_android.data.BillHeader;
import com.zenratra.pos_android.data.PayType;
import com.zenratra.pos_android.data.Print2Type;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.prro.POSTerminal.Ticket;
import com.zenratra.pos_android.prro.PrroHelper;
import com.zenratra.pos_android.util.MyAsyncTaskResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;

import checkboxserver.CheckboxServer;

/** A Checkbox register (provider checkbox) through AsyncPrro and CheckboxPrroClient, against the HTTPS stand-in on 127.0.0.1:443. */
@RunWith(RobolectricTestRunner.class)
public class CheckboxTest {
    Connection db;
    CheckboxServer server;

    @Before
    public void setUp() throws Exception {
        db = TestDb.fresh();
        server = new CheckboxServer(443, "ТОВ Колос", "12345678");
        server.addRegister("lic-0001", "4000555111", "1", "Каса Checkbox", "Київ, вул. Садова, 1");
        server.addCashier("olena", "secret", "1234", "Олена Коваль", "2233445566");
        // Tax code 1 here matches the prro_cb_tax_a value "1", since the server looks a tax up by
        // its id, its code or its symbol.
        server.addTax(1, "А", "ПДВ", 20);
        // licence key and PIN as the settings keep them (base64)
        String[][] kas = {{"provider", "checkbox"}, {"cb_test_auth", "pin"}, {"cb_test_license", "bGljLTAwMDE="},
                {"cb_test_pin", "MTIzNA=="}, {"cb_tax_a", "1"}};
        // Each pair becomes one Conf_kas row for Kasm 1, with the key prefixed by prro_; for
        // example, provider becomes prro_provider.
        for (String[] kv : kas) TestDb.exec(db, "INSERT INTO Conf_kas (Kasm, Nt, Val) VALUES (1, 'prro_" + kv[0] + "', '" + kv[1] + "')");
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        db.close();
    }

    User user() throws Exception {
        // The first User, with a null register list, exists only to be passed to
        // getAvailablePrros; the returned user is rebuilt with that method's result as its
        // register list.
        User u = User.create(7, "Олена", "K", "", 1, "POS", Print2Type.ALL, false, 0, null, 0, "", "", "");
        return User.create(7, "Олена", "K", "", 1, "POS", Print2Type.ALL, false, 0, PrroHelper.getAvailablePrros(db, u), 0, "", "", "");
    }

    /** Runs an AsyncPrro job with a listener, as ActivityPrro does, and returns its result. */
    public static MyAsyncTaskResult run(AsyncAction action, Object... params) throws InterruptedException {
        // The one-element array is a holder that the anonymous listener can write into and this
        // method can read back after waiting.
        MyAsyncTaskResult[] out = new MyAsyncTaskResult[1];
        new AsyncPrro(listener(out), action).execute(params);
        // Blocks until postResult has stored a result, so callers always get the finished job's
        // outcome rather than null.
        TestDb.await(() -> out[0] != null);
        return out[0];
    }

    /** A payment screen's listener: it puts the result into out[0]. */
    public static AsyncListener listener(MyAsyncTaskResult[] out) {
        return new AsyncListener() {
            public Context getContext() {
                return RuntimeEnvironment.getApplication();
            }

            public void showProgress(AsyncAction a, boolean show) {
            }

            public void postResult(AsyncAction a, MyAsyncTaskResult r) {
                out[0] = r;
            }
        };
    }

    public static Object[] ok(MyAsyncTaskResult r) {
        // AssertionError built from a Throwable takes it as its cause, so the failing test shows
        // the job's original exception.
        if (r.getError() != null) throw new AssertionError(r.getError());
        return (Object[]) r.getResult();
    }

    @Test
    public void stateOpenShiftSaleReturnCloseShiftAndZReport() throws Exception {
        User u = user();
        // For PRRO_GET_STATE the result holds the shift at index 0 and the cashier check at index
        // 1; before any shift is opened, the status is CLOSED, and the cashier name is the full
        // name given to addCashier.
        Object[] state = ok(run(AsyncAction.PRRO_GET_STATE, u.prroConfList().get(0)));
        assertEquals("CLOSED", ((CheckboxPrroClient.ShiftResult) state[0]).status);
        assertEquals("Олена Коваль", ((CheckboxPrroClient.VerificationResult) state[1]).cashierName);

        Object[] opened = ok(run(AsyncAction.PRRO_OPEN_SHIFT, u.prroConfList().get(0), u));
        assertEquals("OPENED", ((CheckboxPrroClient.ShiftResult) opened[0]).status);

        // Check 201 totals 2 × 25.50 + 1 × 40 = 91.00, the Sum in Cheks and the bill header. The
        // server refuses a receipt whose payments differ from its goods total.
        TestDb.exec(db, "INSERT INTO Fiscal (Nc, Code, Nt, Price, Sprice, Quant, Ei, C2, Dat, Nprro) VALUES "
                        + "(201, '1', 'Хліб', 25.50, 25.50, 2, 0, 0, NOW(), 1), (201, '2', 'Молоко', 40, 40, 1, 0, 0, NOW(), 1)",
                "INSERT INTO Cheks (Nc, Sum, User, Kasm, Kas, Dat, NcReturn) VALUES (201, 91, 7, 1, 'Кассовое место N1', NOW(), 0)");
        BillHeader bill = BillHeader.create(201, 0, "", 91, 1, 91, new Date(), 0);
        // In a PRRO_SEND_CHECK result, index 0 holds an exception or null, index 1 the Ticket and
        // index 3 the receipt text.
        Object[] sent = ok(run(AsyncAction.PRRO_SEND_CHECK, u, 0, bill, null, PayType.CASH));
        if (sent[0] != null) throw new AssertionError((Exception) sent[0]);
        Ticket ticket = (Ticket) sent[1];
        // After sending, the check's Fiscal rows carry the fiscal code of the ticket and the
        // register's fiscal number given to addRegister; only the first distinct pair is checked.
        try (ResultSet rs = db.createStatement().executeQuery("SELECT DISTINCT OrderTaxNum, CashRegNum FROM Fiscal WHERE Nc=201")) {
            assertTrue(rs.next());
            assertEquals(ticket.ORDERTAXNUM, rs.getString(1));
            assertEquals("4000555111", rs.getString(2));
        }
        String receipt = String.valueOf(sent[3]);
        // The server takes VAT out of each line's sum as sum × 20 / 120, rounded. For bread, 5100
        // gives 850; for milk, 4000 gives 666.67, rounded to 667. Together that is 1517, shown as
        // 15.17.
        assertTrue(receipt, receipt.contains("91.00") && receipt.contains("ПДВ А") && receipt.contains("15.17") && receipt.contains(ticket.ORDERTAXNUM));
        // a preview of the sale by its fiscal code shows the service's text of that receipt
        assertEquals(receipt, ok(run(AsyncAction.PRRO_PREVIEW_CHECK, u, ticket.ORDERTAXNUM, 0))[2]);

        // a return of the milk refers to the sale's receipt
        TestDb.exec(db, "INSERT INTO Fiscal (Nc, Code, Nt, Price, Sprice, Quant, Ei, C2, Dat, Nprro) VALUES (202, '2', 'Молоко', 40, 40, -1, 0, 0, NOW(), 1)",
                "INSERT INTO Cheks (Nc, Sum, User, Kasm, Kas, Dat, NcReturn) VALUES (202, 40, 7, 1, 'Кассовое место N1', NOW(), 201)");
        // The return line has quantity -1, and its Cheks row names check 201 in NcReturn. The
        // server refuses a return with no related receipt and a receipt that mixes sale and return
        // lines.
        Object[] ret = ok(run(AsyncAction.PRRO_SEND_CHECK, u, 0, BillHeader.create(202, 0, "", 40, 1, 40, new Date(), 201), null, PayType.CASH, Boolean.TRUE));
        if (ret[0] != null) throw new AssertionError((Exception) ret[0]);
        assertTrue(String.valueOf(ret[3]), String.valueOf(ret[3]).contains("СУМА ПОВЕРНЕННЯ"));

        Object[] closed = ok(run(AsyncAction.PRRO_CLOSE_SHIFT, u.prroConfList().get(0), u));
        assertEquals("CLOSED", ((CheckboxPrroClient.ShiftResult) closed[0]).status);
        String z = (String) closed[2];
        // (?s) lets .* cross line breaks, and " +" matches the space padding with which each
        // report line right-aligns its value. The report must show one sale of 91.00 and one
        // return of 40.00.
        assertTrue(z, z.matches("(?s).*Чеків продажу +1\n.*Продажі +91\\.00\n.*Чеків повернення +1\n.*Повернення +40\\.00\n.*"));
        // The Z report fetched after the close must equal the text returned by the close itself.
        assertEquals(z, ok(run(AsyncAction.PRRO_Z_REPORT, u, u.prroConfList().get(0)))[2]);
    }

    @Test
    public void wrongPinIsRefused() throws Exception {
        // Replaces the stored PIN so the server's PIN sign-in finds no cashier.
        TestDb.exec(db, "UPDATE Conf_kas SET Val='OTk5OQ==' WHERE Nt='prro_cb_test_pin'");
        MyAsyncTaskResult r = run(AsyncAction.PRRO_GET_STATE, user().prroConfList().get(0));
        // The refusal comes back as the result's error, not as an exception from run, and its
        // message is the server's text with a "Checkbox: " prefix.
        assertEquals("Checkbox: Невірний PIN-код касира", r.getError().getMessage());
    }
}
