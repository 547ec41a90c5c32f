/*
 * Represents a JEU Multimedia whose bytes are a property list. The constructor reads the game type
 * from that plist once. getPList is shared with subclasses, which read further keys from the same
 * root dictionary. Unreadable data, a missing type and an unknown type all end in a null typeJeu
 * rather than an exception.
 */
package com.pelverex.cn.game;

import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.pelverex.cn.business.Multimedia;

/**
 * A game: a Multimedia of type JEU whose data is a property list. Keys read here:
 * <ul>
 * <li>"type" (string): the game type, one of ERREURS, ORDRE, QCM, PUZZLE, ITINERAIRE;</li>
 * <li>"steps" (array, itinerary games only): one dictionary per step, with "idEtape" (integer),
 * the step id inside the visit (see GameItinerary).</li>
 * </ul>
 */
public class Game extends Multimedia {

	public static final long serialVersionUID = 1L;

	public enum TypeJeu {
		ERREURS, ORDRE, QCM, PUZZLE, ITINERAIRE
	}

	/**
	 * null when the data is missing, unreadable, has no "type", or names a type not in TypeJeu.
	 */
	public TypeJeu typeJeu;

	public Game(String id_objet_p, String id_multimedia_p,
			byte[] jeu_data_p, String desc_lang_p, int ordre_p,
			String date_derniere_modification) {
		super(id_objet_p, id_multimedia_p, Type.JEU,
				jeu_data_p, desc_lang_p, ordre_p, date_derniere_modification);
		// Read once at construction, from the same bytes passed to Multimedia.
		typeJeu = getTypeJeuFromPList(jeu_data_p);
	}

	/**
	 * The root dictionary of the game data; null when there is no data or it is no plist
	 * dictionary.
	 */
	protected static NSDictionary getPList(byte[] data) {
		// Parsing is skipped for null or empty data.
		if(data == null || data.length == 0) return null;
		try {
			NSObject root = PropertyListParser.parse(data);
			// A plist whose root is an array or a scalar also gives null.
			if(root instanceof NSDictionary) return (NSDictionary)root;
		} catch (Exception e) {
			Log.e("Game", "Données de jeu illisibles : " + e.getMessage());
		}
		return null;
	}

	/**
	 * The game type stored under "type"; null when missing or unknown.
	 */
	public static TypeJeu getTypeJeuFromPList(byte[] data) {
		NSDictionary root = getPList(data);
		NSObject type = root == null ? null : root.objectForKey("type");
		if(type != null) {
			try {
				// The value is uppercased before valueOf, so "puzzle" gives PUZZLE. A name outside
				// the enum, such as "memo", is logged and gives null.
				return TypeJeu.valueOf(type.toString().toUpperCase());
			} catch (IllegalArgumentException e) {
				Log.e("Game", "Type de jeu inconnu : " + type);
			}
		}
		return null;
	}
}
