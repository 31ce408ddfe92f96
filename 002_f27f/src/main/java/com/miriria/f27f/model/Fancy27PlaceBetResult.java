package com.miriria.f27f.model;

import com.google.gson.annotations.SerializedName;

/**
 * One placebet result row: the provider's bet id, or a message when the bet is refused.
 */
public class Fancy27PlaceBetResult extends Fancy27Message {

    @SerializedName("Betid")
    private long betId;

    public long getBetId() {
        return betId;
    }
}
