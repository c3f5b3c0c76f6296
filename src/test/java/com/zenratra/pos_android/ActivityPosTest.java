package com.zenratra.pos_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenratra.pos_android.data.BillItem;
import com.zenratra.pos_android.data.Print2Type;
import com.zenratra.pos_android.data.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** The cashier's sale screen against the schema's database: catalog search, bill lines, parked bills, checkout. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPosTest {
    Connection db;

    @Before
    public void setUp() throws Exception {
        ActivityPos.mAsyncPos = null;
        ActivityPos.mAsyncCatalog = null;
        db = TestDb.fresh();
        TestDb.exec(db, "INSERT INTO Main (Code, Nt, Price, Ei, Cat, C2) VALUES "
                + "('1001','Молоко 2,5%',32.50,0,1,1),('1002','Молоко козяче',55.00,0,1,1),('2001','Хліб житній',20.00,0,2,1)");
    }

    @After
    public void tearDown() throws Exception {
        db.close();
    }

    static User user(boolean etax) {
        return User.create(1, "Олена", "K", "POS", 1, "1234", Print2Type.NONE, etax, 0, new ArrayList<>(), 0, "", "", "");
    }

    static ActivityPos start(User u) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityPos.class).putExtra("User", u);
        return Robolectric.buildActivity(ActivityPos.class, i).setup().get();
    }

    /** Idles the main looper until cond holds; background tasks run on real threads. */
    static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out");
    }

    static void waitTasks() {
        waitFor(() -> ActivityPos.mAsyncPos == null && ActivityPos.mAsyncCatalog == null);
    }

    static void search(ActivityPos a, String text) {
        EditText e = a.findViewById(R.id.edit_search);
        e.setText(text);
        e.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitTasks();
    }

    static View row(RecyclerView rv, int position) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, h);
        return h.itemView;
    }

    static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String snackbar(ActivityPos a) {
        TextView t = a.findViewById(com.google.android.material.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    @Test
    public void searchAddsOneHitPicksFromSeveralAndReportsNone() {
        ActivityPos a = start(user(false));

        search(a, "1001");
        search(a, "1001");
        assertEquals(1, a.mBillItemList.size());
        assertEquals(2.0, a.mBillItemList.get(0).qty(), 0.0001);
        assertEquals("65.00", a.mTvItemSum.getText().toString());

        search(a, "молоко");
        assertEquals(View.VISIBLE, a.findViewById(R.id.vg_found_list).getVisibility());
        row(a.findViewById(R.id.rv_found_list), 2).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.vg_found_list).getVisibility());
        assertEquals(2, a.mBillItemList.size());
        assertEquals("1002", a.mBillItemList.get(1).code());

        search(a, "9999999");
        assertEquals(2, a.mBillItemList.size());
        assertEquals(a.getString(R.string.nothing_found_to_request_S, "9999999"), snackbar(a));
    }
}
