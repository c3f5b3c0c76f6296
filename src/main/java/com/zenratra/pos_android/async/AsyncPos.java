/*
 * Runs one point-of-sale database action on a background thread and hands its outcome back to a
 * listener as a MyAsyncTaskResult. onPreExecute checks connectivity and shows progress,
 * doInBackground fetches the connection from App and calls doWork with retries on a dropped link,
 * and onPostExecute hides progress and posts the result, keyed by the action. doWork switches on
 * mAction to store, load and delete pending bills, delete or copy bills, load settings and
 * discount cards, apply discounts, and download a price-tag PDF. The return and checkout actions
 * share the checkout code after the switch. Callers must place the untyped arguments in the
 * positions that their action's branch reads, and may swap the listener with onAttached and
 * onDetached while the task runs.
 */
package com.zenratra.pos_android.async;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Environment;

import com.zenratra.pos_android.AC;
import com.zenratra.pos_android.App;
import com.zenratra.pos_android.R;
import com.zenratra.pos_android.data.BillHeader;
import com.zenratra.pos_android.data.BillItem;
import com.zenratra.pos_android.data.PayType;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.print.PrintHelper;
import com.zenratra.pos_android.print.TPL_TYPE;
import com.zenratra.pos_android.util.DiscountHelper;
import com.zenratra.pos_android.util.MyAsyncTaskResult;
import com.zenratra.pos_android.util.MyCustomException;
import com.zenratra.pos_android.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * The arguments are untyped Object values that each action casts by position, and every outcome,
 * whether data or an exception, is wrapped in MyAsyncTaskResult.
 */
public class AsyncPos extends AsyncTask<Object, Integer, MyAsyncTaskResult>
{
    /**
     * Selects the branch taken in doWork, and is passed back with showProgress and postResult so
     * that one listener can tell several tasks apart.
     */
    AsyncAction mAction;
    /**
     * Set to null by onDetached, after which onPostExecute drops the result; error messages in the
     * background code are read from this listener's context.
     */
    AsyncListener mListener;
    /**
     * Computed on the UI thread in onPreExecute and read later in doInBackground; it is false
     * whenever no listener was attached at start.
     */
    boolean isOnline = false;

    /**
     * Only stores the action and the listener; no work starts until the task is executed.
     */
    public AsyncPos(AsyncListener listener, AsyncAction waitingCode) {
        this.mAction = waitingCode;
        this.mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        // When there is no listener, isOnline stays false, so doInBackground goes straight to the
        // no-connection error.
        isOnline = mListener != null && Util.isOnline(mListener.getContext());

        if(isOnline) {
            // Progress is shown only on the online path, because the offline path ends at once
            // with an error result.
            mListener.showProgress(mAction, true);
        }
    }

    /**
     * The progress indicator is hidden on the old listener before the reference is dropped, so it
     * does not stay visible after the owner stops listening.
     */
    public void onDetached() {
        // Async has been canceled
        if (mListener != null) {
            mListener.showProgress(mAction, false);
        }
        mListener = null;
    }

    /**
     * Detaches only when the caller is the listener currently attached, so a listener that has
     * already been replaced cannot detach its successor.
     */
    public void onDetached(AsyncListener listener) {
        // Async has been canceled
        if (mListener == listener) {
            onDetached();
        }
    }

    /**
     * The task may still be running when a new listener attaches, so progress is shown again on
     * the new listener.
     */
    public void onAttached(AsyncListener listener) {
        mListener = listener;

        if (mListener != null) {
            mListener.showProgress(mAction, true);
        }
    }

    @Override
    protected MyAsyncTaskResult doInBackground(Object... args) {
        try {
            if( !isOnline ) {
                // This error is built while isOnline is false, so an offline start never opens a
                // database connection.
                throw new MyCustomException(mListener.getContext().getString(R.string.no_internet_connection));
            }

            // The connection comes from App, and this class never closes it; helpers below that
            // change auto-commit restore it before returning.
            Connection conn = App.getDatabaseConnection();
            if( conn == null ) {
                throw new Exception(mListener.getContext().getString(R.string.unable_to_connect_to_database));
            }

            // Retry once when the connection was dropped (SQL state 08S01)
            int retry = 0;
            // Each failure with SQL state 08S01 counts as one try and reruns doWork on the same
            // connection; any other SQLException leaves the loop at once. With a limit of 2, for
            // example, two dropped attempts in a row end in the error below.
            while (retry < App.NUMBER_OF_REQUEST_TRIES)
            {
                try { return doWork(conn, args); }
                catch (SQLException ex) {
                    if( ex.getSQLState() != null && ex.getSQLState().equalsIgnoreCase("08S01") ) retry++;
                    else throw ex;
                }
            }
            throw new Exception(mListener.getContext().getString(R.string.unable_to_connect_to_database));
        }
        catch (Exception ex) {
            // Every failure, including MyCustomException messages meant for the user, is returned
            // inside the result rather than thrown, so the listener must inspect the result to
            // tell success from error.
            return new MyAsyncTaskResult<>(ex);
        }
    }

    /**
     * Most branches return directly. POS_RETURN_BILL and POS_CHECKOUT_BILL break out of the switch
     * into the shared checkout code below, and the return branch first writes the resolved source
     * bill number into args[2] for that code to read.
     */
    private MyAsyncTaskResult doWork(Connection conn, Object... args) throws Exception {
        User cu;
        BillHeader bh;
        ArrayList<BillItem> billItems;
        String dat = "";
        Timestamp timestampDat = null;
        switch (mAction)
        {
            case POS_PENDING_BILL:
                // Arguments: the user, a bill header and the items to park; only the user and the
                // items are read.
                cu = (User) args[0];//current user
                bh = (BillHeader) args[1];//pending bill header
                billItems = (ArrayList<BillItem>) args[2];//pending bill items
                long Noc = 1;

                // first free pending bill number, starting from 1
                String qry = "SELECT DISTINCT `Noc` FROM `Otlcheks` WHERE `Kasm`=" + cu.kasm() + " ORDER BY `Noc` ASC";
                try (Statement stmt = conn.createStatement()) {
                    try (ResultSet resultSet = stmt.executeQuery(qry)) {
                        while (resultSet.next()) {
                            if( Noc != resultSet.getInt("Noc") ) break;
                            ++Noc;
                        }
                    }
                }

                // When every number from 1 to the maximum is taken, the search ends at the maximum
                // plus one, which this check rejects before anything is written.
                if( Noc > AC.PENDING_BILL_MAX_COUNT ) {
                    throw new MyCustomException(mListener.getContext().getString(R.string.count_of_pending_bill_reached_max));
                }

                // Each item becomes its own row under the chosen Noc and Kasm, with Dat set by the
                // server; the insert is checked through its update count.
                for (BillItem item : billItems) {
                    qry = "INSERT INTO `Otlcheks`(`Code`, `Nt`, `Ei`, `Quant`, `Price`, `Noc`, `Kasm`, `Dat`) VALUES (?,?,?,?,?,?,?, now())";
                    try (PreparedStatement prepd = conn.prepareStatement(qry)) {
                        prepd.setString(1, item.code());// `Code`
                        prepd.setString(2, item.name());//`Nt`
                        prepd.setInt(3, item.measureUnit());//`Ei`
                        prepd.setDouble(4, item.qty());// `Quant`
                        prepd.setDouble(5, item.price());//`Price`
                        prepd.setLong(6, Noc);// `Noc`
                        prepd.setInt(7, cu.kasm());//`Kasm`
                        if (prepd.executeUpdate() == 0) {
                            throw new Exception(mListener.getContext().getString(R.string.data_save_failed));
                        }
                    }

                    // Only the first tag of an item is stored, under the same Noc and Kasm, so
                    // that POS_LOAD_PENDING_BILL_ITEMS can join it back to the item.
                    if( item.tags() != null && item.tags().size() > 0 ) {
                        qry = "INSERT INTO `Main_etax_hist_otl`(`Code`, `Etax`, `Ndoc`, `Kasm`, `Dat`) VALUES (?,?,?,?,now())";
                        try (PreparedStatement prepd = conn.prepareStatement(qry)) {
                            prepd.setString(1, item.code());//Main_etax_hist_otl.Code
                            prepd.setString(2, item.tags().get(0));//Main_etax_hist_otl.Etax
                            prepd.setLong(3, Noc);//Main_etax_hist_otl.Ndoc
                            prepd.setInt(4, cu.kasm());//Main_etax_hist_otl.Kasm
                            if (prepd.executeUpdate() == 0) {
                                throw new Exception(mListener.getContext().getString(R.string.data_save_failed));
                            }
                        }
                    }
                }
                // An empty array is the success result; the caller receives no data back.
                return new MyAsyncTaskResult<>(new Object[0]);
            case POS_LOAD_PENDING_BILL_HEADERS:
                cu = (User) args[0];//current user
                ArrayList<BillHeader> billHeaders = new ArrayList<>();
                // One header per Noc for this Kasm, with the summed quantity and the sum of Price
                // times Quant cast to fixed decimals, ordered by Dat.
                qry = "SELECT `Ind`, `Noc`, `Dat`, CAST(SUM(`Quant`) as DECIMAL(10, 3)) As QtyTotal, CAST(SUM(`Price` * `Quant`) as DECIMAL(10, 2)) AS SumTotal FROM `Otlcheks` WHERE `Kasm`=" + cu.kasm() + " GROUP BY Noc ORDER BY `Dat` ASC";
                try (Statement stmt = conn.createStatement()) {
                    try (ResultSet resultSet = stmt.executeQuery(qry)) {
                        while (resultSet.next()) {
                            // Only the number, the two totals and the date come from the row; the
                            // other header fields are passed as zero or empty.
                            billHeaders.add(BillHeader.create(
                                resultSet.getLong("Noc"),
                                0L,
                                "",
                                0,
                                resultSet.getDouble("QtyTotal"),
                                resultSet.getDouble("SumTotal"),
                                resultSet.getDate("Dat")
                            ));
                        }
                    }
                }
                return new MyAsyncTaskResult<>(new Object[]{
                    billHeaders,
                });
            case POS_LOAD_PENDING_BILL_ITEMS:
                cu = (User) args[0];//current user
                bh = (BillHeader) args[1];
                billItems = new ArrayList<>();
                // When the user is not on e-tax, a constant 0 column replaces the Main_etax join,
                // so isEtaxCol exists in both forms of the query and the mapping below needs no
                // branch.
                qry =
                    "SELECT O.`Code`, O.`Nt`, O.`Ei`, CAST(O.`Quant` AS DECIMAL(10, 3)) AS Quant1, O.`Price`, M.`C2`" +
                    (cu.isEtax() ? ",`Main_etax`.Isetax AS isEtaxCol" : ",0 AS isEtaxCol") +
                    " FROM `Otlcheks` AS O LEFT JOIN `Main` AS M ON M.`Code`=O.`Code`" +
                    (cu.isEtax() ? " LEFT JOIN `Main_etax` ON Main_etax.Code=O.Code" : "") +
                    " WHERE `Kasm`=" + cu.kasm() + " AND `Noc`=" + bh.number()
                ;
                try (Statement stmt = conn.createStatement()) {
                    try (ResultSet resultSet = stmt.executeQuery(qry)) {
                        while (resultSet.next()) {
                            // Price, quantity, C2 and the e-tax flag come from the row, and the
                            // remaining fields are zero, false or null; isEtaxCol is read as a
                            // string and converted by BooleanUtils.
                            billItems.add(BillItem.create(
                                0,
                                resultSet.getString("O.Code"),
                                resultSet.getString("O.Nt"),
                                resultSet.getInt("O.Ei"),
                                false,
                                0,
                                false,
                                null,
                                resultSet.getDouble("O.Price"),
                                resultSet.getDouble("Quant1"),
                                0,
                                0,
                                resultSet.getInt("M.C2"),
                                0,
                                BooleanUtils.toBoolean(resultSet.getString("isEtaxCol"))
                            ));
                        }
                    }
                }

                // Each stored tag goes to the first item with the same code whose e-tax flag is
                // set. When two items share a code, all tags for that code land on the first of
                // them.
                if( cu.isEtax() ) {
                    qry = "SELECT `Code`, `Etax` FROM `Main_etax_hist_otl` WHERE `Kasm`=" + cu.kasm() + " AND `Ndoc`=" + bh.number();
                    try (Statement stmt = conn.createStatement()) {
                        try (ResultSet resultSet = stmt.executeQuery(qry)) {
                            while (resultSet.next()) {
                                String code = resultSet.getString("Code");
                                String tag = resultSet.getString("Etax");
                                for( BillItem item : billItems) {
                                    if( item.isEtax() && code.equals(item.code()) ) {
                                        item.tags().add(tag);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // Loading consumes the pending bill: its rows and tags are deleted before the
                // items are returned. If no row is deleted, deletePendingBill throws and the
                // loaded items are discarded.
                deletePendingBill(conn, cu, bh);

                return new MyAsyncTaskResult<>(new Object[]{
                    bh,
                    billItems
                });
            case POS_DELETE_PENDING_BILL:
                cu = (User) args[0];//current user
                bh = (BillHeader) args[1];
                // Deletes the parked rows and tags for this Kasm and header number, and returns
                // the header so the caller can remove it from its list.
                deletePendingBill(conn, cu, bh);
                return new MyAsyncTaskResult<>(new Object[]{
                    bh
                });
            case POS_RETURN_BILL:
                cu = (User) args[0];
                billItems = (ArrayList<BillItem>) args[1];
                // args[2] is the raw reference to the source bill, either a bill number or a
                // fiscal order number, and it is trimmed before being resolved.
                String rawBx = StringUtils.trimToEmpty(String.valueOf(args[2]));

                // Resolution is tried first as a bill number, then as a fiscal order number;
                // either way it ends in a bill number or an exception.
                long sourceChekNo = resolveReturnBillNumber(conn, rawBx);

                // Every item is checked against the source bill before anything is written, so a
                // failed check leaves the database untouched.
                chekReturnPossibility(conn, billItems, sourceChekNo);

                // The checkout code after the switch reads args[2] as ncReturn, so replacing the
                // raw text with the resolved number turns that checkout into a return of that
                // bill.
                args[2] = sourceChekNo;

                break;
            case POS_CHECKOUT_BILL:
                // A plain checkout passes no third argument, so ncReturn below parses to 0 and the
                // bill is written as a sale.
                break;
            case POS_DELETE_BILL:
                // Arguments: the user, the header of the bill to delete and its items; the items
                // are cast but not used here.
                cu = (User) args[0];
                bh = (BillHeader) args[1];
                billItems = (ArrayList<BillItem>) args[2];

                // The bill's rows are removed from five tables in turn. No update count is
                // checked, so tables holding no rows for this bill do not cause an error.
                qry = String.format("DELETE FROM `Andr_int` WHERE `Nc`=%d", bh.number());
                try (Statement stmt = conn.createStatement()) {
                    stmt.executeUpdate(qry);
                }

                qry = String.format("DELETE FROM `Cheks` WHERE `Nc`=%d", bh.number());
                try (Statement stmt = conn.createStatement()) {
                    stmt.executeUpdate(qry);
                }

                // The table names come from the device's current four-digit year, formatted with
                // Locale.US so that the digits are ASCII. The second table is the same name with S
                // appended.
                String currentYear = new SimpleDateFormat("yyyy", Locale.US).format(new Date());

                qry = String.format("DELETE FROM `%s` WHERE `Nc`=%d", currentYear, bh.number());
                try (Statement stmt = conn.createStatement()) {
                    stmt.executeUpdate(qry);
                }

                qry = String.format("DELETE FROM `%sS` WHERE `Nc`=%d", currentYear, bh.number());
                try (Statement stmt = conn.createStatement()) {
                    stmt.executeUpdate(qry);
                }

                // The tag history is matched on both Kasm and Ndoc, unlike the tables above, which
                // are matched on Nc only.
                qry = "DELETE FROM `Main_etax_hist` WHERE `Kasm`=" + cu.kasm() + " AND `Ndoc`=" + bh.number();
                try (Statement stmt = conn.createStatement()) {
                    stmt.executeUpdate(qry);
                }

                return new MyAsyncTaskResult<>(new Object[]{
                    bh,
                });
            case POS_GET_CONF_KAS:
                cu = (User) args[0];//current user
                ContentValues ckDict = new ContentValues();
                // Nt and Val pairs for this Kasm become a ContentValues map; if Nt repeats, the
                // later row overwrites the earlier one.
                qry = "SELECT Nt, Val FROM Conf_kas WHERE Kasm = " + cu.kasm();
                try (Statement stmt = conn.createStatement()) {
                    try (ResultSet resultSet = stmt.executeQuery(qry)) {
                        while (resultSet.next()) {
                            ckDict.put(resultSet.getString("Nt"), resultSet.getString("Val"));
                        }
                    }
                }
                return new MyAsyncTaskResult<>(new Object[]{
                    ckDict,
                });
            case POS_PREPARE_COPY_BILL:
                // Arguments: the user, and the bill number as text, which is trimmed here.
                cu = (User) args[0];
                String chekSbx = StringUtils.trimToEmpty(String.valueOf(args[1]));
                // Rejects signs, spaces and letters, so "-5" and "12a" fail here.
                if( !isDigitsOnly(chekSbx) ) {
                    throw new MyCustomException(mListener.getContext().getString(R.string.incorrect_bill_number));
                }

                // NumberUtils returns 0 for text it cannot parse, including a digit string too
                // long for a long, so both that case and "0" are caught by the check below.
                long ch = NumberUtils.toLong(chekSbx, 0L);
                if( ch <= 0 ) {
                    throw new MyCustomException(mListener.getContext().getString(R.string.incorrect_bill_number));
                }

                String savedPrintText = null;
                Timestamp savedPrintDate = null;
                // Takes the newest saved print of this bill, ordered by Dt and then by Ind, so
                // that ties on Dt still give a single row.
                try (PreparedStatement prepd = conn.prepareStatement("SELECT `Txt`,`Dt` FROM `Cheks_print` WHERE `Nc`=? ORDER BY `Dt` DESC, `Ind` DESC LIMIT 1")) {
                    prepd.setLong(1, ch);
                    try (ResultSet resultSet = prepd.executeQuery()) {
                        if (resultSet.next()) {
                            savedPrintText = resultSet.getString("Txt");
                            savedPrintDate = resultSet.getTimestamp("Dt");
                        }
                    }
                }

                String billText;
                // With no saved text, the check is rebuilt from Cheks and the yearly item table.
                // The total quantity is summed from the items, while the money total is taken as
                // stored in Cheks.Sum.
                if( StringUtils.isBlank(savedPrintText) ) {
                    // no saved print copy: rebuild the check text from the bill data
                    RegularCheckMeta meta = loadRegularCheckMeta(conn, ch);
                    ArrayList<BillItem> copyItems = loadRegularCheckItems(conn, cu, meta);
                    double totalQty = 0;
                    for(BillItem item: copyItems) {
                        totalQty += item.qty();
                    }

                    BillHeader copyHeader = BillHeader.create(
                        meta.checkNumber,
                        0L,
                        "",
                        0,
                        totalQty,
                        meta.sumTotal,
                        meta.checkDate,
                        meta.ncReturn
                    );

                    // The original bill date and cashier name are passed to buildCheckText as
                    // %date% and %user% tokens; each is added only when that value exists.
                    LinkedHashMap<String, String> extraTokens = new LinkedHashMap<>();
                    if( meta.checkDate != null ) {
                        extraTokens.put("%date%", Util.FullDateFormat.format(meta.checkDate));
                    }
                    if( StringUtils.isNotBlank(meta.cashierName) ) {
                        extraTokens.put("%user%", meta.cashierName);
                    }

                    // Bills flagged as returns, or linked to a source bill, are rendered with the
                    // RETURN_CHECK template, and all others with CHECK.
                    billText = PrintHelper.buildCheckText(
                        mListener.getContext(),
                        conn,
                        cu,
                        copyHeader,
                        copyItems,
                        meta.payType,
                        meta.isReturn ? TPL_TYPE.RETURN_CHECK : TPL_TYPE.CHECK,
                        extraTokens
                    );

                    // The copy is dated with the bill's own date, so the date string built below
                    // refers to the sale rather than to the time of this request.
                    savedPrintDate = meta.checkDate;

                    // The rebuilt text is still returned if this save fails. Only SQLException is
                    // ignored here, and the next copy request simply rebuilds the text again.
                    try {
                        PrintHelper.saveCheckCopy(conn, ch, billText, savedPrintDate);
                    }
                    catch(SQLException exSave) {
                        //Do nothing if save copy to Cheks_print failed
                    }
                }
                else {
                    billText = savedPrintText;
                }

                // Stays empty when no date is known. Otherwise it holds the date in the
                // "dd.MM.yyyy HH:mm" pattern, for example "05.03.2021 14:07".
                String copyPrice = "";
                if( savedPrintDate != null ) {
                    SimpleDateFormat ret = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
                    copyPrice = ret.format(savedPrintDate);
                }

                // Result positions: the bill number, the raw check text, the formatted preview,
                // and the date string.
                String previewText = String.valueOf(PrintHelper.buildFormattedTextPreview(conn, cu, billText));
                return new MyAsyncTaskResult<>(new Object[]{
                    ch,
                    billText,
                    previewText,
                    copyPrice
                });
            case POS_PRINT_COPY_BILL:
                cu = (User) args[0];
                // Arguments: the user, and the text returned earlier by POS_PREPARE_COPY_BILL.
                String textToPrint = String.valueOf(args[1]);
                try {
                    // A printing error is put in slot 0 of the result instead of failing the task,
                    // so the caller still gets the text back and can offer a retry. A null slot 0
                    // means the print succeeded.
                    PrintHelper.printFormattedText(mListener.getContext(), conn, cu, textToPrint);
                    return new MyAsyncTaskResult<>(new Object[]{
                        null,
                        textToPrint
                    });
                }
                catch(Exception printEx) {
                    return new MyAsyncTaskResult<>(new Object[]{
                        printEx,
                        textToPrint
                    });
                }
            case POS_CREATE_PRICETAGS_PDF:
                // Arguments: args[1] is the header and args[2] the items, with an optional
                // ContentValues of options in args[3]; args[0] is not read. When the options are
                // missing or of another type, an empty set is used, so every default applies.
                bh = (BillHeader) args[1];
                billItems = (ArrayList<BillItem>) args[2];
                ContentValues pricetagOptions = args.length > 3 && args[3] instanceof ContentValues
                    ? (ContentValues) args[3]
                    : new ContentValues();
                Object[] pricetagsPdf = createPricetagsPdfForBill(conn, bh, billItems, pricetagOptions);
                return new MyAsyncTaskResult<>(pricetagsPdf);
            case POS_LOAD_DISCOUNT_CARDS:
                // Every card in Discount_cards is loaded, with no filter.
                ArrayList<ContentValues> discountCards = new ArrayList<>();
                qry = "SELECT Code, Df, Di, Do, Disc, Tel, Isdolg, Maxdolg FROM Discount_cards";
                try (Statement stmt = conn.createStatement()) {
                    try (ResultSet resultSet = stmt.executeQuery(qry)) {
                        while (resultSet.next()) {
                            ContentValues row = new ContentValues(5);
                            row.put("Code", resultSet.getString("Code"));
                            // The three name columns are joined with single spaces; a null part is
                            // appended as the text "null", as Java string concatenation does.
                            row.put("FullName", resultSet.getString("Df") + " " + resultSet.getString("Di") + " " + resultSet.getString("Do"));
                            row.put("Disc", resultSet.getDouble("Disc"));
                            row.put("Tel", resultSet.getString("Tel"));
                            row.put("Isdolg", resultSet.getInt("Isdolg"));
                            discountCards.add(row);
                        }
                    }
                }
                return new MyAsyncTaskResult<>(new Object[]{
                    discountCards
                });
            case POS_APPLY_DISCOUNT:
                // Arguments: the user, the header, and the chosen card as ContentValues holding
                // Disc and Code.
                cu = (User) args[0];
                bh = (BillHeader) args[1];
                ContentValues demoDiscount = (ContentValues) args[2];

                double demoDiscountPercent = toDouble(demoDiscount.get("Disc"));
                // Row prices and the Cheks totals are rewritten first; only afterwards is the card
                // linked to the bill in Cheks_cli.
                applyDiscountCardToBill(conn, bh, demoDiscountPercent);

                String cardCode = (String) demoDiscount.get("Code");
                try (PreparedStatement prepd = conn.prepareStatement("INSERT INTO `Cheks_cli`(`Cnc`, `Card`) VALUES (?,?)")) {
                    prepd.setLong(1, bh.number());
                    prepd.setString(2, cardCode);
                    if( prepd.executeUpdate() == 0 ) {
                        throw new Exception(mListener.getContext().getString(R.string.apply_discount_to_bill_failed));
                    }
                }

                return new MyAsyncTaskResult<>(new Object[]{
                    bh,
                });
            case POS_LOAD_HAND_DISCOUNT:
                // Arguments: args[1] is the header; the other positions are not read.
                bh = (BillHeader) args[1];

                ArrayList<ContentValues> handDiscountRows = new ArrayList<>();

                double sumTotalBeforeDiscount = 0;
                double chdsTotalDiscount = 0;
                double discountCardPercent = 0;
                // Sum, Discount and Chds stay 0 when the bill row is missing, which turns off the
                // restore step below.
                qry = "SELECT `Sum`, `Discount`, `Chds` FROM `Cheks` WHERE `Nc`=" + bh.number() + " LIMIT 1";
                try (Statement stmt = conn.createStatement()) {
                    try (ResultSet resultSet = stmt.executeQuery(qry)) {
                        if (resultSet.next()) {
                            sumTotalBeforeDiscount = resultSet.getDouble("Sum");
                            discountCardPercent = resultSet.getDouble("Discount");
                            chdsTotalDiscount = resultSet.getDouble("Chds");
                        }
                    }
                }

                qry = "SELECT `Ind`, `Code`, `Nt`, `Ei`, CAST(`Quant` AS DECIMAL(10, 3)) AS Quant1, `Sprice`, `Price`, `Noskid` FROM `Andr_int` WHERE `Nc`=" + bh.number() + " ORDER BY `Ind`";
                try (Statement stmt = conn.createStatement()) {
                    try (ResultSet resultSet = stmt.executeQuery(qry)) {
                        while (resultSet.next()) {
                            ContentValues row = new ContentValues();
                            double currentPrice = resultSet.getDouble("Price");
                            double rowSprice = DiscountHelper.clampMoney(resultSet.getDouble("Sprice"));
                            // A positive Sprice is taken as the row's base price, and otherwise
                            // the current price is used.
                            double basePrice = rowSprice > 0 ? rowSprice : DiscountHelper.clampMoney(currentPrice);
                            double priceBeforeOverall = currentPrice;
                            // Both values must exceed 0.0001, so float residue is treated as no
                            // overall discount and the restore is never called with a zero bill
                            // sum.
                            if( chdsTotalDiscount > 0.0001 && sumTotalBeforeDiscount > 0.0001 ) {
                                priceBeforeOverall = DiscountHelper.restorePriceBeforeOverallDiscount(currentPrice, sumTotalBeforeDiscount, chdsTotalDiscount);
                            }
                            // The restored price is capped at the base price, so rounding in the
                            // restore cannot show more than the original price; a base of 100 with
                            // a restored 100.4 yields 100.
                            priceBeforeOverall = Math.min(basePrice, DiscountHelper.clampMoney(priceBeforeOverall));

                            row.put("Ind", resultSet.getLong("Ind"));
                            row.put("Code", resultSet.getString("Code"));
                            row.put("Nt", resultSet.getString("Nt"));
                            row.put("Ei", resultSet.getInt("Ei"));
                            row.put("Quant", resultSet.getDouble("Quant1"));
                            row.put("Sprice", basePrice);
                            row.put("BasePrice", basePrice);
                            row.put("Price", priceBeforeOverall);
                            row.put("Noskid", resultSet.getInt("Noskid"));
                            handDiscountRows.add(row);
                        }
                    }
                }

                // Result positions: the rows, the overall discount amount from Chds, and the
                // Discount column of Cheks.
                return new MyAsyncTaskResult<>(new Object[]{
                    handDiscountRows,
                    chdsTotalDiscount,
                    discountCardPercent
                });
            case POS_SAVE_HAND_DISCOUNT:
                // Arguments: args[1] is the header and args[2] the rows with Ind, Price, Quant and
                // BasePrice, plus an optional overall discount in args[3], which defaults to 0.
                bh = (BillHeader) args[1];
                ArrayList<ContentValues> itemRows = (ArrayList<ContentValues>) args[2];
                double requestedOverallDiscount = args.length > 3 ? toDouble(args[3]) : 0;

                if( itemRows == null || itemRows.isEmpty() ) {
                    throw new MyCustomException(mListener.getContext().getString(R.string.bill_is_empty));
                }

                // The total is the sum of the edited row prices times their quantities, rounded to
                // money, before any overall discount.
                double total = 0;
                for(ContentValues row : itemRows) {
                    total += toDouble(row.get("Price")) * toDouble(row.get("Quant"));
                }
                total = DiscountHelper.roundMoney(total);

                // The overall discount is clamped and then capped at the total, so a request of 80
                // on a total of 50 becomes 50 and the bill cannot go negative.
                double totalOverallDiscount = Math.min(DiscountHelper.clampMoney(requestedOverallDiscount), total);
                // The returned prices are in the same order as itemRows, which is what the
                // index-based batch below relies on.
                ArrayList<Double> savedRowPrices = distributeOverallDiscount(itemRows, total, totalOverallDiscount);

                // Each row is matched by both Ind and Nc, so an Ind from another bill cannot be
                // changed.
                try (PreparedStatement prepd = conn.prepareStatement("UPDATE `Andr_int` SET `Price`=? WHERE `Ind`=? AND `Nc`=?")) {
                    for(int i = 0; i < itemRows.size(); i++) {
                        ContentValues row = itemRows.get(i);
                        prepd.setDouble(1, savedRowPrices.get(i));
                        prepd.setLong(2, row.getAsLong("Ind"));
                        prepd.setLong(3, bh.number());
                        prepd.addBatch();
                    }
                    prepd.executeBatch();
                }

                // Sum and Nal are recomputed in SQL from the rows just saved, and Discount is the
                // Sprice total minus the Price total. Chds stores the overall amount, and Printed
                // is reset to 0.
                qry = "UPDATE `Cheks` SET `Sum`=(SELECT IFNULL(SUM(`Price`*`Quant`), 0) FROM `Andr_int` WHERE `Nc`=?), `Nal`=(SELECT IFNULL(SUM(`Price`*`Quant`), 0) FROM `Andr_int` WHERE `Nc`=?), `Discount`=(SELECT IFNULL(SUM(`Sprice`*`Quant`) - SUM(`Price`*`Quant`), 0) FROM `Andr_int` WHERE `Nc`=?), `Chds`=?, `Dat`=now(), `Printed`=0 WHERE `Nc`=?";
                try (PreparedStatement prepd = conn.prepareStatement(qry)) {
                    prepd.setLong(1, bh.number());
                    prepd.setLong(2, bh.number());
                    prepd.setLong(3, bh.number());
                    prepd.setDouble(4, totalOverallDiscount);
                    prepd.setLong(5, bh.number());
                    if( prepd.executeUpdate() == 0 ) {
                        throw new MyCustomException(mListener.getContext().getString(R.string.apply_discount_to_bill_failed));
                    }
                }

                // Returns the header and the overall discount that was actually applied, which may
                // be lower than the one requested.
                return new MyAsyncTaskResult<>(new Object[]{
                    bh,
                    totalOverallDiscount
                });
            default:
                throw new Exception(mListener.getContext().getString(R.string.unsupported_async_action));
        }

        //POS_CHECKOUT_BILL:
        String qry;
        // Shared by checkout and return: args[0] is the user, args[1] the items, and args[2], when
        // present, the source bill number set by the return branch.
        cu = (User) args[0];//current user
        billItems = (ArrayList<BillItem>) args[1];//bill

        // sumPrice is never changed in this method, so the header insert writes Sum as 0 and the
        // later update writes Oldkas as 0.
        long billNumber = 0;
        double sumPrice = 0;

        // A missing, empty or non-numeric third argument parses to 0, which means a plain sale.
        long ncReturn = NumberUtils.toLong(String.valueOf(args.length > 2 ? args[2] : ""), 0);
        // A return takes its pay type and Kas from the source bill; when that Kas is blank, the
        // pay type's database string for this Kasm is used instead.
        PayType pt = ncReturn > 0 ? getPayType(conn, ncReturn) : PayType.CASH;
        String kas = ncReturn > 0 ? getKasName(conn, ncReturn) : pt.toDatabaseString(cu.kasm());
        if( StringUtils.isBlank(kas) ) {
            kas = pt.toDatabaseString(cu.kasm());
        }

        if( billItems.size() == 0 ) {
            throw new Exception(mListener.getContext().getString(R.string.bill_is_empty));
        }


        // The header row is inserted first so that the generated Nc can be stamped on every item;
        // Isreturn is set to 1 exactly when ncReturn is positive.
        qry = "INSERT INTO `Cheks` (`Sum`, `User`, `Isreturn`, `Printed`, `Fil`, `Kasm`, `Kas`, `Dat`, `NcReturn`) VALUES (?,?,?,?,?,?,?,now(),?)";
        try (PreparedStatement prepd = conn.prepareStatement(qry, Statement.RETURN_GENERATED_KEYS)) {
            prepd.setDouble(1, sumPrice);
            prepd.setLong(2, cu.id());
            prepd.setInt(3, ncReturn > 0 ? 1 : 0);
            prepd.setInt(4, 0);
            prepd.setInt(5, 0);
            prepd.setInt(6, cu.kasm());
            prepd.setString(7, kas);
            prepd.setLong(8, ncReturn);
            if( prepd.executeUpdate() == 0 ) {
                throw new Exception(mListener.getContext().getString(R.string.data_save_failed));
            }

            try (ResultSet generatedKeys = prepd.getGeneratedKeys()) {
                if( generatedKeys.next() ) {
                    billNumber = generatedKeys.getLong(1);
                }
                else {
                    throw new SQLException(mListener.getContext().getString(R.string.creating_insert_id_failed));
                }
            }
        }

        double billTotalQty = 0;
        double billTotalSum = 0;

        // Each item is replaced by a copy that carries the new bill number, and the totals are
        // accumulated. For example, 2 at 10 plus 0.5 at 30 gives a quantity of 2.5 and a sum of
        // 35.
        for(int i = 0; i < billItems.size(); i++) {
            billItems.set( i, BillItem.create(billItems.get(i), billNumber) );
            billTotalQty += billItems.get(i).qty();
            billTotalSum += billItems.get(i).qty() * billItems.get(i).price();
        }

        BillHeader billHeader = BillHeader.create(billNumber, 0L, null, sumPrice, billTotalQty, billTotalSum, null, ncReturn);

        // Each numbered item is passed to AsyncPosPay.intermidate on the same connection, before
        // the header totals are written.
        for(BillItem item: billItems) {
            AsyncPosPay.intermidate(conn, cu, item, false);
        }

        // The header gets the item total as both Sum and Nal, and Discount evaluates to 0. The
        // first item's bill number equals billNumber after the loop above, and the empty-bill
        // check guarantees that a first item exists.
        qry = "UPDATE `Cheks` SET `Oldkas`=?, `Sum`=?, `Nal`=?, `Discount`=?, `Kasm`=?, `Kas`=?, `Dat`=now(),`Printed`=0 WHERE `Nc`=?";
        try (PreparedStatement prepd = conn.prepareStatement(qry)) {
            prepd.setDouble(1, sumPrice);
            prepd.setDouble(2, billTotalSum);
            prepd.setDouble(3, billTotalSum);
            prepd.setDouble(4, billTotalSum - billTotalSum);
            prepd.setInt(5, cu.kasm());
            prepd.setString(6, kas);
            prepd.setLong(7, billItems.get(0).billNumber());
            if( prepd.executeUpdate() == 0 ) {
                throw new Exception("Ошибка, формирование чека pos_checkout_bill_async_pos");
            }
        }

        // As with pending bills, only the first tag of each tagged item is saved, this time keyed
        // by the new bill number and the Kasm.
        for(BillItem item: billItems) {
            if( item.tags() != null && item.tags().size() > 0 ) {
                qry = "INSERT INTO `Main_etax_hist`(`Code`, `Etax`, `Ndoc`, `Kasm`, `Dat`) VALUES (?,?,?,?,now())";
                try (PreparedStatement prepd = conn.prepareStatement(qry)) {
                    prepd.setString(1, item.code());//Main_etax_hist.Code
                    prepd.setString(2, item.tags().get(0));//Main_etax_hist.Etax
                    prepd.setLong(3, billHeader.number());//Main_etax_hist.Ndoc
                    prepd.setInt(4, cu.kasm());//Main_etax_hist.Kasm
                    if (prepd.executeUpdate() == 0) {
                        throw new Exception(mListener.getContext().getString(R.string.data_save_failed));
                    }
                }
            }
        }

        // Result positions: the header, the numbered items, and the pay type chosen above.
        return new MyAsyncTaskResult<>(new Object[]{
            billHeader,
            billItems,
            pt
        });
    }

    /**
     * Accepts both boxed numbers and text as ContentValues may hold them. null gives 0, "12.5"
     * gives 12.5, and unparsable text such as "abc" gives 0.
     */
    private static double toDouble(Object value) {
        if( value == null ) return 0;
        if( value instanceof Number ) return ((Number) value).doubleValue();
        return NumberUtils.toDouble(String.valueOf(value), 0);
    }

    /**
     * Applies a card percent to every discountable row of a saved bill, then reapplies the bill's
     * overall discount to the new total and spreads it over the rows. Prices are restored to their
     * level before the overall discount first, so the card percent and the overall discount do not
     * compound.
     */
    private void applyDiscountCardToBill(Connection conn, BillHeader bh, double discountPercent) throws Exception {
        String qry;

        double clampedPercent = DiscountHelper.clampPercent(discountPercent);

        double chekTotalBeforeDiscount = 0;
        double previousTotalDiscount = 0;
        // Without a Cheks row, both values stay 0, so no restore takes place and the previous
        // overall discount counts as none.
        qry = "SELECT `Sum`, `Chds` FROM `Cheks` WHERE `Nc`=? LIMIT 1";
        try (PreparedStatement prepd = conn.prepareStatement(qry)) {
            prepd.setLong(1, bh.number());
            try (ResultSet resultSet = prepd.executeQuery()) {
                if( resultSet.next() ) {
                    chekTotalBeforeDiscount = DiscountHelper.clampMoney(resultSet.getDouble("Sum"));
                    previousTotalDiscount = DiscountHelper.clampMoney(resultSet.getDouble("Chds"));
                }
            }
        }

        ArrayList<ContentValues> bills = new ArrayList<>();
        int appliedRows = 0;

        qry = "SELECT `Ind`, CAST(`Quant` AS DECIMAL(10, 3)) AS Quant1, `Sprice`, `Price`, `Noskid` FROM `Andr_int` WHERE `Nc`=? ORDER BY `Ind`";
        try (PreparedStatement prepd = conn.prepareStatement(qry)) {
            prepd.setLong(1, bh.number());
            try (ResultSet resultSet = prepd.executeQuery()) {
                while (resultSet.next()) {
                    ContentValues c = new ContentValues();
                    double rowPrice = DiscountHelper.clampMoney(resultSet.getDouble("Price"));
                    double rowSprice = DiscountHelper.clampMoney(resultSet.getDouble("Sprice"));
                    double basePrice = rowSprice > 0 ? rowSprice : rowPrice;
                    double priceBeforeOverall = rowPrice;
                    // Undoes the previous overall discount on this row, using the stored Sum and
                    // Chds, so that the percent applies to the price before that discount.
                    if( previousTotalDiscount > 0.0001 && chekTotalBeforeDiscount > 0.0001 ) {
                        priceBeforeOverall = DiscountHelper.restorePriceBeforeOverallDiscount(rowPrice, chekTotalBeforeDiscount, previousTotalDiscount);
                    }
                    // Capped at the base price, so that a restored price cannot climb above the
                    // row's starting price.
                    priceBeforeOverall = Math.min(basePrice, DiscountHelper.clampMoney(priceBeforeOverall));
                    // Only rows with Noskid 0 receive the card percent. The other rows keep their
                    // price but still share the overall discount later, and appliedRows counts the
                    // discounted rows.
                    if( resultSet.getInt("Noskid") == 0 ) {
                        priceBeforeOverall = DiscountHelper.calculateRowPriceByPercent(priceBeforeOverall, clampedPercent);
                        appliedRows++;
                    }
                    c.put("Ind", resultSet.getLong("Ind"));
                    c.put("Quant", resultSet.getDouble("Quant1"));
                    c.put("BasePrice", basePrice);
                    c.put("Price", priceBeforeOverall);
                    bills.add(c);
                }
            }
        }

        // Both checks run before any write, so a bill with no rows, or with only rows that cannot
        // be discounted, is left unchanged.
        if( bills.isEmpty() ) {
            throw new Exception(mListener.getContext().getString(R.string.failed_to_load_data));
        }
        if( appliedRows == 0 ) {
            throw new Exception(mListener.getContext().getString(R.string.apply_discount_to_items_failed));
        }

        // The total after the card percent and before the overall discount, rounded to money.
        double rawTotal = 0;
        for(ContentValues row : bills) {
            rawTotal += toDouble(row.get("Price")) * toDouble(row.get("Quant"));
        }
        rawTotal = DiscountHelper.roundMoney(rawTotal);

        // Sum plus Chds rebuilds the total from before the previous overall discount.
        // DiscountHelper turns the previous amount into a percent of that total and applies it to
        // rawTotal, and with no previous discount the percent is 0.
        double totalBeforeDiscount = DiscountHelper.roundMoney(chekTotalBeforeDiscount + previousTotalDiscount);
        double chds = DiscountHelper.calculateOverallDiscountAmount(
            rawTotal,
            previousTotalDiscount > 0.0001 ? DiscountHelper.calculateOverallDiscountPercent(totalBeforeDiscount, previousTotalDiscount) : 0
        );
        // Capped so that the overall discount cannot exceed the new total.
        chds = Math.min(chds, rawTotal);

        ArrayList<Double> savedRowPrices = distributeOverallDiscount(bills, rawTotal, chds);

        qry = "UPDATE `Andr_int` SET `Price`=? WHERE `Ind`=? AND `Nc`=?";
        try (PreparedStatement prepd = conn.prepareStatement(qry)) {
            for(int i = 0; i < bills.size(); i++) {
                ContentValues row = bills.get(i);
                prepd.setDouble(1, savedRowPrices.get(i));
                prepd.setLong(2, row.getAsLong("Ind"));
                prepd.setLong(3, bh.number());
                prepd.addBatch();
            }
            prepd.executeBatch();
        }

        // Oldkas is assigned to itself and so stays unchanged. The other totals are recomputed in
        // SQL from the row prices just saved, the same way as in POS_SAVE_HAND_DISCOUNT.
        qry = "UPDATE `Cheks` SET `Oldkas`=`Oldkas`, `Sum`=(SELECT IFNULL(SUM(`Price`*`Quant`), 0) FROM `Andr_int` WHERE `Nc`=?), `Nal`=(SELECT IFNULL(SUM(`Price`*`Quant`), 0) FROM `Andr_int` WHERE `Nc`=?), `Discount`=(SELECT IFNULL(SUM(`Sprice`*`Quant`) - SUM(`Price`*`Quant`), 0) FROM `Andr_int` WHERE `Nc`=?), `Chds`=?, `Dat`=now(), `Printed`=0 WHERE `Nc`=?";
        try (PreparedStatement prepd = conn.prepareStatement(qry)) {
            prepd.setLong(1, bh.number());
            prepd.setLong(2, bh.number());
            prepd.setLong(3, bh.number());
            prepd.setDouble(4, chds);
            prepd.setLong(5, bh.number());
            if( prepd.executeUpdate() == 0 ) {
                throw new Exception(mListener.getContext().getString(R.string.apply_discount_to_bill_failed));
            }
        }
    }

    /**
     * Returns one price per row, in row order, after the overall discount is spread over the rows.
     * Each price is first capped at its positive BasePrice, and that capped value becomes the
     * upper bound in the rounding correction. Afterwards, the rounded total is steered to exactly
     * total minus the discount by adjusting a single row.
     */
    private static ArrayList<Double> distributeOverallDiscount(ArrayList<ContentValues> rows, double total, double overallDiscount) {
        ArrayList<Double> awardedPrices = new ArrayList<>(rows.size());
        ArrayList<Double> prices = new ArrayList<>(rows.size());
        for(ContentValues row : rows) {
            double basePrice = DiscountHelper.clampMoney(toDouble(row.get("BasePrice")));
            double price = DiscountHelper.clampMoney(toDouble(row.get("Price")));
            if( basePrice > 0 ) {
                price = Math.min(basePrice, price);
            }
            awardedPrices.add(price);
            // When the discount is 0.0001 or less, the capped price is used unchanged, so the list
            // then matches the rows' capped input prices.
            double awardedPrice = overallDiscount > 0.0001
                ? DiscountHelper.applyOverallDiscount(price, total, overallDiscount)
                : price;
            prices.add(awardedPrice);
        }

        // With no overall discount or no rows, there is no rounding target to meet.
        if( overallDiscount <= 0.0001 || rows.isEmpty() ) {
            return prices;
        }

        // Correct rounding difference on a single row: first pass only rows with qty 1, second pass any row
        double targetTotal = DiscountHelper.roundMoney(total - overallDiscount);
        double difference = DiscountHelper.roundMoney(targetTotal - sumDiscountRows(rows, prices));
        for(int pass = 0; pass < 2 && Math.abs(difference) >= 0.005; pass++) {
            // Rows are tried from last to first, and the first single change that hits the target
            // is kept.
            for(int i = rows.size() - 1; i >= 0; i--) {
                double qty = toDouble(rows.get(i).get("Quant"));
                // Rows with zero quantity are skipped because the difference is divided by the
                // quantity. In the first pass, quantities other than 1 are skipped too, since with
                // a quantity of 3 a one-cent difference becomes 0.0033, which rounds away.
                if( qty <= 0.0001 || (pass == 0 && Math.abs(qty - 1) >= 0.0001) ) {
                    continue;
                }
                double oldPrice = prices.get(i);
                double newPrice = DiscountHelper.clampMoney(oldPrice + (difference / qty));
                // A change that would raise a price above its pre-discount level is refused, so
                // the correction cannot make a row cost more than before the discount.
                if( newPrice > awardedPrices.get(i) + 0.0001 ) {
                    continue;
                }
                prices.set(i, newPrice);
                // The whole list is summed again because clampMoney may round the adjusted price,
                // so a change is kept only when the total actually matches within half a cent;
                // otherwise the old price is put back.
                if( Math.abs(DiscountHelper.roundMoney(targetTotal - sumDiscountRows(rows, prices))) < 0.005 ) {
                    return prices;
                }
                prices.set(i, oldPrice);
            }
            // Every rejected change has been undone, so this usually yields the same difference;
            // the second pass then tries rows with any quantity.
            difference = DiscountHelper.roundMoney(targetTotal - sumDiscountRows(rows, prices));
        }
        // If no single-row change hits the target, the prices are returned with the difference
        // still in place.
        return prices;
    }

    /**
     * Sums price times Quant over the rows the two lists have in common, rounded to money; it is
     * used both to set the target difference and to test each change.
     */
    private static double sumDiscountRows(ArrayList<ContentValues> rows, ArrayList<Double> prices) {
        double total = 0;
        for(int i = 0; i < rows.size() && i < prices.size(); i++) {
            total += prices.get(i) * toDouble(rows.get(i).get("Quant"));
        }
        return DiscountHelper.roundMoney(total);
    }

    /**
     * Missing rows in Otlcheks are an error, while the tag deletion is not checked, since a
     * pending bill may have no tags.
     */
    private void deletePendingBill(Connection conn, User cu, BillHeader bh) throws Exception {
        String qry = "DELETE FROM `Otlcheks` WHERE `Kasm`=" + cu.kasm() + " AND `Noc`=" + bh.number();
        try (Statement stmt = conn.createStatement()) {
            if( stmt.executeUpdate(qry) == 0 ) {
                throw new Exception(mListener.getContext().getString(R.string.pending_bill_not_deleted));
            }
        }
        qry = "DELETE FROM `Main_etax_hist_otl` WHERE `Kasm`=" + cu.kasm() + " AND `Ndoc`=" + bh.number();
        try (Statement stmt = conn.createStatement()) {
            stmt.executeUpdate(qry);
        }
    }

    /**
     * A digit-only value is first looked up as a Cheks bill number. If that fails, or the value is
     * not digits, the same text is matched against Fiscal.OrderTaxNum. If neither lookup matches,
     * an error names the input.
     */
    private long resolveReturnBillNumber(Connection conn, String rawValue) throws Exception {
        if( StringUtils.isBlank(rawValue) ) {
            throw new MyCustomException(mListener.getContext().getString(R.string.incorrect_bill_number));
        }

        String chekSbx = rawValue.trim();
        if( isDigitsOnly(chekSbx) ) {
            long chekNoFromInput = NumberUtils.toLong(chekSbx, 0);
            if( chekNoFromInput > 0 ) {
                try (PreparedStatement prepd = conn.prepareStatement("SELECT `Nc` FROM `Cheks` WHERE `Nc`=? LIMIT 1")) {
                    prepd.setLong(1, chekNoFromInput);
                    try (ResultSet resultSet = prepd.executeQuery()) {
                        if( resultSet.next() ) {
                            return resultSet.getLong("Nc");
                        }
                    }
                }
            }
        }

        // fall back to the fiscal order number
        try (PreparedStatement prepd = conn.prepareStatement("SELECT `Nc` FROM `Fiscal` WHERE `OrderTaxNum`=? GROUP BY `Nc` LIMIT 1")) {
            // The value is matched as text, so a digit string that is not a known bill number can
            // still match a fiscal order number; GROUP BY with LIMIT 1 returns a single bill when
            // several fiscal rows share the number.
            prepd.setString(1, chekSbx);
            try (ResultSet resultSet = prepd.executeQuery()) {
                if( resultSet.next() ) {
                    return resultSet.getLong("Nc");
                }
            }
        }

        throw new MyCustomException(mListener.getContext().getString(R.string.bill_S_not_found, chekSbx));
    }

    /**
     * The fields of one Cheks row needed to rebuild a bill copy; billYear names the yearly table
     * that holds the bill's items.
     */
    private static class RegularCheckMeta {
        long checkNumber;
        long ncReturn;
        String cashierName = "";
        double sumTotal;
        Timestamp checkDate;
        String billYear = "";
        PayType payType = PayType.CASH;
        boolean isReturn;
    }

    /**
     * Reads the bill row and its cashier through a LEFT JOIN, so a bill whose user no longer
     * exists still loads, with an empty cashier name.
     */
    private RegularCheckMeta loadRegularCheckMeta(Connection conn, long checkNumber) throws Exception {
        RegularCheckMeta meta = new RegularCheckMeta();

        String qry =
            "SELECT C.`Nc`, C.`NcReturn`, C.`Sum`, C.`Dat`, C.`Kas`, C.`Isreturn`, YEAR(C.`Dat`) AS `BillYear`, U.`Nt` AS `UserName` " +
            "FROM `Cheks` AS C " +
            "LEFT JOIN `Users` AS U ON U.`Ind`=C.`User` " +
            "WHERE C.`Nc`=? LIMIT 1";
        try (PreparedStatement prepd = conn.prepareStatement(qry)) {
            prepd.setLong(1, checkNumber);
            try (ResultSet resultSet = prepd.executeQuery()) {
                if( !resultSet.next() ) {
                    throw new MyCustomException(mListener.getContext().getString(R.string.bill_S_not_found, String.valueOf(checkNumber)));
                }

                meta.checkNumber = resultSet.getLong("Nc");
                meta.ncReturn = resultSet.getLong("NcReturn");
                meta.sumTotal = resultSet.getDouble("Sum");
                meta.checkDate = resultSet.getTimestamp("Dat");
                meta.cashierName = StringUtils.trimToEmpty(resultSet.getString("UserName"));
                meta.billYear = StringUtils.trimToEmpty(resultSet.getString("BillYear"));
                meta.payType = PayType.fromDatabaseString(StringUtils.trimToEmpty(resultSet.getString("Kas")));
                // Either marker makes the bill count as a return: Isreturn equal to 1, or a
                // positive NcReturn.
                meta.isReturn = resultSet.getInt("Isreturn") == 1 || meta.ncReturn > 0;
            }
        }

        // billYear is used as a table name
        if( !isDigitsOnly(meta.billYear) ) {
            // A null Dat yields an empty year, which is not digits, so such a bill is reported as
            // a copy not found rather than producing a broken table name.
            throw new MyCustomException(mListener.getContext().getString(R.string.copy_bill_regular_not_found, String.valueOf(checkNumber)));
        }

        return meta;
    }

    /**
     * Loads a saved bill's items from the year table named in meta, in Ind order. ABS makes every
     * quantity non-negative, so -2 becomes 2.000, and IFNULL gives C2 and the e-tax flag the value
     * 0 for codes missing from Main.
     */
    private ArrayList<BillItem> loadRegularCheckItems(Connection conn, User cu, RegularCheckMeta meta) throws Exception {
        ArrayList<BillItem> items = new ArrayList<>();

        String qry =
            "SELECT Y.`Code`, Y.`Nt`, Y.`Ei`, CAST(ABS(Y.`Quant`) AS DECIMAL(10, 3)) AS `Quant1`, Y.`Price`, IFNULL(M.`C2`, 0) AS `C2`" +
            (cu.isEtax() ? ", IFNULL(`Main_etax`.`Isetax`, 0) AS `isEtaxCol`" : ", 0 AS `isEtaxCol`") +
            " FROM `" + meta.billYear + "` AS Y " +
            "LEFT JOIN `Main` AS M ON M.`Code`=Y.`Code` " +
            (cu.isEtax() ? "LEFT JOIN `Main_etax` ON `Main_etax`.`Code`=Y.`Code` " : "") +
            "WHERE Y.`Nc`=? " +
            "ORDER BY Y.`Ind`";
        try (PreparedStatement prepd = conn.prepareStatement(qry)) {
            prepd.setLong(1, meta.checkNumber);
            try (ResultSet resultSet = prepd.executeQuery()) {
                while (resultSet.next()) {
                    items.add(BillItem.create(
                        0,
                        resultSet.getString("Code"),
                        resultSet.getString("Nt"),
                        resultSet.getInt("Ei"),
                        false,
                        0,
                        false,
                        null,
                        resultSet.getDouble("Price"),
                        resultSet.getDouble("Quant1"),
                        meta.checkNumber,
                        0,
                        resultSet.getInt("C2"),
                        0,
                        BooleanUtils.toBoolean(resultSet.getString("isEtaxCol"))
                    ));
                }
            }
        }

        // Having no item rows counts as the copy not being found, so an empty check is never
        // printed.
        if( items.isEmpty() ) {
            throw new MyCustomException(mListener.getContext().getString(R.string.copy_bill_regular_not_found, String.valueOf(meta.checkNumber)));
        }

        // Tags are matched on Ndoc alone and attached to the first item with the same code,
        // whether or not its e-tax flag is set.
        if( cu.isEtax() ) {
            qry = "SELECT `Code`, `Etax` FROM `Main_etax_hist` WHERE `Ndoc`=? ORDER BY `Ind`";
            try (PreparedStatement prepd = conn.prepareStatement(qry)) {
                prepd.setLong(1, meta.checkNumber);
                try (ResultSet resultSet = prepd.executeQuery()) {
                    while (resultSet.next()) {
                        String code = resultSet.getString("Code");
                        String tag = resultSet.getString("Etax");
                        for(BillItem item : items) {
                            if( StringUtils.equals(code, item.code()) ) {
                                item.tags().add(tag);
                                break;
                            }
                        }
                    }
                }
            }
        }

        return items;
    }

    /**
     * Returns the pay type parsed from the first matching Kas value, or CASH when the bill does
     * not exist.
     */
    private PayType getPayType(Connection conn, long ncReturn) throws SQLException {
        String qry = "SELECT Kas FROM Cheks WHERE Nc="+ ncReturn;

        try (Statement stmt = conn.createStatement()) {
            try (ResultSet resultSet = stmt.executeQuery(qry)) {
                while (resultSet.next()) {
                    return PayType.fromDatabaseString(StringUtils.strip(resultSet.getString(1)));
                }
            }
        }

        return PayType.CASH;
    }

    /**
     * Returns the first matching Kas trimmed, or "" when the bill does not exist, which the
     * checkout code then replaces.
     */
    private String getKasName(Connection conn, long ncReturn) throws SQLException {
        String qry = "SELECT Kas FROM Cheks WHERE Nc=?";
        try (PreparedStatement prepd = conn.prepareStatement(qry)) {
            prepd.setLong(1, ncReturn);
            try (ResultSet resultSet = prepd.executeQuery()) {
                while (resultSet.next()) {
                    return StringUtils.trimToEmpty(resultSet.getString("Kas"));
                }
            }
        }
        return "";
    }

    /**
     * Accepts only ASCII 0 to 9 with at least one character. Blank text, signs, spaces and other
     * scripts' digits all fail, for example " 12", "-1" and "1.5".
     */
    private boolean isDigitsOnly(String value) {
        if( StringUtils.isBlank(value) ) return false;
        for(int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if( c < '0' || c > '9' ) return false;
        }
        return true;
    }

    /**
     * Each returned item must exist in the source bill with a nonzero total quantity of at least
     * the amount returned. Items with measure unit 3 are refused outright. The first failure
     * throws with the item's name.
     */
    private void chekReturnPossibility(Connection conn, ArrayList<BillItem> billItems, long chekNo) throws Exception {
        if( billItems.size() == 0 ) {
            throw new Exception(mListener.getContext().getString(R.string.bill_is_empty));
        }

        for(BillItem item : billItems) {
            if( item.measureUnit() == 3 ) {
                throw new MyCustomException(mListener.getContext().getString(R.string.return_complex_item_not_possible) + "\n" + item.name());
            }
        }

        String yearName;
        // The source bill's year picks the table that holds its items, which may be a different
        // year from the current one.
        String qry = "SELECT YEAR(Dat) FROM Cheks WHERE Nc="+ chekNo;

        try (Statement stmt = conn.createStatement()) {
            try (ResultSet resultSet = stmt.executeQuery(qry)) {
                if( resultSet.next() ) {
                    yearName = resultSet.getString(1);
                }
                else {
                    throw new MyCustomException(mListener.getContext().getString(R.string.bill_S_not_found, String.valueOf(chekNo)));
                }
            }
        }

        for(BillItem item: billItems) {
            // Every matching row of the source bill is summed. Each returned line is compared with
            // that full sum on its own, so two lines with the same code are not added together.
            qry = String.format("SELECT Sum(Quant) AS QtyInBill FROM `%s` WHERE Nc=? AND Code=? GROUP BY Code", yearName);

            try (PreparedStatement prepd = conn.prepareStatement(qry)) {
                prepd.setLong(1, chekNo);
                prepd.setString(2, item.code());
                try (ResultSet resultSet = prepd.executeQuery()) {
                    if( !resultSet.next() ) {
                        throw new MyCustomException(mListener.getContext().getString(R.string.item_in_bill_S_not_found, String.valueOf(chekNo)) + "\n" + item.name());
                    }

                    double qtyInBill = resultSet.getDouble("QtyInBill");
                    // A sum of exactly 0, for example rows of +2 and -2, means the item is no
                    // longer in the bill. A larger request shows the available amount, so
                    // returning 4 against 3 reports "= 3".
                    if( qtyInBill == 0 ) {
                        throw new MyCustomException(mListener.getContext().getString(R.string.item_in_bill_S_is_missing, String.valueOf(chekNo)) + "\n" + item.name());
                    }
                    else if( item.qty() > qtyInBill ) {
                        throw new MyCustomException(mListener.getContext().getString(R.string.incorrect_item_qty_in_bill_S, String.valueOf(chekNo)) + "\n" + item.name() + " = " + Util.qtyToString(item.measureUnit(), qtyInBill));
                    }
                }
            }
        }
    }

    /**
     * Builds a price-tag PDF for the bill's items. It needs the stored login and password, filters
     * the items, reads the Ves setting, stages the products in Main_tmp, and downloads the file.
     * The name prefix includes the bill number only when that number is positive.
     */
    private Object[] createPricetagsPdfForBill(Connection conn, BillHeader bh, ArrayList<BillItem> billItems, ContentValues options) throws Exception {
        if( StringUtils.isBlank(App.STAT_LOGIN) || StringUtils.isBlank(App.STAT_PASS) ) {
            throw new MyCustomException(App.getContext().getString(R.string.pricetags_pdf_credentials_missing));
        }

        // Only an onlyweight option of exactly 1 turns the filter on; a missing or non-numeric
        // value leaves it off.
        boolean onlyWeight = NumberUtils.toInt(options != null ? options.getAsString("onlyweight") : null, 0) == 1;
        ArrayList<BillItem> pricetagItems = filterPricetagsBillItems(billItems, onlyWeight);
        if( pricetagItems.isEmpty() ) {
            throw new MyCustomException(App.getContext().getString(R.string.pricetags_pdf_no_bill_items));
        }

        String prefVes = loadConfValue(conn, "Ves");
        LinkedHashSet<String> products = preparePricetagsMainTmp(conn, pricetagItems);
        String filePrefix = bh != null && bh.number() > 0
            ? "pricetags_bill_" + bh.number()
            : "pricetags_bill";

        return downloadPricetagsPdf(options, prefVes, products, filePrefix);
    }

    /**
     * Drops null items, discount cards, items with a blank code and items with a quantity of 0 or
     * less. With onlyWeight set, it also drops every item whose measure unit is not 1. A null list
     * gives an empty result.
     */
    private ArrayList<BillItem> filterPricetagsBillItems(ArrayList<BillItem> billItems, boolean onlyWeight) {
        ArrayList<BillItem> result = new ArrayList<>();
        if( billItems == null ) return result;

        for (BillItem item : billItems) {
            if( item == null ) continue;
            if( item.isDiscountCard() ) continue;
            if( StringUtils.isBlank(item.code()) ) continue;
            if( item.qty() <= 0 ) continue;
            if( onlyWeight && item.measureUnit() != 1 ) continue;

            result.add(item);
        }

        return result;
    }

    /**
     * Replaces each item's Main_tmp row with a copy of its Main row that carries the item
     * quantity, all in one transaction. For a repeated code the later item's delete removes the
     * earlier copy, so the last quantity wins and the set keeps the code once. Codes missing from
     * Main are left out.
     */
    private LinkedHashSet<String> preparePricetagsMainTmp(Connection conn, ArrayList<BillItem> billItems) throws Exception {
        LinkedHashSet<String> pricetagProducts = new LinkedHashSet<>();

        // The caller's auto-commit mode is saved and restored in finally, so the shared connection
        // comes back in the state it had.
        boolean prevAutoCommit = conn.getAutoCommit();
        conn.setAutoCommit(false);
        try {
            try (
                PreparedStatement deletePrepd = conn.prepareStatement(
                        "DELETE FROM `Main_tmp` WHERE `Code`=?"
                );
                PreparedStatement insertPrepd = conn.prepareStatement(
                    "INSERT INTO `Main_tmp`(`Code`, `Nt`, `Ss`, `Nac`, `Price`, `Ei`, `Quant`, `Dateadded`, `Sh`, `Post`, `Crit`, `Cat`, `Noskid`, `C2`, `Dopinf`) " +
                    "SELECT `Code`, `Nt`, `Ss`, `Nac`, `Price`, `Ei`, ?, `Dateadded`, `Sh`, `Post`, `Crit`, `Cat`, `Noskid`, `C2`, `Dopinf` " +
                    "FROM `Main` WHERE `Code`=?"
                )
            ) {
                for (BillItem item : billItems) {
                    deletePrepd.setString(1, item.code());
                    deletePrepd.executeUpdate();

                    insertPrepd.setDouble(1, item.qty());
                    insertPrepd.setString(2, item.code());
                    if( insertPrepd.executeUpdate() > 0 ) {
                        pricetagProducts.add(item.code());
                    }
                }

                // If no code exists in Main, this throws inside the try, and the catch below rolls
                // back the deletes already made.
                if( pricetagProducts.isEmpty() ) {
                    throw new MyCustomException(App.getContext().getString(R.string.pricetags_pdf_no_bill_items));
                }

                conn.commit();
            }
        }
        catch(Exception ex) {
            // Any failure, including the empty check above, rolls back the deletes and inserts
            // before the exception is rethrown.
            conn.rollback();
            throw ex;
        }
        finally {
            conn.setAutoCommit(prevAutoCommit);
        }

        return pricetagProducts;
    }

    /**
     * Returns the trimmed Val for the given Nt, or "" when there is no such setting.
     */
    private String loadConfValue(Connection conn, String confName) throws Exception {
        String qry = "SELECT `Val` FROM `Conf` WHERE `Nt`=? LIMIT 1";
        try (PreparedStatement prepd = conn.prepareStatement(qry)) {
            prepd.setString(1, confName);
            try (ResultSet resultSet = prepd.executeQuery()) {
                if( resultSet.next() ) {
                    return StringUtils.trimToEmpty(resultSet.getString("Val"));
                }
            }
        }

        return "";
    }

    /**
     * Возвращает только host из App.DB_URL, например:
     * jdbc:mysql://203.0.113.10:3306/ -> 203.0.113.10
     */
    private String resolvePricetagsServer() throws Exception {
        String server = StringUtils.defaultString(App.DB_URL).trim();
        if( server.isEmpty() ) {
            throw new MyCustomException(App.getContext().getString(R.string.pricetags_pdf_credentials_missing));
        }

        if( server.startsWith("jdbc:") ) {
            server = server.substring(5);
        }

        try {
            // URI.create throws IllegalArgumentException on bad syntax, and getHost returns null
            // for some host names; both cases fall through to the manual parsing below.
            URI uri = URI.create(server);
            if( !StringUtils.isBlank(uri.getHost()) ) {
                return uri.getHost();
            }
        }
        catch(Exception ignore) {
        }

        int pos = server.indexOf("//");
        if( pos >= 0 ) {
            server = server.substring(pos + 2);
        }

        pos = server.indexOf('/');
        if( pos >= 0 ) {
            server = server.substring(0, pos);
        }

        pos = server.indexOf('?');
        if( pos >= 0 ) {
            server = server.substring(0, pos);
        }

        pos = server.indexOf(':');
        if( pos >= 0 ) {
            server = server.substring(0, pos);
        }

        if( StringUtils.isBlank(server) ) {
            throw new MyCustomException(App.getContext().getString(R.string.pricetags_pdf_credentials_missing));
        }

        return server;
    }

    /**
     * Builds an x-www-form-urlencoded body in the map's insertion order, encoded as UTF-8, with a
     * null value sent as empty. For example "filters[products]" becomes "filters%5Bproducts%5D",
     * and "a b" becomes "a+b".
     */
    private String buildPostBody(Map<String, String> params) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if( sb.length() > 0 ) sb.append('&');
            sb.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8.name()));
            sb.append('=');
            sb.append(URLEncoder.encode(StringUtils.defaultString(entry.getValue()), StandardCharsets.UTF_8.name()));
        }
        return sb.toString();
    }

    /**
     * Replaces each run of characters that file names reject, or of whitespace, with one
     * underscore, then trims leading and trailing underscores. For example "pricetags bill/5"
     * gives "pricetags_bill_5", and blank input or text made only of such characters gives
     * "pricetags".
     */
    private String safePdfStem(String value) {
        String result = StringUtils.defaultIfBlank(value, "pricetags").replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
        result = result.replaceAll("_+", "_").replaceAll("^_+", "").replaceAll("_+$", "");
        if( result.isEmpty() ) return "pricetags";
        return result;
    }

    /**
     * Joins the codes with commas in insertion order, with no spaces and no escaping.
     */
    private String joinPricetagsCodes(LinkedHashSet<String> codes) {
        StringBuilder sb = new StringBuilder();
        for(String code : codes) {
            if( sb.length() > 0 ) sb.append(',');
            sb.append(code);
        }
        return sb.toString();
    }

    /**
     * Posts the form to the price-tag service and reads the reply. A PDF reply is saved to a new
     * file and returned as the only element; any other reply is turned into an exception whose
     * message is the reply body.
     */
    private Object[] downloadPricetagsPdf(
        ContentValues options,
        String prefVes,
        LinkedHashSet<String> pricetagProducts,
        String filePrefix
    ) throws Exception {
        HttpURLConnection connection = null;
        // Missing options fall back to paper label20 and template 4.
        String paperSize = StringUtils.defaultIfBlank(options != null ? options.getAsString("paper_size") : null, "label20");
        String template = StringUtils.defaultIfBlank(options != null ? options.getAsString("template_id") : null, "4");
        // symbols defaults to 50 and is held at a minimum of 1, so "0" or "-3" become 1.
        int symbols = Math.max(1, NumberUtils.toInt(options != null ? options.getAsString("symbols") : null, 50));
        // Both flags are sent as "1" only when the option equals 1, and as "0" otherwise.
        String isforw = NumberUtils.toInt(options != null ? options.getAsString("isforw") : null, 0) == 1 ? "1" : "0";
        String isquant = NumberUtils.toInt(options != null ? options.getAsString("isquant") : null, 0) == 1 ? "1" : "0";

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // The server parameter is the database host taken from App.DB_URL, sent together with the
        // stored login and password.
        params.put("server", resolvePricetagsServer());
        params.put("user", App.STAT_LOGIN);
        params.put("password", App.STAT_PASS);
        params.put("task", "getPricetagsPdfCashier");
        params.put("filters[products]", joinPricetagsCodes(pricetagProducts));
        params.put("template", template);
        params.put("paper_size", paperSize);
        params.put("Q1", "B1");
        params.put("symbols", String.valueOf(symbols));
        params.put("isforw", isforw);
        params.put("pref_ves", StringUtils.defaultString(prefVes));
        params.put("isquant", isquant);

        try {
            connection = (HttpURLConnection) new URL("https://pricetags-api.example/api.php").openConnection();
            connection.setRequestMethod("POST");
            // Connecting and reading may each take up to 60 seconds before a timeout exception
            // ends the task.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

            String body = buildPostBody(params);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }

            int status = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, which may be null; the
            // null case becomes a generic failure.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if( stream == null ) {
                throw new MyCustomException(App.getContext().getString(R.string.pricetags_pdf_failed));
            }

            // Lowercased so that the content type check below ignores case.
            String contentType = StringUtils.defaultString(connection.getContentType()).toLowerCase(Locale.US);
            try (BufferedInputStream bis = new BufferedInputStream(stream)) {
                // a PDF is recognized by its "%PDF" signature or by the content type
                byte[] header = new byte[4];
                // A body shorter than four bytes, or a short first read, leaves binaryPdf false,
                // and then only the content type can mark the reply as a PDF.
                int headerLen = bis.read(header);
                boolean binaryPdf = headerLen == 4
                    && header[0] == '%'
                    && header[1] == 'P'
                    && header[2] == 'D'
                    && header[3] == 'F';
                // Either sign is enough to save the reply, even when the status is an error.
                if( binaryPdf || contentType.contains("application/pdf") ) {
                    // getExternalFilesDir returns null when external storage is unavailable, and
                    // the app's internal "downloads" folder is used instead.
                    File dir = App.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    if( dir == null ) {
                        dir = new File(App.getContext().getFilesDir(), "downloads");
                    }
                    if( !dir.exists() && !dir.mkdirs() ) {
                        throw new MyCustomException(App.getContext().getString(R.string.pricetags_pdf_save_failed));
                    }

                    String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                    // The name is the cleaned prefix plus a second-resolution timestamp, for
                    // example "pricetags_bill_42_" followed by the timestamp and ".pdf".
                    File file = new File(dir, safePdfStem(filePrefix) + "_" + stamp + ".pdf");
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        // The signature bytes have already been consumed from the stream, so they
                        // must be written first or the file would be missing its opening bytes.
                        if( headerLen > 0 ) {
                            fos.write(header, 0, headerLen);
                        }
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = bis.read(buffer)) != -1) {
                            fos.write(buffer, 0, read);
                        }
                        fos.flush();
                    }

                    return new Object[]{
                        file,
                    };
                }

                // not a PDF: the response body is the error message
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The bytes taken for the signature check belong to the message too. The whole
                // body is decoded as UTF-8 and trimmed, and an empty body falls back to the
                // generic failure text.
                if( headerLen > 0 ) {
                    bos.write(header, 0, headerLen);
                }
                byte[] buffer = new byte[4096];
                int read;
                while ((read = bis.read(buffer)) != -1) {
                    bos.write(buffer, 0, read);
                }

                String message = new String(bos.toByteArray(), StandardCharsets.UTF_8).trim();
                if( message.isEmpty() ) {
                    message = App.getContext().getString(R.string.pricetags_pdf_failed);
                }
                throw new MyCustomException(message);
            }
        }
        finally {
            // Runs on every exit, including after a file is saved or a failure is thrown.
            if( connection != null ) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(MyAsyncTaskResult result) {
        // A detached task drops its result; otherwise progress is hidden before the result is
        // delivered, keyed by the action.
        if (mListener != null) {
            mListener.showProgress(mAction, false);
            mListener.postResult(mAction, result);
        }
    }

    /**
     * Writes an entry to User_log together with the client IP of the current connection.
     */
    public void User_log(String Com1, String Com2, String Ndoc, String User, Connection conn ) throws Exception {
        // The client address is taken from this connection's processlist row by cutting the host
        // value at its first ':', so "host:port" gives "host". With no row it stays "", and with
        // several rows the last one wins. The log row then records the four given values, a fixed
        // Ver string and that address.
        String ip = "";

        try (Statement stmt = conn.createStatement()) {
            try (ResultSet resultSet = stmt.executeQuery("SELECT SUBSTRING_INDEX(host,':',1) as 'ip' FROM information_schema.processlist WHERE ID = connection_id();")) {
                while (resultSet.next()) {
                    ip = resultSet.getString("ip");
                }
            }
        }

        String qry = "INSERT INTO `User_log`(`Com1`,`Com2`,`Ndoc`,`User`,`Ver`,`Ip`) VALUES (?,?,?,?,?,?)";
        try (PreparedStatement prepd = conn.prepareStatement(qry)) {
            prepd.setString(1, Com1);
            prepd.setString(2, Com2);
            prepd.setString(3, Ndoc);
            prepd.setString(4, User);
            prepd.setString(5, "A" + "1.52");
            prepd.setString(6, ip);
            if( prepd.executeUpdate() == 0 ) {
                throw new Exception(mListener.getContext().getString(R.string.apply_discount_to_bill_failed));
            }
        }
    }

}
