package com.zenratra.pos_android.async;

import android.os.AsyncTask;

import com.zenratra.pos_android.App;
import com.zenratra.pos_android.R;
import com.zenratra.pos_android.util.MyAsyncTaskResult;
import com.zenratra.pos_android.util.Util;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

@SuppressWarnings("unchecked")
public class AsyncPrro extends AsyncTask<Object, Integer, MyAsyncTaskResult> {

    public static final String TAG = "AsyncPrro";

    AsyncAction mAction;
    AsyncListener mListener;
    boolean isOnline;
    private static String mAddress, mName, mOrgname;
    public static final int CONNECT_TIMEOUT = 6000;
    public static final int READ_TIMEOUT = 30000;
    /**
     * Fields are %name% placeholders, and every line ends with \r\n.
     */
    private static final String DEFAULT_PRRO_PERIODICAL_TEMPLATE =
            "Періодичний звіт ПРРО\r\n" +
                    "З %sdate% по %edate%\r\n" +
                    "-------------Реалізація-------------\r\n" +
                    "Одержано по формах оплати\r\n" +
                    "Картка: %cardsum% грн\r\n" +
                    "Готівка: %cashsum% грн\r\n" +
                    "Загальний оборот:  %allsum% грн\r\n" +
                    "Кількість чеків: %orders% шт\r\n" +
                    "-------------Повернення-------------\r\n" +
                    "Одержано по формах оплати\r\n" +
                    "Картка: %ret_cardsum% грн\r\n" +
                    "Готівка: %ret_cashsum% грн\r\n" +
                    "Загальний оборот:  %ret_allsum% грн\r\n" +
                    "Кількість чеків: %ret_orders% шт\r\n" +
                    "-----------------------------------------------\r\n" +
                    "Службове внесення: %cash_in% грн\r\n" +
                    "Службове вилучення: %cash_out% грн\r\n" +
                    "-------------Виручка-------------\r\n" +
                    "Картка: %all_cardsum% грн\r\n" +
                    "Готівка: %all_cashsum% грн\r\n" +
                    "Всього:  %all_sum% грн\r\n" +
                    "-------------Підсумки по Z-звітам-------------\r\n" +
                    "%ZREPORTS%\r\n" +
                    "------------------------------------------------------\r\n" +
                    "ФН ПРРО: %prro_num%\r\n" +
                    "%DATE% %TIME%\r\n";
    private static final String CARD_PAYSYS_XML_KEY = "%card_paysys%";
    private static final String CARD_REKV_KEY = "%card_rekv%";
    /**
     * These are static, so both caches are shared by every instance and outlive a single task.
     */
    private static final HashMap<String, HashMap<String, String>> sFiscalPrintExtrasCache = new HashMap<>();
    private static final HashMap<Long, Double> sPrintedCheckBonusAccrualCache = new HashMap<>();
    String hashPrevVal = "", idOffline = "";

    /**
     * Charset.forName runs for each instance and throws if the platform lacks this code page.
     */
    private String charSetName = "windows-1251";
    Charset charSet = Charset.forName(charSetName);

    public AsyncPrro(AsyncListener listener, AsyncAction action) {
        mAction = action;
        mListener = listener;
    }

    protected void onPreExecute() {
        // Progress shows only when there is a listener and a network connection. isOnline is fixed
        // here for the whole run.
        isOnline = mListener != null && Util.isOnline(mListener.getContext());
        if (isOnline)
            mListener.showProgress(mAction, true);
    }

    public void onDetached() {
        if (mListener != null) //callback
            mListener.showProgress(mAction, false);
        mListener = null;
    }

    /**
     * Ignores a listener that is no longer the current one, so a stale detach cannot clear a newer
     * listener.
     */
    public void onDetached(AsyncListener listener) {
        if (mListener == listener)
            onDetached();
    }

    /**
     * Reattaching brings back the progress indicator that onDetached hid.
     */
    public void onAttached(AsyncListener mListener) {
        this.mListener = mListener;
        if (mListener != null) //callback
            mListener.showProgress(mAction, true);
    }

    @Override
    protected MyAsyncTaskResult doInBackground(Object... params) {
        try {
            Connection conn = App.getDatabaseConnection();
            if (conn == null)
                throw new Exception(mListener.getContext().getString(R.string.unable_to_connect_to_database));
            // Up to two attempts. Only SQLState 08S01 (communication link failure) triggers
            // another try, and both attempts reuse the same conn. Any other SQLException goes
            // straight to the outer catch.
            for (int i = 0; i < 2; i++) {
                try {
                    return doWork(conn, params);
                } catch (SQLException ex1) {
                    if (ex1.getSQLState() != null && ex1.getSQLState().equalsIgnoreCase("08S01")) { //проблемы с соединением с базой
                        continue;
                    } else {
                        throw ex1;
                    }
                }
            }
            // Reached only when both attempts ended with 08S01.
            throw new Exception(mListener.getContext().getString(R.string.unable_to_connect_to_database));

        } catch (Exception e) {
            return new MyAsyncTaskResult<>(e);
        }
    }

}
