/*
 * Runs the payment screen for a cafe bill. It shows the bill's items and payable total and lets
 * the cashier pay by cash, bank card, a mixed split or a Wi-Fi card terminal, or pass the bill to
 * the divide screen. The cash, bank and combined paths each set mPayType and mMixedPaymentData,
 * then startCafePayment runs AsyncCafePay. Its result reaches postResult, which stores a queue of
 * per-register fiscal totals and works through it one entry at a time with
 * processFiscalItemsOrFinish and AsyncPrro; when the queue is empty the activity finishes with
 * IsBillPaid. Tasks live in static fields so they can be detached and reattached across rotation,
 * and the register configuration loaded once through AsyncPos decides which terminal buttons
 * appear.
 */
package com.zenratra.pos_android;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenratra.pos_android.async.AsyncAction;
import com.zenratra.pos_android.async.AsyncCafePay;
import com.zenratra.pos_android.async.AsyncListener;
import com.zenratra.pos_android.async.AsyncPos;
import com.zenratra.pos_android.async.AsyncPrro;
import com.zenratra.pos_android.async.MixedPaymentHelper;
import com.zenratra.pos_android.data.BillHeader;
import com.zenratra.pos_android.data.BillItem;
import com.zenratra.pos_android.data.MixedPaymentData;
import com.zenratra.pos_android.data.PayType;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.print.TPL_TYPE;
import com.zenratra.pos_android.prro.ActivityPrro;
import com.zenratra.pos_android.prro.POSTerminal.Ticket;
import com.zenratra.pos_android.prro.PrroHelper;
import com.zenratra.pos_android.terminal.PrivatTerminalClient;
import com.zenratra.pos_android.util.DiscountHelper;
import com.zenratra.pos_android.util.MixedPaymentDialogHelper;
import com.zenratra.pos_android.util.MyAsyncTaskResult;
import com.zenratra.pos_android.util.TerminalButtonIconHelper;
import com.zenratra.pos_android.util.TerminalWaitDialogHelper;
import com.zenratra.pos_android.util.Util;
import com.zenratra.pos_android.view.GreenRedDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Implements AsyncListener so AsyncPos, AsyncCafePay and AsyncPrro report through showProgress and
 * postResult, and View.OnClickListener so onClick dispatches every button on the screen.
 */
public class ActivityCafePay extends AppCompatActivity implements View.OnClickListener, AsyncListener
{
	/**
	 * These task fields are static so a running task can outlive the activity instance across a
	 * configuration change; postResult clears all three whenever any task delivers a result.
	 */
	static AsyncPos mAsyncPos;
	static AsyncCafePay mAsyncPay;
	static AsyncPrro mAsyncPrro;
	User mUser;
	/**
	 * The header and items come from the launching Intent; the item list may hold a discount-card
	 * row whose price is a percentage rather than an amount of money.
	 */
	BillHeader mCurrentHeader;
	ArrayList<BillItem> mBillItemList;
	AdapterPayItem mAdapterPayBillItem;
	RecyclerView mRvPayBillItem;
	TextView mTvPaySum;
	TextView mTvPayNum;
	Button mBtnCash;
	Button mBtnCashless;
	Button mBtnCombined;
	Button mBtnDivide;
	Button mBtnCancel;
	Button mBtnTerminalPrivat;
	Button mBtnTerminalPrivat2;
	/**
	 * After normalizeCafePayType this is CASH, CREDIT_BANK or COMBINED, and it is passed to every
	 * pay, print and fiscal task.
	 */
	PayType mPayType;
	/**
	 * Non-null only while the mixed-payment data is loading, which stops a second tap from
	 * starting a second load.
	 */
	LoadMixedPaymentDialogTask mLoadMixedPaymentDialogTask;

	/**
	 * Register configuration returned by POS_GET_CONF_KAS; while it is null both terminal buttons
	 * stay hidden and terminal payments are refused.
	 */
	ContentValues mConfKas;
	/**
	 * Tax number of the last fiscal receipt, used by the print button and by print retries.
	 */
	String mFfnumchek;
	String mFiscalErrorText;
	/**
	 * Queue of fiscal receipts still to send. The left value is an index into
	 * mUser.prroConfList(), the middle and right values appear in the confirmation prompt, and the
	 * right value is also the total in the fallback receipt link. The head entry is always the one
	 * in progress, and removeCurrentFiscalItem pops it.
	 */
	List<Triple<Integer, Integer, Double>> mFiscalTotalsList;
	/**
	 * Extra template values for printing, such as card details from the terminal and bonus values
	 * from the pay task.
	 */
	Map<String, String> mAdditionalPrintValues;
	/**
	 * Split amounts for a COMBINED payment; the cash, bank and terminal paths clear it so an old
	 * split is not sent with another pay type.
	 */
	MixedPaymentData mMixedPaymentData;
	/**
	 * The client is created on the background thread in PrivatTerminalTask but is closed from the
	 * UI thread by cancelPrivatTask or when the task ends.
	 */
	PrivatTerminalTask mPrivatTerminalTask;
	PrivatTerminalClient mPrivatClient;
	/**
	 * Created on first use by ensureTerminalDialog and reused for later terminal payments.
	 */
	TerminalWaitDialogHelper mTerminalDialogHelper;
	View mViewProgress;

	private static final int REQUEST_DIVIDE = 1007;
	private static final int REQUEST_PRRO_ACTIVITY = 1008;
	/**
	 * Terminal indexes choose between the plain configuration keys and the "_2" keys in
	 * getTerminalConfigValue.
	 */
	private static final int TERMINAL_1 = 1;
	private static final int TERMINAL_2 = 2;
	private static final String PRIVAT_WIFI_TERMINAL = "Приватбанк (WiFi)";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme is applied before super.onCreate so the inflated views pick it up; the user is
		// read straight from the Intent because mUser is not set yet.
		Util.applyClientTheme(this, getIntent() != null ? getIntent().getParcelableExtra("User") : null, false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cafe_pay);

		mViewProgress = findViewById(R.id.view_progress);
		mViewProgress.setVisibility(View.GONE);

		findViewById(R.id.ib_prro_btn).setOnClickListener(this);
		mBtnTerminalPrivat = findViewById(R.id.btn_terminal_privat);
		mBtnTerminalPrivat.setOnClickListener(this);
		mBtnTerminalPrivat2 = findViewById(R.id.btn_terminal_privat_2);
		mBtnTerminalPrivat2.setOnClickListener(this);

		// Получение родительских данных
		Intent parentIntent = getIntent();
		if (parentIntent != null)
		{
			mUser = parentIntent.getParcelableExtra("User");
			mCurrentHeader = parentIntent.getParcelableExtra("CurrentHeader");
			mBillItemList = parentIntent.getParcelableArrayListExtra("BillItemList");
		}

		// When a usable register exists its state is requested at once; postResult has no case for
		// PRRO_GET_STATE, so only an error from that request is shown.
		int prroIndex = PrroHelper.findFirstUsablePrroIndex(this, mUser, true);
		// The size check keeps a returned index beyond the end of the configuration list from
		// being used.
		if (prroIndex >= 0 && mUser != null && mUser.prroConfList() != null &&
				mUser.prroConfList().size() > prroIndex)
		{
			mAsyncPrro = new AsyncPrro(this, AsyncAction.PRRO_GET_STATE);
			mAsyncPrro.execute(mUser.prroConfList().get(prroIndex));
		}

		// Восстановление переменных после переворота экрана
		if (savedInstanceState == null)
		{
			// A fresh start defaults to cash with an empty fiscal queue; after rotation the saved
			// pay type, queue, error text, configuration, receipt number, print values and split
			// are restored instead.
			mPayType = PayType.CASH;
			mFiscalTotalsList = new ArrayList<>();
		}
		else
		{
			mPayType = normalizeCafePayType((PayType) savedInstanceState.getSerializable("PayType"));
			mFiscalTotalsList = (List<Triple<Integer, Integer, Double>>) savedInstanceState.getSerializable("FiscalTotalsList");
			mFiscalErrorText = savedInstanceState.getString("FiscalErrorText");
			mConfKas = savedInstanceState.getParcelable("ConfKas");
			mFfnumchek = savedInstanceState.getString("FfNumCheck");
			mAdditionalPrintValues = (Map<String, String>) savedInstanceState.getSerializable("AdditionalPrintValues");
			mMixedPaymentData = (MixedPaymentData) savedInstanceState.getSerializable("MixedPaymentData");
		}
		// A saved bundle can hand back null for the list, so it is recreated to keep the later
		// size checks on the queue working.
		if (mFiscalTotalsList == null)
		{
			mFiscalTotalsList = new ArrayList<>();
		}
		mPayType = normalizeCafePayType(mPayType);

		initUI();
		// On a fresh start mConfKas is still null here, so both terminal buttons stay hidden until
		// POS_GET_CONF_KAS returns and calls this again.
		updateTerminalButtonVisibility();

		// Инициализация recycle view
		mRvPayBillItem = findViewById(R.id.rv_pay_bill_item);
		// Fixed size is set because the item list does not change while this screen is open.
		mRvPayBillItem.setHasFixedSize(true);
		mRvPayBillItem.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

		RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
		mRvPayBillItem.addItemDecoration(itemDecoration);

		// Подключение блюд к адаптеру
		mAdapterPayBillItem = new AdapterPayItem();
		mRvPayBillItem.setAdapter(mAdapterPayBillItem);

		// Инициализация интерфейса
		mTvPaySum = findViewById(R.id.tv_pay_sum);
		// The header shows the total after the discount card, for example items worth 200.00 with
		// a 10 percent card show 180.00, formatted in the device locale.
		mTvPaySum.setText(getString(R.string.sum_two_point) + " " +
				String.format("%.2f", getCafePayableSum()) + " " + getString(R.string.uah));
		mTvPayNum = findViewById(R.id.tv_pay_num);
		// mCurrentHeader is dereferenced here, so the launching Intent must carry CurrentHeader.
		mTvPayNum.setText(String.valueOf(mCurrentHeader.number()));

		// The configuration is fetched only when it was not restored, so a rotation does not load
		// it again.
		if (mConfKas == null)
		{
			mAsyncPos = new AsyncPos(this, AsyncAction.POS_GET_CONF_KAS);
			mAsyncPos.execute(mUser);
		}
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case  R.id.ib_prro_btn:
				openPrroActivity();
				break;
			case  R.id.btn_cancel:
				finish();
				break;
			case  R.id.btn_divide:
				// The divide screen gets the same user, header and items; its result is passed up
				// in onActivityResult.
				Intent divideIntent = new Intent(this, ActivityCafeDivide.class);
				divideIntent.putExtra("User", mUser);
				divideIntent.putExtra("CurrentHeader", mCurrentHeader);
				divideIntent.putExtra("BillItemList", mBillItemList);
				startActivityForResult(divideIntent, REQUEST_DIVIDE);
				break;
			case R.id.btn_orange:
				startCashPayment();
				break;
			case R.id.btn_green:
				showMixedPaymentDialog();
				break;
			case R.id.btn_blue:
				// A plain card payment passes no print values because there are no terminal card
				// details to print.
				startBankPayment(null);
				break;
			case R.id.btn_terminal_privat:
				startPrivatTerminalPayment(TERMINAL_1);
				break;
			case R.id.btn_terminal_privat_2:
				startPrivatTerminalPayment(TERMINAL_2);
				break;
		}
	}

	/**
	 * Any type other than CREDIT_BANK or COMBINED, including null, becomes CASH, so a restored
	 * value cannot hand an unexpected type to the pay task.
	 */
	private PayType normalizeCafePayType(PayType payType)
	{
		return payType == PayType.CREDIT_BANK || payType == PayType.COMBINED
				? payType
				: PayType.CASH;
	}

	private void startCashPayment()
	{
		mPayType = PayType.CASH;
		mMixedPaymentData = null;
		startCafePayment(null);
	}

	private void startBankPayment(Map<String, String> additionalValues)
	{
		mPayType = PayType.CREDIT_BANK;
		mMixedPaymentData = null;
		startCafePayment(additionalValues);
	}

	/**
	 * Chooses the task arguments by which optional pieces exist: a COMBINED payment with a split
	 * sends the split, with the print values too when present; every other case sends the print
	 * values alone, possibly null.
	 */
	private void startCafePayment(Map<String, String> additionalValues)
	{
		// The map is copied, so later merges of bonus values do not change the caller's map.
		mAdditionalPrintValues = additionalValues != null ? new HashMap<>(additionalValues) : null;
		mAsyncPay = new AsyncCafePay(this, AsyncAction.PAY_BILL);
		if (mAdditionalPrintValues != null && mMixedPaymentData != null && mPayType == PayType.COMBINED)
		{
			mAsyncPay.execute(mUser, mCurrentHeader, mBillItemList, mPayType, mAdditionalPrintValues, mMixedPaymentData);
		}
		else if (mMixedPaymentData != null && mPayType == PayType.COMBINED)
		{
			mAsyncPay.execute(mUser, mCurrentHeader, mBillItemList, mPayType, mMixedPaymentData);
		}
		else
		{
			mAsyncPay.execute(mUser, mCurrentHeader, mBillItemList, mPayType, mAdditionalPrintValues);
		}
	}

	private void showMixedPaymentDialog()
	{
		// A load already running means the dialog is on its way, so the tap is ignored.
		if (mLoadMixedPaymentDialogTask != null)
		{
			return;
		}
		mLoadMixedPaymentDialogTask = new LoadMixedPaymentDialogTask();
		mLoadMixedPaymentDialogTask.execute();
	}

	/**
	 * Print values are cleared because a split payment carries no terminal card details.
	 */
	private void startCombinedPayment(MixedPaymentData mixedPaymentData)
	{
		mPayType = PayType.COMBINED;
		mMixedPaymentData = mixedPaymentData;
		mAdditionalPrintValues = null;
		startCafePayment(null);
	}

	/**
	 * The bonus-as-discount choice in the mixed dialog is offered only when the user has at least
	 * one register configuration.
	 */
	private boolean shouldShowBonusAsDiscountOption()
	{
		return mUser != null && mUser.prroConfList() != null && !mUser.prroConfList().isEmpty();
	}

	/**
	 * The first register problem found is shown in an error dialog instead of opening the register
	 * screen.
	 */
	private void openPrroActivity()
	{
		String prroProblem = PrroHelper.getFirstPrroProblem(this, mUser, true);
		if (prroProblem != null)
		{
			new AlertDialog.Builder(this)
					.setTitle(R.string.error)
					.setMessage(prroProblem)
					.setPositiveButton(R.string.ok_, null)
					.show();
			return;
		}
		startActivityForResult(new Intent(this, ActivityPrro.class).putExtra("User", mUser), REQUEST_PRRO_ACTIVITY);
	}

	/**
	 * The only button records the bill as not sent to this register through PRRO_NOT_SEND_CHECK
	 * with the error text; that result then pops the queue head and moves on. The dialog cannot be
	 * dismissed, so the queue never stalls silently.
	 */
	private void handleFiscalConfigProblem(int prroIndex, String prroError)
	{
		new GreenRedDialog.Builder(getContext())
				.setTitle(R.string.fiscalization_error)
				.setMessage(prroError)
				.setPositiveButton(getString(R.string.continue_), (d, which) -> {
					mAsyncPrro = new AsyncPrro(this, AsyncAction.PRRO_NOT_SEND_CHECK);
					mAsyncPrro.execute(mUser, prroIndex, mCurrentHeader, mBillItemList, mPayType, prroError);
				})
				.setCancelable(false)
				.show();
	}

	/**
	 * Sums quantity times price over the normal rows and applies the discount-card row's price as
	 * a percentage; when several discount rows exist the last one wins. Example: 2×50 and 1×100
	 * with a 15 percent card give 200, then 200 − 30 = 170 after money rounding.
	 */
	private double getCafePayableSum()
	{
		if (mBillItemList == null)
		{
			// With no item list the header total is used, or 0 when there is no header either.
			return mCurrentHeader != null ? mCurrentHeader.sumTotal() : 0d;
		}

		double discountPercent = 0d;
		double sum = 0d;
		for (BillItem item : mBillItemList)
		{
			if (item.isDiscountCard())
			{
				discountPercent = item.price();
			}
			else
			{
				sum += item.qty() * item.price();
			}
		}
		// A percentage of 0.0001 or less counts as no discount, and the plain sum is returned
		// without rounding.
		if (discountPercent <= 0.0001d)
		{
			return sum;
		}
		// The result is clamped at zero, so a percentage above 100 yields 0 rather than a negative
		// amount.
		return java.lang.Math.max(0d, DiscountHelper.roundMoney(sum - (discountPercent * sum / 100d)));
	}

	/**
	 * Compares the trimmed terminal-type value with the Wi-Fi terminal name, ignoring case; with
	 * no configuration the terminal counts as not configured.
	 */
	private boolean isPrivatWifiTerminalConfigured(int terminalIndex)
	{
		if (mConfKas == null)
		{
			return false;
		}

		return "Приватбанк (WiFi)".equalsIgnoreCase(StringUtils.trimToEmpty(getTerminalConfigValue(terminalIndex, "term", "term2")));
	}

	/**
	 * Only TERMINAL_2 reads the second key; any other index reads the first.
	 */
	private String getTerminalConfigValue(int terminalIndex, String firstKey, String secondKey)
	{
		if (mConfKas == null)
		{
			return null;
		}

		return mConfKas.getAsString(terminalIndex == TERMINAL_2 ? secondKey : firstKey);
	}

	/**
	 * Returns null unless the terminal type matches and the ip, port and merchant id are all
	 * non-empty; the map keys ip, port and merchantId are read back by startPrivatTerminalPayment.
	 */
	private Map<String, String> getPrivatTerminalParams(int terminalIndex)
	{
		if (!isPrivatWifiTerminalConfigured(terminalIndex))
		{
			return null;
		}

		String ip = getTerminalConfigValue(terminalIndex, "priv_term_ip", "priv_term_ip_2");
		String port = getTerminalConfigValue(terminalIndex, "priv_term_port", "priv_term_port_2");
		String merchantId = getTerminalConfigValue(terminalIndex, "term_merchant_id", "term_merchant_id_2");
		if (StringUtils.isAnyEmpty(ip, port, merchantId))
		{
			return null;
		}

		Map<String, String> params = new HashMap<>();
		params.put("ip", ip);
		params.put("port", port);
		params.put("merchantId", merchantId);
		return params;
	}

	/**
	 * Checks the configuration and port, then runs the terminal purchase; on success
	 * PrivatTerminalTask calls startBankPayment with the card details. Every refusal shows the
	 * same not-configured snackbar.
	 */
	private void startPrivatTerminalPayment(int terminalIndex)
	{
		if (!isPrivatWifiTerminalConfigured(terminalIndex))
		{
			Util.getSnackBarError(findViewById(android.R.id.content), getString(R.string.privat_terminal_not_configured)).show();
			return;
		}

		Map<String, String> terminalParams = getPrivatTerminalParams(terminalIndex);
		if (terminalParams == null)
		{
			Util.getSnackBarError(findViewById(android.R.id.content), getString(R.string.privat_terminal_not_configured)).show();
			return;
		}

		double sum = getCafePayableSum();
		// Locale.US forces a dot as decimal separator, so 170.5 becomes "170.50" on any device
		// locale.
		String amount = String.format(Locale.US, "%.2f", sum);
		// A port that is not a number becomes 0 and is refused the same way as a negative one.
		int port = NumberUtils.toInt(terminalParams.get("port"), 0);
		if (port <= 0)
		{
			Util.getSnackBarError(findViewById(android.R.id.content), getString(R.string.privat_terminal_not_configured)).show();
			return;
		}

		// Any earlier terminal attempt is cancelled first, so only one task and one client exist
		// at a time.
		cancelPrivatTask();
		mAdditionalPrintValues = null;
		// Pay state is set before the terminal answers so that forcePayByTerminal can run a card
		// payment without further setup.
		mPayType = PayType.CREDIT_BANK;
		mMixedPaymentData = null;
		mPrivatTerminalTask = new PrivatTerminalTask(
				terminalParams.get("ip"),
				port,
				terminalParams.get("merchantId"),
				amount
		);
		mPrivatTerminalTask.execute();
	}

	private void showTerminalDialog()
	{
		ensureTerminalDialog();
		mTerminalDialogHelper.show(
				getString(R.string.terminal_status_connecting),
				getString(R.string.terminal_status_connecting_hint)
		);
	}

	private void hideTerminalDialog()
	{
		if (mTerminalDialogHelper != null)
		{
			mTerminalDialogHelper.hide();
		}
	}

	/**
	 * The first callback cancels the terminal task; the second cancels it and records the payment
	 * as a card payment without the terminal's answer.
	 */
	private void ensureTerminalDialog()
	{
		if (mTerminalDialogHelper == null)
		{
			mTerminalDialogHelper = new TerminalWaitDialogHelper(
					this,
					R.color.green_700,
					(dialog, which) -> cancelPrivatTask(),
					(dialog, which) -> forcePayByTerminal()
			);
		}
	}

	/**
	 * Maps each status to a title and hint; a status not listed leaves the dialog as it is, and
	 * nothing happens if the dialog was never created.
	 */
	private void updateTerminalDialogStatus(PrivatTerminalClient.Status status)
	{
		if (mTerminalDialogHelper == null)
		{
			return;
		}

		switch (status)
		{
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
	 * Each step checks for null, so this may be called when no terminal payment is running, as
	 * onDestroy and startPrivatTerminalPayment do.
	 */
	private void cancelPrivatTask()
	{
		if (mPrivatTerminalTask != null)
		{
			mPrivatTerminalTask.cancel(true);
			mPrivatTerminalTask = null;
		}
		closePrivatClient();
		hideTerminalDialog();
	}

	/**
	 * Runs the normal card payment with whatever print values are set; startPrivatTerminalPayment
	 * cleared them, so no card details are printed on this path.
	 */
	private void forcePayByTerminal()
	{
		cancelPrivatTask();
		startBankPayment(mAdditionalPrintValues);
	}

	/**
	 * A failure to close is ignored, and the field is cleared in every case.
	 */
	private void closePrivatClient()
	{
		if (mPrivatClient != null)
		{
			try
			{
				mPrivatClient.close();
			}
			catch (IOException ignored)
			{
			}
		}
		mPrivatClient = null;
	}

	/**
	 * A button shows only when its configuration names the Wi-Fi terminal type, and the icon is
	 * applied only to visible buttons.
	 */
	private void updateTerminalButtonVisibility()
	{
		if (mBtnTerminalPrivat == null || mBtnTerminalPrivat2 == null)
		{
			return;
		}

		boolean terminal1Visible = isPrivatWifiTerminalConfigured(TERMINAL_1);
		boolean terminal2Visible = isPrivatWifiTerminalConfigured(TERMINAL_2);
		mBtnTerminalPrivat.setVisibility(terminal1Visible ? View.VISIBLE : View.GONE);
		mBtnTerminalPrivat2.setVisibility(terminal2Visible ? View.VISIBLE : View.GONE);
		if (terminal1Visible)
		{
			TerminalButtonIconHelper.apply(mBtnTerminalPrivat, this, TERMINAL_1);
		}
		if (terminal2Visible)
		{
			TerminalButtonIconHelper.apply(mBtnTerminalPrivat2, this, TERMINAL_2);
		}
	}

	// Инициализация кнопок
	private void initUI()
	{
		mBtnCancel = findViewById(R.id.btn_cancel);
		mBtnCancel.setOnClickListener(this);
		mBtnDivide = findViewById(R.id.btn_divide);
		mBtnDivide.setOnClickListener(this);
		mBtnCashless = findViewById(R.id.btn_blue);
		mBtnCashless.setOnClickListener(this);
		mBtnCombined = findViewById(R.id.btn_green);
		mBtnCombined.setOnClickListener(this);
		mBtnCash = findViewById(R.id.btn_orange);
		mBtnCash.setOnClickListener(this);
	}

	@Override
	protected void onDestroy()
	{
		cancelPrivatTask();
		if (mLoadMixedPaymentDialogTask != null)
		{
			mLoadMixedPaymentDialogTask.cancel(true);
			mLoadMixedPaymentDialogTask = null;
		}
		super.onDestroy();
	}

	/**
	 * Print values are copied into a HashMap so the stored object is Serializable whatever map
	 * type was held.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// On a configuration change tasks are detached before saving so they do not call back
		// into the activity being destroyed.
		if (mAsyncPay != null && isChangingConfigurations()) mAsyncPay.onDetached();
		if (mAsyncPos != null && isChangingConfigurations()) mAsyncPos.onDetached();
		if (mAsyncPrro != null && isChangingConfigurations()) mAsyncPrro.onDetached();

		savedInstanceState.putSerializable("PayType", mPayType);
		savedInstanceState.putSerializable("FiscalTotalsList", (Serializable) mFiscalTotalsList);
		savedInstanceState.putString("FiscalErrorText", mFiscalErrorText);
		savedInstanceState.putParcelable("ConfKas", mConfKas);
		savedInstanceState.putString("FfNumCheck", mFfnumchek);
		savedInstanceState.putSerializable("MixedPaymentData", mMixedPaymentData);
		// Null print values are not written, and the restore in onCreate then reads null for the
		// missing key.
		if (mAdditionalPrintValues != null)
		{
			savedInstanceState.putSerializable("AdditionalPrintValues", new HashMap<>(mAdditionalPrintValues));
		}
	}

	// on orientation change reinitialize the async tasks
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// This runs after onCreate, so tasks still running from the old instance report to this
		// one from now on.
		super.onRestoreInstanceState(savedInstanceState);

		if (mAsyncPay != null) mAsyncPay.onAttached(this);
		if (mAsyncPos != null) mAsyncPos.onAttached(this);
		if (mAsyncPrro != null) mAsyncPrro.onAttached(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A divided bill passes IsBillDivided up and closes without paying here; every other
		// result, including the one from the register screen, is ignored.
		if (requestCode == REQUEST_DIVIDE && resultCode == RESULT_OK && data != null)
		{
			setResult(RESULT_OK, new Intent().putExtra("IsBillDivided", data.getBooleanExtra("IsBillDivided", false)));
			finish();
			return;
		}
	}

	@Override
	public void showProgress(AsyncAction action, boolean show)
	{
		// One progress view serves every action.
		mViewProgress.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public void postResult(AsyncAction action, MyAsyncTaskResult result)
	{
		// Обработка возможных ошибок асинхронных методов
		mAsyncPay = null;
		// Any error from any action is shown and stops the flow; the fiscal queue is left as it
		// was.
		mAsyncPrro = null;
		mAsyncPos = null;
		if (result.getError() != null)
		{
			String errMsg = result.getError().getLocalizedMessage();
			new AlertDialog.Builder(this)
					.setTitle(R.string.error)
					.setMessage(errMsg)
					.setPositiveButton(R.string.ok_, null)
					.show();
			return;
		}

		// The array layout depends on the action; element 0 is an exception for the pay, print and
		// fiscal actions and the configuration for POS_GET_CONF_KAS.
		Object[] brr = result.getResult() != null ? (Object[]) result.getResult() : null;

		switch (action)
		{
			// PAY_BILL carries the fiscal queue in element 1, bonus print values in element 2 and
			// a bonus accrual error in element 3, then falls through to PRINT_PAY_BILL, which
			// reads the print error in element 0.
			case PAY_BILL:
			{
				if (brr != null && brr.length > 1)
				{
					// The returned list replaces the queue as a whole.
					mFiscalTotalsList = (List<Triple<Integer, Integer, Double>>) brr[1];
				}
				Map<String, String> bonusPrintValues = null;
				if (brr != null && brr.length > 2 && brr[2] instanceof Map)
				{
					bonusPrintValues = (Map<String, String>) brr[2];
				}
				mergeAdditionalPrintValues(bonusPrintValues);

				// A bonus accrual error is shown as a warning only; the payment goes on.
				Exception bonusAccrualError = brr != null && brr.length > 3 ? (Exception) brr[3] : null;
				showBonusAccrualWarning(bonusAccrualError);
				// Далее проверка результата печати, как для PRINT_PAY_BILL
			}
			case PRINT_PAY_BILL:
			{
				// Проверка возможной ошибки печати в общем потоке оплаты
				Exception err = brr != null ? (Exception) brr[0] : null;
				if (err != null)
				{
					// Try again reprints with the CHECK template and the current print values, and
					// its result returns here as PRINT_PAY_BILL; cancel skips the print and moves
					// on to fiscalization.
					new GreenRedDialog.Builder(this)
							.setTitle(getString(R.string.print_failed))
							.setMessage(getString(R.string.exception_happened_when_order_printing) +
									"\n" + getString(R.string.more_details_colon_) + " " + err.getMessage())
							.setPositiveButton(getString(R.string.try_again), (d, w) -> {
								mAsyncPay = new AsyncCafePay(this, AsyncAction.PRINT_PAY_BILL);
								mAsyncPay.execute(mUser, mCurrentHeader, mBillItemList, mPayType, TPL_TYPE.CHECK,
										mAdditionalPrintValues);
							})
							.setNegativeButton(R.string.cancel, (d, w) -> {
								processFiscalItemsOrFinish();
							})
							.setCancelable(false)
							.show();
					return;
				}

				// Переход к фискализации после успешной печати
				processFiscalItemsOrFinish();
				break;
			}
			// Whether or not recording the unsent receipt failed, the head entry is popped and the
			// next register is handled, only after the user acknowledges any error.
			case PRRO_NOT_SEND_CHECK:
			{
				Exception err = brr != null ? (Exception) brr[0] : null;
				if (err != null)
				{
					new GreenRedDialog.Builder(getContext())
							.setTitle(R.string.error)
							.setMessage(err.getMessage())
							.setPositiveButton(getString(R.string.continue_), (d, w) -> {
								removeCurrentFiscalItem();
								processFiscalItemsOrFinish();
							})
							.setCancelable(false)
							.show();
					return;
				}
				removeCurrentFiscalItem();
				processFiscalItemsOrFinish();
				break;
			}
			case PRRO_SEND_CHECK:
			{
				Exception err = brr != null ? (Exception) brr[0] : null;
				if (err != null)
				{
					mFiscalErrorText = err.getMessage();
					// Retry mode applies when the head register's configuration isCheckbox: the
					// button reruns processFiscalItemsOrFinish with the same head entry; otherwise
					// the receipt is recorded as not sent with the error text.
					int prroIdx = mFiscalTotalsList != null && !mFiscalTotalsList.isEmpty() ? mFiscalTotalsList.get(0).getLeft() : -1;
					boolean retryMode = prroIdx >= 0 && mUser.prroConfList() != null && prroIdx < mUser.prroConfList().size()
							&& mUser.prroConfList().get(prroIdx).isCheckbox();
					new GreenRedDialog.Builder(getContext())
							.setTitle(R.string.fiscalization_error)
							.setMessage(mFiscalErrorText)
							.setPositiveButton(getString(retryMode ? R.string.retry : R.string.continue_), (dialog, which) -> {
								if (retryMode)
								{
									// Продолжить фискализацию только после успеха
									processFiscalItemsOrFinish();
								}
								else
								{
									mAsyncPrro = new AsyncPrro(this, AsyncAction.PRRO_NOT_SEND_CHECK);
									mAsyncPrro.execute(mUser, mFiscalTotalsList.get(0).getLeft(), mCurrentHeader, mBillItemList, mPayType, mFiscalErrorText);
								}
							})
							.setCancelable(false)
							.show();
					return;
				}

				// No ticket means nothing to show, so the entry is treated as done and the next
				// one is processed.
				Ticket ticket = brr != null && brr.length > 1 ? (Ticket) brr[1] : null;
				if (ticket == null)
				{
					removeCurrentFiscalItem();
					processFiscalItemsOrFinish();
					return;
				}

				int prroIdx = mFiscalTotalsList.get(0).getLeft();
				double prroTotal = mFiscalTotalsList.get(0).getRight();

				// An optional bundle in element 4 can replace the register number when its
				// cash_reg_num is not blank and the link when its tax_url is not blank; otherwise
				// both come from the configuration and the ticket fields.
				Bundle fiscalReceiptBundle = brr.length > 4 && brr[4] instanceof Bundle
						? (Bundle) brr[4] : null;
				String cashRegNum = fiscalReceiptBundle != null
						? StringUtils.defaultIfBlank(fiscalReceiptBundle.getString("cash_reg_num"), mUser.prroConfList().get(prroIdx).cashRegNum)
						: mUser.prroConfList().get(prroIdx).cashRegNum;
				String url = fiscalReceiptBundle != null && StringUtils.isNotBlank(fiscalReceiptBundle.getString("tax_url"))
						? fiscalReceiptBundle.getString("tax_url")
						: getString(R.string.fiscal_check_link_number_S_prro_num_S_date_S, ticket.ORDERTAXNUM,
								cashRegNum, Util.dateItoa(ticket.ORDERDATE), Util.priceToString(prroTotal), ticket.ORDERTIME);
				String shareMessage = getString(R.string.check_number) + ": " + ticket.ORDERTAXNUM + "\n" +
						getString(R.string.prro_number) + ": " + cashRegNum + "\n" + url;
				// Kept so the print button and later print retries use this receipt number.
				mFfnumchek = ticket.ORDERTAXNUM;
				String printTitle = getString(R.string.check) + " " + ticket.ORDERTAXNUM;

				// Element 3 is optional transaction text shown in the fiscal dialog.
				CharSequence transactionInfo = brr != null && brr.length > 3 ? (CharSequence) brr[3] : null;

				View mDialogLayout = Util.createFiscalDialogView(LayoutInflater.from(getContext()), ticket.ORDERTAXNUM, cashRegNum, url, transactionInfo);
				// Continue pops the head entry; print leaves it at the head so that the
				// PRRO_PRINT_CHECK result pops it; share leaves the dialog open.
				AlertDialog dialog = new AlertDialog.Builder(getContext())
						.setView(mDialogLayout)
						.setCancelable(false)
						.create();

				// Кнопка продолжения
				mDialogLayout.findViewById(R.id.btn_fiscal_continue).setOnClickListener(view -> {
					dialog.dismiss();
					removeCurrentFiscalItem();
					processFiscalItemsOrFinish();
				});

				// Кнопка печати чека
				mDialogLayout.findViewById(R.id.btn_fiscal_print).setOnClickListener(view -> {
					dialog.dismiss();
					mAsyncPrro = new AsyncPrro(this, AsyncAction.PRRO_PRINT_CHECK);
					mAsyncPrro.execute(mUser, mFfnumchek, prroIdx, mAdditionalPrintValues);
				});

				// Кнопка шаринга
				mDialogLayout.findViewById(R.id.btn_fiscal_share).setOnClickListener(view -> {
					Intent shareIntent = new Intent();
					shareIntent.setAction(Intent.ACTION_SEND);
					String subject = StringUtils.defaultIfEmpty(printTitle, getString(R.string.fiscal_check));
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
					shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
					startActivity(Intent.createChooser(shareIntent, getString(R.string.send)));
				});

				dialog.show();
				Util.stylePreviewDialogWindow(dialog);
				break;
			}
			case PRRO_PRINT_CHECK:
			{
				// On error, retry uses the receipt number returned in element 1 if present, else
				// mFfnumchek, with the register at the queue head; cancel and success both pop the
				// entry and continue.
				Exception err = brr != null ? (Exception) brr[0] : null;
				if (err != null)
				{
					Object[] brrCopy = brr;
					new GreenRedDialog.Builder(getContext())
							.setMessage(getString(R.string.exception_happened_when_printing) +
									"\n" + getString(R.string.more_details_colon_) + " " + err.getMessage())
							.setPositiveButton(R.string.retry, (dialog, id) -> {
								String ffnumchek = brrCopy != null && brrCopy.length > 1 ? (String) brrCopy[1] : mFfnumchek;
								mAsyncPrro = new AsyncPrro(this, AsyncAction.PRRO_PRINT_CHECK);
								mAsyncPrro.execute(mUser, ffnumchek, mFiscalTotalsList.get(0).getLeft(), mAdditionalPrintValues);
							})
							.setNegativeButton(R.string.cancel, (dialog, id) -> {
								removeCurrentFiscalItem();
								processFiscalItemsOrFinish();
							})
							.setCancelable(false)
							.show();
				}
				else
				{
					removeCurrentFiscalItem();
					processFiscalItemsOrFinish();
				}
				break;
			}
			case POS_GET_CONF_KAS:
			{
				// Вытаскиваем конфигурацию из данных результата
				if (brr != null && brr.length > 0)
				{
					// The terminal buttons are refreshed as soon as the configuration arrives; an
					// empty result leaves mConfKas null, so a later onCreate requests it again.
					mConfKas = (ContentValues) brr[0];
					updateTerminalButtonVisibility();
					break;
				}
				break;
			}
		}
	}

	/**
	 * Bonus values are added over existing ones, so a bonus key equal to an existing key replaces
	 * that value while other keys such as card details stay.
	 */
	private void mergeAdditionalPrintValues(Map<String, String> bonusPrintValues)
	{
		if (bonusPrintValues == null || bonusPrintValues.isEmpty())
		{
			return;
		}
		if (mAdditionalPrintValues == null)
		{
			mAdditionalPrintValues = new HashMap<>();
		}
		mAdditionalPrintValues.putAll(bonusPrintValues);
	}

	/**
	 * A bonus accrual failure does not stop the payment; its message, or a generic error text when
	 * it has none, is shown in a snackbar.
	 */
	private void showBonusAccrualWarning(Exception bonusAccrualError)
	{
		if (bonusAccrualError == null)
		{
			return;
		}
		View rootView = findViewById(android.R.id.content);
		if (rootView == null)
		{
			return;
		}
		Util.getSnackBarError(
				rootView,
				getString(R.string.client_bonus_accrual_failed, StringUtils.defaultIfEmpty(
						bonusAccrualError.getMessage(), getString(R.string.error))),
				6000
		).show();
	}

	/**
	 * Drives the fiscal queue: the head entry is checked for a register configuration error, then
	 * either confirmed by the user when isFiscalQuest is set or sent directly. Each task result
	 * returns to postResult, which pops the entry and calls this again. With two entries the first
	 * register, then the second, is handled, and an empty queue finishes the activity with
	 * IsBillPaid.
	 */
	private void processFiscalItemsOrFinish()
	{
		if (mFiscalTotalsList == null)
		{
			mFiscalTotalsList = new ArrayList<>();
		}
		if (mFiscalTotalsList.size() > 0)
		{
			int prroIdx = mFiscalTotalsList.get(0).getLeft();
			String prroConfigError = PrroHelper.getPrroConfigError(this, mUser, prroIdx, true);
			if (prroConfigError != null)
			{
				handleFiscalConfigProblem(prroIdx, prroConfigError);
				return;
			}
			// The prompt shows the middle and right values and the one-based register number;
			// answering no records the receipt as not sent with a fixed cancellation reason.
			if (mUser.prroConfList().get(prroIdx).isFiscalQuest)
			{
				new GreenRedDialog.Builder(getContext())
						.setMessage(getString(R.string.check_has_D_fiscal_items_F_sum_to_fiscalize_on_prro_D,
								mFiscalTotalsList.get(0).getMiddle(), mFiscalTotalsList.get(0).getRight(), prroIdx + 1))
						.setPositiveButton(R.string.yes, (d, w) -> {
							mAsyncPrro = new AsyncPrro(this, AsyncAction.PRRO_SEND_CHECK);
							mAsyncPrro.execute(mUser, prroIdx, mCurrentHeader, mBillItemList, mPayType, mAdditionalPrintValues);
						})
						.setNegativeButton(R.string.no, (d, w) -> {
							mAsyncPrro = new AsyncPrro(this, AsyncAction.PRRO_NOT_SEND_CHECK);
							mAsyncPrro.execute(mUser, prroIdx, mCurrentHeader, mBillItemList, mPayType, "Отменено пользователем");
						})
						.setCancelable(false)
						.show();
				return;
			}
			else
			{
				mAsyncPrro = new AsyncPrro(this, AsyncAction.PRRO_SEND_CHECK);
				mAsyncPrro.execute(mUser, prroIdx, mCurrentHeader, mBillItemList, mPayType, mAdditionalPrintValues);
			}
			return;
		}

		// Удачное завершение оплаты
		setResult(RESULT_OK, new Intent().putExtra("IsBillPaid", true));
		finish();
	}

	/**
	 * Does nothing on an empty or null queue.
	 */
	private void removeCurrentFiscalItem()
	{
		if (mFiscalTotalsList != null && !mFiscalTotalsList.isEmpty())
		{
			mFiscalTotalsList.remove(0);
		}
	}

	/**
	 * Loads the client context and any stored split off the UI thread, then opens the
	 * mixed-payment dialog with them.
	 */
	private final class LoadMixedPaymentDialogTask extends AsyncTask<Void, Void, Object[]>
	{
		private Exception mError;

		@Override
		protected void onPreExecute()
		{
			if (mViewProgress != null)
			{
				mViewProgress.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Object[] doInBackground(Void... ignored)
		{
			try
			{
				// The payable sum is computed on the background thread from the activity's fields
				// and returned with the data so the dialog uses the same value.
				double payableSum = getCafePayableSum();
				Connection con = App.getDatabaseConnection();
				if (con == null)
					throw new Exception(getString(R.string.unable_to_connect_to_database));

				// Only SQLState 08S01, a communication link failure, is retried; any other SQL
				// error or exception ends the attempt at once, and after NUMBER_OF_REQUEST_TRIES
				// link failures the connection error is reported.
				for (int tryCount = 0; tryCount < App.NUMBER_OF_REQUEST_TRIES; tryCount++)
				{
					try
					{
						String cardCode = MixedPaymentHelper.loadCardCodeForCheck(con, mCurrentHeader.number());
						MixedPaymentHelper.ClientPaymentContext clientPaymentContext =
								MixedPaymentHelper.loadClientPaymentContext(con, cardCode);
						MixedPaymentData mixedPaymentData = MixedPaymentHelper.loadMixedPayment(con, mCurrentHeader.number());
						// A split already entered on this screen takes priority over the one
						// stored for the check.
						if (mMixedPaymentData != null)
						{
							mixedPaymentData = mMixedPaymentData;
						}
						// A split whose total differs from the payable sum by more than 0.01 is
						// dropped so the dialog starts fresh, for example a stored 180.00 against
						// a payable 170.00; 170.005 would be kept.
						if (mixedPaymentData != null
								&& java.lang.Math.abs(mixedPaymentData.totalAmount() - payableSum) > 0.01d)
						{
							mixedPaymentData = null;
						}
						if (mixedPaymentData != null)
						{
							// The card code loaded for this check is attached to the kept split.
							mixedPaymentData = mixedPaymentData.withCardCode(cardCode);
						}
						return new Object[]{ payableSum, clientPaymentContext, mixedPaymentData };
					}
					catch (SQLException sqlEx)
					{
						if (sqlEx.getSQLState() == null || !sqlEx.getSQLState().equalsIgnoreCase("08S01"))
							throw sqlEx;
					}
				}
				throw new Exception(getString(R.string.unable_to_connect_to_database));
			}
			catch (Exception ex)
			{
				mError = ex;
				return null;
			}
		}

		@Override
		protected void onPostExecute(Object[] result)
		{
			if (mViewProgress != null)
			{
				mViewProgress.setVisibility(View.GONE);
			}
			// The field is cleared before the lifecycle check, so a later tap can start a new
			// load.
			mLoadMixedPaymentDialogTask = null;
			// No dialog is shown once the activity is finishing or destroyed.
			if (isFinishing() || isDestroyed())
			{
				return;
			}
			if (mError != null)
			{
				new AlertDialog.Builder(ActivityCafePay.this)
						.setTitle(R.string.error)
						.setMessage(mError.getLocalizedMessage())
						.setPositiveButton(R.string.ok_, null)
						.show();
				return;
			}

			// When no error was recorded the background step returned an array, so the fallback to
			// a fresh sum and null context applies only when no array arrives.
			double payableSum = result != null ? (double) result[0] : getCafePayableSum();
			MixedPaymentHelper.ClientPaymentContext clientPaymentContext =
					result != null && result.length > 1 ? (MixedPaymentHelper.ClientPaymentContext) result[1] : null;
			MixedPaymentData existingData =
					result != null && result.length > 2 ? (MixedPaymentData) result[2] : null;

			// Applying the dialog starts a COMBINED payment with the entered split; cancelling
			// does nothing.
			MixedPaymentDialogHelper.show(
					ActivityCafePay.this,
					payableSum,
					existingData,
					clientPaymentContext,
					shouldShowBonusAsDiscountOption(),
					new MixedPaymentDialogHelper.Callback()
					{
						@Override
						public void onApply(MixedPaymentData data)
						{
							startCombinedPayment(data);
						}

						@Override
						public void onCancel()
						{
						}
					}
			);
		}
	}

	/**
	 * Runs the terminal purchase on a background thread and publishes each status to the wait
	 * dialog.
	 */
	private class PrivatTerminalTask
			extends AsyncTask<Void, PrivatTerminalClient.Status, PrivatTerminalClient.PrivatTerminalResult>
	{
		private final String host;
		private final int port;
		private final String merchantId;
		private final String amountFormatted;
		private Exception backgroundError;

		PrivatTerminalTask(String host, int port, String merchantId, String amountFormatted)
		{
			this.host = host;
			this.port = port;
			this.merchantId = merchantId;
			this.amountFormatted = amountFormatted;
		}

		@Override
		protected void onPreExecute()
		{
			showTerminalDialog();
		}

		@Override
		protected PrivatTerminalClient.PrivatTerminalResult doInBackground(Void... voids)
		{
			try
			{
				// The client is stored in the activity field so cancelPrivatTask can close it from
				// the UI thread while the purchase is running.
				mPrivatClient = new PrivatTerminalClient(host, port, merchantId);
				// The status callback runs on the background thread; publishProgress hands each
				// status to onProgressUpdate on the UI thread.
				return mPrivatClient.purchase(amountFormatted,
						status -> publishProgress(status));
			}
			catch (Exception e)
			{
				backgroundError = e;
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(PrivatTerminalClient.Status... values)
		{
			super.onProgressUpdate(values);
			if (values != null && values.length > 0)
			{
				updateTerminalDialogStatus(values[0]);
			}
		}

		@Override
		protected void onPostExecute(PrivatTerminalClient.PrivatTerminalResult result)
		{
			hideTerminalDialog();
			closePrivatClient();
			mPrivatTerminalTask = null;
			// A cancelled task stops here after cleanup, so a late answer never starts a payment.
			if (isCancelled())
			{
				return;
			}

			// On success the card info goes under %card_rekv% and the payment-system XML under
			// %card_paysys% when it is not empty, then the normal card payment runs so these
			// values reach the printed receipt.
			if (result != null && result.isSuccess())
			{
				mAdditionalPrintValues = new HashMap<>();
				mAdditionalPrintValues.put("%card_rekv%", result.getCardInfo());
				if (StringUtils.isNotEmpty(result.getCardPaySysXml()))
				{
					mAdditionalPrintValues.put("%card_paysys%", result.getCardPaySysXml());
				}
				startBankPayment(mAdditionalPrintValues);
			}
			else
			{
				// The message is the terminal's own error, else the background exception's text,
				// else a generic error.
				String errorMessage = result != null ? result.getError() : null;
				if (errorMessage == null && backgroundError != null)
				{
					errorMessage = backgroundError.getLocalizedMessage();
				}
				Util.getSnackBarError(findViewById(android.R.id.content), getString(R.string.privat_terminal_error, StringUtils.defaultIfEmpty(errorMessage, getString(R.string.error)))).show();
			}
		}

		@Override
		protected void onCancelled()
		{
			// Cleanup matches onPostExecute because after cancel(true) onPostExecute is not
			// called.
			hideTerminalDialog();
			closePrivatClient();
			mPrivatTerminalTask = null;
		}
	}

	/**
	 * Adapter over the activity's mBillItemList; normal rows show name, code, quantity, price and
	 * line sum, while discount-card rows show the percentage with no sum.
	 */
	public class AdapterPayItem extends RecyclerView.Adapter<AdapterPayItem.PayViewHolder>
	{
		Bitmap mNoPhoto;
		public class PayViewHolder extends RecyclerView.ViewHolder
		{
			public TextView tvName;
			public TextView tvQty;
			public TextView tvPrice;
			public TextView tvSum;
			public ImageView ivImage;

			PayViewHolder(View v)
			{
				super(v);
				ivImage = v.findViewById(R.id.iv_item_image_holder);
				tvQty = v.findViewById(R.id.tv_qty_holder);
				tvName = v.findViewById(R.id.tv_name_item_holder);
				tvPrice = v.findViewById(R.id.tv_price_holder);
				tvSum = v.findViewById(R.id.tv_sum_holder);
			}
		}

		AdapterPayItem()
		{
		}

		@Override
		public AdapterPayItem.PayViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// Иконка отсутствия картинки
			mNoPhoto = Util.drawableToBitmap(getDrawable(R.drawable.ic_no_photo));

			// The placeholder bitmap is built again each time a holder is created.
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.holder_bill_item, parent, false);

			return new PayViewHolder(v);
		}

		@Override
		public void onBindViewHolder(PayViewHolder holder, int position)
		{
			BillItem item = mBillItemList.get(position);
			// Загрузка изображения
			// Item images are read from the img_lib folder in the assets. A missing file shows
			// the no-photo icon.
			try (InputStream is = StringUtils.isNotEmpty(item.imagePath()) ? getAssets().open(FilenameUtils.concat("img_lib", item.imagePath())) : null)
			{
				// With no image path the stream is null and the placeholder is used;
				// try-with-resources skips closing a null resource, and an asset that cannot be
				// opened also falls back to the placeholder.
				holder.ivImage.setImageBitmap(is != null ? BitmapFactory.decodeStream(is) : mNoPhoto);
			}
			catch (IOException e)
			{
				holder.ivImage.setImageBitmap(mNoPhoto);
			}

			// A discount-card row puts its code in the quantity slot and its percentage in the
			// price slot, and leaves the sum empty.
			if (item.isDiscountCard())
			{
				holder.tvName.setText(item.name());
				holder.tvQty.setText("#" + item.code());
				holder.tvPrice.setText(getString(R.string.discount) + String.format(": %.2f%%", item.price()));
				holder.tvSum.setText(null);
				return;
			}

			// Имя блюда и его код
			holder.tvName.setText(item.name() + " #" + item.code());

			// Кол-во и услуги
			holder.tvQty.setText(String.format("%s: %s", getString(R.string.quantity), Util.qtyToString(item)));

			// Цена
			holder.tvPrice.setText(getString(R.string.price) + ": " + String.format("%.2f", item.price()));

			// Сумма
			holder.tvSum.setText(String.format("%.2f", item.price() * item.qty()));
		}

		// Количество блюд
		@Override
		public int getItemCount()
		{
			// A null list shows as an empty list.
			if (mBillItemList != null)
				return mBillItemList.size();
			else return 0;
		}

		// Функция получения итоговой суммы документа
		public double getItemSum()
		{
			// Adds price times quantity over every row, discount-card rows included, without
			// applying any percentage, so it can differ from getCafePayableSum; the list must not
			// be null.
			double sum = 0;
			for (int i = 0; i < mBillItemList.size(); i++)
			{
				sum += mBillItemList.get(i).price() * mBillItemList.get(i).qty();
			}
			return sum;
		}
	}

	/**
	 * Lets dialogs and async tasks use the activity itself as their Context.
	 */
	@Override
	public Context getContext()
	{
		return this;
	}
}
