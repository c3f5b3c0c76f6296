/*
 * Shows a searchable list of discount cards for a bill and applies the one the user picks.
 * onCreate starts a background load, or reuses a saved list. postResult hands the returned cards
 * to AdapterDiscount, and the search field then narrows them by card code or phone. A tap on a row
 * opens a confirm dialog, and its apply button starts a second task with the user, the bill header
 * and the chosen card. When that task succeeds the screen closes with RESULT_OK. The adapter keeps
 * the full list and a filtered copy, and row 0 is a header, so each card sits one position after
 * its index.
 */
package com.zenratra.pos_android;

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
import android.widget.ImageView;
import android.widget.TextView;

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

public class ActivityPosRetAction3 extends AppCompatActivity implements AsyncListener {

    User mUser;
    BillHeader mBillHeader;
    View mViewProgress;

    EditText mEditSearch;
    RecyclerView mRvItem;
    AdapterDiscount mAdapterDiscount;
    /**
     * Static so a running task outlives a recreated activity; it is detached in
     * onSaveInstanceState on a configuration change and in onDestroy, reattached in
     * onRestoreInstanceState and cleared in postResult.
     */
    static AsyncPos mAsyncPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Util.applyClientTheme runs before super.onCreate, so the user is read straight from the
        // intent here; mUser is only set further down.
        Intent intent = getIntent();
        User user = (intent != null) ? intent.getParcelableExtra("User") : null;
        Util.applyClientTheme(this, user, true);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pos_action_1);
        // The window fills the screen in both directions, and the soft keyboard stays hidden when
        // the screen opens.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);

        if (intent != null) {
            mUser = intent.getParcelableExtra("User");
            mBillHeader = intent.getParcelableExtra("BillHeader");
        }

        mViewProgress = findViewById(R.id.view_progress);
        mViewProgress.setVisibility(View.GONE);

        ImageView ivClose = findViewById(R.id.iv_close);
        // The close icon acts like back; no result is set, so the caller gets the default canceled
        // result.
        ivClose.setOnClickListener(v -> {
            onBackPressed();
        });

        mEditSearch = findViewById(R.id.edit_search);
        // The adapter is attached before any data exists; getItemCount then returns 1, so only the
        // header shows until the load finishes.
        mAdapterDiscount = new AdapterDiscount();
        mRvItem = findViewById(R.id.rv_item);
        mRvItem.setHasFixedSize(true);
        mRvItem.setLayoutManager(new LinearLayoutManager(getContext()));
        mRvItem.setAdapter(mAdapterDiscount);

        ArrayList<ContentValues> discountList;
        // On recreation a new load is started only when no list was saved and no task is left
        // to reattach in onRestoreInstanceState.
        if (savedInstanceState != null) {
            discountList = savedInstanceState.getParcelableArrayList("DiscountList");
            // the list is not saved yet when the state was stored while loading
            if (discountList != null) {
                mAdapterDiscount.setData(discountList);
            } else if (mAsyncPos == null) {
                mAsyncPos = new AsyncPos(this, AsyncAction.POS_LOAD_DISCOUNT_CARDS);
                mAsyncPos.execute();
            }
        } else {
            // A fresh start always loads the cards.
            mAsyncPos = new AsyncPos(this, AsyncAction.POS_LOAD_DISCOUNT_CARDS);
            mAsyncPos.execute();
        }

        mEditSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Only leading and trailing CR and LF are stripped; for example "1234\r\n" filters
                // as "1234", while spaces are kept.
                String filterText = StringUtils.strip(editable.toString(), "\r\n");

                mAdapterDiscount.setFilter(filterText);

                // After each change the keyboard is hidden, and 100 ms later focus returns with
                // all text selected, so the next input replaces the whole query.
                Util.hideKeyboard(ActivityPosRetAction3.this);
                new Handler().postDelayed(() -> {
                    mEditSearch.requestFocus();
                    mEditSearch.selectAll();
                }, 100);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        mEditSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Returning false leaves editor actions to the default handling.
                return false;
            }
        });

        mEditSearch.requestFocus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // On a configuration change the task is detached so it does not call back into this
        // instance while it is being torn down. A screen that only goes to the background keeps it.
        if (mAsyncPos != null && isChangingConfigurations()) {
            mAsyncPos.onDetached();
        }
        // This saves the full list, so after recreation every card stays available and the
        // restored search text filters it again.
        outState.putParcelableArrayList("DiscountList", mAdapterDiscount.mDiscountListOrigin);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The task that survived recreation is pointed at this new instance, so its progress and
        // result reach the current window.
        if (mAsyncPos != null) {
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
    public Context getContext() {
        // Hands the activity to the task as its Context.
        return this;
    }

    @Override
    public void showProgress(AsyncAction action, boolean enable) {
        // The progress view shows and the list is marked disabled while a task runs; both revert
        // when it ends.
        mViewProgress.setVisibility(enable ? View.VISIBLE : View.GONE);
        mRvItem.setEnabled(!enable);
    }

    @Override
    public void postResult(AsyncAction action, MyAsyncTaskResult result) {
        Object[] r;
        ArrayList<ContentValues> discountList;
        // The handle is cleared before the result is checked, so a later onCreate or onDestroy
        // sees no running task after either an error or a success.
        mAsyncPos = null;

        // An error from either action only shows an alert and leaves the screen open, so after a
        // failed apply another card can be picked.
        if (result.getError() != null) {
            String errorMessage = result.getError().getLocalizedMessage();
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.ok_, null)
                    .show();
        } else {
            r = null;
            if (result.getResult() != null) {
                // A successful result is an Object array; for the load its first element is the
                // card list.
                r = (Object[]) result.getResult();
            }
            switch (action) {
                case POS_LOAD_DISCOUNT_CARDS:
                    // setData keeps this list as the origin and reapplies the current filter, so
                    // text typed during the load already takes effect.
                    discountList = (ArrayList<ContentValues>) r[0];
                    mAdapterDiscount.setData(discountList);
                    break;

                case POS_APPLY_DISCOUNT:
                    // A successful apply reports RESULT_OK to the caller and closes the screen.
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }

    }

    /**
     * Holds all loaded cards in mDiscountListOrigin and the shown subset in mDiscountList;
     * position 0 is the header, and position p shows mDiscountList entry p-1.
     */
    public class AdapterDiscount extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        static final int TYPE_HEADER = 0;
        static final int TYPE_REGULAR = 1;

        ArrayList<ContentValues> mDiscountListOrigin;
        ArrayList<ContentValues> mDiscountList;
        /**
         * Remembered so that setData can apply a filter that was typed before the data arrived.
         */
        String mFilterText;


        AdapterDiscount() {
            mDiscountListOrigin = null;
            mDiscountList = null;
        }

        public void setData(ArrayList<ContentValues> data) {
            mDiscountListOrigin = data;
            // Filtering clears and refills this copy only; the origin list stays whole, and that
            // whole list is what gets saved.
            mDiscountList = new ArrayList<>(mDiscountListOrigin.size());
            mDiscountList.addAll(mDiscountListOrigin);
            setFilter(mFilterText);
        }

        public ArrayList<ContentValues> getData() {
            return mDiscountList;
        }

        /**
         * Before any data arrives this only stores the text. A null or empty filter restores all
         * cards. Otherwise a card is kept when its Code or Tel contains the text, case-sensitive,
         * with missing values read as "". For example, "55" keeps Code "A55" and Tel "0551234" but
         * drops Code "5A5".
         */
        public void setFilter(String filterText) {
            mFilterText = filterText;
            if (mDiscountList == null) {
                return;
            }
            if (StringUtils.isEmpty(filterText)) {
                mDiscountList.clear();
                mDiscountList.addAll(mDiscountListOrigin);
            } else {
                mDiscountList.clear();
                for (ContentValues c : mDiscountListOrigin) {
                    if (String.valueOf(ObjectUtils.defaultIfNull(c.get("Code"), "")).contains(filterText)
                            || String.valueOf(ObjectUtils.defaultIfNull(c.get("Tel"), "")).contains(filterText)) {
                        mDiscountList.add(c);
                    }
                }
            }

            // A full refresh is used because the filter can add and remove rows anywhere.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // one extra row for the header
            return (mDiscountList != null) ? (mDiscountList.size() + 1) : 1;
        }

        @Override
        public int getItemViewType(int position) {
            return (position == 0) ? TYPE_HEADER : TYPE_REGULAR;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;

            if (viewType == TYPE_HEADER) {
                holder = new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_discount_head, parent, false));
            } else {
                holder = new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_discount_item, parent, false));
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                // Position minus one skips the header, and tvNumber shows the position itself, so
                // the first card is numbered 1.
                ContentValues c = mDiscountList.get(position - 1);
                ItemViewHolder h = (ItemViewHolder) holder;

                h.tvNumber.setText(String.valueOf(position));
                // getAsString gives null for a missing key, and defaultIfEmpty shows "-" for both
                // null and empty.
                h.tvCode.setText(StringUtils.defaultIfEmpty(c.getAsString("Code"), "-"));
                h.tvFullName.setText(StringUtils.defaultIfEmpty(c.getAsString("FullName"), "-"));
                // Disc must hold a Double for this cast; "%.0f%%" rounds to a whole percent, so
                // 7.4 shows "7%" and 15.0 shows "15%".
                h.tvDiscount.setText(String.format(Locale.US, "%.0f%%", (double) c.get("Disc")));
                h.tvTel.setText(StringUtils.defaultIfEmpty(c.getAsString("Tel"), "-"));
            }
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);

            // The listener is set when a row is attached and removed when it is detached. The
            // instanceof check makes header taps do nothing.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (holder instanceof ItemViewHolder) {
                        // getAdapterPosition gives the row's current position in the filtered
                        // list, and minus one maps it to the card.
                        ContentValues c = getData().get(holder.getAdapterPosition() - 1);
                        GreenRedDialog.Builder builder = new GreenRedDialog.Builder(ActivityPosRetAction3.this)
                                .setMessage(getString(R.string.confirm))
                                .setPositiveButton(getString(R.string.apply),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The new task replaces the static handle. Its
                                                // result comes back through postResult as
                                                // POS_APPLY_DISCOUNT, which closes the screen.
                                                mAsyncPos = new AsyncPos(ActivityPosRetAction3.this, AsyncAction.POS_APPLY_DISCOUNT);
                                                mAsyncPos.execute(mUser, mBillHeader, c);
                                            }
                                        });
                        // This message, with the discount, code and name, replaces the plain
                        // confirm text set above.
                        builder.setMessage(
                                getString(R.string.apply_discount_F_card_S_name_S,
                                        (double) c.get("Disc"),
                                        StringUtils.defaultIfEmpty(c.get("Code").toString(), "-"),
                                        StringUtils.defaultIfEmpty(c.get("FullName").toString(), "-")))
                                .setNegativeButton(getString(R.string.cancel), null)
                                .setCancelable(false)
                                .show();
                    }
                }
            });
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            // The listener is cleared when the row leaves the window, and set again in
            // onViewAttachedToWindow if the row returns.
            holder.itemView.setOnClickListener(null);

            super.onViewDetachedFromWindow(holder);
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {

            HeaderViewHolder(View itemView) {
                super(itemView);
            }
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView tvNumber;
            TextView tvCode;
            TextView tvFullName;
            TextView tvDiscount;
            TextView tvTel;

            /**
             * Row views are looked up once per holder and reused on every bind.
             */
            ItemViewHolder(View itemView) {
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
