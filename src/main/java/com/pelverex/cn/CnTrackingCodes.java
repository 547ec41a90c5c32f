/*
 * Constant strings only, nothing computed here. A code takes its arguments in slot order, so a
 * two-slot code needs two values: formatting ESPACE_LISTE_RECHERCHE with "A" and "B" yields
 * "ListeRecherche_A_B". A code without %s is passed to track as it stands. The same code may serve
 * both as the event of one call and, once formatted, as a part of another, as OngletEtapesActivity
 * does with EVENT_CLIC, ESPACE_FICHE and ELEMENT_OBJET.
 */
package com.pelverex.cn;

/**
 * Tracking codes handed to CnCore.track(event, from, on). Codes with %s are completed with
 * String.format by their callers: EVENT_* name what happened, ESPACE_* the screen it happened
 * on, ELEMENT_* the thing it happened to.
 */
public class CnTrackingCodes {

	// Évènements
	public static final String EVENT_AFFICHE = "Affiche";
	public static final String EVENT_CLIC = "Clic";
	/**
	 * One slot, so formatting with a tab's name gives "Onglet_" followed by that name.
	 */
	public static final String EVENT_ONGLET = "Onglet_%s";
	public static final String EVENT_TELEPHONE = "Telephone_%s";
	public static final String EVENT_AJOUT_CONTACT = "AjoutContact";
	public static final String EVENT_AJOUT_FAVORIS = "AjoutFavoris";
	public static final String EVENT_SUPPRESSION_FAVORIS = "SuppressionFavoris";
	public static final String EVENT_MAJ_DEBUT = "MajDebut";
	public static final String EVENT_MAJ_COMPLETE = "MajComplete";
	public static final String EVENT_MAJ_ANNULE = "MajAnnule";

	// Espaces
	public static final String ESPACE_CHARGEMENT = "Chargement";
	public static final String ESPACE_MAJ = "MiseAJour";
	/**
	 * ESPACE_PUB and ELEMENT_PUB share the pattern "Pub_%s", so the formatted text alone does not
	 * tell screen from element; only its argument position in track does.
	 */
	public static final String ESPACE_PUB = "Pub_%s";
	public static final String ESPACE_FICHE = "Fiche_%s";
	public static final String ESPACE_LISTE_OBJET = "ListeObjet_%s";
	public static final String ESPACE_CARTE_OBJET = "CarteObjet_%s";
	/**
	 * Two slots, filled in order, as in ESPACE_CARTE_RECHERCHE below.
	 */
	public static final String ESPACE_LISTE_RECHERCHE = "ListeRecherche_%s_%s";
	public static final String ESPACE_CARTE_RECHERCHE = "CarteRecherche_%s_%s";
	public static final String ESPACE_LISTE_OBJET_LIE = "ListeObjetLie_%s";
	public static final String ESPACE_CARTE_OBJET_LIE = "CarteObjetLie_%s";
	public static final String ESPACE_LISTE_OBJET_PROCHE = "ListeObjetProche_%s";

	// Éléments
	public static final String ELEMENT_OBJET = "Objet_%s";
	public static final String ELEMENT_MAJ = "Maj_%s";
	public static final String ELEMENT_PUB = "Pub_%s";
	/**
	 * Two slots, unlike ELEMENT_PUB, so callers must pass two values.
	 */
	public static final String ELEMENT_PUB_PLUS = "Pub_%s_%s";
	public static final String ELEMENT_MULTIMEDIA = "Multimedia_%s";
	public static final String ELEMENT_LISTE_OBJET = "ListeObjet_%s";
	public static final String ELEMENT_LISTE_OBJET_LIE = "ListeObjetLie_%s";
}
