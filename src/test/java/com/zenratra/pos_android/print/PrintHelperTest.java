package com.zenratra.pos_android.print;

import static org.junit.Assert.assertTrue;

import com.zenratra.pos_android.App;
import com.zenratra.pos_android.TestDb;
import com.zenratra.pos_android.TestPrinter;
import com.zenratra.pos_android.data.Print2Type;
import com.zenratra.pos_android.data.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.sql.Connection;

/** A receipt printed through PrintHelper reaches a network printer (the ESC/POS stand-in) as ESC/POS bytes. */
@RunWith(RobolectricTestRunner.class)
public class PrintHelperTest {

    @Test
    public void printsFormattedTextToTheUsersNetworkPrinter() throws Exception {
        try (Connection c = TestDb.fresh(); TestPrinter printer = new TestPrinter()) {
            TestDb.exec(c, printer.confRows(7, 0, "cutter", "1"));
            User user = User.create(7, "Олена", "K", "1234", 1, "POS", Print2Type.NONE, false, 0, null, 0, "", "", "");

            PrintHelper.printFormattedText(App.getContext(), App.getDatabaseConnection(), user, "[C]<b>ЧЕК</b>\n[L]Bread[R]12.50\n");

            String bytes = printer.job(0, TestPrinter.CP866);
            assertTrue(bytes.startsWith("\u001b@"));                    // ESC @ init
            assertTrue(bytes.contains("\u001ba\u0001"));                // ESC a 1: centred
            assertTrue(bytes.contains("\u001bE\u0001ЧЕК"));             // ESC E 1: bold, CP866 text
            assertTrue(bytes.matches("(?s).*Bread +12\\.50\n.*"));      // two columns on 32 characters
            assertTrue(bytes.contains("\u001dV"));                       // GS V: cut
        }
    }
}
