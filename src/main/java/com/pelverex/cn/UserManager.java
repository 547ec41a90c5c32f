/*
 * Keeps a single shared instance that reads the logged user once, from the user database, while
 * holding the user database monitor. Later calls return that cached user. A new instance is built
 * only on first use or when a different application context is passed in.
 */
package com.pelverex.cn;

import android.content.Context;

/**
 * Knows the user logged in on this device: the user recorded in the user database, read once
 * when the instance is created (per application context). Nobody is logged in when none is recorded.
 */
public class UserManager {

	private static UserManager instance;

	/** E-mail of the logged user (null when nobody is logged in); the id of its user updates. */
	public String loginEmail;

	private Utilisateur loggedUser;

	private Context context;

	private UserManager(Context context) {
		this.context = context;
		BDAccess db = new BDAccess(context);
		// Open, read and close all happen under the same monitor that UpdateUploader takes while
		// reading the user database file.
		synchronized (BDAccess.getDbUserPath()) {
			db.openDbUser();
			loggedUser = db.getUtilisateurConnecte();
			db.closeDbUser();
		}
		loginEmail = loggedUser == null ? null : loggedUser.getEmailUtilisateur();
	}

	public static synchronized UserManager getInstance(Context context) {
		// The instance is compared by application context. Calls from several activities of one
		// application therefore share the same instance and the same cached user.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new UserManager(context.getApplicationContext());
		}
		return instance;
	}

	public boolean isLoggedIn() {
		return loggedUser != null;
	}

	public Utilisateur getLoggedUser() {
		return loggedUser;
	}
}
