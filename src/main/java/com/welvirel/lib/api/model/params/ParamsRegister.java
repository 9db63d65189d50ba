/*
 * Registration credentials, sent under the same JSON keys as the login parameters.
 */
package com.welvirel.lib.api.model.params;

import com.google.gson.annotations.SerializedName;

public class ParamsRegister extends Params {
	@SerializedName("Username")
	public String username;

	@SerializedName("Password")
	public String password;
}
