/*
 * Shows one day's bookings in a dialog, with previous-day, next-day and date-picker buttons, and
 * opens a booking's table on tap. The dialog keeps its own date and booking list, apart from the
 * shared BookingViewModel. Every date change goes through applySelectedDate and
 * loadBookingsForDate: the list is cleared, the day's bookings are fetched on a background thread,
 * and the result is handed back on the UI thread, where renderDialogState refreshes the header and
 * empty state. A version counter lets only the newest request's result land. Tapping a booking
 * copies its day, moment and hall into the view model, reloads the view model's bookings when the
 * day differs, asks the host activity for the table booking dialog and closes this one.
 */
package com.zenratra.booking.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenratra.booking.BookingHostActivity;
import com.zenratra.booking.R;
import com.zenratra.booking.SqlExecutionHelper;
import com.zenratra.booking.data.Booking;
import com.zenratra.booking.data.Hall;
import com.zenratra.booking.data.Table;
import com.zenratra.booking.databinding.BookingListDialogBinding;
import com.zenratra.booking.databinding.HolderBookingBinding;
import com.zenratra.booking.repo.Repo;
import com.zenratra.booking.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BookingListDialog extends AppCompatDialogFragment {
    public static final String TAG = "BookingListDialog";
    private BookingListDialogBinding binding;
    private BookingViewModel mViewModel;
    /**
     * The adapter reads this list directly. It is cleared and filled only on the UI thread, always
     * followed by notifyDataSetChanged.
     */
    private final List<Booking> dialogBookings = new ArrayList<>();
    /**
     * The day this dialog shows. Stepping or picking dates changes only this field; the view
     * model's selected day changes only when a booking is opened.
     */
    private Date currentDate;
    /**
     * Raised once per load and captured by that load's thread. A result applies only if the
     * counter still matches. For example, two quick next-day taps start versions 1 and 2, and if
     * version 1 answers last it is dropped.
     */
    private int bookingRequestVersion;
    /**
     * The Application cast to SqlExecutionHelper, handed to Repo for each fetch.
     */
    private SqlExecutionHelper conn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = BookingListDialogBinding.inflate(inflater, container, false);

        binding.rvBooking.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        binding.rvBooking.setAdapter(new BookingAdapter());
        binding.ivClose.setOnClickListener(view -> dismiss());
        binding.btnPickDate.setOnClickListener(view -> showDatePicker());
        binding.btnPrevDay.setOnClickListener(view -> shiftSelectedDate(-1));
        binding.btnNextDay.setOnClickListener(view -> shiftSelectedDate(1));

        return binding.getRoot();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        conn = (SqlExecutionHelper) requireActivity().getApplication();
        mViewModel = new ViewModelProvider(requireActivity(), new ViewModelProvider.Factory() {
            @NonNull
            @Override
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                //noinspection unchecked
                return (T) new BookingViewModel((SqlExecutionHelper) requireActivity().getApplication());
            }
        }).get(BookingViewModel.class);

        // Starts from the view model's selected day, so the dialog opens on the day the host is
        // showing.
        currentDate = Util.copyDate(mViewModel.getSelectedDay());
        loadBookingsForDate(currentDate);
        renderDialogState();
    }

    /**
     * The empty state follows dialogBookings alone, so it also shows while a fetch is running,
     * because each load clears the list first.
     */
    private void renderDialogState() {
        if (binding == null || mViewModel == null) return;
        if (currentDate != null) {
            binding.tvHeader.setText(Util.fullDateFormat.format(currentDate));
            binding.btnPickDate.setText(Util.shortDateFormat.format(currentDate));
        }
        int count = dialogBookings.size();
        binding.emptyState.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        binding.rvBooking.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * The picker opens on currentDate, or on today if no date has been set yet.
     */
    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate != null ? currentDate : new Date());
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                getContext(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        // Starting from currentDate keeps its time-of-day fields, and only year,
                        // month and day are replaced. The picker's month is zero-based like
                        // Calendar.MONTH, so it is set as is.
                        Calendar picked = Calendar.getInstance();
                        picked.setTime(currentDate != null ? currentDate : new Date());
                        picked.set(Calendar.YEAR, year);
                        picked.set(Calendar.MONTH, month);
                        picked.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        applySelectedDate(picked);
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    private void shiftSelectedDate(int dayOffset) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate != null ? currentDate : new Date());
        // Calendar.add carries over into month and year, so one step past the last day of a month
        // lands on the first day of the next.
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        applySelectedDate(calendar);
    }

    private void applySelectedDate(@NonNull Calendar calendar) {
        currentDate = Util.copyDate(calendar.getTime());
        // Scrolls back to the top so the new day's list starts at its first row.
        binding.rvBooking.scrollToPosition(0);
        loadBookingsForDate(currentDate);
        renderDialogState();
    }

    private void loadBookingsForDate(@Nullable Date date) {
        if (date == null) return;
        Date targetDate = Util.copyDate(date);
        // Results of older requests are dropped once a newer one has started
        int requestVersion = ++bookingRequestVersion;
        // Clearing and notifying right away hides the previous day's rows while the new fetch
        // runs.
        dialogBookings.clear();
        if (binding != null && binding.rvBooking.getAdapter() != null) {
            binding.rvBooking.getAdapter().notifyDataSetChanged();
            renderDialogState();
        }
        // The Repo call runs off the UI thread. Its result or error is posted back with
        // runOnUiThread, and only the UI thread touches views and dialogBookings.
        new Thread(() -> {
            try {
                List<Booking> bookings = Repo.getInstance().getBookingListAsync(conn, targetDate);
                // A null activity means the fragment is no longer attached, so there is nothing to
                // post back to.
                if (getActivity() == null) return;
                requireActivity().runOnUiThread(() -> {
                    // Dropped when the view is gone or a newer load has started since this one.
                    if (binding == null || requestVersion != bookingRequestVersion) return;
                    dialogBookings.clear();
                    dialogBookings.addAll(bookings);
                    binding.rvBooking.getAdapter().notifyDataSetChanged();
                    renderDialogState();
                });
            } catch (Exception ex) {
                // On failure, the exception message is shown in a snackbar and the day is left
                // empty, under the same staleness check.
                if (getActivity() == null) return;
                requireActivity().runOnUiThread(() -> {
                    if (binding == null || requestVersion != bookingRequestVersion) return;
                    Util.getSnackBarError(binding.getRoot(), ex.getMessage()).show();
                    dialogBookings.clear();
                    binding.rvBooking.getAdapter().notifyDataSetChanged();
                    renderDialogState();
                });
            }
        }).start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    @Override
    public void onStart() {
        Dialog dialog = getDialog();

        if (dialog != null) {
            Display display = requireActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            if (dialog.getWindow() != null) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    dialog.getWindow().setLayout(62 * size.x / 100, 88 * size.y / 100);
                else
                    dialog.getWindow().setLayout(94 * size.x / 100, 82 * size.y / 100);

                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().setGravity(Gravity.CENTER);
            }
        }
        super.onStart();
    }

    public class BookingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemViewHolder(HolderBookingBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Booking item = dialogBookings.get(position);
            ItemViewHolder vh = (ItemViewHolder) holder;

            vh.binding.tvName.setText(item.getGuest());
            vh.binding.tvPhone.setText(item.getGuestPhone());
            vh.binding.tvTime.setText(Util.formatTimeRange(item.getDate(), item.getEndDate()));
            vh.binding.tvDate.setText(Util.fullDateFormat.format(item.getDate()));

            // When the view model cannot resolve the hall or table, the raw indices from the
            // booking are shown instead.
            Table t = mViewModel.getTableBy(item.getHallInd(), item.getTableInd());
            Hall h = mViewModel.getHallBy(item.getHallInd());
            vh.binding.tvTable.setText(getString(R.string.table_S, t != null ? t.getName() : String.valueOf(item.getTableInd())));
            vh.binding.tvHall.setText(h != null ? h.getName() : getString(R.string.booking_hall_fallback, item.getHallInd()));
        }

        @Override
        public int getItemCount() {
            return dialogBookings.size();
        }

        @Override
        public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            // The listener is set on attach and reads getAdapterPosition at click time, so it sees
            // the current data. NO_POSITION, seen while a change is waiting for layout, is
            // ignored.
            holder.itemView.setOnClickListener(view -> {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION)
                    return;

                Booking item = dialogBookings.get(position);

                Hall hall = mViewModel.getHallBy(item.getHallInd());
                Table table = mViewModel.getTableBy(item.getHallInd(), item.getTableInd());

                if (hall != null && table != null) {
                    Date targetDay = Util.startOfDay(item.getDate());
                    // Reloads when the view model has no booking data or shows a different day.
                    // For example, a booking from the day after the host's day triggers
                    // loadBookingList for that day.
                    boolean needsReload = mViewModel.getBookingList().getValue() == null
                            || mViewModel.getBookingList().getValue().getData() == null
                            || !Util.isSameDay(mViewModel.getSelectedDay(), targetDay);
                    // Day, moment and hall are set before the reload and before the table dialog
                    // opens, so both work with the booking's context.
                    mViewModel.setSelectedDay(targetDay);
                    mViewModel.setSelectedMoment(item.getDate());
                    mViewModel.setSelectedHall(hall);
                    if (needsReload) mViewModel.loadBookingList(targetDay);
                    ((BookingHostActivity) requireActivity()).showTableBookingDialog(table, item.getInd());
                    dismiss();
                } else {
                    // The dialog stays open when the booking's hall or table cannot be resolved.
                    Util.getSnackBarError(binding.getRoot(), R.string.not_found_hall).show();
                }
            });
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            // Removing the listener on detach keeps a detached view from acting on clicks until it
            // is attached and given a fresh listener.
            holder.itemView.setOnClickListener(null);
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            HolderBookingBinding binding;

            ItemViewHolder(@NonNull HolderBookingBinding itemView) {
                super(itemView.getRoot());
                binding = itemView;
            }
        }
    }

}
