/*
 * Serializable pair of dates carried between screens; only the start has a getter.
 */
package com.pelverex.cn;

import java.io.Serializable;
import java.util.Date;

/**
 * A date window (start and end), handed from the event lists to the fiche.
 */
public class Periode implements Serializable {

	/**
	 * Fixed, so that the serialized form does not depend on a computed class id.
	 */
	private static final long serialVersionUID = 1L;

	private Date debut;
	private Date fin;

	public Periode(Date debut, Date fin) {
		this.debut = debut;
		this.fin = fin;
	}

	public Date getDebut() {
		return debut;
	}
}
