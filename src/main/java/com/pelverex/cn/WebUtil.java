/*
 * Builds and sends HTTP requests: it reads values from header lists, turns a map into name-value
 * pairs or a multipart/form-data body, sends GETs through the Apache HttpClient and POSTs through
 * HttpURLConnection. The shorter doHttpGet and doHttpPost overloads only fill in empty lists,
 * DEFAULT_TIMEOUT or BOUNDARY, or forward their arguments unchanged. A body from
 * getDataForPostWithMap must be built with the boundary later given to the POST, since only the
 * Content-Type header names it. Response headers land in the caller's receivedHeaders list, where
 * getValueFromHeaders and getCookieStringFromReceivedHeaders can read them.
 */
package com.pelverex.cn;

import android.util.Log;

import com.fenlador.commons.IOUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WebUtil {

	/**
	 * Used by the doHttpGet overloads that take no timeout; the same value goes to both the
	 * connect and the socket read timeout, in milliseconds.
	 */
	public static final int DEFAULT_TIMEOUT = 20000;
	/**
	 * Default boundary for the doHttpPost overloads that take none; a body from
	 * getDataForPostWithMap must use this same string, or its parts will not match the
	 * Content-Type header.
	 */
	public static final String BOUNDARY = "0xKhTmLbOuNdArY";
	public static final int FAST_TIMEOUT = 4000;
	/**
	 * Name of the pseudo header that doHttpMultipartPost appends to receivedHeaders, holding the
	 * status code as decimal text such as "200", so getValueFromHeaders finds it like a real
	 * header.
	 */
	public static final String HEADER_RETURN_CODE = "CONNECTION_RESULT_CODE";

	/**
	 * Takes the first set-cookie entry, ignoring case, and keeps the text before its first ';':
	 * "sid=42; Path=/" becomes "sid=42". A value without ';' is returned whole, and null comes
	 * back when no such header exists.
	 */
	public static String getCookieStringFromReceivedHeaders(
			List<NameValuePair> receivedHeaders) {
		String cookieString = getValueFromHeaders("set-cookie", receivedHeaders);
		if (cookieString != null && cookieString.indexOf(";") >= 0) {
			cookieString = cookieString.substring(0, cookieString.indexOf(";"));
		}
		return cookieString;
	}

	public static String getValueFromHeaders(String name,
			List<NameValuePair> headers) {
		for (NameValuePair nvp : headers) {
			// Both sides are lower-cased with Locale.US so the match does not depend on the device
			// language; the first match wins, so later duplicates are never read.
			if (nvp.getName().toLowerCase(Locale.US)
					.equals(name.toLowerCase(Locale.US))) {
				return nvp.getValue();
			}
		}
		return null;
	}
	public static ArrayList<NameValuePair> getNameValuePairsFromMap(
			Map<String, Object> map) {
		// Pairs follow the map's own key order; a null value becomes "" and any other its
		// toString(), so an Integer 7 is sent as "7".
		ArrayList<NameValuePair> result = new ArrayList<NameValuePair>();
		for (String key : map.keySet()) {
			Object value = map.get(key);
			String s;
			if (value == null) {
				s = "";
			} else {
				s = value.toString();
			}
			result.add(new BasicNameValuePair(key, s));
		}
		return result;
	}

	/**
	 * Each entry becomes one part, a list one per element and none when empty: boundary line,
	 * Content-Disposition, Content-Type only for File and byte[] parts, value, then CRLF. Files
	 * and byte arrays use the key as filename, and the MIME type defaults to
	 * application/octet-stream. All text goes through getBytes(), so it uses the platform default
	 * charset.
	 */
	public static byte[] getDataForPostWithMap(
			Map<String, Object> map, Map<String, String> mimeTypes,
			String boundary) throws Exception {
		if (mimeTypes == null) {
			mimeTypes = new HashMap<String, String>();
		}
		ByteArrayOutputStream myData = new ByteArrayOutputStream();
		Set<String> keys = map.keySet();
		// Each part opens with "--" + boundary + CRLF; the closing line after the loop ends with
		// "--" instead.
		String myBoundary = "--" + boundary + "\r\n";

		for (String key : keys) {
			String mime = mimeTypes.get(key);
			if (mime == null) {
				mime = "application/octet-stream";
			}
			Object myValue = map.get(key);
			// An empty list has no element, so it makes no part at all.
			if (myValue instanceof List<?> && ((List<?>) myValue).isEmpty()) {
				continue;
			}
			myData.write(myBoundary.getBytes());
			// Cleared only by the list branch, which already ends each element with CRLF; every
			// other branch relies on the single CRLF written after it.
			boolean addEndValue = true;
			if (myValue instanceof String) {
				myData.write(String.format(
						"Content-Disposition: form-data; name=\"%s\"\r\n\r\n",
						key).getBytes());
				myData.write(((String) myValue).getBytes());
			} else if (myValue instanceof File) {
				myData.write(String.format(
						"Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n",
						key, key).getBytes());
				myData.write(String.format("Content-Type: %s\r\n\r\n", mime)
						.getBytes());
				myData.write(IOUtils.getBytesFromFile((File) myValue));
			} else if (myValue instanceof byte[]) {
				myData.write(String.format(
						"Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n",
						key, key).getBytes());
				myData.write(String.format("Content-Type: %s\r\n\r\n", mime)
						.getBytes());
				myData.write((byte[]) myValue);
			} else if (myValue instanceof Date) {
				myData.write(String.format(
						"Content-Disposition: form-data; name=\"%s\"\r\n\r\n",
						key).getBytes());
				// Written in Locale.US with the default time zone, ZZZ giving a numeric offset
				// such as +0100.
				SimpleDateFormat df = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss ZZZ", Locale.US);
				myData.write(df.format((Date) myValue).getBytes());
			} else if (myValue instanceof List<?>) {
				// one part per list element, all under the same field name
				boolean boundarySet = true;
				List<?> myListValue = (List<?>) myValue;
				for (Object object : myListValue) {
					// boundarySet starts true because the outer loop already wrote a boundary
					// before the first element; each later element writes its own, so a list of
					// three values yields three parts and three boundary lines.
					if (!boundarySet) {
						myData.write(myBoundary.getBytes());
					}
					myData.write(String.format(
							"Content-Disposition: form-data; name=\"%s\"\r\n\r\n",
							key).getBytes());
					myData.write((object == null ? "" : object.toString())
							.getBytes());
					myData.write("\r\n".getBytes());
					boundarySet = false;
				}
				addEndValue = false;
			} else if (myValue == null) {
				myData.write(String.format(
						"Content-Disposition: form-data; name=\"%s\"\r\n\r\n",
						key).getBytes());
				myData.write("".getBytes());
			} else {
				myData.write(String.format(
						"Content-Disposition: form-data; name=\"%s\"\r\n\r\n",
						key).getBytes());
				myData.write(("" + myValue).getBytes());
			}
			if (addEndValue) {
				myData.write("\r\n".getBytes());
			}
		}
		// Terminates the body as "--" + boundary + "--" + CRLF, which is also the whole body when
		// the map is empty.
		myData.write(String.format("--%s--\r\n", boundary).getBytes());
		byte[] result = myData.toByteArray();
		myData.close();
		return result;
	}

	public static String doHttpGet(String url) throws Exception {
		return doHttpGet(url, new ArrayList<NameValuePair>());
	}

	public static String doHttpGet(String url, List<NameValuePair> headers)
			throws Exception {
		return doHttpGet(url, headers, DEFAULT_TIMEOUT);
	}

	public static String doHttpGet(String url, List<NameValuePair> headers,
			int timeout) throws Exception {
		return doHttpGet(url, headers, timeout, new ArrayList<NameValuePair>());
	}

	/**
	 * Makes a new client on every call, sets both timeouts, adds each header with addHeader so
	 * repeated names are all sent, and reads the body whatever the status code.
	 */
	public static String doHttpGet(String url, List<NameValuePair> headers,
			int timeout, List<NameValuePair> receivedHeaders) throws Exception {
		String result = "";
		HttpClient httpclient = new DefaultHttpClient();
		HttpParams httpParams = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
		HttpConnectionParams.setSoTimeout(httpParams, timeout);
		HttpGet httpget = new HttpGet(url);
		for (NameValuePair pair : headers) {
			httpget.addHeader(pair.getName(), pair.getValue());
		}

		HttpResponse response = httpclient.execute(httpget);
		// No charset is given, so the body is decoded with the platform default.
		BufferedReader in = new BufferedReader(new InputStreamReader(response
				.getEntity().getContent()));
		try {
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				String newLine = inputLine;
				// Lines are rejoined with '\n': "a\r\nb\n" comes back as "a\nb", the last line
				// break is dropped, and empty lines before the first non-empty one add nothing
				// while result is still empty.
				if (!result.equals("")) {
					newLine = "\n" + newLine;
				}
				result += newLine;
			}
		} finally {
			in.close();
			httpclient.getConnectionManager().shutdown();
		}

		for (Header header : response.getAllHeaders()) {
			String name = header.getName();
			String value = header.getValue();
			receivedHeaders.add(new BasicNameValuePair(name, value));
		}
		return result;

	}

	/**
	 * This overload and the two below add empty lists or BOUNDARY; the five-argument one hands
	 * everything to doHttpMultipartPost.
	 */
	public static String doHttpPost(String url, byte[] post) throws Exception {
		return WebUtil.doHttpPost(url, post, new ArrayList<NameValuePair>());
	}

	public static String doHttpPost(String url, byte[] post,
			List<NameValuePair> headers) throws Exception {
		return WebUtil.doHttpPost(url, post, headers,
				new ArrayList<NameValuePair>());
	}

	public static String doHttpPost(String url, byte[] post,
			List<NameValuePair> headers, List<NameValuePair> receivedHeaders)
			throws Exception {
		return doHttpPost(url, post, headers, receivedHeaders, BOUNDARY);
	}

	public static String doHttpPost(String url, byte[] postData,
			List<NameValuePair> headers, List<NameValuePair> receivedHeaders,
			String boundary) throws Exception {
		return doHttpMultipartPost(url, postData, headers, receivedHeaders,
				boundary);
	}

	/**
	 * Writes postData unchanged, so it must already be a multipart body using this boundary. No
	 * timeouts are set here. Status code and headers reach receivedHeaders before the body is
	 * read, which is then returned joined by '\n' as in doHttpGet.
	 */
	public static String doHttpMultipartPost(String url, byte[] postData,
			List<NameValuePair> headers, List<NameValuePair> receivedHeaders,
			String boundary) throws Exception {
		Date dateDebut = new Date();

		URL theUrl = new URL(url);

		HttpURLConnection connection = (HttpURLConnection) theUrl
				.openConnection();
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);

		connection.setRequestMethod("POST");

		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setRequestProperty("Content-Type",
				"multipart/form-data;" + "boundary=" + boundary);

		// setRequestProperty replaces an earlier value of the same name, so a caller header named
		// Content-Type or Connection overrides the one set above.
		for (NameValuePair nvp : headers) {
			connection.setRequestProperty(nvp.getName(), nvp.getValue());
		}

		DataOutputStream outputStream = new DataOutputStream(
				connection.getOutputStream());
		outputStream.write(postData);
		outputStream.flush();
		outputStream.close();

		int serverResponseCode = connection.getResponseCode();

		for (String key : connection.getHeaderFields().keySet()) {
			// HttpURLConnection lists the status line under a null key, skipped here; each other
			// header adds one pair per value.
			if (key != null) {
				for (String value : connection.getHeaderFields().get(key)) {
					BasicNameValuePair nvp = new BasicNameValuePair(key, value);
					receivedHeaders.add(nvp);
				}
			}
		}
		// the HTTP status code is passed back as a pseudo header
		receivedHeaders.add(new BasicNameValuePair(HEADER_RETURN_CODE, ""
				+ serverResponseCode));

		// For an error status getInputStream throws, so it comes after the header copy and the
		// caller's list still holds the headers and HEADER_RETURN_CODE.
		DataInputStream inputStream = new DataInputStream(
				connection.getInputStream());

		String inputLine;
		String result = "";
		BufferedReader in = new BufferedReader(new InputStreamReader(
				inputStream));
		while ((inputLine = in.readLine()) != null) {
			String newLine = inputLine;
			if (!result.equals("")) {
				newLine = "\n" + newLine;
			}
			result += newLine;
		}

		in.close();

		inputStream.close();

		Date dateFin = new Date();
		// Logs the elapsed milliseconds of the whole exchange under the BENCH tag.
		Log.d("BENCH",
				"Envoi Post MultiPart " + (dateFin.getTime() - dateDebut.getTime()));

		return result;

	}

}
