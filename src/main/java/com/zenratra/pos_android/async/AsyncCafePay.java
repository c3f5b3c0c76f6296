/*
 * Runs the cafe payment work on a background thread over one shared database connection and
 * reports the outcome to whichever screen listener is attached when it finishes. The PAY_BILL
 * action writes off stock for each bill item through FIFO batches and product compositions, books
 * the payment into the cash register tables, and updates the check, discount card, bonus and e-tax
 * history. It then prints the check and copies fiscal rows, all inside one transaction that is
 * retried on a communication link failure. The PRINT_PAY_BILL action only prints. The listener can
 * be detached and reattached while the task runs, and progress and results go only to the current
 * one.
 */
package com.zenratra.pos_android.async;

import android.content.Context;
import android.os.AsyncTask;

import com.zenratra.pos_android.App;
import com.zenratra.pos_android.R;
import com.zenratra.pos_android.data.BillHeader;
import com.zenratra.pos_android.data.BillItem;
import com.zenratra.pos_android.data.MixedPaymentData;
import com.zenratra.pos_android.data.PayType;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.print.PrintHelper;
import com.zenratra.pos_android.print.TPL_TYPE;
import com.zenratra.pos_android.util.MyAsyncTaskResult;
import com.zenratra.pos_android.util.MyCustomException;
import com.zenratra.pos_android.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;

public class AsyncCafePay extends AsyncTask<Object, Integer, MyAsyncTaskResult> {
    AsyncListener mListener;
    AsyncAction mAction;
    /**
     * Fixed on the UI thread in onPreExecute and read by doInBackground, so the network check is
     * made once, before any database work starts.
     */
    boolean isOnline;

    public AsyncCafePay(AsyncListener listener, AsyncAction action) {
        mAction = action;
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        // With no listener there is no context to check, so the task counts as offline and
        // doInBackground returns the no-internet error without touching the database.
        isOnline = mListener != null && Util.isOnline(mListener.getContext());

        if (isOnline)
            mListener.showProgress(mAction, true);
    }

    /**
     * The attached screen for printing, since a Bluetooth printer may ask for a permission, or the
     * application when the screen was detached meanwhile.
     */
    private Context printContext() {
        AsyncListener listener = mListener;
        return listener != null ? listener.getContext() : App.getContext();
    }

    /**
     * Clearing the listener makes onPostExecute drop the result, and printContext falls back to
     * the application context.
     */
    public void onDetached() {
        if (mListener != null)
            mListener.showProgress(mAction, false);

        mListener = null;
    }

    // Detach only if 'listener' is the current listener of this task
    public void onDetached(AsyncListener listener) {
        // This stops an old screen that is being torn down from detaching the task after a new
        // screen has already taken it over.
        if (mListener == listener)
            onDetached();
    }

    /**
     * A new screen gets the progress indicator back at once, because it could not see the progress
     * state shown to the previous one.
     */
    public void onAttached(AsyncListener listener) {
        mListener = listener;
        if (mListener != null)
            mListener.showProgress(mAction, true);
    }

    @Override
    protected MyAsyncTaskResult doInBackground(Object... params) {
        try {
            // This uses the flag taken in onPreExecute, not a fresh check, so losing the network
            // after start shows up as SQL errors.
            if (!isOnline)
                throw new MyCustomException(App.getContext().getString(R.string.no_internet_connection));

            Connection connection = App.getDatabaseConnection();
            if (connection == null)
                throw new Exception(App.getContext().getString(R.string.unable_to_connect_to_database));

            // At most two attempts are made on the same connection, each in one transaction that a
            // failure rolls back. Only SQLState 08S01 (communication link failure) is retried; any
            // other SQLException goes straight to the error result.
            int attemptCounter = 0;
            while (attemptCounter < App.NUMBER_OF_REQUEST_TRIES) {
                try {
                    // Auto-commit is turned off so that every insert and update made by doWork,
                    // including the recursive stock write-offs, commits or rolls back as one unit.
                    connection.setAutoCommit(false);
                    try {
                        MyAsyncTaskResult result = doWork(connection, params);
                        connection.commit();
                        return result;
                    } catch (Exception e) {
                        try {
                            // A failed rollback is ignored so that the exception from doWork, not
                            // the rollback error, is what reaches the retry check or the result.
                            connection.rollback();
                        } catch (SQLException ignored) {
                        }
                        throw e;
                    } finally {
                        try {
                            // The connection comes from App and may be reused, so it is returned
                            // to auto-commit mode whether the attempt succeeded or failed.
                            connection.setAutoCommit(true);
                        } catch (SQLException ignored) {
                        }
                    }
                } catch (SQLException e) {
                    if (e.getSQLState() == null || !e.getSQLState().equalsIgnoreCase("08S01"))
                        throw e;
                }
                // This line is reached only after an 08S01 failure. Once
                // App.NUMBER_OF_REQUEST_TRIES of them have occurred, the loop ends with the
                // connection error below.
                attemptCounter++;
            }

            throw new Exception(App.getContext().getString(R.string.unable_to_connect_to_database));
        } catch (Exception e) {
            // Every failure is wrapped in the result instead of being thrown, so onPostExecute
            // hands errors to the listener the same way it hands successes.
            return new MyAsyncTaskResult<>(e);
        }
    }

    /**
     * Dispatches on mAction with positional params: user, bill header, bill items and pay type
     * come first, and the optional values follow. An exception thrown here rolls back the whole
     * transaction opened by doInBackground.
     */
    private MyAsyncTaskResult doWork(Connection connection, Object... params) throws Exception{
        switch (mAction) {
            case PAY_BILL: {
                User user = (User) params[0];
                BillHeader billHeader = (BillHeader) params[1];
                ArrayList<BillItem> billItems = (ArrayList<BillItem>) params[2];
                PayType payType = (PayType) params[3];
                MixedPaymentData mixedPaymentData = null;
                Map<String, String> billParams = null;
                // Optional arguments after index 3 are matched by type in any order, and a later
                // Map or MixedPaymentData replaces an earlier one.
                for (int i = 4; i < params.length; i++) {
                    Object optionalParam = params[i];
                    if (optionalParam instanceof Map) {
                        billParams = (Map<String, String>) optionalParam;
                    } else if (optionalParam instanceof MixedPaymentData) {
                        mixedPaymentData = (MixedPaymentData) optionalParam;
                    }
                }
                Exception e = null;
                double result = 0;
                double payment = 0;
                double discount = 0;
                List<Triple<Integer, Integer, Double>> allTotalsList;
                BillItem mBillItemDiscount = null;
                HashMap<?, ?> bonusPrintValues = null;
                Exception bonusPrintException = null;

                String year = new SimpleDateFormat("yyyy", Locale.US).format(new Date());

                // The first item's bill number identifies the bill everywhere below, so an empty
                // list is rejected before any stock or money is touched.
                if (billItems.size() == 0)
                    throw new Exception(App.getContext().getString(R.string.bill_is_empty));

                // Each ordinary item has its stock written off and adds qty × price to payment. A
                // discount card item adds nothing; its price is read as a percentage, and when
                // there are several cards the last one wins.
                for (BillItem item : billItems) {
                    if (!item.isDiscountCard()) {
                        plusMinus(connection, user, item, false);
                        payment += item.qty() * item.price();
                    } else if (item.isDiscountCard()) {
                        discount = item.price();
                        mBillItemDiscount = item;
                    }
                }

                // Это сумма для дисконтных карт
                double newPayment = payment - payment * discount / 100.0;
                double money = 0;
                double cash = 0;
                MixedPaymentHelper.ClientPaymentContext paymentContext = null;
                // A combined payment comes from the caller's MixedPaymentData or, failing that,
                // from the one stored for this bill. It is checked against the discounted total
                // before any register rows are written, and then booked, saved and applied to the
                // client in that order.
                if (payType == PayType.COMBINED) {
                    MixedPaymentData effectivePayment = mixedPaymentData != null
                            ? mixedPaymentData
                            : MixedPaymentHelper.loadMixedPayment(connection, billItems.get(0).billNumber());
                    if (effectivePayment == null)
                        throw new Exception("Не задана комбинированная оплата.");

                    paymentContext = MixedPaymentHelper.loadClientPaymentContextForCheck(
                            connection,
                            billItems.get(0).billNumber()
                    );
                    // A card code found in the client payment context replaces the one in the
                    // payment data, so the client who is booked matches the card tied to the
                    // check.
                    effectivePayment = paymentContext != null && StringUtils.isNotBlank(paymentContext.cardCode)
                            ? effectivePayment.withCardCode(paymentContext.cardCode)
                            : effectivePayment;

                    MixedPaymentHelper.validateMixedPayment(effectivePayment, newPayment, paymentContext);
                    money = MixedPaymentHelper.applyKasOperations(
                            connection,
                            user,
                            billItems.get(0).billNumber(),
                            effectivePayment,
                            paymentContext,
                            "Онлайн-касса"
                    );
                    MixedPaymentHelper.saveMixedPayment(
                            connection,
                            user,
                            billItems.get(0).billNumber(),
                            effectivePayment,
                            paymentContext
                    );
                    MixedPaymentHelper.applyClientAdjustments(
                            connection,
                            user,
                            billItems.get(0).billNumber(),
                            effectivePayment,
                            paymentContext
                    );
                    cash = effectivePayment.cashAmount();
                } else {
                    // A single pay type first clears any stored combined payment for the bill, so
                    // one left from an earlier attempt is not applied to this one.
                    MixedPaymentHelper.clearMixedPayment(connection, billItems.get(0).billNumber());
                    money = plusMinusKas(
                            connection,
                            user,
                            billItems.get(0).billNumber(),
                            payType,
                            newPayment
                    );
                    // Only cash payments record the discounted total as cash. For other types
                    // `result`, which is still 0 here, is stored.
                    cash = payType == PayType.CASH ? newPayment : result;
                }

                // Oldkas gets the register balance before this sale and Discount gets the amount
                // taken off. For example, items worth 200 with a 10% card give Sum 180 and
                // Discount 20.
                try (PreparedStatement preparedStatement = connection.prepareStatement(
                        "UPDATE `Cheks` SET `Oldkas`=?, `Sum`=?, `Nal`=?, `Discount`=?, `Kasm`=?, `Kas`=?, `Dat`=now(), `Isreturn`=0,`Printed`=1 WHERE `Nc`=?")) {
                    preparedStatement.setDouble(1, money);
                    preparedStatement.setDouble(2, newPayment);
                    preparedStatement.setDouble(3, cash);
                    preparedStatement.setDouble(4, payment - newPayment);
                    preparedStatement.setInt(5, user.kasm());
                    preparedStatement.setString(6, payType.toDatabaseString(user.kasm()));
                    preparedStatement.setLong(7, billItems.get(0).billNumber());

                    // Zero updated rows means there is no check row for this bill number, so the
                    // sale is aborted and rolled back.
                    if (preparedStatement.executeUpdate() == 0) {
                        throw new Exception("Ошибка формирование общего чека");
                    }
                }
                String sqlstr;
                // The totals differ only when a card percentage is nonzero. The same percentage is
                // then applied to every sale row of the bill in the current year's table, so row
                // prices add up to the discounted sum.
                if (payment != newPayment) {
                    sqlstr = String.format(
                            Locale.US,
                            "UPDATE `%s` SET `Price`=(`Price`-`Price`*%f/100) WHERE `Nc`=%d",
                            new SimpleDateFormat("yyyy", Locale.US).format(new Date()),
                            discount,
                            billItems.get(0).billNumber()
                    );

                    try (Statement st = connection.createStatement()) {
                        if (st.executeUpdate(sqlstr) == 0) {
                            throw new Exception("Ошибка yr редактирование цены по скидке");
                        }
                    }
                }

                if (mBillItemDiscount != null) {
                    // The card's purchase total grows by the amount actually paid after the
                    // discount, not by the price before it.
                    try (PreparedStatement preparedStatement = connection.prepareStatement("UPDATE `Discount_cards` SET `Sumpok`=(`Sumpok` + ?) WHERE `Code`=?")) {
                        preparedStatement.setDouble(1, newPayment);
                        preparedStatement.setString(2, mBillItemDiscount.code());

                        if (preparedStatement.executeUpdate() == 0) {
                            throw new Exception("Ошибка редактирование таблицы дискаунтов");
                        }
                    }
                }

                try {
                    String discountCardCode = mBillItemDiscount != null
                            ? mBillItemDiscount.code()
                            : paymentContext != null ? paymentContext.cardCode : null;
                    // Bonus accrual runs inside the same transaction, but its failure is caught,
                    // so the sale still commits and the error travels back in the result array.
                    ClientBonusHelper.BonusAccrualResult bonusResult = ClientBonusHelper.accrueSaleBonus(
                            connection,
                            user,
                            billItems.get(0).billNumber(),
                            year,
                            discountCardCode
                    );
                    bonusPrintValues = ClientBonusHelper.buildPrintValues(bonusResult);
                } catch (Exception bonusError) {
                    // A bonus error does not stop the sale; it is returned with the result
                    bonusPrintException = bonusError;
                }

                // cache a copy of the regular check
                PrintHelper.cacheRegularCheckCopyQuietly(App.getContext(), connection, user, billHeader, billItems,
                        payType, TPL_TYPE.CHECK, billParams);

                // This must run before the DELETE below, because it refills missing item tags from
                // the very history rows that are about to be removed. They are then rewritten from
                // the item list.
                ensureEtaxTagsLoaded(connection, user, billItems);

                try (PreparedStatement preparedStatement = connection.prepareStatement(
                        "DELETE FROM `Main_etax_hist` WHERE `Ndoc`=? AND `Kasm`=?")) {
                    preparedStatement.setLong(1, billItems.get(0).billNumber());
                    preparedStatement.setInt(2, user.kasm());
                    preparedStatement.executeUpdate();
                }

                try (PreparedStatement preparedStatement = connection.prepareStatement(
                        "INSERT INTO `Main_etax_hist`(`Code`, `Etax`, `Ndoc`, `Kasm`, `Dat`) VALUES (?,?,?,?,now())")) {
                    // One row per tag per item goes into a single batch, so items without tags add
                    // nothing and an untagged bill sends an empty batch.
                    for (BillItem item : billItems) {
                        if (item.tags() != null && !item.tags().isEmpty()) {
                            for (String tag : item.tags()) {
                                preparedStatement.setString(1, item.code());
                                preparedStatement.setString(2, tag);
                                preparedStatement.setLong(3, item.billNumber());
                                preparedStatement.setInt(4, user.kasm());
                                preparedStatement.addBatch();
                            }
                        }
                    }
                    preparedStatement.executeBatch();
                }

                // Removes this bill's rows from Rest_cheks once the sale rows and the check are
                // written.
                sqlstr = String.format("DELETE FROM `Rest_cheks` WHERE `Nc`=%s", billItems.get(0).billNumber());

                try (Statement st = connection.createStatement()) {
                    st.executeUpdate(sqlstr);
                }

                // print with printer error handling
                try {
                    // A printer failure is kept instead of thrown, so it does not roll back the
                    // payment. The caller gets it as the first element of the result.
                    PrintHelper.printCheck(printContext(), connection, user, billHeader, billItems, payType, TPL_TYPE.CHECK, billParams);
                } catch (Exception printException) {
                    e = printException;
                }

                // Fiscal rows are copied only when at least one fiscal section has items, and the
                // same section totals are returned for the caller to use.
                allTotalsList = getFiscalTotalsList(connection, user, year, billItems.get(0).billNumber());
                if (allTotalsList.size() > 0)
                    insertItemToFiscal(connection, user, year, billItems.get(0).billNumber());
                // Result layout: print exception, fiscal section totals, bonus print values, bonus
                // exception. Any of these except the totals list may be null.
                return new MyAsyncTaskResult<>(new Object[]{e, allTotalsList, bonusPrintValues, bonusPrintException});
            }
            case PRINT_PAY_BILL: {
                User user = (User) params[0];
                BillHeader billHeader = (BillHeader) params[1];
                ArrayList<BillItem> billItems = (ArrayList<BillItem>) params[2];
                PayType payType = (PayType) params[3];
                TPL_TYPE tpl_type = TPL_TYPE.CHECK;
                Map<String, String> billParams = null;
                Exception printException = null;
                // Index 4 may carry either a template type or the bill parameters. A Map at index
                // 5 replaces any Map taken from index 4.
                if (params.length > 4) {
                    Object printParam = params[4];
                    if (printParam instanceof TPL_TYPE) {
                        tpl_type = (TPL_TYPE) printParam;
                    } else if (printParam instanceof Map) {
                        billParams = (Map<String, String>) printParam;
                    }
                }
                if (params.length > 5 && params[5] instanceof Map) {
                    billParams = (Map<String, String>) params[5];
                }
                try {

                    PrintHelper.printCheck(printContext(), connection, user, billHeader, billItems, payType, tpl_type, billParams);
                } catch (Exception e) {
                    printException = e;
                }
                return new MyAsyncTaskResult<>(new Object[]{printException});
            }
            default:
                // Any other action becomes an error result through doInBackground's catch.
                throw new Exception(App.getContext().getString(R.string.unsupported_async_action));
        }
    }

    // Count and sum of the bill's items per fiscal section (0 - first, 1 - second)
    private List<Triple<Integer, Integer, Double>> getFiscalTotalsList(Connection connection,User user, String year, long billNumber) throws SQLException {
        // Each entry is (section, item count, sum of Quant × Price), with section 0 for C2 in 1–3,
        // 7 or 9 and section 1 for C2 in 4–6, 8 or 10. The list is empty for other client types or
        // print modes.
        List<Triple<Integer, Integer, Double>> allTotalsList = new ArrayList<>();
        if ("POS".equalsIgnoreCase(App.CLIENT_TYPE) || "BOUTIQUE".equalsIgnoreCase(App.CLIENT_TYPE) || "CAFE".equalsIgnoreCase(App.CLIENT_TYPE)) {
            String sql = "";
            String sql_s = "";
            // ALL and CARD run identical queries. WAIBILL also joins Hsn and counts only rows
            // whose declaration has Fiscal=1, and any other mode returns the empty list.
            switch (user.print2()) {
                case ALL:
                    sql = String.format("SELECT COUNT(*), Sum(Y.Quant * Y.Price) FROM `%s` AS Y LEFT JOIN Main AS M ON M.Code=Y.Code WHERE Y.Nc=%s AND ((M.C2>0 AND M.C2<4) OR (M.C2=7) OR (M.C2=9))", year, billNumber);
                    sql_s = String.format("SELECT COUNT(*), Sum(Y.Quant * Y.Price) FROM `%s` AS Y LEFT JOIN Main AS M ON M.Code=Y.Code WHERE Y.Nc=%s AND ((M.C2>=4 AND M.C2<7) OR (M.C2=8) OR (M.C2=10))", year, billNumber);
                    break;
                case CARD:
                    sql = String.format("SELECT COUNT(*), Sum(Y.Quant * Y.Price) FROM `%s` AS Y LEFT JOIN Main AS M ON M.Code=Y.Code WHERE Y.Nc=%s AND ((M.C2>0 AND M.C2<4) OR (M.C2=7) OR (M.C2=9))", year, billNumber);
                    sql_s = String.format("SELECT COUNT(*), Sum(Y.Quant * Y.Price) FROM `%s` AS Y LEFT JOIN Main AS M ON M.Code=Y.Code WHERE Y.Nc=%s AND ((M.C2>=4 AND M.C2<7) OR (M.C2=8) OR (M.C2=10))", year, billNumber);
                    break;
                case WAIBILL:
                    sql = String.format("SELECT COUNT(*), Sum(Y.Quant * Y.Price) FROM `%s` AS Y LEFT JOIN Main AS M ON M.Code=Y.Code LEFT JOIN Hsn AS H ON H.Nn=Y.Nn WHERE Y.Nc=%s AND H.Fiscal=1 AND ((M.C2>0 AND M.C2<4) OR (M.C2=7) OR (M.C2=9))", year, billNumber);
                    sql_s = String.format("SELECT COUNT(*), Sum(Y.Quant * Y.Price) FROM `%s` AS Y LEFT JOIN Main AS M ON M.Code=Y.Code LEFT JOIN Hsn AS H ON H.Nn=Y.Nn WHERE Y.Nc=%s AND H.Fiscal=1 AND ((M.C2>=4 AND M.C2<7) OR (M.C2=8) OR (M.C2=10))", year, billNumber);
                    break;
                default:
                    return allTotalsList;
            }
            try (Statement st = connection.createStatement()) {
                try (ResultSet result = st.executeQuery(sql)) {
                    if (result.next()) {
                        // A section is added only when its count is positive, which also avoids
                        // reading a NULL sum when there are no rows.
                        if (result.getDouble(1) > 0) {
                            int pnt = result.getInt(1);
                            double pre = result.getDouble(2);
                            Triple<Integer, Integer, Double> requestItemsTotal = new ImmutableTriple<>(0, pnt, pre);
                            allTotalsList.add(requestItemsTotal);
                        }
                    }
                }
            }

            try (Statement st = connection.createStatement()) {
                try (ResultSet result = st.executeQuery(sql_s)) {
                    if (result.next()) {
                        if (result.getDouble(1) > 0) {
                            int pnt = result.getInt(1);
                            double pre = result.getDouble(2);
                            Triple<Integer, Integer, Double> requestItemsTotal = new ImmutableTriple<>(1, pnt, pre);
                            allTotalsList.add(requestItemsTotal);
                        }
                    }
                }
            }
        }
        return allTotalsList;
    }

    /**
     * Copies the bill's sale rows from the year table into Fiscal and tags each row with Nprro 2
     * for the second-section C2 values and 1 otherwise. Zero inserted rows in any handled mode
     * aborts the payment.
     */
    private void insertItemToFiscal(Connection connection, User user, String year, long billNumber) throws Exception {
        if ("POS".equalsIgnoreCase(App.CLIENT_TYPE) || "BOUTIQUE".equalsIgnoreCase(App.CLIENT_TYPE) || "CAFE".equalsIgnoreCase(App.CLIENT_TYPE)) {
            // ALL copies every row of the bill, CARD only rows with C2 above 0, and WAIBILL only
            // rows whose declaration has Fiscal=1. Other modes insert nothing.
            switch (user.print2()) {
                case ALL:
                    String sql = String.format("INSERT INTO `Fiscal` (`Code`, Nt, Ss, Nac, Sprice, Price, Ei, Quant, Sh, Cat, Noskid, Nn, Oldq, Newq, Dat, Nc, C2, Nprro) SELECT Y.`Code`, Y.Nt, Y.Ss, Y.Nac, Y.Sprice, Y.Price, Y.Ei, Y.Quant, Y.Sh, Y.Cat, Y.Noskid, Y.Nn,Y.Oldq, Y.Newq,Y.Dat, Y.Nc, M.C2, CASE WHEN ((M.C2>=4 AND M.C2<7) OR M.C2 IN (8,10)) THEN 2 ELSE 1 END AS Nprro FROM `%s` AS Y LEFT JOIN Main AS M ON M.Code=Y.Code WHERE Y.Nc=%s", year, billNumber);

                    try (Statement st = connection.createStatement()) {
                        if (st.executeUpdate(sql) == 0) {
                            throw new MyCustomException(App.getContext().getString(R.string.insert_error_in_operation_S, "Fiscal"));
                        }
                    }
                    break;
                case CARD:
                    String sql1 = String.format("INSERT INTO `Fiscal` (`Code`, Nt, Ss, Nac, Sprice, Price, Ei, Quant, Sh, Cat, Noskid, Nn, Oldq, Newq, Dat, Nc, C2, Nprro) SELECT Y.`Code`, Y.Nt, Y.Ss, Y.Nac, Y.Sprice, Y.Price, Y.Ei, Y.Quant, Y.Sh, Y.Cat, Y.Noskid, Y.Nn,Y.Oldq, Y.Newq,Y.Dat, Y.Nc, M.C2, CASE WHEN ((M.C2>=4 AND M.C2<7) OR M.C2 IN (8,10)) THEN 2 ELSE 1 END AS Nprro FROM `%s` AS Y LEFT JOIN Main AS M ON M.Code=Y.Code WHERE Y.Nc=%s AND M.C2>0", year, billNumber);


                    try (Statement st = connection.createStatement()) {
                        if (st.executeUpdate(sql1) == 0) {
                            throw new MyCustomException(App.getContext().getString(R.string.insert_error_in_operation_S, "Fiscal"));
                        }
                    }
                    break;
                case WAIBILL:
                    String sql2 = String.format("INSERT INTO `Fiscal` (`Code`, Nt, Ss, Nac, Sprice, Price, Ei, Quant, Sh, Cat, Noskid, Nn, Oldq, Newq, Dat, Nc, C2, Nprro) SELECT Y.`Code`, Y.Nt, Y.Ss, Y.Nac, Y.Sprice, Y.Price, Y.Ei, Y.Quant, Y.Sh, Y.Cat, Y.Noskid, Y.Nn,Y.Oldq, Y.Newq,Y.Dat, Y.Nc, M.C2, CASE WHEN ((M.C2>=4 AND M.C2<7) OR M.C2 IN (8,10)) THEN 2 ELSE 1 END AS Nprro FROM `%s` AS Y LEFT JOIN Main AS M ON M.Code=Y.Code LEFT JOIN Hsn AS H ON H.Nn=Y.Nn WHERE Y.Nc=%s AND H.Fiscal=1", year, billNumber);

                    try (Statement st = connection.createStatement()) {
                        if (st.executeUpdate(sql2) == 0) {
                            throw new MyCustomException(App.getContext().getString(R.string.insert_error_in_operation_S, "Fiscal"));
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Books `value` into the register account named by the pay type and cashier number. It first
     * logs a Kas_report row holding the old balance and then adds the value to the balance,
     * returning the balance read before the change.
     */
    public static double plusMinusKas(Connection connection, User user, long nc, PayType payType, double value) throws Exception {
        String kas = payType.toDatabaseString(user.kasm());

        double money = 0;
        try (PreparedStatement ps = connection.prepareStatement("SELECT `Sum` FROM `Kas` WHERE `Kas`=?")) {
            ps.setString(1, kas);

            try (ResultSet result = ps.executeQuery()) {
                // When the account row is missing the old balance stays 0, but the UPDATE below
                // then changes no rows and throws, so a sale never books into a missing account.
                if (result.next())
                    money = result.getDouble("Sum");
            }
        }

        try (PreparedStatement ps = connection.prepareStatement("INSERT INTO `Kas_report`(`Kasm`,`Kas`, `Sum`, `Old`, `Dat`, `User`, `Com1`, `Com2`, `Tdoc`, `Ndoc`) VALUES (?, ?, ?, ?, now(), ?, ?, ?, ?, ?)")) {
            ps.setInt(1, user.kasm());
            ps.setString(2, kas);
            ps.setDouble(3, value);
            ps.setDouble(4, money);
            ps.setLong(5, user.id());
            ps.setString(6, "Продажа");
            ps.setString(7, "Онлайн-касса");
            ps.setString(8, "Чек продажи");
            ps.setLong(9, nc);

            if (ps.executeUpdate() == 0) {
                throw new Exception(App.getContext().getString(R.string.data_save_failed));
            }
        }

        try (PreparedStatement ps = connection.prepareStatement("UPDATE `Kas` SET `Sum`=`Sum`+? WHERE `Kas`=?")) {
            ps.setDouble(1, value);
            ps.setString(2, kas);

            if (ps.executeUpdate() == 0) {
                throw new Exception(App.getContext().getString(R.string.data_save_failed));
            }
        }

        return money;
    }

    /**
     * Writes off one item: it consumes FIFO batches oldest first, writes one sale row per batch
     * used into the current year's table (with an "S" suffix when isSecond), and lowers Main
     * stock. Items whose Ei is 2 instead write off their composition through plusMinus_s, which
     * calls back here for each component.
     */
    public static void plusMinus(Connection connection, User user, BillItem item, boolean isSecond) throws Exception {
        double oldq;
        double q = item.qty();
        int ei;

        Map<String, Object> values = null;
        try (PreparedStatement ps = connection.prepareStatement("SELECT `Code`, `Nt`, `Ss`, `Nac`, `Price`, `Ei`, `Quant`, " +
                "`Dateadded`, `Sh`, `Post`, `Crit`, `Cat`, `Noskid`, `C2`, `Dopinf` FROM `Main` WHERE `Code`=?")) {

            ps.setString(1, item.code());

            try (ResultSet result = ps.executeQuery()) {
                if (result == null || !result.next()) {
                    throw new Exception(App.getContext().getString(R.string.failed_to_load_data));
                }

                // The Main row is copied into a map so its columns can be reused for every sale
                // row inserted below, after this ResultSet is closed.
                values = rowToMap(result);
                oldq = result.getDouble("Quant");
                ei = result.getInt("Ei");
            }
        }

        // Component write-offs go to a separate table whose name is the year followed by "S",
        // while top-level items go to the plain year table.
        String year = new SimpleDateFormat("yyyy", Locale.US).format(new Date()) + (isSecond ? "S" : "");

        String sql = String.format(
                Locale.US,
                "INSERT INTO `%s` (`Code`,`Nt`,`Ss`,`Nac`,`Sprice`,`Price`,`Ei`,`Quant`,`Sh`,`Cat`,`Noskid`,`Nn`,`Oldq`,`Newq`,`Dat`,`Nc`) VALUES " +
                        " (?,?,?,?,?,?,?,?,?,?,?,?,?,?,now(),?)", year);

        long id;
        double prixf = 0;
        // These defaults apply to the quantity no FIFO batch covers: cost then comes from Main.Ss
        // and Nn is this fixed value.
        String nn = "БН";

        //Удаление из очереди FIFO по товару
        try (PreparedStatement ps = connection.prepareStatement("SELECT `Ind`, `Code`, `Ss`, `Nac`, `Price`, `Quant`, `Nn`, `Dat` FROM `Fifo` WHERE `Code`=? ORDER BY `Dat` ASC")) {
            ps.setString(1, item.code());

            try (ResultSet result = ps.executeQuery()) {
                // The loop takes from each batch the smaller of its quantity and what is still
                // needed. For example, needing 5 from batches of 3 and 4 takes 3 from the first,
                // leaving rest 2, then takes 2 from the second and ends with q 0.
                while (result.next() && q!=0) {
                    double quantF = result.getDouble("Quant");
                    long indF = result.getLong("Ind");
                    prixf = result.getDouble("Ss");
                    nn = result.getString("Nn");

                    // rest: quantity still needed after this FIFO row; quant: quantity taken from it
                    double rest = 0d;
                    if (!(quantF >= q)) {
                        rest = q;
                        q = 0d;
                    }

                    double quant;
                    if (quantF <= rest) {
                        rest -= quantF;
                        quant = quantF;
                    } else {
                        quant = q;
                    }

                    try(PreparedStatement ps2 = connection.prepareStatement("UPDATE `Fifo` SET `Quant`=`Quant`-? WHERE `Ind`=?")) {
                        ps2.setDouble(1, quant);
                        ps2.setLong(2, indF);

                        if (ps2.executeUpdate() == 0) {
                            throw new Exception("Ошибка редактирование фифо");
                        }
                    }

                    // Each batch used gets its own sale row carrying that batch's cost and Nn. The
                    // generated key is kept because component write-offs need it.
                    try (PreparedStatement insertPreparedStatement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                        insertPreparedStatement.setString(1, item.code());
                        insertPreparedStatement.setObject(2, values.get("Nt"));
                        insertPreparedStatement.setDouble(3, prixf);
                        insertPreparedStatement.setObject(4, values.get("Nac"));
                        insertPreparedStatement.setObject(5, values.get("Price"));
                        insertPreparedStatement.setObject(6, values.get("Price"));
                        insertPreparedStatement.setInt(7, ei);
                        insertPreparedStatement.setDouble(8, quant);
                        insertPreparedStatement.setObject(9, values.get("Sh"));
                        insertPreparedStatement.setObject(10, values.get("Cat"));
                        insertPreparedStatement.setObject(11, values.get("Noskid"));
                        insertPreparedStatement.setString(12, nn);
                        insertPreparedStatement.setDouble(13, oldq);
                        // Oldq and Newq record stock before and after this row. For Ei 2 they stay
                        // equal, because such items do not change Main stock.
                        insertPreparedStatement.setDouble(14, ei != 2 ? oldq - quant : oldq);
                        insertPreparedStatement.setLong(15, item.billNumber());

                        if (insertPreparedStatement.executeUpdate() == 0) {
                            throw new Exception("Ошибка вставки в операции");
                        } else {
                            try (ResultSet generatedKeys = insertPreparedStatement.getGeneratedKeys()) {
                                if (generatedKeys.next()) {
                                    id = generatedKeys.getLong(1);
                                } else {
                                    throw new SQLException(App.getContext().getString(R.string.creating_insert_id_failed));
                                }
                            }
                        }
                    }
                    // The running stock is lowered after each batch, so the next row's Oldq
                    // continues from the last row's Newq.
                    oldq = oldq - quant;

                    if (ei == 2) {
                        // The component item carries the new sale row's key where the bill number
                        // goes, so the component rows written by plusMinus_s get that key as their
                        // Nc.
                        BillItem item2 = BillItem.create(item.id(), item.code(), item.name(), item.measureUnit(), item.isFreePrice(), item.printCategory(), item.isDiscountCard(), null, item.price(),
                                quant, id, 0, item.c2(), item.printer(), item.isEtax());
                        plusMinus_s(connection, user, item2);
                    }
                    q = rest;
                }
            }
        }

        // Main stock drops by the full item quantity in one step, including any part no FIFO batch
        // covered.
        if (ei != 2) {
            try (PreparedStatement ps = connection.prepareStatement("UPDATE `Main` SET `Quant`=`Quant`-? WHERE `Code`=?")) {
                ps.setDouble(1, item.qty());
                ps.setString(2, item.code());

                if (ps.executeUpdate() == 0) {
                    throw new Exception("Ошибка минус из главной");
                }
            }
        }

        // Quantity left after every batch is used up is still sold. It is written as one more sale
        // row at the Main cost, so stock can go below the batch total.
        if (q != 0) {
            try (PreparedStatement insertPreparedStatement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                insertPreparedStatement.setString(1, item.code());
                insertPreparedStatement.setObject(2, values.get("Nt"));
                insertPreparedStatement.setObject(3, values.get("Ss"));
                insertPreparedStatement.setObject(4, values.get("Nac"));
                insertPreparedStatement.setObject(5, values.get("Price"));
                insertPreparedStatement.setObject(6, values.get("Price"));
                insertPreparedStatement.setObject(7, values.get("Ei"));
                insertPreparedStatement.setDouble(8, q);
                insertPreparedStatement.setObject(9, values.get("Sh"));
                insertPreparedStatement.setObject(10, values.get("Cat"));
                insertPreparedStatement.setObject(11, values.get("Noskid"));
                insertPreparedStatement.setString(12, "БН");
                insertPreparedStatement.setDouble(13, oldq);
                insertPreparedStatement.setDouble(14, ei != 2 ? oldq - q : oldq);
                insertPreparedStatement.setLong(15, item.billNumber());

                if (insertPreparedStatement.executeUpdate() == 0) {
                    throw new Exception("Ошибка втставки в опреации");
                } else {
                    try (ResultSet generatedKeys = insertPreparedStatement.getGeneratedKeys()) {
                        if (generatedKeys.next()) {
                            id = generatedKeys.getLong(1);
                        } else {
                            throw new SQLException(App.getContext().getString(R.string.creating_insert_id_failed));
                        }
                    }
                }
            }

            if (ei == 2) {
                BillItem item2 = BillItem.create(item.id(), item.code(), item.name(), item.measureUnit(), item.isFreePrice(), item.printCategory(), item.isDiscountCard(), null, item.price(),
                        q, id, 0, item.c2(), item.printer(), item.isEtax());
                plusMinus_s(connection, user, item2);
            }
        }

        try (Statement st = connection.createStatement()) {
            // Batches emptied by this or any earlier write-off are removed across the whole Fifo
            // table, not only for this item's code.
            st.executeUpdate("DELETE FROM `Fifo` WHERE `Quant`=0");
        }
    }

    /**
     * For each Sostav row whose parent is this item, writes off quantity × component Quant into
     * the "S" year table. This recurses again when a component itself has Ei 2.
     */
    public static void plusMinus_s(Connection connection, User user, BillItem item) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement("SELECT `Sostav`.`Code` AS `Scode`,`Main`.`Ei` AS `Mei`,`Sostav`.`Quant` AS `Squant` FROM `Sostav`,`Main` WHERE `Sostav`.`Parent`=? AND `Sostav`.`Code`=`Main`.`Code`")) {
            ps.setString(1, item.code());

            try (ResultSet result = ps.executeQuery()) {
                while (result.next()) {
                    double quant = result.getDouble("Squant");
                    double q = item.qty();

                    // For example, 3 portions of a dish that needs 0.2 of a component write off
                    // 0.6 of that component.
                    q = quant * q;

                    BillItem item2 = BillItem.create(0l, result.getString("Scode"), "", result.getInt("Mei"), false, 0, false, "", 0d,
                            q, item.billNumber(), 0, item.c2(), item.printer(), item.isEtax());
                    plusMinus(connection, user, item2, true);
                }
            }
        }
    }

    /**
     * Keys are the driver's column names. If two columns share a name, the later one overwrites
     * the earlier.
     */
    public static Map<String, Object> rowToMap(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        int numColumns = meta.getColumnCount();
        Map<String, Object> resultSchema = new HashMap<>(numColumns);
        for (int i = 1; i <= numColumns; ++i) {
            resultSchema.put(meta.getColumnName(i), rs.getObject(i));
        }

        return resultSchema;
    }

    /**
     * Finds the first item without tags, loads every e-tax tag stored for this bill and cashier,
     * and gives each untagged item the tags stored under its code. After that single load the loop
     * stops, so the history table is queried at most once per call.
     */
    private void ensureEtaxTagsLoaded(Connection connection, User user, List<BillItem> billItems) throws SQLException {
        for (BillItem item : billItems) {
            if (item.tags() != null && !item.tags().isEmpty())
                continue;

            HashMap<String, List<String>> tags = new HashMap<>();
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT `Code`, `Etax` FROM `Main_etax_hist` WHERE `Kasm`=? AND `Ndoc`=?")) {
                ps.setInt(1, user.kasm());
                // The bill number is taken from the first item, because all items of a bill share
                // it.
                ps.setLong(2, billItems.get(0).billNumber());

                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String code = rs.getString("Code");
                        String etax = rs.getString("Etax");

                        if (!tags.containsKey(code)) {
                            tags.put(code, new ArrayList<>());
                        }
                        tags.get(code).add(etax);
                    }
                }
            }

            // Items that already have tags keep them unchanged, so tags loaded from history never
            // add to tags set by the caller.
            for (BillItem it : billItems) {
                if (it.tags() != null && !it.tags().isEmpty())
                    continue;

                List<String> code = tags.get(it.code());
                if (code != null)
                    it.tags().addAll(code);
            }

            break;
        }
    }

    @Override
    protected void onPostExecute(MyAsyncTaskResult result) {
        // The result is delivered only to a listener attached at this moment. A result that
        // arrives while no screen is attached is dropped.
        if (mListener != null) {
            mListener.showProgress(mAction, false);
            mListener.postResult(mAction, result);
        }
    }
}
