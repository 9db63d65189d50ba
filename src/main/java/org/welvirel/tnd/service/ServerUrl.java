package org.welvirel.tnd.service;

/**
 * The setting that points the app at one server: with the Java system property tnd.server set
 * (e.g. http://127.0.0.1:8089), a URL keeps its path and query and goes to that server; unset,
 * URLs are used as named. Anything without a scheme (a local path) is left alone.
 */
public class ServerUrl {
	public static final String PROPERTY = "tnd.server";

	/**
	 * For example http://maps.example/POI.API/Search?x=1 becomes
	 * http://127.0.0.1:8089/POI.API/Search?x=1.
	 */
	public static String map(String url) {
		String server = System.getProperty(PROPERTY);
		if (server == null || server.isEmpty() || url == null)
			return url;
		int scheme = url.indexOf("://");
		if (scheme < 0)
			return url;
		int start = scheme + 3;
		int end = start;
		while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0)
			end++;
		if (server.endsWith("/"))
			server = server.substring(0, server.length() - 1);
		String rest = url.substring(end);
		return server + (rest.startsWith("/") ? rest : "/" + rest);
	}
}
