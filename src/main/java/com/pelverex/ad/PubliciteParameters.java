/*
 * Loads advertising settings for an Android context: a sticky-banner flag from the home
 * property-list config and a map from section ids to Google ad unit ids from a JSON file in the
 * app's files directory. Each new instance starts one background refresh. Until that refresh
 * finishes, readers see the defaults: false and an empty map. getAdUnitID resolves a section
 * through that map, climbing the parent chain when the section has no entry of its own.
 */
package com.pelverex.ad;

import android.content.Context;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PropertyListParser;
import com.pelverex.cn.CnCore;
import com.pelverex.cn.CnHomeActivity;
import com.pelverex.cn.R;
import com.pelverex.cn.Rubrique;
import com.fenlador.commons.IOUtils;
import com.fenlador.commons.util.JSONUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PubliciteParameters {
	private static ArrayList<PubliciteParameters> _instances = null;
	
	public PubliciteParameters(Context context) {
		_context = context;
		
		// Parsing runs off the calling thread, so callers such as PubliciteController may read
		// defaults on the first calls.
		new Thread(new Runnable() {
			public void run() {
				refreshParameters();
			}
		}).start();
	}
	
	public static PubliciteParameters getInstance(Context context) {
		// Uses the application context so that different activities compare equal by identity in
		// the lookup below.
		context = context.getApplicationContext();
		
		if (_instances != null)
			for (PubliciteParameters parameters : _instances)
				if (parameters._context == context)
					return parameters;
		
		_instances = new ArrayList<PubliciteParameters>();
		
		_instances.add(new PubliciteParameters(context));
		int index = _instances.size() - 1;
		return _instances.get(index);
	}
	
	public void refreshParameters() {
		File file = CnHomeActivity.getHomeConfigPLISTFile(_context);
		NSDictionary rootParameters = null;
		
		try {
			// Prefers the downloaded config file and falls back to the bundled raw resource. Any
			// parse or cast failure is swallowed, leaving rootParameters null and the flag false.
			rootParameters = (NSDictionary)(file.exists() ? 
				PropertyListParser.parse(file) :
				PropertyListParser.parse(_context.getResources().openRawResource(R.raw.homeconfig)));
		} catch (Exception e) { }
		
		if ((rootParameters != null) && (rootParameters.objectForKey("pub")) != null) {
			if (((NSDictionary)rootParameters.objectForKey("pub")).objectForKey("stickyBanners") != null)
				setStickyBannersActivated(((NSNumber)((NSDictionary)rootParameters.objectForKey("pub")).objectForKey("stickyBanners")).boolValue());
		}
		
		 // The map file is optional. If it is missing, unreadable or not JSON, the current map is
		 // kept unchanged.
		 File file_map = new File(_context.getFilesDir(), "map_rub_idba.json");
	     if (file_map.exists()){
	    	 HashMap<String, Object> map = null;
	    	 try {
	    		 JSONObject jso = new JSONObject(new String(IOUtils.getBytesFromFile(file_map)));
				 map = JSONUtils.toMap(jso);
			 } catch (JSONException e) {e.printStackTrace();} catch (IOException e) {e.printStackTrace();}
			 if (map != null)
				 setDictMapIdRaIdBa(map);
	     }
	}
	
	/// True si les publicités persistantes doivent être activées, false dans le cas contraire
	private volatile boolean _stickyBannersActivated = false;
	
	/// Contexte d'exécution
	private Context _context;
	
	public boolean isStickyBannersActivated() {
		return _stickyBannersActivated;
	}
	
	private void setStickyBannersActivated(boolean stickyBannersActivated) {
		_stickyBannersActivated = stickyBannersActivated;
	}
    /**
     * The map is replaced as a whole rather than mutated, and it is volatile, so readers on other
     * threads see either the old map or the fully loaded one.
     */
    private volatile HashMap<String, Object> _dictMapIdRaIdBa = new HashMap<String, Object>();
	/**
     * 
     * Retourner l'id de la pub google AD associée à une rubrique
     */
    public  String getAdUnitID(String idRubrique ){
    	// With no direct entry, the loop looks up each ancestor's parent id in turn. It stops at
    	// the first mapped value, at a section whose parent id is 0, or at an unknown section, and
    	// returns null if nothing matched.
    	if (getDictMapIdRaIdBa().get(idRubrique) == null){
    		CnCore c = CnCore.getInstance(_context);
    		// A non-numeric idRubrique throws NumberFormatException here.
    		Rubrique r = c.getRubriqueById(Integer.valueOf(idRubrique).intValue());
    		String idBa = null;
    		
    		while ((r != null)){
    			idBa = (String)getDictMapIdRaIdBa().get(r.getIDPere());
    			if (idBa != null)
    				break;

    			if ((!r.getIDPere().equals(0)))
    				r = c.getRubriqueById(Integer.valueOf(r.getIDPere()).intValue());
    			else 
    				r = null;
    		}
    		
    		return idBa;
    	}
    	return  (String)getDictMapIdRaIdBa().get(idRubrique);
    }
    
	private HashMap<String, Object> getDictMapIdRaIdBa() {
		return _dictMapIdRaIdBa;
	}
	
	private void setDictMapIdRaIdBa(HashMap<String, Object> dictMapIdRaIdBa) {
		_dictMapIdRaIdBa = dictMapIdRaIdBa;
	}
}
