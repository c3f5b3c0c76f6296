/*
 * Lists discount cards in a full-screen activity, lets the user filter them by card code or phone
 * number, and applies the chosen card to the bill passed in the intent. AsyncPos performs both
 * steps: POS_LOAD_DISCOUNT_CARDS fills the adapter and POS_APPLY_DISCOUNT closes the activity with
 * RESULT_OK. The running task sits in a static field so a recreated instance can reattach to it.
 * The loaded card list is saved in the instance state so a rotation does not reload it. The
 * adapter keeps the unfiltered list and a filtered copy, and reserves row 0 for a header, so
 * adapter positions are one greater than list indexes.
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

public class ActivityPosAction1 extends AppCompatActivity implements AsyncListener {

	/**
	 * Static so a task survives activity recreation; null when no load or apply is in progress,
	 * since postResult clears it.
	 */
	static AsyncPos mAsyncPos;

	BillHeader mBillHeader;
	User mUser;

	View mViewProgress;

	EditText mEditSearch;
	RecyclerView mRvItem;

	AdapterDiscount mAdapterDiscount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Intent startIntent = getIntent();
		User user = (startIntent != null) ? startIntent.getParcelableExtra("User") : null;
		// The theme is set before super.onCreate so the inflated layout uses it.
		Util.applyClientTheme(this,  user, true);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pos_action_1);

		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Intent intent = getIntent();

		if (intent != null) {
			mUser = intent.getParcelableExtra("User");
			mBillHeader = intent.getParcelableExtra("BillHeader");
		}

		mViewProgress = findViewById(R.id.view_progress);
		mViewProgress.setVisibility(View.GONE);

		findViewById(R.id.iv_close).setOnClickListener(v -> onBackPressed());

		mEditSearch = findViewById(R.id.edit_search);

		mAdapterDiscount = new AdapterDiscount();

		mRvItem = findViewById(R.id.rv_item);
		mRvItem.setHasFixedSize(true);
		mRvItem.setLayoutManager(new LinearLayoutManager(getContext()));
		mRvItem.setAdapter(mAdapterDiscount);

		// Three start paths: a fresh start loads the cards, a restore with a saved list reuses it,
		// and a restore without one starts a load only if no task is still pending. A pending task
		// is instead reattached in onRestoreInstanceState.
		if (savedInstanceState != null) {
			ArrayList<ContentValues> discountList = savedInstanceState.getParcelableArrayList("DiscountList");
			if (discountList != null)
				mAdapterDiscount.setData(discountList);
			else if (mAsyncPos == null) {
				mAsyncPos = new AsyncPos(this, AsyncAction.POS_LOAD_DISCOUNT_CARDS);
				mAsyncPos.execute();
			}
		} else {
			mAsyncPos = new AsyncPos(this, AsyncAction.POS_LOAD_DISCOUNT_CARDS);
			mAsyncPos.execute();
		}

		mEditSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void afterTextChanged(Editable s) {
				// Leading and trailing CR/LF characters are stripped, e.g. "1234\n" filters as
				// "1234". After each change the keyboard is hidden and, 100 ms later, the text is
				// refocused and fully selected, so the next character typed replaces the whole
				// entry.
				String filter = StringUtils.strip(s.toString(), "\r\n");
				mAdapterDiscount.setFilter(filter);
				Util.hideKeyboard(ActivityPosAction1.this);
				new Handler().postDelayed(() -> {
					mEditSearch.requestFocus();
					mEditSearch.selectAll();
				}, 100);
			}
		});

		mEditSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false leaves every editor action to the default handling.
				return false;
			}
		});

		mEditSearch.requestFocus();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The task is detached only for a configuration change, where the next instance will
		// reattach it. The list is saved in every case, and is null if loading has not finished,
		// which makes the restore path reload.
		if (mAsyncPos != null && isChangingConfigurations())
			mAsyncPos.onDetached();
		ArrayList<ContentValues> discountList = mAdapterDiscount.mDiscountListOrigin;
		outState.putParcelableArrayList("DiscountList", discountList);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (mAsyncPos != null)
			mAsyncPos.onAttached(this);
	}

	@Override
	protected void onDestroy() {
		if (mAsyncPos != null)
			mAsyncPos.onDetached(this);
		super.onDestroy();
	}

	public Context getContext() {
		return this;
	}

	@Override
	public void showProgress(AsyncAction action, boolean show) {
		mViewProgress.setVisibility(show ? View.VISIBLE : View.GONE);
		// The list is disabled while a task runs.
		mRvItem.setEnabled(!show);
	}

	@Override
	public void postResult(AsyncAction action, MyAsyncTaskResult asyncResult) {

		// Cleared before the outcome is examined, so neither an error nor a success leaves a task
		// to reattach after recreation.
		mAsyncPos = null;

		String error = asyncResult.getError() != null
				? asyncResult.getError().getLocalizedMessage() : null;
		if (error != null) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.error)
					.setMessage(error)
					.setPositiveButton(R.string.ok_, null)
					.show();
			return;
		}

		Object[] result = asyncResult.getResult() != null
				? (Object[]) asyncResult.getResult() : null;

		switch (action) {
			case POS_LOAD_DISCOUNT_CARDS: {
				// For a load, the first result element is the list of card records. For an apply,
				// the result is ignored and only the absence of an error matters.
				@SuppressWarnings("all") ArrayList<ContentValues> discountList = (ArrayList<ContentValues>) result[0];
				mAdapterDiscount.setData(discountList);
				break;
			}
			case POS_APPLY_DISCOUNT: {
				setResult(RESULT_OK);
				finish();
				break;
			}
		}
	}

	public class AdapterDiscount extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		static final int TYPE_HEADER = 0;
		static final int TYPE_REGULAR = 1;

		String mFilterText;

		/**
		 * The unfiltered list as delivered by the load task; it is also what gets saved in the
		 * instance state. It stays null until setData runs.
		 */
		ArrayList<ContentValues> mDiscountListOrigin = null;

		public void setData(ArrayList<ContentValues> dataArray) {
			mDiscountListOrigin = dataArray;
			// Builds a separate filtered list so filtering never changes the original. After
			// setData all cards are shown, whatever text is in the search field.
			mDiscountList = new ArrayList<>(mDiscountListOrigin.size());
			mDiscountList.addAll(mDiscountListOrigin);
			notifyDataSetChanged();
		}

		public ArrayList<ContentValues> getData() {
			return mDiscountList;
		}

		/**
		 * Does nothing before data arrives. An empty filter restores every card. Otherwise a card
		 * stays if its Code or Tel contains the filter as a case-sensitive substring, with missing
		 * values treated as "". For example, filter "067" keeps a card whose Tel is "0671234567".
		 */
		public void setFilter(String filter) {

			if (mDiscountListOrigin == null)
				return;

			if (StringUtils.isEmpty(filter)) {
				mDiscountList.clear();
				mDiscountList.addAll(mDiscountListOrigin);
			} else {
				mDiscountList.clear();
				for (ContentValues item : mDiscountListOrigin) {
					if (String.valueOf(ObjectUtils.defaultIfNull(item.get("Code"), "")).contains(filter) ||
							String.valueOf(ObjectUtils.defaultIfNull(item.get("Tel"), "")).contains(filter)) {
						mDiscountList.add(item);
					}
				}
			}

			notifyDataSetChanged();
		}

		ArrayList<ContentValues> mDiscountList = null;

		@Override
		public int getItemCount() {
			// One extra row for the header, so with no data the list still shows just the header.
			return mDiscountList != null ? (mDiscountList.size() + 1) : 1;
		}

		@Override
		public int getItemViewType(int position) {
			return (position == 0) ? TYPE_HEADER : TYPE_REGULAR;
		}

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			if (viewType == TYPE_HEADER)
				return new HeaderViewHolder(LayoutInflater.from(parent.getContext())
						.inflate(R.layout.holder_discount_head, parent, false));
			else
				return new ItemViewHolder(LayoutInflater.from(parent.getContext())
						.inflate(R.layout.holder_discount_item, parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder orderHolder, int position) {
			if (orderHolder instanceof ItemViewHolder) {
				ItemViewHolder holder = (ItemViewHolder) orderHolder;
				// Position 1 maps to list index 0, and the number column shows the 1-based
				// position. Code and FullName must be present because toString is called on them.
				// Disc must be a Double and is rounded half-up to a whole percent, e.g. 7.5 shows
				// as "8%".
				ContentValues item = mDiscountList.get(position - 1);
				holder.tvNumber.setText(String.valueOf(position));
				holder.tvCode.setText(StringUtils.defaultIfEmpty(item.get("Code").toString(), "-"));
				holder.tvFullName.setText(StringUtils.defaultIfEmpty(item.get("FullName").toString(), "-"));
				holder.tvDiscount.setText(String.format(Locale.US, "%.0f%%", (Double) item.get("Disc")));
				holder.tvTel.setText(StringUtils.defaultIfEmpty(item.getAsString("Tel"), "-"));
			}
		}

		@Override
		public void onViewAttachedToWindow(final RecyclerView.ViewHolder holder) {
			super.onViewAttachedToWindow(holder);
			// The click listener is attached per visible holder and removed on detach. The
			// position is read at click time and looked up in the filtered list, so it matches the
			// row as currently bound.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (holder instanceof ItemViewHolder) {
						ContentValues disc = getData().get(holder.getAdapterPosition() - 1);
						new GreenRedDialog.Builder(ActivityPosAction1.this)
								.setMessage(getString(R.string.confirm))
								.setPositiveButton(getString(R.string.apply), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Sends the user, the bill header and the chosen card
										// record; a successful apply reaches postResult, which
										// finishes with RESULT_OK. The dialog is not cancelable,
										// so only its two buttons close it.
										mAsyncPos = new AsyncPos(ActivityPosAction1.this, AsyncAction.POS_APPLY_DISCOUNT);
										mAsyncPos.execute(mUser, mBillHeader, disc);
									}
								})
								.setMessage(getString(R.string.apply_discount_F_card_S_name_S,
										(Double) disc.get("Disc"),
										StringUtils.defaultIfEmpty(disc.get("Code").toString(), "-"),
										StringUtils.defaultIfEmpty(disc.get("FullName").toString(), "-")))
								.setNegativeButton(getString(R.string.cancel), null)
								.setCancelable(false)
								.show();
					}
				}
			});
		}

		@Override
		public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
			// Clearing the listener stops a detached holder from keeping a click action that
			// points at its old row.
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
