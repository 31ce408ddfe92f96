/*
 * Value key naming a fancy market section by market id, event id and section id;
 * Fancy27Market.key() builds it for hash-based lookups.
 */
package com.miriria.f27f.model;

import java.util.Objects;

public class Fancy27MarketKey {

    private long bfMarketId;
    private long bfEventId;
    private long sectionId;

    public Fancy27MarketKey(long bfMarketId, long bfEventId, long sectionId) {
        this.bfMarketId = bfMarketId;
        this.bfEventId = bfEventId;
        this.sectionId = sectionId;
    }

    public long getBfMarketId() {
        return bfMarketId;
    }

    public void setBfMarketId(long bfMarketId) {
        this.bfMarketId = bfMarketId;
    }

    public long getBfEventId() {
        return bfEventId;
    }

    public void setBfEventId(long bfEventId) {
        this.bfEventId = bfEventId;
    }

    public long getSectionId() {
        return sectionId;
    }

    public void setSectionId(long sectionId) {
        this.sectionId = sectionId;
    }

    /**
     * All three ids must match for equality and all three feed the hash, so keys from
     * Fancy27Market.key() match whenever those triples match. The setters change hashed fields, so
     * a key must not be mutated while stored in a map or set.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Fancy27MarketKey that = (Fancy27MarketKey) o;
        return bfMarketId == that.bfMarketId && bfEventId == that.bfEventId && sectionId == that.sectionId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(bfMarketId, bfEventId, sectionId);
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Fancy27MarketKey{");
        sb.append("bfMarketId=").append(bfMarketId);
        sb.append(", bfEventId=").append(bfEventId);
        sb.append(", sectionId=").append(sectionId);
        sb.append('}');
        return sb.toString();
    }
}
