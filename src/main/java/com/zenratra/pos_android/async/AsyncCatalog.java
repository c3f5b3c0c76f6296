/*
 * Runs one catalog query per task off the main thread on the shared JDBC connection and reports to
 * an AsyncListener screen. onPreExecute checks connectivity and keeps the application context.
 * doInBackground retries doWork when the link drops, and doWork picks the query from the
 * AsyncAction given to the constructor. Every goods query takes its SQL from itemQuery and its
 * rows through readItems, so all actions yield Items of the same shape. The listener can be
 * swapped through onDetached and onAttached while the query runs, and onPostExecute delivers to
 * whichever one is attached at that moment.
 */
package com.zenratra.pos_android.async;

import android.content.Context;
import android.os.AsyncTask;

import com.zenratra.pos_android.App;
import com.zenratra.pos_android.R;
import com.zenratra.pos_android.data.Category;
import com.zenratra.pos_android.data.Item;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.util.MyAsyncTaskResult;
import com.zenratra.pos_android.util.MyCustomException;
import com.zenratra.pos_android.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Catalog reads for the POS and cafe screens: the category tree (Cat1), the goods of a category
 * and the goods search (Main). Results are Object[] as the screens read them:
 * LOAD_CATEGORIES {all categories, root}; LOAD_CATEGORY_ITEMS {items};
 * SEARCH_ITEM / POS_SEARCH_ITEM {items, search text}.
 */
public class AsyncCatalog extends AsyncTask<Object, Integer, MyAsyncTaskResult> {

    /**
     * Null while no screen is attached; onPostExecute then drops the result.
     */
    AsyncListener mListener;
    AsyncAction   mAction;
    /**
     * Application context kept from onPreExecute, so doInBackground can still read strings after
     * the starting screen is gone.
     */
    Context       mContext;
    boolean       isOnline;
    volatile boolean isCancel;

    public AsyncCatalog(AsyncListener listener, AsyncAction action) {
        mAction = action;
        mListener = listener;
    }

    /** A cancelled task still finishes its query but hands nothing to the listener. */
    public void setCancel(boolean cancel) {
        isCancel = cancel;
    }

    public boolean isAction(AsyncAction action) {
        return mAction == action;
    }

    @Override
    protected void onPreExecute() {
        // Both the connectivity check and the context need a listener; with none, isOnline stays
        // false, mContext stays null and the task ends with an empty no-connection message.
        isOnline = mListener != null && Util.isOnline(mListener.getContext());
        if (mListener != null) mContext = mListener.getContext().getApplicationContext();

        // Offline, no spinner is shown; onPostExecute still sends showProgress false along with
        // the error.
        if (isOnline) mListener.showProgress(mAction, true);
    }

    /**
     * Hides the departing screen's spinner first, then forgets the screen so that nothing is
     * posted to it.
     */
    public void onDetached() {
        if (mListener != null) mListener.showProgress(mAction, false);
        mListener = null;
    }

    /**
     * A recreated screen picks up the running task and shows the spinner again, unless the task
     * was cancelled meanwhile.
     */
    public void onAttached(AsyncListener listener) {
        mListener = listener;
        if (mListener != null && !isCancel) mListener.showProgress(mAction, true);
    }

    @Override
    protected MyAsyncTaskResult doInBackground(Object... params) {
        try {
            if (!isOnline) {
                throw new MyCustomException(mContext != null ? mContext.getString(R.string.no_internet_connection) : "");
            }

            Connection conn = App.getDatabaseConnection();
            if (conn == null) {
                throw new Exception(mContext.getString(R.string.unable_to_connect_to_database));
            }

            // One retry when the link dropped (SQL state 08S01), as in the sibling tasks.
            for (int i = 0; i < App.NUMBER_OF_REQUEST_TRIES; i++) {
                try {
                    return doWork(conn, params);
                } catch (SQLException e) {
                    // Any other SQL error, or one with no SQL state, goes straight to the catch
                    // below as a failed result.
                    if (e.getSQLState() == null || !e.getSQLState().equalsIgnoreCase("08S01"))
                        throw e;
                }
            }
            // Reached only when every try failed with 08S01.
            throw new Exception(mContext.getString(R.string.unable_to_connect_to_database));
        } catch (Exception e) {
            // Every failure becomes an exception result instead of being thrown, so onPostExecute
            // always has something to post.
            return new MyAsyncTaskResult(e);
        }
    }

    private MyAsyncTaskResult doWork(Connection conn, Object... params) throws Exception {
        switch (mAction) {
            case LOAD_CATEGORIES: {
                ArrayList<Category> categories = new ArrayList<>();
                // The root holds the top categories (Puin 0); it is never shown as a tile.
                Category root = Category.create(0, "Все товары", 0, -1, null);
                categories.add(root);
                // Uin>0 leaves out a stored row that would repeat the root's Uin 0.
                try (PreparedStatement st = conn.prepareStatement(
                        "SELECT `Uin`, `Cat1`, `Level`, `Puin`, `Pict` FROM `Cat1` WHERE `Uin`>0 ORDER BY `Cat1`");
                     ResultSet rs = st.executeQuery()) {
                    while (rs.next()) {
                        categories.add(Category.create(rs.getInt("Uin"), rs.getString("Cat1"), rs.getInt("Level"),
                                rs.getInt("Puin"), StringUtils.trimToNull(rs.getString("Pict"))));
                    }
                }
                // The root is handed back on its own as well as inside the list, so the caller
                // need not search for Uin 0.
                return new MyAsyncTaskResult<>(new Object[]{categories, root});
            }

            case LOAD_CATEGORY_ITEMS: {
                User user = (User) params[0];
                Category category = (Category) params[1];
                ArrayList<Item> items = new ArrayList<>();
                // The category is passed to readItems so every Item refers back to it.
                try (PreparedStatement st = conn.prepareStatement(itemQuery(user, "M.`Cat`=? ORDER BY M.`Nt`"))) {
                    st.setInt(1, category.uin());
                    readItems(st, category, null, items);
                }
                return new MyAsyncTaskResult<>(new Object[]{items});
            }

            case SEARCH_ITEM:
            case POS_SEARCH_ITEM: {
                User user = (User) params[0];
                // Null becomes empty; this trimmed text is also what goes back to the caller.
                String text = StringUtils.trimToEmpty((String) params[1]);
                ArrayList<Item> items = new ArrayList<>();

                // A code or barcode hit wins over the name search.
                try (PreparedStatement st = conn.prepareStatement(itemQuery(user, "M.`Code`=? OR (M.`Sh`<>'' AND M.`Sh`=?)"))) {
                    st.setString(1, text);
                    // Both slots take the same text; Sh<>'' keeps goods with no barcode from
                    // matching an empty search.
                    st.setString(2, text);
                    readItems(st, null, null, items);
                }

                // A weight barcode: the Conf 'Ves' prefix, a 5-digit goods code, the weight in
                // grams (5 digits) and a check digit, e.g. 22 00123 01250 7 = goods 00123, 1.250 kg.
                if (items.isEmpty() && text.length() == 13 && StringUtils.isNumeric(text)) {
                    String prefix = loadConfValue(conn, "Ves");
                    // A prefix of 7 or more characters would leave no goods code before index 7,
                    // so such a prefix never starts a weight lookup.
                    if (StringUtils.isNotEmpty(prefix) && prefix.length() < 7 && text.startsWith(prefix)) {
                        String code = text.substring(prefix.length(), 7);
                        // Indexes 7 to 11 hold grams: 01250 parses to 1250 and divides to 1.25;
                        // the check digit at index 12 is not read.
                        Double weight = Integer.parseInt(text.substring(7, 12)) / 1000d;
                        try (PreparedStatement st = conn.prepareStatement(itemQuery(user, "M.`Code`=? OR M.`Code`=?"))) {
                            st.setString(1, code);
                            // The code is tried as scanned and without leading zeros, so 00123
                            // also matches 123, and 00000 becomes 0 rather than empty.
                            st.setString(2, StringUtils.defaultIfEmpty(StringUtils.stripStart(code, "0"), "0"));
                            readItems(st, null, weight, items);
                        }
                    }
                }

                // For an empty text the pattern %% matches every non-null name.
                if (items.isEmpty()) {
                    try (PreparedStatement st = conn.prepareStatement(itemQuery(user, "M.`Nt` LIKE ? ORDER BY M.`Nt`"))) {
                        st.setString(1, "%" + text + "%");
                        readItems(st, null, null, items);
                    }
                }
                return new MyAsyncTaskResult<>(new Object[]{items, text});
            }

            default:
                throw new Exception(mContext.getString(R.string.unsupported_async_action));
        }
    }

    /** Goods with the same joins as the cafe's bill lines: pictures, kitchen printer, e-tax flag. */
    private static String itemQuery(User user, String where) {
        // Disc is where the Conf 'Disc' value sits inside the code, so 1 means the code starts
        // with it; with no such Conf row INSTR gives NULL, which getInt reads as 0. For a user
        // without e-tax the column is a constant 0, so readItems can always read isEtaxCol.
        return "SELECT M.`Code`, M.`Nt`, M.`Price`, M.`Ei`, M.`Dopinf`, M.`C2`, P.`Fold`, P.`Pict`, D.`Printer`, "
                + "INSTR(M.`Code`, (SELECT `Val` FROM `Conf` WHERE `Nt`='Disc' LIMIT 1)) AS Disc"
                + (user != null && user.isEtax() ? ", E.`Isetax` AS isEtaxCol" : ", 0 AS isEtaxCol")
                + " FROM `Main` M LEFT JOIN `Pictlib` P ON P.`Code`=M.`Code` LEFT JOIN `Main_desc` D ON D.`Code`=M.`Code`"
                + (user != null && user.isEtax() ? " LEFT JOIN `Main_etax` E ON E.`Code`=M.`Code`" : "")
                + " WHERE " + where;
    }

    /**
     * Appends to the caller's list, so the code, weight and name lookups share one list and test
     * isEmpty between them. A card row gets Dopinf 0 and the discount-card picture; any other row
     * joins Pictlib's folder and file name, or gets null when the folder is empty or missing. NULL
     * Printer, C2 or isEtaxCol from the outer joins read as 0.
     */
    private void readItems(PreparedStatement st, Category category, Double scannedQty, ArrayList<Item> items) throws SQLException {
        try (ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                boolean isCard = rs.getInt("Disc") == 1;
                int dopinf = rs.getInt("Dopinf");
                String fold = rs.getString("Fold");
                items.add(Item.create(category, null, rs.getString("Nt"), rs.getDouble("Price"), rs.getString("Code"),
                        rs.getInt("Ei"), dopinf == 1 || dopinf == 3, isCard ? 0 : dopinf, isCard,
                        isCard ? mContext.getString(R.string.img_lib_discount_card_file_name)
                                : StringUtils.isNotEmpty(fold) ? FilenameUtils.concat(fold, rs.getString("Pict")) : null,
                        rs.getInt("C2"), rs.getInt("Printer"), rs.getInt("isEtaxCol") == 1, scannedQty));
            }
        }
    }

    /**
     * Returns the trimmed value of the first matching Conf row, or null when there is none.
     */
    private static String loadConfValue(Connection conn, String name) throws SQLException {
        try (PreparedStatement st = conn.prepareStatement("SELECT `Val` FROM `Conf` WHERE `Nt`=? LIMIT 1")) {
            st.setString(1, name);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? StringUtils.trim(rs.getString(1)) : null;
            }
        }
    }

    @Override
    protected void onPostExecute(MyAsyncTaskResult result) {
        // A cancelled task, or one with no screen attached, posts nothing.
        if (mListener != null && !isCancel) {
            mListener.showProgress(mAction, false);
            mListener.postResult(mAction, result);
        }
    }
}
