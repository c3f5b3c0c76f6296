/*
 * Runs the same AsyncPrro flow as the Checkbox test, reusing its run and ok helpers, for a
 * register that signs its documents locally. setUp enters the register number REG in a
 * FiscalLedger, serves the ledger through a TaxServer and writes the register's prro_ settings
 * into Conf_kas. The single test checks the state, opens a shift, sends one sale and closes the
 * shift, in that order. Between steps it reads the shift state and the next local document number
 * from PrroState.
 */
package com.zenratra.pos_android.prro.crypto;

import static com.zenratra.pos_android.prro.checkbox.CheckboxTest.ok;
import static com.zenratra.pos_android.prro.checkbox.CheckboxTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenratra.pos_android.TestDb;
import com.zenratra.pos_android.async.AsyncAction;
import com.zenratra.pos_android.data.BillHeader;
import com.zenratra.pos_android.data.PayType;
import com.zenratra.pos_android.data.Print2Type;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.prro.POSTerminal.PrroState;
import com.zenratra.pos_android.prro.POSTerminal.Ticket;
import com.zenratra.pos_android.prro.PrroHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;

import fiscalserver.FiscalLedger;
import fiscalserver.TaxServer;

/** An evpez register that signs locally (local_crypto default): AsyncPrro through PrroLocalClient, the prro_local stand-in and the tax-server stand-in on 127.0.0.1:8609. */
@RunWith(RobolectricTestRunner.class)
public class PrroLocalTest {
    /**
     * The same number is registered in the ledger and stored as the prro_cashRegNum setting.
     */
    static final String REG = "4000777888";
    Connection db;
    FiscalLedger ledger;
    TaxServer server;

    @Before
    public void setUp() throws Exception {
        db = TestDb.fresh();
        ledger = new FiscalLedger();
        ledger.register(REG, "Каса 2", "ТОВ Колос", "Крамниця", "Київ, вул. Садова, 1", "12345678", null);
        server = new TaxServer(ledger, 8609);
        String[][] kas = {{"active", "1"}, {"orgName", "ТОВ Колос"}, {"tin", "12345678"}, {"pointName", "Крамниця"},
                {"pointAddress", "Київ, вул. Садова, 1"}, {"cashRegNum", REG}, {"cashier", "Олена"}, {"key", "a2V5"},
                {"pass", "c2VjcmV0"}, {"astav", "20"}};
        // Each pair becomes a Conf_kas row for Kasm 1, with the key prefixed by prro_, such as
        // prro_cashRegNum.
        for (String[] kv : kas) TestDb.exec(db, "INSERT INTO Conf_kas (Kasm, Nt, Val) VALUES (1, 'prro_" + kv[0] + "', '" + kv[1] + "')");
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        db.close();
    }

    @Test
    public void stateOpenShiftSaleAndCloseShift() throws Exception {
        User u = User.create(7, "Олена", "K", "", 1, "POS", Print2Type.ALL, false, 0, null, 0, "", "", "");
        // As in the Checkbox test, the first User only feeds getAvailablePrros, and this one
        // carries the register list it returns.
        u = User.create(7, "Олена", "K", "", 1, "POS", Print2Type.ALL, false, 0, PrroHelper.getAvailablePrros(db, u), 0, "", "", "");
        assertTrue(u.prroConfList().get(0).isLocalCrypto);

        // Before anything is sent, the shift state is 0 and the next local document number is 1.
        PrroState state = (PrroState) ok(run(AsyncAction.PRRO_GET_STATE, u.prroConfList().get(0)))[0];
        assertEquals(0, state.ShiftState);
        assertEquals(1, state.NextLocalNum);

        // Index 2 of the open-shift result holds the document text, which must contain DOCTYPE
        // 100.
        String opened = (String) ok(run(AsyncAction.PRRO_OPEN_SHIFT, u.prroConfList().get(0), u))[2];
        assertTrue(opened, opened.contains("<DOCTYPE>100</DOCTYPE>"));

        // Check 301 is 2 × 25.50 = 51, matching the Sum in Cheks and the bill header.
        TestDb.exec(db, "INSERT INTO Fiscal (Nc, Code, Nt, Price, Sprice, Quant, Ei, C2, Dat, Nprro) VALUES (301, '1', 'Хліб', 25.50, 25.50, 2, 0, 0, NOW(), 1)",
                "INSERT INTO Cheks (Nc, Sum, User, Kasm, Kas, Dat, NcReturn) VALUES (301, 51, 7, 1, 'Кассовое место N1', NOW(), 0)");
        Object[] sent = ok(run(AsyncAction.PRRO_SEND_CHECK, u, 0, BillHeader.create(301, 0, "", 51, 1, 51, new Date(), 0), null, PayType.CASH));
        if (sent[0] != null) throw new AssertionError((Exception) sent[0]);
        // After sending, the check's Fiscal rows must carry the fiscal number of the returned
        // ticket.
        try (ResultSet rs = db.createStatement().executeQuery("SELECT DISTINCT OrderTaxNum FROM Fiscal WHERE Nc=301")) {
            assertTrue(rs.next());
            assertEquals(((Ticket) sent[1]).ORDERTAXNUM, rs.getString(1));
        }
        PrroState open = (PrroState) ok(run(AsyncAction.PRRO_GET_STATE, u.prroConfList().get(0)))[0];
        assertEquals(1, open.ShiftState);
        // With the shift open, the next local number has moved from 1 to 3 across the two
        // documents sent: the shift opening and the sale.
        assertEquals(3, open.NextLocalNum);

        ok(run(AsyncAction.PRRO_CLOSE_SHIFT, u.prroConfList().get(0), u));
        // After the close, the state reports shift state 0 again.
        assertEquals(0, ((PrroState) ok(run(AsyncAction.PRRO_GET_STATE, u.prroConfList().get(0)))[0]).ShiftState);
    }
}
