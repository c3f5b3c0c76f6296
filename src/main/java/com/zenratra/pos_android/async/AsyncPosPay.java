/*
 * Runs the POS database actions of a cash screen (paying a bill, paying out a return, reprinting a
 * check, reading a LiqPay order status) on a background thread inside one JDBC transaction.
 * onPreExecute checks connectivity and shows progress on the UI thread. doInBackground wraps
 * doWork in commit/rollback and retries once after SQL state 08S01. onPostExecute hands the result
 * to whichever listener is attached at that moment. A screen can detach and reattach while the
 * task runs. The static helpers plusMinus, plusMinus_s and plusMinusKas do the stock and cash
 * bookkeeping for a sale: they write rows to the current year's table, draw down Fifo batches and
 * Main quantities, and update the Kas balance.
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
import com.zenratra.pos_android.util.DiscountHelper;
import com.zenratra.pos_android.util.MyAsyncTaskResult;
import com.zenratra.pos_android.util.MyCustomException;
import com.zenratra.pos_android.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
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
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Params are an action-specific Object array whose layout is read in doWork. The result wraps
 * either an Object[] payload or the exception that ended the work, so one postResult call reports
 * both success and failure.
 */
public class AsyncPosPay extends AsyncTask<Object, Integer, MyAsyncTaskResult> {


    /**
     * Chooses the branch of doWork, and is passed back with every progress and result call so the
     * listener can tell tasks apart.
     */
    AsyncAction mAction;
    /**
     * The screen that receives progress and the result. It is null while no screen is attached, so
     * every use checks it first. It is only reassigned from the UI-thread methods below.
     */
    AsyncListener mListener;
    /**
     * Set once in onPreExecute on the UI thread and read in doInBackground. When it is false, no
     * connection is opened and the result carries the no-internet exception.
     */
    boolean isOnline;


    /**
     * Connectivity is not checked here but in onPreExecute, so a task built while offline still
     * fails through the normal result path.
     */
    public AsyncPosPay(AsyncListener aListener, AsyncAction aAction) {
        mAction = aAction;
        mListener = aListener;
    }


    @Override
    protected void onPreExecute() {
        // Without a listener there is no Context to test connectivity with, so the task counts as
        // offline. doInBackground then returns the no-internet error without touching the
        // database.
        isOnline = (mListener != null && Util.isOnline(mListener.getContext()));
        if (isOnline) {
            mListener.showProgress(mAction, true);
        }
    }


    /**
     * The attached screen for printing, since a Bluetooth printer may ask for a permission, or the
     * application when the screen was detached meanwhile.
     */
    private Context printContext() {
        // Reading the field into a local once keeps the null test and the getContext call on the
        // same object, even if onDetached clears the field on the UI thread in between.
        AsyncListener listener = mListener;
        return listener != null ? listener.getContext() : App.getContext();
    }

    /**
     * Hides the progress on the departing screen before dropping it. A result that arrives while
     * no listener is set is discarded by onPostExecute, unless onAttached supplies a new listener
     * first.
     */
    public void onDetached() {
        if (mListener != null) {
            mListener.showProgress(mAction, false);
        }
        mListener = null;
    }


    /**
     * Detaches only when the caller is the current listener. A stale screen that reports its own
     * detach after a new one has attached therefore does not clear the new one.
     */
    public void onDetached(AsyncListener aListener) {
        if (mListener == aListener) {
            onDetached();
        }
    }


    /**
     * Shows progress again on the new screen. isOnline is not re-evaluated. Passing null only
     * clears the listener and leaves the previous screen's progress as it was.
     */
    public void onAttached(AsyncListener aListener) {
        mListener = aListener;
        if (mListener != null) {
            mListener.showProgress(mAction, true);
        }
    }


    @Override
    protected MyAsyncTaskResult doInBackground(Object... params) {
        MyAsyncTaskResult res = null;
        try {
            if (isOnline) {
                // A null connection is reported as the database-unavailable message rather than as
                // a NullPointerException.
                Connection conn = App.getDatabaseConnection();
                if (conn != null) {
                    boolean repeat;
                    // one retry after a lost connection (SQL state 08S01)
                    int repeatCount = 1;
                    // The loop repeats only when the catch below sets repeat. Every other exit is
                    // a return or a throw, so execution reaches the final return only through the
                    // error path.
                    do {
                        repeat = false;
                        try {
                            // With autocommit off, every statement that doWork and the helpers
                            // issue belongs to one transaction. A failure on the third item of a
                            // bill therefore also undoes the stock, cash and check writes made for
                            // the first two.
                            conn.setAutoCommit(false);
                            try {
                                res = doWork(conn, params);
                                // The commit happens only after doWork returns normally. Printing
                                // and preview errors are carried inside the payload rather than
                                // thrown, so they do not undo a payment.
                                conn.commit();
                                return res;
                            } catch (Exception e) {
                                try {
                                    // A failing rollback is swallowed so that the exception which
                                    // caused it, not the rollback error, is the one propagated.
                                    conn.rollback();
                                } catch (SQLException ignored) {
                                }
                                // The outer catch takes only SQLException. Any other exception
                                // from doWork, such as an empty bill or a failed validation,
                                // passes straight to the outermost catch without a retry.
                                throw e;
                            } finally {
                                try {
                                    // Autocommit is restored on success and failure alike, so the
                                    // shared connection is handed back in its default mode to
                                    // later users.
                                    conn.setAutoCommit(true);
                                } catch (SQLException ignored) {
                                }
                            }
                        } catch (SQLException e ) {
                            // The failed attempt is rolled back, so the whole doWork runs again
                            // from its first statement on the same Connection object. After a
                            // second 08S01 the user gets the database-unavailable message.
                            if (  ( e.getSQLState() != null ) && ( e.getSQLState().equalsIgnoreCase("08S01") ) ) {
                                if (repeatCount > 0) {
                                    // repeatCount starts at 1, so the first 08S01 consumes it and
                                    // loops. A second one reaches the else branch.
                                    repeatCount--;
                                    repeat = true;
                                } else {
                                    throw new Exception(App.getContext().getString(R.string.unable_to_connect_to_database));
                                }
                            } else {
                                throw e;
                            }
                        }

                    } while(repeat);
                } else {
                    throw new Exception(App.getContext().getString(R.string.unable_to_connect_to_database));
                }
            } else {
                throw new MyCustomException(App.getContext().getString(R.string.no_internet_connection));
            }
        } catch (Exception e) {
            // Every failure becomes a result object, so onPostExecute always has something to
            // post, and the listener distinguishes error from success through MyAsyncTaskResult.
            res = new MyAsyncTaskResult<>(e);
        }
        return res;
    }



    /**
     * Runs the action chosen by mAction on a connection whose transaction is managed by
     * doInBackground. It returns an Object[] payload whose slots differ per action. Any exception
     * thrown here rolls back everything the action has written so far.
     */
    private MyAsyncTaskResult doWork(Connection conn, Object... params) throws Exception {
        MyAsyncTaskResult res;
        Exception ex;
        List<Triple<Integer, Integer, Double>> ll;

        switch (mAction) {

            case PAY_BILL: {

                // The current year names the table that holds sale rows. This value is used for
                // the Cheks totals, the bonus accrual and the fiscal copy of this bill.
                String yr = new SimpleDateFormat("yyyy", Locale.US).format(new Date());
                BillItem item;
                User usr =  (User) params[0]; // пользователь
                BillHeader head =  (BillHeader) params[1]; // шапка
                ArrayList<BillItem> items = (ArrayList<BillItem>) params[2];
                PayType cashType = (PayType) params[3]; // тип оплаты
                // printType 1 prints immediately. printType 0 may build a preview instead,
                // depending on the user's setting. Any other value does neither.
                int printType = (int) params[4];
                boolean manualDiscount = false;
                Map barcodes = null;
                MixedPaymentData providedMixedPayment = null;
                // Optional arguments from index 5 on are recognised by type, so their order does
                // not matter. A later argument of the same type replaces an earlier one.
                for (int i = 5; i<  params.length; i++) {
                    Object par = params[i];
                    if (par instanceof Boolean) {
                        manualDiscount = (boolean) par;
                    } else if (par instanceof Map) {
                        barcodes = (Map) par;
                    } else if (par instanceof MixedPaymentData) {
                        providedMixedPayment = (MixedPaymentData) par;
                    }
                }

                // An empty bill stops the action before anything is written, and this check is
                // what makes items.get(0) safe for the rest of the branch.
                if (items.size() == 0) {
                    throw new Exception(App.getContext().getString(R.string.bill_is_empty));
                }
                double endprice = 0;
                // Each item is moved from the Andr_int staging rows into the year table and stock
                // by plusMinus while its amount is summed. For example, 2 × 15.50 plus 1 × 4.00
                // gives an endprice of 35.00.
                for (int i = 0; i < items.size(); i++) {
                    item = items.get(i);
                    plusMinus(conn, usr, item, false, manualDiscount);
                    endprice += item.qty() * item.price();
                }

                // sumkas ends up as the Kas balance read before the sale, which is stored as
                // Oldkas. sumc is the cash part: the whole endprice for CASH, 0 for other single
                // payment types, and cashAmount for a combined payment.
                double sumkas = 0;
                double sumc = 0;
                MixedPaymentData mixedPaymentData = null;
                if (cashType == PayType.COMBINED) {
                    // A split passed in by the caller takes priority over one stored earlier for
                    // this bill. With neither present, the action stops.
                    mixedPaymentData = providedMixedPayment;
                    if (mixedPaymentData == null) {
                        mixedPaymentData = MixedPaymentHelper.loadMixedPayment(conn, items.get(0).billNumber());
                    }
                    if (mixedPaymentData == null) {
                        throw new Exception("Не задана комбинированная оплата.");
                    }
                    MixedPaymentHelper.ClientPaymentContext mixedClientContext = MixedPaymentHelper.loadClientPaymentContextForCheck(conn, items.get(0).billNumber());
                    // When the bill has a client with a card code, that code is attached to the
                    // split before it is validated and applied.
                    MixedPaymentData pendingMixedData = (mixedClientContext != null) && StringUtils.isNotBlank(mixedClientContext.cardCode)
                            ? mixedPaymentData.withCardCode(mixedClientContext.cardCode)
                            : mixedPaymentData;
                    // The split is checked against endprice before any cash-register write. The
                    // order that follows is: Kas operations, then saving the split, then client
                    // adjustments.
                    MixedPaymentHelper.validateMixedPayment(pendingMixedData, endprice, mixedClientContext);
                    sumkas = MixedPaymentHelper.applyKasOperations(conn, usr, items.get(0).billNumber(), pendingMixedData, mixedClientContext, "Android-касса");
                    MixedPaymentHelper.saveMixedPayment(conn, usr, items.get(0).billNumber(), pendingMixedData, mixedClientContext);
                    MixedPaymentHelper.applyClientAdjustments(conn, usr, items.get(0).billNumber(), pendingMixedData, mixedClientContext);
                    mixedPaymentData = pendingMixedData;
                    sumc = mixedPaymentData.cashAmount();
                } else {
                    // For a single payment type, any combined split stored earlier for this bill
                    // is removed so that it is not read back later. The single register then
                    // receives the full endprice.
                    MixedPaymentHelper.clearMixedPayment(conn, items.get(0).billNumber());
                    sumkas = plusMinusKas(conn, usr, items.get(0).billNumber(), cashType, endprice);
                    if (cashType == PayType.CASH) {
                        sumc = endprice;
                    }
                }

                // Sum and Discount are computed by the database from the year-table rows that
                // plusMinus just wrote, not from endprice. Discount is the Sprice total minus the
                // Price total. The placeholders run Oldkas, Nc, Nal, Nc, Kasm, Kas, Nc, matching
                // the binds below.
                String queryUpdateCheks = "UPDATE `Cheks` " +
                        "SET `Oldkas`=?, " +
                            "`Sum`=(SELECT SUM(`Price`*`Quant`) FROM `"+ yr + "` WHERE `Nc`=? GROUP BY `Nc`), " +
                            "`Nal`=?, " +
                            "`Discount`=(SELECT SUM(`Sprice`*`Quant`)-SUM(`Price`*`Quant`) FROM `"+ yr + "` WHERE `Nc`=? GROUP BY `Nc`), " +
                            "`Kasm`=?, " +
                            "`Kas`=?, " +
                            "`Dat`=now(), " +
                            "`Isreturn`=0," +
                            "`Printed`=1 " +
                        "WHERE `Nc`=?";
                try (PreparedStatement updateChecks = conn.prepareStatement(queryUpdateCheks)) {

                    int i = 1;
                    updateChecks.setDouble(i++, sumkas);
                    updateChecks.setLong(i++, items.get(0).billNumber());
                    updateChecks.setDouble(i++, sumc);
                    updateChecks.setLong(i++, items.get(0).billNumber());
                    updateChecks.setInt(i++, usr.kasm());
                    updateChecks.setString(i++, cashType.toDatabaseString(usr.kasm()));
                    updateChecks.setLong(i++, items.get(0).billNumber());

                    // Zero updated rows means there is no Cheks row for this bill number. The
                    // exception rolls back the stock and cash writes already made.
                    if (updateChecks.executeUpdate() == 0) {
                        throw new Exception("Ошибка формирование общего чека");
                    }
                }

                Map<String, String> clientBonusPrintValues = null;
                Exception clientBonusException = null;
                // A failure in bonus accrual is kept rather than thrown, so the payment still
                // commits. The exception travels back in payload slot 6.
                try {
                    clientBonusPrintValues = ClientBonusHelper.buildPrintValues(ClientBonusHelper.accrueSaleBonus(
                            conn,
                            usr,
                            items.get(0).billNumber(),
                            yr,
                            null));
                } catch (Exception e) {
                    clientBonusException = e;
                }

                // Called with the same arguments as the later print call and before the staging
                // rows are deleted. It runs whatever printType is.
                PrintHelper.cacheRegularCheckCopyQuietly(App.getContext(), conn, usr, head, items, cashType, TPL_TYPE.CHECK, barcodes);

                // Once plusMinus has consumed them, the staging rows of this bill are removed.
                String queryDeleteAndroidInt = String.format("DELETE FROM `Andr_int` WHERE `Nc`=%s", items.get(0).billNumber());
                try (Statement deleteAndroidInt = conn.createStatement()) {
                    deleteAndroidInt.executeUpdate(queryDeleteAndroidInt);
                }

                // Also removes staging rows of every check whose Kasm equals this user's kasm, not
                // only the bill just paid.
                queryDeleteAndroidInt = String.format("DELETE FROM `Andr_int` WHERE `Nc` IN  (SELECT `Nc` FROM `Cheks` WHERE `Kasm`=%d)", usr.kasm());
                try (Statement deleteAndroidInt = conn.createStatement()) {
                    deleteAndroidInt.executeUpdate(queryDeleteAndroidInt);
                }

                Exception printEx = null;
                Exception previewEx = null;
                CharSequence printPreview = null;
                // A preview is built only when the user's isPrintQuest is 1 and no immediate print
                // was requested.
                boolean showPreview = (usr.isPrintQuest() == 1) && (printType == 0);
                if (printType == 1) {
                    try {
                        // The print uses printContext so that a permission request can reach the
                        // attached screen. A print failure is kept in slot 0 rather than thrown.
                        PrintHelper.printCheck(printContext(), conn, usr, head, items, cashType, TPL_TYPE.CHECK, barcodes);
                    } catch (Exception e) {
                        printEx = e;
                    }
                } else if (showPreview) {
                    try {
                        printPreview = PrintHelper.buildCheckPreview(App.getContext(), conn, usr, head, items, cashType, TPL_TYPE.CHECK, barcodes);
                    } catch (Exception e) {
                        previewEx = e;
                    }
                }

                // The fiscal copy is inserted only when at least one C2 group has rows. An empty
                // list, for example for another client type, skips it.
                ll = getFiscalTotalsList(conn, usr, yr, items.get(0).billNumber());
                if (ll.size() > 0) {
                    insertItemToFiscal(conn, usr, yr, items.get(0).billNumber());
                }
                // Payload slots: 0 print exception, 1 fiscal totals, 2 preview text, 3 preview
                // exception, 4 preview flag, 5 bonus print values, 6 bonus exception.
                res = new MyAsyncTaskResult<>(new Object[]{printEx, ll, printPreview, previewEx, showPreview, clientBonusPrintValues, clientBonusException});
                break;
            }



            // Writes a return: head.number() is the new return check and head.ncReturn() is the
            // sale being returned. Stock goes back to Fifo and Main, the Kas balance drops by
            // head.sumTotal(), and the return check is printed.
            case POS_RETURN_BILL_PAY: {

                String yr = new SimpleDateFormat("yyyy", Locale.US).format(new Date());
                User usr =  (User) params[0]; // пользователь
                BillHeader head =  (BillHeader) params[1]; // шапка
                ArrayList<BillItem> items =  (ArrayList<BillItem>) params[2];
                PayType cashType =  (PayType) params[3]; // тип оплаты
                // The manual-discount flag is optional here and is read only when params[4] is a
                // Boolean.
                boolean manualDiscount = (params.length > 4) && (params[4] instanceof Boolean) && ((Boolean) params[4]);

                // Uses the Kas name stored on the return check itself, and falls back to the name
                // derived from the payment type when that name is missing or blank.
                String nameKas = loadCheckKasName(conn, head.number(), cashType.toDatabaseString(usr.kasm()));
                String discountCardCode = loadCheckDiscountCard(conn, head.number());

                String y_return = "";
                // The year of the original check's Dat names the table that holds the rows of
                // head.ncReturn(). A missing check stops the return before anything is written.
                String tQ = "SELECT YEAR(Dat) FROM `Cheks` WHERE Nc="+head.ncReturn();
                try (Statement q = conn.createStatement(); ResultSet rss = q.executeQuery(tQ)) {
                    if (rss.next()) y_return = rss.getString(1);
                    else throw new MyCustomException(App.getContext().getString(R.string.bill_S_not_found, String.valueOf(head.ncReturn())));
                }


                double priceKas_old;
                String queryGetPriceKas = "SELECT `Sum` From `Kas` WHERE `Kas`=?";
                try (PreparedStatement getPriceKas = conn.prepareStatement(queryGetPriceKas)) {
                    getPriceKas.setString(1, nameKas);
                    try (ResultSet rss = getPriceKas.executeQuery() ) {
                        // No Kas row gives an old balance of 0, but the UPDATE below then changes
                        // no rows and throws, which rolls back the return.
                        priceKas_old = rss.next() ? rss.getDouble("Sum") : 0;
                    }
                }

                // kas_rep
                String queryKasRep = "INSERT INTO `Kas_report` (`Kasm`,`Kas`,`Sum`,`Old`,`Dat`,`User`,`Com1`,`Com2`,`Tdoc`,`Ndoc`) VALUES (?,?,?,?,now(),?,?,?,?,?)";
                try (PreparedStatement insertKasRep = conn.prepareStatement(queryKasRep) ) {
                    int k = 1;
                    insertKasRep.setInt(k++, usr.kasm());
                    insertKasRep.setString(k++, nameKas);
                    // The report row records a negative amount, so a return of 35.00 is logged as
                    // -35.00 against the old balance.
                    insertKasRep.setDouble(k++, -head.sumTotal());
                    insertKasRep.setDouble(k++, priceKas_old);
                    insertKasRep.setLong(k++, usr.id());
                    insertKasRep.setString(k++, "Продаж");
                    insertKasRep.setString(k++, "Android-каса");
                    insertKasRep.setString(k++, "Чек повернення");
                    insertKasRep.setLong(k++, head.number());

                    if (insertKasRep.executeUpdate() == 0) {
                        throw new Exception("Запрос не выполнен: " + queryKasRep);
                    }
                }


                String queryInsKas = "UPDATE `Kas` SET `Sum`=`Sum`+? WHERE `Kas`=?";
                try (PreparedStatement insertKas = conn.prepareStatement(queryInsKas) ) {
                    int k = 1;

                    insertKas.setDouble(k++, -head.sumTotal());
                    insertKas.setString(k++, nameKas);

                    if (insertKas.executeUpdate() == 0) {
                        throw new Exception("Запрос не выполнен: " + queryInsKas);
                    }
                }

                for (BillItem item :items) {
                    double SpriceAndr=0;
                    double PriceAndr=0;
                    // Prices come from this item's staging row on the return check. When there is
                    // none, both stay 0 and are taken from the first original row below.
                    String queryGetData_to_Andr_int = "SELECT `Sprice`, `Price` FROM `Andr_int` WHERE `Code`=? AND `Nc`=? LIMIT 1";
                    try (PreparedStatement getData_to_Andr_int = conn.prepareStatement(queryGetData_to_Andr_int) ) {
                        getData_to_Andr_int.setString(1, item.code());
                        getData_to_Andr_int.setLong(2, head.number());
                        try (ResultSet rss = getData_to_Andr_int.executeQuery() ) {
                            if (rss.next()) {
                                SpriceAndr = rss.getDouble("Sprice");
                                PriceAndr = rss.getDouble("Price");
                            }
                        }
                    }

                    // выкладываем из fifo
                    String queryGetFifoCard = String.format("SELECT `Ind`, `Nn`, `Quant`, (SELECT `Quant` FROM `Main` WHERE `Code`=?), `Sprice`, `Price` FROM `%s` WHERE `Nc`=? AND `Code`=? ORDER BY `Dat`", y_return);
                    // The original sale's rows for this code are read in date order. The fourth
                    // column is the current Main quantity, which is the same on every row.
                    try (PreparedStatement getFifoCard = conn.prepareStatement(queryGetFifoCard)) {

                        getFifoCard.setString(1, item.code());
                        getFifoCard.setLong(2, head.ncReturn());
                        getFifoCard.setString(3, item.code());
                        try (ResultSet rss = getFifoCard.executeQuery()) {
                            // qty_ost is the amount still to be returned for this item. Each
                            // original row takes back at most its own sold quantity.
                            double qty_ost = item.qty();

                            while (rss.next() && (qty_ost > 0)) {

                                long Nn1fifoAndr = rss.getLong(1);
                                String Nn2fifoAndr = rss.getString(2);
                                double QuantFifoAndr = rss.getDouble(3);
                                double mainquant = rss.getDouble(4);
                                double SsFifoAndr = rss.getDouble(5);
                                double PriceFifoAndr = rss.getDouble(6);
                                // The fallback applies only while both prices are 0 or less, so
                                // after the first row supplies positive prices the later rows
                                // reuse them.
                                if ((SpriceAndr <= 0) && (PriceAndr <= 0)) {
                                    SpriceAndr = SsFifoAndr;
                                    PriceAndr = PriceFifoAndr;
                                }

                                // Returning 5 against original rows of 3 and 4 gives vzvesti 3 and
                                // then 2, after which the loop ends with qty_ost at 0.
                                double vzvesti = Math.min(qty_ost, QuantFifoAndr);

                                // Copies the original row into the current year table with a
                                // negative quantity and the return check's number. Oldq is
                                // mainquant and Newq is mainquant plus the quantity still open
                                // before this row. With Main 10, returning 5 over rows of 3 and 2,
                                // the rows get Newq 15 and 12.
                                String queryCopyFifoCard = String.format(Locale.US, "INSERT INTO `%s` (`Code`,`Nt`,`Ss`,`Nac`,`Sprice`,`Price`,`Ei`,`Quant`,`Sh`,`Cat`,`Noskid`,`Nn`,`Oldq`,`Newq`,`Dat`,`Nc`,`Fil`) " +
                                        "SELECT `Code`,`Nt`,`Ss`,`Nac`, ?, ?, `Ei`, ?, `Sh`,`Cat`,`Noskid`,`Nn`, ?, ?, now(), ?, 0 " +
                                        "FROM `%s` WHERE `Ind`=?",
                                        yr, y_return);
                                long Ind;
                                try (PreparedStatement copyFifoCard = conn.prepareStatement(queryCopyFifoCard, Statement.RETURN_GENERATED_KEYS)) {
                                    int i = 1;
                                    copyFifoCard.setDouble(i++, SpriceAndr);
                                    copyFifoCard.setDouble(i++, PriceAndr);
                                    copyFifoCard.setDouble(i++, -vzvesti);
                                    copyFifoCard.setDouble(i++, mainquant);
                                    copyFifoCard.setDouble(i++, mainquant + qty_ost);
                                    copyFifoCard.setLong(i++, head.number());
                                    copyFifoCard.setLong(i++, Nn1fifoAndr);

                                    if (copyFifoCard.executeUpdate() == 0) {
                                        throw new Exception("Запрос не выполнен: " + queryCopyFifoCard);

                                    }

                                    try (ResultSet rsk = copyFifoCard.getGeneratedKeys()) {
                                        if (rsk.next()) {
                                            Ind = rsk.getLong(1);
                                        } else {
                                            throw new SQLException(App.getContext().getString(R.string.creating_insert_id_failed));
                                        }
                                    }
                                }

                                // The generated Ind links the discount record to the new row.
                                // Nothing is written when the two prices match.
                                insertDiscUseIfNeeded(conn, Ind, yr, manualDiscount, discountCardCode, SpriceAndr, PriceAndr);

                                // The quantity goes back to the batch with the original row's Nn.
                                // A batch whose Fifo row was deleted after reaching 0 is recreated
                                // from the original row with just the returned amount.
                                String queryInsertFifo = "UPDATE `Fifo` SET `Quant`=`Quant`+? WHERE `Code`=? AND `Nn`=?";
                                try (PreparedStatement insertFifo = conn.prepareStatement(queryInsertFifo) ) {
                                    int i = 1;
                                    insertFifo.setDouble(i++, vzvesti);
                                    insertFifo.setString(i++, item.code());
                                    insertFifo.setString(i++, Nn2fifoAndr);

                                    if (insertFifo.executeUpdate() == 0) {
                                        String queryCreateFifoCard = String.format(Locale.US, "INSERT INTO `Fifo`(`Code`, `Ss`, `Nac`, `Price`, `Quant`, `Nn`) SELECT `Code`,`Ss`,`Nac`, `Price`, ?, `Nn` FROM `%s` WHERE `Ind`=?", y_return);

                                        try (PreparedStatement createFifoCard = conn.prepareStatement(queryCreateFifoCard)) {
                                            i = 1;
                                            createFifoCard.setDouble(i++, vzvesti);
                                            createFifoCard.setLong(i++, Nn1fifoAndr);

                                            if (createFifoCard.executeUpdate() == 0) {
                                                throw new Exception("Запрос не выполнен: " + queryCreateFifoCard);
                                            }
                                        }
                                    }
                                }
                                qty_ost = qty_ost - vzvesti;
                            }
                        }
                    }
                    // Main is increased by the full item quantity, independent of how the loop
                    // above split it. If the code has no Main row, one is created from the
                    // original sale's row; if that row is also missing, the return fails.
                    String queryCorrectMain = "UPDATE `Main` SET `Quant`=`Quant`+? WHERE `Code`=?";
                    try (PreparedStatement correctMain = conn.prepareStatement(queryCorrectMain)) {
                        int k = 1;
                        correctMain.setDouble(k++, item.qty());
                        correctMain.setString(k++, item.code());

                        if (correctMain.executeUpdate() == 0) {
                            String queryCorrectInsertMain = String.format(Locale.US, "INSERT INTO `Main`(`Code`, `Nt`, `Ss`, `Nac`, `Price`, `Ei`, `Quant`, `Sh`, `Post`, `Cat`, `Noskid`) " +
                                            "SELECT `Code`,`Nt`,`Ss`,`Nac`,`Price`,`Ei`, ?, `Sh`, 0, 0, `Noskid` " +
                                            "FROM `%s` WHERE `Nc`=? AND `Code`=? LIMIT 1",
                                    y_return);
                            try (PreparedStatement correctInsertMain = conn.prepareStatement(queryCorrectInsertMain)) {
                                k = 1;
                                correctInsertMain.setDouble(k++, item.qty());
                                correctInsertMain.setLong(k++, head.ncReturn());
                                correctInsertMain.setString(k++, item.code());
                                if (correctInsertMain.executeUpdate() == 0) {
                                    throw new Exception("Запрос не выполнен: " + queryCorrectInsertMain);
                                }
                            }
                        }
                    }
                }
                // Unlike a sale, a return is always sent to the printer. The cache call runs first
                // with the return-check template.
                PrintHelper.cacheRegularCheckCopyQuietly(App.getContext(), conn, usr, head, items, cashType, TPL_TYPE.RETURN_CHECK, null);
                Exception printEx = null;
                try {
                    PrintHelper.printCheck(printContext(), conn, usr, head, items, cashType, TPL_TYPE.RETURN_CHECK, null);
                } catch (Exception e) {
                    printEx = e;
                }

                // items.get(0) is called without an emptiness check in this branch. An empty list
                // throws here and rolls back the whole return.
                ll = getFiscalTotalsList(conn, usr, yr, items.get(0).billNumber());
                if (ll.size() > 0) {
                    insertItemToFiscal(conn, usr, yr, items.get(0).billNumber());
                }
                res = new MyAsyncTaskResult<>(new Object[]{printEx, ll});
                break;
            }



            // Reprints only and writes nothing. params[4] selects the template, CHECK by default,
            // and params[5] is used as the barcode map only when it is a Map.
            case PRINT_PAY_BILL: {

                User usr =  (User) params[0]; // пользователь
                BillHeader head =  (BillHeader) params[1]; // шапка
                ArrayList<BillItem> items =  (ArrayList<BillItem>) params[2];
                PayType cashType =  (PayType) params[3]; // тип оплаты
                TPL_TYPE check_type = (params.length > 4) ? (TPL_TYPE) params[4] : TPL_TYPE.CHECK;
                Map barCodeMap = null;
                if (params.length > 5) {
                    if (params[5] instanceof Map) {
                        barCodeMap = (Map) params[5];
                    }
                }

                // печатаем чек
                ex = null;
                // A print error is returned in slot 0, so the task itself still reports success.
                try {
                    PrintHelper.printCheck(printContext(), conn, usr, head, items, cashType, check_type, barCodeMap);
                } catch (Exception e) {
                    ex = e;
                }
                res = new MyAsyncTaskResult<>(new Object[]{ex});
                break;
            }



            // Reads the stored status string of one LiqPay order. An unknown order id ends the
            // action with the failed-to-load message.
            case CHECK_LIQPAY: {

                // LIQPAY

                String oid = (String) params[0];
                String status;
                String queryGetOrders = "SELECT `status`, `order_id`, `Dat` FROM `Liqpay_hist` WHERE `order_id`=?";
                try (PreparedStatement getOrders = conn.prepareStatement(queryGetOrders)) {
                    getOrders.setString(1, oid);
                    try (ResultSet rss = getOrders.executeQuery()) {
                        if ((rss != null) && (rss.next())) {
                            status = rss.getString("status");
                        } else {
                            throw new Exception(App.getContext().getString(R.string.failed_to_load_data));
                        }
                    }
                }
                res = new MyAsyncTaskResult<>(new Object[]{status});
                break;
            }




            // Returns a fixed one-string payload and does not use the connection.
            case LOAD_LIQPAY: {

                res = new MyAsyncTaskResult<>(new Object[]{"123"});
                break;
            }


            default:
                // An action with no branch here fails as an error result after an empty rollback.
                throw new Exception(App.getContext().getString(R.string.unsupported_async_action));
        }
        return res;
    }


    /**
     * Returns up to two (group, row count, amount) entries for bill nc. Group 0 covers C2 1–3, 7
     * and 9; group 1 covers C2 4–6, 8 and 10. Other C2 values, including null from the left join,
     * are counted in neither group. Client types other than POS and BOUTIQUE get an empty list.
     */
    private List<Triple<Integer, Integer, Double>> getFiscalTotalsList(Connection conn, User usr, String yr, long nc) throws SQLException {
        String tSQL0;
        String tSQL1;
        List<Triple<Integer, Integer, Double>> res = new ArrayList<>();

        if (("POS".equalsIgnoreCase(App.CLIENT_TYPE)) || ("BOUTIQUE".equalsIgnoreCase(App.CLIENT_TYPE))) {

            switch (usr.print2()) {
                // WAIBILL also requires the row's Nn to have Hsn.Fiscal set to 1. CARD and ALL
                // build identical queries with no such filter.
                case WAIBILL: {
                    tSQL0 = String.format("SELECT COUNT(*), Sum(Y.Quant * Y.Price) " +
                            "FROM `%s` AS Y " +
                            "LEFT JOIN Main AS M ON M.Code=Y.Code " +
                            "LEFT JOIN Hsn AS H ON H.Nn=Y.Nn " +
                            "WHERE Y.Nc=%s AND H.Fiscal=1 AND ((M.C2>0 AND M.C2<4) OR (M.C2=7) OR (M.C2=9))", yr, nc);
                    tSQL1 = String.format("SELECT COUNT(*), Sum(Y.Quant * Y.Price) " +
                            "FROM `%s` AS Y " +
                            "LEFT JOIN Main AS M ON M.Code=Y.Code " +
                            "LEFT JOIN Hsn AS H ON H.Nn=Y.Nn " +
                            "WHERE Y.Nc=%s AND H.Fiscal=1 AND ((M.C2>=4 AND M.C2<7) OR (M.C2=8) OR (M.C2=10))", yr, nc);
                    break;
                }


                case CARD: {
                    tSQL0 = String.format("SELECT COUNT(*), Sum(Y.Quant * Y.Price) " +
                            "FROM `%s` AS Y " +
                            "LEFT JOIN Main AS M ON M.Code=Y.Code " +
                            "WHERE Y.Nc=%s AND ((M.C2>0 AND M.C2<4) OR (M.C2=7) OR (M.C2=9))", yr, nc);
                    tSQL1 = String.format("SELECT COUNT(*), Sum(Y.Quant * Y.Price) " +
                            "FROM `%s` AS Y " +
                            "LEFT JOIN Main AS M ON M.Code=Y.Code " +
                            "WHERE Y.Nc=%s AND ((M.C2>=4 AND M.C2<7) OR (M.C2=8) OR (M.C2=10))", yr, nc);
                    break;
                }


                case ALL: {
                    tSQL0 = String.format("SELECT COUNT(*), Sum(Y.Quant * Y.Price) " +
                            "FROM `%s` AS Y " +
                            "LEFT JOIN Main AS M ON M.Code=Y.Code " +
                            "WHERE Y.Nc=%s AND ((M.C2>0 AND M.C2<4) OR (M.C2=7) OR (M.C2=9))", yr, nc);
                    tSQL1 = String.format("SELECT COUNT(*), Sum(Y.Quant * Y.Price) " +
                            "FROM `%s` AS Y " +
                            "LEFT JOIN Main AS M ON M.Code=Y.Code " +
                            "WHERE Y.Nc=%s AND ((M.C2>=4 AND M.C2<7) OR (M.C2=8) OR (M.C2=10))", yr, nc);
                    break;
                }


                default: {
                    // Any other print2 value yields an empty list, so callers skip
                    // insertItemToFiscal.
                    return res;
                }
            }

            try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(tSQL0)) {
                // The count is compared as a double, so a group is added only when it has at least
                // one row. A bill with one C2 2 row and one C2 5 row yields both entries.
                if (rs.next() && (rs.getDouble(1) > 0)) {
                    int cnt = rs.getInt(1);
                    double total = rs.getDouble(2);
                    res.add(new ImmutableTriple(0, cnt, total));
                }
            }

            try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(tSQL1)) {
                if (rs.next() && (rs.getDouble(1) > 0)) {
                    int cnt = rs.getInt(1);
                    double total = rs.getDouble(2);
                    res.add(new ImmutableTriple(1, cnt, total));
                }
            }
        }

        return res;
    }


    /**
     * Copies the bill's rows into Fiscal and sets Nprro to 2 for the group-1 C2 codes and to 1 for
     * everything else, including a null C2. The row filter depends on print2. Inserting zero rows
     * throws, which rolls back the whole payment or return.
     */
    private void insertItemToFiscal(Connection conn, User usr, String yr, long nc) throws Exception {

        String tSQL0 = "";

        if (("POS".equalsIgnoreCase(App.CLIENT_TYPE)) || ("BOUTIQUE".equalsIgnoreCase(App.CLIENT_TYPE))) {

            switch (usr.print2()) {
                case WAIBILL: {
                    // копируем из таблицы сформированого чека в таблицу отправки на фискальние
                    tSQL0 = String.format("INSERT INTO `Fiscal` (`Code`, Nt, Ss, Nac, Sprice, Price, Ei, Quant, Sh, Cat, Noskid, Nn, Oldq, Newq, Dat, Nc, C2, Nprro) " +
                            "SELECT Y.`Code`, Y.Nt, Y.Ss, Y.Nac, Y.Sprice, Y.Price, Y.Ei, Y.Quant, Y.Sh, Y.Cat, Y.Noskid, Y.Nn, Y.Oldq, Y.Newq,Y.Dat, Y.Nc, M.C2, CASE WHEN ((M.C2>=4 AND M.C2<7) OR M.C2 IN (8,10)) THEN 2 ELSE 1 END AS Nprro " +
                            "FROM `%s` AS Y " +
                            "LEFT JOIN Main AS M ON M.Code=Y.Code " +
                            "LEFT JOIN Hsn AS H ON H.Nn=Y.Nn " +
                            "WHERE Y.Nc=%s AND H.Fiscal=1", yr, nc);

                    // WAIBILL copies only rows whose batch has Hsn.Fiscal set to 1, the same
                    // filter used for its totals.
                    try (Statement stmt = conn.createStatement()) {
                        if (stmt.executeUpdate(tSQL0) == 0) {
                            throw new MyCustomException(App.getContext().getString(R.string.insert_error_in_operation_S, "Fiscal"));
                        }
                    }
                    break;
                }


                case CARD: {
                    // копируем из таблицы сформированого чека в таблицу отправки на фискальние
                    tSQL0 = String.format("INSERT INTO `Fiscal` (`Code`, Nt, Ss, Nac, Sprice, Price, Ei, Quant, Sh, Cat, Noskid, Nn, Oldq, Newq, Dat, Nc, C2, Nprro) " +
                            "SELECT Y.`Code`, Y.Nt, Y.Ss, Y.Nac, Y.Sprice, Y.Price, Y.Ei, Y.Quant, Y.Sh, Y.Cat, Y.Noskid, Y.Nn, Y.Oldq, Y.Newq,Y.Dat, Y.Nc, M.C2, CASE WHEN ((M.C2>=4 AND M.C2<7) OR M.C2 IN (8,10)) THEN 2 ELSE 1 END AS Nprro " +
                            "FROM `%s` AS Y " +
                            "LEFT JOIN Main AS M ON M.Code=Y.Code " +
                            "WHERE Y.Nc=%s AND M.C2>0", yr, nc);
                    // CARD copies every row with C2 above 0, which also takes in codes above 10
                    // that the totals ignore.
                    try (Statement stmt = conn.createStatement()) {
                        if (stmt.executeUpdate(tSQL0) == 0) {
                            throw new MyCustomException(App.getContext().getString(R.string.insert_error_in_operation_S, "Fiscal"));
                        }
                    }
                    break;
                }

                case ALL: {
                    // копируем из таблицы сформированого чека в таблицу отправки на фискальние
                    tSQL0 = String.format("INSERT INTO `Fiscal` (`Code`, Nt, Ss, Nac, Sprice, Price, Ei, Quant, Sh, Cat, Noskid, Nn, Oldq, Newq, Dat, Nc, C2, Nprro) " +
                            "SELECT Y.`Code`, Y.Nt, Y.Ss, Y.Nac, Y.Sprice, Y.Price, Y.Ei, Y.Quant, Y.Sh, Y.Cat, Y.Noskid, Y.Nn, Y.Oldq, Y.Newq,Y.Dat, Y.Nc, M.C2, CASE WHEN ((M.C2>=4 AND M.C2<7) OR M.C2 IN (8,10)) THEN 2 ELSE 1 END AS Nprro " +
                            "FROM `%s` AS Y " +
                            "LEFT JOIN Main AS M ON M.Code=Y.Code " +
                            "WHERE Y.Nc=%s", yr, nc);
                    // ALL copies every row of the bill. Rows with no Main match get a null C2 and
                    // Nprro 1.
                    try (Statement stmt = conn.createStatement()) {
                        if (stmt.executeUpdate(tSQL0) == 0) {
                            throw new MyCustomException(App.getContext().getString(R.string.insert_error_in_operation_S, "Fiscal"));
                        }
                    }
                    break;
                }

                default: {
                    break;
                }
            }
        }
    }

    /**
     * Collects the lines before the first line that contains the discount_block closing marker,
     * each followed by a newline. The marker line is consumed but not included. If the stream ends
     * before the marker, an empty string is returned and the lines read so far are discarded.
     */
    private static String readDiscountBlock(BufferedReader reader) throws IOException {
        StringBuilder block = new StringBuilder();
        while (true) {
            String line = reader.readLine();
            if (line == null) {
                return "";
            }
            if (line.indexOf("</discount_block") >= 0) {
                break;
            }
            block.append(line).append("\n");
        }
        return block.toString();
    }


    /**
     * Stages one bill item in Andr_int from its Main row: Sprice and Price both take Main's Price,
     * Oldq takes Main's current quantity, Nn is empty and Newq is 0. plusMinus later reads this
     * row back by code and bill number. A code missing from Main throws before anything is
     * inserted.
     */
    public static void intermidate(Connection conn, User usr, BillItem item, boolean isZukgi) throws Exception {
        int Ei;
        double Quant;
        Map<String, Object> d;

        String query = "SELECT `Code`, `Nt`, `Ss`, `Nac`, `Price`, `Ei`, `Quant`, `Dateadded`, `Sh`, `Post`, `Crit`, `Cat`, `Noskid`, `C2`, `Dopinf` FROM `Main` WHERE `Code`=?";
        try (PreparedStatement ps = conn.prepareStatement(query)) {

            ps.setString(1, item.code());
            try (ResultSet rs = ps.executeQuery()) {
                if ((rs != null) && (rs.next())) {
                    d = rowToMap(rs);
                    Quant = rs.getDouble("Quant");
                    Ei = rs.getInt("Ei");
                } else {
                    throw new Exception(App.getContext().getString(R.string.failed_to_load_data));
                }
            }
        }

        String yr = new SimpleDateFormat("yyyy", Locale.US).format(new Date());

        String tInit = "INSERT INTO `Andr_int` (`Code`,`Nt`,`Ss`,`Nac`,`Sprice`,`Price`,`Ei`,`Quant`,`Sh`,`Cat`,`Noskid`,`Nn`,`Oldq`,`Newq`,`Dat`,`Nc`) VALUES  (?,?,?,?,?,?,?,?,?,?,?,?,?,?,now(),?)";
        // Заносим данные в таблицу промежуточных операций

        PreparedStatement ps = conn.prepareStatement(tInit, Statement.RETURN_GENERATED_KEYS);
        try {
            int col = 1;
            ps.setString(col++, item.code());
            ps.setObject(col++, d.get("Nt"));
            ps.setObject(col++, d.get("Ss"));
            ps.setObject(col++, d.get("Nac"));
            ps.setObject(col++, d.get("Price"));
            ps.setObject(col++, d.get("Price"));
            ps.setInt(col++, Ei);
            ps.setDouble(col++, item.qty());
            ps.setObject(col++, d.get("Sh"));
            ps.setObject(col++, d.get("Cat"));
            ps.setObject(col++, d.get("Noskid"));
            ps.setString(col++, "");
            ps.setObject(col++, d.get("Quant"));
            ps.setInt(col++, 0);
            ps.setLong(col++, item.billNumber());

            // Zero inserted rows, or a driver that returns no generated key, is reported as a
            // failure. The key value itself is not kept.
            if (ps.executeUpdate() == 0) {
                throw new Exception(App.getContext().getString(R.string.insert_error_in_operation_S, "Andr_int"));
            }

            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) {
                    rs.getLong(1);
                } else {
                    throw new SQLException(App.getContext().getString(R.string.creating_insert_id_failed));
                }
            }
        } finally {
            if (ps != null)
                ps.close();
        }
    }

    /**
     * Returns the trimmed Kas name stored on check nc. The fallback is used when the check is
     * missing or its name is null or blank.
     */
    private String loadCheckKasName(Connection conn, long nc, String fallback) throws SQLException {
        String query = "SELECT `Kas` FROM `Cheks` WHERE `Nc`=? LIMIT 1";
        try (PreparedStatement ps = conn.prepareStatement(query)) {
            ps.setLong(1, nc);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String value = StringUtils.trimToEmpty(rs.getString("Kas"));
                    if (StringUtils.isNotEmpty(value)) {
                        return value;
                    }
                }
            }
        }
        return fallback;
    }

    /**
     * Adds endprice to the register named by the payment type and logs the change in Kas_report.
     * It returns the balance from before the change. With a balance of 100 and an endprice of 35,
     * the report row gets Sum 35 and Old 100, Kas becomes 135, and 100 is returned.
     */
    public static double plusMinusKas(Connection conn, User usr, long bill, PayType cashType, double endprice) throws Exception {
        String tQ;
        String nameKas = cashType.toDatabaseString(usr.kasm());
        double priceKas_old;
        // увеличиваем кассу
        tQ = "SELECT `Sum` FROM `Kas` WHERE `Kas`=?";

        PreparedStatement priceKasQuery = conn.prepareStatement(tQ);
        try {
            priceKasQuery.setString(1, nameKas);
            ResultSet rsPriceKasQuery = priceKasQuery.executeQuery();
            try {
                // A missing Kas row reads as an old balance of 0. The UPDATE further down then
                // matches nothing and throws.
                if (rsPriceKasQuery.next()) {
                    priceKas_old = rsPriceKasQuery.getDouble("Sum");
                } else {
                    priceKas_old = 0;
                }
            } finally {
                if (rsPriceKasQuery != null)
                    rsPriceKasQuery.close();
            }
        } finally {
            if (priceKasQuery != null)
                priceKasQuery.close();
        }

        tQ = "INSERT INTO `Kas_report`(`Kasm`, `Kas`, `Sum`, `Old`, `Dat`, `User`, `Com1`, `Com2`, `Tdoc`, `Ndoc`) VALUES (?, ?, ?, ?, now(), ?, ?, ?, ?, ?)";
        PreparedStatement insKasReportRec = conn.prepareStatement(tQ);
        try {
            int i =1;
            insKasReportRec.setInt(i++, usr.kasm());
            insKasReportRec.setString(i++, nameKas);
            insKasReportRec.setDouble(i++, endprice);
            insKasReportRec.setDouble(i++, priceKas_old);
            insKasReportRec.setLong(i++, usr.id());
            insKasReportRec.setString(i++, "Продажа");
            insKasReportRec.setString(i++, "Android-касса");
            insKasReportRec.setString(i++, "Чек продажи");
            insKasReportRec.setLong(i++, bill);
            // The report row is written before the balance changes, so Old holds the value read
            // above.
            if (insKasReportRec.executeUpdate() == 0) {
                throw new Exception(App.getContext().getString(R.string.data_save_failed));
            }
        } finally {
            if (insKasReportRec != null)
                insKasReportRec.close();
        }

        tQ = "UPDATE `Kas` SET `Sum`=`Sum`+? WHERE `Kas`=?";
        PreparedStatement updKas = conn.prepareStatement(tQ);
        try {
            int i =1;
            updKas.setDouble(i++, endprice);
            updKas.setString(i++, nameKas);

            if (updKas.executeUpdate() == 0) {
                throw new Exception(App.getContext().getString(R.string.data_save_failed));
            }
        } finally {
            if (updKas != null)
                updKas.close();
        }

        return priceKas_old;
    }



    /**
     * Books one item out of stock. It reads the source row, draws the quantity from Fifo batches
     * oldest first, writes one year-table row per batch touched, and writes a remainder row for
     * any quantity the batches cannot cover. It then deletes emptied batches, lowers Main, and for
     * Ei 2 expands the item into its components through plusMinus_s.
     */
    public static void plusMinus(Connection conn, User usr, BillItem item, boolean isSostav, boolean manualDiscount) throws Exception {

        String tQ;
        String tInsert;
        long ID = 0;
        double dQuant_Sost;
        int Ei;
        double Old_Quant;
        Map<String, Object> d;
        String discountCardCode = "";

        // components of a composite item go to the "S" table of the year
        String yr = new SimpleDateFormat("yyyy", Locale.US).format(new Date()) + (isSostav ? "S" : "");

        tInsert = String.format(Locale.US, "INSERT INTO `%s` (`Code`,`Nt`,`Ss`,`Nac`,`Sprice`,`Price`,`Ei`,`Quant`,`Sh`,`Cat`,`Noskid`,`Nn`,`Oldq`,`Newq`,`Dat`,`Nc`) VALUES  (?,?,?,?,?,?,?,?,?,?,?,?,?,?,now(),?)", yr);

        if (!isSostav) { // это не товар из состава, неитересует
            // A bill item is read from its Andr_int staging row by code and bill number. A
            // component is read from Main, with Price serving as both Sprice and Price. A missing
            // row throws.
            tQ = "SELECT `Code`, `Nt`, `Ss`, `Nac`, `Price`, `Sprice`, `Ei`, `Quant`, `Sh`, `Cat`, `Noskid`, `Nn`, `Oldq` FROM `Andr_int` WHERE `Code`=? AND `Nc`=?"; // нтерезует из временной
        } else {
            tQ = "SELECT `Code`, `Nt`, `Ss`, `Nac`,`Price` AS `Sprice` , `Price`, `Ei`, `Quant`, `Dateadded`, `Sh`, `Post`, `Crit`, `Cat`, `Noskid`, `C2`, `Dopinf` FROM `Main` WHERE `Code`=?";  // интерезует из главной
        }

        PreparedStatement ps = conn.prepareStatement(tQ);
        try {
                if (!isSostav) {
                    ps.setString(1, item.code());
                    ps.setLong(2, item.billNumber());
                } else {
                    ps.setString(1, item.code());
                }

            ResultSet rs = ps.executeQuery();
            try {
                if ((rs != null) && (rs.next())) {
                    d = rowToMap(rs);
                    // A staged item starts from the Oldq captured when it was staged. A component
                    // starts from Main's current quantity. Each written row then lowers this
                    // running value.
                    Old_Quant = !isSostav ? rs.getDouble("Oldq") : rs.getDouble("Quant");
                    dQuant_Sost = rs.getDouble("Quant");
                    Ei = rs.getInt("Ei");
                } else {
                    throw new Exception(App.getContext().getString(R.string.failed_to_load_data));
                }
            } finally {
                if (rs != null)
                    rs.close();
            }
        } finally {
            if (ps != null)
                ps.close();
        }
        // Only top-level items look up the check's card. Components have equal Sprice and Price,
        // so they produce no discount record.
        if (!isSostav) {
            discountCardCode = loadCheckDiscountCard(conn, item.billNumber());
        }
        double Quant = item.qty();  // дублирую чтобы использовать в останке далее
        /*
        работа с фифо
        */

        PreparedStatement fifoR = null;
        try {
            tQ = "SELECT `Ind`, `Code`, `Ss`, `Nac`, `Price`, `Quant`, `Nn`, `Dat` FROM `Fifo` WHERE `Code`=? ORDER BY `Dat` ASC";
            // проверяем на наличие товара в фифо
            fifoR = conn.prepareStatement(tQ);
            fifoR.setString(1, item.code());
            try (ResultSet rf = fifoR.executeQuery()) {
                    double QuantFifo;

                    // цикл вычета
                    while ((rf.next()) && ((Quant != 0))) {
                        QuantFifo = 0;
                        // Need 5 against a batch of 3: the first test fails and the second takes
                        // all 3, leaving 2. Against a next batch of 4, the first test takes 2 and
                        // sets Quant to 0, so the second test (4 ≤ 0) is false. An exact match of
                        // 2 against 2 is handled by the first test alone.
                        if (rf.getDouble("Quant") >= Quant) {
                            QuantFifo = Quant;
                            Quant = 0;

                        }
                        if ((rf.getDouble("Quant")) <= Quant) {
                            Quant = Quant - rf.getDouble("Quant");
                            QuantFifo = rf.getDouble("Quant");
                        }


                        // The batch is found by Ind, so only the row just read is changed. A
                        // missing row throws and rolls back.
                        tQ = "UPDATE `Fifo` SET `Quant`=`Quant`-? WHERE `Ind`=?";
                        try (PreparedStatement insert_fr = conn.prepareStatement(tQ)) {
                            insert_fr.setDouble(1, QuantFifo);
                            insert_fr.setLong(2, rf.getLong("Ind"));

                            if (insert_fr.executeUpdate() == 0) {
                                throw new Exception("Ошибка редактирование фифо");
                            }
                        }

                        // Each batch row carries the batch's own Ss and Nn. Newq is Oldq minus the
                        // amount taken, except for Ei 2, where both stay equal because the item
                        // itself holds no stock.
                        try (PreparedStatement pp = conn.prepareStatement(tInsert, Statement.RETURN_GENERATED_KEYS)) {

                            int i = 1;
                            pp.setString(i++, item.code());
                            pp.setObject(i++, d.get("Nt"));
                            pp.setObject(i++, rf.getDouble("Ss"));
                            pp.setObject(i++, d.get("Nac"));
                            pp.setObject(i++, d.get("Sprice"));
                            pp.setObject(i++, d.get("Price"));
                            pp.setInt(i++, Ei);
                            pp.setDouble(i++, QuantFifo);
                            pp.setObject(i++, d.get("Sh"));
                            pp.setObject(i++, d.get("Cat"));
                            pp.setObject(i++, d.get("Noskid"));
                            pp.setString(i++, rf.getString("Nn"));
                            pp.setDouble(i++, Old_Quant);
                            pp.setDouble(i++, (Ei != 2) ? Old_Quant - QuantFifo : Old_Quant);
                            pp.setLong(i++, item.billNumber());

                            if (pp.executeUpdate() == 0) {
                                throw new Exception("Ошибка вставки в операции");
                            }
                            try (ResultSet rk = pp.getGeneratedKeys()) {
                                if (rk.next()) {
                                    ID = rk.getLong(1);
                                } else {
                                    throw new SQLException(App.getContext().getString(R.string.creating_insert_id_failed));
                                }
                            }
                        }
                        // ID is the key of the row just inserted, so the discount record is linked
                        // to this batch's row.
                        insertDiscUseIfNeeded(conn, ID, yr, manualDiscount, discountCardCode, toDouble(d.get("Sprice")), toDouble(d.get("Price")));

                        Old_Quant = Old_Quant - QuantFifo;

                        if (Ei == 2) // если это кухня то раздеваем на составную часть
                        {
                            // The new row's ID is passed in the bill-number position, so the
                            // component rows that plusMinus_s writes carry that ID as their Nc.
                            // Each batch portion is expanded separately.
                            plusMinus_s(conn, usr, BillItem.create(
                                        item.id(),
                                        item.code(),
                                        item.name(),
                                        item.measureUnit(),
                                        item.isFreePrice(),
                                        item.printCategory(),
                                        item.isDiscountCard(),
                                        null,
                                        item.price(),
                                        QuantFifo,
                                        ID,
                                        0,
                                        item.c2(),
                                        item.printer(),
                                        item.isEtax()),
                                    manualDiscount);
                        }

                    }

                }

        } finally {
            if (fifoR != null)
                fifoR.close();
        }


        // The quantity left after all batches gets one row with Main's Ss and a fixed Nn marker
        // instead of a batch number. Nothing is added to Fifo for it.
        if (Quant != 0) {
            // Добавляем новую строку

            try (PreparedStatement insert = conn.prepareStatement(tInsert, Statement.RETURN_GENERATED_KEYS)) {
                int i = 1;
                insert.setString(i++, item.code());
                insert.setObject(i++, d.get("Nt"));
                insert.setObject(i++, d.get("Ss"));
                insert.setObject(i++, d.get("Nac"));
                insert.setObject(i++, d.get("Sprice"));
                insert.setObject(i++, d.get("Price"));
                insert.setObject(i++, d.get("Ei"));

                insert.setDouble(i++, Quant);
                insert.setObject(i++, d.get("Sh"));
                insert.setObject(i++, d.get("Cat"));
                insert.setObject(i++, d.get("Noskid"));
                insert.setString(i++, "БН");

                insert.setDouble(i++, Old_Quant);
                insert.setDouble(i++, (Ei != 2) ? Old_Quant - Quant : Old_Quant);
                insert.setLong(i++, item.billNumber());

                if (insert.executeUpdate() == 0) {
                    throw new Exception("Ошибка втставки в опреации");
                }
                try (ResultSet rk = insert.getGeneratedKeys()) {
                    if (rk.next()) {
                        ID = rk.getLong(1);
                    } else {
                        throw new SQLException(App.getContext().getString(R.string.creating_insert_id_failed));
                    }
                }

            }
            // Reached only when the remainder row was written, so ID refers to that row.
            insertDiscUseIfNeeded(conn, ID, yr, manualDiscount, discountCardCode, toDouble(d.get("Sprice")), toDouble(d.get("Price")));
        }
        // обновляем остаток
        try (Statement stt = conn.createStatement()) {
            // Removes every emptied batch of any code, including the ones drained in the loop
            // above.
            stt.executeUpdate("DELETE FROM `Fifo` WHERE `Quant`=0");
        }

        // Main drops by the full item quantity however it was split between batches and the
        // remainder. Ei 2 items keep their Main quantity, and their components are lowered through
        // the recursion instead.
        if (Ei != 2) {
            String tUpdate = "UPDATE `Main` SET `Quant`=`Quant`-? WHERE `Code`=?";
            try (PreparedStatement recQmMain = conn.prepareStatement(tUpdate)) {
                recQmMain.setDouble(1, item.qty());
                recQmMain.setString(2, item.code());

                if (recQmMain.executeUpdate() == 0) {
                    throw new Exception("Ошибка минус из главной");
                }
            }
        }

        // The remainder of an Ei 2 item is expanded as well, with the remainder row's ID as the
        // components' Nc.
        if ((Ei == 2) && (Quant != 0)) // если это кухня то раздеваем на составную часть
        {
            plusMinus_s(conn, usr, BillItem.create(
                        item.id(),
                        item.code(),
                        item.name(),
                        item.measureUnit(),
                        item.isFreePrice(),
                        item.printCategory(),
                        item.isDiscountCard(),
                        null,
                        item.price(),
                        Quant,
                        ID,
                        0,
                        item.c2(),
                        item.printer(),
                        item.isEtax()),
                    manualDiscount);
        }
    }

    /**
     * Expands a composite item into its components from Sostav. Each component quantity is the
     * per-unit amount times the parent quantity; 0.2 per unit × 3 gives 0.6. Every component is
     * booked through plusMinus into the year's S table with the parent's bill number. Components
     * that have no Main row are excluded by the join.
     */
    public static void plusMinus_s(Connection conn, User usr, BillItem item, boolean manualDiscount) throws Exception {

        String tQuery;

        tQuery = "SELECT `Sostav`.`Code` AS `Scode`,`Main`.`Ei` AS `Mei`,`Sostav`.`Quant` AS `Squant` FROM `Sostav`,`Main` WHERE `Sostav`.`Parent`=? AND `Sostav`.`Code`=`Main`.`Code`";
        try (PreparedStatement getQLiner = conn.prepareStatement(tQuery)) {
            getQLiner.setString(1, item.code());

            try (ResultSet r = getQLiner.executeQuery()) {
                while (r.next()) {
                    BillItem iSost;
                    iSost = BillItem.create(0, r.getString("Scode"), "", r.getInt("Mei"), false, 0,false, "", 0.0, r.getDouble("Squant") * item.qty(), item.billNumber(), 0, item.c2(), item.printer(), item.isEtax());
                    plusMinus(conn, usr, iSost, true, manualDiscount);
                }
            }
        }
    }


     /**
     * Convert a row of a ResultSet into an Map
     */
     public static Map rowToMap(ResultSet rs) throws SQLException {
        // Keys are the names reported by the result-set metadata and values are the raw column
        // objects. When two columns share a name, the later one overwrites the earlier.
        ResultSetMetaData meta = rs.getMetaData();
        int columnCount = meta.getColumnCount();
        Map result = new HashMap(columnCount);
        for (int i = 1; i <= columnCount; ++i) {
            result.put(meta.getColumnName(i), rs.getObject(i));
        }
        return result;
    }

    /**
     * Returns the card of the newest Cheks_cli row, by highest Ind, linked to check nc. It is
     * trimmed, and an empty string is returned when there is no row or the card is null.
     */
    private static String loadCheckDiscountCard(Connection conn, long nc) throws SQLException {
        String query = "SELECT `Card` FROM `Cheks_cli` WHERE `Cnc`=? ORDER BY `Ind` DESC LIMIT 1";
        try (PreparedStatement ps = conn.prepareStatement(query)) {
            ps.setLong(1, nc);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return StringUtils.trimToEmpty(rs.getString("Card"));
                }
            }
        }
        return "";
    }

    private static void insertDiscUseIfNeeded(Connection conn, long rowInd, String yr, boolean manualDiscount, String discountCardCode, double sprice, double price) throws SQLException {
        // A row key of 0 or less means no row is available to link to, so nothing is written.
        if (rowInd <= 0) {
            return;
        }
        // Differences up to 0.004 count as equal prices. Sprice 100 against Price 90 differs by 10
        // and produces a record.
        if (Math.abs(sprice - price) <= 0.004) {
            return;
        }
        String tdisc = "Скидка вручную";
        // The card label is used only when the discount was not entered by hand and a card code is
        // present. Otherwise the manual label is used, with an empty Ncard when no code is
        // available.
        if (!manualDiscount && StringUtils.isNotBlank(discountCardCode)) {
            tdisc = "Дисконтная карта";
        }
        String insert = "INSERT INTO `Disc_use`(`Ind`, `Tdisc`, `Discount`, `Ncard`, `Yr`) VALUES (?, ?, ?, ?, ?)";
        try (PreparedStatement ps = conn.prepareStatement(insert)) {
            ps.setLong(1, rowInd);
            ps.setString(2, tdisc);
            ps.setDouble(3, DiscountHelper.calculateDiscountPercent(sprice, price));
            ps.setString(4, StringUtils.defaultString(discountCardCode));
            ps.setString(5, yr);
            // The affected row count is not checked here, unlike most inserts in this class.
            ps.executeUpdate();
        }
    }

    /**
     * Converts a map value to a double: null gives 0, any Number, such as a driver-supplied
     * BigDecimal, uses doubleValue, and any other value is parsed from its text, with 0 when
     * parsing fails.
     */
    private static double toDouble(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return NumberUtils.toDouble(String.valueOf(value), 0D);
    }

    @Override
    protected void onPostExecute(MyAsyncTaskResult myAsyncTaskResult) {
        // With no listener attached the result is dropped. Otherwise progress is hidden before the
        // result is posted, on the UI thread.
        if (mListener != null) {
            mListener.showProgress(mAction, false);
            mListener.postResult(mAction, myAsyncTaskResult);
        }
    }

}
