/*
 * Presents a full-screen list of discount cards, filters it by card code or phone number as the
 * user types, and applies a confirmed card to the current bill. On start an AsyncPos task loads
 * the cards, and postResult passes them to AdapterDiscount. The adapter holds the full list and a
 * filtered copy, with a header row in front. Tapping a card asks for confirmation, and applying
 * starts a second task with the user, bill header and card; on success the screen sets RESULT_OK
 * and finishes. One static field holds whichever task runs; it is reattached across recreation and
 * cleared when a result arrives.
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

public class ActivityPosAction3 extends AppCompatActivity implements AsyncListener {

    /**
     * Static so a task in progress survives recreation. It is detached on save during a
     * configuration change and on destroy, and reattached to the new instance on restore.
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
        // Runs before super.onCreate and setContentView so the layout is inflated afterwards. The
        // User extra comes straight from the intent since mUser is still unset.
        Util.applyClientTheme(this, getIntent() != null ? getIntent().<User>getParcelableExtra("User") : null, true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pos_action_1);
        // Stretches the window to the full screen width and height.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // The soft keyboard starts hidden, even though the search field takes focus later in this
        // method.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Intent intent = getIntent();
        if (intent != null) {
            // Missing extras leave these fields null. They go unchanged to the apply task.
            mUser = intent.getParcelableExtra("User");
            mBillHeader = intent.getParcelableExtra("BillHeader");
        }

        mViewProgress = findViewById(R.id.view_progress);
        // Hidden until showProgress makes it visible.
        mViewProgress.setVisibility(View.GONE);

        final ImageView ivClose = findViewById(R.id.iv_close);
        // The close icon takes the back path, so no RESULT_OK is set.
        ivClose.setOnClickListener(v -> onBackPressed());

        mEditSearch = findViewById(R.id.edit_search);

        mAdapterDiscount = new AdapterDiscount();
        mRvItem = findViewById(R.id.rv_item);
        mRvItem.setHasFixedSize(true);
        mRvItem.setLayoutManager(new LinearLayoutManager(getContext()));
        mRvItem.setAdapter(mAdapterDiscount);
        // A recreated screen reuses the saved list and sends no request. A fresh start, or a
        // recreation with neither a saved list nor a running task, loads cards.
        if (savedInstanceState != null) {
            // The full list stored by onSaveInstanceState, or null if the save happened before
            // loading finished.
            ArrayList<ContentValues> discountList = savedInstanceState.getParcelableArrayList("DiscountList");
            if (discountList != null)
                mAdapterDiscount.setData(discountList);
            else if (mAsyncPos == null) {
                // Only reached when the static field holds no task from the earlier instance. A
                // task still running is not restarted; onRestoreInstanceState hands it this
                // instance.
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
                // Strips carriage returns and line feeds at both ends only, so "1234\n" searches
                // for "1234" and inner spaces remain.
                String newText = StringUtils.strip(editable.toString(), "\r\n");

                // Runs on each change, so clearing the field brings back every card.
                mAdapterDiscount.setFilter(newText);

                // Hides the keyboard, then after 100 ms refocuses the field and selects all its
                // text. New input then overwrites the previous search rather than extending it.
                Util.hideKeyboard(ActivityPosAction3.this);
                new Handler().postDelayed(() -> {
                    mEditSearch.requestFocus();
                    mEditSearch.selectAll();
                }, 100);
            }
        });

        mEditSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Returning false leaves the editor action to the default handling.
                return false;
            }
        });

        mEditSearch.requestFocus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Detaching on a configuration change stops the task from calling back into an instance
        // that is being torn down. A screen that only goes to the background stays attached.
        if(mAsyncPos != null && isChangingConfigurations())
            mAsyncPos.onDetached();

        // Stores the unfiltered list. It is null if loading has not finished, which makes the next
        // onCreate check whether to reload.
        outState.putParcelableArrayList("DiscountList", mAdapterDiscount.mDiscountListOrigin);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Hands this instance to a task left running by the previous instance, so its progress and
        // result land on the new screen.
        if(mAsyncPos != null)
            mAsyncPos.onAttached(this);
    }

    @Override
    protected void onDestroy() {
        // A closed screen no longer gets its task's result, so nothing is shown on its dead window.
        if(mAsyncPos != null)
            mAsyncPos.onDetached(this);
        super.onDestroy();
    }

    @Override
    public void showProgress(AsyncAction action, boolean visible) {
        mViewProgress.setVisibility(visible ? View.VISIBLE : View.GONE);

        // Card clicks check this flag, so they are ignored while a task is in progress.
        mRvItem.setEnabled(!visible);
    }

    @Override
    public void postResult(AsyncAction action, MyAsyncTaskResult result) {
        // Cleared at once so onDestroy and later recreations ignore the finished task, and a fresh
        // load can start if needed.
        mAsyncPos = null;
        if (result.getError() != null) {
            String err = result.getError().getLocalizedMessage();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(err)
                    .setPositiveButton(R.string.ok_, null)
                    .show();
        } else {
            // The load action delivers its card list as the first array element.
            Object[] resultObj = result.getResult() != null ? (Object[]) result.getResult() : null;

            switch (action) {
                case POS_LOAD_DISCOUNT_CARDS:
                    ArrayList<ContentValues> discountList = (ArrayList<ContentValues>)resultObj[0];
                    mAdapterDiscount.setData(discountList);
                    break;

                case POS_APPLY_DISCOUNT:
                    // RESULT_OK signals the caller that the discount was applied.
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
     * Row 0 is a header, and card rows start at position 1, mapping to index position minus one.
     * The counts and lookups below add or subtract one for it.
     */
    public class AdapterDiscount extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        static final int TYPE_HEADER = 0;
        static final int TYPE_REGULAR = 1;

        /**
         * Holds the list given to setData by reference. Filtering always starts from it.
         */
        ArrayList<ContentValues> mDiscountListOrigin = null;
        /**
         * The visible list, refilled by setFilter from the full list.
         */
        ArrayList<ContentValues> mDiscountList = null;

        String mFilterText;

        //called with loaded or restored discount cards
        public void setData(ArrayList<ContentValues> discountListOrigin) {
            if(discountListOrigin == null)
                return;
            mDiscountListOrigin = discountListOrigin;
            // A distinct list, so setFilter clearing it leaves the full list intact.
            mDiscountList = new ArrayList<>(mDiscountListOrigin.size());
            mDiscountList.addAll(mDiscountListOrigin);
            notifyDataSetChanged();
        }

        public ArrayList<ContentValues> getData() {
            return mDiscountList;
        }

        /**
         * Returns early before data exists. Empty text brings back all cards. Otherwise a card is
         * kept when Code or Tel, taken as a string with null as empty, contains the text with case
         * mattering, so "55" keeps a card whose Tel is "0555123".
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
            // One extra row for the header, so with no data only the header is shown.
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
                // Subtracting one skips the header, so position 1 shows the first card, labeled 1.
                ContentValues item = mDiscountList.get(i - 1);

                holder.tvNumber.setText(String.valueOf(i));
                // Empty or missing values show as "-".
                holder.tvCode.setText(StringUtils.defaultIfEmpty(item.getAsString("Code"), "-"));
                holder.tvFullName.setText(StringUtils.defaultIfEmpty(item.getAsString("FullName"), "-"));
                // Prints Disc without decimals plus a percent sign, rounding half up, so 10.0
                // gives "10%" and 12.5 gives "13%". Locale.US keeps the digits fixed across device
                // languages.
                holder.tvDiscount.setText(String.format(Locale.US, "%.0f%%", (Double)item.get("Disc")));
                holder.tvTel.setText(StringUtils.defaultIfEmpty(item.getAsString("Tel"), "-"));
            }
        }

        @Override
        public void onViewAttachedToWindow(final RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);

            // Set when a row is attached and removed when it is detached, so recycled holders
            // never carry an old listener.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The header ignores taps, and taps are ignored while the list is disabled
                    // during a task.
                    if(holder instanceof ItemViewHolder && mRvItem.isEnabled()) {
                        // Adapter position minus one indexes the filtered list, matching the card
                        // shown on screen.
                        ContentValues disc = getData().get(holder.getAdapterPosition() - 1);

                        GreenRedDialog.Builder builder = new GreenRedDialog.Builder(ActivityPosAction3.this)
                                .setMessage(getString(R.string.confirm))
                                .setPositiveButton(getString(R.string.apply), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Stored in the static field like the load task, so it
                                        // outlives recreation and reports to whichever instance it
                                        // is attached to.
                                        mAsyncPos = new AsyncPos(ActivityPosAction3.this, AsyncAction.POS_APPLY_DISCOUNT);
                                        mAsyncPos.execute(mUser, mBillHeader, disc);
                                    }
                                });
                        // The visible message shows the discount value, card code and name, using
                        // "-" for an empty code or name. Because cancelling is off, only the two
                        // buttons dismiss the dialog.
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
            // Undoes the listener set in onViewAttachedToWindow.
            holder.itemView.setOnClickListener(null);
            super.onViewDetachedFromWindow(holder);
        }

        @Override
        public int getItemViewType(int position) {
            // The header is only ever at position 0.
            if(position == 0) return TYPE_HEADER;
            return TYPE_REGULAR;
        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            public HeaderViewHolder(View v) {
                super(v);
            }
        }

        /**
         * Holds the five text views of a card row, found once when the row is created.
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
