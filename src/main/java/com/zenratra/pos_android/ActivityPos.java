/*
 * Runs the point-of-sale screen: it builds the open bill in mBillItemList from typed or
 * scanned-code searches, the scanner activity and, for BOUTIQUE users, a category and item grid,
 * and lets the cashier edit, park, reload, reset, check out or return that bill, print copies of
 * regular or fiscal receipts and build a daily report. Database and printer work runs in Async*
 * tasks that report back through showProgress and postResult, which clears every task handle and
 * dispatches on the AsyncAction to update fields and open the next dialog. Checkout walks a chain
 * of started activities that onActivityResult resumes, while returns and fiscal copies drain
 * queues held in fields, one head entry per result. The bill and found-item lists use adapters
 * whose row 0 is a header, so list indexes and adapter positions differ by HEAD_OFFSET. Weighable
 * items can take their weight from a USB serial scale, read synchronously when the item is added.
 */
package com.zenratra.pos_android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenratra.pos_android.async.AsyncAction;
import com.zenratra.pos_android.async.AsyncCafe;
import com.zenratra.pos_android.async.AsyncCatalog;
import com.zenratra.pos_android.async.AsyncDailyReport;
import com.zenratra.pos_android.async.AsyncListener;
import com.zenratra.pos_android.async.AsyncPos;
import com.zenratra.pos_android.async.AsyncPosPay;
import com.zenratra.pos_android.async.AsyncPrro;
import com.zenratra.pos_android.data.BillHeader;
import com.zenratra.pos_android.data.BillItem;
import com.zenratra.pos_android.data.Category;
import com.zenratra.pos_android.data.Item;
import com.zenratra.pos_android.data.PayType;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.print.TPL_TYPE;
import com.zenratra.pos_android.prro.ActivityPrro;
import com.zenratra.pos_android.prro.POSTerminal.Ticket;
import com.zenratra.pos_android.prro.PrroHelper;
import com.zenratra.pos_android.util.EtaxDuplicateCheckHelper;
import com.zenratra.pos_android.util.ImageSyncUrls;
import com.zenratra.pos_android.util.MyAsyncTaskResult;
import com.zenratra.pos_android.util.MyCustomException;
import com.zenratra.pos_android.util.Sleeper;
import com.zenratra.pos_android.util.Util;
import com.zenratra.pos_android.view.EditItemDialog;
import com.zenratra.pos_android.view.GreenRedDialog;
import com.zenratra.pos_android.view.SwipeToDeleteCallback;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Acts as the listener for every task it starts and as the click handler for the bottom buttons,
 * the menu icon and the PRRO icon.
 */
public class ActivityPos extends AppCompatActivity implements AsyncListener, View.OnClickListener {
    public static String TAG = "ActivityPos";

    /**
     * postResult clears all five handles on any result, so a non-null handle means its task is
     * still running; requestDailyReport relies on this for mAsyncDailyReport.
     */
    static AsyncPos mAsyncPos;
    static AsyncCatalog mAsyncCatalog;
    static AsyncDailyReport mAsyncDailyReport;
    static AsyncPosPay mAsyncPosPay;
    static AsyncPrro mAsyncPrro;
    AsyncCafe mAsyncCafe;
    /**
     * Set when a search result arrives. The go-up tile in AdapterItem reads it to return to the
     * category grid at the current category instead of climbing a level, and then clears it.
     */
    boolean mIsSearchItemDisplayed = false;
    /**
     * Search guard: true from requestPosSearch until postResult receives POS_SEARCH_ITEM. The text
     * and the start time decide whether a blocked repeat shows an error.
     */
    boolean mPosSearchInProgress = false;
    String mPosSearchInProgressText = "";
    long mLastPosSearchStartedAt = 0L;

    User mUser;
    /**
     * Column widths from the launching intent, keyed by names such as "Code" and "Price".
     * setLayoutWidth applies them to row views, and they are passed on to the payment screen.
     */
    ContentValues mLayoutWidths;

    /**
     * The single quantity or tag dialog allowed at a time; its dismiss listener nulls this field
     * only while it still refers to the same dialog.
     */
    AlertDialog mDialogEditQty;

    Button mBtnYellow;
    Button mBtnNewBill;
    Button mBtnOrdReset;
    Button mBtnBillOrder;

    TextView mTvUser;
    TextView mTvTitleHeader;
    TextView mTvItemSum;
    TextView mTvItemSumOrdered;

    CheckBox mCheckAutoWeight;

    ImageButton mIbPrro;

    EditText mEditSearchItem;

    ViewGroup mFoundListDialog;
    RecyclerView mRvFoundItem;
    AdapterFoundItem mAdapterFoundItem;
    ArrayList<Item> mFoundItemList;

    ViewGroup mBillHeaderListDialog;
    /**
     * Bill being edited; null when no header is loaded, and every reset path nulls it while it
     * clears mBillItemList.
     */
    BillHeader mBillHeader;
    RecyclerView mRvPendBillHeader;
    AdapterBillHeader mAdapterPendBillHeader;
    /**
     * Pending bills for the bill-list overlay; replaced when headers load and set to null when the
     * overlay closes.
     */
    ArrayList<BillHeader> mPendBillHeaderList;

    RecyclerView mRvBillItem;
    AdapterBillItem mAdapterBillItem;
    /**
     * Lines of the open bill; AdapterBillItem shows line i at adapter position i + HEAD_OFFSET.
     */
    ArrayList<BillItem> mBillItemList;
    /**
     * Print text of the last built daily report, saved across recreation so Print and Retry can
     * send it again.
     */
    String mDailyReportFormattedText;
    /**
     * Return flow state: the pay type from POS_RETURN_BILL, the fiscal number of the last
     * fiscalized return, the last send error, and a queue of (register config index, middle value,
     * fiscal sum) triples that processReturnFiscalItemsOrFinish consumes from the head.
     */
    PayType mReturnPayType;
    String mReturnFfnumchek;
    String mReturnFiscalErrorText;
    ArrayList<Triple<Integer, Integer, Double>> mReturnFiscalTotalsList;
    /**
     * Whether the return had any fiscal entries; at the end a success dialog is shown only when it
     * is false.
     */
    boolean mReturnHasFiscalItems;
    /**
     * Fiscal copy receipts waiting for preview, each a Bundle with tax_num, check_id, prro_num and
     * prro_db_num. The head is the receipt on screen, and a non-empty queue marks the copy flow
     * active.
     */
    ArrayList<Bundle> mCopyReceiptQueue;
    /**
     * Regular copy receipt: print text, preview text, printed-at line and check number; non-blank
     * print text marks this flow active.
     */
    String mCopyRegularFormattedText;
    String mCopyRegularPreviewText;
    String mCopyRegularPrintedAtText;
    long mCopyRegularCheckNumber;
    /**
     * Checkout chain state, all saved across recreation because the chain spans several started
     * activities: the kasa configuration, the last extra action number tried (0 to 4), whether the
     * hand-discount step was launched, the discount flag reported back, and whether a chain is
     * running.
     */
    ContentValues mCheckoutConfKas;
    int mCheckoutAddActionNumber;
    boolean mCheckoutHandDiscountHandled;
    boolean mCheckoutManualDiscountApplied;
    boolean mCheckoutFlowActive;

    View mViewProgressItem;

    TextView mTvCategoryPath;
    ImageButton mIbBoutiqueViewSettings;
    AlertDialog mBoutiqueViewSettingsDialog;
    RecyclerView mRvCategory;
    RecyclerView mRvItem;

    GridLayoutManager mCategoryGridLayoutManager;
    GridLayoutManager mItemGridLayoutManager;

    /**
     * Catalog state: the flat category list, the children of mCategoryCurrent shown in the grid,
     * the items of a deeper category, and the current category. A current level below 1 means the
     * category grid is shown.
     */
    ArrayList<Category> mCategoriesAll;
    ArrayList<Category> mCategoriesDisplayed;
    ArrayList<Item> mItemList;
    Category mCategoryCurrent;

    /**
     * Keys of the per-user rows in the Conf_user table that hold the two grid scale levels.
     */
    private static final String CONF_USER_BOUTIQUE_CAT_SCALE = "andr_boutique_cat_scale";
    private static final String CONF_USER_BOUTIQUE_ITEM_SCALE = "andr_boutique_item_scale";
    /**
     * Grid column counts indexed by scale level 0 to 3; the default level 1 gives three columns.
     */
    private static final int[] BOUTIQUE_SPAN_OPTIONS = {2, 3, 4, 5};
    private static final int BOUTIQUE_SCALE_DEFAULT = 1;

    int mBoutiqueCategoryScaleLevel = BOUTIQUE_SCALE_DEFAULT;
    int mBoutiqueItemScaleLevel = BOUTIQUE_SCALE_DEFAULT;

    View mViewRoot;

    /**
     * Header row at adapter position 0 in the bill and found-item lists, and the go-up tile in the
     * item grid. List index = adapter position - 1, so position 3 shows mBillItemList.get(2).
     */
    private static final int HEAD_OFFSET = 1;
    /**
     * The same action string is used for the receiver's filter and for the permission
     * PendingIntent, so the grant result reaches broadcastReceiver.
     */
    private static final String INTENT_ACTION_GRANT_USB = "com.android.example.USB_PERMISSION";

    /**
     * Scale protocol: up to four weight requests, 100 ms write and 500 ms read timeouts, and a 100
     * ms pause after the price is sent.
     */
    private static final int TRIES_TO_REQUEST_WEIGHT = 4;
    /**
     * Request codes for startActivityForResult. Every pre-checkout step shares
     * REQUEST_POS_PRECHECKOUT_ACTIVITY, so each returning step resumes the chain.
     */
    private static final int REQUEST_ADD_ITEM = 1003;
    private static final int REQUEST_SELECT_TABLE = 1005;
    private static final int REQUEST_POS_PAY_ACTIVITY = 1006;
    private static final int REQUEST_POS_RET_ACTIVITY = 1007;
    private static final int REQUEST_PRRO_ACTIVITY = 1008;
    private static final int REQUEST_POS_PRECHECKOUT_ACTIVITY = 1009;
    private static final int READ_WAIT_MILLIS = 500;
    private static final int WRITE_WAIT_MILLIS = 100;
    /**
     * A repeat of the running search text within this many milliseconds of its start is dropped
     * without an error message.
     */
    private static final long POS_SEARCH_REPEAT_GUARD_MS = 1500;

    private static final int DELAY_AFTER_PRICE_SENT_MILLIS = 100;

    /**
     * Reacts only to the USB permission reply. A denial shows a toast; a grant needs no action,
     * because the next weighing finds the permission already held.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(INTENT_ACTION_GRANT_USB)) {
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (!granted) {
                    Toast.makeText(ActivityPos.this, R.string.permission_to_use_usb_scales_not_obtained, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The user is read before super.onCreate because applyClientTheme has to set the theme
        // before the layout is inflated.
        User user = getIntent() != null ? getIntent().getParcelableExtra("User") : null;
        Util.applyClientTheme(this, user, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pos);
        // Keeps the soft keyboard hidden on entry, although the search field takes focus below.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mUser = getIntent().getParcelableExtra("User");
        mLayoutWidths = getIntent().getParcelableExtra("LayoutWidths");
        // Restores every field saved in onSaveInstanceState; the keys must match the ones written
        // there.
        if (savedInstanceState != null) {
            mPendBillHeaderList = savedInstanceState.getParcelableArrayList("BillHeaderList");
            mBillItemList = savedInstanceState.getParcelableArrayList("BillItemList");
            mBillHeader = savedInstanceState.getParcelable("BillHeader");
            mFoundItemList = savedInstanceState.getParcelableArrayList("FoundItemList");
            mIsSearchItemDisplayed = savedInstanceState.getBoolean("IsSearchItemDisplayed", false);
            mDailyReportFormattedText = savedInstanceState.getString("DailyReportFormattedText");
            mReturnPayType = (PayType) savedInstanceState.getSerializable("ReturnPayType");
            mReturnFfnumchek = savedInstanceState.getString("ReturnFfnumchek");
            mReturnFiscalErrorText = savedInstanceState.getString("ReturnFiscalErrorText");
            Serializable returnFiscalTotals = savedInstanceState.getSerializable("ReturnFiscalTotalsList");
            // The totals list is stored as a Serializable, so anything other than an ArrayList,
            // null included, falls back to an empty list.
            mReturnFiscalTotalsList = returnFiscalTotals instanceof ArrayList ? (ArrayList<Triple<Integer, Integer, Double>>) returnFiscalTotals : new ArrayList<>();
            mReturnHasFiscalItems = savedInstanceState.getBoolean("ReturnHasFiscalItems");
            mCopyReceiptQueue = savedInstanceState.getParcelableArrayList("CopyReceiptQueue");
            // A null queue becomes an empty list, so isCopyReceiptFlowActive and
            // clearCopyReceiptQueue always work on a list.
            if (mCopyReceiptQueue == null) {
                mCopyReceiptQueue = new ArrayList<>();
            }
            mCopyRegularFormattedText = savedInstanceState.getString("CopyRegularFormattedText");
            mCopyRegularPreviewText = savedInstanceState.getString("CopyRegularPreviewText");
            mCopyRegularPrintedAtText = savedInstanceState.getString("CopyRegularPrintedAtText");
            mCopyRegularCheckNumber = savedInstanceState.getLong("CopyRegularCheckNumber", 0L);
            mCheckoutConfKas = savedInstanceState.getParcelable("CheckoutConfKas");
            mCheckoutAddActionNumber = savedInstanceState.getInt("CheckoutAddActionNumber", 0);
            mCheckoutHandDiscountHandled = savedInstanceState.getBoolean("CheckoutHandDiscountHandled", false);
            mCheckoutManualDiscountApplied = savedInstanceState.getBoolean("CheckoutManualDiscountApplied", false);
            mCheckoutFlowActive = savedInstanceState.getBoolean("CheckoutFlowActive", false);
        } else {
            mPendBillHeaderList = new ArrayList<>();
            mBillItemList = new ArrayList<>();
            mFoundItemList = new ArrayList<>();
            mReturnFiscalTotalsList = new ArrayList<>();
            mReturnHasFiscalItems = false;
            mCopyReceiptQueue = new ArrayList<>();
            mCopyRegularFormattedText = null;
            mCopyRegularPreviewText = null;
            mCopyRegularPrintedAtText = null;
            mCopyRegularCheckNumber = 0L;
            mCheckoutConfKas = null;
            mCheckoutAddActionNumber = 0;
            mCheckoutHandDiscountHandled = false;
            mCheckoutManualDiscountApplied = false;
            mCheckoutFlowActive = false;
        }
        mViewRoot = findViewById(R.id.view_root);
        mCheckAutoWeight = findViewById(R.id.check_auto_weight);

        // With no scale config the auto-weight box is hidden. A config of unknown model shows a
        // warning and hides the box. A known model sets the box from the config default and checks
        // the USB device now, so permission is asked before the first weighing.
        if (mUser.scalesConf() != null) {
            if (mUser.scalesConf().isSet()) {
                mCheckAutoWeight.setChecked(mUser.scalesConf().isAutoWeightDefault());
                checkScalesConnection();
            } else  {
                Toast.makeText(this, getString(R.string.unknown_type_of_scales_S, mUser.scalesConf().model()), Toast.LENGTH_LONG).show();
                mCheckAutoWeight.setChecked(false);
                mCheckAutoWeight.setVisibility(View.GONE);
            }
        } else {
            mCheckAutoWeight.setChecked(false);
            mCheckAutoWeight.setVisibility(View.GONE);
        }

        mEditSearchItem = findViewById(R.id.edit_search);
        // Fires on the IME search action or on an Enter key-down. Filtering on ACTION_DOWN gives
        // one search per key press rather than one for down and one for up, and returning true
        // consumes the event.
        mEditSearchItem.setOnEditorActionListener((v, actionId, event) -> {
            if ((actionId == EditorInfo.IME_ACTION_SEARCH)
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                // Leading and trailing carriage returns and newlines are stripped, so "123\r\n"
                // searches as "123".
                String searchText = StringUtils.strip(mEditSearchItem.getText().toString(), "\r\n");
                requestPosSearch(searchText);
                return true;
            }
            return false;
        });
        mEditSearchItem.requestFocus();
        mViewProgressItem = findViewById(R.id.view_progress_item);
        mViewProgressItem.setVisibility(View.GONE);
        mTvItemSum = findViewById(R.id.tv_item_sum);
        mTvItemSumOrdered = findViewById(R.id.tv_item_sum_ordered);
        mTvTitleHeader = findViewById(R.id.tv_title_header);
        mTvUser = findViewById(R.id.tv_user);
        mTvUser.setText(mUser.name() + "," + mUser.kasm());
        findViewById(R.id.btn_bill_up).setOnClickListener(this);
        findViewById(R.id.btn_blue).setOnClickListener(this);
        findViewById(R.id.btn_yellow).setOnClickListener(this);
        findViewById(R.id.btn_orange).setOnClickListener(this);
        findViewById(R.id.btn_green).setOnClickListener(this);
        findViewById(R.id.ib_show_menu_ext).setOnClickListener(this);
        findViewById(R.id.btn_scan_code).setOnClickListener(this);
        mBtnYellow = findViewById(R.id.btn_yellow);
        mBtnNewBill = findViewById(R.id.btn_blue);
        mBtnOrdReset = findViewById(R.id.btn_orange);
        mBtnBillOrder = findViewById(R.id.btn_green);
        mIbPrro = findViewById(R.id.ib_prro_btn);
        // The PRRO icon is shown only when the user has at least one PRRO configuration.
        mIbPrro.setVisibility(PrroHelper.hasAnyPrroConfig(mUser) ? View.VISIBLE : View.GONE);
        mIbPrro.setOnClickListener(this);
        mIbBoutiqueViewSettings = findViewById(R.id.ib_boutique_view_settings);
        mIbBoutiqueViewSettings.setOnClickListener(this);
        mFoundListDialog = findViewById(R.id.vg_found_list);
        findViewById(R.id.iv_found_list_close).setOnClickListener(v -> {
            hideFoundListDialog();
        });
        mBillHeaderListDialog = findViewById(R.id.vg_bill_list);
        findViewById(R.id.iv_bill_list_close).setOnClickListener(v -> {
            hideBillHeaderListDialog();
        });

        mRvFoundItem = findViewById(R.id.rv_found_list);
        mRvFoundItem.setHasFixedSize(true);
        mRvFoundItem.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mRvPendBillHeader = findViewById(R.id.rv_bill_header);
        mRvPendBillHeader.setHasFixedSize(true);
        mRvPendBillHeader.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mRvPendBillHeader.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mRvBillItem = findViewById(R.id.rv_bill_item);
        mRvBillItem.setHasFixedSize(true);
        mRvBillItem.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        mAdapterFoundItem = new AdapterFoundItem();
        mRvFoundItem.setAdapter(mAdapterFoundItem);
        mAdapterBillItem = new AdapterBillItem();
        mRvBillItem.setAdapter(mAdapterBillItem);
        // Swipe-to-delete on bill lines. The header holder returns no movement flags, so row 0
        // cannot be swiped.
        ItemTouchHelper billItemSwipe = new ItemTouchHelper(new SwipeToDeleteCallback(this) {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                if (viewHolder instanceof AdapterBillItem.HeaderBillViewHolder) {
                    return 0;
                }
                return super.getMovementFlags(recyclerView, viewHolder);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                // The position is read at swipe time. Delete removes list index position -
                // HEAD_OFFSET; Keep rebinds the row so it slides back into view.
                int position = viewHolder.getAdapterPosition();
                new GreenRedDialog.Builder(ActivityPos.this)
                        .setTitle("")
                        .setMessage(getString(R.string.are_you_sure_you_want_to_delete))
                        .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mBillItemList.remove(position - HEAD_OFFSET);
                                mAdapterBillItem.notifyItemRemoved(position);
                                updateSummaryTextViews();
                            }
                        })
                        .setNegativeButton(R.string.keep, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mAdapterBillItem.notifyItemChanged(position);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });
        billItemSwipe.attachToRecyclerView(mRvBillItem);

        mAdapterPendBillHeader = new AdapterBillHeader();
        mRvPendBillHeader.setAdapter(mAdapterPendBillHeader);
        // A swipe on a pending bill asks first. Delete runs POS_DELETE_PENDING_BILL, and the row
        // leaves the list only in postResult; if that task fails, postResult redraws the list and
        // the row comes back.
        ItemTouchHelper billHeaderSwipe = new ItemTouchHelper(new SwipeToDeleteCallback(this) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                new GreenRedDialog.Builder(ActivityPos.this)
                        .setMessage(getString(R.string.are_you_sure_you_want_to_delete_bill))
                        .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The position is read when the button is pressed, from the
                                // holder's current adapter position.
                                int position = viewHolder.getAdapterPosition();

                                mAsyncPos = new AsyncPos(ActivityPos.this, AsyncAction.POS_DELETE_PENDING_BILL);
                                mAsyncPos.execute(mUser, mPendBillHeaderList.get(position));
                            }
                        })
                        .setNegativeButton(getString(R.string.keep), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int position = viewHolder.getAdapterPosition();
                                mAdapterPendBillHeader.notifyItemChanged(position);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });
        billHeaderSwipe.attachToRecyclerView(mRvPendBillHeader);

        // BOUTIQUE users get the catalog pane. In portrait the bill's bottom bar ends above the
        // divider guideline; in landscape the bill list and bar end at the guideline's start side,
        // leaving the other side to the grids.
        if ("BOUTIQUE".equalsIgnoreCase(mUser.typex())) {
            findViewById(R.id.v_line_divider).setVisibility(View.VISIBLE);
            findViewById(R.id.vg_catalog).setVisibility(View.VISIBLE);
            mTvUser.setVisibility(View.INVISIBLE);
            mIbBoutiqueViewSettings.setVisibility(View.VISIBLE);
            int ori = getResources().getConfiguration().orientation;
            if (Configuration.ORIENTATION_PORTRAIT == ori) {
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) ((ViewGroup) findViewById(R.id.ll_bill_bottom_bar)).getLayoutParams();
                lp.bottomToTop = R.id.guideline_divider;
            } else {
                ConstraintLayout.LayoutParams lpRv = (ConstraintLayout.LayoutParams) mRvBillItem.getLayoutParams();
                lpRv.endToStart = R.id.guideline_divider;
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) ((ViewGroup) findViewById(R.id.ll_bill_bottom_bar)).getLayoutParams();
                lp.endToStart = R.id.guideline_divider;
            }
            mTvCategoryPath = findViewById(R.id.tv_category_path);
            if (savedInstanceState != null) {
                // Saved levels are clamped to 0..3, so a stored 9 becomes 3.
                mBoutiqueCategoryScaleLevel = normalizeBoutiqueScaleLevel(savedInstanceState.getInt("BoutiqueCategoryScaleLevel", BOUTIQUE_SCALE_DEFAULT));
                mBoutiqueItemScaleLevel = normalizeBoutiqueScaleLevel(savedInstanceState.getInt("BoutiqueItemScaleLevel", BOUTIQUE_SCALE_DEFAULT));
            }

            mRvCategory = findViewById(R.id.rv_category);
            mRvCategory.setHasFixedSize(true);
            // Span counts come from the scale levels; applyBoutiqueGridScale repeats this once
            // both managers exist.
            mCategoryGridLayoutManager = new GridLayoutManager(this, resolveBoutiqueSpanCount(mBoutiqueCategoryScaleLevel));
            mRvCategory.setLayoutManager(mCategoryGridLayoutManager);
            mAdapterCategory = new AdapterCategory();
            mRvCategory.setAdapter(mAdapterCategory);

            mRvItem = findViewById(R.id.rv_item);
            mRvItem.setHasFixedSize(true);
            mItemGridLayoutManager = new GridLayoutManager(this, resolveBoutiqueSpanCount(mBoutiqueItemScaleLevel));
            mRvItem.setLayoutManager(mItemGridLayoutManager);
            mAdapterItem = new AdapterItem();
            mRvItem.setAdapter(mAdapterItem);
            applyBoutiqueGridScale();

            if (savedInstanceState != null) {
                mCategoriesAll = savedInstanceState.getParcelableArrayList("CategoriesAll");
                mCategoriesDisplayed = savedInstanceState.getParcelableArrayList("CategoriesDisplayed");
                mCategoryCurrent = savedInstanceState.getParcelable("CategoryCurrent");
                mItemList = savedInstanceState.getParcelableArrayList("ItemList");
            } else {
                mCategoriesAll = new ArrayList<>();
                mCategoriesDisplayed = new ArrayList<>();
                mItemList = new ArrayList<>();
            }

            // After recreation, the restored category's level decides which grid is shown. A fresh
            // start shows the category grid, runs LOAD_CATEGORIES and reads the saved scale levels
            // from the database.
            if (savedInstanceState != null) {
                updateItemHeader();
                mRvCategory.setVisibility(mCategoryCurrent.level() < 1 ? View.VISIBLE : View.GONE);
                mRvItem.setVisibility(mCategoryCurrent.level() < 1 ? View.GONE : View.VISIBLE);
            } else {
                mRvCategory.setVisibility(View.VISIBLE);
                mRvItem.setVisibility(View.GONE);

                mAsyncCatalog = new AsyncCatalog(this, AsyncAction.LOAD_CATEGORIES);
                mAsyncCatalog.execute();
                loadBoutiqueViewSettingsAsync();
            }
        }

        // A restored list with more than one search hit reopens the chooser; a single hit was
        // already added to the bill by postResult.
        if (mFoundItemList != null && mFoundItemList.size() > 1) {
            showFoundListDialog();
        }

        updateSummaryTextViews();
    }

    /**
     * Button clicks. Every bill action except reset runs only when the bill has lines.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // With no bill header this acts as Back. With a header there is no break, so control
            // falls into the yellow case and parks the bill.
            case R.id.btn_bill_up:
                if (mBillHeader == null) {
                    onBackPressed();
                    break;
                }
            case R.id.btn_yellow:
                // Parks the bill as pending with POS_PENDING_BILL; postResult then clears it
                // locally.
                if (!(mBillItemList == null || mBillItemList.size() <= 0)) {
                    mAsyncPos = new AsyncPos(ActivityPos.this, AsyncAction.POS_PENDING_BILL);
                    mAsyncPos.execute(mUser, mBillHeader, mBillItemList);
                }
                break;
            case R.id.btn_blue:
                // Starts a return by asking for the number of the original sale.
                if (!(mBillItemList == null || mBillItemList.size() <= 0)) {
                    requestBillNumberAndStartReturn();
                }
                break;
            case R.id.btn_green:
                // POS_CHECKOUT_BILL returns the stored header and lines, and postResult then
                // begins the checkout chain.
                if (!(mBillItemList == null || mBillItemList.size() <= 0)) {
                    mAsyncPos = new AsyncPos(ActivityPos.this, AsyncAction.POS_CHECKOUT_BILL);
                    mAsyncPos.execute(mUser, mBillItemList);
                }
                break;
            case R.id.btn_orange:
                requestToResetBill();
                break;
            // Opens the scanner; onActivityResult puts the returned code in the search field and
            // searches for it.
            case R.id.btn_scan_code:
                Intent scanTsd = new Intent(this, TsdActivity.class);
                scanTsd.putExtra("User", mUser);
                startActivityForResult(scanTsd, AC.CARD_SCANNED_ADDQUANT);
                break;
            case R.id.ib_boutique_view_settings:
                showBoutiqueViewSettingsDialog();
                break;
            case R.id.ib_prro_btn:
                openPrroActivity();
                break;
            case R.id.ib_show_menu_ext:
                // Extended menu. The PRRO entry is disabled when there is no PRRO configuration,
                // and unlisted entries show the will_be_implemented toast.
                PopupMenu popup = new PopupMenu(getContext(), v, Gravity.END);
                popup.getMenuInflater().inflate(R.menu.pos_menu_ext, popup.getMenu());
                popup.getMenu().findItem(R.id.action_show_prro_activity).setEnabled(PrroHelper.hasAnyPrroConfig(mUser));
                popup.show();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_exit:
                                onBackPressed();
                                break;
                            case R.id.action_show_pending_bills:
                                // Loads pending bill headers; postResult shows them in the
                                // overlay.
                                mAsyncPos = new AsyncPos(ActivityPos.this, AsyncAction.POS_LOAD_PENDING_BILL_HEADERS);
                                mAsyncPos.execute(mUser);
                                break;
                            case R.id.action_copy_bill:
                                requestBillNumberAndCopy();
                                break;
                            case R.id.action_daily_report:
                                requestDailyReport();
                                break;
                            case R.id.action_show_prro_activity:
                                openPrroActivity();
                                break;
                            default:
                                Toast.makeText(getContext(), getString(R.string.will_be_implemented), Toast.LENGTH_SHORT).show();
                                break;
                        }
                        return true;
                    }
                });
                break;
            default: break;
        }
    }

    /**
     * Asks for the sale's bill number. A blank entry raises MyCustomException, which is caught and
     * shown as a snackbar; otherwise POS_RETURN_BILL runs with the current lines and the trimmed
     * number.
     */
    private void requestBillNumberAndStartReturn() {
        GreenRedDialog dlg = new GreenRedDialog(
                ActivityPos.this,
                getString(R.string.number_bill_sale),
                getString(R.string.cancel), null,
                getString(R.string.return_), (view, text) -> {
            try {
                String billNumber = StringUtils.trimToEmpty(text);
                if (StringUtils.isBlank(billNumber)) {
                    throw new MyCustomException(getString(R.string.incorrect_bill_number));
                }

                mAsyncPos = new AsyncPos(ActivityPos.this, AsyncAction.POS_RETURN_BILL);
                mAsyncPos.execute(mUser, mBillItemList, billNumber);
            } catch (Exception e) {
                Util.getSnackBarError(mViewRoot, e.getMessage()).show();
            }
        });
        dlg.setInputVisible(true);
        dlg.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        dlg.show();
    }

    /**
     * A digits-only number offers a choice between a fiscal and a regular copy; any other text,
     * such as "A-17", goes straight to the fiscal copy flow.
     */
    private void requestBillNumberAndCopy() {
        GreenRedDialog dlg = new GreenRedDialog(
                ActivityPos.this,
                getString(R.string.number_bill_to_search),
                getString(R.string.cancel), null,
                getString(R.string.print), (view, text) -> {
            try {
                String billNumber = StringUtils.trimToEmpty(text);
                if (StringUtils.isBlank(billNumber)) {
                    throw new MyCustomException(getString(R.string.incorrect_bill_number));
                }

                if (isDigitsOnly(billNumber)) {
                    requestCopyTypeAndStart(billNumber);
                } else {
                    startFiscalCopyFlow(billNumber);
                }
            } catch (Exception e) {
                Util.getSnackBarError(mViewRoot, e.getMessage()).show();
            }
        });
        dlg.setInputVisible(true);
        dlg.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        dlg.show();
    }

    /**
     * The positive button starts the fiscal copy and the negative one the regular copy; cancelling
     * the dialog starts neither.
     */
    private void requestCopyTypeAndStart(String billNumber) {
        new GreenRedDialog.Builder(ActivityPos.this)
                .setTitle(R.string.copy_bill)
                .setMessage(getString(R.string.copy_bill_choose_type))
                .setPositiveButton(R.string.fiscal_check, (dialog, which) -> startFiscalCopyFlow(billNumber))
                .setNegativeButton(R.string.regular_check, (dialog, which) -> startRegularCopyFlow(billNumber))
                .setCancelable(true)
                .show();
    }

    /**
     * Clears the regular copy state so only the fiscal flow is active; PRRO_PREPARE_REPRINT
     * returns the receipts that fill mCopyReceiptQueue.
     */
    private void startFiscalCopyFlow(String billNumber) {
        clearRegularCopyReceipt();
        mAsyncPrro = new AsyncPrro(this, AsyncAction.PRRO_PREPARE_REPRINT);
        mAsyncPrro.execute(mUser, billNumber);
    }

    /**
     * Empties the fiscal queue as well, because a leftover entry would still route
     * PRRO_PRINT_CHECK and PRRO_PREVIEW_CHECK results into the copy branches.
     */
    private void startRegularCopyFlow(String billNumber) {
        clearCopyReceiptQueue();
        clearRegularCopyReceipt();
        mAsyncPos = new AsyncPos(ActivityPos.this, AsyncAction.POS_PREPARE_COPY_BILL);
        mAsyncPos.execute(mUser, billNumber);
    }

    /**
     * A confirmed reset is local only: the header and lines are dropped without running a task.
     */
    private void requestToResetBill() {
        if (!(mBillItemList == null || mBillItemList.size() <= 0)) {
            new GreenRedDialog.Builder(ActivityPos.this)
                    .setTitle("")
                    .setMessage(getString(R.string.are_you_sure_you_want_to_reset_bill))
                    .setPositiveButton(R.string.resetting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mBillHeader = null;
                            mBillItemList.clear();
                            mAdapterBillItem.notifyDataSetChanged();
                            updateSummaryTextViews();
                        }
                    })
                    .setNegativeButton(R.string.keep, null)
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Back first closes the found-items overlay, then the bill list, then offers to reset a bill
     * that has lines. Only when nothing is open does it ask whether to leave the screen.
     */
    @Override
    public void onBackPressed() {
        if (mFoundListDialog.getVisibility() == View.VISIBLE) {
            hideFoundListDialog();
        } else if (mBillHeaderListDialog.getVisibility() == View.VISIBLE) {
            hideBillHeaderListDialog();
        } else if (mBillItemList.size() > 0) {
            requestToResetBill();
        } else {
            new GreenRedDialog.Builder(ActivityPos.this)
                    .setMessage(getString(R.string.change_user))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), null)
                    .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Payment result: the chain state is cleared, and a bill reported paid, fiscalized or
        // deleted is dropped. Any other OK result keeps the bill on screen.
        if (requestCode == REQUEST_POS_PAY_ACTIVITY && resultCode == RESULT_OK) {
            if (data != null) {
                clearCheckoutFlowState();
                if (data.getBooleanExtra("IsBillPaid", false) || data.getBooleanExtra("IsBillFiscalized", false)) {
                    mBillHeader = null;
                    mBillItemList.clear();
                    mAdapterBillItem.notifyDataSetChanged();
                    updateSummaryTextViews();
                } else if (data.getBooleanExtra("IsBillDeleted", false)) {
                    mBillHeader = null;
                    mBillItemList.clear();
                    mAdapterBillItem.notifyDataSetChanged();
                    updateSummaryTextViews();
                }
            }
        } else if (requestCode == REQUEST_POS_RET_ACTIVITY && resultCode == RESULT_OK) {
            mBillHeader = null;
            mBillItemList.clear();
            mAdapterBillItem.notifyDataSetChanged();
            updateSummaryTextViews();
        } else if (requestCode == REQUEST_POS_PRECHECKOUT_ACTIVITY) {
            if (resultCode == RESULT_OK && data != null && data.hasExtra("ManualDiscountApplied")) {
                mCheckoutManualDiscountApplied = data.getBooleanExtra("ManualDiscountApplied", false);
            }
            startNextCheckoutFlowAction();
        } else if (requestCode == AC.CARD_SCANNED_ADDQUANT && resultCode == RESULT_OK && data != null) {
            String code = data.getStringExtra("Code");
            if (!StringUtils.isEmpty(code)) {
                mEditSearchItem.setText(code);
                requestPosSearch(code);
            }
        }
    }

    /**
     * Returns true only when a search starts. While a search runs, the same text within 1500 ms of
     * its start is dropped silently and anything else shows an error. For example, a search for
     * "123" started at t=0 ignores "123" again at t=800, but reports a second "123" at t=2000 or
     * "456" at t=300.
     */
    private boolean requestPosSearch(String searchText) {
        String normalizedText = StringUtils.strip(StringUtils.trimToEmpty(searchText), "\r\n");
        if (StringUtils.isEmpty(normalizedText)) {
            return false;
        }

        long now = System.currentTimeMillis();
        if (mPosSearchInProgress) {
            if (!StringUtils.equals(normalizedText, mPosSearchInProgressText) || now - mLastPosSearchStartedAt > POS_SEARCH_REPEAT_GUARD_MS) {
                Util.getSnackBarError(mViewRoot, getString(R.string.pos_search_in_progress)).show();
            }
            return false;
        }

        // mAsyncCatalog also holds category and item loads, so a running one is flagged cancelled
        // before the slot is reused for the search.
        if (mAsyncCatalog != null) {
            mAsyncCatalog.setCancel(true);
        }
        mPosSearchInProgress = true;
        mPosSearchInProgressText = normalizedText;
        mLastPosSearchStartedAt = now;
        mAsyncCatalog = new AsyncCatalog(ActivityPos.this, AsyncAction.POS_SEARCH_ITEM);
        mAsyncCatalog.execute(mUser, normalizedText);
        Util.hideKeyboard(ActivityPos.this);
        return true;
    }

    /**
     * A non-null handle means a build or print is still running, since postResult nulls it, so a
     * second request is ignored.
     */
    private void requestDailyReport() {
        if (mAsyncDailyReport != null) {
            return;
        }
        mAsyncDailyReport = new AsyncDailyReport(this, AsyncAction.DAILY_REPORT_BUILD);
        mAsyncDailyReport.execute(mUser);
    }

    /**
     * Keeps the print text for Print and Retry and relabels the primary button Close. Share sends
     * the preview text, or else the print text. Print runs DAILY_REPORT_PRINT, and a failure comes
     * back to showDailyReportPrintError.
     */
    private void showDailyReportDialog(AsyncDailyReport.DayReportData reportData) {
        if (reportData == null) {
            return;
        }

        mDailyReportFormattedText = reportData.formattedText;
        LayoutInflater inflater = LayoutInflater.from(ActivityPos.this);
        View shell = Util.createPreviewDialogView(
                inflater,
                getString(R.string.daily_report),
                reportData.headerMeta,
                null,
                getString(R.string.daily_report_preview_title),
                reportData.previewText,
                null
        );
        Button primaryAction = shell.findViewById(R.id.btn_fiscal_continue);
        if (primaryAction != null) {
            primaryAction.setText(R.string.close_);
        }

        AlertDialog dialog = new AlertDialog.Builder(ActivityPos.this)
                .setView(shell)
                .setCancelable(false)
                .create();
        shell.findViewById(R.id.btn_fiscal_continue).setOnClickListener(v -> dialog.dismiss());
        shell.findViewById(R.id.btn_fiscal_share).setOnClickListener(v -> {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.daily_report));
            sendIntent.putExtra(Intent.EXTRA_TEXT, StringUtils.defaultIfEmpty(
                    reportData.previewText != null ? reportData.previewText.toString() : null,
                    mDailyReportFormattedText));
            startActivity(Intent.createChooser(sendIntent, getString(R.string.send)));
        });
        shell.findViewById(R.id.btn_fiscal_print).setOnClickListener(v -> {
            dialog.dismiss();
            if (StringUtils.isBlank(mDailyReportFormattedText)) {
                return;
            }
            mAsyncDailyReport = new AsyncDailyReport(ActivityPos.this, AsyncAction.DAILY_REPORT_PRINT);
            mAsyncDailyReport.execute(mUser, mDailyReportFormattedText);
        });
        dialog.show();
        Util.stylePreviewDialogWindow(dialog);
    }

    /**
     * Retry prints the saved text again; a blank text does nothing.
     */
    private void showDailyReportPrintError(Exception e) {
        new AlertDialog.Builder(ActivityPos.this)
                .setTitle(R.string.print_failed)
                .setMessage(getString(R.string.exception_happened_when_printing) + "\n"
                        + getString(R.string.more_details_colon_) + " " + e.getMessage())
                .setPositiveButton(R.string.retry, (dialog, which) -> {
                    if (StringUtils.isBlank(mDailyReportFormattedText)) {
                        return;
                    }
                    mAsyncDailyReport = new AsyncDailyReport(ActivityPos.this, AsyncAction.DAILY_REPORT_PRINT);
                    mAsyncDailyReport.execute(mUser, mDailyReportFormattedText);
                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false)
                .show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The task fields are static and so outlive this instance. Tasks are detached on save only
        // for a configuration change and reattached in onRestoreInstanceState; a screen that only
        // goes to the background keeps them, so a result that arrives meanwhile still reaches it.
        if (mAsyncPos != null && isChangingConfigurations()) mAsyncPos.onDetached();
        if (mAsyncCatalog != null && isChangingConfigurations()) mAsyncCatalog.onDetached();
        if (mAsyncDailyReport != null && isChangingConfigurations()) mAsyncDailyReport.onDetached();
        if (mAsyncPosPay != null && isChangingConfigurations()) mAsyncPosPay.onDetached();
        if (mAsyncPrro != null && isChangingConfigurations()) mAsyncPrro.onDetached();

        // Keys must match the ones read in onCreate. Catalog fields are null for users who are not
        // BOUTIQUE and are stored as null.
        outState.putParcelableArrayList("BillItemList", mBillItemList);
        outState.putParcelableArrayList("BillHeaderList", mPendBillHeaderList);
        outState.putParcelable("BillHeader", mBillHeader);
        outState.putParcelableArrayList("FoundItemList", mFoundItemList);
        outState.putBoolean("IsSearchItemDisplayed", mIsSearchItemDisplayed);
        outState.putString("DailyReportFormattedText", mDailyReportFormattedText);
        outState.putSerializable("ReturnPayType", mReturnPayType);
        outState.putString("ReturnFfnumchek", mReturnFfnumchek);
        outState.putString("ReturnFiscalErrorText", mReturnFiscalErrorText);
        outState.putSerializable("ReturnFiscalTotalsList", mReturnFiscalTotalsList);
        outState.putBoolean("ReturnHasFiscalItems", mReturnHasFiscalItems);
        outState.putParcelableArrayList("CopyReceiptQueue", mCopyReceiptQueue);
        outState.putString("CopyRegularFormattedText", mCopyRegularFormattedText);
        outState.putString("CopyRegularPreviewText", mCopyRegularPreviewText);
        outState.putString("CopyRegularPrintedAtText", mCopyRegularPrintedAtText);
        outState.putLong("CopyRegularCheckNumber", mCopyRegularCheckNumber);
        outState.putParcelable("CheckoutConfKas", mCheckoutConfKas);
        outState.putInt("CheckoutAddActionNumber", mCheckoutAddActionNumber);
        outState.putBoolean("CheckoutHandDiscountHandled", mCheckoutHandDiscountHandled);
        outState.putBoolean("CheckoutManualDiscountApplied", mCheckoutManualDiscountApplied);
        outState.putBoolean("CheckoutFlowActive", mCheckoutFlowActive);
        outState.putInt("BoutiqueCategoryScaleLevel", mBoutiqueCategoryScaleLevel);
        outState.putInt("BoutiqueItemScaleLevel", mBoutiqueItemScaleLevel);

        outState.putParcelableArrayList("CategoriesAll", mCategoriesAll);
        outState.putParcelableArrayList("CategoriesDisplayed", mCategoriesDisplayed);
        outState.putParcelable("CategoryCurrent", mCategoryCurrent);
        outState.putParcelableArrayList("ItemList", mItemList);

    }

    @Override
    protected void onDestroy() {
        // Dismissing here avoids a leaked dialog window; its dismiss listener also reverts scale
        // changes that were not saved.
        if (mBoutiqueViewSettingsDialog != null) {
            mBoutiqueViewSettingsDialog.dismiss();
            mBoutiqueViewSettingsDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The search flag is not saved, so it is rebuilt from whether the surviving catalog task
        // is a search.
        super.onRestoreInstanceState(savedInstanceState);

        if (mAsyncPos != null) mAsyncPos.onAttached(this);
        if (mAsyncCatalog != null) {
            mAsyncCatalog.onAttached(this);
            mPosSearchInProgress = mAsyncCatalog.isAction(AsyncAction.POS_SEARCH_ITEM);
        }
        if (mAsyncDailyReport != null) mAsyncDailyReport.onAttached(this);
        if (mAsyncPosPay != null) mAsyncPosPay.onAttached(this);
        if (mAsyncPrro != null) mAsyncPrro.onAttached(this);
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * The first group shows the progress overlay and locks the bill list. The second locks the
     * bill and pending lists with no overlay. Category item loads lock both grids. Other actions,
     * such as LOAD_CATEGORIES and POS_GET_CONF_KAS, show nothing.
     */
    @Override
    public void showProgress(AsyncAction action, boolean isInProgress) {
        switch (action) {
            case POS_LOAD_PENDING_BILL_ITEMS:
            case POS_LOAD_PENDING_BILL_HEADERS:
            case POS_SEARCH_ITEM:
            case POS_CHECKOUT_BILL:
            case POS_PENDING_BILL:
            case POS_RETURN_BILL:
            case POS_PREPARE_COPY_BILL:
            case POS_PRINT_COPY_BILL:
            case POS_RETURN_BILL_PAY:
            case PRINT_PAY_BILL:
            case PRRO_SEND_CHECK:
            case PRRO_NOT_SEND_CHECK:
            case PRRO_PRINT_CHECK:
            case PRRO_PREVIEW_CHECK:
            case PRRO_PREPARE_REPRINT:
            case DAILY_REPORT_BUILD:
            case DAILY_REPORT_PRINT:
            case POS_DELETE_PENDING_BILL:
                mViewProgressItem.setVisibility(isInProgress ? View.VISIBLE : View.GONE);
                mRvBillItem.setEnabled(!isInProgress);
                break;
            case DELETE_BILL_HEADER:
            case DELETE_ITEM:
            case ORDER_BILL_ITEMS:
            case PRINT_ORDER_BILL_ITEMS:
                mRvPendBillHeader.setEnabled(!isInProgress);
                mRvBillItem.setEnabled(!isInProgress);
                break;
            case LOAD_CATEGORY_ITEMS:
                mViewProgressItem.setVisibility(isInProgress ? View.VISIBLE : View.GONE);
                mRvCategory.setEnabled(!isInProgress);
                mRvItem.setEnabled(!isInProgress);
                break;
            default: break;
        }
    }

    @Override
    public void postResult(AsyncAction action, MyAsyncTaskResult result) {
        // Every handle is cleared whatever the action, so the finished task no longer blocks
        // requestDailyReport and is not reattached after recreation.
        mAsyncPos = null;
        mAsyncCatalog = null;
        mAsyncDailyReport = null;
        mAsyncPosPay = null;
        mAsyncPrro = null;
        // Only a search result clears the search guard.
        if (action == AsyncAction.POS_SEARCH_ITEM) {
            mPosSearchInProgress = false;
            mPosSearchInProgressText = "";
            mLastPosSearchStartedAt = 0L;
        }

        if (result.getError() == null) {
            // The payload is an Object[] laid out per action; objects stays null when the task
            // returns no payload.
            Object[] objects = null;
            if (result.getResult() != null) {
                objects = (Object[]) result.getResult();
            }

            switch (action) {
                // The old header's index is found before mBillHeader is replaced, and the returned
                // header takes its place. The returned line is removed by equality, and the rows
                // after it are renumbered.
                case DELETE_ITEM: {
                    int position = mPendBillHeaderList.indexOf(mBillHeader);
                    mBillHeader = (BillHeader) objects[0];
                    mPendBillHeaderList.set(position, mBillHeader);
                    mAdapterPendBillHeader.notifyItemChanged(position);

                    BillItem billItem = (BillItem) objects[1];
                    position = mBillItemList.indexOf(billItem);
                    mBillItemList.remove(position);
                    mAdapterBillItem.notifyItemRemoved(position);
                    mAdapterBillItem.notifyItemRangeChanged(position, mBillItemList.size() - position);
                    updateSummaryTextViews();
                } break;
                // Appends the returned line, then rebuilds the header. It keeps the number, table
                // and ordered sum, recomputes quantity and sum from all lines, and closes the edit
                // dialog.
                case INSERT_ITEM: {
                    BillItem billItem = (BillItem) objects[0];
                    mBillItemList.add(billItem);
                    mAdapterBillItem.notifyDataSetChanged();
                    mRvBillItem.scrollToPosition(mBillItemList.size() - 1);

                    // indexOf must run on the old header before it is replaced, or it would look
                    // for the new object.
                    int position = mPendBillHeaderList.indexOf(mBillHeader);
                    mBillHeader = BillHeader.create(mBillHeader.number(),
                            mBillHeader.tableNumber(), mBillHeader.tableName(), mBillHeader.sumOrdered(),
                            mAdapterBillItem.getItemQty(), mAdapterBillItem.getItemSum());
                    mPendBillHeaderList.set(position, mBillHeader);
                    mAdapterPendBillHeader.notifyItemChanged(position);

                    if (mDialogEditQty != null) {
                        mDialogEditQty.dismiss();
                    }
                    updateSummaryTextViews();
                } break;
                // Shows the loaded items in place of the category grid.
                case LOAD_CATEGORY_ITEMS:
                    mItemList = (ArrayList<Item>) objects[0];
                    mAdapterItem.notifyDataSetChanged();
                    mRvCategory.setVisibility(View.GONE);
                    mRvItem.setVisibility(View.VISIBLE);
                    break;
                // The adapter reads mBillItemList itself, so replacing the reference and calling
                // notifyDataSetChanged is enough.
                case POS_LOAD_PENDING_BILL_ITEMS:
                    mBillHeader = (BillHeader) objects[0];
                    mBillItemList = (ArrayList<BillItem>) objects[1];

                    mAdapterBillItem.notifyDataSetChanged();
                    updateSummaryTextViews();
                    hideBillHeaderListDialog();
                    break;
                case POS_LOAD_PENDING_BILL_HEADERS:
                    mPendBillHeaderList = (ArrayList<BillHeader>) objects[0];

                    mAdapterPendBillHeader.notifyDataSetChanged();
                    showBillHeaderListDialog();
                    if (mPendBillHeaderList != null && mPendBillHeaderList.size() > 0) {
                        mRvPendBillHeader.scrollToPosition(0);
                    }
                    break;
                // objects[1] is the category to show. The grid lists categories whose parent is
                // its uin (or 0 when it is null) and skips entries with uin 0 or below, so a
                // current uin of 5 shows every category with puin 5.
                case LOAD_CATEGORIES:
                    mCategoriesAll = (ArrayList<Category>) objects[0];
                    mCategoryCurrent = (Category) objects[1];
                    mCategoriesDisplayed.clear();
                    for (int i = 0; i < mCategoriesAll.size(); i++) {
                        if (mCategoriesAll.get(i).puin() == (mCategoryCurrent != null ? mCategoryCurrent.uin() : 0) && mCategoriesAll.get(i).uin() > 0) {
                            mCategoriesDisplayed.add(mCategoriesAll.get(i));
                        }
                    }
                    updateItemHeader();
                    mAdapterCategory.notifyDataSetChanged();
                    mRvCategory.setVisibility(View.VISIBLE);
                    mRvItem.setVisibility(View.GONE);
                    break;
                // One hit is added to the bill at once, several open the chooser, and none reports
                // the searched text from objects[1]. The field is cleared and refocused in every
                // case.
                case POS_SEARCH_ITEM:
                    mIsSearchItemDisplayed = true;
                    mFoundItemList = (ArrayList<Item>) objects[0];
                    String searchText = String.valueOf(objects[1]);

                    mAdapterFoundItem.notifyDataSetChanged();
                    if (mFoundItemList != null && mFoundItemList.size() > 0) {
                        if (mFoundItemList.size() == 1) {
                            processItem(mFoundItemList.get(0));
                        } else {
                            mRvFoundItem.scrollToPosition(0);
                            showFoundListDialog();
                        }
                    } else {
                        Util.getSnackBarError(mViewRoot, getString(R.string.nothing_found_to_request_S, searchText)).show();
                    }
                    mEditSearchItem.setText(null);
                    mEditSearchItem.requestFocus();
                    break;
                // The returned header is removed by equality, so it has to match the listed entry.
                case POS_DELETE_PENDING_BILL: {
                    BillHeader billHeader = (BillHeader) objects[0];
                    int position = mPendBillHeaderList.indexOf(billHeader);
                    mPendBillHeaderList.remove(position);
                    mAdapterPendBillHeader.notifyItemRemoved(position);
                    mAdapterPendBillHeader.notifyItemRangeChanged(position, mPendBillHeaderList.size() - position);
                } break;
                // Both actions replace the header in the pending list and the lines with the
                // returned ones, then close the bill list.
                case ORDER_BILL_ITEMS:
                case RESET_BILL: {
                    int position = mPendBillHeaderList.indexOf(mBillHeader);
                    mBillHeader = (BillHeader) objects[0];
                    mPendBillHeaderList.set(position, mBillHeader);
                    mAdapterPendBillHeader.notifyItemChanged(position);

                    mBillItemList = (ArrayList<BillItem>) objects[1];
                    mAdapterBillItem.notifyDataSetChanged();
                    updateSummaryTextViews();

                    mBillHeader = (BillHeader) objects[0];
                    mBillItemList = (ArrayList<BillItem>) objects[1];
                    mAdapterBillItem.notifyDataSetChanged();
                    updateSummaryTextViews();
                    hideBillHeaderListDialog();
                } break;

                // objects[1] is the line before the change; it is found by equality and replaced
                // by objects[2].
                case UPDATE_ITEM: {
                    int position = mPendBillHeaderList.indexOf(mBillHeader);
                    mBillHeader = (BillHeader) objects[0];
                    mPendBillHeaderList.set(position, mBillHeader);
                    mAdapterPendBillHeader.notifyItemChanged(position);

                    BillItem billItemOld = (BillItem) objects[1];
                    BillItem billItemNew = (BillItem) objects[2];
                    position = mBillItemList.indexOf(billItemOld);
                    mBillItemList.set(position, billItemNew);
                    mAdapterBillItem.notifyItemChanged(position);

                    mDialogEditQty.dismiss();
                    updateSummaryTextViews();
                } break;
                case POS_CHECKOUT_BILL:
                    mBillHeader = (BillHeader) objects[0];
                    mBillItemList = (ArrayList<BillItem>) objects[1];
                    beginCheckoutFlow();
                    break;
                case POS_PENDING_BILL:
                    mBillHeader = null;
                    mBillItemList.clear();
                    mAdapterBillItem.notifyDataSetChanged();
                    updateSummaryTextViews();

                    break;
                case POS_RETURN_BILL:
                    mBillHeader = (BillHeader) objects[0];
                    mBillItemList = (ArrayList<BillItem>) objects[1];
                    mReturnPayType = (PayType) objects[2];
                    startReturnPayment();
                    break;
                // objects holds the check number, print text, preview text and printed-at text. A
                // check number that is not a Number becomes 0, and null texts stay null.
                case POS_PREPARE_COPY_BILL:
                    clearCopyReceiptQueue();
                    mCopyRegularCheckNumber = objects[0] instanceof Number ? ((Number) objects[0]).longValue() : 0L;
                    mCopyRegularFormattedText = objects[1] != null ? String.valueOf(objects[1]) : null;
                    mCopyRegularPreviewText = objects[2] != null ? String.valueOf(objects[2]) : null;
                    mCopyRegularPrintedAtText = objects[3] != null ? String.valueOf(objects[3]) : null;
                    showRegularCopyReceiptPreview();
                    break;
                // objects[0] is the print error or null. Retry prints the same text again; Cancel
                // or a successful print ends the regular copy flow.
                case POS_PRINT_COPY_BILL: {
                    Exception reprintError = (Exception) objects[0];
                    if (reprintError != null) {
                        new GreenRedDialog.Builder(ActivityPos.this)
                                .setMessage(getString(R.string.exception_happened_when_printing) + "\n"
                                        + getString(R.string.more_details_colon_) + " " + reprintError.getMessage())
                                .setPositiveButton(R.string.retry, (dialog, which) -> printRegularCopyReceipt())
                                .setNegativeButton(R.string.cancel, (dialog, which) -> clearRegularCopyReceipt())
                                .setCancelable(false)
                                .show();
                    } else {
                        clearRegularCopyReceipt();
                    }
                    break;
                }
                // Copies the returned totals into a list owned here, since the flow removes
                // entries from its head, and records whether any exist. There is no break, so the
                // print error in objects[0] is then handled as for PRINT_PAY_BILL.
                case POS_RETURN_BILL_PAY:
                    mReturnFiscalTotalsList = objects[1] != null
                            ? new ArrayList<>((List<Triple<Integer, Integer, Double>>) objects[1])
                            : new ArrayList<>();
                    mReturnHasFiscalItems = !mReturnFiscalTotalsList.isEmpty();
                case PRINT_PAY_BILL:
                    Exception pe = (Exception) objects[0];
                    // Retry prints the return check again with the RETURN_CHECK template; Cancel
                    // and success move on to fiscalization.
                    if (pe != null) {
                        new GreenRedDialog.Builder(ActivityPos.this)
                                .setMessage(getString(R.string.exception_happened_when_printing) + "\n"
                                        + getString(R.string.more_details_colon_) + " " + pe.getMessage())
                                .setPositiveButton(R.string.retry, (dialog, which) -> {
                                    mAsyncPosPay = new AsyncPosPay(ActivityPos.this, AsyncAction.PRINT_PAY_BILL);
                                    mAsyncPosPay.execute(mUser, mBillHeader, mBillItemList, mReturnPayType, TPL_TYPE.RETURN_CHECK);
                                })
                                .setNegativeButton(R.string.cancel, (dialog, which) -> processReturnFiscalItemsOrFinish())
                                .setCancelable(false)
                                .show();
                    } else {
                        processReturnFiscalItemsOrFinish();
                    }
                    break;
                case PRRO_SEND_CHECK:
                    Exception prroSendException = (Exception) objects[0];
                    // If the head entry's register config has isCheckbox set, the button is
                    // labelled Retry and re-enters processReturnFiscalItemsOrFinish with the same
                    // head, so that entry is sent again. Otherwise the button is labelled Continue
                    // and records the check as not sent with the error text, or ends the flow when
                    // no entry is left.
                    if (prroSendException != null) {
                        mReturnFiscalErrorText = prroSendException.getMessage();
                        // The register index comes from the head entry's left value, or is -1 when
                        // the queue is empty.
                        int sendFailedPrroConfIndex = !(mReturnFiscalTotalsList == null || mReturnFiscalTotalsList.isEmpty())
                                ? mReturnFiscalTotalsList.get(0).getLeft()
                                : -1;
                        boolean sendFailedContinueAllowed = sendFailedPrroConfIndex >= 0
                                && mUser.prroConfList() != null
                                && sendFailedPrroConfIndex < mUser.prroConfList().size()
                                && mUser.prroConfList().get(sendFailedPrroConfIndex).isCheckbox();
                        new GreenRedDialog.Builder(ActivityPos.this)
                                .setTitle(R.string.fiscalization_error)
                                .setMessage(mReturnFiscalErrorText)
                                .setPositiveButton(getString(sendFailedContinueAllowed ? R.string.retry : R.string.continue_), (dialog, which) -> {
                                    if (sendFailedContinueAllowed) {
                                        processReturnFiscalItemsOrFinish();
                                    } else if (!(mReturnFiscalTotalsList == null || mReturnFiscalTotalsList.isEmpty())) {
                                        mAsyncPrro = new AsyncPrro(ActivityPos.this, AsyncAction.PRRO_NOT_SEND_CHECK);
                                        mAsyncPrro.execute(
                                                mUser,
                                                mReturnFiscalTotalsList.get(0).getLeft(),
                                                mBillHeader,
                                                mBillItemList,
                                                mReturnPayType,
                                                mReturnFiscalErrorText
                                        );
                                    } else {
                                        finishReturnFlow(false);
                                    }
                                })
                                .setCancelable(false)
                                .show();
                        break;
                    }

                    // objects[1] is the ticket, objects[3] optional preview text, and objects[4]
                    // an optional Bundle. Its cash_reg_num and tax_url override the config's
                    // register number and the link built from ticket number, register number,
                    // date, fiscal sum and time.
                    Ticket ticket = (Ticket) objects[1];
                    if (mReturnFiscalTotalsList != null && !mReturnFiscalTotalsList.isEmpty()) {
                        int prroConfIndex = mReturnFiscalTotalsList.get(0).getLeft();
                        double fisTotal = mReturnFiscalTotalsList.get(0).getRight();
                        Bundle deviceInfo = objects.length > 4 && objects[4] instanceof Bundle ? (Bundle) objects[4] : null;
                        String prroNum = deviceInfo != null
                                ? StringUtils.defaultIfBlank(deviceInfo.getString("cash_reg_num"), mUser.prroConfList().get(prroConfIndex).cashRegNum)
                                : mUser.prroConfList().get(prroConfIndex).cashRegNum;
                        String link = deviceInfo != null && StringUtils.isNotBlank(deviceInfo.getString("tax_url"))
                                ? deviceInfo.getString("tax_url")
                                : getString(R.string.fiscal_check_link_number_S_prro_num_S_date_S,
                                ticket.ORDERTAXNUM, prroNum, Util.dateItoa(ticket.ORDERDATE), Util.priceToString(fisTotal), ticket.ORDERTIME);
                        String messageFiscalCheck =
                                getString(R.string.check_number) + ": " + ticket.ORDERTAXNUM + "\n" +
                                        getString(R.string.prro_number) + ": " + prroNum + "\n" +
                                        link;
                        // Kept for the Print button, which prints again by this fiscal number on
                        // the head entry's register.
                        mReturnFfnumchek = ticket.ORDERTAXNUM;
                        String checkTitle = getString(R.string.check) + " " + ticket.ORDERTAXNUM;
                        CharSequence previewText = objects.length > 3 ? (CharSequence) objects[3] : null;

                        LayoutInflater fiscalLi = LayoutInflater.from(ActivityPos.this);
                        View dv = Util.createFiscalDialogView(fiscalLi, ticket.ORDERTAXNUM, prroNum, link, previewText);
                        AlertDialog fiscalDialog = new AlertDialog.Builder(ActivityPos.this).setView(dv).setCancelable(false).create();
                        // Continue drops the head entry and moves on to the next register's entry,
                        // or ends the flow.
                        dv.findViewById(R.id.btn_fiscal_continue).setOnClickListener(v -> {
                            fiscalDialog.dismiss();
                            mReturnFiscalTotalsList.remove(0);
                            processReturnFiscalItemsOrFinish();
                        });
                        dv.findViewById(R.id.btn_fiscal_print).setOnClickListener(v -> {
                            fiscalDialog.dismiss();
                            mAsyncPrro = new AsyncPrro(ActivityPos.this, AsyncAction.PRRO_PRINT_CHECK);
                            mAsyncPrro.execute(mUser, mReturnFfnumchek, prroConfIndex);
                        });
                        dv.findViewById(R.id.btn_fiscal_share).setOnClickListener(v -> {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            String shareSubject = StringUtils.defaultIfEmpty(checkTitle, getString(R.string.fiscal_check));
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, messageFiscalCheck);
                            startActivity(Intent.createChooser(sendIntent, getString(R.string.send)));
                        });
                        fiscalDialog.show();
                        Util.stylePreviewDialogWindow(fiscalDialog);
                    } else {
                        finishReturnFlow(false);
                    }

                    break;
                // Whether or not recording failed, the head entry is dropped once acknowledged and
                // the flow moves on.
                case PRRO_NOT_SEND_CHECK:
                    Exception ne = (Exception) objects[0];
                    if (ne != null) {
                        new GreenRedDialog.Builder(ActivityPos.this)
                                .setTitle(R.string.error)
                                .setMessage(ne.getMessage())
                                .setPositiveButton(getString(R.string.continue_), (dialog, which) -> {
                                    if (mReturnFiscalTotalsList != null && !mReturnFiscalTotalsList.isEmpty()) {
                                        mReturnFiscalTotalsList.remove(0);
                                    }
                                    processReturnFiscalItemsOrFinish();
                                })
                                .setCancelable(false)
                                .show();
                    } else {
                        if (mReturnFiscalTotalsList != null && !mReturnFiscalTotalsList.isEmpty()) {
                            mReturnFiscalTotalsList.remove(0);
                        }
                        processReturnFiscalItemsOrFinish();
                    }
                    break;
                case DAILY_REPORT_BUILD:
                    showDailyReportDialog((AsyncDailyReport.DayReportData) objects[0]);
                    break;
                case PRRO_PRINT_CHECK:
                    // PRRO_PRINT_CHECK serves both the copy flow and the return flow; a non-empty
                    // copy queue selects the copy branch.
                    if (isCopyReceiptFlowActive()) {
                        Exception copyPrintError = (Exception) objects[0];
                        // A failed copy print offers Retry on the same head receipt, or Cancel,
                        // which empties the queue. A successful print drops the head and previews
                        // the next receipt, and an empty queue ends the flow.
                        if (copyPrintError != null) {
                            new GreenRedDialog.Builder(ActivityPos.this)
                                    .setMessage(copyPrintError instanceof MyCustomException
                                            ? copyPrintError.getMessage()
                                            : getString(R.string.exception_happened_when_printing) + "\n"
                                            + getString(R.string.more_details_colon_) + " " + copyPrintError.getMessage())
                                    .setPositiveButton(getString(R.string.retry), (dialog, which) -> printCurrentCopyReceipt())
                                    .setNegativeButton(R.string.cancel, (dialog, which) -> clearCopyReceiptQueue())
                                    .setCancelable(false)
                                    .show();
                            break;
                        }

                        if (!mCopyReceiptQueue.isEmpty()) {
                            mCopyReceiptQueue.remove(0);
                        }
                        showCopyReceiptPreview();
                        break;
                    }

                    Exception de = (Exception) objects[0];
                    // Return flow: Cancel and a successful print drop the head entry and continue
                    // with the next register.
                    if (de != null) {
                        Object[] printCheckResult = objects;
                        new GreenRedDialog.Builder(ActivityPos.this)
                                .setMessage(getString(R.string.exception_happened_when_printing) + "\n"
                                        + getString(R.string.more_details_colon_) + " " + de.getMessage())
                                .setPositiveButton(R.string.retry, (dialog, which) -> {
                                    mAsyncPrro = new AsyncPrro(ActivityPos.this, AsyncAction.PRRO_PRINT_CHECK);
                                    // Retry reprints using the check number found in objects[1] of
                                    // the failed result, on the register of the entry still at
                                    // the head.
                                    mAsyncPrro.execute(mUser, (String) printCheckResult[1], mReturnFiscalTotalsList.get(0).getLeft());
                                })
                                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                                    if (mReturnFiscalTotalsList != null && !mReturnFiscalTotalsList.isEmpty()) {
                                        mReturnFiscalTotalsList.remove(0);
                                    }
                                    processReturnFiscalItemsOrFinish();
                                })
                                .setCancelable(false)
                                .show();
                    } else {
                        if (mReturnFiscalTotalsList != null && !mReturnFiscalTotalsList.isEmpty()) {
                            mReturnFiscalTotalsList.remove(0);
                        }
                        processReturnFiscalItemsOrFinish();
                    }

                    break;
                case PRRO_PREVIEW_CHECK:
                    // A preview that arrives after the queue has emptied is discarded.
                    if (!isCopyReceiptFlowActive()) {
                        clearCopyReceiptQueue();
                        break;
                    }

                    Exception previewError = (Exception) objects[0];
                    if (previewError != null) {
                        new GreenRedDialog.Builder(ActivityPos.this)
                                .setMessage(previewError instanceof MyCustomException
                                        ? previewError.getMessage()
                                        : getString(R.string.exception_happened_when_printing) + "\n"
                                        + getString(R.string.more_details_colon_) + " " + previewError.getMessage())
                                .setPositiveButton(getString(R.string.retry), (dialog, which) -> showCopyReceiptPreview())
                                .setNegativeButton(R.string.cancel, (dialog, which) -> clearCopyReceiptQueue())
                                .setCancelable(false)
                                .show();
                        break;
                    }

                    Bundle previewReceipt = mCopyReceiptQueue.get(0);
                    // objects[3] maps template tags to values. %cfisnum% falls back to the
                    // receipt's tax_num. %CASHREGISTERNUM% falls back to the cash register number
                    // of config prro_num when that index exists, and otherwise to prro_db_num (1
                    // when absent). %qrcode% falls back to an empty string.
                    HashMap<String, String> previewTags = objects[3] instanceof HashMap ? (HashMap<String, String>) objects[3] : new HashMap<>();
                    String previewCheckNum = StringUtils.defaultIfEmpty(previewTags.get("%cfisnum%"), previewReceipt.getString("tax_num"));
                    int previewPrroConfIndex = previewReceipt.getInt("prro_num", 0);
                    String previewPrroNum = StringUtils.defaultIfEmpty(previewTags.get("%CASHREGISTERNUM%"),
                            mUser.prroConfList() != null && mUser.prroConfList().size() > previewPrroConfIndex
                                    ? mUser.prroConfList().get(previewPrroConfIndex).cashRegNum
                                    : String.valueOf(previewReceipt.getInt("prro_db_num", 1)));
                    String previewQrCode = StringUtils.defaultString(previewTags.get("%qrcode%"));
                    CharSequence textFiscalCheck = (CharSequence) objects[2];
                    LayoutInflater prroLi = LayoutInflater.from(ActivityPos.this);
                    View dvPrroPrint = Util.createFiscalDialogView(prroLi, previewCheckNum, previewPrroNum, previewQrCode, textFiscalCheck);
                    AlertDialog dialog = new AlertDialog.Builder(ActivityPos.this).setView(dvPrroPrint).setCancelable(false).create();
                    // Continue drops the head receipt and previews the next one; Print prints the
                    // head; Share sends the number, register and QR text.
                    dvPrroPrint.findViewById(R.id.btn_fiscal_continue).setOnClickListener(v -> {
                        dialog.dismiss();
                        mCopyReceiptQueue.remove(0);
                        showCopyReceiptPreview();
                    });
                    dvPrroPrint.findViewById(R.id.btn_fiscal_print).setOnClickListener(v -> {
                        dialog.dismiss();
                        printCurrentCopyReceipt();
                    });
                    dvPrroPrint.findViewById(R.id.btn_fiscal_share).setOnClickListener(v -> {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.check) + " " + previewCheckNum);
                        sendIntent.putExtra(Intent.EXTRA_TEXT,
                                getString(R.string.check_number) + ": " + previewCheckNum + "\n"
                                        + getString(R.string.prro_number) + ": " + previewPrroNum + "\n"
                                        + previewQrCode);
                        startActivity(Intent.createChooser(sendIntent, getString(R.string.send)));
                    });
                    dialog.show();
                    Util.stylePreviewDialogWindow(dialog);

                    break;
                case PRRO_PREPARE_REPRINT:
                    clearRegularCopyReceipt();
                    // The returned list is copied into a list owned here; an empty or null one
                    // ends the flow in showCopyReceiptPreview.
                    mCopyReceiptQueue = objects[0] == null ? new ArrayList<>() : new ArrayList<>((ArrayList<Bundle>) objects[0]);
                    showCopyReceiptPreview();
                    break;

                // The configuration has arrived, so the first pre-checkout step can be chosen.
                case POS_GET_CONF_KAS:
                    mCheckoutConfKas = (ContentValues) objects[0];
                    startNextCheckoutFlowAction();
                    break;
                // The new header becomes the open bill and joins the pending list. The lines are
                // cleared, and the bill lines replace the header list on screen.
                case INSERT_BILL: {
                    mBillHeader = (BillHeader) objects[0];
                    mPendBillHeaderList.add(mBillHeader);
                    mAdapterPendBillHeader.notifyDataSetChanged();
                    mRvPendBillHeader.scrollToPosition(mPendBillHeaderList.size() - 1);
                    mBillItemList.clear();
                    mAdapterBillItem.notifyDataSetChanged();
                    mRvPendBillHeader.setVisibility(View.GONE);
                    mRvBillItem.setVisibility(View.VISIBLE);
                    updateSummaryTextViews();
                } break;
            }
        } else {
            // Failures of a daily report print and of a return payment get their own Retry
            // dialogs. Other failures show the message.
            if (action == AsyncAction.DAILY_REPORT_PRINT) {
                showDailyReportPrintError(result.getError());
                return;
            }

            if (action == AsyncAction.POS_RETURN_BILL_PAY) {
                String errorMessage = result.getError().getLocalizedMessage();
                new GreenRedDialog.Builder(ActivityPos.this)
                        .setTitle(R.string.error)
                        .setMessage(errorMessage)
                        .setPositiveButton(R.string.retry, (dialog, which) -> startReturnPayment())
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                return;
            }

            String errorMessage = result.getError().getLocalizedMessage();
            new AlertDialog.Builder(ActivityPos.this)
                    .setTitle(R.string.error)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.ok_, null)
                    .show();
            // After a failed deletion the list is redrawn, so a swiped-away row comes back.
            switch (action) {
                case DELETE_ITEM: mAdapterBillItem.notifyDataSetChanged(); break;
                case POS_DELETE_PENDING_BILL: mAdapterPendBillHeader.notifyDataSetChanged(); break;
                default: break;
            }
        }
    }

    /**
     * Resets the chain and asks for the kasa configuration with POS_GET_CONF_KAS; the chain
     * continues in startNextCheckoutFlowAction once it arrives.
     */
    private void beginCheckoutFlow() {
        if (mBillHeader == null) {
            return;
        }
        mCheckoutFlowActive = true;
        mCheckoutConfKas = null;
        mCheckoutAddActionNumber = 0;
        mCheckoutHandDiscountHandled = false;
        mCheckoutManualDiscountApplied = false;
        mAsyncPos = new AsyncPos(ActivityPos.this, AsyncAction.POS_GET_CONF_KAS);
        mAsyncPos.execute(mUser);
    }

    /**
     * Starts the next enabled step and returns; each started step's result calls this method
     * again. The hand-discount screen comes first when handdiscount is 1, then ActivityPosAction1
     * to 4 for each and_act_N equal to 1. With and_act_2 and and_act_4 set, successive calls
     * launch Action2, then Action4, then the payment screen.
     */
    private void startNextCheckoutFlowAction() {
        // Returns without action when no chain runs, the bill is gone or the configuration has not
        // arrived yet.
        if (!mCheckoutFlowActive || mBillHeader == null || mCheckoutConfKas == null) {
            return;
        }

        if (!mCheckoutHandDiscountHandled
                && NumberUtils.toInt(String.valueOf(mCheckoutConfKas.get("handdiscount")), 0) == 1) {
            mCheckoutHandDiscountHandled = true;
            startActivityForResult(
                    new Intent(ActivityPos.this, ActivityPosHandDiscount.class)
                            .putExtra("User", mUser)
                            .putExtra("BillHeader", mBillHeader),
                    REQUEST_POS_PRECHECKOUT_ACTIVITY);
            return;
        }

        // The counter moves before the test, so a returning step resumes at the next number and no
        // step runs twice in one chain.
        while (mCheckoutAddActionNumber < 4) {
            mCheckoutAddActionNumber++;
            if (NumberUtils.toInt(String.valueOf(mCheckoutConfKas.get(String.format(Locale.US, "and_act_%d", mCheckoutAddActionNumber))), 0) != 1) {
                continue;
            }

            Intent actionIntent = null;
            switch (mCheckoutAddActionNumber) {
                case 1:
                    actionIntent = new Intent(ActivityPos.this, ActivityPosAction1.class);
                    break;
                case 2:
                    actionIntent = new Intent(ActivityPos.this, ActivityPosAction2.class);
                    break;
                case 3:
                    actionIntent = new Intent(ActivityPos.this, ActivityPosAction3.class);
                    break;
                case 4:
                    actionIntent = new Intent(ActivityPos.this, ActivityPosAction4.class);
                    break;
                default:
                    break;
            }

            if (actionIntent != null) {
                actionIntent.putExtra("User", mUser);
                actionIntent.putExtra("BillHeader", mBillHeader);
                startActivityForResult(actionIntent, REQUEST_POS_PRECHECKOUT_ACTIVITY);
                return;
            }
        }

        launchCheckoutPaymentScreen();
    }

    /**
     * Passes the configuration and marks the action numbers and the hand-discount step as handled.
     * It then clears the chain state, since nothing more is launched from here.
     */
    private void launchCheckoutPaymentScreen() {
        if (mBillHeader == null) {
            clearCheckoutFlowState();
            return;
        }

        Intent payIntent = new Intent(ActivityPos.this, ActivityPosPay.class);
        payIntent.putExtra("User", mUser);
        payIntent.putExtra("BillHeader", mBillHeader);
        payIntent.putExtra("BillItemList", mBillItemList);
        payIntent.putExtra("LayoutWidths", mLayoutWidths);
        payIntent.putExtra("ConfKas", mCheckoutConfKas);
        payIntent.putExtra("CurrAddActionNumber", 4);
        payIntent.putExtra("HandDiscountHandled", true);
        payIntent.putExtra("ManualDiscountApplied", mCheckoutManualDiscountApplied);
        startActivityForResult(payIntent, REQUEST_POS_PAY_ACTIVITY);
        clearCheckoutFlowState();
    }

    private void clearCheckoutFlowState() {
        mCheckoutFlowActive = false;
        mCheckoutConfKas = null;
        mCheckoutAddActionNumber = 0;
        mCheckoutHandDiscountHandled = false;
        mCheckoutManualDiscountApplied = false;
    }

    /**
     * Needs the header, the lines and the pay type; also the Retry target when the return payment
     * fails.
     */
    private void startReturnPayment() {
        if (mBillHeader == null || mBillItemList == null || mReturnPayType == null) {
            return;
        }

        mAsyncPosPay = new AsyncPosPay(ActivityPos.this, AsyncAction.POS_RETURN_BILL_PAY);
        mAsyncPosPay.execute(mUser, mBillHeader, mBillItemList, mReturnPayType);
    }

    private boolean isCopyReceiptFlowActive() {
        return mCopyReceiptQueue != null && !mCopyReceiptQueue.isEmpty();
    }

    private boolean isRegularCopyReceiptFlowActive() {
        return StringUtils.isNotBlank(mCopyRegularFormattedText);
    }

    /**
     * Previews the head receipt, looked up by its trimmed tax_num or, when that is empty, by
     * check_id. An empty queue ends the copy flow instead.
     */
    private void showCopyReceiptPreview() {
        if (!isCopyReceiptFlowActive()) {
            clearCopyReceiptQueue();
            return;
        }

        Bundle copyReceipt = mCopyReceiptQueue.get(0);
        String taxNum = StringUtils.trimToEmpty(copyReceipt.getString("tax_num"));
        long checkId = copyReceipt.getLong("check_id");
        int prroNum = copyReceipt.getInt("prro_num", 0);
        String findKey = StringUtils.isNotEmpty(taxNum) ? taxNum : String.valueOf(checkId);
        mAsyncPrro = new AsyncPrro(ActivityPos.this, AsyncAction.PRRO_PREVIEW_CHECK);
        mAsyncPrro.execute(mUser, findKey, prroNum);
    }

    /**
     * Prints the head receipt with the same lookup key as its preview.
     */
    private void printCurrentCopyReceipt() {
        if (!isCopyReceiptFlowActive()) {
            clearCopyReceiptQueue();
            return;
        }

        Bundle copyReceipt = mCopyReceiptQueue.get(0);
        String taxNum = StringUtils.trimToEmpty(copyReceipt.getString("tax_num"));
        long checkId = copyReceipt.getLong("check_id");
        int prroNum = copyReceipt.getInt("prro_num", 0);
        String findKey = StringUtils.isNotEmpty(taxNum) ? taxNum : String.valueOf(checkId);
        mAsyncPrro = new AsyncPrro(ActivityPos.this, AsyncAction.PRRO_PRINT_CHECK);
        mAsyncPrro.execute(mUser, findKey, prroNum);
    }

    /**
     * The header shows the check number, then three spaces and the printed-at text when present.
     * Continue ends the flow, Print prints the copy, and Share sends the preview text or, when
     * that is null, the print text.
     */
    private void showRegularCopyReceiptPreview() {
        if (!isRegularCopyReceiptFlowActive()) {
            clearRegularCopyReceipt();
            return;
        }

        String headerMeta = getString(R.string.check_number) + ": " + mCopyRegularCheckNumber;
        if (StringUtils.isNotBlank(mCopyRegularPrintedAtText)) {
            headerMeta = headerMeta + "   " + mCopyRegularPrintedAtText;
        }

        LayoutInflater inflater = LayoutInflater.from(ActivityPos.this);
        View shell = Util.createPreviewDialogView(
                inflater,
                getString(R.string.print_check),
                headerMeta,
                null,
                getString(R.string.fiscal_dialog_preview_title),
                mCopyRegularPreviewText,
                null
        );
        AlertDialog dialog = new AlertDialog.Builder(ActivityPos.this).setView(shell).setCancelable(false).create();
        shell.findViewById(R.id.btn_fiscal_continue).setOnClickListener(v -> {
            dialog.dismiss();
            clearRegularCopyReceipt();
        });
        shell.findViewById(R.id.btn_fiscal_print).setOnClickListener(v -> {
            dialog.dismiss();
            printRegularCopyReceipt();
        });
        shell.findViewById(R.id.btn_fiscal_share).setOnClickListener(v -> {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.check) + " " + mCopyRegularCheckNumber);
            sendIntent.putExtra(Intent.EXTRA_TEXT, StringUtils.defaultString(mCopyRegularPreviewText, mCopyRegularFormattedText));
            startActivity(Intent.createChooser(sendIntent, getString(R.string.send)));
        });
        dialog.show();
        Util.stylePreviewDialogWindow(dialog);
    }

    /**
     * POS_PRINT_COPY_BILL prints the saved text; its result either offers Retry or ends the flow.
     */
    private void printRegularCopyReceipt() {
        if (!isRegularCopyReceiptFlowActive()) {
            clearRegularCopyReceipt();
            return;
        }

        mAsyncPos = new AsyncPos(ActivityPos.this, AsyncAction.POS_PRINT_COPY_BILL);
        mAsyncPos.execute(mUser, mCopyRegularFormattedText);
    }

    /**
     * Keeps the field non-null, so later checks need no null test.
     */
    private void clearCopyReceiptQueue() {
        if (mCopyReceiptQueue == null) {
            mCopyReceiptQueue = new ArrayList<>();
        } else {
            mCopyReceiptQueue.clear();
        }
    }

    private void clearRegularCopyReceipt() {
        mCopyRegularFormattedText = null;
        mCopyRegularPreviewText = null;
        mCopyRegularPrintedAtText = null;
        mCopyRegularCheckNumber = 0L;
    }

    /**
     * Uses Character.isDigit, so "0042" gives true while "12a" and a blank string give false;
     * digits of other scripts also count.
     */
    private boolean isDigitsOnly(String text) {
        if (StringUtils.isBlank(text)) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows the first PRRO configuration problem instead of opening the PRRO screen.
     */
    private void openPrroActivity() {
        String prroError = PrroHelper.getFirstPrroProblem(this, mUser, true);
        if (prroError != null) {
            new AlertDialog.Builder(ActivityPos.this)
                    .setTitle(R.string.error)
                    .setMessage(prroError)
                    .setPositiveButton(R.string.ok_, null)
                    .show();
            return;
        }
        startActivityForResult(new Intent(this, ActivityPrro.class).putExtra("User", mUser), REQUEST_PRRO_ACTIVITY);
    }

    /**
     * The only choice is Continue, which records the check as not sent with the configuration
     * error text; the PRRO_NOT_SEND_CHECK result then drops the head entry.
     */
    private void handleReturnFiscalConfigProblem(int prroConfIndex, String errorMessage) {
        new GreenRedDialog.Builder(ActivityPos.this)
                .setTitle(R.string.fiscalization_error)
                .setMessage(errorMessage)
                .setPositiveButton(getString(R.string.continue_), (dialog, which) -> {
                    mAsyncPrro = new AsyncPrro(ActivityPos.this, AsyncAction.PRRO_NOT_SEND_CHECK);
                    mAsyncPrro.execute(
                            mUser,
                            prroConfIndex,
                            mBillHeader,
                            mBillItemList,
                            mReturnPayType,
                            errorMessage
                    );
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Handles the fiscal part of a return one register entry per call. Each path ends in a result
     * that removes the head and calls this method again. An empty queue finishes the flow, with
     * the success dialog only for a return that had no fiscal entries.
     */
    private void processReturnFiscalItemsOrFinish() {
        if (mReturnFiscalTotalsList == null || mReturnFiscalTotalsList.isEmpty()) {
            finishReturnFlow(!mReturnHasFiscalItems);
            return;
        }

        Triple<Integer, Integer, Double> fiscalReturnItem = mReturnFiscalTotalsList.get(0);
        int prroConfIndex = fiscalReturnItem.getLeft();
        String prroConfigError = PrroHelper.getPrroConfigError(this, mUser, prroConfIndex, true);
        if (prroConfigError != null) {
            handleReturnFiscalConfigProblem(prroConfIndex, prroConfigError);
            return;
        }

        // A register config with isFiscalQuest set asks first: Yes sends the check, and No records
        // it as not sent with a fixed cancellation text. Other configs send directly.
        if (mUser.prroConfList().get(prroConfIndex).isFiscalQuest) {
            new GreenRedDialog.Builder(ActivityPos.this)
                    .setMessage(getString(
                            R.string.check_has_D_fiscal_items_F_sum_to_fiscalize_on_prro_D,
                            fiscalReturnItem.getMiddle(),
                            fiscalReturnItem.getRight(),
                            prroConfIndex + 1
                    ))
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        mAsyncPrro = new AsyncPrro(ActivityPos.this, AsyncAction.PRRO_SEND_CHECK);
                        mAsyncPrro.execute(
                                mUser,
                                prroConfIndex,
                                mBillHeader,
                                mBillItemList,
                                mReturnPayType,
                                Boolean.TRUE
                        );
                    })
                    .setNegativeButton(R.string.no, (dialog, which) -> {
                        String message = "Отменено пользователем";
                        mAsyncPrro = new AsyncPrro(ActivityPos.this, AsyncAction.PRRO_NOT_SEND_CHECK);
                        mAsyncPrro.execute(mUser, prroConfIndex, mBillHeader, mBillItemList, mReturnPayType, message);
                    })
                    .setCancelable(false)
                    .show();
        } else {
            mAsyncPrro = new AsyncPrro(ActivityPos.this, AsyncAction.PRRO_SEND_CHECK);
            mAsyncPrro.execute(
                    mUser,
                    prroConfIndex,
                    mBillHeader,
                    mBillItemList,
                    mReturnPayType,
                    Boolean.TRUE
            );
        }
    }

    /**
     * Clears all return state and the open bill; an existing totals list is cleared in place.
     */
    private void finishReturnFlow(boolean showSuccessMessage) {
        mReturnPayType = null;
        mReturnFfnumchek = null;
        mReturnFiscalErrorText = null;
        mReturnHasFiscalItems = false;
        if (mReturnFiscalTotalsList == null) {
            mReturnFiscalTotalsList = new ArrayList<>();
        } else {
            mReturnFiscalTotalsList.clear();
        }
        resetCurrentBill();
        if (showSuccessMessage) {
            new AlertDialog.Builder(ActivityPos.this)
                    .setTitle(R.string.success)
                    .setMessage(R.string.return_completed_successfully)
                    .setPositiveButton(R.string.ok_, null)
                    .show();
        }
    }

    private void resetCurrentBill() {
        mBillHeader = null;
        mBillItemList.clear();
        mAdapterBillItem.notifyDataSetChanged();
        updateSummaryTextViews();
    }

    /**
     * Adds one product to the open bill. Nothing happens while the edit dialog is open, so a scan
     * cannot stack a second dialog.
     */
    private void processItem(Item item) {
        if (isEditQtyDialogShowing()) {
            return;
        }

        BillItem billItemExist = null;
        int billItemExistPosition = -1;
        // Merges only into the first line with the same code that has not been printed; a product
        // whose only line is printed gets a new line.
        for (int i = 0; i < mBillItemList.size(); i++) {
            if (item.code().equals(mBillItemList.get(i).code()) && mBillItemList.get(i).printed() == 0) {
                billItemExistPosition = i;
                billItemExist = mBillItemList.get(i);
                break;
            }
        }

        double qty;
        // Weighed items that are not etax (measureUnit 1) take a quantity carried by the scan,
        // else the scale reading when auto-weight is on, else 0. Every other item counts 1.
        if (item.scannedQtyOverride() != null && item.measureUnit() == 1 && !item.isEtax()) {
            qty = item.scannedQtyOverride();
        } else if (item.measureUnit() == 1 && !item.isEtax()) {
            if (mCheckAutoWeight.isChecked()) {
                qty = getWeightFromScales(item);
            } else {
                qty = 0d;
            }
        } else {
            qty = 1d;
        }

        // Etax items get a line each; others add to the matching line, so a line of 2 becomes 3.
        if (billItemExist != null && !item.isEtax()) {
            billItemExist = BillItem.create(billItemExist, billItemExist.price(), billItemExist.qty() + qty);
            mBillItemList.set(billItemExistPosition, billItemExist);
            mAdapterBillItem.notifyItemChanged(billItemExistPosition + HEAD_OFFSET);
        } else {
            billItemExist = BillItem.create(0L, item.code(), item.name(), item.measureUnit(),
                    item.isFreePrice(), item.printCategory(),
                    item.isDiscountCard(), item.imagePath(),
                    item.price(), qty, 0L, 0, 0,
                    item.printer(), item.isEtax());
            mBillItemList.add(billItemExist);
            mAdapterBillItem.notifyDataSetChanged();

            billItemExistPosition = mBillItemList.size() - 1;
        }

        // Scrolls to the adapter position of the line just touched.
        mRvBillItem.scrollToPosition(billItemExistPosition + HEAD_OFFSET);

        updateSummaryTextViews();
        // A weighed item still at 0, or an etax item, opens its editor for typing a weight or
        // entering the tag.
        if ((item.measureUnit() == 1 && qty == 0d) || item.isEtax()) {
            onBillItemClick(billItemExistPosition + HEAD_OFFSET);
        }
    }

    /**
     * Runs on the calling thread and waits on the port. If every write and read uses its full
     * timeout, the price, the pause and four request rounds take roughly 2.6 s. Returns 0 when
     * there is no device, no permission, no connection, no valid reply, or an error.
     */
    private double getWeightFromScales(Item item) {
        long start = new Date().getTime();

        double qty = 0;

        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);

        if(availableDrivers.isEmpty()){
            Toast.makeText(this, "Usb devices not found.", Toast.LENGTH_SHORT).show();
            return qty;
        }

        UsbSerialDriver scalesDriver = null;
        // Picks the first driver whose device has the fixed vendor id and one of the two product
        // ids tested below.
        for ( UsbSerialDriver driver : availableDrivers ) {
            UsbDevice device = driver.getDevice();
            if (device.getVendorId() == 6790
                    && (device.getProductId() == 29987
                        || device.getProductId() == 21795)) {
                scalesDriver = driver;
                break;
            }
        }

        if(scalesDriver == null){
            Toast.makeText(this, "Usb CH34X devices not found.", Toast.LENGTH_SHORT).show();
            return qty;
        }

        // Without permission it registers the receiver, asks the user and returns 0, so this item
        // is added at 0 and its editor opens.
        if(!manager.hasPermission(scalesDriver.getDevice())) {
            // Android 13 and later take an export flag; the receiver is not exported, since only
            // this app's own PendingIntent targets it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(broadcastReceiver, new IntentFilter(INTENT_ACTION_GRANT_USB), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(broadcastReceiver, new IntentFilter(INTENT_ACTION_GRANT_USB));
            }
            // The PendingIntent is mutable because the system adds the grant extra to it; the
            // explicit package limits the broadcast to this app.
            PendingIntent in = PendingIntent.getBroadcast(this, 0, new Intent(INTENT_ACTION_GRANT_USB).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            manager.requestPermission(scalesDriver.getDevice(), in);
            return qty;
        }

        UsbDeviceConnection connection = manager.openDevice(scalesDriver.getDevice());
        if(connection == null) {
            return qty;
        }

        // Uses the first port, with line settings from the user's scale config.
        UsbSerialPort scalesPort = scalesDriver.getPorts().get(0);
        try {
            scalesPort.open(connection);
            scalesPort.setParameters(mUser.scalesConf().speed(), mUser.scalesConf().dataBits(),
                    mUser.scalesConf().stopBits(), mUser.scalesConf().parity());

            long initDone = new Date().getTime();
            Log.d(TAG, "Init scales millis: " + (initDone - start));

            byte buf[] = new byte[32];
            Log.d(TAG, "Send price: " + item.price());
            // Sends the item price in the model's byte format, then pauses before asking for the
            // weight.
            scalesPort.write(Util.getPriceBytesForScales(mUser.scalesConf().model(), item.price()), WRITE_WAIT_MILLIS);


            Sleeper.sleep(DELAY_AFTER_PRICE_SENT_MILLIS);

            int responseLen = 0;
            // Sends a fixed three-byte request and reads the reply. A reply of exactly the
            // configured packet length ends the loop and is parsed; any other length leaves the
            // weight at 0.
            for (int i = 0; i < TRIES_TO_REQUEST_WEIGHT; i++) {
                Log.d(TAG, "Request weight..");
                scalesPort.write(new byte[] {(byte)0x00, (byte)0x00, (byte)0x03}, WRITE_WAIT_MILLIS);
                responseLen = scalesPort.read(buf, READ_WAIT_MILLIS);
                Log.d(TAG, "Response responseLen: " + responseLen);

                if (responseLen == mUser.scalesConf().dataPacketLength()) break;
            }

            if (responseLen == mUser.scalesConf().dataPacketLength()) {
                qty = Util.parseWeightFromScales(mUser.scalesConf().model(), responseLen, buf);
            }

            Log.d(TAG, "Response Weight: " + qty);
            scalesPort.close();
        } catch (Exception e) {
            Log.d(TAG, "Scales exception: " + e.getMessage());
            Toast.makeText(this, R.string.failed_to_get_weight, Toast.LENGTH_SHORT).show();
            return 0d;
        }

        return qty;
    }

    /**
     * Same device lookup as getWeightFromScales, but it only asks for permission and does no I/O.
     */
    private void checkScalesConnection() {
        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);

        if(availableDrivers.isEmpty()){
            Toast.makeText(this, "Usb devices not found.", Toast.LENGTH_SHORT).show();
            return;
        }

        UsbSerialDriver scalesDriver = null;
        for ( UsbSerialDriver driver : availableDrivers ) {
            UsbDevice device = driver.getDevice();
            if (device.getVendorId() == 6790
                    && (device.getProductId() == 29987
                    || device.getProductId() == 21795)) {
                scalesDriver = driver;
                break;
            }
        }

        if(scalesDriver == null){
            Toast.makeText(this, "Usb CH34X devices not found.", Toast.LENGTH_SHORT).show();
            return;
        }

        if(!manager.hasPermission(scalesDriver.getDevice())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(broadcastReceiver, new IntentFilter(INTENT_ACTION_GRANT_USB), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(broadcastReceiver, new IntentFilter(INTENT_ACTION_GRANT_USB));
            }
            PendingIntent in = PendingIntent.getBroadcast(this, 0, new Intent(INTENT_ACTION_GRANT_USB).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            manager.requestPermission(scalesDriver.getDevice(), in);
            return;
        }
    }

    private void buttonSettings() {
        if (mBillHeader != null) {
            mBtnYellow.setEnabled(true);
            mBtnNewBill.setEnabled(false);
            mBtnOrdReset.setEnabled(false);
            for (int i = 0; i < mBillItemList.size(); i++) {
                if (mBillItemList.get(i).printed() == 0) {
                    mBtnOrdReset.setEnabled(true);
                    mBtnBillOrder.setEnabled(true);
                    mBtnBillOrder.setVisibility(View.VISIBLE);
                } else {
                    mBtnBillOrder.setEnabled(false);
                    mBtnBillOrder.setVisibility(View.GONE);
                }
            }
        } else {
            mBtnYellow.setEnabled(false);
            mBtnNewBill.setEnabled(true);
            mBtnOrdReset.setEnabled(false);
            mBtnBillOrder.setEnabled(false);
            mBtnBillOrder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the bill total of all lines at two decimals with Locale.US, so 3 × 12.5 reads "37.50".
     */
    private void updateSummaryTextViews() {
        mTvItemSum.setVisibility(View.VISIBLE);
        mTvItemSum.setText(String.format(Locale.US, "%.2f", mAdapterBillItem.getItemSum()));
    }

    /**
     * position is an adapter position, so the line is mBillItemList.get(position - HEAD_OFFSET).
     * Etax lines open a tag dialog; all others open the quantity editor.
     */
    public void onBillItemClick(int position) {
        if (isEditQtyDialogShowing()) {
            return;
        }

        BillItem billItem = mBillItemList.get(position - HEAD_OFFSET);

        if (billItem.isEtax()) {
            // A one-element array lets the save callback, which is built before etaxDialog is
            // assigned, reach the dialog.
            final GreenRedDialog[] greenRedDialogs = new GreenRedDialog[1];
            GreenRedDialog etaxDialog = new GreenRedDialog(
                    ActivityPos.this,
                    getString(R.string.tax_tag),
                    getString(R.string.cancel), null,
                    getString(R.string.save),
                    (v, text) -> {
                        GreenRedDialog dialog = greenRedDialogs[0];
                        // An empty tag after normalizing keeps the dialog open with an error,
                        // because automatic dismissal of the save button is turned off below.
                        String normalizedTag = EtaxDuplicateCheckHelper.normalizeTag(text);
                        if (StringUtils.isEmpty(normalizedTag)) {
                            Util.getSnackBarError(mViewRoot, getString(R.string.etax_tag_not_input)).show();
                            return;
                        }

                        // Buttons stay disabled while the duplicate check runs. A callback that
                        // arrives after the activity or the dialog is gone is ignored.
                        dialog.setActionButtonsEnabled(false);
                        // The current bill number and the operator number are passed to the check
                        // along with the bill's lines and the edited line.
                        Long excludeBillNumber = mBillHeader != null ? mBillHeader.number() : null;
                        Integer excludeOperatorKasm = mUser != null ? mUser.kasm() : null;
                        EtaxDuplicateCheckHelper.checkTag(
                                excludeBillNumber,
                                excludeOperatorKasm,
                                mBillItemList,
                                billItem,
                                normalizedTag,
                                result -> {
                                    if (isFinishing() || isDestroyed() || dialog == null || !dialog.isShowing()) {
                                        return;
                                    }
                                    dialog.setActionButtonsEnabled(true);
                                    // An error is reported only when no duplicates were found; if
                                    // duplicates were found, the user must confirm before the tag
                                    // is stored.
                                    if (result.getError() != null && !result.hasDuplicates()) {
                                        Util.getSnackBarError(mViewRoot, StringUtils.defaultIfEmpty(
                                                result.getError().getLocalizedMessage(),
                                                getString(R.string.failed_to_load_data))).show();
                                        return;
                                    }

                                    // Stores the tag as the line's first tag, replacing any
                                    // existing one, then closes the dialog.
                                    Runnable applyAndInsertEtaxTag = () -> {
                                        if (billItem.tags().size() > 0) {
                                            billItem.tags().set(0, result.getTag());
                                        } else {
                                            billItem.tags().add(result.getTag());
                                        }
                                        dialog.dismiss();
                                    };

                                    if (result.hasDuplicates()) {
                                        new GreenRedDialog.Builder(ActivityPos.this)
                                                .setMessage(EtaxDuplicateCheckHelper.buildWarningMessage(ActivityPos.this, result))
                                                .setPositiveButton(R.string.continue_, (confirmDialog, which) -> applyAndInsertEtaxTag.run())
                                                .setNegativeButton(R.string.return_to_edit, null)
                                                .setCancelable(false)
                                                .show();
                                    } else {
                                        applyAndInsertEtaxTag.run();
                                    }
                                });
                    });
            greenRedDialogs[0] = etaxDialog;
            etaxDialog.getEditText().setVisibility(View.VISIBLE);
            // Prefills the line's current first tag so it can be edited.
            etaxDialog.getEditText().append(billItem.tags().size() > 0 ? billItem.tags().get(0) : "");
            etaxDialog.setAutoDismissRightButton(false);
            etaxDialog.show();
            return;
        }

        EditItemDialog editQtyDialog = new EditItemDialog(getContext(), billItem)
                .isShowPriceDetails(false)
                .setOnInputValueListener((dialog, qty, price, inputType) -> {
                    try {
                        // A positive quantity replaces the line at the same price; zero or less
                        // asks whether to delete the line instead.
                        if (qty > 0d) {

                            mBillItemList.set(position - HEAD_OFFSET, BillItem.create(billItem, billItem.price(), qty));
                            mAdapterBillItem.notifyItemChanged(position);

                            updateSummaryTextViews();
                            mDialogEditQty.dismiss();
                        } else {
                            new GreenRedDialog.Builder(ActivityPos.this)
                                    .setTitle("")
                                    .setMessage(getString(R.string.are_you_sure_you_want_to_delete))
                                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mBillItemList.remove(position - HEAD_OFFSET);
                                            mAdapterBillItem.notifyItemRemoved(position);
                                            mDialogEditQty.dismiss();
                                            updateSummaryTextViews();
                                        }
                                    })
                                    .setNegativeButton(R.string.keep, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mAdapterBillItem.notifyItemChanged(position);
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        }
                    } catch (Exception e) {
                        Util.getSnackBarError(mViewRoot, e.getLocalizedMessage()).show();
                    }
                })
                .setOnDeleteButtonListener(v -> {

                    // The delete button asks for confirmation; Keep only redraws the row.
                    new GreenRedDialog.Builder(ActivityPos.this)
                            .setTitle("")
                            .setMessage(getString(R.string.are_you_sure_you_want_to_delete))
                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mBillItemList.remove(position - HEAD_OFFSET);
                                    mAdapterBillItem.notifyItemRemoved(position);
                                    mDialogEditQty.dismiss();
                                    updateSummaryTextViews();
                                }
                            })
                            .setNegativeButton(R.string.keep, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mAdapterBillItem.notifyItemChanged(position);
                                }
                            })
                            .setCancelable(false)
                            .show();

                });

        showEditQtyDialog(editQtyDialog);
    }

    private boolean isEditQtyDialogShowing() {
        return mDialogEditQty != null && mDialogEditQty.isShowing();
    }

    /**
     * Allows one edit dialog at a time. The identity check in the dismiss listener stops an older
     * dialog's dismissal from clearing a newer reference. The window exists only after show, so
     * soft input is set afterwards.
     */
    private void showEditQtyDialog(AlertDialog dialog) {
        if (isEditQtyDialogShowing()) {
            return;
        }

        mDialogEditQty = dialog;
        mDialogEditQty.show();
        mDialogEditQty.setOnDismissListener(d -> {
            if (mDialogEditQty == dialog) {
                mDialogEditQty = null;
            }
        });
        if (mDialogEditQty.getWindow() != null) {
            mDialogEditQty.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * A missing, null or negative width leaves the view alone, 0 hides it, and a positive value
     * sets that width in pixels, so "Code" = 120 gives a 120-pixel column. Values must be stored
     * as Integer because of the cast.
     */
    private void setLayoutWidth(String name, View v, ContentValues layoutWidths) {
        if (layoutWidths == null || layoutWidths.get(name) == null) return;
        int w = (Integer) layoutWidths.get(name);
        if (w < 0) return;
        if (w == 0) {
            v.setVisibility(View.GONE);
            return;
        }
        v.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.width = w;
        v.setLayoutParams(lp);
    }

    /**
     * For BOUTIQUE users and weighed items only, "2001" becomes "# 2001", tinted fin_info with the
     * "#" in bold. Anything else comes back plain, and a null code comes back as "".
     */
    private CharSequence formatBoutiqueWeightCode(String code, int measureUnit) {
        String safeCode = StringUtils.defaultString(code);
        if (!"BOUTIQUE".equalsIgnoreCase(mUser != null ? mUser.typex() : null)
                || measureUnit != 1
                || StringUtils.isBlank(safeCode)) {
            return safeCode;
        }

        SpannableString result = new SpannableString("# " + safeCode);
        result.setSpan(
                new ForegroundColorSpan(ContextCompat.getColor(this, R.color.fin_info)),
                0,
                result.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        result.setSpan(
                new StyleSpan(Typeface.BOLD),
                0,
                1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        return result;
    }

    /**
     * The search field is disabled while an overlay covers the bill and re-enabled with focus when
     * it closes; hiding also drops the overlay's list.
     */
    private void showFoundListDialog() {
        mEditSearchItem.setEnabled(false);
        mFoundListDialog.setVisibility(View.VISIBLE);
    }

    private void hideFoundListDialog() {
        mFoundListDialog.setVisibility(View.GONE);
        mEditSearchItem.setEnabled(true);
        mEditSearchItem.requestFocus();
        mFoundItemList = null;
        mAdapterFoundItem.notifyDataSetChanged();
    }

    private void showBillHeaderListDialog() {
        mEditSearchItem.setEnabled(false);
        mBillHeaderListDialog.setVisibility(View.VISIBLE);
    }

    private void hideBillHeaderListDialog() {
        mBillHeaderListDialog.setVisibility(View.GONE);
        mEditSearchItem.setEnabled(true);
        mEditSearchItem.requestFocus();
        mPendBillHeaderList = null;
        mAdapterPendBillHeader.notifyDataSetChanged();
    }

    private void updateItemHeader() {
        mTvCategoryPath.setText(getCategoryPath(mCategoryCurrent));
    }

    /**
     * Works only for BOUTIQUE users and opens one dialog at a time. The sliders step through
     * levels 0 to 3 and apply each change to the grids at once. Closing without Save restores the
     * levels from when the dialog opened; Save stores them in the background.
     */
    private void showBoutiqueViewSettingsDialog() {
        if (!"BOUTIQUE".equalsIgnoreCase(mUser != null ? mUser.typex() : null)) {
            return;
        }
        if (mBoutiqueViewSettingsDialog != null && mBoutiqueViewSettingsDialog.isShowing()) {
            return;
        }

        final int initialCategoryScaleLevel = mBoutiqueCategoryScaleLevel;
        final int initialItemScaleLevel = mBoutiqueItemScaleLevel;
        // A one-element array lets the dismiss listener see whether Save was pressed.
        final boolean[] savedHolder = new boolean[] {false};

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_boutique_view_settings, null, false);
        TextView tvCategoryScaleValue = dialogView.findViewById(R.id.tv_boutique_category_scale_value);
        TextView tvItemScaleValue = dialogView.findViewById(R.id.tv_boutique_item_scale_value);
        Slider sliderCategoryScale = dialogView.findViewById(R.id.slider_boutique_category_scale);
        Slider sliderItemScale = dialogView.findViewById(R.id.slider_boutique_item_scale);
        MaterialButton btnClose = dialogView.findViewById(R.id.btn_boutique_view_close);
        MaterialButton btnSave = dialogView.findViewById(R.id.btn_boutique_view_save);

        sliderCategoryScale.setValueFrom(0f);
        sliderCategoryScale.setValueTo(BOUTIQUE_SPAN_OPTIONS.length - 1);
        sliderCategoryScale.setStepSize(1f);
        sliderItemScale.setValueFrom(0f);
        sliderItemScale.setValueTo(BOUTIQUE_SPAN_OPTIONS.length - 1);
        sliderItemScale.setStepSize(1f);
        sliderCategoryScale.setValue(mBoutiqueCategoryScaleLevel);
        sliderItemScale.setValue(mBoutiqueItemScaleLevel);
        tvCategoryScaleValue.setText(getBoutiqueScaleSummary(mBoutiqueCategoryScaleLevel));
        tvItemScaleValue.setText(getBoutiqueScaleSummary(mBoutiqueItemScaleLevel));

        // Each slider move stores the clamped level and redraws the grid immediately, so the
        // change shows as a live preview.
        sliderCategoryScale.addOnChangeListener((slider, value, fromUser) -> {
            mBoutiqueCategoryScaleLevel = normalizeBoutiqueScaleLevel(Math.round(value));
            tvCategoryScaleValue.setText(getBoutiqueScaleSummary(mBoutiqueCategoryScaleLevel));
            applyBoutiqueGridScale();
        });
        sliderItemScale.addOnChangeListener((slider, value, fromUser) -> {
            mBoutiqueItemScaleLevel = normalizeBoutiqueScaleLevel(Math.round(value));
            tvItemScaleValue.setText(getBoutiqueScaleSummary(mBoutiqueItemScaleLevel));
            applyBoutiqueGridScale();
        });

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();
        // Runs for Close, Save, taps outside and onDestroy; without Save it restores the opening
        // levels.
        dialog.setOnDismissListener(d -> {
            if (!savedHolder[0]) {
                mBoutiqueCategoryScaleLevel = initialCategoryScaleLevel;
                mBoutiqueItemScaleLevel = initialItemScaleLevel;
                applyBoutiqueGridScale();
            }
            mBoutiqueViewSettingsDialog = null;
        });
        btnClose.setOnClickListener(v -> dialog.dismiss());
        btnSave.setOnClickListener(v -> {
            savedHolder[0] = true;
            saveBoutiqueViewSettingsAsync(mBoutiqueCategoryScaleLevel, mBoutiqueItemScaleLevel);
            dialog.dismiss();
        });

        mBoutiqueViewSettingsDialog = dialog;
        mBoutiqueViewSettingsDialog.show();
        Util.styleCardDialogWindow(mBoutiqueViewSettingsDialog);
    }

    /**
     * Sets both grids' column counts from the current levels and lays them out again; either grid
     * may be absent.
     */
    private void applyBoutiqueGridScale() {
        if (mCategoryGridLayoutManager != null) {
            mCategoryGridLayoutManager.setSpanCount(resolveBoutiqueSpanCount(mBoutiqueCategoryScaleLevel));
        }
        if (mItemGridLayoutManager != null) {
            mItemGridLayoutManager.setSpanCount(resolveBoutiqueSpanCount(mBoutiqueItemScaleLevel));
        }
        if (mRvCategory != null) {
            mRvCategory.requestLayout();
        }
        if (mRvItem != null) {
            mRvItem.requestLayout();
        }
    }

    /**
     * Level 0 gives 2 columns, 1 gives 3, 2 gives 4 and 3 gives 5; level 7 clamps to 3, so it
     * gives 5 columns.
     */
    private int resolveBoutiqueSpanCount(int scaleLevel) {
        return BOUTIQUE_SPAN_OPTIONS[normalizeBoutiqueScaleLevel(scaleLevel)];
    }

    /**
     * Clamps to a valid index of BOUTIQUE_SPAN_OPTIONS, so -2 becomes 0 and 9 becomes 3.
     */
    private int normalizeBoutiqueScaleLevel(int scaleLevel) {
        return Math.max(0, Math.min(scaleLevel, BOUTIQUE_SPAN_OPTIONS.length - 1));
    }

    private String getBoutiqueScaleSummary(int scaleLevel) {
        int normalizedLevel = normalizeBoutiqueScaleLevel(scaleLevel);
        return getString(
                R.string.boutique_view_scale_summary,
                getBoutiqueScaleLabel(normalizedLevel),
                resolveBoutiqueSpanCount(normalizedLevel)
        );
    }

    /**
     * Level 0 is labelled large, 2 compact, 3 dense and 1 standard.
     */
    private String getBoutiqueScaleLabel(int scaleLevel) {
        switch (normalizeBoutiqueScaleLevel(scaleLevel)) {
            case 0:
                return getString(R.string.boutique_view_scale_large);
            case 2:
                return getString(R.string.boutique_view_scale_compact);
            case 3:
                return getString(R.string.boutique_view_scale_dense);
            default:
                return getString(R.string.boutique_view_scale_standard);
        }
    }

    /**
     * Reads both levels on a background thread; a database error is logged and the current levels
     * are kept. The results are clamped and applied on the UI thread unless the activity is
     * finishing or destroyed.
     */
    private void loadBoutiqueViewSettingsAsync() {
        new Thread(() -> {
            int categoryScaleLevel = mBoutiqueCategoryScaleLevel;
            int itemScaleLevel = mBoutiqueItemScaleLevel;
            try (Connection conn = App.openConnection(App.DB_URL, App.DB_USER, App.DB_PASS)) {
                categoryScaleLevel = loadConfUserInt(conn, mUser.id(), CONF_USER_BOUTIQUE_CAT_SCALE, categoryScaleLevel);
                itemScaleLevel = loadConfUserInt(conn, mUser.id(), CONF_USER_BOUTIQUE_ITEM_SCALE, itemScaleLevel);
            } catch (Exception e) {
                Log.w(TAG, "Не удалось загрузить настройки boutique-плиток из Conf_user", e);
            }

            int finalCategoryScaleLevel = normalizeBoutiqueScaleLevel(categoryScaleLevel);
            int finalItemScaleLevel = normalizeBoutiqueScaleLevel(itemScaleLevel);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                mBoutiqueCategoryScaleLevel = finalCategoryScaleLevel;
                mBoutiqueItemScaleLevel = finalItemScaleLevel;
                applyBoutiqueGridScale();
            });
        }, "boutique-view-load").start();
    }

    /**
     * Levels are clamped before the thread starts; a failed write is only logged.
     */
    private void saveBoutiqueViewSettingsAsync(int categoryScaleLevel, int itemScaleLevel) {
        int safeCategoryScaleLevel = normalizeBoutiqueScaleLevel(categoryScaleLevel);
        int safeItemScaleLevel = normalizeBoutiqueScaleLevel(itemScaleLevel);
        new Thread(() -> {
            try (Connection conn = App.openConnection(App.DB_URL, App.DB_USER, App.DB_PASS)) {
                saveConfUserInt(conn, mUser.id(), CONF_USER_BOUTIQUE_CAT_SCALE, safeCategoryScaleLevel);
                saveConfUserInt(conn, mUser.id(), CONF_USER_BOUTIQUE_ITEM_SCALE, safeItemScaleLevel);
            } catch (Exception e) {
                Log.w(TAG, "Не удалось сохранить настройки boutique-плиток в Conf_user", e);
            }
        }, "boutique-view-save").start();
    }

    /**
     * Takes the row with the highest Ind for this user and key; no row, or a value that is not
     * numeric, gives the default.
     */
    private int loadConfUserInt(Connection conn, long userId, String nt, int defaultValue) throws SQLException {
        String sql = "SELECT `Val` FROM `Conf_user` WHERE `User`=? AND `Nt`=? ORDER BY `Ind` DESC LIMIT 1";
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            statement.setLong(1, userId);
            statement.setString(2, nt);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    return NumberUtils.toInt(StringUtils.trimToEmpty(resultSet.getString("Val")), defaultValue);
                }
            }
        }
        return defaultValue;
    }

    /**
     * Deletes every row for this user and key and then inserts one, so when both statements
     * succeed the new value is the only row.
     */
    private void saveConfUserInt(Connection conn, long userId, String nt, int value) throws SQLException {
        try (PreparedStatement deleteStatement = conn.prepareStatement("DELETE FROM `Conf_user` WHERE `User`=? AND `Nt`=?")) {
            deleteStatement.setLong(1, userId);
            deleteStatement.setString(2, nt);
            deleteStatement.executeUpdate();
        }
        try (PreparedStatement insertStatement = conn.prepareStatement("INSERT INTO `Conf_user` (`Nt`, `Val`, `User`) VALUES (?, ?, ?)")) {
            insertStatement.setString(1, nt);
            insertStatement.setString(2, String.valueOf(value));
            insertStatement.setLong(3, userId);
            insertStatement.executeUpdate();
        }
    }

    /**
     * Builds the path root first by climbing parents. For Apples whose parent Fruit has no parent
     * in the list, the path is "Fruit / Apples"; recursion stops at a category whose parent is not
     * found.
     */
    private String getCategoryPath(Category categoryCurrent) {
        Category categoryUp = getCategoryUp(categoryCurrent);
        if (categoryUp != null) {
            return getCategoryPath(categoryUp) + " / " + getVisualCategoryName(categoryCurrent.name());
        } else {
            return getVisualCategoryName(categoryCurrent.name());
        }
    }

    /**
     * Replaces one fixed category name, compared ignoring case, with another display text; a null
     * name gives "".
     */
    private String getVisualCategoryName(String categoryName) {
        String safeCategoryName = StringUtils.defaultString(categoryName);
        if ("Все товары".equalsIgnoreCase(safeCategoryName)) {
            return "Всі товари";
        }
        return safeCategoryName;
    }

    /**
     * Decodes a bitmap from assets/img_lib; an empty path or a missing file gives null.
     */
    private Bitmap loadCategoryAssetBitmap(String imagePath) {
        if (!StringUtils.isNotEmpty(imagePath)) {
            return null;
        }
        try (InputStream is = getAssets().open(FilenameUtils.concat("img_lib", imagePath))) {
            return BitmapFactory.decodeStream(is);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Row 0 is a column header with nothing bound. Item rows show their adapter position as a
     * 1-based line number, so getItemCount is the line count plus HEAD_OFFSET.
     */
    public class AdapterBillItem extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final int TYPE_HEADER = 0;
        final int TYPE_REGULAR = 1;

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_HEADER) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_bill_item_head, parent, false);
                return new HeaderBillViewHolder(v);
            }
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_bill_item_pos, parent, false);
            return new ItemBillViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemBillViewHolder) {
                ItemBillViewHolder h = (ItemBillViewHolder) holder;
                BillItem billItem = mBillItemList.get(position - HEAD_OFFSET);
                h.tvNumber.setText(String.valueOf(position));
                h.tvCode.setText(formatBoutiqueWeightCode(billItem.code(), billItem.measureUnit()));
                h.tvName.setText(billItem.name());
                h.tvUnits.setText(billItem.measureUnit() == 1 ? "кг." : "шт." );
                h.tvQty.setText(Util.qtyToString(billItem.measureUnit(), billItem.qty()));
                h.tvPrice.setText(String.format(Locale.US, "%.2f", billItem.price()));
                // Line sum is price × qty, so 0.75 kg at 40.00 shows 30.00.
                h.tvSum.setText(String.format(Locale.US, "%.2f", billItem.price() * billItem.qty()));
                h.vEtax.setVisibility(billItem.isEtax() ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            if (mBillItemList != null) {
                return mBillItemList.size() + HEAD_OFFSET;
            } else {
                return HEAD_OFFSET;
            }
        }

        @Override
        public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);

            if (holder instanceof ItemBillViewHolder) {
                // The position is read at click time, so rows shifted by removals open the right
                // line.
                holder.itemView.setOnClickListener(view -> {
                    int adapterPosition = holder.getAdapterPosition();

                    onBillItemClick(adapterPosition);
                });
            }
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewDetachedFromWindow(holder);

            holder.itemView.setOnClickListener(null);
        }



        /**
         * Totals over all lines: getItemSum feeds the on-screen total, and getItemQty feeds the
         * header rebuilt after an insert.
         */
        public double getItemSum() {
            double sum = 0d;
            for (int i = 0; i < mBillItemList.size(); i++) {
                sum += mBillItemList.get(i).price() * mBillItemList.get(i).qty();
            }
            return sum;
        }

        public double getItemQty() {
            double qty = 0d;
            for (int i = 0; i < mBillItemList.size(); i++) {
                qty += mBillItemList.get(i).qty();
            }
            return qty;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return TYPE_HEADER;
            } else {
                return TYPE_REGULAR;
            }
        }

        public class ItemBillViewHolder extends RecyclerView.ViewHolder {
            TextView tvNumber;
            TextView tvCode;
            TextView tvName;
            TextView tvUnits;
            TextView tvQty;
            TextView tvPrice;
            TextView tvSum;
            View vEtax;

            ItemBillViewHolder(View view) {
                super(view);

                tvNumber = view.findViewById(R.id.tv_item_number);
                tvCode = view.findViewById(R.id.tv_item_code);
                tvName = view.findViewById(R.id.tv_item_name);
                tvUnits = view.findViewById(R.id.tv_item_units);
                tvQty = view.findViewById(R.id.tv_item_quantity);
                tvPrice = view.findViewById(R.id.tv_item_price);
                tvSum = view.findViewById(R.id.tv_item_sum);
                vEtax = view.findViewById(R.id.v_etax);

                setLayoutWidth("Number", tvNumber, mLayoutWidths);
                setLayoutWidth("Code", tvCode, mLayoutWidths);
                setLayoutWidth("Units", tvUnits, mLayoutWidths);
                setLayoutWidth("Qty", tvQty, mLayoutWidths);
                setLayoutWidth("Price", tvPrice, mLayoutWidths);
                setLayoutWidth("Sum", tvSum, mLayoutWidths);
            }
        }

        public class HeaderBillViewHolder extends RecyclerView.ViewHolder {
            TextView tvNumber;
            TextView tvCode;
            TextView tvName;
            TextView tvUnits;
            TextView tvQty;
            TextView tvPrice;
            TextView tvSum;

            HeaderBillViewHolder(View view) {
                super(view);
                tvNumber = view.findViewById(R.id.tv_item_number);
                tvCode = view.findViewById(R.id.tv_item_code);
                tvName = view.findViewById(R.id.tv_item_name);
                tvUnits = view.findViewById(R.id.tv_item_units);
                tvQty = view.findViewById(R.id.tv_item_quantity);
                tvPrice = view.findViewById(R.id.tv_item_price);
                tvSum = view.findViewById(R.id.tv_item_sum);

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
     * Rows read mPendBillHeaderList directly; each shows the bill number, short date and total.
     */
    public class AdapterBillHeader extends RecyclerView.Adapter<AdapterBillHeader.HeaderViewHolder> {
        @NonNull
        @Override
        public HeaderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_bill_header_pos, parent, false);
            return new HeaderViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull HeaderViewHolder holder, int position) {
            holder.tvBillText.setText("Чек № " + mPendBillHeaderList.get(position).number() + " от " + Util.ShortDateFormat.format(mPendBillHeaderList.get(position).date()));
            holder.tvBillSum.setText(String.format(Locale.US, "%.2f", mPendBillHeaderList.get(position).sumTotal()));
        }

        @Override
        public int getItemCount() {
            return mPendBillHeaderList.size();
        }

        @Override
        public void onViewAttachedToWindow(@NonNull HeaderViewHolder holder) {
            super.onViewAttachedToWindow(holder);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A pending bill loads only when the open bill has no lines; otherwise an
                    // error snackbar is shown.
                    if (mBillItemList == null || mBillItemList.size() == 0) {
                        mAsyncPos = new AsyncPos(ActivityPos.this, AsyncAction.POS_LOAD_PENDING_BILL_ITEMS);
                        mAsyncPos.execute(mUser, mPendBillHeaderList.get(holder.getAdapterPosition()));
                    } else {
                        Util.getSnackBarError(mViewRoot, getString(R.string.not_possible_to_load_you_have_opened_bill)).show();
                    }
                }
            });
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull HeaderViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            TextView tvBillSum;
            TextView tvBillText;

            HeaderViewHolder(View view) {
                super(view);
                tvBillSum = view.findViewById(R.id.tv_bill_sum);
                tvBillText = view.findViewById(R.id.tv_bill_text);
            }
        }

        public double getHeaderSum() {
            double sum = 0d;
            for (int i = 0; i < mPendBillHeaderList.size(); i++) {
                sum += mPendBillHeaderList.get(i).sumTotal();
            }
            return sum;
        }

        public double getHeaderSumOrdered() {
            double sum = 0d;
            for (int i = 0; i < mPendBillHeaderList.size(); i++) {
                sum += mPendBillHeaderList.get(i).sumOrdered();
            }
            return sum;
        }
    }

    /**
     * Chooser for several search hits, with a header row at position 0.
     */
    public class AdapterFoundItem extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final int TYPE_HEADER = 0;
        final int TYPE_REGULAR = 1;

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_HEADER) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_found_item_head, parent, false);
                return new HeaderViewHolder(v);
            }
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_found_item_pos, parent, false);
            return new ItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                ItemViewHolder h = (ItemViewHolder) holder;
                Item item = mFoundItemList.get(position - HEAD_OFFSET);
                h.tvNumber.setText(String.valueOf(position));
                h.tvName.setText(item.name());
                h.tvCode.setText(formatBoutiqueWeightCode(item.code(), item.measureUnit()));
                h.tvPrice.setText(String.format(Locale.US, "%.2f", item.price()));
            }
        }

        @Override
        public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);

            if (holder instanceof ItemViewHolder) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The item is read before hideFoundListDialog drops the list.
                        int position = holder.getAdapterPosition();
                        Item item = mFoundItemList.get(position - HEAD_OFFSET);

                        processItem(item);
                        hideFoundListDialog();
                    }
                });
            }
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewDetachedFromWindow(holder);

            holder.itemView.setOnClickListener(null);
        }

        @Override
        public int getItemCount() {
            if (mFoundItemList != null) {
                return mFoundItemList.size() + HEAD_OFFSET;
            } else {
                return HEAD_OFFSET;
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return TYPE_HEADER;
            } else {
                return TYPE_REGULAR;
            }
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView tvNumber;
            TextView tvName;
            TextView tvCode;
            TextView tvPrice;

            ItemViewHolder(View view) {
                super(view);
                tvNumber = view.findViewById(R.id.tv_item_number);
                tvName = view.findViewById(R.id.tv_item_name);
                tvCode = view.findViewById(R.id.tv_item_code);
                tvPrice = view.findViewById(R.id.tv_item_price);

                setLayoutWidth("Number", tvNumber, mLayoutWidths);
                setLayoutWidth("Name", tvName, mLayoutWidths);
                setLayoutWidth("Code", tvCode, mLayoutWidths);
                setLayoutWidth("Price", tvPrice, mLayoutWidths);
            }
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            TextView tvNumber;
            TextView tvName;
            TextView tvCode;
            TextView tvPrice;

            HeaderViewHolder(View view) {
                super(view);
                tvNumber = view.findViewById(R.id.tv_item_number);
                tvName = view.findViewById(R.id.tv_item_name);
                tvCode = view.findViewById(R.id.tv_item_code);
                tvPrice = view.findViewById(R.id.tv_item_price);

                setLayoutWidth("Number", tvNumber, mLayoutWidths);
                setLayoutWidth("Name", tvName, mLayoutWidths);
                setLayoutWidth("Code", tvCode, mLayoutWidths);
                setLayoutWidth("Price", tvPrice, mLayoutWidths);
            }
        }
    }

    /**
     * Category grid. Away from the root, position 0 is a go-up tile and categories start at
     * position 1.
     */
    AdapterCategory mAdapterCategory;
    public class AdapterCategory extends RecyclerView.Adapter<AdapterCategory.CatViewHolder> {

        @Override
        public int getItemCount() {
            if (mCategoryCurrent != null && mCategoryCurrent.uin() != 0) {
                return mCategoriesDisplayed.size() + 1;
            } else {
                return mCategoriesDisplayed.size();
            }
        }

        @NonNull
        @Override
        public CatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_category_boutique, parent, false);
            return new CatViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull CatViewHolder holder, int position) {
            if (mCategoryCurrent.uin() > 0) {
                if (position == 0) {
                    int insetPx = getResources().getDimensionPixelSize(R.dimen.boutique_nav_icon_inset);
                    holder.ivImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    holder.ivImage.setPadding(insetPx, insetPx, insetPx, insetPx);
                    holder.ivImage.setColorFilter(ContextCompat.getColor(ActivityPos.this, R.color.fin_text_secondary));
                    holder.ivImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_undo_button_24px));

                    Category categoryUp = getCategoryUp(mCategoryCurrent);

                    holder.tvName.setText(getString(R.string.go_up));
                } else {
                    holder.ivImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    holder.ivImage.setPadding(0, 0, 0, 0);
                    holder.ivImage.clearColorFilter();

                    Category currentPosCategory = mCategoriesDisplayed.get(position - HEAD_OFFSET);
                    // Try to load asset image.
                    Bitmap categoryImage = loadCategoryAssetBitmap(currentPosCategory.imagePath());
                    // Passes the category uin, the asset bitmap (possibly null) and the no-photo
                    // drawable to ImageSyncUrls.
                    ImageSyncUrls.loadCategoryThumbPreferRemote(holder.ivImage, String.valueOf(currentPosCategory.uin()), categoryImage, R.drawable.ic_no_photo);


                    holder.tvName.setText(currentPosCategory.name());
                }
            } else {
                holder.ivImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.ivImage.setPadding(0, 0, 0, 0);
                holder.ivImage.clearColorFilter();

                Category currentPosCategory = mCategoriesDisplayed.get(position);
                Bitmap categoryImage = loadCategoryAssetBitmap(currentPosCategory.imagePath());
                ImageSyncUrls.loadCategoryThumbPreferRemote(holder.ivImage, String.valueOf(currentPosCategory.uin()), categoryImage, R.drawable.ic_no_photo);

                holder.tvName.setText(currentPosCategory.name());
            }
        }

        @Override
        public void onViewAttachedToWindow(@NonNull CatViewHolder holder) {
            super.onViewAttachedToWindow(holder);

            // pos is read when the view attaches, not at click time.
            int pos = holder.getAdapterPosition();
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Go-up moves to the parent; any other tile selects that category. A category
                    // below level 1 shows its children here; deeper ones load their items with
                    // LOAD_CATEGORY_ITEMS, and the grid switches in postResult.
                    if (pos == 0 && mCategoryCurrent != null && mCategoryCurrent.uin() != 0) {
                        mCategoryCurrent = getCategoryUp(mCategoryCurrent);
                    } else {
                        mCategoryCurrent = mCategoriesDisplayed.get(mCategoryCurrent != null && mCategoryCurrent.uin() != 0 ? pos - HEAD_OFFSET : pos);
                    }

                    if (mCategoryCurrent.level() < 1) {
                        mCategoriesDisplayed.clear();
                        for (int i = 0; i < mCategoriesAll.size(); i++) {
                            if (mCategoriesAll.get(i).puin() == (mCategoryCurrent != null ? mCategoryCurrent.uin() : 0) && mCategoriesAll.get(i).uin() > 0) {
                                mCategoriesDisplayed.add(mCategoriesAll.get(i));
                            }
                        }
                    } else {
                        mAsyncCatalog = new AsyncCatalog(ActivityPos.this, AsyncAction.LOAD_CATEGORY_ITEMS);
                        mAsyncCatalog.execute(mUser, mCategoryCurrent);
                    }
                    updateItemHeader();
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull CatViewHolder holder) {
            holder.itemView.setOnClickListener(null);
            super.onViewDetachedFromWindow(holder);
        }

        public class CatViewHolder extends RecyclerView.ViewHolder {
            ImageView ivImage;
            TextView tvName;

            CatViewHolder(View view) {
                super(view);
                ivImage = view.findViewById(R.id.iv_image);
                tvName = view.findViewById(R.id.tvItemName);
            }
        }
    }

    AdapterItem mAdapterItem;
    /**
     * Item grid; position 0 is a go-up tile and items start at position 1. The placeholder bitmaps
     * are decoded once per adapter.
     */
    public class AdapterItem extends RecyclerView.Adapter<AdapterItem.ItemViewHolder> {

        Bitmap mNoPhoto = Util.drawableToBitmap(getDrawable(R.drawable.ic_no_photo));
        Bitmap mUndoButton = Util.drawableToBitmap(getDrawable(R.drawable.ic_undo_button));

        AdapterItem() {}

        @Override
        public int getItemCount() {
            if (mItemList != null) {
                return mItemList.size() + HEAD_OFFSET;
            } else {
                return HEAD_OFFSET;
            }
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            int layoutRes = "BOUTIQUE".equalsIgnoreCase(mUser != null ? mUser.typex() : null)
                    ? R.layout.holder_item_boutique
                    : R.layout.holder_item;
            View v = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
            return new ItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            if (position == 0) {
                holder.ivImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.ivImage.setImageBitmap(mUndoButton);

                holder.tvName.setText(R.string.go_up);
                holder.tvPrice.setText(null);
                holder.tvCode.setText(null);
                holder.vEtax.setVisibility(View.GONE);
            } else {
                holder.ivImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Item item = mItemList.get(position - HEAD_OFFSET);
                try {
                    // An asset image is used when imagePath is set; otherwise the placeholder is
                    // shown and a remote thumbnail is requested by item code.
                    holder.ivImage.setImageBitmap(StringUtils.isNotEmpty(item.imagePath()) ? BitmapFactory.decodeStream(getAssets()
                            .open(FilenameUtils.concat("img_lib", item.imagePath()))) : mNoPhoto);
                } catch (IOException ignored) {}
                if (!StringUtils.isNotEmpty(item.imagePath())) {
                    ImageSyncUrls.loadGoodsThumb(holder.ivImage, item.code(), R.drawable.ic_no_photo);
                }
                holder.tvName.setText(item.name());
                holder.tvCode.setText(formatBoutiqueWeightCode(item.code(), item.measureUnit()));
                // Discount cards show their price with "%", other items with the currency string.
                holder.tvPrice.setText(String.format("%.2f", item.price()) + " " + (item.isDiscountCard() ? "%" : getString(R.string.uah)));
                holder.vEtax.setVisibility(
                        "BOUTIQUE".equalsIgnoreCase(mUser != null ? mUser.typex() : null) && item.isEtax()
                                ? View.VISIBLE
                                : View.GONE
                );
            }
        }

        @Override
        public void onViewAttachedToWindow(@NonNull ItemViewHolder holder) {
            super.onViewAttachedToWindow(holder);

            // pos is read when the view attaches, not at click time.
            int pos = holder.getAdapterPosition();
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // After a search, go-up returns to the category grid at the current category;
                    // otherwise it climbs one level.
                    if (pos == 0) {
                        mCategoryCurrent = mIsSearchItemDisplayed ? mCategoryCurrent : getCategoryUp(mCategoryCurrent);
                        mIsSearchItemDisplayed = false;

                        updateItemHeader();
                        mAdapterCategory.notifyDataSetChanged();
                        mRvCategory.setVisibility(View.VISIBLE);
                        mRvItem.setVisibility(View.GONE);
                    } else {
                        mEditSearchItem.clearFocus();
                        // Clicks are ignored while the grid is disabled during a load.
                        if (mRvItem.isEnabled()) {
                            Item item = mItemList.get(pos - HEAD_OFFSET);

                            // Only one discount card is allowed per bill. It is added at quantity
                            // 0, so the bill total is unchanged, and it bypasses both the merge
                            // and the editor in processItem.
                            if (item.isDiscountCard()) {
                                for (BillItem billItem : mBillItemList) {
                                    if (billItem.isDiscountCard()) {
                                        new AlertDialog.Builder(ActivityPos.this)
                                                .setMessage(getString(R.string.discount_card_has_been_added_to_bill))
                                                .setPositiveButton(R.string.ok_, null)
                                                .show();
                                        return;
                                    }
                                }

                                mBillItemList.add(BillItem.create(0, item.code(), item.name(), item.measureUnit(), item.isFreePrice(),
                                        item.printCategory(), item.isDiscountCard(), item.imagePath(), item.price(), 0, 0,
                                        0, item.c2(), item.printer(), item.isEtax()));
                                mAdapterBillItem.notifyDataSetChanged();
                                // Because of the header row, position size is the adapter position
                                // of the new last line.
                                mRvBillItem.scrollToPosition(mBillItemList.size());
                            } else {
                                processItem(item);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull ItemViewHolder holder) {
            holder.itemView.setOnClickListener(null);
            super.onViewDetachedFromWindow(holder);
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView tvName;
            ImageView ivImage;
            TextView tvCode;
            TextView tvPrice;
            View vEtax;

            ItemViewHolder(View view) {
                super(view);
                tvName = view.findViewById(R.id.tvItemName);
                ivImage = view.findViewById(R.id.ivItemImage);
                tvCode = view.findViewById(R.id.tvItemId);
                tvPrice = view.findViewById(R.id.tvItemPrice);
                vEtax = view.findViewById(R.id.v_etax);
            }
        }
    }

    /**
     * Searches the list for the category whose uin equals this one's puin. A null category, one
     * with uin 0 or below, or a parent not in the list gives null.
     */
    public Category getCategoryUp(Category category) {
        if (category == null) {
            return null;
        }
        if (category.uin() > 0) {
            for (int i = 0; i < mCategoriesAll.size(); i++) {
                if (mCategoriesAll.get(i).uin() == category.puin()) {
                    return mCategoriesAll.get(i);
                }
            }
        }
        return null;
    }
}
