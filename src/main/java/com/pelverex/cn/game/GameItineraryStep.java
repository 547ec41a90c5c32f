/*
 * Holds one itinerary step with its per-visit step id and a validated flag. Both are fixed when
 * GameItinerary builds it from its plist and its preferences.
 */
package com.pelverex.cn.game;

/**
 * One step of an itinerary game: the step id inside the visit and whether the player
 * validated it.
 */
public class GameItineraryStep {

	private int idEtape;
	private boolean checked;

	public GameItineraryStep(int idEtape, boolean checked) {
		this.idEtape = idEtape;
		this.checked = checked;
	}

	public int getIdEtape() {
		return idEtape;
	}

	public boolean isChecked() {
		return checked;
	}
}
