/*
 * Stores and reads restaurant halls, tables, bookings and booking settings in a MySQL database
 * through JDBC, and creates or upgrades the schema when needed. Each public method that touches
 * the database first calls ensureBookingSchema. That call creates missing tables, seeds demo halls
 * and tables, adds missing columns and indexes, and fills gaps in older booking rows, then caches
 * the catalog so later calls skip the work. The public methods retry while the driver reports SQL
 * state 08S01 and rethrow other SQL errors. Saves and cancellations run under the instance
 * monitor, a MySQL named lock for each hall and table, and a READ COMMITTED transaction, so the
 * overlap check and the write for one table cannot interleave.
 */
package com.zenratra.booking.repo;

import com.zenratra.booking.R;
import com.zenratra.booking.SqlExecutionHelper;
import com.zenratra.booking.data.Booking;
import com.zenratra.booking.data.BookingSettings;
import com.zenratra.booking.data.Hall;
import com.zenratra.booking.data.Table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide singleton. Its mutable fields are shared by every caller, and the schema cache and
 * transactional writes are guarded by the instance monitor.
 */
public class Repo
{
    /**
     * Default settings used to seed the settings table and to fill in when no stored row can be
     * read. Times of day are minutes from midnight, so 10 * 60 is 10:00 and 23 * 60 is 23:00.
     */
    private static final int SLOT_STEP_MINUTES_DEFAULT = 30;
    private static final int VENUE_OPEN_MINUTES_DEFAULT = 10 * 60;
    private static final int VENUE_CLOSE_MINUTES_DEFAULT = 23 * 60;
    private static final int DEFAULT_DURATION_MINUTES_DEFAULT = 120;
    /**
     * Bounds applied by normalizeSettings. MIN_DURATION_MINUTES also caps the opening time at 24 *
     * 60 - 30 = 1410 minutes (23:30), so at least one minimum-length booking fits before midnight.
     */
    private static final int MIN_SLOT_STEP_MINUTES = 15;
    private static final int MAX_SLOT_STEP_MINUTES = 120;
    private static final int MIN_DURATION_MINUTES = 30;
    private static final int MAX_DURATION_MINUTES = 12 * 60;
    private static final String TABLE_REST_HALL = "Rest_hall";
    private static final String TABLE_REST_TABLE = "Rest_table";
    private static final String TABLE_REST_BOOKING = "Rest_booking";
    private static final String TABLE_REST_BOOKING_SETTINGS = "Rest_BookingSettings";

    /**
     * Body of work that runInBookingTransaction runs after it has taken the lock and opened the
     * transaction. It may throw checked exceptions, and any exception makes the caller roll back.
     */
    private interface BookingTransaction<T>
    {
        /**
         * Returns the value that runInBookingTransaction hands back to its caller after the
         * commit.
         */
        T run() throws Exception;
    }

    /**
     * Lazily created in getInstance and never replaced afterwards.
     */
    private static Repo repo;
    
    /**
     * Last hall list built by getHallListAsync. Nothing reads it back inside this class.
     */
    private List<Hall> hallList;
    /**
     * Last single-day list returned by getBookingListAsync. getFutureTableBookingListAsync does
     * not update it.
     */
    private List<Booking> bookingList;
    /**
     * Default booking length in whole hours, rounded up. It stays 2 until reloadSetting or
     * saveBookingSettingsAsync recomputes it from the stored settings.
     */
    private int bookingTableHourPeriod = 2;
    /**
     * Catalog for which ensureBookingSchema last finished. It is set only after every step
     * succeeds, so a failed upgrade is attempted again on the next call.
     */
    private String preparedBookingSchemaCatalog;
    
    /**
     * Synchronized so that two threads calling at the same time cannot each create their own
     * instance.
     */
    public static synchronized Repo getInstance()
    {
        if(repo == null)
            repo = new Repo();
        return repo;
    }
    
    private Repo()
    {
    }
    
    /**
     * Returns the value cached from the most recent settings load or save, without querying the
     * database.
     */
    public int getBookingTableHourPeriod()
    {
        return bookingTableHourPeriod;
    }
    
    /**
     * Retries the whole read, schema check included, up to executor.getRequestTriesCount() times.
     * Only the SQL state 08S01 leads to another attempt. Any other SQLException, or any non-SQL
     * exception, propagates at once. If every attempt hits 08S01, an empty list is returned rather
     * than an error.
     */
    public List<Hall> getHallListAsync(final SqlExecutionHelper executor) throws Exception
    {
        for(int i = 0; i < executor.getRequestTriesCount(); i++)
        {
            // The LEFT JOIN keeps halls that have no tables, and the ordering by hall then table
            // lets a single forward pass group the rows. The unqualified Rest_hall column selected
            // last is the table's hall reference.
            String query = "SELECT "
                    + TABLE_REST_HALL + ".Ind as HallInd, "
                    + TABLE_REST_HALL + ".Name as HallName, ColumnCount, RowCount, "
                    + TABLE_REST_TABLE + ".Ind as TableInd, ColumnNum, RowNum, "
                    + TABLE_REST_TABLE + ".Name as TableName, PersonCount, " + TABLE_REST_HALL
                    + " FROM " + TABLE_REST_HALL
                    + " LEFT JOIN " + TABLE_REST_TABLE + " ON " + TABLE_REST_TABLE + "." + TABLE_REST_HALL + " = " + TABLE_REST_HALL + ".Ind"
                    + " ORDER BY " + TABLE_REST_HALL + ".Ind, " + TABLE_REST_TABLE + ".Ind ASC";

            // Preserve DB order and group tables by hall in a single pass.
            LinkedHashMap<Long, Hall> hallMap = new LinkedHashMap<>();

            try
            {
                // Creating the schema comes first because the query fails when the tables do not
                // exist yet. reloadSetting then refreshes bookingTableHourPeriod as a side effect
                // of the read.
                ensureBookingSchema(executor);
                reloadSetting(executor);

                try(Statement statement = executor.getSqlConnection().createStatement(); ResultSet result = statement.executeQuery(query))
                {
                    // Single pass reconstructs hall and table structure together.
                    while(result.next())
                    {
                        // The first row for a hall creates the Hall object, and later rows for the
                        // same hall only append tables to it.
                        long hallInd = result.getLong("HallInd");
                        Hall hall = hallMap.get(hallInd);
                        if(hall == null)
                        {
                            hall = new Hall(hallInd,
                                    result.getString("HallName"),
                                    result.getInt("ColumnCount"),
                                    result.getInt("RowCount"),
                                    new ArrayList<Table>());
                            hallMap.put(hallInd, hall);
                        }

                        // For a hall with no tables the joined columns are NULL. getLong then
                        // returns 0 and wasNull reports true, so hall 3 with no tables yields one
                        // Hall with an empty table list and no phantom table 0.
                        long tableInd = result.getLong("TableInd");
                        if(!result.wasNull())
                        {
                            Table table = new Table(tableInd,
                                    result.getInt("ColumnNum"),
                                    result.getInt("RowNum"),
                                    result.getString("TableName"),
                                    result.getInt("PersonCount"),
                                    result.getLong(TABLE_REST_HALL));
                            hall.getTables().add(table);
                        }
                    }
                }

                // LinkedHashMap iteration keeps the SQL order, so halls come back sorted by Ind.
                List<Hall> hallList = new ArrayList<>();
                for(Map.Entry<Long, Hall> hallEntry : hallMap.entrySet())
                {
                    hallList.add(hallEntry.getValue());
                }

                this.hallList = hallList;
                return hallList;
            }
            catch (SQLException e)
            {
                // 08S01 is the connection-failure SQL state. The loop asks the executor for its
                // connection again on the next pass.
                if(e.getSQLState() != null && e.getSQLState().equalsIgnoreCase("08S01"))
                    continue;
                throw e;
            }
        }

        // Reached only when every attempt ended with 08S01.
        return new ArrayList<>();
    }

    /**
     * Reads the single settings row, inserting defaults if the table is empty. After all retries
     * are used up it returns defaults built in memory and does not write them.
     */
    public BookingSettings getBookingSettingsAsync(final SqlExecutionHelper executor) throws Exception
    {
        for(int i = 0; i < executor.getRequestTriesCount(); i++)
        {
            try
            {
                ensureBookingSchema(executor);
                reloadSetting(executor);
                return loadBookingSettings(executor.getSqlConnection());
            }
            catch(SQLException e)
            {
                if(e.getSQLState() != null && e.getSQLState().equalsIgnoreCase("08S01"))
                    continue;
                throw e;
            }
        }

        return buildDefaultSettings(DEFAULT_DURATION_MINUTES_DEFAULT);
    }

    /**
     * Normalizes the input before writing, so the stored row and the return value always satisfy
     * normalizeSettings' bounds, even for a null argument. The UPDATE has no WHERE clause, so it
     * rewrites every settings row.
     */
    public BookingSettings saveBookingSettingsAsync(final SqlExecutionHelper executor, BookingSettings settings) throws Exception
    {
        for(int i = 0; i < executor.getRequestTriesCount(); i++)
        {
            try
            {
                ensureBookingSchema(executor);
                BookingSettings normalized = normalizeSettings(settings);

                String query = "UPDATE `" + TABLE_REST_BOOKING_SETTINGS + "` SET "
                        + "`VenueOpenMinutes` = ?, "
                        + "`VenueCloseMinutes` = ?, "
                        + "`DefaultDurationMinutes` = ?, "
                        + "`SlotStepMinutes` = ?, "
                        + "`UpdatedAt` = NOW()";

                try(PreparedStatement statement = executor.getSqlConnection().prepareStatement(query))
                {
                    statement.setInt(1, normalized.getVenueOpenMinutes());
                    statement.setInt(2, normalized.getVenueCloseMinutes());
                    statement.setInt(3, normalized.getDefaultDurationMinutes());
                    statement.setInt(4, normalized.getSlotStepMinutes());

                    // A zero update count is taken to mean there is no settings row, and the
                    // normalized values are inserted as row 1 instead.
                    if(statement.executeUpdate() == 0)
                        insertDefaultBookingSettings(executor.getSqlConnection(), normalized);
                }

                // Recomputed here because reloadSetting is not called on this path. For example,
                // 90 minutes becomes ceil(1.5) = 2 hours, and 30 minutes becomes 1 hour.
                bookingTableHourPeriod = Math.max(1, (int)Math.ceil(normalized.getDefaultDurationMinutes() / 60.0));
                return normalized;
            }
            catch (SQLException e)
            {
                if(e.getSQLState() != null && e.getSQLState().equalsIgnoreCase("08S01"))
                    continue;
                throw e;
            }
        }

        // Fallback after every attempt hit 08S01. The settings returned may not have been stored.
        return normalizeSettings(settings);
    }
    
    /**
     * Returns the non-cancelled bookings that overlap the local calendar day containing day, or
     * today when day is null. The results are sorted by start time and then Ind.
     */
    public List<Booking> getBookingListAsync(final SqlExecutionHelper executor, Date day) throws Exception
    {
        for(int i = 0; i < executor.getRequestTriesCount(); i++)
        {
            // The COALESCE treats a NULL status as ACTIVE, so only rows explicitly marked
            // CANCELLED are dropped. The overlap test End > dayStart AND Start < dayEnd includes
            // bookings that cross midnight: 23:00 to 01:00 appears on both days.
            String query = "SELECT `Ind`, `BookingDateTime`, `StartDateTime`, `EndDateTime`, "
                    + "`Rest_hall`, `Rest_table`, `Guest`, `GuestPhone`, `GuestCount`, `Comment`, `Status` "
                    + "FROM `" + TABLE_REST_BOOKING + "` "
                    + "WHERE COALESCE(`Status`, ?) <> ? "
                    + "AND `EndDateTime` > ? AND `StartDateTime` < ? "
                    + "ORDER BY `StartDateTime` ASC, `Ind` ASC";

            try
            {
                ensureBookingSchema(executor);
                reloadSetting(executor);

                // The window is [local midnight, next local midnight). A booking that ends exactly
                // at dayStart is therefore excluded.
                Date dayStart = startOfDay(day != null ? day : new Date());
                Date dayEnd = addDays(dayStart, 1);

                List<Booking> bookingRows = new ArrayList<>();

                try(PreparedStatement statement = executor.getSqlConnection().prepareStatement(query))
                {
                    statement.setString(1, "ACTIVE");
                    statement.setString(2, "CANCELLED");
                    statement.setTimestamp(3, new Timestamp(dayStart.getTime()));
                    statement.setTimestamp(4, new Timestamp(dayEnd.getTime()));

                    try(ResultSet result = statement.executeQuery())
                    {
                        while(result.next())
                            bookingRows.add(readBooking(result));
                    }
                }

                this.bookingList = bookingRows;
                return bookingRows;
            }
            catch (SQLException e)
            {
                if(e.getSQLState() != null && e.getSQLState().equalsIgnoreCase("08S01"))
                    continue;
                throw e;
            }
        }

        return new ArrayList<>();
    }

    /**
     * A null table returns an empty list without touching the database.
     */
    public List<Booking> getFutureTableBookingListAsync(final SqlExecutionHelper executor, Table table, Date fromDate) throws Exception
    {
        if(table == null)
            return new ArrayList<>();

        // The filter is on EndDateTime > fromDate rather than on the start time, so a booking
        // already in progress at fromDate is included. Both hall and table must match.
        String query = "SELECT `Ind`, `BookingDateTime`, `StartDateTime`, `EndDateTime`, "
                + "`Rest_hall`, `Rest_table`, `Guest`, `GuestPhone`, `GuestCount`, `Comment`, `Status` "
                + "FROM `" + TABLE_REST_BOOKING + "` "
                + "WHERE `Rest_hall` = ? AND `Rest_table` = ? "
                + "AND COALESCE(`Status`, ?) <> ? "
                + "AND `EndDateTime` > ? "
                + "ORDER BY `StartDateTime` ASC, `Ind` ASC";

        for(int i = 0; i < executor.getRequestTriesCount(); i++)
        {
            try
            {
                ensureBookingSchema(executor);
                reloadSetting(executor);

                List<Booking> bookingRows = new ArrayList<>();
                try(PreparedStatement statement = executor.getSqlConnection().prepareStatement(query))
                {
                    statement.setLong(1, table.getHallInd());
                    statement.setLong(2, table.getInd());
                    statement.setString(3, "ACTIVE");
                    statement.setString(4, "CANCELLED");
                    // A null fromDate means now.
                    statement.setTimestamp(5, new Timestamp((fromDate != null ? fromDate : new Date()).getTime()));

                    try(ResultSet result = statement.executeQuery())
                    {
                        while(result.next())
                            bookingRows.add(readBooking(result));
                    }
                }

                return bookingRows;
            }
            catch (SQLException e)
            {
                if(e.getSQLState() != null && e.getSQLState().equalsIgnoreCase("08S01"))
                    continue;
                throw e;
            }
        }

        return new ArrayList<>();
    }

    /**
     * Creates a booking when its Ind is 0 or negative, and otherwise updates the row with that
     * Ind. The status is always forced to ACTIVE. Field checks that need no database run before
     * the lock is taken. The working-hours and overlap checks run inside the locked transaction,
     * so they see the latest committed settings and bookings. A null booking fails
     * validateBookingBase with the invalid-interval message.
     */
    public Booking saveBookingAsync(final SqlExecutionHelper executor, final Booking booking) throws Exception
    {
        for(int i = 0; i < executor.getRequestTriesCount(); i++)
        {
            try
            {
                ensureBookingSchema(executor);
                reloadSetting(executor);

                // Works on a trimmed copy. insertBooking later writes the generated key into this
                // copy, not into the caller's object.
                final Booking normalized = normalizeBooking(booking);
                validateBookingBase(executor, normalized);

                final Connection sqlConnection = executor.getSqlConnection();
                // The monitor serializes writers inside this process, and the named lock in
                // runInBookingTransaction serializes them across database sessions.
                synchronized(this)
                {
                    return runInBookingTransaction(executor, sqlConnection, normalized, new BookingTransaction<Booking>()
                    {
                        @Override
                        public Booking run() throws Exception
                        {
                            BookingSettings settings = loadBookingSettings(sqlConnection);
                            validateBookingWorkingHours(executor, normalized, settings);
                            // Runs before the write, inside the same transaction and lock. No
                            // other save for this hall and table can slip in between the check and
                            // the insert.
                            ensureNoBookingConflicts(sqlConnection, normalized, executor.getSqlContext().getString(R.string.booking_conflict_exists));

                            if(normalized.getInd() > 0)
                                updateBooking(sqlConnection, normalized);
                            else
                                insertBooking(sqlConnection, normalized);

                            // Reads the row back so that database-side values are what the caller
                            // gets. If the row is not found, the normalized copy is returned
                            // instead.
                            Booking saved = getBookingById(sqlConnection, normalized.getInd());
                            return saved != null ? saved : normalized;
                        }
                    });
                }
            }
            catch (SQLException e)
            {
                if(e.getSQLState() != null && e.getSQLState().equalsIgnoreCase("08S01"))
                    continue;
                throw e;
            }
        }

        // Reached only after every attempt hit 08S01. The input is returned unchanged and nothing
        // is confirmed saved.
        return booking;
    }

    /**
     * Cancels rather than deletes: the row stays, with status CANCELLED, and the returned copy is
     * discarded.
     */
    public void removeBookingAsync(final SqlExecutionHelper executor, final Booking booking) throws Exception
    {
        cancelBookingAsync(executor, booking);
    }

    /**
     * Marks an existing booking CANCELLED under the same per-table lock and transaction as a save.
     * A null booking or an Ind of 0 or less fails before any lock is taken. The returned Booking
     * is rebuilt from the caller's fields, not read back from the database.
     */
    public Booking cancelBookingAsync(final SqlExecutionHelper executor, final Booking booking) throws Exception
    {
        for(int i = 0; i < executor.getRequestTriesCount(); i++)
        {
            try
            {
                ensureBookingSchema(executor);

                if(booking == null || booking.getInd() <= 0)
                    throw new Exception(executor.getSqlContext().getString(R.string.booking_remove_invalid));

                final Connection sqlConnection = executor.getSqlConnection();
                synchronized(this)
                {
                    return runInBookingTransaction(executor, sqlConnection, booking, new BookingTransaction<Booking>()
                    {
                        @Override
                        public Booking run() throws Exception
                        {
                            try(PreparedStatement statement = sqlConnection.prepareStatement("UPDATE `" + TABLE_REST_BOOKING + "` SET `Status` = ?, `UpdatedAt` = NOW() WHERE `Ind` = ?"))
                            {
                                statement.setString(1, "CANCELLED");
                                statement.setLong(2, booking.getInd());
                                // Zero rows updated means no row has that Ind, and the exception
                                // rolls the transaction back.
                                if(statement.executeUpdate() == 0)
                                    throw new Exception(executor.getSqlContext().getString(R.string.data_remove_failed));
                            }

                            return new Booking(
                                    booking.getInd(),
                                    booking.getDate(),
                                    booking.getEndDate(),
                                    booking.getHallInd(),
                                    booking.getTableInd(),
                                    booking.getGuest(),
                                    booking.getGuestPhone(),
                                    booking.getGuestCount(),
                                    booking.getComment(),
                                    "CANCELLED"
                            );
                        }
                    });
                }
            }
            catch (SQLException e)
            {
                if(e.getSQLState() != null && e.getSQLState().equalsIgnoreCase("08S01"))
                    continue;
                throw e;
            }
        }

        return booking;
    }

    /**
     * Synchronized and cached per catalog, so the information_schema checks and upgrades run once
     * for each database the connection points at. A null catalog is mapped to an empty string only
     * so it can be compared and cached like any other name.
     */
    private synchronized void ensureBookingSchema(SqlExecutionHelper executor) throws Exception
    {
        Connection connection = executor.getSqlConnection();
        String catalog = connection.getCatalog();
        if(catalog == null)
            catalog = "";

        if(catalog.equals(preparedBookingSchemaCatalog))
            return;

        boolean hallsExists = isTableExists(connection, TABLE_REST_HALL);
        boolean tablesExists = isTableExists(connection, TABLE_REST_TABLE);
        boolean bookingsExists = isTableExists(connection, TABLE_REST_BOOKING);
        // Read before the settings table exists, so a duration from the older Conf row, in hours,
        // can seed the new minute-based setting.
        int legacyBookingHours = readLegacyBookingWindowSetting(connection);

        // Demo data is inserted only when the table was just created, so existing halls and tables
        // are never touched.
        if(!hallsExists)
        {
            createRestHallTable(connection);
            insertRestHallDemoData(connection);
        }

        if(!tablesExists)
        {
            createRestTable(connection);
            insertRestTableDemoData(connection);
        }

        if(!bookingsExists)
            createRestBookingTable(connection);

        // Runs even for tables created just now. Those already have every column and index, so the
        // existence checks skip them.
        ensureRestBookingColumns(connection);
        ensureRestBookingIndexes(connection);
        ensureRestBookingSettingsTable(connection, legacyBookingHours * 60);
        // Fills NULL end times in older rows using the stored default duration. It must come after
        // the settings table is guaranteed to have a row.
        migrateLegacyBookings(connection, loadBookingSettings(connection).getDefaultDurationMinutes());

        preparedBookingSchemaCatalog = catalog;
    }

    /**
     * Sets the cached hour period from the stored duration, rounded up to whole hours with a
     * minimum of 1. For example, 150 minutes gives ceil(2.5) = 3.
     */
    private void reloadSetting(SqlExecutionHelper executor) throws SQLException, ClassNotFoundException
    {
        bookingTableHourPeriod = Math.max(1, (int)Math.ceil(loadBookingSettings(executor.getSqlConnection()).getDefaultDurationMinutes() / 60.0));
    }

    /**
     * Only the lowest-Ind row is used. Stored values are normalized on read, so out-of-range
     * numbers in the database never reach callers. When the table is empty, default settings are
     * inserted and returned.
     */
    private BookingSettings loadBookingSettings(Connection connection) throws SQLException
    {
        String query = "SELECT `VenueOpenMinutes`, `VenueCloseMinutes`, `DefaultDurationMinutes`, `SlotStepMinutes` "
                + "FROM `" + TABLE_REST_BOOKING_SETTINGS + "` ORDER BY `Ind` ASC LIMIT 1";

        try(Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery(query))
        {
            if(result.next())
            {
                return normalizeSettings(new BookingSettings(
                        result.getInt("VenueOpenMinutes"),
                        result.getInt("VenueCloseMinutes"),
                        result.getInt("DefaultDurationMinutes"),
                        result.getInt("SlotStepMinutes")
                ));
            }
        }

        BookingSettings defaults = buildDefaultSettings(DEFAULT_DURATION_MINUTES_DEFAULT);
        insertDefaultBookingSettings(connection, defaults);
        return defaults;
    }

    /**
     * Returns the whole-hour booking window from the Conf table, or 2 when there is no row, the
     * value is 0 or negative, or the query throws, for example because Conf is missing.
     */
    private int readLegacyBookingWindowSetting(Connection connection)
    {
        String query = "SELECT Val FROM Conf WHERE Nt = 'Rest_bookingTableHourPeriod'";
        try(Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery(query))
        {
            if(result.next())
            {
                int value = result.getInt("Val");
                return value > 0 ? value : 2;
            }
        }
        catch(SQLException ignored)
        {
        }

        return 2;
    }

    /**
     * Maps the current row to a Booking. The start falls back to BookingDateTime when
     * StartDateTime is NULL, and the end falls back to the start, which gives a zero-length
     * booking instead of a null end.
     */
    private Booking readBooking(ResultSet result) throws SQLException
    {
        Timestamp startDate = result.getTimestamp("StartDateTime");
        Timestamp bookingDate = result.getTimestamp("BookingDateTime");
        Timestamp dateTime = startDate != null ? startDate : bookingDate;
        Timestamp endDateTime = result.getTimestamp("EndDateTime");
        if(endDateTime == null)
            endDateTime = dateTime;

        return new Booking(
                result.getLong("Ind"),
                dateTime,
                endDateTime,
                result.getLong("Rest_hall"),
                result.getLong("Rest_table"),
                result.getString("Guest"),
                result.getString("GuestPhone"),
                result.getInt("GuestCount"),
                result.getString("Comment"),
                result.getString("Status")
        );
    }

    /**
     * Returns null when no row has the given Ind.
     */
    private Booking getBookingById(Connection connection, long ind) throws SQLException
    {
        String query = "SELECT `Ind`, `BookingDateTime`, `StartDateTime`, `EndDateTime`, "
                + "`Rest_hall`, `Rest_table`, `Guest`, `GuestPhone`, `GuestCount`, `Comment`, `Status` "
                + "FROM `" + TABLE_REST_BOOKING + "` WHERE `Ind` = ?";

        try(PreparedStatement statement = connection.prepareStatement(query))
        {
            statement.setLong(1, ind);
            try(ResultSet result = statement.executeQuery())
            {
                if(result.next())
                    return readBooking(result);
            }
        }

        return null;
    }

    /**
     * Sets the generated key on the passed Booking. If the driver returns no key, Ind stays 0 or
     * below and a plain Exception is thrown. That exception is not an SQLException, so the save is
     * not retried.
     */
    private void insertBooking(Connection connection, Booking booking) throws Exception
    {
        String query = "INSERT INTO `" + TABLE_REST_BOOKING + "` "
                + "(`BookingDateTime`, `StartDateTime`, `EndDateTime`, `Rest_hall`, `Rest_table`, `Guest`, `GuestPhone`, `GuestCount`, `Comment`, `Status`, `CreatedAt`, `UpdatedAt`) "
                + "VALUES (?,?,?,?,?,?,?,?,?,?,NOW(),NOW())";

        try(PreparedStatement statement = connection.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
        {
            fillBookingStatement(statement, booking);

            // A SQLException built from a message alone has no SQL state. The retry loops
            // therefore rethrow it instead of trying again.
            if(statement.executeUpdate() == 0)
                throw new SQLException("Failed to insert booking row");

            try(ResultSet generated = statement.getGeneratedKeys())
            {
                if(generated.next())
                    booking.setInd(generated.getLong(1));
            }
        }

        if(booking.getInd() <= 0)
            throw new Exception("Booking insert failed");
    }

    /**
     * Parameters 1 to 10 come from fillBookingStatement, and parameter 11 is the WHERE key. If no
     * row matches, it throws without retrying.
     */
    private void updateBooking(Connection connection, Booking booking) throws SQLException
    {
        String query = "UPDATE `" + TABLE_REST_BOOKING + "` SET "
                + "`BookingDateTime` = ?, `StartDateTime` = ?, `EndDateTime` = ?, "
                + "`Rest_hall` = ?, `Rest_table` = ?, `Guest` = ?, `GuestPhone` = ?, "
                + "`GuestCount` = ?, `Comment` = ?, `Status` = ?, `UpdatedAt` = NOW() "
                + "WHERE `Ind` = ?";

        try(PreparedStatement statement = connection.prepareStatement(query))
        {
            fillBookingStatement(statement, booking);
            statement.setLong(11, booking.getInd());

            if(statement.executeUpdate() == 0)
                throw new SQLException("Failed to update booking row");
        }
    }

    /**
     * Expects non-null start and end dates, which validateBookingBase checks. The start is written
     * both to BookingDateTime and to StartDateTime so the older column stays in line with the new
     * one.
     */
    private void fillBookingStatement(PreparedStatement statement, Booking booking) throws SQLException
    {
        Timestamp startDateTime = new Timestamp(booking.getDate().getTime());
        Timestamp endDateTime = new Timestamp(booking.getEndDate().getTime());

        statement.setTimestamp(1, startDateTime);
        statement.setTimestamp(2, startDateTime);
        statement.setTimestamp(3, endDateTime);
        statement.setLong(4, booking.getHallInd());
        statement.setLong(5, booking.getTableInd());
        statement.setString(6, booking.getGuest());
        statement.setString(7, booking.getGuestPhone());
        statement.setInt(8, booking.getGuestCount());
        statement.setString(9, booking.getComment());
        statement.setString(10, booking.getStatus());
    }

    /**
     * Returns a copy with trimmed text, with null text turned into empty strings, with a negative
     * guest count raised to 0, and with the status reset to ACTIVE. A cancelled booking that is
     * saved again therefore becomes active.
     */
    private Booking normalizeBooking(Booking booking)
    {
        if(booking == null)
            return null;

        return new Booking(
                booking.getInd(),
                booking.getDate(),
                booking.getEndDate(),
                booking.getHallInd(),
                booking.getTableInd(),
                safeTrim(booking.getGuest()),
                safeTrim(booking.getGuestPhone()),
                Math.max(0, booking.getGuestCount()),
                safeTrim(booking.getComment()),
                "ACTIVE"
        );
    }

    /**
     * The checks run in this order and only the first failure is reported. The end must be
     * strictly after the start, so a 19:00 to 19:00 booking is rejected as an invalid interval.
     */
    private void validateBookingBase(SqlExecutionHelper executor, Booking booking) throws Exception
    {
        if(booking == null || booking.getDate() == null || booking.getEndDate() == null)
            throw new Exception(executor.getSqlContext().getString(R.string.booking_invalid_interval));

        if(booking.getHallInd() <= 0 || booking.getTableInd() <= 0)
            throw new Exception(executor.getSqlContext().getString(R.string.booking_invalid_table));

        if(booking.getGuest() == null || booking.getGuest().trim().isEmpty())
            throw new Exception(executor.getSqlContext().getString(R.string.booking_guest_required));

        if(!booking.getEndDate().after(booking.getDate()))
            throw new Exception(executor.getSqlContext().getString(R.string.booking_invalid_interval));
    }

    /**
     * Both limits are placed on the calendar day of the booking's start. With hours 600 to 1380, a
     * 22:00 to 23:30 booking ends after 23:00 and is rejected. A close of 1440 becomes the next
     * midnight, so a booking ending at 00:00 is accepted.
     */
    private void validateBookingWorkingHours(SqlExecutionHelper executor, Booking booking, BookingSettings settings) throws Exception
    {
        BookingSettings normalized = normalizeSettings(settings);
        Date workingStart = setMinutesOfDay(booking.getDate(), normalized.getVenueOpenMinutes());
        Date workingEnd = setMinutesOfDay(booking.getDate(), normalized.getVenueCloseMinutes());
        if(booking.getDate().before(workingStart) || booking.getEndDate().after(workingEnd))
            throw new Exception(executor.getSqlContext().getString(R.string.booking_outside_working_hours));
    }

    /**
     * Throws the given message if another non-cancelled booking on the same hall and table
     * overlaps the interval. The test existing.start < new.end AND existing.end > new.start treats
     * back-to-back bookings as free: 18:00 to 20:00 does not clash with 20:00 to 22:00.
     */
    private void ensureNoBookingConflicts(Connection connection, Booking booking, String message) throws Exception
    {
        String query = "SELECT `Ind` FROM `" + TABLE_REST_BOOKING + "` "
                + "WHERE `Rest_hall` = ? AND `Rest_table` = ? "
                + "AND COALESCE(`Status`, ?) <> ? "
                + "AND `Ind` <> ? "
                + "AND `StartDateTime` < ? AND `EndDateTime` > ? "
                + "LIMIT 1";

        try(PreparedStatement statement = connection.prepareStatement(query))
        {
            statement.setLong(1, booking.getHallInd());
            statement.setLong(2, booking.getTableInd());
            statement.setString(3, "ACTIVE");
            statement.setString(4, "CANCELLED");
            // Excludes the booking's own row when updating. For a new booking the Ind is 0 or
            // below and matches no stored row.
            statement.setLong(5, booking.getInd());
            statement.setTimestamp(6, new Timestamp(booking.getEndDate().getTime()));
            statement.setTimestamp(7, new Timestamp(booking.getDate().getTime()));

            try(ResultSet result = statement.executeQuery())
            {
                if(result.next())
                    throw new Exception(message);
            }
        }
    }

    /**
     * MySQL GET_LOCK returns 1 when the lock is obtained within 5 seconds. A timeout result of 0,
     * or NULL, falls through to the timeout exception. The lock belongs to the session, so it has
     * to be released explicitly.
     */
    private String acquireBookingLock(SqlExecutionHelper executor, Connection connection, Booking booking) throws Exception
    {
        String lockName = buildBookingLockName(connection, booking);
        String query = "SELECT GET_LOCK(?, 5)";

        try(PreparedStatement statement = connection.prepareStatement(query))
        {
            statement.setString(1, lockName);
            try(ResultSet result = statement.executeQuery())
            {
                if(result.next() && result.getInt(1) == 1)
                    return lockName;
            }
        }

        throw new Exception(executor.getSqlContext().getString(R.string.booking_lock_timeout));
    }

    /**
     * Saves the connection's autocommit and isolation settings, switches to a manual READ
     * COMMITTED transaction, takes the named lock and runs the body, then commits. On any
     * exception it rolls back and rethrows. The finally block releases the lock only after the
     * commit or rollback, so the next session holding the lock sees the committed rows. It then
     * restores the original connection settings.
     */
    private <T> T runInBookingTransaction(SqlExecutionHelper executor, Connection connection, Booking booking, BookingTransaction<T> transaction) throws Exception
    {
        boolean originalAutoCommit = connection.getAutoCommit();
        int originalIsolation = connection.getTransactionIsolation();
        String lockName = null;

        try
        {
            if(originalIsolation != Connection.TRANSACTION_READ_COMMITTED)
                connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

            if(originalAutoCommit)
                connection.setAutoCommit(false);

            // If the lock cannot be taken, lockName stays null and the finally block skips the
            // release.
            lockName = acquireBookingLock(executor, connection, booking);
            T result = transaction.run();
            connection.commit();
            return result;
        }
        catch(RuntimeException e)
        {
            rollbackQuietly(connection, e);
            throw e;
        }
        catch(Exception e)
        {
            rollbackQuietly(connection, e);
            throw e;
        }
        finally
        {
            releaseBookingLock(connection, lockName);
            restoreConnectionState(connection, originalAutoCommit, originalIsolation);
        }
    }

    /**
     * A rollback failure is attached to the original exception as suppressed rather than replacing
     * it, so the caller still sees the first cause.
     */
    private void rollbackQuietly(Connection connection, Exception sourceException) throws Exception
    {
        try
        {
            connection.rollback();
        }
        catch(SQLException rollbackException)
        {
            sourceException.addSuppressed(rollbackException);
        }
    }

    /**
     * Each setting is restored on its own and failures are ignored, so a problem restoring one
     * does not stop the other or hide the original outcome.
     */
    private void restoreConnectionState(Connection connection, boolean autoCommit, int isolation)
    {
        try
        {
            if(connection.getAutoCommit() != autoCommit)
                connection.setAutoCommit(autoCommit);
        }
        catch(SQLException ignored)
        {
        }

        try
        {
            if(connection.getTransactionIsolation() != isolation)
                connection.setTransactionIsolation(isolation);
        }
        catch(SQLException ignored)
        {
        }
    }

    /**
     * Skips the release when no lock was acquired, and ignores release errors because the
     * transaction outcome is already settled.
     */
    private void releaseBookingLock(Connection connection, String lockName)
    {
        if(lockName == null || lockName.trim().isEmpty())
            return;

        try(PreparedStatement statement = connection.prepareStatement("SELECT RELEASE_LOCK(?)"))
        {
            statement.setString(1, lockName);
            statement.execute();
        }
        catch(SQLException ignored)
        {
        }
    }

    /**
     * The key is catalog, hall and table, so only bookings for the same table in the same database
     * wait for each other. For example, catalog mydb, hall 2 and table 7 give
     * rest_booking_mydb_2_7, and a null catalog uses default.
     */
    private String buildBookingLockName(Connection connection, Booking booking) throws SQLException
    {
        String catalog = connection.getCatalog();
        return "rest_booking_" + (catalog == null ? "default" : catalog)
                + "_" + booking.getHallInd() + "_" + booking.getTableInd();
    }

    /**
     * Looks only in the current schema, DATABASE(), so tables with the same name in other schemas
     * do not count.
     */
    private boolean isTableExists(Connection connection, String tableName) throws SQLException
    {
        String query = "SELECT 1 FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? LIMIT 1";
        try(PreparedStatement statement = connection.prepareStatement(query))
        {
            statement.setString(1, tableName);
            try(ResultSet result = statement.executeQuery())
            {
                return result.next();
            }
        }
    }

    private boolean isColumnExists(Connection connection, String tableName, String columnName) throws SQLException
    {
        String query = "SELECT 1 FROM information_schema.COLUMNS "
                + "WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? AND COLUMN_NAME = ? LIMIT 1";
        try(PreparedStatement statement = connection.prepareStatement(query))
        {
            statement.setString(1, tableName);
            statement.setString(2, columnName);
            try(ResultSet result = statement.executeQuery())
            {
                return result.next();
            }
        }
    }

    private boolean isIndexExists(Connection connection, String tableName, String indexName) throws SQLException
    {
        String query = "SELECT 1 FROM information_schema.STATISTICS "
                + "WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? AND INDEX_NAME = ? LIMIT 1";
        try(PreparedStatement statement = connection.prepareStatement(query))
        {
            statement.setString(1, tableName);
            statement.setString(2, indexName);
            try(ResultSet result = statement.executeQuery())
            {
                return result.next();
            }
        }
    }

    /**
     * The order matters because each AFTER clause names a column added just before it. GuestCount
     * also relies on GuestPhone already being present.
     */
    private void ensureRestBookingColumns(Connection connection) throws SQLException
    {
        addColumnIfMissing(connection, TABLE_REST_BOOKING, "StartDateTime",
                "ALTER TABLE `Rest_booking` ADD COLUMN `StartDateTime` datetime DEFAULT NULL AFTER `BookingDateTime`");
        addColumnIfMissing(connection, TABLE_REST_BOOKING, "EndDateTime",
                "ALTER TABLE `Rest_booking` ADD COLUMN `EndDateTime` datetime DEFAULT NULL AFTER `StartDateTime`");
        addColumnIfMissing(connection, TABLE_REST_BOOKING, "GuestCount",
                "ALTER TABLE `Rest_booking` ADD COLUMN `GuestCount` int(11) NOT NULL DEFAULT '0' AFTER `GuestPhone`");
        addColumnIfMissing(connection, TABLE_REST_BOOKING, "Comment",
                "ALTER TABLE `Rest_booking` ADD COLUMN `Comment` varchar(250) NOT NULL DEFAULT '' AFTER `GuestCount`");
        addColumnIfMissing(connection, TABLE_REST_BOOKING, "Status",
                "ALTER TABLE `Rest_booking` ADD COLUMN `Status` varchar(40) NOT NULL DEFAULT 'ACTIVE' AFTER `Comment`");
        addColumnIfMissing(connection, TABLE_REST_BOOKING, "CreatedAt",
                "ALTER TABLE `Rest_booking` ADD COLUMN `CreatedAt` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP AFTER `Status`");
        addColumnIfMissing(connection, TABLE_REST_BOOKING, "UpdatedAt",
                "ALTER TABLE `Rest_booking` ADD COLUMN `UpdatedAt` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP AFTER `CreatedAt`");
    }

    /**
     * The index names match those in createRestBookingTable, so a freshly created table is skipped
     * here.
     */
    private void ensureRestBookingIndexes(Connection connection) throws SQLException
    {
        addIndexIfMissing(connection, TABLE_REST_BOOKING, "idx_rest_booking_table_start",
                "CREATE INDEX `idx_rest_booking_table_start` ON `Rest_booking` (`Rest_table`, `StartDateTime`)");
        addIndexIfMissing(connection, TABLE_REST_BOOKING, "idx_rest_booking_hall_start",
                "CREATE INDEX `idx_rest_booking_hall_start` ON `Rest_booking` (`Rest_hall`, `StartDateTime`)");
        addIndexIfMissing(connection, TABLE_REST_BOOKING, "idx_rest_booking_status_end",
                "CREATE INDEX `idx_rest_booking_status_end` ON `Rest_booking` (`Status`, `EndDateTime`)");
    }

    /**
     * Creates the settings table if needed, adds any missing columns, and inserts one row when the
     * table is empty. Here the legacy duration arrives in minutes, so a Conf value of 3 hours
     * gives 180, and the added column's default is never below 30.
     */
    private void ensureRestBookingSettingsTable(Connection connection, int legacyDefaultDurationMinutes) throws SQLException
    {
        if(!isTableExists(connection, TABLE_REST_BOOKING_SETTINGS))
            createRestBookingSettingsTable(connection);

        addColumnIfMissing(connection, TABLE_REST_BOOKING_SETTINGS, "VenueOpenMinutes",
                "ALTER TABLE `Rest_BookingSettings` ADD COLUMN `VenueOpenMinutes` int(11) NOT NULL DEFAULT '" + VENUE_OPEN_MINUTES_DEFAULT + "' AFTER `Ind`");
        addColumnIfMissing(connection, TABLE_REST_BOOKING_SETTINGS, "VenueCloseMinutes",
                "ALTER TABLE `Rest_BookingSettings` ADD COLUMN `VenueCloseMinutes` int(11) NOT NULL DEFAULT '" + VENUE_CLOSE_MINUTES_DEFAULT + "' AFTER `VenueOpenMinutes`");
        addColumnIfMissing(connection, TABLE_REST_BOOKING_SETTINGS, "DefaultDurationMinutes",
                "ALTER TABLE `Rest_BookingSettings` ADD COLUMN `DefaultDurationMinutes` int(11) NOT NULL DEFAULT '" + Math.max(MIN_DURATION_MINUTES, legacyDefaultDurationMinutes) + "' AFTER `VenueCloseMinutes`");
        addColumnIfMissing(connection, TABLE_REST_BOOKING_SETTINGS, "SlotStepMinutes",
                "ALTER TABLE `Rest_BookingSettings` ADD COLUMN `SlotStepMinutes` int(11) NOT NULL DEFAULT '" + SLOT_STEP_MINUTES_DEFAULT + "' AFTER `DefaultDurationMinutes`");
        addColumnIfMissing(connection, TABLE_REST_BOOKING_SETTINGS, "CreatedAt",
                "ALTER TABLE `Rest_BookingSettings` ADD COLUMN `CreatedAt` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP AFTER `SlotStepMinutes`");
        addColumnIfMissing(connection, TABLE_REST_BOOKING_SETTINGS, "UpdatedAt",
                "ALTER TABLE `Rest_BookingSettings` ADD COLUMN `UpdatedAt` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP AFTER `CreatedAt`");

        try(Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery("SELECT COUNT(*) FROM `" + TABLE_REST_BOOKING_SETTINGS + "`"))
        {
            if(result.next() && result.getInt(1) == 0)
                insertDefaultBookingSettings(connection, buildDefaultSettings(legacyDefaultDurationMinutes));
        }
    }

    /**
     * Always writes Ind 1 explicitly, and normalizes the values before they are stored.
     */
    private void insertDefaultBookingSettings(Connection connection, BookingSettings settings) throws SQLException
    {
        BookingSettings normalized = normalizeSettings(settings);
        String query = "INSERT INTO `" + TABLE_REST_BOOKING_SETTINGS + "` "
                + "(`Ind`, `VenueOpenMinutes`, `VenueCloseMinutes`, `DefaultDurationMinutes`, `SlotStepMinutes`, `CreatedAt`, `UpdatedAt`) "
                + "VALUES (1,?,?,?,?,NOW(),NOW())";

        try(PreparedStatement statement = connection.prepareStatement(query))
        {
            statement.setInt(1, normalized.getVenueOpenMinutes());
            statement.setInt(2, normalized.getVenueCloseMinutes());
            statement.setInt(3, normalized.getDefaultDurationMinutes());
            statement.setInt(4, normalized.getSlotStepMinutes());
            statement.executeUpdate();
        }
    }

    /**
     * Fills NULL or blank columns in older booking rows, and each statement is filtered so a
     * second run changes nothing. StartDateTime is filled first because the end-time update adds
     * the duration to it: a start of 19:00 with 120 minutes gives an end of 21:00. The duration is
     * clamped to 30 to 720 minutes.
     */
    private void migrateLegacyBookings(Connection connection, int defaultDurationMinutes) throws SQLException
    {
        int defaultDuration = clamp(defaultDurationMinutes, MIN_DURATION_MINUTES, MAX_DURATION_MINUTES);

        executeUpdate(connection, "UPDATE `Rest_booking` SET `StartDateTime` = `BookingDateTime` WHERE `StartDateTime` IS NULL");
        executeUpdate(connection, "UPDATE `Rest_booking` SET `EndDateTime` = DATE_ADD(`StartDateTime`, INTERVAL " + defaultDuration + " MINUTE) WHERE `EndDateTime` IS NULL");
        executeUpdate(connection, "UPDATE `Rest_booking` SET `GuestCount` = 0 WHERE `GuestCount` IS NULL");
        executeUpdate(connection, "UPDATE `Rest_booking` SET `Comment` = '' WHERE `Comment` IS NULL");
        executeUpdate(connection, "UPDATE `Rest_booking` SET `Status` = 'ACTIVE' WHERE `Status` IS NULL OR TRIM(`Status`) = ''");
        executeUpdate(connection, "UPDATE `Rest_booking` SET `CreatedAt` = COALESCE(`StartDateTime`, `BookingDateTime`, NOW()) WHERE `CreatedAt` IS NULL");
        executeUpdate(connection, "UPDATE `Rest_booking` SET `UpdatedAt` = COALESCE(`UpdatedAt`, `CreatedAt`, NOW()) WHERE `UpdatedAt` IS NULL");
    }

    private void addColumnIfMissing(Connection connection, String tableName, String columnName, String query) throws SQLException
    {
        if(!isColumnExists(connection, tableName, columnName))
            executeUpdate(connection, query);
    }

    private void addIndexIfMissing(Connection connection, String tableName, String indexName, String query) throws SQLException
    {
        if(!isIndexExists(connection, tableName, indexName))
            executeUpdate(connection, query);
    }

    /**
     * Uses execute rather than executeUpdate so the same helper also runs DDL such as ALTER TABLE
     * and CREATE INDEX.
     */
    private void executeUpdate(Connection connection, String query) throws SQLException
    {
        try(Statement statement = connection.createStatement())
        {
            statement.execute(query);
        }
    }

    /**
     * A duration of 0 or below falls back to 120 minutes. The result is normalized like any stored
     * value.
     */
    private BookingSettings buildDefaultSettings(int defaultDurationMinutes)
    {
        return normalizeSettings(new BookingSettings(
                VENUE_OPEN_MINUTES_DEFAULT,
                VENUE_CLOSE_MINUTES_DEFAULT,
                defaultDurationMinutes > 0 ? defaultDurationMinutes : DEFAULT_DURATION_MINUTES_DEFAULT,
                SLOT_STEP_MINUTES_DEFAULT
        ));
    }

    /**
     * Brings settings into a consistent range, and null is treated as the defaults. Opening time
     * is clamped to 0 to 1410. The step is clamped to 15 to 120. Closing time is kept at least 30
     * minutes after opening and at most 1440. Example: open 1430 becomes 1410, close becomes 1440,
     * step 60 leaves a 30-minute window, and a requested duration of 120 drops to 30.
     */
    private BookingSettings normalizeSettings(BookingSettings settings)
    {
        if(settings == null)
            settings = new BookingSettings(
                    VENUE_OPEN_MINUTES_DEFAULT,
                    VENUE_CLOSE_MINUTES_DEFAULT,
                    DEFAULT_DURATION_MINUTES_DEFAULT,
                    SLOT_STEP_MINUTES_DEFAULT
            );

        int venueOpenMinutes = clamp(settings.getVenueOpenMinutes(), 0, 24 * 60 - MIN_DURATION_MINUTES);
        int slotStepMinutes = clamp(settings.getSlotStepMinutes(), MIN_SLOT_STEP_MINUTES, MAX_SLOT_STEP_MINUTES);
        // The requested duration is raised to at least one slot step. A duration of 30 with a
        // 45-minute step becomes 45.
        int requestedDurationMinutes = Math.max(clamp(settings.getDefaultDurationMinutes(), MIN_DURATION_MINUTES, MAX_DURATION_MINUTES), slotStepMinutes);
        int venueCloseMinutes = clamp(settings.getVenueCloseMinutes(), venueOpenMinutes + MIN_DURATION_MINUTES, 24 * 60);
        // Widens the window to one step, but never past midnight (1440). That is why the duration
        // check below can still see a window shorter than the step.
        if(venueCloseMinutes - venueOpenMinutes < slotStepMinutes)
            venueCloseMinutes = Math.min(24 * 60, venueOpenMinutes + slotStepMinutes);

        // Duration never exceeds the working window, but stays at least the minimum duration.
        int availableMinutes = venueCloseMinutes - venueOpenMinutes;
        int defaultDurationMinutes = availableMinutes < requestedDurationMinutes ? Math.max(MIN_DURATION_MINUTES, availableMinutes) : requestedDurationMinutes;

        return new BookingSettings(venueOpenMinutes, venueCloseMinutes, defaultDurationMinutes, slotStepMinutes);
    }

    /**
     * Returns lower whenever lower exceeds upper. The bounds are always checked by the lower bound
     * last, so clamp(5, 15, 120) = 15 and clamp(500, 15, 120) = 120.
     */
    private int clamp(int value, int lower, int upper)
    {
        return Math.max(lower, Math.min(value, upper));
    }

    private String safeTrim(String value)
    {
        return value == null ? "" : value.trim();
    }

    /**
     * Uses the default time zone, and a null date means now.
     */
    private Date startOfDay(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date != null ? date : new Date());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Adds calendar days rather than a fixed 24 hours, so adding 1 to local midnight gives the
     * next local midnight even on a day when the clocks change.
     */
    private Date addDays(Date date, int days)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * Places minuteOfDay on the date of source. Values of 1440 or more roll into later days, so
     * 1440 gives 00:00 of the next day. Negative values give 00:00 of the same day.
     */
    private Date setMinutesOfDay(Date source, int minuteOfDay)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(source != null ? source : new Date());
        int dayOffset = Math.max(0, minuteOfDay / (24 * 60));
        int normalizedMinuteOfDay = Math.max(0, minuteOfDay % (24 * 60));
        calendar.set(Calendar.HOUR_OF_DAY, normalizedMinuteOfDay / 60);
        calendar.set(Calendar.MINUTE, normalizedMinuteOfDay % 60);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if(dayOffset > 0)
            calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        return calendar.getTime();
    }

    private void createRestHallTable(Connection connection) throws SQLException
    {
        // Also used by ensureBookingSchema only when the table was missing. IF NOT EXISTS keeps
        // the statement harmless if another process created it in between.
        String query = "CREATE TABLE IF NOT EXISTS `" + TABLE_REST_HALL + "` (" +
                "`Ind` int(11) NOT NULL AUTO_INCREMENT," +
                "`Name` varchar(100) NOT NULL DEFAULT ''," +
                "`ColumnCount` int(11) NOT NULL DEFAULT '0'," +
                "`RowCount` int(11) NOT NULL DEFAULT '0'," +
                "PRIMARY KEY (`Ind`)," +
                "UNIQUE KEY `ind` (`Ind`)" +
                ") ENGINE=InnoDB DEFAULT CHARSET=cp1251";
        executeUpdate(connection, query);
    }

    private void insertRestHallDemoData(Connection connection) throws SQLException
    {
        // Uses fixed Ind values 1 to 3 so the demo tables' hall references line up. All three rows
        // are sent in one batch.
        String query = "INSERT INTO `" + TABLE_REST_HALL + "` (`Ind`, `Name`, `ColumnCount`, `RowCount`) VALUES (?,?,?,?)";
        try(PreparedStatement statement = connection.prepareStatement(query))
        {
            addRestHallBatch(statement, 1, "Зал 1", 5, 5);
            addRestHallBatch(statement, 2, "Зал 2", 4, 4);
            addRestHallBatch(statement, 3, "Зал 3", 3, 2);
            statement.executeBatch();
        }
    }

    private void addRestHallBatch(PreparedStatement statement, int ind, String name, int columnCount, int rowCount) throws SQLException
    {
        statement.setInt(1, ind);
        statement.setString(2, name);
        statement.setInt(3, columnCount);
        statement.setInt(4, rowCount);
        statement.addBatch();
    }

    private void createRestTable(Connection connection) throws SQLException
    {
        String query = "CREATE TABLE IF NOT EXISTS `" + TABLE_REST_TABLE + "` (" +
                "`Ind` int(11) NOT NULL AUTO_INCREMENT," +
                "`ColumnNum` int(11) NOT NULL DEFAULT '0'," +
                "`RowNum` int(11) NOT NULL DEFAULT '0'," +
                "`Name` varchar(100) NOT NULL DEFAULT ''," +
                "`PersonCount` int(11) NOT NULL DEFAULT '0'," +
                "`Rest_hall` int(11) NOT NULL DEFAULT '0'," +
                "PRIMARY KEY (`Ind`)," +
                "UNIQUE KEY `ind` (`Ind`)" +
                ") ENGINE=InnoDB DEFAULT CHARSET=cp1251";
        executeUpdate(connection, query);
    }

    private void insertRestTableDemoData(Connection connection) throws SQLException
    {
        // Demo tables 1 to 8 belong to hall 1, tables 9 to 14 to hall 2 and tables 15 to 18 to
        // hall 3. The second and third values are the grid column and row inside the hall.
        String query = "INSERT INTO `" + TABLE_REST_TABLE + "` (`Ind`, `ColumnNum`, `RowNum`, `Name`, `PersonCount`, `Rest_hall`) VALUES (?,?,?,?,?,?)";
        try(PreparedStatement statement = connection.prepareStatement(query))
        {
            addRestTableBatch(statement, 1, 1, 1, "01", 1, 1);
            addRestTableBatch(statement, 2, 2, 1, "02", 2, 1);
            addRestTableBatch(statement, 3, 2, 3, "03", 3, 1);
            addRestTableBatch(statement, 4, 1, 5, "04", 3, 1);
            addRestTableBatch(statement, 5, 3, 4, "05", 4, 1);
            addRestTableBatch(statement, 6, 4, 5, "06", 5, 1);
            addRestTableBatch(statement, 7, 2, 2, "07", 6, 1);
            addRestTableBatch(statement, 8, 5, 4, "08", 1, 1);
            addRestTableBatch(statement, 9, 2, 1, "09", 2, 2);
            addRestTableBatch(statement, 10, 2, 3, "010", 3, 2);
            addRestTableBatch(statement, 11, 1, 3, "011", 3, 2);
            addRestTableBatch(statement, 12, 3, 4, "012", 4, 2);
            addRestTableBatch(statement, 13, 4, 2, "013", 5, 2);
            addRestTableBatch(statement, 14, 2, 2, "014", 6, 2);
            addRestTableBatch(statement, 15, 1, 3, "015", 1, 3);
            addRestTableBatch(statement, 16, 2, 1, "016", 2, 3);
            addRestTableBatch(statement, 17, 2, 2, "017", 3, 3);
            addRestTableBatch(statement, 18, 1, 2, "018", 3, 3);
            statement.executeBatch();
        }
    }

    private void addRestTableBatch(PreparedStatement statement, int ind, int columnNum, int rowNum, String name, int personCount, int hallInd) throws SQLException
    {
        statement.setInt(1, ind);
        statement.setInt(2, columnNum);
        statement.setInt(3, rowNum);
        statement.setString(4, name);
        statement.setInt(5, personCount);
        statement.setInt(6, hallInd);
        statement.addBatch();
    }

    private void createRestBookingTable(Connection connection) throws SQLException
    {
        // New tables get every current column and the three lookup indexes at once.
        // ensureRestBookingColumns and ensureRestBookingIndexes then find nothing to add.
        String query = "CREATE TABLE IF NOT EXISTS `" + TABLE_REST_BOOKING + "` (" +
                "`Ind` int(11) NOT NULL AUTO_INCREMENT," +
                "`BookingDateTime` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                "`StartDateTime` datetime DEFAULT NULL," +
                "`EndDateTime` datetime DEFAULT NULL," +
                "`Rest_hall` int(11) NOT NULL DEFAULT '0'," +
                "`Rest_table` int(11) NOT NULL DEFAULT '0'," +
                "`Guest` varchar(100) NOT NULL DEFAULT ''," +
                "`GuestPhone` varchar(250) NOT NULL DEFAULT ''," +
                "`GuestCount` int(11) NOT NULL DEFAULT '0'," +
                "`Comment` varchar(250) NOT NULL DEFAULT ''," +
                "`Status` varchar(40) NOT NULL DEFAULT 'ACTIVE'," +
                "`CreatedAt` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                "`UpdatedAt` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                "PRIMARY KEY (`Ind`)," +
                "UNIQUE KEY `ind` (`Ind`)," +
                "KEY `idx_rest_booking_table_start` (`Rest_table`,`StartDateTime`)," +
                "KEY `idx_rest_booking_hall_start` (`Rest_hall`,`StartDateTime`)," +
                "KEY `idx_rest_booking_status_end` (`Status`,`EndDateTime`)" +
                ") ENGINE=InnoDB DEFAULT CHARSET=cp1251";
        executeUpdate(connection, query);
    }

    private void createRestBookingSettingsTable(Connection connection) throws SQLException
    {
        // The duration column default here is the fixed 120 minutes. On first creation,
        // ensureRestBookingSettingsTable still inserts an explicit row carrying the legacy
        // duration.
        String query = "CREATE TABLE IF NOT EXISTS `" + TABLE_REST_BOOKING_SETTINGS + "` (" +
                "`Ind` int(11) NOT NULL AUTO_INCREMENT," +
                "`VenueOpenMinutes` int(11) NOT NULL DEFAULT '" + VENUE_OPEN_MINUTES_DEFAULT + "'," +
                "`VenueCloseMinutes` int(11) NOT NULL DEFAULT '" + VENUE_CLOSE_MINUTES_DEFAULT + "'," +
                "`DefaultDurationMinutes` int(11) NOT NULL DEFAULT '" + DEFAULT_DURATION_MINUTES_DEFAULT + "'," +
                "`SlotStepMinutes` int(11) NOT NULL DEFAULT '" + SLOT_STEP_MINUTES_DEFAULT + "'," +
                "`CreatedAt` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                "`UpdatedAt` datetime NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                "PRIMARY KEY (`Ind`)," +
                "UNIQUE KEY `ind` (`Ind`)" +
                ") ENGINE=InnoDB DEFAULT CHARSET=cp1251";
        executeUpdate(connection, query);
    }
}
