/*
 * Represents an image Multimedia whose type is always IMAGE. The stored bytes are turned into a
 * Drawable the first time getImageDrawable is called, and the result is kept for later calls.
 */
package com.pelverex.cn.business;

import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;

/**
 * Only the media type is fixed here; all other arguments pass unchanged to Multimedia.
 */
public class Image extends Multimedia {

	public static final long serialVersionUID = 1L;

	/**
	 * transient, so the Drawable is not serialized. After deserialization it is null and is
	 * decoded again from the data on first use.
	 */
	private transient Drawable imageDrawable;

	/** Constructeur d'une image */
	public Image(String id_objet_p, String id_multimedia_p,
			byte[] image_data_p, String desc_lang_p, int ordre_p,
			String date_derniere_modification) {
		super(id_objet_p, id_multimedia_p, Type.IMAGE,
				image_data_p, desc_lang_p, ordre_p, date_derniere_modification);
	}

	/**
	 * Decoded once and cached; with no image data, null is returned.
	 */
	public Drawable getImageDrawable() {
		// Nothing is decoded when the data is null or empty. If an earlier decode gave null, the
		// next call tries again.
		if(imageDrawable == null && getData() != null && getData().length > 0) {
			try {
				imageDrawable = Drawable.createFromStream(
						new BufferedInputStream(new ByteArrayInputStream(getData()), 8192), "src");
			} catch(OutOfMemoryError ex) {
				Log.e("TJC_EXCEPTION", String.valueOf(ex.getMessage()));
			}
		}
		return imageDrawable;
	}
}
