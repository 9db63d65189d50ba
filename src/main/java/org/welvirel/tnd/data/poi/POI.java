/*
 * Holds one point of interest: its address parts, location, codes, rating and bookmark state, plus
 * a raw content value that parseContent turns into a tree of typed Property entries keyed by type.
 * The helpers that read named properties (opening hours and price range) and the property part of
 * toJSON all walk that tree, so they see nothing until parseContent has run on a JSONArray
 * content. setAddress splits a comma-separated address into its parts, and getAddress joins them
 * back. Static helpers format service time strings as HH:mm and prices with digit grouping.
 */
package org.welvirel.tnd.data.poi;

import android.util.Log;

import com.elnotra.core.basic.ICompare;
import com.elnotra.core.basic.Ref;
import com.elnotra.core.ds.TBThickTreeX;
import com.elnotra.core.ds.utils.TIteratorX;
import com.elnotra.core.mapengine.geometry.GEPointString;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.oscim.core.GeoPoint;

public class POI {
	/**
	 * Property type codes read from each content entry's Type; toJSON sends BOOLEAN, INT and
	 * DOUBLE values as typed JSON values and every other code as its string.
	 */
	public static final int TYPE_BOOLEAN = 1;
	public static final int TYPE_INT = 2;
	public static final int TYPE_TEXT = 3;
	public static final int TYPE_DOUBLE = 4;
	public static final int TYPE_TIMESTAMP = 5;
	public static final int TYPE_STRING = 6;
	public static final int TYPE_CHAR_36 = 7;
	public static final int TYPE_LONGTEXT = 8;
	
	/**
	 * Property names that getOpenClose and getRangePrice look for, matched exactly and
	 * case-sensitively.
	 */
	public static final String OPEN_TAG = "Open";
	public static final String CLOSE_TAG = "Close"; 
	public static final String MIN_PRICE_TAG = "MinPrice";
	public static final String MAX_PRICE_TAG = "MaxPrice"; 
	
	protected static final String TAG = POI.class.getName();
	
	/**
	 * Text fields start as empty strings rather than null; trim calls methods on them, so setting
	 * any of these to null makes trim throw.
	 */
	public String nodeId = "";
	public String title = "";
	public String description = "";	
	public String number = "";
	public String street = "";
	public String ward = "";
	public String district = "";
	public String province = "";
	public GeoPoint geoPoint;
	public String phone;
	public String[] photos;
	public int groupCode;	
	public int categoryCode;
	public int subcategoryCode;
	/**
	 * Raw property data; parseContent reads it as a JSONArray of property objects.
	 */
	public Object content;
	public String[] menus;
	public String menuName;
	public boolean hasMenus;
	public boolean isOpenNow;

	public boolean isBookmarked = false;
	public long bookmarkedId = -1;
	public boolean isFullDetail = false;
	public float rating;
	public int ratingCount;
	
	public String logo = null;
	public String thumbnailPath = null;
	public String userName = "";
	
	/**
	 * Created lazily by parseContent; each entry's key is its Property.type, compared with
	 * Integer.compareTo.
	 */
	public TBThickTreeX<Integer, Property> properties = null;
	
	public double distanceToUser;
	
	//--------------------------------------------------------------------------------------------
	
	public POI()
	{
		
	}
	
	//--------------------------------------------------------------------------------------------
	
	public POI(POI poi)
	{
		// Field references are copied, so the photos and menus arrays and the content object are
		// shared with the source POI.
		this.nodeId = poi.nodeId;
		this.title = poi.title;					
		this.description = poi.description;	
		this.number = poi.number;
		this.street = poi.street;
		this.ward = poi.ward;
		this.district = poi.district;
		this.province = poi.province;
		this.geoPoint = poi.geoPoint;
		this.phone = poi.phone;
		this.photos = poi.photos;
		this.groupCode = poi.groupCode;
		this.categoryCode = poi.categoryCode;
		this.subcategoryCode = poi.subcategoryCode;
		this.content = poi.content;
		this.menus = poi.menus;
		this.menuName = poi.menuName;
		this.hasMenus = poi.hasMenus;
		this.isOpenNow = poi.isOpenNow;
		this.isBookmarked = poi.isBookmarked;
		this.bookmarkedId = poi.bookmarkedId;
		this.isFullDetail = poi.isFullDetail;
		this.rating = poi.rating;
		this.ratingCount = poi.ratingCount;
		this.logo = poi.logo;
		this.thumbnailPath = poi.thumbnailPath;
		this.userName = poi.userName;
		this.distanceToUser = poi.distanceToUser;
		
		// properties and mParsedContent are not copied above, so this builds the copy's own tree
		// from the shared content; when content is null it only clears hasMenus.
		this.parseContent();
	}
	
	//--------------------------------------------------------------------------------------------

	public class Property
	{
		/**
		 * An inner non-static class, so each Property is tied to a POI instance; parseContent
		 * fills all four fields from one content entry.
		 */
		public String displayName;
		public String name;
		public int type;
		public String value;

		/**
		 * Orders by type alone, ignoring name and value; the properties tree uses this as its
		 * value comparator.
		 */
		public int compare( Property pro )
		{
			if( this.type < pro.type )
			{
				return -1;
			}
			if( this.type > pro.type )
			{
				return 1;
			}
			return 0;
		}
		
		@Override
		public String toString()
		{
			return displayName + " - " + value;
		}
	}
	
	//--------------------------------------------------------------------------------------------
	
	/**
	 * Whether content has already been parsed into properties.
	 */
	private boolean mParsedContent = false;
	
	//--------------------------------------------------------------------------------------------
	
	public String toJSON( String userName )
	{
		// Any exception inside is logged and turns the whole result into an empty string. Examples
		// are a null geoPoint, or an INT or DOUBLE value that does not parse.
		try
		{
			JSONObject jsPOI = new JSONObject();
			
			// Write POI's data
			
			GEPointString ps = new GEPointString( geoPoint.getLongitude(), geoPoint.getLatitude() );
			String wkt = ps.toString();
			
			jsPOI.put("Title", this.title );
			jsPOI.put("GroupCode", this.groupCode);
			jsPOI.put("CategoryCode", this.categoryCode);
			jsPOI.put("SubCategoryCode", this.subcategoryCode);
			jsPOI.put("Province", this.province);
			jsPOI.put("District", this.district);
			jsPOI.put("Ward", this.ward);
			jsPOI.put("Street", this.street);
			jsPOI.put("Number", this.number);
			jsPOI.put("Phone", this.phone);
			// Uses the argument, not the userName field.
			jsPOI.put("UserName", userName );
			jsPOI.put("Loc", wkt);
			// NodeId is left out entirely for a POI with no id.
			if( nodeId != null && nodeId.isEmpty() == false )
			{
				jsPOI.put("NodeId", nodeId);
			}
			
			// Write additional properties

			if( properties != null && properties.isEmpty() == false )
			{
				JSONArray jsProperties = new JSONArray();
				
				Ref<Property> refProperty = new Ref<Property>();
				TIteratorX<Integer, Property> it =  properties.getHeadPosition();
				
				while( it.hasNext() )
				{
					it.next( refProperty );
					
					JSONObject jsProp = new JSONObject();

					Property prop = refProperty.get();
				
					// The stored value is trimmed in place, so the property keeps the trimmed text
					// after serialising; blank values are skipped and never sent.
					prop.value = prop.value.trim();
					
					if( prop.value.isEmpty() == false ) {
						
						jsProp.put( "Name", prop.name );
						jsProp.put( "Type", prop.type );
						
						switch ( prop.type ) {
						case TYPE_BOOLEAN:
							
							// Boolean.valueOf gives true only for "true" in any letter case; any
							// other text is sent as false.
							jsProp.put("BoolValue", Boolean.valueOf( prop.value ) );
							break;
							
						case TYPE_INT:
							
							jsProp.put("Value", Integer.valueOf( prop.value ) );
							break;
							
						case TYPE_DOUBLE:
							
							jsProp.put("Value", Double.valueOf( prop.value ) );
							break;
							
						default:
							
							jsProp.put("Value", prop.value );
						}
						
						jsProperties.put( jsProp );					
					}
				}
				
				jsPOI.put("AdditionalProperties", jsProperties );
			}
			else
			{
				// With no properties the key is still written, as an empty string instead of an
				// array.
				jsPOI.put("AdditionalProperties", "");
			}
			
			return jsPOI.toString();
		}
		catch (Exception e)
		{
			Log.e( TAG, e.toString() );
		}
		
		return "";
	}
	
	//--------------------------------------------------------------------------------------------
	
	public void setAddress( String address )
	{
		// Peels parts off the right end, one per comma, in this order: province, district, ward,
		// street, number. For "12, Main St, W1, D3, P" this gives province P, district D3, ward
		// W1, street Main St and number 12. With fewer commas the later parts are not reached. For
		// example, "Main St, D3" sets province D3, sets street to Main St and empties number,
		// while district and ward keep their old values. A comma at index 0 is not a separator,
		// and a null address throws.
		int pos = 0;
		String temp = address;
		
		// Parse Address
		//
		pos = temp.lastIndexOf( "," );
		if( pos > 0 )
		{
			this.province = temp.substring( pos + 1 ).trim();
			temp = temp.substring( 0, pos );
		}
		
		pos = temp.lastIndexOf( "," );
		if( pos > 0 )
		{
			this.district = temp.substring( pos + 1 ).trim();
			temp = temp.substring( 0, pos );
		}
		
		pos = temp.lastIndexOf( "," );
		if( pos > 0 )
		{
			this.ward = temp.substring( pos + 1 ).trim();
			temp = temp.substring( 0, pos );
		}
		
		pos = temp.lastIndexOf( "," );
		if( pos > 0 )
		{
			this.street = temp.substring( pos + 1 ).trim();
			temp = temp.substring( 0, pos );
		}
		else
		{
			// Untrimmed here, unlike the branches that split on a comma.
			this.street = temp;
			temp = "";
		}
		
		pos = temp.lastIndexOf( "," );
		if( pos > 0 )
		{
			// Not trimmed, so a space after the comma stays in number.
			this.number = temp.substring( pos + 1 );
			temp = temp.substring( 0, pos );
		}
		else
		{
			this.number = temp;
		}
	}
	
	//--------------------------------------------------------------------------------------------
	
	public String getAddress()
	{
		// Joins the non-empty parts with ", ". Every part except the province adds its own
		// separator, so number "12" and street "Main St" with an empty province give "12, Main St,
		// ".
		String address = "";
		
		if( number != null && number.isEmpty() == false )
		{
			address += number;
			address += ", ";			
		}
		if( street != null && street.isEmpty() == false )
		{
			address += street;
			address += ", ";
		}
		if( ward != null && ward.isEmpty() == false )
		{
			address += ward;
			address += ", ";
		}
		if( district != null && district.isEmpty() == false )
		{
			address += district;
			address += ", ";
		}
		if( province != null && province.isEmpty() == false )
		{
			address += province;
		}
		
		return address;		
	}
	
	//--------------------------------------------------------------------------------------------
	
	public String getAddressWithoutNumber()
	{
		// Same joining as getAddress, without the house number.
		String address = "";
		
		if( street != null && street.isEmpty() == false )
		{
			address += street;
			address += ", ";
		}
		if( ward != null && ward.isEmpty() == false )
		{
			address += ward;
			address += ", ";
		}
		if( district != null && district.isEmpty() == false )
		{
			address += district;
			address += ", ";
		}
		if( province != null && province.isEmpty() == false )
		{
			address += province;
		}
		
		return address;
	}
	
	//--------------------------------------------------------------------------------------------
	
	public void trim()
	{
		// phone and the other non-text fields are left as they are.
		nodeId = nodeId.trim();
		title = title.trim();					
		description = description.trim();	
		number = number.trim();
		street = street.trim();
		ward = ward.trim();
		district = district.trim();
		province = province.trim();		
	}
	
	//--------------------------------------------------------------------------------------------
	
	public String getOpenClose()
	{
		// Scans the properties for Open and Close entries and formats each with
		// convertToOpenCloseTime. Returns empty when properties is null, or when both values are
		// blank or both are "0". Otherwise the result looks like "07:00 - 22:00", or " - 22:00" if
		// the opening value cannot be parsed.
		String open = "";
		String close = "";
		
		boolean isOpen = false;
		boolean isClose = false;
		
		Ref<Property> refProperty = new Ref<Property>();
		
		Property property;		
		
		if( properties != null )
		{
			TIteratorX<Integer,Property> it =  properties.getHeadPosition();
			
			while( it.hasNext() )
			{
				it.next( refProperty );

				if( isOpen && isClose ) {
					break;
				}
				
				property = refProperty.get();
				
				if( property.name.equals( OPEN_TAG ) ) {
					open = property.value;
					isOpen = true;
				} else if( property.name.equals( CLOSE_TAG ) ) {
					close = property.value;
					isClose = true;
				}				
			}

			open = open.trim();
			close = close.trim();
			
			// Only both sides being "0" counts as no hours; a single "0" still goes through
			// formatting.
			if( ( open.isEmpty() && close.isEmpty() ) || ( open.equals("0") && close.equals("0") ) )
			{
				return "";
			}
			else
			{
				return convertToOpenCloseTime( open ) + " - " + convertToOpenCloseTime( close );
			}
		}
		
		return "";
	}
	
	//--------------------------------------------------------------------------------------------
	
	public static String convertJsonTimeToTime( String jsonTime )
	{
		// Expects "/Date(millis+hhmm)/". Splitting just before the sign yields the epoch
		// milliseconds and the offset, and the offset becomes a GMT-based zone. For
		// "/Date(0+0700)/" the result is "07:00". Input with no + or - offset leaves a single
		// element, so arr[1] throws ArrayIndexOutOfBoundsException to the caller.
		String result = "";

		String[] arr = jsonTime.replace( "/Date(", "" ).replace( ")/", "" ).split( "(?=[+-])" );		
		
		TimeZone timezone = TimeZone.getTimeZone( "GMT" + arr[ 1 ] );
		
		Calendar cal = Calendar.getInstance( timezone );
		
		cal.setTimeInMillis( Long.parseLong( arr[ 0 ] ) );
		
		Date time = cal.getTime();
		
	    SimpleDateFormat df = new SimpleDateFormat( "HH:mm" );
	    // Without this the formatter would use the device's default zone instead of the offset
	    // carried in the string.
	    df.setTimeZone( timezone );
	    result = df.format( time );
		
		return result;
	}
	
	/**
	 * Tries the 12-hour form "MM/dd/yyyy hh:mm:ss aa" first, where a time of 09:30:00 PM gives
	 * "21:30". On a ParseException it tries the /Date(...)/ form the same way
	 * convertJsonTimeToTime does. Text matching neither form yields an empty string.
	 */
	public static String convertToOpenCloseTime( String time )
	{
		String s ;
		try
		{
			SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");
			Date tmp = df.parse(time);
			SimpleDateFormat df2 = new SimpleDateFormat("HH:mm");
			 s = df2.format(tmp);
		}
		catch (ParseException e) {
			// Fall back to the "/Date(millis+zone)/" JSON format
			try
			{
				String[] arr = time.replace( "/Date(", "" ).replace( ")/", "" ).split( "(?=[+-])" );		
				
				TimeZone timezone = TimeZone.getTimeZone( "GMT" + arr[ 1 ] );
				
				Calendar cal = Calendar.getInstance( timezone );
				
				cal.setTimeInMillis( Long.parseLong( arr[ 0 ] ) );
				
				Date t = cal.getTime();
				
			    SimpleDateFormat df = new SimpleDateFormat( "HH:mm" );
			    df.setTimeZone( timezone );
			    s = df.format( t );
				
				return s;
				
			}
			catch (Exception e2) {
				
				s = "";
			}
			
		}
		return s;
		
	}
	
	//--------------------------------------------------------------------------------------------
	
	public String getRangePrice()
	{
		// Finds the MinPrice and MaxPrice values and formats each with priceToString, leaving a
		// missing side empty. MinPrice "50000" with no MaxPrice gives "50,000 - " in a locale that
		// groups with commas. Values must parse as doubles; a non-numeric one throws
		// NumberFormatException out of this method.
		String minPrice = "";
		String maxPrice = "";
		
		boolean isMinPrice = false;
		boolean isMaxPrice = false;
		
		Ref<Property> refProperty = new Ref<Property>();
	
		Property property;
		
		if( properties != null )
		{
			TIteratorX<Integer,Property> it

			=  properties.createIterator();

			properties.setHeadPosition( it );

			while( it.hasNext() )
			{
				it.next( refProperty );
				
				if( isMinPrice && isMaxPrice )
				{
					break;
				}
				
				property = refProperty.get();
				
				if( property.name.equals( MIN_PRICE_TAG ) )
				{
					minPrice = property.value;
					isMinPrice = true;
				} else if( property.name.equals( MAX_PRICE_TAG ) )
				{
					maxPrice = property.value;
					isMaxPrice = true;
				}				
			}			
				
			minPrice = minPrice.trim();
			maxPrice = maxPrice.trim();

			if( minPrice.isEmpty() && maxPrice.isEmpty() )
			{
				return "";
			}
			else
			{
				minPrice = minPrice.isEmpty() ? "" : priceToString( Double.valueOf( minPrice ) );
				maxPrice = maxPrice.isEmpty() ? "" : priceToString( Double.valueOf( maxPrice ) );				
				return minPrice + " - " + maxPrice;
			}
		}
		
		return "";		
	}
	
	//--------------------------------------------------------------------------------------------
	
	public boolean isParsedContent()
	{
		return mParsedContent;
	}
	
	//--------------------------------------------------------------------------------------------
	
	public boolean parseContent() {
	
		if( content == null )
		{
			hasMenus = false;
			return false;
		}
		
		if( mParsedContent )
		{
			return true;
		}
		
		mParsedContent = false;

		if( properties == null )
		{
			// Keys are compared numerically, and values by Property.compare, which also compares
			// only by type.
			properties = new TBThickTreeX<Integer, POI.Property>( new ICompare<Integer>()
			{
				@Override
				public int compare( Integer val1, Integer val2 )
				{
					return val1.compareTo( val2 );
				}			
			}, new ICompare<POI.Property>()
			{
				@Override
				public int compare( Property val1, Property val2 )
				{
					return val1.compare( val2 );
				}			
			});
		}

		// The cast sits outside the try, so a content of any other type throws ClassCastException
		// to the caller.
		JSONArray jsContent = (JSONArray) content;
		
		try
		{
			JSONObject jsProperty;	
			int size = jsContent.length();
		
			for( int i = 0; i < size; i++ )					
			{					
				jsProperty = jsContent.getJSONObject(i);
			
				// Creating the inner class here binds the new Property to this POI.
				POI.Property property = new POI.Property();
			
				property.displayName = jsProperty.optString( "DisplayName" );
				property.name = jsProperty.optString( "Name" );
				property.type = jsProperty.optInt( "Type" );
				property.value = jsProperty.optString( "Value" );
			
				properties.insert( property.type, property );
			}
		}
		catch (Exception e)
		{
			Log.e( TAG, e.toString() );
			return false;
		}
		
		mParsedContent = true;
		
		return true;
	}
	
	/**
	 * The ".00" pattern fixes two decimals, so 12.5 becomes "12.50" using the default locale's
	 * separators.
	 */
	public static String priceWithDecimal (Double price)
		 {
		        DecimalFormat formatter = new DecimalFormat("###,###,###.00");
		        return formatter.format(price);
		    }

		    
		  /**
		   * Up to two decimals, dropped when zero: 50000.0 becomes "50,000".
		   */
		  public static String priceWithoutDecimal (Double price)
		 {
		        DecimalFormat formatter = new DecimalFormat("###,###,###.##");
		        return formatter.format(price);
		    }
		    
		 /**
		  * Uses the two-decimal form when a fraction remains, so 12.5 gives "12.50" and 50000
		  * gives "50,000". The test looks for a '.', so it relies on a locale whose decimal
		  * separator is a period.
		  */
		 public static String priceToString (Double price)
		 {
		        return  (priceWithoutDecimal(price).indexOf(".") > 0)
		        ? priceWithDecimal (price)
		        : priceWithoutDecimal (price);
		    }
}
