/*
 * Immutable pair of id and label, both set once in the constructor and read back through getters.
 */
package com.pelverex.cn;

/**
 * A user programme (user database): an id and a label; its objects are listed by
 * ListesActivity2.
 */
public class Programme {

	private String id;
	private String libelle;

	public Programme(String id, String libelle) {
		this.id = id;
		this.libelle = libelle;
	}

	public String getId() {
		return id;
	}

	public String getLibelle() {
		return libelle;
	}
}
