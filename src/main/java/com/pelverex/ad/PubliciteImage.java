package com.pelverex.ad;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.fenlador.commons.Base64;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

///
/// Classe associant un objet publicitaire au format image
///
public class PubliciteImage extends Publicite {
	
	/// Largeur de l'image
	private int width = 0;
	/// Hauteur de l'image
	private int height = 0;
	/// Image associée à cette publicité
	private Drawable drawable = null;
	/// Objet Resources pour l'instanciation du drawable
	private Resources resources = null;
	
	/// Libellé JSON caractérisant la valeur de l'image dans le membre en Base 64
	public static final String JSON_VALUE = "value";
	/// Libellé JSON caractérisant la largeur de l'image dans le membre associé
	public static final String JSON_WIDTH = "w";
	/// Libellé JSON caractérisant la hauteur de l'image dans le membre associé
	public static final String JSON_HEIGHT = "h";
	
	/**
     * Créer une instance de PubliciteImage
     * @deprecated 
     * @param id_pub Valeur de l'identifiant en base de cette publicité
	 * @param json_pub JSON définissant cette publicité
	 * @param url_action URL d'action associée à cette publicité
	 * @param json_action JSON définissant le comportement à adopter lors d'un clic sur cette publicité
     * @throws JSONException
     */
    @Deprecated
    public PubliciteImage(int id_pub, String json_pub, String url_action, String json_action) throws JSONException {
    	// Without Resources, the drawable is built without a target density.
    	super(id_pub, json_pub, url_action, json_action, Type.IMAGE);
    	determinerValeursImage();
    }
    
    /**
     * Créer une instance de PubliciteImage
     * @param resources Objet Resources de l'activité appelante
     * @param id_pub Valeur de l'identifiant en base de cette publicité
	 * @param json_pub JSON définissant cette publicité
	 * @param url_action URL d'action associée à cette publicité
	 * @param json_action JSON définissant le comportement à adopter lors d'un clic sur cette publicité
     * @throws JSONException
     */
    public PubliciteImage(Resources resources, int id_pub, String json_pub, String url_action, String json_action) throws JSONException {
    	super(id_pub, json_pub, url_action, json_action, Type.IMAGE);
    	setResources(resources);
    	determinerValeursImage();
    }
    
    /// Accesseur sur la propriété width
 	public int getWidth() { return width; }
 	/// Mutateur sur la propriété width
     protected void setWidth(int valeur) { width = valeur; }
     
     /// Accesseur sur la propriété height
 	public int getHeight() { return height; }
 	/// Mutateur sur la propriété height
     protected void setHeight(int valeur) { height = valeur; }
     
     /// Accesseur sur la propriété drawable
 	public Drawable getDrawable() { return drawable; }
 	/// Mutateur sur la propriété drawable
     protected void setDrawable(Drawable valeur) { drawable = valeur; }
     
    /// Accesseur sur la propriété resources
  	protected Resources getResources() { return resources; }
  	/// Mutateur sur la propriété resources
    protected void setResources(Resources valeur) { resources = valeur; }
     
    /**
     * En fonction des valeurs disponibles dans le JSON & de l'image en base 64,
     * déterminer les dimensions et l'image associées à la publicité
     * @throws JSONException
     */
	protected void determinerValeursImage() throws JSONException {
		JSONObject json = getJsonPubAsJson();
		// Only the first member is read; it must hold int "w" and "h" and a Base64 "value", or
		// JSONException is thrown.
		JSONObject membre = json.getJSONObject(json.names().get(0).toString());
		
    	// These sizes come from the JSON, not from the decoded bitmap, and they set the display
    	// ratio in PubliciteController.
    	setWidth(membre.getInt(JSON_WIDTH));
    	setHeight(membre.getInt(JSON_HEIGHT));
    	
    	byte[] octetsImage = null;
    	
    	try {
            // A decoding failure is only logged, and the drawable stays null.
            octetsImage = Base64.decode(membre.getString(JSON_VALUE));
        } catch (IOException e) {
            e.printStackTrace();
        }
    		
    	if (octetsImage != null) {
    		// BitmapFactory returns null for bytes that are not a decodable image, so the drawable
    		// can wrap a null bitmap.
    		Bitmap bitmap = BitmapFactory.decodeByteArray(octetsImage, 0, octetsImage.length);
    		if (getResources() != null)
    			setDrawable(new BitmapDrawable(getResources(), bitmap));
    		else
    			setDrawable(new BitmapDrawable(bitmap));
    	}		
	}
    
}
