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

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;

/** Helpers of the cafe tests: rows, dialogs, SQL, images offline. */
final class CafeTestUtil {
    private CafeTestUtil() {
    }

    /** A cafe waiter (typex is also given as pass: User.create's order of these two differs from the value class's). */
    static User user(long id, String name, String level) {
        return User.create(id, name, level, "CAFE", 1, "CAFE", Print2Type.NONE, true, 0, new ArrayList<>(), 0, "", "", "");
    }

    /** The address of the last image a screen asked for. */
    static volatile android.net.Uri lastImage;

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
                        lastImage = request.uri;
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
}
