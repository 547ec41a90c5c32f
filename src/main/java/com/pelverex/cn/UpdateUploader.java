/*
 * Keeps one entry per update key in a private preferences file. checkInForUpdateCode stores -1
 * while a change is under way, and checkOutForUpdateCode replaces it with the current time in
 * milliseconds. sendModifications goes through every entry and skips those still at -1. For each
 * of the others it builds a multipart body, posts it, and removes the key only if the server
 * answered 200 and the stored time has not changed since the entry was read. Keys that fail to
 * send stay in the file, so every later call to sendModifications retries them.
 */
package com.pelverex.cn;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelverex.cn.UpdateManager.CNUpdateCode;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Sends the user's local changes to the update server.
 * <p>A change of the user's data is wrapped in checkInForUpdateCode (changes under way) and
 * checkOutForUpdateCode (changes done, to send), which mark the update key (e.g.
 * "U_someone@example.com") in the shared preferences PREFS_NAME. sendModifications posts each
 * key whose changes are done, and unmarks it once the server answered 200.</p>
 * <p>Request: POST CNUpdateURL + "upload.php&code=<key>&p=<idPlateforme>&av=<current_version>",
 * a multipart body (WebUtil.BOUNDARY) with the parts "code" (the key), "date" (time of the
 * change, "yyyy-MM-dd HH:mm:ss Z") and "db" (the user database file).</p>
 */
public class UpdateUploader {

	public static final String PREFS_NAME = "UpdateUploader";
	/** Value of a key whose changes are under way. */
	private static final long EN_COURS = -1;

	private Context context;

	public UpdateUploader(Context context) {
		// The application context is kept, so the preferences are reached without holding on to
		// the caller's activity.
		this.context = context.getApplicationContext();
	}

	private SharedPreferences getPrefs() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public void checkInForUpdateCode(CNUpdateCode updateCode, String id) {
		// commit writes synchronously, so the mark is on disk before the change of user data
		// begins.
		getPrefs().edit().putLong(UpdateManager.getStringForUpdateCodeWithId(updateCode, id), EN_COURS).commit();
	}

	public void checkOutForUpdateCode(CNUpdateCode updateCode, String id) {
		// Overwrites the -1 with the time of the change. A second check-out for the same key
		// simply moves that time forward.
		getPrefs().edit().putLong(UpdateManager.getStringForUpdateCodeWithId(updateCode, id), new Date().getTime()).commit();
	}

	/**
	 * Posts every finished change; runs the requests on the calling thread.
	 */
	public void sendModifications() {
		SharedPreferences prefs = getPrefs();
		String baseURL = ResourceGetter.getString(context, "CNUpdateURL", ResourceGetter.getInteger(context, "idApplication"), ResourceGetter.getString(context, "versionBdd"));
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			// Every value in this preferences file is read as a Long, since only the two methods
			// above write to it.
			long date = (Long) entry.getValue();
			if (date == EN_COURS) continue;
			String code = entry.getKey();
			try {
				String url = baseURL + "upload.php&code=" + URLEncoder.encode(code, "UTF-8")
						+ "&p=" + ResourceGetter.getString(context, "idPlateforme")
						+ "&av=" + ResourceGetter.getString(context, "current_version");
				HashMap<String, Object> parts = new HashMap<String, Object>();
				parts.put("code", code);
				// The stored milliseconds go back into a Date, which becomes the "date" part of
				// the body.
				parts.put("date", new Date(date));
				byte[] data;
				// The body is built while holding the monitor on getDbUserPath(), the object
				// UserManager also synchronizes on around its reads. This keeps the database file
				// from being read into the body while those reads run.
				synchronized (BDAccess.getDbUserPath()) {
					parts.put("db", BDAccess.getDbUserPath());
					data = WebUtil.getDataForPostWithMap(parts, null, WebUtil.BOUNDARY);
				}
				List<NameValuePair> received = new ArrayList<NameValuePair>();
				WebUtil.doHttpPost(url, data, new ArrayList<NameValuePair>(), received);
				// Success is judged only by the return-code header among the received headers. Any
				// other value, or no such header, leaves the key in place for the next call.
				if ("200".equals(WebUtil.getValueFromHeaders(WebUtil.HEADER_RETURN_CODE, received))) {
					// Only unmarked when no newer change came in meanwhile.
					if (prefs.getLong(code, 0) == date) {
						// Example: the entry was sent with time 1000, and during the post a
						// check-out wrote 2000 or a check-in wrote -1. The stored value then no
						// longer equals 1000, so the key stays and the newer change is sent later.
						prefs.edit().remove(code).commit();
					}
					Log.d("UpdateUploader", "Modifications envoyées : " + code);
				} else {
					Log.e("UpdateUploader", "Envoi refusé : " + code);
				}
			} catch (Exception e) {
				Log.e("UpdateUploader", "Envoi de " + code + " : " + e);
			}
		}
	}
}
