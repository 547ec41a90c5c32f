/*
 * Names string resources by constant and resolves them at run time through get. Each field's value
 * is the resource name to look up; all values start with wrd_, and in most the rest repeats the
 * field name, so code picks a resource by field while the lookup itself goes by string. Both get
 * overloads end in ResourceGetter.getString, the short one passing an empty argument array.
 */
package com.pelverex.cn;

import android.content.Context;

public class wrd {
	/**
	 * All fields here are compile-time String constants, so javac copies each value into every
	 * class that reads it; after a value changes, those classes must be recompiled or they keep
	 * asking for the old name.
	 */
	public static final String accueil = "wrd_accueil";
	public static final String ajouter = "wrd_ajouter";
	public static final String aucune_connexion_disponible = "wrd_aucune_connexion_disponible";
	public static final String aujourdhui = "wrd_aujourdhui";
	public static final String carte = "wrd_carte";
	public static final String connexion = "wrd_connexion";
	public static final String deconnexion = "wrd_deconnexion";
	public static final String demain = "wrd_demain";
	public static final String erreur = "wrd_erreur";
	public static final String erreur_de_connexion = "wrd_erreur_de_connexion";
	public static final String erreur_inconnue = "wrd_erreur_inconnue";
	public static final String favoris = "wrd_favoris";
	public static final String ferme = "wrd_ferme";
	public static final String indisponible = "wrd_indisponible";
	public static final String liste = "wrd_liste";
	public static final String mes_programmes = "wrd_mes_programmes";
	public static final String mon_compte = "wrd_mon_compte";
	public static final String mes_favoris = "wrd_mes_favoris";
	public static final String mon_espace_flashez = "wrd_mon_espace_flashez";
	public static final String ouvert = "wrd_ouvert";
	public static final String rechercher = "wrd_rechercher";
	public static final String recherche_en_cours = "wrd_recherche_en_cours";
	public static final String telecharger = "wrd_telecharger";
	public static final String telechargement = "wrd_telechargement";
	public static final String titre = "wrd_titre";

	/**
	 * Blank lines only split the fields into loose groups; nothing in this class reads the
	 * grouping, and declaration order has no effect on lookups.
	 */
	public static final String application_utilise_reseau_operateur = "wrd_application_utilise_reseau_operateur";
	public static final String connexion_en_cours = "wrd_connexion_en_cours";
	public static final String continuer = "wrd_continuer";
	public static final String se_connecter = "wrd_se_connecter";
	public static final String oui = "wrd_oui";
	public static final String non = "wrd_non";
	/**
	 * The value is the whole contract with the resources: a resource has to exist under exactly
	 * this string, and the field name plays no part in the lookup.
	 */
	public static final String mot_de_passe_est_vide = "wrd_mot_de_passe_est_vide";
	public static final String contenu_a_jour = "wrd_contenu_a_jour";
	public static final String mise_a_jour_en_cours = "wrd_mise_a_jour_en_cours";
	public static final String mise_a_jour_disponible_rubrique = "wrd_mise_a_jour_disponible_rubrique";
	public static final String validation_en_cours = "wrd_validation_en_cours";
	public static final String validation_echouee = "wrd_validation_echouee";
	public static final String validation_reussie = "wrd_validation_reussie";

	/**
	 * jamais and publicite stand alone between blank lines but follow the same wrd_ plus field
	 * name pattern as their neighbours.
	 */
	public static final String jamais = "wrd_jamais";
	public static final String publicite = "wrd_publicite";

	public static final String mise_a_jour_terminee = "wrd_mise_a_jour_terminee";
	public static final String veuillez_patienter = "wrd_veuillez_patienter";
	public static final String mise_a_jour = "wrd_mise_a_jour";
	public static final String mot_de_passe = "wrd_mot_de_passe";
	public static final String mot_de_passe_perdu = "wrd_mot_de_passe_perdu";
	public static final String mise_a_jour_fiche = "wrd_mise_a_jour_fiche";
	public static final String ok = "wrd_ok";
	public static final String prenom_est_vide = "wrd_prenom_est_vide";
	public static final String nom_est_vide = "wrd_nom_est_vide";
	public static final String email_est_incorrect = "wrd_email_est_incorrect";
	/**
	 * The civ_ fields and the plain madame, mademoiselle and monsieur fields below have separate
	 * values, so each resolves to its own resource even where the words look alike.
	 */
	public static final String civ_m = "wrd_civ_m";
	public static final String civ_madame = "wrd_civ_madame";
	public static final String civ_mademoiselle = "wrd_civ_mademoiselle";
	public static final String civ_mlle = "wrd_civ_mlle";
	public static final String civ_mme = "wrd_civ_mme";
	public static final String civ_monsieur = "wrd_civ_monsieur";
	public static final String madame = "wrd_madame";
	public static final String mademoiselle = "wrd_mademoiselle";
	public static final String monsieur = "wrd_monsieur";
	public static final String modifier = "wrd_modifier";
	public static final String code_postal = "wrd_code_postal";
	public static final String email = "wrd_email";
	public static final String email_star = "wrd_email_star";
	public static final String annuler = "wrd_annuler";
	public static final String prenom = "wrd_prenom";
	public static final String nom = "wrd_nom";
	public static final String erreur_mise_a_jour = "wrd_erreur_mise_a_jour";
	/**
	 * Here the field says email but the value says login: callers write
	 * wrd.email_ou_password_incorrect and the lookup asks for wrd_login_ou_password_incorrect, so
	 * a resource renamed after the field would no longer be found.
	 */
	public static final String email_ou_password_incorrect = "wrd_login_ou_password_incorrect";
	public static final String dernieres_mises_a_jour = "wrd_dernieres_mises_a_jour";
	public static final String afficher_plus = "wrd_afficher_plus";
	public static final String voir_les_suivants = "wrd_voir_les_suivants";
	public static final String voir_le_dernier = "wrd_voir_le_dernier";
	/**
	 * The value spells telechergement, unlike the field; the lookup goes by the value, so the
	 * resource name must keep that spelling.
	 */
	public static final String telechargement_en_cours = "wrd_telechergement_en_cours";
	public static final String ville = "wrd_ville";
	public static final String vos_informations = "wrd_vos_informations";
	public static final String mes_informations = "wrd_mes_informations";
	/**
	 * Any placeholders these date_ resources hold are filled from the formatArgs a caller passes
	 * to the three-argument get; the two-argument get passes an empty array.
	 */
	public static final String date_du_a_au_a = "wrd_date_du_a_au_a";
	public static final String date_du_au = "wrd_date_du_au";
	public static final String date_le = "wrd_date_le";
	public static final String date_le_a = "wrd_date_le_a";
	public static final String date_le_de_a = "wrd_date_le_de_a";
	public static final String dans_une_semaine = "wrd_dans_une_semaine";
	public static final String dans_plus_dune_semaine = "wrd_dans_plus_dune_semaine";
	public static final String ouverture_en_cours = "wrd_ouverture_en_cours";
	public static final String confirmer_appel_numero = "wrd_confirmer_appel_numero";
	public static final String ecrire = "wrd_ecrire";
	public static final String appeler = "wrd_appeler";
	public static final String telephoner = "wrd_telephoner";
	public static final String geolocalisation = "wrd_geolocalisation";
	/**
	 * The onglet_ fields keep the same prefix in field and value, so searching the resources for
	 * wrd_onglet_ finds these seven and onglet_autres_guides further down.
	 */
	public static final String onglet_fiche = "wrd_onglet_fiche";
	public static final String onglet_carte = "wrd_onglet_carte";
	public static final String onglet_etapes = "wrd_onglet_etapes";
	public static final String onglet_pratique = "wrd_onglet_pratique";
	public static final String onglet_proche = "wrd_onglet_proche";
	public static final String onglet_credits = "wrd_onglet_credits";
	public static final String onglet_version = "wrd_onglet_version";
	public static final String ajout_contact_echec = "wrd_ajout_contact_echec";
	public static final String contact_ajoute = "wrd_contact_ajoute";
	public static final String ouvrir_contact = "wrd_ouvrir_contact";
	public static final String adresse = "wrd_adresse";
	public static final String reinitialiser = "wrd_reinitialiser";
	public static final String ajouter_aux_favoris = "wrd_ajouter_aux_favoris";
	public static final String supprimer_des_favoris = "wrd_supprimer_des_favoris";
	/**
	 * Field and value both end in annule here, while integration_annulee further down maps to
	 * wrd_integration_annule; each lookup uses its own value.
	 */
	public static final String mise_a_jour_annule = "wrd_mise_a_jour_annule";
	public static final String erreur_dans_le_formulaire = "wrd_erreur_dans_le_formulaire";
	public static final String une_erreur_s_est_produite = "wrd_une_erreur_s_est_produite";
	public static final String connexion_annulee = "wrd_connexion_annulee";
	public static final String impossible_continuer_sans_connecter = "wrd_impossible_continuer_sans_connecter";
	public static final String creer_mon_profil = "wrd_creer_mon_profil";
	public static final String fiche_supprimee_favoris = "wrd_fiche_supprimee_favoris";
	public static final String fiche_ajoutee_favoris = "wrd_fiche_ajoutee_favoris";
	public static final String tel_introuvable = "wrd_tel_introuvable";
	public static final String point_de_rendez_vous = "wrd_point_de_rendez_vous";
	public static final String mon_profil = "wrd_mon_profil";
	public static final String modifier_mon_mot_de_passe = "wrd_modifier_mon_mot_de_passe";
	public static final String changer_de_mot_de_passe = "wrd_changer_de_mot_de_passe";
	public static final String ancien_mot_de_passe = "wrd_ancien_mot_de_passe";
	public static final String ancien_mot_de_passe_est_vide = "wrd_ancien_mot_de_passe_est_vide";
	public static final String ancien_mot_de_passe_star = "wrd_ancien_mot_de_passe_star";
	public static final String nouveau_mot_de_passe = "wrd_nouveau_mot_de_passe";
	public static final String nouveau_mot_de_passe_est_vide = "wrd_nouveau_mot_de_passe_est_vide";
	public static final String votre_nouveau_mot_de_passe = "wrd_votre_nouveau_mot_de_passe";
	public static final String deux_mots_de_passe_differents = "wrd_deux_mots_de_passe_differents";
	public static final String valider = "wrd_valider";
	public static final String modification_effectuee = "wrd_modification_effectuee";
	/**
	 * The _x_fois field and the one after it are separate names; the caller picks one, and any
	 * value inserted into the text comes through the formatArgs of get.
	 */
	public static final String cette_offre_sera_encore_utilisable_x_fois = "wrd_cette_offre_sera_encore_utilisable_x_fois";
	public static final String cette_offre_sera_encore_utilisable = "wrd_cette_offre_sera_encore_utilisable";
	public static final String cette_offre_ne_sera_plus_utilisable = "wrd_cette_offre_ne_sera_plus_utilisable";
	public static final String precedent = "wrd_precedent";
	public static final String onglet_autres_guides = "wrd_onglet_autres_guides";
	public static final String tous = "wrd_tous";

	public static final String puce_fleche = "wrd_puce_fleche";
	public static final String integration_des_donnees = "wrd_integration_des_donnees";
	/**
	 * The field ends in annulee, the value in annule; code referring to integration_annulee
	 * therefore reads the resource wrd_integration_annule.
	 */
	public static final String integration_annulee = "wrd_integration_annule";

	/**
	 * These names are plain constants like the rest; adding one means adding both the field and a
	 * resource under exactly the same value.
	 */
	public static final String mise_a_jour_complete_guide_avec_diaporamas = "wrd_mise_a_jour_complete_guide_avec_diaporamas";
	public static final String mise_a_jour_rapide_guide_sans_diaporamas = "wrd_mise_a_jour_rapide_guide_sans_diaporamas";
	public static final String telechargement_diaporama_en_cours = "wrd_telechargement_diaporama_en_cours";
	public static final String defaut_donnee_audio = "wrd_defaut_donnee_audio";
	public static final String defaut_donnee_video = "wrd_defaut_donnee_video";
	public static final String defaut_bonus_audio = "wrd_defaut_bonus_audio";

	public static final String telechargement_video_en_cours = "wrd_telechargement_video_en_cours";
	public static final String telechargement_commentaire_audio_en_cours = "wrd_telechargement_commentaire_audio_en_cours";
	public static final String validation = "wrd_validation";

	/**
	 * jeux here and mon_espace_jeux further down are distinct constants with distinct values, so
	 * each needs its own resource.
	 */
	public static final String jeux = "wrd_jeux";
	public static final String mot_de_passe_star = "wrd_mot_de_passe_star";
	public static final String confirmation = "wrd_confirmation";
	public static final String confirmation_star = "wrd_confirmation_star";
	public static final String mauvaise_reponse = "wrd_mauvaise_reponse";
	public static final String mauvaise_reponse_sans_info = "wrd_mauvaise_reponse_sans_info";
	public static final String bonne_reponse = "wrd_bonne_reponse";
	public static final String vous_avez_debloque = "wrd_vous_avez_debloque";
	public static final String saisir_un_code = "wrd_saisir_un_code";
	public static final String recompense_images = "wrd_recompense_images";
	public static final String recompense_videos = "wrd_recompense_videos";
	public static final String recompense_commentaires_audio = "wrd_recompense_commentaires_audio";
	public static final String derniere_mise_a_jour = "wrd_derniere_mise_a_jour";
	public static final String jeu_resultats_envoyes_success = "wrd_jeu_resultats_envoyes_success";

	/**
	 * puis_validez, choix_audio and the jeu_ fields follow the prefix rule; the jeu_parcours_
	 * values share that longer prefix too, so they sit together when resources are sorted by name.
	 */
	public static final String puis_validez = "wrd_puis_validez";
	public static final String choix_audio = "wrd_choix_audio";
	public static final String jeu_progress = "wrd_jeu_progress";
	public static final String jeu_parcours_vous_avez_valide_etape = "wrd_jeu_parcours_vous_avez_valide_etape";
	public static final String jeu_parcours_etape_validee = "wrd_jeu_parcours_etape_validee";
	public static final String jeu_parcours_etape_non_validee = "wrd_jeu_parcours_etape_non_validee";
	public static final String jeu_parcours_termine_envoyer = "wrd_jeu_parcours_termine_envoyer";
	public static final String jeu_parcours_etape_non_validee_reessayer = "wrd_jeu_parcours_etape_non_validee_reessayer";
	public static final String jeu_envoyer_resultats = "wrd_jeu_envoyer_resultats";
	public static final String jeu_bravo = "wrd_jeu_bravo";
	public static final String jeu_reenvoyer_resultats = "wrd_jeu_reenvoyer_resultats";
	public static final String tag_non_reconnu = "wrd_tag_non_reconnu";
	public static final String mon_espace_jeux = "wrd_mon_espace_jeux";
	public static final String click_n_visit = "wrd_click_n_visit";
	public static final String choix_application_envoi_mail = "wrd_choix_application_envoi_mail";
	public static final String sujet_email_demande = "wrd_sujet_email_demande";
	public static final String contenu_email_demande = "wrd_contenu_email_demande";
	public static final String choix_appeler_ajouter = "wrd_choix_appeler_ajouter";
	public static final String des_erreurs_se_sont_produites = "wrd_des_erreurs_se_sont_produites";
	
	/**
	 * nmagik and the two fields after it share the wrd_nmagik prefix in their values; like every
	 * field, they are only names until get resolves them.
	 */
	public static final String nmagik = "wrd_nmagik";
	public static final String nmagik_secouer = "wrd_nmagik_secouer";
	public static final String nmagik_cliquer = "wrd_nmagik_cliquer";

	/**
	 * cette_offre_est_epuisee and offre_epuisee have separate values, so their texts differ or
	 * match only as the resources define them.
	 */
	public static final String cette_offre_est_epuisee = "wrd_cette_offre_est_epuisee";
	public static final String telechargement_offre_en_cours = "wrd_telechargement_offre_en_cours";
	public static final String offre_epuisee = "wrd_offre_epuisee";
	
	public static final String telechargement_jeu_en_cours = "wrd_telechargement_jeu_en_cours";
	
	/**
	 * autoriser and refuser are standalone names too; nothing in this class links them to
	 * autoriser_application_utiliser_position, so a caller must pick each one.
	 */
	public static final String autoriser_application_utiliser_position = "wrd_autoriser_application_utiliser_position";
	public static final String autoriser = "wrd_autoriser";
	public static final String refuser = "wrd_refuser";
	
	/**
	 * Last constant; new ones can go anywhere in the class, since get never enumerates the fields
	 * and only the string passed to it matters.
	 */
	public static final String actualisation_des_evenements_en_cours = "wrd_actualisation_des_evenements_en_cours";


	/**
	 * Form for resources with no arguments: it builds an empty Object array and calls the varargs
	 * overload, so both forms reach ResourceGetter.getString the same way.
	 */
	public static String get(final Context ctx, final String name) {
		return get(ctx, name, new Object[] {});
	}

	/**
	 * Récupère une ressource string par son nom, formatée avec les
	 * arguments donnés.
	 */
	public static String get(final Context ctx, final String name,
			final Object... formatArgs) {
		// The Context, name and argument array are passed on as they are; nothing here checks that
		// name is one of the constants above, so any string, a literal included, can be looked up.
		return ResourceGetter.getString(ctx, name, formatArgs);
	}
}
