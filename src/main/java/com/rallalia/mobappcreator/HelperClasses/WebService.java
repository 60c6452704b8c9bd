package com.rallalia.mobappcreator.HelperClasses;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Client for one base URL. Every call returns the response body, or null on any failure.
 */
public class WebService {

	// System property naming the one server all the app's requests go to, e.g. "http://127.0.0.1:8123"
	public static final String SERVER_PROPERTY = "mobappcreator.server";

	private String webServiceUrl;

	public WebService(String serviceName) {
		this.webServiceUrl = serviceName;
	}

	// GET base + method + "?" + params; returns the body, or null when the request failed
	public String webGet(String methodName, Map<String, String> params) {
		String query = encode(params);
		if (query == null) {
			return null;
		}
		// An empty query adds no "?".
		return request(webServiceUrl + methodName + (query.equals("") ? "" : "?" + query), null);
	}

	// POST params as a form body to base + method (the query string stays free of them); returns the body, or null when the request failed
	public String webPost(String methodName, Map<String, String> params) {
		String body = encode(params);
		if (body == null) {
			return null;
		}
		return request(webServiceUrl + methodName, body);
	}

	// key=value&... of the params that have a value, URL-encoded; null if they can't be encoded
	private static String encode(Map<String, String> params) {
		String encoded = "";
		for (Map.Entry<String, String> param : params.entrySet()) {
			// Null values are left out, so the parameter is absent rather than sent as "null".
			if (param.getValue() == null)
				continue;
			try {
				// Only values are URL-encoded; keys go in as they are.
				encoded += (encoded.equals("") ? "" : "&") + param.getKey() + "=" + URLEncoder.encode(param.getValue(), "UTF-8");
			} catch (IOException e) {
				return null;
			}
		}
		return encoded;
	}

	// GET the URL, or POST the form body to it when there is one; returns the body, or null when the request failed
	private static String request(String url, String postBody) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(localUrl(url)).openConnection();
			if (postBody != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream os = conn.getOutputStream();
				os.write(postBody.getBytes("UTF-8"));
				os.close();
			}
			int status = conn.getResponseCode();
			// Any status outside 2xx gives null, and the body is not read.
			if (status < 200 || status > 299) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			// Runs on every exit path, including the early null returns.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	// The URL with its scheme://host[:port] replaced by the SERVER_PROPERTY server when that is set
	public static String localUrl(String url) {
		String server = System.getProperty(SERVER_PROPERTY);
		if (url == null || server == null || server.equals("")) {
			return url;
		}
		if (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		return url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]*", Matcher.quoteReplacement(server));
	}
}
