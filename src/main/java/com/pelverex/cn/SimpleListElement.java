/*
 * Holds one row of a simple list. The id and the image bytes are fixed at construction, and only
 * the label can be changed later, through setLibelle. The class is Serializable so a row can be
 * passed on in serialized form.
 */
package com.pelverex.cn;

import java.io.Serializable;

/**
 * An element of a simple list: an id, a label and the bytes of its image.
 */
public class SimpleListElement implements Serializable {

	private static final long serialVersionUID = 1L;

	private String ID;
	private String libelle;
	private byte[] image;

	public SimpleListElement(String ID, String libelle, byte[] image) {
		this.ID = ID;
		this.libelle = libelle;
		this.image = image;
	}

	public String getID() {
		return ID;
	}

	public String getLibelle() {
		return libelle;
	}

	public void setLibelle(String libelle) {
		this.libelle = libelle;
	}
}
