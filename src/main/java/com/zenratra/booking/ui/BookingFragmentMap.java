/*
 * Shows one hall of the booking venue for a chosen day as a grid of table cells, with the hall and
 * date picked from the toolbar. Data comes from an activity-scoped BookingViewModel: observers on
 * the hall list, the selected hall, the booking list and the booking settings each call drawHall,
 * which rebuilds the whole grid from the view model's current values. Each cell shows the table
 * icon, a name colored by booking state, a dimmed icon when little free time is left, and a load
 * bar of time segments across opening hours. The date shown (displayedSelectedDay) lags the view
 * model's day and only moves forward once a booking load succeeds, so a failed load can be rolled
 * back.
 */
package com.zenratra.booking.ui;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.zenratra.booking.BookingHostActivity;
import com.zenratra.booking.R;
import com.zenratra.booking.SqlExecutionHelper;
import com.zenratra.booking.data.Booking;
import com.zenratra.booking.data.BookingSettings;
import com.zenratra.booking.data.Hall;
import com.zenratra.booking.data.Table;
import com.zenratra.booking.databinding.BookingFragmentMapBinding;
import com.zenratra.booking.databinding.HolderHallMapCellBinding;
import com.zenratra.booking.util.StateData;
import com.zenratra.booking.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class BookingFragmentMap extends Fragment {
    public static final String TAG = "BookingFragmentMap";
    /**
     * Fallback opening hours and slot step in minutes after midnight, used by
     * getCurrentBookingSettings while no settings have loaded.
     */
    private static final int DEFAULT_OPEN_MINUTES = 10 * 60;
    private static final int DEFAULT_CLOSE_MINUTES = 23 * 60;
    private static final int DEFAULT_SLOT_STEP_MINUTES = 30;
    /**
     * A table whose longest free gap for the day is shorter than this many minutes is drawn with a
     * dimmed icon.
     */
    private static final int MIN_DIMMED_FREE_PERIOD_MINUTES = 2 * 60;
    /**
     * Upper bound on segments in one table's load bar; renderTableLoadBar widens segments to stay
     * under it.
     */
    private static final int MAX_LOAD_BAR_SEGMENTS = 30;
    private BookingViewModel mViewModel;
    private BookingFragmentMapBinding binding;
    /**
     * Grid area in pixels, recomputed on every drawHall call from the display size minus status
     * bar and toolbar.
     */
    private int mHeight;
    private int mWidth;
    /**
     * Day whose bookings are currently drawn; null until onActivityCreated copies it from the view
     * model.
     */
    private Date displayedSelectedDay;

    public static BookingFragmentMap newInstance() {
        return new BookingFragmentMap();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = BookingFragmentMapBinding.inflate(inflater, container, false);

        ((AppCompatActivity)requireActivity()).setSupportActionBar(binding.toolbar);
        setHasOptionsMenu(true);
        binding.toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        binding.toolbar.setContentInsetStartWithNavigation(0);
        binding.toolbar.setNavigationOnClickListener(view -> requireActivity().onBackPressed());
        binding.tvChangeDate.setOnClickListener(view -> showDatePicker());
        binding.tvSelectHall.setOnClickListener(view -> new BookingHallDialog().show(getChildFragmentManager() , BookingHallDialog.TAG));
        return binding.getRoot();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The provider is keyed on the activity, so every fragment of that activity asking for
        // BookingViewModel gets this same instance; the factory needs the Application to be a
        // SqlExecutionHelper or the cast fails.
        mViewModel = new ViewModelProvider(requireActivity(),
                new ViewModelProvider.Factory() {
                    @NonNull
                    @Override
                    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                        return (T) new BookingViewModel(((SqlExecutionHelper) requireActivity().getApplication()));
                    }
                }).get(BookingViewModel.class);
        displayedSelectedDay = mViewModel.getSelectedDay();
        binding.tvChangeDate.setText(Util.shortDateFormat.format(getDisplayedSelectedDay()));

        // When no hall is selected yet, the first hall in the list is picked so the map is never
        // blank while halls exist.
        mViewModel.getHallList().observe(getViewLifecycleOwner(), halls -> {
            if (mViewModel.getSelectedHall() == null && !halls.isEmpty()) {
                mViewModel.setSelectedHall(halls.get(0));
            }
            renderSelectedHall();
            drawHall();
        });

        mViewModel.getSelectedHallLiveData().observe(getViewLifecycleOwner(), hall -> {
            renderSelectedHall();
            drawHall();
        });

        // The hall label is refreshed on every state, including LOADING, so it stays in step with
        // the selection.
        mViewModel.getBookingList().observe(getViewLifecycleOwner(), stateData -> {
            renderSelectedHall();
            switch (stateData.getStatus()) {
                case SUCCESS:
                case COMPLETE:
                    binding.viewProgress.setVisibility(View.GONE);
                    // Only a successful load moves the displayed date to the view model's day, so
                    // the date label and the grid change together.
                    displayedSelectedDay = mViewModel.getSelectedDay();
                    binding.tvChangeDate.setText(Util.shortDateFormat.format(getDisplayedSelectedDay()));
                    drawHall();

                    // SUCCESS is acknowledged with postComplete; COMPLETE goes through the same
                    // redraw path without posting again.
                    if (stateData.getStatus() == StateData.DataStatus.SUCCESS) {
                        mViewModel.getBookingList().postComplete();
                    }

                    break;

                case ERROR:
                    binding.viewProgress.setVisibility(View.GONE);
                    // A failed load puts the view model's day back to the day still on screen,
                    // undoing the change made in the date picker.
                    mViewModel.setSelectedDay(getDisplayedSelectedDay());

                    if (stateData.getError() != null) {
                        Util.getSnackBarError(binding.getRoot(), stateData.getError().getMessage()).show();
                    }

                    mViewModel.getBookingList().postComplete();
                    break;

                case LOADING:
                    binding.viewProgress.setVisibility(View.VISIBLE);
                    break;
            }
        });

        // Settings only change the hour range and slot step used for drawing, so any loaded state
        // just triggers a redraw; other states are ignored.
        mViewModel.getBookingSettings().observe(getViewLifecycleOwner(), stateData -> {
            switch (stateData.getStatus()) {
                case SUCCESS:
                case COMPLETE:
                    drawHall();
                    if (stateData.getStatus() == StateData.DataStatus.SUCCESS) {
                        mViewModel.getBookingSettings().postComplete();
                    }
                    break;
            }
        });
    }

    private void renderSelectedHall() {
        // Observers and public callers can reach this after onDestroyView has cleared the binding.
        if (binding == null) {
            return;
        }

        Hall selectedHall = mViewModel != null ? mViewModel.getSelectedHall() : null;
        binding.tvSelectHall.setText(selectedHall != null ? selectedHall.getName() :
                getString(R.string.booking_select_hall));
    }

    private void showDatePicker() {
        Calendar currentDate = Calendar.getInstance();
        // The picker opens on the day currently drawn, not on a pending day that is still loading.
        currentDate.setTime(getDisplayedSelectedDay());

        DatePickerDialog mDatePicker = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                // Starting from the displayed day keeps its other calendar fields before
                // startOfDay normalises the result to midnight.
                Calendar newCalendar = Calendar.getInstance();
                newCalendar.setTime(getDisplayedSelectedDay());
                newCalendar.set(Calendar.YEAR, selectedyear);
                newCalendar.set(Calendar.MONTH, selectedmonth);
                newCalendar.set(Calendar.DAY_OF_MONTH, selectedday);
                Date newDate = Util.startOfDay(newCalendar.getTime());

                // Picking the day already shown does nothing, so no reload is started.
                if (Util.isSameDay(newDate, getDisplayedSelectedDay())) {
                    return;
                }

                // The day is set and its bookings requested; the label and grid update only when
                // the booking list observer sees success.
                mViewModel.setSelectedDay(newDate);
                mViewModel.loadBookingList(newDate);
            }
        }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH),
                currentDate.get(Calendar.DAY_OF_MONTH));
        mDatePicker.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the binding lets the view hierarchy be freed; code after this point must check
        // binding for null.
        binding = null;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_booking, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.list_booking) {
            new BookingListDialog().show(getChildFragmentManager(), TAG);
            return true;
        } else if (item.getItemId() == R.id.settings_booking) {
            ((BookingHostActivity) requireActivity()).showBookingSettingsDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // рисуем зал
    public void drawHall() {
        // Nothing is drawn until a hall is selected and a booking list with data exists; the
        // previous grid is left untouched.
        if (binding == null || mViewModel.getSelectedHall() == null
                || mViewModel.getBookingList().getValue() == null
                || mViewModel.getBookingList().getValue().getData() == null) {
            return;
        }

        Hall hall = mViewModel.getSelectedHall();

        // A hall with no rows or columns would make the cell size divisions below meaningless.
        if (hall.getColumnCount() <= 0 || hall.getRowCount() <= 0) {
            return;
        }

        List<Booking> bookingList = mViewModel.getBookingList().getValue().getData();
        TableLayout tb = binding.tb;
        tb.removeAllViews();

        DisplayMetrics metrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int statusBarHeight = getStatusBarHeight();
        int actionBarHeight = getActionBarHeight();
        // Example: 2000 px display, 80 px status bar, 160 px toolbar leaves 1760 px; with 8 rows
        // each row is 220 px high.
        mHeight = metrics.heightPixels - statusBarHeight - actionBarHeight;
        mWidth = metrics.widthPixels;

        // Math.max keeps sizes at least one pixel when a hall has more rows or columns than
        // available pixels.
        int rowHeight = Math.max(1, mHeight / hall.getRowCount());
        int cellWidth = Math.max(1, mWidth / hall.getColumnCount());

        // Rows and columns are 1-based to match Table.getRowNum and getColumnNum; views are added
        // at index i-1 and a-1.
        for (int i = 1; i <= hall.getRowCount(); i++) {
            TableRow tr = new TableRow(getContext());
            tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            for (int a = 1; a <= hall.getColumnCount(); a++) {
                FrameLayout frameLayout = new FrameLayout(getContext());
                // Every position gets a cell view, so empty positions keep the grid aligned even
                // when no table sits there.
                HolderHallMapCellBinding tableCellBinding = HolderHallMapCellBinding.inflate(getLayoutInflater());
                // Only the first table found at a position is bound; a second table with the same
                // row and column is not drawn.
                for (Table table : hall.getTables()) {
                    if (table.getColumnNum() == a && table.getRowNum() == i) {
                        bindTableCell(tableCellBinding, frameLayout, table, bookingList, rowHeight, cellWidth);
                        break;
                    }
                }

                frameLayout.setMinimumWidth(cellWidth);
                frameLayout.setMinimumHeight(rowHeight);
                frameLayout.addView(tableCellBinding.getRoot());
                tr.addView(frameLayout, a - 1);
            }
            tb.addView(tr, i - 1);
        }
    }

    /**
     * Fills one grid cell for a table: name, icon by seat count, load bar, dimming from the
     * longest free gap, and a name color from current or upcoming bookings.
     */
    private void bindTableCell(HolderHallMapCellBinding binding, FrameLayout frameLayout, Table table,
                               List<Booking> bookingList, int rowHeight, int cellWidth) {
        binding.tvTableNum.setText(table.getName());
        // Black is the default name color; it is overridden below when the table has an active or
        // later booking.
        binding.tvTableNum.setTextColor(ContextCompat.getColor(requireContext(), R.color.black));
        renderTableLoadBar(binding, table, bookingList);

        // Seat counts outside 1 to 6 leave whatever image the cell layout defines by default.
        switch (table.getPersonCount()) {
            case 1:
                binding.ivTable.setImageResource(R.drawable.ic_table_1);
                break;
            case 2:
                binding.ivTable.setImageResource(R.drawable.ic_table_2);
                break;
            case 3:
                binding.ivTable.setImageResource(R.drawable.ic_table_3);
                break;
            case 4:
                binding.ivTable.setImageResource(R.drawable.ic_table_4);
                break;
            case 5:
                binding.ivTable.setImageResource(R.drawable.ic_table_5);
                break;
            case 6:
                binding.ivTable.setImageResource(R.drawable.ic_table_6);
                break;
        }

        Booking activeBooking = findActiveBooking(table, bookingList);
        Booking nextBooking = findNextBooking(table, bookingList);
        int maxFreePeriodMinutes = getMaxFreePeriodMinutes(table, bookingList);
        // Example: with free gaps of 120, 300 and 120 minutes the maximum is 300, so the icon
        // stays fully opaque; a best gap of 90 would dim it to alpha 100.
        boolean dimTable = maxFreePeriodMinutes < MIN_DIMMED_FREE_PERIOD_MINUTES;

        binding.ivTable.setMinimumHeight(rowHeight);
        binding.ivTable.setMinimumWidth(cellWidth);
        binding.ivTable.setPadding(0, 8, 0, 8);
        binding.ivTable.setImageAlpha(dimTable ? 100 : 255);

        // Red when a booking is running right now (only possible for today), yellow when a later
        // booking exists that day; an active booking wins.
        if (activeBooking != null) {
            binding.tvTableNum.setTextColor(ContextCompat.getColor(requireContext(), R.color.red_A700));
        } else if (nextBooking != null) {
            binding.tvTableNum.setTextColor(ContextCompat.getColor(requireContext(), R.color.yellow_700));
        }

        frameLayout.setOnClickListener(view -> ((BookingHostActivity) requireActivity()).showTableBookingDialog(table, 0L));
    }

    /**
     * Builds a row of colored segments spanning opening hours: grey for already ended segments on
     * today, red where any booking of this table intersects, green otherwise.
     */
    private void renderTableLoadBar(HolderHallMapCellBinding binding, Table table, List<Booking> bookingList) {
        binding.layoutLoadBar.removeAllViews();
        binding.layoutLoadBar.setVisibility(View.VISIBLE);

        BookingSettings settings = getCurrentBookingSettings();
        int openMinutes = settings.getVenueOpenMinutes();
        int closeMinutes = settings.getVenueCloseMinutes();
        int slotStepMinutes = Math.max(1, settings.getSlotStepMinutes());
        int rangeMinutes = Math.max(slotStepMinutes, closeMinutes - openMinutes);
        // Segments are never shorter than 30 minutes, so a 15-minute slot step still yields
        // 30-minute segments.
        int segmentDurationMinutes = Math.max(slotStepMinutes, DEFAULT_SLOT_STEP_MINUTES);
        // Defaults 10:00 to 23:00 give a 780-minute range and 26 segments of 30 minutes.
        int segmentCount = (int) Math.ceil(rangeMinutes / (double) segmentDurationMinutes);

        // Example: a 24-hour range with 30-minute segments needs 48 segments; ceil(1440/30)=48
        // rounded up to a multiple of 30 gives 60-minute segments and 24 of them.
        if (segmentCount > MAX_LOAD_BAR_SEGMENTS) {
            segmentDurationMinutes = roundUpToMultiple(
                    (int) Math.ceil(rangeMinutes / (double) MAX_LOAD_BAR_SEGMENTS),
                    slotStepMinutes
            );
            segmentCount = (int) Math.ceil(rangeMinutes / (double) segmentDurationMinutes);
        }

        int spacing = dpToPx(1);
        Date selectedDay = getSelectedDay();
        Date now = new Date();
        boolean selectedDayIsToday = Util.isSameDay(selectedDay, now);

        for (int i = 0; i < segmentCount; i++) {
            int segmentStartMinutes = openMinutes + i * segmentDurationMinutes;
            // The last segment is clipped at closing time, so it can be shorter than the others.
            int segmentEndMinutes = Math.min(closeMinutes, segmentStartMinutes + segmentDurationMinutes);
            Date segmentStart = Util.setMinutesOfDay(selectedDay, segmentStartMinutes);
            Date segmentEnd = Util.setMinutesOfDay(selectedDay, segmentEndMinutes);
            boolean pastSegment = selectedDayIsToday && !segmentEnd.after(now);
            boolean occupied = isTableOccupiedInRange(table, bookingList, segmentStart, segmentEnd);

            View segmentView = new View(requireContext());
            // Weight equals the segment's minutes, so a clipped last segment, e.g. 10 minutes out
            // of 790, is drawn narrower in proportion.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.max(1, segmentEndMinutes - segmentStartMinutes)
            );

            // A one-dp gap separates segments; the last one gets no end margin so the bar fills
            // the width.
            if (i < segmentCount - 1) {
                params.setMarginEnd(spacing);
            }

            segmentView.setLayoutParams(params);
            // Past takes priority over occupied, so an ended segment is grey even if it was
            // booked.
            int colorRes = pastSegment ? R.color.grey_400 : occupied ? R.color.red_400 : R.color.green_400;
            segmentView.setBackgroundColor(ContextCompat.getColor(requireContext(), colorRes));
            binding.layoutLoadBar.addView(segmentView);
        }
    }

    /**
     * Returns the first booking of this table that overlaps the current moment, and only when the
     * drawn day is today.
     */
    private Booking findActiveBooking(Table table, List<Booking> bookingList) {
        if (!isTodaySelectedDay()) {
            return null;
        }

        Date now = new Date();

        for (Booking booking : bookingList) {
            if (booking.getTableInd() == table.getInd() && booking.overlaps(now)) {
                return booking;
            }
        }

        return null;
    }

    private Booking findNextBooking(Table table, List<Booking> bookingList) {
        // For today the search starts from now; for another day it starts at midnight, so that
        // day's first booking qualifies.
        Date referenceDate = isTodaySelectedDay() ? new Date() : getSelectedDay();
        Booking nextBooking = null;

        for (Booking booking : bookingList) {
            // Bookings of other tables, other days, or starting before the reference time are
            // skipped; a booking already running today is therefore not the next one.
            if (booking.getTableInd() != table.getInd() || !Util.isSameDay(booking.getDate(), referenceDate) ||
                    booking.getDate().before(referenceDate)) {
                continue;
            }

            // Keeps the earliest remaining start, giving the soonest upcoming booking for the
            // table.
            if (nextBooking == null || booking.getDate().before(nextBooking.getDate())) {
                nextBooking = booking;
            }
        }

        return nextBooking;
    }

    private Date getSelectedDay() {
        return Util.startOfDay(getDisplayedSelectedDay());
    }

    private boolean isTodaySelectedDay() {
        return Util.isSameDay(getSelectedDay(), new Date());
    }

    /**
     * Falls back to the view model's day while displayedSelectedDay has not been set yet.
     */
    private Date getDisplayedSelectedDay() {
        if (displayedSelectedDay != null) {
            return Util.copyDate(displayedSelectedDay);
        }

        return mViewModel.getSelectedDay();
    }

    /**
     * True as soon as one booking of this table intersects the range; a null list counts as no
     * bookings.
     */
    private boolean isTableOccupiedInRange(Table table, List<Booking> bookingList, Date rangeStart, Date rangeEnd) {
        if (bookingList == null) {
            return false;
        }

        for (Booking booking : bookingList) {
            if (booking.getTableInd() == table.getInd() && booking.intersects(rangeStart, rangeEnd)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the longest stretch in minutes with no booking of this table between opening (or the
     * current slot, for today) and closing; 0 when that window is empty.
     */
    private int getMaxFreePeriodMinutes(Table table, List<Booking> bookingList) {
        BookingSettings settings = getCurrentBookingSettings();
        Date selectedDay = getSelectedDay();
        Date dayStart = Util.setMinutesOfDay(selectedDay, settings.getVenueOpenMinutes());
        Date dayEnd = Util.setMinutesOfDay(selectedDay, settings.getVenueCloseMinutes());
        Date rangeStart = dayStart;

        if (Util.isSameDay(selectedDay, new Date())) {
            // For today, free time before the next slot boundary is ignored because it can no
            // longer be booked.
            Date currentSlot = Util.roundUpToStep(new Date(), Math.max(1, settings.getSlotStepMinutes()));
            if (currentSlot.after(rangeStart)) {
                rangeStart = currentSlot;
            }
        }

        if (!rangeStart.before(dayEnd)) {
            return 0;
        }

        int maxFreeMinutes = 0;
        Date cursor = rangeStart;
        // Sorting by start time lets a single forward cursor find every gap.
        List<Booking> tableBookings = getSortedBookingsForTableDay(table, bookingList, rangeStart, dayEnd);

        for (Booking booking : tableBookings) {
            // Bookings are clipped to the window so parts before the start or after closing do not
            // count.
            Date visibleStart = booking.getDate().after(rangeStart) ? booking.getDate() : rangeStart;
            Date visibleEnd = booking.getEndDate().before(dayEnd) ? booking.getEndDate() : dayEnd;

            if (!visibleEnd.after(visibleStart)) {
                continue;
            }

            // A gap exists only when the booking begins after the cursor; overlapping bookings
            // produce no gap.
            if (visibleStart.after(cursor)) {
                maxFreeMinutes = Math.max(maxFreeMinutes, getDurationMinutes(cursor, visibleStart));
            }

            // The cursor only moves forward, so a short booking inside a longer one cannot pull it
            // back. Example: 10:00 to 23:00 with bookings 12:00 to 14:00, 13:00 to 15:00 and 20:00
            // to 21:00 gives gaps of 120, 300 and 120 minutes.
            if (visibleEnd.after(cursor)) {
                cursor = visibleEnd;
            }
        }

        // The time after the last booking up to closing is the final gap; with no bookings it is
        // the whole window.
        if (dayEnd.after(cursor)) {
            maxFreeMinutes = Math.max(maxFreeMinutes, getDurationMinutes(cursor, dayEnd));
        }

        return maxFreeMinutes;
    }

    private List<Booking> getSortedBookingsForTableDay(Table table, List<Booking> bookingList, Date rangeStart, Date rangeEnd) {
        List<Booking> result = new ArrayList<>();

        if (bookingList == null) {
            return result;
        }

        for (Booking booking : bookingList) {
            if (booking.getTableInd() == table.getInd() && booking.intersects(rangeStart, rangeEnd)) {
                result.add(booking);
            }
        }

        // Ordered by start time, earliest first, as getMaxFreePeriodMinutes requires.
        Collections.sort(result, (first, second) -> Long.compare(first.getDate().getTime(), second.getDate().getTime()));
        return result;
    }

    /**
     * Whole minutes between two dates, truncated: 90 seconds gives 1; null or non-increasing input
     * gives 0.
     */
    private int getDurationMinutes(Date start, Date end) {
        if (start == null || end == null || !end.after(start)) {
            return 0;
        }

        return (int) ((end.getTime() - start.getTime()) / (60 * 1000));
    }

    /**
     * Uses loaded settings when present, otherwise a default of 10:00 to 23:00 with a 30-minute
     * step, so drawing works before settings arrive.
     */
    private BookingSettings getCurrentBookingSettings() {
        if (mViewModel != null && mViewModel.getBookingSettings().getValue() != null &&
                mViewModel.getBookingSettings().getValue().getData() != null) {
            return mViewModel.getBookingSettings().getValue().getData();
        }

        return new BookingSettings(DEFAULT_OPEN_MINUTES, DEFAULT_CLOSE_MINUTES, 2 * 60, DEFAULT_SLOT_STEP_MINUTES);
    }

    /**
     * Rounds value up to the next multiple of step, e.g. 48 with step 30 gives 60; a step below 1
     * is treated as 1.
     */
    private int roundUpToMultiple(int value, int step) {
        int safeStep = Math.max(1, step);
        int remainder = value % safeStep;

        if (remainder == 0) {
            return value;
        }

        return value + safeStep - remainder;
    }

    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Reads the platform status_bar_height dimension; returns 0 when the resource is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public int getActionBarHeight() {
        // A measured toolbar height is used first; before the first layout pass it is 0, so the
        // theme value is used instead.
        if (binding != null && binding.toolbar.getHeight() > 0) {
            return binding.toolbar.getHeight();
        }

        int result = 0;
        TypedValue typedValue = new TypedValue();
        if (requireContext().getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, typedValue, true)) {
            // The theme attribute may point to a dimension resource or hold an inline dimension
            // value; both are converted to pixels.
            if (typedValue.resourceId != 0) {
                result = getResources().getDimensionPixelSize(typedValue.resourceId);
            } else {
                result = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
            }
        } else if (binding != null && binding.toolbar.getLayoutParams() != null &&
                binding.toolbar.getLayoutParams().height > 0) {
            result = binding.toolbar.getLayoutParams().height;
        }

        return result;
    }
}
