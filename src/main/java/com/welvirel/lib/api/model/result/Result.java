/*
 * Base reply that every result class here extends. Gson fills these fields from the ResponseTime,
 * IsSuccess, HasMoreItem and Error keys, and Error carries a code and a message.
 */
package com.welvirel.lib.api.model.result;

import com.google.gson.annotations.SerializedName;

public class Result {
    @SerializedName("ResponseTime")
    public String responseTime;
    @SerializedName("IsSuccess")
    public boolean isSuccess;
    @SerializedName("HasMoreItem")
    public boolean hasMoreItem;
    @SerializedName("Error")
    public Error error;

    public class Error {
        @SerializedName("ErrorCode")
        public int errorCode;
        @SerializedName("ErrorMessage")
        public String errorMessage;
    }

}
