/*
 * Authentication endpoints. Each method posts its Params as JSON through BaseApi.connect to a
 * fixed URL, and each reply is parsed as ResultLogin whatever the endpoint.
 */
package com.welvirel.lib.api.services;

import android.content.Context;

import com.android.volley.Response;
import com.welvirel.lib.api.model.params.Params;
import com.welvirel.lib.api.model.result.Result;
import com.welvirel.lib.api.model.result.ResultLogin;

public class AuthenApi extends BaseApi {
    public static final String LOGIN = "https://api.example/POI.VDMS/Service/AuthenticationService.svc/rest/Login";
    public static final String CHANGE_PASSWORD = "https://api.example/POI.VDMS/Service/AuthenticationService.svc/rest/ChangePassword";
    public static final String REGISTER = "https://api.example/POI.VDMS/Service/AuthenticationService.svc/rest/RegisterInactiveUser";

    /**
     * The constructor is package-private, so outside code gets instances through APIsFactory.
     */
    AuthenApi(Context context) {
        super(context);
    }

    /**
     * The listener is typed as Result. Cast the value to ResultLogin to read the token,
     * LoginError, UnlockTime and attempts-left fields.
     */
    public void login(Params params, Response.Listener<Result> responseListener, Response.ErrorListener errorListener) {
        connect(LOGIN, params, ResultLogin.class, responseListener, errorListener, null);
    }

    public void changePassword(Params params, Response.Listener<Result> responseListener, Response.ErrorListener errorListener) {
        // The change-password reply is read through the same ResultLogin fields, so only the
        // envelope and those fields come through.
        connect(CHANGE_PASSWORD, params, ResultLogin.class, responseListener, errorListener, null);
    }

    public void register(Params params, Response.Listener<Result> responseListener, Response.ErrorListener errorListener) {
        connect(REGISTER, params, ResultLogin.class, responseListener, errorListener, null);
    }
}
