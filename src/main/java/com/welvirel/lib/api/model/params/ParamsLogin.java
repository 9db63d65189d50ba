/*
 * Login credentials serialized as Username and Password.
 */
package com.welvirel.lib.api.model.params;

import com.google.gson.annotations.SerializedName;

public class ParamsLogin extends Params {
	@SerializedName("Username")
	public String user;
	@SerializedName("Password")
	public String pass;
}
