package com.zenratra.pos_android.async;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.zenratra.pos_android.App;
import com.zenratra.pos_android.R;
import com.zenratra.pos_android.data.BillHeader;
import com.zenratra.pos_android.data.BillItem;
import com.zenratra.pos_android.data.PayType;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.print.PrintHelper;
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
import com.zenratra.pos_android.prro.POSTerminal.shifttotals.ShiftTotalsTax;
import com.zenratra.pos_android.prro.POSTerminal.taxobject.ResponseObjects;
import com.zenratra.pos_android.prro.PrroConf;
import com.zenratra.pos_android.prro.PrroHelper;
import com.zenratra.pos_android.prro.SamplesCmd;
import com.zenratra.pos_android.prro.SamplesXml;
import com.zenratra.pos_android.prro.checkbox.CheckboxPrroClient;
import com.zenratra.pos_android.util.DiscountHelper;
import com.zenratra.pos_android.util.MyAsyncTaskResult;
import com.zenratra.pos_android.util.MyCustomException;
import com.zenratra.pos_android.util.Util;
import com.google.gson.Gson;
import com.stanfy.gsonxml.GsonXml;
import com.stanfy.gsonxml.GsonXmlBuilder;
import com.stanfy.gsonxml.XmlParserCreator;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * AsyncTask that runs the actions listed in AsyncAction on a database connection. doWork
 * dispatches on mAction, and every network action first checks isOnline.
 */
public class AsyncPrro extends AsyncTask<Object, Integer, MyAsyncTaskResult> {

    public static final String TAG;

    private static String mAddress;
    private static String mName;
    private static String mOrgname;

    AsyncListener mListener;

    AsyncAction mAction;

    /**
     * Every action that talks to a server, or prints, throws MyCustomException before any work
     * when this flag is false.
     */
    boolean isOnline = false;

    /**
     * These two values are passed into the shift and service XML builders. They stay empty unless
     * set elsewhere.
     */
    String hashPrevVal = "";
    String idOffline = "";

    /**
     * This pairs a receipt's fiscal code with the configuration that issued it, so the receipt
     * text is fetched from that same configuration.
     */
    private static final class CheckboxReceiptReference {
        final PrroConf conf;
        final String fiscalCode;

        CheckboxReceiptReference(PrroConf conf, String fiscalCode) {
            this.conf = conf;
            this.fiscalCode = fiscalCode;
        }
    }

    /**
     * These are the discount figures loaded for one bill. checkDiscount is compared against a
     * 0.0001 tolerance before it is used.
     */
    private static class CheckDiscountData {
        double totalDiscount;
        double checkDiscount;
        double finalSum;
    }

    /**
     * These defaults apply when no payment rows fill them: no payment forms and cash labels for
     * the template.
     */
    private static class PaymentFormsData {
        CHECKPAY[] payments = new CHECKPAY[0];
        String templatePaymentName = "ГОТІВКА";
        String templatePaymentMethod = "ГОТІВКА";
        double bonusDiscount;
        double cashProvided;
        double change;
    }

    /**
     * These are the bill data needed to render or print a fiscal check.
     */
    private static class FiscalPrintData {
        BillHeader header;
        ArrayList<BillItem> items;
        PayType payType;
        HashMap<String, String> addValues;
    }

    /**
     * Runs the action chosen by mAction. Some actions throw their errors, while the check and
     * print actions return them inside the result. A result is built only on the paths shown, and
     * unknown actions throw.
     */
    private MyAsyncTaskResult doWork(Connection con, Object... params) throws Exception {
        MyAsyncTaskResult ret = null;
        switch (mAction) {
            case PRRO_OBJECTS_LIST: {
                PrroConf conf = (PrroConf) params[0];

                if(!isOnline) {
                    String err = mListener.getContext().getString(R.string.no_internet_connection);
                    throw new MyCustomException(err);
                }

                String jsonObjects = sendCmd(conf, SamplesCmd.getCmdObjects());
                ResponseObjects objectsResp = (new Gson()).fromJson(jsonObjects, ResponseObjects.class);
                // This concatenation is used only for the debug log.
                String objectsAsStr = objectsResp + jsonObjects;
                Log.d(TAG, objectsAsStr);

                ret = new MyAsyncTaskResult(jsonObjects, String.valueOf(objectsResp));
                break;
            }

            case PRRO_GET_STATE: {
                PrroConf conf = (PrroConf) params[0];
                if(!isOnline) {
                    String err = mListener.getContext().getString(R.string.no_internet_connection);
                    throw new MyCustomException(err);
                }

                // For Checkbox, verification is applied to conf and returned along with the
                // current shift, and no state request is made.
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

                // A closed registration is rejected before the state is used for anything else.
                if(state.Closed) {
                    String err = App.getContext().getString(R.string.registration_closed);
                    throw new Exception(err);
                }

                conf.orderNextLocalNum = state.NextLocalNum;

                // Organization, point name and address come from the server's tax object when it
                // is present, with conf as the fallback for each empty field. These fields are
                // static and shared by all instances.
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

            case PRRO_OPEN_SHIFT: {
                String err;
                PrroConf conf = (PrroConf) params[0];
                User user = (User) params[1];

                if(!isOnline) {
                    err = mListener.getContext().getString(R.string.no_internet_connection);
                    throw new MyCustomException(err);
                }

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
                // Any non-zero ShiftState counts as an open shift, and that check comes before the
                // registration-closed check.
                if(state.ShiftState!=0) {
                    err = App.getContext().getString(R.string.shift_is_already_opened);
                    throw new Exception(err);
                }

                if(state.Closed) {
                    err = App.getContext().getString(R.string.registration_closed);
                    throw new Exception(err);
                }

                // The opening document uses the server's next local number, which is advanced only
                // after sendDoc succeeds.
                conf.orderNextLocalNum = state.NextLocalNum;

                // hashPrevVal and idOffline are passed through unchanged and are empty unless set
                // elsewhere.
                String xmlDoc = SamplesXml.getXmlOpenShift(conf, new Date(), hashPrevVal, idOffline);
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
                // The sent XML is parsed back into CHECK so the caller gets a structured copy of
                // what was submitted.
                CHECK check = gsonXml.fromXml(xmlDoc, CHECK.class);

                User_log("Открыта смена ПРРО", "", ticket.ORDERTAXNUM, String.valueOf(user.id()), con);

                ret = new MyAsyncTaskResult(check, xmlDoc, prres);
                break;
            }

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
                    CheckboxPrroClient.ShiftResult shiftResult = client.closeShift();
                    // The Z report text and fiscal code may be absent from the Checkbox result,
                    // and then empty strings are used.
                    String reportText = shiftResult.zReport != null ? StringUtils.defaultString(shiftResult.zReport.text) : "";
                    User_log("Закрыта смена ПРРО Checkbox", "", shiftResult.zReport != null ? StringUtils.defaultString(shiftResult.zReport.fiscalCode) : "", String.valueOf(user.id()), con);
                    ret = new MyAsyncTaskResult(shiftResult, null, reportText);
                    break;
                }

                // The next local number is fetched only when still unknown. Otherwise the value
                // already held in conf is used.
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

                // The next local number is fetched only when it is still unknown, meaning 0.
                if(conf.orderNextLocalNum==0) {
                    conf.orderNextLocalNum = getNextLocalNum(conf);
                }

                String jsonTotals = sendCmd(conf, SamplesCmd.getCmdLastShiftTotals(conf.cashRegNum));
                Log.d(TAG, jsonTotals);
                JSONObject jobj = new JSONObject(jsonTotals);
                // "Totals" is pulled out as a string and parsed separately. If the key is absent,
                // JSONObject.getString throws.
                ShiftTotals totals = (new Gson()).fromJson(jobj.getString("Totals"), ShiftTotals.class);
                Log.d(TAG, String.valueOf(totals));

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

                String order = String.valueOf(zRep.ZREPHEAD.ORDERNUM);
                String cashier = zRep.ZREPHEAD.CASHIER;
                String module = "Android POS";
                double taxSum9 = 0;
                double taxSum20 = 0;

                String rsum = "0";
                // When totals or totals.Real is missing, both tax sums stay 0 and rsum stays "0".
                if(totals!=null) {
                    ShiftTotalsTax taxTotTax9 = null;
                    ShiftTotalsTax taxTotTax20 = null;

                    // Tax entries are picked by index 0 and 1 through getShiftTotalsTax. A missing
                    // entry contributes 0.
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

                // The local number advances only after the server accepts the Z report.
                Ticket ticket = sendDoc(conf, xmlDoc);
                Log.d(TAG, "Ticket: " + ticket);
                conf.orderNextLocalNum++;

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

                // An X report requires ShiftState 1. A null response is treated the same as a
                // closed shift.
                if(totals==null || totals.ShiftState!=1) {
                    err = mListener.getContext().getString(R.string.shift_is_not_opened);
                    throw new MyCustomException(err);
                }

                ret = new MyAsyncTaskResult(buildXReportPreviewPayload(con, user, conf, totals), totals, jsonTotals);

                break;
            }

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
                // Without an explicit fiscal number, the open shift's fiscal number is taken from
                // the server state. If it is still blank, the request stops.
                if(StringUtils.isBlank(fiscalNum)) {
                    String jsonState = sendCmd(conf, SamplesCmd.getCmdState(conf.cashRegNum, false));
                    PrroState state = (new Gson()).fromJson(jsonState, PrroState.class);
                    fiscalNum = state!=null ? StringUtils.trimToEmpty(state.OpenShiftFiscalNum) : "";
                }
                if(StringUtils.isBlank(fiscalNum)) {
                    String err = mListener.getContext().getString(R.string.unable_to_determine_open_shift_fiscal_num);
                    throw new MyCustomException(err);
                }
                // Each documents request carries a fresh upper-case UUID.
                String id = UUID.randomUUID().toString().toUpperCase(Locale.US);
                String jsonDocuments = sendCmd(conf, SamplesCmd.getCmdDocuments(conf.cashRegNum, fiscalNum, id));
                JSONObject documentsObj = new JSONObject(jsonDocuments);
                ret = new MyAsyncTaskResult(buildShiftDocumentsRows(documentsObj, fiscalNum), jsonDocuments, fiscalNum);
                break;
            }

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
                ret = new MyAsyncTaskResult(buildPeriodicalReportPreviewPayload(con, user, conf, dateStart, dateStop));
                break;
            }

            case PRRO_SERVICE_INPUT:
            case PRRO_SERVICE_OUTPUT: {
                String err;
                PrroConf conf = (PrroConf) params[0];
                // params[1] must be a boxed Double, because an Integer here throws
                // ClassCastException.
                double sum = (Double) params[1];
                // Service input and service output share one path, and this flag alone selects the
                // direction.
                boolean serviceInput = mAction == AsyncAction.PRRO_SERVICE_INPUT;

                if(!isOnline) {
                    err = mListener.getContext().getString(R.string.no_internet_connection);
                    throw new MyCustomException(err);
                }

                if(conf.isCheckbox()) {
                    throw new MyCustomException("Службове внесення/винесення для Checkbox у цій версії не підтримується.");
                }

                // The state request is made only when the local number is unknown, so the Closed
                // check runs only in that case too.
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

            case PRRO_SEND_CHECK: {
                User user = (User) params[0];
                int iConf = (Integer) params[1];
                BillHeader billHeader = (BillHeader) params[2];
                PayType pt = (PayType) params[4];

                boolean isReturn = billHeader.ncReturn()>0;

                HashMap<String, String> addValues = new HashMap<>();

                // Optional trailing params start at index 5. Any Boolean true marks the check as a
                // return, on top of ncReturn, and a Map replaces addValues, so the last Map wins.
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
                    // Configuration errors for the selected PRRO stop the check before any network
                    // request or database write.
                    err = PrroHelper.getPrroConfigError(getSafeContext(), user, iConf, true);
                    if(err!=null)
                        throw new MyCustomException(err);
                    preflightPendingCheckboxSlots(con, user, billHeader.number());

                    if(user.prroConfList().get(iConf).isCheckbox()) {
                        ret = sendCheckboxCheck(con, user, iConf, billHeader, pt, isReturn, addValues);
                        // This break leaves the switch from inside the try, so the Checkbox result
                        // is returned without reaching the catch.
                        break;
                    }

                    // A local number of 0 means the next number is unknown, so it is read from the
                    // server state. This is also the only point where a closed shift is detected
                    // and, when forced, opened automatically.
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
                            // A closed shift is opened automatically only when isForceShift is
                            // set. Otherwise the sale is refused.
                            if(!user.prroConfList().get(iConf).isForceShift) {
                                err = App.getContext().getString(R.string.shift_is_not_opened);
                                throw new MyCustomException(err);
                            }

                            String xmlDoc = SamplesXml.getXmlOpenShift(user.prroConfList().get(iConf), new Date(), hashPrevVal, idOffline);
                            Ticket ticket = sendDoc(user.prroConfList().get(iConf), xmlDoc);
                            Log.d(TAG, "Ticket: " + ticket);
                            // The local number advances once for the opening document, so the
                            // check that follows uses the next one.
                            user.prroConfList().get(iConf).orderNextLocalNum++;
                        }
                    }

                    PrroConf conf = user.prroConfList().get(iConf);

                    CheckDiscountData discountData = loadCheckDiscountData(con, billHeader.number());
                    // The overall discount is applied only to sales, only when the configuration
                    // enables it, and only when it exceeds 0.0001. This keeps floating-point
                    // residue from triggering the price restoration.
                    boolean withDiscount = !isReturn && conf.isOverallDiscount && discountData.checkDiscount>0.0001;
                    double taxRateA = conf.aStav;
                    double taxRateB = conf.bStav;
                    double taxRateC = conf.cStav;

                    List<ROW> rows = new ArrayList<>();
                    List<String> previewAddedCodes = new ArrayList<>();
                    boolean hasItemsA = false, hasItemsB = false, hasItemsC = false;
                    double sumA = 0.0, sumB = 0.0, sumC = 0.0;
                    double taxA = 0.0, taxB = 0.0, taxC = 0.0;
                    double rawItemsTotal = 0.0;
                    double taxAmount = 0.0;

                    String strSql = "SELECT F.`Code`, F.Nt, F.Ei, F.Quant, F.Price, F.C2, F.Dat, CAST(IFNULL(Ukt.Code, '') AS CHAR) AS UKTZED FROM `Fiscal` AS F LEFT JOIN `Codes_to_codes` AS Ukt ON Ukt.Parent=F.Code AND Ukt.Uktzed=1 WHERE F.Nc=" + billHeader.number() + " AND " + buildPrroFilterCondition(iConf, "F.");
                    try (Statement stmt = con.createStatement()) {
                        try (ResultSet rs = stmt.executeQuery(strSql)) {
                            if (rs.next()) {
                                do {
                                    // Return quantities may be stored as negatives. The fiscal
                                    // document needs them positive, so returns use the absolute
                                    // value.
                                    double qNum = isReturn ? Math.abs(rs.getDouble("Quant")) : rs.getDouble("Quant");
                                    double priceBeforeDiscount = rs.getDouble("Price");
                                    if (withDiscount) {
                                        // With an overall discount, the stored price is already
                                        // discounted. The row goes out at the restored
                                        // pre-discount price, and the discount is declared once at
                                        // check level in CHECKTOTAL.
                                        priceBeforeDiscount = DiscountHelper.restorePriceBeforeOverallDiscount(
                                                priceBeforeDiscount,
                                                billHeader.sumTotal(),
                                                discountData.checkDiscount);
                                    }
                                    double sum = qNum * priceBeforeDiscount;
                                    sum = round(sum, 2);
                                    // rawItemsTotal uses the stored, discounted price, while
                                    // taxAmount accumulates the restored sums. Their difference
                                    // becomes the overall discount. For example, restored rows of
                                    // 110 against stored rows of 100 give a discount of 10. Each
                                    // line is rounded to 2 places before it is added.
                                    rawItemsTotal += round(qNum * rs.getDouble("Price"), 2);

                                    int c2 = rs.getInt("C2"); // Налоговая литера
                                    String taxLit;
                                    // C2 maps to tax letters as follows: 3 and 6 get letter 2
                                    // only, 2 and 5 get letters 1 and 2 together, 7 and 8 get
                                    // letter 3, 9 and 10 get no letter, and every other value gets
                                    // letter 1.
                                    if(c2==3 || c2==6) taxLit = conf.taxLitera2;
                                    else if(c2==2 || c2==5) taxLit = conf.taxLitera1 + conf.taxLitera2;
                                    else if (c2==7 || c2==8) taxLit = conf.taxLitera3;
                                    else if (c2==9 || c2==10) taxLit = "";
                                    else taxLit = conf.taxLitera1;

                                    // Суммы налога по позиции для `SumA`/`SumB`
                                    double curSumA = 0, curSumB = 0;

                                    String excisecodes = "";
                                    try (PreparedStatement ps1 = con.prepareStatement("SELECT `Etax` FROM `Main_etax_hist` WHERE `Ndoc`=? AND `Code`=? ORDER BY `Ind`")) {
                                        ps1.setLong(1, billHeader.number());
                                        ps1.setString(2, rs.getString("Code"));
                                        try (ResultSet rsExciseLabels = ps1.executeQuery()) {
                                            // Excise labels are emitted once per item code. Only
                                            // the first row with a given code receives them,
                                            // numbered from 1 in `Ind` order, and later rows with
                                            // the same code get an empty string.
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
                                        // Any failure while reading excise labels, including a SQL
                                        // error, is replaced by this message, and the original
                                        // cause is not attached.
                                        throw new MyCustomException("Ошибка чтения в таблицу `Main_etax_hist`");
                                    }

                                    rows.add(new ROW(rs.getString("Code"), normalizeUktzedCode(rs.getString("UKTZED")), rs.getString("Nt"), 0, rs.getInt("Ei") == 1 ? "кг" : "шт", qNum, priceBeforeDiscount, taxLit, sum, excisecodes));

                                    taxAmount += sum;

                                    // This switch must agree with the letter mapping above. Codes
                                    // 0, 1 and 4 add to group A, 2 and 5 add to A and B, 3 and 6
                                    // add to B, and 7 and 8 add to C with no tax amount. 9, 10 and
                                    // any other code add to no group.
                                    switch (c2) {
                                        case 0:
                                        case 4:
                                            hasItemsA = true;
                                            sumA += sum;
                                            // Prices include tax, so the tax is extracted from the
                                            // gross amount with rate / (rate + 100). For example,
                                            // a sum of 120 at rate 20 gives 120 * 20 / 120 = 20.
                                            curSumA = sum * taxRateA / (taxRateA + 100);
                                            taxA += curSumA;
                                            break;
                                        case 1:
                                            hasItemsA = true;
                                            sumA += sum;
                                            curSumA = sum * taxRateA / (taxRateA + 100);
                                            taxA += curSumA;
                                            break;
                                        case 2:
                                        case 5:
                                            hasItemsA = true;
                                            hasItemsB = true;
                                            sumB += sum;
                                            curSumB = sum * taxRateB / (taxRateB + 100);
                                            taxB += curSumB;
                                            sumA += sum;
                                            // Lines with C2 2 or 5 carry both taxes. The B tax is
                                            // taken out of the gross amount first, and the A tax
                                            // is then computed on what remains. For example, with
                                            // B at 5 and A at 20, a sum of 105 gives B = 5 and A =
                                            // (105 - 5) * 20 / 120 = 16.67. The full sum is added
                                            // to both sumA and sumB.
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
                                        case 7:
                                        case 8:
                                            hasItemsC = true;
                                            sumC += sum;
                                            break;
                                        default:
                                            break;
                                    }

                                    // The update matches by bill number and code, so every row of
                                    // the bill with this code gets the values of the row currently
                                    // being processed. Zero matched rows counts as a failure.
                                    try (PreparedStatement ps1 = con.prepareStatement("UPDATE `Fiscal` SET `SumA`=?, `SumB`=? WHERE `Nc`=? AND `Code`=?")) {
                                        ps1.setDouble(1, curSumA);
                                        ps1.setDouble(2, curSumB);
                                        ps1.setLong(3, billHeader.number());
                                        ps1.setString(4, rs.getString("Code"));
                                        int cc1 = ps1.executeUpdate();
                                        if (cc1 == 0) {
                                            err = "Ошибка записи в таблицу `Fiscal`";
                                            throw new MyCustomException(err);
                                        }
                                    } catch (Exception e) {
                                        // This catch also wraps the zero-rows exception thrown
                                        // just above, so both cases surface with the same message.
                                        throw new MyCustomException("Ошибка записи в таблицу `Fiscal`");
                                    }
                                } while (rs.next());
                            } else {
                                // A bill with no rows matching the PRRO filter is refused before
                                // any document is built or sent.
                                err = "Не знайдено позицій для фіскалізації.";
                                throw new MyCustomException(err);
                            }
                        }
                    }

                    final List<CHECKTAX> checkTaxes = new ArrayList<>();

                    PaymentFormsData paymentData = buildPaymentFormsData(
                            con, billHeader.number(), pt,
                            rawItemsTotal,
                            billHeader.sumTotal(),
                            isReturn,
                            addValues);
                    // The overall discount is the restored total minus the discounted total,
                    // clamped by clampMoney. It stays 0.0 unless withDiscount is set.
                    double totalOverallDiscount = withDiscount
                            ? DiscountHelper.clampMoney(taxAmount - rawItemsTotal)
                            : 0.0;
                    // The declared total subtracts the bonus part of the payment, and the same
                    // bonus is added to the overall discount. For example, raw 100 with a bonus of
                    // 5 and a check discount of 10 gives a total of 95 and a discount of 15.
                    CHECKTOTAL total = new CHECKTOTAL(DiscountHelper.roundMoney(rawItemsTotal - paymentData.bonusDiscount));
                    totalOverallDiscount = DiscountHelper.roundMoney(totalOverallDiscount + paymentData.bonusDiscount);
                    // The discount is attached only above the same 0.0001 tolerance used for
                    // withDiscount, so rounding noise does not produce an empty discount element.
                    if(totalOverallDiscount>0.0001)
                        total.withOverallDiscount(totalOverallDiscount);

                    // The tax groups are declared with codes 0, 1 and 3 and only when at least one
                    // row belongs to them. taxC stays 0.0 because no branch adds to it.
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
                    // Each check gets a fresh upper-case UUID. The document type is 1 for a return
                    // and 0 for a sale.
                    CHECKHEAD header = CHECKHEAD.fromSettings(user.prroConfList().get(iConf), UUID.randomUUID().toString().toUpperCase(), 0, isReturn ? 1 : 0, date);
                    if(isReturn) {
                        // A return must reference the fiscal number of the original sale, which is
                        // looked up from the bill.
                        header.ORDERRETNUM = loadReturnOrderTaxNum(con, billHeader, iConf);
                    }

                    CHECKPAY[] payments = paymentData.payments;
                    CHECKTAX[] taxes = checkTaxes.toArray(new CHECKTAX[0]);

                    CHECK check = new CHECK(header, total, payments, taxes, rows.toArray(new ROW[0]));

                    String xmlDoc = check.toXml();
                    // sendDoc throws on rejection. When it does, the local number below is not
                    // advanced and the bill rows are not marked as fiscalized.
                    Ticket ticket = sendDoc(user.prroConfList().get(iConf), xmlDoc);

                    Log.d(TAG, "Ticket: " + ticket);
                    user.prroConfList().get(iConf).orderNextLocalNum++;

                    String prres = xmlDoc + "\n\n" + App.getContext().getString(R.string.fiscal_number) + ": " + ticket.ORDERTAXNUM + ", " + ticket.ORDERNUM + "\n\n";

                    // The fiscal number, the header time and the register number are written back
                    // only to rows matching the same PRRO filter used for the SELECT. Zero rows
                    // counts as a failure, even though the document has already been accepted.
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
                        throw new MyCustomException("Ошибка записи в таблицу `Fiscal`");
                    }

                    enrichAdditionalPrintValuesWithBonusInfo(con, user, billHeader.number(), iConf, isReturn, addValues);
                    FiscalPrintData printData = loadFiscalPrintData(con, user, String.valueOf(billHeader.number()), iConf, addValues);
                    // Print extras are cached under the fiscal number so a later reprint by that
                    // number can reuse them.
                    cacheFiscalPrintExtras(ticket.ORDERTAXNUM, printData.addValues);

                    ret = new MyAsyncTaskResult(
                            null,
                            ticket,
                            prres,
                            PrintHelper.buildCheckPreview(mListener.getContext(), con, user, printData.header, printData.items, pt, TPL_TYPE.FISCAL_CHECK, printData.addValues)
                    );
                } catch (Exception ex) {
                    // Errors in this action are returned inside the result instead of being
                    // thrown, so the listener receives them like a normal completion.
                    ret = new MyAsyncTaskResult(ex, null, null, (String) null);
                }
                break;
            }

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

                    // Rows are copied to `Fiscal_err` with the note before they are deleted. If
                    // the copy fails, the originals stay in `Fiscal`.
                    strSql = "INSERT INTO `Fiscal_err` (`Code`, `Nt`, `Ss`, `Nac`, `Sprice`, `Price`, `Ei`, `Quant`, `Sh`, `Cat`, `Noskid`, `Nn`, `Oldq`, `Newq`, `Dat`, `Nc`, `Fil`, `Printer`, `Nstav`, `OrderTaxNum`, `OrderDateTime`, `CashRegNum`, `C2`, `SumA`, `SumB`, `Com`) " +
                            "SELECT `Code`, `Nt`, `Ss`, `Nac`, `Sprice`, `Price`, `Ei`, `Quant`, `Sh`, `Cat`, `Noskid`, `Nn`, `Oldq`, `Newq`, `Dat`, `Nc`, `Fil`, `Printer`, `Nstav`, `OrderTaxNum`, `OrderDateTime`, `CashRegNum`, `C2`, `SumA`, `SumB`, ? " +
                            "FROM `Fiscal` WHERE `Nc`=? AND " + buildPrroFilterCondition(iConf, "");

                    try (PreparedStatement ps = con.prepareStatement(strSql)) {
                        // The note is limited to 250 characters. StringUtils.abbreviate puts the
                        // ellipsis inside that limit.
                        ps.setString(1, StringUtils.abbreviate(note, 250));
                        ps.setLong(2, billHeader.number());
                        int ccc = ps.executeUpdate();
                        if (ccc == 0) {
                            err = "Ошибка записи в таблицу `Fiscal_err`";
                            throw new Exception(err);
                        }
                    }

                    strSql = "DELETE FROM `Fiscal` WHERE `Nc`=" + billHeader.number() + " AND " + buildPrroFilterCondition(iConf, "");

                    try (Statement s = con.createStatement()) {
                        int ccc0 = s.executeUpdate(strSql);
                        // Deleting nothing is an error, because it means the copy above and the
                        // delete saw different rows.
                        if (ccc0 == 0) {
                            err = "Ошибка удаления из таблицы `Fiscal` при переносе в `Fiscal_err`";
                            throw new Exception(err);
                        }
                    }

                    ret = new MyAsyncTaskResult((Object) null);

                } catch (Exception ex) {
                    ret = new MyAsyncTaskResult(ex);
                }
                break;
            }

            case PRRO_PREPARE_REPRINT: {
                String refNum = params.length>1 ? StringUtils.trimToEmpty(String.valueOf(params[1])) : "";
                ret = new MyAsyncTaskResult(prepareReprintReceipts(con, refNum), refNum);
                break;
            }

            case PRRO_PRINT_CHECK: {
                User user = (User) params[0];
                String refNum = String.valueOf(params[1]);
                Integer preferredPrroIndex = null;
                HashMap<String, String> addValues = null;
                // Trailing params are matched by type. A Number sets the PRRO index, a Map sets
                // the print values, and any other value is parsed as an int. Integer.MIN_VALUE
                // marks a value that could not be parsed and is ignored. Later params override
                // earlier ones.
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
                    String err;

                    if(!isOnline) {
                        err = mListener.getContext().getString(R.string.no_internet_connection);
                        throw new MyCustomException(err);
                    }

                    // A receipt that resolves to a Checkbox configuration is printed from the text
                    // Checkbox returns, and the local bill data is not used.
                    CheckboxReceiptReference reference = resolveCheckboxReceiptReference(con, user, refNum, preferredPrroIndex);
                    if(reference!=null) {
                        String check_str_checkbox = checkboxClient(reference.conf).getReceiptText(reference.fiscalCode);
                        printText(con, user, check_str_checkbox);
                        ret = new MyAsyncTaskResult(null, refNum, check_str_checkbox);
                        break;
                    }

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

            case PRRO_PREVIEW_CHECK: {
                User user = (User) params[0];
                String refNum = String.valueOf(params[1]);
                Integer preferredPrroIndex = null;
                HashMap<String, String> addValues = null;
                // This uses the same parameter rules as PRRO_PRINT_CHECK, but it only builds the
                // preview and never prints.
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
                        String previewText = checkboxClient(reference.conf).getReceiptText(reference.fiscalCode);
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

            // This is the same path as PRRO_PRINT_Z_REPORT: the text is printed as given, and any
            // error is returned in the result.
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

            // An action with no case here is reported as unsupported instead of returning null.
            default: {
                String err = mListener.getContext().getString(R.string.unsupported_async_action);
                throw new Exception(err);
            }
        }
        return ret;
    }

}
