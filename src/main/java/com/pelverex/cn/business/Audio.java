/*
 * Represents an audio Multimedia. Its type is always AUDIO, and it is serialized through its
 * Multimedia state with its own serialVersionUID.
 */
package com.pelverex.cn.business;

/**
 * Only the media type is fixed here; all other arguments pass unchanged to Multimedia.
 */
public class Audio extends Multimedia {

	public static final long serialVersionUID = 1L;

	/** Constructeur d'un audio */
	public Audio(String id_objet_p, String id_multimedia_p,
			byte[] audio_data_p, String desc_lang_p, int ordre_p,
			String date_derniere_modification) {
		super(id_objet_p, id_multimedia_p, Type.AUDIO,
				audio_data_p, desc_lang_p, ordre_p, date_derniere_modification);
	}

}
