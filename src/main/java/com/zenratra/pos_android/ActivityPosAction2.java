/*
 * Shows a full-screen list of discount cards, lets the user narrow it by card code or phone
 * number, and applies a confirmed card to the current bill. An AsyncPos task loads the cards on
 * start, and postResult hands the list to AdapterDiscount. The adapter keeps the full list plus a
 * filtered copy and puts a header row before the cards. Tapping a card opens a confirm dialog
 * whose apply button starts a second task with the user, bill header and card; success sets
 * RESULT_OK and closes the screen. Both tasks live in one static field that is reattached across
 * recreation and cleared when a result arrives.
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

public class ActivityPosAction2 extends AppCompatActivity implements AsyncListener {

    /**
     * Static so a running task outlives activity recreation. It is detached in onSaveInstanceState
     * on a configuration change and in onDestroy, and reattached to the new instance in
     * onRestoreInstanceState.
     */
    static AsyncPos mAsyncPos;

    User mUser;
    BillHeader mBillHeader;
    View mViewProgress;
    RecyclerView mRvItem;
    EditText mEditSearch;

    AdapterDiscount mAdapterDiscount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView so the layout is inflated after it. The
        // User extra is read straight from the intent because mUser is not set yet.
        Util.applyClientTheme(this, getIntent() != null ? getIntent().<User>getParcelableExtra("User") : null, true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pos_action_1);
        // Makes the window fill the screen in both directions.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Keeps the soft keyboard hidden when the screen opens, even though the search field takes
        // focus below.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Intent intent = getIntent();
        if (intent != null) {
            // Either extra may be missing, leaving the field null. Both are passed unchanged to
            // the apply task.
            mUser = intent.getParcelableExtra("User");
            mBillHeader = intent.getParcelableExtra("BillHeader");
        }

        mViewProgress = findViewById(R.id.view_progress);
        // Stays hidden until a task reports progress through showProgress.
        mViewProgress.setVisibility(View.GONE);

        final ImageView ivClose = findViewById(R.id.iv_close);
        // Closing goes through the back path, so the screen finishes without setting RESULT_OK.
        ivClose.setOnClickListener(v -> onBackPressed());

        mEditSearch = findViewById(R.id.edit_search);

        mAdapterDiscount = new AdapterDiscount();
        mRvItem = findViewById(R.id.rv_item);
        mRvItem.setHasFixedSize(true);
        mRvItem.setLayoutManager(new LinearLayoutManager(getContext()));
        mRvItem.setAdapter(mAdapterDiscount);
        // On recreation the saved list is shown and no request is made. A fresh start, or a
        // recreation with neither a saved list nor a running task, loads the cards.
        if (savedInstanceState != null) {
            // This is the unfiltered list written in onSaveInstanceState. It is null when the
            // screen was saved before the load finished.
            ArrayList<ContentValues> discountList = savedInstanceState.getParcelableArrayList("DiscountList");
            if (discountList != null)
                mAdapterDiscount.setData(discountList);
            else if (mAsyncPos == null) {
                // Reached only when no task from the earlier instance is still in the static
                // field. A running one is left alone and gets this instance from
                // onRestoreInstanceState.
                mAsyncPos = new AsyncPos(this, AsyncAction.POS_LOAD_DISCOUNT_CARDS);
                mAsyncPos.execute();
            }
        } else {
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
                // Only leading and trailing carriage returns and line feeds are removed, so
                // "1234\n" filters as "1234" while inner spaces stay.
                String newText = StringUtils.strip(editable.toString(), "\r\n");

                // Filters on every edit, so deleting the text back to empty shows all cards again.
                mAdapterDiscount.setFilter(newText);

                // The keyboard is hidden, then after 100 ms the field regains focus with all its
                // text selected. The next typed input then replaces the old search instead of
                // adding to it.
                Util.hideKeyboard(ActivityPosAction2.this);
                new Handler().postDelayed(() -> {
                    mEditSearch.requestFocus();
                    mEditSearch.selectAll();
                }, 100);
            }
        });

        mEditSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Returning false leaves the editor action to the field's default handling.
                return false;
            }
        });

        mEditSearch.requestFocus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Detaching on a configuration change keeps the task from delivering results to an instance
        // that is going away. A screen that only goes to the background stays attached.
        if(mAsyncPos != null && isChangingConfigurations())
            mAsyncPos.onDetached();

        // Saves the full list rather than the filtered one. Before the load finishes this is null,
        // which sends the next onCreate to its reload check.
        outState.putParcelableArrayList("DiscountList", mAdapterDiscount.mDiscountListOrigin);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Passes this instance to a task still running from the previous instance, so its progress
        // and result reach the new screen.
        if(mAsyncPos != null)
            mAsyncPos.onAttached(this);
    }

    @Override
    protected void onDestroy() {
        // A closed screen no longer gets its task's result, so nothing is shown on its dead window.
        // A task already handed to a recreated instance keeps that listener.
        if(mAsyncPos != null)
            mAsyncPos.onDetached(this);
        super.onDestroy();
    }

    @Override
    public void showProgress(AsyncAction action, boolean visible) {
        mViewProgress.setVisibility(visible ? View.VISIBLE : View.GONE);

        // The card click handler checks this flag, so taps are ignored while a task runs.
        mRvItem.setEnabled(!visible);
    }

    @Override
    public void postResult(AsyncAction action, MyAsyncTaskResult result) {
        // Cleared first so a later recreation or onDestroy no longer sees a finished task, and a
        // new load can start when needed.
        mAsyncPos = null;
        if (result.getError() != null) {
            String err = result.getError().getLocalizedMessage();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(err)
                    .setPositiveButton(R.string.ok_, null)
                    .show();
        } else {
            // For the load action the first array element holds the card list.
            Object[] resultObj = result.getResult() != null ? (Object[]) result.getResult() : null;

            switch (action) {
                case POS_LOAD_DISCOUNT_CARDS:
                    ArrayList<ContentValues> discountList = (ArrayList<ContentValues>)resultObj[0];
                    mAdapterDiscount.setData(discountList);
                    break;

                case POS_APPLY_DISCOUNT:
                    // RESULT_OK tells the calling screen that the discount was applied.
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Position 0 is a header row, and positions 1 and up map to cards at index position minus one.
     * Every count and lookup below therefore adds or subtracts one.
     */
    public class AdapterDiscount extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        static final int TYPE_HEADER = 0;
        static final int TYPE_REGULAR = 1;

        /**
         * The full list as handed to setData, kept by reference. The filter always reads from it.
         */
        ArrayList<ContentValues> mDiscountListOrigin = null;
        /**
         * The list actually shown, rebuilt by setFilter from the full list.
         */
        ArrayList<ContentValues> mDiscountList = null;

        String mFilterText;

        //called with loaded or restored discount cards
        public void setData(ArrayList<ContentValues> discountListOrigin) {
            if(discountListOrigin == null)
                return;
            mDiscountListOrigin = discountListOrigin;
            // A separate list, so clearing it in setFilter never empties the full list.
            mDiscountList = new ArrayList<>(mDiscountListOrigin.size());
            mDiscountList.addAll(mDiscountListOrigin);
            notifyDataSetChanged();
        }

        public ArrayList<ContentValues> getData() {
            return mDiscountList;
        }

        /**
         * Does nothing before data arrives. Empty text restores every card. Otherwise a card stays
         * when its Code or Tel, read as a string with null as empty, contains the text
         * case-sensitively, so "55" keeps a card with Tel "0555123".
         */
        public void setFilter(String newText) {
            if(mDiscountList == null)
                return;
            if(StringUtils.isEmpty(newText)) {
                mDiscountList.clear();
                mDiscountList.addAll(mDiscountListOrigin);
            } else {
                mDiscountList.clear();

                for(ContentValues origin : mDiscountListOrigin) {
                    if(String.valueOf(ObjectUtils.defaultIfNull(origin.get("Code"), "")).contains(newText)
                            || String.valueOf(ObjectUtils.defaultIfNull(origin.get("Tel"), "")).contains(newText))
                        mDiscountList.add(origin);
                }
            }

            notifyDataSetChanged();
        }

        public AdapterDiscount() {

        }

        @Override
        public int getItemCount() {
            // The extra one is the header, so with no data the count is 1 and only the header
            // shows.
            if(mDiscountList != null)
                return mDiscountList.size() + 1;
            else
                return 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == TYPE_HEADER)
                return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_discount_head, parent, false));
            else
                return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_discount_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder _holder, int i) {
            if(_holder instanceof ItemViewHolder) {
                ItemViewHolder holder = (ItemViewHolder)_holder;
                // Minus one skips the header, so position 1 shows the first card and numbers it 1.
                ContentValues item = mDiscountList.get(i - 1);

                holder.tvNumber.setText(String.valueOf(i));
                // Empty or missing values show as "-".
                holder.tvCode.setText(StringUtils.defaultIfEmpty(item.getAsString("Code"), "-"));
                holder.tvFullName.setText(StringUtils.defaultIfEmpty(item.getAsString("FullName"), "-"));
                // Formats Disc with no decimals and a percent sign, rounding half up, so 10.0
                // shows "10%" and 12.5 shows "13%". Locale.US keeps the digits the same whatever
                // the device language.
                holder.tvDiscount.setText(String.format(Locale.US, "%.0f%%", (Double)item.get("Disc")));
                holder.tvTel.setText(StringUtils.defaultIfEmpty(item.getAsString("Tel"), "-"));
            }
        }

        @Override
        public void onViewAttachedToWindow(final RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);

            // The listener is set when a row appears and cleared when it leaves, so a recycled
            // holder never keeps a stale one.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Header taps do nothing, and taps are ignored while showProgress has disabled
                    // the list.
                    if(holder instanceof ItemViewHolder && mRvItem.isEnabled()) {
                        // The adapter position minus one indexes the filtered list, so the card
                        // picked is the one on screen.
                        ContentValues disc = getData().get(holder.getAdapterPosition() - 1);

                        GreenRedDialog.Builder builder = new GreenRedDialog.Builder(ActivityPosAction2.this)
                                .setMessage(getString(R.string.confirm))
                                .setPositiveButton(getString(R.string.apply), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Kept in the static field like the load task, so it
                                        // survives recreation and its result reaches the instance
                                        // it is attached to.
                                        mAsyncPos = new AsyncPos(ActivityPosAction2.this, AsyncAction.POS_APPLY_DISCOUNT);
                                        mAsyncPos.execute(mUser, mBillHeader, disc);
                                    }
                                });
                        // The shown message fills in the discount value, card code and name, with
                        // "-" for an empty code or name. The dialog cannot be cancelled, so only
                        // its two buttons close it.
                        builder
                                .setMessage(
                                        getString(R.string.apply_discount_F_card_S_name_S,
                                                (Double)disc.get("Disc"), StringUtils.defaultIfEmpty(disc.get("Code").toString(), "-"), StringUtils.defaultIfEmpty(disc.get("FullName").toString(), "-"))

                                )
                                .setNegativeButton(getString(R.string.cancel), null)
                                .setCancelable(false)
                                .show();
                    }
                }
            });
        }

        @Override
        public void onViewDetachedFromWindow(final RecyclerView.ViewHolder holder) {
            // Removes the listener set in onViewAttachedToWindow.
            holder.itemView.setOnClickListener(null);
            super.onViewDetachedFromWindow(holder);
        }

        @Override
        public int getItemViewType(int position) {
            // Only the first row is the header.
            if(position == 0) return TYPE_HEADER;
            return TYPE_REGULAR;
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            public HeaderViewHolder(View v) {
                super(v);
            }
        }

        /**
         * Holds the five text views of one card row, looked up once when the row is created.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView tvNumber, tvCode, tvFullName, tvDiscount, tvTel;

            public ItemViewHolder(View v) {
                super(v);
                tvNumber = v.findViewById(R.id.tv_number);
                tvCode = v.findViewById(R.id.tv_code);
                tvFullName = v.findViewById(R.id.tv_full_name);
                tvDiscount = v.findViewById(R.id.tv_discount);
                tvTel = v.findViewById(R.id.tv_tel);
            }
        }
    }
}
