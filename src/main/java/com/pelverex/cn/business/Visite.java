/*
 * Objet for a visit that adds a JSON trace string and keeps its own copy of the address, which
 * getAdresse returns. It also makes the latitude and longitude setters public.
 */
package com.pelverex.cn.business;

public class Visite extends Objet {
	private String adresse;
	private String jsonTrace;
	
	public Visite(String id, String titre,
			String description_detaillee, String description_resumee, String qualification,
			double distance, byte[] image,
			String adresse, String cp, String ville,
			String informations,
			double latitude, double longitude,
			String tel, 
			String email, 
			String jsonTrace) {
		// Objet splits the id, so it must look like "VISI-0000000042": type from the first four
		// characters, number 42 from index 5 onward.
		super(id, titre, description_detaillee, description_resumee, qualification, distance, image, adresse, cp, ville, informations, latitude, longitude, tel, email);
		this.adresse = adresse;
		this.jsonTrace = jsonTrace;
	}
	
	@Override
	public String getAdresse() {
		return adresse;
	}
	
	@Override
	public void setLatitude(double latitude) {
		super.setLatitude(latitude);
	}
	
	@Override
	public void setLongitude(double longitude) {
		super.setLongitude(longitude);
	}

	public void setJSONTrace(String jsonTrace) {
		this.jsonTrace = jsonTrace;
	}
	
	public String getJSONTrace() {
		return jsonTrace;
	}

}
