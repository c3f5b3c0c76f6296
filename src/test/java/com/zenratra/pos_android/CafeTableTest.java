/*
 * Checks the cafe table picker against a fresh test database. The first test seeds users, tables
 * in two halls and open bills. It then inspects the adapter's mixed list of hall names and Table
 * items, the text drawn on a table tile, and the result returned when a table is tapped. The
 * second test holds a write lock on the tables, so the screen's background load can only finish
 * while the activity is stopped. It then checks that the list is filled once the activity is
 * resumed.
 */
package com.zenratra.pos_android;

import static com.zenratra.pos_android.TestDb.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenratra.pos_android.data.Table;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;

/** The table picker: halls with their tables, open bills and waiters; a tapped table goes back to the caller. */
@RunWith(RobolectricTestRunner.class)
public class CafeTableTest {

    @Test
    public void loadsHallsWithTablesAndReturnsTheTappedTable() throws Exception {
        try (Connection c = TestDb.fresh()) {
            // Tables 2 and 3 share one hall, so the list gets two hall headers. Table 3 gets two
            // bills from two different users, table 2 gets one.
            TestDb.exec(c, "INSERT INTO Users (Ind, Nt, Level, Typex) VALUES (1,'Іра','K','CAFE'),(2,'Петро','K','CAFE')",
                    "INSERT INTO Rest_stol (Ind, Nt, Hall) VALUES (1,'Стіл 1','Веранда'),(2,'Стіл 2','Основний'),(3,'Стіл 3','Основний')",
                    "INSERT INTO Rest_cheks (Nc, Stol, User) VALUES (10,3,1),(11,3,2),(12,2,1)");
            try (ActivityController<ActivityCafeTable> ac = Robolectric.buildActivity(ActivityCafeTable.class).setup()) {
                ActivityCafeTable a = ac.get();
                // Loading runs in the background, so the adapter is polled until it has rows.
                await(() -> a.mAdapterTable.getItemCount() > 0);
                ArrayList<?> data = a.mAdapterTable.getData();
                // Halls arrive as String headers and tables as Table items, which are mapped to
                // their ids here. Each hall name is followed by its tables, which gives five rows
                // in all.
                assertEquals(Arrays.asList("Веранда", 1L, "Основний", 2L, 3L), Arrays.asList(data.stream()
                        .map(o -> o instanceof Table ? (Object) ((Table) o).id() : o).toArray()));
                // Row 4 is table 3 with bills 10 and 11 from users 1 and 2. So it counts two bills
                // and joins both waiter names.
                Table t3 = (Table) data.get(4);
                assertEquals(2, t3.billQty());
                assertEquals("Іра, Петро", t3.waiters());

                RecyclerView rv = a.findViewById(R.id.rv_table);
                // row lays the list out first, so that a view holder exists for position 4.
                View tile = CafeTestUtil.row(rv, 4);
                assertEquals("Стіл 3 (рахунків: 2)", ((TextView) tile.findViewById(R.id.tvNumberTable)).getText().toString());
                CafeTestUtil.row(rv, 0).performClick(); // a hall header: nothing happens
                assertTrue(!a.isFinishing());
                tile.performClick();
                ShadowActivity sa = shadowOf(a);
                assertEquals(Activity.RESULT_OK, sa.getResultCode());
                assertEquals(t3, sa.getResultIntent().getParcelableExtra("Table"));
            }
        }
    }

    @Test
    public void tablesLoadedWhileTheScreenWasAwayShowOnReturn() throws Exception {
        try (Connection c = TestDb.fresh()) {
            TestDb.exec(c, "INSERT INTO Rest_stol (Ind, Nt, Hall) VALUES (1,'Стіл 1','Зал')");
            try (Connection lock = java.sql.DriverManager.getConnection(TestDb.URL, TestDb.USER, TestDb.PASS)) {
                // A second connection holds the lock, so the screen's query blocks until the
                // unlock below. That unlock comes after the screen has been stopped and its state
                // saved.
                TestDb.exec(lock, "LOCK TABLES Rest_stol WRITE");
                ActivityController<ActivityCafeTable> ac = Robolectric.buildActivity(ActivityCafeTable.class).setup();
                ac.pause().stop().saveInstanceState(new android.os.Bundle()); // the app goes to the background
                TestDb.exec(lock, "UNLOCK TABLES");
                ActivityCafeTable a = ac.get();
                // mAsyncTable is static, so it is read through the class; a null task is accepted
                // as well as a finished one.
                await(() -> ActivityCafeTable.mAsyncTable == null || ActivityCafeTable.mAsyncTable.getStatus() == android.os.AsyncTask.Status.FINISHED);
                ac.restart().resume(); // and comes back to the same screen
                // The two rows are one hall header and its single table.
                await(() -> a.mAdapterTable.getItemCount() == 2);
                ac.pause().stop().destroy();
            }
        }
    }
}
