/*
 * Represents a place Objet that can also be a step of visits. It adds a map from each visit's
 * object id to the place's step id in that visit, on top of everything Objet holds.
 */
package com.pelverex.cn.business;

import java.util.HashMap;

/**
 * A place. A place can be a step of several visits; it keeps its step id for each visit
 * (keyed by the visit's object id, e.g. "VISI-0000000042").
 */
public class Lieu extends Objet {

	/**
	 * One entry per visit the place belongs to. A place outside any visit has an empty map.
	 */
	private HashMap<String, Integer> idsEtape = new HashMap<String, Integer>();

	public Lieu(String id, String libelle, String descriptionDetaillee, String descriptionResumee, String qualification,
			double distance, byte[] image, String adresse, String cp, String ville,
			String informations, double latitude, double longitude, String tel, String email) {
		super(id, libelle, descriptionDetaillee, descriptionResumee, qualification, distance, image, adresse, cp, ville, informations, latitude, longitude, tel, email);
	}

	public void setIdEtape(String idObjetVisite, int idEtape) {
		// Calling this again for the same visit replaces the earlier step id.
		idsEtape.put(idObjetVisite, idEtape);
	}

	/**
	 * The step id of this place in the given visit; 0 when the place is no step of it.
	 */
	public int getIdEtape(String idObjetVisite) {
		Integer id = idsEtape.get(idObjetVisite);
		// Example: after setIdEtape("VISI-0000000042", 3), that id returns 3, and any other visit
		// id returns 0.
		return id == null ? 0 : id;
	}
}
