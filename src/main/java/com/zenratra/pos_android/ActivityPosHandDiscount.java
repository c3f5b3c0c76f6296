/*
 * Lets the user set manual discounts on a bill: per-row final prices and one check-wide discount,
 * entered either as an amount or as a percent. An AsyncPos task loads the rows (ContentValues
 * holding BasePrice, Price, Quant and display keys) and any existing check discount. The rows are
 * shown in a RecyclerView, and a row dialog edits a row's Price in place. refreshSummary
 * recomputes every total from mItems and mCheckDiscountAmount after each change. Apply sends
 * everything to a second AsyncPos task, whose result closes the screen. mItems and the check
 * amount survive recreation through saved state, while the running task is carried across in a
 * static field.
 */
package com.zenratra.pos_android;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenratra.booking.util.SimpleTextWatcher;
import com.zenratra.pos_android.async.AsyncAction;
import com.zenratra.pos_android.async.AsyncListener;
import com.zenratra.pos_android.async.AsyncPos;
import com.zenratra.pos_android.data.BillHeader;
import com.zenratra.pos_android.data.User;
import com.zenratra.pos_android.databinding.ActivityPosHandDiscountBinding;
import com.zenratra.pos_android.databinding.DialogPosHandDiscountRowBinding;
import com.zenratra.pos_android.util.DecimalDigitsInputFilter;
import com.zenratra.pos_android.util.DiscountHelper;
import com.zenratra.pos_android.util.MyAsyncTaskResult;
import com.zenratra.pos_android.util.Util;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class ActivityPosHandDiscount extends AppCompatActivity implements AsyncListener {

	/**
	 * Result extra holding hasEffectiveManualDiscount(): true when the check discount or any row's
	 * price change exceeds 0.004 in magnitude.
	 */
	public static final String EXTRA_MANUAL_DISCOUNT_APPLIED = "ManualDiscountApplied";
	/**
	 * Percent added or removed by one tap on a percent field's start or end icon, for both the
	 * check field and the row dialog.
	 */
	private static final double DISCOUNT_PERCENT_STEP = 1.0;
	private static final double MAX_DISCOUNT_PERCENT = 100.0;

	private ActivityPosHandDiscountBinding binding;
	private User mUser;
	private HandDiscountAdapter mAdapter;

	private BillHeader mBillHeader;
	/**
	 * Bill rows read through the keys Price, BasePrice, Quant, Ei, Nt and Code. The row dialog's
	 * Apply writes Price straight into these objects.
	 */
	private ArrayList<ContentValues> mItems;
	/**
	 * Check-level discount, always kept as an amount. The percent shown is derived from it, and
	 * refreshSummary caps it at the subtotal after row discounts.
	 */
	private double mCheckDiscountAmount;
	/**
	 * True while refreshSummary writes fields, so the check sum and percent watchers ignore those
	 * programmatic edits instead of recursing.
	 */
	private boolean mUpdatingSummary;
	/**
	 * Field the user is typing into. refreshSummary leaves it untouched, unless the amount was
	 * capped, so typing is not overwritten.
	 */
	private EditText mEditingField;

	/**
	 * This is static so a running task outlives activity recreation. onSaveInstanceState (on a
	 * configuration change) and onDestroy detach it, onRestoreInstanceState attaches it to the new
	 * instance, and postResult clears it.
	 */
	private static AsyncPos mAsyncPos;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		User mapUser = null;
		if (getIntent() != null) {
			mapUser = getIntent().getParcelableExtra("User");
		}

		// The theme must be applied before super.onCreate, which is why the user is read from the
		// intent this early.
		Util.applyClientTheme(this, mapUser, true);
		super.onCreate(savedInstanceState);
		binding = ActivityPosHandDiscountBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

		Intent intent = getIntent();
		if (intent != null) {
			mUser = intent.getParcelableExtra("User");
			mBillHeader = intent.getParcelableExtra("BillHeader");
		}

		// A recreated screen takes rows and the check amount from saved state, keeping unsaved
		// edits instead of reloading them.
		if (savedInstanceState != null) {
			mItems = savedInstanceState.getParcelableArrayList("Items");
			mCheckDiscountAmount = savedInstanceState.getDouble("CheckDiscountAmount", 0);
		} else {
			mItems = new ArrayList<>();
			mCheckDiscountAmount = 0;
		}
		// getParcelableArrayList returns null when the key is absent, so fall back to an empty
		// list.
		if (mItems == null)
			mItems = new ArrayList<>();

		binding.ibClose.setOnClickListener(v -> finish());
		binding.btnCancel.setOnClickListener(v -> finish());
		binding.btnApply.setOnClickListener(v -> saveDiscount());

		InputFilter[] moneyInputFilters = {new DecimalDigitsInputFilter(6, 2, false)};
		binding.editCheckDiscountSum.setFilters(moneyInputFilters);
		binding.editCheckDiscountPercent.setFilters(moneyInputFilters);
		binding.inputCheckDiscountPercent.setStartIconOnClickListener(v -> stepCheckDiscountPercent(-DISCOUNT_PERCENT_STEP));
		binding.inputCheckDiscountPercent.setEndIconOnClickListener(v -> stepCheckDiscountPercent(DISCOUNT_PERCENT_STEP));

		// Typed amount becomes the stored check discount as-is. Unparsable text counts as 0.
		// refreshSummary then caps it and rewrites only the percent field.
		binding.editCheckDiscountSum.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (mUpdatingSummary)
					return;
				mCheckDiscountAmount = parseDouble(s);
				mEditingField = binding.editCheckDiscountSum;
				refreshSummary();
				mEditingField = null;
			}
		});
		// Typed percent is turned into an amount against the current subtotal after row discounts.
		// Only the amount is stored, so a later row change keeps the amount, not the percent.
		binding.editCheckDiscountPercent.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (mUpdatingSummary)
					return;
				double subtotalAfterRowDiscount = getSubtotalAfterRowDiscount();
				mCheckDiscountAmount = DiscountHelper.calculateOverallDiscountAmount(subtotalAfterRowDiscount, parseDouble(s));
				mEditingField = binding.editCheckDiscountPercent;
				refreshSummary();
				mEditingField = null;
			}
		});

		mAdapter = new HandDiscountAdapter();
		binding.rvItems.setHasFixedSize(true);
		binding.rvItems.setLayoutManager(new LinearLayoutManager(this));
		binding.rvItems.setAdapter(mAdapter);

		// An empty list, whether from a first start or an empty saved list, triggers a load from
		// the task. Otherwise the restored rows are shown directly.
		if (mItems.isEmpty()) {
			mAsyncPos = new AsyncPos(this, AsyncAction.POS_LOAD_HAND_DISCOUNT);
			mAsyncPos.execute(mUser, mBillHeader);
		} else {
			refreshSummary();
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Detaching before state is saved on a configuration change keeps a late result from
		// reaching this instance. A screen that only goes to the background stays attached.
		if (mAsyncPos != null && isChangingConfigurations()) {
			mAsyncPos.onDetached();
		}
		outState.putParcelableArrayList("Items", mItems);
		outState.putDouble("CheckDiscountAmount", mCheckDiscountAmount);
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
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (mAsyncPos != null) {
			mAsyncPos.onAttached(this);
		}
	}

	@Override
	public void showProgress(final AsyncAction action, final boolean b) {
		binding.viewProgress.setVisibility(b ? View.VISIBLE : View.GONE);
	}

	@Override
	public void postResult(final AsyncAction action, final MyAsyncTaskResult result) {
		// The task is finished, so the static reference is dropped. Later lifecycle callbacks then
		// have nothing to attach or detach.
		mAsyncPos = null;
		Object[] results = null;

		// On error nothing changes. After a failed save the screen stays open with its edits, so
		// Apply can be pressed again.
		if (result.getError() != null) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.error)
					.setMessage(result.getError().getLocalizedMessage())
					.setPositiveButton(R.string.ok_, null)
					.show();
			return;
		}
		if (result.getResult() != null)
			results = (Object[]) result.getResult();

		switch (action) {
			case POS_LOAD_HAND_DISCOUNT:
				// The load result is read as [rows, check amount]. A missing, short or null array
				// yields no rows and a 0 amount.
				mItems = results != null && results.length > 0 && results[0] != null
						? (ArrayList<ContentValues>) results[0]
						: new ArrayList<>();
				mCheckDiscountAmount = results != null && results.length > 1 ? toDouble(results[1]) : 0;
				mAdapter.notifyDataSetChanged();
				// refreshSummary also caps a loaded check amount that exceeds the loaded rows'
				// subtotal.
				refreshSummary();
				break;

			case POS_SAVE_HAND_DISCOUNT:
				// The caller learns whether any discount is in effect, not merely that Apply was
				// pressed.
				setResult(RESULT_OK, new Intent().putExtra(EXTRA_MANUAL_DISCOUNT_APPLIED, hasEffectiveManualDiscount()));
				finish();
				break;
		}
	}

	private void saveDiscount() {
		// Saving is refused with a snackbar when there is no bill header or there are no rows.
		if (mBillHeader == null || mItems == null || mItems.isEmpty()) {
			Util.getSnackBarError(binding.getRoot(), getString(R.string.hand_discount_no_items)).show();
			return;
		}

		mAsyncPos = new AsyncPos(this, AsyncAction.POS_SAVE_HAND_DISCOUNT);
		// The task gets a new list of the same row objects, so later list changes don't alter what
		// it was given, although row edits would.
		mAsyncPos.execute(mUser, mBillHeader, new ArrayList<>(mItems), mCheckDiscountAmount);
	}

	private boolean hasEffectiveManualDiscount() {
		// 0.004 is the tolerance used throughout: smaller differences print as 0.00 with two
		// decimals and count as no discount.
		if (Math.abs(mCheckDiscountAmount) > 0.004)
			return true;

		for (ContentValues row : mItems) {
			if (Math.abs(toDouble(row.get("Price")) - toDouble(row.get("BasePrice"))) > 0.004)
				return true;
		}
		return false;
	}

	/**
	 * Recomputes all totals from mItems and the stored check amount, then writes every summary
	 * field except the one being typed into.
	 */
	private void refreshSummary() {
		// Example: one row with BasePrice 10, Price 8, Quant 2 gives 20 before and 16 after. The
		// row discount is 4. A check amount of 20 is capped to 16, so the total discount is 20 and
		// the final sum is 0.
		double subtotalBeforeDiscount = getSubtotalBeforeDiscount();
		double subtotalAfterRowDiscount = getSubtotalAfterRowDiscount();
		// Capping must be detected before the amount is overwritten. When capped, even the field
		// being typed is rewritten, so the user sees the limit.
		boolean capped = DiscountHelper.clampMoney(mCheckDiscountAmount) > subtotalAfterRowDiscount;
		mCheckDiscountAmount = Math.min(DiscountHelper.clampMoney(mCheckDiscountAmount), subtotalAfterRowDiscount);

		double rowDiscountSum = DiscountHelper.roundMoney(subtotalBeforeDiscount - subtotalAfterRowDiscount);
		double checkDiscountPercent = DiscountHelper.calculateOverallDiscountPercent(subtotalAfterRowDiscount, mCheckDiscountAmount);
		double totalDiscountSum = DiscountHelper.roundMoney(rowDiscountSum + mCheckDiscountAmount);
		double finalSum = DiscountHelper.roundMoney(subtotalAfterRowDiscount - mCheckDiscountAmount);

		// All writes happen inside this flag. Every setText fires the watchers, which would
		// otherwise recompute from partly written fields.
		mUpdatingSummary = true;
		binding.editSubtotalBefore.setText(formatMoney(subtotalBeforeDiscount));
		binding.editRowDiscount.setText(formatMoney(rowDiscountSum));
		if (capped || mEditingField != binding.editCheckDiscountSum)
			binding.editCheckDiscountSum.setText(formatMoney(mCheckDiscountAmount));
		if (capped || mEditingField != binding.editCheckDiscountPercent)
			binding.editCheckDiscountPercent.setText(formatMoney(checkDiscountPercent));
		binding.editTotalDiscount.setText(formatMoney(totalDiscountSum));
		binding.editFinalSum.setText(formatMoney(finalSum));
		mUpdatingSummary = false;
	}

	/**
	 * Sum of BasePrice × Quant over all rows, rounded once at the end rather than per row.
	 */
	private double getSubtotalBeforeDiscount() {
		double subtotal = 0;
		for (ContentValues row : mItems) {
			subtotal += toDouble(row.get("BasePrice")) * toDouble(row.get("Quant"));
		}
		return DiscountHelper.roundMoney(subtotal);
	}

	/**
	 * Same sum using Price, the price after row discounts. This is the base for check percents and
	 * the cap.
	 */
	private double getSubtotalAfterRowDiscount() {
		double subtotal = 0;
		for (ContentValues row : mItems) {
			subtotal += toDouble(row.get("Price")) * toDouble(row.get("Quant"));
		}
		return DiscountHelper.roundMoney(subtotal);
	}

	/**
	 * A holder position can be RecyclerView.NO_POSITION (-1) or stale after a reload, so
	 * out-of-range positions are ignored.
	 */
	private void showRowDialog(int adapterPosition) {
		if (adapterPosition < 0 || adapterPosition >= mItems.size())
			return;

		ContentValues row = mItems.get(adapterPosition);
		double basePrice = toDouble(row.get("BasePrice"));
		double initialPrice = toDouble(row.get("Price"));

		DialogPosHandDiscountRowBinding dialogBinding = DialogPosHandDiscountRowBinding.inflate(getLayoutInflater());
		dialogBinding.editBasePrice.setText(formatMoney(basePrice));
		dialogBinding.tvName.setText(StringUtils.defaultString(row.getAsString("Nt")));
		dialogBinding.tvMeta.setText(getString(R.string.hand_discount_item_meta,
				Util.qtyToString(toInt(row.get("Ei")), toDouble(row.get("Quant"))),
				Util.measureUnitToString(toInt(row.get("Ei"))),
				StringUtils.defaultString(row.getAsString("Code"))));

		// The three dialog fields are linked: editing any one rewrites the other two from
		// basePrice. Only the final price is kept on Apply.
		InputFilter[] moneyInputFilters = {new DecimalDigitsInputFilter(6, 2, false)};
		dialogBinding.editDiscountPercent.setFilters(moneyInputFilters);
		dialogBinding.editDiscountSum.setFilters(moneyInputFilters);
		dialogBinding.editFinalPrice.setFilters(moneyInputFilters);

		// Guards against re-entrant updates between the linked price, sum and percent fields
		boolean[] isUpdating = {false};
		// Final price is limited to at most the base price, and sum and percent are derived from
		// it. The price field is rewritten only when limiting changed it by more than 0.004, so
		// ordinary typing is not disturbed.
		Runnable syncPriceToSum = () -> {
			if (isUpdating[0])
				return;
			isUpdating[0] = true;
			double finalPrice = normalizeRowPrice(basePrice, parseDouble(dialogBinding.editFinalPrice.getText()));
			double discountSum = DiscountHelper.calculateDiscountSum(basePrice, finalPrice);
			double discountPercent = DiscountHelper.calculateDiscountPercent(basePrice, finalPrice);
			if (Math.abs(parseDouble(dialogBinding.editFinalPrice.getText()) - finalPrice) > 0.004)
				dialogBinding.editFinalPrice.setText(formatMoney(finalPrice));
			dialogBinding.editDiscountSum.setText(formatMoney(discountSum));
			dialogBinding.editDiscountPercent.setText(formatMoney(discountPercent));
			isUpdating[0] = false;
		};

		dialogBinding.inputDiscountPercent.setStartIconOnClickListener(v ->
				setRowDiscountPercent(dialogBinding, basePrice, isUpdating, parseDouble(dialogBinding.editDiscountPercent.getText()) - DISCOUNT_PERCENT_STEP));
		dialogBinding.inputDiscountPercent.setEndIconOnClickListener(v ->
				setRowDiscountPercent(dialogBinding, basePrice, isUpdating, parseDouble(dialogBinding.editDiscountPercent.getText()) + DISCOUNT_PERCENT_STEP));

		// Percent entry sets the final price and sum but leaves the percent text as typed. Only
		// the icon steps and the price watcher normalize it.
		dialogBinding.editDiscountPercent.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (isUpdating[0])
					return;
				isUpdating[0] = true;
				double finalPrice = DiscountHelper.calculateRowPriceByPercent(basePrice, parseDouble(s));
				dialogBinding.editFinalPrice.setText(formatMoney(finalPrice));
				dialogBinding.editDiscountSum.setText(formatMoney(DiscountHelper.calculateDiscountSum(basePrice, finalPrice)));
				isUpdating[0] = false;
			}
		});
		dialogBinding.editDiscountSum.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (isUpdating[0])
					return;
				isUpdating[0] = true;
				double finalPrice = DiscountHelper.calculateRowPriceByDiscountSum(basePrice, parseDouble(s));
				dialogBinding.editFinalPrice.setText(formatMoney(finalPrice));
				dialogBinding.editDiscountPercent.setText(formatMoney(DiscountHelper.calculateDiscountPercent(basePrice, finalPrice)));
				isUpdating[0] = false;
			}
		});
		dialogBinding.editFinalPrice.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				syncPriceToSum.run();
			}
		});

		// The watchers are already attached, so this setText runs syncPriceToSum and fills the sum
		// and percent fields for the row's current price.
		dialogBinding.editFinalPrice.setText(formatMoney(initialPrice));

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setView(dialogBinding.getRoot());
		AlertDialog dialog = builder.create();

		dialogBinding.ibClose.setOnClickListener(v -> dialog.dismiss());
		dialogBinding.btnCancel.setOnClickListener(v -> dialog.dismiss());
		// Apply normalizes the price again, because the text may still exceed the base price.
		// Refreshing the summary may also cap the check discount, since the subtotal can fall.
		dialogBinding.btnApply.setOnClickListener(v -> {
			double finalPrice = normalizeRowPrice(basePrice, parseDouble(dialogBinding.editFinalPrice.getText()));
			row.put("Price", finalPrice);
			mAdapter.notifyItemChanged(adapterPosition);
			refreshSummary();
			dialog.dismiss();
		});

		dialog.show();
		Util.styleCardDialogWindow(dialog);
	}

	/**
	 * Example: the field shows 5.00 and + is tapped, giving 6. The percent is limited to 0–100 and
	 * converted to an amount on the current subtotal. With mEditingField null, both check fields
	 * are rewritten.
	 */
	private void stepCheckDiscountPercent(final double step) {
		double percent = normalizeDiscountPercent(parseDouble(binding.editCheckDiscountPercent.getText()) + step);
		double subtotalAfterRowDiscount = getSubtotalAfterRowDiscount();
		mCheckDiscountAmount = DiscountHelper.calculateOverallDiscountAmount(subtotalAfterRowDiscount, percent);
		refreshSummary();
		moveCursorToEnd(binding.editCheckDiscountPercent);
	}

	/**
	 * Icon-step counterpart of the percent watcher. It normalizes the percent, writes all three
	 * fields under the shared isUpdating flag, and keeps the cursor at the end.
	 */
	private void setRowDiscountPercent(@NonNull final DialogPosHandDiscountRowBinding dialogBinding,
	                                  final double basePrice,
	                                  final boolean[] isUpdating,
	                                  final double percent) {
		if (isUpdating[0])
			return;
		isUpdating[0] = true;

		double normalizedPercent = normalizeDiscountPercent(percent);
		double finalPrice = DiscountHelper.calculateRowPriceByPercent(basePrice, normalizedPercent);
		dialogBinding.editDiscountPercent.setText(formatMoney(normalizedPercent));
		dialogBinding.editFinalPrice.setText(formatMoney(finalPrice));
		dialogBinding.editDiscountSum.setText(formatMoney(DiscountHelper.calculateDiscountSum(basePrice, finalPrice)));
		moveCursorToEnd(dialogBinding.editDiscountPercent);
		isUpdating[0] = false;
	}

	/**
	 * Upper bound 100 applied after DiscountHelper.clampPercent, so a step can't push a percent
	 * past 100.
	 */
	private double normalizeDiscountPercent(final double percent) {
		return Math.min(MAX_DISCOUNT_PERCENT, DiscountHelper.clampPercent(percent));
	}

	private void moveCursorToEnd(@NonNull final EditText editText) {
		if (editText.getText() != null)
			editText.setSelection(editText.getText().length());
	}

	/**
	 * The row price is never above the clamped base price, so a row discount can't turn into a
	 * surcharge here.
	 */
	private double normalizeRowPrice(final double basePrice, final double finalPrice) {
		return Math.min(DiscountHelper.clampMoney(basePrice), DiscountHelper.clampMoney(finalPrice));
	}

	/**
	 * A comma is read as a decimal point, so "12,5" parses as 12.5. Null, empty or unparsable text
	 * yields 0.
	 */
	private double parseDouble(@Nullable final CharSequence source) {
		return NumberUtils.toDouble(StringUtils.replaceChars(source != null ? source.toString() : "", ',', '.'), 0);
	}

	/**
	 * Row values may arrive as numbers or as strings. Null or unparsable values become 0.
	 */
	private static double toDouble(Object value) {
		if (value == null)
			return 0;
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		return NumberUtils.toDouble(String.valueOf(value), 0);
	}

	private static int toInt(Object value) {
		if (value == null)
			return 0;
		if (value instanceof Number)
			return ((Number) value).intValue();
		return NumberUtils.toInt(String.valueOf(value), 0);
	}

	/**
	 * Locale.US fixes '.' as the decimal separator, so text written here parses back the same way
	 * through parseDouble.
	 */
	private String formatMoney(final double value) {
		return String.format(Locale.US, "%.2f", DiscountHelper.clampMoney(value));
	}

	/**
	 * Binds mItems rows. Sum, percent and final price are derived from BasePrice and Price on each
	 * bind, so notifyItemChanged after an edit is enough.
	 */
	private class HandDiscountAdapter extends RecyclerView.Adapter<HandDiscountAdapter.ItemViewHolder> {

		@NonNull
		@Override
		public ItemViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_hand_discount_item, parent, false);
			return new ItemViewHolder(v);
		}

		@Override
		public void onBindViewHolder(@NonNull final ItemViewHolder holder, int position) {
			ContentValues row = mItems.get(position);
			double quant = toDouble(row.get("Quant"));
			double basePrice = toDouble(row.get("BasePrice"));
			double finalPrice = toDouble(row.get("Price"));
			double discountSum = DiscountHelper.calculateDiscountSum(basePrice, finalPrice);
			double discountPercent = DiscountHelper.calculateDiscountPercent(basePrice, finalPrice);

			holder.tvNumber.setText(String.valueOf(position + 1));
			holder.tvName.setText(StringUtils.defaultString(row.getAsString("Nt")));
			holder.tvCode.setText(StringUtils.defaultString(row.getAsString("Code")));
			holder.tvQtyBase.setText(getString(R.string.hand_discount_row_meta,
					Util.qtyToString(toInt(row.get("Ei")), quant),
					Util.measureUnitToString(toInt(row.get("Ei"))),
					formatMoney(basePrice)));
			holder.tvDiscountPercent.setText(getString(R.string.hand_discount_percent_value, discountPercent));
			holder.tvDiscountSum.setText(getString(R.string.hand_discount_sum_value, formatMoney(discountSum)));
			holder.tvFinalPrice.setText(getString(R.string.hand_discount_price_value, formatMoney(finalPrice)));

			// The position is read at click time rather than the bound position, so a click after
			// the list shifts opens the right row.
			holder.itemView.setOnClickListener(v -> showRowDialog(holder.getAdapterPosition()));
		}

		@Override
		public int getItemCount() {
			// The null check keeps a count query safe even if mItems is unset.
			return mItems != null ? mItems.size() : 0;
		}

		class ItemViewHolder extends RecyclerView.ViewHolder {
			final TextView tvNumber;
			final TextView tvName;
			final TextView tvCode;
			final TextView tvQtyBase;
			final TextView tvDiscountPercent;
			final TextView tvDiscountSum;
			final TextView tvFinalPrice;

			ItemViewHolder(@NonNull final View itemView) {
				super(itemView);
				tvNumber = itemView.findViewById(R.id.tv_number);
				tvName = itemView.findViewById(R.id.tv_name);
				tvCode = itemView.findViewById(R.id.tv_code);
				tvQtyBase = itemView.findViewById(R.id.tv_qty_base);
				tvDiscountPercent = itemView.findViewById(R.id.tv_discount_percent);
				tvDiscountSum = itemView.findViewById(R.id.tv_discount_sum);
				tvFinalPrice = itemView.findViewById(R.id.tv_final_price);
			}
		}
	}

	/**
	 * Context the AsyncListener hands to the task. It is this activity, which is swapped through
	 * onAttached after recreation.
	 */
	@Override
	public Context getContext() {
		return this;
	}
}
