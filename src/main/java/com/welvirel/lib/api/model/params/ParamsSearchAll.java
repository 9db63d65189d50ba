/*
 * Search filter parameters for a point-of-interest search. Filters default to null and are dropped
 * by Gson's default serialization, so only those that have been set are sent; keyword and
 * sortOrder have non-null defaults and so are always sent.
 */
package com.welvirel.lib.api.model.params;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ParamsSearchAll extends Params {
	@SerializedName("GroupCode") public Integer groupCode=null;
	@SerializedName("CategoryCode") public Integer categoryCode=null;
	@SerializedName("SubcategoryCode") public Integer subcategoryCode=null;
	@SerializedName("Keyword") public String keyword="";
	@SerializedName("CloseTime") public String closeTime=null;
	@SerializedName("OpenTime") public String openTime=null;
	/**
	 * Nested object that holds the view bounds, a level and the user's coordinate.
	 */
	@SerializedName("CurrentUserLocation") public CurrentUserLocation currentUserLocation=null;
	@SerializedName("Facility")	public List<String> facility=null;
	@SerializedName("MaxPrice") public Double maxPrice=null;
	@SerializedName("MinPrice") public Double minPrice=null;
	@SerializedName("Purpose") public String purpose=null;
	@SerializedName("RegionId") public Integer regionId=null;
	@SerializedName("SortOrder") public Integer sortOrder=0;
	public ParamsSearchAll(){
	}
	
	/**
	 * Bounding box, level and user coordinate sent together under CurrentUserLocation.
	 */
	public static class CurrentUserLocation {
			public CurrentUserLocation(){}
		@SerializedName("Left") public double left; 
		@SerializedName("Top") public double top;
		@SerializedName("Bottom") public double bottom;
		@SerializedName("Right") public double right;
		@SerializedName("Level") public int level; 
		@SerializedName("UserCoord") public UserCoord userCoord;
		 
	}
	/**
	 * A three-component coordinate serialized as X, Y and Z.
	 */
	public static class UserCoord {
		 
		public UserCoord(){}
		
		@SerializedName("X") public double x; 
		@SerializedName("Y") public double y; 
		@SerializedName("Z") public double z; 
		
	}


}
