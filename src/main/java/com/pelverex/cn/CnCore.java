/*
 * Process-wide holder created by the first getInstance(Context). Its constructor loads the
 * rubriques and two guide flags from the database, then subscribes to GPS and network location
 * updates on the main looper. The location listener only overwrites currentLocation, and readers
 * copy that volatile field once before using it. rechargerListeRubriques builds fresh collections
 * and swaps them in, so callers holding the old map or list keep a consistent snapshot. The
 * connection state is set by outside callers, and the tracking calls only write to the log.
 */
package com.pelverex.cn;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Cœur de l'application (singleton) : les rubriques lues en base, la position courante donnée
 * par le LocationManager d'Android, l'état de connexion et le suivi d'audience.
 */
public class CnCore {

	/**
	 * Updates are requested no more often than every 30000 ms and only after a move of 20 metres.
	 */
	private static final long LOCATION_MIN_TIME = 30000;
	private static final float LOCATION_MIN_DISTANCE = 20;

	/**
	 * Replaced by getInstance(Context) whenever the resolved context differs, and each new
	 * instance registers its own location listener.
	 */
	private static CnCore instance = null;

	private Context context;
	private volatile HashMap<Integer, Rubrique> listeRubriques = new HashMap<Integer, Rubrique>();
	private volatile ArrayList<Rubrique> sortedListeRubriques = new ArrayList<Rubrique>();
	private volatile boolean princIsLast = false;
	private volatile boolean nmagikFirst = false;
	private volatile Location currentLocation = null;
	private boolean connected = false;

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			currentLocation = location;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/** null tant qu'aucun contexte n'a créé l'instance. */
	public static CnCore getInstance() {
		return instance;
	}

	/** L'instance est liée au contexte de l'application. */
	public static synchronized CnCore getInstance(Context context) {
		// Using the application context keeps the singleton from holding an activity; the given
		// context is kept only when it has no application context.
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// A new instance is built when none exists or when its context is not the resolved one. In
		// the usual case of a single application context, one instance is kept.
		if (instance == null || instance.context != app) {
			instance = new CnCore(app);
		}
		return instance;
	}

	private CnCore(Context context) {
		this.context = context;
		rechargerListeRubriques();
		demarrerLocalisation();
	}

	/** Relit les rubriques et les paramètres du guide dans la base principale. */
	public void rechargerListeRubriques() {
		ArrayList<Rubrique> liste = new ArrayList<Rubrique>();
		BDAccess db = new BDAccess(context);
		// Locks on the object returned by BDAccess.getDbPath() while the database is open, so
		// other code locking the same object waits meanwhile.
		synchronized (BDAccess.getDbPath()) {
			db.open();
			db.remplirListeRubriques(liste);
			// A parameter counts as true only when its stored value is exactly "1"; a missing or
			// other value gives false.
			princIsLast = "1".equals(db.getParametre("princIsLast"));
			nmagikFirst = "1".equals(db.getParametre("nmagikFirst"));
			db.close();
		}
		// The map key is the rubrique id parsed as an Integer, so a non-numeric id throws
		// NumberFormatException here. With duplicate ids the later rubrique wins in the map, while
		// the sorted list keeps both.
		HashMap<Integer, Rubrique> map = new HashMap<Integer, Rubrique>();
		for (Rubrique r : liste) {
			map.put(Integer.valueOf(r.getID()), r);
		}
		Collections.sort(liste);
		// Both fields are replaced only after the new data is complete, so readers never see a
		// half-filled collection.
		listeRubriques = map;
		sortedListeRubriques = liste;
	}

	/** Les rubriques par id. */
	public HashMap<Integer, Rubrique> getListeRubriques() {
		return listeRubriques;
	}

	/** Les rubriques triées par ordre (une copie). */
	public ArrayList<Rubrique> getSortedListeRubriques() {
		return new ArrayList<Rubrique>(sortedListeRubriques);
	}

	public Rubrique getRubriqueById(Integer idRubrique) {
		return listeRubriques.get(idRubrique);
	}

	/** Rubrique principale d'un objet : la dernière trouvée plutôt que la première. */
	public boolean getPrincIsLast() {
		return princIsLast;
	}

	/** La première fille de la rubrique nMagik est la liste nMagik elle-même. */
	public boolean isNmagikFirst() {
		return nmagikFirst;
	}

	public boolean isUserActif() {
		return ResourceGetter.getBoolean(context, "CNUtilisateursActif");
	}

	// ==== Localisation ====

	private void demarrerLocalisation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return;
		}
		// GPS is checked before network. A last known fix replaces the current one only when its
		// timestamp is more recent.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				if (lm.isProviderEnabled(provider)) {
					Location l = lm.getLastKnownLocation(provider);
					if (l != null && (currentLocation == null || l.getTime() > currentLocation.getTime())) {
						currentLocation = l;
					}
					lm.requestLocationUpdates(provider, LOCATION_MIN_TIME, LOCATION_MIN_DISTANCE, locationListener, Looper.getMainLooper());
				}
			} catch (SecurityException e) {
				Log.e("CnCore", "Localisation non autorisée (" + provider + ")");
			}
		}
	}

	/** Vrai dès qu'une position est connue. */
	public boolean isGeolocalised() {
		return currentLocation != null;
	}

	public GPSPoint getCurrentLocation() {
		Location l = currentLocation;
		// The volatile field is read once into l, so the null check and the conversion use the
		// same fix even if the listener replaces it meanwhile.
		return l == null ? null : new GPSPoint(l.getLatitude(), l.getLongitude());
	}

	public Location getCurrentSDKLocation() {
		return currentLocation;
	}

	public GeoPoint getCurrentLocationE6() {
		GPSPoint p = getCurrentLocation();
		return p == null ? null : p.getGeoPoint();
	}

	// ==== Connexion ====

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	// ==== Suivi d'audience ====
	// Le service d'analyse d'audience n'est pas fourni avec ce code : son remplaçant est le journal.

	public static void track(String event, String from, String on) {
		Log.d("CnTracking", "event=" + event + " from=" + from + " on=" + on);
	}

	public static void startTrackingSession() {
		Log.d("CnTracking", "session started");
	}
}
