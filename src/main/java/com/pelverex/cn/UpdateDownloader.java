/*
 * Checks a server for a newer update package, identified by an update code and an ID, and
 * downloads it to a temporary zip file, reporting every outcome to a delegate. A caller invokes
 * checkIfUpdateCodeWithIdDelegate, which stores the current code and ID and returns early when
 * offline or when the same key was checked less than CN_CHECK_DELAY seconds ago. Otherwise it
 * builds the request URL and starts a CheckUpdateAndDownload task, whose handleResponse decides
 * from the status, Last-Modified and size headers whether to abort, and whose readStream writes
 * the body while publishing progress. Per-key results live in static maps shared by all instances,
 * while the current code, ID, URL and delegate are instance fields overwritten by each new check.
 */
package com.pelverex.cn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fenlador.commons.Base64;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateDownloader {

	/**
	 * Positional arguments: 1 base URL, 2 code-and-ID key, 3 last local update in seconds, 4
	 * platform ID, 5 app version, 6 random cache-busting number. String.format turns each doubled
	 * percent sign into a single one, so the ep value is sent as an already percent-encoded inner
	 * query; for example, %%3D is output as %3D.
	 */
	private static String URL_UPDATE_RESOURCE_FORMAT = "%1$spack.php&ep=code%%3D%2$s%%26ts%%3D%3$s%%26p%%3D%4$s%%26av%%3D%5$s&nocache=%6$s";


	/**
	 * Compared against whole elapsed seconds from integer division, so a check made 299.9 s after
	 * the last one is still answered from the cache.
	 */
	private static int CN_CHECK_DELAY = 300; // delai en secondes pour checker
												// un updateCode et revenir sur
												// le serveur. Par défaut 5
												// minutes

	private static HashMap<String, Date> lastCheckedUpdateCodeWithIDDates = null;

	/**
	 * Static and shared across instances: the last known up-to-date flag per code-and-ID key,
	 * handed to the delegate when a check is answered from the cache. True is stored after
	 * failures, cancels and not-newer answers.
	 */
	private static HashMap<String, Boolean> lastCheckedUpdateCodeResults = null;

	/**
	 * One task per key; a new check for the same key replaces the entry, and cancelDownload
	 * cancels every stored task regardless of key.
	 */
	private HashMap<String, CheckUpdateAndDownload> asyncTaskList = new HashMap<String, CheckUpdateAndDownload>();
	
	private String updateURLString;

	private UpdateDownloaderDelegate delegate;

	private UpdateManager.CNUpdateCode currentUpdateCode;

	private String currentID;

	private URL currentURL;

	private String httpCredentials = null;

	private File downloadedData;

	private UpdateManager.UpdateManagerController controller;

	private Context context;

	/**
	 * Connections in progress, by key. While an entry exists, a new check for that key is ignored.
	 * Entries are added once the connection is open and removed in handleResponse, on failure, on
	 * cancel and in the download's finally block.
	 */
	private HashMap<String, HttpURLConnection> checkingURLConnections = new HashMap<String, HttpURLConnection>();

	public UpdateDownloader(Context aContext) {
		super();
		context = aContext;
		// The update base URL resource is formatted with the application ID and database version
		// read just before it.
		int appId = ResourceGetter.getInteger(context, "idApplication");
		String versionBdd = ResourceGetter.getString(context, "versionBdd");
		updateURLString = ResourceGetter.getString(context, "CNUpdateURL",appId,versionBdd);
		httpCredentials = ResourceGetter.getString(context, "CNCredentials");
		// The static maps are created by the first instance only, so every later instance reads
		// and writes the same caches.
		if (lastCheckedUpdateCodeWithIDDates == null) {
			lastCheckedUpdateCodeWithIDDates = new HashMap<String, Date>();
		}
		if (lastCheckedUpdateCodeResults == null) {
			lastCheckedUpdateCodeResults = new HashMap<String, Boolean>();
		}
		step = 0;
		total = 0;
	}
	
	public File getDownloadedData() {
		return downloadedData;
	}

	public UpdateManager.UpdateManagerController getController() {
		return controller;
	}

	public void setController(UpdateManager.UpdateManagerController controller) {
		this.controller = controller;
	}

	public UpdateManager.CNUpdateCode getCurrentUpdateCode() {
		return currentUpdateCode;
	}

	private void setCurrentUpdateCode(UpdateManager.CNUpdateCode currentUpdateCode) {
		this.currentUpdateCode = currentUpdateCode;
	}

	public String getCurrentID() {
		return currentID;
	}

	private void setCurrentID(String currentID) {
		this.currentID = currentID;
	}

	protected URL getCurrentURL() {
		return currentURL;
	}

	protected void setCurrentURL(URL currentURL) {
		this.currentURL = currentURL;
	}

	protected String getHTTPCredentials() {
		return httpCredentials;
	}

	protected void setHTTPCredentials(String httpCredentials) {
		this.httpCredentials = httpCredentials;
	}

	public void checkIfUpdateCodeWithIdDelegate(UpdateManager.CNUpdateCode updateCode,
			String ID, UpdateDownloaderDelegate aDelegate) {
		// Unforced check with no controller; see the five-argument overload.
		checkIfUpdateCodeWithIdDelegate(updateCode, ID, aDelegate, false);
	}

	public void checkIfUpdateCodeWithIdDelegate(UpdateManager.CNUpdateCode updateCode,
			String ID, UpdateDownloaderDelegate aDelegate, boolean forceCheck) {
		checkIfUpdateCodeWithIdDelegate(updateCode, ID, aDelegate, null,
				forceCheck);
	}

	/**
	 * Main entry. The code and ID are stored before the connectivity test so that even the offline
	 * failure callback reports them.
	 */
	public void checkIfUpdateCodeWithIdDelegate(UpdateManager.CNUpdateCode updateCode,
			String ID, UpdateDownloaderDelegate aDelegate,
			UpdateManager.UpdateManagerController aController, boolean forceCheck) {
		setCurrentUpdateCode(updateCode);
		setCurrentID(ID);
		if (!CnCore.getInstance(context).isConnected()) {
			delegate = aDelegate;
			if (delegate != null) {
				delegate.updateDownloaderCheckedUpdateCodeWithIdDidFailWithError(
						this,
						getCurrentUpdateCode(),
						getCurrentID(),
						"PB-UPDATEDOWNLOADER-CHECK-SERVERUNREACHABLE");
			}
		} else {
			String updateCodeAndID = UpdateManager.getStringForUpdateCodeWithId(
					getCurrentUpdateCode(), getCurrentID());
			// When a connection for this key is already open, the call returns silently: the
			// delegate is not notified and the delegate and controller are not replaced.
			if (checkingURLConnections.get(updateCodeAndID) == null) {
				Date lastCheck = lastCheckedUpdateCodeWithIDDates
						.get(updateCodeAndID);
				// With no recorded date, the epoch is used, so the elapsed time is huge and the
				// server is always contacted.
				if (lastCheck == null) {
					lastCheck = new Date(0);
				}
				delegate = aDelegate;
				setController(aController);
				boolean continuer = true;
				// Example: last check 120 s ago and not forced gives 120 < 300, so the delegate
				// receives the cached flag and nothing is fetched. forceCheck always bypasses
				// this.
				if ((!forceCheck)
						&& (((new Date()).getTime() - lastCheck.getTime()) / 1000) < CN_CHECK_DELAY) {
					if (delegate != null) {
						delegate.updateDownloaderCheckedUpdateCodeWithIdIsUpToDate(
								this,
								getCurrentUpdateCode(),
								getCurrentID(),
								lastCheckedUpdateCodeResults.get(updateCodeAndID));
					}

					continuer = false;
				}

				if (continuer) {
					// Drops the old cached flag so that only this check's outcome can set it
					// again.
					lastCheckedUpdateCodeResults.remove(updateCodeAndID);
					// forge URL of update
					Date lastUpdateDate = UpdateManager.getLastUpdateDateForUpdateCodeAndId(
							context, getCurrentUpdateCode(), getCurrentID());
					// A ts of 0 tells the server there is no local update; a local date of 1 000
					// 000 ms is sent as 1000.
					long ts = 0;
					if (lastUpdateDate != null) {
						ts = lastUpdateDate.getTime() / 1000;
					}
					URL updateURL = null;
					try {
						updateURL = new URL(String.format(
								URL_UPDATE_RESOURCE_FORMAT,
								updateURLString, updateCodeAndID,
								ts,
								ResourceGetter.getString(context, "idPlateforme"),
								ResourceGetter.getString(context, "current_version"),
								Double.valueOf(Math.round(Math.random() * 500)).intValue()));						
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
					if (updateURL != null) {

						Log.d("UpdateDownloader", "checking url "
								+ updateURL);
						// async task : check and download if does not exist or
						// is not up to date
						setCurrentURL(updateURL);
						CheckUpdateAndDownload cuad = new CheckUpdateAndDownload(this,updateCodeAndID,forceCheck); 
						asyncTaskList.put(updateCodeAndID, cuad);
						cuad.execute();
					}
				}
			}
		}		
	}
	

	
	
	
	
	/**
	 * Apart from progress, which AsyncTask delivers on the UI thread, these callbacks are invoked
	 * from the task's background thread, from doInBackground and handleResponse.
	 */
	public  interface UpdateDownloaderDelegate {
		public abstract void updateDownloaderProgressChangedForUpdateCodeWithId(UpdateDownloader ud,
				Integer progress, UpdateManager.CNUpdateCode updateCode, String id);

		public abstract void updateDownloaderDidFinishedDownloadOfUpdateCodeWithId(UpdateDownloader ud,
				UpdateManager.CNUpdateCode updateCode, String id);

		public abstract void updateDownloaderDidFinishedDownloadOfUpdateCodeWithIdWithError(UpdateDownloader ud,
				UpdateManager.CNUpdateCode updateCode, String id, String error);

		public abstract void updateDownloaderCheckedUpdateCodeWithIdDidFailWithError(UpdateDownloader ud,
				UpdateManager.CNUpdateCode updateCode, String id, String error);

		public abstract void updateDownloaderCheckedUpdateCodeWithIdIsUpToDate(UpdateDownloader ud,
				UpdateManager.CNUpdateCode updateCode, String id, boolean upToDate);
		public abstract void updateDownloaderCheckedUpdateCodeWithIdCancel(UpdateDownloader ud,
				UpdateManager.CNUpdateCode updateCode, String id);
	}

	/**
	 * Called at the end of every readStream. The fail and cancel paths set the delegate to null
	 * first, so only a completed download reaches the delegate here.
	 */
	public void connectionDidFinishLoading() {
		if (delegate != null) {
			delegate.updateDownloaderDidFinishedDownloadOfUpdateCodeWithId(
					this, getCurrentUpdateCode(), getCurrentID());
		}
	}

	/**
	 * Frees the key for a new check and caches it as up to date. Clearing the delegate drops any
	 * further callbacks from the same task until the next check sets a delegate again.
	 */
	public void connectiondidFailWithError(String error) {
		String updateCodeAndId = UpdateManager.getStringForUpdateCodeWithId(
				getCurrentUpdateCode(), getCurrentID());
		checkingURLConnections.remove(updateCodeAndId);
		lastCheckedUpdateCodeResults.put(updateCodeAndId, true);
		if (delegate != null) {
			delegate.updateDownloaderCheckedUpdateCodeWithIdDidFailWithError(
					this, getCurrentUpdateCode(), getCurrentID(), error);
		}
		delegate = null;
	}
	/**
	 * Same bookkeeping as a failure, but the delegate receives the cancel callback instead of an
	 * error.
	 */
	public void connectionCancel(String error) {
		String updateCodeAndId = UpdateManager.getStringForUpdateCodeWithId(
				getCurrentUpdateCode(), getCurrentID());
		checkingURLConnections.remove(updateCodeAndId);
		lastCheckedUpdateCodeResults.put(updateCodeAndId, true);
		if (delegate != null) {
			delegate.updateDownloaderCheckedUpdateCodeWithIdCancel(
					this, getCurrentUpdateCode(), getCurrentID());
		}
		delegate = null;
	}

	public static void setLastCheckedUpdateCodeResultsUpToDateForUpdateCodeAndId(
			String updateCodeAndId) {
		lastCheckedUpdateCodeResults.put(updateCodeAndId, true);
	}

	/**
	 * A null argument empties both caches. Otherwise every key starting with the prefix is
	 * removed; prefix "A" removes "A1" and "AB". Keys are gathered first because removing while
	 * iterating keySet would throw ConcurrentModificationException.
	 */
	public static void clearLastCheckedUpdateCodeResults(String updateCodeAndId) {
		if (updateCodeAndId == null) {
			lastCheckedUpdateCodeResults.clear();
			lastCheckedUpdateCodeWithIDDates.clear();
		} else {
			ArrayList<String> toBeRemoved = new ArrayList<String>();
			for (String upCodeAndId : lastCheckedUpdateCodeResults.keySet()) {
				if (upCodeAndId.startsWith(updateCodeAndId)) {
					toBeRemoved.add(upCodeAndId);
				}
			}
			for (String key : toBeRemoved) {
				lastCheckedUpdateCodeResults.remove(key);
			}
			toBeRemoved.clear();
			for (String upCodeAndId : lastCheckedUpdateCodeWithIDDates
					.keySet()) {
				if (upCodeAndId.startsWith(updateCodeAndId)) {
					toBeRemoved.add(upCodeAndId);
				}
			}
			for (String key : toBeRemoved) {
				lastCheckedUpdateCodeWithIDDates.remove(key);
			}
		}
	}
	
	/**
	 * The argument is not used: every task of this instance is cancelled and its connection
	 * closed. Closing the connection makes a blocked read throw, so the task's IOException
	 * handlers see isCancelled().
	 */
	public  void cancelDownload(String updateCodeAndID)
	{
		Log.i("debug2","Passage dans le CancelDowload");
	    for(CheckUpdateAndDownload d:asyncTaskList.values())
		 {
		     d.cancel(true);
		     if (d.getCnx() != null) {
		         d.getCnx().disconnect();
		     }
		 }		

	}

	/**
	 * One check followed by an optional download. Execute parameters are ignored and the result is
	 * always null.
	 */
	@SuppressLint("NewApi")
	private class CheckUpdateAndDownload extends AsyncTask<String, Integer, String> {
		private boolean forceCheck;
		private String updateCodeAndId;
		private HttpURLConnection cnx;
		private UpdateDownloader ud; 
		/**
		 * Set by handleResponse whenever no download should follow. It then selects the empty
		 * error text in doInBackground.
		 */
		private boolean aborted = false; 
		
		public CheckUpdateAndDownload(UpdateDownloader ud,String updateCodeAndId,boolean forceCheck) {
			this.ud = ud;
			this.forceCheck = forceCheck;
			this.updateCodeAndId = updateCodeAndId;
		}
		@Override
		protected String doInBackground(String... params) {
			URL updateURL = ud.getCurrentURL();
			cnx = null;
			try {
				cnx = (HttpURLConnection) updateURL.openConnection();
				// Forced checks fail faster: a 3 s connect timeout instead of 15 s. Reads time out
				// after 8 s in both cases.
				cnx.setConnectTimeout(forceCheck ? 3000 : 15000);
				cnx.setReadTimeout(8000);
				cnx.addRequestProperty("Connection", "close");
				if ((getHTTPCredentials() != null)
						&& (getHTTPCredentials().length() > 0)) {
					// The whole credentials string is Base64-encoded for an HTTP Basic
					// Authorization header.
					String encoding = Base64.encodeBytes(getHTTPCredentials()
							.getBytes());
					cnx.addRequestProperty("Authorization", "Basic " + encoding);
				}
			} catch (IOException e) {
				// cnx stays null here. Because this call also sets the delegate to null, the error
				// branch below does not send a second callback.
				ud.connectiondidFailWithError(e.getLocalizedMessage());
				e.printStackTrace();
			}
			if (cnx != null) {
				// Registered before handleResponse, which removes the key again once it has the
				// response.
				checkingURLConnections.put(updateCodeAndId, cnx);
				// examin server response
				handleResponse();
			}

			if ((cnx != null) && (!aborted)) {
				// have to download
				InputStream in;
				try {
					in = new BufferedInputStream(cnx.getInputStream(), 8192);
					readStream(in);
					in.close();
				} catch (IOException e) {
					// A read interrupted by cancelDownload's disconnect reaches here and is
					// treated as a cancel rather than an error.
					if (isCancelled()) {
						ud.cancelDownload(ud.getCurrentID());
					} else {
						ud.connectiondidFailWithError(e.getLocalizedMessage());
						e.printStackTrace();
					}
				} finally {
					checkingURLConnections.remove(updateCodeAndId);
					if (cnx != null) {
						cnx.disconnect();
					}
				}

			} else if (delegate != null) {
				delegate
						.updateDownloaderDidFinishedDownloadOfUpdateCodeWithIdWithError(
								ud, getCurrentUpdateCode(), getCurrentID(),
								aborted ? "" : "Erreur de connexion");
			}
			return null;
		}

		private void handleResponse() {
			int responseCode;
			Date localLastUpdateDate;
			// Reading the header fields performs the request, so the connection is fully
			// established from this point on.
			Map<String, List<String>> lMap = cnx
					.getHeaderFields();
			// A missing Last-Modified header yields the epoch, which is never later than a local
			// date.
			Date serverLastUpdateDate = new Date(
					cnx.getHeaderFieldDate("Last-Modified", 0));
			total = 0;
			// The cnv-zipsize header gives the expected byte count. When it is absent, total is 0,
			// and that case is rejected further down before any download.
			List<String> zipSize = lMap!= null ? lMap.get("cnv-zipsize") : null;
			String val = null;
			if (zipSize != null) {
			 val  = zipSize != null ? zipSize.get(0) : null;
			}
			if(val!=null)
			   total = Integer.valueOf(val);
			else
				total=0;
			UpdateManager.CNUpdateCode updateCode = UpdateManager
					.getUpdateCodeForString(updateCodeAndId);
			String ID = UpdateManager.getUpdateIdForString(updateCodeAndId);
			if (updateCodeAndId != null) {
				checkingURLConnections.remove(updateCodeAndId);
				localLastUpdateDate = UpdateManager
						.getLastUpdateDateForUpdateCodeAndId(context, updateCode,
								ID);
				boolean serveurPlusRecent = false;
				// The server counts as newer when there is no local date or when Last-Modified
				// compares strictly later.
				if (localLastUpdateDate == null) {
					serveurPlusRecent = true;
				} else {
					if (serverLastUpdateDate.compareTo(localLastUpdateDate) == 1) {
						serveurPlusRecent = true;
					}
				}
				// When the status cannot be read, 500 is used, which takes the error branch.
				responseCode = 500;
				try {
					responseCode = cnx.getResponseCode();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Only codes above 400 abort here; 400 itself goes on to the branch below.
				if (responseCode > 400) {
					if (isCancelled()) {
						if (delegate != null) {
							delegate.updateDownloaderCheckedUpdateCodeWithIdCancel(ud,
									ud.getCurrentUpdateCode(),
									ud.getCurrentID());
						}					
					} else {
						if (delegate != null) {
							delegate
									.updateDownloaderCheckedUpdateCodeWithIdDidFailWithError(
											ud, ud.getCurrentUpdateCode(),
											ud.getCurrentID(),
											"PB-UPDATEDOWNLOADER-CHECK-RESPONSE-1");
						}
						lastCheckedUpdateCodeResults.put(updateCodeAndId,
								true);
						cnx.disconnect();
					}
					aborted = true;
				} else {
					if(isCancelled()) {
							if (delegate != null) {
								delegate.updateDownloaderCheckedUpdateCodeWithIdCancel(ud,
										ud.getCurrentUpdateCode(),
										ud.getCurrentID());
							}					
					}
					else {
					// Download is needed on 200 or a newer server date. If the size header was
					// missing (total 0), the delegate gets an error and the task aborts; otherwise
					// it is told the data is not up to date and the connection stays open for
					// readStream. Example: 304 with an older date gives up to date true.
					if ((responseCode == 200) || (serveurPlusRecent)) {
						if (delegate != null) {
							if (total==0) {
								delegate
										.updateDownloaderCheckedUpdateCodeWithIdDidFailWithError(
												ud, getCurrentUpdateCode(),
												getCurrentID(),
												"PB-UPDATEDOWNLOADER-CHECK-RESPONSE");
							} else {
								delegate
										.updateDownloaderCheckedUpdateCodeWithIdIsUpToDate(
												ud, getCurrentUpdateCode(),
												getCurrentID(), false);
							}
						}
						if (total==0) {

							cnx.disconnect();
							aborted = true;
						}
						/* On incrémente le nb Check ici */
						if(ud.controller != null){                                
							if( ud.controller.updateManagerShouldDownloadUpdateCodeWithId(ud.getCurrentUpdateCode(), ud.getCurrentID())){
							    UpdateManager.getInstance(context).incrementeNbCheck();
							}
						}
					} else {
						if (delegate != null) {
							delegate
									.updateDownloaderCheckedUpdateCodeWithIdIsUpToDate(
											ud, ud.getCurrentUpdateCode(),
											ud.getCurrentID(), true);
							lastCheckedUpdateCodeResults.put(updateCodeAndId,
									true);
						}
						cnx.disconnect();
						aborted = true;
					}
					}
				}
			}
			// Runs whatever the outcome above. A controller veto aborts, and the NONE code reports
			// an unknown-code error and aborts.
			if (updateCode != UpdateManager.CNUpdateCode.NONE) {
				if (ud.controller != null) {
					if (!ud.controller
							.updateManagerShouldDownloadUpdateCodeWithId(
									ud.getCurrentUpdateCode(),
									ud.getCurrentID())) {
						cnx.disconnect();
						aborted = true;
					}
				}
			} else {
				if (ud.delegate != null) {
					ud.delegate
							.updateDownloaderCheckedUpdateCodeWithIdDidFailWithError(
									ud, ud.getCurrentUpdateCode(),
									ud.getCurrentID(),
									"PB-UPDATEDOWNLOADER-CHECK-CODEUNKNOWN");
				}
				cnx.disconnect();
				aborted = true;
			}			
		}

		@SuppressLint("NewApi")
		private void readStream(InputStream in) {
			File downloadedFile;

			// create destination file in temp folder of application
			 
			 File root= new File(BDAccess.getExternalDir(),"tmp");
			 root.mkdirs();
			 try {
				downloadedFile = File.createTempFile("maj",".zip",root);
			} catch (IOException e1) {
				e1.printStackTrace();
				downloadedFile = new File(root,"maj.zip");
			    downloadedFile.delete();
			}
			try {
				
				final byte[] buffer = new byte[8192];

				int n = -1;
				step = 0;
				FileOutputStream fos = new FileOutputStream(
						downloadedFile);
				// Stops at end of stream or on cancel. Progress is bytes times 100 over total;
				// 40960 of 81920 bytes gives 50. total is never 0 here, since that case aborts in
				// handleResponse.
				while (-1 != (n = in.read(buffer)) && (!isCancelled())) {
					fos.write(buffer, 0, n);
					step += n;
					long calcule = (step*100)/total;
					publishProgress((int)calcule);
				}
				fos.flush();
				fos.close();
				// A partially written file is deleted when the task was cancelled.
				if(isCancelled()) {
					downloadedFile.delete();
					ud.connectionCancel("CancelDownload");					
				}
				
			} catch (IOException e) {
				if(isCancelled()) {
					downloadedFile.delete();
					ud.connectionCancel("CancelDownload");					
				}
				else {
				    ud.connectiondidFailWithError(e.getLocalizedMessage());
				    downloadedFile.delete();
				}
			}
			// prevent handler for uncompressor
			ud.downloadedData = downloadedFile;
			// downloadedData is set even when the file was deleted after a failure or cancel. The
			// delegate was cleared in those cases, so the finish callback is skipped.
			ud.connectionDidFinishLoading();			
		}

		@Override
		public void onProgressUpdate(Integer... progress) {
			// Runs on the UI thread and forwards the percentage with the current code and ID.
			if ((ud != null) && (delegate != null)) {
				ud.delegate.updateDownloaderProgressChangedForUpdateCodeWithId(ud, progress[0], ud.getCurrentUpdateCode(), ud.getCurrentID());
			}
		}
		/**
		 * Used by cancelDownload to close the connection of a running task.
		 */
		public HttpURLConnection getCnx() {
			return cnx;
		}

		// A task cancelled before it opened its connection reports the cancel here; one that opened
		// it reports its own end.
		@Override
		protected void onCancelled() {
			if (cnx == null) {
				ud.connectionCancel("CancelDownload");
			}
		}
		
	}
	/**
	 * Bytes written so far and the size from the cnv-zipsize header. Each task writes them on the
	 * outer instance.
	 */
	long step;
	long total ;
	int p;
}
