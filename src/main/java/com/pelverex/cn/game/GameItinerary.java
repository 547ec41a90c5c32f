/*
 * Represents a game whose constructor also builds the list of steps. It reads the steps from the
 * plist's "steps" array and, for each step, looks up in private preferences whether the player has
 * already validated it. The checked flags are read only here, so a step validated later shows up
 * only in a newly built GameItinerary.
 */
package com.pelverex.cn.game;

import android.content.Context;
import android.content.SharedPreferences;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An itinerary game: the steps listed under "steps" in its plist data (see Game). Whether the
 * player validated a step is kept on the device in the shared preferences PREFS_NAME under
 * "<idJeu>_<idEtape>" (written by the game screen when a step is scanned).
 */
public class GameItinerary extends Game {

	public static final long serialVersionUID = 1L;

	public static final String PREFS_NAME = "GameItinerary";

	/**
	 * Not serialized; only the constructor fills it.
	 */
	private transient List<GameItineraryStep> steps;

	public GameItinerary(Context context, String id_objet_p, String id_jeu_p,
			byte[] jeu_data_p, String desc_lang_p, int ordre_p,
			String date_derniere_modification) {
		super(id_objet_p, id_jeu_p, jeu_data_p, desc_lang_p, ordre_p, date_derniere_modification);
		steps = new ArrayList<GameItineraryStep>();
		// Read with false as the default, so a step never written in these preferences counts as
		// not validated.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		NSDictionary root = getPList(jeu_data_p);
		NSObject arr = root == null ? null : root.objectForKey("steps");
		// A missing "steps" key, or one that is not an array, leaves the list empty.
		if(arr instanceof NSArray) {
			for(NSObject o : ((NSArray)arr).getArray()) {
				if(o instanceof NSDictionary) {
					NSObject id = ((NSDictionary)o).objectForKey("idEtape");
					// Entries that are not dictionaries, or whose idEtape is not a number, are
					// skipped without an error.
					if(id instanceof NSNumber) {
						int idEtape = ((NSNumber)id).intValue();
						// Example: for game id "12", the step with idEtape 3 reads the key "12_3".
						steps.add(new GameItineraryStep(idEtape, prefs.getBoolean(id_jeu_p + "_" + idEtape, false)));
					}
				}
			}
		}
	}

	public List<GameItineraryStep> getSteps() {
		return steps;
	}
}
