package com.zenratra.pos_android.prro.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenratra.pos_android.prro.PrroConf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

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

    /** Without the library (another JVM, empty java.library.path) the loader's own error reaches PrroLocalClient's caller. */
    @Test
    public void withoutTheLibraryTheLinkErrorReachesTheCaller() throws Exception {
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.library.path=" + System.getProperty("java.io.tmpdir") + "/no-prro-local",
                "-cp", System.getProperty("java.class.path"), NoLibrary.class.getName())
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.waitFor());
        assertTrue(out, out.contains("java.lang.UnsatisfiedLinkError: no prro_local in java.library.path"));
    }

    public static class NoLibrary {
        public static void main(String[] args) {
            PrroConf conf = new PrroConf();
            conf.key = "a2V5";
            try {
                PrroLocalClient.sendCommand(conf, "{\"Command\":\"Objects\"}");
            } catch (Throwable e) {
                System.out.println(e);
            }
        }
    }
}
