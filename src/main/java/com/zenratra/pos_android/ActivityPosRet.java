/*
 * Runs the return of a bill at the point of sale: it shows the returned items with their total and
 * carries the return through several steps before finishing with a result for the caller. After
 * the view model delivers the bill, the cash register configuration is fetched if it is still
 * missing. Then a hand discount screen and up to four additional action screens are opened one
 * after another, and the return payment runs. Each fiscal total it produces is sent to its PRRO in
 * list order. Background tasks report back through postResult, which picks the next step, and the
 * progress flags plus static task references let the chain resume after the activity is recreated.
 */
package com.zenratra.pos_android;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenratra.pos_android.async.AsyncAction;
import com.zenratra.pos_android.async.AsyncListener;
import com.zenratra.pos_android.async.AsyncPos;
import com.zenratra.pos_android.async.AsyncPosPay;
import com.zenratra.pos_android.async.AsyncPrro;
import com.zenratra.pos_android.data.BillHeader;
import com.zenratra.pos_android.data.BillItem;
import com.zenratra.pos_android.data.PayType;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.databinding.ActivityPosPayBinding;
import com.zenratra.pos_android.databinding.DialogChangeCashboxBinding;
import com.zenratra.pos_android.print.TPL_TYPE;
import com.zenratra.pos_android.prro.ActivityPrro;
import com.zenratra.pos_android.prro.POSTerminal.Ticket;
import com.zenratra.pos_android.prro.PrroHelper;
import com.zenratra.pos_android.ui.pos_pay_ret.PosPayRetViewModel;
import com.zenratra.pos_android.util.MyAsyncTaskResult;
import com.zenratra.pos_android.util.Util;
import com.zenratra.pos_android.view.GreenRedDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Serves as the AsyncListener for every AsyncPos, AsyncPosPay and AsyncPrro it starts, so progress
 * and results from those tasks arrive in showProgress and postResult, and getContext supplies this
 * activity to them and to its dialogs.
 */
public class ActivityPosRet extends AppCompatActivity implements AsyncListener {
    /**
     * Request code used when the PRRO screen is opened from the title bar button.
     */
    private static final int REQUEST_PRRO_ACTIVITY = 1008;
    /**
     * One request code is shared by the hand discount screen and all additional action screens, so
     * onActivityResult cannot tell them apart and relies on mCurrAddActionNumber and
     * mHandDiscountHandled to know where the chain stands.
     */
    private static final int REQUEST_NEXT_ACTIVITY_ACTION = 1000;

    private static final int MAX_ADD_ACTION_COUNT = 4; // max additional actions count (ActivityPosRetAction1-ActivityPosRetAction4)

    /**
     * Number of the last additional action slot already tried; 0 means none yet.
     * startNextAdditionalAction increments it before reading the matching and_act_N key, so a
     * caller can pass a start value through the intent to skip earlier slots.
     */
    int mCurrAddActionNumber = 0;
    /**
     * Static so a running task outlives activity recreation. It is detached in
     * onSaveInstanceState on a configuration change, reattached in onRestoreInstanceState and
     * cleared in postResult.
     */
    static AsyncPos mAsyncPos;
    /**
     * Same detach and reattach life cycle as mAsyncPos; it holds the running payment or receipt
     * printing task.
     */
    static AsyncPosPay mAsyncPay;
    /**
     * Same life cycle as mAsyncPos; it holds the running PRRO send, print or not-send task.
     */
    static AsyncPrro mAsyncPrro;

    ActivityPosPayBinding binding;
    /**
     * Keeps the fiscal totals list produced by the return payment, so the list outlives activity
     * recreation together with this view model.
     */
    PosPayRetViewModel viewModel;

    User mUser;
    ArrayList<BillItem> mBillItemList;
    /**
     * Replaced by the header delivered with each bill reload, so later tasks receive the reloaded
     * version.
     */
    BillHeader mBillHeader;
    PayType mPayType;
    /**
     * Cash register configuration values; the handdiscount and and_act_1 to and_act_4 keys decide
     * which screens the chain opens.
     */
    ContentValues mConfKas;
    /**
     * Tax number of the last successfully sent fiscal check; the print button of the fiscal dialog
     * passes it to the PRRO print task.
     */
    String mFfnumchek;
    /**
     * Message of the last failed fiscal send, shown in the error dialog and passed on as the
     * reason when the check is recorded as not sent.
     */
    String mFiscalErrorText;

    /**
     * Column widths keyed by column name ("Number", "Code", "Units", "Qty", "Price", "Sum"),
     * applied to every row holder by setLayoutWidth.
     */
    ContentValues mLayoutWidths;
    AdapterPayItem mAdapterPayBillItem;

    /**
     * Guards startReturnPayment so the payment task starts at most once; it is cleared when the
     * payment fails so Retry can start it again, and it is saved so a recreated activity knows to
     * resume fiscalization.
     */
    boolean mReturnPaymentStarted;
    // Set while a hand discount or additional action screen is open, until its result arrives.
    boolean mActionScreenOpen;
    // Set once the head fiscal total is sent, until processFiscalItemsOrFinish moves on.
    boolean mFiscalHeadSent;
    /**
     * Makes sure the hand discount screen opens at most once per chain, even though
     * startNextAdditionalAction runs again after every reload of the bill.
     */
    boolean mHandDiscountHandled;
    /**
     * Passed to the payment task; an action screen can change it through its result extra before
     * the bill is reloaded.
     */
    boolean mManualDiscountApplied;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate, so it has to read the User straight from the
        // intent, because mUser is not set yet.
        Util.applyClientTheme(this, getIntent() != null ? getIntent().getParcelableExtra("User") : null, false);
        super.onCreate(savedInstanceState);

        binding = ActivityPosPayBinding.inflate(getLayoutInflater());

        setContentView(binding.getRoot());

        Intent intent = getIntent();

        if (intent != null) {
            mUser = intent.getParcelableExtra("User");
            mBillHeader = intent.getParcelableExtra("BillHeader");
            mLayoutWidths =  getIntent().getParcelableExtra("LayoutWidths");
            mConfKas = intent.getParcelableExtra("ConfKas");
        }

        // The factory runs only when the provider has no stored PosPayRetViewModel for this
        // activity, so after recreation the existing instance is returned, with the header it was
        // first built with.
        viewModel = new ViewModelProvider(this, new ViewModelProvider.Factory() {
            @NonNull
            @Override
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                return (T)new PosPayRetViewModel(mUser, mBillHeader);
            }
        }).get(PosPayRetViewModel.class);

        if (savedInstanceState == null) {
            PayType payType;

            // A PayType extra that is present but null also falls back to cash, through the null
            // check that follows.
            if (intent != null && intent.hasExtra("PayType")) {
                payType = (PayType) intent.getSerializableExtra("PayType");
            }
            else {
                payType = PayType.CASH;
            }

            mPayType = payType == null ? PayType.CASH : payType;

            mCurrAddActionNumber = intent != null ? intent.getIntExtra("CurrAddActionNumber", 0) : 0;
            mReturnPaymentStarted = false;

            // Both discount flags can be handed over by the caller, so a screen started after the
            // hand discount step does not repeat it.
            mHandDiscountHandled = intent != null && intent.getBooleanExtra("HandDiscountHandled", false);
            mManualDiscountApplied = intent != null && intent.getBooleanExtra("ManualDiscountApplied", false);
        }
        else {
            // восстанавливаем сохраненное состояние
            mPayType = (PayType) savedInstanceState.getSerializable("PayType");
            mConfKas = savedInstanceState.getParcelable("ConfKas");
            mCurrAddActionNumber = savedInstanceState.getInt("CurrAddActionNumber");
            mFiscalErrorText = savedInstanceState.getString("FiscalErrorText");
            mReturnPaymentStarted = savedInstanceState.getBoolean("ReturnPaymentStarted");
            mActionScreenOpen = savedInstanceState.getBoolean("ActionScreenOpen");
            mFiscalHeadSent = savedInstanceState.getBoolean("FiscalHeadSent");

            // позиции чека
            mBillItemList = savedInstanceState.getParcelableArrayList("BillItemList");

            mHandDiscountHandled = savedInstanceState.getBoolean("HandDiscountHandled", false);
            mManualDiscountApplied = savedInstanceState.getBoolean("ManualDiscountApplied", false);
        }

        // Заголовок с чеком
        binding.tvTitle.setText(R.string.return_);
        // The layout is shared with the payment screen, so the title and bill number label are
        // switched to their return texts here.
        binding.tvLabelBillNum.setText(getString(R.string.number_bill_return) + ":");

        // open PRRO activity
        binding.ibPrroBtn.setOnClickListener((view) -> openPrroActivity());

        // Pricetags, progress and the input bar are hidden from the start; progress is shown again
        // only while a task or the view model reports loading.
        binding.ibPricetagsBtn.setVisibility(View.GONE);
        binding.viewProgress.setVisibility(View.GONE);
        binding.llInputBar.setVisibility(View.GONE);

        // Низ экрана
        binding.btnYellow.setText(R.string.delete);
        // The yellow button is restyled as the delete action; it only deletes after the
        // confirmation dialog, through a POS_DELETE_BILL task whose result closes the screen.
        Util.styleDangerActionButton(binding.btnYellow, this);
        // The three pay type buttons are hidden here, but their click listeners are still set
        // below and invalidateButtons still keeps their enabled state in step with the bill.
        binding.btnBlue.setVisibility(View.GONE);
        binding.btnGreen.setVisibility(View.GONE);
        binding.btnOrange.setVisibility(View.GONE);

        binding.btnYellow.setOnClickListener((btnView) -> {
            new GreenRedDialog.Builder(this)
                    .setTitle("")
                    .setMessage(getString(R.string.are_you_sure_you_want_to_delete_bill))
                    .setPositiveButton(getString(R.string.delete), (dialogInterface, i) -> {
                        mAsyncPos = new AsyncPos(this, AsyncAction.POS_DELETE_BILL);
                        mAsyncPos.execute(mUser, mBillHeader, mBillItemList);
                    })
                    .setNegativeButton(R.string.keep, null)
                    .setCancelable(false)
                    .show();
        });

        // Each pay button sets its own pay type and starts POS_RETURN_BILL_PAY directly, without
        // the mReturnPaymentStarted guard that startReturnPayment applies.
        binding.btnBlue.setOnClickListener((btnView) -> {
            mPayType = PayType.CREDIT_BANK;

            mAsyncPay = new AsyncPosPay(this, AsyncAction.POS_RETURN_BILL_PAY);
            mAsyncPay.execute(mUser, mBillHeader, mBillItemList, mPayType, Boolean.valueOf(mManualDiscountApplied));
        });
        binding.btnGreen.setOnClickListener((btnView) -> {
            mPayType = PayType.CREDIT_CASH;

            mAsyncPay = new AsyncPosPay(this, AsyncAction.POS_RETURN_BILL_PAY);
            mAsyncPay.execute(mUser, mBillHeader, mBillItemList, mPayType, Boolean.valueOf(mManualDiscountApplied));
        });
        binding.btnOrange.setOnClickListener((btnView) -> {
            mPayType = PayType.CASH;

            mAsyncPay = new AsyncPosPay(this, AsyncAction.POS_RETURN_BILL_PAY);
            mAsyncPay.execute(mUser, mBillHeader, mBillItemList, mPayType, Boolean.valueOf(mManualDiscountApplied));
        });

        // Центр
        binding.rvPayBillItem.setHasFixedSize(true);
        binding.rvPayBillItem.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mAdapterPayBillItem = new AdapterPayItem();
        binding.rvPayBillItem.setAdapter(mAdapterPayBillItem);

        // On a first start mBillItemList is still null, so this shows 0.00 until the bill data
        // arrives.
        binding.tvPaySum.setText(String.format(Locale.US, "%.2f", mAdapterPayBillItem.getItemSum()));
        binding.tvPayNum.setText(String.valueOf(mBillHeader.number()));

        // LOADING shows the spinner, ERROR shows the message once while the state is changing, and
        // SUCCESS opens a chooser whose three buttons are enabled from the triple's left, middle
        // and right values.
        viewModel.getShowPayTypeDialog().observe(this, (data) -> {
            switch(data.getState()) {
                case LOADING:
                    binding.viewProgress.setVisibility(View.VISIBLE);
                    break;

                case ERROR:
                    binding.viewProgress.setVisibility(View.GONE);

                    if(data.isStateChanging()) {
                        Util.getSnackBarError(binding.getRoot(), data.getStateChanging().getMessage()).show();
                        data.getStateChanging().complete();
                    }
                    break;

                case SUCCESS:
                    binding.viewProgress.setVisibility(View.GONE);

                    if(data.isStateChanging()) {
                        // This local binding shadows the activity's binding field, so inside this
                        // block binding refers to the dialog layout.
                        DialogChangeCashboxBinding binding = DialogChangeCashboxBinding.inflate(getLayoutInflater());
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPosRet.this);
                        builder.setView(binding.getRoot());

                        AlertDialog dialog = builder.show();

                        // Each button only stores its pay type and closes the dialog; nothing is
                        // started from here.
                        binding.btnCash.setEnabled(data.getData().getLeft());
                        binding.btnCash.setOnClickListener((v) -> {
                            mPayType = PayType.CASH;
                            dialog.dismiss();
                        });

                        binding.btnCreditBank.setEnabled(data.getData().getMiddle());
                        binding.btnCreditBank.setOnClickListener((v) -> {
                            mPayType = PayType.CREDIT_BANK;
                            dialog.dismiss();
                        });

                        binding.btnCreditCash.setEnabled(data.getData().getRight());
                        binding.btnCreditCash.setOnClickListener((v) -> {
                            mPayType = PayType.CREDIT_CASH;
                            dialog.dismiss();
                        });

                        data.getStateChanging().complete();
                    }
                    break;
            }
        });

        // Entry point of the chain: every successful bill load, first or after an action screen
        // returns OK, lands here and moves the chain on.
        viewModel.getBillData().observe(this, (data) -> {
            switch(data.getState()) {
                case LOADING:
                    binding.viewProgress.setVisibility(View.VISIBLE);
                    break;

                case ERROR:
                    binding.viewProgress.setVisibility(View.GONE);

                    if(data.isStateChanging()) {
                        Util.getSnackBarError(binding.getRoot(), data.getStateChanging().getMessage()).show();
                        data.getStateChanging().complete();
                    }
                    break;

                case SUCCESS:
                    binding.viewProgress.setVisibility(View.GONE);

                    if(data.isStateChanging()) {
                        // The result array holds the header at index 0, the items at 1, the button
                        // triple at 2 and, when the array has more than four entries, the discount
                        // at 4.
                        mBillHeader = (BillHeader) data.getData()[0];

                        // позиции чека
                        mBillItemList = (ArrayList<BillItem>) data.getData()[1];

                        // The discount is read through its string form, so a missing entry or text
                        // that is not a number gives 0; for example "12.5" becomes 12.5 and shows
                        // as 12.50.
                        double discount = data.getData().length > 4 ? NumberUtils.toDouble(String.valueOf(data.getData()[4]), 0d) : 0;
                        Triple<Boolean, Boolean, Boolean> enabledButtons = (Triple<Boolean, Boolean, Boolean>) data.getData()[2];

                        // возможность setEnabled Cash/CreditBank/CreditCash
                        invalidateButtons(enabledButtons);

                        // обновляем список позиций чека
                        mAdapterPayBillItem.notifyDataSetChanged();

                        // изменяем поле Сумма
                        binding.tvPaySum.setText(String.format(Locale.US, "%.2f", mAdapterPayBillItem.getItemSum()));

                        // изменяем поле "скидка"
                        binding.editDiscount.setText(String.format(Locale.US, "%.2f",  discount));

                        // изменяем поле "нал"
                        binding.editCash.setText(String.format(Locale.US, "%.2f", mAdapterPayBillItem.getItemSum()));

                        // Without configuration the chain cannot choose its screens, so the
                        // configuration is fetched first and its POS_GET_CONF_KAS result calls
                        // startNextAdditionalAction.
                        if(mConfKas == null) {
                            mAsyncPos = new AsyncPos(this, AsyncAction.POS_GET_CONF_KAS);
                            mAsyncPos.execute(mUser);
                        }
                        else {
                            startNextAdditionalAction();
                        }

                        data.getStateChanging().complete();
                    }
                    break;
            }
        });

        // Recreated with restored items, no task still running and no action screen open: resume
        // fiscalization when the payment is done, otherwise the chain from the saved action
        // counter. A running task instead delivers its result through postResult after it is
        // reattached, and an open action screen through onActivityResult.
        if (savedInstanceState != null && mBillItemList != null && !mActionScreenOpen && mAsyncPay == null && mAsyncPos == null && mAsyncPrro == null) {
            // активность пересоздана без запущенных задач - продолжаем с нужного места

            if (mReturnPaymentStarted && viewModel.getFiscalTotalsList() != null) {
                // A head already sent only waited for its closed dialog; it is not sent again.
                if (mFiscalHeadSent)
                    viewModel.getFiscalTotalsList().remove(0);
                // With the payment done, only the remaining fiscal totals are left; an empty or
                // null list ends the screen as paid.
                processFiscalItemsOrFinish();
            }
            else if (mConfKas == null) {
                // Configuration was not fetched before recreation, so it is fetched again and
                // postResult carries on from there.
                mAsyncPos = new AsyncPos(this, AsyncAction.POS_GET_CONF_KAS);
                mAsyncPos.execute(mUser);
            }
            else {
                // Continues from the restored mCurrAddActionNumber, so action screens already
                // passed are not opened again.
                startNextAdditionalAction();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // On a configuration change the tasks are detached before saving so they do not call
        // back into the activity being destroyed.
        if (mAsyncPay != null && isChangingConfigurations())
            mAsyncPay.onDetached();

        if (mAsyncPos != null && isChangingConfigurations())
            mAsyncPos.onDetached();

        if (mAsyncPrro != null && isChangingConfigurations())
            mAsyncPrro.onDetached();

        // These keys must match the ones read in the restore branch of onCreate; the items are
        // saved so the chain can resume without reloading the bill.
        outState.putSerializable("PayType", mPayType);
        outState.putParcelable("ConfKas", mConfKas);
        outState.putInt("CurrAddActionNumber", mCurrAddActionNumber);
        outState.putString("FiscalErrorText", mFiscalErrorText);
        outState.putBoolean("ReturnPaymentStarted", mReturnPaymentStarted);
        outState.putBoolean("ActionScreenOpen", mActionScreenOpen);
        outState.putBoolean("FiscalHeadSent", mFiscalHeadSent);
        outState.putParcelableArrayList("BillItemList", mBillItemList);
        outState.putBoolean("HandDiscountHandled", mHandDiscountHandled);
        outState.putBoolean("ManualDiscountApplied", mManualDiscountApplied);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Android calls this after onCreate, so a task still running from the previous instance is
        // reattached only after the resume block in onCreate has been skipped because that task's
        // reference was not null.
        if (mAsyncPay != null)
            mAsyncPay.onAttached(this);

        if (mAsyncPos != null)
            mAsyncPos.onAttached(this);

        if (mAsyncPrro != null)
            mAsyncPrro.onAttached(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the action chain request code is handled here. An OK result reloads the bill, and
        // the bill observer then moves the chain on; any other result skips straight to the next
        // action.
        if (requestCode == REQUEST_NEXT_ACTIVITY_ACTION) {
            mActionScreenOpen = false;

            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.hasExtra("ManualDiscountApplied"))
                    mManualDiscountApplied = data.getBooleanExtra("ManualDiscountApplied", false);

                viewModel.posReloadBill();
            }
            else {
                // переходим к следующему доп. действию
                startNextAdditionalAction();
            }
        }
    }

    /**
     * The triple is ordered cash, credit bank, credit cash, which map to the orange, blue and
     * green buttons, the same order the pay type dialog uses.
     */
    private void invalidateButtons(Triple<Boolean, Boolean, Boolean> enabledButtons) {
        binding.btnBlue.setEnabled(enabledButtons.getMiddle());
        binding.btnOrange.setEnabled(enabledButtons.getLeft());
        binding.btnGreen.setEnabled(enabledButtons.getRight());
    }

    /**
     * Needs both the header and the items. On success postResult receives POS_RETURN_BILL_PAY with
     * the print exception at index 0 and the fiscal totals list at index 1.
     */
    private void startReturnPayment() {
        if (!mReturnPaymentStarted && mBillHeader != null && mBillItemList != null) {
            mReturnPaymentStarted = true;

            mAsyncPay = new AsyncPosPay(this, AsyncAction.POS_RETURN_BILL_PAY);
            mAsyncPay.execute(mUser, mBillHeader, mBillItemList, mPayType, Boolean.valueOf(mManualDiscountApplied));
        }
    }

    /**
     * Opens the PRRO screen only when PrroHelper reports no problem; otherwise the problem text is
     * shown in an error dialog.
     */
    private void openPrroActivity() {
        String problemMessage = PrroHelper.getFirstPrroProblem(ActivityPosRet.this, mUser, true);

        if (problemMessage != null)
            new AlertDialog.Builder(ActivityPosRet.this)
                    .setTitle(R.string.error).setMessage(problemMessage).setPositiveButton(R.string.ok_, null).show();
        else
            startActivityForResult(new Intent(ActivityPosRet.this, ActivityPrro.class).putExtra("User", mUser), REQUEST_PRRO_ACTIVITY);
    }

    @Override
    public void showProgress(AsyncAction aAction, boolean aShow) {
        binding.viewProgress.setVisibility(aShow ? View.VISIBLE : View.GONE);
    }

    @Override
    public void postResult(AsyncAction aAction, MyAsyncTaskResult aResult) {
        // All three task references are cleared on every result, which tells the resume logic in
        // onCreate that no task is running.
        mAsyncPos = null;
        mAsyncPay = null;
        mAsyncPrro = null;
        Object[] resultData;
        boolean isCheckbox;
        int processUnfiscalizedItems; // индекс ПРРО текущего фискального итога

        if (aResult.getError() != null) {
            String errorMessage = aResult.getError().getLocalizedMessage();

            // Only a failed payment offers Retry, through startReturnPayment, and clearing the
            // started flag first is what lets that call go through; other failures just show their
            // message.
            if (aAction == AsyncAction.POS_RETURN_BILL_PAY) {
                mReturnPaymentStarted = false;

                new GreenRedDialog.Builder(getContext())
                        .setTitle(R.string.error).setMessage(errorMessage).setPositiveButton(R.string.retry, (dialog, which) -> {
                    startReturnPayment();
                }).setNegativeButton(R.string.cancel, null).show();
            }
            else
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error).setMessage(errorMessage).setPositiveButton(R.string.ok_, null).show();

            // After an error nothing else happens until the user acts, so the chain stops at the
            // failed step.
            return;
        }

        // Every action handled below indexes resultData directly, so its result must be a non-null
        // array.
        if (aResult.getResult() != null)
            resultData = (Object[]) aResult.getResult();
        else resultData = null;

        // Each successful fiscal step removes the head of the fiscal totals list and calls
        // processFiscalItemsOrFinish, which works through the list until it is empty.
        switch (aAction) {
            case POS_GET_CONF_KAS:
                // With the configuration stored, the chain moves on to the hand discount or
                // additional actions.
                mConfKas = (ContentValues) resultData[0];

                startNextAdditionalAction();
                break;

            // There is deliberately no break here, so after the totals list is stored the payment
            // result is handled as a receipt print result.
            case POS_RETURN_BILL_PAY:
                // store всех фискальных итогов чека
                viewModel.setFiscalTotalsList((List<Triple<Integer, Integer, Double>>) resultData[1]);

                // далее обрабатываем результат печати чека возврата
            case PRINT_PAY_BILL:
                // The same index 0 holds the receipt print exception for both a payment result and
                // a reprint result.
                Exception printException = (Exception) resultData[0];

                if (printException != null) {
                    new GreenRedDialog.Builder(getContext())
                            .setMessage(getString(R.string.exception_happened_when_printing) + "\n" + getString(R.string.more_details_colon_) + " " + printException.getMessage())
                            .setPositiveButton(R.string.retry, (dialog, which) -> {
                                // The retry reprints only the receipt using the return template,
                                // and its result comes back as PRINT_PAY_BILL; Cancel skips
                                // printing and goes on to fiscalization.
                                mAsyncPay = new AsyncPosPay(this, AsyncAction.PRINT_PAY_BILL);
                                mAsyncPay.execute(mUser, mBillHeader, mBillItemList, mPayType, TPL_TYPE.RETURN_CHECK);
                            })
                            .setNegativeButton(R.string.cancel, (dialog, which) -> processFiscalItemsOrFinish())
                            .setCancelable(false).show();

                    break;
                }

                processFiscalItemsOrFinish();
                break;

            case PRRO_PRINT_CHECK:
                // Result of printing a fiscal check from the fiscal dialog. The head row is still
                // in the list at this point and is removed only once printing succeeds or is
                // cancelled.
                Exception prroPrintException = (Exception) resultData[0];

                if (prroPrintException != null) {
                    new GreenRedDialog.Builder(getContext())
                            .setMessage(getString(R.string.exception_happened_when_printing) + "\n" + getString(R.string.more_details_colon_) + " " + prroPrintException.getMessage())
                            .setPositiveButton(R.string.retry, (dialog, which) -> {
                                mAsyncPrro = new AsyncPrro(this, AsyncAction.PRRO_PRINT_CHECK);
                                // The retry reuses the check number from index 1 of this result
                                // and the PRRO index of the head row.
                                mAsyncPrro.execute(mUser, (String) resultData[1], viewModel.getFiscalTotalsList().get(0).getLeft());
                            })
                            .setNegativeButton(R.string.cancel, (dialog, which) -> {
                                viewModel.getFiscalTotalsList().remove(0);

                                processFiscalItemsOrFinish();
                            })
                            .setCancelable(false).show();

                    break;
                }

                viewModel.getFiscalTotalsList().remove(0);

                processFiscalItemsOrFinish();
                break;

            case PRRO_SEND_CHECK:

                // Index 0 carries the send error and index 1 the ticket when the send succeeded.
                if (resultData[0] != null) {
                    // случились проблемы с отправкой фискального чека
                    mFiscalErrorText = ((Exception) resultData[0]).getMessage();


                    // The head row's left value is the index into prroConfList; an empty list
                    // gives -1, which makes isCheckbox false.
                    processUnfiscalizedItems = viewModel.getFiscalTotalsList().isEmpty() ? -1 : (int) (viewModel.getFiscalTotalsList().get(0).getLeft());
                    // For example with head row (1, 3, 120.0) and two PRRO configs, index 1 is in
                    // range, so the config at index 1 decides whether Retry or Continue is
                    // offered.
                    isCheckbox = processUnfiscalizedItems >= 0 && mUser.prroConfList() != null && processUnfiscalizedItems < mUser.prroConfList().size()
                            && mUser.prroConfList().get(processUnfiscalizedItems).isCheckbox(); // для Checkbox предлагаем повторить отправку

                    new GreenRedDialog.Builder(getContext())
                            .setTitle(R.string.fiscalization_error)
                            .setMessage(mFiscalErrorText)
                            .setPositiveButton(getString(isCheckbox ? R.string.retry : R.string.continue_), (dialog, which) -> {
                                // Retry calls processFiscalItemsOrFinish with the head row still
                                // in place, so the same totals are sent again; Continue records
                                // them as not sent with the error text.
                                if(isCheckbox) {
                                    processFiscalItemsOrFinish();
                                }
                                else {
                                    mAsyncPrro = new AsyncPrro(this, AsyncAction.PRRO_NOT_SEND_CHECK);
                                    mAsyncPrro.execute(mUser, viewModel.getFiscalTotalsList().get(0).getLeft(), mBillHeader, mBillItemList, mPayType, mFiscalErrorText);
                                }
                            })
                            .setCancelable(false).show();

                    break;
                }

                Ticket ticket = (Ticket) resultData[1];
                // Once this is set, a recreated activity removes the head row instead of sending
                // it a second time, because only the confirmation dialog was left open.
                mFiscalHeadSent = true;

                // чек успешно фискализирован - показываем диалог с его данными
                processUnfiscalizedItems = viewModel.getFiscalTotalsList().get(0).getLeft();
                // The head row's right value is the check sum; it goes into the fallback fiscal
                // link text.
                double checkSum = viewModel.getFiscalTotalsList().get(0).getRight();

                String cashRegNum;

                Bundle responseBundle = null;
                // The optional response bundle at index 4 can supply the register number and a
                // ready tax link; blank values fall back to the PRRO config and to the formatted
                // link string.
                if (resultData.length > 4 && resultData[4] instanceof Bundle) {
                    responseBundle = (Bundle) resultData[4];
                }

                if (responseBundle != null)
                    cashRegNum = StringUtils.defaultIfBlank(responseBundle.getString("cash_reg_num"), mUser.prroConfList().get(processUnfiscalizedItems).cashRegNum);
                else
                    cashRegNum = mUser.prroConfList().get(processUnfiscalizedItems).cashRegNum;

                String fiscalLink;

                if (responseBundle != null ? StringUtils.isNotBlank(responseBundle.getString("tax_url")) : false)
                    fiscalLink = responseBundle.getString("tax_url");
                else
                    fiscalLink = getString(R.string.fiscal_check_link_number_S_prro_num_S_date_S, ticket.ORDERTAXNUM, cashRegNum, Util.dateItoa(ticket.ORDERDATE), Util.priceToString(checkSum), ticket.ORDERTIME);

                // текст для share
                String shareText = getString(R.string.check_number) + ": " + ticket.ORDERTAXNUM + "\n" + getString(R.string.prro_number) + ": " + cashRegNum + "\n" + fiscalLink;

                // заголовок для share
                mFfnumchek = ticket.ORDERTAXNUM;
                String subject = getString(R.string.check) + " " + ticket.ORDERTAXNUM;

                // Index 3, when present, holds a preview of the check for the dialog.
                CharSequence previewText = resultData.length > 3 ? (CharSequence) resultData[3] : null;

                View fiscalDialogView = Util.createFiscalDialogView(LayoutInflater.from(getContext()),
                        ticket.ORDERTAXNUM, cashRegNum, fiscalLink, previewText);

                // The dialog cannot be cancelled, so the chain goes on only through its Continue
                // or Print buttons; Share leaves it open.
                AlertDialog fiscalDialog = new AlertDialog.Builder(getContext()).setView(fiscalDialogView).setCancelable(false).create();

                fiscalDialogView.findViewById(R.id.btn_fiscal_continue).setOnClickListener(view -> {
                    fiscalDialog.dismiss();

                    // Continue removes the sent row and moves on to the next PRRO or finishes.
                    viewModel.getFiscalTotalsList().remove(0);
                    processFiscalItemsOrFinish();
                });

                fiscalDialogView.findViewById(R.id.btn_fiscal_print).setOnClickListener(view -> {
                    fiscalDialog.dismiss();

                    // Print does not remove the row; the PRRO_PRINT_CHECK result removes it after
                    // printing succeeds or is cancelled.
                    mAsyncPrro = new AsyncPrro(this, AsyncAction.PRRO_PRINT_CHECK);
                    mAsyncPrro.execute(mUser, mFfnumchek, processUnfiscalizedItems);
                });

                fiscalDialogView.findViewById(R.id.btn_fiscal_share).setOnClickListener(view -> {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    String shareTitle = StringUtils.defaultIfEmpty(subject, getString(R.string.fiscal_check));
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.send)));
                });

                fiscalDialog.show();
                Util.stylePreviewDialogWindow(fiscalDialog);

                break;

            case PRRO_NOT_SEND_CHECK:

                // Whether recording the unsent check failed or not, the head row is removed and
                // the chain moves on; a failure only adds a dialog first.
                if (resultData[0] != null) {
                    new GreenRedDialog.Builder(getContext())
                            .setTitle(R.string.error)
                            .setMessage(((Exception) resultData[0]).getMessage())
                            .setPositiveButton(getString(R.string.continue_), (dialog, which) -> {
                                viewModel.getFiscalTotalsList().remove(0);

                                processFiscalItemsOrFinish();
                            })
                            .setCancelable(false).show();
                }
                else {
                    viewModel.getFiscalTotalsList().remove(0);

                    processFiscalItemsOrFinish();
                }
                break;

            case POS_DELETE_BILL:
                // Deletion ends the screen with IsBillDeleted so the caller can tell it apart from
                // a paid return.
                setResult(Activity.RESULT_OK, new Intent().putExtra("IsBillDeleted", true));

                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Works on the head row of the fiscal totals list. For example with rows (0, 3, 120.0) and (1,
     * 2, 40.0), PRRO 0 gets the first send; after that row is removed PRRO 1 gets the second; once
     * the list is empty the screen finishes with IsBillPaid. A null list also finishes at once.
     */
    private void processFiscalItemsOrFinish() {
        int processUnfiscalizedItems;
        // Cleared on every pass, so it stays set only while the dialog for a sent head row is
        // open.
        mFiscalHeadSent = false;

        if (viewModel.getFiscalTotalsList() != null && viewModel.getFiscalTotalsList().size() > 0) {
            // не пустые поз фискального чека, то надо оправлять фискальную продажу
            Triple<Integer, Integer, Double> row = viewModel.getFiscalTotalsList().get(0);
            processUnfiscalizedItems = row.getLeft();

            // проверяем настройки ПРРО
            String prroErrorMessage = PrroHelper.getPrroConfigError(ActivityPosRet.this, mUser, processUnfiscalizedItems, true);

            // A configuration problem for this PRRO is not sent; the user can only continue, which
            // records the check as not sent.
            if (prroErrorMessage != null) {
                handleFiscalConfigProblem(processUnfiscalizedItems, prroErrorMessage);
                return;
            }

            // With isFiscalQuest set, the user confirms the item count, the sum and the one-based
            // PRRO number first; No records the check as not sent with a fixed cancellation text.
            if (mUser.prroConfList().get(processUnfiscalizedItems).isFiscalQuest) {

                new GreenRedDialog.Builder(getContext())
                        .setMessage(getString(R.string.check_has_D_fiscal_items_F_sum_to_fiscalize_on_prro_D, row.getMiddle(), row.getRight(), processUnfiscalizedItems + 1))
                        .setPositiveButton(R.string.yes, (dialog, which) -> {
                            mAsyncPrro = new AsyncPrro(this, AsyncAction.PRRO_SEND_CHECK);
                            mAsyncPrro.execute(mUser, processUnfiscalizedItems, mBillHeader, mBillItemList, mPayType, true);
                        })
                        .setNegativeButton(R.string.no, (dialog, which) -> {
                            mAsyncPrro = new AsyncPrro(this, AsyncAction.PRRO_NOT_SEND_CHECK);
                            mAsyncPrro.execute(mUser, processUnfiscalizedItems, mBillHeader, mBillItemList, mPayType, "Отменено пользователем");
                        })
                        .setCancelable(false).show();
            } else {
                mAsyncPrro = new AsyncPrro(this, AsyncAction.PRRO_SEND_CHECK);
                mAsyncPrro.execute(mUser, processUnfiscalizedItems, mBillHeader, mBillItemList, mPayType, true);
            }
        }
        else {
            setResult(Activity.RESULT_OK, new Intent().putExtra("IsBillPaid", true));
            finish();
        }
    }

    /**
     * The single Continue button leads to a PRRO_NOT_SEND_CHECK task with the problem text as the
     * reason, whose result removes the head row and moves on.
     */
    private void handleFiscalConfigProblem(int aProcessUnfiscalizedItemsIndex, String aProblem) {
        new GreenRedDialog.Builder(getContext())
                .setTitle(R.string.fiscalization_error)
                .setMessage(aProblem)
                .setPositiveButton(getString(R.string.continue_), (dialog, which) -> {
                    mAsyncPrro = new AsyncPrro(this, AsyncAction.PRRO_NOT_SEND_CHECK);
                    mAsyncPrro.execute(mUser, aProcessUnfiscalizedItemsIndex, mBillHeader, mBillItemList, mPayType, aProblem);
                })
                .setCancelable(false).show();
    }

    /**
     * Opens at most one screen per call and returns; the caller continues the chain through
     * onActivityResult, where OK goes through a bill reload first, and only when no slot remains
     * enabled does the return payment start.
     */
    private void startNextAdditionalAction() {
        // поочередно запускаем включенные доп действия, после их прохождения
        // запускаем оплату возврата

        if (!mHandDiscountHandled && NumberUtils.toInt(String.valueOf(mConfKas.get("handdiscount")), 0) == 1) {
            // Both flags are set before the screen opens, so a reload or recreation in the
            // meantime neither reopens the hand discount screen nor resumes the chain early.
            mHandDiscountHandled = true;
            mActionScreenOpen = true;

            startActivityForResult(new Intent(this, ActivityPosHandDiscount.class)
                    .putExtra("User", mUser)
                    .putExtra("BillHeader", mBillHeader), REQUEST_NEXT_ACTIVITY_ACTION);
            return;
        }

        // For example, starting from 0 with only and_act_2 equal to 1: slot 1 is skipped, slot 2
        // opens ActivityPosRetAction2 and returns, and the next call tries slots 3 and 4 and then
        // starts the payment.
        do {
            mCurrAddActionNumber++;

            // A missing key turns into the text "null", which the parser reads as 0, so an absent
            // slot counts as disabled.
            int addActionFlag = NumberUtils.toInt(String.valueOf(mConfKas.get(String.format(Locale.US, "and_act_%d", mCurrAddActionNumber))), 0);

            if (addActionFlag == 1) {
                // Being a do-while, the loop tries one slot even when the counter is already 4 or
                // more; a slot above 4 marks no screen as open and opens nothing, so the payment
                // starts after the loop.
                mActionScreenOpen = mCurrAddActionNumber <= MAX_ADD_ACTION_COUNT;
                // загрузить соответствующую активность для выполнения доп действия и по завершению обратно сюда(onActivityResult прилетит)
                if (mCurrAddActionNumber == 1) {
                    startActivityForResult(new Intent(this, ActivityPosRetAction1.class)
                            .putExtra("User", mUser)
                            .putExtra("BillHeader", mBillHeader), REQUEST_NEXT_ACTIVITY_ACTION);
                    return;
                }

                if (mCurrAddActionNumber == 2) {
                    startActivityForResult(new Intent(this, ActivityPosRetAction2.class)
                            .putExtra("User", mUser)
                            .putExtra("BillHeader", mBillHeader), REQUEST_NEXT_ACTIVITY_ACTION);
                    return;
                }

                if (mCurrAddActionNumber == 3) {
                    startActivityForResult(new Intent(this, ActivityPosRetAction3.class)
                            .putExtra("User", mUser)
                            .putExtra("BillHeader", mBillHeader), REQUEST_NEXT_ACTIVITY_ACTION);
                    return;
                }

                if (mCurrAddActionNumber == 4) {
                    startActivityForResult(new Intent(this, ActivityPosRetAction4.class)
                            .putExtra("User", mUser)
                            .putExtra("BillHeader", mBillHeader), REQUEST_NEXT_ACTIVITY_ACTION);
                    return;
                }
            }
        } while (mCurrAddActionNumber < MAX_ADD_ACTION_COUNT);

        // запускаем расчет
        startReturnPayment();
    }

    /**
     * Returns true as soon as any item's c2() is above zero; a null or empty list gives false.
     */
    private boolean isFiscalItemsInCheck(ArrayList<BillItem> aBillItemList) {
        if (aBillItemList == null)
            return false;

        for (BillItem v : aBillItemList) {
            if (v.c2() > 0)
                return true;
        }

        return false;
    }

    /**
     * A negative width leaves the view as laid out, 0 hides it, and a positive value shows it with
     * that width in pixels; for example 120 sets the column to 120 px. A missing map or key
     * changes nothing, and the value must be stored as an Integer for the cast to work.
     */
    private void setLayoutWidth(String aFieldName, View aView, ContentValues aLayoutWidths) {
        if(aLayoutWidths != null && aLayoutWidths.get(aFieldName) != null) {
            int aFieldLen = (int) aLayoutWidths.get(aFieldName);

            if(aFieldLen < 0)
                return;

            if(aFieldLen == 0) {
                aView.setVisibility(View.GONE);
                return;
            }

            aView.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams lp = aView.getLayoutParams();
            lp.width = aFieldLen;
            aView.setLayoutParams(lp);
        }
    }

    /**
     * Row 0 is always the column header and the rest show the bill items, so list positions are
     * one higher than item indexes.
     */
    public class AdapterPayItem extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final int TYPE_HEADER = 0;
        final int TYPE_NORMAL = 1;

        AdapterPayItem() {
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_HEADER) {
                return new HeaderBillViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_bill_item_head, parent, false));
            }
            else {
                return new ItemBillViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_bill_item_pos, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemBillViewHolder) {
                // Заполнение позиций чека. Используем position-1 для правильной индексации в списке, т.к. position(0) - это заголовок
                ItemBillViewHolder itemHolder = (ItemBillViewHolder) holder;
                // Position 0 is the header, so position 3 shows the item at index 2 and prints 3
                // as its row number.
                BillItem item = mBillItemList.get(position - 1);

                itemHolder.tvNumber.setText(String.valueOf(position));
                itemHolder.tvCode.setText(String.valueOf(item.code()));
                itemHolder.tvName.setText(item.name());
                // Unit code 1 shows as kilograms, and any other value shows as pieces.
                itemHolder.tvUnits.setText(item.measureUnit() == 1 ? "кг." : "шт.");
                itemHolder.tvQty.setText(Util.qtyToString(item.measureUnit(), item.qty()));
                itemHolder.tvPrice.setText(String.format(Locale.US, "%.2f", item.price()));
                // The row sum is computed for display and formatted with two decimals in US style,
                // for example 2.5 × 4.20 shows as 10.50.
                itemHolder.tvSum.setText(String.format(Locale.US, "%.2f", item.price() * item.qty()));

                itemHolder.vEtax.setVisibility(item.isEtax() ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // Returns one row more than there are items because of the header, and only the header
            // row when items have not loaded yet.
            if(mBillItemList != null)
                return mBillItemList.size()+1;         // +1 для заголовка
            else return 1;
        }

        /**
         * Adds price times quantity over all items, for example 10.50 × 2 plus 3.00 × 1.5 gives
         * 25.50; it returns 0 while the list is null.
         */
        public double getItemSum() {
            double sum = 0.00d;  // итоговая сумма

            // расчет суммы по позициям
            for(int i = 0; mBillItemList != null && i < mBillItemList.size(); i++) {
                sum += mBillItemList.get(i).price() * mBillItemList.get(i).qty();
            }

            return sum;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? TYPE_HEADER : TYPE_NORMAL;
        }

        /**
         * The header row gets the same configured widths as the item rows so the columns line up,
         * and the name column keeps its layout width in both.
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

                tvNumber = itemView.findViewById(R.id.tv_item_number);
                tvCode = itemView.findViewById(R.id.tv_item_code);
                tvName = itemView.findViewById(R.id.tv_item_name);
                tvUnits = itemView.findViewById(R.id.tv_item_units);
                tvQty = itemView.findViewById(R.id.tv_item_quantity);
                tvPrice = itemView.findViewById(R.id.tv_item_price);
                tvSum = itemView.findViewById(R.id.tv_item_sum);

                setLayoutWidth("Number", tvNumber, mLayoutWidths);
                setLayoutWidth("Code", tvCode, mLayoutWidths);
                setLayoutWidth("Units", tvUnits, mLayoutWidths);
                setLayoutWidth("Qty", tvQty, mLayoutWidths);
                setLayoutWidth("Price", tvPrice, mLayoutWidths);
                setLayoutWidth("Sum", tvSum, mLayoutWidths);
            }
        }

        /**
         * Besides the text columns, each item row has an indicator view that is shown only for
         * items whose isEtax() is true.
         */
        public class ItemBillViewHolder extends RecyclerView.ViewHolder {
            TextView tvNumber;  // Номер строки
            TextView tvCode;    // Код
            TextView tvName;    // Название позиции
            TextView tvUnits;   // Единицы измерения, шт или кг. (BillItem.measureUnit() = 1 - это кг. иначе шт.)
            TextView tvQty;     // Количество
            TextView tvPrice;   // Цена
            TextView tvSum;     // Сумма
            View vEtax;         // Индикатор позиции с признаком isEtax

            ItemBillViewHolder(View itemView) {
                super(itemView);

                tvNumber = itemView.findViewById(R.id.tv_item_number);
                tvCode = itemView.findViewById(R.id.tv_item_code);
                tvName = itemView.findViewById(R.id.tv_item_name);
                tvUnits = itemView.findViewById(R.id.tv_item_units);
                tvQty = itemView.findViewById(R.id.tv_item_quantity);
                tvPrice = itemView.findViewById(R.id.tv_item_price);
                tvSum = itemView.findViewById(R.id.tv_item_sum);
                vEtax = itemView.findViewById(R.id.v_etax);

                setLayoutWidth("Number", tvNumber, mLayoutWidths);
                setLayoutWidth("Code", tvCode, mLayoutWidths);
                setLayoutWidth("Units", tvUnits, mLayoutWidths);
                setLayoutWidth("Qty", tvQty, mLayoutWidths);
                setLayoutWidth("Price", tvPrice, mLayoutWidths);
                setLayoutWidth("Sum", tvSum, mLayoutWidths);
            }
        }
    }

    /**
     * Returns the activity itself, which the tasks and the dialogs built in this class use as
     * their context.
     */
    @Override
    public Context getContext() {
        return this;
    }
}
