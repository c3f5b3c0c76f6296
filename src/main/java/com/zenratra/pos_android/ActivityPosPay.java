/*
 * Drives the payment screen for one bill. It shows the bill's items and total and lets the cashier
 * pick a way to pay: cash, bank card, a Wi-Fi card terminal, a mixed split, or deleting the bill.
 * The payment runs in background tasks, and afterwards a queue of fiscal totals is walked to send,
 * print or skip each fiscal check before IsBillPaid is returned to the caller. Bill data arrives
 * through PosPayViewModel's LiveData, and each successful load refreshes the list and continues a
 * chain of optional follow-up activities driven by flags in mConfKas. AsyncPosPay, AsyncPos and
 * AsyncPrro report back through AsyncListener.postResult, keyed by AsyncAction. They are held in
 * static fields so they can be detached and re-attached across configuration changes, while most
 * other state is saved to and restored from the instance-state Bundle.
 */
package com.zenratra.pos_android;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenratra.booking.util.SimpleTextWatcher;
import com.zenratra.pos_android.async.AsyncAction;
import com.zenratra.pos_android.async.AsyncListener;
import com.zenratra.pos_android.async.AsyncPos;
import com.zenratra.pos_android.async.AsyncPosPay;
import com.zenratra.pos_android.async.AsyncPrro;
import com.zenratra.pos_android.async.MixedPaymentHelper;
import com.zenratra.pos_android.data.BillHeader;
import com.zenratra.pos_android.data.BillItem;
import com.zenratra.pos_android.data.MixedPaymentData;
import com.zenratra.pos_android.data.PayType;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.databinding.ActivityPosPayBinding;
import com.zenratra.pos_android.databinding.DialogChangeCashboxBinding;
import com.zenratra.pos_android.databinding.DialogPosPricetagsPdfOptionsBinding;
import com.zenratra.pos_android.print.TPL_TYPE;
import com.zenratra.pos_android.prro.ActivityPrro;
import com.zenratra.pos_android.prro.POSTerminal.Ticket;
import com.zenratra.pos_android.prro.PrroConf;
import com.zenratra.pos_android.prro.PrroHelper;
import com.zenratra.pos_android.terminal.PrivatTerminalClient;
import com.zenratra.pos_android.ui.pos_pay.PosPayViewModel;
import com.zenratra.pos_android.util.DecimalDigitsInputFilter;
import com.zenratra.pos_android.util.MixedPaymentDialogHelper;
import com.zenratra.pos_android.util.MyAsyncTaskResult;
import com.zenratra.pos_android.util.TerminalButtonIconHelper;
import com.zenratra.pos_android.util.TerminalWaitDialogHelper;
import com.zenratra.pos_android.util.Util;
import com.zenratra.pos_android.view.GreenRedDialog;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Triple;

public class ActivityPosPay extends AppCompatActivity implements AsyncListener {
    /**
     * Request code shared by the hand-discount activity and the four numbered action activities.
     * onActivityResult treats all their results alike: it reloads the bill on RESULT_OK and
     * otherwise moves straight to the next action.
     */
    private final static int REQUEST_NEXT_ACTIVITY_ACTION = 1000;
    /**
     * Upper bound of the do-while in startNextAdditionalAction, which probes the flags and_act_1
     * through and_act_4 in mConfKas.
     */
    private final static int MAX_ADD_ACTION_COUNT = 4;

    /**
     * Request code for ActivityLiqpay. Only a return with resultCode LIQPAY_OK starts a
     * CREDIT_BANK payment in onActivityResult.
     */
    private final static int LIQPAY_DIALOG = 131;
    private final static int LIQPAY_OK = 777;

    /**
     * Request code for ActivityPrro, launched from the PRRO button through openPrroActivity.
     */
    private final static int REQUEST_PRRO_ACTIVITY = 1008;

    /**
     * Compared, trimmed and case-insensitively, with the term or term2 value of mConfKas. It
     * decides whether a terminal button is shown and whether a terminal purchase may start.
     */
    private final static String PRIVAT_WIFI_TERMINAL = "Приватбанк (WiFi)";
    /**
     * Terminal index. TERMINAL_2 makes getTerminalConfigValue read the second set of keys (term2,
     * priv_term_ip_2 and so on); any other value reads the first set.
     */
    private final static int TERMINAL_1 = 1;
    private final static int TERMINAL_2 = 2;

    // State
    PayType             mPayType;
    /**
     * mUser and mBillHeader come from the intent and are also handed to the ViewModel factory.
     * mBillHeader is later replaced by each successful bill load.
     */
    User                mUser;
    BillHeader          mBillHeader;
    /**
     * Cash-register settings, read for the terminal keys, handdiscount, the and_act_N flags and
     * isquant. They come from the intent or the Bundle, or are fetched by POS_GET_CONF_KAS after
     * the first bill load when still null. startNextAdditionalAction reads them without a null
     * check, so they must be set before it runs.
     */
    ContentValues       mConfKas;
    /**
     * Bill lines from the latest load. The adapter, the payment tasks and the price-tag PDF all
     * read this same list; null means no load has finished yet, and canStartPayBill then refuses
     * to pay.
     */
    ArrayList<BillItem> mBillItemList;
    boolean             mHasDiscountCardInBill;
    /**
     * Number of the last numbered follow-up action tried, with 0 meaning none yet.
     * startNextAdditionalAction increments it before probing, so each action is offered at most
     * once per pass.
     */
    int                 mCurrAddActionNumber = 0;
    ContentValues       mLayoutWidths;
    /**
     * Tax number of the last successfully fiscalized check, passed to PRRO_PRINT_CHECK when the
     * user asks to print it.
     */
    String              mFfnumchek;
    /**
     * Message of the last PRRO_SEND_CHECK failure, reused as the reason sent with
     * PRRO_NOT_SEND_CHECK.
     */
    String              mFiscalErrorText;
    /**
     * Which payment kinds the loaded bill allows. Left enables cash (orange), middle the bank card
     * (blue) and right the green button.
     */
    Triple<Boolean, Boolean, Boolean> mAvailablePayTypes;
    /**
     * Extra placeholder values for check templates: card details from the terminal plus values
     * merged from PAY_BILL results. They are passed to every print and fiscal-send task started
     * afterwards.
     */
    Map<String, String> mAdditionalPrintValues;
    /**
     * Last options confirmed in the price-tag PDF dialog, used as its starting values next time.
     */
    ContentValues       mPricetagsPdfOptions;
    /**
     * Set once the hand-discount activity has been launched. startNextAdditionalAction runs again
     * after every reload, and this flag makes it offer the hand discount only once.
     */
    boolean             mHandDiscountHandled;
    /**
     * Reported by follow-up activities through the ManualDiscountApplied extra and forwarded to
     * every PAY_BILL call.
     */
    boolean             mManualDiscountApplied;
    /**
     * Split amounts chosen in the mixed-payment dialog. They are sent only when mPayType is
     * COMBINED and are cleared by each single-method payment path.
     */
    MixedPaymentData    mMixedPaymentData;

    // Background tasks (the static ones are re-attached via onAttached/onDetached)
    static AsyncPosPay mAsyncPay;
    /**
     * One reference is kept per task kind, so starting another task of the same kind overwrites
     * it. postResult clears all three whenever any task reports.
     */
    static AsyncPos    mAsyncPos;
    static AsyncPrro   mAsyncPrro;
    /**
     * Not static, so it is not re-attached after rotation; onDestroy cancels it through
     * cancelPrivatTask.
     */
    PrivatTerminalTask mPrivatTerminalTask;
    /**
     * Socket client created on the terminal task's background thread and closed from the main
     * thread by closePrivatClient.
     */
    PrivatTerminalClient mPrivatClient;
    /**
     * Non-null while the mixed-payment data is loading; showMixedPaymentDialog uses it to refuse a
     * second load at the same time.
     */
    LoadMixedPaymentDialogTask mLoadMixedPaymentDialogTask;

    // Adapter
    AdapterPayItem      mAdapterPayBillItem;

    // UI Components
    ActivityPosPayBinding binding;
    /**
     * Created lazily by ensureTerminalDialog when the first terminal payment starts.
     */
    TerminalWaitDialogHelper mTerminalDialogHelper;
    PosPayViewModel viewModel;

    /**
     * Wires the whole screen, and the order of steps matters. The theme is applied before
     * super.onCreate and inflation, and intent extras are read before the ViewModel factory
     * captures mUser and mBillHeader. Saved state is restored before the visibility helpers and
     * listeners that read it, and the two LiveData observers at the end carry the rest of the
     * flow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The user is read separately here so the client theme can be applied before
        // super.onCreate and before any view is inflated.
        final User themeUser = getIntent() != null
                ? getIntent().getParcelableExtra("User")
                : null;
        Util.applyClientTheme(this, themeUser, false);
        super.onCreate(savedInstanceState);

        binding = ActivityPosPayBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Keeps the keyboard closed on entry. editCash below also starts non-focusable and opens
        // the keyboard only when tapped.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Intent intent = getIntent();
        if (intent != null) {
            mUser = intent.getParcelableExtra("User");
            mBillHeader = intent.getParcelableExtra("BillHeader");
            if (null != getIntent()) {
                mLayoutWidths = getIntent().getParcelableExtra("LayoutWidths");
            }
            mConfKas = intent.getParcelableExtra("ConfKas");
        }

        // ViewModelProvider calls the factory only when no PosPayViewModel exists yet for this
        // activity. After rotation the existing ViewModel keeps the user and header it was created
        // with.
        this.viewModel = new ViewModelProvider(ActivityPosPay.this, new ViewModelProvider.Factory() {
            @NonNull
            @Override
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                return (T)new PosPayViewModel(mUser, mBillHeader);
            }
        }).get(PosPayViewModel.class);

        // Restore state after rotation, or initialize from intent extras
        if (savedInstanceState == null) {
            // On a fresh start, cash is the default method. The follow-up counter and the two
            // discount flags come from the caller's extras, defaulting to 0 and false.
            mPayType = PayType.CASH;
            mCurrAddActionNumber = intent != null ? intent.getIntExtra("CurrAddActionNumber", 0) : 0;
            mHasDiscountCardInBill = false;
            mHandDiscountHandled = intent != null && intent.getBooleanExtra("HandDiscountHandled", false);
            mManualDiscountApplied = intent != null && intent.getBooleanExtra("ManualDiscountApplied", false);
        } else {
            // After recreation, every field saved in onSaveInstanceState is read back. mBillHeader
            // and mLayoutWidths are not among them and keep the intent values read above.
            mPayType = (PayType)savedInstanceState.getSerializable("PayType");
            mConfKas = savedInstanceState.getParcelable("ConfKas");
            mCurrAddActionNumber = savedInstanceState.getInt("CurrAddActionNumber");
            mFiscalErrorText = savedInstanceState.getString("FiscalErrorText");
            mBillItemList = savedInstanceState.getParcelableArrayList("BillItemList");
            mHasDiscountCardInBill = savedInstanceState.getBoolean("HasDiscountCardInBill", false);
            mFfnumchek = savedInstanceState.getString("FfNumCheck");
            mPricetagsPdfOptions = savedInstanceState.getParcelable("PricetagsPdfOptions");
            mAdditionalPrintValues = (HashMap<String, String>)savedInstanceState.getSerializable("AdditionalPrintValues");
            mHandDiscountHandled = savedInstanceState.getBoolean("HandDiscountHandled", false);
            mManualDiscountApplied = savedInstanceState.getBoolean("ManualDiscountApplied", false);
            mMixedPaymentData = (MixedPaymentData)savedInstanceState.getSerializable("MixedPaymentData");
        }

        // Reads mConfKas, so on a fresh start without a ConfKas extra both terminal buttons stay
        // hidden until POS_GET_CONF_KAS returns.
        updateTerminalButtonVisibility();
        updateDebtButtonVisibility(mHasDiscountCardInBill);

        binding.tvTitle.setText(R.string.issue_bill);
        binding.tvLabelBillNum.setText(getString(R.string.number_bill) + ":");

        binding.ibPrroBtn.setOnClickListener(v -> openPrroActivity());
        binding.ibPricetagsBtn.setOnClickListener(v -> showPricetagsPdfDialog());

        binding.viewProgress.setVisibility(View.GONE);

        // With andr_liqpay_enable at 0, the yellow button becomes a danger-styled Cancel that
        // offers to delete the bill. With any other value it keeps its layout text and gets the
        // outlined style.
        if (mUser.andr_liqpay_enable() == 0) {
            binding.btnYellow.setText(getString(R.string.cancel));
            Util.styleDangerActionButton(binding.btnYellow, this);
        } else {
            Util.styleOutlinedActionButton(binding.btnYellow, this);
        }

        // A value of 1 starts LOAD_LIQPAY, whose result in postResult opens ActivityLiqpay. A
        // value of 0 offers deletion, and any other value makes the button do nothing.
        binding.btnYellow.setOnClickListener((v) -> {
            if (mUser.andr_liqpay_enable() == 1) {
                mAsyncPay = new AsyncPosPay(ActivityPosPay.this, AsyncAction.LOAD_LIQPAY);
                mAsyncPay.execute();
            }
            if (mUser.andr_liqpay_enable() == 0) {
                new GreenRedDialog.Builder(ActivityPosPay.this)
                        .setMessage(getString(R.string.receipt_not_issued_yet_delete_or_return))
                        .setPositiveButton(getString(R.string.delete_bill), (dlgIface, i) -> {
                            // On success, POS_DELETE_BILL returns IsBillDeleted=true to the caller
                            // and finishes.
                            mAsyncPos = new AsyncPos(ActivityPosPay.this, AsyncAction.POS_DELETE_BILL);
                            mAsyncPos.execute(mUser, mBillHeader, mBillItemList);
                        })
                        .setNegativeButton(R.string.return_to_edit, null)
                        .setCancelable(false)
                        .show();
            }
        });

        // Direct bank-card payment with no terminal and no extra print values.
        binding.btnBlue.setOnClickListener((v) -> startBankPayment(null));

        binding.btnTerminalPrivat.setOnClickListener((v) -> startPrivatTerminalPayment(TERMINAL_1));

        binding.btnTerminalPrivat2.setOnClickListener((v) -> startPrivatTerminalPayment(TERMINAL_2));

        binding.btnGreen.setOnClickListener((v) -> showMixedPaymentDialog());

        // Cash payment. It resets any earlier mixed split so executePayBill does not send it.
        binding.btnOrange.setOnClickListener((v) -> {
            mPayType = PayType.CASH;
            mMixedPaymentData = null;
            if (!canStartPayBill()) {
                return;
            }
            startPayBillFlow(null);
        });

        binding.editCash.setFilters(new InputFilter[]{
                new DecimalDigitsInputFilter(6, 2, false),
        });
        binding.editCash.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // A comma is accepted as the decimal separator, and empty input counts as 0.
                // Example: cash "100,5" with a bill sum of 87.30 gives 100.5 − 87.30 = 13.20,
                // shown as change.
                double cash = StringUtils.isNotEmpty(s.toString())
                        ? Double.parseDouble(StringUtils.replaceChars(s.toString(), ',' ,'.'))
                        : 0.0;
                double change = cash - mAdapterPayBillItem.getItemSum();
                binding.editChange.setText(String.format(Locale.US, "%.2f", change));
                // Cash is accepted when the change is at least −0.005, a half-cent tolerance for
                // floating-point sums. A sum of 10.004 with cash 10.00 gives −0.004 and keeps the
                // button enabled, while cash 9.99 against 10.004 gives −0.014 and disables it.
                binding.btnOrange.setEnabled(change >= -0.005 ? true : change >= 0.0 ? true : false);
            }
        });

        // Done or Enter locks the field again and hides the keyboard, returning it to the
        // non-focusable state set below.
        binding.editCash.setOnEditorActionListener((v, actionId, event) -> {
            if ((actionId == EditorInfo.IME_ACTION_DONE) || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))) {
                binding.editCash.setFocusable(false);
                binding.editCash.setFocusableInTouchMode(false);
                binding.editCash.setCursorVisible(false);
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(binding.editCash.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                return true;
            }
            return false;
        });
        binding.editCash.setFocusable(false);
        binding.editCash.setFocusableInTouchMode(false);
        binding.editCash.setCursorVisible(false);
        // Tapping the locked field unlocks it and clears it so a new amount is typed from scratch.
        // The cleared text makes the watcher show minus the bill sum as change, which disables
        // cash payment until enough is entered.
        binding.editCash.setOnClickListener((v) -> {
            if (!binding.editCash.isFocusable()) {
                binding.editCash.setFocusable(true);
                binding.editCash.setFocusableInTouchMode(true);
                binding.editCash.setCursorVisible(true);
                binding.editCash.setText("");
                binding.editCash.requestFocus();
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(binding.editCash, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // Position 0 of this list is the column header; the adapter maps item rows to
        // mBillItemList at position − 1.
        binding.rvPayBillItem.setHasFixedSize(true);
        binding.rvPayBillItem.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mAdapterPayBillItem = new AdapterPayItem();
        binding.rvPayBillItem.setAdapter(mAdapterPayBillItem);

        // mBillHeader must be non-null here, because it is read before any reload has run.
        binding.tvPayNum.setText(String.valueOf(mBillHeader.number()));

        // Pay-type chooser. Each branch acts only while isStateChanging() is true and then calls
        // complete() on that change. On SUCCESS the dialog enables its three buttons from the
        // Triple, and picking one only sets mPayType for later payments without starting one.
        this.viewModel.getShowPayTypeDialog().observe(ActivityPosPay.this, data -> {
            switch (data.getState()) {
                case LOADING:
                    binding.viewProgress.setVisibility(View.VISIBLE);
                    break;
                case ERROR:
                    binding.viewProgress.setVisibility(View.GONE);
                    if (data.isStateChanging()) {
                        Util.getSnackBarError(
                                binding.getRoot(),
                                data.getStateChanging().getMessage()
                        ).show();
                        data.getStateChanging().complete();
                    }
                    break;
                case SUCCESS:
                    binding.viewProgress.setVisibility(View.GONE);
                    if (data.isStateChanging()) {
                        DialogChangeCashboxBinding dialogBinding
                            = DialogChangeCashboxBinding.inflate(getLayoutInflater());
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPosPay.this);
                        builder.setView(dialogBinding.getRoot());
                        final AlertDialog changeDialog = builder.show();

                        dialogBinding.btnCash.setEnabled(data.getData().getLeft());
                        dialogBinding.btnCash.setOnClickListener((v) -> {
                            mPayType = PayType.CASH;
                            changeDialog.dismiss();
                        });
                        dialogBinding.btnCreditBank.setEnabled(data.getData().getMiddle());
                        dialogBinding.btnCreditBank.setOnClickListener((v) -> {
                            mPayType = PayType.CREDIT_BANK;
                            changeDialog.dismiss();
                        });
                        dialogBinding.btnCreditCash.setEnabled(data.getData().getRight());
                        dialogBinding.btnCreditCash.setOnClickListener((v) -> {
                            mPayType = PayType.CREDIT_CASH;
                            changeDialog.dismiss();
                        });
                        data.getStateChanging().complete();
                    }
                    break;
            }
        });
        // Bill load result, with data slots [0] header, [1] item list, [2] allowed pay types, an
        // optional [3] discount-card flag and an optional [4] bill discount. Missing optional
        // slots default to false and 0.0.
        this.viewModel.getBillData().observe(ActivityPosPay.this, data -> {
            switch (data.getState()) {
                case LOADING:
                    binding.viewProgress.setVisibility(View.VISIBLE);
                    break;
                case ERROR:
                    binding.viewProgress.setVisibility(View.GONE);
                    if (data.isStateChanging()) {
                        Util.getSnackBarError(
                                binding.getRoot(),
                                data.getStateChanging().getMessage()
                        ).show();
                        data.getStateChanging().complete();
                    }
                    break;
                case SUCCESS:
                    binding.viewProgress.setVisibility(View.GONE);
                    if (data.isStateChanging()) {
                        mBillHeader = (BillHeader) data.getData()[0];
                        mBillItemList = (ArrayList<BillItem>) data.getData()[1];
                        mAvailablePayTypes =
                            (Triple<Boolean, Boolean, Boolean>)data.getData()[2];
                        mHasDiscountCardInBill =
                            data.getData().length > 3 && Boolean.TRUE.equals(data.getData()[3]);
                        double billDiscount = data.getData().length > 4
                                ? NumberUtils.toDouble(String.valueOf(data.getData()[4]), 0)
                                : 0.0;

                        invalidateButtons(mAvailablePayTypes, mHasDiscountCardInBill);

                        // The adapter reads mBillItemList directly, so replacing the field and
                        // notifying is enough to redraw the rows and the total.
                        mAdapterPayBillItem.notifyDataSetChanged();
                        binding.tvPaySum.setText(String.format(Locale.US, "%.2f", mAdapterPayBillItem.getItemSum()));
                        binding.editDiscount.setText(String.format(Locale.US, "%.2f", billDiscount));
                        binding.editCash.setText(String.format(Locale.US, "%.2f", mAdapterPayBillItem.getItemSum()));

                        // Every successful load continues the follow-up chain, including reloads
                        // after a follow-up activity. When the settings are still missing they are
                        // fetched first, and the POS_GET_CONF_KAS result continues the chain
                        // instead.
                        if (mConfKas == null) {
                            mAsyncPos = new AsyncPos(ActivityPosPay.this, AsyncAction.POS_GET_CONF_KAS);
                            mAsyncPos.execute(mUser);
                        } else {
                            startNextAdditionalAction();
                        }
                        data.getStateChanging().complete();
                    }
                    break;
            }
        });

    }

    /**
     * Static task references outlive this instance. On a configuration change they are detached
     * here and re-attached in onRestoreInstanceState on the new instance. mBillHeader and
     * mLayoutWidths are not saved; they are read from the intent again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Detach async tasks from this instance
        if (mAsyncPay != null && isChangingConfigurations()) mAsyncPay.onDetached(this);
        // Tasks are detached only during a configuration change. A save while the activity stays
        // alive leaves them attached.
        if (mAsyncPos != null && isChangingConfigurations()) mAsyncPos.onDetached(this);
        if (mAsyncPrro != null && isChangingConfigurations()) mAsyncPrro.onDetached(this);

        // Save mutable state
        outState.putSerializable("PayType", mPayType);
        outState.putParcelable("ConfKas", mConfKas);
        outState.putInt("CurrAddActionNumber", mCurrAddActionNumber);
        outState.putString("FiscalErrorText", mFiscalErrorText);
        outState.putParcelableArrayList("BillItemList", mBillItemList);
        outState.putBoolean("HasDiscountCardInBill", mHasDiscountCardInBill);
        outState.putString("FfNumCheck", mFfnumchek);
        outState.putParcelable("PricetagsPdfOptions", mPricetagsPdfOptions);
        outState.putBoolean("HandDiscountHandled", mHandDiscountHandled);
        outState.putBoolean("ManualDiscountApplied", mManualDiscountApplied);
        outState.putSerializable("MixedPaymentData", mMixedPaymentData);
        // Saved as a HashMap copy because the Bundle needs a Serializable value while the field is
        // declared as Map.
        if (mAdditionalPrintValues != null) {
            outState.putSerializable("AdditionalPrintValues", new HashMap<>(mAdditionalPrintValues));
        }
    }

    /**
     * Runs on the new instance after onCreate; tasks started by the previous instance report to
     * this one from here on.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Re-attach async tasks to the new activity instance
        if (mAsyncPay != null) mAsyncPay.onAttached(this);
        if (mAsyncPos != null) mAsyncPos.onAttached(this);
        if (mAsyncPrro != null) mAsyncPrro.onAttached(this);
    }

    /**
     * Guards UI callbacks, so results arriving after the activity has died are dropped.
     */
    private boolean canHandleUiResult() {
        return Util.isActivityContextAlive(this);
    }

    /**
     * Detaches the static tasks even when no configuration change is happening, so a finishing
     * activity stops receiving their callbacks. The terminal task and the mixed-payment load are
     * cancelled outright because they are never re-attached.
     */
    @Override
    protected void onDestroy() {
        // Detach async listeners from the destroyed activity
        if (mAsyncPay != null) mAsyncPay.onDetached(this);
        if (mAsyncPos != null) mAsyncPos.onDetached(this);
        if (mAsyncPrro != null) mAsyncPrro.onDetached(this);
        cancelPrivatTask();
        if (mLoadMixedPaymentDialogTask != null) {
            mLoadMixedPaymentDialogTask.cancel(true);
            mLoadMixedPaymentDialogTask = null;
        }
        super.onDestroy();
    }

    /**
     * Three result sources. The payment page returning LIQPAY_OK pays by bank card. A follow-up
     * activity returning OK may have changed the bill, so the bill is reloaded and the observer
     * continues the chain; any other result skips the reload and moves on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LIQPAY_DIALOG && resultCode == LIQPAY_OK) {
            mPayType = PayType.CREDIT_BANK;
            mMixedPaymentData = null;
            if (!canStartPayBill()) {
                return;
            }
            startPayBillFlow(null);
        }
        if (requestCode == REQUEST_NEXT_ACTIVITY_ACTION) {
            if (resultCode == RESULT_OK) {
                // Overwritten only when the activity reports it, so an earlier true is kept
                // otherwise.
                if (data != null && data.hasExtra("ManualDiscountApplied")) {
                    mManualDiscountApplied = data.getBooleanExtra("ManualDiscountApplied", false);
                }
                this.viewModel.posReloadBill();
            } else
                startNextAdditionalAction();
        }
    }

    @Override
    public Context getContext() {
        return ActivityPosPay.this;
    }

    @Override
    public void showProgress(AsyncAction asyncAction, boolean b) {
        if (!canHandleUiResult()) {
            return;
        }
        binding.viewProgress.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    /**
     * Single callback for all task kinds, dispatched on asyncAction. A task-level error shows a
     * plain dialog and stops that flow, while errors carried inside the result arrays are handled
     * per action below.
     */
    @Override
    public void postResult(AsyncAction asyncAction, MyAsyncTaskResult myAsyncTaskResult) {
        // Clear async references after completion
        mAsyncPay = null;
        // All three references are cleared whichever task finished, before the liveness check.
        mAsyncPos = null;
        mAsyncPrro = null;
        if (!canHandleUiResult()) {
            return;
        }
        if (myAsyncTaskResult.getError() != null) {
            String errResultStr = myAsyncTaskResult.getError().getLocalizedMessage();
            new AlertDialog.Builder(ActivityPosPay.this)
                .setTitle(R.string.error)
                .setMessage(errResultStr)
                .setPositiveButton(R.string.ok_, null)
                .show();
        } else {
            Object[] resultData = myAsyncTaskResult.getResult() != null
                ? (Object[]) myAsyncTaskResult.getResult()
                : null;
            switch (asyncAction) {
                // PAY_BILL result layout: [0] print exception, [1] fiscal totals queue, [2] check
                // text, [3] preview error, [4] preview flag, [5] extra print values and [6] bonus
                // accrual exception. Slots after [0] are read only when the array is long enough.
                case PAY_BILL: {
                    // Each Triple stands for one fiscal check to process, as (PRRO config index,
                    // item count, sum). An empty list makes processFiscalItemsOrFinish finish at
                    // once.
                    viewModel.setFiscalTotalsList(resultData != null && resultData.length > 1 && resultData[1] != null
                            ? (List<Triple<Integer, Integer, Double>>)resultData[1]
                            : new ArrayList<>());

                    Map<String, String> receivedValues =
                            resultData != null && resultData.length > 5 && resultData[5] instanceof Map
                                    ? (Map<String, String>) resultData[5]
                                    : null;
                    // Merged before any later print, so retries and fiscal sends use the values
                    // added by the payment.
                    mergeAdditionalPrintValues(receivedValues);
                    showBonusAccrualWarning(
                            resultData != null && resultData.length > 6
                                    ? (Exception) resultData[6]
                                    : null
                    );

                    // A print failure takes priority. Only without one does the preview flag
                    // choose between the preview dialog and going straight to fiscalization.
                    Exception err = resultData != null ? (Exception) resultData[0] : null;
                    if (err != null) {
                        handleCheckPrintResult(err);
                    } else {
                        if (resultData != null
                                && resultData.length > 4
                                && Boolean.TRUE.equals(resultData[4])) {
                            CharSequence checkText =
                                resultData.length > 2 ? (CharSequence) resultData[2] : null;
                            Exception printError =
                                resultData.length > 3 ? (Exception) resultData[3] : null;
                            showCheckPreviewDialog(checkText, printError);
                        } else {
                            processFiscalItemsOrFinish();
                        }
                    }
                }
                break;
                case LOAD_LIQPAY: {
                    Intent newIntent = new Intent(ActivityPosPay.this, ActivityLiqpay.class);
                    newIntent.putExtra("User", mUser);
                    newIntent.putExtra("Bill", mBillHeader);
                    startActivityForResult(newIntent, LIQPAY_DIALOG);
                }
                return;
                case PRINT_PAY_BILL: {
                    handleCheckPrintResult(resultData != null ? (Exception) resultData[0] : null);
                }
                return;
                // PRRO_SEND_CHECK result layout: [0] error, [1] Ticket, [3] request preview text
                // and [4] optional response Bundle.
                case PRRO_SEND_CHECK: {
                    if (null != resultData[0]) {
                        mFiscalErrorText = ((Exception) resultData[0]).getMessage();
                        // The config index at the head of the queue decides whether the error can
                        // be retried. An empty queue or an index outside prroConfList counts as
                        // not checkbox.
                        int prroConfNum = !viewModel.getFiscalTotalsList().isEmpty()
                            ? viewModel.getFiscalTotalsList().get(0).getLeft()
                            : -1;
                        boolean isCheckbox = prroConfNum >= 0 && mUser.prroConfList() != null && prroConfNum < mUser.prroConfList().size() && mUser.prroConfList().get(prroConfNum).isCheckbox();
                        new GreenRedDialog.Builder(getContext())
                                .setTitle(R.string.fiscalization_error)
                                .setMessage(mFiscalErrorText)
                                .setPositiveButton(getString(isCheckbox ? R.string.retry : R.string.continue_), (dlgIface, i) -> {
                                    if (isCheckbox) {
                                        processFiscalItemsOrFinish();
                                    } else {
                                        mAsyncPrro = new AsyncPrro(ActivityPosPay.this, AsyncAction.PRRO_NOT_SEND_CHECK);
                                        mAsyncPrro.execute(mUser, viewModel.getFiscalTotalsList().get(0).getLeft(), mBillHeader, mBillItemList, mPayType, mFiscalErrorText);
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }
                    else {
                        Ticket pechek = (Ticket) resultData[1];
                        int prroConfNum = (int) viewModel.getFiscalTotalsList().get(0).getLeft();
                        double checkSum = viewModel.getFiscalTotalsList().get(0).getRight();
                        Bundle responseBundle = resultData.length > 4 && resultData[4] instanceof Bundle
                                ? (Bundle) resultData[4] 
                                : null;
                        // Register number and tax link prefer the server response. Without it, the
                        // number comes from the config and the link is formatted from the ticket's
                        // tax number, the register, the date, the sum and the time.
                        String cashregnum = responseBundle != null
                                ? StringUtils.defaultIfBlank(
                                    responseBundle.getString("cash_reg_num"),
                                    mUser.prroConfList().get(prroConfNum).cashRegNum
                                )
                                : mUser.prroConfList().get(prroConfNum).cashRegNum;
                        String linktonachekfisc = responseBundle != null
                                && StringUtils.isNotBlank(responseBundle.getString("tax_url"))
                                ? responseBundle.getString("tax_url")
                                : getString(
                                        R.string.fiscal_check_link_number_S_prro_num_S_date_S,
                                        pechek.ORDERTAXNUM,
                                        cashregnum,
                                        Util.dateItoa(pechek.ORDERDATE),
                                        Util.priceToString(checkSum),
                                        pechek.ORDERTIME
                                );
                        String msgtext = getString(R.string.check_number)+ ": " + pechek.ORDERTAXNUM + "\n" + getString(R.string.prro_number) + ": " + cashregnum + "\n" + linktonachekfisc;
                        mFfnumchek = pechek.ORDERTAXNUM;
                        String subject = getString(R.string.check) + " " + pechek.ORDERTAXNUM;
                        CharSequence requestPreviewText = resultData.length > 3 ? (CharSequence) resultData[3] : null;
                        
                        View prroDialogView = Util.createFiscalDialogView(
                                LayoutInflater.from(getContext()),
                                pechek.ORDERTAXNUM, cashregnum, linktonachekfisc,
                                requestPreviewText
                        );

                        AlertDialog prroDialog = new AlertDialog.Builder(getContext())
                                .setView(prroDialogView)
                                .setCancelable(false)
                                .create();

                        // Continue is the only button here that drops the head. Print leaves the
                        // head for the PRRO_PRINT_CHECK result to remove.
                        prroDialogView.findViewById(R.id.btn_fiscal_continue).setOnClickListener(v -> {
                            prroDialog.dismiss();
                            viewModel.getFiscalTotalsList().remove(0);
                            processFiscalItemsOrFinish();
                        });
                        prroDialogView.findViewById(R.id.btn_fiscal_print).setOnClickListener(v -> {
                            prroDialog.dismiss();
                            mAsyncPrro = new AsyncPrro(ActivityPosPay.this, AsyncAction.PRRO_PRINT_CHECK);
                            mAsyncPrro.execute(mUser, mFfnumchek, prroConfNum, mAdditionalPrintValues);
                        });
                        // Sharing keeps the dialog open, so the user can still continue or print
                        // afterwards.
                        prroDialogView.findViewById(R.id.btn_fiscal_share).setOnClickListener(v -> {
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            String shareSubject = StringUtils.defaultIfEmpty(subject, getString(R.string.fiscal_check));
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msgtext);
                            startActivity(Intent.createChooser(shareIntent, getString(R.string.send)));
                        });

                        prroDialog.show();
                        Util.stylePreviewDialogWindow(prroDialog);
                    }
                }
                return;
                // Not sending is final either way: the head is removed, with an error dialog shown
                // first when recording failed.
                case PRRO_NOT_SEND_CHECK: {
                    if (null != resultData[0]) {
                        new GreenRedDialog.Builder(getContext())
                                .setTitle(R.string.error)
                                .setMessage(((Exception) resultData[0]).getMessage())
                                .setPositiveButton(getString(R.string.continue_), (dlgIface, i) -> {
                                    viewModel.getFiscalTotalsList().remove(0);
                                    processFiscalItemsOrFinish();
                                })
                                .setCancelable(false)
                                .show();
                    } else {
                        viewModel.getFiscalTotalsList().remove(0);
                        processFiscalItemsOrFinish();
                    }
                }
                break;
                // Print of a fiscalized check. Retry reprints the check number carried in [1] with
                // the head's config, while Cancel or success removes the head and continues.
                case PRRO_PRINT_CHECK: {
                    if (null != resultData[0]){
                        new GreenRedDialog.Builder(getContext())
                                .setMessage(getString(R.string.exception_happened_when_printing) + "\n" + getString(R.string.more_details_colon_) + " " +((Exception) resultData[0]).getMessage())
                                .setPositiveButton(R.string.retry, (dlgIface, i) -> {
                                    String checkNum = (String) resultData[1];
                                    mAsyncPrro = new AsyncPrro(ActivityPosPay.this, AsyncAction.PRRO_PRINT_CHECK);
                                    mAsyncPrro.execute(mUser, checkNum, viewModel.getFiscalTotalsList().get(0).getLeft(), mAdditionalPrintValues);
                                })
                                .setNegativeButton(R.string.cancel, (dlgIface, i) -> {
                                    viewModel.getFiscalTotalsList().remove(0);
                                    processFiscalItemsOrFinish();
                                })
                                .setCancelable(false)
                                .show();
                    } else {
                        viewModel.getFiscalTotalsList().remove(0);
                        processFiscalItemsOrFinish();
                    }
                }
                return;
                case POS_DELETE_BILL: {
                    setResult(RESULT_OK,
                            new Intent().putExtra("IsBillDeleted", true));
                    finish();
                }
                break;
                // Settings fetched after the first load. The terminal buttons depend on them, and
                // then the follow-up chain resumes.
                case POS_GET_CONF_KAS: {
                    mConfKas = (ContentValues) resultData[0];
                    updateTerminalButtonVisibility();
                    startNextAdditionalAction();
                }
                break;
                case POS_CREATE_PRICETAGS_PDF: {
                    openPricetagsPdf(resultData != null ? (File) resultData[0] : null);
                }
                break;
            }
        }
    }

    /**
     * Bank-card payment reached from the blue button, a successful terminal purchase and a forced
     * terminal payment. additionalValues carries card details to print on the check, or null.
     */
    private void startBankPayment(Map<String, String> additionalValues) {
        mPayType = PayType.CREDIT_BANK;
        mMixedPaymentData = null;
        if (!canStartPayBill()) {
            return;
        }
        startPayBillFlow(additionalValues);
    }

    /**
     * Gate before any payment or the mixed dialog. The bill must be loaded, a null pay type falls
     * back to CASH, and COMBINED needs split data; a failure shows a snackbar and returns false.
     */
    private boolean canStartPayBill() {
        if (mUser == null || mBillHeader == null || mBillItemList == null) {
            Util.getSnackBarError(
                    binding.getRoot(),
                    getString(R.string.unexpected_error)
            ).show();
            return false;
        }
        if (mPayType == null) {
            mPayType = PayType.CASH;
        }
        if (mPayType == PayType.COMBINED && mMixedPaymentData == null) {
            Util.getSnackBarError(
                    binding.getRoot(),
                    getString(R.string.unexpected_error)
            ).show();
            return false;
        }
        return true;
    }

    /**
     * Shows price-tag PDF options for the current bill items. Create stores the options and runs
     * POS_CREATE_PRICETAGS_PDF with a copy of them, and its result opens the file.
     */
    private void showPricetagsPdfDialog() {
        if (mUser == null || mBillHeader == null || mBillItemList == null || mBillItemList.isEmpty()) {
            Util.getSnackBarError(
                    binding.getRoot(),
                    getString(R.string.pricetags_pdf_no_bill_items)
            ).show();
            return;
        }

        DialogPosPricetagsPdfOptionsBinding dialogBinding =
                DialogPosPricetagsPdfOptionsBinding.inflate(getLayoutInflater());
        // Starts from the last confirmed options, or from the defaults on first use.
        ContentValues lastOptions = mPricetagsPdfOptions != null
                ? new ContentValues(mPricetagsPdfOptions)
                : createDefaultPricetagsPdfOptions();
        ArrayAdapter<String> paperAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_list_item_1,
                new String[]{"label20", "labelsize", "A4"}
        );
        dialogBinding.pricetagsPaperInput.setAdapter(paperAdapter);
        dialogBinding.pricetagsPaperInput.setOnClickListener(v -> dialogBinding.pricetagsPaperInput.showDropDown());
        dialogBinding.pricetagsPaperInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                dialogBinding.pricetagsPaperInput.showDropDown();
            }
        });
        dialogBinding.pricetagsTemplateInput.setOnClickListener(v -> dialogBinding.pricetagsTemplateInput.showDropDown());
        dialogBinding.pricetagsTemplateInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                dialogBinding.pricetagsTemplateInput.showDropDown();
            }
        });
        // Choosing a paper size rebuilds the template list. With a null stored id, the template
        // falls back to the single entry for that paper.
        dialogBinding.pricetagsPaperInput.setOnItemClickListener((parent, view, position, id) ->
                updatePricetagsTemplateOptions(
                        dialogBinding,
                        String.valueOf(parent.getItemAtPosition(position)),
                        null
                )
        );

        String paperSize = StringUtils.defaultIfBlank(lastOptions.getAsString("paper_size"), "label20");
        dialogBinding.pricetagsPaperInput.setText(paperSize, false);
        updatePricetagsTemplateOptions(dialogBinding, paperSize, lastOptions.getAsString("template_id"));
        // The count is limited to three characters. A stored count below 1 is shown as 1, and a
        // missing or unreadable one as 50.
        dialogBinding.pricetagsSymbolsInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        dialogBinding.pricetagsSymbolsInput.setText(
                String.valueOf(Math.max(1, NumberUtils.toInt(lastOptions.getAsString("symbols"), 50)))
        );
        dialogBinding.pricetagsIsforwCheckbox.setChecked(
                NumberUtils.toInt(lastOptions.getAsString("isforw"), 0) == 1
        );
        dialogBinding.pricetagsIsquantCheckbox.setChecked(
                NumberUtils.toInt(lastOptions.getAsString("isquant"), 0) == 1
        );
        dialogBinding.pricetagsOnlyweightCheckbox.setChecked(
                NumberUtils.toInt(lastOptions.getAsString("onlyweight"), 0) == 1
        );

        AlertDialog optionsDialog = new AlertDialog.Builder(this)
                .setView(dialogBinding.getRoot())
                .create();

        dialogBinding.btnCancel.setOnClickListener(v -> optionsDialog.dismiss());
        dialogBinding.btnCreate.setOnClickListener(v -> {
            ContentValues options = buildPricetagsPdfOptions(dialogBinding);
            // Null means the count was invalid; the dialog stays open with the field error shown.
            if (options == null) {
                return;
            }
            mPricetagsPdfOptions = options;
            mAsyncPos = new AsyncPos(ActivityPosPay.this, AsyncAction.POS_CREATE_PRICETAGS_PDF);
            mAsyncPos.execute(mUser, mBillHeader, mBillItemList, new ContentValues(options));
            optionsDialog.dismiss();
        });
        optionsDialog.show();
        Util.styleCardDialogWindow(optionsDialog);
    }

    /**
     * isquant defaults to the register's isquant setting when present, and the other flags to 0.
     * Template "4" pairs with the label20 paper default, as resolvePricetagsTemplateId does.
     */
    private ContentValues createDefaultPricetagsPdfOptions() {
        ContentValues options = new ContentValues();
        options.put("paper_size", "label20");
        options.put("template_id", "4");
        options.put("symbols", 50);
        options.put("isforw", 0);
        options.put("isquant", NumberUtils.toInt(mConfKas != null ? mConfKas.getAsString("isquant") : null, 0));
        options.put("onlyweight", 0);
        return options;
    }

    /**
     * Each paper size offers exactly one template: label20 gets the 30×20 label and any other
     * paper the main template. A resolved label outside the list falls back to its first entry, so
     * paper A4 with stored id "4" resolves to the 30×20 label, which is absent, and the main
     * template is shown.
     */
    private void updatePricetagsTemplateOptions(DialogPosPricetagsPdfOptionsBinding dialogBinding,
                                                String paperSizeSelection,
                                                String storedTemplateId) {
        String paperSize = StringUtils.defaultIfBlank(paperSizeSelection, "label20");
        ArrayList<String> templateOptions = new ArrayList<>();
        if ("label20".equalsIgnoreCase(paperSize)) {
            templateOptions.add(getString(R.string.pricetags_pdf_template_30_20));
        } else {
            templateOptions.add(getString(R.string.pricetags_pdf_template_main));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                ActivityPosPay.this,
                android.R.layout.simple_list_item_1,
                templateOptions
        );
        dialogBinding.pricetagsTemplateInput.setAdapter(adapter);
        String templateValue = resolvePricetagsTemplateLabel(paperSize, storedTemplateId);
        if (!templateOptions.contains(templateValue)) {
            templateValue = templateOptions.get(0);
        }
        dialogBinding.pricetagsTemplateInput.setText(templateValue, false);
    }

    /**
     * Reads the form back. symbols must parse to a positive integer, so "0", "" or "-1" show an
     * error and return null.
     */
    private ContentValues buildPricetagsPdfOptions(DialogPosPricetagsPdfOptionsBinding dialogBinding) {
        String paperSize = StringUtils.defaultIfBlank(
                dialogBinding.pricetagsPaperInput.getText() != null
                        ? dialogBinding.pricetagsPaperInput.getText().toString()
                        : null,
                "label20"
        );
        int symbols = NumberUtils.toInt(StringUtils.trimToEmpty(
                dialogBinding.pricetagsSymbolsInput.getText() != null
                        ? dialogBinding.pricetagsSymbolsInput.getText().toString()
                        : null
        ), 0);
        if (symbols <= 0) {
            dialogBinding.pricetagsSymbolsInput.setError(getString(R.string.pricetags_pdf_symbols_invalid));
            return null;
        }
        dialogBinding.pricetagsSymbolsInput.setError(null);

        ContentValues options = new ContentValues();
        options.put("paper_size", paperSize);
        options.put("template_id", resolvePricetagsTemplateId(
                paperSize,
                dialogBinding.pricetagsTemplateInput.getText() != null
                        ? dialogBinding.pricetagsTemplateInput.getText().toString()
                        : null
        ));
        options.put("symbols", symbols);
        options.put("isforw", dialogBinding.pricetagsIsforwCheckbox.isChecked() ? 1 : 0);
        options.put("isquant", dialogBinding.pricetagsIsquantCheckbox.isChecked() ? 1 : 0);
        options.put("onlyweight", dialogBinding.pricetagsOnlyweightCheckbox.isChecked() ? 1 : 0);
        return options;
    }

    /**
     * label20 paper, or the 30×20 label text, gives id "4"; everything else gives "3". It is the
     * inverse of resolvePricetagsTemplateLabel for the lists built above.
     */
    private String resolvePricetagsTemplateId(String paperSize, String templateValue) {
        if ("label20".equalsIgnoreCase(paperSize)
                || getString(R.string.pricetags_pdf_template_30_20).equalsIgnoreCase(StringUtils.defaultString(templateValue))) {
            return "4";
        }
        return "3";
    }

    private String resolvePricetagsTemplateLabel(String paperSize, String storedTemplateId) {
        if ("label20".equalsIgnoreCase(paperSize) || "4".equals(StringUtils.trimToEmpty(storedTemplateId))) {
            return getString(R.string.pricetags_pdf_template_30_20);
        }
        return getString(R.string.pricetags_pdf_template_main);
    }

    /**
     * Opens the generated PDF in an external viewer through the app's FileProvider, with read
     * permission granted. A missing file, or no app able to view it, shows an error snackbar
     * instead.
     */
    private void openPricetagsPdf(File pdfFile) {
        if (pdfFile == null || !pdfFile.exists()) {
            Util.getSnackBarError(
                    binding.getRoot(),
                    getString(R.string.pricetags_pdf_save_failed)
            ).show();
            return;
        }

        Uri pdfUri = FileProvider.getUriForFile(
                this,
                getPackageName() + ".fileprovider",
                pdfFile
        );
        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setDataAndType(pdfUri, "application/pdf");
        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(openIntent);
        } catch (ActivityNotFoundException e) {
            Util.getSnackBarError(
                    binding.getRoot(),
                    getString(R.string.pricetags_pdf_open_failed, pdfFile.getAbsolutePath())
            ).show();
        }
    }

    private void executePayBill(int print) {
        executePayBill(print, null);
    }

    /**
     * Copies additionalValues into mAdditionalPrintValues, where null clears it, before starting
     * PAY_BILL, so later prints and fiscal sends use the same values. The print map is passed only
     * when present, and the split data only for COMBINED.
     */
    private void executePayBill(int print, Map<String, String> additionalValues) {
        if (!canStartPayBill()) {
            return;
        }
        mAdditionalPrintValues = additionalValues != null ? new HashMap<>(additionalValues) : null;
        mAsyncPay = new AsyncPosPay(ActivityPosPay.this, AsyncAction.PAY_BILL);
        if (mAdditionalPrintValues != null) {
            if (mMixedPaymentData != null && mPayType == PayType.COMBINED) {
                mAsyncPay.execute(mUser, mBillHeader, mBillItemList, mPayType, print,
                        mAdditionalPrintValues, mManualDiscountApplied, mMixedPaymentData);
            } else {
                mAsyncPay.execute(mUser, mBillHeader, mBillItemList, mPayType, print,
                        mAdditionalPrintValues, mManualDiscountApplied);
            }
        } else {
            if (mMixedPaymentData != null && mPayType == PayType.COMBINED) {
                mAsyncPay.execute(mUser, mBillHeader, mBillItemList, mPayType, print,
                        mManualDiscountApplied, mMixedPaymentData);
            } else {
                mAsyncPay.execute(mUser, mBillHeader, mBillItemList, mPayType, print,
                        mManualDiscountApplied);
            }
        }
    }

    private void startPayBillFlow(Map<String, String> additionalValues) {
        // 0: no check printed after payment (preview is shown instead), 1: print the check
        int printMode = shouldShowCheckPreviewAfterPayment()
                ? 0
                : 1;
        executePayBill(printMode, additionalValues);
    }

    private boolean shouldShowCheckPreviewAfterPayment() {
        return mUser != null && mUser.isPrintQuest() == 1;
    }

    /**
     * Shows the check text without printing it. Continue moves on to fiscalization, and Print runs
     * PRINT_PAY_BILL, whose result goes through handleCheckPrintResult. When the text is empty and
     * an error exists, the error message is shown in its place.
     */
    private void showCheckPreviewDialog(CharSequence requestText, Exception requestError) {
        CharSequence previewText = StringUtils.isEmpty(requestText) && requestError != null
                ? getString(R.string.more_details_colon_) + " " + requestError.getMessage()
                : requestText;
        String shareText = StringUtils.defaultString(previewText != null ? previewText.toString() : null);
        String billNumber = mBillHeader != null ? String.valueOf(mBillHeader.number()) : "";
        String billNumberText = mBillHeader != null
                ? getString(R.string.check_number) + ": " + billNumber
                : null;
        View previewDialogView = Util.createPreviewDialogView(
                LayoutInflater.from(this),
                getString(R.string.print_check),
                billNumberText,
                null,
                getString(R.string.fiscal_dialog_preview_title),
                previewText,
                null
        );

        AlertDialog previewDialog = new AlertDialog.Builder(this)
                .setView(previewDialogView)
                .setCancelable(false)
                .create();

        previewDialogView.findViewById(R.id.btn_fiscal_share).setOnClickListener(v -> {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    getString(R.string.check) + (StringUtils.isNotEmpty(billNumber) ? " " + billNumber : "")
            );
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.send)));
        });
        previewDialogView.findViewById(R.id.btn_fiscal_continue).setOnClickListener(v -> {
            previewDialog.dismiss();
            processFiscalItemsOrFinish();
        });
        previewDialogView.findViewById(R.id.btn_fiscal_print).setOnClickListener(v -> {
            previewDialog.dismiss();
            mAsyncPay = new AsyncPosPay(ActivityPosPay.this, AsyncAction.PRINT_PAY_BILL);
            mAsyncPay.execute(mUser, mBillHeader, mBillItemList, mPayType, TPL_TYPE.CHECK, mAdditionalPrintValues);
        });
        previewDialog.show();
        Util.stylePreviewDialogWindow(previewDialog);
    }

    /**
     * Adds values on top of the existing ones, and equal keys take the new value. Null or empty
     * input changes nothing, and a null map stays null.
     */
    private void mergeAdditionalPrintValues(Map<String, String> values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        if (mAdditionalPrintValues == null) {
            mAdditionalPrintValues = new HashMap<>();
        }
        mAdditionalPrintValues.putAll(values);
    }

    /**
     * A bonus accrual failure does not stop the payment; it is only reported in a snackbar.
     */
    private void showBonusAccrualWarning(Exception bonusAccrualError) {
        if (bonusAccrualError == null) {
            return;
        }
        Util.getSnackBarError(
                binding.getRoot(),
                getString(
                        R.string.client_bonus_accrual_failed,
                        StringUtils.defaultIfEmpty(bonusAccrualError.getMessage(), getString(R.string.error))
                ),
                6000
        ).show();
    }

    /**
     * A print failure offers Retry, which reprints the check and comes back here, or Cancel, which
     * goes on to fiscalization without a printed check.
     */
    private void handleCheckPrintResult(Exception err) {
        if (err != null) {
            new GreenRedDialog.Builder(getContext())
                    .setMessage(getString(R.string.exception_happened_when_printing) + "\n" + getString(R.string.more_details_colon_) + " " + err.getMessage())
                    .setPositiveButton(R.string.retry, (dlgIface, i) -> {
                        mAsyncPay = new AsyncPosPay(ActivityPosPay.this, AsyncAction.PRINT_PAY_BILL);
                        mAsyncPay.execute(mUser, mBillHeader, mBillItemList, mPayType, TPL_TYPE.CHECK, mAdditionalPrintValues);
                    })
                    .setNegativeButton(R.string.cancel, (dlgIface, i) -> processFiscalItemsOrFinish())
                    .setCancelable(false)
                    .show();
        } else {
            processFiscalItemsOrFinish();
        }
    }

    /**
     * False when the settings are missing or the term or term2 value does not match
     * PRIVAT_WIFI_TERMINAL.
     */
    private boolean isPrivatWifiTerminalConfigured(int terminalIndex) {
        if (mConfKas == null) {
            return false;
        }
        String type = StringUtils.trimToEmpty(getTerminalConfigValue(terminalIndex, "term", "term2"));
        return PRIVAT_WIFI_TERMINAL.equalsIgnoreCase(type);
    }

    private String getTerminalConfigValue(int terminalIndex, String fieldName, String secondTerminalFieldName) {
        if (mConfKas == null) {
            return null;
        }
        String key = terminalIndex == TERMINAL_2 ? secondTerminalFieldName : fieldName;
        return mConfKas.getAsString(key);
    }

    /**
     * Returns ip, port and merchantId for the terminal. It returns null when the terminal type
     * does not match or any of the three values is missing or empty.
     */
    private Map<String, String> getPrivatTerminalParams(int terminalIndex) {
        if (!isPrivatWifiTerminalConfigured(terminalIndex)) {
            return null;
        }
        String ip = getTerminalConfigValue(terminalIndex, "priv_term_ip", "priv_term_ip_2");
        String port = getTerminalConfigValue(terminalIndex, "priv_term_port", "priv_term_port_2");
        String merchant = getTerminalConfigValue(terminalIndex, "term_merchant_id", "term_merchant_id_2");
        if (StringUtils.isAnyEmpty(ip, port, merchant)) {
            return null;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("ip", ip);
        params.put("port", port);
        params.put("merchantId", merchant);
        return params;
    }

    /**
     * Checks the configuration and the port, then runs one terminal purchase in the background for
     * the current bill sum; for example, a sum of 87.3 is sent as "87.30". Success continues in
     * PrivatTerminalTask.onPostExecute with a bank-card payment.
     */
    private void startPrivatTerminalPayment(int terminalIndex) {
        if (!isPrivatWifiTerminalConfigured(terminalIndex)) {
            Util.getSnackBarError(
                    binding.getRoot(),
                    getString(R.string.privat_terminal_not_configured)
            ).show();
            return;
        }
        Map<String, String> params = getPrivatTerminalParams(terminalIndex);
        if (params == null) {
            Util.getSnackBarError(
                    binding.getRoot(),
                    getString(R.string.privat_terminal_not_configured)
            ).show();
            return;
        }
        double sum = mAdapterPayBillItem.getItemSum();
        String amountStr = String.format(Locale.US, "%.2f", sum);
        // A non-numeric or non-positive port counts as not configured.
        int port = NumberUtils.toInt(params.get("port"), 0);
        if (port <= 0) {
            Util.getSnackBarError(
                    binding.getRoot(),
                    getString(R.string.privat_terminal_not_configured)
            ).show();
            return;
        }
        // A running purchase is cancelled first so only one terminal session exists. Card details
        // and any mixed split from earlier attempts are cleared.
        cancelPrivatTask();
        mAdditionalPrintValues = null;
        mMixedPaymentData = null;
        mPrivatTerminalTask = new PrivatTerminalTask(
                params.get("ip"),
                port,
                params.get("merchantId"),
                amountStr
        );
        mPrivatTerminalTask.execute();
    }

    /**
     * Opens the wait dialog in its connecting state; later statuses update its text.
     */
    private void showTerminalDialog() {
        ensureTerminalDialog();
        mTerminalDialogHelper.show(
                getString(R.string.terminal_status_connecting),
                getString(R.string.terminal_status_connecting_hint)
        );
    }

    private void hideTerminalDialog() {
        if (mTerminalDialogHelper != null) {
            mTerminalDialogHelper.hide();
        }
    }

    /**
     * The dialog's two callbacks: the first cancels the purchase, and the second abandons the
     * terminal and records a bank-card payment anyway.
     */
    private void ensureTerminalDialog() {
        if (mTerminalDialogHelper == null) {
            mTerminalDialogHelper = new TerminalWaitDialogHelper(
                    this,
                    R.color.cyan_700,
                    (dlgIface, which) -> cancelPrivatTask(),
                    (dlgIface, which) -> forcePayByTerminal()
            );
        }
    }

    /**
     * Maps each client status to its title and hint text. Statuses not listed leave the text
     * unchanged, and nothing happens before the dialog exists.
     */
    private void updateTerminalDialogStatus(PrivatTerminalClient.Status status) {
        if (mTerminalDialogHelper == null) {
            return;
        }
        switch (status) {
            case CONNECTING:
                mTerminalDialogHelper.update(
                        getString(R.string.terminal_status_connecting),
                        getString(R.string.terminal_status_connecting_hint)
                );
                break;
            case PINGING:
                mTerminalDialogHelper.update(
                        getString(R.string.terminal_status_checking),
                        getString(R.string.terminal_status_checking_hint)
                );
                break;
            case SENDING_PURCHASE:
                mTerminalDialogHelper.update(
                        getString(R.string.terminal_status_sending),
                        getString(R.string.terminal_status_sending_hint)
                );
                break;
            case WAITING_FOR_RESPONSE:
                mTerminalDialogHelper.update(
                        getString(R.string.terminal_status_waiting_answer),
                        getString(R.string.terminal_status_waiting_answer_hint)
                );
                break;
            case RESPONSE_RECEIVED:
                mTerminalDialogHelper.update(
                        getString(R.string.terminal_status_processing),
                        getString(R.string.terminal_status_processing_hint)
                );
                break;
        }
    }

    /**
     * Stops the task, closes the socket client and hides the dialog. Each step checks for null, so
     * repeated calls do nothing more.
     */
    private void cancelPrivatTask() {
        if (mPrivatTerminalTask != null) {
            mPrivatTerminalTask.cancel(true);
            mPrivatTerminalTask = null;
        }
        closePrivatClient();
        hideTerminalDialog();
    }

    /**
     * Pays by bank card without a terminal confirmation. startPrivatTerminalPayment clears
     * mAdditionalPrintValues before the purchase, so this payment normally carries no card
     * details.
     */
    private void forcePayByTerminal() {
        cancelPrivatTask();
        startBankPayment(mAdditionalPrintValues);
    }

    /**
     * Close errors are ignored, and the reference is dropped in every case.
     */
    private void closePrivatClient() {
        if (mPrivatClient != null) {
            try {
                mPrivatClient.close();
            } catch (IOException ignored) {
            }
        }
        mPrivatClient = null;
    }

    /**
     * Shows each terminal button only when its configuration names the Wi-Fi terminal, and applies
     * icons only to visible buttons. It returns early when called before the binding exists.
     */
    private void updateTerminalButtonVisibility() {
        if (binding == null) {
            return;
        }
        boolean visible1 = isPrivatWifiTerminalConfigured(TERMINAL_1);
        boolean visible2 = isPrivatWifiTerminalConfigured(TERMINAL_2);
        binding.btnTerminalPrivat.setVisibility(visible1 ? View.VISIBLE : View.GONE);
        binding.btnTerminalPrivat2.setVisibility(visible2 ? View.VISIBLE : View.GONE);
        if (visible1) {
            TerminalButtonIconHelper.apply(binding.btnTerminalPrivat, this, TERMINAL_1);
        }
        if (visible2) {
            TerminalButtonIconHelper.apply(binding.btnTerminalPrivat2, this, TERMINAL_2);
        }
    }

    /**
     * Left enables cash (orange), middle the bank card (blue) and right the green button.
     * updateDebtButtonVisibility then makes the green button visible and enabled.
     */
    private void invalidateButtons(Triple<Boolean, Boolean, Boolean> availPayTypes, boolean hasDiscountCardInBill) {
        binding.btnBlue.setEnabled(availPayTypes.getMiddle());
        binding.btnOrange.setEnabled(availPayTypes.getLeft());
        binding.btnGreen.setEnabled(availPayTypes.getRight());
        updateDebtButtonVisibility(hasDiscountCardInBill);
    }

    private void updateDebtButtonVisibility(boolean hasDiscountCardInBill) {
        binding.btnGreen.setVisibility(View.VISIBLE);
        binding.btnGreen.setEnabled(true);
    }

    /**
     * Loads client data and any saved split in the background before showing the dialog. The call
     * is ignored while a load is already running or when the bill is not ready.
     */
    private void showMixedPaymentDialog() {
        if (!canStartPayBill() || mLoadMixedPaymentDialogTask != null) {
            return;
        }
        mLoadMixedPaymentDialogTask = new LoadMixedPaymentDialogTask();
        mLoadMixedPaymentDialogTask.execute();
    }

    /**
     * Called from the dialog's onApply. It switches to COMBINED with the chosen split and clears
     * card details left from earlier attempts.
     */
    private void startCombinedPayment(MixedPaymentData paymentData) {
        mPayType = PayType.COMBINED;
        mMixedPaymentData = paymentData;
        mAdditionalPrintValues = null;
        startPayBillFlow(null);
    }

    /**
     * The bonus-as-discount option requires at least one item with a positive c2() and at least
     * one PRRO configuration.
     */
    private boolean shouldShowBonusAsDiscountOption() {
        return isFiscalItemsInCheck(mBillItemList)
                && mUser != null
                && mUser.prroConfList() != null
                && !mUser.prroConfList().isEmpty();
    }

    /**
     * Returns the adapter total (the sum of price × qty) when the adapter exists, otherwise the
     * header's sumTotal, and 0 when neither exists.
     */
    private double getPayableSum() {
        if (mAdapterPayBillItem != null) {
            return mAdapterPayBillItem.getItemSum();
        }
        return mBillHeader != null ? mBillHeader.sumTotal() : 0.0;
    }

    /**
     * Opens PRRO management only when getFirstPrroProblem reports nothing; otherwise it shows that
     * problem in a dialog.
     */
    private void openPrroActivity() {
        String prroError = PrroHelper.getFirstPrroProblem(this, mUser, true);
        if (prroError != null) {
            new AlertDialog.Builder(ActivityPosPay.this)
                    .setTitle(R.string.error)
                    .setMessage(prroError)
                    .setPositiveButton(R.string.ok_, null)
                    .show();
            return;
        }

        Intent prroIntent = new Intent(ActivityPosPay.this, ActivityPrro.class)
                .putExtra("User", mUser);
        startActivityForResult(prroIntent, REQUEST_PRRO_ACTIVITY);
    }

    /**
     * A config error cannot be retried here. Continue records the check as not sent with the error
     * text, and the result of that removes the queue head.
     */
    private void handleFiscalConfigProblem(int prroConfNum, String errorMessage) {
        new GreenRedDialog.Builder(getContext())
                .setTitle(R.string.fiscalization_error)
                .setMessage(errorMessage)
                .setPositiveButton(getString(R.string.continue_), (dlgIface, i) -> {
                    mAsyncPrro = new AsyncPrro(ActivityPosPay.this, AsyncAction.PRRO_NOT_SEND_CHECK);
                    mAsyncPrro.execute(mUser, prroConfNum, mBillHeader, mBillItemList, mPayType, errorMessage);
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Processes the head of the fiscal totals queue. Each result handler removes the head when
     * done with it and calls back here, so the loop runs until the queue is empty; then IsBillPaid
     * is returned and the screen closes.
     */
    private void processFiscalItemsOrFinish() {
        if (viewModel.getFiscalTotalsList() == null || viewModel.getFiscalTotalsList().size() <= 0) {
            setResult(RESULT_OK,
                    new Intent().putExtra("IsBillPaid", true));
            finish();
            return;
        }

        Triple<Integer, Integer, Double> fiscalTotals = viewModel.getFiscalTotalsList().get(0);
        int prroConfNum = fiscalTotals.getLeft();
        String fiscalConfigError = PrroHelper.getPrroConfigError(this, mUser, prroConfNum, true);
        if (fiscalConfigError != null) {
            handleFiscalConfigProblem(prroConfNum, fiscalConfigError);
            return;
        }
        // With isFiscalQuest set, the user is asked before each send. The dialog shows the item
        // count, the sum and the 1-based config number, so index 0 appears as PRRO 1.
        boolean isFiscalQuest = mUser.prroConfList().get(prroConfNum).isFiscalQuest;

        if (isFiscalQuest) {
            new GreenRedDialog.Builder(getContext())
                    .setMessage(
                            getString(
                                    R.string.check_has_D_fiscal_items_F_sum_to_fiscalize_on_prro_D,
                                    fiscalTotals.getMiddle(),
                                    fiscalTotals.getRight(),
                                    prroConfNum + 1
                            )
                    )
                    .setPositiveButton(R.string.yes, ((dialog, which) -> {
                        mAsyncPrro = new AsyncPrro(ActivityPosPay.this, AsyncAction.PRRO_SEND_CHECK);
                        mAsyncPrro.execute(mUser, prroConfNum, mBillHeader, mBillItemList, mPayType, mAdditionalPrintValues);
                    }))
                    .setNegativeButton(R.string.no, ((dialog, which) -> {
                        // Declining records the check as not sent, with a fixed reason text.
                        mAsyncPrro = new AsyncPrro(ActivityPosPay.this, AsyncAction.PRRO_NOT_SEND_CHECK);
                        mAsyncPrro.execute(mUser, prroConfNum, mBillHeader, mBillItemList, mPayType, "Отменено пользователем");
                    }))
                    .setCancelable(false)
                    .show();
            return;
        }

        mAsyncPrro = new AsyncPrro(ActivityPosPay.this, AsyncAction.PRRO_SEND_CHECK);
        mAsyncPrro.execute(mUser, prroConfNum, mBillHeader, mBillItemList, mPayType, mAdditionalPrintValues);
    }

    /**
     * Advances the follow-up chain, launching at most one activity per call. The hand discount
     * comes first and only once; then the counter moves past actions whose and_act_N flag is not
     * 1. Example: counter 0 with and_act_1 = 0 and and_act_2 = 1 leaves the counter at 2 and opens
     * ActivityPosAction2, and the next call starts from 3. When no flag matches up to 4, nothing
     * is launched.
     */
    private void startNextAdditionalAction() {
        // String.valueOf turns a missing key into "null", which toInt maps to 0.
        if (!mHandDiscountHandled && NumberUtils.toInt(String.valueOf(mConfKas.get("handdiscount")), 0) == 1) {
            mHandDiscountHandled = true;
            startActivityForResult(
                    new Intent(this, ActivityPosHandDiscount.class)
                            .putExtra("User", mUser)
                            .putExtra("BillHeader", mBillHeader),
                    REQUEST_NEXT_ACTIVITY_ACTION
            );
            return;
        }

        // The counter is incremented before the first test. A counter already at 4 moves to 5,
        // matches no branch, and the loop ends.
        do {
            mCurrAddActionNumber++;

            if (NumberUtils.toInt(String.valueOf(mConfKas.get(String.format(Locale.US, "and_act_%d", mCurrAddActionNumber))), 0) == 1) {
                if (mCurrAddActionNumber == 1) {
                    startActivityForResult(new Intent(this, ActivityPosAction1.class)
                            .putExtra("User", mUser)
                            .putExtra("BillHeader", mBillHeader), REQUEST_NEXT_ACTIVITY_ACTION);
                    return;
                } else if (mCurrAddActionNumber == 2) {
                    startActivityForResult(new Intent(this, ActivityPosAction2.class)
                            .putExtra("User", mUser)
                            .putExtra("BillHeader", mBillHeader), REQUEST_NEXT_ACTIVITY_ACTION);
                    return;
                } else if (mCurrAddActionNumber == 3) {
                    startActivityForResult(new Intent(this, ActivityPosAction3.class)
                            .putExtra("User", mUser)
                            .putExtra("BillHeader", mBillHeader), REQUEST_NEXT_ACTIVITY_ACTION);
                    return;
                } else if (mCurrAddActionNumber == 4) {
                    startActivityForResult(new Intent(this, ActivityPosAction4.class)
                            .putExtra("User", mUser)
                            .putExtra("BillHeader", mBillHeader), REQUEST_NEXT_ACTIVITY_ACTION);
                    return;
                }
            }
        } while (mCurrAddActionNumber < MAX_ADD_ACTION_COUNT);
    }

    /**
     * True when any item has a positive c2(). A null or empty list gives false.
     */
    private boolean isFiscalItemsInCheck(ArrayList<BillItem> billItemList) {
        if (billItemList == null) {
            return false;
        }
        for (BillItem billItem : billItemList) {
            if (billItem.c2() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies a saved column width. A missing key or a negative value leaves the view alone, 0
     * hides it, and a positive value shows it with that width in pixels. The stored value must be
     * an Integer for the cast to succeed.
     */
    private void setLayoutWidth(String itemId, View view, ContentValues layoutWidths) {
        if (null != layoutWidths) {
            if (null != layoutWidths.get(itemId)) {
                int width = (int)layoutWidths.get(itemId);
                if (width < 0)
                    return;
                else if (width == 0)
                    view.setVisibility(View.GONE);
                else {
                    view.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    params.width = width;
                    view.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Runs one terminal purchase. onPreExecute opens the wait dialog, and the background step
     * connects and calls purchase while status updates are published to the dialog. The
     * main-thread callbacks close the client, clear mPrivatTerminalTask, and either start the
     * bank-card payment or show the error.
     */
    private class PrivatTerminalTask extends AsyncTask<Void, PrivatTerminalClient.Status, PrivatTerminalClient.PrivatTerminalResult> {
        private final String host;
        private final int port;
        private final String merchantId;
        private final String amountFormatted;
        /**
         * Exception from the background step, used for the error text when there is no result.
         */
        private Exception backgroundError;

        PrivatTerminalTask(String host, int port, String merchantId, String amountFormatted) {
            this.host = host;
            this.port = port;
            this.merchantId = merchantId;
            this.amountFormatted = amountFormatted;
        }

        @Override
        protected void onPreExecute() {
            showTerminalDialog();
        }

        @Override
        protected PrivatTerminalClient.PrivatTerminalResult doInBackground(Void... voids) {
            try {
                // Kept in the field so cancelPrivatTask can close the client from the main thread
                // while purchase is still running.
                mPrivatClient = new PrivatTerminalClient(host, port, merchantId);
                return mPrivatClient.purchase(amountFormatted, status -> publishProgress(status));
            } catch (Exception e) {
                backgroundError = e;
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(PrivatTerminalClient.Status... values) {
            super.onProgressUpdate(values);
            if (values != null && values.length > 0) {
                updateTerminalDialogStatus(values[0]);
            }
        }

        @Override
        protected void onPostExecute(PrivatTerminalClient.PrivatTerminalResult result) {
            hideTerminalDialog();
            closePrivatClient();
            mPrivatTerminalTask = null;
            if (isCancelled()) {
                return;
            }
            if (result != null && result.isSuccess()) {
                // Card details for the check templates. Each success sets %card_rekv%, and
                // %card_paysys% is added only when the terminal returned it.
                mAdditionalPrintValues = new HashMap<>();
                mAdditionalPrintValues.put("%card_rekv%", result.getCardInfo());
                if (StringUtils.isNotEmpty(result.getCardPaySysXml())) {
                    mAdditionalPrintValues.put("%card_paysys%", result.getCardPaySysXml());
                }
                startBankPayment(mAdditionalPrintValues);
            } else {
                // The error text falls back from the terminal's own message, to the background
                // exception, to a generic error.
                String errorText = result != null ? result.getError() : null;
                if (errorText == null && backgroundError != null) {
                    errorText = backgroundError.getLocalizedMessage();
                }
                Util.getSnackBarError(
                        binding.getRoot(),
                        getString(R.string.privat_terminal_error, StringUtils.defaultIfEmpty(errorText, getString(R.string.error)))
                ).show();
            }
        }

        /**
         * After cancel(true), AsyncTask runs this instead of onPostExecute, so the same cleanup
         * happens without starting a payment.
         */
        @Override
        protected void onCancelled() {
            hideTerminalDialog();
            closePrivatClient();
            mPrivatTerminalTask = null;
        }
    }

    /**
     * Loads what the mixed-payment dialog needs: the payable sum, the client context for the
     * bill's card, and any split to prefill. On failure it returns null and keeps the exception in
     * error.
     */
    private final class LoadMixedPaymentDialogTask extends AsyncTask<Void, Void, Object[]> {
        private Exception error;

        @Override
        protected void onPreExecute() {
            binding.viewProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object[] doInBackground(Void... voids) {
            try {
                // Read before the database work, so the prefill check below compares against the
                // same total the dialog will show.
                double payableSum = getPayableSum();
                Connection connection = App.getDatabaseConnection();
                if (connection == null) {
                    throw new Exception(getString(R.string.unable_to_connect_to_database));
                }
                // Retries up to App.NUMBER_OF_REQUEST_TRIES times. Other SQL errors end the load
                // at once, and running out of tries reports that the database cannot be reached.
                for (int tryNum = 0; tryNum < App.NUMBER_OF_REQUEST_TRIES; tryNum++) {
                    try {
                        String cardCode = MixedPaymentHelper.loadCardCodeForCheck(connection, mBillHeader.number());
                        MixedPaymentHelper.ClientPaymentContext clientContext =
                                MixedPaymentHelper.loadClientPaymentContext(connection, cardCode);
                        MixedPaymentData paymentData =
                                MixedPaymentHelper.loadMixedPayment(connection, mBillHeader.number());
                        // A split already held on this screen replaces the one stored in the
                        // database.
                        if (mMixedPaymentData != null) {
                            paymentData = mMixedPaymentData;
                        }
                        // A split whose total no longer matches the bill is dropped. Example:
                        // payable 100.00 with a stored total of 99.98 differs by 0.02 > 0.01, so
                        // the dialog opens empty.
                        if (paymentData != null && Math.abs(paymentData.totalAmount() - payableSum) > 0.01) {
                            paymentData = null;
                        }
                        if (paymentData != null) {
                            // The card code just read is attached to the kept split.
                            paymentData = paymentData.withCardCode(cardCode);
                        }
                        return new Object[]{payableSum, clientContext, paymentData};
                    } catch (SQLException e) {
                        // Retry only on a communication link failure
                        if (e.getSQLState() != null && e.getSQLState().equalsIgnoreCase("08S01")) {
                            continue;
                        }
                        throw e;
                    }
                }
                throw new Exception(getString(R.string.unable_to_connect_to_database));
            } catch (Exception e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object[] result) {
            binding.viewProgress.setVisibility(View.GONE);
            mLoadMixedPaymentDialogTask = null;
            // No dialog is shown once the activity is going away.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (error != null) {
                new AlertDialog.Builder(ActivityPosPay.this)
                        .setTitle(R.string.error)
                        .setMessage(error.getLocalizedMessage())
                        .setPositiveButton(R.string.ok_, null)
                        .show();
                return;
            }
            double payableSum = result != null ? (double) result[0] : getPayableSum();
            MixedPaymentHelper.ClientPaymentContext clientContext = result != null && result.length > 1
                    ? (MixedPaymentHelper.ClientPaymentContext) result[1]
                    : null;
            MixedPaymentData existingData = result != null && result.length > 2
                    ? (MixedPaymentData) result[2]
                    : null;
            // Applying the dialog starts a COMBINED payment; cancelling does nothing.
            MixedPaymentDialogHelper.show(
                    ActivityPosPay.this,
                    payableSum,
                    existingData,
                    clientContext,
                    shouldShowBonusAsDiscountOption(),
                    new MixedPaymentDialogHelper.Callback() {
                        @Override
                        public void onApply(MixedPaymentData paymentData) {
                            startCombinedPayment(paymentData);
                        }

                        @Override
                        public void onCancel() {
                        }
                    }
            );
        }
    }

    /**
     * Draws a header row plus one row per bill item from mBillItemList, and totals the bill for
     * the cash, terminal and mixed-payment paths.
     */
    public class AdapterPayItem extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final int TYPE_HEADER   = 0;
        final int TYPE_NORMAL   = 1;

        /**
         * Header row. Its columns get the same saved widths as the item rows so they line up.
         */
        public class HeaderBillViewHolder extends RecyclerView.ViewHolder {
            TextView tvNumber;
            TextView tvCode;
            TextView tvName;
            TextView tvUnits;
            TextView tvQty;
            TextView tvPrice;
            TextView tvSum;

            HeaderBillViewHolder(View itemView) {
                super(itemView);
                tvNumber    = itemView.findViewById(R.id.tv_item_number);
                tvCode      = itemView.findViewById(R.id.tv_item_code);
                tvName      = itemView.findViewById(R.id.tv_item_name);
                tvUnits     = itemView.findViewById(R.id.tv_item_units);
                tvQty       = itemView.findViewById(R.id.tv_item_quantity);
                tvPrice     = itemView.findViewById(R.id.tv_item_price);
                tvSum       = itemView.findViewById(R.id.tv_item_sum);
                setLayoutWidth("Number", tvNumber, mLayoutWidths);
                setLayoutWidth("Code", tvCode, mLayoutWidths);
                setLayoutWidth("Units", tvUnits, mLayoutWidths);
                setLayoutWidth("Qty", tvQty, mLayoutWidths);
                setLayoutWidth("Price", tvPrice, mLayoutWidths);
                setLayoutWidth("Sum", tvSum, mLayoutWidths);
            }
        }

        /**
         * Item row; vEtax is shown only for items whose isEtax() is true.
         */
        public class ItemBillViewHolder extends RecyclerView.ViewHolder {
            TextView tvNumber;
            TextView tvCode;
            TextView tvName;
            TextView tvUnits;
            TextView tvQty;
            TextView tvPrice;
            TextView tvSum;
            View     vEtax;

            ItemBillViewHolder(View itemView) {
                super(itemView);
                tvNumber    = itemView.findViewById(R.id.tv_item_number);
                tvCode      = itemView.findViewById(R.id.tv_item_code);
                tvName      = itemView.findViewById(R.id.tv_item_name);
                tvUnits     = itemView.findViewById(R.id.tv_item_units);
                tvQty       = itemView.findViewById(R.id.tv_item_quantity);
                tvPrice     = itemView.findViewById(R.id.tv_item_price);
                tvSum       = itemView.findViewById(R.id.tv_item_sum);
                vEtax       = itemView.findViewById(R.id.v_etax);
                setLayoutWidth("Number", tvNumber, mLayoutWidths);
                setLayoutWidth("Code", tvCode, mLayoutWidths);
                setLayoutWidth("Units", tvUnits, mLayoutWidths);
                setLayoutWidth("Qty", tvQty, mLayoutWidths);
                setLayoutWidth("Price", tvPrice, mLayoutWidths);
                setLayoutWidth("Sum", tvSum, mLayoutWidths);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_HEADER)
                return new HeaderBillViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_bill_item_head, parent, false));
            else
                return new ItemBillViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_bill_item_pos, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemBillViewHolder) {
                ItemBillViewHolder itemHolder = (ItemBillViewHolder) holder;
                // Row 1 shows item 0, so the row position also serves as the 1-based line number.
                BillItem item = mBillItemList.get(position - 1);
                itemHolder.tvNumber.setText(String.valueOf(position));
                itemHolder.tvCode.setText(String.valueOf(item.code()));
                itemHolder.tvName.setText(item.name());
                // measureUnit 1 gets the kilogram label; any other value gets the pieces label.
                itemHolder.tvUnits.setText((item.measureUnit() == 1) ? "кг." : "шт.");
                itemHolder.tvQty.setText(Util.qtyToString(item.measureUnit(), item.qty()));
                itemHolder.tvPrice.setText(String.format(Locale.US, "%.2f", item.price()));
                // The line sum is computed as price × qty, the same product getItemSum adds up.
                itemHolder.tvSum.setText(String.format(Locale.US, "%.2f", item.price() * item.qty()));
                itemHolder.vEtax.setVisibility(!item.isEtax() ? View.GONE : View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            // One extra row for the header. With no list loaded, only the header is shown.
            return mBillItemList != null ? mBillItemList.size() + 1 : 1;
        }

        @Override
        public int getItemViewType(int position) {
            return (position == 0) ? TYPE_HEADER : TYPE_NORMAL;
        }

        /**
         * Total of price × qty over all items; for example, 2 × 12.50 plus 1 × 62.30 = 87.30. It
         * is 0 when no list is loaded, and it feeds the cash change, the terminal amount and the
         * mixed-payment sum.
         */
        public double getItemSum() {
            double sum = 0.0;
            for (int i = 0; mBillItemList != null && i < mBillItemList.size(); i++)
                sum += mBillItemList.get(i).price() * mBillItemList.get(i).qty();
            return sum;
        }
    }

}
