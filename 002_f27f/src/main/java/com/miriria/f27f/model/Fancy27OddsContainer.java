package com.miriria.f27f.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The provider's Fancyodds reply: one row per fancy section of the market.
 */
public class Fancy27OddsContainer {

    @SerializedName("Table")
    private List<Fancy27Market> table;

    public List<Fancy27Market> getTable() {
        return table;
    }
}
