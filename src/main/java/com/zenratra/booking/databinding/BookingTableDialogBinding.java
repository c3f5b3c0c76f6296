/*
 * Gives typed, direct access to the 37 views of the booking_table_dialog layout: buttons, text
 * fields with their Material containers, image views, linear containers, a scroll view, text views
 * and a second FrameLayout. The inflate overloads create the tree and hand its root to bind. bind
 * looks up every child by ID in one fixed order and stops at the first absent one, throwing an
 * exception that names it. If all are found, it passes them with the root, cast to FrameLayout, to
 * the private constructor. The fields are final, so the binding stays tied to the one tree it was
 * built from.
 */
package com.zenratra.booking.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenratra.booking.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Only bind can create an instance, because the constructor is private; both inflate overloads end
 * in bind.
 */
public final class BookingTableDialogBinding implements ViewBinding {
  /**
   * The layout's root view; getRoot returns it. It must be a FrameLayout, or the cast in bind
   * throws.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnDeleteBooking;

  /**
   * The duration buttons are declared in the order 120, 180, 30, 60, 90, which sorts their IDs as
   * text rather than by number. The constructor parameters and the lookups in bind follow the same
   * order, so a new button must be added at the matching position in all three places.
   */
  @NonNull
  public final MaterialButton btnDuration120;

  @NonNull
  public final MaterialButton btnDuration180;

  @NonNull
  public final MaterialButton btnDuration30;

  @NonNull
  public final MaterialButton btnDuration60;

  @NonNull
  public final MaterialButton btnDuration90;

  @NonNull
  public final MaterialButton btnNewBooking;

  @NonNull
  public final MaterialButton btnNextDay;

  @NonNull
  public final MaterialButton btnPickDate;

  @NonNull
  public final MaterialButton btnPrevDay;

  @NonNull
  public final MaterialButton btnSaveBooking;

  /**
   * The TextInputEditText fields are the editable text views from Material Components. The
   * matching TextInputLayout fields are separate Material containers that can show a hint or an
   * error, and each one is bound independently of its edit field.
   */
  @NonNull
  public final TextInputEditText editComment;

  @NonNull
  public final TextInputEditText editGuests;

  @NonNull
  public final TextInputEditText editName;

  @NonNull
  public final TextInputEditText editPhone;

  @NonNull
  public final TextInputLayout inputComment;

  @NonNull
  public final TextInputLayout inputGuests;

  @NonNull
  public final TextInputLayout inputName;

  @NonNull
  public final TextInputLayout inputPhone;

  /**
   * R.id.iv_close and R.id.scroll_content are the same constants the settings dialog binding uses,
   * because IDs with the same name share one value in R. Each bind searches only its own tree, so
   * the two layouts do not clash.
   */
  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final ImageView ivHeaderIcon;

  @NonNull
  public final LinearLayout layoutDurationPresets;

  @NonNull
  public final LinearLayout layoutFutureBookings;

  @NonNull
  public final LinearLayout layoutTimeline;

  @NonNull
  public final ScrollView scrollContent;

  @NonNull
  public final TextView tvConflict;

  @NonNull
  public final TextView tvDurationSummary;

  @NonNull
  public final TextView tvEditorSubtitle;

  @NonNull
  public final TextView tvEditorTitle;

  @NonNull
  public final TextView tvFutureEmpty;

  @NonNull
  public final TextView tvFutureSubtitle;

  @NonNull
  public final TextView tvFutureTitle;

  @NonNull
  public final TextView tvHeader;

  @NonNull
  public final TextView tvTimelineSubtitle;

  @NonNull
  public final TextView tvTimelineTitle;

  @NonNull
  public final TextView tvTitle;

  /**
   * Same type as the root, but a distinct child found under it by ID; getRoot never returns this
   * view.
   */
  @NonNull
  public final FrameLayout viewProgress;

  /**
   * The parameters must be passed in exactly the order the call in bind uses. Many neighbouring
   * parameters share a type, so the compiler would not catch two of them being swapped.
   */
  private BookingTableDialogBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnDeleteBooking, @NonNull MaterialButton btnDuration120,
      @NonNull MaterialButton btnDuration180, @NonNull MaterialButton btnDuration30,
      @NonNull MaterialButton btnDuration60, @NonNull MaterialButton btnDuration90,
      @NonNull MaterialButton btnNewBooking, @NonNull MaterialButton btnNextDay,
      @NonNull MaterialButton btnPickDate, @NonNull MaterialButton btnPrevDay,
      @NonNull MaterialButton btnSaveBooking, @NonNull TextInputEditText editComment,
      @NonNull TextInputEditText editGuests, @NonNull TextInputEditText editName,
      @NonNull TextInputEditText editPhone, @NonNull TextInputLayout inputComment,
      @NonNull TextInputLayout inputGuests, @NonNull TextInputLayout inputName,
      @NonNull TextInputLayout inputPhone, @NonNull ImageView ivClose,
      @NonNull ImageView ivHeaderIcon, @NonNull LinearLayout layoutDurationPresets,
      @NonNull LinearLayout layoutFutureBookings, @NonNull LinearLayout layoutTimeline,
      @NonNull ScrollView scrollContent, @NonNull TextView tvConflict,
      @NonNull TextView tvDurationSummary, @NonNull TextView tvEditorSubtitle,
      @NonNull TextView tvEditorTitle, @NonNull TextView tvFutureEmpty,
      @NonNull TextView tvFutureSubtitle, @NonNull TextView tvFutureTitle, @NonNull TextView tvHeader,
      @NonNull TextView tvTimelineSubtitle, @NonNull TextView tvTimelineTitle,
      @NonNull TextView tvTitle, @NonNull FrameLayout viewProgress) {
    // Straight assignment with no validation; the non-null guarantee on every field comes from the
    // checks in bind.
    this.rootView = rootView;
    this.btnDeleteBooking = btnDeleteBooking;
    this.btnDuration120 = btnDuration120;
    this.btnDuration180 = btnDuration180;
    this.btnDuration30 = btnDuration30;
    this.btnDuration60 = btnDuration60;
    this.btnDuration90 = btnDuration90;
    this.btnNewBooking = btnNewBooking;
    this.btnNextDay = btnNextDay;
    this.btnPickDate = btnPickDate;
    this.btnPrevDay = btnPrevDay;
    this.btnSaveBooking = btnSaveBooking;
    this.editComment = editComment;
    this.editGuests = editGuests;
    this.editName = editName;
    this.editPhone = editPhone;
    this.inputComment = inputComment;
    this.inputGuests = inputGuests;
    this.inputName = inputName;
    this.inputPhone = inputPhone;
    this.ivClose = ivClose;
    this.ivHeaderIcon = ivHeaderIcon;
    this.layoutDurationPresets = layoutDurationPresets;
    this.layoutFutureBookings = layoutFutureBookings;
    this.layoutTimeline = layoutTimeline;
    this.scrollContent = scrollContent;
    this.tvConflict = tvConflict;
    this.tvDurationSummary = tvDurationSummary;
    this.tvEditorSubtitle = tvEditorSubtitle;
    this.tvEditorTitle = tvEditorTitle;
    this.tvFutureEmpty = tvFutureEmpty;
    this.tvFutureSubtitle = tvFutureSubtitle;
    this.tvFutureTitle = tvFutureTitle;
    this.tvHeader = tvHeader;
    this.tvTimelineSubtitle = tvTimelineSubtitle;
    this.tvTimelineTitle = tvTimelineTitle;
    this.tvTitle = tvTitle;
    this.viewProgress = viewProgress;
  }

  /**
   * Returns the same FrameLayout on every call, narrowed from the View type that ViewBinding
   * declares.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BookingTableDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root without a parent and without layout params from any container; the caller
    // attaches it later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BookingTableDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed at false so that inflate returns this layout's root rather than the
    // parent. Any given parent is still used to build the root's layout params.
    View root = inflater.inflate(R.layout.booking_table_dialog, parent, false);
    // Requires a non-null parent whenever attachToParent is true, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attaching, so if a child view is missing, the exception is thrown with
    // the root already added to parent.
    return bind(root);
  }

  @NonNull
  public static BookingTableDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every lookup writes its ID into id before searching. On a break, id therefore names the
    // first view in this order that was not found, which becomes the one reported even if later
    // views are missing too.
    missingId: {
      id = R.id.btn_delete_booking;
      // findChildViewById looks only below rootView and returns null when no view there has the
      // ID, which triggers the break.
      MaterialButton btnDeleteBooking = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteBooking == null) {
        break missingId;
      }

      // Like the fields, these lookups come in text order of their IDs, so btn_duration_120 is
      // checked before btn_duration_30.
      id = R.id.btn_duration_120;
      MaterialButton btnDuration120 = ViewBindings.findChildViewById(rootView, id);
      if (btnDuration120 == null) {
        break missingId;
      }

      id = R.id.btn_duration_180;
      MaterialButton btnDuration180 = ViewBindings.findChildViewById(rootView, id);
      if (btnDuration180 == null) {
        break missingId;
      }

      id = R.id.btn_duration_30;
      MaterialButton btnDuration30 = ViewBindings.findChildViewById(rootView, id);
      if (btnDuration30 == null) {
        break missingId;
      }

      id = R.id.btn_duration_60;
      MaterialButton btnDuration60 = ViewBindings.findChildViewById(rootView, id);
      if (btnDuration60 == null) {
        break missingId;
      }

      id = R.id.btn_duration_90;
      MaterialButton btnDuration90 = ViewBindings.findChildViewById(rootView, id);
      if (btnDuration90 == null) {
        break missingId;
      }

      id = R.id.btn_new_booking;
      MaterialButton btnNewBooking = ViewBindings.findChildViewById(rootView, id);
      if (btnNewBooking == null) {
        break missingId;
      }

      id = R.id.btn_next_day;
      MaterialButton btnNextDay = ViewBindings.findChildViewById(rootView, id);
      if (btnNextDay == null) {
        break missingId;
      }

      id = R.id.btn_pick_date;
      MaterialButton btnPickDate = ViewBindings.findChildViewById(rootView, id);
      if (btnPickDate == null) {
        break missingId;
      }

      id = R.id.btn_prev_day;
      MaterialButton btnPrevDay = ViewBindings.findChildViewById(rootView, id);
      if (btnPrevDay == null) {
        break missingId;
      }

      id = R.id.btn_save_booking;
      MaterialButton btnSaveBooking = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveBooking == null) {
        break missingId;
      }

      id = R.id.edit_comment;
      TextInputEditText editComment = ViewBindings.findChildViewById(rootView, id);
      if (editComment == null) {
        break missingId;
      }

      id = R.id.edit_guests;
      TextInputEditText editGuests = ViewBindings.findChildViewById(rootView, id);
      if (editGuests == null) {
        break missingId;
      }

      id = R.id.edit_name;
      TextInputEditText editName = ViewBindings.findChildViewById(rootView, id);
      if (editName == null) {
        break missingId;
      }

      id = R.id.edit_phone;
      TextInputEditText editPhone = ViewBindings.findChildViewById(rootView, id);
      if (editPhone == null) {
        break missingId;
      }

      id = R.id.input_comment;
      TextInputLayout inputComment = ViewBindings.findChildViewById(rootView, id);
      if (inputComment == null) {
        break missingId;
      }

      id = R.id.input_guests;
      TextInputLayout inputGuests = ViewBindings.findChildViewById(rootView, id);
      if (inputGuests == null) {
        break missingId;
      }

      id = R.id.input_name;
      TextInputLayout inputName = ViewBindings.findChildViewById(rootView, id);
      if (inputName == null) {
        break missingId;
      }

      id = R.id.input_phone;
      TextInputLayout inputPhone = ViewBindings.findChildViewById(rootView, id);
      if (inputPhone == null) {
        break missingId;
      }

      // Shares its ID value with the settings dialog's close image. The search is limited to this
      // root, so only this layout's view can be returned.
      id = R.id.iv_close;
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.iv_header_icon;
      ImageView ivHeaderIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivHeaderIcon == null) {
        break missingId;
      }

      id = R.id.layout_duration_presets;
      LinearLayout layoutDurationPresets = ViewBindings.findChildViewById(rootView, id);
      if (layoutDurationPresets == null) {
        break missingId;
      }

      id = R.id.layout_future_bookings;
      LinearLayout layoutFutureBookings = ViewBindings.findChildViewById(rootView, id);
      if (layoutFutureBookings == null) {
        break missingId;
      }

      id = R.id.layout_timeline;
      LinearLayout layoutTimeline = ViewBindings.findChildViewById(rootView, id);
      if (layoutTimeline == null) {
        break missingId;
      }

      id = R.id.scroll_content;
      ScrollView scrollContent = ViewBindings.findChildViewById(rootView, id);
      if (scrollContent == null) {
        break missingId;
      }

      id = R.id.tv_conflict;
      TextView tvConflict = ViewBindings.findChildViewById(rootView, id);
      if (tvConflict == null) {
        break missingId;
      }

      id = R.id.tv_duration_summary;
      TextView tvDurationSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvDurationSummary == null) {
        break missingId;
      }

      id = R.id.tv_editor_subtitle;
      TextView tvEditorSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvEditorSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_editor_title;
      TextView tvEditorTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvEditorTitle == null) {
        break missingId;
      }

      id = R.id.tv_future_empty;
      TextView tvFutureEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvFutureEmpty == null) {
        break missingId;
      }

      id = R.id.tv_future_subtitle;
      TextView tvFutureSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFutureSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_future_title;
      TextView tvFutureTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFutureTitle == null) {
        break missingId;
      }

      id = R.id.tv_header;
      TextView tvHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvHeader == null) {
        break missingId;
      }

      id = R.id.tv_timeline_subtitle;
      TextView tvTimelineSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTimelineSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_timeline_title;
      TextView tvTimelineTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTimelineTitle == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Last lookup. A layout missing only this view still fails here, after all 36 earlier
      // lookups have run.
      id = R.id.view_progress;
      FrameLayout viewProgress = ViewBindings.findChildViewById(rootView, id);
      if (viewProgress == null) {
        break missingId;
      }

      // Reached only when every one of the 37 lookups succeeded. The cast of rootView happens
      // here, so a root of the wrong type fails only after all children were found.
      return new BookingTableDialogBinding((FrameLayout) rootView, btnDeleteBooking, btnDuration120,
          btnDuration180, btnDuration30, btnDuration60, btnDuration90, btnNewBooking, btnNextDay,
          btnPickDate, btnPrevDay, btnSaveBooking, editComment, editGuests, editName, editPhone,
          inputComment, inputGuests, inputName, inputPhone, ivClose, ivHeaderIcon,
          layoutDurationPresets, layoutFutureBookings, layoutTimeline, scrollContent, tvConflict,
          tvDurationSummary, tvEditorSubtitle, tvEditorTitle, tvFutureEmpty, tvFutureSubtitle,
          tvFutureTitle, tvHeader, tvTimelineSubtitle, tvTimelineTitle, tvTitle, viewProgress);
    }
    // Resolves the numeric ID of the missing view into its package:type/name resource name, so the
    // message reads, for example, ending in :id/tv_conflict rather than showing a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means callers never receive a binding with some fields left null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
