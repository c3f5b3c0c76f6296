/*
 * Runs the catalog task against a freshly seeded database and checks the Object[] it posts. run
 * clears the collected results, executes the task with its arguments and waits until the listener
 * records one. It then asserts the result carries no error and returns its array. The single test
 * seeds a two-level category tree plus items with pictures, a printer and an e-tax row. It loads
 * the tree, then the items of one category, then the same items for a user built with false.
 */
package com.zenratra.pos_android;

import static com.zenratra.pos_android.TestDb.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenratra.pos_android.async.AsyncAction;
import com.zenratra.pos_android.async.AsyncCatalog;
import com.zenratra.pos_android.async.AsyncListener;
import com.zenratra.pos_android.data.Category;
import com.zenratra.pos_android.data.Item;
import com.zenratra.pos_android.util.MyAsyncTaskResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/** The catalog task's result layouts, which the POS and cafe screens index into. */
@RunWith(RobolectricTestRunner.class)
public class AsyncCatalogTest {
    /**
     * Filled only by the listener's postResult; run reads element 0, so the list must be emptied
     * before each call.
     */
    final List<MyAsyncTaskResult> posted = new ArrayList<>();

    final AsyncListener listener = new AsyncListener() {
        @Override public Context getContext() { return RuntimeEnvironment.getApplication(); }
        @Override public void showProgress(AsyncAction action, boolean show) { }
        @Override public void postResult(AsyncAction action, MyAsyncTaskResult result) { posted.add(result); }
    };

    Object[] run(AsyncAction action, Object... args) {
        posted.clear();
        AsyncCatalog task = new AsyncCatalog(listener, action);
        task.execute(args);
        await(() -> !posted.isEmpty());
        assertNull(posted.get(0).getError());
        return (Object[]) posted.get(0).getResult();
    }

    @Test
    public void categoryTreeAndItemsCarryParentImagePrinterEtaxAndCardFlag() throws Exception {
        try (Connection db = TestDb.fresh()) {
            // Item 2001 sits in category 9, which is not the category loaded below, so it must
            // stay out of the item list.
            TestDb.exec(db, "INSERT INTO Conf (Nt, Val) VALUES ('Disc', 'DC')",
                    "INSERT INTO Cat1 (Uin, Cat1, Level, Puin, Pict) VALUES (1, 'Напої', 0, 0, ''), (2, 'Соки', 1, 1, 'cat/juice.png')",
                    "INSERT INTO Main (Code, Nt, Price, Ei, Cat, C2, Dopinf) VALUES ('1001', 'Сік яблучний', 40, 0, 2, 3, 1), ('DC01', 'Картка 5%', 5, 0, 2, 0, 2), ('2001', 'Хліб', 20, 0, 9, 1, 0)",
                    "INSERT INTO Pictlib (Code, Fold, Pict) VALUES ('1001', 'goods', 'juice.png')",
                    "INSERT INTO Main_desc (Code, Printer) VALUES ('1001', 2)",
                    "INSERT INTO Main_etax (Code, Isetax) VALUES ('1001', 1)");

            Object[] tree = run(AsyncAction.LOAD_CATEGORIES);
            List<Category> all = (List<Category>) tree[0];
            Category root = (Category) tree[1];
            assertEquals(0, root.uin());
            assertTrue(root.level() < 1);
            // The list holds one entry more than the two Cat1 rows, and the juices category is
            // last, at index 2.
            assertEquals(3, all.size());
            Category juices = all.get(2);
            assertEquals(1, juices.puin());
            assertEquals(1, juices.level());
            assertEquals("cat/juice.png", juices.imagePath());

            Object[] goods = run(AsyncAction.LOAD_CATEGORY_ITEMS, ActivityPosTest.user(true), juices);
            List<Item> items = (List<Item>) goods[0];
            assertEquals(2, items.size());
            Item juice = items.get(1);
            assertEquals("1001", juice.code());
            // The item picture joins the Pictlib folder and file, so 'goods' and 'juice.png' give
            // 'goods/juice.png'; the category picture is Cat1.Pict as stored.
            assertEquals("goods/juice.png", juice.imagePath());
            // Printer comes from the Main_desc row and c2 from Main.C2.
            assertEquals(2, juice.printer());
            assertEquals(3, juice.c2());
            assertTrue(juice.isEtax() && juice.isFreePrice() && !juice.isDiscountCard());
            Item card = items.get(0);
            assertTrue(card.isDiscountCard());
            assertEquals(0, card.printCategory());
            // The card has no Pictlib row; its picture is a fixed file name taken from string
            // resources.
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.img_lib_discount_card_file_name), card.imagePath());
            // Same category, but with a user built with false: the juice at index 1 keeps its
            // Main_etax row yet reports no e-tax.
            assertFalse(((List<Item>) run(AsyncAction.LOAD_CATEGORY_ITEMS, ActivityPosTest.user(false), juices)[0]).get(1).isEtax());
        }
    }
}
