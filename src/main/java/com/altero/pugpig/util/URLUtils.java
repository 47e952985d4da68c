/*
 * Turns strings into URLs, also accepting schemes that java.net.URL has no handler for.
 */
package com.altero.pugpig.util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class URLUtils {
	// Handler for schemes that java.net.URL does not know, such as the app's own routes; such URLs
	// name an activity and are never opened as a stream.
	private static final URLStreamHandler appSchemeHandler = new URLStreamHandler() {
		@Override
		protected URLConnection openConnection(URL url) throws IOException {
			// Opening a stream on such a URL therefore fails with IOException instead of
			// connecting.
			throw new IOException("No connection for " + url);
		}
	};

	/**
	 * @return the URL for the string, or {@code null} if it is malformed
	 */
	public static URL URLWithString(String string) {
		if (string == null) {
			return null;
		}
		try {
			return new URL(string);
		} catch (MalformedURLException e) {
			try {
				// Only strings with a scheme, a colon and something after it get the fallback, so
				// foo:bar parses and page.html gives null.
				return string.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.+") ? new URL(null, string, appSchemeHandler) : null;
			} catch (MalformedURLException e2) {
				return null;
			}
		}
	}
}
