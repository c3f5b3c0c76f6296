/*
 * Keeps the state of a booking screen: the selected day, moment and hall, the table being viewed,
 * booking settings, the day's bookings and one table's bookings. Each load or action runs on its
 * own background thread through Repo and publishes loading, success or error states to
 * StateLiveData on the main thread. Each kind of request has its own AtomicInteger version, and
 * dispatchState drops any result whose version is no longer current. The hall list is fetched
 * lazily before booking work. After a save or cancel, the same worker thread reloads the day list
 * and the viewed table's list.
 */
package com.zenratra.booking.ui;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.zenratra.booking.R;
import com.zenratra.booking.SqlExecutionHelper;
import com.zenratra.booking.data.Booking;
import com.zenratra.booking.data.BookingSettings;
import com.zenratra.booking.data.Hall;
import com.zenratra.booking.data.Table;
import com.zenratra.booking.repo.Repo;
import com.zenratra.booking.util.StateData;
import com.zenratra.booking.util.StateLiveData;
import com.zenratra.booking.util.Util;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class BookingViewModel extends ViewModel {
    private final SqlExecutionHelper conn;
    private final Handler mainHandler;
    /**
     * Each load or action increments its counter, and only states tagged with the latest value are
     * published. Settings load and save share one counter, so either one supersedes the other.
     */
    private final AtomicInteger bookingListRequestVersion;
    private final AtomicInteger tableBookingListRequestVersion;
    private final AtomicInteger bookingActionRequestVersion;
    private final AtomicInteger bookingSettingsRequestVersion;
    private final MutableLiveData<List<Hall>> hallList;
    private final MutableLiveData<Hall> selectedHallLiveData;
    private final StateLiveData<List<Booking>> bookingList;
    private final StateLiveData<List<Booking>> tableBookingList;
    private final StateLiveData<Booking> bookingAction;
    private final StateLiveData<BookingSettings> bookingSettings;
    /**
     * selectedDay is always stored at the start of its day, and selectedMoment is kept on that
     * same day by the setters below.
     */
    private Date selectedDay;
    private Date selectedMoment;
    private Hall selectedHall;
    /**
     * activeTable and activeTableFromDate record the last table query, so a refresh after a
     * booking change can repeat it with the same start date.
     */
    private Table activeTable;
    private Date activeTableFromDate;

    public BookingViewModel(SqlExecutionHelper conn) {
        this.conn = conn;
        // The handler is bound to the main looper, so every posted state is applied on the UI
        // thread, in the order it was posted.
        mainHandler = new Handler(Looper.getMainLooper());
        bookingListRequestVersion = new AtomicInteger();
        tableBookingListRequestVersion = new AtomicInteger();
        bookingActionRequestVersion = new AtomicInteger();
        bookingSettingsRequestVersion = new AtomicInteger();
        hallList = new MutableLiveData<>();
        selectedHallLiveData = new MutableLiveData<>();
        bookingList = new StateLiveData<>();
        tableBookingList = new StateLiveData<>();
        bookingAction = new StateLiveData<>();
        bookingSettings = new StateLiveData<>();
        selectedDay = Util.startOfDay(new Date());
        selectedMoment = new Date();
        // Both loads start as soon as the model exists, so observers first see a loading state, or
        // a no-network error.
        loadBookingSettings();
        loadBookingList(selectedDay);
    }

    public StateLiveData<List<Booking>> getBookingList() {
        return bookingList;
    }

    public StateLiveData<List<Booking>> getTableBookingList() {
        return tableBookingList;
    }

    public StateLiveData<Booking> getBookingAction() {
        return bookingAction;
    }

    public StateLiveData<BookingSettings> getBookingSettings() {
        return bookingSettings;
    }

    public LiveData<List<Hall>> getHallList() {
        return hallList;
    }

    public LiveData<Hall> getSelectedHallLiveData() {
        return selectedHallLiveData;
    }

    public Date getSelectedDate() {
        return getSelectedDay();
    }

    public void setSelectedDate(Date date) {
        setSelectedDay(date);
    }

    public Date getSelectedDay() {
        // Returns a copy, so a caller cannot alter the stored day by mutating the Date it gets
        // back.
        return Util.copyDate(selectedDay);
    }

    public void setSelectedDay(Date date) {
        // A null date means today, and the value is truncated to midnight. The moment is kept if
        // it falls on the new day. For example, a moment at 14:30 survives re-selecting its own
        // day. Switching to a day other than today resets the moment to that day's midnight.
        selectedDay = Util.startOfDay(date == null ? new Date() : date);
        if (selectedMoment != null && Util.isSameDay(selectedMoment, selectedDay)) {
            return;
        }
        selectedMoment = resolveDefaultMomentForDay(selectedDay);
    }

    public Date getSelectedMoment() {
        if (selectedMoment == null) {
            selectedMoment = resolveDefaultMomentForDay(getSelectedDay());
        }
        return Util.copyDate(selectedMoment);
    }

    public void setSelectedMoment(Date date) {
        // A null date falls back to the default moment for the current day. The day is then
        // derived from the moment, so the two always agree.
        Date normalizedMoment = date != null ? Util.copyDate(date) : resolveDefaultMomentForDay(getSelectedDay());
        selectedDay = Util.startOfDay(normalizedMoment);
        selectedMoment = normalizedMoment;
    }

    public Hall getSelectedHall() {
        return selectedHall;
    }

    public void setSelectedHall(Hall selectedHall) {
        // The change is skipped only when both halls are non-null and have the same ind. Setting
        // null, or moving from null to a hall, always dispatches.
        if (this.selectedHall != null && selectedHall != null && this.selectedHall.getInd() == selectedHall.getInd()) {
            return;
        }
        this.selectedHall = selectedHall;
        dispatchSelectedHall(selectedHall);
    }

    public Table getActiveTable() {
        return activeTable;
    }

    public void setActiveTable(Table activeTable) {
        this.activeTable = activeTable;
    }

    public Date getActiveTableFromDate() {
        return activeTableFromDate != null ? Util.copyDate(activeTableFromDate) : null;
    }

    public void loadBookingSettings() {
        // The version is bumped before the network check, so an older in-flight load is superseded
        // even when this call fails offline.
        int requestVersion = bookingSettingsRequestVersion.incrementAndGet();
        if (!Util.isNetworkAvailable(conn.getSqlContext())) {
            dispatchState(bookingSettings, bookingSettingsRequestVersion, requestVersion, buildErrorState(bookingSettings, new Exception(conn.getSqlContext().getString(R.string.no_network_connection))));
            return;
        }
        dispatchState(bookingSettings, bookingSettingsRequestVersion, requestVersion, buildLoadingState(bookingSettings));
        new Thread(() -> {
            try {
                BookingSettings settings = Repo.getInstance().getBookingSettingsAsync(conn);
                dispatchState(bookingSettings, bookingSettingsRequestVersion, requestVersion, new StateData<BookingSettings>().success(settings));
            } catch (Exception ex) {
                dispatchState(bookingSettings, bookingSettingsRequestVersion, requestVersion, buildErrorState(bookingSettings, ex));
            }
        }).start();
    }

    public void saveBookingSettings(BookingSettings bookingSettings) {
        // The parameter shadows the field, hence this.bookingSettings for the LiveData. The saved
        // settings returned by Repo replace the published value.
        int requestVersion = bookingSettingsRequestVersion.incrementAndGet();
        if (!Util.isNetworkAvailable(conn.getSqlContext())) {
            dispatchState(this.bookingSettings, bookingSettingsRequestVersion, requestVersion, buildErrorState(this.bookingSettings, new Exception(conn.getSqlContext().getString(R.string.no_network_connection))));
            return;
        }
        dispatchState(this.bookingSettings, bookingSettingsRequestVersion, requestVersion, buildLoadingState(this.bookingSettings));
        new Thread(() -> {
            try {
                BookingSettings settings = Repo.getInstance().saveBookingSettingsAsync(conn, bookingSettings);
                dispatchState(this.bookingSettings, bookingSettingsRequestVersion, requestVersion, new StateData<BookingSettings>().success(settings));
            } catch (Exception ex) {
                dispatchState(this.bookingSettings, bookingSettingsRequestVersion, requestVersion, buildErrorState(this.bookingSettings, ex));
            }
        }).start();
    }

    public void loadBookingList(Date date) {
        Date targetDate = Util.startOfDay(date == null ? new Date() : date);
        // The day is stored before the request, so a later refreshAfterBookingChange reloads the
        // same day.
        setSelectedDay(targetDate);
        int requestVersion = bookingListRequestVersion.incrementAndGet();
        if (!Util.isNetworkAvailable(conn.getSqlContext())) {
            dispatchState(bookingList, bookingListRequestVersion, requestVersion, buildErrorState(bookingList, new Exception(conn.getSqlContext().getString(R.string.no_network_connection))));
            return;
        }
        dispatchState(bookingList, bookingListRequestVersion, requestVersion, buildLoadingState(bookingList));
        new Thread(() -> {
            try {
                loadHallListIfNeeded();
                List<Booking> bookings = Repo.getInstance().getBookingListAsync(conn, targetDate);
                dispatchState(bookingList, bookingListRequestVersion, requestVersion, new StateData<List<Booking>>().success(bookings));
            } catch (Exception ex) {
                dispatchState(bookingList, bookingListRequestVersion, requestVersion, buildErrorState(bookingList, ex));
            }
        }).start();
    }

    public void loadTableBookings(Table table) {
        loadTableBookings(table, getSelectedDay());
    }

    public void loadTableBookings(Table table, Date fromDate) {
        Date startFrom = Util.startOfDay(fromDate == null ? new Date() : fromDate);
        // The offline path returns before activeTable and activeTableFromDate are updated, so the
        // previous table stays the refresh target. Its version is still bumped, which drops any
        // older in-flight result.
        if (!Util.isNetworkAvailable(conn.getSqlContext())) {
            int requestVersion = tableBookingListRequestVersion.incrementAndGet();
            dispatchState(tableBookingList, tableBookingListRequestVersion, requestVersion, buildErrorState(tableBookingList, new Exception(conn.getSqlContext().getString(R.string.no_network_connection))));
            return;
        }
        activeTable = table;
        activeTableFromDate = startFrom;
        int requestVersion = tableBookingListRequestVersion.incrementAndGet();
        dispatchState(tableBookingList, tableBookingListRequestVersion, requestVersion, buildLoadingState(tableBookingList));
        new Thread(() -> {
            try {
                loadHallListIfNeeded();
                List<Booking> bookings = Repo.getInstance().getFutureTableBookingListAsync(conn, table, startFrom);
                dispatchState(tableBookingList, tableBookingListRequestVersion, requestVersion, new StateData<List<Booking>>().success(bookings));
            } catch (Exception ex) {
                dispatchState(tableBookingList, tableBookingListRequestVersion, requestVersion, buildErrorState(tableBookingList, ex));
            }
        }).start();
    }

    public void saveBooking(Booking booking) {
        // The copy is taken on the calling thread before the worker starts, so later edits to the
        // caller's object do not change what is saved.
        Booking workingCopy = copyBooking(booking);
        int requestVersion = bookingActionRequestVersion.incrementAndGet();
        if (!Util.isNetworkAvailable(conn.getSqlContext())) {
            dispatchState(bookingAction, bookingActionRequestVersion, requestVersion, buildErrorState(bookingAction, new Exception(conn.getSqlContext().getString(R.string.no_network_connection))));
            return;
        }
        dispatchState(bookingAction, bookingActionRequestVersion, requestVersion, buildLoadingState(bookingAction));
        new Thread(() -> {
            try {
                loadHallListIfNeeded();
                Booking savedBooking = Repo.getInstance().saveBookingAsync(conn, workingCopy);
                // The refresh's list states are posted before the action's success. Because
                // handler posts run FIFO, the lists update first. If the refresh throws, the
                // action reports an error even though Repo already saved the booking.
                refreshAfterBookingChange(savedBooking);
                dispatchState(bookingAction, bookingActionRequestVersion, requestVersion, new StateData<Booking>().success(savedBooking));
            } catch (Exception ex) {
                dispatchState(bookingAction, bookingActionRequestVersion, requestVersion, buildErrorState(bookingAction, ex));
            }
        }).start();
    }

    public void cancelBooking(Booking booking) {
        // Same flow as saveBooking, including the copy taken before the thread starts and the
        // refresh before the success state.
        Booking workingCopy = copyBooking(booking);
        int requestVersion = bookingActionRequestVersion.incrementAndGet();
        if (!Util.isNetworkAvailable(conn.getSqlContext())) {
            dispatchState(bookingAction, bookingActionRequestVersion, requestVersion, buildErrorState(bookingAction, new Exception(conn.getSqlContext().getString(R.string.no_network_connection))));
            return;
        }
        dispatchState(bookingAction, bookingActionRequestVersion, requestVersion, buildLoadingState(bookingAction));
        new Thread(() -> {
            try {
                loadHallListIfNeeded();
                Booking cancelledBooking = Repo.getInstance().cancelBookingAsync(conn, workingCopy);
                refreshAfterBookingChange(cancelledBooking);
                dispatchState(bookingAction, bookingActionRequestVersion, requestVersion, new StateData<Booking>().success(cancelledBooking));
            } catch (Exception ex) {
                dispatchState(bookingAction, bookingActionRequestVersion, requestVersion, buildErrorState(bookingAction, ex));
            }
        }).start();
    }

    /**
     * The table version is read first, so a table request started during this work makes the
     * compareAndSet below fail and skips the table refresh. The active table is used unless the
     * changed booking is on a different table. In that case the table is looked up by hall and
     * table ind in the loaded halls, which yields null if it is absent.
     */
    private void refreshAfterBookingChange(Booking changedBooking) throws Exception {
        int tableVersionBefore = tableBookingListRequestVersion.get();
        Table refreshTable = activeTable;
        if (changedBooking != null && (refreshTable == null || refreshTable.getInd() != changedBooking.getTableInd())) {
            refreshTable = getTableBy(changedBooking.getHallInd(), changedBooking.getTableInd());
        }

        // The day reload takes a fresh version, which supersedes any loadBookingList still in
        // flight.
        int listRequestVersion = bookingListRequestVersion.incrementAndGet();
        Date selectedDay = getSelectedDay();
        List<Booking> updatedDayBookings = Repo.getInstance().getBookingListAsync(conn, selectedDay);
        dispatchState(bookingList, bookingListRequestVersion, listRequestVersion, new StateData<List<Booking>>().success(updatedDayBookings));

        // compareAndSet claims the next version only if nothing changed. For example, with 3 read
        // earlier and no new request, the counter becomes 4 and the results publish under 4. If
        // the user opened another table and moved the counter to 4, the CAS fails and this refresh
        // is skipped.
        if (refreshTable != null && tableBookingListRequestVersion.compareAndSet(tableVersionBefore, tableVersionBefore + 1)) {
            // The refreshed table becomes the active one on the main thread, unless another table
            // list was requested since, so a later refresh targets it too.
            int tableListRequestVersion = tableVersionBefore + 1;
            Table refreshedTable = refreshTable;
            mainHandler.post(() -> {
                if (tableBookingListRequestVersion.get() == tableListRequestVersion) {
                    activeTable = refreshedTable;
                }
            });
            // With no earlier table query, the list starts from the start of today.
            Date fromDate = activeTableFromDate != null ? Util.copyDate(activeTableFromDate) : Util.startOfDay(new Date());
            List<Booking> updatedTableBookings = Repo.getInstance().getFutureTableBookingListAsync(conn, refreshTable, fromDate);
            dispatchState(tableBookingList, tableBookingListRequestVersion, tableListRequestVersion, new StateData<List<Booking>>().success(updatedTableBookings));
        }
    }

    private void loadHallListIfNeeded() throws Exception {
        // postValue applies asynchronously, so the value can still read null on another thread
        // until the main thread delivers it. A call in that window fetches the halls again.
        if (hallList.getValue() == null) {
            List<Hall> halls = Repo.getInstance().getHallListAsync(conn);
            hallList.postValue(halls);
        }
    }

    public String getTableNameBy(long tableInd) {
        Table table = getTableBy(tableInd);
        // Returns an empty string when the halls are not loaded or no table matches.
        return table != null ? table.getName() : "";
    }

    /**
     * Scans halls in list order and returns the first table with that ind, whatever hall it
     * belongs to.
     */
    public Table getTableBy(long ind) {
        if (getHallList().getValue() == null) return null;
        for (Hall hall : getHallList().getValue()) {
            for (Table table : hall.getTables()) {
                if (ind == table.getInd()) {
                    return table;
                }
            }
        }
        return null;
    }

    /**
     * Matches only a table whose ind is found inside the hall with the given hall ind.
     */
    public Table getTableBy(long hallInd, long tableInd) {
        if (getHallList().getValue() == null) return null;
        for (Hall hall : getHallList().getValue()) {
            if (hall.getInd() == hallInd) {
                for (Table table : hall.getTables()) {
                    if (table.getInd() == tableInd) {
                        return table;
                    }
                }
            }
        }
        return null;
    }

    public Hall getHallBy(long ind) {
        if (getHallList().getValue() == null) return null;
        for (Hall hall : getHallList().getValue()) {
            if (hall.getInd() == ind) return hall;
        }
        return null;
    }

    /**
     * Searches the last published table list. Loading and error states keep the previous data, so
     * the list is searched during those states too.
     */
    public Booking getLoadedTableBooking(long bookingInd) {
        if (tableBookingList.getValue() == null || tableBookingList.getValue().getData() == null) {
            return null;
        }
        for (Booking booking : tableBookingList.getValue().getData()) {
            if (booking.getInd() == bookingInd) {
                return booking;
            }
        }
        return null;
    }

    private void dispatchSelectedHall(Hall hall) {
        // setValue may only be called on the main thread, so other threads use postValue instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            selectedHallLiveData.setValue(hall);
        } else {
            selectedHallLiveData.postValue(hall);
        }
    }

    // Publishes the state on the main thread only if no newer request has been started since.
    private <T> void dispatchState(StateLiveData<T> liveData, AtomicInteger versionHolder, int requestVersion, StateData<T> state) {
        mainHandler.post(() -> {
            // The check runs when the main thread delivers the post, not when the state is posted.
            // For example, if request 2 posts success and request 3 starts before delivery, the
            // counter reads 3 and request 2's state is discarded.
            if (versionHolder.get() == requestVersion) {
                liveData.setValue(state);
            }
        });
    }

    private <T> StateData<T> buildLoadingState(StateLiveData<T> liveData) {
        // The data of the previous state is carried into the loading state, so the UI can keep
        // showing the last list while it reloads.
        return new StateData<T>(liveData.getValue() != null ? liveData.getValue().getData() : null).loading();
    }

    private <T> StateData<T> buildErrorState(StateLiveData<T> liveData, Exception exception) {
        // Like buildLoadingState, the error state keeps the last data alongside the exception.
        return new StateData<T>(liveData.getValue() != null ? liveData.getValue().getData() : null).error(exception);
    }

    private Date resolveDefaultMomentForDay(Date day) {
        Date normalizedDay = Util.startOfDay(day == null ? new Date() : day);
        // For today the default moment is the current time. For any other day it is that day's
        // midnight.
        return Util.isSameDay(normalizedDay, new Date()) ? new Date() : normalizedDay;
    }

    private Booking copyBooking(Booking source) {
        if (source == null) {
            return null;
        }
        // Builds a new Booking from each getter. Whether nested values such as the dates are
        // shared depends on Booking's getters and constructor.
        return new Booking(source.getInd(), source.getDate(), source.getEndDate(), source.getHallInd(), source.getTableInd(),
                source.getGuest(), source.getGuestPhone(), source.getGuestCount(), source.getComment(), source.getStatus());
    }
}
