/*
 * A table booking: hall and table indices, guest details, a start and end time, and a status
 * string. Its time queries treat the booking as the half-open range from start to end and skip
 * cancelled bookings, so a cancelled record never blocks a slot.
 */
package com.zenratra.booking.data;

import java.util.Date;

public class Booking {
    public static final String STATUS_ACTIVE = "ACTIVE";
    public static final String STATUS_CANCELLED = "CANCELLED";

    long ind;
    Date bookingDateTime;
    Date endDateTime;
    long hallInd;
    long tableInd;
    String guest;
    String guestPhone;
    int guestCount;
    String comment;
    String status;

    /**
     * Builds a booking with no length: the end equals the start, with zero guests, an empty
     * comment and ACTIVE status. Until setEndDateTime widens the range, overlaps always returns
     * false and getDurationMinutes returns 0.
     */
    public Booking(long ind, Date bookingDateTime, long hallInd,
                   long tableInd, String guest, String guestPhone) {
        this(ind, bookingDateTime, bookingDateTime, hallInd, tableInd,
                guest, guestPhone, 0, "", STATUS_ACTIVE);
    }

    public Booking(long ind, Date bookingDateTime, Date endDateTime, long hallInd,
                   long tableInd, String guest, String guestPhone, int guestCount,
                   String comment, String status) {
        this.ind = ind;
        this.bookingDateTime = bookingDateTime;
        // A null end, comment or status falls back to the start time, an empty string or ACTIVE.
        // The setters apply no such defaults.
        this.endDateTime = endDateTime != null ? endDateTime : bookingDateTime;
        this.hallInd = hallInd;
        this.tableInd = tableInd;
        this.guest = guest;
        this.guestPhone = guestPhone;
        this.guestCount = guestCount;
        this.comment = comment != null ? comment : "";
        this.status = status != null ? status : STATUS_ACTIVE;
    }

    public long getInd() {
        return ind;
    }

    public void setInd(long ind) {
        this.ind = ind;
    }

    public Date getDate() {
        return bookingDateTime;
    }

    public void setBookingDateTime(Date bookingDateTime) {
        this.bookingDateTime = bookingDateTime;
    }

    public Date getEndDate() {
        return endDateTime;
    }

    public void setEndDateTime(Date endDateTime) {
        this.endDateTime = endDateTime;
    }

    public long getHallInd() {
        return hallInd;
    }

    public void setHallInd(long hallInd) {
        this.hallInd = hallInd;
    }

    public long getTableInd() {
        return tableInd;
    }

    public void setTableInd(long tableInd) {
        this.tableInd = tableInd;
    }

    public String getGuest() {
        return guest;
    }

    public void setGuest(String guest) {
        this.guest = guest;
    }

    public String getGuestPhone() {
        return guestPhone;
    }

    public void setGuestPhone(String guestPhone) {
        this.guestPhone = guestPhone;
    }

    public int getGuestCount() {
        return guestCount;
    }

    public void setGuestCount(int guestCount) {
        this.guestCount = guestCount;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The comparison ignores case, so "cancelled" also counts. A null status is not cancelled.
     */
    public boolean isCancelled() {
        return STATUS_CANCELLED.equalsIgnoreCase(status);
    }

    /**
     * The start is inclusive and the end exclusive: for a booking from 19:00 to 21:00, 19:00
     * matches and 21:00 does not.
     */
    public boolean overlaps(Date time) {
        if (time == null || bookingDateTime == null || endDateTime == null || isCancelled()) {
            return false;
        }
        long t = time.getTime();
        return bookingDateTime.getTime() <= t && endDateTime.getTime() > t;
    }

    /**
     * Two half-open ranges meet when each starts before the other ends. For example, 18:00 to
     * 20:00 checked against 20:00 to 22:00 gives false, so back-to-back bookings do not clash.
     */
    public boolean intersects(Date startTime, Date endTime) {
        return startTime != null && endTime != null
                && bookingDateTime != null && endDateTime != null
                && !isCancelled()
                && bookingDateTime.getTime() < endTime.getTime()
                && endDateTime.getTime() > startTime.getTime();
    }

    /**
     * Only the end time is checked, so a booking already under way still counts as future.
     */
    public boolean isFuture(Date time) {
        return time != null && endDateTime != null
                && !isCancelled()
                && endDateTime.getTime() > time.getTime();
    }

    public long getDurationMinutes() {
        if (bookingDateTime == null || endDateTime == null) {
            return 0;
        }
        // Integer division rounds down to whole minutes: 5,430,000 ms gives 90. An end before the
        // start gives 0.
        return Math.max(0, (endDateTime.getTime() - bookingDateTime.getTime()) / 60000);
    }
}
