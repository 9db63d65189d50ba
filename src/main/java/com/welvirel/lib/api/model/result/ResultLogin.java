/*
 * Reply used by all three AuthenApi calls: a Token, plus LoginError, UnlockTime and
 * FailedPasswordAttemptLeft integers.
 */
package com.welvirel.lib.api.model.result;

import com.google.gson.annotations.SerializedName;

public class ResultLogin extends Result {
    @SerializedName("Token")
    public String token;

    @SerializedName("LoginError")
    public int loginError;

    @SerializedName("UnlockTime")
    public int unlockTime;

    @SerializedName("FailedPasswordAttemptLeft")
    public int failedPasswordAttempLeft;
}
