package com.pelverex.ad;

import org.json.JSONException;
import org.json.JSONObject;

///
/// Classe associant un objet publicitaire au format Google AdMob
///
public class PubliciteGAD extends Publicite {
	/// Code issu de la console GAD associé à cette implémentation
	private String _caId = "";
    /**
     * In auto mode the ad unit id comes from the rubrique mapping in PubliciteParameters, not from
     * idba.
     */
    private boolean _isAuto = false;
    /**
     * Null until an auto lookup finds an id.
     */
    private String _autoCaId = null;
    
	/**
     * Créer une instance de PubliciteGAD
     * @param id_pub Valeur de l'identifiant en base de cette publicité
	 * @param json_pub JSON définissant cette publicité
	 * @param url_action URL d'action associée à cette publicité
	 * @param json_action JSON définissant le comportement à adopter lors d'un clic sur cette publicité
     * @throws JSONException
     */
    public PubliciteGAD(int id_pub, String json_pub, String url_action, String json_action) throws JSONException {
		// Both "idba" and "idba_auto" members must exist, each with a "value" string, or the
		// constructor throws JSONException.
		super(id_pub, json_pub, url_action, json_action, Type.GAD);
		JSONObject json = getJsonPubAsJson();
		
		setCaId(json.getJSONObject("idba").getString("value"));
        // Auto mode is on only for the exact string "1".
        setAuto("1".equals(json.getJSONObject("idba_auto").getString("value"))); 
    }
	
	/// Accesseur sur la propriété caId
	public String getCaId() { return _caId; }
	/// Mutateur sur la propriété caId
    public void setCaId(String caId) { _caId = caId; }

    public boolean isAuto(){ return _isAuto;}
    public void setAuto(boolean isAuto) {_isAuto = isAuto; }

    public String getAutoCaId(){return _autoCaId;}
    public void setAutoCaId(String autoCaId) {_autoCaId = autoCaId;}
	
}
