package com.miriria.f27f.model;

import com.google.gson.annotations.SerializedName;

/**
 * A row of a provider reply. A row that carries a message is the provider's error reply.
 */
public class Fancy27Message {

    @SerializedName("Message")
    private String message;

    public String getMessage() {
        return message;
    }

    protected StringBuilder toStringFields() {
        return new StringBuilder("message='").append(message).append('\'');
    }
}
