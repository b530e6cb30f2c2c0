package com.ixdadex.busapp.data;

import java.util.Date;

/**
 * The trip search kept on the application.
 */
public class SearchRequest {
    private String sourceId;
    private String destinationId;
    /**
     * Kept as given, not copied, so a caller that changes this Date changes the search. Only the
     * day is sent, as yyyy-MM-dd.
     */
    private Date date;
    private int numberOfTickets;
    private boolean foreign;

    public SearchRequest(String sourceId, String destinationId, Date date, int numberOfTickets, boolean foreign) {
        this.sourceId = sourceId;
        this.destinationId = destinationId;
        this.date = date;
        // Sent as given with each trip search and each bus lookup.
        this.numberOfTickets = numberOfTickets;
        this.foreign = foreign;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getDestinationId() {
        return destinationId;
    }

    public Date getDate() {
        return date;
    }

    public int getNumberOfTickets() {
        return numberOfTickets;
    }

    public boolean isForeign() {
        return foreign;
    }

    /**
     * 1 for a foreign traveller and 2 for a national, in the order of the traveller-type picker.
     */
    public int getPassengerType() {
        return foreign ? 1 : 2;
    }
}
