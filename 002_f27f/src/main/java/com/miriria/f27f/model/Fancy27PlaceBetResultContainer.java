/*
 * Gson fills table from the reply's Table array; without that key the list stays null.
 */
package com.miriria.f27f.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The provider's placebet reply.
 */
public class Fancy27PlaceBetResultContainer {

    @SerializedName("Table")
    private List<Fancy27PlaceBetResult> table;

    public List<Fancy27PlaceBetResult> getTable() {
        return table;
    }
}
