package com.pelverex.cn.business;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.pelverex.cn.CnCore;
import com.pelverex.cn.Critere;
import com.pelverex.cn.Rubrique;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Ids have the form "<4-letter type code>-<number>"; the constructor derives the type and the
 * numeric id from it.
 */
public class Objet implements Comparable<Object> {
	/// Type d'objet 
	public enum Type {
		LIEU ("LIEU"),
		EVENEMENT ("EVMT"),
		VISITE ("VISI");
		
		private final String name;
		
		public String getStringValue() {
			return toString();  
		}
		
		private Type(String s) {
			name = s;
		}
		
		public String toString() {
			return name;
		}
		
		/**
		 * Matching ignores case; an unknown or null code falls back to LIEU.
		 */
		public static Type valueOfByCode(String code) {
			Type ret = LIEU;
			Type[] vals = Type.values();
			for(Type value : vals) {
				String c = value.toString();
				if(c.equalsIgnoreCase(code)) ret = value;
			}
			return ret;
		}
	}
	
	/// ==== Propriétés ====
	// Objet générique
	private String id;
	private Type type;
	private int numId;
	private String libelle;
	private byte[] image;
	private String description_detaillee;
	private String description_resumee;
	private String qualification;
	private double distance;
	private String adresse;
	private String cp;
	private String ville;
	private String informations;
	private List<Section> sections;
	private double latitude;
	private double longitude;
	private String email;
	private String tel;
	// Hiddens properties
	private Integer idRubriquePrincipale;
	private Integer idRubriqueRacine;
	
	private ArrayList<Integer> idsRubrique;
	private List<String> listeIdsProgrammes;
	
	private Drawable imageDrawable;
	
	private boolean existsVideo;
	private boolean existsJeu;
	private boolean existsDiapo;
	private boolean existsAudio;
	
	private List<Critere> listeCriteres;
	
	private boolean sectionsOverrideOngletsAuto = false;
	
	/**
	 * Builds the id form the constructor expects, e.g. (EVENEMENT, 42) gives "EVMT-0000000042":
	 * code at 0-3, dash at 4, digits from 5.
	 */
	public static String getIdFromTypeAndId(Type type, int id) {
		return String.format(Locale.US, "%1$s-%2$010d", type.toString(), id);
	}

	/**
	 * Parses everything from index 5, so "VISI-0000000042" gives 42; throws if the id is shorter
	 * than 5 characters or the tail is not an int.
	 */
	public static int getNumIdFromId(String id) {
		return Integer.parseInt(id.substring(5));
	}

	/**
	 * Throws on ids shorter than 4 characters; an unrecognised code yields LIEU.
	 */
	public static Type getTypeObjetFromId(String id) {
		return Type.valueOfByCode(id.substring(0, 4));
	}

	/**
	 * Unrecognised strings yield LIEU; a null argument throws NullPointerException.
	 */
	public static Type getTypeObjetFromString(String type) {
		return type.equalsIgnoreCase("LIEU") ? Type.LIEU :
			type.equalsIgnoreCase("EVMT") ? Type.EVENEMENT :
				type.equalsIgnoreCase("VISI") ? Type.VISITE : Type.LIEU;
	}

	public Objet(String id, String libelle, String descriptionDetaillee, String descriptionResumee, String qualification,
			double distance, byte[] image, String adresse, String cp, String ville,
			String informations, double latitude, double longitude, String tel, String email) {
		super();
		// Gestion des ID
		this.id = id;
		// The id must already follow the "CODE-number" form, otherwise construction throws here.
		setNumId(getNumIdFromId(this.id)); // index d'id = 5
		setType(getTypeObjetFromId(this.id)); // De 0 à 4 inclus
		this.libelle = libelle;
		this.image = image;
		this.description_detaillee = descriptionDetaillee;
		this.description_resumee = descriptionResumee;
		this.qualification = qualification;
		this.distance = distance;
		this.adresse = adresse;
		this.cp = cp;
		this.ville = ville;
		// Goes through the setter so an extradata header in informations fills sections and the
		// override flag.
		setInformations(informations);
		this.latitude = latitude;
		this.longitude = longitude;
		this.email = email;
		this.tel = tel;
		// hidden
		idRubriquePrincipale = 0;
		idRubriqueRacine = 0;
		idsRubrique = new ArrayList<Integer>();
		listeIdsProgrammes = null;
	}
	
	public String getEmail(){
		return email;
	}

	public String getTel(){
		return tel;
	}

	public double getLatitude() {
		return latitude;
	}
	
	protected void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}
	
	protected void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	public double getDistance() {
		return distance;
	}
	
	public void setDistance(double distance) {
		this.distance = distance;
	}

	public String getAdresse() {
		return adresse;
	}
	
	public String getCP() {
		return cp;
	}
	
	public String getVille() {
		return ville;
	}
	
	public String getInformations() {
		return informations;
	}
	/**
	 * Only text starting with the extradata comment is parsed as JSON, up to the closing comment;
	 * without it nothing is parsed. Other text clears sections, and null leaves them untouched.
	 */
	public void setInformations(String informations) {
		if(informations != null) {
			String beginDataTag = "<!-- [[extradata]]";
			String endDataTag = "[[/extradata]] -->";
			if(informations.startsWith(beginDataTag)) {
				int end = informations.indexOf(endDataTag);
				int length = beginDataTag.length();
				if(end < 0) end = length;
				String jsonData = informations.substring(length, end);
				try {
					JSONTokener jt = new JSONTokener(jsonData);
					JSONObject extraData = (JSONObject)jt.nextValue();
					// Sections are stored before the flag is read, so JSON lacking
					// "override_onglet_auto" still sets sections but keeps the previous flag.
					JSONArray arraySections = extraData.getJSONArray("sections");
					setSections(Section.sectionsArrayFromJsonObject(arraySections));
					this.setSectionsOverrideOngletsAuto(extraData.getBoolean("override_onglet_auto"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else setSections(null);
		}
		this.informations = informations;
	}
	
	public String getDescriptionResumee() {
		return description_resumee;
	}
	
	public String getDescriptionDetaillee() {
		return description_detaillee;
	}
	
	public String getId() {
		return id;
	}
	
	public String getLibelle() {
		return libelle;
	}
	
	public void setLibelle(String libelle) {
		this.libelle = libelle;
	}
	
	public byte[] getImageData() {
		return image;
	}

	/**
	 * Decoded once and cached; with no image data, null is returned and nothing is cached.
	 */
	public Drawable getImageDrawable() {
		if(imageDrawable == null) {
			Drawable d = null;
			try {
				byte[] arr = getImageData();
				if(arr != null) {
					d = Drawable.createFromStream(
							new BufferedInputStream(
									new ByteArrayInputStream (arr),
									8192),
									"src");
					imageDrawable = d;
				}
			} catch(OutOfMemoryError ex) {
				if(d != null) d.setCallback(null);
				Log.e("TJC_EXCEPTION", ex.getMessage());
			}
		}
		return imageDrawable;
	}
	
	public String getQualification() {
		return qualification;
	}
	
	/**
	 * Non-Objet arguments compare as equal. With geolocation on, order is by distance; otherwise,
	 * or if CnCore cannot be obtained, by label ignoring case, so labels must be non-null. The
	 * mode is read on every call and must not change during a sort.
	 */
	@Override
	public int compareTo(Object otherObject) {
		int result = 0;
		if(this == otherObject) result = 0;
		else if(otherObject instanceof Objet) {
			Objet other = (Objet)otherObject;
			boolean isGeolocalised = false;
			try {
				CnCore core = CnCore.getInstance();
				isGeolocalised = core.isGeolocalised();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			if(isGeolocalised) {
				result = Double.compare(this.distance, other.distance);
			} else {
				result = libelle.compareToIgnoreCase(other.libelle);
			}
		}
		return result;
	} // compareTo(object)
	
	public Integer getIdRubriquePrincipale() {
		return idRubriquePrincipale;
	}

	public void setIdRubriquePrincipale(Integer idRubriquePrincipale) {
		this.idRubriquePrincipale = idRubriquePrincipale;
	}

	public Integer getIdRubriqueRacine() {
		return idRubriqueRacine;
	}

	public void setIdRubriqueRacine(Integer idRubriqueRacine) {
		this.idRubriqueRacine = idRubriqueRacine;
	}

	/**
	 * Returns the internal list, so changes made by the caller alter this object.
	 */
	public ArrayList<Integer> getIdsRubrique() {
		return idsRubrique;
	}

	public void setIdsRubrique(List<Integer> aIdsRubrique) {
		setIdsRubrique(aIdsRubrique, null);
	}

	/**
	 * Copies the given list (null throws) and derives the root and main rubriques from CnCore's
	 * sorted list. When getPrincIsLast() is true the loops do not stop, so the last match in
	 * sorted order wins; otherwise the first wins. Rubrique ids must parse as ints.
	 */
	public void setIdsRubrique(List<Integer> aIdsRubrique, Context context) {
		int i;
		boolean princIsLast = false;
		try {
			CnCore core;
			if(context == null)
				core = CnCore.getInstance();
			else
				core = CnCore.getInstance(context);

			
			princIsLast = core.getPrincIsLast();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		idsRubrique = new ArrayList<Integer>(aIdsRubrique);
		if(idsRubrique.size() > 0) {
			ArrayList<Rubrique> lr = new ArrayList<Rubrique>();
			try {
				CnCore core;
				if(context == null)
					core = CnCore.getInstance();
				else
					core = CnCore.getInstance(context);

				lr = new ArrayList<Rubrique>(core.getSortedListeRubriques());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// 1. construire la liste des racines
			ArrayList<Rubrique> lrRoots = new ArrayList<Rubrique>();
			int nbRubriques = lr.size();
			for(i=0; i<nbRubriques; i++) {
				Rubrique r = lr.get(i);
				// Roots are rubriques whose parent id is "0". If CnCore cannot be reached, lr is
				// empty and nothing is found.
				if(r.getIDPere().equalsIgnoreCase(Integer.toString(Rubrique.ID_RUBRIQUE_NMAGIK))) {
					lrRoots.add(r);
				}
			} // for(nbRubriques)
			
			// 2. parcourir cette liste et déterminer si elle contient (ou non) les rubriques de l'objet
			for(i=0; i<lrRoots.size(); i++) {
				Rubrique r = lrRoots.get(i);
				Integer idR = Integer.parseInt(r.getID());
				if(idsRubrique.indexOf(idR) >= 0) {
					// Only a matching root replaces idRubriqueRacine; if none matches, the value
					// from before this call is kept and selects the branch below, so it must not
					// be null.
					idRubriqueRacine = idR;
					idRubriquePrincipale = 0;
					if(!princIsLast) break;
				}
			} // for(lrRoots.size)
			
			// 3. déterminer la rubrique la plus profonde	
			if(idRubriqueRacine == 0) {
				// pas de rubrique racine trouvée
				// -> rechercher par la rubrique fille (la plus profonde, donc celle qui a 0 fils (getNumberOfChildren)
				for(i=0; i<lr.size(); i++) {
					Rubrique r = lr.get(i);
					Integer idR = Integer.parseInt(r.getID());
					int idRP = Integer.parseInt(r.getIDPere());
					// Leaves are rubriques with no children and a positive parent id, so roots
					// never qualify.
					if(r.getNumberOfChildren() == 0 && idRP > 0) {
						// on a une rubrique fille.
						if(idsRubrique.indexOf(idR) >= 0) {
							// la rubrique fille est bien dans la liste des rubriques de l'objet
							idRubriquePrincipale = idR;
							if(!princIsLast) break;
						} // if(contient)
					} // fin si fille
				} // fin pour (i) rubriques
			} // si (idRubriqueRacine == 0)
			else {
				// on a une racine
				// -> rechercher par la rubrique fille (la plus profonde, donc celle qui a 0 fils (getNumberOfChildren))
				for(i=0; i<lr.size(); i++) {
					Rubrique r = lr.get(i);
					Integer idR = Integer.parseInt(r.getID());
					Integer idRP = Integer.parseInt(r.getIDPere());
					// Here only leaves directly under the root found above count.
					if(r.getNumberOfChildren() == 0 &&
							idRP.equals(idRubriqueRacine)) {
						// on a une rubrique fille 
						// qui a pour parent la rubrique racine précédemment identifiée.
						if(idsRubrique.indexOf(idR) >= 0) {
							// la rubrique fille est bien dans la liste des rubriques de l'objet
							idRubriquePrincipale = idR;
							if(!princIsLast) break;
						} // if(contient)
					} // fin si fille
				} // fin pour (i) rubriques
			} // sinon (de si (idRubriqueRacine == 0)) [ie, on a une racine]
			
			// Fallback when the root has no leaf child among the object's rubriques: any leaf of
			// the object is taken, even one under another root.
			if((idRubriqueRacine != 0) && (idRubriquePrincipale == 0)) {
				// racine trouvée mais aucune rubrique fille directe de l'objet
				// -> rechercher par la rubrique fille (la plus profonde, donc celle qui a 0 fils (getNumberOfChildren)
				for(i=0; i<lr.size(); i++) {
					Rubrique r = lr.get(i);
					Integer idR = Integer.parseInt(r.getID());
					int idRP = Integer.parseInt(r.getIDPere());
					if(r.getNumberOfChildren() == 0 && idRP > 0) {
						// on a une rubrique fille.
						if(idsRubrique.indexOf(idR) >= 0) {
							// la rubrique fille est bien dans la liste des rubriques de l'objet
							idRubriquePrincipale = idR;
							// Returning here is the same as breaking, since nothing follows the
							// loop.
							if(!princIsLast) return;
						} // if(contient)
					} // fin si fille
				} // fin pour (i) rubriques
			} // si (idRubriqueRacine != 0 && idRubriquePrincipale == 0)
		} else {
			// An empty list resets both ids to 0.
			idRubriqueRacine = 0;
			idRubriquePrincipale = 0;
		} // si (idsRubrique.size() > 0) / sinon
	} // setIdsRubrique

	public int getNumId() {
		return numId;
	}

	private void setNumId(int numId) {
		this.numId = numId;
	}

	public Type getType() {
		return type;
	}

	protected void setType(Type type) {
		this.type = type;
	}
	
	public boolean existsVideo() {
		return existsVideo;
	}

	public void setExistsVideo(boolean existsVideo) {
		this.existsVideo = existsVideo;
	}

	public boolean existsJeu() {
		return existsJeu;
	}

	public void setExistsJeu(boolean existsJeu) {
		this.existsJeu = existsJeu;
	}

	public boolean existsDiapo() {
		return existsDiapo;
	}

	public void setExistsDiapo(boolean existsDiapo) {
		this.existsDiapo = existsDiapo;
	}

	public boolean existsAudio() {
		return existsAudio;
	}

	public void setExistsAudio(boolean existsAudio) {
		this.existsAudio = existsAudio;
	}

	public List<Critere> getListeCriteres() {
		return listeCriteres;
	}

	public void setListeCriteres(List<Critere> listeCriteres) {
		this.listeCriteres = listeCriteres;
	}

	/**
	 * Null until set; the constructor initialises it to null.
	 */
	public List<String> getListeIdsProgrammes() {
		return listeIdsProgrammes;
	}

	public void setListeIdsProgrammes(List<String> listeIdsProgrammes) {
		this.listeIdsProgrammes = listeIdsProgrammes;
	}

	public boolean isSectionsOverrideOngletsAuto() {
		return sectionsOverrideOngletsAuto;
	}

	public void setSectionsOverrideOngletsAuto(boolean sectionsOverrideOngletsAuto) {
		this.sectionsOverrideOngletsAuto = sectionsOverrideOngletsAuto;
	}

	public List<Section> getSections() {
		return sections;
	}

	public void setSections(List<Section> sections) {
		this.sections = sections;
	}

} // class
