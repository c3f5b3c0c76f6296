package com.zenratra.pos_android.print;

import static org.junit.Assert.assertTrue;

import com.zenratra.pos_android.App;
import com.zenratra.pos_android.TestDb;
import com.zenratra.pos_android.data.Print2Type;
import com.zenratra.pos_android.data.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** A receipt printed through PrintHelper reaches a network printer (the ESC/POS stand-in) as ESC/POS bytes. */
@RunWith(RobolectricTestRunner.class)
public class PrintHelperTest {

    @Test
    public void printsFormattedTextToTheUsersNetworkPrinter() throws Exception {
        try (Connection c = TestDb.fresh(); ServerSocket printer = new ServerSocket(0)) {
            TestDb.exec(c, "INSERT INTO Conf_user (User, Nt, Val) VALUES (7,'printer_0_connection_type','NETWORK'),"
                    + "(7,'printer_0_ip','127.0.0.1'),(7,'printer_0_port','" + printer.getLocalPort() + "'),"
                    + "(7,'printer_0_letters_per_line','32'),(7,'printer_0_cutter','1')");
            CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
                try (Socket s = printer.accept(); InputStream in = s.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    return out.toByteArray();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            User user = User.create(7, "Олена", "K", "POS", 1, "1234", Print2Type.NONE, false, 0, null, 0, "", "", "");

            PrintHelper.printFormattedText(App.getContext(), App.getDatabaseConnection(), user, "[C]<b>ЧЕК</b>\n[L]Bread[R]12.50\n");

            String bytes = new String(received.get(10, TimeUnit.SECONDS), Charset.forName("IBM866"));
            assertTrue(bytes.startsWith("\u001b@"));                    // ESC @ init
            assertTrue(bytes.contains("\u001ba\u0001"));                // ESC a 1: centred
            assertTrue(bytes.contains("\u001bE\u0001ЧЕК"));             // ESC E 1: bold, CP866 text
            assertTrue(bytes.matches("(?s).*Bread +12\\.50\n.*"));      // two columns on 32 characters
            assertTrue(bytes.contains("\u001dV"));                       // GS V: cut
        }
    }
}
