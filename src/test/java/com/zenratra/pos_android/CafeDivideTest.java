package com.zenratra.pos_android;

import static com.zenratra.pos_android.CafeTestUtil.clickInDialog;
import static com.zenratra.pos_android.CafeTestUtil.q;
import static com.zenratra.pos_android.CafeTestUtil.row;
import static com.zenratra.pos_android.CafeTestUtil.typeInDialog;
import static com.zenratra.pos_android.CafeTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.sql.Connection;

/** Dividing a bill: the moved quantities leave the old bill and make a new bill on the same table. */
@RunWith(RobolectricTestRunner.class)
public class CafeDivideTest {

    static void move(RecyclerView old, int position, String qty) {
        row(old, position).performClick();
        typeInDialog(R.id.et_qty, qty);
        clickInDialog(R.id.btn_add_item);
    }

    @Test
    public void movesLinesIntoANewBillOnTheSameTable() throws Exception {
        try (Connection c = CafePayTest.seedBill();
             ActivityController<ActivityCafeDivide> ac = Robolectric.buildActivity(ActivityCafeDivide.class, CafePayTest.payIntent()).setup()) {
            ActivityCafeDivide a = ac.get();
            RecyclerView old = a.findViewById(R.id.rv_divide_old);
            move(old, 0, "5"); // more than the bill holds (a harmless mistake): nothing moves
            assertEquals(0, a.mBillItemListNew.size());
            typeInDialog(R.id.et_qty, "1");
            clickInDialog(R.id.btn_add_item);
            move(old, 1, "1");
            assertEquals(1, a.mBillItemListOld.size());
            assertEquals(2, a.mBillItemListNew.size());

            a.findViewById(R.id.btn_divide).performClick();
            waitFor(a::isFinishing);
            assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("IsBillDivided", false));
            assertEquals("101:1.000", q(c, "SELECT GROUP_CONCAT(Code,':',Quant) FROM Rest_opr WHERE Nc=10"));
            String nc = q(c, "SELECT Nc FROM Rest_cheks WHERE Nc<>10");
            assertEquals("1 1 145.00", q(c, "SELECT CONCAT(Stol,' ',User,' ',Sum) FROM Rest_cheks WHERE Nc=" + nc));
            assertEquals("85.00", q(c, "SELECT Sum FROM Rest_cheks WHERE Nc=10"));
            assertEquals("101:1.000:85.00 102:1.000:60.00", q(c, "SELECT GROUP_CONCAT(Code,':',Quant,':',Price ORDER BY Code SEPARATOR ' ') FROM Rest_opr WHERE Nc=" + nc));
        }
    }
}
