/*
 * Runs a cafe point-of-sale screen with two panes. One pane lists open bills, or the lines of the
 * selected bill; the other browses a category tree or search results to add goods to that bill.
 * Taps and scans start background tasks: AsyncCafe changes bills, AsyncCatalog loads the catalog
 * and runs searches, and AsyncDailyReport builds and prints the daily report. Every result comes
 * back through postResult, which replaces the shared lists and mCurrentHeader and refreshes the
 * adapters. mCurrentHeader decides the mode: when it is null, the bill list and totals over all
 * bills are shown; otherwise the items of that bill are shown. updateBillHeaderFooter or
 * updateSummaryTextViews must run after it changes so that panes, totals and buttons stay in step.
 * Grid column counts come from a fixed option table and are stored per user in the Conf_user table
 * on plain threads.
 */
package com.zenratra.pos_android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenratra.booking.BookingHostActivity;
import com.zenratra.pos_android.async.AsyncAction;
import com.zenratra.pos_android.async.AsyncCafe;
import com.zenratra.pos_android.async.AsyncCatalog;
import com.zenratra.pos_android.async.AsyncDailyReport;
import com.zenratra.pos_android.async.AsyncListener;
import com.zenratra.pos_android.data.BillHeader;
import com.zenratra.pos_android.data.BillItem;
import com.zenratra.pos_android.data.Category;
import com.zenratra.pos_android.data.Item;
import com.zenratra.pos_android.data.Table;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.prro.ActivityPrro;
import com.zenratra.pos_android.prro.PrroHelper;
import com.zenratra.pos_android.util.EtaxDuplicateCheckHelper;
import com.zenratra.pos_android.util.ImageSyncUrls;
import com.zenratra.pos_android.util.MyAsyncTaskResult;
import com.zenratra.pos_android.util.MyCustomException;
import com.zenratra.pos_android.util.Util;
import com.zenratra.pos_android.view.EditItemDialog;
import com.zenratra.pos_android.view.EmptyRecyclerView;
import com.zenratra.pos_android.view.GreenRedDialog;
import com.zenratra.pos_android.view.SwipeToDeleteCallback;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import static com.zenratra.pos_android.async.AsyncAction.*;

/**
 * Acts as the AsyncListener for every task it starts: showProgress toggles busy indicators and
 * postResult applies the result. It is also the click listener for the fixed buttons wired in
 * onCreate.
 */
public class ActivityCafe extends AppCompatActivity implements AsyncListener, View.OnClickListener {
    Drawable logoutDrawable, undoDrawable;
    User mUser;
    BillHeader mCurrentHeader;
    /**
     * The three task references are static, so they outlive a configuration change; the new
     * instance reattaches them in onRestoreInstanceState. postResult sets each one back to null
     * when a result of its type arrives.
     */
    static AsyncCafe mAsyncCafe;
    static AsyncCatalog mAsyncCatalog;
    static AsyncDailyReport mAsyncDailyReport;
    /**
     * Holds the text the daily report print task sends; it is kept in the saved state so that
     * print and retry still work after recreation.
     */
    String mDailyReportFormattedText;

    ArrayList<BillHeader> mBillHeaderList;
    ArrayList<BillItem> mBillItemList;
    /**
     * mCategoriesAll is the whole flat category list from LOAD_CATEGORIES. mCategoriesDisplayed
     * holds only the children of mCategoryCurrent: entries whose puin equals the current uin (0 at
     * the root) and whose own uin is above 0.
     */
    ArrayList<Category> mCategoriesAll;
    ArrayList<Category> mCategoriesDisplayed;
    ArrayList<Item> mItemList;
    /**
     * When null or with uin 0 this means the root; getCategoryUp walks up from it through
     * mCategoriesAll by puin.
     */
    Category mCategoryCurrent;

    AdapterBillHeader mAdapterBillHeader;
    AdapterBillItem mAdapterBillItem;
    EmptyRecyclerView mRvBillHeader, mRvBillItem;

    EditText mEditSearchItem;
    TextView mTvItemSumOrdered;
    TextView mTvItemSum;
    TextView mTvTitleHeader;
    TextView mTvUser;
    TextView mTvItemHeader;
    ImageButton mIbCafeViewSettings;
    ImageButton mIbPrro;
    ImageButton mBtnBillUp;
    Button mBtnNewBill;
    Button mBtnOrdReset;
    Button mBtnBillPay;
    Button mBtnBillOrder;
    Button mBtnYellow;
    View mViewRoot;
    /**
     * Set to the default span in onCreate; the grids themselves take their span from the two scale
     * levels below.
     */
    private static int COLUMNS_COUNT_ITEM;
    private static int COLUMNS_COUNT_CAT;
    /**
     * A scale level is an index into this table: level 0 gives 2 columns, 1 gives 3, 2 gives 4 and
     * 3 gives 5. CAFE_SCALE_DEFAULT of 1 therefore means 3 columns, and normalizeCafeScaleLevel
     * clamps any level into 0..3.
     */
    private static final int[] CAFE_SPAN_OPTIONS = new int[]{2, 3, 4, 5};
    private static final int CAFE_SCALE_DEFAULT = 1;
    /**
     * These keys are written to the Nt column of Conf_user, one row per user per key.
     */
    private static final String CONF_USER_CAFE_CAT_SCALE = "andr_cafe_cat_scale";
    private static final String CONF_USER_CAFE_ITEM_SCALE = "andr_cafe_item_scale";
    int mCafeCategoryScaleLevel = CAFE_SCALE_DEFAULT;
    int mCafeItemScaleLevel = CAFE_SCALE_DEFAULT;
    AlertDialog mCafeViewSettingsDialog;
    /**
     * True while the item grid shows search results rather than a category's goods. It changes the
     * header text to the search label and makes the go-up tile return to the category grid without
     * moving up.
     */
    boolean mIsSearchItemDisplayed = false;
    RecyclerView mRvCategory;
    RecyclerView mRvItem;
    View mViewProgressItem, mViewProgressBill;
    View mViewDialogProgress;
    /**
     * The single quantity/price dialog allowed at a time. showEditQtyDialog sets it and its
     * dismiss listener clears it; success branches in postResult dismiss it.
     */
    Dialog mDialogEditQty;
    GridLayoutManager mCategoryGridLayoutManager, mItemGridLayoutManager;

    double mQtyItem, mInterval;

    /**
     * Request codes that onActivityResult uses to tell the pay screen, table picker and PRRO
     * screen apart.
     */
    private final static int REQUEST_NEW_PAY = 1006;
    private final static int REQUEST_SELECT_TABLE = 1005; // new table
    private final static int REQUEST_PRRO_ACTIVITY = 1008;

    private static final String TAG = "ActivityCafe";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // picks it up. The intent is null-checked here, unlike the later mUser read, which assumes
        // a User extra is present.
        User applyTheme = getIntent() != null ? getIntent().getParcelableExtra("User") : null;
        Util.applyClientTheme(this, applyTheme, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cafe);
        // Keeps the soft keyboard hidden at start even though the search field takes focus below,
        // so scanned input can arrive without the keyboard covering the grids.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        logoutDrawable = getResources().getDrawable(R.drawable.ic_baseline_logout_24);
        undoDrawable = getResources().getDrawable(R.drawable.ic_undo_button_24px);
        mUser = getIntent().getParcelableExtra("User");
        // Both static column counts start at the default span; on an option table of {2,3,4,5}
        // that is 3.
        COLUMNS_COUNT_ITEM = resolveCafeSpanCount(CAFE_SCALE_DEFAULT);
        COLUMNS_COUNT_CAT = resolveCafeSpanCount(CAFE_SCALE_DEFAULT);

        // On recreation the lists, selection and scale levels come back from the bundle keys
        // written in onSaveInstanceState. Scale levels are clamped in case a stored value is out
        // of range. On a fresh start every list begins empty, so adapters can count them before
        // the first load returns.
        if (savedInstanceState != null) {
            mBillHeaderList = savedInstanceState.getParcelableArrayList("BillHeaderList");
            mBillItemList = savedInstanceState.getParcelableArrayList("BillItemList");
            mCurrentHeader = savedInstanceState.getParcelable("CurrentHeader");
            mCategoriesAll = savedInstanceState.getParcelableArrayList("CategoriesAll");
            mCategoriesDisplayed = savedInstanceState.getParcelableArrayList("CategoriesDisplayed");
            mCategoryCurrent = savedInstanceState.getParcelable("CategoryCurrent");
            mItemList = savedInstanceState.getParcelableArrayList("ItemList");
            mIsSearchItemDisplayed = savedInstanceState.getBoolean("IsSearchItemDisplayed", false);
            mDailyReportFormattedText = savedInstanceState.getString("DailyReportFormattedText");
            mCafeCategoryScaleLevel = normalizeCafeScaleLevel(savedInstanceState.getInt("CafeCategoryScaleLevel", CAFE_SCALE_DEFAULT));
            mCafeItemScaleLevel = normalizeCafeScaleLevel(savedInstanceState.getInt("CafeItemScaleLevel", CAFE_SCALE_DEFAULT));
        } else {
            mBillHeaderList = new ArrayList<>();
            mBillItemList = new ArrayList<>();
            mCategoriesAll = new ArrayList<>();
            mCategoriesDisplayed = new ArrayList<>();
            mItemList = new ArrayList<>();
        }

        mViewRoot = findViewById(R.id.view_root);
        mEditSearchItem = findViewById(R.id.edit_search);
        // Triggers on the keyboard search action or on a hardware Enter key-down. The event is
        // consumed even when the query is empty, and then nothing is started.
        mEditSearchItem.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        event != null &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                                event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Only carriage returns and line feeds at either end are removed, so input
                    // ending in Enter still searches for the bare code.
                    String keyName = StringUtils.strip(mEditSearchItem.getText().toString(), "\r\n");
                    if (StringUtils.isNotEmpty(keyName)) {
                        // The previous catalog task is flagged as cancelled before the reference
                        // is replaced, so a new search supersedes one still running.
                        if (mAsyncCatalog != null) mAsyncCatalog.setCancel(true);
                        mAsyncCatalog = new AsyncCatalog(ActivityCafe.this, SEARCH_ITEM);
                        mAsyncCatalog.execute(mUser, keyName);
                        Util.hideKeyboard(ActivityCafe.this);
                    }
                    return true;
                }
                return false;
            }
        });
        mEditSearchItem.requestFocus();
        mTvItemHeader = findViewById(R.id.tv_item_header);
        mViewProgressItem = findViewById(R.id.view_progress_item);
        mViewProgressBill = findViewById(R.id.view_progress_bill);
        mViewProgressItem.setVisibility(View.GONE);
        mViewProgressBill.setVisibility(View.GONE);
        mTvItemSum = findViewById(R.id.tv_item_sum);
        mTvItemSumOrdered = findViewById(R.id.tv_item_sum_ordered);
        mTvTitleHeader = findViewById(R.id.tv_title_header);
        mTvUser = findViewById(R.id.tv_user);
        // mUser is read from the intent without a null check; every later call that sends it to a
        // task relies on it being present.
        mTvUser.setText(String.valueOf(mUser.name()));

        mIbPrro = findViewById(R.id.ib_prro_btn);
        // The PRRO button appears only when the user has at least one PRRO configuration.
        mIbPrro.setVisibility(!PrroHelper.hasAnyPrroConfig(mUser) ? View.GONE : View.VISIBLE);
        mIbPrro.setOnClickListener(this);
        mIbCafeViewSettings = findViewById(R.id.ib_cafe_view_settings);
        mIbCafeViewSettings.setOnClickListener(this);
        mBtnBillUp = findViewById(R.id.btn_bill_up);
        mBtnBillUp.setOnClickListener(this);
        findViewById(R.id.btn_bill_pay).setOnClickListener(this);
        findViewById(R.id.btn_new_bill).setOnClickListener(this);
        findViewById(R.id.btn_yellow).setOnClickListener(this);
        findViewById(R.id.ll_bill_header).setOnClickListener(this);
        findViewById(R.id.btn_ord_reset).setOnClickListener(this);
        findViewById(R.id.btn_yellow).setOnClickListener(this);
        findViewById(R.id.btn_bill_order).setOnClickListener(this);
        findViewById(R.id.ib_show_menu_ext).setOnClickListener(this);

        mBtnYellow = findViewById(R.id.btn_yellow);
        mBtnNewBill = findViewById(R.id.btn_new_bill);
        mBtnOrdReset = findViewById(R.id.btn_ord_reset);
        mBtnBillPay = findViewById(R.id.btn_bill_pay);
        mBtnBillOrder = findViewById(R.id.btn_bill_order);

        // These starting states match the no-bill branch of setupButtons: only New Bill is usable
        // until a bill is selected.
        mBtnYellow.setEnabled(false);
        mBtnNewBill.setEnabled(true);
        mBtnOrdReset.setEnabled(false);
        mBtnBillPay.setEnabled(false);
        mBtnBillOrder.setEnabled(false);

        mRvCategory = findViewById(R.id.rv_category);
        mRvCategory.setHasFixedSize(true);
        // On a fresh start the scale levels are still at the default here;
        // loadCafeViewSettingsAsync replaces them later. On restore they are the saved levels.
        mCategoryGridLayoutManager = new GridLayoutManager(this, resolveCafeSpanCount(mCafeCategoryScaleLevel));
        mRvCategory.setLayoutManager(mCategoryGridLayoutManager);
        mAdapterCategory = new AdapterCategory();
        mRvCategory.setAdapter(mAdapterCategory);

        mRvItem = findViewById(R.id.rv_item);
        mRvItem.setHasFixedSize(true);
        mItemGridLayoutManager = new GridLayoutManager(this, resolveCafeSpanCount(mCafeItemScaleLevel));
        mRvItem.setLayoutManager(mItemGridLayoutManager);
        mAdapterItem = new AdapterItem();
        mRvItem.setAdapter(mAdapterItem);
        // Called once both layout managers exist; it sets both spans from the current levels and
        // requests a layout.
        applyCafeGridScale();

        mRvBillHeader = findViewById(R.id.rv_bill_header);
        mRvBillHeader.setHasFixedSize(true);
        mRvBillHeader.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mRvBillHeader.setEmptyView(findViewById(R.id.tv_rv_empty_header));
        mRvBillHeader.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        mRvBillItem = findViewById(R.id.rv_bill_item);
        mRvBillItem.setHasFixedSize(true);
        mRvBillItem.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mRvBillItem.setEmptyView(findViewById(R.id.tv_rv_empty_item));
        mRvBillItem.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mAdapterBillItem = new AdapterBillItem();
        mRvBillItem.setAdapter(mAdapterBillItem);

        // Swipe-to-delete for bill lines. The swiped row stays drawn as swiped until its adapter
        // slot is notified, which is why every path that does not delete calls notifyItemChanged
        // or notifyDataSetChanged. Lines already printed (printed > 0) can be deleted only by
        // users whose level is "A".
        new ItemTouchHelper(new SwipeToDeleteCallback(this) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                // The holder's position can be stale if the list was replaced between the gesture
                // and this callback; an invalid one just redraws the whole list.
                if (!isValidAdapterPosition(mBillItemList, position)) {
                    mAdapterBillItem.notifyDataSetChanged();
                    return;
                }
                BillItem billItem = mBillItemList.get(position);
                if (billItem.printed() > 0 && !"A".equals(mUser.level())) {
                    new GreenRedDialog.Builder(ActivityCafe.this)
                            .setTitle(R.string.error)
                            .setMessage(R.string.delete_printed_items_disable_call_admin)
                            .setPositiveButton(R.string.ok_, null)
                            .setOnDismissListener(
                                    dialog ->
                                    {
                                        // The index is looked up again by object because a task
                                        // result may have replaced or reordered mBillItemList
                                        // while the dialog was open.
                                        int index = mBillItemList != null ? mBillItemList.indexOf(billItem) : -1;
                                        if (isValidAdapterPosition(mBillItemList, index)) {
                                            mAdapterBillItem.notifyItemChanged(index);
                                        } else {
                                            mAdapterBillItem.notifyDataSetChanged();
                                        }
                                    }).show();
                    return;
                }
                new GreenRedDialog.Builder(ActivityCafe.this)
                        .setTitle("")
                        .setMessage(getString(R.string.are_you_sure_you_want_to_delete))
                        .setPositiveButton(getString(R.string.delete), (dialog, which) -> {
                            mAsyncCafe = new AsyncCafe(ActivityCafe.this, DELETE_ITEM);
                            // The actual removal happens in postResult under DELETE_ITEM, which
                            // drops the line returned by the task and takes the header the task
                            // sends back.
                            mAsyncCafe.execute(mCurrentHeader, billItem, 0, 0);
                        })
                        .setNegativeButton(R.string.keep, (dialog, which) -> {
                            int index = mBillItemList != null ? mBillItemList.indexOf(billItem) : -1;
                            if (isValidAdapterPosition(mBillItemList, index)) {
                                mAdapterBillItem.notifyItemChanged(index);
                            } else {
                                mAdapterBillItem.notifyDataSetChanged();
                            }
                            // Refreshes the running total after the swiped row is restored.
                            mTvItemSum.setText(String.format("%.2f", mAdapterBillItem.getItemSum()));
                        })
                        .setCancelable(false)
                        .show();
            }
        }).attachToRecyclerView(mRvBillItem);
        mAdapterBillHeader = new AdapterBillHeader();
        mRvBillHeader.setAdapter(mAdapterBillHeader);

        // Swipe-to-delete for whole bills. A bill with any quantity (qtyTotal > 0) is refused and
        // the row is redrawn, so only empty bills reach the confirm dialog and DELETE_BILL_HEADER.
        new ItemTouchHelper(new SwipeToDeleteCallback(this) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                if (!isValidAdapterPosition(mBillHeaderList, position)) {
                    mAdapterBillHeader.notifyDataSetChanged();
                    return;
                }
                BillHeader header = mBillHeaderList.get(position);
                if (header.qtyTotal() > 0) {
                    new GreenRedDialog.Builder(ActivityCafe.this)
                            .setTitle(R.string.error)
                            .setMessage(R.string.bill_has_items_delete_is_impossible)
                            .setPositiveButton(R.string.ok_, null)
                            .setOnDismissListener(
                                    dialog ->
                                    {
                                        // Re-finds the bill by object, as a reload may have
                                        // changed positions while the error dialog was shown.
                                        int index = mBillHeaderList != null ? mBillHeaderList.indexOf(header) : -1;
                                        if (isValidAdapterPosition(mBillHeaderList, index)) {
                                            mAdapterBillHeader.notifyItemChanged(index);
                                        } else {
                                            mAdapterBillHeader.notifyDataSetChanged();
                                        }
                                    }).show();
                    return;
                }
                new GreenRedDialog.Builder(ActivityCafe.this)
                        .setMessage(getString(R.string.are_you_sure_you_want_to_delete_bill))
                        .setPositiveButton(getString(R.string.delete), (dialog, which) -> {
                            mAsyncCafe = new AsyncCafe(ActivityCafe.this, DELETE_BILL_HEADER);
                            mAsyncCafe.execute(header);
                        })
                        .setNegativeButton(getString(R.string.keep), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int index = mBillHeaderList != null ? mBillHeaderList.indexOf(header) : -1;
                                if (isValidAdapterPosition(mBillHeaderList, index)) {
                                    mAdapterBillHeader.notifyItemChanged(index);
                                } else {
                                    mAdapterBillHeader.notifyDataSetChanged();
                                }
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }).attachToRecyclerView(mRvBillHeader);

        if (savedInstanceState != null) {
            // Re-applies pane visibility and totals from the restored mCurrentHeader, so a rotated
            // screen reopens on the same bill.
            updateBillHeaderFooter();
            // On restore, the grid shown depends on the category level: below 1, or no current
            // category, shows categories, otherwise items.
            mRvCategory.setVisibility(mCategoryCurrent == null || mCategoryCurrent.level() < 1 ? View.VISIBLE : View.GONE);
            mRvItem.setVisibility(mCategoryCurrent == null || mCategoryCurrent.level() < 1 ? View.GONE : View.VISIBLE);
            // Rebuilds the breadcrumb or search label from the restored category and search flag.
            updateItemHeader();
        } else {
            // A fresh start shows the bill list with zero totals first, then loads bill headers,
            // the category tree and the saved grid scales. Each of these arrives later through
            // postResult or a UI-thread callback.
            updateBillHeaderFooter();
            mAsyncCafe = new AsyncCafe(this, LOAD_BILL_HEADERS);
            mAsyncCafe.execute(mUser, null);
            mRvCategory.setVisibility(View.VISIBLE);
            mRvItem.setVisibility(View.GONE);
            // loading categories
            mAsyncCatalog = new AsyncCatalog(this, LOAD_CATEGORIES);
            mAsyncCatalog.execute();
            loadCafeViewSettingsAsync();
        }
    }

    /**
     * Blocks opening the PRRO screen when PrroHelper reports a configuration problem and shows
     * that problem text instead.
     */
    private void openPrroActivity() {
        String prroProblem = PrroHelper.getFirstPrroProblem(this, mUser, true);
        if (prroProblem != null) {
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(prroProblem)
                    .setPositiveButton(R.string.ok_, null)
                    .show();
            return;
        }
        Intent intent = new Intent(this, ActivityPrro.class)
                .putExtra("User", mUser);
        startActivityForResult(intent, REQUEST_PRRO_ACTIVITY);
    }

    @Override
    public void onClick(View v) {
        // Sends the current bill and its lines to ORDER_BILL_ITEMS. The result replaces the header
        // and lines and may carry a print error that offers a retry.
        switch (v.getId()) {
            case R.id.btn_bill_order:
                mAsyncCafe = new AsyncCafe(ActivityCafe.this, ORDER_BILL_ITEMS);
                mAsyncCafe.execute(mUser, mCurrentHeader, mBillItemList);
                break;
            case R.id.btn_bill_pay:
                // Paying needs at least one line. The pay screen gets the user, the bill and its
                // lines, and onActivityResult reloads bills when it reports a split or a payment.
                if (mBillItemList.size() > 0) {
                    Intent intent = new Intent(this, ActivityCafePay.class);
                    intent.putExtra("User", mUser);
                    intent.putExtra("CurrentHeader", mCurrentHeader);
                    intent.putExtra("BillItemList", mBillItemList);
                    startActivityForResult(intent, REQUEST_NEW_PAY);
                } else {
                    Snackbar.make(mViewRoot, getString(R.string.add_to_order), Snackbar.LENGTH_LONG).show();
                }
                break;
            case R.id.btn_bill_up:
                onBackPressed();
                break;
            case R.id.btn_new_bill:
                // The table picker returns a Table, and onActivityResult turns it into an
                // INSERT_BILL task.
                Intent intent = new Intent(this, ActivityCafeTable.class);
                startActivityForResult(intent, REQUEST_SELECT_TABLE);
                break;
            case R.id.btn_ord_reset:
                // Reset needs a selected bill whose item pane is on screen; otherwise a snackbar
                // asks the user to select a bill.
                if (mCurrentHeader == null || mRvBillItem.getVisibility() != View.VISIBLE) {
                    Snackbar.make(mViewRoot, getString(R.string.select_bill), Snackbar.LENGTH_LONG).show();
                } else {
                    mAsyncCafe = new AsyncCafe(this, RESET_BILL);
                    mAsyncCafe.execute(mCurrentHeader, mBillItemList);
                }
                break;
            // The yellow button and a tap on the bill header strip both act like Back, leaving the
            // selected bill for the list.
            case R.id.btn_yellow:
            case R.id.ll_bill_header:
                onBackPressed();
                break;
            case R.id.ib_cafe_view_settings:
                showCafeViewSettingsDialog();
                break;
            case R.id.ib_prro_btn:
                openPrroActivity();
                break;
            case R.id.ib_show_menu_ext:
                // The overflow menu offers the daily report, exit (through the same Back logic),
                // the booking screen, and a not-implemented toast for any other entry.
                PopupMenu popupMenu = new PopupMenu(getContext(), v, Gravity.END);
                popupMenu.getMenuInflater().inflate(R.menu.cafe_menu_ext, popupMenu.getMenu());
                popupMenu.show();
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_daily_report:
                                requestDailyReport();
                                break;
                            case R.id.action_exit:
                                onBackPressed();
                                break;
                            case R.id.action_show_booking:
                                startActivity(new Intent(ActivityCafe.this, BookingHostActivity.class));
                                break;
                            default:
                                Toast.makeText(getContext(), getString(R.string.will_be_implemented), Toast.LENGTH_SHORT).show();
                                break;
                        }
                        return true;
                    }
                });
                break;
        }
    }

    /**
     * Back works in two steps: inside a bill it only clears the selection and returns to the bill
     * list; on the list it asks before finishing the activity.
     */
    @Override
    public void onBackPressed() {
        if (mCurrentHeader != null) {
            mCurrentHeader = null;
            updateBillHeaderFooter();
        } else {
            new GreenRedDialog.Builder(this)
                    .setMessage(getString(R.string.change_user))
                    .setPositiveButton(getString(R.string.yes), (dialog, which) -> finish())
                    .setNegativeButton(getString(R.string.no), null)
                    .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // new table
        if (requestCode == REQUEST_SELECT_TABLE && resultCode == RESULT_OK && data != null) {
            Table table = data.getParcelableExtra("Table");
            if (table != null) {
                mAsyncCafe = new AsyncCafe(ActivityCafe.this, INSERT_BILL);
                mAsyncCafe.execute(mUser, table);
            }
        } else if (requestCode == REQUEST_NEW_PAY && resultCode == RESULT_OK && data != null &&
                (data.getBooleanExtra("IsBillDivided", false) ||
                        data.getBooleanExtra("IsBillPaid", false))) {
            // After a payment or a split, all headers are reloaded. The LOAD_BILL_HEADERS result
            // also clears mCurrentHeader, so the screen returns to the bill list.
            mAsyncCafe = new AsyncCafe(ActivityCafe.this, LOAD_BILL_HEADERS);
            mAsyncCafe.execute(mUser);
        }
    }

    private void requestDailyReport() {
        // Only one daily report task may run at a time. The reference stays set until postResult
        // clears it, or the task finished while no screen was attached.
        if (mAsyncDailyReport != null && mAsyncDailyReport.getStatus() != AsyncTask.Status.FINISHED) return;
        mAsyncDailyReport = new AsyncDailyReport(this, DAILY_REPORT_BUILD);
        mAsyncDailyReport.execute(mUser);
    }

    /**
     * Keeps the formatted report text so that printing, and a retry after a print failure, can
     * resend it later, even after recreation. The fiscal preview layout is reused, with its
     * continue button relabelled as Close.
     */
    private void showDailyReportDialog(AsyncDailyReport.DayReportData reportData) {
        if (reportData == null) return;
        mDailyReportFormattedText = reportData.formattedText;
        View dialogView = Util.createPreviewDialogView(LayoutInflater.from(this), getString(R.string.daily_report), reportData.headerMeta, null,
                getString(R.string.daily_report_preview_title), reportData.previewText, null);
        Button continueButton = dialogView.findViewById(R.id.btn_fiscal_continue);
        if (continueButton != null) {
            continueButton.setText(R.string.close_);
        }
        androidx.appcompat.app.AlertDialog previewDialog =
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setView(dialogView)
                        .setCancelable(false)
                        .create();
        dialogView.findViewById(R.id.btn_fiscal_continue).setOnClickListener(v -> previewDialog.dismiss());
        // Share sends the preview text and falls back to the formatted text when the preview is
        // null or empty.
        dialogView.findViewById(R.id.btn_fiscal_share).setOnClickListener(v -> {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.daily_report));
            sendIntent.putExtra(Intent.EXTRA_TEXT,
                    StringUtils.defaultIfEmpty(reportData.previewText != null ? reportData.previewText.toString() : null, mDailyReportFormattedText));
            startActivity(Intent.createChooser(sendIntent, getString(R.string.send)));
        });
        // Print closes the preview first and starts DAILY_REPORT_PRINT only when there is
        // formatted text to send.
        dialogView.findViewById(R.id.btn_fiscal_print).setOnClickListener(v -> {
            previewDialog.dismiss();
            if (StringUtils.isBlank(mDailyReportFormattedText)) return;
            mAsyncDailyReport = new AsyncDailyReport(this, DAILY_REPORT_PRINT);
            mAsyncDailyReport.execute(mUser, mDailyReportFormattedText);
        });
        previewDialog.show();
        // Styling is applied after show(), once the dialog window exists.
        Util.stylePreviewDialogWindow(previewDialog);
    }

    /**
     * Print failures of the daily report get this dialog, with the exception message and a retry
     * that resends the stored text, instead of the generic error dialog.
     */
    private void showDailyReportPrintError(Exception error) {
        new GreenRedDialog.Builder(this)
                .setTitle(getString(R.string.print_failed))
                .setMessage(getString(R.string.exception_happened_when_printing) + "\n" +
                        getString(R.string.more_details_colon_) + " " + error.getMessage())
                .setPositiveButton(getString(R.string.retry), (dialog, which) -> {
                    if (StringUtils.isBlank(mDailyReportFormattedText)) return;
                    mAsyncDailyReport = new AsyncDailyReport(this, DAILY_REPORT_PRINT);
                    mAsyncDailyReport.execute(mUser, mDailyReportFormattedText);
                })
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false)
                .show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // On a configuration change tasks are detached before the state is saved so a result does
        // not reach the activity being destroyed. onRestoreInstanceState attaches them to the new
        // instance.
        if (mAsyncCafe != null && isChangingConfigurations()) {
            mAsyncCafe.onDetached();
        }
        if (mAsyncCatalog != null && isChangingConfigurations()) {
            mAsyncCatalog.onDetached();
        }
        if (mAsyncDailyReport != null && isChangingConfigurations()) {
            mAsyncDailyReport.onDetached();
        }
        // Every key written here is read back by the same name in onCreate.
        outState.putParcelableArrayList("BillItemList", mBillItemList);
        outState.putParcelableArrayList("BillHeaderList", mBillHeaderList);

        outState.putParcelable("CurrentHeader", mCurrentHeader);
        outState.putParcelableArrayList("CategoriesAll", mCategoriesAll);
        outState.putParcelableArrayList("CategoriesDisplayed", mCategoriesDisplayed);
        outState.putParcelable("CategoryCurrent", mCategoryCurrent);
        outState.putParcelableArrayList("ItemList", mItemList);
        outState.putBoolean("IsSearchItemDisplayed", mIsSearchItemDisplayed);
        outState.putString("DailyReportFormattedText", mDailyReportFormattedText);
        outState.putInt("CafeCategoryScaleLevel", mCafeCategoryScaleLevel);
        outState.putInt("CafeItemScaleLevel", mCafeItemScaleLevel);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Each task still referenced from the static fields is pointed at this new instance, so
        // its pending result reaches the current screen.
        if (mAsyncCafe != null) {
            mAsyncCafe.onAttached(this);
        }
        if (mAsyncCatalog != null) {
            mAsyncCatalog.onAttached(this);
        }
        if (mAsyncDailyReport != null) {
            mAsyncDailyReport.onAttached(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the scale dialog so its window does not outlive the activity. Its dismiss
        // listener also rolls back unsaved levels.
        if (mCafeViewSettingsDialog != null) {
            mCafeViewSettingsDialog.dismiss();
            mCafeViewSettingsDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void showProgress(AsyncAction asyncAction, boolean active) {
        // Groups actions by the pane they block. Disabling the item grid is also a busy flag: item
        // clicks and handleSelectedCafeItem check mRvItem.isEnabled() and ignore taps while a
        // search or category load runs. Actions not listed here, such as LOAD_CATEGORIES,
        // INSERT_BILL and RESET_BILL, show no indicator.
        switch (asyncAction) {
            case LOAD_BILL_HEADERS:
            case DELETE_BILL_HEADER:
            case ORDER_BILL_ITEMS:
            case LOAD_BILL_ITEMS:
            case DELETE_ITEM:
            case PRINT_ORDER_BILL_ITEMS:
            case DAILY_REPORT_BUILD:
            case DAILY_REPORT_PRINT:
                mViewProgressBill.setVisibility(active ? View.VISIBLE : View.GONE);
                mRvBillHeader.setEnabled(!active);
                mRvBillItem.setEnabled(!active);
                break;
            case SEARCH_ITEM:
            case LOAD_CATEGORY_ITEMS:
                mViewProgressItem.setVisibility(active ? View.VISIBLE : View.GONE);
                mRvCategory.setEnabled(!active);
                mRvItem.setEnabled(!active);
                break;
            case INSERT_ITEM:
            case UPDATE_ITEM:
                // The dialog progress view only exists while an edit or insert dialog supplies it,
                // so it is null-checked.
                if (mViewDialogProgress != null)
                    mViewDialogProgress.setVisibility(active ? View.VISIBLE : View.GONE);
                break;
        }
    }

    @Override
    public void postResult(AsyncAction action, MyAsyncTaskResult aRes) {
        // Each result clears only the reference of the task type that finished.
        // requestDailyReport relies on this to allow a new report after its result arrives.
        if (action == DAILY_REPORT_BUILD || action == DAILY_REPORT_PRINT) mAsyncDailyReport = null;
        else if (action == SEARCH_ITEM || action == LOAD_CATEGORY_ITEMS || action == LOAD_CATEGORIES) mAsyncCatalog = null;
        else mAsyncCafe = null;

        // Errors show the exception message in a dialog. After a failed delete, the whole list is
        // redrawn so a half-swiped row snaps back.
        if (aRes.getError() != null) {
            if (action == DAILY_REPORT_PRINT) {
                showDailyReportPrintError(aRes.getError());
                return;
            }
            String errorMessage = aRes.getError().getLocalizedMessage();
            new GreenRedDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.ok_, null)
                    .show();
            switch (action) {
                case DELETE_BILL_HEADER:
                    mAdapterBillHeader.notifyDataSetChanged();
                    break;
                case DELETE_ITEM:
                    mAdapterBillItem.notifyDataSetChanged();
                    break;
            }
        } else {
            // Each action packs its results into an Object[] whose slots are read by position in
            // the cases below.
            Object[] oRes = aRes.getResult() != null ? (Object[]) aRes.getResult() : null;
            switch (action) {
                case LOAD_BILL_HEADERS:
                    // A full reload drops the selected bill, so the screen returns to the bill
                    // list with fresh totals.
                    mCurrentHeader = null;
                    mBillHeaderList = (ArrayList<BillHeader>) oRes[0];
                    mAdapterBillHeader.notifyDataSetChanged();
                    updateBillHeaderFooter();
                    break;
                case LOAD_BILL_ITEMS:
                    // Slot 0 is the selected bill's header and slot 1 its lines; together they
                    // switch the left pane to the item view.
                    mCurrentHeader = (BillHeader) oRes[0];
                    mBillItemList = (ArrayList<BillItem>) oRes[1];
                    mAdapterBillItem.notifyDataSetChanged();
                    updateBillHeaderFooter();
                    break;
                case ORDER_BILL_ITEMS:
                case RESET_BILL:
                    // The position is looked up with the header object still held in the list,
                    // before mCurrentHeader is replaced by the returned header in slot 0.
                    int pos = mBillHeaderList.indexOf(mCurrentHeader);
                    mCurrentHeader = (BillHeader) oRes[0];
                    mBillHeaderList.set(pos, mCurrentHeader);
                    mAdapterBillHeader.notifyItemChanged(pos);

                    mBillItemList = (ArrayList<BillItem>) oRes[1];
                    mAdapterBillItem.notifyDataSetChanged();
                    updateSummaryTextViews();
                    // fall through: check for an order printing error
                case PRINT_ORDER_BILL_ITEMS:
                    // Slot 2, when present, is the exception from order printing and slot 3 the
                    // lines to reprint. Retry sends them as PRINT_ORDER_BILL_ITEMS, whose result
                    // comes back into this same case.
                    if (oRes.length <= 2 || oRes[2] == null) break;
                    Exception exPrint = (Exception) oRes[2];
                    new GreenRedDialog.Builder(this)
                            .setTitle(getString(R.string.print_failed))
                            .setMessage(getString(R.string.exception_happened_when_order_printing) + "\n" +
                                    getString(R.string.more_details_colon_) + " " + exPrint.getMessage())
                            .setPositiveButton(getString(R.string.try_again), (dialog, which) -> {
                                ArrayList billItem = (ArrayList<Object>) oRes[3];
                                mAsyncCafe = new AsyncCafe(ActivityCafe.this, PRINT_ORDER_BILL_ITEMS);
                                mAsyncCafe.execute(mUser, mCurrentHeader, billItem);
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .setCancelable(false)
                            .show();
                    break;
                case DAILY_REPORT_BUILD:
                    showDailyReportDialog((AsyncDailyReport.DayReportData) oRes[0]);
                    break;
                case SEARCH_ITEM:
                    // Search results fall through into the category-items case, which stores the
                    // list and shows the item grid. The search text is selected so the next typed
                    // or scanned code replaces it.
                    mIsSearchItemDisplayed = true;
                    mEditSearchItem.setSelection(0, mEditSearchItem.getText().length());
                    mEditSearchItem.requestFocus();
                    updateItemHeader();
                case LOAD_CATEGORY_ITEMS:
                    mItemList = (ArrayList<Item>) oRes[0];
                    mAdapterItem.notifyDataSetChanged();
                    mRvCategory.setVisibility(View.GONE);
                    mRvItem.setVisibility(View.VISIBLE);
                    // Slot 1 carries the query. When a bill is open and exactly one ordinary item
                    // has a code equal to the query, that item is added at once, so scanning its
                    // barcode behaves like tapping it.
                    if (action == AsyncAction.SEARCH_ITEM && shouldAutoOpenSearchItemDialog(oRes != null && oRes.length > 1 ? (String) oRes[1] : null)) {
                        handleSelectedCafeItem(mItemList.get(0));
                    }
                    break;
                case DELETE_BILL_HEADER:
                    // After removal, the rows that follow are rebound, since their positions
                    // shifted. For example, deleting position 1 of 5 notifies a range of 3
                    // starting at 1.
                    BillHeader delHeader = (BillHeader) oRes[0];
                    pos = mBillHeaderList.indexOf(delHeader);
                    mBillHeaderList.remove(pos);
                    mAdapterBillHeader.notifyItemRemoved(pos);
                    mAdapterBillHeader.notifyItemRangeChanged(pos, mBillHeaderList.size() - pos);
                    updateSummaryTextViews();
                    break;
                case UPDATE_ITEM:
                    pos = mBillHeaderList.indexOf(mCurrentHeader);
                    mCurrentHeader = (BillHeader) oRes[0];
                    mBillHeaderList.set(pos, mCurrentHeader);
                    mAdapterBillHeader.notifyItemChanged(pos);

                    // Slot 1 is the line as it sits in the list and slot 2 its updated copy, which
                    // replaces it in place. The edit dialog closes only on success, so after a
                    // failure it stays open for another try.
                    BillItem clonedBillItem = (BillItem) oRes[1];
                    BillItem updateBillItem = (BillItem) oRes[2];
                    pos = mBillItemList.indexOf(clonedBillItem);
                    mBillItemList.set(pos, updateBillItem);
                    mAdapterBillItem.notifyItemChanged(pos);

                    if (mDialogEditQty != null) mDialogEditQty.dismiss();
                    updateSummaryTextViews();
                    break;
                case DELETE_ITEM:
                    pos = mBillHeaderList.indexOf(mCurrentHeader);
                    mCurrentHeader = (BillHeader) oRes[0];
                    mBillHeaderList.set(pos, mCurrentHeader);
                    mAdapterBillHeader.notifyItemChanged(pos);
                    // Slot 1 is the deleted line; it is found by indexOf and removed, and slot 0
                    // supplies the refreshed header.
                    pos = mBillItemList.indexOf(oRes[1]);
                    mBillItemList.remove(pos);
                    mAdapterBillItem.notifyItemRemoved(pos);
                    updateSummaryTextViews();
                    break;
                case INSERT_ITEM:
                    BillItem billItem = (BillItem) oRes[0];
                    mBillItemList.add(billItem);
                    mAdapterBillItem.notifyDataSetChanged();
                    mRvBillItem.scrollToPosition(mBillItemList.size() - 1);

                    pos = mBillHeaderList.indexOf(mCurrentHeader);
                    mCurrentHeader = BillHeader.create(mCurrentHeader.number(), mCurrentHeader.tableNumber(), mCurrentHeader.tableName(),
                            mCurrentHeader.sumOrdered(), mAdapterBillItem.getItemQty(), mAdapterBillItem.getItemSum());
                    mBillHeaderList.set(pos, mCurrentHeader);
                    mAdapterBillHeader.notifyItemChanged(pos);

                    if (mDialogEditQty != null) mDialogEditQty.dismiss();
                    updateSummaryTextViews();
                    break;
                case INSERT_BILL:
                    // The new bill is appended, selected and shown with an empty line list.
                    mCurrentHeader = (BillHeader) oRes[0];
                    mBillHeaderList.add(mCurrentHeader);
                    mAdapterBillHeader.notifyDataSetChanged();
                    mRvBillHeader.scrollToPosition(mBillHeaderList.size() - 1);
                    mBillItemList.clear();
                    mAdapterBillItem.notifyDataSetChanged();
                    updateBillHeaderFooter();
                    break;
                case LOAD_CATEGORIES:
                    // Slot 1 is the starting category, which may be null for the root; the
                    // displayed children and the breadcrumb are derived from it.
                    mCategoriesAll = (ArrayList<Category>) oRes[0];
                    mCategoryCurrent = (Category) oRes[1];
                    mCategoriesDisplayed.clear();
                    // отображаемые категории из всех, выборка по PUIN и упрятываем .uin() == 0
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
            }
        }
    }

    /**
     * The top-left button shows the logout icon on the bill list and the undo icon inside a bill,
     * which matches what Back does in each state.
     */
    private void updateBillHeaderFooter() {
        mBtnBillUp.setImageDrawable(mCurrentHeader == null ? logoutDrawable : undoDrawable);
        mRvBillHeader.setVisibility(mCurrentHeader != null ? View.GONE : View.VISIBLE);
        mRvBillItem.setVisibility(mCurrentHeader != null ? View.VISIBLE : View.GONE);
        updateSummaryTextViews();
    }

    /**
     * Shows "parent / current" using display names, only the current name when there is no parent,
     * or the search label while search results are shown.
     */
    private void updateItemHeader() {
        if (mIsSearchItemDisplayed) {
            mTvItemHeader.setText(R.string.search);
        } else {
            Category catUp = getCategoryUp(mCategoryCurrent);
            mTvItemHeader.setText((catUp != null ? getVisualCategoryName(catUp.name()) + " / " : "") + (mCategoryCurrent != null ? getVisualCategoryName(mCategoryCurrent.name()) : ""));
        }
    }

    /**
     * Slider moves apply immediately as a live preview. The levels captured at open are restored
     * on dismiss unless Save ran, and Save only persists and then dismisses. The one-element array
     * is a flag the lambdas can set. A second tap while the dialog is showing is ignored.
     */
    private void showCafeViewSettingsDialog() {
        if (mCafeViewSettingsDialog != null && mCafeViewSettingsDialog.isShowing()) {
            return;
        }
        int originalCategoryScaleLevel = mCafeCategoryScaleLevel;
        int originalItemScaleLevel = mCafeItemScaleLevel;
        final boolean[] saved = new boolean[]{false};
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_boutique_view_settings, null, false);
        TextView tvCategoryScaleValue = dialogView.findViewById(R.id.tv_boutique_category_scale_value);
        TextView tvItemScaleValue = dialogView.findViewById(R.id.tv_boutique_item_scale_value);
        Slider categoryScaleSlider = dialogView.findViewById(R.id.slider_boutique_category_scale);
        Slider itemScaleSlider = dialogView.findViewById(R.id.slider_boutique_item_scale);
        MaterialButton btnClose = dialogView.findViewById(R.id.btn_boutique_view_close);
        MaterialButton btnSave = dialogView.findViewById(R.id.btn_boutique_view_save);

        categoryScaleSlider.setValueFrom(0f);
        // Each slider runs 0..3 in steps of 1, one step per entry of CAFE_SPAN_OPTIONS; the value
        // is rounded and clamped before use.
        categoryScaleSlider.setValueTo(CAFE_SPAN_OPTIONS.length - 1);
        categoryScaleSlider.setStepSize(1f);
        itemScaleSlider.setValueFrom(0f);
        itemScaleSlider.setValueTo(CAFE_SPAN_OPTIONS.length - 1);
        itemScaleSlider.setStepSize(1f);
        categoryScaleSlider.setValue(mCafeCategoryScaleLevel);
        itemScaleSlider.setValue(mCafeItemScaleLevel);
        tvCategoryScaleValue.setText(getCafeScaleSummary(mCafeCategoryScaleLevel));
        tvItemScaleValue.setText(getCafeScaleSummary(mCafeItemScaleLevel));

        categoryScaleSlider.addOnChangeListener((slider, value, fromUser) -> {
            mCafeCategoryScaleLevel = normalizeCafeScaleLevel(Math.round(value));
            tvCategoryScaleValue.setText(getCafeScaleSummary(mCafeCategoryScaleLevel));
            applyCafeGridScale();
        });
        itemScaleSlider.addOnChangeListener((slider, value, fromUser) -> {
            mCafeItemScaleLevel = normalizeCafeScaleLevel(Math.round(value));
            tvItemScaleValue.setText(getCafeScaleSummary(mCafeItemScaleLevel));
            applyCafeGridScale();
        });

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();
        // Because Save sets the flag before calling dismiss, this listener restores the old levels
        // only for Close or a cancel.
        dialog.setOnDismissListener(d -> {
            if (!saved[0]) {
                mCafeCategoryScaleLevel = originalCategoryScaleLevel;
                mCafeItemScaleLevel = originalItemScaleLevel;
                applyCafeGridScale();
            }
            mCafeViewSettingsDialog = null;
        });
        btnClose.setOnClickListener(v -> dialog.dismiss());
        btnSave.setOnClickListener(v -> {
            saved[0] = true;
            saveCafeViewSettingsAsync(mCafeCategoryScaleLevel, mCafeItemScaleLevel);
            dialog.dismiss();
        });

        mCafeViewSettingsDialog = dialog;
        dialog.show();
        Util.styleCardDialogWindow(dialog);
    }

    /**
     * Null checks let this run from onCreate before the views exist and from the settings loader
     * callback. requestLayout makes the new span count take effect.
     */
    private void applyCafeGridScale() {
        if (mCategoryGridLayoutManager != null) {
            mCategoryGridLayoutManager.setSpanCount(resolveCafeSpanCount(mCafeCategoryScaleLevel));
        }
        if (mItemGridLayoutManager != null) {
            mItemGridLayoutManager.setSpanCount(resolveCafeSpanCount(mCafeItemScaleLevel));
        }
        if (mRvCategory != null) {
            mRvCategory.requestLayout();
        }
        if (mRvItem != null) {
            mRvItem.requestLayout();
        }
    }

    /**
     * Clamps before indexing: level 7 becomes 3 and gives 5 columns; level -1 becomes 0 and gives
     * 2.
     */
    private int resolveCafeSpanCount(int level) {
        return CAFE_SPAN_OPTIONS[normalizeCafeScaleLevel(level)];
    }

    private int normalizeCafeScaleLevel(int level) {
        return Math.max(0, Math.min(level, CAFE_SPAN_OPTIONS.length - 1));
    }

    /**
     * Builds the slider caption from the level's label and its column count, for example the
     * standard label with 3.
     */
    private String getCafeScaleSummary(int level) {
        int normalized = normalizeCafeScaleLevel(level);
        return getString(
                R.string.boutique_view_scale_summary,
                getCafeScaleLabel(normalized),
                resolveCafeSpanCount(normalized)
        );
    }

    private String getCafeScaleLabel(int level) {
        int normalized = normalizeCafeScaleLevel(level);
        // Levels are normalized first, so the default branch is reached only by level 1.
        switch (normalized) {
            case 0:
                return getString(R.string.boutique_view_scale_large);
            case 2:
                return getString(R.string.boutique_view_scale_compact);
            case 3:
                return getString(R.string.boutique_view_scale_dense);
            case 1:
            default:
                return getString(R.string.boutique_view_scale_standard);
        }
    }

    private void loadCafeViewSettingsAsync() {
        // Runs the database reads on a plain thread. Starting from the current levels as defaults
        // means a missing row or a failed connection leaves the grids unchanged; failures are only
        // logged.
        new Thread(() -> {
            int loadedCategoryLevel = mCafeCategoryScaleLevel;
            int loadedItemLevel = mCafeItemScaleLevel;
            try (Connection conn = App.openConnection(App.DB_URL, App.DB_USER, App.DB_PASS)) {
                loadedCategoryLevel = loadConfUserInt(conn, mUser.id(), CONF_USER_CAFE_CAT_SCALE, loadedCategoryLevel);
                loadedItemLevel = loadConfUserInt(conn, mUser.id(), CONF_USER_CAFE_ITEM_SCALE, loadedItemLevel);
            } catch (Exception e) {
                Log.w(TAG, "Не удалось загрузить настройки cafe-плиток из Conf_user", e);
            }

            int finalCategoryLevel = normalizeCafeScaleLevel(loadedCategoryLevel);
            int finalItemLevel = normalizeCafeScaleLevel(loadedItemLevel);
            // Results go back to the UI thread and are dropped if the activity is finishing or
            // already destroyed by then.
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                mCafeCategoryScaleLevel = finalCategoryLevel;
                mCafeItemScaleLevel = finalItemLevel;
                applyCafeGridScale();
            });
        }, "cafe-view-load").start();
    }

    /**
     * Values are clamped on the calling thread before the write thread starts; a failed save is
     * only logged and the user is not told.
     */
    private void saveCafeViewSettingsAsync(int categoryScaleLevel, int itemScaleLevel) {
        int normalizedCategoryLevel = normalizeCafeScaleLevel(categoryScaleLevel);
        int normalizedItemLevel = normalizeCafeScaleLevel(itemScaleLevel);
        new Thread(() -> {
            try (Connection conn = App.openConnection(App.DB_URL, App.DB_USER, App.DB_PASS)) {
                saveConfUserInt(conn, mUser.id(), CONF_USER_CAFE_CAT_SCALE, normalizedCategoryLevel);
                saveConfUserInt(conn, mUser.id(), CONF_USER_CAFE_ITEM_SCALE, normalizedItemLevel);
            } catch (Exception e) {
                Log.w(TAG, "Не удалось сохранить настройки cafe-плиток в Conf_user", e);
            }
        }, "cafe-view-save").start();
    }

    private int loadConfUserInt(Connection conn, long userId, String nt, int defaultValue) throws SQLException {
        // Takes the newest row for the user and key by descending Ind. Val is trimmed and parsed,
        // and an empty or non-numeric value falls back to the default: " 2 " gives 2, "x" gives
        // defaultValue.
        String sql = "SELECT `Val` FROM `Conf_user` WHERE `User`=? AND `Nt`=? ORDER BY `Ind` DESC LIMIT 1";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, userId);
            ps.setString(2, nt);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return NumberUtils.toInt(StringUtils.trimToEmpty(rs.getString("Val")), defaultValue);
                }
            }
        }
        return defaultValue;
    }

    private void saveConfUserInt(Connection conn, long userId, String nt, int value) throws SQLException {
        // Removes every earlier row for this user and key before inserting, so the table keeps one
        // row per user and key.
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM `Conf_user` WHERE `User`=? AND `Nt`=?")) {
            ps.setLong(1, userId);
            ps.setString(2, nt);
            ps.executeUpdate();
        }
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO `Conf_user` (`Nt`, `Val`, `User`) VALUES (?, ?, ?)")) {
            ps.setString(1, nt);
            ps.setString(2, String.valueOf(value));
            ps.setLong(3, userId);
            ps.executeUpdate();
        }
    }

    /**
     * Looks up the image path under the img_lib asset folder. An empty path or a missing or
     * unreadable file yields null, which is then passed on as the local bitmap.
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
     * Null becomes an empty string. One fixed category name, matched case-insensitively, is
     * replaced by another display text; every other name is shown as stored.
     */
    private String getVisualCategoryName(String name) {
        String safeName = StringUtils.defaultString(name);
        return "Все товары".equalsIgnoreCase(safeName) ? "Всі товари" : safeName;
    }

    /**
     * Auto-adding a search hit needs an open bill and exactly one result whose code equals the
     * query. Discount cards and excise-tagged items are left to a manual tap, because they need
     * their own flow.
     */
    private boolean shouldAutoOpenSearchItemDialog(String query) {
        return mCurrentHeader != null
                && mItemList != null
                && mItemList.size() == 1
                && !StringUtils.isEmpty(query)
                && !mItemList.get(0).isDiscountCard()
                && !mItemList.get(0).isEtax()
                && StringUtils.equals(mItemList.get(0).code(), query);
    }

    /**
     * Category tiles: below the root, position 0 is a go-up tile and child categories start at
     * position 1; at the root there is no go-up tile.
     */
    public class AdapterCategory extends RecyclerView.Adapter<AdapterCategory.CatViewHolder> {
        Bitmap mNoPhoto = Util.drawableToBitmap(ActivityCafe.this.getDrawable(R.drawable.ic_no_photo));
        Bitmap mUndoButton = Util.drawableToBitmap(ActivityCafe.this.getDrawable(R.drawable.ic_undo_button));

        AdapterCategory() {
        }

        @Override
        public int getItemCount() {
            // For example, 4 children under a non-root category give 5 tiles, and 4 at the root
            // give 4.
            return (mCategoryCurrent != null && mCategoryCurrent.uin() != 0) ? mCategoriesDisplayed.size() + 1 : mCategoriesDisplayed.size();
        }

        @NonNull
        @Override
        public CatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_category_boutique, parent, false);
            return new CatViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CatViewHolder holder, int position) {
            // Branches on the current category's uin being above 0; below the root, positions past
            // 0 map to index position - 1 of the displayed list.
            if (mCategoryCurrent.uin() > 0) {
                if (position == 0) {
                    int iconInset = ActivityCafe.this.getResources().getDimensionPixelSize(R.dimen.boutique_nav_icon_inset);
                    holder.ivImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    holder.ivImage.setPadding(iconInset, iconInset, iconInset, iconInset);
                    holder.ivImage.setColorFilter(ContextCompat.getColor(ActivityCafe.this, R.color.fin_text_secondary));
                    holder.ivImage.setImageDrawable(ActivityCafe.this.getResources().getDrawable(R.drawable.ic_undo_button_24px));
                    holder.tvName.setText(ActivityCafe.this.getString(R.string.go_up));
                } else {
                    holder.ivImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    holder.ivImage.setPadding(0, 0, 0, 0);
                    holder.ivImage.clearColorFilter();
                    Category catPos = mCategoriesDisplayed.get(position - 1);
                    Bitmap categoryBitmap = loadCategoryAssetBitmap(catPos.imagePath());
                    ImageSyncUrls.loadCategoryThumbPreferRemote(
                            holder.ivImage,
                            String.valueOf(catPos.uin()),
                            categoryBitmap,
                            R.drawable.ic_no_photo
                    );
                    holder.tvName.setText(getVisualCategoryName(catPos.name()));
                }
            } else {
                holder.ivImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.ivImage.setPadding(0, 0, 0, 0);
                holder.ivImage.clearColorFilter();
                Category catPos = mCategoriesDisplayed.get(position);
                Bitmap categoryBitmap = loadCategoryAssetBitmap(catPos.imagePath());
                ImageSyncUrls.loadCategoryThumbPreferRemote(
                        holder.ivImage,
                        String.valueOf(catPos.uin()),
                        categoryBitmap,
                        R.drawable.ic_no_photo
                );
                holder.tvName.setText(getVisualCategoryName(catPos.name()));
            }
        }

        @Override
        public void onViewAttachedToWindow(@NonNull CatViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            // The listener is installed on attach and removed on detach, and it reads the holder's
            // position at click time, so a rebound holder never acts on a stale index.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    // позиция 0 вне корня — переход на уровень выше
                    if (position == 0 && mCategoryCurrent != null && mCategoryCurrent.uin() != 0)
                        mCategoryCurrent = getCategoryUp(mCategoryCurrent);
                    else {
                        // Removes the go-up slot from the index before reading the displayed list;
                        // an out-of-range result is ignored.
                        if (mCategoryCurrent != null && mCategoryCurrent.uin() != 0) position--;
                        if (!isValidAdapterPosition(mCategoriesDisplayed, position)) return;
                        mCategoryCurrent = mCategoriesDisplayed.get(position);
                    }

                    // Categories at level 0 are browsed locally by refiltering mCategoriesAll for
                    // the new current category. Deeper categories load their goods through
                    // LOAD_CATEGORY_ITEMS, and the item grid replaces this one when that result
                    // arrives.
                    if (mCategoryCurrent.level() < 1) {
                        mCategoriesDisplayed.clear();
                        for (int i = 0; i < mCategoriesAll.size(); i++) {
                            if (mCategoriesAll.get(i).puin() == (mCategoryCurrent != null ? mCategoryCurrent.uin() : 0) && mCategoriesAll.get(i).uin() > 0) {
                                mCategoriesDisplayed.add(mCategoriesAll.get(i));
                            }
                        }
                    } else {
                        mAsyncCatalog = new AsyncCatalog(ActivityCafe.this, LOAD_CATEGORY_ITEMS);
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

            CatViewHolder(View itemView) {
                super(itemView);
                ivImage = itemView.findViewById(R.id.iv_image);
                tvName = itemView.findViewById(R.id.tvItemName);
            }
        }
    }

    AdapterCategory mAdapterCategory;

    /**
     * Finds the parent by a linear search for the entry whose uin equals the child's puin. Returns
     * null for a null category, for a category with uin 0 or less, or when no parent is listed.
     */
    public Category getCategoryUp(Category catDown) {
        if (catDown == null) {
            return null;
        }
        if (catDown.uin() > 0) {
            for (int i = 0; i < mCategoriesAll.size(); i++) {
                if (mCategoriesAll.get(i).uin() == catDown.puin()) {
                    return mCategoriesAll.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Item tiles: position 0 is always the go-up tile and goods start at position 1, so an empty
     * or null list still shows one tile.
     */
    public class AdapterItem extends RecyclerView.Adapter<AdapterItem.ItemViewHolder> {
        Bitmap mNoPhoto = Util.drawableToBitmap(ActivityCafe.this.getDrawable(R.drawable.ic_no_photo));
        Bitmap mUndoButton = Util.drawableToBitmap(ActivityCafe.this.getDrawable(R.drawable.ic_undo_button));

        AdapterItem() {
        }

        @Override
        public int getItemCount() {
            return mItemList != null ? mItemList.size() + 1 : 1;
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_item_boutique, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            Bitmap bitmap;
            if (position == 0) { // go up
                holder.ivImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.ivImage.setImageBitmap(mUndoButton);
                holder.tvName.setText(R.string.go_up);
                holder.tvPrice.setText(null);
                holder.tvCode.setText(null);
            } else {
                holder.ivImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Item item = mItemList.get(position - 1);
                // A bundled asset image is preferred. When the item has no path or the asset
                // cannot be opened, the thumbnail is requested by item code instead.
                try (InputStream is = StringUtils.isNotEmpty(item.imagePath()) ? ActivityCafe.this.getAssets().open(FilenameUtils.concat("img_lib", item.imagePath())) : null) {
                    bitmap = is != null ? BitmapFactory.decodeStream(is) : null;
                } catch (IOException e) {
                    bitmap = null;
                }
                if (bitmap != null) {
                    holder.ivImage.setImageBitmap(bitmap);
                } else {
                    ImageSyncUrls.loadGoodsThumb(holder.ivImage, item.code(), R.drawable.ic_no_photo);
                }

                holder.tvName.setText(item.name());
                holder.tvCode.setText(formatCafeWeightCode(item.code(), item.measureUnit()));
                // Discount cards show their price as a percentage; other goods show it with the
                // currency string.
                holder.tvPrice.setText(String.format("%.2f", item.price()) + " " + (item.isDiscountCard() ? "%" : getString(R.string.uah)));
            }
        }

        @Override
        public void onViewAttachedToWindow(@NonNull ItemViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    if (position == 0) { // back IS_SEARCH_ITEM_DISPLAYED
                        // From search results, the grid returns to the same category view without
                        // moving. From a category's goods it moves up, because the current
                        // category is the one whose goods were shown.
                        mCategoryCurrent = mIsSearchItemDisplayed ? mCategoryCurrent : getCategoryUp(mCategoryCurrent);
                        mIsSearchItemDisplayed = false;
                        updateItemHeader();
                        mAdapterCategory.notifyDataSetChanged();
                        mRvCategory.setVisibility(View.VISIBLE);
                        mRvItem.setVisibility(View.GONE);
                    } else if (mRvItem.isEnabled()) {
                        position--;
                        if (!isValidAdapterPosition(mItemList, position)) return;
                        Item item = mItemList.get(position);
                        handleSelectedCafeItem(item);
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
            TextView tvName, tvCode, tvPrice;
            ImageView ivImage;

            ItemViewHolder(View itemView) {
                super(itemView);
                tvName = itemView.findViewById(R.id.tvItemName);
                ivImage = itemView.findViewById(R.id.ivItemImage);
                tvCode = itemView.findViewById(R.id.tvItemId);
                tvPrice = itemView.findViewById(R.id.tvItemPrice);
            }
        }
    }

    AdapterItem mAdapterItem;

    /**
     * Bill list rows; a tap loads that bill's lines, and the LOAD_BILL_ITEMS result makes it the
     * current bill.
     */
    public class AdapterBillHeader extends RecyclerView.Adapter<AdapterBillHeader.HeaderViewHolder> {

        @NonNull
        @Override
        public HeaderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_bill_header, parent, false);
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull AdapterBillHeader.HeaderViewHolder holder, int position) {
            holder.tvBillText.setText("№" + mBillHeaderList.get(position).number() + " - " + getString(R.string.table) + " " + mBillHeaderList.get(position).tableName());
            // Only one of the two sum views is visible: the ordered-sum view when the whole bill
            // has been ordered (an exact double comparison of total and ordered sum), otherwise
            // the total view.
            if (mBillHeaderList.get(position).sumTotal() == mBillHeaderList.get(position).sumOrdered()) {
                holder.tvBillSumOrdered.setVisibility(View.VISIBLE);
                holder.tvBillSumOrdered.setText(String.format("%.2f", mBillHeaderList.get(position).sumOrdered()));
                holder.tvBillSum.setVisibility(View.GONE);
            } else {
                holder.tvBillSum.setVisibility(View.VISIBLE);
                holder.tvBillSum.setText(String.format("%.2f", mBillHeaderList.get(position).sumTotal()));
                holder.tvBillSumOrdered.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return mBillHeaderList.size();
        }

        @Override
        public void onViewAttachedToWindow(@NonNull HeaderViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (!isValidAdapterPosition(mBillHeaderList, position)) return;
                    mAsyncCafe = new AsyncCafe(ActivityCafe.this, LOAD_BILL_ITEMS);
                    mAsyncCafe.execute(mBillHeaderList.get(position));
                }
            });
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull HeaderViewHolder holder) {
            holder.itemView.setOnClickListener(null);
            super.onViewDetachedFromWindow(holder);
        }

        /**
         * Both footer totals sum over every bill in the list; updateSummaryTextViews uses them
         * when no bill is selected.
         */
        public double getHeaderSum() {
            double res = 0;
            for (int i = 0; i < mBillHeaderList.size(); i++) {
                res += mBillHeaderList.get(i).sumTotal();
            }
            return res;
        }

        public double getHeaderSumOrdered() {
            double res = 0;
            for (int i = 0; i < mBillHeaderList.size(); i++) {
                res += mBillHeaderList.get(i).sumOrdered();
            }
            return res;
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            TextView tvBillSum, tvBillText, tvBillSumOrdered;

            HeaderViewHolder(View itemView) {
                super(itemView);
                tvBillText = itemView.findViewById(R.id.tv_bill_text);
                tvBillSum = itemView.findViewById(R.id.tv_bill_sum);
                tvBillSumOrdered = itemView.findViewById(R.id.tv_bill_sum_ordered);
            }
        }
    }

    /**
     * Lines of the selected bill. The placeholder bitmap is created in onCreateViewHolder, which
     * always runs before the first bind, so it is set whenever a row is bound.
     */
    public class AdapterBillItem extends RecyclerView.Adapter<AdapterBillItem.ItemBillViewHolder> {
        Bitmap mNoPhoto;

        @NonNull
        @Override
        public ItemBillViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            mNoPhoto = Util.drawableToBitmap(ActivityCafe.this.getDrawable(R.drawable.ic_no_photo));
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_bill_item, parent, false);
            return new ItemBillViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final @NonNull ItemBillViewHolder holder, int position) {
            BillItem billItem = mBillItemList.get(position);
            try (InputStream is = StringUtils.isNotEmpty(billItem.imagePath()) ? ActivityCafe.this.getAssets().open(FilenameUtils.concat("img_lib", billItem.imagePath())) : null) {
                holder.ivImage.setImageBitmap(is != null ? BitmapFactory.decodeStream(is) : mNoPhoto);
            } catch (IOException e) {
                holder.ivImage.setImageBitmap(mNoPhoto);
            }
            // Discount-card lines show their code and a percentage and leave the sum empty; other
            // lines show quantity, price and line sum, for example 12.50 × 3 = 37.50.
            if (billItem.isDiscountCard()) {
                holder.tvName.setText(billItem.name());
                holder.tvQty.setText("#" + billItem.code());
                holder.tvPrice.setText(getString(R.string.discount) + String.format(": %.2f%%", billItem.price()));
                holder.tvSum.setText(null);
            } else {
                holder.tvName.setText(formatCafeBillItemName(billItem));
                holder.tvQty.setText(String.format("%s: %s", getString(R.string.quantity), Util.qtyToString(billItem)));
                holder.tvPrice.setText(getString(R.string.price) + ": " + String.format("%.2f", billItem.price()));
                holder.tvSum.setText(String.format("%.2f", billItem.price() * billItem.qty()));
            }
            holder.vEtax.setVisibility(!billItem.isEtax() ? View.GONE : View.VISIBLE);
            // Printed lines get a green tint; the else branch resets the background, because
            // recycled rows keep the colour from their last bind.
            if (billItem.printed() > 0) {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(ActivityCafe.this, R.color.semi_trans_green_A100));
            } else {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(ActivityCafe.this, R.color.transparent));
            }
        }

        @Override
        public int getItemCount() {
            return mBillItemList != null ? mBillItemList.size() : 0;
        }

        @Override
        public void onViewAttachedToWindow(@NonNull ItemBillViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While an edit dialog is open, further taps are ignored, so two dialogs never
                    // stack.
                    if (isEditQtyDialogShowing()) {
                        return;
                    }
                    int position = holder.getAdapterPosition();
                    if (!isValidAdapterPosition(mBillItemList, position)) return;
                    BillItem item = mBillItemList.get(position);
                    // Printed lines can be edited only by users whose level is "A".
                    if (item.printed() > 0 && !"A".equals(mUser.level())) {
                        new GreenRedDialog.Builder(ActivityCafe.this)
                                .setTitle(R.string.error)
                                .setMessage(R.string.edit_printed_items_disable_call_admin)
                                .setPositiveButton(R.string.ok_, null)
                                .show();
                        return;
                    }
                    EditItemDialog dialog = new EditItemDialog(getContext(), item)
                            .setEmphasizeFreePrice(true)
                            .setOnInputValueListener(
                                    (dialog1, qty, price, inputType) -> {
                                        if (qty > 0) {
                                            // обновление кол-ва и цены позиции
                                            mAsyncCafe = new AsyncCafe(ActivityCafe.this, UPDATE_ITEM);
                                            mAsyncCafe.execute(mCurrentHeader, item, qty, price);
                                        } else {
                                            new GreenRedDialog.Builder(ActivityCafe.this)
                                                    .setTitle("")
                                                    .setMessage(getString(R.string.are_you_sure_you_want_to_delete))
                                                    .setPositiveButton(R.string.delete, (dialog2, which) -> {
                                                        mAsyncCafe = new AsyncCafe(ActivityCafe.this, DELETE_ITEM);
                                                        mAsyncCafe.execute(mCurrentHeader, item);
                                                        mDialogEditQty.dismiss();
                                                    })
                                                    .setNegativeButton(R.string.keep, (dialog2, which) -> {
                                                        int index = mBillItemList != null ? mBillItemList.indexOf(item) : -1;
                                                        if (isValidAdapterPosition(mBillItemList, index)) {
                                                            mAdapterBillItem.notifyItemChanged(index);
                                                        } else {
                                                            mAdapterBillItem.notifyDataSetChanged();
                                                        }
                                                    })
                                                    .setCancelable(false)
                                                    .show();
                                        }
                                    });
                    showEditQtyDialog(dialog);
                }
            });
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull ItemBillViewHolder holder) {
            holder.itemView.setOnClickListener(null);
            super.onViewDetachedFromWindow(holder);
        }

        /**
         * Line total is price × qty summed over all lines. INSERT_ITEM uses these two sums to
         * rebuild the header, and the footer shows the sum.
         */
        public double getItemSum() {
            double res = 0;
            for (int i = 0; i < mBillItemList.size(); i++) {
                res += mBillItemList.get(i).price() * mBillItemList.get(i).qty();
            }
            return res;
        }

        public double getItemQty() {
            double res = 0;
            for (int i = 0; i < mBillItemList.size(); i++) {
                res += mBillItemList.get(i).qty();
            }
            return res;
        }

        public class ItemBillViewHolder extends RecyclerView.ViewHolder {
            TextView tvQty, tvName, tvPrice, tvSum;
            ImageView ivImage;
            View vEtax;

            ItemBillViewHolder(View itemView) {
                super(itemView);
                ivImage = itemView.findViewById(R.id.iv_item_image_holder);
                tvQty = itemView.findViewById(R.id.tv_qty_holder);
                tvName = itemView.findViewById(R.id.tv_name_item_holder);
                tvPrice = itemView.findViewById(R.id.tv_price_holder);
                tvSum = itemView.findViewById(R.id.tv_sum_holder);
                vEtax = itemView.findViewById(R.id.v_etax);
            }
        }
    }

    private boolean isValidAdapterPosition(ArrayList<?> list, int position) {
        // NO_POSITION is -1, so it is already excluded by the lower bound; together the checks
        // accept only indices inside a non-null list.
        return list != null && position != RecyclerView.NO_POSITION && position >= 0 && position < list.size();
    }

    /**
     * Adds a chosen item to the current bill. Order of checks: there must be a bill; the tap is
     * dropped while busy or while an edit dialog is open. Then exactly one branch runs: discount
     * card, excise tag, weighed goods needing a quantity, or a plain add of one unit (or the
     * scanned quantity).
     */
    private void handleSelectedCafeItem(Item item) {
        if (mCurrentHeader == null) {
            new GreenRedDialog.Builder(this)
                    .setMessage(getString(R.string.select_bill_before_add_item))
                    .setPositiveButton(R.string.ok_, null)
                    .show();
            return;
        }

        mEditSearchItem.clearFocus();
        if (!mRvItem.isEnabled() || isEditQtyDialogShowing()) {
            return;
        }

        // A bill takes at most one discount card. The card goes in as quantity 0 with its price,
        // which on card lines is shown as a percentage.
        if (item.isDiscountCard()) {
            for (BillItem billItem : mBillItemList) {
                if (billItem.isDiscountCard()) {
                    new GreenRedDialog.Builder(this)
                            .setMessage(getString(R.string.discount_card_has_been_added_to_bill))
                            .setPositiveButton(R.string.ok_, null)
                            .show();
                    return;
                }
            }
            mAsyncCafe = new AsyncCafe(ActivityCafe.this, INSERT_ITEM);
            mAsyncCafe.execute(mCurrentHeader, BillItem.create(0, item.code(), item.name(),
                    item.measureUnit(), item.isFreePrice(), item.printCategory(), item.isDiscountCard(), item.imagePath(),
                    item.price(), 0, 0, 0, 0,
                    item.printer(), item.isEtax()), (double) 0, item.price());
            return;
        }

        if (item.isEtax()) {
            // The one-slot array lets the save callback reach the dialog object, which is created
            // only after the callback is written.
            GreenRedDialog[] dialogHolder = new GreenRedDialog[1];
            GreenRedDialog etaxDialog = new GreenRedDialog(this, getString(R.string.tax_tag), getString(R.string.cancel), null, getString(R.string.save), (dialogInterface, s) -> {
                GreenRedDialog dialog = dialogHolder[0];
                String normalizedTag = EtaxDuplicateCheckHelper.normalizeTag(s);
                if (StringUtils.isEmpty(normalizedTag)) {
                    Util.getSnackBarError(mViewRoot, getString(R.string.etax_tag_not_input)).show();
                    return;
                }

                // Buttons stay disabled while the duplicate check runs. The callback drops the
                // result if the activity or the dialog has gone away in the meantime.
                dialog.setActionButtonsEnabled(false);
                EtaxDuplicateCheckHelper.checkTag(
                        mCurrentHeader != null ? mCurrentHeader.number() : null,
                        mUser != null ? mUser.kasm() : null,
                        mBillItemList,
                        null,
                        normalizedTag,
                        result -> {
                            if (isFinishing() || isDestroyed() || dialog == null || !dialog.isShowing()) {
                                return;
                            }

                            dialog.setActionButtonsEnabled(true);
                            // A lookup error blocks the insert only when no duplicates were found.
                            // If duplicates came back despite an error, the user still gets the
                            // warning and can continue.
                            if (result.getError() != null && !result.hasDuplicates()) {
                                Util.getSnackBarError(mViewRoot, StringUtils.defaultIfEmpty(
                                        result.getError().getLocalizedMessage(),
                                        getString(R.string.failed_to_load_data))).show();
                                return;
                            }

                            Runnable insertAction = () -> {
                                BillItem billItem = BillItem.create(0, item.code(), item.name(),
                                        item.measureUnit(), item.isFreePrice(), item.printCategory(), item.isDiscountCard(),
                                        item.imagePath(), item.price(), 0, 0, 0, 0, item.printer(), item.isEtax());
                                // The tag returned by the check is attached to the new line, which
                                // is always inserted with quantity 1 at the catalog price.
                                billItem.tags().add(result.getTag());
                                mAsyncCafe = new AsyncCafe(ActivityCafe.this, INSERT_ITEM);
                                mAsyncCafe.execute(mCurrentHeader, billItem, (double) 1, item.price());
                                dialog.dismiss();
                            };

                            if (result.hasDuplicates()) {
                                new GreenRedDialog.Builder(ActivityCafe.this)
                                        .setMessage(EtaxDuplicateCheckHelper.buildWarningMessage(ActivityCafe.this, result))
                                        .setPositiveButton(R.string.continue_, (dlg, which) -> insertAction.run())
                                        .setNegativeButton(R.string.return_to_edit, null)
                                        .setCancelable(false)
                                        .show();
                            } else {
                                insertAction.run();
                            }
                        });
            });
            dialogHolder[0] = etaxDialog;
            etaxDialog.getEditText().setVisibility(View.VISIBLE);
            // The save button does not close the dialog by itself, so an empty tag or a failed
            // check leaves it open; insertAction dismisses it after starting the insert.
            etaxDialog.setAutoDismissRightButton(false);
            etaxDialog.show();
            return;
        }

        Double scannedQtyOverride = item.scannedQtyOverride();
        // Weighed goods (measureUnit 1) without a scanned quantity open the quantity/price dialog.
        // The entered quantity is added to an existing unprinted line with the same code, or
        // starts a new line.
        if (item.measureUnit() == 1 && scannedQtyOverride == null) {
            EditItemDialog dialog = new EditItemDialog(getContext(), item)
                    .setEmphasizeFreePrice(true)
                    .setOnInputValueListener(
                            (dialog1, qty, price, inputType) -> {
                                if (qty > 0) {
                                    BillItem existingItem = findEditableCafeBillItem(item.code());
                                    if (existingItem != null) {
                                        mAsyncCafe = new AsyncCafe(ActivityCafe.this, UPDATE_ITEM);
                                        mAsyncCafe.execute(mCurrentHeader, existingItem, existingItem.qty() + qty, price);
                                    } else {
                                        BillItem billItem = BillItem.create(0, item.code(), item.name(),
                                                item.measureUnit(), item.isFreePrice(), item.printCategory(), item.isDiscountCard(),
                                                item.imagePath(), item.price(), 0, 0, 0, 0, item.printer(), item.isEtax());
                                        mAsyncCafe = new AsyncCafe(ActivityCafe.this, INSERT_ITEM);
                                        mAsyncCafe.execute(mCurrentHeader, billItem, qty, price);
                                    }
                                } else {
                                    // A non-positive quantity is refused by throwing
                                    // MyCustomException with the enter-quantity message from
                                    // inside the dialog's listener.
                                    throw new MyCustomException(getString(R.string.enter_quantity));
                                }
                            });
            showEditQtyDialog(dialog);
            return;
        }

        // Adds the scanned quantity, or 1, to an unprinted line with the same code at that line's
        // price. For example, 0.350 scanned onto a line of 1.200 sends UPDATE_ITEM with 1.550.
        double qtyToAdd = scannedQtyOverride != null ? scannedQtyOverride : 1.0;
        BillItem existingItem = findEditableCafeBillItem(item.code());
        if (existingItem != null) {
            mAsyncCafe = new AsyncCafe(ActivityCafe.this, UPDATE_ITEM);
            mAsyncCafe.execute(mCurrentHeader, existingItem, existingItem.qty() + qtyToAdd, existingItem.price());
            return;
        }

        BillItem billItem = BillItem.create(0, item.code(), item.name(), item.measureUnit(),
                item.isFreePrice(), item.printCategory(), item.isDiscountCard(), item.imagePath(), item.price(), 0, 0, 0, 0,
                item.printer(), item.isEtax());
        mAsyncCafe = new AsyncCafe(ActivityCafe.this, INSERT_ITEM);
        mAsyncCafe.execute(mCurrentHeader, billItem, qtyToAdd, item.price());
    }

    /**
     * Returns the first line with the same code that has not been printed. Printed lines are never
     * merged into, so items added after an order form a new line. An empty code never matches.
     */
    private BillItem findEditableCafeBillItem(String itemCode) {
        if (StringUtils.isEmpty(itemCode)) {
            return null;
        }
        for (BillItem billItem : mBillItemList) {
            if (StringUtils.equals(itemCode, billItem.code()) && billItem.printed() == 0) {
                return billItem;
            }
        }
        return null;
    }

    private boolean isEditQtyDialogShowing() {
        return mDialogEditQty != null && mDialogEditQty.isShowing();
    }

    /**
     * Does nothing while another edit dialog is open. The dismiss listener clears the field only
     * if it still points to this dialog, so a later dialog is never lost by an earlier one
     * closing.
     */
    private void showEditQtyDialog(EditItemDialog dialog) {
        if (isEditQtyDialogShowing()) {
            return;
        }
        mDialogEditQty = dialog;
        dialog.show();
        dialog.setOnDismissListener(d -> {
            if (mDialogEditQty == dialog) {
                mDialogEditQty = null;
            }
        });
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Blank codes give an empty label and other units a plain "# code". For weighed goods (unit
     * 1), the whole label is coloured and the "#" made bold: code "123" gives "# 123" with a bold
     * first character.
     */
    private CharSequence formatCafeWeightCode(String code, int measureUnit) {
        String safeCode = StringUtils.defaultString(code);
        if (StringUtils.isBlank(safeCode)) {
            return "";
        }
        String displayCode = "# " + safeCode;
        if (measureUnit != 1) {
            return displayCode;
        }

        SpannableString codeLabel = new SpannableString(displayCode);
        codeLabel.setSpan(
                new ForegroundColorSpan(ContextCompat.getColor(this, R.color.fin_info)),
                0,
                codeLabel.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        codeLabel.setSpan(
                new StyleSpan(Typeface.BOLD),
                0,
                1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        return codeLabel;
    }

    /**
     * Appends the code label after a space; when the code is blank, only the name is shown.
     */
    private CharSequence formatCafeBillItemName(BillItem billItem) {
        SpannableStringBuilder builder = new SpannableStringBuilder(StringUtils.defaultString(billItem.name()));
        CharSequence codeLabel = formatCafeWeightCode(billItem.code(), billItem.measureUnit());
        if (codeLabel.length() > 0) {
            builder.append(' ').append(codeLabel);
        }
        return builder;
    }

    private void setupButtons() {
        if (mCurrentHeader != null) {
            mBtnYellow.setEnabled(true);
            mBtnNewBill.setEnabled(false);

            // orderActive is true when any line is still unprinted. For a non-empty fully printed
            // bill, Order is hidden and Pay shown and enabled. With unprinted lines, Order and
            // Reset are enabled and Pay is hidden. For an empty bill, Order is visible but
            // disabled.
            boolean orderActive = false;
            for (int i = 0; i < mBillItemList.size(); i++) {
                if (mBillItemList.get(i).printed() == 0) {
                    orderActive = true;
                    break;
                }
            }
            mBtnOrdReset.setEnabled(orderActive);
            mBtnBillOrder.setVisibility(mBillItemList.size() != 0 && !orderActive ? View.GONE : View.VISIBLE);
            mBtnBillOrder.setEnabled(orderActive);
            mBtnBillPay.setVisibility(mBillItemList.size() > 0 && !orderActive ? View.VISIBLE : View.GONE);
            mBtnBillPay.setEnabled(mBillItemList.size() > 0 && !orderActive);
        } else {
            mBtnYellow.setEnabled(false);
            mBtnNewBill.setEnabled(true);
            mBtnOrdReset.setEnabled(false);
            mBtnBillOrder.setEnabled(false);
            mBtnBillPay.setVisibility(View.GONE);
            mBtnBillOrder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inside a bill, the footer shows the bill's ordered sum and the running line total. On the
     * bill list it shows both sums over all bills. setupButtons always runs last, so button state
     * follows the same data.
     */
    private void updateSummaryTextViews() {
        if (mCurrentHeader != null) {
            mTvItemSum.setVisibility(View.VISIBLE);
            mTvItemSum.setText(String.format("%.2f", mAdapterBillItem.getItemSum()));
            mTvTitleHeader.setText("№" + mCurrentHeader.number() + " - " + getString(R.string.table) + " " + mCurrentHeader.tableName());
            mTvItemSumOrdered.setText(String.format(String.format("%.2f", mCurrentHeader.sumOrdered()) + " / "));
        } else {
            mTvTitleHeader.setText(getString(R.string.all_bill));
            mTvItemSum.setText(String.format("%.2f", mAdapterBillHeader.getHeaderSum()));
            mTvItemSumOrdered.setText(String.format("%.2f", mAdapterBillHeader.getHeaderSumOrdered()) + " /");
        }
        setupButtons();
    }

    /**
     * Returns the activity itself, which the dialogs, popup and toasts in this class use as their
     * context.
     */
    @Override
    public Context getContext() {
        return this;
    }
}
