/*
 * Holds one market row: ids, event name, sport, start time as epoch millis, in-play and fancy
 * flags, and status. The ResultSet constructor reads the current row and delegates to the
 * all-fields constructor. Setters allow later changes. Identity is the pair of market and event
 * ids, so equals and hashCode ignore every other field.
 */
package com.miriria.f27f.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

public class BfMarketInfo {

    /**
     * marketId and eventId feed hashCode, so changing them while the object is in a hash set or is
     * a map key leaves it in the wrong bucket.
     */
    private long marketId;
    private long eventId;
    private String eventName;
    private long sportId;
    private long marketStartTime;
    private boolean isInplay;
    private String status;
    private boolean hasFancy;

    /**
     * Columns are read by name, so they must match the query's column labels. market_start_time
     * must be non-null because getTime is called on it directly. The stored value is epoch millis
     * from the SQL timestamp, time of day included.
     */
    public BfMarketInfo(ResultSet rs) throws SQLException {
        this(rs.getLong("market_id"),
                rs.getLong("event_id"),
                rs.getString("event_name"),
                rs.getLong("sport_id"),
                rs.getTimestamp("market_start_time").getTime(),
                rs.getBoolean("is_inplay"),
                rs.getString("status"),
                rs.getBoolean("has_fancy"));
    }

    public BfMarketInfo(long marketId, long eventId, String eventName, long sportId, long marketStartTime, boolean isInplay, String status, boolean hasFancy) {
        this.marketId = marketId;
        this.eventId = eventId;
        this.eventName = eventName;
        this.sportId = sportId;
        this.marketStartTime = marketStartTime;
        this.isInplay = isInplay;
        this.status = status;
        this.hasFancy = hasFancy;
    }

    public long getMarketId() {
        return marketId;
    }

    public void setMarketId(long marketId) {
        this.marketId = marketId;
    }

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public long getSportId() {
        return sportId;
    }

    public void setSportId(long sportId) {
        this.sportId = sportId;
    }

    public long getMarketStartTime() {
        return marketStartTime;
    }

    public void setMarketStartTime(long marketStartTime) {
        this.marketStartTime = marketStartTime;
    }

    /**
     * The accessors for isInplay drop the field's "is" prefix: isInplay() and setInplay().
     */
    public boolean isInplay() {
        return isInplay;
    }

    public void setInplay(boolean inplay) {
        isInplay = inplay;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isHasFancy() {
        return hasFancy;
    }

    public void setHasFancy(boolean hasFancy) {
        this.hasFancy = hasFancy;
    }

    /**
     * Two rows with the same market and event ids are equal even if name, status or flags differ,
     * so a HashSet keeps only the first one added. The getClass check makes subclass instances
     * unequal to this class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BfMarketInfo that = (BfMarketInfo) o;
        return marketId == that.marketId && eventId == that.eventId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(marketId, eventId);
    }

    /**
     * Status prints without quotes, unlike eventName, for example BfMarketInfo{marketId=1,
     * eventId=2, eventName='x', sportId=4, marketStartTime=0, isInplay=false, status=OPEN,
     * hasFancy=true}.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("BfMarketInfo{");
        sb.append("marketId=").append(marketId);
        sb.append(", eventId=").append(eventId);
        sb.append(", eventName='").append(eventName).append('\'');
        sb.append(", sportId=").append(sportId);
        sb.append(", marketStartTime=").append(marketStartTime);
        sb.append(", isInplay=").append(isInplay);
        sb.append(", status=").append(status);
        sb.append(", hasFancy=").append(hasFancy);
        sb.append('}');
        return sb.toString();
    }
}
