/*
 * Robolectric tests of the cafe screen against a fresh database that seed fills before each test
 * with waiters, tables, two top-level categories, dishes, printer and e-tax rows and two open
 * bills. Each test opens the screen as waiter 1 through open and drives it with taps on list rows,
 * dialogs and menu items. It waits on the activity's fields, progress views and static task
 * fields, then checks both the screen and the rows read back with q. open must run before tapTile;
 * addFromKitchen enters Кухня itself when the item grid is hidden. The controller and connection
 * are closed after every test.
 */
package com.zenratra.pos_android;

import static com.zenratra.pos_android.TestDb.await;
import static com.zenratra.pos_android.CafeTestUtil.clickInDialog;
import static com.zenratra.pos_android.CafeTestUtil.inDialog;
import static com.zenratra.pos_android.CafeTestUtil.q;
import static com.zenratra.pos_android.CafeTestUtil.row;
import static com.zenratra.pos_android.CafeTestUtil.typeInDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.slider.Slider;
import com.zenratra.booking.BookingHostActivity;
import com.zenratra.pos_android.data.Table;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.sql.Connection;
import java.util.List;

/** The cafe screen: bills of tables, their lines from the catalogue, kitchen orders, deleting an empty bill, settings, menu. */
@RunWith(RobolectricTestRunner.class)
public class CafeBillTest {
    Connection c;
    ActivityController<ActivityCafe> ac;
    ActivityCafe a;

    @Before
    public void seed() throws Exception {
        c = TestDb.fresh();
        // Bill 10 belongs to waiter 1 on table 1 and bill 11 to user 2 on table 2. Both categories
        // are top level under parent 0. Салат has Ei 1, the weighed item in these tests. Пиво
        // alone has an e-tax row and has no Main_desc printer row.
        TestDb.exec(c, "INSERT INTO Users (Ind, Nt, Level, Typex) VALUES (1,'Іра','K','CAFE'),(2,'Петро','K','CAFE')",
                "INSERT INTO Rest_stol (Ind, Nt, Hall) VALUES (1,'Стіл 1','Зал'),(2,'Стіл 2','Зал')",
                "INSERT INTO Cat1 (Uin, Cat1, Level, Puin) VALUES (1,'Кухня',1,0),(2,'Бар',1,0)",
                "INSERT INTO Main (Code, Nt, Price, Ei, Cat) VALUES ('101','Борщ',85,0,1),('102','Вареники',60,0,1),('103','Салат',200,1,1),('201','Пиво',50,0,2)",
                "INSERT INTO Main_etax (Code, Isetax) VALUES ('201',1)",
                "INSERT INTO Main_desc (Code, Printer) VALUES ('101',0),('102',1),('103',3)",
                "INSERT INTO Cheks (Nc, User, Kasm) VALUES (10,1,1),(11,2,1)",
                "INSERT INTO Rest_cheks (Nc, Stol, User) VALUES (10,1,1),(11,2,2)");
    }

    @After
    public void close() throws Exception {
        // ac stays null when a test fails before opening the screen.
        if (ac != null) ac.close();
        c.close();
    }

    /** Opens the cafe screen for waiter 1 (level K), and the bill at a list position unless it is negative. */
    void open(int bill) throws Exception {
        CafeTestUtil.offlineImages();
        ac = Robolectric.buildActivity(ActivityCafe.class, new Intent().putExtra("User", CafeTestUtil.user(1, "Іра", "K"))).setup();
        a = ac.get();
        // Both loads must end: the catalogue sets mCategoryCurrent, and the bill list hides its
        // progress view.
        await(() -> a.mCategoryCurrent != null && a.findViewById(R.id.view_progress_bill).getVisibility() == View.GONE);
        if (bill < 0) return;
        row(a.findViewById(R.id.rv_bill_header), bill).performClick();
        // Opening a bill loads its lines, so the same progress view is awaited again.
        await(() -> a.mCurrentHeader != null && a.findViewById(R.id.view_progress_bill).getVisibility() == View.GONE);
    }

    /** Taps a catalogue tile (category or item) and waits for the catalogue task. */
    void tapTile(int rvId, int position) throws Exception {
        row(a.findViewById(rvId), position).performClick();
        // The catalogue task is done only when its progress view is gone and the static task field
        // is null again.
        await(() -> a.findViewById(R.id.view_progress_item).getVisibility() == View.GONE && ActivityCafe.mAsyncCafe == null);
    }

    /** Taps items of the Кухня category (position 0 is "go up"), each added at once. */
    void addFromKitchen(int... positions) throws Exception {
        // At the root, tile 0 is Бар and tile 1 is Кухня. Inside Кухня, tile 1 is Борщ, 2 is
        // Вареники and 3 is Салат.
        if (a.mRvItem.getVisibility() != View.VISIBLE) tapTile(R.id.rv_category, 1);
        for (int p : positions) {
            int before = a.mBillItemList.size();
            double qty = a.mAdapterBillItem.getItemQty();
            tapTile(R.id.rv_item, p);
            // Tapping an item already on the bill raises that line's quantity instead of adding a
            // line, so either change ends the wait.
            await(() -> a.mBillItemList.size() > before || a.mAdapterBillItem.getItemQty() > qty);
        }
    }

    /** Enters a quantity in the open quantity dialog and confirms it. */
    void enterQty(String qty) {
        typeInDialog(R.id.et_qty, qty);
        clickInDialog(R.id.btn_add_item);
    }

    @Test
    public void waiterSeesOwnBillsOpensANewBillOnThePickedTableAndLeaves() throws Exception {
        open(-1);
        assertEquals(1, a.mBillHeaderList.size());
        // Bill 11 belongs to user 2, so only bill 10 is listed. The table name already starts with
        // Стіл, hence the repeated word.
        assertEquals("№10 - Стіл Стіл 1", ((TextView) row(a.findViewById(R.id.rv_bill_header), 0).findViewById(R.id.tv_bill_text)).getText().toString());

        a.findViewById(R.id.btn_new_bill).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ActivityCafeTable.class.getName(), picker.intent.getComponent().getClassName());
        // The picker's answer is faked, with table 2 as its result.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("Table", Table.create(2, "Стіл 2", 1, "Зал", 0, "", "Петро")));
        await(() -> a.mCurrentHeader != null);
        long nc = a.mCurrentHeader.number();
        // The new bill is on table 2, and both its Rest_cheks and Cheks rows carry user 1.
        assertEquals("2 1 1", q(c, "SELECT CONCAT(R.Stol,' ',R.User,' ',C.User) FROM Rest_cheks R JOIN Cheks C ON C.Nc=R.Nc WHERE R.Nc=" + nc));
        assertEquals(2, a.mBillHeaderList.size());
        // A new bill has no lines, so the empty-list view shows.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_rv_empty_item).getVisibility());

        a.findViewById(R.id.btn_bill_up).performClick(); // closes the bill: back to the list
        assertNull(a.mCurrentHeader);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rv_bill_header).getVisibility());
        a.findViewById(R.id.btn_bill_up).performClick(); // from the list: change user?
        // Confirming the change of user closes the screen.
        clickInDialog(R.id.btn_right);
        assertTrue(a.isFinishing());
    }

    @Test
    public void addsPlainWeighedAndEtaxItems() throws Exception {
        open(0);
        addFromKitchen(1, 1); // Борщ twice: one line of 2
        tapTile(R.id.rv_item, 3); // Салат, weighed: the quantity dialog
        enterQty("0.350");
        await(() -> a.mBillItemList.size() == 2);
        // Борщ is one line of 2 × 85 and Салат is 0.350 × 200; codes 101 and 103 set the order.
        assertEquals("2.000 85.00|0.350 200.00", q(c, "SELECT GROUP_CONCAT(Quant,' ',Price ORDER BY Code SEPARATOR '|') FROM Rest_opr WHERE Nc=10"));

        tapTile(R.id.rv_item, 0); // go up
        tapTile(R.id.rv_category, 0); // Бар
        tapTile(R.id.rv_item, 1); // Пиво: e-tax tag first
        clickInDialog(R.id.btn_right); // no tag entered (a harmless mistake): nothing is added
        assertEquals(2, a.mBillItemList.size());
        typeInDialog(R.id.etext, "AB12345678");
        clickInDialog(R.id.btn_right);
        await(() -> a.mBillItemList.size() == 3);
        // The tag is logged with the item code and with bill number 10 as Ndoc.
        assertEquals("201 AB12345678 10", q(c, "SELECT CONCAT(Code,' ',Etax,' ',Ndoc) FROM Main_etax_hist"));
    }

    @Test
    public void editsALineAndDeletesAnother() throws Exception {
        open(0);
        addFromKitchen(1, 2);
        RecyclerView lines = a.findViewById(R.id.rv_bill_item);
        row(lines, 0).performClick();
        enterQty("3");
        await(() -> a.mBillItemList.get(0).qty() == 3);
        assertEquals("3.000", q(c, "SELECT Quant FROM Rest_opr WHERE Code='101'"));

        row(lines, 1).performClick();
        // A quantity of 0 asks to delete the line, which needs the confirmation below.
        enterQty("0");
        clickInDialog(R.id.btn_right); // confirm the delete
        await(() -> a.mBillItemList.size() == 1);
        assertEquals(1, lines.getAdapter().getItemCount());
        assertEquals("101", q(c, "SELECT GROUP_CONCAT(Code) FROM Rest_opr WHERE Nc=10"));
        // Only Борщ is left: 3 × 85 = 255.00.
        assertEquals("255.00", ((TextView) a.findViewById(R.id.tv_item_sum)).getText().toString());
    }

    @Test
    public void ordersToEachKitchenPrinterThenResetsUnsentLines() throws Exception {
        try (TestPrinter hot = new TestPrinter(); TestPrinter cold = new TestPrinter()) {
            // hot gets the rows built with 0 and cold those built with 1, matching Борщ's printer
            // 0 and Вареники's printer 1 in Main_desc.
            TestDb.exec(c, hot.confRows(1, 0), cold.confRows(1, 1));
            open(0);
            addFromKitchen(1, 2);
            a.findViewById(R.id.btn_bill_order).performClick();
            // Ordering marks every line printed and sends one job to each printer; each job is
            // read back as CP866 text.
            await(() -> a.mBillItemList.stream().allMatch(i -> i.printed() == 1) && hot.jobs.size() == 1 && cold.jobs.size() == 1);
            assertTrue(hot.job(0, TestPrinter.CP866).contains("Борщ") && !hot.job(0, TestPrinter.CP866).contains("Вареники"));
            assertTrue(cold.job(0, TestPrinter.CP866).contains("Вареники"));
            // Ordering also stores the bill sum, 85 + 60 = 145.00.
            assertEquals("145.00", q(c, "SELECT Sum FROM Rest_cheks WHERE Nc=10"));

            addFromKitchen(2); // Вареники again, unsent: reset drops the line
            a.findViewById(R.id.btn_ord_reset).performClick();
            await(() -> a.mBillItemList.size() == 2);
            // Only the sent lines remain, so no row is left with Printed 0.
            assertEquals("0", q(c, "SELECT COUNT(*) FROM Rest_opr WHERE Nc=10 AND Printed=0"));

            tapTile(R.id.rv_item, 3); // Салат goes to printer 3, which is not set (a harmless mistake)
            enterQty("0.200");
            await(() -> a.mBillItemList.size() == 3);
            a.findViewById(R.id.btn_bill_order).performClick();
            await(() -> a.mBillItemList.stream().allMatch(i -> i.printed() == 1));
            String message = ((TextView) inDialog(R.id.tv_message)).getText().toString();
            assertTrue(message, message.contains(a.getString(R.string.item_S_need_to_print_on_D_printer_which_is_not_set, "Салат", 3)));
            // Салат still ends up printed, but neither printer got another job, so the total stays
            // at 2.
            assertEquals(2, hot.jobs.size() + cold.jobs.size());
        }
    }

    @Test
    public void deletesOnlyAnEmptyBill() throws Exception {
        TestDb.exec(c, "INSERT INTO Cheks (Nc, User, Kasm) VALUES (12,1,1)", "INSERT INTO Rest_cheks (Nc, Stol, User) VALUES (12,2,1)",
                "INSERT INTO Rest_opr (Code, Nt, Quant, Price, Nc) VALUES ('101','Борщ',1,85,10)");
        open(-1);
        RecyclerView bills = a.findViewById(R.id.rv_bill_header);
        CafeTestUtil.swipe(bills, 0); // bill 10 has a line: refused
        assertEquals(a.getString(R.string.bill_has_items_delete_is_impossible), ((TextView) inDialog(R.id.tv_message)).getText().toString());
        clickInDialog(R.id.btn_right);
        // Position 1 is bill 12, added above with no lines, so this delete is allowed once
        // confirmed.
        CafeTestUtil.swipe(bills, 1);
        clickInDialog(R.id.btn_right);
        await(() -> a.mBillHeaderList.size() == 1);
        // Bill 12 is gone from both tables, while 10 and 11 stay.
        assertEquals("10,11 10,11", q(c, "SELECT CONCAT((SELECT GROUP_CONCAT(Nc ORDER BY Nc) FROM Rest_cheks),' ',(SELECT GROUP_CONCAT(Nc ORDER BY Nc) FROM Cheks))"));
    }

    @Test
    public void searchByExactCodeAddsTheItemAtOnce() throws Exception {
        open(0);
        EditText search = a.findViewById(R.id.edit_search);
        search.setText("10"); // no such code: what matches is listed, nothing is added
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A null mAsyncCatalog means the search task has ended.
        await(() -> a.mIsSearchItemDisplayed && ActivityCafe.mAsyncCatalog == null);
        assertEquals(0, a.mBillItemList.size());
        // 102 is an exact code, so the item goes straight onto the bill with quantity 1.
        search.setText("102");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> a.mBillItemList.size() == 1);
        assertEquals("Вареники 1.000", q(c, "SELECT CONCAT(Nt,' ',Quant) FROM Rest_opr WHERE Nc=10"));
    }

    @Test
    public void gridSizeSettingsPreviewRevertAndSave() throws Exception {
        TestDb.exec(c, "INSERT INTO Conf_user (User, Nt, Val) VALUES (1,'andr_cafe_cat_scale','3')");
        open(-1);
        GridLayoutManager cats = (GridLayoutManager) ((RecyclerView) a.findViewById(R.id.rv_category)).getLayoutManager();
        // The stored scale 3 gives 5 columns and slider value 0 gives 2, so in both cases the
        // column count is the scale plus 2.
        await(() -> cats.getSpanCount() == 5);
        a.findViewById(R.id.ib_cafe_view_settings).performClick();
        ((Slider) inDialog(R.id.slider_boutique_category_scale)).setValue(0);
        assertEquals(2, cats.getSpanCount()); // live preview
        // Closing without saving restores the span from the stored scale.
        clickInDialog(R.id.btn_boutique_view_close);
        assertEquals(5, cats.getSpanCount());

        a.findViewById(R.id.ib_cafe_view_settings).performClick();
        ((Slider) inDialog(R.id.slider_boutique_category_scale)).setValue(0);
        ((Slider) inDialog(R.id.slider_boutique_item_scale)).setValue(2);
        clickInDialog(R.id.btn_boutique_view_save);
        // Saving writes both scales as rows for user 1, replacing the seeded category scale 3.
        await(() -> "andr_cafe_cat_scale=0,andr_cafe_item_scale=2".equals(q(c, "SELECT GROUP_CONCAT(Nt,'=',Val ORDER BY Nt) FROM Conf_user WHERE User=1")));
        assertEquals(2, cats.getSpanCount());
    }

    @Test
    public void bookingMenuItemStartsTheBookingScreen() throws Exception {
        open(-1);
        a.findViewById(R.id.ib_show_menu_ext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup is the newest window in WindowManagerGlobal's private view list, which is read
        // by reflection.
        List<View> windows = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(Class.forName("android.view.WindowManagerGlobal"), "getInstance"), "mViews");
        ListView menu = findList(windows.get(windows.size() - 1));
        assertEquals(a.getString(R.string.booking), ((MenuItem) menu.getAdapter().getItem(1)).getTitle().toString());
        // Position 1 is the booking entry checked above.
        menu.performItemClick(null, 1, 1);
        assertEquals(BookingHostActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Searches depth-first and returns the first ListView among a view's descendants, then the
     * view itself if it is one; returns null when there is none.
     */
    static ListView findList(View v) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = findList(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return v instanceof ListView ? (ListView) v : null;
    }

    @Test
    public void rotatingWhileTheCatalogueLoadsKeepsItsTask() throws Exception {
        CafeTestUtil.offlineImages();
        // A second connection holds a write lock on Cat1, so the catalogue query blocks while the
        // bill list, which does not wait on it, still loads.
        try (Connection lock = java.sql.DriverManager.getConnection(TestDb.URL, TestDb.USER, TestDb.PASS)) {
            TestDb.exec(lock, "LOCK TABLES Cat1 WRITE");
            ac = Robolectric.buildActivity(ActivityCafe.class, new Intent().putExtra("User", CafeTestUtil.user(1, "Іра", "K"))).setup();
            await(() -> ac.get().mBillHeaderList.size() == 1); // the bills came back first; the catalogue still waits
            // The screen is recreated while the catalogue task is blocked; after the unlock, its
            // result must reach the new activity.
            ac.recreate();
            TestDb.exec(lock, "UNLOCK TABLES");
        }
        // ac.get now returns the recreated activity.
        a = ac.get();
        await(() -> a.mCategoryCurrent != null);
        // Both top-level categories are shown at the root.
        assertEquals(2, a.mCategoriesDisplayed.size());
    }

    @Test
    public void goUpFromItemsRedrawsTheCategoryGrid() throws Exception {
        open(0);
        tapTile(R.id.rv_category, 1); // Кухня
        tapTile(R.id.rv_item, 0); // go up, to the root: no "go up" tile there
        // At the root, position 0 is Бар and not a go-up tile, which shows the grid was redrawn
        // for the root.
        assertEquals("Бар", ((TextView) row(a.findViewById(R.id.rv_category), 0).findViewById(R.id.tvItemName)).getText().toString());
    }
}
