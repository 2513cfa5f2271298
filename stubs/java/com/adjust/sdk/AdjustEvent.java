// Stand-in for Adjust's AdjustEvent.
package com.adjust.sdk;

public class AdjustEvent {
    private final String eventToken;
    private Double revenue;
    private String currency;

    /**
     * Any token is accepted here; the SDK's constructor checks the token and marks the event
     * invalid if the check fails.
     */
    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    @Override
    public String toString() {
        return revenue == null ? eventToken : eventToken + " " + revenue + " " + currency;
    }
}
