/*
 * Rewrites a service address by keeping its path and query and replacing what comes before them
 * with the configured base. The property is read on every call, so a change takes effect for the
 * next address built.
 */
package com.bravazo.flickfolio.http;

/**
 * Where the photo service is reached. The system property flickfolio.service, a base address such
 * as http://127.0.0.1:8080 (a stand-in of the service), replaces the scheme and host of every
 * service address the code names: REST, OAuth, upload, static photos and buddy icons. Unset, the
 * addresses stay as written.
 */
public class ServiceHost {
	public static String of(String url) {
		String service = System.getProperty("flickfolio.service");
		if (service == null || service.isEmpty())
			return url;
		return service + url.substring(url.indexOf('/', url.indexOf("//") + 2));
	}
}
