/*
 * Lets the user split an open bill in two by moving item quantities from the current bill's grid
 * into a new bill's grid, then submits both lists with AsyncDivide. onCreate copies every incoming
 * item into the old list and also copies discount-card items into the new list, so both bills
 * start with the same discounts. Tapping an item in the old grid opens EditItemDialog; the
 * accepted quantity is taken off the old item, merged into the new list by item code, and its tags
 * are split to follow the quantity. Both adapters share the activity's lists, so any change must
 * be followed by updateSummary and a notify on both adapters. The async task is static and is
 * detached and reattached across configuration changes.
 */
package com.zenratra.pos_android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenratra.pos_android.async.AsyncAction;
import com.zenratra.pos_android.async.AsyncDivide;
import com.zenratra.pos_android.async.AsyncListener;
import com.zenratra.pos_android.data.BillHeader;
import com.zenratra.pos_android.data.BillItem;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.util.MyAsyncTaskResult;
import com.zenratra.pos_android.util.Util;
import com.zenratra.pos_android.view.EditItemDialog;
import com.zenratra.pos_android.view.GreenRedDialog;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class ActivityCafeDivide extends AppCompatActivity implements View.OnClickListener, AsyncListener {


    /**
     * Result of splitTagsForMove: the tags that go with the moved quantity and the tags that stay
     * on the old item, in their original order.
     */
    private static class TagSplit {
        List<String> movedTags;
        List<String> remainingTags;
    }


    /**
     * Both grids use this many columns.
     */
    private static int COLUMNS_COUNT = 3;
    /**
     * Private static references to async tasks
     */
    static AsyncDivide mAsyncDivide;


    User             mUser;
    BillHeader       mCurrentHeader;
    /**
     * Items exactly as received in the intent. Moves never change this list, and it is sent to
     * AsyncDivide with the two edited lists.
     */
    ArrayList<BillItem> mBillItemListSource;
    /**
     * Items left on the current bill. It is backed by mAdapterDivideOld, and only this grid reacts
     * to taps.
     */
    ArrayList<BillItem> mBillItemListOld;
    /**
     * Items moved to the new bill. It is backed by mAdapterDivideNew and is also read directly
     * when merging moves.
     */
    ArrayList<BillItem> mBillItemListNew;

    View mViewRoot;
    /**
     * The quantity dialog that is open now, or null. The dismiss listener clears it, and the move
     * callback dismisses it.
     */
    Dialog mDialogEditQty;
    View mViewProgress;
    Button mBtnDivide;
    Button mBtnDivideCancel;
    TextView mTvBillNew;
    TextView mTvBillOld;
    TextView mTvSumBillNew;
    TextView mTvSumBillOld;
    TextView mTvDivideSum;
    AdapterDivide mAdapterDivideNew;
    AdapterDivide mAdapterDivideOld;
    RecyclerView mRvDivideOld;
    RecyclerView mRvDivideNew;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();

        // The theme is applied before super.onCreate so that the client theme is in place when the
        // layout inflates.
        User activityClient = intent != null ? intent.getParcelableExtra("User") : null;
        Util.applyClientTheme(this, activityClient, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cafe_divide);
        mUser = intent.getParcelableExtra("User");
        mCurrentHeader = intent.getParcelableExtra("CurrentHeader");
        mBillItemListSource = intent.getParcelableArrayListExtra("BillItemList");

        // The lists are built from the source only on a fresh start. After recreation they come
        // from the bundle, so moves the user already made are kept.
        if (savedInstanceState == null) {
            mBillItemListOld = new ArrayList<>();
            mBillItemListNew = new ArrayList<>();
            for (int i = 0; i < mBillItemListSource.size(); i++) {
                BillItem itemSource = mBillItemListSource.get(i);
                // Each list gets its own copy, so replacing or removing entries while dividing
                // never touches mBillItemListSource.
                mBillItemListOld.add(copyBillItemWithTags(itemSource, itemSource.qty(), itemSource.price()));
                // Discount cards are duplicated into the new bill rather than moved; the old bill
                // keeps its copy as well.
                if (itemSource.isDiscountCard()) {
                    mBillItemListNew.add(copyBillItemWithTags(itemSource, itemSource.qty(), itemSource.price()));
                }
            }
        } else {
            mBillItemListOld = savedInstanceState.getParcelableArrayList("BillItemListOld");
            mBillItemListNew = savedInstanceState.getParcelableArrayList("BillItemListNew");
        }

        mViewRoot = findViewById(R.id.view_root);
        mViewProgress = findViewById(R.id.view_progress);
        mViewProgress.setVisibility(View.GONE); // on init

        mTvBillNew = findViewById(R.id.tv_bill_new);
        mTvBillOld = findViewById(R.id.tv_bill_old);
        mTvBillOld.setText("" + getString(R.string.bill) + " №" + mCurrentHeader.number());

        mTvSumBillNew = findViewById(R.id.tv_sum_bill_new);
        mTvSumBillOld = findViewById(R.id.tv_sum_bill_old);

        mTvDivideSum = findViewById(R.id.tv_divide_sum);

        mBtnDivide = findViewById(R.id.btn_divide);
        mBtnDivide.setOnClickListener(this);

        mBtnDivideCancel = findViewById(R.id.btn_divide_cancel);
        mBtnDivideCancel.setOnClickListener(this);

        mRvDivideOld = findViewById(R.id.rv_divide_old);
        mRvDivideOld.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager =
                new GridLayoutManager(getApplicationContext(), COLUMNS_COUNT);

        mRvDivideOld.setLayoutManager(layoutManager);
        // The true flag makes the old bill the only tappable grid; the new bill is display only.
        mAdapterDivideOld = new AdapterDivide(mBillItemListOld, true);
        mRvDivideOld.setAdapter(mAdapterDivideOld);

        mRvDivideNew = findViewById(R.id.rv_divide_new);
        mRvDivideNew.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager2 =
                new GridLayoutManager(getApplicationContext(), COLUMNS_COUNT);

        mRvDivideNew.setLayoutManager(layoutManager2);
        mAdapterDivideNew = new AdapterDivide(mBillItemListNew, false);
        mRvDivideNew.setAdapter(mAdapterDivideNew);

        // Fills the three sum labels from the adapters, which already hold the lists chosen above.
        updateSummary();
    }

    /**
     * Copies an item with a new quantity and price and carries over all of its tags.
     */
    private BillItem copyBillItemWithTags(BillItem source, double quantity, double price) {
        return createBillItemWithTags(source, quantity, price, source.tags());
    }

    /**
     * Builds a fresh BillItem with every field from source except price and quantity. The given
     * tags are appended to the new item's tag list. Null or empty tags add nothing.
     */
    private BillItem createBillItemWithTags(BillItem source, double quantity, double price, List<String> tags) {
        BillItem item = BillItem.create(
                source.id(),
                source.code(),
                source.name(),
                source.measureUnit(),
                source.isFreePrice(),
                source.printCategory(),
                source.isDiscountCard(),
                source.imagePath(),
                price,
                quantity,
                source.billNumber(),
                source.printed(),
                source.c2(),
                source.printer(),
                source.isEtax()
        );
        if (tags != null && !tags.isEmpty()) {
            item.tags().addAll(tags);
        }
        return item;
    }

    /**
     * Tags are handed out one per started unit of the moved quantity, taking from the front of the
     * list. For example, tags [a, b, c] with quantity 1.5 gives ceil(1.5) = 2, so [a, b] move and
     * [c] remains. Quantity 5 is capped at the 3 tags available. An item without tags gives two
     * empty lists.
     */
    private TagSplit splitTagsForMove(BillItem source, double quantityToMove) {
        TagSplit split = new TagSplit();
        split.movedTags = new ArrayList<>();
        split.remainingTags = new ArrayList<>();
        if (source.tags() == null || source.tags().isEmpty()) {
            return split;
        }
        split.remainingTags.addAll(source.tags());
        // The remaining list starts as a full copy, and the first tagsToMove entries are moved out
        // of it one at a time.
        int tagsToMove = (int) Math.min(split.remainingTags.size(), Math.ceil(quantityToMove));
        for (int i = 0; i < tagsToMove; i++) {
            split.movedTags.add(split.remainingTags.remove(0));
        }
        return split;
    }

    /**
     * Update sums of both bills and the total sum
     */
    private void updateSummary() {
        // Each bill total is price times quantity summed over its adapter's list, formatted to two
        // decimals with the default locale.
        mTvSumBillNew.setText("" + String.format("%.2f", mAdapterDivideNew.getItemSum()) + " " + getString(R.string.uah));
        mTvSumBillOld.setText("" + String.format("%.2f", mAdapterDivideOld.getItemSum()) + " " + getString(R.string.uah));
        // The grand total adds the two unrounded adapter sums and then passes the result through
        // Util.round with 2 places.
        double sumAll = Util.round(mAdapterDivideOld.getItemSum() + mAdapterDivideNew.getItemSum(), 2);
        mTvDivideSum.setText("" + getString(R.string.sum_all) + ": " + String.format("%.2f", sumAll) + " " + getString(R.string.uah));
    }

    @Override
    public void onBackPressed() {
        // The back button asks for confirmation instead of leaving straight away; see
        // showCloseConfirmationDialog.
        showCloseConfirmationDialog();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The task reference is static and outlives the activity. On a configuration change it is
        // detached before state is saved and reattached in onRestoreInstanceState, so results go to
        // the live instance.
        if (mAsyncDivide != null && isChangingConfigurations()) mAsyncDivide.onDetached();

        // Both edited lists are saved so that onCreate restores them instead of rebuilding from
        // the source, which would undo every move.
        outState.putParcelableArrayList("BillItemListOld", mBillItemListOld);
        outState.putParcelableArrayList("BillItemListNew", mBillItemListNew);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Gives a task still in flight this new instance as its listener for progress and result.
        if (mAsyncDivide != null) mAsyncDivide.onAttached(this);
    }

    @Override
    public void showProgress(AsyncAction action, boolean show) {
        // The progress overlay only changes visibility here; the grids are not disabled.
        mViewProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void postResult(AsyncAction action, MyAsyncTaskResult result) {
        // The static reference is cleared first, so a later recreation does not reattach a task
        // that has already finished.
        mAsyncDivide = null;
        // On failure the error is shown in a dialog and the activity stays open, so the user can
        // try the divide again.
        if (result.getError() != null) {
            String message = result.getError().getLocalizedMessage();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok_, null).show();
            return;
        }
        switch (action) {
            case DIVIDE_BILL:
                // On success the caller gets RESULT_OK with IsBillDivided set to true, and the
                // screen closes.
                setResult(Activity.RESULT_OK, new Intent().putExtra("IsBillDivided", true));
                finish();
                break;
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_divide:
                // The split is submitted only when the new bill holds at least one item, and that
                // count includes discount-card copies added in onCreate. Otherwise a bill-empty
                // notice is shown.
                if (mBillItemListNew.size() > 0) {
                    mAsyncDivide = new AsyncDivide(ActivityCafeDivide.this, AsyncAction.DIVIDE_BILL);
                    // The arguments go in the order user, header, source items, remaining items,
                    // moved items.
                    mAsyncDivide.execute(mUser, mCurrentHeader, mBillItemListSource, mBillItemListOld, mBillItemListNew);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityCafeDivide.this);
                    builder.setTitle("").setMessage(getString(R.string.bill_is_empty))
                            .setPositiveButton(getString(R.string.continue_), null)
                            .show();
                }
                break;

            case R.id.btn_divide_cancel:
                showCloseConfirmationDialog();
                break;

        }
    }


    private void showCloseConfirmationDialog() {

        // The dialog cannot be dismissed by tapping outside it. Yes closes the activity without
        // setting a result, and the moves made so far are dropped.
        new GreenRedDialog.Builder(ActivityCafeDivide.this)
                .setMessage(getString(R.string.do_you_really_want_to_come_back) + "?")

                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    ActivityCafeDivide.this.finish();
                })

                .setNegativeButton(R.string.no, null)
                .setCancelable(false)
                .show();
    }


    /**
     * Return references to activity
     *
     * @return activity
     */
    @Override
    public Context getContext() {
        // Used as the listener's context by the async task and as the context for EditItemDialog.
        return this;
    }



    /**
     * Adapter for items  list
     */
    public class AdapterDivide extends RecyclerView.Adapter<AdapterDivide.ItemViewHolder> {
        /**
         * List of bill items
         */
        ArrayList<BillItem> itemList;

        /**
         * Bitmap for no photo
         */
        Bitmap noPhoto;

        /**
         * True only for the old-bill adapter; when false, no click listener is attached to its
         * items.
         */
        boolean isTapEnabled;

        /**
         * Constructor
         *
         * @param newItemList - list of bill items to show
         * @param isTapEnabled - whether tapping an item moves it to the new bill
         */
        AdapterDivide(ArrayList<BillItem> newItemList, boolean isTapEnabled) {
            // The list is kept by reference, so the activity's edits to the same list show up
            // after a notify.
            itemList = newItemList;
            this.isTapEnabled = isTapEnabled;
            noPhoto = Util.drawableToBitmap(ActivityCafeDivide.this.getDrawable(R.drawable.ic_no_photo));
        }

        /**
         * Return data
         *
         * @return - list of BillItems
         */
        public ArrayList<BillItem> getData() {
            return itemList;
        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }

        /**
         * Calculates summary
         *
         * @return - total sum
         */
        public double getItemSum() {
            // The total is unrounded, and discount-card entries are included with their price
            // times quantity.
            double sum = 0;
            for (int i = 0; i < itemList.size(); i++) {
                sum += itemList.get(i).price() * itemList.get(i).qty();
            }
            return sum;
        }

        @Override
        public AdapterDivide.ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int rowType) {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.holder_item, viewGroup, false);

            return new AdapterDivide.ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder existingViewHolder, int position) {
            BillItem currentItem = itemList.get(position);

            // bind the data with the viewholder views
            Bitmap image;
            try {
                if (StringUtils.isNotEmpty(currentItem.imagePath())) {
                    // Images are read from the app assets under img_lib joined with the item's
                    // imagePath. A missing file throws IOException and falls back to the no-photo
                    // bitmap.
                    try (InputStream is = ActivityCafeDivide.this.getAssets().open(FilenameUtils.concat("img_lib", currentItem.imagePath()))) {
                        image = BitmapFactory.decodeStream(is);
                    }
                } else {
                    image = noPhoto;
                }
                existingViewHolder.ivImage.setImageBitmap(image);
            } catch (IOException e) {
                //else show no photo image
                existingViewHolder.ivImage.setImageBitmap(noPhoto);
            }

            existingViewHolder.tvName.setText(currentItem.name());
            existingViewHolder.tvCode.setText(String.format("# %s", currentItem.code()));
            // For a discount card the price field is shown as a percentage, for example "discount:
            // 10.00%".
            if (currentItem.isDiscountCard()) {
                existingViewHolder.tvPrice.setText(ActivityCafeDivide.this.getString(R.string.discount) + String.format(": %.2f%%", currentItem.price()));
            } else {
                // For other items the line reads price * quantity = total, with the total passed
                // through Util.round with 2 places. For example, price 12.50 and quantity 2 gives
                // 25.00.
                double sum = Util.round(currentItem.price() * currentItem.qty(), 2);
                existingViewHolder.tvPrice.setText(String.format("%.2f * %s = %.2f ", currentItem.price(),
                        Util.qtyToString(currentItem), sum) + ActivityCafeDivide.this.getString(R.string.uah));
            }

        }

        @Override
        public void onViewAttachedToWindow(AdapterDivide.ItemViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            if (isTapEnabled) {
                // The item is captured when the view attaches. The detach override removes this
                // listener, so a recycled view never keeps a stale item.
                BillItem currentItem = itemList.get(holder.getAdapterPosition());
                holder.itemView.setOnClickListener(v -> {
                    // Taps are ignored while the old grid is disabled. Discount cards cannot be
                    // moved, because they are already copied to the new bill.
                    if (mRvDivideOld.isEnabled()) {
                        if (currentItem.isDiscountCard()) {
                            return;
                        }
                        mDialogEditQty = new EditItemDialog(getContext(), currentItem)
                                .setEmphasizeFreePrice(true)
                                .setOnInputValueListener((d, qty, price, inputType) -> {
                                    try {
                                        // A move needs a nonzero quantity no larger than what
                                        // remains. For example, with 3 left, moving 1.5 leaves 1.5
                                        // and moving 3 removes the item.
                                        if (currentItem.qty() >= qty && qty != 0) {
                                            TagSplit tagSplit = splitTagsForMove(currentItem, qty);
                                            // Rounding to 3 decimals removes floating-point
                                            // leftovers, so subtracting a full quantity gives
                                            // exactly 0 and the item is removed.
                                            double remainingQty = Util.round(currentItem.qty() - qty, 3);
                                            if (remainingQty > 0) {
                                                BillItem billItem = createBillItemWithTags(currentItem, remainingQty, currentItem.price(), tagSplit.remainingTags);
                                                // replace in source
                                                itemList.set(itemList.indexOf(currentItem), billItem);
                                            } else {
                                                itemList.remove(currentItem);
                                            }

                                            // look for this item in new
                                            int idIdx = -1;
                                            // An item with a null code never merges and is always
                                            // added as a new line.
                                            if (currentItem.code() != null) {
                                                for (int i = 0; i < mBillItemListNew.size(); i++) {
                                                    if (currentItem.code().equals(mBillItemListNew.get(i).code())) {
                                                        idIdx = i;
                                                        break;
                                                    }
                                                }
                                            }

                                            // The first new-bill entry with the same code takes
                                            // the moved quantity; its own price is kept and the
                                            // moved tags go after its existing tags.
                                            if (idIdx >= 0) {
                                                // exist in new
                                                BillItem newItem = mBillItemListNew.get(idIdx);
                                                List<String> mergedTags = new ArrayList<>(newItem.tags());
                                                mergedTags.addAll(tagSplit.movedTags);
                                                BillItem billItem = createBillItemWithTags(newItem, newItem.qty() + qty, newItem.price(), mergedTags);
                                                mBillItemListNew.set(idIdx, billItem);
                                            } else {
                                                // Otherwise a new line is added at the moved
                                                // quantity and the current price, with the moved
                                                // tags.
                                                mBillItemListNew.add(createBillItemWithTags(currentItem, qty, currentItem.price(), tagSplit.movedTags));
                                            }

                                            updateSummary();
                                            // Both lists changed, so both adapters are refreshed
                                            // along with the sums before the dialog closes.
                                            notifyDataSetChanged();
                                            mAdapterDivideNew.notifyDataSetChanged();
                                            mDialogEditQty.dismiss();

                                        } else if (qty == 0) {
                                            Snackbar.make(mViewRoot, StringUtils.upperCase(getString(R.string.quantity_cannot_be_equal_to_zero)), Snackbar.LENGTH_LONG).show();
                                        } else {
                                            Snackbar.make(mViewRoot, StringUtils.upperCase(getString(R.string.more_quantity_ordered)), Snackbar.LENGTH_LONG).show();
                                        }
                                    } catch (Exception e) {
                                        // Any exception while moving is shown as an error
                                        // snackbar, and the dialog stays open.
                                        Util.getSnackBarError(mViewRoot, e.getLocalizedMessage()).show();
                                    }
                                });

                        mDialogEditQty.setOnDismissListener(dialogInterface -> mDialogEditQty = null);
                        // The dialog opens with the soft keyboard hidden.
                        mDialogEditQty.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        mDialogEditQty.show();
                    }
                });
            }
        }

        @Override
        public void onViewDetachedFromWindow(AdapterDivide.ItemViewHolder holder) {
            // Clearing the listener on detach pairs with setting it on attach, so each listener
            // holds the item it was bound to.
            holder.itemView.setOnClickListener(null);
            super.onViewDetachedFromWindow(holder);
        }

        /**
         * Class ItemViewHolder
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {

            /**
             * Variables
             */
            TextView tvName;
            ImageView ivImage;
            TextView tvCode;
            TextView tvPrice;

            /**
             * Holder
             *
             * @param itemView - view
             */
            ItemViewHolder(View itemView) {
                super(itemView);
                tvName = itemView.findViewById(R.id.tvItemName);
                ivImage = itemView.findViewById(R.id.ivItemImage);
                tvCode = itemView.findViewById(R.id.tvItemId);
                tvPrice = itemView.findViewById(R.id.tvItemPrice);
                // The price text is fixed at two lines so grid cells keep the same height whether
                // the text wraps or not.
                tvPrice.setMaxLines(2);
                tvPrice.setMinLines(2);
            }
        }
    }
}
