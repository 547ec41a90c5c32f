/*
 * Turns an object's phone number or e-mail address into an external activity. A phone number first
 * goes through a two-choice dialog (call, or add to contacts), while an address goes straight to a
 * chooser of mail apps. The activity launches the intents, and the object id only feeds the
 * tracking codes. Each action is tracked only after startActivity returns, and a missing handling
 * app is logged rather than thrown, so the caller never sees that failure.
 */
package com.pelverex.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.pelverex.cn.business.Objet;

/**
 * Lance les actions externes d'un objet : appel (ou ajout aux contacts) et envoi d'e-mail.
 */
public class CNExternalActionLauncher {

	private Activity activity;
	private String idObjet;

	/**
	 * The id is used only to build the tracking strings, never in the intents themselves.
	 */
	public CNExternalActionLauncher(Activity activity, String idObjet) {
		this.activity = activity;
		this.idObjet = idObjet;
	}

	/**
	 * Propose d'appeler le numéro ou d'ajouter l'objet aux contacts.
	 */
	public void tel(final String tel, final Objet objet) {
		// Item order matters: onClick maps index 0 to the call and any other index to the contact
		// creation.
		String[] items = new String[] { wrd.get(activity, wrd.appeler), wrd.get(activity, wrd.ajouter) };
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(wrd.get(activity, wrd.choix_appeler_ajouter));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					appeler(tel);
				} else {
					ajouterContact(tel, objet);
				}
				// Closes the list dialog once the chosen intent has been started or its failure
				// logged.
				dialog.cancel();
			}
		});
		// A null listener means the cancel button only dismisses the dialog.
		builder.setNegativeButton(wrd.get(activity, wrd.annuler), null);
		builder.show();
	}

	/**
	 * Ouvre le choix de l'application d'envoi d'e-mail, avec le sujet et le corps de la demande.
	 */
	public void email(String email, Objet objet) {
		// Only the subject and the body are percent-encoded, and the address is inserted as given.
		// The subject takes the object's label as format argument, and the body takes the app name
		// read from the string resources.
		String uriText = String.format("mailto:%1$s?subject=%2$s&body=%3$s", email,
				Uri.encode(wrd.get(activity, wrd.sujet_email_demande, objet.getLibelle())),
				Uri.encode(wrd.get(activity, wrd.contenu_email_demande, ResourceGetter.getString(activity, "app_name"))));
		Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uriText));
		try {
			activity.startActivity(Intent.createChooser(mailIntent, wrd.get(activity, wrd.choix_application_envoi_mail)));
			CnCore.track(CnTrackingCodes.EVENT_CLIC, String.format(CnTrackingCodes.ESPACE_FICHE, idObjet), String.format(CnTrackingCodes.ELEMENT_OBJET, idObjet));
		} catch (ActivityNotFoundException e) {
			Log.e(ResourceGetter.getString(activity, "app_name"), "No e-mail application", e);
		}
	}

	private void appeler(String tel) {
		try {
			// ACTION_CALL starts the call at once, without the dialer step, and tel is appended
			// unencoded to the tel: URI.
			activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel)));
			CnCore.track(String.format(CnTrackingCodes.EVENT_TELEPHONE, tel), String.format(CnTrackingCodes.ESPACE_FICHE, idObjet), String.format(CnTrackingCodes.ELEMENT_OBJET, idObjet));
		} catch (ActivityNotFoundException e) {
			Log.e(ResourceGetter.getString(activity, "app_name"), ResourceGetter.getString(activity, "wrd_tel_introuvable"), e);
		}
	}

	/**
	 * Ouvre la création de contact pré-remplie avec le nom, le téléphone, l'e-mail et l'adresse de l'objet.
	 */
	private void ajouterContact(String tel, Objet objet) {
		Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
		intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.NAME, objet.getLibelle());
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, tel);
		intent.putExtra(ContactsContract.Intents.Insert.EMAIL, objet.getEmail());
		String adresse = "";
		// Joins the non-empty parts with single spaces and skips null or empty ones. For address
		// "A", postcode null and city "B" the result is "A B", and with all three missing an empty
		// string is sent.
		for (String s : new String[] { objet.getAdresse(), objet.getCP(), objet.getVille() }) {
			if (s != null && s.length() > 0) {
				adresse += (adresse.length() > 0 ? " " : "") + s;
			}
		}
		intent.putExtra(ContactsContract.Intents.Insert.POSTAL, adresse);
		try {
			activity.startActivity(intent);
			CnCore.track(CnTrackingCodes.EVENT_AJOUT_CONTACT, String.format(CnTrackingCodes.ESPACE_FICHE, idObjet), String.format(CnTrackingCodes.ELEMENT_OBJET, idObjet));
		} catch (ActivityNotFoundException e) {
			Log.e(ResourceGetter.getString(activity, "app_name"), ResourceGetter.getString(activity, "wrd_ajout_contact_echec"), e);
		}
	}
}
