package com.zenratra.pos_android;

import static com.zenratra.pos_android.TestDb.await;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;
import com.zenratra.pos_android.data.Print2Type;
import com.zenratra.pos_android.data.User;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Helpers of the cafe tests: waiting for AsyncTasks, rows, dialogs, SQL, images offline, a printer stand-in socket. */
final class CafeTestUtil {
    private CafeTestUtil() {
    }

    /** A cafe waiter (typex is also given as pass: User.create's order of these two differs from the value class's). */
    static User user(long id, String name, String level) {
        return User.create(id, name, level, "CAFE", 1, "CAFE", Print2Type.NONE, true, 0, new ArrayList<>(), 0, "", "", "");
    }

    /** Picasso with no network: every image request fails, so the screens show their placeholders. */
    static void offlineImages() {
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", new Picasso.Builder(RuntimeEnvironment.getApplication())
                .addRequestHandler(new RequestHandler() {
                    @Override
                    public boolean canHandleRequest(Request data) {
                        return true;
                    }

                    @Override
                    public Result load(Request request, int networkPolicy) throws IOException {
                        throw new IOException("no network in tests");
                    }
                }).build());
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
            if (rv.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                ItemTouchHelper.Callback cb = ReflectionHelpers.getField(rv.getItemDecorationAt(i), "mCallback");
                cb.onSwiped(rv.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A view of the newest dialog. */
    static <T extends View> T inDialog(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    static void clickInDialog(int id) {
        inDialog(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into a text field of the newest dialog. */
    static void typeInDialog(int id, String text) {
        ((TextView) inDialog(id)).setText(text);
    }

    /** The first column of the first row, as a string (null for no row). */
    static String q(Connection c, String sql) {
        try (ResultSet rs = c.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A network ESC/POS printer on 127.0.0.1 (ephemeral port): collects each received job as Windows-1251 text. */
    static final class Printer implements AutoCloseable {
        final ServerSocket server;
        final List<String> jobs = Collections.synchronizedList(new ArrayList<>());

        Printer() throws IOException {
            server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
            Thread t = new Thread(() -> {
                while (!server.isClosed()) {
                    try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
                        ByteArrayOutputStream buf = new ByteArrayOutputStream();
                        in.transferTo(buf);
                        jobs.add(new String(buf.toByteArray(), Charset.forName("windows-1251")));
                    } catch (IOException ignored) {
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
        public void close() throws IOException {
            server.close();
        }
    }
}
