/*
 * Holds the e-mail of a user read from the user database. UserManager takes its loginEmail from
 * this value.
 */
package com.pelverex.cn;

/**
 * The user logged in on this device (user database).
 */
public class Utilisateur {

	private String emailUtilisateur;

	public Utilisateur(String emailUtilisateur) {
		this.emailUtilisateur = emailUtilisateur;
	}

	public String getEmailUtilisateur() {
		return emailUtilisateur;
	}
}
