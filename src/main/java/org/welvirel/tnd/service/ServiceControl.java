package org.welvirel.tnd.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSON posts to the services over Apache HttpClient. Timeouts and headers are kept for every
 * later call until changed.
 */
@SuppressWarnings("deprecation")
public class ServiceControl {

	/** Milliseconds; a negative value keeps HttpClient's default (no timeout). */
	private static int sConnectionTimeout = -1;
	private static int sSocketTimeout = -1;

	private static List<Header> sHeaders;

	public static void setTimeOut(int connectionTimeout, int socketTimeout) {
		sConnectionTimeout = connectionTimeout;
		sSocketTimeout = socketTimeout;
	}

	/**
	 * The headers are sent with every later post; null sends none.
	 */
	public static void setHeaders(List<Header> headers) {
		sHeaders = headers;
	}

	/**
	 * Posts body as JSON to url (mapped through {@link ServerUrl}) and returns the response; read
	 * its body with convertResponseToJSON.
	 */
	public static HttpResponse doPost(String url, JSONObject body) throws IOException {
		HttpParams params = new BasicHttpParams();
		if (sConnectionTimeout >= 0)
			HttpConnectionParams.setConnectionTimeout(params, sConnectionTimeout);
		if (sSocketTimeout >= 0)
			HttpConnectionParams.setSoTimeout(params, sSocketTimeout);
		DefaultHttpClient httpClient = new DefaultHttpClient(params);

		HttpPost request = new HttpPost(ServerUrl.map(url));
		List<Header> headers = sHeaders;
		if (headers != null) {
			for (Header header : headers)
				request.addHeader(header);
		}
		request.setHeader("Content-Type", "application/json; charset=utf-8");
		if (body != null)
			request.setEntity(new StringEntity(body.toString(), "UTF-8"));
		return httpClient.execute(request);
	}

	/**
	 * An array body is returned as it is and any other value as element 0 of a new array, so an
	 * object reply is read with getJSONObject(0). Null when the response has no body.
	 */
	public static JSONArray convertResponseToJSON(HttpResponse response) throws IOException, JSONException {
		HttpEntity entity = response.getEntity();
		if (entity == null)
			return null;
		String text = EntityUtils.toString(entity, "UTF-8").trim();
		if (text.isEmpty())
			return null;
		Object value = new JSONTokener(text).nextValue();
		if (value instanceof JSONArray)
			return (JSONArray) value;
		return new JSONArray().put(value);
	}

	/**
	 * Reads the stream to its end as UTF-8 text; the stream is left open.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = is.read(buffer)) != -1)
			out.write(buffer, 0, n);
		return out.toString("UTF-8");
	}
}
