/*
 * Holds one step of a visit, built once from five values and never changed afterwards. ordre gives
 * the step's place among the visit's steps, and idEtape is the per-visit step number.
 */
package com.pelverex.cn.business;

/**
 * One step of a visit: its id inside the visit, its order, its label and the object it shows
 * (null when the step has no object).
 */
public class Etape {

	private int idVisite;
	private int idEtape;
	private int ordre;
	private String idObjet;
	private String libelleEtape;

	public Etape(int idVisite, int idEtape, int ordre, String idObjet, String libelleEtape) {
		this.idVisite = idVisite;
		this.idEtape = idEtape;
		this.ordre = ordre;
		this.idObjet = idObjet;
		this.libelleEtape = libelleEtape;
	}

	public int getIdVisite() {
		return idVisite;
	}

	public int getIdEtape() {
		return idEtape;
	}

	public int getOrdre() {
		return ordre;
	}

	public String getIdObjet() {
		return idObjet;
	}

	public String getLibelleEtape() {
		return libelleEtape;
	}
}
