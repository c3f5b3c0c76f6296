/*
 * Lists the discount cards a background task loads, filters them by code or phone as the user
 * types, and applies a chosen card to the bill from the intent. onCreate either restores a saved
 * list, leaves a surviving task to deliver its result, or starts a POS_LOAD_DISCOUNT_CARDS task;
 * postResult then hands the cards to AdapterDiscount. A tap on a card row asks for confirmation
 * and then starts a POS_APPLY_DISCOUNT task with the user, bill header and card; its success sets
 * RESULT_OK and closes the screen. Errors from either task show an alert and leave the screen
 * open. The static mAsyncPos is shared across instances and reattached after recreation.
 */
package com.zenratra.pos_android;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenratra.pos_android.async.AsyncAction;
import com.zenratra.pos_android.async.AsyncListener;
import com.zenratra.pos_android.async.AsyncPos;
import com.zenratra.pos_android.data.BillHeader;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.util.MyAsyncTaskResult;
import com.zenratra.pos_android.util.Util;
import com.zenratra.pos_android.view.GreenRedDialog;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class ActivityPosRetAction2 extends AppCompatActivity implements AsyncListener {
    /**
     * Static so the task survives recreation of the activity; detached on save during a
     * configuration change and on destroy, reattached on restore, cleared in postResult.
     */
    static AsyncPos mAsyncPos;
    /**
     * Sent with mBillHeader to the apply task as read from the intent; null if the extra was
     * absent.
     */
    User mUser;

    /**
     * Starts hidden; showProgress is what shows and hides it.
     */
    View mViewProgress;
    RecyclerView mRvItem;
    EditText mEditSearch;
    BillHeader mBillHeader;

    /**
     * Keeps the unfiltered card list, which is saved with the instance state, and the filtered
     * list the rows display.
     */
    AdapterDiscount mAdapterDiscount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        User user = null;

        // Ensure correct theme before the views are created
        if (getIntent() != null) {
            // The user is needed here, before super.onCreate and setContentView, because the theme
            // has to be set before views inflate.
            user = getIntent().getParcelableExtra("User");
        }
        Util.applyClientTheme(this, user, true);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pos_action_1);
        // Makes the window fill the screen rather than use the size the theme gives it.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The keyboard stays closed on open although the search box is focused below.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Intent intent = getIntent();
        if (intent != null) {
            mUser = intent.getParcelableExtra("User");
            mBillHeader = intent.getParcelableExtra("BillHeader");
        }

        mViewProgress = findViewById(R.id.view_progress);
        mViewProgress.setVisibility(View.GONE);

        findViewById(R.id.iv_close)
                .setOnClickListener(view -> onBackPressed());

        mEditSearch = findViewById(R.id.edit_search);

        mAdapterDiscount = new AdapterDiscount();
        mRvItem = findViewById(R.id.rv_item);
        // Row changes do not make the RecyclerView re-measure itself.
        mRvItem.setHasFixedSize(true);
        mRvItem.setLayoutManager(new LinearLayoutManager(getContext()));
        mRvItem.setAdapter(mAdapterDiscount);

        // If we are recreated due to being put to background
        if (savedInstanceState != null) {
            ArrayList<ContentValues> discounts =
                    savedInstanceState.getParcelableArrayList("DiscountList");
            // With a saved list no reload is needed. Without one the cards had not loaded yet, and
            // a load starts only when no task survived in the static field; a surviving task is
            // reattached in onRestoreInstanceState and delivers the list itself.
            if (discounts != null) {
                mAdapterDiscount.setData(discounts);
            } else if (mAsyncPos == null) {
                mAsyncPos = new AsyncPos(this, AsyncAction.POS_LOAD_DISCOUNT_CARDS);
                mAsyncPos.execute();
            }
        } else {
            // A first start always loads and overwrites any task left in the static field.
            mAsyncPos = new AsyncPos(this, AsyncAction.POS_LOAD_DISCOUNT_CARDS);
            mAsyncPos.execute();
        }

        mEditSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Strips only leading and trailing CR and LF: "77\r\n" filters as "77", while
                // inner and outer spaces stay.
                String strFilter = StringUtils.strip(editable.toString(), "\r\n");
                mAdapterDiscount.setFilter(strFilter);

                // Called after each edit, not only when Done is pressed.
                Util.hideKeyboard(ActivityPosRetAction2.this);
                new Handler().postDelayed(() -> {
                    // We have to refocus on the search edit box after keyboard is hidden
                    mEditSearch.requestFocus();
                    // If user press "Done" in keyboard and refocused, selects all
                    mEditSearch.selectAll();
                }, 100);
            }
        });
        mEditSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false means the editor action is not consumed and the default handling
                // still runs.
                return false;
            }
        });
        mEditSearch.requestFocus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // isChangingConfigurations is true only for recreation after a configuration change;
        // saving state while going to the background leaves the task attached.
        if (mAsyncPos != null && isChangingConfigurations()) {
            // On a configuration change detaches the task from this instance before it is
            // destroyed; onRestoreInstanceState attaches it to the new one.
            mAsyncPos.onDetached();
        }

        // The full origin list is saved, not the list as currently filtered.
        outState.putParcelableArrayList("DiscountList", mAdapterDiscount.mDiscountListOrigin);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (mAsyncPos != null) {
            // The task that outlived the old instance now reports progress and results to this
            // one.
            mAsyncPos.onAttached(this);
        }
    }

    @Override
    protected void onDestroy() {
        // A closed screen no longer gets its task's result, so nothing is shown on its dead window.
        if (mAsyncPos != null)
            mAsyncPos.onDetached(this);
        super.onDestroy();
    }

    @Override
    public void showProgress(AsyncAction action, boolean isVisible) {
        // While a task runs the progress view shows and the list is disabled.
        mViewProgress.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        mRvItem.setEnabled(!isVisible);
    }

    @Override
    public void postResult(AsyncAction action, MyAsyncTaskResult result) {
        // Cleared before anything else so a restore cannot reattach a finished task and the next
        // task can be stored.
        mAsyncPos = null;

        // An error only shows an alert; the rows stay as they were and the screen stays open.
        if (result.getError() != null) {
            String errorString = result.getError().getLocalizedMessage();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errorString)
                    .setPositiveButton(R.string.ok_, null)
                    .show();

            return;
        }

        Object[] results = null;
        if (result.getResult() != null) {
            // For a load, element 0 holds the card list; the apply case does not read the array.
            results = (Object[]) result.getResult();
        }

        switch (action) {
            case POS_LOAD_DISCOUNT_CARDS: {
                ArrayList<ContentValues> discounts = (ArrayList<ContentValues>) results[0];
                mAdapterDiscount.setData(discounts);
                break;
            }

            case POS_APPLY_DISCOUNT: {
                // The caller receives RESULT_OK as the sign that the discount was applied, then
                // this screen closes.
                setResult(Activity.RESULT_OK);
                finish();
                break;
            }
        }
    }

    @Override
    public Context getContext() {
        // Supplies this activity as the context the task layer uses.
        return this;
    }


    /**
     * Position 0 is the header row; a position p above 0 shows mDiscountList entry p - 1.
     */
    public class AdapterDiscount extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final static int TYPE_HEADER = 0;
        final static int TYPE_REGULAR = 1;

        /**
         * mDiscountListOrigin holds all loaded cards untouched; mDiscountList is the shown subset
         * that setFilter rebuilds from it.
         */
        ArrayList<ContentValues> mDiscountListOrigin = null;
        ArrayList<ContentValues> mDiscountList = null;

        String mFilterText;

        /**
         * Keeps the passed list as the origin and shows a separate copy, so clearing the shown
         * list during filtering leaves the origin whole. The argument must not be null, since its
         * size is read.
         */
        public void setData(ArrayList<ContentValues> discounts) {
            mDiscountListOrigin = discounts;

            // Make a copy of the ArrayList
            mDiscountList = new ArrayList<>(mDiscountListOrigin.size());
            mDiscountList.addAll(mDiscountListOrigin);

            notifyDataSetChanged();
        }

        public ArrayList<ContentValues> getData() {
            return mDiscountList;
        }

        public void setFilter(String textFilter) {
            // Nothing to filter until the discount cards are loaded
            if (mDiscountList == null) {
                return;
            }

            // A null or empty filter brings back every card in the order loaded.
            if (StringUtils.isEmpty(textFilter)) {
                mDiscountList.clear();
                mDiscountList.addAll(mDiscountListOrigin);
            } else {
                mDiscountList.clear();
                for (ContentValues cv : mDiscountListOrigin) {
                    // Keeps a card when its Code or Tel contains the filter, case-sensitive, with
                    // null treated as "": "B7" keeps Code "AB70" but not Code "ab70".
                    if (String.valueOf(ObjectUtils.defaultIfNull(cv.get("Code"), ""))
                            .contains(textFilter)
                            || String.valueOf(ObjectUtils.defaultIfNull(cv.get("Tel"), ""))
                            .contains(textFilter)) {
                        mDiscountList.add(cv);
                    }
                }
            }

            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Every position except 0 is a card row.
            if (position == 0) {
                return TYPE_HEADER;
            }

            return TYPE_REGULAR;
        }

        @Override
        public int getItemCount() {
            if (mDiscountList != null) {
                // Rows are cards plus one header: 5 cards give 6 rows, and before the load only
                // the header shows.
                return mDiscountList.size() + 1;
            }

            return 1;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int holderType) {
            final View view;

            if (holderType == TYPE_HEADER) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.holder_discount_head, parent, false);

                return new HeaderViewHolder(view);
            }

            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.holder_discount_item, parent, false);

            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                ItemViewHolder itemHolder = (ItemViewHolder) holder;

                // The header takes position 0, so position 1 reads index 0.
                ContentValues discount = mDiscountList.get(position - 1);

                // Numbers follow positions in the filtered list, starting from 1 after each
                // filter.
                itemHolder.tvNumber.setText(String.valueOf(position));
                itemHolder.tvCode.setText(
                        StringUtils.defaultIfEmpty(discount.getAsString("Code"), "-"));
                itemHolder.tvFullName.setText(
                        StringUtils.defaultIfEmpty(discount.getAsString("FullName"), "-"));
                // The cast unboxes Disc, so it must be a Double; 20.0 shows as "20%".
                itemHolder.tvDiscount.setText(String.format(Locale.US, "%.0f%%", (double) discount.get("Disc")));
                itemHolder.tvTel.setText(
                        StringUtils.defaultIfEmpty(discount.getAsString("Tel"), "-"));
            }
        }

        @Override
        public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);

            // Set on attach and cleared on detach; the position is read at click time so the click
            // maps to the card bound now, and header clicks do nothing.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (holder instanceof ItemViewHolder) {
                        // Looks up the card in the filtered list, one below the row position
                        // because of the header.
                        ContentValues discCard = getData().get(holder.getAdapterPosition() - 1);

                        new GreenRedDialog.Builder(ActivityPosRetAction2.this)
                                .setMessage(getString(R.string.confirm))
                                .setPositiveButton(getString(R.string.apply), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Kept in the static field so recreation does not lose the
                                        // apply task; postResult clears it.
                                        mAsyncPos = new AsyncPos(ActivityPosRetAction2.this, AsyncAction.POS_APPLY_DISCOUNT);
                                        mAsyncPos.execute(mUser, mBillHeader, discCard);
                                    }
                                })
                                .setMessage(getString(R.string.apply_discount_F_card_S_name_S,
                                        (double) discCard.get("Disc"),
                                        StringUtils.defaultIfEmpty((discCard.get("Code")).toString(), "-"),
                                        StringUtils.defaultIfEmpty((discCard.get("FullName")).toString(), "-")))
                                .setNegativeButton(getString(R.string.cancel), null)
                                .setCancelable(false)
                                .show();
                    }
                }
            });
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
            // Dropping the listener stops detached views from keeping a handler tied to this
            // activity.
            holder.itemView.setOnClickListener(null);
            super.onViewDetachedFromWindow(holder);
        }

        /**
         * Holds the five text views of one card row, looked up once when the row is created.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView tvNumber;
            TextView tvCode;
            TextView tvFullName;
            TextView tvDiscount;
            TextView tvTel;

            ItemViewHolder(@NonNull View itemView) {
                super(itemView);

                tvNumber = itemView.findViewById(R.id.tv_number);
                tvCode = itemView.findViewById(R.id.tv_code);
                tvFullName = itemView.findViewById(R.id.tv_full_name);
                tvDiscount = itemView.findViewById(R.id.tv_discount);
                tvTel = itemView.findViewById(R.id.tv_tel);
            }
        }

        /**
         * Nothing is bound to the header; it shows its layout unchanged.
         */
        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            HeaderViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }
    }
}
