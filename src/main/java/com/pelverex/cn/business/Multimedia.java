/*
 * Holds one media item of an object: ids, type, raw bytes, language description and display order.
 * Type maps each kind to the one-letter code used in update ids. The four state enums describe how
 * far a kind of media is present for an object; the games and offers states have no partial-data
 * value.
 */
package com.pelverex.cn.business;

import java.io.Serializable;

/**
 * Media attached to an object (image, audio, video, game or special offer). The data may be
 * missing (null or empty) until an update brings it.
 */
public class Multimedia implements Serializable {

	private static final long serialVersionUID = 1L;

	/// Type de multimédia ; le code est celui des identifiants de mise à jour ("12,I")
	public enum Type {
		IMAGE ("I"),
		AUDIO ("A"),
		VIDEO ("V"),
		JEU ("J"),
		OFFRE ("O");

		private final String code;

		private Type(String s) {
			code = s;
		}

		/**
		 * Returns the code, not the constant name: IMAGE prints as "I".
		 */
		public String toString() {
			return code;
		}

		/**
		 * Matching ignores case; an unknown or null code gives null.
		 */
		public static Type valueOfByCode(String code) {
			for(Type value : Type.values()) {
				// equalsIgnoreCase is false for null, so a null code finds nothing. Example: "a"
				// gives AUDIO and "X" gives null.
				if(value.code.equalsIgnoreCase(code)) return value;
			}
			return null;
		}
	}

	public enum DiaporamaState {
		DOES_NOT_EXIST, EXISTS_WITHOUT_DATA, EXISTS_WITH_PARTIAL_DATA, EXISTS_WITH_DATA
	}

	public enum AudioVideoState {
		DOES_NOT_EXIST, EXISTS_WITHOUT_DATA, EXISTS_WITH_PARTIAL_DATA, EXISTS_WITH_DATA
	}

	public enum JeuState {
		DOES_NOT_EXIST, EXISTS_WITHOUT_DATA, EXISTS_WITH_DATA
	}

	public enum OffreSpecialeState {
		DOES_NOT_EXIST, EXISTS_WITHOUT_DATA, EXISTS_WITH_DATA
	}

	private String idObjet;
	private String idMultimedia;
	private Type type;
	/**
	 * May be null or empty until an update brings the bytes. Callers such as
	 * Image.getImageDrawable check for both.
	 */
	private byte[] data;
	private String descLang;
	private int ordre;
	private String dateDerniereModification;

	public Multimedia(String idObjet, String idMultimedia, Type type, byte[] data, String descLang, int ordre, String dateDerniereModification) {
		this.idObjet = idObjet;
		this.idMultimedia = idMultimedia;
		this.type = type;
		this.data = data;
		this.descLang = descLang;
		this.ordre = ordre;
		this.dateDerniereModification = dateDerniereModification;
	}

	public String getIdObjet() {
		return idObjet;
	}

	public String getIdMultimedia() {
		return idMultimedia;
	}

	public Type getIdType() {
		return type;
	}

	public byte[] getData() {
		return data;
	}

	public String getDescLang() {
		return descLang;
	}

	public int getOrdre() {
		return ordre;
	}
}
