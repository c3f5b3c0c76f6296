/*
 * Shows a searchable list of discount cards and applies the card the user picks to the bill passed
 * in the intent. onCreate starts a POS_LOAD_DISCOUNT_CARDS task unless a saved list or a surviving
 * task can be reused, and postResult feeds the loaded list into AdapterDiscount. Each edit of the
 * search box narrows the adapter's shown list. Tapping a card row opens a confirmation dialog
 * whose apply button starts a POS_APPLY_DISCOUNT task with the user, bill header and card; success
 * returns RESULT_OK and finishes. The static mAsyncPos holds the latest task across instances and
 * is reattached to each new one.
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

public class ActivityPosRetAction1 extends AppCompatActivity implements AsyncListener {
    /**
     * Static so a running task outlives recreation of the activity; it is detached on save during
     * a configuration change and on destroy, reattached on restore and cleared in postResult.
     */
    static AsyncPos mAsyncPos;
    /**
     * Passed unchanged, with mBillHeader, to the apply task; both stay null when the intent lacks
     * the extras.
     */
    User mUser;

    /**
     * Hidden at start and toggled only by showProgress while a task runs.
     */
    View mViewProgress;
    RecyclerView mRvItem;
    EditText mEditSearch;
    BillHeader mBillHeader;

    /**
     * Holds the full loaded list and the filtered list shown; its origin list is what
     * onSaveInstanceState saves.
     */
    AdapterDiscount mAdapterDiscount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        User user = null;

        // Ensure correct theme before the views are created
        if (getIntent() != null) {
            // Read here, apart from the later mUser read, because the theme must be set before
            // super.onCreate and setContentView.
            user = getIntent().getParcelableExtra("User");
        }
        Util.applyClientTheme(this, user, true);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pos_action_1);
        // Stretches the window to the full screen whatever size the theme gives it.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Keeps the soft keyboard closed when the screen opens, even though the search box takes
        // focus.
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
        // Lets RecyclerView skip re-measuring itself when rows change.
        mRvItem.setHasFixedSize(true);
        mRvItem.setLayoutManager(new LinearLayoutManager(getContext()));
        mRvItem.setAdapter(mAdapterDiscount);

        // If we are recreated due to being put to background
        if (savedInstanceState != null) {
            ArrayList<ContentValues> discounts =
                    savedInstanceState.getParcelableArrayList("DiscountList");
            // A saved list restores the rows with no reload. A null list means the cards had not
            // loaded when state was saved: a new load starts only if no task survives, since a
            // surviving task is reattached in onRestoreInstanceState and its result fills the
            // list.
            if (discounts != null) {
                mAdapterDiscount.setData(discounts);
            } else if (mAsyncPos == null) {
                mAsyncPos = new AsyncPos(this, AsyncAction.POS_LOAD_DISCOUNT_CARDS);
                mAsyncPos.execute();
            }
        } else {
            // A fresh start always loads, replacing whatever task the static field held.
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
                // Only leading and trailing CR and LF are stripped, so "A12\n" filters as "A12";
                // spaces are kept.
                String strFilter = StringUtils.strip(editable.toString(), "\r\n");
                mAdapterDiscount.setFilter(strFilter);

                // Runs on every edit, not just on the Done key.
                Util.hideKeyboard(ActivityPosRetAction1.this);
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
                // Returning false leaves the action unconsumed, so the editor's default handling
                // of the key still runs.
                return false;
            }
        });
        mEditSearch.requestFocus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // isChangingConfigurations is true only when the activity is being recreated for a
        // configuration change; a plain save while going to the background leaves the task
        // attached.
        if (mAsyncPos != null && isChangingConfigurations()) {
            // On a configuration change unhooks the task from this instance, which is about to be
            // destroyed; onRestoreInstanceState hooks it to the new one.
            mAsyncPos.onDetached();
        }

        // Saves the full origin list; the filter is reapplied from the restored search text.
        outState.putParcelableArrayList("DiscountList", mAdapterDiscount.mDiscountListOrigin);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (mAsyncPos != null) {
            // Points the surviving task at this new instance so its showProgress and postResult
            // calls reach live views.
            mAsyncPos.onAttached(this);
        }
    }

    @Override
    protected void onDestroy() {
        // A closed screen no longer gets its task's result, so nothing is shown on its dead window.
        if (mAsyncPos != null) {
            mAsyncPos.onDetached(this);
        }

        super.onDestroy();
    }

    @Override
    public void showProgress(AsyncAction action, boolean isVisible) {
        // The list is disabled while the progress view shows and enabled again when it hides.
        mViewProgress.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        mRvItem.setEnabled(!isVisible);
    }

    @Override
    public void postResult(AsyncAction action, MyAsyncTaskResult result) {
        // Cleared first so no later restore reattaches a finished task and a new task can be
        // stored.
        mAsyncPos = null;

        // On error only an alert shows; the list keeps its rows and the screen stays open for
        // another try.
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
            // Element 0 of the array is the card list for a load; the apply case reads nothing
            // from it.
            results = (Object[]) result.getResult();
        }

        switch (action) {
            case POS_LOAD_DISCOUNT_CARDS: {
                ArrayList<ContentValues> discounts = (ArrayList<ContentValues>) results[0];
                mAdapterDiscount.setData(discounts);
                break;
            }

            case POS_APPLY_DISCOUNT: {
                // RESULT_OK tells the calling screen the discount was applied; finish closes this
                // one.
                setResult(Activity.RESULT_OK);
                finish();
                break;
            }
        }
    }

    @Override
    public Context getContext() {
        // Gives the task layer this activity as its context.
        return this;
    }


    /**
     * Row 0 is always a header; rows 1 to n show mDiscountList entries at index position - 1.
     */
    public class AdapterDiscount extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final static int TYPE_HEADER = 0;
        final static int TYPE_REGULAR = 1;

        /**
         * mDiscountListOrigin keeps every loaded card and is never filtered; mDiscountList is
         * rebuilt from it by setFilter and is the list the rows show.
         */
        ArrayList<ContentValues> mDiscountListOrigin = null;
        ArrayList<ContentValues> mDiscountList = null;

        String mFilterText;

        /**
         * Stores the given list itself as the origin and a separate copy as the shown list, so
         * clearing the shown list while filtering never empties the origin. The argument must be
         * non-null because size() is read on it.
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

            // An empty or null filter restores every card in load order.
            if (StringUtils.isEmpty(textFilter)) {
                mDiscountList.clear();
                mDiscountList.addAll(mDiscountListOrigin);
            } else {
                mDiscountList.clear();
                for (ContentValues cv : mDiscountListOrigin) {
                    // Case-sensitive substring match on Code or Tel, a null value counting as "":
                    // filter "12" keeps Code "A123" and Tel "5512" but not Code "a1b2".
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
            // Only position 0 is the header; every other position is a card row.
            if (position == 0) {
                return TYPE_HEADER;
            }

            return TYPE_REGULAR;
        }

        @Override
        public int getItemCount() {
            if (mDiscountList != null) {
                // n cards give n + 1 rows, e.g. 3 cards give 4; before loading only the header row
                // exists.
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

                // Position 1 maps to index 0, skipping the header.
                ContentValues discount = mDiscountList.get(position - 1);

                // The number shown is the row's position in the filtered list, so numbering
                // restarts from 1 after filtering.
                itemHolder.tvNumber.setText(String.valueOf(position));
                itemHolder.tvCode.setText(
                        StringUtils.defaultIfEmpty((discount.get("Code")).toString(), "-"));
                itemHolder.tvFullName.setText(
                        StringUtils.defaultIfEmpty((discount.get("FullName")).toString(), "-"));
                // Disc must hold a Double because the cast unboxes it; 15.0 shows as "15%", with
                // no decimals.
                itemHolder.tvDiscount.setText(String.format(Locale.US, "%.0f%%", (double) discount.get("Disc")));
                itemHolder.tvTel.setText(
                        StringUtils.defaultIfEmpty(discount.getAsString("Tel"), "-"));
            }
        }

        @Override
        public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);

            // The listener is set on attach and cleared on detach, and it reads the holder's
            // position at click time, so a click always finds the card currently bound to that
            // row.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (holder instanceof ItemViewHolder) {
                        // Indexes the filtered list the user sees, offset by one for the header.
                        ContentValues discCard = getData().get(holder.getAdapterPosition() - 1);

                        new GreenRedDialog.Builder(ActivityPosRetAction1.this)
                                .setMessage(getString(R.string.confirm))
                                .setPositiveButton(getString(R.string.apply), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Stored in the static field so the apply task survives
                                        // recreation and postResult finds it cleared when done.
                                        mAsyncPos = new AsyncPos(ActivityPosRetAction1.this, AsyncAction.POS_APPLY_DISCOUNT);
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
            // Removing the listener keeps off-screen views from holding a click handler that
            // points back into this activity.
            holder.itemView.setOnClickListener(null);
            super.onViewDetachedFromWindow(holder);
        }

        /**
         * Caches the five text views of a card row so binding does no lookups.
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
         * The header layout is shown as inflated; onBindViewHolder sets nothing on it.
         */
        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            HeaderViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }
    }
}
