/*
 * Fetches files over HTTP and writes them under the application's files directory: text bodies
 * through getHttp(url), raw streams through getHttp(url, out), zipped bundles through
 * extractMiscFiles, and named JSON or plist text through writeFile. Failures of the string GET and
 * of writing are logged and swallowed, while the stream GET and the extraction throw IOException
 * to their callers.
 */
package com.pelverex.cn;

import android.content.Context;
import android.util.Log;

import com.fenlador.commons.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.io.FileInputStream;

/**
 * Downloads the loading screen's configuration files from the update server and stores them in
 * the application's files directory, where the screens read them (e.g. home-config.plist for
 * PubliciteParameters, see CnHomeActivity.getHomeConfigPLISTFile).
 */
public class JSONFileGetter {

	public static final String HOME_BUTTONS_PLIST = "home-buttons.plist";

	private Context context;

	public JSONFileGetter(Context context) {
		this.context = context;
	}

	/**
	 * The body of a GET on url, or null when the request fails.
	 */
	public String getHttp(String url) {
		try {
			// Any exception, not only I/O, becomes a null result after logging, so callers must
			// test for null.
			return WebUtil.doHttpGet(url);
		} catch (Exception e) {
			Log.e("JSONFileGetter", "GET " + url + " : " + e);
			return null;
		}
	}

	/**
	 * Writes the body of a GET on url to out, then closes out. An HTTP status other than 200
	 * throws.
	 */
	public void getHttp(String url, OutputStream out) throws IOException {
		HttpURLConnection cnx = (HttpURLConnection) new URL(url).openConnection();
		cnx.setConnectTimeout(WebUtil.DEFAULT_TIMEOUT);
		cnx.setReadTimeout(WebUtil.DEFAULT_TIMEOUT);
		try {
			// Only 200 is accepted; for any other status out is closed here and the body is never
			// read.
			if (cnx.getResponseCode() != HttpURLConnection.HTTP_OK) {
				out.close();
				throw new IOException("GET " + url + " : HTTP " + cnx.getResponseCode());
			}
			// Copies the whole body into out; on failure the exception propagates after the
			// finally below disconnects.
			IOUtils.copy(cnx.getInputStream(), out);
		} finally {
			cnx.disconnect();
		}
	}

	/**
	 * Extracts every file of the zip (misc.zip) into the application's files directory, keeping
	 * the paths of the entries and replacing files already there.
	 */
	public void extractMiscFiles(Context ctx, File zip) throws IOException {
		File dir = ctx.getFilesDir();
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zip));
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				// Entry names are resolved against the files directory, so an entry "img/a.png"
				// lands in files/img/a.png, its folders being created first.
				File out = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
				} else {
					out.getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(out);
					byte[] buffer = new byte[8192];
					int len;
					// read reports end at the close of the current entry, so each file gets
					// exactly that entry's bytes before getNextEntry moves on.
					while ((len = zis.read(buffer)) >= 0) {
						fos.write(buffer, 0, len);
					}
					fos.close();
					Log.d("JSONFileGetter", "Fichier extrait : " + out);
				}
			}
		} finally {
			zis.close();
		}
	}

	/**
	 * Stores the credits and version JSON of the given name as "<name>.json" in the files
	 * directory.
	 */
	public void WriteCreditsVersion(Context ctx, String name, String json) {
		writeFile(new File(ctx.getFilesDir(), name + ".json"), json);
	}

	/**
	 * Stores the home buttons plist in the files directory.
	 */
	public void WriteHomeButtonsPLIST(Context ctx, String plist) {
		writeFile(new File(ctx.getFilesDir(), HOME_BUTTONS_PLIST), plist);
	}

	private void writeFile(File file, String content) {
		// A null body, as getHttp(url) returns on failure, writes nothing and leaves any older
		// file in place.
		if (content == null) return;
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// Encoded as UTF-8 whatever the device's default charset.
			fos.write(content.getBytes("UTF-8"));
			fos.close();
		} catch (IOException e) {
			Log.e("JSONFileGetter", "Écriture de " + file + " : " + e);
		}
	}
}
