/*
 * Holds one category: its id, parent id, label, raw image bytes, flags, child and object counts,
 * display order and sort mode. A label starting with '#' marks the category as a zone, and the '#'
 * is removed. Image bytes are serialized with the object, but the Drawables built from them are
 * transient. Those Drawables are created on first request and then cached. Categories sort by
 * their display order.
 */
package com.pelverex.cn;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Serializable;

public class Rubrique extends SimpleListElement implements Comparable<Rubrique>, Serializable {

	private static final long serialVersionUID = 7093549247487853250L;
	/**
	 * Parent id of the top-level categories; OngletProcheActivity compares getIDPere() with its
	 * string form "0".
	 */
	public static final int ID_RUBRIQUE_NMAGIK = 0;

	/**
	 * getTriValueForString never returns ORDRE_FAVORIS; NONE is what it returns for any code it
	 * does not recognise.
	 */
	public enum Tri {
		NONE, NAME, DISTANCE, ORDRE_FAVORIS, DATE_ASC, DATE_DESC, UTILISATEUR
	}

	private String IDPere;

	private byte[] imageTous;
	/**
	 * Transient, so it is null after deserialization and is rebuilt from imageTous on the next
	 * getImageTousDrawable call.
	 */
	transient private Drawable imageTousDrawable;

	private byte[] epingle;
	transient private Drawable epingleDrawable;

	private int ordre;
	private Tri tri;
	
	private boolean isChild;
	private boolean isVolatile;
	private int numberOfChildren;
	private int nbObjets;
	private boolean isZone;

	// Transforme une valeur pour un tri stockée dans le XML en valeur de type
	// Rubrique.Tri
	public static Tri getTriValueForString(String stringTri) {
		// Codes are matched ignoring case, so "ddesc" gives DATE_DESC and "FOO" falls back to
		// NONE. A null argument throws NullPointerException.
		Tri tri = Tri.NONE;
		
		if (stringTri.equalsIgnoreCase("DIST"))
			tri = Tri.DISTANCE;
		else if (stringTri.equalsIgnoreCase("ALPHA"))
			tri = Tri.NAME;
		else if (stringTri.equalsIgnoreCase("DATE"))
			tri = Tri.DATE_ASC;
		else if (stringTri.equalsIgnoreCase("DDESC"))
			tri = Tri.DATE_DESC;
		else if (stringTri.equalsIgnoreCase("USER"))
			tri = Tri.UTILISATEUR;
		
		return tri;
	}

	/**
	 * The superclass first receives the raw label, which is then replaced without its '#'. For
	 * example, "#Centre" is stored as "Centre" with isZone true. A null label throws
	 * NullPointerException.
	 */
	public Rubrique(String ID, String IDPere, String libelle, byte[] image, byte[] imageTous, byte[] epingle, boolean isChild, boolean isVolatile, int numberOfChildren,
			int nbObjets, int ordre, Tri tri) {
		super(ID, libelle, image);

		if (libelle.startsWith("#")) {
			libelle = libelle.substring(1);
			this.setZone(true);
		} else {
			this.setZone(false);
		}
		this.setLibelle(libelle);
		
		this.setIDPere(IDPere);
		this.setImageTous(imageTous);
		this.setEpingle(epingle);
		this.setChild(isChild);
		this.setVolatile(isVolatile);
		this.setNumberOfChildren(numberOfChildren);
		this.setNbObjets(nbObjets);
		this.setOrdre(ordre);
		this.setTri(tri);

	}

	public String getIDPere() {
		return IDPere;
	}

	private void setIDPere(String iDPere) {
		IDPere = iDPere;
	}

	public byte[] getImageTous() {
		return imageTous;
	}

	private void setImageTous(byte[] imageTous) {
		this.imageTous = imageTous;
	}

	public Drawable getImageTousDrawable() {
		// Decoding happens only while the cache is empty. If the bytes are null, decoding yields
		// null, or memory runs out, the field stays null and the next call tries again.
		if (this.imageTousDrawable == null) {
			Drawable img = null;
			try {
				byte[] arr = this.getImageTous();
				if (arr != null) {
					img = Drawable.createFromStream(new BufferedInputStream(new ByteArrayInputStream(arr), 8 * 1024), "src");
					this.imageTousDrawable = img;
				}
			} catch (OutOfMemoryError e) {
				if (img != null) {
					img.setCallback(null);
				}
				Log.e("TJC_EXCEPTION", e.getMessage());
			}
		}

		return this.imageTousDrawable;
	}

	public byte[] getEpingleData() {
		return epingle;
	}

	/**
	 * Returns only the cached pin image, which stays null until getEpingleDrawable(Resources) has
	 * built it.
	 */
	public Drawable getEpingleDrawable() {
		return epingleDrawable;
	}

	public Drawable getEpingleDrawable(Resources res) {
		if (this.epingleDrawable == null) {
			Drawable img = null;
			// L'appel de createFromResourceStream() peut échouer quand la
			// taille de l'image est petite : on se rabat alors sur BitmapFactory
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Treats the source as medium density (160 dpi), so the image is scaled from there to
			// the density of the Resources it is decoded for.
			opts.inDensity = DisplayMetrics.DENSITY_MEDIUM;

			boolean tryBmFactory = false;
			try {

				byte[] arr = this.getEpingleData();
				if (arr != null) {
					img = Drawable.createFromResourceStream(res, null, new BufferedInputStream(new ByteArrayInputStream(arr), 8 * 1024), "src", opts);
					this.epingleDrawable = img;
				}

			} catch (NullPointerException e) {
				// Only a NullPointerException switches to the BitmapFactory fallback; an
				// OutOfMemoryError is logged and leaves the cache empty.
				tryBmFactory = true;
			} catch (OutOfMemoryError e) {
				if (img != null) {
					img.setCallback(null);
				}
				Log.e("TJC_EXCEPTION", e.getMessage());
			}
			if (tryBmFactory) {
				try {

					byte[] arr = this.getEpingleData();
					if (arr != null) {
						// decodeByteArray returns null for bytes it cannot decode; the cache then
						// stays null and decoding is tried again on the next call.
						Bitmap bm = BitmapFactory.decodeByteArray(arr, 0, arr.length, opts);
						if (bm != null) {
							img = new BitmapDrawable(res, bm);
							this.epingleDrawable = img;
						}
					}
				}
				catch (OutOfMemoryError e) {
					if (img != null) {
						img.setCallback(null);
					}
					Log.e("TJC_EXCEPTION", e.getMessage());
				}
			}
		}
		return this.epingleDrawable;
	}

	private void setEpingle(byte[] epingle) {
		this.epingle = epingle;
	}

	public boolean isChild() {
		return isChild;
	}

	private void setChild(boolean isChild) {
		this.isChild = isChild;
	}

	public boolean isVolatile() {
		return isVolatile;
	}

	private void setVolatile(boolean isVolatile) {
		this.isVolatile = isVolatile;
	}

	public int getNumberOfChildren() {
		return numberOfChildren;
	}

	private void setNumberOfChildren(int numberOfChildren) {
		this.numberOfChildren = numberOfChildren;
	}

	public int getNbObjets() {
		return nbObjets;
	}

	/**
	 * Unlike most setters here, this one and setTri are public, so the object count and sort mode
	 * can change after construction.
	 */
	public void setNbObjets(int nbObjets) {
		this.nbObjets = nbObjets;
	}

	public int getOrdre() {
		return ordre;
	}

	private void setOrdre(int ordre) {
		this.ordre = ordre;
	}

	/**
	 * Order values are compared with Integer.compareTo rather than by subtraction, so extremes
	 * such as Integer.MIN_VALUE against Integer.MAX_VALUE cannot overflow; for example, 2 against
	 * 5 gives a negative result.
	 */
	@Override
	public int compareTo(Rubrique another) {
		// Les rubriques sont triées sur leur ordre d'affichage
		return Integer.valueOf(this.getOrdre()).compareTo(Integer.valueOf(another.getOrdre()));
	}

	public Tri getTri() {
		return tri;
	}

	public void setTri(Tri tri) {
		this.tri = tri;
	}

	public boolean isZone() {
		return isZone;
	}

	private void setZone(boolean isZone) {
		this.isZone = isZone;
	}
}
