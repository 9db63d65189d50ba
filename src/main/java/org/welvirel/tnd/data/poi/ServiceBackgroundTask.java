/*
 * Talks to the POI web service about points saved in the user's maps. Each request posts a JSON
 * body, checks for HTTP 200, then reads the first element of the response array and its IsSuccess
 * flag. SavePoint and RemoveSavedPoint then mirror the change in the current user's locally held
 * maps. SavePoint appends the new coordinate, while RemoveSavedPoint reloads the map's coordinate
 * list through LoadMyMapCoord. The request methods catch their exceptions and report failure as
 * false, and SavePoint reports it as -1.
 */
package org.welvirel.tnd.data.poi;

import android.util.Log;

import com.elnotra.core.mapengine.geometry.GEPointString;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.welvirel.tnd.app.App;
import org.welvirel.tnd.data.mymap.MyMap;
import org.welvirel.tnd.data.mymap.MyMapCoord;
import org.welvirel.tnd.data.user.UserInfo;
import org.welvirel.tnd.service.ServiceControl;

public class ServiceBackgroundTask
{
	public static String TAG = ServiceBackgroundTask.class.getName();
	
	/**
	 * Created eagerly when the class loads; getInstance only returns it.
	 */
	private static final ServiceBackgroundTask instance = new ServiceBackgroundTask();
    public static final synchronized ServiceBackgroundTask getInstance()
    {
        return instance;
    }
	
	//----------------------------------------------------------------------------------------------------------------------------
	
	public long SavePoint( String title, String MyMapName , long myMapId, POI currentPoi)
	{
		// A myMapId of -1 means a new map is created for the current user first; if that fails,
		// nothing else is sent and -1 is returned. On success the result is the new coordinate's
		// id, as set by addCoordToService.
		boolean didCreatNewMyMap = false;
		MyMap mm = null;
		if(myMapId == -1)
		{
			mm = new MyMap();
			UserInfo userInfo  = App.activity.getUserInfo();
			mm.userId = userInfo.userId;
			mm.title = MyMapName;
			if(mm.createMyMapToService())
			{
				didCreatNewMyMap = true;
				myMapId = mm.myMapId;
			}
			else
				return -1;
		}
		MyMapCoord mmCoord = new MyMapCoord(0);
		// An empty title falls back to the POI's title, and the description is the POI's joined
		// address.
		mmCoord.title = title.isEmpty() ? currentPoi.title : title;
		mmCoord.myMapId = myMapId;
		GEPointString ps = new GEPointString( currentPoi.geoPoint.getLongitude(), currentPoi.geoPoint.getLatitude() );
		mmCoord.coords = ps.toString();
		mmCoord.description = currentPoi.getAddress();
		
		// The local map list is touched only after the service has accepted the coordinate.
		if(addCoordToService(mmCoord))
		{
			List<MyMap> allMyMap = App.activity.getUserInfo().myMapManager.getMyMap();
			// A new map is added to the user's list together with its first coordinate; an
			// existing map is looked up by id and the coordinate is appended to it.
			if(didCreatNewMyMap == true)
			{
				allMyMap.add(mm);
				mm.coords.add(mmCoord);
			}
			else
			{
				mm = App.activity.getUserInfo().myMapManager.getMyMapById(myMapId);
				mm.coords.add(mmCoord);
			}
			return mmCoord.myMapCoordId;
		}
		else 
			return -1;
	}
	
	//-------------------------------------------------------------------------------
	public boolean RemoveSavedPoint( long Id )
	{
		// Holds the service's IsSuccess; a non-200 status, an empty response or any exception
		// leaves it false.
		boolean res = false;

		try
		{			 
			String url = "http://api.example/POI.API/Services/PoiService.svc/rest/DeleteMMCoor"; 

			JSONObject jsParams = new JSONObject();
			
			jsParams.put( "MMCoorID", Id );

			HttpResponse response = ServiceControl.doPost( url, jsParams );

			StatusLine status = response.getStatusLine();

			if( status.getStatusCode() == 200 )
			{
				JSONArray jsRoot = ServiceControl.convertResponseToJSON( response );						

				if( !( jsRoot == null || jsRoot.isNull( 0 ) ) )
				{
					JSONObject jsObj = jsRoot.getJSONObject( 0 );
					
					Log.e("TEST", jsObj.toString());
									
					// Load data from an JSONArray
					res = jsObj.getBoolean( "IsSuccess" );
					
					if(res)
					{
						// Reloads the owning map's coordinates from the service rather than
						// removing the entry locally. The map is found by the coordinate id; if
						// the lookup yields null, the reload returns false and res is unchanged.
						LoadMyMapCoord( App.activity.getUserInfo().myMapManager.getMyMapByCoordId( Id ) );
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return res;
	}
//-----------------------------------------------------------------------------------		
	public boolean LoadMyMapCoord( MyMap mm )
	{

		// Replaces mm.coords with the service's list for mm.myMapId; returns true only when the
		// response is read and IsSuccess is true.
		if( mm == null ) return false;

		// Load again myMap-coords from server				

		try
		{			 
			String url = "http://api.example/POI.API/Services/PoiService.svc/rest/GetAllMMCoorByMId"; 

			JSONObject jsParams = new JSONObject();
			
			jsParams.put( "MyMapID", mm.myMapId );				

			HttpResponse response = ServiceControl.doPost( url, jsParams );
			
			StatusLine status = response.getStatusLine();

			if( status.getStatusCode() == 200 )
			{
				JSONArray jsArray = ServiceControl.convertResponseToJSON( response );						

				// isNull(0) is also true for an empty array, so an empty response is rejected
				// before getJSONObject is called.
				if( !( jsArray == null || jsArray.isNull( 0 ) ) )
				{
					JSONObject jsResult = jsArray.getJSONObject( 0 );					
			
					// Load data from an JSONArray
					
					if( jsResult.getBoolean( "IsSuccess" ) == false )
						return false;
					
					JSONArray jsMMCoord;					
					JSONObject jsObject;
					
					// Clearing happens only after IsSuccess is true, so a failed request keeps the
					// old list. An error while reading an element leaves the list partly filled
					// and returns false.
					mm.coords.clear();
					
					jsMMCoord = jsResult.getJSONArray( "List" );
					
					int length = jsMMCoord.length();
					
					for( int i = 0; i < length; i++ )
					{
						MyMapCoord mmC = new MyMapCoord();

						jsObject = jsMMCoord.getJSONObject( i );
						
						// MyMapCoorID and MyMapID are required, since getLong throws if either is
						// absent; the text fields fall back to empty strings.
						mmC.myMapCoordId = jsObject.getLong("MyMapCoorID");						
						mmC.myMapId = jsObject.getLong("MyMapID");
						mmC.description = jsObject.optString("ObjectDesc");
						mmC.coords = jsObject.optString("Coor");
						mmC.title = jsObject.optString("ObjectTitle");
						mmC.style = jsObject.optString("Style");
						
						mm.coords.add( mmC );
					}
					return true;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return  false;
	}
//-----------------------------------------------------------------------------------	
	public boolean LoadMyMapCoord( long mmId )
	{

		// Same reload as the MyMap overload, except that the map is looked up by id in the current
		// user's list after a successful response. If that lookup yields null, mm.coords throws,
		// the exception is printed and false is returned.
		if( mmId == -1 ) return false;

		// Load again myMap-coords from server

		try
		{			 
			String url = "http://api.example/POI.API/Services/PoiService.svc/rest/GetAllMMCoorByMId"; 

			JSONObject jsParams = new JSONObject();
			
			jsParams.put( "MyMapID", mmId );				

			HttpResponse response = ServiceControl.doPost( url, jsParams );
			
			StatusLine status = response.getStatusLine();

			if( status.getStatusCode() == 200 )
			{
				JSONArray jsArray = ServiceControl.convertResponseToJSON( response );						

				if( !( jsArray == null || jsArray.isNull( 0 ) ) )
				{
					JSONObject jsResult = jsArray.getJSONObject( 0 );					
			
					// Load data from an JSONArray
					
					if( jsResult.getBoolean( "IsSuccess" ) == false )
						return false;
					
					JSONArray jsMMCoord;
					MyMap mm;
					
					mm = App.activity.getUserInfo().myMapManager.getMyMapById( mmId );

					JSONObject jsObject;
					
					mm.coords.clear();
					
					jsMMCoord = jsResult.getJSONArray( "List" );
					
					int length = jsMMCoord.length();
					
					for( int i = 0; i < length; i++ )
					{
						MyMapCoord mmC = new MyMapCoord();

						jsObject = jsMMCoord.getJSONObject( i );
						
						mmC.myMapCoordId = jsObject.getLong("MyMapCoorID");						
						mmC.myMapId = jsObject.getLong("MyMapID");
						mmC.description = jsObject.optString("ObjectDesc");
						mmC.coords = jsObject.optString("Coor");
						mmC.title = jsObject.optString("ObjectTitle");
						mmC.style = jsObject.optString("Style");
						
						mm.coords.add( mmC );
					}
					return true;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return  false;
	}
		//-----------------------------------------------------------------------------------
	
	public boolean addCoordToService(MyMapCoord mmc)
	{
		boolean result = false;
		try
		{			 
			String url = "http://api.example/POI.API/Services/PoiService.svc/rest/CreateMMCoor"; 

			JSONObject jsParams = mmc.toJSONObject();				
			
			HttpResponse response = ServiceControl.doPost( url, jsParams );

			StatusLine status = response.getStatusLine();

			if( status.getStatusCode() == 200 )
			{
				JSONArray jsRoot = ServiceControl.convertResponseToJSON( response );						

				if( !( jsRoot == null || jsRoot.isNull( 0 ) ) )
				{
					JSONObject jsObj = jsRoot.getJSONObject( 0 );
					
					Log.e("TEST", jsObj.toString());
									
					// Load data from an JSONArray
					result = jsObj.getBoolean( "IsSuccess" );
					mmc.myMapCoordId = jsObj.getLong("Value");
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
}
