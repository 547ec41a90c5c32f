package com.pelverex.ad;

import org.json.JSONException;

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
    	// The HTML stays empty until setHTML is called; the constructor does not read it from
    	// json_pub.
    	super(id_pub, json_pub, url_action, json_action, Type.HTML);
    }
    
    /// Accesseur sur la propriété html
	public String getHTML() { return html; }
	/// Mutateur sur la propriété html
    protected void setHTML(String valeur) { html = valeur; }

}
