/*
 * Shows a full-screen list of discount cards, lets the user filter it by card code or phone
 * number, and applies a chosen card to the bill passed in through the intent. onCreate starts a
 * POS_LOAD_DISCOUNT_CARDS task, and its result arrives in postResult, which fills the adapter.
 * Each change to the search text re-filters the adapter. Tapping a row asks for confirmation, then
 * starts a POS_APPLY_DISCOUNT task with the user, the bill header and the card; when it succeeds
 * the activity finishes with RESULT_OK. The static mAsyncPos and the saved card list carry the
 * screen across activity recreation.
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

public class ActivityPosAction4 extends AppCompatActivity implements AsyncListener {

    User mUser;
    BillHeader mBillHeader;
    /**
     * Static so that a running task survives activity recreation; it is detached in
     * onSaveInstanceState on a configuration change and in onDestroy, reattached in
     * onRestoreInstanceState and cleared in postResult.
     */
    static AsyncPos mAsyncPos;
    View mViewProgress;
    EditText mEditSearch;
    RecyclerView mRvItem;
    AdapterDiscount mAdapterDiscount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up; the User extra is read here directly because mUser is not set yet.
        Util.applyClientTheme(this, getIntent() != null ? (User) getIntent().getParcelableExtra("User") : null, true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pos_action_1);

        // Forces the window to fill the screen whatever size the layout itself asks for.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Keeps the soft keyboard hidden on entry, even though the search field is given focus at
        // the end of onCreate.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Get parameters
        Intent intent = getIntent();
        if (intent != null) {
            // Either extra may be null if the caller did not supply it; both are only forwarded
            // unchanged to the apply task.
            mUser = intent.getParcelableExtra("User");
            mBillHeader = intent.getParcelableExtra("BillHeader");
        }

        // Progress View
        mViewProgress = findViewById(R.id.view_progress);
        // Hidden until the task calls showProgress.
        mViewProgress.setVisibility(View.GONE);

        // Close View
        findViewById(R.id.iv_close).setOnClickListener(v -> onBackPressed());

        // Search
        mEditSearch = findViewById(R.id.edit_search);

        // List
        mAdapterDiscount = new AdapterDiscount();
        mRvItem = findViewById(R.id.rv_item);
        mRvItem.setHasFixedSize(true);
        mRvItem.setLayoutManager(new LinearLayoutManager(getContext()));
        mRvItem.setAdapter(mAdapterDiscount);

        // On recreation the list comes from the saved state; a load that is still running is
        // reattached through the static mAsyncPos, and with neither a new load starts.
        if (savedInstanceState != null) {
            ArrayList<ContentValues> discountList = savedInstanceState.getParcelableArrayList("DiscountList");
            // The list is missing when the state was saved before loading finished
            if (discountList != null) {
                mAdapterDiscount.setData(discountList);
            } else if (mAsyncPos == null) {
                // The state was saved mid-load and no task is left to reattach, so the load is
                // restarted.
                mAsyncPos = new AsyncPos(this, AsyncAction.POS_LOAD_DISCOUNT_CARDS);
                mAsyncPos.execute();
            }
        } else {
            mAsyncPos = new AsyncPos(this, AsyncAction.POS_LOAD_DISCOUNT_CARDS);
            mAsyncPos.execute();
        }

        mEditSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only leading and trailing line breaks are stripped, so "0123\n" filters as
                // "0123"; inner characters are kept as typed.
                String filter = StringUtils.strip(editable.toString(), "\r\n");
                mAdapterDiscount.setFilter(filter);

                // Runs after every edit: the keyboard is hidden, and 100 ms later the field is
                // refocused with all its text selected, so the next input replaces the whole
                // filter.
                Util.hideKeyboard(ActivityPosAction4.this);

                new Handler().postDelayed(() -> {
                    mEditSearch.requestFocus();
                    mEditSearch.selectAll();
                }, 100);
            }
        });

        mEditSearch.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Returning false leaves editor actions to the default handling.
                return false;
            }
        });

        mEditSearch.requestFocus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Detach only on a configuration change so the task can be reattached to the new instance;
        // onDestroy also runs on a configuration change, so both detach calls happen then.
        if (mAsyncPos != null && isChangingConfigurations()) {
            mAsyncPos.onDetached();
        }

        // Saves the unfiltered list, which is still null if loading has not finished; onCreate
        // uses that null to decide whether to reload.
        outState.putParcelableArrayList("DiscountList", mAdapterDiscount.mDiscountListOrigin);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (mAsyncPos != null) {
            // Points the surviving task at this new activity instance so its callbacks reach the
            // current views.
            mAsyncPos.onAttached(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (mAsyncPos != null) {
            mAsyncPos.onDetached(this);
        }
        super.onDestroy();
    }

    @Override
    public void showProgress(AsyncAction action, boolean show) {
        mViewProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        // The list is disabled while a task runs and re-enabled when the task hides the progress
        // view.
        mRvItem.setEnabled(!show);
    }

    @Override
    public void postResult(AsyncAction action, MyAsyncTaskResult obj) {
        // Cleared first so a finished task is never reattached on a later recreation.
        mAsyncPos = null;
        if (obj.getError() != null) {
            String msg = obj.getError().getLocalizedMessage();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.ok_, null)
                    .show();
        } else {
            // The result is expected as an Object[]; for the load action its first element is the
            // card list, and the apply action does not read it.
            Object[] result = obj.getResult() != null ? (Object[]) obj.getResult() : null;
            ArrayList<ContentValues> discountList;
            switch (action) {
                case POS_LOAD_DISCOUNT_CARDS:
                    discountList = (ArrayList<ContentValues>) result[0];
                    mAdapterDiscount.setData(discountList);
                    break;
                case POS_APPLY_DISCOUNT:
                    // RESULT_OK is set only on success; on an error the activity stays open and
                    // shows the message instead.
                    setResult(Activity.RESULT_OK);
                    finish();
                    break;

            }
        }
    }

    @Override
    public Context getContext() {
        return this;
    }


    public class AdapterDiscount extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * mDiscountListOrigin holds the full list as loaded and is what gets saved; mDiscountList
         * is the filtered subset that is actually displayed.
         */
        ArrayList<ContentValues> mDiscountListOrigin = null;
        ArrayList<ContentValues> mDiscountList = null;
        String mFilterText;

        /**
         * Position 0 is always the header, so every card sits one position after its index in
         * mDiscountList.
         */
        static final int TYPE_HEADER = 0;
        static final int TYPE_REGULAR = 1;

        public void setData(ArrayList<ContentValues> discountList) {
            mDiscountListOrigin = discountList;
            // The list is copied so that filtering can clear and refill it without touching the
            // origin; the argument must be non-null because size() is called on it.
            mDiscountList = new ArrayList<>(mDiscountListOrigin.size());
            mDiscountList.addAll(mDiscountListOrigin);
            this.notifyDataSetChanged();
        }

        public ArrayList<ContentValues> getData() {
            return mDiscountList;
        }

        public void setFilter(String filter) {
            // Nothing to filter until the list has been loaded
            if (mDiscountList == null) {
                return;
            }

            // An empty filter restores every card.
            if (StringUtils.isEmpty(filter)) {
                mDiscountList.clear();
                mDiscountList.addAll(mDiscountListOrigin);
            } else {

                mDiscountList.clear();
                for (ContentValues cv : mDiscountListOrigin) {
                    // Case-sensitive substring match on Code or Tel; a missing value becomes ""
                    // and so never matches a non-empty filter. For example, "12" matches Code
                    // "A123" or Tel "0812…".
                    if (String.valueOf(ObjectUtils.defaultIfNull(cv.get("Code"), "")).contains(filter) || String.valueOf(ObjectUtils.defaultIfNull(cv.get("Tel"), "")).contains(filter)) {
                        mDiscountList.add(cv);
                    }
                }
            }

            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // One extra row for the header, so the header is shown even before any data arrives.
            return mDiscountList != null ? mDiscountList.size() + 1 : 1;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            if (viewType == TYPE_HEADER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_discount_head, parent, false);
                return new HeaderViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_discount_item, parent, false);
                return new ItemViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                ItemViewHolder vh = (ItemViewHolder) holder;
                // Subtract one for the header; tvNumber shows the raw position, so the first card
                // is numbered 1.
                ContentValues item = mDiscountList.get(position - 1);

                vh.tvNumber.setText(String.valueOf(position));
                vh.tvCode.setText(StringUtils.defaultIfEmpty(item.getAsString("Code"), "-"));
                vh.tvFullName.setText(StringUtils.defaultIfEmpty(item.getAsString("FullName"), "-"));
                // Disc must be stored as a Double for this cast; %.0f rounds half up, so 10.0
                // shows "10%" and 12.5 shows "13%".
                vh.tvDiscount.setText(String.format(Locale.US, "%.0f%%", (Double) item.get("Disc")));
                vh.tvTel.setText(StringUtils.defaultIfEmpty(item.getAsString("Tel"), "-"));

            }
        }

        @Override
        public void onViewAttachedToWindow(@NonNull final RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            // The listener is set on attach and removed on detach; the position is read at click
            // time, so it follows any filtering done since binding.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder instanceof ItemViewHolder) {
                        // Reads from the filtered list and subtracts one for the header, matching
                        // the indexing used in onBindViewHolder.
                        final ContentValues disc = AdapterDiscount.this.getData().get(holder.getAdapterPosition() - 1);
                        new GreenRedDialog.Builder(ActivityPosAction4.this)
                                .setMessage(getString(R.string.confirm))
                                .setPositiveButton(getString(R.string.apply), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Replaces the static task reference so the apply task can
                                        // also be reattached across recreation; its success path
                                        // in postResult finishes the activity.
                                        mAsyncPos = new AsyncPos(ActivityPosAction4.this, AsyncAction.POS_APPLY_DISCOUNT);
                                        mAsyncPos.execute(mUser, mBillHeader, disc);
                                    }
                                })
                                .setMessage(getString(R.string.apply_discount_F_card_S_name_S, (Double) disc.get("Disc"), StringUtils.defaultIfEmpty(disc.getAsString("Code"), "-"), StringUtils.defaultIfEmpty(disc.getAsString("FullName"), "-")))
                                .setNegativeButton(getString(R.string.cancel), null)
                                .setCancelable(false)
                                .show();
                    }
                }
            });
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
            // Drops the click listener so a detached view cannot start an apply for a stale
            // position.
            holder.itemView.setOnClickListener(null);
            super.onViewDetachedFromWindow(holder);
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 uses the header layout; every other position is a card row.
            return position == 0 ? TYPE_HEADER : TYPE_REGULAR;
        }

        /**
         * The header layout is static, so its holder keeps no view references and is never bound.
         */
        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            HeaderViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }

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
    }

}
