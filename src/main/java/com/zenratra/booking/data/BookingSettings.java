/*
 * Holds four minute-based values for the booking venue: opening time, closing time, a default
 * booking duration and a slot step. The fields are package-private, so classes in this data
 * package can read and write them directly as well as through the getters and setters.
 */
package com.zenratra.booking.data;

public class BookingSettings {
    int venueOpenMinutes;
    int venueCloseMinutes;
    int defaultDurationMinutes;
    int slotStepMinutes;

    /**
     * Stores each argument as given, with no range or order check.
     */
    public BookingSettings(int venueOpenMinutes, int venueCloseMinutes,
                           int defaultDurationMinutes, int slotStepMinutes) {
        this.venueOpenMinutes = venueOpenMinutes;
        this.venueCloseMinutes = venueCloseMinutes;
        this.defaultDurationMinutes = defaultDurationMinutes;
        this.slotStepMinutes = slotStepMinutes;
    }

    public int getVenueOpenMinutes() {
        return venueOpenMinutes;
    }

    public void setVenueOpenMinutes(int venueOpenMinutes) {
        this.venueOpenMinutes = venueOpenMinutes;
    }

    public int getVenueCloseMinutes() {
        return venueCloseMinutes;
    }

    public void setVenueCloseMinutes(int venueCloseMinutes) {
        this.venueCloseMinutes = venueCloseMinutes;
    }

    public int getDefaultDurationMinutes() {
        return defaultDurationMinutes;
    }

    public void setDefaultDurationMinutes(int defaultDurationMinutes) {
        this.defaultDurationMinutes = defaultDurationMinutes;
    }

    public int getSlotStepMinutes() {
        return slotStepMinutes;
    }

    public void setSlotStepMinutes(int slotStepMinutes) {
        this.slotStepMinutes = slotStepMinutes;
    }
}
