package com.pelverex.ad;

import android.content.res.Resources;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

///
/// Classe abstraite, définissant une publicité
///
public abstract class Publicite {
	
	/// Valeur de l'identifiant en base de cette publicité
	private int id_pub = 0;

	/// JSON définissant cette publicité
	private String json_pub = "";
	/// URL d'action associée à cette publicité
	private String url_action = "";
	/// JSON définissant le comportement à adopter lors d'un clic sur cette publicité
	private String json_action = "";
	
	/// Objet Type 
	private Type type = null;
	
	/// Préfixe associé aux publicités de la page d'accueil
	public static final String PREFIX_ESPACE_ACCUEIL = "CHRG";
	/// Préfixe associé aux publicités des pages de liste d'objets
	public static final String PREFIX_ESPACE_LISTE_OBJETS = "LOBJ-";
	/// Préfixe associé aux publicités des pages de liste de rubriques
	public static final String PREFIX_ESPACE_LISTE_RUBRIQUES = "LRUB-";

    public static final String JSON_LIST_OBJETS = "list_objets";
    public static final String JSON_IDS_OBJET = "ids_objet";

    public static final String JSON_TYPE = "type";
    public static final String JSON_VALUES = "values";

    public static final String JSON_TYPE_IMAGE = "image_file";
    public static final String JSON_TYPE_HTML = "html";
    public static final String JSON_TYPE_GAD = "gad";
	
	/// Énumération précisant les types de publicités possibles
	public enum Type { 
		IMAGE,
		HTML,
		GAD
	}
	
	/**
	 * Constructeur de la classe (type protégé pour forcer les utilisateurs à utiliser la fonction creerPublicite()
	 * @param id_pub Valeur de l'identifiant en base de cette publicité
	 * @param json_pub JSON définissant cette publicité
	 * @param url_action URL d'action associée à cette publicité
	 * @param json_action JSON définissant le comportement à adopter lors d'un clic sur cette publicité
	 * @param type Type de publicité
	 * @throws JSONException
	 */
	protected Publicite(int id_pub, String json_pub, String url_action, String json_action, Type type) throws JSONException {
		// Setters run in declaration order and only store values; nothing here parses the JSON, so
		// a malformed json_pub is only caught by subclasses or by determinerType.
		setIdPub(id_pub);
		setJsonPub(json_pub);
		setUrlAction(url_action);
		setJsonAction(json_action);
		setType(type);
    }
	
	
	/// Accesseur sur la propriété id_pub
	public int getIdPub() { return id_pub; }
	/// Mutateur sur la propriété id_pub
    protected void setIdPub(int valeur) { id_pub = valeur; }
    
    /// Accesseur sur la propriété json_pub
	public String getJsonPub() { return json_pub; }
	/// Mutateur sur la propriété json_pub
    protected void setJsonPub(String valeur) { json_pub = valeur; }
    
    /// Accesseur sur la propriété url_action
	public String getUrlAction() { return url_action; }
	/// Mutateur sur la propriété url_action
    protected void setUrlAction(String valeur) { url_action = valeur; }
    
    /// Accesseur sur la propriété json_action
	public String getJsonAction() { return json_action; }
	/// Mutateur sur la propriété json_action
    protected void setJsonAction(String valeur) { json_action = valeur; }
    
    /// Accesseur sur la propriété type
	public Type getType() { return type; }
	/// Mutateur sur la propriété type
    protected void setType(Type valeur) { type = valeur; }
    
    
    /**
     * Créer une instance de Publicite
     * @param resources Objet Resources de l'activité appelante
     * @param id_pub Valeur de l'identifiant en base de cette publicité
	 * @param json_pub JSON définissant cette publicité
	 * @param url_action URL d'action associée à cette publicité
	 * @param json_action JSON définissant le comportement à adopter lors d'un clic sur cette publicité
	 * @throws JSONException
     */
    public static Publicite creerPublicite(Resources resources, int id_pub, String json_pub, String url_action, String json_action) throws JSONException {
		// Stays null when determinerType returns null (unknown type, picto + titre, or an
		// unrecognised two-member layout), so callers must accept a null result.
		Publicite resultat = null;
		
		// On détermine le type de publicité que l'on va créer...
		Type type = determinerType(json_pub);
		if (type == Type.IMAGE)
			resultat = new PubliciteImage(resources, id_pub, json_pub, url_action, json_action);
		else if (type == Type.HTML)
			resultat = new PubliciteHTML(id_pub, json_pub, url_action, json_action);
		else if (type == Type.GAD)
			resultat = new PubliciteGAD(id_pub, json_pub, url_action, json_action);
		
		return resultat;
    }
    
    /**
     * Déterminer le type de publicité représenté par un objet JSON
     * @param json
     * @throws JSONException
     */
    protected static Type determinerType(JSONObject json) throws JSONException {
	
		// The first member is read before the members are counted, so even a two-member object
		// needs an object as its first value or getJSONObject throws. An empty object makes
		// names() null and this line fails.
		JSONObject membre = json.getJSONObject(json.names().get(0).toString());
        int nbKeys = json.names().length();
        if (nbKeys == 1)
            {
                // Un seul membre : le type est précisé dans ce membre
                String type = membre.getString(JSON_TYPE);
                // The "type" value must match exactly; any other value falls through to a null
                // result.
                if (JSON_TYPE_IMAGE.equals(type))
                    return Type.IMAGE;
                else if (JSON_TYPE_HTML.equals(type))
                    return Type.HTML;
                else if (JSON_TYPE_GAD.equals(type))
                    return Type.GAD;
            }
        else if (nbKeys == 2)
            {
                // join() quotes each name, so ["idba","idba_auto"] gives "\"idba\",\"idba_auto\"",
                // and stripping the quotes leaves idba,idba_auto. Both orders are tested because
                // key order is not fixed.
                String fields = json.names().join(",").replace("\"","");
                if ("idba_auto,idba".equals(fields) || "idba,idba_auto".equals(fields))
                    return Type.GAD;
                else if ("picto,titre".equals(fields))
                    {
                        // Type picto + titre : non géré
                    }
                else if ("titre,picto".equals(fields))
                    {
                        // Type picto + titre : non géré
                    }
            }
        // Reached for every layout other than one member with a known type or the idba pair;
        // objects with three or more members always end here.
        return null;
	}
    
    /**
     * Déterminer le type de publicité représenté par une chaîne JSON
     * @param json_pub
     * @throws JSONException
     */
	protected static Type determinerType(String json_pub) throws JSONException {
		JSONObject json = new JSONObject(json_pub);
		return determinerType(json);
	}
    
    /**
     * Rapatrier les valeurs du JSON sous la forme d'un objet JSONObject
     * @throws JSONException
     */
    public JSONObject getJsonPubAsJson() throws JSONException {
		// Parsed again on every call; the default empty string throws JSONException.
		return new JSONObject(getJsonPub());
	}
	
	/**
     * Rapatrier les valeurs de l'action sous la forme d'un objet JSONObject
     * @throws JSONException
     */
	public JSONObject getJsonActionAsJson() throws JSONException {
		// The default empty json_action makes this throw, so callers must expect JSONException
		// when no action is defined.
		return new JSONObject(getJsonAction());
	}
	
	/**
	 * Rapatrier l'url action de la pub dans un objet URL
	 * @throws MalformedURLException
	 */
	public URL getUrlActionAsUrl() throws MalformedURLException {
		return new URL(url_action);
	}
	
}
