package com.zenratra.pos_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenratra.pos_android.data.User;

import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers of the cafe tests: waiting for AsyncTasks, rows, dialogs, SQL, and a printer stand-in socket. */
final class CafeTestUtil {
    private CafeTestUtil() {
    }

    /** A cafe waiter (typex is also given as pass: User.create's order of these two differs from the value class's). */
    static User user(long id, String name, String level) {
        return User.create(id, name, level, "CAFE", 1, "CAFE", com.zenratra.pos_android.data.Print2Type.NONE, true, 0, new ArrayList<>(), 0, "", "", "");
    }

    /** Picasso with no network: every image request fails, so the screens show their placeholders. */
    static void offlineImages() {
        com.squareup.picasso.Picasso p = new com.squareup.picasso.Picasso.Builder(org.robolectric.RuntimeEnvironment.getApplication())
                .addRequestHandler(new com.squareup.picasso.RequestHandler() {
                    @Override
                    public boolean canHandleRequest(com.squareup.picasso.Request data) {
                        return true;
                    }

                    @Override
                    public Result load(com.squareup.picasso.Request request, int networkPolicy) throws java.io.IOException {
                        throw new java.io.IOException("no network in tests");
                    }
                }).build();
        org.robolectric.util.ReflectionHelpers.setStaticField(com.squareup.picasso.Picasso.class, "singleton", p);
    }

    /** Idles the main looper until the condition holds (AsyncTasks run on a real background thread); fails after 20 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** The row view at a position of a list, laid out first. */
    static View row(RecyclerView rv, int position) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 800, 1600);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Swipes a list row left, as ItemTouchHelper reports it to the list's swipe callback. */
    static void swipe(RecyclerView rv, int position) {
        row(rv, position);
        for (int i = 0; i < rv.getItemDecorationCount(); i++) {
            if (rv.getItemDecorationAt(i) instanceof androidx.recyclerview.widget.ItemTouchHelper) {
                androidx.recyclerview.widget.ItemTouchHelper.Callback cb = org.robolectric.util.ReflectionHelpers.getField(rv.getItemDecorationAt(i), "mCallback");
                cb.onSwiped(rv.findViewHolderForAdapterPosition(position), androidx.recyclerview.widget.ItemTouchHelper.LEFT);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a view of the newest dialog. */
    static void clickInDialog(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first column of the first row, as a string (null for no row). */
    static String q(Connection c, String sql) throws Exception {
        try (ResultSet rs = c.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** A network ESC/POS printer on 127.0.0.1 (ephemeral port): collects each received job as Windows-1251 text. */
    static final class Printer implements AutoCloseable {
        final ServerSocket server;
        final List<String> jobs = Collections.synchronizedList(new ArrayList<>());

        Printer() throws Exception {
            server = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
            Thread t = new Thread(() -> {
                while (!server.isClosed()) {
                    try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
                        ByteArrayOutputStream buf = new ByteArrayOutputStream();
                        in.transferTo(buf);
                        jobs.add(new String(buf.toByteArray(), Charset.forName("windows-1251")));
                    } catch (Exception ignored) {
                    }
                }
            });
            t.setDaemon(true);
            t.start();
        }

        /** Conf_user rows making this the user's printer number n. */
        String confRows(int user, int n) {
            String p = "(" + user + ",'printer_" + n + "_";
            return "INSERT INTO Conf_user (User, Nt, Val) VALUES " + p + "name','P" + n + "')," + p + "ip','127.0.0.1'),"
                    + p + "port','" + server.getLocalPort() + "')," + p + "connection_type','network')," + p + "with','58'),"
                    + p + "letters_per_line','32')," + p + "setup_cyrillic_method_number','2')";
        }

        @Override
        public void close() throws Exception {
            server.close();
        }
    }
}
