/*
 * Runs fiscal register (PRRO) work on a background thread: opening and closing shifts, service
 * cash in and out, sending sale and return checks, Z, X and periodical reports, shift document
 * lists and check reprints. doInBackground takes a database connection and hands it to doWork,
 * which picks a branch by mAction and casts the positional params that branch expects; the
 * MyAsyncTaskResult goes back to the attached AsyncListener in onPostExecute. Signed commands and
 * documents go through sendCmd and sendDoc, either to PrroLocalClient or as JSON over HTTP, while
 * configurations whose isCheckbox() is true are served by CheckboxPrroClient instead. Shared state
 * is the mutable PrroConf passed in, whose orderNextLocalNum is bumped after each accepted
 * document; static organisation fields set by PRRO_GET_STATE and read by createPrintZReport; and
 * two static caches of print extras and bonus accruals, keyed by fiscal number and by check
 * number.
 */
package com.zenratra.pos_android.async;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import com.zenratra.pos_android.App;
import com.zenratra.pos_android.R;
import com.zenratra.pos_android.data.BillHeader;
import com.zenratra.pos_android.data.BillItem;
import com.zenratra.pos_android.data.MixedPaymentData;
import com.zenratra.pos_android.data.PayType;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.print.PrintHelper;
import com.zenratra.pos_android.print.PrinterConf;
import com.zenratra.pos_android.print.PrinterConnType;
import com.zenratra.pos_android.print.TPL_TYPE;
import com.zenratra.pos_android.prro.POSTerminal.PrroState;
import com.zenratra.pos_android.prro.POSTerminal.Ticket;
import com.zenratra.pos_android.prro.POSTerminal.ZREP.ZREP;
import com.zenratra.pos_android.prro.POSTerminal.check.CHECK;
import com.zenratra.pos_android.prro.POSTerminal.check.CHECKHEAD;
import com.zenratra.pos_android.prro.POSTerminal.check.CHECKPAY;
import com.zenratra.pos_android.prro.POSTerminal.check.CHECKTAX;
import com.zenratra.pos_android.prro.POSTerminal.check.CHECKTOTAL;
import com.zenratra.pos_android.prro.POSTerminal.check.ROW;
import com.zenratra.pos_android.prro.POSTerminal.shifttotals.LastShiftTotals;
import com.zenratra.pos_android.prro.POSTerminal.shifttotals.ShiftTotals;
import com.zenratra.pos_android.prro.POSTerminal.shifttotals.ShiftTotalsPayForm;
import com.zenratra.pos_android.prro.POSTerminal.shifttotals.ShiftTotalsTax;
import com.zenratra.pos_android.prro.POSTerminal.taxobject.ResponseObjects;
import com.zenratra.pos_android.prro.PrroConf;
import com.zenratra.pos_android.prro.PrroHelper;
import com.zenratra.pos_android.prro.SamplesCmd;
import com.zenratra.pos_android.prro.SamplesXml;
import com.zenratra.pos_android.prro.checkbox.CheckboxPrroClient;
import com.zenratra.pos_android.prro.crypto.PrroLocalClient;
import com.zenratra.pos_android.util.DiscountHelper;
import com.zenratra.pos_android.util.MyAsyncTaskResult;
import com.zenratra.pos_android.util.MyCustomException;
import com.zenratra.pos_android.util.Util;
import com.google.gson.Gson;
import com.stanfy.gsonxml.GsonXml;
import com.stanfy.gsonxml.GsonXmlBuilder;
import com.stanfy.gsonxml.XmlParserCreator;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * AsyncTask that runs the actions listed in AsyncAction on a database connection. doWork
 * dispatches on mAction, and every network action first checks isOnline.
 *
 * Асинхронная задача для работы с PRRO API
 *
 * Runs fiscal register (PRRO) operations off the UI thread. Each command or document goes either
 * to the local crypto client or to a remote signing server over HTTP, chosen per
 * PrroConf.isLocalCrypto.
 */
@SuppressWarnings( { "unchecked", "rawtypes" } )
public class AsyncPrro extends AsyncTask<Object, Integer, MyAsyncTaskResult> {

    public static final String TAG = "AsyncPrro";

    // Set once in the constructor. doWork switches on it, and it is passed with every showProgress
    // and postResult call, so the listener can tell which action a progress change or result
    // belongs to.
    AsyncAction mAction;
    // May be null, or replaced while the task runs, through onDetached and onAttached.
    // onPostExecute delivers only when a listener is attached. Many branches read
    // mListener.getContext() on the worker thread, so they expect a listener to be attached at
    // that point.
    AsyncListener mListener;
    // Measured once in onPreExecute on the UI thread, and each network branch of doWork checks it
    // instead of probing again. With no listener at that moment it stays false, so those branches
    // fail with the no-connection message.
    boolean isOnline;
    // Written by PRRO_GET_STATE from the tax object in the state reply, with the config values as
    // fallback, and read by the static createPrintZReport. Until a state request has run in the
    // process they hold null.
    private static String mAddress, mName, mOrgname;
    // Connect timeout for HTTP requests to the signing server, in milliseconds (6 s).
    public static final int CONNECT_TIMEOUT = 6000;
    // Read timeout for those HTTP requests, in milliseconds (30 s).
    public static final int READ_TIMEOUT = 30000;
    // Fallback layout of the periodical report, used when no prro_periodical template is stored.
    // Each %name% placeholder is filled in buildPeriodicalReportPreviewPayload. The returns
    // separator line is also the anchor before which the aggregated tax summary is inserted, so
    // editing that line moves the summary to the end of the report.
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
     * Static and shared by all task instances. Both maps are read and written only inside the
     * synchronized static methods, which share the class lock.
     */
    private static final HashMap<String, HashMap<String, String>> sFiscalPrintExtrasCache = new HashMap<>();
    // Maps a check number to the bonus total already shown on printed receipts of that check.
    // enrichAdditionalPrintValuesWithBonusInfo reads it to work out the balance it prints and adds
    // to it afterwards, so a second fiscal receipt of the same check shows a balance that includes
    // the first.
    private static final HashMap<Long, Double> sPrintedCheckBonusAccrualCache = new HashMap<>();
    // Passed to the SamplesXml builders for shift and service documents. This class never assigns
    // them after their empty initial values.
    String hashPrevVal = "", idOffline = "";

    /**
     * Charset.forName runs for each instance and throws if the platform lacks this code page.
     * Charset for decoding Base64 document payloads of every PRRO version except "Visualization",
     * which is decoded as UTF-8.
     */
    private String charSetName = "windows-1251";
    // Also encodes every outgoing command and document text before Base64 in sendCmd and sendDoc,
    // and is handed to PrroLocalClient.sendDocument.
    Charset charSet = Charset.forName(charSetName);

    // Only stores the listener and the action. Connectivity is checked later, in onPreExecute.
    public AsyncPrro(AsyncListener listener, AsyncAction action) {
        mAction = action;
        mListener = listener;
    }

    // Runs on the UI thread before doInBackground. Connectivity comes from Util.isOnline. Progress
    // is shown only when online; offline, no progress appears and the network branches of doWork
    // fail fast.
    protected void onPreExecute() {
        isOnline = mListener != null && Util.isOnline(mListener.getContext());
        if (isOnline)
            mListener.showProgress(mAction, true);
    }

    // Hides progress on the current listener and drops it. onPostExecute then delivers nothing
    // until onAttached supplies a new listener.
    public void onDetached() {
        if (mListener != null) //callback
            mListener.showProgress(mAction, false);
        mListener = null;
    }

    // Detaches only if the given listener is the one attached, so a call from a listener that was
    // already replaced does nothing.
    public void onDetached(AsyncListener listener) {
        if (mListener == listener)
            onDetached();
    }

    // Rebinds the task to a listener and shows progress again, because the task may still be
    // running. Passing null clears the listener without any callback.
    public void onAttached(AsyncListener mListener) {
        this.mListener = mListener;
        if (mListener != null) //callback
            mListener.showProgress(mAction, true);
    }

    // Gets the shared database connection and runs doWork, repeating the whole action up to
    // App.NUMBER_OF_REQUEST_TRIES times while the SQL state is 08S01. Any other SQLException or
    // exception ends the loop. Every failure is returned as a MyAsyncTaskResult carrying the
    // exception rather than thrown, so the listener gets errors through postResult. A repeat
    // reruns the action from its first step, including any network requests already made.
    @Override
    protected MyAsyncTaskResult doInBackground(Object... params) {
        try {
            Connection conn = App.getDatabaseConnection();
            // The message uses mListener's context, so a listener must be attached here.
            if (conn == null)
                throw new Exception(mListener.getContext().getString(R.string.unable_to_connect_to_database));
            for (int i = 0; i < App.NUMBER_OF_REQUEST_TRIES; i++) {
                try {
                    return doWork(conn, params);
                } catch (SQLException ex1) {
                    // 08S01 is the standard SQL state for a broken communication link; only that
                    // state is repeated, and all other SQL errors are rethrown.
                    if (ex1.getSQLState() != null && ex1.getSQLState().equalsIgnoreCase("08S01")) { //проблемы с соединением с базой
                        continue;
                    } else {
                        throw ex1;
                    }
                }
            }
            // Reached only when every try ended with 08S01.
            throw new Exception(mListener.getContext().getString(R.string.unable_to_connect_to_database));

        } catch (Exception e) {
            return new MyAsyncTaskResult<>(e);
        }
    }

    // Result of resolveCheckboxReceiptReference: the configuration to build a CheckboxPrroClient
    // from, and the fiscal code to look the receipt up by.
    private static final class CheckboxReceiptReference {
        final PrroConf conf;
        final String fiscalCode;

        CheckboxReceiptReference(PrroConf conf, String fiscalCode) {
            this.conf = conf;
            this.fiscalCode = fiscalCode;
        }
    }

    // Discount figures read by loadCheckDiscountData from the Cheks row: totalDiscount from
    // Discount, checkDiscount from Chds and finalSum from Sum. All stay 0 when the check has no
    // row.
    private static class CheckDiscountData {
        double totalDiscount;
        double checkDiscount;
        double finalSum;
    }

    // Output of buildPaymentFormsData: the CHECKPAY entries for the fiscal document; the names put
    // into %nm% and %cash_or_card% on printed checks; any bonus counted as a discount; the cash
    // amount printed as %nal%; and change, which stays 0 on every path.
    private static class PaymentFormsData {
        CHECKPAY[] payments = new CHECKPAY[0];
        String templatePaymentName = "ГОТІВКА";
        String templatePaymentMethod = "ГОТІВКА";
        double bonusDiscount;
        double cashProvided;
        double change;
    }

    // Returned by loadFiscalPrintData and handed to PrintHelper: the header and items rebuilt from
    // the Fiscal rows, the pay type read from Cheks (null when it could not be read) and the
    // placeholder map for the fiscal check template.
    private static class FiscalPrintData {
        BillHeader header;
        ArrayList<BillItem> items;
        PayType payType;
        HashMap<String, String> addValues;
    }

    // Runs one action on the worker thread. Each case casts params by position, so callers must
    // pass the types in the order that case reads them; a wrong type ends in a ClassCastException
    // returned as the error. Branches that talk to a PRRO throw when isOnline is false. Exceptions
    // thrown here reach doInBackground and its 08S01 repeat, while the check and print branches
    // catch their own exceptions and return them inside the result.
    private MyAsyncTaskResult doWork(Connection con, Object... params) throws Exception {
        MyAsyncTaskResult ret = null;
        switch (mAction) {
            // params[0] is the PrroConf. Asks for the registered objects and returns both the raw
            // JSON and the parsed ResponseObjects passed through String.valueOf.
            case PRRO_OBJECTS_LIST: {
                PrroConf conf = (PrroConf) params[0];

                if(!isOnline) {
                    String err = mListener.getContext().getString(R.string.no_internet_connection);
                    throw new MyCustomException(err);
                }

                String jsonObjects = sendCmd(conf, SamplesCmd.getCmdObjects());
                ResponseObjects objectsResp = (new Gson()).fromJson(jsonObjects, ResponseObjects.class);
                String objectsAsStr = objectsResp + jsonObjects;
                Log.d(TAG, objectsAsStr);

                ret = new MyAsyncTaskResult(jsonObjects, String.valueOf(objectsResp));
                break;
            }

            // params[0] is the PrroConf. Besides returning the state, this branch primes
            // conf.orderNextLocalNum and the static organisation fields that createPrintZReport
            // later prints.
            case PRRO_GET_STATE: {
                PrroConf conf = (PrroConf) params[0];
                if(!isOnline) {
                    String err = mListener.getContext().getString(R.string.no_internet_connection);
                    throw new MyCustomException(err);
                }

                // isCheckbox configurations skip the state command. verify() supplies the register
                // data, which is applied onto conf, and the result pairs the current shift with
                // the verification.
                if(conf.isCheckbox()) {
                    CheckboxPrroClient client = checkboxClient(conf);
                    CheckboxPrroClient.VerificationResult verify = client.verify();
                    applyCheckboxVerification(conf, verify);
                    ret = new MyAsyncTaskResult(client.getCurrentShift(), verify);
                    break;
                }

                String json = sendCmd(conf,SamplesCmd.getCmdState(conf.cashRegNum, true));
                Log.d(TAG, json);
                PrroState state = (new Gson()).fromJson(json, PrroState.class);

                // A closed registration is reported as an error instead of being returned as a
                // state.
                if(state.Closed) {
                    String err = App.getContext().getString(R.string.registration_closed);
                    throw new Exception(err);
                }

                // Seeds the local document counter. Callers of sendDoc increment it after each
                // accepted document, and other branches fetch it again only while it is 0.
                conf.orderNextLocalNum = state.NextLocalNum;

                // Each field falls back to the configured value when the tax object lacks it.
                // Without a tax object, null config values become empty strings.
                if(state.TaxObject!=null) {
                    mOrgname = StringUtils.defaultString(state.TaxObject.OrgName, conf.orgName);
                    mName = StringUtils.defaultString(state.TaxObject.Name, conf.pointName);
                    mAddress = StringUtils.defaultString(state.TaxObject.Address, conf.pointAddress);
                } else {
                    mOrgname = StringUtils.defaultString(conf.orgName);
                    mName = StringUtils.defaultString(conf.pointName);
                    mAddress = StringUtils.defaultString(conf.pointAddress);
                }

                ret = new MyAsyncTaskResult(state, json);
                break;
            }

            // params[0] is the PrroConf. An optional params[1] AsyncAction is returned unchanged
            // next to the parsed totals.
            case PRRO_GET_LAST_SHIFT_TOTALS: {
                PrroConf conf = (PrroConf) params[0];
                AsyncAction action = null;
                if(params.length>1) action = (AsyncAction) params[1];
                if(!isOnline) {
                    String err = mListener.getContext().getString(R.string.no_internet_connection);
                    throw new MyCustomException(err);
                }
                String json = sendCmd(conf, SamplesCmd.getCmdLastShiftTotals(conf.cashRegNum));
                Log.d(TAG, json);
                LastShiftTotals totals = (new Gson()).fromJson(json, LastShiftTotals.class);
                Log.d(TAG, String.valueOf(totals));
                ret = new MyAsyncTaskResult(totals, action);
                break;
            }

            // params[0] is the PrroConf and params[1] the User. For non-isCheckbox configurations
            // the state must show ShiftState 0 and an open registration. The open-shift document
            // is then built with the fresh NextLocalNum, signed and sent, the counter advances,
            // and the XML that was sent is parsed back into CHECK. The third result value is that
            // XML followed by the fiscal and local numbers from the ticket.
            case PRRO_OPEN_SHIFT: {
                String err;
                PrroConf conf = (PrroConf) params[0];
                User user = (User) params[1];

                if(!isOnline) {
                    err = mListener.getContext().getString(R.string.no_internet_connection);
                    throw new MyCustomException(err);
                }

                // isCheckbox configurations verify first, so the register data on conf is current,
                // then ask CheckboxPrroClient to open the shift; the returned shift id is written
                // to User_log.
                if(conf.isCheckbox()) {
                    CheckboxPrroClient client = checkboxClient(conf);
                    CheckboxPrroClient.VerificationResult verification = client.verify();
                    applyCheckboxVerification(conf, verification);
                    CheckboxPrroClient.ShiftResult shiftResult = client.openShift();
                    User_log("Открыта смена ПРРО Checkbox", "", StringUtils.defaultString(shiftResult.id), String.valueOf(user.id()), con);
                    ret = new MyAsyncTaskResult(shiftResult, verification, "Checkbox: зміну відкрито");
                    break;
                }

                String jsonState = sendCmd(conf, SamplesCmd.getCmdState(conf.cashRegNum, false));
                Log.d(TAG, jsonState);
                PrroState state = (new Gson()).fromJson(jsonState, PrroState.class);
                // Any non-zero ShiftState counts as an open shift.
                if(state.ShiftState!=0) {
                    err = App.getContext().getString(R.string.shift_is_already_opened);
                    throw new Exception(err);
                }

                if(state.Closed) {
                    err = App.getContext().getString(R.string.registration_closed);
                    throw new Exception(err);
                }

                conf.orderNextLocalNum = state.NextLocalNum;

                String xmlDoc = SamplesXml.getXmlOpenShift(conf, new Date(), hashPrevVal, idOffline);
                Ticket ticket = sendDoc(conf, xmlDoc);
                Log.d(TAG, "Ticket: " + ticket);
                // The counter advances only after sendDoc returned a ticket. If sendDoc throws,
                // the number is left for the next attempt.
                conf.orderNextLocalNum++;

                String prres = xmlDoc+ "\n\n" + App.getContext().getString(R.string.fiscal_number) +": "+ ticket.ORDERTAXNUM+", "+ ticket.ORDERNUM + "\n\n";

                // GsonXml needs a source of XmlPullParser instances. A factory failure is rethrown
                // unchecked and ends up as the task error.
                GsonXmlBuilder gsonXmlBuilder = new GsonXmlBuilder()
                        .setXmlParserCreator(new XmlParserCreator() {
                            @Override
                            public XmlPullParser createParser() {
                                try {
                                    return XmlPullParserFactory.newInstance().newPullParser();
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        });
                GsonXml gsonXml = gsonXmlBuilder.create();
                // Parses the XML that was sent, not the server reply, so the CHECK shows what was
                // submitted.
                CHECK check = gsonXml.fromXml(xmlDoc, CHECK.class);

                // The audit row carries the fiscal number from the ticket and the user id.
                User_log("Открыта смена ПРРО", "", ticket.ORDERTAXNUM, String.valueOf(user.id()), con);

                ret = new MyAsyncTaskResult(check, xmlDoc, prres);
                break;
            }

            // params[0] is the PrroConf and params[1] the User. Unlike opening, no state check
            // runs; the counter is fetched only when conf still holds 0.
            case PRRO_CLOSE_SHIFT: {
                String err;
                PrroConf conf = (PrroConf) params[0];
                User user = (User) params[1];

                if(!isOnline) {
                    err = mListener.getContext().getString(R.string.no_internet_connection);
                    throw new MyCustomException(err);
                }

                if(conf.isCheckbox()) {
                    CheckboxPrroClient client = checkboxClient(conf);
                    // closeShift returns the shift with an optional Z report. Its text, or an
                    // empty string, becomes the printable result, and its fiscal code the log
                    // reference.
                    CheckboxPrroClient.ShiftResult shiftResult = client.closeShift();
                    String reportText = shiftResult.zReport != null ? StringUtils.defaultString(shiftResult.zReport.text) : "";
                    User_log("Закрыта смена ПРРО Checkbox", "", shiftResult.zReport != null ? StringUtils.defaultString(shiftResult.zReport.fiscalCode) : "", String.valueOf(user.id()), con);
                    ret = new MyAsyncTaskResult(shiftResult, null, reportText);
                    break;
                }

                // A counter of 0 means conf has no number yet, so NextLocalNum is read from the
                // server before the document is built.
                if(conf.orderNextLocalNum==0) {
                    conf.orderNextLocalNum = getNextLocalNum(conf);
                }

                String xmlDoc = SamplesXml.getXmlCloseShift(conf, new Date(), hashPrevVal, idOffline);
                Ticket ticket = sendDoc(conf, xmlDoc);
                Log.d(TAG, "Ticket: " + ticket);
                conf.orderNextLocalNum++;

                String prres = xmlDoc+ "\n\n" + App.getContext().getString(R.string.fiscal_number) +": "+ ticket.ORDERTAXNUM+", "+ ticket.ORDERNUM + "\n\n";
                GsonXmlBuilder gsonXmlBuilder = new GsonXmlBuilder()
                        .setXmlParserCreator(new XmlParserCreator() {
                            @Override
                            public XmlPullParser createParser() {
                                try {
                                    return XmlPullParserFactory.newInstance().newPullParser();
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        });
                GsonXml gsonXml = gsonXmlBuilder.create();
                CHECK check = gsonXml.fromXml(xmlDoc, CHECK.class);

                User_log("Закрыта смена ПРРО", "", ticket.ORDERTAXNUM, String.valueOf(user.id()), con);

                ret = new MyAsyncTaskResult(check, xmlDoc, prres);

                break;
            }

            // params[0] is the User and params[1] the PrroConf, the reverse of the shift actions.
            // Builds the Z report from the server's last shift totals, stores it in Fiscal_zrep,
            // sends it, then fills the printable text and the preview bundle.
            case PRRO_Z_REPORT: {
                String err;
                User user = (User) params[0];
                PrroConf conf = (PrroConf) params[1];

                if(!isOnline) {
                    err = mListener.getContext().getString(R.string.no_internet_connection);
                    throw new MyCustomException(err);
                }

                if(conf.isCheckbox()) {
                    CheckboxPrroClient client = checkboxClient(conf);
                    // For isCheckbox configurations the Z report is read, not created. The latest
                    // report's text is shown, with its fiscal code, or its serial when that is
                    // blank, as the header meta.
                    CheckboxPrroClient.ReportResult reportResult = client.getLatestZReport();
                    String reportText = StringUtils.defaultString(reportResult.text);
                    Bundle previewPayload = buildReportPreviewPayload(con, user,
                            App.getContext().getString(R.string.z_report),
                            StringUtils.defaultIfBlank(reportResult.fiscalCode, reportResult.serial),
                            App.getContext().getString(R.string.report_preview_title),
                            reportText, App.getContext().getString(R.string.z_report), null);
                    ret = new MyAsyncTaskResult(reportResult, null, reportText, null, previewPayload);
                    break;
                }

                if(conf.orderNextLocalNum==0) {
                    conf.orderNextLocalNum = getNextLocalNum(conf);
                }

                String jsonTotals = sendCmd(conf, SamplesCmd.getCmdLastShiftTotals(conf.cashRegNum));
                Log.d(TAG, jsonTotals);
                JSONObject jobj = new JSONObject(jsonTotals);
                // Only the Totals member of the reply is mapped to ShiftTotals; getString throws
                // JSONException when that member is missing.
                ShiftTotals totals = (new Gson()).fromJson(jobj.getString("Totals"), ShiftTotals.class);
                Log.d(TAG, String.valueOf(totals));

                // The Z report XML is built from these totals and parsed back into ZREP to take
                // the order number and cashier for the database row.
                String xmlDoc = SamplesXml.getXmlZReport(conf, new Date(),  totals);

                GsonXmlBuilder gsonXmlBuilder = new GsonXmlBuilder()
                        .setXmlParserCreator(new XmlParserCreator() {
                            @Override
                            public XmlPullParser createParser() {
                                try {
                                    return XmlPullParserFactory.newInstance().newPullParser();
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        });
                GsonXml gsonXml = gsonXmlBuilder.create();
                ZREP zRep = gsonXml.fromXml(xmlDoc,ZREP.class);

                // Order number and cashier come from the XML just built, not from a server reply.
                String order = String.valueOf(zRep.ZREPHEAD.ORDERNUM);
                String cashier = zRep.ZREPHEAD.CASHIER;
                String module = "Android POS";
                double taxSum9 = 0;
                double taxSum20 = 0;

                // The Fiscal_zrep row stores the turnover as text and two tax sums: the Type 0 tax
                // of Real.Tax as Tax1 and the Type 1 tax as Tax2. All stay at 0 when totals or
                // their Real part are missing.
                String rsum = "0";
                if(totals!=null) {
                    ShiftTotalsTax taxTotTax9 = null;
                    ShiftTotalsTax taxTotTax20 = null;

                    if(totals.Real!=null)
                        taxTotTax9 = getShiftTotalsTax(totals.Real.Tax, 0);

                    if(totals.Real!=null)
                        taxTotTax20 = getShiftTotalsTax(totals.Real.Tax, 1);

                    taxSum9 = taxTotTax9!=null ? taxTotTax9.Sum : 0;
                    taxSum20 = taxTotTax20!=null ? taxTotTax20.Sum : 0;
                    if(totals.Real!=null)
                        rsum = Util.priceToString(totals.Real.Sum);
                }

                // Запись в базу
                try (PreparedStatement ps = con.prepareStatement("INSERT INTO `Fiscal_zrep`(`Dat`,`Ndoc`,`Cashier`, `Xml`, `Module`, `Rsum`, `Tax1`, `Tax2`, `Txt`) VALUES (now(),?,?,?,?,?,?,?,'')")) {
                    ps.setString(1, order);
                    ps.setString(2, cashier);
                    ps.setString(3, xmlDoc);
                    ps.setString(4, module);
                    ps.setString(5, rsum);
                    ps.setDouble(6, taxSum9);
                    ps.setDouble(7, taxSum20);
                    int cc = ps.executeUpdate();
                    if(cc==0) {
                        err = "Ошибка записи в таблицу `Fiscal_err`";
                        throw new Exception(err);
                    }
                }

                // sendDoc runs only after the Fiscal_zrep row was inserted, so that row exists
                // even when the server rejects the report.
                Ticket ticket = sendDoc(conf, xmlDoc);
                Log.d(TAG, "Ticket: " + ticket);
                conf.orderNextLocalNum++;

                // createPrintZReport takes the fiscal and local numbers, date and time from the
                // ticket. The preview header shows the register number and the current time.
                String zreport = createPrintZReport(con, user, totals, ticket);
                Bundle previewPayload = buildReportPreviewPayload(con, user,
                        App.getContext().getString(R.string.z_report),
                        buildReportHeaderMeta(conf.cashRegNum, new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(new Date())),
                        App.getContext().getString(R.string.report_preview_title),
                        zreport, App.getContext().getString(R.string.z_report), null);

                User_log("Создан Z отчет ПРРО", "", ticket.ORDERTAXNUM, String.valueOf(user.id()), con);

                ret = new MyAsyncTaskResult(zRep, jsonTotals, zreport, totals, previewPayload);

                break;
            }

            // params[0] is the User and params[1] the PrroConf. No document is sent: the last
            // shift totals are read and rendered locally. The call fails when the shift is not
            // open (ShiftState other than 1), and isCheckbox configurations are rejected.
            case PRRO_X_REPORT: {
                String err;
                User user = (User) params[0];
                PrroConf conf = (PrroConf) params[1];

                if(!isOnline) {
                    err = mListener.getContext().getString(R.string.no_internet_connection);
                    throw new MyCustomException(err);
                }

                if(conf.isCheckbox()) {
                    throw new MyCustomException("X-звіт Checkbox у цій версії не підтримується.");
                }

                String jsonTotals = sendCmd(conf, SamplesCmd.getCmdLastShiftTotals(conf.cashRegNum));
                LastShiftTotals totals = (new Gson()).fromJson(jsonTotals, LastShiftTotals.class);

                if(totals==null || totals.ShiftState!=1) {
                    err = mListener.getContext().getString(R.string.shift_is_not_opened);
                    throw new MyCustomException(err);
                }

                // The preview bundle comes first in this result, followed by the parsed totals and
                // the raw JSON.
                ret = new MyAsyncTaskResult(buildXReportPreviewPayload(con, user, conf, totals), totals, jsonTotals);

                break;
            }

            // Returns the last shift totals flattened into path and value table rows by
            // flattenJsonRows, plus the raw JSON.
            case PRRO_SHIFT_TOTALS: {
                PrroConf conf = (PrroConf) params[0];
                if(!isOnline) {
                    String err = mListener.getContext().getString(R.string.no_internet_connection);
                    throw new MyCustomException(err);
                }
                if(conf.isCheckbox()) {
                    throw new MyCustomException("Підсумки зміни Checkbox у цій версії не підтримуються.");
                }
                String jsonTotals = sendCmd(conf, SamplesCmd.getCmdLastShiftTotals(conf.cashRegNum));
                JSONObject totalsObj = new JSONObject(jsonTotals);
                ret = new MyAsyncTaskResult(flattenJsonRows(totalsObj), jsonTotals);
                break;
            }

            // params[1], when present, is the fiscal number of a shift. A blank value means the
            // currently open shift, whose fiscal number comes from the state command. A fresh
            // upper-case UUID is sent as the request id.
            case PRRO_SHIFT_DOCUMENTS: {
                PrroConf conf = (PrroConf) params[0];
                String fiscalNum = params.length > 1 ? StringUtils.trimToEmpty(String.valueOf(params[1])) : "";
                if(!isOnline) {
                    String err = mListener.getContext().getString(R.string.no_internet_connection);
                    throw new MyCustomException(err);
                }
                if(conf.isCheckbox()) {
                    throw new MyCustomException("Документи зміни Checkbox у цій версії не підтримуються.");
                }
                if(StringUtils.isBlank(fiscalNum)) {
                    String jsonState = sendCmd(conf, SamplesCmd.getCmdState(conf.cashRegNum, false));
                    PrroState state = (new Gson()).fromJson(jsonState, PrroState.class);
                    fiscalNum = state!=null ? StringUtils.trimToEmpty(state.OpenShiftFiscalNum) : "";
                }
                if(StringUtils.isBlank(fiscalNum)) {
                    String err = mListener.getContext().getString(R.string.unable_to_determine_open_shift_fiscal_num);
                    throw new MyCustomException(err);
                }
                String id = UUID.randomUUID().toString().toUpperCase(Locale.US);
                String jsonDocuments = sendCmd(conf, SamplesCmd.getCmdDocuments(conf.cashRegNum, fiscalNum, id));
                JSONObject documentsObj = new JSONObject(jsonDocuments);
                ret = new MyAsyncTaskResult(buildShiftDocumentsRows(documentsObj, fiscalNum), jsonDocuments, fiscalNum);
                break;
            }

            // params[2] and params[3] are the period bounds as yyyy-MM-dd text. They pass through
            // String.valueOf, so a null becomes "null" and fails parsing as an invalid period. All
            // the work happens in buildPeriodicalReportPreviewPayload, and the bounds are returned
            // next to its result.
            case PRRO_PERIODICAL_REPORT: {
                User user = (User) params[0];
                PrroConf conf = (PrroConf) params[1];
                String dateStart = StringUtils.trimToEmpty(String.valueOf(params[2]));
                String dateStop = StringUtils.trimToEmpty(String.valueOf(params[3]));
                if(!isOnline) {
                    String err = mListener.getContext().getString(R.string.no_internet_connection);
                    throw new MyCustomException(err);
                }
                if(conf.isCheckbox()) {
                    throw new MyCustomException("Періодичний звіт Checkbox у цій версії не підтримується.");
                }
                ret = new MyAsyncTaskResult(buildPeriodicalReportPreviewPayload(con, user, conf, dateStart, dateStop), dateStart, dateStop);
                break;
            }

            // Shared by cash input and output; serviceInput picks which document SamplesXml
            // builds. State is fetched only when conf has no counter yet, and a closed
            // registration stops the action.
            case PRRO_SERVICE_INPUT:
            case PRRO_SERVICE_OUTPUT: {
                String err;
                PrroConf conf = (PrroConf) params[0];
                // The amount must arrive as a Double: an Integer here throws ClassCastException
                // and a null throws NullPointerException on unboxing.
                double sum = (Double) params[1];
                boolean serviceInput = mAction == AsyncAction.PRRO_SERVICE_INPUT;

                if(!isOnline) {
                    err = mListener.getContext().getString(R.string.no_internet_connection);
                    throw new MyCustomException(err);
                }

                if(conf.isCheckbox()) {
                    throw new MyCustomException("Службове внесення/винесення для Checkbox у цій версії не підтримується.");
                }

                if(conf.orderNextLocalNum==0) {
                    String jsonState = sendCmd(conf, SamplesCmd.getCmdState(conf.cashRegNum, false));
                    Log.d(TAG, jsonState);
                    PrroState state = (new Gson()).fromJson(jsonState, PrroState.class);

                    if(state.Closed) {
                        err = App.getContext().getString(R.string.registration_closed);
                        throw new Exception(err);
                    }

                    conf.orderNextLocalNum = state.NextLocalNum;
                }

                String xmlDoc = SamplesXml.getXmlServiceInputOutput(conf, new Date(), serviceInput, sum, hashPrevVal, idOffline);
                Ticket ticket = sendDoc(conf, xmlDoc);
                Log.d(TAG, "Ticket: " + ticket);
                conf.orderNextLocalNum++;

                GsonXmlBuilder gsonXmlBuilder = new GsonXmlBuilder()
                        .setXmlParserCreator(new XmlParserCreator() {
                            @Override
                            public XmlPullParser createParser() {
                                try {
                                    return XmlPullParserFactory.newInstance().newPullParser();
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        });

                GsonXml gsonXml = gsonXmlBuilder.create();
                CHECK check = gsonXml.fromXml(xmlDoc, CHECK.class);

                String prres = xmlDoc+ "\n\n" + App.getContext().getString(R.string.fiscal_number) +": "+ ticket.ORDERTAXNUM+", "+ ticket.ORDERNUM + "\n\n";

                ret = new MyAsyncTaskResult(check, xmlDoc, prres);

                break;
            }

            // Reads [0] User, [1] index into user.prroConfList(), [2] BillHeader and [4] PayType;
            // params[3] is not read here. From params[5] on, any Boolean true forces a return
            // document and a Map supplies extra print placeholders, with the last Map winning. The
            // whole branch catches its exceptions and returns them in the result, so database
            // errors here are not repeated by doInBackground.
            case PRRO_SEND_CHECK: {
                User user = (User) params[0];
                int iConf = (Integer) params[1];
                BillHeader billHeader = (BillHeader) params[2];
                PayType pt = (PayType) params[4];

                // A positive ncReturn, the number of the sale being returned, already marks a
                // return.
                boolean isReturn = billHeader.ncReturn()>0;

                HashMap<String, String> addValues = new HashMap<>();

                for(int i=5; i<params.length; i++) {
                    if(params[i] instanceof Boolean) {
                        isReturn = isReturn || (Boolean)params[i];
                    } else if(params[i] instanceof Map) {
                        addValues = toStringHashMap((Map) params[i]);
                    }
                }

                try {
                    String err;

                    if(!isOnline) {
                        err = mListener.getContext().getString(R.string.no_internet_connection);
                        throw new MyCustomException(err);
                    }
                    // Validates the selected configuration before anything is sent. A non-null
                    // message means a setting is missing or wrong.
                    err = PrroHelper.getPrroConfigError(getSafeContext(), user, iConf, true);
                    if(err!=null)
                        throw new MyCustomException(err);
                    // Runs for every PRRO slot that has rows of this check, not only iConf. Each
                    // isCheckbox slot is verified and gets its shift opened before the check is
                    // sent.
                    preflightPendingCheckboxSlots(con, user, billHeader.number());

                    // isCheckbox configurations take the separate receipt path and never reach the
                    // XML document below.
                    if(user.prroConfList().get(iConf).isCheckbox()) {
                        ret = sendCheckboxCheck(con, user, iConf, billHeader, pt, isReturn, addValues);
                        break;
                    }

                    // With no counter yet, the state is read. A closed shift is opened
                    // automatically only when isForceShift is set; otherwise the sale stops with
                    // shift_is_not_opened. When the counter is already set, no state check runs.
                    if(user.prroConfList().get(iConf).orderNextLocalNum==0) {
                        String jsonState = sendCmd(user.prroConfList().get(iConf), SamplesCmd.getCmdState(user.prroConfList().get(iConf).cashRegNum, false));
                        Log.d(TAG, jsonState);
                        PrroState state = (new Gson()).fromJson(jsonState, PrroState.class);

                        if(state.Closed) {
                            err = App.getContext().getString(R.string.registration_closed);
                            throw new Exception(err);
                        }

                        user.prroConfList().get(iConf).orderNextLocalNum = state.NextLocalNum;

                        if(state.ShiftState==0) { // Смена закрыта, откроем смену
                            if(!user.prroConfList().get(iConf).isForceShift) {
                                err = App.getContext().getString(R.string.shift_is_not_opened);
                                throw new MyCustomException(err);
                            }

                            String xmlDoc = SamplesXml.getXmlOpenShift(user.prroConfList().get(iConf), new Date(), hashPrevVal, idOffline);
                            Ticket ticket = sendDoc(user.prroConfList().get(iConf), xmlDoc);
                            Log.d(TAG, "Ticket: " + ticket);
                            // The open-shift document used up one local number, so the check gets
                            // the next one.
                            user.prroConfList().get(iConf).orderNextLocalNum++;
                        }
                    }

                    PrroConf conf = user.prroConfList().get(iConf);

                    // The overall discount is worked into the document only for sales with
                    // isOverallDiscount set and a Chds value above 0.0001. Returns send the stored
                    // prices.
                    CheckDiscountData discountData = loadCheckDiscountData(con, billHeader.number());
                    boolean withDiscount = !isReturn && conf.isOverallDiscount && discountData.checkDiscount>0.0001;
                    double taxRateA = conf.aStav;
                    double taxRateB = conf.bStav;
                    double taxRateC = conf.cStav;

                    // rows collects the document lines. sumA, sumB and sumC are the turnover per
                    // tax group and taxA, taxB and taxC the tax included in it. taxAmount sums the
                    // line sums at the price sent, and rawItemsTotal sums them at the stored
                    // price.
                    List<ROW> rows = new ArrayList<>();
                    List<String> previewAddedCodes = new ArrayList<>();
                    boolean hasItemsA = false, hasItemsB = false, hasItemsC = false;
                    double sumA = 0.0, sumB = 0.0, sumC = 0.0;
                    double taxA = 0.0, taxB = 0.0, taxC = 0.0;
                    double rawItemsTotal = 0.0;
                    double taxAmount = 0.0;

                    // Reads the check's Fiscal rows for this PRRO slot only, each joined with a
                    // UKTZED code when one is linked with Uktzed=1. Rows without a link get an
                    // empty UKTZED, which normalizeUktzedCode turns into an empty string.
                    String strSql = "SELECT F.`Ind`, F.`Code`, F.Nt, F.Ei, F.Quant, F.Price, F.C2, F.Dat, CAST(IFNULL(Ukt.Code, '') AS CHAR) AS UKTZED FROM `Fiscal` AS F LEFT JOIN `Codes_to_codes` AS Ukt ON Ukt.Parent=F.Code AND Ukt.Uktzed=1 WHERE F.Nc=" + billHeader.number() + " AND " + buildPrroFilterCondition(iConf, "F.");
                    try (Statement stmt = con.createStatement()) {
                        try (ResultSet rs = stmt.executeQuery(strSql)) {
                            if (rs.next()) {
                                do {
                                    // For returns the quantity is taken as its absolute value, so
                                    // a stored -2 is sent as 2.
                                    double qNum = isReturn ? Math.abs(rs.getDouble("Quant")) : rs.getDouble("Quant");
                                    double priceBeforeDiscount = rs.getDouble("Price");
                                    // With withDiscount, the price sent is
                                    // DiscountHelper.restorePriceBeforeOverallDiscount of the
                                    // stored price, the check total and Chds. The gap between
                                    // these line sums and rawItemsTotal later becomes the
                                    // document's overall discount.
                                    if (withDiscount) {
                                        priceBeforeDiscount = DiscountHelper.restorePriceBeforeOverallDiscount(
                                                priceBeforeDiscount,
                                                billHeader.sumTotal(),
                                                discountData.checkDiscount);
                                    }
                                    // The line sum at the price sent is rounded to 2 places, and
                                    // rawItemsTotal adds the line at the stored price, also
                                    // rounded per line. Example: quantity 3 at 1.10 gives
                                    // 3.3000000000000003, which rounds to 3.3.
                                    double sum = qNum * priceBeforeDiscount;
                                    sum = round(sum, 2);
                                    rawItemsTotal += round(qNum * rs.getDouble("Price"), 2);

                                    // C2 picks the tax letters shown on the line: 3 or 6 give
                                    // letter 2; 2 or 5 give letters 1 and 2 together; 7 or 8 give
                                    // letter 3; 9 or 10 give none; any other value, such as 0, 1
                                    // or 4, gives letter 1.
                                    int c2 = rs.getInt("C2"); // Налоговая литера
                                    String taxLit;
                                    if(c2==3 || c2==6) taxLit = conf.taxLitera2;
                                    else if(c2==2 || c2==5) taxLit = conf.taxLitera1 + conf.taxLitera2;
                                    else if (c2==7 || c2==8) taxLit = conf.taxLitera3;
                                    else if (c2==9 || c2==10) taxLit = "";
                                    else taxLit = conf.taxLitera1;

                                    // Суммы налога по позиции для `SumA`/`SumB`
                                    double curSumA = 0, curSumB = 0;

                                    // Excise stamp codes of the item are attached as an
                                    // EXCISELABELS block with numbered ROW entries. Only the first
                                    // line of each item code in the check gets it, and later lines
                                    // with the same code get none. Any failure in this lookup is
                                    // rethrown with a fixed message.
                                    String excisecodes = "";
                                    try (PreparedStatement ps1 = con.prepareStatement("SELECT `Etax` FROM `Main_etax_hist` WHERE `Ndoc`=? AND `Code`=? ORDER BY `Ind`")) {
                                        ps1.setLong(1, billHeader.number());
                                        ps1.setString(2, rs.getString("Code"));
                                        try (ResultSet rsExciseLabels = ps1.executeQuery()) {
                                            if (!previewAddedCodes.contains(rs.getString("Code")) && rsExciseLabels.next()) {
                                                previewAddedCodes.add(rs.getString("Code"));
                                                excisecodes += "<EXCISELABELS>";
                                                int rown = 1;
                                                do {
                                                    excisecodes += String.format("<ROW ROWNUM=\"%d\">", rown);
                                                    excisecodes += "<EXCISELABEL>";
                                                    excisecodes += rsExciseLabels.getString("Etax");
                                                    excisecodes += "</EXCISELABEL>";
                                                    excisecodes += "</ROW>";
                                                    rown++;
                                                } while (rsExciseLabels.next());
                                                excisecodes += "</EXCISELABELS>";
                                            }
                                        }
                                    } catch (Exception e) {
                                        throw new MyCustomException("Ошибка чтения в таблицу `Main_etax_hist`");
                                    }

                                    rows.add(new ROW(rs.getString("Code"), normalizeUktzedCode(rs.getString("UKTZED")), rs.getString("Nt"), 0, rs.getInt("Ei") == 1 ? "кг" : "шт", qNum, priceBeforeDiscount, taxLit, sum, excisecodes));

                                    // taxAmount gathers the line sums as sent; the difference from
                                    // rawItemsTotal later gives the overall discount.
                                    taxAmount += sum;

                                    // Tax is taken out of a tax-inclusive sum as sum × rate /
                                    // (rate + 100). Example: group A at 20% on 120.00 gives 120 ×
                                    // 20 / 120 = 20.00.
                                    switch (c2) {
                                        case 0:
                                        case 4:
                                            hasItemsA = true;
                                            sumA += sum;
                                            curSumA = sum * taxRateA / (taxRateA + 100);
                                            taxA += curSumA;
                                            break;
                                        case 1:
                                            hasItemsA = true;
                                            sumA += sum;
                                            curSumA = sum * taxRateA / (taxRateA + 100);
                                            taxA += curSumA;
                                            break;
                                        // Codes 2 and 5 count in both A and B: B is taken from the
                                        // full sum and A from what remains. Example with A at 20%
                                        // and B at 5% on 105.00: B = 105 × 5 / 105 = 5.00, and A =
                                        // (105 − 5) × 20 / 120 ≈ 16.67.
                                        case 2:
                                        case 5:
                                            hasItemsA = true;
                                            hasItemsB = true;
                                            sumB += sum;
                                            curSumB = sum * taxRateB / (taxRateB + 100);
                                            taxB += curSumB;
                                            sumA += sum;
                                            curSumA = (sum - curSumB) * taxRateA / (taxRateA + 100);
                                            taxA += curSumA;
                                            break;
                                        case 3:
                                        case 6:
                                            hasItemsB = true;
                                            sumB += sum;
                                            curSumB = sum * taxRateB / (taxRateB + 100);
                                            taxB += curSumB;
                                            break;
                                        // Codes 7 and 8 add turnover to group C but no tax amount.
                                        case 7:
                                        case 8:
                                            hasItemsC = true;
                                            sumC += sum;
                                            break;
                                        // Codes 9 and 10, and any other value not listed, join no
                                        // tax group but still count in taxAmount and
                                        // rawItemsTotal.
                                        default:
                                            break;
                                    }

                                    // The update matches the row being processed by its `Ind`, so
                                    // each row keeps its own tax sums. Zero matched rows counts as
                                    // a failure.
                                    try (PreparedStatement ps1 = con.prepareStatement("UPDATE `Fiscal` SET `SumA`=?, `SumB`=? WHERE `Nc`=? AND `Code`=? AND `Ind`=?")) {
                                        ps1.setDouble(1, curSumA);
                                        ps1.setDouble(2, curSumB);
                                        ps1.setLong(3, billHeader.number());
                                        ps1.setString(4, rs.getString("Code"));
                                        ps1.setLong(5, rs.getLong("Ind"));
                                        int cc1 = ps1.executeUpdate();
                                        if (cc1 == 0) {
                                            err = "Ошибка записи в таблицу `Fiscal`";
                                            throw new MyCustomException(err);
                                        }
                                    } catch (Exception e) {
                                        throw new MyCustomException("Ошибка записи в таблицу `Fiscal`");
                                    }
                                } while (rs.next());
                            } else {
                                // A check with no rows for this slot cannot be fiscalised.
                                err = "Не знайдено позицій для фіскалізації.";
                                throw new MyCustomException(err);
                            }
                        }
                    }

                    final List<CHECKTAX> checkTaxes = new ArrayList<>();

                    // The payment is sized to rawItemsTotal, the sum of stored prices on this
                    // slot, while billHeader.sumTotal() only serves to prorate a stored mixed
                    // payment. isReturn is passed as bonusAsProvided, so on returns bonuses stay a
                    // payment form instead of a discount.
                    PaymentFormsData paymentData = buildPaymentFormsData(
                            con, billHeader.number(), pt,
                            rawItemsTotal,
                            billHeader.sumTotal(),
                            isReturn,
                            addValues);
                    // The overall discount is the list-price sum minus the stored-price sum,
                    // clamped by clampMoney. A bonus used as a discount is added to it and also
                    // taken off the total. Example: 110.00 at list price, 100.00 stored and 5.00
                    // bonus discount give a total of 95.00 and an overall discount of 15.00.
                    double totalOverallDiscount = withDiscount
                            ? DiscountHelper.clampMoney(taxAmount - rawItemsTotal)
                            : 0.0;
                    CHECKTOTAL total = new CHECKTOTAL(DiscountHelper.roundMoney(rawItemsTotal - paymentData.bonusDiscount));
                    totalOverallDiscount = DiscountHelper.roundMoney(totalOverallDiscount + paymentData.bonusDiscount);
                    if(totalOverallDiscount>0.0001)
                        total.withOverallDiscount(totalOverallDiscount);

                    // A tax row is added for each group that had lines; codes 0, 1 and 3 tag
                    // groups A, B and C in the document.
                    if(hasItemsA) {
                        checkTaxes.add(new CHECKTAX(0, conf.taxName1, conf.taxLitera1, taxRateA, false, sumA, taxA));
                    }
                    if(hasItemsB) {
                        checkTaxes.add(new CHECKTAX(1, conf.taxName2, conf.taxLitera2, taxRateB, false, sumB, taxB));
                    }
                    if(hasItemsC) {
                        checkTaxes.add(new CHECKTAX(3, conf.taxName3, conf.taxLitera3, taxRateC, false, sumC, taxC));
                    }

                    Date date = new Date();
                    // A new upper-case UUID is made for every send, and isReturn selects 1 or 0
                    // for the header.
                    CHECKHEAD header = CHECKHEAD.fromSettings(user.prroConfList().get(iConf), UUID.randomUUID().toString().toUpperCase(), 0, isReturn ? 1 : 0, date);
                    // A return must reference the fiscal number of the original sale on the same
                    // slot. loadReturnOrderTaxNum throws when it finds none, before anything is
                    // sent.
                    if(isReturn) {
                        header.ORDERRETNUM = loadReturnOrderTaxNum(con, billHeader, iConf);
                    }

                    CHECKPAY[] payments = paymentData.payments;
                    CHECKTAX[] taxes = checkTaxes.toArray(new CHECKTAX[0]);

                    CHECK check = new CHECK(header, total, payments, taxes, rows.toArray(new ROW[0]));

                    String xmlDoc = check.toXml();
                    // The counter advances only after sendDoc returned a ticket.
                    Ticket ticket = sendDoc(user.prroConfList().get(iConf), xmlDoc);

                    Log.d(TAG, "Ticket: " + ticket);
                    user.prroConfList().get(iConf).orderNextLocalNum++;

                    String prres = xmlDoc + "\n\n" + App.getContext().getString(R.string.fiscal_number) + ": " + ticket.ORDERTAXNUM + ", " + ticket.ORDERNUM + "\n\n";

                    // Every Fiscal row of the check on this slot gets the fiscal number, the local
                    // send time and the register number. Reprints and return lookups later find
                    // the check by these columns.
                    String strSql2 = "UPDATE `Fiscal` SET `OrderTaxNum`=?, `OrderDateTime`=?, `CashRegNum`=? WHERE `Nc`=? AND " + buildPrroFilterCondition(iConf, "");
                    try (PreparedStatement ps2 = con.prepareStatement(strSql2)) {
                        ps2.setString(1, ticket.ORDERTAXNUM);
                        ps2.setTimestamp(2, new Timestamp(date.getTime()));
                        ps2.setString(3, user.prroConfList().get(iConf).cashRegNum);
                        ps2.setLong(4, billHeader.number());
                        int cc2 = ps2.executeUpdate();
                        if (cc2 == 0) {
                            err = "Ошибка записи в таблицу `Fiscal`";
                            throw new MyCustomException(err);
                        }
                    } catch (Exception e) {
                        // Any failure of this update, zero rows included, is reported with the
                        // same fixed message.
                        throw new MyCustomException("Ошибка записи в таблицу `Fiscal`");
                    }

                    // Bonus lines are added to addValues before the print data is built, and the
                    // resulting extras are cached under the new fiscal number so later reprints of
                    // this receipt show the same card and bonus lines.
                    enrichAdditionalPrintValuesWithBonusInfo(con, user, billHeader.number(), iConf, isReturn, addValues);
                    FiscalPrintData printData = loadFiscalPrintData(con, user, String.valueOf(billHeader.number()), iConf, addValues);
                    cacheFiscalPrintExtras(ticket.ORDERTAXNUM, printData.addValues);

                    // Result: no error, the ticket, the XML with the fiscal numbers, and the
                    // rendered fiscal check preview.
                    ret = new MyAsyncTaskResult(
                            null,
                            ticket,
                            prres,
                            PrintHelper.buildCheckPreview(App.getContext(), con, user, printData.header, printData.items, pt, TPL_TYPE.FISCAL_CHECK, printData.addValues)
                    );
                } catch (Exception ex) {
                    // The cast picks the constructor overload whose fourth argument is a String.
                    ret = new MyAsyncTaskResult(ex, null, null, (String) null);
                }
                break;
            }

            // Reads [0] User, [1] PRRO index, [2] BillHeader and [5] the note. Copies the check's
            // rows for this slot from Fiscal into Fiscal_err with the note in Com, then deletes
            // them from Fiscal. Each of the two steps must affect at least one row, or the action
            // fails.
            case PRRO_NOT_SEND_CHECK: {
                User user = (User) params[0];
                int iConf = (Integer)params[1];
                BillHeader billHeader = (BillHeader) params[2];
                ArrayList<BillItem> items = (ArrayList<BillItem>)params[3];
                PayType pt = (PayType) params[4];
                String note = String.valueOf(params[5]);

                try {
                    String err;

                    if (!isOnline) {
                        err = mListener.getContext().getString(R.string.no_internet_connection);
                        throw new MyCustomException(err);
                    }

                    String strSql;

                    strSql = "INSERT INTO `Fiscal_err` (`Code`, `Nt`, `Ss`, `Nac`, `Sprice`, `Price`, `Ei`, `Quant`, `Sh`, `Cat`, `Noskid`, `Nn`, `Oldq`, `Newq`, `Dat`, `Nc`, `Fil`, `Printer`, `Nstav`, `OrderTaxNum`, `OrderDateTime`, `CashRegNum`, `C2`, `SumA`, `SumB`, `Com`) " +
                            "SELECT `Code`, `Nt`, `Ss`, `Nac`, `Sprice`, `Price`, `Ei`, `Quant`, `Sh`, `Cat`, `Noskid`, `Nn`, `Oldq`, `Newq`, `Dat`, `Nc`, `Fil`, `Printer`, `Nstav`, `OrderTaxNum`, `OrderDateTime`, `CashRegNum`, `C2`, `SumA`, `SumB`, ? " +
                            "FROM `Fiscal` WHERE `Nc`=? AND " + buildPrroFilterCondition(iConf, "");

                    try (PreparedStatement ps = con.prepareStatement(strSql)) {
                        // abbreviate keeps the note within 250 characters, ending it with an
                        // ellipsis when cut.
                        ps.setString(1, StringUtils.abbreviate(note, 250));
                        ps.setLong(2, billHeader.number());
                        int ccc = ps.executeUpdate();
                        if (ccc == 0) {
                            err = "Ошибка записи в таблицу `Fiscal_err`";
                            throw new Exception(err);
                        }
                    }

                    // The delete uses the same slot filter as the copy, so it targets the rows the
                    // copy selected.
                    strSql = "DELETE FROM `Fiscal` WHERE `Nc`=" + billHeader.number() + " AND " + buildPrroFilterCondition(iConf, "");

                    try (Statement s = con.createStatement()) {
                        int ccc0 = s.executeUpdate(strSql);
                        if (ccc0 == 0) {
                            err = "Ошибка удаления из таблицы `Fiscal` при переносе в `Fiscal_err`";
                            throw new Exception(err);
                        }
                    }

                    ret = new MyAsyncTaskResult((Object) null, note);

                } catch (Exception ex) {
                    ret = new MyAsyncTaskResult(ex);
                }
                break;
            }

            // params[1] is the number typed by the user, either a fiscal number or a check number.
            // Only the database is used, so isOnline is not checked.
            case PRRO_PREPARE_REPRINT: {
                String refNum = params.length>1 ? StringUtils.trimToEmpty(String.valueOf(params[1])) : "";
                ret = new MyAsyncTaskResult(prepareReprintReceipts(con, refNum), refNum);
                break;
            }

            // params[1] identifies the receipt by fiscal or check number. Later params are scanned
            // in order: a Number or a numeric string sets the preferred PRRO index and a Map
            // supplies print placeholders, later values overriding earlier ones. isCheckbox
            // receipts print the client's receipt text; others are rebuilt from the Fiscal rows
            // and printed through the fiscal check template.
            case PRRO_PRINT_CHECK: {
                User user = (User) params[0];
                String refNum = String.valueOf(params[1]);
                Integer preferredPrroIndex = null;
                HashMap<String, String> addValues = null;
                for(int i=2; i<params.length; i++) {
                    Object param = params[i];
                    if(param instanceof Number) {
                        preferredPrroIndex = ((Number) param).intValue();
                    } else if(param instanceof Map) {
                        addValues = toStringHashMap((Map) param);
                    } else if(param!=null) {
                        // Integer.MIN_VALUE marks text that is not a number, which is then
                        // ignored.
                        int parsed = NumberUtils.toInt(String.valueOf(param), Integer.MIN_VALUE);
                        if(parsed!=Integer.MIN_VALUE) {
                            preferredPrroIndex = parsed;
                        }
                    }
                }
                try {
                    String err;

                    if(!isOnline) {
                        err = mListener.getContext().getString(R.string.no_internet_connection);
                        throw new MyCustomException(err);
                    }

                    CheckboxReceiptReference reference = resolveCheckboxReceiptReference(con, user, refNum, preferredPrroIndex);
                    if(reference!=null) {
                        CheckboxPrroClient checkbox = checkboxClient(reference.conf);
                        // The fiscal code is turned into the client's receipt id, and that
                        // receipt's text is printed as is through printText.
                        String check_str_checkbox = checkbox.getReceiptText(checkbox.findReceiptByFiscalCode(reference.fiscalCode).id);
                        printText(con, user, check_str_checkbox);
                        ret = new MyAsyncTaskResult(null, refNum, check_str_checkbox);
                        break;
                    }

                    // The preview is built from the same data before printing and returned as the
                    // result text.
                    FiscalPrintData printData = loadFiscalPrintData(con, user, refNum, preferredPrroIndex, addValues);
                    CharSequence previewText = PrintHelper.buildCheckPreview(
                            mListener.getContext(), con, user, printData.header, printData.items, printData.payType, TPL_TYPE.FISCAL_CHECK, printData.addValues);
                    PrintHelper.printCheck(mListener.getContext(), con, user, printData.header, printData.items, printData.payType, TPL_TYPE.FISCAL_CHECK, printData.addValues);
                    ret = new MyAsyncTaskResult(null, refNum, previewText);
                } catch (Exception e) {
                    ret = new MyAsyncTaskResult(e, refNum, null);
                }
                break;
            }

            // Same parameter scan and lookup as PRRO_PRINT_CHECK, but nothing is printed. The
            // placeholder map is returned with the preview: as passed in for isCheckbox receipts,
            // as built for the others.
            case PRRO_PREVIEW_CHECK: {
                User user = (User) params[0];
                String refNum = String.valueOf(params[1]);
                Integer preferredPrroIndex = null;
                HashMap<String, String> addValues = null;
                for(int i=2; i<params.length; i++) {
                    Object param = params[i];
                    if(param instanceof Number) {
                        preferredPrroIndex = ((Number) param).intValue();
                    } else if(param instanceof Map) {
                        addValues = toStringHashMap((Map) param);
                    } else if(param!=null) {
                        int parsed = NumberUtils.toInt(String.valueOf(param), Integer.MIN_VALUE);
                        if(parsed!=Integer.MIN_VALUE) {
                            preferredPrroIndex = parsed;
                        }
                    }
                }
                try {
                    if(!isOnline) {
                        String err = mListener.getContext().getString(R.string.no_internet_connection);
                        throw new MyCustomException(err);
                    }
                    CheckboxReceiptReference reference = resolveCheckboxReceiptReference(con, user, refNum, preferredPrroIndex);
                    if(reference!=null) {
                        CheckboxPrroClient checkbox = checkboxClient(reference.conf);
                        String previewText = checkbox.getReceiptText(checkbox.findReceiptByFiscalCode(reference.fiscalCode).id);
                        ret = new MyAsyncTaskResult(null, refNum, previewText, addValues);
                        break;
                    }
                    FiscalPrintData printData = loadFiscalPrintData(con, user, refNum, preferredPrroIndex, addValues);
                    CharSequence previewText = PrintHelper.buildCheckPreview(
                            mListener.getContext(), con, user, printData.header, printData.items, printData.payType, TPL_TYPE.FISCAL_CHECK, printData.addValues);
                    ret = new MyAsyncTaskResult(null, refNum, previewText, printData.addValues);
                } catch (Exception e) {
                    ret = new MyAsyncTaskResult(e, refNum, null, (HashMap<String,String>) null);
                }
                break;
            }

            // params[1] is ready report text; printText sends it to the first available printer.
            case PRRO_PRINT_REPORT: {
                User user = (User) params[0];
                String report_str = String.valueOf(params[1]);

                try {
                    String err;

                    if(!isOnline) {
                        err = mListener.getContext().getString(R.string.no_internet_connection);
                        throw new MyCustomException(err);
                    }

                    printText(con, user, report_str);

                    ret = new MyAsyncTaskResult(null, report_str);
                } catch (Exception e) {
                    ret = new MyAsyncTaskResult(e, report_str);
                }
                break;
            }

            // Same steps as PRRO_PRINT_REPORT; the listener receives this action with the result.
            case PRRO_PRINT_Z_REPORT: {
                User user = (User) params[0];
                String report_str = String.valueOf(params[1]);

                try {
                    String err;

                    if(!isOnline) {
                        err = mListener.getContext().getString(R.string.no_internet_connection);
                        throw new MyCustomException(err);
                    }

                    printText(con, user, report_str);

                    ret = new MyAsyncTaskResult(null, report_str);
                } catch (Exception e) {
                    ret = new MyAsyncTaskResult(e, report_str);
                }
                break;
            }

            // Any action not listed above ends with unsupported_async_action.
            default: {
                String err = mListener.getContext().getString(R.string.unsupported_async_action);
                throw new Exception(err);
            }
        }
        return ret;
    }

    // Runs on the UI thread. With no listener attached, for example after onDetached, the result
    // is dropped.
    @Override
    protected void onPostExecute(MyAsyncTaskResult mat) {
        if (mListener != null) {
            mListener.showProgress(mAction, false);
            mListener.postResult(mAction, mat);
        }
    }

    // Copies any map into String keys and values. Null keys are skipped, null values stay null and
    // everything else goes through String.valueOf; a null map gives an empty one. Example: {1:
    // 2.5, null: "x"} becomes {"1": "2.5"}.
    private static HashMap<String, String> toStringHashMap(Map<?, ?> raw) {
        HashMap<String, String> result = new HashMap<>();
        if (raw == null) {
            return result;
        }

        for (Map.Entry<?, ?> entry : raw.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }

            result.put(String.valueOf(entry.getKey()), entry.getValue() != null ? String.valueOf(entry.getValue()) : null);
        }

        return result;
    }

    // Stores under a fiscal number only those of the eight card and client-bonus placeholders that
    // are non-empty; other placeholders in rawExtras are not cached. When all eight are empty
    // nothing is stored and any earlier entry for that number stays; otherwise the new map
    // replaces the old one.
    private static synchronized void cacheFiscalPrintExtras(String billNo, Map<String, String> rawExtras) {
        if (StringUtils.isEmpty(billNo) || rawExtras == null) {
            return;
        }

        String cardRekv = rawExtras.get("%card_rekv%");
        String cardPaysys = rawExtras.get("%card_paysys%");
        String bonusCard = rawExtras.get("%client_bonus_card%");
        String bonusBase = rawExtras.get("%client_bonus_base_balance%");
        String bonusPercent = rawExtras.get("%client_bonus_percent%");
        String bonusAccrued = rawExtras.get("%client_bonus_accrued%");
        String bonusBalanceAfter = rawExtras.get("%client_bonus_balance_after%");
        String bonusInfo = rawExtras.get("%client_bonus_info%");

        if (StringUtils.isEmpty(cardRekv) && StringUtils.isEmpty(cardPaysys) && StringUtils.isEmpty(bonusCard)
                && StringUtils.isEmpty(bonusBase) && StringUtils.isEmpty(bonusPercent)
                && StringUtils.isEmpty(bonusAccrued) && StringUtils.isEmpty(bonusBalanceAfter)
                && StringUtils.isEmpty(bonusInfo)) {
            return;
        }

        HashMap<String, String> extras = new HashMap<>();
        if (StringUtils.isNotEmpty(cardRekv)) {
            extras.put("%card_rekv%", cardRekv);
        }
        if (StringUtils.isNotEmpty(cardPaysys)) {
            extras.put("%card_paysys%", cardPaysys);
        }
        if (StringUtils.isNotEmpty(bonusCard)) {
            extras.put("%client_bonus_card%", bonusCard);
        }
        if (StringUtils.isNotEmpty(bonusBase)) {
            extras.put("%client_bonus_base_balance%", bonusBase);
        }
        if (StringUtils.isNotEmpty(bonusPercent)) {
            extras.put("%client_bonus_percent%", bonusPercent);
        }
        if (StringUtils.isNotEmpty(bonusAccrued)) {
            extras.put("%client_bonus_accrued%", bonusAccrued);
        }
        if (StringUtils.isNotEmpty(bonusBalanceAfter)) {
            extras.put("%client_bonus_balance_after%", bonusBalanceAfter);
        }
        if (StringUtils.isNotEmpty(bonusInfo)) {
            extras.put("%client_bonus_info%", bonusInfo);
        }
        sFiscalPrintExtrasCache.put(billNo, extras);
    }

    // Returns a copy, so callers can add to it without changing the cache; null for an empty key
    // or a number without an entry.
    private static synchronized HashMap<String, String> getCachedFiscalPrintExtras(String billNo) {
        if (StringUtils.isEmpty(billNo)) {
            return null;
        }

        HashMap<String, String> extras = sFiscalPrintExtrasCache.get(billNo);
        return extras != null ? new HashMap<>(extras) : null;
    }

    // 0 when nothing has been recorded for the check.
    private static synchronized double getPrintedCheckBonusAccrual(long checkId) {
        Double value = sPrintedCheckBonusAccrualCache.get(checkId);
        return value != null ? value : 0.0;
    }

    // Ignores check numbers of 0 or below and amounts up to 0.0001. The running total is rounded
    // to 2 places after each addition.
    private static synchronized void increasePrintedCheckBonusAccrual(long checkId, double amount) {
        if (checkId <= 0 || amount <= 0.0001) {
            return;
        }

        double current = getPrintedCheckBonusAccrual(checkId);
        sPrintedCheckBonusAccrualCache.put(checkId, Util.round2(current + amount, 2));
    }

    // Turns the amount due into CHECKPAY entries and printed payment labels. paymentAmount is what
    // this document pays, possibly only the part of the check on one slot; checkTotalAmount is the
    // whole check, used to prorate a stored mixed payment. bonusAsProvided keeps bonuses as a
    // payment form and flags cash entries with SKIP_PROVIDED. An amount of 0.0001 or less returns
    // the defaults with no payment entries.
    private static PaymentFormsData buildPaymentFormsData(Connection con, long checkId, PayType payType, double paymentAmount, double checkTotalAmount,
                                                          boolean bonusAsProvided, HashMap<String, String> fiscalPrintExtras) throws SQLException {
        PaymentFormsData data = new PaymentFormsData();
        paymentAmount = DiscountHelper.roundMoney(paymentAmount);
        if (paymentAmount <= 0.0001) {
            return data;
        }

        if (payType == PayType.COMBINED) {
            // A COMBINED payment uses the split stored for the check. With no split stored, or one
            // whose amounts are all zero, the whole amount becomes one cash entry further down.
            MixedPaymentData mixedPayment = MixedPaymentHelper.loadMixedPayment(con, checkId);
            if (mixedPayment != null && mixedPayment.hasAnyAmount()) {
                // Each stored part is scaled by this document's share of the check, clamped to the
                // range 0 to 1. Example: check total 100.00 paid as 60.00 cash and 40.00 card,
                // with this document at 50.00, gives ratio 0.5, cash 30.00 and card 20.00.
                double ratio = checkTotalAmount > 0.0001 ? paymentAmount / checkTotalAmount : 1;
                ratio = Math.max(0, Math.min(ratio, 1));

                double cashAmount = prorateMixedAmount(mixedPayment.cashAmount(), ratio);
                double bankAmount = prorateMixedAmount(mixedPayment.bankAmount(), ratio);
                double debtAmount = prorateMixedAmount(mixedPayment.debtAmount(), ratio);
                double bonusAmount = prorateMixedAmount(mixedPayment.bonusAmount(), ratio);
                // Bonuses flagged as a discount are taken out of the payments and reported as
                // bonusDiscount, unless bonusAsProvided keeps them as a payment.
                double bonusDiscountAmount = (mixedPayment.bonusAsDiscount() && !bonusAsProvided) ? bonusAmount : 0;
                if (bonusDiscountAmount > 0.0001) {
                    bonusAmount = 0;
                }

                // Debt counts as cash in the document.
                double cashProvided = DiscountHelper.roundMoney(cashAmount + debtAmount);
                double expectedTotal = DiscountHelper.roundMoney(paymentAmount - bonusDiscountAmount);
                double actualTotal = DiscountHelper.roundMoney(cashProvided + bankAmount + bonusAmount);
                // Rounding of the prorated parts can leave a gap to the expected total. The gap
                // goes to the card part if there is one; else to cash, when cash exists or the gap
                // is positive; else to bonuses; no part drops below 0. Example: expected 50.00 and
                // parts summing to 49.99 give a delta of 0.01, added to the card.
                double delta = DiscountHelper.roundMoney(expectedTotal - actualTotal);
                if (Math.abs(delta) > 0.0001) {
                    if (bankAmount > 0.0001) {
                        bankAmount = Math.max(0, DiscountHelper.roundMoney(bankAmount + delta));
                    } else if (cashProvided > 0.0001 || delta > 0) {
                        cashProvided = Math.max(0, DiscountHelper.roundMoney(cashProvided + delta));
                    } else {
                        bonusAmount = Math.max(0, DiscountHelper.roundMoney(bonusAmount + delta));
                    }
                }

                ArrayList<CHECKPAY> payments = new ArrayList<>();
                ArrayList<String> lines = new ArrayList<>();

                // Form codes: 0 for cash, 1 for card with optional pay-system data, 2 for bonuses.
                // Bonus entries here always carry SKIP_PROVIDED.
                if (cashProvided > 0.0001) {
                    CHECKPAY cashPayment = new CHECKPAY(0, "Готівка", cashProvided, cashProvided, 0.0);
                    if (bonusAsProvided) {
                        cashPayment.SKIP_PROVIDED = true;
                    }
                    payments.add(cashPayment);
                    // lines collects the printed breakdown; formatPaymentLine writes the first
                    // entry plainly and each later one on a new line with [L] and [R] markers.
                    lines.add(formatPaymentLine(lines.isEmpty(), "Готівка", cashProvided));
                }
                if (bankAmount > 0.0001) {
                    String paySystem = buildPaySystemXml(fiscalPrintExtras, bankAmount);
                    payments.add(new CHECKPAY(1, "Банківська картка", bankAmount, bankAmount, 0.0, paySystem));
                    lines.add(formatPaymentLine(lines.isEmpty(), "Картка", bankAmount));
                }
                if (bonusAmount > 0.0001) {
                    CHECKPAY bonusPayment = new CHECKPAY(2, "БОНУСИ", bonusAmount, bonusAmount, 0.0);
                    bonusPayment.SKIP_PROVIDED = true;
                    payments.add(bonusPayment);
                    lines.add(formatPaymentLine(lines.isEmpty(), "Бонуси", bonusAmount));
                }
                // When every part rounded to zero, a single cash entry of the expected total keeps
                // the document paid.
                if (payments.isEmpty()) {
                    CHECKPAY fallback = new CHECKPAY(0, "Готівка", expectedTotal, expectedTotal, 0.0);
                    cashProvided = expectedTotal;
                    if (bonusAsProvided) {
                        fallback.SKIP_PROVIDED = true;
                    }
                    payments.add(fallback);
                    lines.add(formatPaymentLine(true, "Готівка", cashProvided));
                }

                // A bonus discount is shown next to a single plain payment name only when exactly
                // one of cash or card remains and no bonus payment is left. Otherwise the template
                // shows the combined label with the line breakdown.
                boolean payedByCash = cashProvided > 0.0001 && bankAmount <= 0.0001 && bonusAmount <= 0.0001;
                boolean payedByCard = bankAmount > 0.0001 && cashProvided <= 0.0001 && bonusAmount <= 0.0001;
                boolean showBonusSeparately = bonusDiscountAmount > 0.0001 && (payedByCash || payedByCard);

                data.payments = payments.toArray(new CHECKPAY[0]);
                data.bonusDiscount = bonusDiscountAmount;
                data.cashProvided = cashProvided;
                data.change = 0;

                if (showBonusSeparately) {
                    data.templatePaymentName = payedByCash ? "ГОТІВКА" : "БЕЗГОТІВКОВА";
                    data.templatePaymentMethod = payedByCash ? "ГОТІВКА" : "КАРТКА";
                } else {
                    data.templatePaymentName = "КОМБ.";
                    StringBuilder method = new StringBuilder();
                    for (String line : lines) {
                        method.append(line);
                    }
                    data.templatePaymentMethod = method.toString();
                }
                return data;
            }

            // No stored split for a combined payment: treat the whole amount as cash
            CHECKPAY cashPayment = new CHECKPAY(0, "Готівка", paymentAmount, paymentAmount, 0.0);
            if (bonusAsProvided) {
                cashPayment.SKIP_PROVIDED = true;
            }
            data.payments = new CHECKPAY[]{cashPayment};
            data.cashProvided = paymentAmount;
            return data;
        }

        // Non-combined payments: CREDIT_BANK becomes code 1 (card) with pay-system data, every
        // other PayType code 0 (cash). SKIP_PROVIDED is set only on cash when bonusAsProvided is
        // true.
        int payTypeToSend = 0;
        String payTypeNameToSend = "Готівка";
        if (payType == PayType.CREDIT_BANK) {
            payTypeToSend = 1;
            payTypeNameToSend = "Банківська картка";
        }

        String paySystem = payTypeToSend == 1 ? buildPaySystemXml(fiscalPrintExtras, paymentAmount) : null;
        CHECKPAY payment = new CHECKPAY(payTypeToSend, payTypeNameToSend, paymentAmount, paymentAmount, 0.0, paySystem);
        if (bonusAsProvided && payTypeToSend == 0) {
            payment.SKIP_PROVIDED = true;
        }

        data.payments = new CHECKPAY[]{payment};
        data.cashProvided = payTypeToSend == 0 ? paymentAmount : 0;
        data.change = 0;
        data.templatePaymentName = payTypeToSend == 1 ? "БЕЗГОТІВКОВА" : "ГОТІВКА";
        data.templatePaymentMethod = payTypeToSend == 1 ? "КАРТКА" : "ГОТІВКА";
        return data;
    }

    // 0 for parts of 0.0001 or less, or for a ratio of 0 or below; otherwise the product rounded
    // by roundMoney.
    private static double prorateMixedAmount(double value, double ratio) {
        if (value <= 0.0001 || ratio <= 0) {
            return 0;
        }
        return DiscountHelper.roundMoney(value * ratio);
    }

    // Pay-system data comes from the %card_paysys% placeholder given by the caller, with %sum%
    // inside it replaced by the amount to two decimals with a dot, e.g. 20.00. Null when the map
    // is null or the placeholder is absent or empty, and the CHECKPAY then carries none.
    private static String buildPaySystemXml(HashMap<String, String> fiscalPrintExtras, double amount) {
        if (fiscalPrintExtras == null) {
            return null;
        }

        String paySystem = fiscalPrintExtras.get("%card_paysys%");
        if (StringUtils.isEmpty(paySystem)) {
            return null;
        }
        return StringUtils.replace(paySystem, "%sum%", String.format(Locale.US, "%.2f", amount));
    }

    // Example: a first cash entry of 30 gives "Готівка 30.00"; a later card entry of 20 gives a
    // CRLF and then "[L]Картка [R]20.00".
    private static String formatPaymentLine(boolean first, String label, double amount) {
        return first ? String.format(Locale.US, "%s %.2f", label, amount) : String.format(Locale.US, "\r\n[L]%s [R]%.2f", label, amount);
    }

    // Packs a report for the preview screen: header title and meta, preview title, the raw markup
    // text for printing and its formatted preview from PrintHelper. A blank share subject falls
    // back to the title, and blank share text to the preview text, then to the raw text.
    private Bundle buildReportPreviewPayload(Connection con, User user, String title, String subtitle, String previewTitle, String printText,
                                             String exportSubject, String exportText) throws Exception {
        Bundle payload = new Bundle();
        CharSequence previewText = PrintHelper.buildFormattedTextPreview(con, user, printText);

        payload.putString("headerTitle", title);
        payload.putString("headerMeta", subtitle);
        payload.putString("previewTitle", previewTitle);
        payload.putString("printText", printText);
        payload.putCharSequence("previewText", previewText);
        payload.putString("shareSubject", StringUtils.defaultIfBlank(exportSubject, title));
        payload.putString("shareText", StringUtils.defaultIfBlank(exportText, previewText != null ? previewText.toString() : printText));
        return payload;
    }

    // Fills prro_report_header_meta with the register number and the second value, using "-" for
    // nulls. Callers pass a timestamp for the Z and X reports and a date range for the periodical
    // report.
    private String buildReportHeaderMeta(String fiscalNumber, String shiftId) {
        return mListener.getContext().getString(R.string.prro_report_header_meta, StringUtils.defaultString(fiscalNumber, "-"), StringUtils.defaultString(shiftId, "-"));
    }

    // Builds the X report markup from the Totals part of the last shift totals and wraps it for
    // preview, with the current time in the header.
    private Bundle buildXReportPreviewPayload(Connection con, User user, PrroConf conf, LastShiftTotals lastTotals) throws Exception {
        ShiftTotals totals = lastTotals != null ? lastTotals.Totals : null;
        String reportText = buildXReportPrintText(conf, totals);
        String headerMeta = buildReportHeaderMeta(conf.cashRegNum, new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(new Date()));
        return buildReportPreviewPayload(con, user, mListener.getContext().getString(R.string.x_report), headerMeta, mListener.getContext().getString(R.string.report_preview_title), reportText, mListener.getContext().getString(R.string.x_report), null);
    }

    // Renders the X report as PrintHelper markup with [C], [B], [HR], [L] and [R] tags. Missing
    // totals or missing parts count as zero, and return sums are shown as absolute values.
    private String buildXReportPrintText(PrroConf conf, ShiftTotals totals) {
        StringBuilder text = new StringBuilder();
        double sales = totals != null && totals.Real != null ? totals.Real.Sum : 0;
        int salesCount = totals != null && totals.Real != null ? totals.Real.OrdersCount : 0;
        double returns = totals != null && totals.Ret != null ? Math.abs(totals.Ret.Sum) : 0;
        int returnsCount = totals != null && totals.Ret != null ? totals.Ret.OrdersCount : 0;
        double serviceInput = totals != null ? totals.ServiceInput : 0;
        double serviceOutput = totals != null ? totals.ServiceOutput : 0;

        text.append("[C][B]").append(mListener.getContext().getString(R.string.x_report)).append("\n");
        text.append("[C]").append(StringUtils.defaultString(conf.pointName)).append("\n");
        text.append("[C]").append(StringUtils.defaultString(conf.pointAddress)).append("\n");
        if (StringUtils.isNotBlank(conf.tin)) {
            text.append("[C]ПН: ").append(conf.tin).append("\n");
        }
        text.append("[HR]\n");
        text.append("[C]").append(mListener.getContext().getString(R.string.x_report_notice)).append("\n");
        text.append("[HR]\n");
        text.append("[C][B]Продаж").append("\n");
        appendMarkupMetric(text, "Кількість чеків", String.valueOf(salesCount), null, false);
        appendPayFormsMarkup(text, totals != null && totals.Real != null ? totals.Real.PayForm : null, false);
        appendMarkupMetric(text, "Сума продажу", formatMoney(sales), "грн", true);
        text.append("[HR]\n");
        text.append("[C][B]Повернення").append("\n");
        appendMarkupMetric(text, "Кількість чеків", String.valueOf(returnsCount), null, false);
        appendPayFormsMarkup(text, totals != null && totals.Ret != null ? totals.Ret.PayForm : null, true);
        appendMarkupMetric(text, "Сума повернень", formatMoney(returns), "грн", true);
        text.append("[HR]\n");
        // The net is sales minus the absolute return sum, e.g. 1000.00 − 150.00 = 850.00.
        appendMarkupMetric(text, "Продаж мінус повернення", formatMoney(sales - returns), "грн", true);
        appendTaxesMarkup(text, "Податки продажу", totals != null && totals.Real != null ? totals.Real.Tax : null, false);
        appendTaxesMarkup(text, "Податки повернень", totals != null && totals.Ret != null ? totals.Ret.Tax : null, true);
        text.append("[HR]\n");
        appendMarkupMetric(text, "Службове внесення", formatMoney(serviceInput), "грн", false);
        appendMarkupMetric(text, "Службова видача", formatMoney(serviceOutput), "грн", false);
        text.append("[HR]\n");
        text.append("[C]Касир: ").append(StringUtils.defaultString(conf.cashier)).append("\n");
        text.append("[C]").append(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(new Date())).append("\n");
        text.append("[C]ФН: ").append(StringUtils.defaultString(conf.cashRegNum));
        return text.toString();
    }

    // Writes one label and value line. A label longer than 18 characters puts the value on its own
    // [R] line instead. Example: "Кількість чеків" (15 characters) with 5 gives "[L]Кількість
    // чеків [R]5", while "Продаж мінус повернення" is split over two lines. A unit is appended
    // after a space only when it is not blank.
    private void appendMarkupMetric(StringBuilder text, String label, String value, String unit, boolean emphasize) {
        String normalizedValue = StringUtils.defaultString(value);
        if (StringUtils.isNotBlank(unit)) {
            normalizedValue += " " + unit;
        }

        if (label != null && label.length() > 18) {
            text.append(emphasize ? "[L][B]" : "[L]").append(StringUtils.defaultString(label)).append("\n");
            text.append(emphasize ? "[R][B]" : "[R]").append(normalizedValue).append("\n");
            return;
        }

        text.append(emphasize ? "[L][B]" : "[L]").append(StringUtils.defaultString(label)).append(" [R]");
        if (emphasize) {
            text.append("[B]");
        }
        text.append(normalizedValue).append("\n");
    }

    // One line per non-null pay form. For returns the absolute sum is printed; a blank name prints
    // as "Форма оплати". A null list adds nothing.
    private void appendPayFormsMarkup(StringBuilder text, List<ShiftTotalsPayForm> payForms, boolean negateSums) {
        if (payForms == null) {
            return;
        }

        for (ShiftTotalsPayForm payForm : payForms) {
            if (payForm == null) {
                continue;
            }

            double sum = payForm.Sum;
            if (negateSums) {
                sum = Math.abs(sum);
            }
            appendMarkupMetric(text, StringUtils.defaultIfBlank(payForm.PayFormName, "Форма оплати"), formatMoney(sum), "грн", false);
        }
    }

    // Longest allowed distance between period start and end, counted in whole days.
    private static final int MAX_PERIODICAL_REPORT_DAYS = 30;

    // Running totals for one tax rate across all Z reports of a period, keyed in
    // buildPeriodicalReportPreviewPayload by letter, rate and name.
    private static class TaxTotalsAggregate {
        String name;
        String letter;
        String percent;
        double turnover;
        double sum;
    }

    /**
     * Figures read from one Z report. When ok is false, error holds the reason and the totals are
     * not used.
     * Разобранные итоги Z-отчёта
     */
    private static class ParsedZReport {
        boolean ok;
        String error;
        String orderDate;
        double salesCash;
        double salesCard;
        double salesSum;
        int salesOrders;

        double retCash;
        double retCard;
        double retSum;
        int retOrders;

        double serviceInput;
        double serviceOutput;

        ArrayList<Bundle> taxRows = new ArrayList<>();
    }

    // Adds a titled block with one line per non-null tax and a bold total; a null or empty list
    // adds nothing. A label becomes "Name Letter Prc%" when there is a letter or a non-zero rate,
    // e.g. name N, letter A and rate 20 give "N A 20.00%". With absoluteValues, negative return
    // taxes are printed and totalled as positive.
    private void appendTaxesMarkup(
        StringBuilder builder,
        String title,
        List<ShiftTotalsTax> taxes,
        boolean absoluteValues
    ) {
        if (taxes == null || taxes.isEmpty()) {
            return;
        }

        builder.append("[HR]\n");
        builder.append("[C][B]").append(title).append("\n");

        double total = 0;

        for (ShiftTotalsTax tax : taxes) {
            if (tax == null) {
                continue;
            }

            double value = tax.Sum;
            if (absoluteValues) {
                value = Math.abs(value);
            }
            total += value;
            String label = StringUtils.defaultIfBlank(tax.Name, "Податок");
            if (StringUtils.isNotBlank(tax.Letter) || tax.Prc != 0) {
                label += " " + StringUtils.defaultIfBlank(tax.Letter, "-") + " "
                        + formatMoney(tax.Prc) + "%";
            }
            appendMarkupMetric(builder, label, formatMoney(value), "грн", false);
        }

        appendMarkupMetric(
            builder,
            title + " разом",
            formatMoney(total),
            "грн",
            true
        );
    }

    // Two decimals with a dot whatever the device locale, e.g. 1234.5 → "1234.50".
    private String formatMoney(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    // Validates the period, lists its shifts, downloads and parses each shift's Z report XML, sums
    // the figures and fills the template. Z reports that cannot be loaded or parsed are skipped
    // and listed as warnings at the end; only an invalid period or an empty shift list fails the
    // whole call.
    private Bundle buildPeriodicalReportPreviewPayload(
        Connection connection,
        User user,
        PrroConf prroConf,
        String dateFrom,
        String dateTo
    ) throws Exception {
        Date parsedFrom = parsePeriodDate(dateFrom);
        Date parsedTo = parsePeriodDate(dateTo);
        if (parsedFrom == null || parsedTo == null) {
            throw new MyCustomException(
                mListener.getContext().getString(R.string.invalid_report_period)
            );
        }
        if (parsedTo.before(parsedFrom)) {
            throw new MyCustomException(
                mListener.getContext().getString(R.string.invalid_report_period_order)
            );
        }

        // Integer division truncates, so the value counts complete 24-hour spans between the two
        // midnights; equal dates give 0.
        long diffDays = (parsedTo.getTime() - parsedFrom.getTime()) / (24L * 60L * 60L * 1000L);
        if (diffDays > MAX_PERIODICAL_REPORT_DAYS) {
            throw new MyCustomException(
                mListener.getContext().getString(R.string.periodical_report_max_days)
            );
        }

        String reqUid = UUID.randomUUID().toString().toUpperCase(Locale.US);
        // Shifts are requested from 00:00:00 of the first day to 23:59:59 of the last, both in
        // Kyiv time with an explicit offset, together with a random upper-case request id.
        String respShifts = sendCmd(prroConf, SamplesCmd.getCmdShifts(
            prroConf.cashRegNum,
            buildPeriodBoundary(parsedFrom, false),
            buildPeriodBoundary(parsedTo, true),
            reqUid
        ));

        // A reply without Shifts, or with an empty array, fails with no_data_found.
        JSONArray shiftsArray = new JSONObject(respShifts).optJSONArray("Shifts");
        if (shiftsArray == null || shiftsArray.length() == 0) {
            throw new MyCustomException(
                mListener.getContext().getString(R.string.no_data_found)
            );
        }

        double salesCash = 0;
        double salesCard = 0;
        int salesOrders = 0;
        double salesSum = 0;

        double retCash = 0;
        double retCard = 0;
        int retOrders = 0;
        double retSum = 0;

        double serviceInput = 0;
        double serviceOutput = 0;

        TreeMap<String, TaxTotalsAggregate> taxesByRate = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        ArrayList<String> reportLines = new ArrayList<>();
        ArrayList<String> warningLines = new ArrayList<>();

        // Shifts without a usable Z report number, meaning none found or only zeros, are skipped
        // without a warning.
        for (int i = 0; i < shiftsArray.length(); i++) {
            JSONObject shiftObj = shiftsArray.optJSONObject(i);
            if (shiftObj == null) {
                continue;
            }

            String zRepNum = findZRepNum(shiftObj);
            if (isEmptyZRepNum(zRepNum)) {
                continue;
            }

            // Two request modes are tried in order, and the first that returns text containing '<'
            // is used. When both fail, loadError holds the last failure for the warning line.
            String[] modes = new String[] {"OriginalXml", "OriginalXml "};
            String xmlText = "";
            String loadError = "";

            for (String mode : modes) {
                try {
                    String respZRep = sendCmd(prroConf, SamplesCmd.getCmdZRepExt(
                        prroConf.cashRegNum,
                        zRepNum,
                        mode
                    ));
                    xmlText = extractZRepXmlFromResponse(respZRep, mode);
                    if (StringUtils.contains(xmlText, "<")) {
                        break;
                    }
                    xmlText = "";
                    loadError = mListener.getContext().getString(R.string.empty_z_report_xml);
                } catch (Exception ex) {
                    loadError = ex.getMessage();
                }
            }

            // A shift whose Z report could not be fetched is listed as a warning and left out of
            // all totals.
            if (StringUtils.isBlank(xmlText)) {
                warningLines.add(
                    mListener.getContext().getString(
                        R.string.unable_to_load_z_report_xml,
                        zRepNum,
                        StringUtils.defaultIfBlank(
                            loadError,
                            mListener.getContext().getString(R.string.unexpected_error)
                        )
                    )
                );
                continue;
            }

            // A report without a ZREP element is likewise reported and left out.
            ParsedZReport parsedZRep = parseZReportXml(xmlText);
            if (!parsedZRep.ok) {
                warningLines.add(
                    mListener.getContext().getString(
                        R.string.unable_to_parse_z_report_xml,
                        zRepNum,
                        StringUtils.defaultIfBlank(
                            parsedZRep.error,
                            mListener.getContext().getString(R.string.unexpected_error)
                        )
                    )
                );
                continue;
            }

            salesCash += parsedZRep.salesCash;
            salesCard += parsedZRep.salesCard;
            salesSum += parsedZRep.salesSum;
            salesOrders += parsedZRep.salesOrders;

            retCash += parsedZRep.retCash;
            retCard += parsedZRep.retCard;
            retSum += parsedZRep.retSum;
            retOrders += parsedZRep.retOrders;

            serviceInput += parsedZRep.serviceInput;
            serviceOutput += parsedZRep.serviceOutput;

            // The date from the Z report XML is preferred; otherwise the shift's OpenDate, or its
            // CloseDate, is reformatted.
            String reportOrderDate = StringUtils.defaultIfBlank(
                parsedZRep.orderDate,
                humanDateTime(shiftObj.optString("OpenDate", shiftObj.optString("CloseDate")))
            );
            // One line per Z report: number, date, and sales plus returns, separated by tabs.
            reportLines.add(zRepNum + " \t " + reportOrderDate + " \t " + formatMoney(parsedZRep.salesSum + parsedZRep.retSum));

            // Tax rows are merged by letter, rate and name. The TreeMap ignores case, so keys that
            // differ only in case merge, and the summary comes out sorted by key.
            for (Bundle taxBundle : parsedZRep.taxRows) {
                String key = StringUtils.defaultString(taxBundle.getString("letter")) + "|"
                    + StringUtils.defaultString(taxBundle.getString("percent")) + "|"
                    + StringUtils.defaultString(taxBundle.getString("name"));
                TaxTotalsAggregate aggregate = taxesByRate.get(key);
                if (aggregate == null) {
                    aggregate = new TaxTotalsAggregate();
                    aggregate.name = StringUtils.defaultString(taxBundle.getString("name"));
                    aggregate.letter = StringUtils.defaultString(taxBundle.getString("letter"));
                    aggregate.percent = StringUtils.defaultString(taxBundle.getString("percent"));
                    taxesByRate.put(key, aggregate);
                }

                aggregate.turnover += taxBundle.getDouble("turnover");
                aggregate.sum += taxBundle.getDouble("sum");
            }
        }

        String template = loadPrroPeriodicalTemplate(connection);

        String result = template;
        // String.replace replaces every occurrence. No placeholder name occurs inside another
        // ("%cardsum%" is not a substring of "%ret_cardsum%"), so the order of these calls does
        // not matter.
        result = result.replace("%cardsum%", formatMoney(salesCard));
        result = result.replace("%cashsum%", formatMoney(salesCash));
        result = result.replace("%allsum%", formatMoney(salesSum));
        result = result.replace("%orders%", String.valueOf(salesOrders));
        result = result.replace("%ret_cardsum%", formatMoney(retCard));
        result = result.replace("%ret_cashsum%", formatMoney(retCash));
        result = result.replace("%ret_allsum%", formatMoney(retSum));
        result = result.replace("%ret_orders%", String.valueOf(retOrders));
        // The combined totals add returns to sales as they are; their sign is whatever the Z
        // report XML held.
        result = result.replace("%all_sum%", formatMoney(salesSum + retSum));
        result = result.replace("%all_cardsum%", formatMoney(salesCard + retCard));
        result = result.replace("%all_cashsum%", formatMoney(salesCash + retCash));
        result = result.replace("%cash_in%", formatMoney(serviceInput));
        result = result.replace("%cash_out%", formatMoney(serviceOutput));
        result = result.replace("%DATE%", new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date()));
        result = result.replace("%TIME%", new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()));
        result = result.replace("%prro_num%", StringUtils.defaultString(prroConf.cashRegNum));
        // The period bounds are printed as whole days, with the end at 23:59:59, matching the
        // request boundaries.
        result = result.replace("%sdate%", new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(parsedFrom) + "  00:00:00");
        result = result.replace("%edate%", new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(parsedTo) + "  23:59:59");
        result = result.replace(
            "%ZREPORTS%",
            reportLines.isEmpty()
                ? mListener.getContext().getString(R.string.no_z_reports_in_period)
                : StringUtils.join(reportLines, "\r\n")
        );

        String aggregatedTaxes = mListener.getContext().getString(R.string.periodical_tax_summary_header)
            + "\r\n"
            + buildPeriodicalTaxSummary(taxesByRate);

        // The tax summary goes right before the returns separator of the template; a template
        // without that exact line gets it appended at the end.
        int splitPosition = result.indexOf("-------------Повернення-------------");
        if (splitPosition >= 0) {
            result = result.substring(0, splitPosition) + aggregatedTaxes + result.substring(splitPosition);
        } else {
            result += "\r\n" + aggregatedTaxes;
        }

        if (!warningLines.isEmpty()) {
            result += "\r\n"
                + mListener.getContext().getString(R.string.periodical_report_warnings_header)
                + "\r\n"
                + StringUtils.join(warningLines, "\r\n")
                + "\r\n";
        }

        Bundle payload = buildReportPreviewPayload(
            connection,
            user,
            mListener.getContext().getString(R.string.periodical_report),
            buildReportHeaderMeta(
                prroConf.cashRegNum,
                new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(parsedFrom)
                    + " - "
                    + new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(parsedTo)
            ),
            mListener.getContext().getString(R.string.report_preview_title),
            result,
            mListener.getContext().getString(R.string.periodical_report),
            result
        );

        // Replaces the preview built in buildReportPreviewPayload with one formatted at 48
        // characters per line, and sets wideDialog for the preview screen.
        payload.putCharSequence(
            "previewText",
            PrintHelper.buildFormattedTextPreview(connection, user, result, 48)
        );
        payload.putBoolean("wideDialog", true);
        return payload;
    }

    /**
     * The periodical report template is the Cheks_templ text with code prro_periodical, like the
     * other prro_ templates. Without one, or with blank text, DEFAULT_PRRO_PERIODICAL_TEMPLATE is
     * used.
     */
    private String loadPrroPeriodicalTemplate(Connection connection) throws Exception {
        String template = PrintHelper.getTemplate(PrintHelper.getAvailableTemplates(connection), "prro_periodical");
        return StringUtils.isBlank(template) ? DEFAULT_PRRO_PERIODICAL_TEMPLATE : template;
    }

    // One line per aggregated rate, e.g. "N (A, 20.00%): Оборот 1000.00 грн, Сума податку 166.67
    // грн". A blank name, letter or rate prints as "Ставка", "-" or "0.00". An empty map gives the
    // no_tax_data_found line.
    private String buildPeriodicalTaxSummary(TreeMap<String, TaxTotalsAggregate> taxesByRate) {
        if (taxesByRate.isEmpty()) {
            return mListener.getContext().getString(R.string.no_tax_data_found) + "\r\n";
        }

        StringBuilder taxLine = new StringBuilder();
        for (Map.Entry<String, TaxTotalsAggregate> entry : taxesByRate.entrySet()) {
            TaxTotalsAggregate aggregate = entry.getValue();
            taxLine.append(String.format(
                Locale.US,
                "%s (%s, %s%%): Оборот %s грн, Сума податку %s грн\r\n",
                StringUtils.defaultIfBlank(aggregate.name, "Ставка"),
                StringUtils.defaultIfBlank(aggregate.letter, "-"),
                StringUtils.defaultIfBlank(aggregate.percent, "0.00"),
                formatMoney(aggregate.turnover),
                formatMoney(aggregate.sum)
            ));
        }
        return taxLine.toString();
    }

    // Parses strict yyyy-MM-dd in Kyiv time. Blank or malformed text gives null; leniency is off,
    // so a month of 13 is rejected instead of rolling over.
    private Date parsePeriodDate(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }

        try {
            SimpleDateFormat format = createKyivDateFormat();
            format.setLenient(false);
            return format.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    // Formats a day boundary as yyyy-MM-ddTHH:mm:ss followed by the Kyiv offset in force at that
    // moment, e.g. T23:59:59+03:00 in summer and +02:00 in winter.
    private String buildPeriodBoundary(Date date, boolean endOfDay) {
        Calendar calendar = Calendar.getInstance(getKyivTimeZone(), Locale.US);
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, endOfDay ? 23 : 0);
        calendar.set(Calendar.MINUTE, endOfDay ? 59 : 0);
        calendar.set(Calendar.SECOND, endOfDay ? 59 : 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return createKyivDateFormat().format(calendar.getTime())
                + "T"
                + String.format(Locale.US, "%02d:%02d:%02d",
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND))
                + formatTimezoneOffset(calendar.getTimeZone().getOffset(calendar.getTimeInMillis()));
    }

    private SimpleDateFormat createKyivDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(getKyivTimeZone());
        return format;
    }

    private TimeZone getKyivTimeZone() {
        return TimeZone.getTimeZone("Europe/Kiev");
    }

    // Turns milliseconds into ±HH:MM: 7200000 gives "+02:00", −5400000 gives "-01:30" and 0 gives
    // "+00:00".
    private String formatTimezoneOffset(int offsetMillis) {
        int totalMinutes = Math.abs(offsetMillis) / 60000;
        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;
        return String.format(Locale.US, "%s%02d:%02d",
                offsetMillis >= 0 ? "+" : "-",
                hours,
                minutes);
    }

    // Flattens a JSON tree into numbered meta rows: object members join with dots, array elements
    // get 1-based [n] suffixes, empty objects and arrays show {} and [], and nulls an empty value.
    // Example: {"Totals":{"Real":{"Sum":10}},"A":[1,2]} gives Totals.Real.Sum = 10, A[1] = 1 and
    // A[2] = 2. The one-element int array lets the recursion share one row counter.
    private ArrayList<Bundle> flattenJsonRows(Object value) throws JSONException {
        ArrayList<Bundle> rows = new ArrayList<>();
        int[] rowNum = {1};
        flattenJsonValue(value, "", rows, rowNum);
        return rows;
    }

    // A null or an empty container at the root, where the path is blank, adds no row.
    private void flattenJsonValue(Object value, String path, ArrayList<Bundle> rows, int[] rowNum) throws JSONException {
        if (value == null || value == JSONObject.NULL) {
            if (StringUtils.isNotBlank(path)) {
                addTableRow(rows, path, "", null, rowNum);
            }
            return;
        }

        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            JSONArray names = object.names();

            if (names == null || names.length() == 0) {
                if (StringUtils.isNotBlank(path)) {
                    addTableRow(rows, path, "{}", null, rowNum);
                }
                return;
            }

            for (int i = 0; i < names.length(); i++) {
                String key = names.optString(i);
                String nextPath = StringUtils.isBlank(path) ? key : path + "." + key;
                flattenJsonValue(object.opt(key), nextPath, rows, rowNum);
            }
            return;
        }

        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;

            if (array.length() == 0) {
                if (StringUtils.isNotBlank(path)) {
                    addTableRow(rows, path, "[]", null, rowNum);
                }
                return;
            }

            for (int i = 0; i < array.length(); i++) {
                flattenJsonValue(array.opt(i), path + "[" + (i + 1) + "]", rows, rowNum);
            }
            return;
        }

        addTableRow(rows, path, String.valueOf(value), null, rowNum);
    }

    // Starts with meta rows for the shift fiscal number, the document count and the server time
    // when present, then adds one document row per document. A missing or empty Documents array
    // ends instead with a single no_documents_found row.
    private ArrayList<Bundle> buildShiftDocumentsRows(JSONObject response, String shiftFiscalNum) {
        ArrayList<Bundle> rows = new ArrayList<>();
        int[] rowNum = {1};

        addTableRow(rows,
                mListener.getContext().getString(R.string.open_shift_fiscal_num),
                StringUtils.defaultIfBlank(shiftFiscalNum, "—"),
                null,
                rowNum);

        JSONArray documents = response.optJSONArray("Documents");
        addTableRow(rows,
                mListener.getContext().getString(R.string.documents_count),
                String.valueOf(documents != null ? documents.length() : 0),
                null,
                rowNum);

        String timestamp = humanDateTime(response.optString("Timestamp"));
        if (StringUtils.isNotBlank(timestamp)) {
            addTableRow(rows,
                    mListener.getContext().getString(R.string.server_response_time),
                    timestamp,
                    null,
                    rowNum);
        }

        if (documents == null || documents.length() == 0) {
            addTableRow(rows,
                    mListener.getContext().getString(R.string.shift_documents),
                    mListener.getContext().getString(R.string.no_documents_found),
                    null,
                    rowNum);
            return rows;
        }

        for (int i = 0; i < documents.length(); i++) {
            JSONObject doc = documents.optJSONObject(i);
            if (doc == null) {
                continue;
            }

            String numFiscal = StringUtils.trimToEmpty(doc.optString("NumFiscal"));
            String numLocal = StringUtils.trimToEmpty(doc.optString("NumLocal"));
            String docDateTime = humanDateTime(doc.optString("DocDateTime"));
            String docClass = StringUtils.trimToEmpty(doc.optString("DocClass"));
            // The check-specific type fields win over the general ones when present.
            String docType = StringUtils.trimToEmpty(doc.optString("CheckDocType", doc.optString("DocType")));
            String docSubType = StringUtils.trimToEmpty(doc.optString("CheckDocSubType", doc.optString("DocSubType")));
            String docClassLabel = docClassLabel(docClass);
            String docTypeLabel = docTypeLabel(docType);
            String docSubTypeLabel = docSubTypeLabel(docSubType);
            boolean revoked = doc.optBoolean("Revoked");
            boolean storned = doc.optBoolean("Storned");

            ArrayList<String> statusParts = new ArrayList<>();
            if (revoked) {
                statusParts.add(mListener.getContext().getString(R.string.document_status_revoked));
            }
            if (storned) {
                statusParts.add(mListener.getContext().getString(R.string.document_status_storned));
            }
            // A document neither revoked nor storned is labelled active, and that label is left
            // out of the row text.
            if (statusParts.isEmpty()) {
                statusParts.add(mListener.getContext().getString(R.string.document_status_active));
            }

            String mainText = StringUtils.defaultIfBlank(docDateTime, "—") + "\n"
                    + buildDocumentKindLabel(docClass, docType, docSubType, docClassLabel, docTypeLabel, docSubTypeLabel);
            String statusLine = StringUtils.join(statusParts, ", ");

            if (!StringUtils.equals(statusLine, mListener.getContext().getString(R.string.document_status_active))) {
                mainText += "\n" + statusLine;
            }

            // The local number, or the 1-based position when it is missing, is the row's key
            // column; the fiscal number goes into its own column, and the highlight selects the
            // row style.
            addShiftDocumentRow(rows,
                    StringUtils.defaultIfBlank(numLocal, String.valueOf(i + 1)),
                    mainText,
                    StringUtils.defaultIfBlank(numFiscal, "—"),
                    resolveShiftDocumentHighlight(docClass, docType, docSubType, revoked, storned),
                    rowNum);
        }

        return rows;
    }

    // Meta row numbered from the shared counter; null texts become empty strings.
    private void addTableRow(ArrayList<Bundle> rows, String title, String value, String details, int[] rowNum) {
        Bundle row = new Bundle();
        row.putInt("n", rowNum[0]++);
        row.putString("title", StringUtils.defaultString(title));
        row.putString("value", StringUtils.defaultString(value));
        row.putString("comment", StringUtils.defaultString(details));
        row.putString("rowType", "meta");
        rows.add(row);
    }

    // Document row numbered from the same counter; a blank highlight becomes "default".
    private void addShiftDocumentRow(ArrayList<Bundle> rows,
                                     String numLocal,
                                     String mainText,
                                     String fiscalNum,
                                     String highlight,
                                     int[] rowNum) {
        Bundle row = new Bundle();
        row.putInt("n", rowNum[0]++);
        row.putString("rowType", "doc");
        row.putString("docNumLocal", StringUtils.defaultString(numLocal));
        row.putString("docMainText", StringUtils.defaultString(mainText));
        row.putString("docFiscalNum", StringUtils.defaultString(fiscalNum));
        row.putString("docHighlight", StringUtils.defaultIfBlank(highlight, "default"));
        rows.add(row);
    }

    // Picks the kind line: returns show their subtype, falling back to the type; service documents
    // show their type, falling back to the class. Others show the type plus subtype, unless the
    // subtype is blank, "—" or the goods label. Without a type label, the class label is used.
    private String buildDocumentKindLabel(String docClass,
                                          String docType,
                                          String docSubType,
                                          String docClassLabel,
                                          String docTypeLabel,
                                          String docSubTypeLabel) {
        if (isReturnDocument(docType, docSubType)) {
            return StringUtils.defaultIfBlank(docSubTypeLabel, docTypeLabel);
        }

        if (isServiceDocument(docClass, docType)) {
            return StringUtils.defaultIfBlank(docTypeLabel, docClassLabel);
        }

        if (StringUtils.isNotBlank(docTypeLabel) && !StringUtils.equals(docTypeLabel, "—")) {
            if (StringUtils.isNotBlank(docSubTypeLabel)
                    && !StringUtils.equals(docSubTypeLabel, "—")
                    && !StringUtils.equals(docSubTypeLabel, mListener.getContext().getString(R.string.doc_subtype_goods))) {
                return docTypeLabel + " / " + docSubTypeLabel;
            }
            return docTypeLabel;
        }

        return StringUtils.defaultIfBlank(docClassLabel, "—");
    }

    // Return, revoked and storned documents share the "return" highlight, which is checked before
    // "service".
    private String resolveShiftDocumentHighlight(String docClass,
                                                 String docType,
                                                 String docSubType,
                                                 boolean revoked,
                                                 boolean storned) {
        if (isReturnDocument(docType, docSubType) || revoked || storned) {
            return "return";
        }

        if (isServiceDocument(docClass, docType)) {
            return "service";
        }

        return "default";
    }

    // A document is a return when its subtype is CheckReturn or its type is Storno, ignoring case
    // and surrounding spaces.
    private boolean isReturnDocument(String docType, String docSubType) {
        return StringUtils.equalsAnyIgnoreCase(StringUtils.trimToEmpty(docSubType), "CheckReturn")
                || StringUtils.equalsAnyIgnoreCase(StringUtils.trimToEmpty(docType), "Storno");
    }

    // Service documents are Z reports by class, or have type 100 or 101 (the codes docTypeLabel
    // maps to shift opening and closing), a Z report, X report or service input or output type.
    private boolean isServiceDocument(String docClass, String docType) {
        String safeClass = StringUtils.trimToEmpty(docClass);
        String safeType = StringUtils.trimToEmpty(docType);
        return StringUtils.equalsAnyIgnoreCase(safeClass, "ZRep", "ZReport", "ZREPORT")
                || StringUtils.equalsAnyIgnoreCase(safeType,
                "100", "101",
                "Z", "ZREP", "ZREPORT", "ZReport",
                "OpenShift", "CloseShift",
                "XReport",
                "ServiceIn", "ServiceOut");
    }

    // Known class values get localized labels; anything else is shown as given, and a blank as
    // "—".
    private String docClassLabel(String docClass) {
        String safeValue = StringUtils.trimToEmpty(docClass);
        if (StringUtils.equalsAnyIgnoreCase(safeValue, "Check")) {
            return mListener.getContext().getString(R.string.doc_class_check);
        }
        if (StringUtils.equalsAnyIgnoreCase(safeValue, "ZRep", "ZREPORT", "ZReport")) {
            return mListener.getContext().getString(R.string.doc_class_z_report);
        }
        return StringUtils.defaultIfBlank(safeValue, "—");
    }

    // Numeric and named forms of the same type share one label; unknown types are shown as given,
    // and a blank as "—".
    private String docTypeLabel(String docType) {
        String safeValue = StringUtils.trimToEmpty(docType);
        if (StringUtils.equalsAnyIgnoreCase(safeValue, "100", "OpenShift")) {
            return mListener.getContext().getString(R.string.doc_type_open_shift);
        }
        if (StringUtils.equalsAnyIgnoreCase(safeValue, "101", "CloseShift")) {
            return mListener.getContext().getString(R.string.doc_type_close_shift);
        }
        if (StringUtils.equalsAnyIgnoreCase(safeValue, "Z", "ZREP", "ZREPORT", "ZReport")) {
            return mListener.getContext().getString(R.string.z_report);
        }
        if (StringUtils.equalsAnyIgnoreCase(safeValue, "SaleGoods")) {
            return mListener.getContext().getString(R.string.doc_type_sale);
        }
        if (StringUtils.equalsAnyIgnoreCase(safeValue, "Storno")) {
            return mListener.getContext().getString(R.string.doc_type_storno);
        }
        if (StringUtils.equalsAnyIgnoreCase(safeValue, "XReport")) {
            return mListener.getContext().getString(R.string.x_report);
        }
        if (StringUtils.equalsAnyIgnoreCase(safeValue, "ServiceIn")) {
            return mListener.getContext().getString(R.string.service_input);
        }
        if (StringUtils.equalsAnyIgnoreCase(safeValue, "ServiceOut")) {
            return mListener.getContext().getString(R.string.service_output);
        }
        return StringUtils.defaultIfBlank(safeValue, "—");
    }

    // Only the goods and return subtypes are localized; other values are shown as given, and a
    // blank as "—".
    private String docSubTypeLabel(String docSubType) {
        String safeValue = StringUtils.trimToEmpty(docSubType);
        if (StringUtils.equalsAnyIgnoreCase(safeValue, "CheckGoods")) {
            return mListener.getContext().getString(R.string.doc_subtype_goods);
        }
        if (StringUtils.equalsAnyIgnoreCase(safeValue, "CheckReturn")) {
            return mListener.getContext().getString(R.string.doc_subtype_return);
        }
        return StringUtils.defaultIfBlank(safeValue, "—");
    }

    // Reformats yyyy-MM-ddTHH:mm:ss… into dd.MM.yyyy HH:mm:ss, dropping fractions and offset. Text
    // shorter than 19 characters, or without T at index 10, is returned trimmed but otherwise
    // unchanged.
    private String humanDateTime(String rawValue) {
        String value = StringUtils.trimToEmpty(rawValue);
        if (value.length() < 19 || value.charAt(10) != 'T') {
            return value;
        }

        // yyyy-MM-ddTHH:mm:ss
        String date = value.substring(0, 10);
        String time = value.substring(11, 19);
        String yyyy = date.substring(0, 4);
        String mm = date.substring(5, 7);
        String dd = date.substring(8, 10);
        return dd + "." + mm + "." + yyyy + " " + time;
    }

    // A number counts as missing when it has no digits or only zeros: "000" and "abc" are empty,
    // "Z-12" is not.
    private boolean isEmptyZRepNum(String value) {
        String normalized = StringUtils.trimToEmpty(value);
        if (normalized.isEmpty()) {
            return true;
        }

        String digits = normalized.replaceAll("\\D+", "");
        return StringUtils.isBlank(digits) || digits.matches("^0+$");
    }

    // Tries four known key names first, then any key whose lower-case name contains "zrep"
    // ("zreport" contains it too) together with "fiscal" or "num", e.g. LastZRepNumber. The first
    // non-blank value wins; the fallback scan follows the order of JSONObject.names().
    private String findZRepNum(JSONObject root) {
        String[] knownKeys = {
                "ZRepFiscalNum",
                "ZReportFiscalNum",
                "ZRepNumFiscal",
                "ZRepNum",
        };

        for (String key : knownKeys) {
            String value = StringUtils.trimToEmpty(root.optString(key));
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }

        JSONArray names = root.names();
        if (names == null) {
            return "";
        }

        for (int i = 0; i < names.length(); i++) {
            String key = StringUtils.trimToEmpty(names.optString(i));
            String keyLower = key.toLowerCase(Locale.US);
            if ((keyLower.contains("zrep") || keyLower.contains("zreport"))
                    && (keyLower.contains("fiscal") || keyLower.contains("num"))) {
                String value = StringUtils.trimToEmpty(root.optString(key));
                if (StringUtils.isNotBlank(value)) {
                    return value;
                }
            }
        }

        return "";
    }

    // The reply's Data or data field is Base64 and decoded according to prroVersion. If that
    // yields no markup, a plain Xml or xml field is tried. Returns "" when neither contains '<'.
    private String extractZRepXmlFromResponse(String responseBodyJson, String prroVersion) throws JSONException {
        JSONObject response = new JSONObject(responseBodyJson);

        String encoded = StringUtils.trimToEmpty(response.optString("Data", response.optString("data")));
        if (StringUtils.isNotBlank(encoded)) {
            String decoded = decodePrroDocumentPayload(encoded, prroVersion);
            if (StringUtils.contains(decoded, "<")) {
                return decoded;
            }
        }

        String xml = StringUtils.trimToEmpty(response.optString("Xml", response.optString("xml")));
        if (StringUtils.contains(xml, "<")) {
            return xml;
        }

        return "";
    }

    // Visualization payloads are read as UTF-8 and all others as windows-1251. Base64.decode
    // throws IllegalArgumentException on malformed input, which the caller's loop records as a
    // load error.
    private String decodePrroDocumentPayload(String base64Payload, String prroVersion) {
        if (StringUtils.isBlank(base64Payload)) {
            return "";
        }

        byte[] rawXml = Base64.decode(base64Payload, Base64.DEFAULT);

        if (StringUtils.equalsIgnoreCase(StringUtils.trimToEmpty(prroVersion), "Visualization")) {
            return new String(rawXml, Charset.forName("UTF-8"));
        }

        return new String(rawXml, Charset.forName(charSetName));
    }

    // Reads Z report figures with regular expressions rather than a full XML parser. Text without
    // <ZREP fails with invalid_z_report_xml. Sales come from the ZREPREALIZ section, or from the
    // whole text when that section is missing; returns come only from ZREPRETURN; service sums and
    // the date are searched in the whole text.
    private ParsedZReport parseZReportXml(String xml) {
        ParsedZReport parsed = new ParsedZReport();

        String trimmedXml = StringUtils.trimToEmpty(xml);
        if (StringUtils.isBlank(trimmedXml) || !StringUtils.containsIgnoreCase(trimmedXml, "<ZREP")) {
            parsed.ok = false;
            parsed.error = mListener.getContext().getString(R.string.invalid_z_report_xml);
            return parsed;
        }

        parsed.ok = true;

        String zRealizSection = extractSection(trimmedXml, "ZREPREALIZ");
        String zReturnSection = extractSection(trimmedXml, "ZREPRETURN");
        String zRealizForTag = StringUtils.isNotBlank(zRealizSection) ? zRealizSection : trimmedXml;

        // The first SUM and ORDERSCNT in the section are taken, and order counts are rounded to
        // int, e.g. "12.0" gives 12.
        parsed.salesSum = parseDoubleSafe(extractTagValue(zRealizForTag, "SUM", 0));
        parsed.salesOrders = (int) Math.round(parseDoubleSafe(extractTagValue(zRealizForTag, "ORDERSCNT", 0)));
        parsed.retSum = parseDoubleSafe(extractTagValue(zReturnSection, "SUM", 0));
        parsed.retOrders = (int) Math.round(parseDoubleSafe(extractTagValue(zReturnSection, "ORDERSCNT", 0)));
        parsed.serviceInput = parseDoubleSafe(extractTagValue(trimmedXml, "SERVICEINPUT", 0));
        parsed.serviceOutput = parseDoubleSafe(extractTagValue(trimmedXml, "SERVICEOUTPUT", 0));

        ArrayList<Double> salesPay = accumulatePayByCode(zRealizSection);
        ArrayList<Double> retPay = accumulatePayByCode(zReturnSection);
        // The split by form code is used when at least one PAYFORMCD row had a non-zero sum;
        // otherwise the first SUM after a cash or card name marker is taken.
        if (salesPay.size() == 3 && salesPay.get(2) > 0) {
            parsed.salesCash = salesPay.get(0);
            parsed.salesCard = salesPay.get(1);
        } else {
            parsed.salesCash = findPayFormSum(zRealizSection, "Готівка", "ГОТІВКА");
            parsed.salesCard = findPayFormSum(zRealizSection, "Банківська", "БЕЗГОТІВКОВА", "КАРТКА");
        }

        if (retPay.size() == 3 && retPay.get(2) > 0) {
            parsed.retCash = retPay.get(0);
            parsed.retCard = retPay.get(1);
        } else {
            parsed.retCash = findPayFormSum(zReturnSection, "Готівка", "ГОТІВКА");
            parsed.retCard = findPayFormSum(zReturnSection, "Банківська", "БЕЗГОТІВКОВА", "КАРТКА");
        }

        String orderDateRaw = StringUtils.trimToEmpty(extractTagValue(trimmedXml, "ORDERDATE", 0));
        // An 8-digit ddMMyyyy date becomes dd.MM.yyyy; any other text is kept as is.
        if (orderDateRaw.matches("^\\d{8}$")) {
            parsed.orderDate = orderDateRaw.substring(0, 2) + "." + orderDateRaw.substring(2, 4) + "." + orderDateRaw.substring(4, 8);
        } else {
            parsed.orderDate = orderDateRaw;
        }

        // Every ROW inside any TAXES block becomes a tax entry, except rows with no name, letter
        // or rate and zero turnover and tax.
        for (String taxesBlock : extractBlocks(trimmedXml, "TAXES")) {
            for (String row : extractBlocks(taxesBlock, "ROW")) {
                String name = StringUtils.trimToEmpty(extractTagValue(row, "NAME", 0));
                String letter = StringUtils.trimToEmpty(extractTagValue(row, "LETTER", 0));
                String percent = StringUtils.trimToEmpty(extractTagValue(row, "PRC", 0));
                double turnover = parseDoubleSafe(extractTagValue(row, "TURNOVER", 0));
                double tax = parseDoubleSafe(extractTagValue(row, "SUM", 0));

                if (StringUtils.isBlank(name) && StringUtils.isBlank(letter) && StringUtils.isBlank(percent) && turnover == 0 && tax == 0) {
                    continue;
                }

                Bundle taxRow = new Bundle();
                taxRow.putString("name", name);
                taxRow.putString("letter", letter);
                taxRow.putString("percent", percent);
                taxRow.putDouble("turnover", turnover);
                taxRow.putDouble("sum", tax);
                parsed.taxRows.add(taxRow);
            }
        }

        return parsed;
    }

    // Returns [cash, card, counted rows]. Code 0 adds to cash and 1 to card; other codes count as
    // rows but add to neither; rows with a blank code or a zero sum are ignored. A blank section
    // gives [0, 0, 0]. Example: rows (0, 30.00), (1, 20.00) and (2, 5.00) give [30.00, 20.00, 3].
    private ArrayList<Double> accumulatePayByCode(String section) {
        ArrayList<Double> result = new ArrayList<>();
        if (StringUtils.isBlank(section)) {
            result.add(0d);
            result.add(0d);
            result.add(0d);
            return result;
        }

        double cash = 0;
        double card = 0;
        int rowsCount = 0;
        for (String row : extractBlocks(section, "ROW")) {
            String code = StringUtils.trimToEmpty(extractTagValue(row, "PAYFORMCD", 0));
            double sum = parseDoubleSafe(extractTagValue(row, "SUM", 0));
            if (StringUtils.isBlank(code) || sum == 0) {
                continue;
            }

            rowsCount++;
            if ("0".equals(code)) {
                cash += sum;
            } else if ("1".equals(code)) {
                card += sum;
            }
        }

        result.add(cash);
        result.add(card);
        result.add((double) rowsCount);
        return result;
    }

    // Finds a marker in the section, ignoring case, and returns the first SUM value at or after
    // it; 0 when no marker occurs. Markers are tried in the order given, so an earlier marker wins
    // even if it appears later in the text.
    private double findPayFormSum(String section, String... markers) {
        if (StringUtils.isBlank(section)) {
            return 0;
        }

        for (String marker : markers) {
            int index = StringUtils.indexOfIgnoreCase(section, marker);
            if (index >= 0) {
                return parseDoubleSafe(extractTagValue(section, "SUM", index));
            }
        }

        return 0;
    }

    // Returns the inner text of every <tag …>…</tag>, ignoring case and spanning lines. The lazy
    // match ends each block at the first closing tag of the same name.
    private ArrayList<String> extractBlocks(String xml, String tagName) {
        ArrayList<String> blocks = new ArrayList<>();
        if (StringUtils.isBlank(xml) || StringUtils.isBlank(tagName)) {
            return blocks;
        }

        // The \b after the name keeps ROW from matching <ROWNUM …>, while <ROW ROWNUM="1"> still
        // matches.
        Pattern pattern = Pattern.compile("(?is)<" + tagName + "\\b[^>]*>(.*?)</" + tagName + ">");
        Matcher matcher = pattern.matcher(xml);
        while (matcher.find()) {
            blocks.add(matcher.group(1));
        }
        return blocks;
    }

    // Only the first block counts; "" when the tag is absent.
    private String extractSection(String xml, String tagName) {
        ArrayList<String> blocks = extractBlocks(xml, tagName);
        return blocks.isEmpty() ? "" : blocks.get(0);
    }

    // Looks for the first element from startPos on, or in the whole text when startPos is 0 or out
    // of range, and returns its trimmed content, or "" when there is none.
    private String extractTagValue(String xmlPart, String tagName, int startPos) {

        if (StringUtils.isBlank(xmlPart) || StringUtils.isBlank(tagName)) {
            return "";
        }

        String valueXML = xmlPart;

        if (startPos > 0 && startPos < valueXML.length()) {
            valueXML = valueXML.substring(startPos);
        }

        Matcher matcher = Pattern.compile("(?is)<" + tagName + "\\b[^>]*>(.*?)</" + tagName + ">").matcher(valueXML);
        if (matcher.find()) {
            return StringUtils.trimToEmpty(matcher.group(1));
        }

        return "";
    }

    // Removes spaces and turns a decimal comma into a dot before parsing; blank or non-numeric
    // text gives 0. Example: "1 234,50" gives 1234.5.
    private double parseDoubleSafe(String value) {

        if (StringUtils.isBlank(value)) {
            return 0.00;
        }

        return NumberUtils.toDouble(value.replace(" ", "").replace(",", "."), 0.00);
    }

    // Turns user input into a list of receipts to reprint. A fiscal number match wins and yields
    // one receipt; otherwise all-digit input is taken as a check number and each distinct fiscal
    // receipt of that check is listed. The errors tell a check without fiscal receipts apart from
    // an unknown number.
    private ArrayList<Bundle> prepareReprintReceipts(Connection connDB, String billNum) throws Exception {

        String normalizedBillNum = StringUtils.trimToEmpty(billNum);

        if (StringUtils.isEmpty(normalizedBillNum)) {
            throw new MyCustomException(mListener.getContext().getString(R.string.incorrect_bill_number));
        }

        ArrayList<Bundle> reprintReceipts = new ArrayList<>();
        Bundle matchedFiscal = fetchReprintFiscalMatch(connDB, normalizedBillNum);

        if (matchedFiscal != null) {
            reprintReceipts.add(matchedFiscal);
            return reprintReceipts;
        }

        if (!isDigitsOnly(normalizedBillNum)) {
            throw new MyCustomException(mListener.getContext().getString(R.string.bill_S_not_found, normalizedBillNum));
        }

        long checkId = NumberUtils.toLong(normalizedBillNum, 0);
        ArrayList<Bundle> linkedFiscals = fetchReprintCheckReceipts(connDB, checkId);

        if (!linkedFiscals.isEmpty()) {
            return linkedFiscals;
        }

        if (reprintCheckExists(connDB, checkId)) {
            throw new MyCustomException(mListener.getContext().getString(R.string.reprint_fiscal_receipts_not_found, normalizedBillNum));
        }

        throw new MyCustomException(mListener.getContext().getString(R.string.bill_S_not_found, normalizedBillNum));
    }

    // Newest Fiscal row with this fiscal number; an empty fiscal number never matches.
    private Bundle fetchReprintFiscalMatch(Connection connDB, String billNum) throws SQLException {

        try (PreparedStatement psFiscal = connDB.prepareStatement("SELECT `Nc`,`OrderTaxNum`,`OrderDateTime`,`Nprro` FROM `Fiscal` WHERE `OrderTaxNum`=? AND `OrderTaxNum`<>'' ORDER BY `OrderDateTime` DESC LIMIT 1")) {
            psFiscal.setString(1, billNum);

            try (ResultSet rsFiscal = psFiscal.executeQuery()) {
                if (rsFiscal.next()) {
                    String orderTaxNum = StringUtils.trimToEmpty(rsFiscal.getString("OrderTaxNum"));

                    if (StringUtils.isNotEmpty(orderTaxNum)) {
                        return createReprintReceipt(rsFiscal.getLong("Nc"), orderTaxNum, rsFiscal.getInt("Nprro"), rsFiscal.getString("OrderDateTime"));
                    }
                }
            }
        }

        return null;
    }

    // Item rows are reduced to one receipt per slot and fiscal number, since the sending paths
    // stamp the same fiscal number on every row of a receipt. A check number of 0 or below gives
    // an empty list.
    private ArrayList<Bundle> fetchReprintCheckReceipts(Connection connDB, long checkId) throws SQLException {

        ArrayList<Bundle> reprintReceipts = new ArrayList<>();

        if (checkId <= 0) {
            return reprintReceipts;
        }

        HashMap<String, Boolean> processedTaxNums = new HashMap<>();

        try (PreparedStatement psFiscal = connDB.prepareStatement("SELECT `Nc`,`OrderTaxNum`,`OrderDateTime`,`Nprro` FROM `Fiscal` WHERE `Nc`=? AND `OrderTaxNum`<>'' ORDER BY `OrderDateTime` DESC")) {
            psFiscal.setLong(1, checkId);

            try (ResultSet rsFiscal = psFiscal.executeQuery()) {
                while (rsFiscal.next()) {
                    String orderTaxNum = StringUtils.trimToEmpty(rsFiscal.getString("OrderTaxNum"));

                    if (StringUtils.isEmpty(orderTaxNum)) {
                        continue;
                    }

                    int prroDbNum = normalizeReprintPrroDbNum(rsFiscal.getInt("Nprro"));
                    String cacheKey = prroDbNum + "|" + orderTaxNum;

                    if (processedTaxNums.containsKey(cacheKey)) {
                        continue;
                    }

                    processedTaxNums.put(cacheKey, true);
                    reprintReceipts.add(createReprintReceipt(rsFiscal.getLong("Nc"), orderTaxNum, prroDbNum, rsFiscal.getString("OrderDateTime")));
                }
            }
        }

        // Sort by PRRO number ascending, then newest first
        reprintReceipts.sort((leftBundle, rightBundle) -> {
            int leftProviderId = leftBundle.getInt("prro_db_num", 1);
            int rightProviderId = rightBundle.getInt("prro_db_num", 1);

            if (leftProviderId != rightProviderId) {
                return Integer.compare(leftProviderId, rightProviderId);
            }

            String leftDateTime = StringUtils.defaultString(leftBundle.getString("order_datetime"));
            String rightDateTime = StringUtils.defaultString(rightBundle.getString("order_datetime"));

            return rightDateTime.compareTo(leftDateTime);
        });

        return reprintReceipts;
    }

    // Lets the caller report a check that exists but has no fiscal receipts.
    private boolean reprintCheckExists(Connection connDB, long checkId) throws SQLException {

        if (checkId <= 0) {
            return false;
        }

        try (PreparedStatement psCheck = connDB.prepareStatement("SELECT `Nc` FROM `Cheks` WHERE `Nc`=? LIMIT 1")) {
            psCheck.setLong(1, checkId);

            try (ResultSet rsCheck = psCheck.executeQuery()) {
                return rsCheck.next();
            }
        }
    }

    // prro_db_num is the 1-based Nprro slot, with anything but 2 read as 1, and prro_num the
    // 0-based index into prroConfList, e.g. slot 2 gives index 1.
    private Bundle createReprintReceipt(long checkId, String taxNum, int prroDbNum, String orderDateTime) {

        int normalizedProviderId = normalizeReprintPrroDbNum(prroDbNum);
        Bundle reprintReceipt = new Bundle();

        reprintReceipt.putLong("check_id", checkId);
        reprintReceipt.putString("tax_num", taxNum);
        reprintReceipt.putInt("prro_db_num", normalizedProviderId);
        reprintReceipt.putInt("prro_num", normalizedProviderId - 1);
        reprintReceipt.putString("order_datetime", StringUtils.defaultString(orderDateTime));

        return reprintReceipt;
    }

    // Only ASCII digits pass; a blank string, a sign or a space gives false.
    private boolean isDigitsOnly(String value) {

        if (StringUtils.isBlank(value)) {
            return false;
        }

        for (int i = 0; i < value.length(); i++) {
            char symbol = value.charAt(i);

            if (symbol < '0' || symbol > '9') {
                return false;
            }
        }

        return true;
    }

    // Rebuilds a fiscal check for printing from the Fiscal rows. orderTaxNum may hold a check
    // number or a fiscal number: the check-number query runs first, the fiscal-number one only
    // when that finds nothing. prroNumber is a 0-based index; when null or negative, the slot is
    // read from the rows. Prices are restored before the overall discount, payment forms rebuilt,
    // excise stamps attached and placeholders filled, with passed-in and cached extras merged
    // last.
    private FiscalPrintData loadFiscalPrintData(Connection con, User user, String orderTaxNum, Integer prroNumber, Map<String, String> additionalPrintValues) throws Exception {
        ArrayList<BillItem> items = new ArrayList<>();

        BillHeader header;
        double RA;
        double RB;
        double SumTotal;
        String CashRegNum;
        String cfisnum;
        String qrcode;
        PayType kas;
        Timestamp taxdate;
        String sql;

        int targetPrroIndex = prroNumber != null ? prroNumber : -1;
        if (targetPrroIndex < 0) {
            // Nprro is stored one-based
            try (PreparedStatement ps = con.prepareStatement("SELECT DISTINCT Nprro FROM `Fiscal` WHERE `Nc`=? LIMIT 1")) {
                ps.setString(1, orderTaxNum);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        targetPrroIndex = rs.getInt("Nprro");
                        // Slot 1 becomes index 0; a stored 0 stays at -1, which means no slot
                        // filter.
                        targetPrroIndex = Math.max(targetPrroIndex - 1, -1);
                    }
                }
            }
            if (targetPrroIndex < 0) {
                try (PreparedStatement ps = con.prepareStatement("SELECT DISTINCT Nprro FROM `Fiscal` WHERE `OrderTaxNum`=? LIMIT 1")) {
                    ps.setString(1, orderTaxNum);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            targetPrroIndex = rs.getInt("Nprro");
                            targetPrroIndex = Math.max(targetPrroIndex - 1, -1);
                        }
                    }
                }
            }
        }
        // A negative index leaves the queries unfiltered across slots.
        String prroFilterCondition = targetPrroIndex >= 0 ? " AND " + buildPrroFilterCondition(targetPrroIndex, "") : "";
        // Totals the check's rows for this slot: quantity and sum, the fiscal number, time and
        // register stamped when it was sent, the pay type and return link from Cheks, and the A
        // and B tax sums stored per row.
        sql = "SELECT `Ind`, `Nc`, `Dat`, CAST(SUM(`Quant`) as DECIMAL(10, 3)) As QtyTotal, CAST(SUM(`Price` * `Quant`) as DECIMAL(10, 2)) AS SumTotal, OrderTaxNum, OrderDateTime, CashRegNum, (SELECT Kas FROM `Cheks` WHERE `Nc`=`Fiscal`.`Nc` LIMIT 1) as PayType, (SELECT Nal FROM `Cheks` WHERE `Nc`=`Fiscal`.`Nc` LIMIT 1) as Nal, (SELECT NcReturn FROM `Cheks` WHERE `Nc`=`Fiscal`.`Nc` LIMIT 1) as NcReturn,SUM(SumA) AS Asum,SUM(SumB) AS Bsum FROM `Fiscal` WHERE `Nc`=?" + prroFilterCondition + " GROUP BY Nc";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, orderTaxNum);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    header = BillHeader.create(rs.getLong("Nc"), 0, "", 0, rs.getDouble("QtyTotal"), rs.getDouble("SumTotal"), rs.getDate("Dat"), rs.getLong("NcReturn"));
                    RA = rs.getDouble("Asum");
                    RB = rs.getDouble("Bsum");
                    rs.getDouble("Nal");
                    SumTotal = rs.getDouble("SumTotal");
                    cfisnum = rs.getString("OrderTaxNum");
                    taxdate = rs.getTimestamp("OrderDateTime");
                    CashRegNum = rs.getString("CashRegNum");
                    // The QR link is built from the fiscal number, register number, fiscal date
                    // and the total.
                    qrcode = buildFiscalCheckLink(cfisnum, CashRegNum, taxdate, SumTotal);
                    kas = PayType.fromDatabaseString(rs.getString("PayType"));
                } else {
                    header = null;
                    SumTotal = 0;
                    RA = 0;
                    RB = 0;
                    cfisnum = null;
                    CashRegNum = null;
                    qrcode = null;
                    taxdate = null;
                    kas = null;
                }
            }
        }
        if (header==null) {
            // The second attempt treats the value as a fiscal number; if that also finds nothing,
            // the check is reported as not found.
            sql = "SELECT `Ind`, `Nc`, `Dat`, CAST(SUM(`Quant`) as DECIMAL(10, 3)) As QtyTotal, CAST(SUM(`Price` * `Quant`) as DECIMAL(10, 2)) AS SumTotal, OrderTaxNum, OrderDateTime, CashRegNum, (SELECT Kas FROM `Cheks` WHERE `Nc`=`Fiscal`.`Nc` LIMIT 1) as PayType, (SELECT Nal FROM `Cheks` WHERE `Nc`=`Fiscal`.`Nc` LIMIT 1) as Nal, (SELECT NcReturn FROM `Cheks` WHERE `Nc`=`Fiscal`.`Nc` LIMIT 1) as NcReturn,SUM(SumA) AS Asum,SUM(SumB) AS Bsum FROM `Fiscal` WHERE `OrderTaxNum`=?"
                    + prroFilterCondition + " GROUP BY OrderTaxNum";
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setString(1, orderTaxNum);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        header = BillHeader.create(rs.getLong("Nc"), 0, "", 0, rs.getDouble("QtyTotal"), rs.getDouble("SumTotal"), rs.getDate("Dat"), rs.getLong("NcReturn"));
                        cfisnum = rs.getString("OrderTaxNum");
                        RA = rs.getDouble("Asum");
                        RB = rs.getDouble("Bsum");
                        rs.getDouble("Nal");
                        SumTotal = rs.getDouble("SumTotal");
                        taxdate = rs.getTimestamp("OrderDateTime");
                        CashRegNum = rs.getString("CashRegNum");
                        qrcode = buildFiscalCheckLink(cfisnum, CashRegNum, taxdate, SumTotal);
                        kas = PayType.fromDatabaseString(rs.getString("PayType"));
                    } else {
                        throw new MyCustomException(mListener.getContext().getString(R.string.bill_S_not_found, String.valueOf(orderTaxNum)));
                    }
                }
            }
        }

        CheckDiscountData discountData = loadCheckDiscountData(con, header.number());
        PrroConf prroConf = targetPrroIndex >= 0
                && user.prroConfList() != null
                && user.prroConfList().size() > targetPrroIndex
                ? user.prroConfList().get(targetPrroIndex)
                : null;
        // The list price is restored only for sales on slots with isOverallDiscount and a positive
        // check discount and final sum.
        boolean applyOverallDiscount = header.ncReturn() == 0
                && prroConf != null
                && prroConf.isOverallDiscount
                && discountData.checkDiscount > 0.0001
                && discountData.finalSum > 0.0001;
        double originalItemsSum = 0d;
        double discountedItemsSum = 0d;
        // The check-level discount is prorated to this slot's share of the check. Example: Chds
        // 10.00 with 45.00 on this slot out of a 90.00 check gives 5.00.
        double overallDiscountShare = applyOverallDiscount
                ? DiscountHelper.roundMoney(discountData.checkDiscount * SumTotal / discountData.finalSum)
                : 0d;
        // Payment forms are rebuilt as at sending. kas falls back to CASH when Cheks gave no type,
        // and returns keep bonuses as a payment.
        PaymentFormsData paymentData = buildPaymentFormsData(
                con,
                header.number(),
                kas != null ? kas : PayType.CASH,
                SumTotal,
                discountData.finalSum > 0.0001 ? discountData.finalSum : header.sumTotal(),
                header.ncReturn() > 0,
                additionalPrintValues != null ? toStringHashMap(additionalPrintValues) : new HashMap<String, String>()
        );

        String uktzedCondition = "LEFT JOIN `Codes_to_codes` AS Ukt ON Ukt.Parent=F.Code AND Ukt.Uktzed=1";
        HashMap<String, String> uktzedMaps = new HashMap<>();

        // With user.isEtax() on, each row also reads the Isetax flag of its item from Main_etax.
        if (user.isEtax()) {
            sql = "SELECT F.`Code`, `Nt`, `Ei`, CAST(`Quant` AS DECIMAL(10, 3)) AS Quant1, `Price`, `C2`,`SumA`,`SumB`, CAST(IFNULL(Ukt.Code, '') AS CHAR) AS UKTZED,`Main_etax`.Isetax AS isEtaxCol FROM `Fiscal` AS F "
                    + uktzedCondition + " LEFT JOIN `Main_etax` ON Main_etax.Code=F.Code WHERE `Nc`=" + header.number() + prroFilterCondition;
        } else {
            sql = "SELECT F.`Code`, `Nt`, `Ei`, CAST(`Quant` AS DECIMAL(10, 3)) AS Quant1, `Price`, `C2`,`SumA`,`SumB`, CAST(IFNULL(Ukt.Code, '') AS CHAR) AS UKTZED,0 AS isEtaxCol FROM `Fiscal` AS F "
                    + uktzedCondition + " WHERE `Nc`=" + header.number() + prroFilterCondition;
        }
        try (Statement stmt = con.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                String uktzedCode = normalizeUktzedCode(rs.getString("UKTZED"));
                double price = rs.getDouble("Price");
                double exportedPrice = applyOverallDiscount ? DiscountHelper.restorePriceBeforeOverallDiscount(price, SumTotal, overallDiscountShare) : price;
                double quant = rs.getDouble("Quant1");
                if (applyOverallDiscount) {
                    originalItemsSum += DiscountHelper.roundMoney(exportedPrice * quant);
                    discountedItemsSum += DiscountHelper.roundMoney(price * quant);
                }
                items.add(BillItem.create(
                        0,
                        rs.getString("Code"),
                        rs.getString("Nt"),
                        rs.getInt("Ei"),
                        false,
                        0,
                        false,
                        null,
                        exportedPrice,
                        quant,
                        0,
                        0,
                        rs.getInt("C2"),
                        0,
                        BooleanUtils.toBoolean(rs.getString("isEtaxCol"))
                ));
                // One %uktzed_<code>% placeholder per item code; a code on several rows keeps the
                // value of the last row.
                uktzedMaps.put("%uktzed_" + rs.getString("Code") + "%", uktzedCode);
            }
        }

        // When prices were restored, the printed discount is the list-price sum minus the
        // stored-price sum; otherwise it is 0. The bonus discount is added for display.
        double checkDiscount = applyOverallDiscount
                ? DiscountHelper.clampMoney(DiscountHelper.roundMoney(originalItemsSum) - DiscountHelper.roundMoney(discountedItemsSum))
                : overallDiscountShare;
        double displayedCheckDiscount = DiscountHelper.roundMoney(checkDiscount + paymentData.bonusDiscount);

        if (user.isEtax()) {
            // Excise stamps of this cash desk and check are attached to the first item with the
            // same code.
            sql = "SELECT `Code`, `Etax` FROM `Main_etax_hist` WHERE `Kasm`="+user.kasm()+" AND `Ndoc`="+header.number();
            try (Statement stmt = con.createStatement();
                 ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    String cd = rs.getString("Code");
                    String tag = rs.getString("Etax");
                    for (BillItem item: items) {
                        if (cd.equals(item.code())) {
                            item.tags().add(tag);
                            break;
                        }
                    }
                }
            }
        }

        HashMap<String, String> addValues = new HashMap<>();
        addValues.put("%cfisnum%", cfisnum);
        addValues.put("%CASHREGISTERNUM%", CashRegNum);
        // %date_time% and %taxdate% both hold the time stamped when the check was sent.
        addValues.put("%date_time%", Util.FullDateFormat.format(taxdate));
        addValues.put("%taxdate%", Util.FullDateFormat.format(taxdate));
        addValues.put("%qrcode%", qrcode);
        addValues.put("%asum%", Util.priceToString(RA));
        addValues.put("%bsum%", Util.priceToString(RB));
        addValues.put("%nal%", Util.priceToString(paymentData.cashProvided));
        addValues.put("%change%", Util.priceToString(paymentData.change));
        addValues.put("%round%", "0");
        // %discount% prorates the check's whole discount to this slot and adds the bonus discount;
        // %alsum_wd% is the slot sum plus that prorated discount, without bonus. Example: Discount
        // 10.00 with 45.00 of a 90.00 check and no bonus gives %discount% 5.00 and %alsum_wd%
        // 50.00.
        addValues.put("%discount%", Util.priceToString(DiscountHelper.roundMoney(discountData.totalDiscount * SumTotal / Math.max(discountData.finalSum, 0.0001) + paymentData.bonusDiscount)));
        addValues.put("%check_discount%", Util.priceToString(displayedCheckDiscount));
        // %alsum% is the amount paid after the bonus discount.
        addValues.put("%alsum%", Util.priceToString(SumTotal - paymentData.bonusDiscount));
        addValues.put("%alsum_wd%", Util.priceToString(SumTotal + DiscountHelper.roundMoney(discountData.totalDiscount * SumTotal / Math.max(discountData.finalSum, 0.0001))));
        addValues.put("%prro_isovdiscount%", displayedCheckDiscount > 0.0001 ? "1" : "0");
        addValues.put("%nm%", paymentData.templatePaymentName);
        addValues.put("%cash_or_card%", paymentData.templatePaymentMethod);
        addValues.putAll(uktzedMaps);
        // Cached extras for this fiscal number override the computed values, and extras passed in
        // override both. Passed extras are cached again, so later reprints get them too.
        HashMap<String, String> cachedExtras = getCachedFiscalPrintExtras(cfisnum);
        if (cachedExtras != null) {
            addValues.putAll(cachedExtras);
        }
        if (additionalPrintValues != null && !additionalPrintValues.isEmpty()) {
            addValues.putAll(toStringHashMap(additionalPrintValues));
            cacheFiscalPrintExtras(cfisnum, additionalPrintValues);
        }
        FiscalPrintData result = new FiscalPrintData();
        result.header = header;
        result.items = items;
        result.payType = kas;
        result.addValues = addValues;
        return result;
    }

    // Adds client-bonus lines for a sale: card code, balance after the check, and a text with the
    // accrued amount. Any earlier %client_bonus_info% is removed first, so returns (tgFiscalCheck
    // true) and desks with the feature off print none. Nothing is added without a bonus card
    // context, with a zero percent, or when the accrual for this slot is 0.
    private void enrichAdditionalPrintValuesWithBonusInfo(Connection con, User user, long checkNumber,
                                                          int prroNumber, boolean tgFiscalCheck,
                                                          HashMap<String, String> addValues) throws Exception {
        if (addValues == null) {
            return;
        }
        addValues.remove("%client_bonus_info%");
        if (tgFiscalCheck || !ClientBonusHelper.isPrroBonusInfoEnabled(con, user.kasm())) {
            return;
        }

        ClientBonusHelper.BonusCardContext bonusContext = ClientBonusHelper.loadBonusContextForPrint(con, checkNumber, addValues, null);
        if (bonusContext == null || bonusContext.bonusPercent <= 0.0001) {
            return;
        }

        double addedBonus = ClientBonusHelper.calculateFiscalBonusAccrual(
                con,
                checkNumber,
                getTargetPrroNumber(prroNumber),
                bonusContext.bonusPercent
        );
        if (addedBonus <= 0.0001) {
            return;
        }

        // The balance before the check is the card's base balance when known; otherwise it is
        // derived from the current balance. Example: current 150.00, this accrual 10.00 and 5.00
        // already printed for the check give 135.00 before and 150.00 after. With a base balance
        // of 100.00 the after value is 115.00.
        double alreadyIssuedBonus = getPrintedCheckBonusAccrual(checkNumber);
        double beforeBalance = !Double.isNaN(bonusContext.baseBalance)
                ? bonusContext.baseBalance
                : Util.round2(bonusContext.currentBalance - addedBonus - alreadyIssuedBonus, 2);
        double afterBalance = Util.round2(beforeBalance + alreadyIssuedBonus + addedBonus, 2);

        addValues.put("%client_bonus_card%", bonusContext.cardCode);
        addValues.put("%client_bonus_balance_after%", Util.priceToString(afterBalance));
        addValues.put(
                "%client_bonus_info%",
                "За карткою клієнта №" + bonusContext.cardCode
                        + " нараховано бонусів " + Util.priceToString(addedBonus) + "."
                        + "\r\nПоточна кількість бонусів: " + Util.priceToString(afterBalance) + "."
        );
        // Recording the accrual lets the next receipt of the same check, on the other slot, show a
        // running balance.
        increasePrintedCheckBonusAccrual(checkNumber, addedBonus);
    }

	// Finds which isCheckbox configuration issued a receipt. billNum is matched as a fiscal
	// number, and also as a check number when it parses to a positive long. Rows are scanned
	// newest first, skipping slots outside prroConfList, slots other than a requested index of 0
	// or 1, and non-isCheckbox configurations. The first hit returns its stored fiscal code, or
	// billNum when that is blank; null when none matches.
	private CheckboxReceiptReference resolveCheckboxReceiptReference(Connection conn, User u, String billNum, Integer reqPrroNum) throws SQLException {
		if (u == null || u.prroConfList() == null || u.prroConfList().isEmpty())
			return null;
		long nc = NumberUtils.toLong(billNum, -1);

		// The third parameter repeats nc so that "?>0" switches off the check-number match for
		// input that is not a positive number.
		try (PreparedStatement ps = conn.prepareStatement("SELECT `Nprro`, `OrderTaxNum` FROM `Fiscal` WHERE `OrderTaxNum`=? OR (`Nc`=? AND ?>0) ORDER BY `Dat` DESC")) {
			ps.setString(1, billNum);
			ps.setLong(2, nc);
			ps.setLong(3, nc);

			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					int prroIdx = rs.getInt("Nprro") - 1;
					if (prroIdx < 0 || prroIdx >= u.prroConfList().size())
						continue;
					if (reqPrroNum != null && reqPrroNum >= 0 && reqPrroNum <= 1 && reqPrroNum != prroIdx)
						continue;

					PrroConf conf = u.prroConfList().get(prroIdx);
					if (!conf.isCheckbox())
						continue;

					String fiscalCode = StringUtils.defaultIfBlank(rs.getString("OrderTaxNum"), billNum);
					if (StringUtils.isNotBlank(fiscalCode))
						return new CheckboxReceiptReference(conf, fiscalCode);
				}
			}
		}

		// Without a matching row, a non-numeric billNum with a valid requested isCheckbox index is
		// taken as the fiscal code itself.
		if (reqPrroNum != null && reqPrroNum >= 0 && reqPrroNum < u.prroConfList().size()) {
			PrroConf conf = u.prroConfList().get(reqPrroNum);
			if (conf.isCheckbox() && StringUtils.isNotBlank(billNum) && nc < 0)
				return new CheckboxReceiptReference(conf, billNum);
		}

		return null;
	}

	// Builds a new client per call from the credentials stored on conf.
	private CheckboxPrroClient checkboxClient(PrroConf conf) {
		CheckboxPrroClient.Settings settings = new CheckboxPrroClient.Settings();
		settings.licenseKey = conf.checkboxLicenseKey;
		settings.authMode = conf.checkboxAuthMode;
		settings.login = conf.checkboxLogin;
		settings.password = conf.checkboxPassword;
		settings.pin = conf.checkboxPin;
		return new CheckboxPrroClient(settings);
	}

	// Copies organisation and register data reported by verify onto conf, keeping the configured
	// value wherever the report is blank. conf is changed in place, and these values feed later
	// documents and printouts.
	private void applyCheckboxVerification(PrroConf conf, CheckboxPrroClient.VerificationResult verification) {
		if (verification == null)
			return;

		conf.orgName = StringUtils.defaultIfBlank(verification.organizationTitle, conf.orgName);
		conf.tin = StringUtils.defaultIfBlank(verification.organizationEdrpou, conf.tin);
		conf.pointName = StringUtils.defaultIfBlank(verification.registerTitle, conf.pointName);
		conf.pointAddress = StringUtils.defaultIfBlank(verification.registerAddress, conf.pointAddress);
		conf.cashDeskNum = StringUtils.defaultIfBlank(verification.registerNumber, conf.cashDeskNum);
		conf.cashRegNum = StringUtils.defaultIfBlank(verification.registerFiscalNumber, conf.cashRegNum);
		conf.cashier = StringUtils.defaultIfBlank(verification.cashierName, conf.cashier);
	}

	// Reads which slots, 1 or 2, hold rows of the check. A slot without a configuration stops the
	// sale with not_all_prro_params_set. For isCheckbox slots the configuration is validated, the
	// verified data applied and the shift opened if needed; other slots are left to the normal
	// flow.
	private void preflightPendingCheckboxSlots(Connection conn, User u, long nc) throws Exception {
		Set<Integer> slots = new HashSet<>();
		try (PreparedStatement slotsSt = conn.prepareStatement("SELECT DISTINCT `Nprro` FROM `Fiscal` WHERE `Nc`=? AND `Nprro` IN (1,2)")) {
			slotsSt.setLong(1, nc);
			try (ResultSet slotsRs = slotsSt.executeQuery()) {
				while (slotsRs.next())
					slots.add(slotsRs.getInt(1));
			}
		}

		for (Integer slotNum : slots) {
			int prroIdx = slotNum - 1;
			if (prroIdx < 0 || u.prroConfList() == null || prroIdx >= u.prroConfList().size())
				throw new MyCustomException(mListener.getContext().getString(R.string.not_all_prro_params_set));

			PrroConf conf = u.prroConfList().get(prroIdx);
			if (!conf.isCheckbox())
				continue;

			String cfgErr = PrroHelper.getPrroConfigError(getSafeContext(), conf, true);
			if (cfgErr != null)
				throw new MyCustomException(cfgErr);

			CheckboxPrroClient client = checkboxClient(conf);
			applyCheckboxVerification(conf, client.verify());
			client.ensureShiftOpened();
		}
	}

	// Sends one check through CheckboxPrroClient and stamps the Fiscal rows as the XML path does.
	// Errors are caught and returned in an Object[] whose first element is the exception. On
	// success the array holds null, the built ticket, a title, the preview and an extras Bundle.
	private MyAsyncTaskResult sendCheckboxCheck(Connection conn, User u, int prroIdx, BillHeader header, PayType payType, boolean isSaleReturn, HashMap<String, String> addValues) {
		Exception ex = null;
		String cashRegNum = null;

		try {
			PrroConf conf = u.prroConfList().get(prroIdx);
			CheckboxPrroClient.ReceiptRequest request = new CheckboxPrroClient.ReceiptRequest();
			request.cashierName = conf.cashier;
			request.localCheckNumber = String.valueOf(header.number());
			request.rounding = false;
			// The receipt id is derived from the database name, cash desk, current year, check
			// number, slot and sale or return kind, so sending the same check again yields the
			// same id.
			request.id = CheckboxPrroClient.deterministicReceiptId(String.format(Locale.US,
					"arm20-checkbox-receipt-v1|%s|%d|%s|%d|%d|%s",
					StringUtils.defaultString(App.DB_DB), u.kasm(), (new SimpleDateFormat("yyyy", Locale.US)).format(new Date()),
					header.number(), getTargetPrroNumber(prroIdx), isSaleReturn ? "return" : "sale"));

			// A return points at the fiscal code of the original sale on the same slot.
			if (isSaleReturn)
				request.relatedFiscalCode = loadReturnOrderTaxNum(conn, header, prroIdx);

			Set<String> excise = new HashSet<>();
			double totalAmount = 0;
			try (PreparedStatement itemSt = conn.prepareStatement("SELECT F.`Code`, F.`Nt`, F.`Ei`, F.`Quant`, F.`Sprice`, F.`Price`, F.`C2`, CAST(IFNULL(Ukt.Code, '') AS CHAR) AS UKTZED FROM `Fiscal` AS F LEFT JOIN `Codes_to_codes` AS Ukt ON Ukt.Parent=F.Code AND Ukt.Uktzed=1 WHERE F.`Nc`=? AND " + buildPrroFilterCondition(prroIdx, "F."))) {
				itemSt.setLong(1, header.number());

				try (ResultSet itemRs = itemSt.executeQuery()) {
					while (itemRs.next()) {
						// Amounts are sent as positive integers, quantity in thousandths and money
						// in cents, with the return flag on each item. Example: quantity 2, Price
						// 45.00 and Sprice 50.00 give 2000 thousandths, a price of 5000 cents and
						// a total of 9000 cents, the gap being a discount.
						double qty = Math.abs(itemRs.getDouble("Quant"));
						double price = Math.abs(itemRs.getDouble("Price"));
						double priceUse = Math.abs(itemRs.getDouble("Sprice"));
						// Sprice is used as the unit price only when it is set and not below
						// Price; otherwise Price is used.
						if (priceUse <= 0.0001 || priceUse < price) priceUse = price;

						long qtyThousandths = Math.round(qty * 1000.0);
						long lineTotal = moneyToCents(round(qty * price, 2));
						// A quantity that rounds to zero thousandths is rejected, e.g. 0.0004
						// rounds to 0.
						if (qtyThousandths <= 0 || lineTotal < 0)
							throw new MyCustomException("Некоректна кількість або сума позиції Checkbox.");

						CheckboxPrroClient.ReceiptItem receiptItem = new CheckboxPrroClient.ReceiptItem();
						receiptItem.code = StringUtils.defaultIfBlank(itemRs.getString("Code"), "0");
						receiptItem.name = StringUtils.defaultIfBlank(itemRs.getString("Nt"), receiptItem.code);
						receiptItem.uktzed = normalizeUktzedCode(itemRs.getString("UKTZED"));
						receiptItem.quantityThousandths = qtyThousandths;
						receiptItem.priceCents = moneyToCents(priceUse);
						receiptItem.totalCents = lineTotal;
						receiptItem.isReturn = isSaleReturn;
						addCheckboxTaxes(receiptItem, itemRs.getInt("C2"), conf);

						// Excise barcodes are read once per item code, onto the first line with
						// that code; blank values are skipped.
						if (excise.add(receiptItem.code)) {
							try (PreparedStatement exciseSt = conn.prepareStatement("SELECT `Etax` FROM `Main_etax_hist` WHERE `Ndoc`=? AND `Code`=? ORDER BY `Ind`")) {
								exciseSt.setLong(1, header.number());
								exciseSt.setString(2, receiptItem.code);
								try (ResultSet exciseRs = exciseSt.executeQuery()) {
									while (exciseRs.next()) {
										String barcode = StringUtils.trimToNull(exciseRs.getString("Etax"));
										if (barcode != null)
											receiptItem.exciseBarcodes.add(barcode);
									}
								}
							} catch (Exception eex) {
								throw new MyCustomException("Ошибка чтения в таблицу `Main_etax_hist`");
							}
						}

						request.items.add(receiptItem);
						// totalAmount is rebuilt from the cents, so payments are sized to what the
						// items add up to.
						totalAmount += centsToMoney(lineTotal);
					}
				}
			}

			if (request.items.isEmpty())
				throw new MyCustomException("Не знайдено позицій для фіскалізації.");

			// Payment forms reuse buildPaymentFormsData with the whole check sum for proration and
			// isSaleReturn as bonusAsProvided. Form code 2 maps to 3, code 3 to 2 and any other
			// code to 1; any non-zero form is cashless. Payments of zero cents are dropped.
			for (CHECKPAY pay : buildPaymentFormsData(conn, header.number(), payType, totalAmount, header.sumTotal(), isSaleReturn, addValues).payments) {
				long valueCents = moneyToCents(Math.abs(pay.SUM));
				if (valueCents == 0)
					continue;
				CheckboxPrroClient.ReceiptPayment payment = new CheckboxPrroClient.ReceiptPayment();
				payment.valueCents = valueCents;
				payment.label = pay.PAYFORMNM;
				payment.cashless = pay.PAYFORMCD != 0;
				payment.code = pay.PAYFORMCD == 2 ? 3 : (pay.PAYFORMCD == 3 ? 2 : 1);
				request.payments.add(payment);
			}

			// Item totals must equal payments in cents before sending; see
			// alignCheckboxItemTotals.
			alignCheckboxItemTotals(request);

			CheckboxPrroClient client = checkboxClient(conf);
			CheckboxPrroClient.ReceiptResult receipt = client.createReceipt(request);
			// The returned fiscal date is used for the ticket and the database; unparseable dates
			// fall back to the current time.
			Date orderDateTime = parseCheckboxDate(receipt.fiscalDate);
			Ticket ticket = checkboxTicket(receipt, orderDateTime);
			// The configured register number is kept when set; otherwise the receipt serial is
			// written back into conf.
			cashRegNum = StringUtils.defaultIfBlank(conf.cashRegNum, receipt.serial);
			conf.cashRegNum = cashRegNum;

			try (PreparedStatement ust = conn.prepareStatement("UPDATE `Fiscal` SET `OrderTaxNum`=?, `OrderDateTime`=?, `CashRegNum`=? WHERE `Nc`=? AND " + buildPrroFilterCondition(prroIdx, ""))) {
				ust.setString(1, ticket.ORDERTAXNUM);
				ust.setTimestamp(2, new Timestamp(orderDateTime.getTime()));
				ust.setString(3, cashRegNum);
				ust.setLong(4, header.number());
				if (ust.executeUpdate() == 0)
					throw new MyCustomException("Ошибка записи в таблицу `Fiscal`");
			}

			enrichAdditionalPrintValuesWithBonusInfo(conn, u, header.number(), prroIdx, isSaleReturn, addValues);
			FiscalPrintData printData = loadFiscalPrintData(conn, u, String.valueOf(header.number()), prroIdx, addValues);
			cacheFiscalPrintExtras(ticket.ORDERTAXNUM, printData.addValues);

			// The preview prefers the client's receipt text and falls back to the local fiscal
			// check template.
			CharSequence customPreview = StringUtils.isNotBlank(receipt.text) ? receipt.text : PrintHelper.buildCheckPreview(App.getContext(), conn, u, printData.header, printData.items, payType, TPL_TYPE.FISCAL_CHECK, printData.addValues);
			Bundle extras = new Bundle();
			extras.putString("provider", "checkbox");
			extras.putString("tax_url", receipt.taxUrl);
			extras.putString("receipt_text", receipt.text);
			extras.putString("cash_reg_num", cashRegNum);
			extras.putString("receipt_id", receipt.id);

			String customTitle = "Checkbox: " + ticket.ORDERTAXNUM;
			User_log(isSaleReturn ? "Возврат ПРРО Checkbox" : "Продажа ПРРО Checkbox", "", ticket.ORDERTAXNUM, String.valueOf(u.id()), conn);
			return new MyAsyncTaskResult<>(new Object[]{null, ticket, customTitle, customPreview, extras});
		} catch (Exception eex) {
			ex = eex;
		}

		return new MyAsyncTaskResult<>(new Object[]{ex, null, null, null, null});
	}

	// Maps C2 to configured tax codes: 4, 5 and 6 fold to 1, 2 and 3, and 0 becomes 1. Then 1 adds
	// tax A, 2 adds A and B, and 3 adds B. Example: C2 5 becomes 2 and gets both. Values above 6,
	// or a blank tax code in conf, add nothing.
	private void addCheckboxTaxes(CheckboxPrroClient.ReceiptItem item, int c2, PrroConf conf) {
		int yn = c2 >= 4 && c2 <= 6 ? c2 - 3 : c2;
		if (yn == 0)
			yn = 1;
		if ((yn == 1 || yn == 2) && StringUtils.isNotBlank(conf.checkboxTaxA))
			item.taxes.add(conf.checkboxTaxA);
		if ((yn == 2 || yn == 3) && StringUtils.isNotBlank(conf.checkboxTaxB))
			item.taxes.add(conf.checkboxTaxB);
	}

	// Makes item totals add up to the payments. An excess of items is taken off items from the
	// last one backwards, none going below 0; an excess of payments is added to the last item.
	// Example: items of 1000 and 500 cents with payments of 1400 leave the last at 400; payments
	// of 1600 raise it to 600. Fails when no payment is set or the excess cannot be spread.
	private void alignCheckboxItemTotals(CheckboxPrroClient.ReceiptRequest request) throws MyCustomException {
		long itemsTotal = 0;
		for (CheckboxPrroClient.ReceiptItem item : request.items)
			itemsTotal += item.totalCents;

		long paymentsTotal = 0;
		for (CheckboxPrroClient.ReceiptPayment payment : request.payments)
			paymentsTotal += payment.valueCents;

		if (paymentsTotal <= 0)
			throw new MyCustomException("Не визначено оплату для чека Checkbox.");

		long diff = itemsTotal - paymentsTotal;
		if (diff > 0) {
			for (int i = request.items.size() - 1; i >= 0 && diff > 0; i--) {
				CheckboxPrroClient.ReceiptItem item = request.items.get(i);
				long adjust = Math.min(item.totalCents, diff);
				item.totalCents -= adjust;
				diff -= adjust;
			}
			if (diff != 0)
				throw new MyCustomException("Не вдалося розподілити знижку Checkbox у копійках.");
		} else if (diff < 0) {
			request.items.get(request.items.size() - 1).totalCents += -diff;
		}

		// Afterwards a unit price is raised when price × quantity falls below the line total.
		// Example: 500 cents, 1000 thousandths and a total of 600 give ceil(600 × 1000 / 1000) =
		// 600; a total of 400 leaves the price as is.
		for (CheckboxPrroClient.ReceiptItem item : request.items) {
			long calcTotal = Math.round(item.priceCents * item.quantityThousandths / 1000.0);
			if (calcTotal < item.totalCents && item.quantityThousandths > 0)
				item.priceCents = (long) Math.ceil(item.totalCents * 1000.0 / item.quantityThousandths);
		}
	}

    // Builds a Ticket in the shape sendDoc returns, so later steps treat both paths alike:
    // ORDERDATE as ddMMyyyy and ORDERTIME as HHmmss in the device zone, ORDERNUM the serial or
    // else the id, ORDERTAXNUM the fiscal code and error code 0.
    private Ticket checkboxTicket(CheckboxPrroClient.ReceiptResult receipt, Date printDate) {
        Ticket ticket = new Ticket();
        ticket.UID = receipt.id;
        ticket.ORDERDATE = new SimpleDateFormat("ddMMyyyy", Locale.US).format(printDate);
        ticket.ORDERTIME = new SimpleDateFormat("HHmmss", Locale.US).format(printDate);
        ticket.ORDERNUM = StringUtils.defaultIfBlank(receipt.serial, receipt.id);
        ticket.ORDERTAXNUM = receipt.fiscalCode;
        ticket.ERRORCODE = "0";
        ticket.ERRORTEXT = "";
        return ticket;
    }

    // Tries ISO forms with numeric offsets, then ones with a literal Z read as UTC, each with and
    // without milliseconds; the first that parses wins. Blank or unparseable text yields the
    // current time.
    private Date parseCheckboxDate(String value) {
        String normalized = StringUtils.trimToEmpty(value);
        String[] patterns = new String[] {
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'"
        };
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                if (pattern.endsWith("'Z'")) {
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                return format.parse(normalized);
            } catch (Exception e) {
                // Try next format.
            }
        }
        return new Date();
    }

    // Rounds instead of truncating: 19.99 × 100 is 1998.9999999999998 in binary floating point,
    // which Math.round turns into 1999.
    private static long moneyToCents(double sum) {
        return java.lang.Math.round(sum * 100);
    }

    private static double centsToMoney(long cents) {
        return cents / 100.0d;
    }

    // SQL fragment filtering rows by slot, e.g. index 0 with alias "F." gives "(F.Nprro=1)". The
    // number comes from an int, so the fragment holds no user text.
    private String buildPrroFilterCondition(int prronum, String alias) {
        return String.format("(%s=%d)", (alias == null ? "" : alias) + "Nprro", getTargetPrroNumber(prronum));
    }

    // Turns a 0-based index of 0 or 1 into slot 1 or 2; any other value comes back unchanged, e.g.
    // 2 stays 2 and -1 stays -1.
    private int getTargetPrroNumber(int prronum) {
        if (prronum >= 0 && prronum <= 1) {
            return prronum + 1;
        }
        return prronum;
    }

    // Only 2 stays 2; every other stored value, including 0, is read as slot 1.
    private int normalizeReprintPrroDbNum(int prronum) {
        return prronum == 2 ? 2 : 1;
    }

    // Returns the fiscal number of the original sale, ncReturn, on the same slot. A header that is
    // not a return, or a sale without a fiscal number on that slot, ends with an error naming the
    // sale and the slot.
    private String loadReturnOrderTaxNum(Connection conn, BillHeader header, int prronum) throws Exception {
        if (header.ncReturn() <= 0) {
            throw new MyCustomException(mListener.getContext().getString(R.string.incorrect_bill_number));
        }
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT `OrderTaxNum` FROM `Fiscal` WHERE `Nc`=? AND `Nprro`=? AND `OrderTaxNum`<>'' LIMIT 1")) {
            ps.setLong(1, header.ncReturn());
            ps.setInt(2, getTargetPrroNumber(prronum));
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String orderTaxNum = StringUtils.trimToEmpty(rs.getString("OrderTaxNum"));
                    if (StringUtils.isNotEmpty(orderTaxNum)) {
                        return orderTaxNum;
                    }
                }
            }
        }
        throw new MyCustomException(mListener.getContext().getString(
                R.string.prro_return_sale_fiscal_number_not_found,
                header.ncReturn(),
                getTargetPrroNumber(prronum)));
    }

    // Normalizes UKTZED codes that may arrive as decimal or scientific text: whitespace is
    // removed, values containing e, E or a dot go through BigDecimal to plain digits, and anything
    // non-numeric or all zeros becomes "". Examples: "8.5011E9" gives "8501100000", "1234.0" gives
    // "1234" and "0000" gives "".
    private static String normalizeUktzedCode(String uktzed) {
        String normalized = StringUtils.deleteWhitespace(StringUtils.trimToEmpty(uktzed));
        if (StringUtils.isBlank(normalized)) {
            return "";
        }
        if (StringUtils.containsAny(normalized, 'e', 'E', '.')) {
            try {
                normalized = new BigDecimal(normalized).stripTrailingZeros().toPlainString();
            } catch (NumberFormatException e) {
                return "";
            }
        }
        if (!StringUtils.isNumeric(normalized) || StringUtils.isBlank(StringUtils.stripStart(normalized, "0"))) {
            return "";
        }
        return normalized;
    }

    // Check numbers of 0 or below skip the query and keep all figures at 0.
    private CheckDiscountData loadCheckDiscountData(Connection conn, long ncBill) throws SQLException {
        CheckDiscountData data = new CheckDiscountData();
        if (ncBill <= 0) {
            return data;
        }
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT `Sum`, `Discount`, `Chds` FROM `Cheks` WHERE `Nc`=? LIMIT 1")) {
            ps.setLong(1, ncBill);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    data.finalSum = rs.getDouble("Sum");
                    data.totalDiscount = rs.getDouble("Discount");
                    data.checkDiscount = rs.getDouble("Chds");
                }
            }
        }
        return data;
    }

    // Fills the fiscal_check_link resource with the fiscal code, register number, date as
    // yyyyMMdd, sum and time as HHmmss, both formatted in the device's default time zone.
    private String buildFiscalCheckLink(String fiscalCode, String prroNumber, Date fiscalDate, double sum) {
        String day = new SimpleDateFormat("yyyyMMdd").format(fiscalDate);
        String time = new SimpleDateFormat("HHmmss").format(fiscalDate);
        return App.getContext().getString(
                R.string.fiscal_check_link_number_S_prro_num_S_date_S,
                fiscalCode,
                prroNumber,
                day,
                Util.priceToString(sum),
                time);
    }

    // Reads NextLocalNum from a fresh state reply; JSONObject.getInt throws when the field is
    // missing.
    private int getNextLocalNum(PrroConf prroConf) throws Exception {
        String resultState = sendCmd(prroConf, SamplesCmd.getCmdState(prroConf.cashRegNum, false));
        Log.d(TAG, resultState);
        JSONObject state = new JSONObject(resultState);
        return state.getInt("NextLocalNum");
    }

    // Falls back to the application context once the listener has detached.
    private Context getSafeContext() {
        if (mListener != null) {
            return mListener.getContext();
        }
        return App.getContext();
    }

    // Sends a command and returns the reply text. The configuration is validated first. With
    // isLocalCrypto, PrroLocalClient signs and sends; otherwise the command is encoded in
    // windows-1251, Base64-encoded and posted to serverUrl with the key, certificate, password and
    // role for a remote signer. An HTTP error, a body statusCode other than 200, or any error text
    // throws, with the server's message when there is one.
    private String sendCmd(PrroConf prroConf, String data) throws Exception {
        String error = PrroHelper.getPrroConfigError(getSafeContext(), prroConf, true);
        if (error != null) {
            throw new MyCustomException(error);
        }
        if (prroConf.isLocalCrypto) {
            Log.d(TAG, "PRRO cmd via local crypto, cashRegNum=" + prroConf.cashRegNum);
            return PrroLocalClient.sendCommand(prroConf, data);
        }

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(prroConf.serverUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
            urlConnection.setReadTimeout(READ_TIMEOUT);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("type", "cmd");
            // Base64.DEFAULT inserts line breaks into the encoded text; they travel escaped inside
            // the JSON string.
            jsonParam.put("data", Base64.encodeToString(data.getBytes(charSet), Base64.DEFAULT));
            if (StringUtils.isNotEmpty(prroConf.key)) {
                jsonParam.put("key", prroConf.key);
            }
            if (StringUtils.isNotEmpty(prroConf.cer)) {
                jsonParam.put("cer", prroConf.cer);
            }
            jsonParam.put("pass", prroConf.keyPassword);
            jsonParam.put("role", prroConf.keyRole);
            // tsp is sent as false by both sendCmd and sendDoc.
            jsonParam.put("tsp", false);

            String jsonString = jsonParam.toString();
            Log.d(TAG, "Remote PRRO cmd request: dataLen=" + data.length() + ", keySet=" + StringUtils.isNotEmpty(prroConf.key)
                    + ", certSet=" + StringUtils.isNotEmpty(prroConf.cer) + ", role=" + prroConf.keyRole);

            DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream());
            printout.writeBytes(jsonString);
            printout.flush();
            printout.close();

            Log.d(TAG, "ResponseCode: " + String.valueOf(urlConnection.getResponseCode()) + " ResponseMessage: " + urlConnection.getResponseMessage());

            // On an HTTP error the text of the error stream becomes the exception message.
            if (urlConnection.getResponseCode() != 200) {
                String result = IOUtils.toString(urlConnection.getErrorStream(), Charset.defaultCharset());
                Log.d(TAG, "Error: " + result);
                throw new Exception(StringUtils.defaultIfEmpty(result, App.getContext().getString(R.string.unexpected_error)));
            }
            String result = IOUtils.toString(urlConnection.getInputStream(), Charset.defaultCharset());
            Response response = new Gson().fromJson(result, Response.class);
            // The JSON body carries its own statusCode, so an HTTP 200 reply can still report a
            // failure.
            if (response.statusCode != 200) {
                Log.d(TAG, "Error: " + response.error);
                throw new Exception(StringUtils.defaultIfEmpty(response.error, App.getContext().getString(R.string.unexpected_error)));
            }
            if (StringUtils.isNotEmpty(response.error)) {
                throw new Exception(response.error);
            }
            Log.d(TAG, "Response data: " + response.data);
            // Command replies are returned as received in data, without Base64 decoding, unlike
            // sendDoc.
            return response.data;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    // Maps reply XML onto Ticket through GsonXml, taking pull parsers from XmlPullParserFactory.
    private Ticket parseTicketXml(String xmlResponse) {
        XmlParserCreator creator = new XmlParserCreator() {
            @Override
            public XmlPullParser createParser() {
                try {
                    return XmlPullParserFactory.newInstance().newPullParser();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        return new GsonXmlBuilder().setXmlParserCreator(creator).create().fromXml(xmlResponse, Ticket.class);
    }

    // Same transport as sendCmd with type doc, but the reply is Base64-decoded as windows-1251 XML
    // and mapped to a Ticket; callers use its ORDERTAXNUM and ORDERNUM as the document's fiscal
    // and local numbers. With local crypto, PrroLocalClient returns the XML directly.
    private Ticket sendDoc(PrroConf prroConf, String data) throws Exception {
        String error = PrroHelper.getPrroConfigError(getSafeContext(), prroConf, true);
        if (error != null) {
            throw new MyCustomException(error);
        }
        if (prroConf.isLocalCrypto) {
            Log.d(TAG, "PRRO doc via local crypto, cashRegNum=" + prroConf.cashRegNum);
            String xmlResponse = PrroLocalClient.sendDocument(prroConf, data, charSet);
            Log.d(TAG, "Response xml: " + xmlResponse);
            Ticket ticket = parseTicketXml(xmlResponse);
            Log.d(TAG, String.valueOf(ticket));
            return ticket;
        }

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(prroConf.serverUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
            urlConnection.setReadTimeout(READ_TIMEOUT);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("type", "doc");
            jsonParam.put("data", Base64.encodeToString(data.getBytes(charSet), Base64.DEFAULT));
            if (StringUtils.isNotEmpty(prroConf.key)) {
                jsonParam.put("key", prroConf.key);
            }
            if (StringUtils.isNotEmpty(prroConf.cer)) {
                jsonParam.put("cer", prroConf.cer);
            }
            jsonParam.put("pass", prroConf.keyPassword);
            jsonParam.put("role", prroConf.keyRole);
            jsonParam.put("tsp", false);

            String jsonString = jsonParam.toString();
            Log.d(TAG, "Remote PRRO doc request: xmlLen=" + data.length() + ", keySet=" + StringUtils.isNotEmpty(prroConf.key)
                    + ", certSet=" + StringUtils.isNotEmpty(prroConf.cer) + ", role=" + prroConf.keyRole);

            DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream());
            printout.writeBytes(jsonString);
            printout.flush();
            printout.close();

            Log.d(TAG, "ResponseCode: " + String.valueOf(urlConnection.getResponseCode()) + " ResponseMessage: " + urlConnection.getResponseMessage());

            if (urlConnection.getResponseCode() != 200) {
                String result = IOUtils.toString(urlConnection.getErrorStream(), Charset.defaultCharset());
                Log.d(TAG, "Error: " + result);
                throw new Exception(StringUtils.defaultIfEmpty(result, App.getContext().getString(R.string.unexpected_error)));
            }
            String result = IOUtils.toString(urlConnection.getInputStream(), Charset.defaultCharset());
            Response response = new Gson().fromJson(result, Response.class);
            if (response.statusCode != 200) {
                Log.d(TAG, "Error: " + response.error);
                throw new Exception(StringUtils.defaultIfEmpty(response.error, App.getContext().getString(R.string.unexpected_error)));
            }
            if (StringUtils.isNotEmpty(response.error)) {
                throw new Exception(response.error);
            }

            String xmlResponse = new String(Base64.decode(response.data, Base64.DEFAULT), charSetName);
            Log.d(TAG, "Response xml: " + xmlResponse);

            Ticket ticket = parseTicketXml(xmlResponse);
            Log.d(TAG, String.valueOf(ticket));
            return ticket;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    // Prints only to the first of the available printers, and prints nothing when there is none or
    // its connection type is NONE.
    private void printText(Connection conn, User user, String text) throws Exception {
        SparseArray<PrinterConf> printerConfsList = PrintHelper.getAvailablePrinters(conn, user);
        if (printerConfsList != null && printerConfsList.size() != 0) {
            PrinterConf printerConf = printerConfsList.get(0);
            if (printerConf != null && printerConf.connectionType() != PrinterConnType.NONE) {
                PrintHelper.print(mListener.getContext(), printerConf, text);
            }
        }
    }

    // Fills the Z report asset template, z_report.cfg for a Russian locale and z_report_ua.cfg
    // otherwise, read as cp1251, with the shift totals and the ticket's numbers and time.
    // Organisation name and address come from the static fields set by PRRO_GET_STATE. The Type 0
    // tax goes into %real_sum_pdv% and the Type 1 tax into %real_sum_akc%.
    public static String createPrintZReport(Connection conn, User user, ShiftTotals totals, Ticket ticket) throws Exception {
        boolean isRU = "ru".equals(App.getContext().getResources().getConfiguration().locale.getLanguage());
        String lang = isRU ? "" : "_ua";

        HashMap<String, String> addValues = new HashMap<>();
        addValues = PrintHelper.addConfNameValue(conn, addValues);
        addValues.put("%date%", new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(new Date()));
        addValues.put("%user%", user.name());
        addValues.put("%magname%", mOrgname);

        addValues.put("%taxnum%", ticket.ORDERTAXNUM);
        addValues.put("%loc_num%", ticket.ORDERNUM);
        addValues.put("%address%", mAddress);

        // ORDERDATE ddMMyyyy becomes dd.MM.yyyy and ORDERTIME HHmmss becomes HH:mm:ss; shorter or
        // null values print empty.
        addValues.put("%tax_date%", (ticket.ORDERDATE == null || ticket.ORDERDATE.length() < 8) ? "" : ticket.ORDERDATE.substring(0, 2) + "." + ticket.ORDERDATE.substring(2, 4) + "." + ticket.ORDERDATE.substring(4, 8));
        addValues.put("%tax_time%", (ticket.ORDERTIME == null || ticket.ORDERTIME.length() < 6) ? "" : ticket.ORDERTIME.substring(0, 2) + ":" + ticket.ORDERTIME.substring(2, 4) + ":" + ticket.ORDERTIME.substring(4, 6));

        addValues.put("%real_sum%", (totals != null && totals.Real != null) ? Util.priceToString(totals.Real.Sum) : "0");
        ShiftTotalsTax realTaxPdv = (totals != null && totals.Real != null) ? getShiftTotalsTax(totals.Real.Tax, 0) : null;
        addValues.put("%real_sum_pdv%", (realTaxPdv != null) ? Util.priceToString(realTaxPdv.Sum) : "0");
        ShiftTotalsTax realTaxAkc = (totals != null && totals.Real != null) ? getShiftTotalsTax(totals.Real.Tax, 1) : null;
        addValues.put("%real_sum_akc%", (realTaxAkc != null) ? Util.priceToString(realTaxAkc.Sum) : "0");
        addValues.put("%real_check_qty%", (totals != null && totals.Real != null) ? String.valueOf(totals.Real.OrdersCount) : "0");
        ShiftTotalsTax realTaxOt = (totals != null && totals.Real != null) ? getShiftTotalsTax(totals.Real.Tax, 1) : null;
        addValues.put("%ret_sum%", (totals != null && totals.Ret != null) ? Util.priceToString(totals.Ret.Sum) : "0");
        addValues.put("%input%", (totals != null) ? Util.priceToString(totals.ServiceInput) : "0");
        addValues.put("%output%", (totals != null) ? Util.priceToString(totals.ServiceOutput) : "0");

        String zReceiptText = "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(App.getContext().getAssets().open(String.format("template/z_report/z_report%s.cfg", lang)), "cp1251"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined again with \n, whatever line endings the asset had.
                zReceiptText = zReceiptText + line + "\n";
            }
        }
        return PrintHelper.applyValues(zReceiptText, addValues);
    }

    // Returns the first tax entry with the given Type, or null.
    private static ShiftTotalsTax getShiftTotalsTax(List<ShiftTotalsTax> list, int Type) {
        for (ShiftTotalsTax element : list) {
            if (element.Type == Type) {
                return element;
            }
        }
        return null;
    }

    // Writes an audit row with two comments, the document number, the user id, a fixed version tag
    // and the client address. The address is the host part, without port, of this connection's
    // entry in information_schema.processlist, and stays empty when no row is returned. Throws
    // when the insert affects no row.
    public void User_log(String Com1, String Com2, String Ndoc, String User, Connection conn) throws Exception {
        String ver = "A1.52";
        String query = "SELECT SUBSTRING_INDEX(host,':',1) as 'ip' FROM information_schema.processlist WHERE ID = connection_id();";
        String ip = "";

        try (Statement st = conn.createStatement()) {
            try (ResultSet rs = st.executeQuery(query)) {
                while (rs.next()) {
                    ip = rs.getString("ip");
                }
            }
        }
        query = "INSERT INTO `User_log`(`Com1`,`Com2`,`Ndoc`,`User`,`Ver`,`Ip`) VALUES (?,?,?,?,?,?)";

        try (PreparedStatement ps = conn.prepareStatement(query)) {
            ps.setString(1, Com1);
            ps.setString(2, Com2);
            ps.setString(3, Ndoc);
            ps.setString(4, User);
            ps.setString(5, ver);
            ps.setString(6, ip);

            int ret = ps.executeUpdate();
            if (ret == 0) {
                throw new Exception(mListener.getContext().getString(R.string.apply_discount_to_bill_failed));
            }
        }
    }

    // Rounds via Math.round on the scaled value, which sends .5 toward positive infinity; places
    // must be 0 or more. Example: round(3.3000000000000003, 2) gives 330 / 100 = 3.3.
    public static double round(double value, int places) {
        if (places < 0) {
            throw new IllegalArgumentException();
        }
        double factor = (long) Math.pow(10, places);
        return (double) java.lang.Math.round(value * factor) / factor;
    }

    // JSON response of the remote PRRO signing server.
    class Response {
        /**
         * Status set by the server inside the body; only 200 counts as success.
         */
        int statusCode;
        String statusMessage;
        /**
         * Payload: command reply text for sendCmd, Base64 XML for sendDoc.
         */
        String data;
        String error;
    }

}
