package com.zenratra.pos_android;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The tests' network ESC/POS printer: a socket on 127.0.0.1 (an ephemeral port) that keeps each job it is sent, one a connection. */
public final class TestPrinter implements AutoCloseable {
    /** The code page the printers get with no setup_cyrillic_method_number. */
    public static final Charset CP866 = Charset.forName("IBM866");
    public final ServerSocket server;
    public final List<byte[]> jobs = Collections.synchronizedList(new ArrayList<>());

    public TestPrinter() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
                    jobs.add(in.readAllBytes());
                } catch (IOException ignored) {
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Job i as text, once it has come (TestDb.await's time limit). */
    public String job(int i, Charset charset) {
        TestDb.await(() -> jobs.size() > i);
        return new String(jobs.get(i), charset);
    }

    /** Every job so far, one after another, as text. */
    public String text(Charset charset) {
        StringBuilder sb = new StringBuilder();
        synchronized (jobs) {
            for (byte[] job : jobs) sb.append(new String(job, charset));
        }
        return sb.toString();
    }

    /** The Conf_user rows that make this the user's network printer number n (58 mm, 32 letters); settings: further name, value pairs. */
    public String confRows(int user, int n, String... settings) {
        String p = ", (" + user + ", 'printer_" + n + "_";
        StringBuilder sql = new StringBuilder("INSERT INTO Conf_user (User, Nt, Val) VALUES (" + user + ", 'printer_" + n + "_name', 'P" + n + "')")
                .append(p).append("connection_type', 'Network')").append(p).append("ip', '127.0.0.1')")
                .append(p).append("port', '").append(server.getLocalPort()).append("')")
                .append(p).append("with', '58')").append(p).append("letters_per_line', '32')");
        for (int i = 0; i < settings.length; i += 2) sql.append(p).append(settings[i]).append("', '").append(settings[i + 1]).append("')");
        return sql.toString();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
