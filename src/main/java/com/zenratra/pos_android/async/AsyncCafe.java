/*
 * Runs one cafe bill operation against the shared database connection off the main thread and
 * hands the result back to whichever screen is attached. onPreExecute records connectivity and
 * shows progress. doInBackground calls doWork and retries it only on SQL state 08S01
 * (communication link failure). doWork dispatches on mAction, reads params by position, and
 * returns an Object[] whose slot order the listener relies on. onPostExecute hides progress and
 * posts the result, and drops it if no screen is attached. The static insert, update and delete
 * helpers keep Rest_cheks.Sum equal to the value of printed rows, the same quantity that
 * ORDER_BILL_ITEMS recomputes in full.
 */
package com.zenratra.pos_android.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.zenratra.pos_android.App;
import com.zenratra.pos_android.R;
import com.zenratra.pos_android.data.BillHeader;
import com.zenratra.pos_android.data.BillItem;
import com.zenratra.pos_android.data.Table;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.print.PrintHelper;
import com.zenratra.pos_android.print.PrinterConf;
import com.zenratra.pos_android.print.PrinterConnType;
import com.zenratra.pos_android.print.TPL_TYPE;
import com.zenratra.pos_android.util.MyAsyncTaskResult;
import com.zenratra.pos_android.util.MyCustomException;
import com.zenratra.pos_android.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class AsyncCafe extends AsyncTask<Object, Integer, MyAsyncTaskResult> {

    /**
     * Current screen, or null while detached. Every progress and result call checks it for null
     * first, so a detached task keeps working but reports nothing.
     */
    AsyncListener    mListener;
    /**
     * Fixed for the task's life. It selects the branch in doWork and is passed back with progress
     * and results so the listener can tell which operation finished.
     */
    AsyncAction      mAction;
    /**
     * Computed once on the UI thread in onPreExecute, so doInBackground never reads the listener's
     * context. It is false whenever no listener was attached at start.
     */
    boolean          isOnline;

    /**
     * The listener may later be swapped through onAttached and onDetached, but the action never
     * changes.
     */
    public AsyncCafe(AsyncListener fragment, AsyncAction action) {
        mAction = action;
        mListener = fragment;
    }

    @Override
    protected void onPreExecute() {

        // A missing listener counts as offline, so a task started without a screen fails at once
        // with the no-internet message instead of touching the database.
        isOnline = mListener != null && Util.isOnline(mListener.getContext());

        if (isOnline) mListener.showProgress(mAction, true);
    }

    /**
     * The attached screen for printing, since a Bluetooth printer may ask for a permission, or the
     * application when the screen was detached meanwhile.
     */
    private Context printContext() {
        // Copied into a local because onDetached can null the field on the UI thread while
        // printing runs in the background.
        AsyncListener listener = mListener;
        return listener != null ? listener.getContext() : App.getContext();
    }

    /**
     * Progress is hidden on the leaving screen before the reference is dropped, so that screen is
     * not left with a spinner running.
     */
    public void onDetached() {
        if (mListener != null) mListener.showProgress(mAction, false);
        mListener = null;
    }

    /**
     * Only the currently attached screen can detach itself. An old screen detaching after a new
     * one attached leaves the new listener in place.
     */
    public void onDetached(AsyncListener fragment) {
        if (mListener == fragment) onDetached();
    }

    /**
     * The task is presumably still running, so the new screen is told to show progress for this
     * action right away.
     */
    public void onAttached(AsyncListener fragment) {
        mListener = fragment;
        if (mListener != null) mListener.showProgress(mAction, true);
    }

    /**
     * Never throws. Every failure, including the offline and no-connection cases, is returned as a
     * MyAsyncTaskResult that wraps the exception.
     */
    @Override
    protected MyAsyncTaskResult doInBackground(Object... params) {

        try {

            if (!isOnline) {
                throw new MyCustomException(App.getContext().getString(R.string.no_internet_connection));
            }

            Connection conn = App.getDatabaseConnection();
            if (conn == null) {
                throw new Exception(App.getContext().getString(R.string.unable_to_connect_to_database));
            }

            // All tries reuse the same Connection. Any non-SQL exception, or an SQLException with
            // another state, leaves the loop at once through the outer catch.
            for (int i = 0;  i < App.NUMBER_OF_REQUEST_TRIES; i++) {
                try {
                    return doWork(conn, params);
                } catch (SQLException e) {
                    // A null SQL state is treated as not retryable and is rethrown.
                    if (e.getSQLState() == null  ||  !e.getSQLState().equalsIgnoreCase("08S01"))
                        throw e;
                }
            }

            // Reached only when every try failed with 08S01.
            throw new Exception(App.getContext().getString(R.string.unable_to_connect_to_database));

        } catch (Exception e) {
            return new MyAsyncTaskResult(e);
        }
    }

    /**
     * Each case either returns or throws, so no case falls through into the next. Unknown actions
     * reach the final throw.
     */
    private MyAsyncTaskResult doWork(Connection conn, Object... params) throws Exception {

        switch (mAction) {

            // params[0] is the User. Level "A" sees every bill, and any other level sees only
            // bills whose User column equals its id. The result is [list of BillHeader].
            case LOAD_BILL_HEADERS:
            {
                User user = (User) params[0];

                ResultSet rs;

                ArrayList<BillHeader> billHeaders = new ArrayList<>();

                String where = "";
                // This level test must agree with the one before setLong, so the single
                // placeholder is bound exactly when it is present in the SQL.
                if (!"A".equals(user.level())) {
                    where = "WHERE `User`=?";
                }

                // The LEFT JOINs keep bills with no items. For such a bill SUM yields NULL, and
                // JDBC getDouble reads NULL as 0. QtyTotal and SumTotal cover every row, printed
                // or not, while SumOrdered is the stored Rest_cheks.Sum.
                try (PreparedStatement statement = conn.prepareStatement(
                        String.format("SELECT Rest_cheks.`Nc`,`Sum` As SumOrdered,`Stol`,`Rest_stol`.`Nt` AS Snt, CAST(SUM(Rest_opr.Quant) as DECIMAL(10, 3)) As QtyTotal, CAST(SUM(Rest_opr.Price * Rest_opr.Quant) as DECIMAL(10, 2)) AS SumTotal FROM `Rest_cheks` LEFT JOIN `Rest_stol` ON `Rest_cheks`.`Stol`=`Rest_stol`.`Ind` LEFT JOIN Rest_opr ON Rest_cheks.Nc = Rest_opr.Nc %s GROUP BY Rest_cheks.Nc ORDER BY `Stol`,`Nc` ASC", where))) {

                    if (!"A".equals(user.level())) {
                        statement.setLong(1, user.id());
                    }

                    try (ResultSet resultSet = statement.executeQuery()) {
                        rs = resultSet;
                        if (rs == null) {
                            throw new Exception(App.getContext().getString(R.string.failed_to_load_data));
                        }
                        while (rs.next()) {
                            billHeaders.add(BillHeader.create(rs.getInt("Nc"), rs.getInt("Stol"), rs.getString("Snt"), rs.getDouble("SumOrdered"), rs.getDouble("QtyTotal"), rs.getDouble("SumTotal")));
                        }

                        return new MyAsyncTaskResult<>(new Object[]{billHeaders});
                    }
                }
            }

            // params[0] is the BillHeader. The result is [same header, list of BillItem] for that
            // bill, ordered as the database returns the rows.
            case LOAD_BILL_ITEMS:
            {
                BillHeader billHeader = (BillHeader) params[0];

                ResultSet rs1;

                ArrayList<BillItem> billItems = new ArrayList<>();

                try (Statement statement = conn.createStatement()) {
                    // Disc is the position of the Conf 'Disc' value inside the item code, so 1
                    // means the code starts with that value. Such a row becomes a discount card
                    // with print category 0 and a fixed image name.
                    try (ResultSet resultSet = statement.executeQuery("SELECT R.`Ind`, R.`Code`, `Nt`, `Price`, CAST(`Quant` AS DECIMAL(10, 3)) AS Quant1, Ei, DopInf, `Nc`,`Printed`,Pictlib.`Fold`, Pictlib.`Pict`,INSTR(R.Code, (SELECT Val FROM Conf WHERE Nt='Disc')) As Disc,Main_desc.`Printer` FROM `Rest_opr` R LEFT JOIN `Pictlib` ON R.Code=Pictlib.Code LEFT JOIN `Main_desc` ON R.Code=Main_desc.Code WHERE `Nc`=" + billHeader.number())) {
                        rs1 = resultSet;
                        if (rs1 == null) {
                            throw new Exception(App.getContext().getString(R.string.failed_to_load_data));
                        }
                        while (rs1.next()) {
                            // Free price is Dopinf 1 or 3. The image path is Fold joined with Pict
                            // when Fold is non-empty, otherwise null. The sixth argument, printed,
                            // comes straight from the row.
                            String Fold = rs1.getString("Pictlib.Fold");
                            billItems.add(BillItem.create(
                                    rs1.getLong("Ind"),
                                    rs1.getString("Code"),
                                    rs1.getString("Nt"),
                                    rs1.getInt("Ei"),
                                    rs1.getInt("Dopinf") == 1 || rs1.getInt("Dopinf") == 3,
                                    rs1.getInt("Disc") == 1 ? 0 : rs1.getInt("Dopinf"),
                                    rs1.getInt("Disc") == 1,
                                    rs1.getInt("Disc") == 1 ? App.getContext().getString(R.string.img_lib_discount_card_file_name) : StringUtils.isNotEmpty(Fold) ? FilenameUtils.concat(Fold, rs1.getString("Pictlib.Pict")) : null,
                                    rs1.getDouble("Price"),
                                    rs1.getDouble("Quant1"),
                                    rs1.getLong("Nc"),
                                    rs1.getInt("Printed"),
                                    0,
                                    rs1.getInt("Main_desc.Printer"),
                                    false));
                        }
                        return new MyAsyncTaskResult<>(new Object[]{billHeader, billItems});

                    }
                }
            }

            // Refuses when even one Rest_opr row exists for the bill. Otherwise it removes the
            // Rest_cheks row and then the Cheks row, and each delete must affect at least one row.
            case DELETE_BILL_HEADER:
            {
                BillHeader billHeader = (BillHeader) params[0];

                try (Statement s = conn.createStatement()) {
                    try (ResultSet rs = s.executeQuery(String.format("SELECT `Ind` FROM `Rest_opr` WHERE `Nc`=%s LIMIT 1", billHeader.number()))) {
                        if (rs != null && rs.next()) {
                            throw new Exception(App.getContext().getString(R.string.bill_has_items_delete_is_impossible));
                        }
                    }

                    if (s.executeUpdate(String.format("DELETE FROM `Rest_cheks` WHERE `Nc`=%s", billHeader.number())) == 0) {
                        throw new Exception(App.getContext().getString(R.string.delete_bill_failed));
                    }

                    if (s.executeUpdate(String.format("DELETE FROM `Cheks` WHERE `Nc`=%s", billHeader.number())) == 0) {
                        throw new Exception(App.getContext().getString(R.string.delete_bill_failed));
                    }
                }

                // Returns [the deleted header] so the listener can drop it from its list.
                return new MyAsyncTaskResult(new Object[]{billHeader});
            }

            // params are [BillHeader, caller's item list]. Unprinted rows are removed in the
            // database and in the same list object, and the header is rebuilt from what remains.
            case RESET_BILL:
            {
                BillHeader billHeader = (BillHeader) params[0];
                ArrayList<BillItem> items = (ArrayList<BillItem>) params[1];

                try (PreparedStatement statement = conn.prepareStatement("DELETE FROM `Rest_opr` WHERE `Nc`=? AND Printed=0")) {
                    statement.setLong(1, billHeader.number());
                    // A bill with no unprinted rows affects zero rows here and ends with
                    // data_save_failed.
                    if (statement.executeUpdate() == 0) {
                        throw new Exception(App.getContext().getString(R.string.data_save_failed));
                    }
                }

                for (int i = 0; i < items.size(); i++) {

                    if (items.get(i).printed() == 0) {
                        // Removing shifts later items left, so the index steps back to recheck the
                        // same slot. For [A unprinted, B unprinted], A goes, B moves to 0, and i
                        // returns to 0 to test B.
                        items.remove(i);
                        i--;
                    }
                }

                // Only printed items remain, so the ordered sum and the full sum coincide. For a
                // printed 2 × 3.50 plus an unprinted 1 × 5.00, the result is sum 7.0 and qty 2.
                double sumTotal = 0.00;
                double qtyTotal = 0.000;

                for (int i = 0; i < items.size(); i++) {

                    sumTotal += items.get(i).price() * items.get(i).qty();
                    qtyTotal += items.get(i).qty();
                }

                return new MyAsyncTaskResult(
                        new Object[] {
                                BillHeader.create(
                                        billHeader.number(),
                                        billHeader.tableNumber(),
                                        billHeader.tableName(),
                                        sumTotal,
                                        qtyTotal,
                                        sumTotal),
                                items
                        });
            }
            // params are [header, template item, qty, price]. The database row takes Code, Nt, Ei
            // and Dopinf from the Main catalog, except for discount cards. The returned item
            // carries the generated id and the new qty and price.
            case INSERT_ITEM:
            {
                BillHeader header = (BillHeader) params[0];
                BillItem item = (BillItem) params[1];
                double qty = (double) params[2];
                double price = (double) params[3];

                long itemID = insertItem(mListener, conn, header, item, qty, price);

                BillItem billItem = BillItem.create(itemID, item.code(), item.name(), item.measureUnit(), item.isFreePrice(), item.printCategory(), item.isDiscountCard(), item.imagePath(), price, qty, header.number(), 0, item.c2(), item.printer(), item.isEtax());

                // Tags are copied onto the new item and stored per bill and item code in
                // Main_etax_hist, replacing any earlier tags for that code.
                if (item.tags() != null  &&  item.tags().size() > 0) {
                    billItem.tags().addAll(item.tags());

                    upsertEtaxTags(conn, header, billItem, item.tags());
                }

                return new MyAsyncTaskResult(new Object[]{billItem});
            }
            // params match INSERT_ITEM, with params[1] being the existing item. The header is
            // adjusted by the difference, not re-queried. The result is [new header, old item, new
            // item] so the listener can swap them.
            case UPDATE_ITEM:
            {
                BillHeader header = (BillHeader) params[0];
                BillItem item = (BillItem) params[1];
                double qty = (double) params[2];
                double price = (double) params[3];

                updateItem(mListener, conn, header, item, qty, price);

                BillItem billItem = BillItem.create(item.id(), item.code(), item.name(), item.measureUnit(), item.isFreePrice(), item.printCategory(), item.isDiscountCard(), item.imagePath(), price, qty, item.billNumber(), item.printed(), item.c2(), item.printer(), item.isEtax());

                if (item.tags() != null  &&  item.tags().size() > 0) {
                    billItem.tags().addAll(item.tags());

                    upsertEtaxTags(conn, header, billItem, item.tags());
                }

                return new MyAsyncTaskResult(
                        new Object[]{
                                BillHeader.create(
                                        header.number(),
                                        header.tableNumber(),
                                        header.tableName(),
                                        header.sumOrdered() + (item.printed() > 0 ? qty * price - item.price() * item.qty() : 0.00),
                                        header.qtyTotal() + qty - item.qty(),
                                        header.sumTotal() + qty * price - item.price() * item.qty()),
                                item, billItem
                        });
            }
            // Subtracts the item's value from the header. For a printed 2 × 4.00, sumOrdered and
            // sumTotal fall by 8.00. An unprinted item leaves sumOrdered unchanged. The result is
            // [new header, removed item].
            case DELETE_ITEM:
            {
                BillHeader header = (BillHeader) params[0];
                BillItem item = (BillItem) params[1];

                deleteItem(mListener, conn, header, item);

                return new MyAsyncTaskResult(
                        new Object[]{
                                BillHeader.create(
                                        header.number(),
                                        header.tableNumber(),
                                        header.tableName(),
                                        header.sumOrdered() - (item.printed() > 0 ? item.price() * item.qty() : 0.00),
                                        header.qtyTotal() - item.qty(),
                                        header.sumTotal() - item.price() * item.qty()),
                                item
                        });
            }
            // params are [User, Table or null]. The result is [new header with zero totals].
            case INSERT_BILL:
            {
                User user = (User) params[0];
                Table table = (Table) params[1];
                return new MyAsyncTaskResult(
                        new Object[] {
                                insertNewBill(mListener, conn, user, table)
                        });
            }

            // params are [User, header, caller's item list]. The database is updated first, then
            // the bill is reloaded, then the newly ordered items are printed.
            case ORDER_BILL_ITEMS:
            {
                User user = (User) params[0];
                BillHeader header = (BillHeader) params[1];
                ArrayList<BillItem> billItems = (ArrayList<BillItem>) params[2];

                try (Statement statement = conn.createStatement();) {

                    // For a non-free-price code that already has a printed row, the printed row's
                    // Quant becomes the sum over all rows of that code in the bill. A printed X ×
                    // 2 plus an unprinted X × 1 gives the printed row 3.
                    statement.addBatch(String.format("UPDATE Rest_opr As R1 LEFT JOIN (SELECT Code, SUM(Quant) as SUM_QTY FROM Rest_opr WHERE Nc=%1$s GROUP BY Code) AS grp ON grp.Code = R1.Code SET R1.Quant = grp.SUM_QTY WHERE R1.Printed=1 AND R1.Nc=%1$s AND (Dopinf!=1 AND Dopinf!=3)", header.number()));

                    // Free-price items (Dopinf 1 or 3) are merged by summing Price instead of
                    // Quant into the printed row of the same code.
                    statement.addBatch(String.format("UPDATE Rest_opr As R1 LEFT JOIN (SELECT Code, SUM(Price) as SUM_PRICE FROM Rest_opr WHERE Nc=%1$s GROUP BY Code) AS grp ON grp.Code = R1.Code SET R1.Price = grp.SUM_PRICE WHERE R1.Printed=1 AND R1.Nc=%1$s AND (Dopinf=1 OR Dopinf=3)", header.number()));

                    // Unprinted rows whose code already has a printed row are deleted, since their
                    // amount was folded in above. This must follow the two merges and precede
                    // marking, or the amounts would be lost or counted twice.
                    statement.addBatch(String.format("DELETE Rest_opr FROM Rest_opr LEFT JOIN (SELECT Ind, Code FROM Rest_opr WHERE Printed=1 AND Nc=%1$s) as grp ON grp.Code = Rest_opr.Code WHERE Rest_opr.Printed=0 AND Rest_opr.Nc=%1$s AND grp.Ind IS NOT NULL", header.number()));

                    // What is left unprinted now has a code with no earlier printed row, so it
                    // simply becomes printed.
                    statement.addBatch(String.format("UPDATE `Rest_opr` SET `Printed`=1 WHERE `Printed`=0 AND `Nc`=%1$s", header.number()));

                    // The ordered sum is recomputed from all printed rows instead of adjusted,
                    // which absorbs the merges and deletions above.
                    statement.addBatch(String.format("UPDATE `Rest_cheks` SET `Sum`=(SELECT SUM(`Quant`*`Price`) FROM `Rest_opr` WHERE `Rest_opr`.`Nc`=%1$s AND `Printed`=1) WHERE `Rest_cheks`.`Nc`=%1$s", header.number()));

                    Log.d("", String.valueOf(statement.executeBatch().length));
                }

                // The bill is reloaded because merges and deletions change which rows and ids
                // exist. The row mapping is the same as in LOAD_BILL_ITEMS.
                ArrayList<BillItem> refreshedBillItems = new ArrayList<>();

                try (Statement statement = conn.createStatement()) {
                    try (ResultSet resultSet = statement.executeQuery("SELECT R.`Ind`, R.`Code`, `Nt`, `Price`, CAST(`Quant` AS DECIMAL(10, 3)) AS Quant1, Ei, DopInf, `Nc`,`Printed`,Pictlib.`Fold`, Pictlib.`Pict`,INSTR(R.Code, (SELECT Val FROM Conf WHERE Nt='Disc')) As Disc,Main_desc.`Printer` FROM `Rest_opr` R LEFT JOIN `Pictlib` ON R.Code=Pictlib.Code LEFT JOIN `Main_desc` ON R.Code=Main_desc.Code WHERE `Nc`=" + header.number())) {
                        ResultSet rs1 = resultSet;
                        if (rs1 == null) {
                            throw new Exception(App.getContext().getString(R.string.failed_to_load_data));
                        }
                        while (rs1.next()) {
                            String Fold = rs1.getString("Pictlib.Fold");
                            refreshedBillItems.add(BillItem.create(
                                    rs1.getLong("Ind"),
                                    rs1.getString("Code"),
                                    rs1.getString("Nt"),
                                    rs1.getInt("Ei"),
                                    rs1.getInt("Dopinf") == 1 || rs1.getInt("Dopinf") == 3,
                                    rs1.getInt("Disc") == 1 ? 0 : rs1.getInt("Dopinf"),
                                    rs1.getInt("Disc") == 1,
                                    rs1.getInt("Disc") == 1 ? App.getContext().getString(R.string.img_lib_discount_card_file_name) : StringUtils.isNotEmpty(Fold) ? FilenameUtils.concat(Fold, rs1.getString("Pictlib.Pict")) : null,
                                    rs1.getDouble("Price"),
                                    rs1.getDouble("Quant1"),
                                    rs1.getLong("Nc"),
                                    rs1.getInt("Printed"),
                                    0,
                                    rs1.getInt("Main_desc.Printer"),
                                    false));
                        }
                    }
                }

                // Taken from the caller's pre-order list, so the print shows each unprinted entry
                // with its own quantity, not the merged totals stored above.
                ArrayList<BillItem> batchJustOrderedItems = new ArrayList<>();

                for (BillItem item: billItems) {
                    if (item.printed() == 0) {
                        batchJustOrderedItems.add(item);
                    }
                }

                // A print failure does not undo the database changes. It travels back as the third
                // result slot, so the listener still receives the refreshed items.
                Exception error = null;

                try {
                    printOrderBillItems(conn, user, header, batchJustOrderedItems);
                }
                catch (Exception e) {
                    error = e;
                }

                // Every remaining item is now printed, so sumOrdered is set to the header's
                // sumTotal. The result is [header, refreshed items, print error or null, printed
                // items].
                return new MyAsyncTaskResult<>(new Object[]{
                        BillHeader.create(
                                header.number(),
                                header.tableNumber(),
                                header.tableName(),
                                header.sumTotal(),
                                header.qtyTotal(),
                                header.sumTotal()),
                        refreshedBillItems, error, batchJustOrderedItems
                });
            }

            // Reprints without touching the database. The header and item slots are null, but the
            // result keeps the ORDER_BILL_ITEMS shape so one handler can read both.
            case PRINT_ORDER_BILL_ITEMS:
            {
                User user = (User) params[0];
                BillHeader header = (BillHeader) params[1];
                ArrayList<BillItem> billItems = (ArrayList<BillItem>) params[2];

                Exception error = null;

                try {
                    printOrderBillItems(conn, user, header, billItems);
                }
                catch (Exception e) {
                    error = e;
                }

                return new MyAsyncTaskResult<>(new Object[]{
                        null,
                        null, error, billItems
                });
            }
        }

        throw new Exception(App.getContext().getString(R.string.unsupported_async_action));
    }

    /**
     * Groups non-discount items by their printer number, builds one text per printer from header,
     * row and footer templates, and sends it. It returns without printing when no printers exist
     * or when isPrintersNone reports a printer with no connection.
     */
    private void printOrderBillItems(Connection conn, User user, BillHeader billHeader, ArrayList<BillItem> billItems) throws Exception {

        SparseArray<PrinterConf> availablePrinters = PrintHelper.getAvailablePrinters(conn, user);
        if (availablePrinters == null
                || availablePrinters.size() == 0
                || isPrintersNone(availablePrinters)) {
            return;
        }

        // The map capacity is sized to the printer count, since at most one entry per printer is
        // created.
        int maxPrinters = availablePrinters.size();

        HashMap<PrinterConf, List<BillItem>> hashMap = new HashMap<>(maxPrinters);

        HashMap<String, String> templates = PrintHelper.getAvailableTemplates(conn);

        for (BillItem item : billItems) {

            if (item.isDiscountCard()) continue;

            // SparseArray keys are kept in ascending order, so keyAt(size - 1) is the largest
            // printer number and i covers every number from 0 up to it.
            for (int i = 0; i <= availablePrinters.keyAt(availablePrinters.size() - 1); i++) {

                // A single item with a printer number that is not set aborts the whole job before
                // anything is sent to any printer.
                if (availablePrinters.get(item.printer()) == null) {
                    throw new MyCustomException(App.getContext().getString(R.string.item_S_need_to_print_on_D_printer_which_is_not_set,
                            item.name(), item.printer()));
                }

                // Printer numbers are looked up with get(i), which reads them as SparseArray keys.
                // The same key always returns the same PrinterConf instance, so one printer's items
                // collect under one map entry.
                if (item.printer() == i) {

                    if (hashMap.containsKey(availablePrinters.get(i))) {
                        hashMap.get(availablePrinters.get(i)).add(item);
                    } else {

                        List<BillItem> printerItems = new ArrayList<>();
                        printerItems.add(item);

                        hashMap.put(availablePrinters.get(i), printerItems);
                    }
                }
            }
        }

        // The order header uses the "v" template, looked up by locale-specific name with a default
        // name as fallback. A missing template becomes "". %user% and %stol% become the user name
        // and the table name.
        String orderTpl = StringUtils.replaceEach(
                StringUtils.defaultString(
                        PrintHelper.getTemplate(
                                templates,
                                TPL_TYPE.ORDER.getName(
                                        "v",
                                        Locale.getDefault()
                                ),
                                TPL_TYPE.ORDER.getDefaultName("v")
                        )
                ),
                new String[]{"%user%", "%stol%"},
                new String[]{user.name(), billHeader.tableName()}
        );

        // Footer ("n") template, appended after the rows with no substitutions.
        String orderFinishTpl = StringUtils.defaultString(
                PrintHelper.getTemplate(
                        templates,
                        TPL_TYPE.ORDER.getName(
                                "n",
                                Locale.getDefault()
                        ),
                        TPL_TYPE.ORDER.getDefaultName("n")
                )
        );

        // Row template, filled once per item with %code%, %nt% and the quantity formatted for the
        // item's measure unit.
        String orderRowTpl = StringUtils.defaultString(
                PrintHelper.getTemplate(
                        templates,
                        TPL_TYPE.ORDER.getName(
                                "row",
                                Locale.getDefault()
                        ),
                        TPL_TYPE.ORDER.getDefaultName("row")
                )
        );

        // One print job per printer. HashMap iteration order is unspecified, so printers may be
        // served in any order.
        for (PrinterConf printerSettings : hashMap.keySet()) {

            String itemsText = "";

            for (BillItem item : hashMap.get(printerSettings)) {

                // Already printed items and discount cards produce no row, so a printer whose
                // items were all filtered still gets the header and footer.
                if (item.printed() != 0 || item.isDiscountCard())
                    continue;

                String row = StringUtils.replaceEach(
                        orderRowTpl,
                        new String[]{"%code%", "%nt%", "%quant%"},
                        new String[]{
                                item.code(),
                                item.name(),
                                Util.qtyToString(
                                        item.measureUnit(),
                                        item.qty()
                                )
                        }
                );

                itemsText += row;
            }

            String text = orderTpl + itemsText + orderFinishTpl;

            // The print context is resolved per job, so a screen detached mid-loop makes the
            // remaining jobs use the application context.
            if (printerSettings.connectionType() != PrinterConnType.NONE)
                PrintHelper.print(printContext(), printerSettings, text);
        }
    }


    /**
     * Returns true as soon as any one non-null printer has connection type NONE, not only when all
     * do. An empty array gives false.
     */
    private boolean isPrintersNone(SparseArray<PrinterConf> availablePrinters) {

        for (int i = 0; i < availablePrinters.size(); i++) {

            if (availablePrinters.get(availablePrinters.keyAt(i)) != null
                    && availablePrinters.get(availablePrinters.keyAt(i)).connectionType() == PrinterConnType.NONE
            ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the generated Ind of the new Rest_opr row. Discount cards are inserted from the item
     * itself with Dopinf 2 and item.price(), and the price argument is not used. Their value never
     * enters Rest_cheks.Sum.
     */
    public static long insertItem(AsyncListener listener, Connection conn, BillHeader billHeader, BillItem item, double qty, double price) throws Exception {

        long itemID;

        if (item.isDiscountCard()) {
            try (PreparedStatement statement = conn.prepareStatement("INSERT INTO `Rest_opr`(`Code`, `Nt`, `Ei`, `Dopinf`, `Quant`, `Price`,`Nc`,`Printed`,`Dat`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, now())", Statement.RETURN_GENERATED_KEYS)) {
                statement.setString(1, item.code());
                statement.setString(2, item.name());
                statement.setInt(3, item.measureUnit());
                statement.setInt(4, 2); // discount cards are stored with Dopinf=2
                statement.setDouble(5, qty);
                statement.setDouble(6, item.price());
                statement.setLong(7, billHeader.number());
                statement.setInt(8, item.printed());

                if (statement.executeUpdate() == 0) {
                    throw new Exception(App.getContext().getString(R.string.data_save_failed));
                }

                // Both branches need the generated key. An insert that reports a row but yields no
                // key fails with creating_insert_id_failed.
                try (ResultSet result = statement.getGeneratedKeys()) {

                    if (result.next()) {
                        itemID = result.getLong(1);
                    } else {
                        throw new SQLException(App.getContext().getString(R.string.creating_insert_id_failed));
                    }
                }
            }
        }

        else {
            // INSERT ... SELECT copies the catalog fields from Main. A code missing from Main
            // inserts zero rows and ends with data_save_failed.
            try (PreparedStatement statement = conn.prepareStatement("INSERT INTO `Rest_opr`(`Code`, `Nt`, `Ei`, `Dopinf`, `Quant`, `Price`,`Nc`,`Printed`,`Dat`) SELECT `Code`, `Nt`, `Ei`, `Dopinf`, ?, ?, ?, ?, now() FROM `Main` WHERE `Code`=?", Statement.RETURN_GENERATED_KEYS)) {
                statement.setDouble(1, qty);
                statement.setDouble(2, price);
                statement.setLong(3, billHeader.number());
                statement.setInt(4, item.printed());
                statement.setString(5, item.code());

                if (statement.executeUpdate() == 0) {
                    throw new Exception(App.getContext().getString(R.string.data_save_failed));
                }

                try (ResultSet result = statement.getGeneratedKeys()) {

                    if (result.next()) {
                        itemID = result.getLong(1);
                    } else {
                        throw new SQLException(App.getContext().getString(R.string.creating_insert_id_failed));
                    }
                }
            }

            // Only printed rows count toward Rest_cheks.Sum, matching the recompute in
            // ORDER_BILL_ITEMS. Inserting a printed 2 × 4.50 adds 9.00.
            if (item.printed() > 0) {
                try (PreparedStatement statement = conn.prepareStatement("UPDATE Rest_cheks SET Sum=Sum+? WHERE Rest_cheks.Nc=?")) {
                    statement.setDouble(1, qty * price);
                    statement.setLong(2, billHeader.number());

                    if (statement.executeUpdate() == 0) {
                        throw new Exception(App.getContext().getString(R.string.data_save_failed));
                    }
                }
            }
        }

        return itemID;
    }

    /**
     * Deletes by Ind, which must match a row. For a printed item, its qty × price is then taken
     * off Rest_cheks.Sum, so a printed 3 × 2.00 lowers it by 6.00.
     */
    public static void deleteItem(AsyncListener listener, Connection conn, BillHeader billHeader, BillItem item) throws Exception {

        try (PreparedStatement statement = conn.prepareStatement("DELETE FROM `Rest_opr` WHERE `Ind`=?")) {
            statement.setLong(1, item.id());

            if (statement.executeUpdate() == 0) {
                throw new Exception(App.getContext().getString(R.string.data_save_failed));
            }
        }

        if (item.printed() > 0) {
            try (PreparedStatement statement = conn.prepareStatement("UPDATE Rest_cheks SET Sum=Sum-? WHERE Rest_cheks.Nc=?")) {
                statement.setDouble(1, item.qty() * item.price());
                statement.setLong(2, billHeader.number());

                if (statement.executeUpdate() == 0) {
                    throw new Exception(App.getContext().getString(R.string.data_save_failed));
                }
            }
        }
    }

    /**
     * Rewrites quantity and price by Ind. For printed items, the Sum update adds the new value and
     * removes the old: 2 × 3.00 changed to 3 × 3.00 gives Sum + 9.00 - 6.00.
     */
    public static void updateItem(AsyncListener listener, Connection conn, BillHeader billHeader, BillItem item, double qty, double price) throws Exception {

        try (PreparedStatement statement = conn.prepareStatement("UPDATE `Rest_opr` SET `Quant`=?,`Price`=? WHERE `Ind`=?")) {
            statement.setDouble(1, qty);
            statement.setDouble(2, price);
            statement.setLong(3, item.id());

            if (statement.executeUpdate() == 0) {
                throw new Exception(App.getContext().getString(R.string.data_save_failed));
            }
        }

        if (item.printed() > 0) {
            try (PreparedStatement statement = conn.prepareStatement("UPDATE Rest_cheks SET Sum=Sum+?-? WHERE Rest_cheks.Nc=?")) {
                statement.setDouble(1, qty * price);
                statement.setDouble(2, item.qty() * item.price());
                statement.setLong(3, billHeader.number());

                if (statement.executeUpdate() == 0) {
                    throw new Exception(App.getContext().getString(R.string.data_save_failed));
                }
            }
        }
    }

    /**
     * Creates the Cheks row first because its generated Nc is the key for the Rest_cheks row. The
     * Cheks row has zero amounts, the user's id, Kasm 1, an empty Kas and Isreturn 0.
     */
    public static BillHeader insertNewBill(AsyncListener listener, Connection conn, User user, Table table) throws Exception
    {
        String sql = "";
        sql += "INSERT INTO `Cheks` (`Sum`, `Nal`, `Discount`, `Oldkas`, `User`, `Kasm`, `Kas`, `Dat`, `Isreturn`) VALUES (";
        sql += 0   + ",";
        sql += 0   + ",";
        sql += 0   + ",";
        sql += 0   + ",";
        sql += user.id()   + ",";
        sql += 1   + ",";
        sql += "'" + ""    + "',";
        sql += "now()"   + ",";
        sql += 0   + ")";

        long billID = 0;

        try (PreparedStatement s = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            if (s.executeUpdate() == 0) {
                throw new Exception(App.getContext().getString(R.string.data_save_failed));
            }
            try (ResultSet generatedKeys = s.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    billID = generatedKeys.getLong(1);
                } else {
                    throw new SQLException(App.getContext().getString(R.string.creating_insert_id_failed));
                }
            }
        }

        try (PreparedStatement s = conn.prepareStatement("INSERT INTO `Rest_cheks`(`Nc`, `Stol`, `User`) VALUES (?, ?, ?)")) {
            s.setLong(1, billID);
            // Without a table, the bill is stored with table 0 and the returned header has a null
            // table name.
            s.setLong(2, table != null? table.id() : 0);
            s.setLong(3, user.id());

            if (s.executeUpdate() == 0) {
                throw new Exception(App.getContext().getString(R.string.data_save_failed));
            }

            return BillHeader.create(billID, table != null? table.id() : 0, table != null? table.name() : null, 0, 0, 0);
        }
    }

    /**
     * If no screen is attached when the task ends, the result is discarded and no listener
     * receives it.
     */
    @Override
    protected void onPostExecute(MyAsyncTaskResult result) {

        if (mListener != null) {
            mListener.showProgress(mAction, false);
            mListener.postResult(mAction, result);
        }
    }

    /**
     * Tags are keyed by bill number, the bill's Kasm and the item code, so items sharing a code in
     * one bill share one tag set, and the latest call replaces it. Kasm stays 0 when the Cheks row
     * is absent.
     */
    private void upsertEtaxTags(Connection conn, BillHeader header, BillItem item, List<String> tags) throws SQLException {

        int kasm = 0;
        // Get Kasm of the bill

        try (PreparedStatement select = conn.prepareStatement(
                "SELECT `Kasm` FROM `Cheks` WHERE `Nc`=?")) {
            select.setLong(1, header.number());

            try (ResultSet rs = select.executeQuery()) {
                if (rs.next()) {
                    kasm = rs.getInt("Kasm");
                }
            }
        }

        // Delete old e-Tax tags if any
        try (PreparedStatement delete = conn.prepareStatement(
                "DELETE FROM `Main_etax_hist` WHERE `Ndoc`=? AND `Kasm`=? AND `Code`=?")) {

            delete.setLong(1, header.number());
            delete.setInt(2, kasm);
            delete.setString(3, item.code());
            delete.executeUpdate();
        }

        // Insert new e-Tax tags
        try (PreparedStatement insert = conn.prepareStatement(
                "INSERT INTO `Main_etax_hist`(`Code`, `Etax`, `Ndoc`, `Kasm`, `Dat`) VALUES (?,?,?,?,now())")) {

            for (String etaxTag : tags) {
                insert.setString(1, item.code());
                insert.setString(2, etaxTag);
                insert.setLong(3, header.number());
                insert.setInt(4, kasm);
                insert.addBatch();
            }

            // One batched insert per tag. The callers only pass a non-empty list, so at least one
            // row is written.
            insert.executeBatch();
        }
    }
}
