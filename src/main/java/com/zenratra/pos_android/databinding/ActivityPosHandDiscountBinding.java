/*
 * View binding for the activity_pos_hand_discount layout, which has a ConstraintLayout root.
 * inflate builds the tree without attaching it, optionally adds it to a parent, then calls bind.
 * bind looks up each required child by ID in a fixed order and passes them all to the private
 * constructor. If any lookup comes back null, bind stops at the first missing one and throws a
 * NullPointerException that names that ID. A binding returned by bind therefore always has every
 * field set.
 */
package com.zenratra.pos_android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenratra.pos_android.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ActivityPosHandDiscountBinding implements ViewBinding {
    /**
     * The inflated layout root, returned by getRoot. It is the same view that bind received, cast
     * to ConstraintLayout.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * This and every public view field below is filled only by bind after a non-null lookup, so
     * callers can use them without null checks.
     */
    @NonNull
    public final Button btnApply;

    @NonNull
    public final Button btnCancel;

    @NonNull
    public final TextInputEditText editCheckDiscountPercent;

    @NonNull
    public final TextInputEditText editCheckDiscountSum;

    @NonNull
    public final TextInputEditText editFinalSum;

    @NonNull
    public final TextInputEditText editRowDiscount;

    @NonNull
    public final TextInputEditText editSubtotalBefore;

    @NonNull
    public final TextInputEditText editTotalDiscount;

    @NonNull
    public final MaterialCardView footerCard;

    @NonNull
    public final MaterialCardView headerCard;

    @NonNull
    public final ImageButton ibClose;

    @NonNull
    public final TextInputLayout inputCheckDiscountPercent;

    @NonNull
    public final RecyclerView rvItems;

    @NonNull
    public final MaterialCardView summaryCard;

    @NonNull
    public final TextView tvTitle;

    @NonNull
    public final FrameLayout viewProgress;

    /**
     * Private so that bind is the only way in, which keeps the guarantee that every view was
     * found.
     */
    private ActivityPosHandDiscountBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnApply,
                                           @NonNull Button btnCancel, @NonNull TextInputEditText editCheckDiscountPercent,
                                           @NonNull TextInputEditText editCheckDiscountSum, @NonNull TextInputEditText editFinalSum,
                                           @NonNull TextInputEditText editRowDiscount,
                                           @NonNull TextInputEditText editSubtotalBefore,
                                           @NonNull TextInputEditText editTotalDiscount,
                                           @NonNull MaterialCardView footerCard, @NonNull MaterialCardView headerCard,
                                           @NonNull ImageButton ibClose, @NonNull TextInputLayout inputCheckDiscountPercent,
                                           @NonNull RecyclerView rvItems, @NonNull MaterialCardView summaryCard,
                                           @NonNull TextView tvTitle, @NonNull FrameLayout viewProgress) {
        this.rootView = rootView;
        this.btnApply = btnApply;
        this.btnCancel = btnCancel;
        this.editCheckDiscountPercent = editCheckDiscountPercent;
        this.editCheckDiscountSum = editCheckDiscountSum;
        this.editFinalSum = editFinalSum;
        this.editRowDiscount = editRowDiscount;
        this.editSubtotalBefore = editSubtotalBefore;
        this.editTotalDiscount = editTotalDiscount;
        this.footerCard = footerCard;
        this.headerCard = headerCard;
        this.ibClose = ibClose;
        this.inputCheckDiscountPercent = inputCheckDiscountPercent;
        this.rvItems = rvItems;
        this.summaryCard = summaryCard;
        this.tvTitle = tvTitle;
        this.viewProgress = viewProgress;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Creates the tree with no parent and does not attach it. The caller must add getRoot() to a
     * hierarchy or set it as content.
     */
    @NonNull
    public static ActivityPosHandDiscountBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityPosHandDiscountBinding inflate(@NonNull LayoutInflater inflater,
                                                         @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attach set to false so the returned view is the layout root itself.
        // Attaching to the parent happens only in the branch below.
        View root = inflater.inflate(R.layout.activity_pos_hand_discount, parent, false);
        if (attachToParent) {
            // Calling this with attachToParent true requires a non-null parent.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityPosHandDiscountBinding bind(@NonNull View rootView) {
        // Set to each ID just before its lookup, so after a break it still holds the ID that was
        // not found.
        int id;
        // A labeled block is used in place of nested ifs. Any null lookup breaks out to the error
        // path below, and reaching the end of the block means every view was found. Lookups run in
        // the written order, so only the first missing ID is reported.
        missingId:
        {
            id = R.id.btn_apply;
            // findChildViewById searches the views under rootView. The result is cast to the
            // declared type on assignment, so a view of the wrong class throws ClassCastException
            // rather than breaking out.
            Button btnApply = ViewBindings.findChildViewById(rootView, id);
            if (btnApply == null) {
                break missingId;
            }

            id = R.id.btn_cancel;
            Button btnCancel = ViewBindings.findChildViewById(rootView, id);
            if (btnCancel == null) {
                break missingId;
            }

            id = R.id.edit_check_discount_percent;
            TextInputEditText editCheckDiscountPercent = ViewBindings.findChildViewById(rootView, id);
            if (editCheckDiscountPercent == null) {
                break missingId;
            }

            id = R.id.edit_check_discount_sum;
            TextInputEditText editCheckDiscountSum = ViewBindings.findChildViewById(rootView, id);
            if (editCheckDiscountSum == null) {
                break missingId;
            }

            id = R.id.edit_final_sum;
            TextInputEditText editFinalSum = ViewBindings.findChildViewById(rootView, id);
            if (editFinalSum == null) {
                break missingId;
            }

            id = R.id.edit_row_discount;
            TextInputEditText editRowDiscount = ViewBindings.findChildViewById(rootView, id);
            if (editRowDiscount == null) {
                break missingId;
            }

            id = R.id.edit_subtotal_before;
            TextInputEditText editSubtotalBefore = ViewBindings.findChildViewById(rootView, id);
            if (editSubtotalBefore == null) {
                break missingId;
            }

            id = R.id.edit_total_discount;
            TextInputEditText editTotalDiscount = ViewBindings.findChildViewById(rootView, id);
            if (editTotalDiscount == null) {
                break missingId;
            }

            id = R.id.footer_card;
            MaterialCardView footerCard = ViewBindings.findChildViewById(rootView, id);
            if (footerCard == null) {
                break missingId;
            }

            id = R.id.header_card;
            MaterialCardView headerCard = ViewBindings.findChildViewById(rootView, id);
            if (headerCard == null) {
                break missingId;
            }

            id = R.id.ib_close;
            ImageButton ibClose = ViewBindings.findChildViewById(rootView, id);
            if (ibClose == null) {
                break missingId;
            }

            id = R.id.input_check_discount_percent;
            // Declared as a TextInputLayout, unlike the edit fields above, so the view with this
            // ID in the layout must be of that class.
            TextInputLayout inputCheckDiscountPercent = ViewBindings.findChildViewById(rootView, id);
            if (inputCheckDiscountPercent == null) {
                break missingId;
            }

            id = R.id.rv_items;
            // The adapter and layout manager are not set here, so they stay for the owning screen
            // to supply.
            RecyclerView rvItems = ViewBindings.findChildViewById(rootView, id);
            if (rvItems == null) {
                break missingId;
            }

            id = R.id.summary_card;
            MaterialCardView summaryCard = ViewBindings.findChildViewById(rootView, id);
            if (summaryCard == null) {
                break missingId;
            }

            id = R.id.tv_title;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            id = R.id.view_progress;
            FrameLayout viewProgress = ViewBindings.findChildViewById(rootView, id);
            if (viewProgress == null) {
                break missingId;
            }

            // Reached only when every lookup succeeded. A layout root that is not a
            // ConstraintLayout throws ClassCastException here.
            return new ActivityPosHandDiscountBinding((ConstraintLayout) rootView, btnApply, btnCancel,
                    editCheckDiscountPercent, editCheckDiscountSum, editFinalSum, editRowDiscount,
                    editSubtotalBefore, editTotalDiscount, footerCard, headerCard, ibClose,
                    inputCheckDiscountPercent, rvItems, summaryCard, tvTitle, viewProgress);
        }
        // Converts the leftover numeric ID into its resource name, of the form package:type/name,
        // so the error names the exact missing view.
        String missingId = rootView.getResources().getResourceName(id);
        // The error is a NullPointerException, which matches the @NonNull contract of the fields
        // that could not be filled.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
