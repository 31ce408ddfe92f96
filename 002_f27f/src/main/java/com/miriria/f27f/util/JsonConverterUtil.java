package com.miriria.f27f.util;

import com.google.gson.Gson;

/**
 * Reads provider replies with Gson, so that the models bind by their SerializedName keys.
 */
public class JsonConverterUtil {

    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
