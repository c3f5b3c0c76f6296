/*
 * Drives the booking screens of BookingHostActivity under Robolectric against a fresh schema from
 * TestDb, then checks both the views and the rows written. Each test resets the Repo singleton and
 * usually lets Repo build the demo halls through bootstrap. It seeds bookings with book at times
 * made by at, and uses TestDb.await to wait for the work the screens do off the main thread.
 * Helpers find rows, grid cells, dialogs and snackbar text, and count reads single numbers
 * straight from the database, so the checks do not go through Repo.
 */
package com.zenratra.booking;

import static com.zenratra.pos_android.TestDb.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenratra.booking.repo.Repo;
import com.zenratra.booking.ui.BookingFragmentList;
import com.zenratra.booking.ui.BookingHallDialog;
import com.zenratra.booking.ui.BookingSettingsDialog;
import com.zenratra.booking.ui.BookingTableDialog;
import com.zenratra.booking.util.Util;
import com.zenratra.pos_android.App;
import com.zenratra.pos_android.TestDb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

/** Table booking: BookingHostActivity's jobs on the demo halls Repo's bootstrap creates, against MariaDB. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {
    /**
     * The test's own connection, used to seed and check rows apart from the app's.
     */
    private Connection db;
    private App app;
    /**
     * Set only by tests that open the activity; tearDown closes it before the database.
     */
    private ActivityController<BookingHostActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Each test starts from freshly created tables, so no data carries over between tests.
        db = TestDb.fresh();
        app = (App) RuntimeEnvironment.getApplication();
        // Repo is a process-wide singleton that remembers the catalog it prepared; the tables were just dropped.
        ReflectionHelpers.setStaticField(Repo.class, "repo", null);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.close();
        db.close();
    }

    @Test
    public void schemaBootstrapCreatesTablesAndMigratesLegacyBookings() throws Exception {
        // Legacy setup: a 3-hour booking period in Conf and an old Rest_booking table that has
        // only BookingDateTime.
        TestDb.exec(db, "INSERT INTO Conf (Nt, Val) VALUES ('Rest_bookingTableHourPeriod', '3')",
                "CREATE TABLE Rest_booking (Ind int NOT NULL AUTO_INCREMENT PRIMARY KEY, BookingDateTime datetime NOT NULL,"
                        + " Rest_hall int, Rest_table int, Guest varchar(100), GuestPhone varchar(250))",
                "INSERT INTO Rest_booking (BookingDateTime, Rest_hall, Rest_table, Guest, GuestPhone) VALUES ('2030-05-01 18:00:00', 1, 2, 'Old', '')");
        // The first hall load runs the bootstrap, which creates 3 halls and 18 tables.
        assertEquals(3, Repo.getInstance().getHallListAsync(app).size());
        assertEquals(18, count("SELECT COUNT(*) FROM Rest_table"));
        // The Conf period of 3 hours becomes 3 × 60 = 180 minutes of default duration.
        assertEquals(180, count("SELECT DefaultDurationMinutes FROM Rest_BookingSettings WHERE Ind = 1"));
        // The legacy row is migrated to start 18:00, end 18:00 + 3 h = 21:00 and status ACTIVE.
        assertEquals(1, count("SELECT COUNT(*) FROM Rest_booking WHERE StartDateTime = '2030-05-01 18:00:00'"
                + " AND EndDateTime = '2030-05-01 21:00:00' AND Status = 'ACTIVE'"));
    }

    @Test
    public void tableListShowsBusyBookedAndFreeTablesOfTheFirstHall() throws Exception {
        bootstrap();
        long now = System.currentTimeMillis();
        // Started 30 minutes ago and ends in an hour, so table 01 is taken right now.
        book(1, 1, "Іван", new Date(now - 1800_000), new Date(now + 3600_000));
        // Tomorrow's booking on table 02 leaves the table free today.
        book(1, 2, "Марія", at(1, 12, 0), at(1, 14, 0));
        // A hall 2 booking, which must not touch hall 1's list.
        book(2, 9, "Петро", at(0, 0, 10), at(0, 0, 50));
        RecyclerView rv = startList();
        // Hall 1 has 8 tables; with hall 2's 6 (see choosingAHallListsItsTables), the third hall
        // holds 18 - 8 - 6 = 4.
        assertEquals(8, rv.getAdapter().getItemCount());
        TextView name = row(rv, 0).findViewById(R.id.tv_name);
        assertEquals("Іван", name.getText().toString());
        // The current guest's name in red marks the busy table.
        assertEquals(color(R.color.red_500), name.getCurrentTextColor());
        assertEquals(app.getString(R.string.table_is_free), ((TextView) row(rv, 1).findViewById(R.id.tv_name)).getText().toString());
        assertEquals(app.getString(R.string.table_S, "02"), ((TextView) row(rv, 1).findViewById(R.id.tv_table)).getText().toString());
    }

    @Test
    public void changingTheDayShowsThatDaysBookings() throws Exception {
        bootstrap();
        book(1, 2, "Марія", at(1, 12, 0), at(1, 14, 0));
        RecyclerView rv = startList();
        TextView day = controller.get().findViewById(R.id.tv_change_date);
        day.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTime(at(1, 0, 0));
        // Moves the picker to tomorrow; the list reloads once the date label shows that day.
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> day.getText().toString().equals(Util.shortDateFormat.format(at(1, 0, 0))));
        TextView name = row(rv, 1).findViewById(R.id.tv_name);
        assertEquals("Марія", name.getText().toString());
        // Booked on the chosen day but not running now, so the name is yellow rather than red.
        assertEquals(color(R.color.yellow_800), name.getCurrentTextColor());
    }

    @Test
    public void choosingAHallListsItsTables() throws Exception {
        bootstrap();
        RecyclerView rv = startList();
        controller.get().findViewById(R.id.tv_select_hall).performClick();
        // The hall dialog lives in the list fragment's child manager, not in the activity's.
        BookingHallDialog dialog = (BookingHallDialog) dialog(listFragment(), BookingHallDialog.TAG);
        RecyclerView halls = dialog.requireView().findViewById(R.id.rv_halls);
        assertEquals(3, halls.getAdapter().getItemCount());
        // The second hall's 6 tables replace hall 1's 8, its name becomes the label and the dialog
        // closes.
        row(halls, 1).performClick();
        await(() -> rv.getAdapter().getItemCount() == 6);
        assertEquals("Зал 2", ((TextView) controller.get().findViewById(R.id.tv_select_hall)).getText().toString());
        assertFalse(dialog.isAdded());
    }

    @Test
    @Config(qualifiers = "land")
    public void hallMapPlacesTablesOnTheGridAndMarksTheBusyOne() throws Exception {
        bootstrap();
        long now = System.currentTimeMillis();
        book(1, 7, "Іван", new Date(now - 1800_000), new Date(now + 3600_000));
        controller = Robolectric.buildActivity(BookingHostActivity.class).setup();
        TableLayout tb = controller.get().findViewById(R.id.tb);
        // The first hall's map is laid out in 5 rows.
        await(() -> tb.getChildCount() == 5);
        // Table 07 stands at column 2, row 2 of hall 1; table 01 at column 1, row 1.
        TextView busy = cell(tb, 2, 2).findViewById(R.id.tv_table_num);
        // The busy colour can change after the cells exist, so it gets its own wait.
        await(() -> busy.getCurrentTextColor() == color(R.color.red_A700));
        assertEquals("07", busy.getText().toString());
        assertEquals("01", ((TextView) cell(tb, 1, 1).findViewById(R.id.tv_table_num)).getText().toString());
        // Column 3 of row 1 holds no table, so its number is empty.
        assertEquals(0, ((TextView) cell(tb, 3, 1).findViewById(R.id.tv_table_num)).length());
    }

    @Test
    public void daysBookingsDialogOpensABookingForEditingAndSavesTheChange() throws Exception {
        bootstrap();
        // Booked for tomorrow, so today's list in the dialog starts out empty.
        long ind = book(1, 3, "Олег", at(1, 12, 0), at(1, 14, 0));
        startList();
        controller.get().findViewById(R.id.btn_all_booking).performClick();
        View list = dialog(listFragment(), "BookingFragmentList").requireView();
        RecyclerView rv = list.findViewById(R.id.rv_booking);
        await(() -> list.findViewById(R.id.empty_state).getVisibility() == View.VISIBLE);
        list.findViewById(R.id.btn_next_day).performClick();
        await(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("Олег", ((TextView) row(rv, 0).findViewById(R.id.tv_name)).getText().toString());
        row(rv, 0).performClick();
        View table = tableDialog().requireView();
        EditText name = table.findViewById(R.id.edit_name);
        await(() -> name.getText().toString().equals("Олег"));
        name.setText("Олег Іванович");
        table.findViewById(R.id.btn_save_booking).performClick();
        // The edit updates row ind in place; the total stays 1, so no second booking was inserted.
        await(() -> count("SELECT COUNT(*) FROM Rest_booking WHERE Ind = " + ind + " AND Guest = 'Олег Іванович'") == 1);
        assertEquals(1, count("SELECT COUNT(*) FROM Rest_booking"));
    }

    @Test
    public void settingsDialogSavesHoursDurationAndStep() throws Exception {
        bootstrap();
        startList();
        shadowOf(controller.get()).clickMenuItem(R.id.settings_booking);
        DialogFragment dialog = dialog(null, BookingSettingsDialog.TAG);
        View v = dialog.requireView();
        // Slot step 30 is the loaded value; waiting for it ensures the form is filled before
        // editing.
        await(() -> ((TextView) v.findViewById(R.id.edit_slot_step)).getText().toString().equals("30"));
        v.findViewById(R.id.btn_open_time).performClick();
        android.app.TimePickerDialog time = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) v.findViewById(R.id.edit_default_duration)).setText("90");
        ((EditText) v.findViewById(R.id.edit_slot_step)).setText("15");
        v.findViewById(R.id.btn_save).performClick();
        await(() -> !dialog.isAdded());
        // Open time 9:00 is 9 × 60 = 540 minutes; close 1380 is 23:00, left unchanged; duration
        // and step are as typed.
        assertEquals(1, count("SELECT COUNT(*) FROM Rest_BookingSettings WHERE VenueOpenMinutes = 540"
                + " AND VenueCloseMinutes = 1380 AND DefaultDurationMinutes = 90 AND SlotStepMinutes = 15"));
    }

    @Test
    public void tableDialogBooksAPickedSlotAndRefusesAnEmptyGuestName() throws Exception {
        bootstrap();
        // Row 1 of hall 1's list is table 02.
        View v = openTableDialogTomorrow(1);
        ViewGroup timeline = v.findViewById(R.id.layout_timeline);
        // Tomorrow's timeline runs from 10:00 in 30-minute slots: the fifth one is 12:00.
        timeline.getChildAt(4).performClick();
        // 90 minutes from 12:00 ends at 13:30, as checked below.
        v.findViewById(R.id.btn_duration_90).performClick();
        ((EditText) v.findViewById(R.id.edit_name)).setText("");
        // An empty name stops the save with an error on the name field and writes nothing.
        v.findViewById(R.id.btn_save_booking).performClick();
        assertEquals(app.getString(R.string.booking_guest_required),
                String.valueOf(((com.google.android.material.textfield.TextInputLayout) v.findViewById(R.id.input_name)).getError()));
        ((EditText) v.findViewById(R.id.edit_name)).setText("Ганна");
        ((EditText) v.findViewById(R.id.edit_phone)).setText("0671234567");
        v.findViewById(R.id.btn_save_booking).performClick();
        await(() -> count("SELECT COUNT(*) FROM Rest_booking") == 1);
        try (PreparedStatement st = db.prepareStatement("SELECT StartDateTime, EndDateTime, Rest_hall, Rest_table, Guest, GuestPhone FROM Rest_booking");
             ResultSet rs = st.executeQuery()) {
            assertTrue(rs.next());
            assertEquals(at(1, 12, 0), new Date(rs.getTimestamp(1).getTime()));
            assertEquals(at(1, 13, 30), new Date(rs.getTimestamp(2).getTime()));
            assertEquals(1, rs.getInt(3));
            assertEquals(2, rs.getInt(4));
            assertEquals("Ганна", rs.getString(5));
            // The typed 0671234567 is stored in the +38 (067) 123-45-67 form.
            assertEquals("+38 (067) 123-45-67", rs.getString(6));
        }
    }

    @Test
    public void savingRefusesABookingThatOverlapsOneMadeMeanwhile() throws Exception {
        bootstrap();
        View v = openTableDialogTomorrow(1);
        ((ViewGroup) v.findViewById(R.id.layout_timeline)).getChildAt(4).performClick();
        ((EditText) v.findViewById(R.id.edit_name)).setText("Ганна");
        // Another register books 13:00-15:00 after this dialog loaded the table's bookings.
        book(1, 2, "Інша каса", at(1, 13, 0), at(1, 15, 0));
        // The dialog's loaded bookings do not include the new one, so only a check at save time
        // can refuse it.
        v.findViewById(R.id.btn_save_booking).performClick();
        // Waits for both the end of progress and the message before reading it.
        await(() -> v.findViewById(R.id.view_progress).getVisibility() == View.GONE && snackbar(v) != null);
        assertEquals(app.getString(R.string.booking_conflict_exists), snackbar(v));
        assertEquals(0, count("SELECT COUNT(*) FROM Rest_booking WHERE Guest = 'Ганна'"));
    }

    @Test
    public void tableDialogListsTheTablesFutureBookingsAndCancelsOne() throws Exception {
        bootstrap();
        book(1, 2, "Марія", at(1, 12, 0), at(1, 14, 0));
        book(1, 2, "Тарас", at(2, 18, 0), at(2, 20, 0));
        // A booking on another table and a cancelled one must both stay out of table 02's list.
        book(1, 3, "Чужий", at(1, 12, 0), at(1, 14, 0));
        book(1, 2, "Скасований", at(1, 15, 0), at(1, 16, 0));
        TestDb.exec(db, "UPDATE Rest_booking SET Status = 'CANCELLED' WHERE Guest = 'Скасований'");
        View v = openTableDialogTomorrow(1);
        ViewGroup future = v.findViewById(R.id.layout_future_bookings);
        // Only Марія and Тарас remain, in start order.
        await(() -> future.getChildCount() == 2);
        assertEquals("Марія", ((TextView) future.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Тарас", ((TextView) future.getChildAt(1).findViewById(R.id.tv_name)).getText().toString());
        future.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        // the list may refresh before the cancel's own answer shows its message
        await(() -> future.getChildCount() == 1 && app.getString(R.string.booking_removed).equals(snackbar(v)));
        // Cancelling marks the row CANCELLED instead of deleting it.
        assertEquals(1, count("SELECT COUNT(*) FROM Rest_booking WHERE Guest = 'Марія' AND Status = 'CANCELLED'"));
    }

    @Test
    public void settingsDialogForgetsTimesThatWereNotSaved() throws Exception {
        bootstrap();
        startList();
        shadowOf(controller.get()).clickMenuItem(R.id.settings_booking);
        View v = dialog(null, BookingSettingsDialog.TAG).requireView();
        await(() -> ((TextView) v.findViewById(R.id.edit_slot_step)).getText().toString().equals("30"));
        v.findViewById(R.id.btn_open_time).performClick();
        android.app.TimePickerDialog time = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Closing without saving must throw away the 9:00 picked above.
        v.findViewById(R.id.iv_close).performClick();
        idle();
        shadowOf(controller.get()).clickMenuItem(R.id.settings_booking);
        View again = dialog(null, BookingSettingsDialog.TAG).requireView();
        // The reopened dialog shows the stored 10:00, not the discarded 9:00.
        assertEquals("10:00", ((TextView) again.findViewById(R.id.btn_open_time)).getText().toString());
    }

    @Test
    public void movingToAFullyBookedDayShowsThatDay() throws Exception {
        bootstrap();
        // Table 02 is booked for the whole day after tomorrow, 10:00 to 23:00.
        book(1, 2, "Весь день", at(2, 10, 0), at(2, 23, 0));
        View v = openTableDialogTomorrow(1);
        ((ViewGroup) v.findViewById(R.id.layout_timeline)).getChildAt(4).performClick();
        v.findViewById(R.id.btn_next_day).performClick();
        TextView day = v.findViewById(R.id.btn_pick_date);
        await(() -> v.findViewById(R.id.view_progress).getVisibility() == View.GONE);
        idle();
        // The dialog still moves to that day even though no slot on it is free.
        assertEquals(Util.shortDateFormat.format(at(2, 0, 0)), day.getText().toString());
    }

    // --- helpers ---

    private void bootstrap() throws Exception {
        // Called only for its side effect: the first hall load creates the schema and the demo
        // halls.
        Repo.getInstance().getHallListAsync(app);
    }

    private RecyclerView startList() {
        // Portrait by default, so the table list exists; the wait covers its asynchronous load.
        controller = Robolectric.buildActivity(BookingHostActivity.class).setup();
        RecyclerView rv = controller.get().findViewById(R.id.rv_list_table);
        assertNotNull("portrait shows the table list", rv);
        await(() -> rv.getAdapter().getItemCount() > 0 && controller.get().findViewById(R.id.view_progress).getVisibility() == View.GONE);
        return rv;
    }

    /** Opens the table dialog of hall 1's row from the list and moves its timeline to tomorrow. */
    private View openTableDialogTomorrow(int row) {
        RecyclerView rv = startList();
        row(rv, row).performClick();
        View v = tableDialog().requireView();
        // The dialog opens on today, and one step forward is tomorrow, where the tests book.
        v.findViewById(R.id.btn_next_day).performClick();
        TextView day = v.findViewById(R.id.btn_pick_date);
        await(() -> day.getText().toString().equals(Util.shortDateFormat.format(at(1, 0, 0)))
                && v.findViewById(R.id.view_progress).getVisibility() == View.GONE);
        return v;
    }

    private Fragment listFragment() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private BookingTableDialog tableDialog() {
        return (BookingTableDialog) dialog(null, BookingTableDialog.TAG);
    }

    private DialogFragment dialog(Fragment parent, String tag) {
        // Runs pending main-thread work so that a dialog that was just committed is present.
        idle();
        // With a parent the tag is looked up among its child fragments, otherwise among the
        // activity's.
        Fragment f = (parent != null ? parent.getChildFragmentManager() : controller.get().getSupportFragmentManager()).findFragmentByTag(tag);
        assertNotNull(tag + " shown", f);
        return (DialogFragment) f;
    }

    private View row(RecyclerView rv, int position) {
        // A view holder exists only once the row is laid out, hence the wait.
        await(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private View cell(TableLayout tb, int column, int row) {
        // Column and row are 1-based, so cell(tb, 2, 2) is child 1 of table row 1.
        return ((ViewGroup) ((TableRow) tb.getChildAt(row - 1)).getChildAt(column - 1));
    }

    private String snackbar(View anyView) {
        // Looked up from the root view, so any view in the window will do.
        TextView text = anyView.getRootView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private int color(int res) {
        return ContextCompat.getColor(app, res);
    }

    /**
     * Local time with seconds and milliseconds zeroed, so it equals timestamps read back from the
     * database; e.g. at(1, 12, 0) is tomorrow at 12:00:00.000.
     */
    private static Date at(int dayOffset, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, dayOffset);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private long book(int hall, int table, String guest, Date start, Date end) throws Exception {
        // BookingDateTime is set to the start too, with an empty phone and 2 guests; the generated
        // Ind is returned.
        try (PreparedStatement st = db.prepareStatement("INSERT INTO Rest_booking (BookingDateTime, StartDateTime, EndDateTime,"
                + " Rest_hall, Rest_table, Guest, GuestPhone, GuestCount) VALUES (?, ?, ?, ?, ?, ?, '', 2)", PreparedStatement.RETURN_GENERATED_KEYS)) {
            st.setTimestamp(1, new Timestamp(start.getTime()));
            st.setTimestamp(2, new Timestamp(start.getTime()));
            st.setTimestamp(3, new Timestamp(end.getTime()));
            st.setInt(4, hall);
            st.setInt(5, table);
            st.setString(6, guest);
            st.executeUpdate();
            try (ResultSet keys = st.getGeneratedKeys()) {
                keys.next();
                return keys.getLong(1);
            }
        }
    }

    private int count(String sql) {
        try (ResultSet rs = db.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        } catch (Exception e) {
            // SQL failures fail the test as an AssertionError, so callers and await conditions
            // need not handle checked exceptions.
            throw new AssertionError(e);
        }
    }

    private static void idle() {
        // Runs everything queued on the main looper, such as fragment transactions and posted view
        // updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

}
