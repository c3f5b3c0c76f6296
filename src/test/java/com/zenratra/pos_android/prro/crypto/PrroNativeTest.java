package com.zenratra.pos_android.prro.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenratra.pos_android.TestDb;
import com.zenratra.pos_android.async.AsyncAction;
import com.zenratra.pos_android.data.Print2Type;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.prro.PrroConf;
import com.zenratra.pos_android.prro.PrroHelper;
import com.zenratra.pos_android.prro.checkbox.CheckboxTest;
import com.zenratra.pos_android.util.MyAsyncTaskResult;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/** The native signing library prro_local (its stand-in under stubs/native) as PrroLocalClient calls it. */
@RunWith(RobolectricTestRunner.class)
public class PrroNativeTest {

    @Test
    public void documentSignedAsSentComesBackOutOfTheEnvelope() throws Exception {
        byte[] doc = "<CHECK><CHECKHEAD><ORGNM>ТОВ Тест</ORGNM></CHECKHEAD></CHECK>".getBytes(Charset.forName("windows-1251"));
        byte[] signed = PrroNative.sign(doc, "key".getBytes(StandardCharsets.UTF_8), new byte[0], "pw");
        assertEquals(doc.length + 14, signed.length);
        assertArrayEquals(doc, PrroNative.extractSignedPayload(signed));
        try {
            PrroNative.extractSignedPayload(doc);
            fail("an unsigned reply is refused");
        } catch (Exception e) {
            assertEquals("Відповідь не є підписаним документом ПРРО.", e.getMessage());
        }
    }

    /** Without the library (another JVM, empty java.library.path) the loader's own error reaches the screen as the task's result. */
    @Test
    public void withoutTheLibraryTheLinkErrorReachesTheScreen() throws Exception {
        List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.library.path=" + System.getProperty("java.io.tmpdir") + "/no-prro-local"));
        for (String k : new String[]{"robolectric.usePreinstrumentedJars", "jdk.net.hosts.file", "test.db.host", "test.db.name", "test.db.user", "test.db.pass", "test.schema"}) {
            if (System.getProperty(k) != null) cmd.add("-D" + k + "=" + System.getProperty(k));
        }
        cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), JUnitCore.class.getName(), NoLibrary.class.getName()));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.waitFor());
    }

    /** Run in that JVM: a locally signing register asks its state, as ActivityPrro does. */
    @RunWith(RobolectricTestRunner.class)
    public static class NoLibrary {
        @Test
        public void stateShowsTheLinkError() throws Exception {
            try (Connection db = TestDb.fresh()) {
                for (String[] kv : new String[][]{{"active", "1"}, {"orgName", "ТОВ Колос"}, {"tin", "12345678"},
                        {"pointName", "Крамниця"}, {"pointAddress", "Київ"}, {"cashRegNum", "4000777888"}, {"cashier", "Олена"},
                        {"key", "a2V5"}, {"pass", "c2VjcmV0"}}) {
                    TestDb.exec(db, "INSERT INTO Conf_kas (Kasm, Nt, Val) VALUES (1, 'prro_" + kv[0] + "', '" + kv[1] + "')");
                }
                User u = User.create(7, "Олена", "K", "POS", 1, "", Print2Type.ALL, false, 0, null, 0, "", "", "");
                PrroConf conf = PrroHelper.getAvailablePrros(db, u).get(0);
                MyAsyncTaskResult r = CheckboxTest.run(AsyncAction.PRRO_GET_STATE, conf);
                assertTrue(String.valueOf(r.getError()), r.getError().getMessage().contains("UnsatisfiedLinkError: no prro_local"));
            }
        }
    }
}
