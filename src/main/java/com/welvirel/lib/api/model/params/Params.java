/*
 * Base class for JSON request parameters, adding the Take and Skip paging fields.
 */
package com.welvirel.lib.api.model.params;

import com.google.gson.annotations.SerializedName;

public abstract class Params { 
	@SerializedName("Take")
	public int take;   
	@SerializedName("Skip")
	public int skip=0;  
}
