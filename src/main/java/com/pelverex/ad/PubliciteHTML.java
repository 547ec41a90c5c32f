package com.pelverex.ad;

import org.json.JSONException;
import org.json.JSONObject;

///
/// Classe associant un objet publicitaire au format HTML
///
public class PubliciteHTML extends Publicite {
	
	/// Code HTML associé à la publicité
	protected String html = "";
	
	/**
     * Créer une instance de PubliciteHTML
     * @param id_pub Valeur de l'identifiant en base de cette publicité
	 * @param json_pub JSON définissant cette publicité
	 * @param url_action URL d'action associée à cette publicité
	 * @param json_action JSON définissant le comportement à adopter lors d'un clic sur cette publicité
     * @throws JSONException
     */
    public PubliciteHTML(int id_pub, String json_pub, String url_action, String json_action) throws JSONException {
    	// The page is the "value" of json_pub's first member, as PubliciteImage reads its image.
    	super(id_pub, json_pub, url_action, json_action, Type.HTML);
    	JSONObject json = getJsonPubAsJson();
    	setHTML(json.getJSONObject(json.names().get(0).toString()).getString(PubliciteImage.JSON_VALUE));
    }
    
    /// Accesseur sur la propriété html
	public String getHTML() { return html; }
	/// Mutateur sur la propriété html
    protected void setHTML(String valeur) { html = valeur; }

}
