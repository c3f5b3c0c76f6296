/*
 * Lets a user book, edit and cancel reservations for one table inside a dialog, on a timeline of
 * fixed-length slots between the venue's opening and closing times. The draft interval
 * (draftStartDate/draftEndDate) and the timeline date are the shared state: the slot clicks,
 * duration presets, the date picker and the day arrows all change them, and the render methods
 * redraw the whole view from them. Bookings are held in an activity-scoped view model and reach
 * the dialog through three observed state streams: settings, the table's booking list and the
 * result of a save or cancel. A date change is only staged when requested and is committed once
 * the booking list for that day arrives. Conflict checks run against the locally loaded list
 * before anything is sent.
 */
package com.zenratra.booking.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.zenratra.booking.R;
import com.zenratra.booking.SqlExecutionHelper;
import com.zenratra.booking.data.Booking;
import com.zenratra.booking.data.BookingSettings;
import com.zenratra.booking.data.Hall;
import com.zenratra.booking.data.Table;
import com.zenratra.booking.databinding.BookingTableDialogBinding;
import com.zenratra.booking.databinding.HolderBookingFutureItemBinding;
import com.zenratra.booking.databinding.HolderBookingTimelineSlotBinding;
import com.zenratra.booking.util.StateData;
import com.zenratra.booking.util.Util;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.redmadrobot.inputmask.MaskedTextChangedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Dialog fragment for one table; arguments from newInstance identify the hall, the table and,
 * optionally, a booking to open for editing.
 */
public class BookingTableDialog extends AppCompatDialogFragment {
    public static final String TAG = "BookingTableDialog";

    /**
     * Argument keys read back in onActivityCreated and resolveTable.
     */
    private static final String ARG_HALL_IND = "hall_ind";
    private static final String ARG_TABLE_IND = "table_ind";
    private static final String ARG_BOOKING_IND = "booking_ind";

    private BookingViewModel mViewModel;
    private BookingTableDialogBinding binding;

    private Table table;
    private Booking editingBooking;
    private BookingSettings bookingSettings;

    /**
     * Remembered day of the timeline when no draft interval exists; getTimelineDate falls back to
     * it before the view model's selected moment.
     */
    private Date timelineDateAnchor;
    /**
     * Start of the interval the user is composing or editing; null together with draftEndDate
     * means no selection.
     */
    private Date draftStartDate;
    private Date draftEndDate;
    /**
     * Staged date and draft for a requested day change, committed by applyPendingTimelineChange on
     * a successful load and dropped on error; a non-null anchor marks a change as pending.
     */
    private Date pendingTimelineDateAnchor;
    private Date pendingDraftStartDate;
    private Date pendingDraftEndDate;
    /**
     * Chosen booking length in minutes; zero or less means not yet set, and
     * getCurrentDurationMinutes then falls back to the editing booking or the settings default.
     */
    private int selectedDurationMinutes;
    /**
     * Booking to open once the first list arrives; zero or less means none.
     */
    private long initialBookingInd;
    /**
     * True from the moment a save is sent until its result arrives; while set,
     * alignDraftWithAvailability leaves the draft alone.
     */
    private boolean awaitingSavedBookingSelection;
    /**
     * Records whether the pending save creates a booking, so the save result can either clear the
     * draft or reload the editor.
     */
    private boolean savingNewBooking;
    /**
     * Ensures the initial booking is looked up only once, even though the list can load many
     * times.
     */
    private boolean initialBookingApplied;

    /**
     * Passing 0 as bookingInd opens the dialog with no booking selected, because
     * applyInitialBookingSelection skips values of zero or less.
     */
    public static BookingTableDialog newInstance(long hallInd, long tableInd, long bookingInd) {
        BookingTableDialog fragment = new BookingTableDialog();
        Bundle args = new Bundle();
        args.putLong(ARG_HALL_IND, hallInd);
        args.putLong(ARG_TABLE_IND, tableInd);
        args.putLong(ARG_BOOKING_IND, bookingInd);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Handlers are wired here but read mViewModel and settings only when clicked, which
        // happens after onActivityCreated has set them.
        binding = BookingTableDialogBinding.inflate(inflater, container, false);

        binding.ivClose.setOnClickListener(v -> dismiss());
        binding.btnNewBooking.setOnClickListener(v -> resetEditor(true));
        binding.btnPickDate.setOnClickListener(v -> showDatePicker());
        binding.btnPrevDay.setOnClickListener(v -> shiftTimelineDate(-1));
        binding.btnNextDay.setOnClickListener(v -> shiftTimelineDate(1));
        // Cancelling goes through the view model; the result arrives in the booking-action
        // observer, which resets the editor.
        binding.btnDeleteBooking.setOnClickListener(v -> {
            if (editingBooking != null) {
                mViewModel.cancelBooking(editingBooking);
            }
        });
        binding.btnSaveBooking.setOnClickListener(v -> saveBooking());

        setupDurationButtons();

        // The mask formats the phone field as the user types; the callback does nothing, so the
        // saved phone is whatever text the field holds.
        MaskedTextChangedListener.Companion.installOn(
                binding.editPhone,
                "+38 (0[00]) [000]-[00]-[00]",
                (maskFilled, extractedValue, formattedValue) -> {
                });

        return binding.getRoot();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A missing argument bundle is treated like bookingInd 0, so no booking is preselected.
        initialBookingInd = getArguments() != null ? getArguments().getLong(ARG_BOOKING_IND, 0) : 0;
        // The view model is scoped to the activity, so it and its selected moment are shared with
        // the activity and anything else using the same provider; the factory passes the
        // application, cast to SqlExecutionHelper, to the constructor.
        mViewModel = new ViewModelProvider(requireActivity(), new ViewModelProvider.Factory() {
            @NonNull
            @Override
            @SuppressWarnings("unchecked")
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                return (T) new BookingViewModel((SqlExecutionHelper) requireActivity().getApplication());
            }
        }).get(BookingViewModel.class);

        // resolveTable needs mViewModel, so this must come after the provider call; without a
        // table nothing can be rendered, so the dialog closes.
        table = resolveTable();
        if (table == null) {
            dismiss();
            return;
        }

        // The timeline starts on the view model's selected moment, copied so later changes here do
        // not alter the shared date object.
        timelineDateAnchor = Util.copyDate(mViewModel.getSelectedMoment());
        // Observers are registered before any load is started, so the first LOADING and SUCCESS
        // states are seen.
        setupObservers();

        // Cached settings are used straight away; otherwise they are requested and the SUCCESS
        // branch of the settings observer fills them in and re-renders.
        if (mViewModel.getBookingSettings().getValue() != null &&
                mViewModel.getBookingSettings().getValue().getData() != null) {
            bookingSettings = mViewModel.getBookingSettings().getValue().getData();
        } else {
            mViewModel.loadBookingSettings();
        }

        // If settings are still missing, the draft is seeded with the fallback 120-minute duration
        // and the limits built into the helper methods.
        ensureDraftInitialized();
        renderAll();

        // Forced load of this table's bookings; its SUCCESS branch commits any pending change,
        // applies the initial booking and checks the draft against real bookings.
        refreshTableBookingsForTimelineDate(true);
    }

    private void setupObservers() {
        // Settings arrive here; on success the draft is re-fitted to the slot grid and opening
        // hours before the redraw.
        mViewModel.getBookingSettings().observe(getViewLifecycleOwner(), stateData -> {
            switch (stateData.getStatus()) {
                case ERROR:
                    if (binding != null && stateData.getError() != null) {
                        Util.getSnackBarError(binding.getRoot(), stateData.getError().getMessage()).show();
                    }
                    // After an error the stream is marked complete so the error snackbar belongs
                    // to that one delivery.
                    mViewModel.getBookingSettings().postComplete();
                    break;
                case SUCCESS:
                    bookingSettings = stateData.getData();
                    normalizeDraftWithinSchedule();
                    renderAll();
                    mViewModel.getBookingSettings().postComplete();
                    break;
                // The COMPLETE branch only adopts data still attached and re-renders; no snackbars
                // are shown from it.
                case COMPLETE:
                    if (stateData.getData() != null) {
                        bookingSettings = stateData.getData();
                        normalizeDraftWithinSchedule();
                        renderAll();
                    }
                    break;
            }
        });

        // Table-booking list states; the order inside SUCCESS matters and is explained on its
        // steps.
        mViewModel.getTableBookingList().observe(getViewLifecycleOwner(), stateData -> {
            switch (stateData.getStatus()) {
                case LOADING:
                    setProgressVisible(true);
                    break;
                case ERROR:
                    setProgressVisible(false);
                    // A failed load clears both save flags and drops any staged day change, so the
                    // dialog stays on the day it showed before.
                    awaitingSavedBookingSelection = false;
                    savingNewBooking = false;
                    rollbackPendingTimelineChange();
                    if (binding != null && stateData.getError() != null) {
                        Util.getSnackBarError(binding.getRoot(), stateData.getError().getMessage()).show();
                    }
                    renderAll();
                    mViewModel.getTableBookingList().postComplete();
                    break;
                case SUCCESS:
                    setProgressVisible(false);
                    // The staged day and draft become current before anything else, so the
                    // following steps work on the new day and the freshly loaded list.
                    applyPendingTimelineChange();
                    // Refreshes editingBooking from the new list before the initial selection can
                    // replace it.
                    syncEditingBookingFromLoadedList();
                    applyInitialBookingSelection();
                    normalizeDraftWithinSchedule();
                    // The staged draft was found against the previous list; this re-checks it
                    // against the new list and moves it to the next free start if it now collides.
                    alignDraftWithAvailability();
                    renderAll();
                    mViewModel.getTableBookingList().postComplete();
                    break;
                // COMPLETE repeats only the steps that don't consume one-time state: the pending
                // change and the initial selection are left untouched here.
                case COMPLETE:
                    setProgressVisible(false);
                    syncEditingBookingFromLoadedList();
                    alignDraftWithAvailability();
                    renderAll();
                    break;
            }
        });

        // Result of a save or cancel sent through the view model.
        mViewModel.getBookingAction().observe(getViewLifecycleOwner(), stateData -> {
            switch (stateData.getStatus()) {
                case LOADING:
                    setProgressVisible(true);
                    break;
                case ERROR:
                    setProgressVisible(false);
                    awaitingSavedBookingSelection = false;
                    savingNewBooking = false;
                    if (binding != null && stateData.getError() != null) {
                        Util.getSnackBarError(binding.getRoot(), stateData.getError().getMessage()).show();
                    }
                    mViewModel.getBookingAction().postComplete();
                    break;
                case SUCCESS:
                    setProgressVisible(false);
                    awaitingSavedBookingSelection = false;
                    // A cancelled booking resets the editor to a fresh draft; a newly created one
                    // clears the draft but keeps the typed fields; an edited one is loaded back
                    // into the editor from the returned data.
                    if (stateData.getData() != null) {
                        if (stateData.getData().isCancelled()) {
                            savingNewBooking = false;
                            Util.getSnackBarMessage(binding.getRoot(), R.string.booking_removed).show();
                            resetEditor(true);
                        } else {
                            // Read before the flag is cleared, because the flag decides which
                            // branch runs below.
                            boolean created = savingNewBooking;
                            savingNewBooking = false;
                            Util.getSnackBarMessage(binding.getRoot(), R.string.booking_saved).show();
                            if (created) {
                                clearDraftSelection(false);
                            } else {
                                populateEditor(stateData.getData());
                            }
                        }
                    }
                    mViewModel.getBookingAction().postComplete();
                    break;
            }
        });
    }

    /**
     * Looks up the table by the hall and table ids from the arguments; null when arguments are
     * absent or the lookup finds nothing.
     */
    @Nullable
    private Table resolveTable() {
        if (getArguments() == null) {
            return null;
        }
        return mViewModel.getTableBy(
                getArguments().getLong(ARG_HALL_IND),
                getArguments().getLong(ARG_TABLE_IND)
        );
    }

    /**
     * Each preset button applies a fixed length; styleDurationButtons highlights the one equal to
     * the current duration.
     */
    private void setupDurationButtons() {
        binding.btnDuration30.setOnClickListener(v -> applyDurationPreset(30));
        binding.btnDuration60.setOnClickListener(v -> applyDurationPreset(60));
        binding.btnDuration90.setOnClickListener(v -> applyDurationPreset(90));
        binding.btnDuration120.setOnClickListener(v -> applyDurationPreset(120));
        binding.btnDuration180.setOnClickListener(v -> applyDurationPreset(180));
    }

    /**
     * Tries the new duration keeping the current start when possible, otherwise the next free
     * start of the day; if nothing fits, the previous duration and interval are restored and a
     * message is shown.
     */
    private void applyDurationPreset(int durationMinutes) {
        // Snapshot taken before the duration changes, so a failed attempt can be undone exactly.
        int previousDuration = getCurrentDurationMinutes();
        Date previousStart = Util.copyDate(draftStartDate);
        Date previousEnd = Util.copyDate(draftEndDate);

        selectedDurationMinutes = normalizeDurationMinutes(durationMinutes);

        // With no draft, the search starts from the timeline date, which is then the anchor or the
        // view model's moment.
        Date preferredStart = hasDraftInterval() ? draftStartDate : getTimelineDate();
        // While editing, the booking's own interval is excluded from the conflict check so it
        // doesn't block itself.
        if (!applyDraftFromPreferredStart(preferredStart, editingBooking != null ? editingBooking.getInd() : 0, editingBooking != null)) {
            selectedDurationMinutes = previousDuration;
            draftStartDate = previousStart;
            draftEndDate = previousEnd;
            showConflict(getString(R.string.booking_duration_unavailable));
        } else {
            hideConflict();
        }

        renderEditorState();
        renderTimeline();
        renderHeader();
    }

    /**
     * Validates in this order: a chosen interval, a guest name, a well-formed interval, then no
     * overlap with other loaded bookings; the first failure shows its message, scrolls to it and
     * stops.
     */
    private void saveBooking() {
        if (binding == null || table == null) {
            return;
        }

        clearErrors();
        Util.hideKeyboard(binding.getRoot());

        // Empty fields become empty strings rather than null, so the trimmed values can be checked
        // and stored directly.
        String guest = binding.editName.getText() != null ? binding.editName.getText().toString().trim() : "";
        String phone = binding.editPhone.getText() != null ? binding.editPhone.getText().toString().trim() : "";
        String comment = binding.editComment.getText() != null ? binding.editComment.getText().toString().trim() : "";
        int guestCount = parseGuestCount();

        if (!hasDraftInterval()) {
            showConflict(getString(R.string.booking_pick_interval));
            scrollToView(binding.tvConflict);
            return;
        }

        if (TextUtils.isEmpty(guest)) {
            binding.inputName.setError(getString(R.string.booking_guest_required));
            scrollToInput(binding.inputName, binding.editName);
            return;
        }

        if (draftStartDate == null || draftEndDate == null || !draftEndDate.after(draftStartDate)) {
            showConflict(getString(R.string.booking_invalid_interval));
            scrollToView(binding.tvConflict);
            return;
        }

        long excludedInd = editingBooking != null ? editingBooking.getInd() : 0;
        // The local check excludes the edited booking; on a clash, the message suggests the next
        // free start of the same length on that day, if one exists.
        if (hasLocalConflict(draftStartDate, draftEndDate, excludedInd)) {
            Date nextAvailableStart = findNextAvailableStart(draftStartDate, getCurrentDurationMinutes(), excludedInd);
            if (nextAvailableStart != null) {
                showConflict(getString(R.string.booking_conflict_suggestion, Util.timeFormat.format(nextAvailableStart)));
            } else {
                showConflict(getString(R.string.booking_conflict_exists));
            }
            renderTimeline();
            scrollToView(binding.tvConflict);
            return;
        }

        hideConflict();

        // An id of 0 marks a new booking; an edit keeps the id of the booking being changed. Hall
        // and table come from the resolved table, never from the form.
        Booking booking = new Booking(
                editingBooking != null ? editingBooking.getInd() : 0,
                draftStartDate,
                draftEndDate,
                table.getHallInd(),
                table.getInd(),
                guest,
                phone,
                guestCount,
                comment,
                "ACTIVE"
        );

        // Both flags are set before the call so they are already in place when the result reaches
        // the booking-action observer.
        awaitingSavedBookingSelection = true;
        savingNewBooking = editingBooking == null;
        mViewModel.saveBooking(booking);
    }

    /**
     * Full redraw; skipped once the view is gone, because onDestroyView clears binding.
     */
    private void renderAll() {
        if (binding == null || table == null) {
            return;
        }
        renderHeader();
        renderEditorState();
        renderFutureBookings();
        renderTimeline();
    }

    /**
     * Describes the table at the timeline moment: busy with a booking that covers it, else the
     * next booking later that day, else free.
     */
    private void renderHeader() {
        Hall hall = mViewModel.getHallBy(table.getHallInd());
        // When the hall is not found, a fallback title built from the hall id is shown.
        String hallName = hall != null ? hall.getName() : getString(R.string.booking_hall_fallback, table.getHallInd());
        binding.tvTitle.setText(getString(R.string.booking_table_title, table.getName()));

        // When a draft exists, the timeline moment is the draft start, so the header describes
        // that moment.
        Date currentDate = getTimelineDate();
        Booking activeBooking = findBookingAt(currentDate);
        // findNextBookingForDay returns the first match in list order, not a minimum found by
        // comparing times.
        Booking nextBooking = findNextBookingForDay(currentDate);

        if (activeBooking != null) {
            binding.tvHeader.setText(getString(
                    R.string.booking_header_busy,
                    hallName,
                    Util.formatTimeRange(activeBooking.getDate(), activeBooking.getEndDate()),
                    activeBooking.getGuest()
            ));
            return;
        }

        if (nextBooking != null) {
            binding.tvHeader.setText(getString(
                    R.string.booking_header_next,
                    hallName,
                    Util.timeFormat.format(nextBooking.getDate()),
                    nextBooking.getGuest()
            ));
            return;
        }

        binding.tvHeader.setText(getString(R.string.booking_header_free, hallName));
    }

    /**
     * Refreshes the editor labels and buttons from editingBooking and the draft; saving is enabled
     * while editing, even without a draft, or whenever a draft exists.
     */
    private void renderEditorState() {
        boolean hasDraft = hasDraftInterval();
        Date headerDate = hasDraft ? draftStartDate : getTimelineDate();

        binding.btnPickDate.setText(Util.shortDateFormat.format(headerDate));
        binding.tvDurationSummary.setText(getString(R.string.booking_duration_summary, Util.formatDurationMinutes(getCurrentDurationMinutes())));
        binding.btnDeleteBooking.setVisibility(editingBooking != null ? View.VISIBLE : View.GONE);
        binding.btnNewBooking.setVisibility(editingBooking != null ? View.VISIBLE : View.GONE);
        binding.btnSaveBooking.setEnabled(editingBooking != null || hasDraft);
        binding.btnSaveBooking.setText(editingBooking != null ? R.string.booking_save_changes : R.string.booking_save_new);
        binding.tvEditorTitle.setText(editingBooking != null ? R.string.booking_editor_edit_title : R.string.booking_editor_new_title);
        binding.tvEditorSubtitle.setText(
                editingBooking != null
                        ? getString(R.string.booking_editor_edit_subtitle)
                        : getString(hasDraft ? R.string.booking_editor_new_subtitle : R.string.booking_editor_idle_subtitle)
        );

        styleDurationButtons();
    }

    /**
     * Rebuilds one card per loaded booking each time; the booking being edited is outlined in the
     * primary colour.
     */
    private void renderFutureBookings() {
        binding.layoutFutureBookings.removeAllViews();
        List<Booking> bookings = getLoadedTableBookings();
        binding.tvFutureEmpty.setVisibility(bookings.isEmpty() ? View.VISIBLE : View.GONE);

        for (Booking booking : bookings) {
            HolderBookingFutureItemBinding itemBinding = HolderBookingFutureItemBinding.inflate(
                    getLayoutInflater(),
                    binding.layoutFutureBookings,
                    false
            );
            itemBinding.tvTime.setText(Util.formatTimeRange(booking.getDate(), booking.getEndDate()));
            itemBinding.tvDate.setText(Util.fullDateFormat.format(booking.getDate()));
            itemBinding.tvName.setText(booking.getGuest());
            itemBinding.tvPhone.setText(TextUtils.isEmpty(booking.getGuestPhone()) ? getString(R.string.booking_phone_empty) : booking.getGuestPhone());
            itemBinding.tvMeta.setText(getString(
                    R.string.booking_meta_line,
                    String.valueOf(Math.max(0, booking.getGuestCount())),
                    Util.formatDurationMinutes(booking.getDurationMinutes())
            ));
            itemBinding.tvComment.setVisibility(TextUtils.isEmpty(booking.getComment()) ? View.GONE : View.VISIBLE);
            itemBinding.tvComment.setText(booking.getComment());
            // Cancelling from a card bypasses the editor; the result still goes through the
            // booking-action observer.
            itemBinding.btnDelete.setOnClickListener(v -> mViewModel.cancelBooking(booking));

            if (editingBooking != null && editingBooking.getInd() == booking.getInd()) {
                itemBinding.getRoot().setStrokeColor(ContextCompat.getColor(requireContext(), R.color.primary));
                itemBinding.getRoot().setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.green_50));
            }

            binding.layoutFutureBookings.addView(itemBinding.getRoot());
        }
    }

    /**
     * Draws the day from opening to closing in steps of the slot length; the last slot is cut at
     * closing. For example, with a 45-minute step and a 120-minute opening window, the slots last
     * 45, 45 and 30 minutes.
     */
    private void renderTimeline() {
        binding.layoutTimeline.removeAllViews();
        // Without settings there are no hours or step, so the timeline stays empty.
        if (bookingSettings == null) {
            return;
        }

        Date day = getTimelineDate();
        Date dayStart = Util.setMinutesOfDay(day, bookingSettings.getVenueOpenMinutes());
        Date dayEnd = Util.setMinutesOfDay(day, bookingSettings.getVenueCloseMinutes());
        Date timelineStart = getVisibleTimelineStart(day, dayStart);
        binding.tvTimelineSubtitle.setText(getString(
                R.string.booking_timeline_subtitle_template,
                Util.shortDateFormat.format(day),
                Util.formatTimeRange(dayStart, dayEnd)
        ));

        // On today the first slot starts at the rounded current time; on other days it starts at
        // opening.
        Date cursor = timelineStart.after(dayStart) ? timelineStart : dayStart;
        while (cursor.before(dayEnd)) {
            Date slotEnd = Util.addMinutes(cursor, bookingSettings.getSlotStepMinutes());
            if (slotEnd.after(dayEnd)) {
                slotEnd = dayEnd;
            }

            HolderBookingTimelineSlotBinding timelineBinding = HolderBookingTimelineSlotBinding.inflate(
                    getLayoutInflater(),
                    binding.layoutTimeline,
                    false
            );
            timelineBinding.tvTime.setText(Util.formatTimeRange(cursor, slotEnd));

            // While the edited booking is unchanged, no selection is drawn and its own slots show
            // as busy with its guest; once the draft differs, its old slots are excluded and the
            // new interval shows as selected.
            boolean showDraft = shouldShowDraftSelection();
            long excludedInd = showDraft && editingBooking != null ? editingBooking.getInd() : 0;
            Booking slotBooking = findBookingIntersecting(cursor, slotEnd, excludedInd);
            // A slot is selected when it overlaps the draft (draft start before slot end and draft
            // end after slot start); the selected state wins over busy.
            boolean selected = showDraft && hasDraftInterval() && draftStartDate.before(slotEnd) && draftEndDate.after(cursor);

            if (selected) {
                timelineBinding.getRoot().setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.green_100));
                timelineBinding.getRoot().setStrokeColor(ContextCompat.getColor(requireContext(), R.color.primary));
                timelineBinding.tvStatus.setText(R.string.booking_timeline_selected);
                timelineBinding.tvStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.green_900));
            } else if (slotBooking != null) {
                timelineBinding.getRoot().setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.red_50));
                timelineBinding.getRoot().setStrokeColor(ContextCompat.getColor(requireContext(), R.color.red_A700));
                timelineBinding.tvStatus.setText(getString(R.string.booking_timeline_busy_with, slotBooking.getGuest()));
                timelineBinding.tvStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.red_A700));
            } else {
                timelineBinding.getRoot().setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.grey_100));
                timelineBinding.getRoot().setStrokeColor(ContextCompat.getColor(requireContext(), R.color.grey_300));
                timelineBinding.tvStatus.setText(R.string.booking_timeline_free);
                timelineBinding.tvStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.grey_700));
            }

            // The slot start is captured in a final local because cursor keeps changing in the
            // loop.
            final Date slotStart = cursor;
            timelineBinding.getRoot().setOnClickListener(v -> selectTimelineSlot(slotStart));
            binding.layoutTimeline.addView(timelineBinding.getRoot());
            cursor = slotEnd;
        }
    }

    // For today, slots already in the past are skipped.
    private Date getVisibleTimelineStart(@Nullable Date day, @Nullable Date dayStart) {
        // The dayStart argument is returned unchanged for any day other than today or when
        // settings are missing.
        if (bookingSettings == null || day == null || dayStart == null || !Util.isSameDay(day, new Date())) {
            return dayStart;
        }

        Date rounded = Util.roundUpToStep(new Date(), bookingSettings.getSlotStepMinutes());
        return rounded.after(dayStart) ? rounded : dayStart;
    }

    /**
     * True for a new booking with an interval; while editing, only once the interval has moved
     * away from the stored booking.
     */
    private boolean shouldShowDraftSelection() {
        if (!hasDraftInterval()) {
            return false;
        }
        if (editingBooking == null) {
            return true;
        }
        return hasDraftChangedFromEditingBooking();
    }

    /**
     * Clicking a slot searches from that slot for the first free start of the current duration; if
     * none exists on that day, the draft is cleared and a message explains why.
     */
    private void selectTimelineSlot(Date slotStart) {
        long excludedInd = editingBooking != null ? editingBooking.getInd() : 0;
        int duration = getCurrentDurationMinutes();
        Date availableStart = findNextAvailableStart(slotStart, duration, excludedInd);

        if (availableStart == null) {
            draftStartDate = null;
            draftEndDate = null;
            showConflict(getString(R.string.booking_duration_unavailable));
            renderEditorState();
            renderTimeline();
            renderHeader();
            return;
        }

        draftStartDate = availableStart;
        draftEndDate = buildEndFromStart(draftStartDate, duration);
        hideConflict();
        renderEditorState();
        renderTimeline();
        renderHeader();
    }

    /**
     * The picker opens on the timeline date; the chosen day keeps the current time of day and is
     * passed to requestTimelineDateChange.
     */
    private void showDatePicker() {
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTime(getTimelineDate());

        DatePickerDialog datePicker = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar actualDate = Calendar.getInstance();
                actualDate.setTime(getTimelineDate());
                actualDate.set(Calendar.YEAR, year);
                actualDate.set(Calendar.MONTH, month);
                actualDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                requestTimelineDateChange(actualDate.getTime());
            }
        }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));

        // The earliest selectable day is today at midnight, so past days cannot be picked.
        Calendar minDate = Calendar.getInstance();
        minDate.set(Calendar.HOUR_OF_DAY, 0);
        minDate.set(Calendar.MINUTE, 0);
        minDate.set(Calendar.SECOND, 0);
        minDate.set(Calendar.MILLISECOND, 0);
        datePicker.getDatePicker().setMinDate(minDate.getTimeInMillis());
        datePicker.show();
    }

    /**
     * Moves the timeline by whole days without going before today. For example, at 18:00 today,
     * shifting by -1 gives yesterday 18:00, which is clamped to today 00:00, and
     * requestTimelineDateChange then ignores it as the same day.
     */
    private void shiftTimelineDate(int offsetDays) {
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTime(getTimelineDate());
        currentDate.add(Calendar.DAY_OF_MONTH, offsetDays);

        Calendar minDate = Calendar.getInstance();
        minDate.set(Calendar.HOUR_OF_DAY, 0);
        minDate.set(Calendar.MINUTE, 0);
        minDate.set(Calendar.SECOND, 0);
        minDate.set(Calendar.MILLISECOND, 0);

        if (currentDate.before(minDate)) {
            currentDate.setTime(minDate.getTime());
        }

        requestTimelineDateChange(currentDate.getTime());
    }

    /**
     * Puts a booking into the editor: it becomes editingBooking, its day becomes the timeline and
     * shared selected moment, and the draft equals its interval so no selection is drawn until
     * something changes.
     */
    private void populateEditor(Booking booking) {
        savingNewBooking = false;
        editingBooking = booking;
        timelineDateAnchor = Util.copyDate(booking.getDate());
        mViewModel.setSelectedMoment(booking.getDate());
        // A duration of zero or less falls back to the default; anything shorter than one slot
        // step is raised to the step.
        selectedDurationMinutes = normalizeDurationMinutes((int) booking.getDurationMinutes());
        draftStartDate = Util.copyDate(booking.getDate());
        draftEndDate = Util.copyDate(booking.getEndDate());

        binding.editName.setText(booking.getGuest());
        binding.editPhone.setText(booking.getGuestPhone());
        binding.editGuests.setText(String.valueOf(Math.max(0, booking.getGuestCount())));
        binding.editComment.setText(booking.getComment());
        hideConflict();
        renderAll();
    }

    /**
     * Leaves the editor in "new booking" mode with no interval selected; with clearFields false
     * the typed guest details are kept, and only an empty guest count is filled with the table's
     * capacity.
     */
    private void clearDraftSelection(boolean clearFields) {
        awaitingSavedBookingSelection = false;
        savingNewBooking = false;
        timelineDateAnchor = Util.copyDate(getTimelineDate());
        editingBooking = null;
        draftStartDate = null;
        draftEndDate = null;
        if (bookingSettings != null) {
            selectedDurationMinutes = normalizeDurationMinutes(bookingSettings.getDefaultDurationMinutes());
        }

        if (clearFields) {
            binding.editName.setText("");
            binding.editPhone.setText("");
            // The guest count defaults to the table's capacity, never below 1.
            binding.editGuests.setText(String.valueOf(Math.max(1, table != null ? table.getPersonCount() : 1)));
            binding.editComment.setText("");
        } else if (TextUtils.isEmpty(binding.editGuests.getText())) {
            binding.editGuests.setText(String.valueOf(Math.max(1, table != null ? table.getPersonCount() : 1)));
        }

        clearErrors();
        hideConflict();
        renderAll();
        scrollToTop();
    }

    /**
     * Like clearDraftSelection, but then seeds a fresh draft from the timeline date and moves it
     * to a free start.
     */
    private void resetEditor(boolean clearFields) {
        awaitingSavedBookingSelection = false;
        savingNewBooking = false;
        timelineDateAnchor = Util.copyDate(getTimelineDate());
        editingBooking = null;
        draftStartDate = null;
        draftEndDate = null;

        if (bookingSettings != null) {
            selectedDurationMinutes = normalizeDurationMinutes(bookingSettings.getDefaultDurationMinutes());
        }
        // Both fields were nulled just above, so ensureDraftInitialized always searches for a new
        // draft here.
        ensureDraftInitialized();
        alignDraftWithAvailability();

        if (clearFields) {
            binding.editName.setText("");
            binding.editPhone.setText("");
            binding.editGuests.setText(String.valueOf(Math.max(1, table != null ? table.getPersonCount() : 1)));
            binding.editComment.setText("");
        }

        hideConflict();
        renderAll();
    }

    /**
     * Does nothing while a full draft exists; otherwise picks a duration and places a draft at the
     * first free start from the anchor, clearing it if the day has none.
     */
    private void ensureDraftInitialized() {
        if (draftStartDate != null && draftEndDate != null) {
            return;
        }

        if (selectedDurationMinutes <= 0) {
            // Without settings the duration falls back to 120 minutes.
            selectedDurationMinutes = normalizeDurationMinutes(bookingSettings != null ? bookingSettings.getDefaultDurationMinutes() : 120);
        }

        Date initialDate = timelineDateAnchor != null ? timelineDateAnchor : mViewModel.getSelectedMoment();
        applyDraftFromPreferredStart(initialDate, 0, false);
        if (draftStartDate != null) {
            // The anchor follows the found start, so the timeline stays on the draft's day.
            timelineDateAnchor = Util.copyDate(draftStartDate);
        }

        if (binding != null && TextUtils.isEmpty(binding.editGuests.getText())) {
            binding.editGuests.setText(String.valueOf(Math.max(1, table != null ? table.getPersonCount() : 1)));
        }
    }

    /**
     * Snaps the draft start to the slot grid and opening time and rebuilds the end from the
     * duration; the new interval is adopted only if it fits the hours and is free, otherwise the
     * old draft is kept as is.
     */
    private void normalizeDraftWithinSchedule() {
        if (bookingSettings == null || !hasDraftInterval()) {
            return;
        }

        selectedDurationMinutes = normalizeDurationMinutes(getCurrentDurationMinutes());
        Date normalizedStart = normalizeStartDate(draftStartDate);
        Date normalizedEnd = buildEndFromStart(normalizedStart, selectedDurationMinutes);
        long excludedInd = editingBooking != null ? editingBooking.getInd() : 0;

        if (normalizedEnd != null && !hasLocalConflict(normalizedStart, normalizedEnd, excludedInd)) {
            draftStartDate = normalizedStart;
            draftEndDate = normalizedEnd;
        }
    }

    /**
     * Only for a new booking that is not awaiting a save result: if the end no longer matches
     * start plus duration, or the interval clashes, the draft moves to the next free start, or is
     * cleared when none fits.
     */
    private void alignDraftWithAvailability() {
        if (awaitingSavedBookingSelection || editingBooking != null || bookingSettings == null || draftStartDate == null || draftEndDate == null) {
            return;
        }

        int duration = getCurrentDurationMinutes();
        Date expectedEnd = buildEndFromStart(draftStartDate, duration);
        if (expectedEnd == null || expectedEnd.getTime() != draftEndDate.getTime() || hasLocalConflict(draftStartDate, draftEndDate, 0)) {
            Date availableStart = findNextAvailableStart(draftStartDate, duration, 0);
            if (availableStart != null) {
                draftStartDate = availableStart;
                draftEndDate = buildEndFromStart(availableStart, duration);
                hideConflict();
            } else {
                draftStartDate = null;
                draftEndDate = null;
            }
        }
    }

    /**
     * Rounds up to the slot step (30 minutes without settings) and lifts anything before opening
     * to the opening time; starts after closing are not clamped here.
     */
    private Date normalizeStartDate(@Nullable Date source) {
        Date normalized = Util.roundUpToStep(source, bookingSettings != null ? bookingSettings.getSlotStepMinutes() : 30);
        if (bookingSettings != null) {
            Date dayStart = Util.setMinutesOfDay(normalized, bookingSettings.getVenueOpenMinutes());
            if (normalized.before(dayStart)) {
                return dayStart;
            }
        }
        return normalized;
    }

    // Returns null when the interval does not fit within the venue's opening hours.
    private Date buildEndFromStart(@Nullable Date start, int durationMinutes) {
        if (start == null) {
            return null;
        }

        Date end = Util.addMinutes(start, durationMinutes);
        if (bookingSettings == null) {
            return end;
        }

        // Both limits are taken on the start's own day.
        Date dayStart = Util.setMinutesOfDay(start, bookingSettings.getVenueOpenMinutes());
        Date dayEnd = Util.setMinutesOfDay(start, bookingSettings.getVenueCloseMinutes());
        // The end is also rejected when it is not after the start, which happens for a duration of
        // zero or less.
        if (start.before(dayStart) || end.after(dayEnd) || !end.after(start)) {
            return null;
        }
        return end;
    }

    /**
     * Priority: the explicit selection, then the edited booking's length, then the settings
     * default, then 120 minutes.
     */
    private int getCurrentDurationMinutes() {
        if (selectedDurationMinutes > 0) {
            return selectedDurationMinutes;
        }
        if (editingBooking != null && editingBooking.getDurationMinutes() > 0) {
            return normalizeDurationMinutes((int) editingBooking.getDurationMinutes());
        }
        return normalizeDurationMinutes(bookingSettings != null ? bookingSettings.getDefaultDurationMinutes() : 120);
    }

    /**
     * Empty or non-numeric input falls back to the table's capacity with a minimum of 1; any value
     * that parses, including a negative one, is returned as typed.
     */
    private int parseGuestCount() {
        if (binding.editGuests.getText() == null || TextUtils.isEmpty(binding.editGuests.getText().toString().trim())) {
            return Math.max(1, table != null ? table.getPersonCount() : 1);
        }

        try {
            return Integer.parseInt(binding.editGuests.getText().toString().trim());
        } catch (NumberFormatException ignored) {
            return Math.max(1, table != null ? table.getPersonCount() : 1);
        }
    }

    /**
     * Always returns a list, empty while nothing is loaded, so the loops below need no null
     * checks.
     */
    private List<Booking> getLoadedTableBookings() {
        if (mViewModel.getTableBookingList().getValue() == null || mViewModel.getTableBookingList().getValue().getData() == null) {
            return new ArrayList<>();
        }
        return mViewModel.getTableBookingList().getValue().getData();
    }

    @Nullable
    private Booking findBookingAt(@Nullable Date when) {
        for (Booking booking : getLoadedTableBookings()) {
            if (booking.overlaps(when)) {
                return booking;
            }
        }
        return null;
    }

    @Nullable
    private Booking findNextBookingForDay(@Nullable Date day) {
        for (Booking booking : getLoadedTableBookings()) {
            if (Util.isSameDay(booking.getDate(), day) && booking.getDate().after(day)) {
                return booking;
            }
        }
        return null;
    }

    @Nullable
    private Booking findBookingIntersecting(@Nullable Date from, @Nullable Date to, long excludedInd) {
        for (Booking booking : getLoadedTableBookings()) {
            if (booking.getInd() == excludedInd) {
                continue;
            }
            if (booking.intersects(from, to)) {
                return booking;
            }
        }
        return null;
    }

    private boolean hasLocalConflict(@Nullable Date from, @Nullable Date to, long excludedInd) {
        return findBookingIntersecting(from, to, excludedInd) != null;
    }

    // Steps through the day's slots from the preferred start until an interval of the given length is free.
    @Nullable
    private Date findNextAvailableStart(@Nullable Date preferredStart, int durationMinutes, long excludedInd) {
        if (bookingSettings == null) {
            return null;
        }

        // Opening and closing are taken on the preferred start's day, so the search never moves to
        // another day.
        Date dayStart = Util.setMinutesOfDay(preferredStart, bookingSettings.getVenueOpenMinutes());
        Date dayEnd = Util.setMinutesOfDay(preferredStart, bookingSettings.getVenueCloseMinutes());
        // Starts no earlier than opening and snapped up to the grid.
        Date candidateStart = normalizeStartDate(preferredStart.before(dayStart) ? dayStart : preferredStart);

        // Candidates whose end would pass closing get a null end and are skipped. For example,
        // with a 120-minute duration, a 30-minute step and closing at 22:00, the last start that
        // can succeed is 20:00.
        while (candidateStart.before(dayEnd)) {
            Date candidateEnd = buildEndFromStart(candidateStart, durationMinutes);
            if (candidateEnd != null && candidateEnd.after(candidateStart) && !hasLocalConflict(candidateStart, candidateEnd, excludedInd)) {
                return candidateStart;
            }
            candidateStart = Util.addMinutes(candidateStart, bookingSettings.getSlotStepMinutes());
        }

        return null;
    }

    /**
     * Replaces editingBooking with the loaded copy of the same id; if that id is absent from the
     * new list, editing stops and the draft is cleared.
     */
    private void syncEditingBookingFromLoadedList() {
        if (editingBooking == null || editingBooking.getInd() <= 0) {
            return;
        }

        Booking refreshed = mViewModel.getLoadedTableBooking(editingBooking.getInd());
        if (refreshed != null) {
            editingBooking = refreshed;
            return;
        }

        editingBooking = null;
        draftStartDate = null;
        draftEndDate = null;
    }

    /**
     * The flag is set before the lookup, so if the booking is missing from the first list, it is
     * never looked up again.
     */
    private void applyInitialBookingSelection() {
        if (initialBookingApplied || initialBookingInd <= 0) {
            return;
        }

        initialBookingApplied = true;
        Booking booking = mViewModel.getLoadedTableBooking(initialBookingInd);
        if (booking != null) {
            populateEditor(booking);
        }
    }

    private void clearErrors() {
        binding.inputName.setError(null);
        binding.inputPhone.setError(null);
        binding.inputGuests.setError(null);
        binding.inputComment.setError(null);
    }

    /**
     * An interval counts only when both ends are set and the end is strictly later.
     */
    private boolean hasDraftInterval() {
        return draftStartDate != null && draftEndDate != null && draftEndDate.after(draftStartDate);
    }

    /**
     * Compares by millisecond value, so copied Date objects with equal times count as unchanged.
     */
    private boolean hasDraftChangedFromEditingBooking() {
        if (editingBooking == null || !hasDraftInterval() || editingBooking.getDate() == null || editingBooking.getEndDate() == null) {
            return false;
        }
        return draftStartDate.getTime() != editingBooking.getDate().getTime()
                || draftEndDate.getTime() != editingBooking.getEndDate().getTime();
    }

    @NonNull
    private Date getTimelineDate() {
        if (hasDraftInterval()) {
            return draftStartDate;
        }
        if (timelineDateAnchor != null) {
            return timelineDateAnchor;
        }
        return mViewModel.getSelectedMoment();
    }

    // Bookings are loaded from the start of today, or from the start of the target day if it is earlier.
    @NonNull
    private Date getTableBookingLoadFromDate(@Nullable Date date) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        Calendar target = Calendar.getInstance();
        target.setTime(date != null ? date : getTimelineDate());
        target.set(Calendar.HOUR_OF_DAY, 0);
        target.set(Calendar.MINUTE, 0);
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);

        // For example, a target tomorrow gives today's midnight, so every day from today on shares
        // one start date for the load.
        return target.before(today) ? target.getTime() : today.getTime();
    }

    private void refreshTableBookingsForTimelineDate(boolean force) {
        refreshTableBookingsForTimelineDate(getTimelineDate(), force);
    }

    /**
     * Skips the load when the view model already holds this table from the same start date, unless
     * forced; the table is matched by both its id and its hall id.
     */
    private void refreshTableBookingsForTimelineDate(@Nullable Date date, boolean force) {
        if (table == null || mViewModel == null) {
            return;
        }

        Date targetFrom = getTableBookingLoadFromDate(date);
        Date activeFrom = mViewModel.getActiveTableFromDate();
        Table activeTable = mViewModel.getActiveTable();
        boolean sameTable = activeTable != null
                && activeTable.getInd() == table.getInd()
                && activeTable.getHallInd() == table.getHallInd();
        boolean sameFrom = activeFrom != null && activeFrom.getTime() == targetFrom.getTime();

        if (!force && sameTable && sameFrom) {
            return;
        }

        mViewModel.loadTableBookings(table, targetFrom);
    }

    // The new date is applied only after the bookings for it have been loaded.
    private void requestTimelineDateChange(@Nullable Date date) {
        // A null date or a date on the currently shown day is ignored, so no reload starts.
        Date normalized = Util.copyDate(date);
        if (normalized == null || Util.isSameDay(normalized, getTimelineDate())) {
            return;
        }

        pendingTimelineDateAnchor = normalized;

        // With a draft, the next free start of the same length on the new day is staged, or no
        // draft if the day is full; without a draft, none is staged.
        if (hasDraftInterval()) {
            int duration = getCurrentDurationMinutes();
            long excludedInd = editingBooking != null ? editingBooking.getInd() : 0L;
            // On today the search starts no earlier than the current slot, so no start in the past is offered.
            Date availableStart = findNextAvailableStart(getVisibleTimelineStart(normalized, normalized), duration, excludedInd);
            pendingDraftStartDate = availableStart != null ? availableStart : null;
            pendingDraftEndDate = availableStart != null ? buildEndFromStart(availableStart, duration) : null;
        } else {
            pendingDraftStartDate = null;
            pendingDraftEndDate = null;
        }

        hideConflict();
        // The progress view is shown straight away; the list observer hides it on SUCCESS, ERROR
        // or COMPLETE.
        setProgressVisible(true);
        refreshTableBookingsForTimelineDate(normalized, true);
    }

    /**
     * Commits a staged day change and writes the new day back to the shared selected moment, then
     * clears the staged fields so a later COMPLETE or load cannot apply it twice.
     */
    private void applyPendingTimelineChange() {
        if (!hasPendingTimelineChange()) {
            return;
        }

        timelineDateAnchor = Util.copyDate(pendingTimelineDateAnchor);
        if (pendingDraftStartDate != null && pendingDraftEndDate != null) {
            draftStartDate = Util.copyDate(pendingDraftStartDate);
            draftEndDate = Util.copyDate(pendingDraftEndDate);
        } else {
            draftStartDate = null;
            draftEndDate = null;
        }
        mViewModel.setSelectedMoment(timelineDateAnchor);
        clearPendingTimelineChange();
    }

    /**
     * Moves the draft to the first free start at or after preferredStart; on failure the draft is
     * cleared unless keepCurrentDraftOnFailure is set. Returns whether a valid interval now
     * exists.
     */
    private boolean applyDraftFromPreferredStart(@Nullable Date preferredStart, long excludedInd, boolean keepCurrentDraftOnFailure) {
        Date availableStart = findNextAvailableStart(preferredStart, getCurrentDurationMinutes(), excludedInd);
        if (availableStart == null) {
            if (!keepCurrentDraftOnFailure) {
                draftStartDate = null;
                draftEndDate = null;
            }
            return false;
        }

        draftStartDate = availableStart;
        draftEndDate = buildEndFromStart(availableStart, getCurrentDurationMinutes());
        return hasDraftInterval();
    }

    /**
     * Falls back to the default for zero or less and never returns less than one slot step. For
     * example, without settings 0 gives max(30, 120) = 120 and 15 gives max(30, 15) = 30.
     */
    private int normalizeDurationMinutes(int durationMinutes) {
        int defaultDuration = bookingSettings != null ? bookingSettings.getDefaultDurationMinutes() : 120;
        int slotStep = bookingSettings != null ? bookingSettings.getSlotStepMinutes() : 30;
        return Math.max(slotStep, durationMinutes > 0 ? durationMinutes : defaultDuration);
    }

    /**
     * Dropping the staged fields is the whole rollback, because nothing current was changed when
     * the change was staged.
     */
    private void rollbackPendingTimelineChange() {
        clearPendingTimelineChange();
    }

    private boolean hasPendingTimelineChange() {
        return pendingTimelineDateAnchor != null;
    }

    private void clearPendingTimelineChange() {
        pendingTimelineDateAnchor = null;
        pendingDraftStartDate = null;
        pendingDraftEndDate = null;
    }

    /**
     * Focuses the field first so the keyboard targets it, then scrolls its layout into view.
     */
    private void scrollToInput(@Nullable View inputLayout, @Nullable View editField) {
        if (editField != null) {
            editField.requestFocus();
        }
        scrollToView(inputLayout);
    }

    private void scrollToView(@Nullable View target) {
        if (binding == null || target == null) {
            return;
        }

        // Posted so the scroll runs after layout, when the target's position is known; the
        // rectangle is converted into the scroll view's coordinates and kept 16dp below the top
        // edge.
        target.post(() -> {
            Rect rect = new Rect();
            target.getDrawingRect(rect);
            binding.scrollContent.offsetDescendantRectToMyCoords(target, rect);
            int top = Math.max(0, rect.top - dpToPx(16));
            binding.scrollContent.smoothScrollTo(0, top);
        });
    }

    private void scrollToTop() {
        if (binding == null) {
            return;
        }
        binding.scrollContent.post(() -> binding.scrollContent.smoothScrollTo(0, 0));
    }

    /**
     * For example, 16dp at a density of 2.75 gives Math.round(44.0) = 44 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private void showConflict(String message) {
        binding.tvConflict.setVisibility(View.VISIBLE);
        binding.tvConflict.setText(message);
    }

    private void hideConflict() {
        binding.tvConflict.setVisibility(View.GONE);
        binding.tvConflict.setText(null);
    }

    /**
     * Only an exact match is highlighted, so a duration such as 150 minutes from an edited booking
     * leaves every preset button plain.
     */
    private void styleDurationButtons() {
        styleDurationButton(binding.btnDuration30, getCurrentDurationMinutes() == 30);
        styleDurationButton(binding.btnDuration60, getCurrentDurationMinutes() == 60);
        styleDurationButton(binding.btnDuration90, getCurrentDurationMinutes() == 90);
        styleDurationButton(binding.btnDuration120, getCurrentDurationMinutes() == 120);
        styleDurationButton(binding.btnDuration180, getCurrentDurationMinutes() == 180);
    }

    private void styleDurationButton(@NonNull MaterialButton button, boolean selected) {
        if (selected) {
            button.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.primary)));
            button.setStrokeColor(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.primary)));
            button.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
        } else {
            button.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.white)));
            button.setStrokeColor(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.grey_400)));
            button.setTextColor(ContextCompat.getColor(requireContext(), R.color.grey_900));
        }
    }

    private void setProgressVisible(boolean visible) {
        if (binding != null) {
            binding.viewProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Render and scroll methods check binding for null, so they do nothing after this point.
        binding = null;
    }

    @Override
    public void onStart() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Display display = requireActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            Window window = dialog.getWindow();
            if (window != null) {
                int configurationOrientation = getResources().getConfiguration().orientation;
                if (configurationOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    window.setLayout(size.x * 72 / 100, size.y * 92 / 100);
                } else {
                    window.setLayout(size.x * 96 / 100, size.y * 94 / 100);
                }
                // The transparent window background lets the layout's own background define the
                // visible shape of the dialog.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setGravity(Gravity.CENTER);
            }
        }
        super.onStart();
    }
}
