package com.pelverex.cn.business;

/**
 * Only the media type is fixed here; all other arguments pass unchanged to Multimedia.
 */
public class Video extends Multimedia {
	
	public static final long serialVersionUID = 1L;

	/** Constructeur d'une vidéo */
	public Video(String id_objet_p, String id_multimedia_p,
			byte[] video_data_p, String desc_lang_p, int ordre_p,
			String date_derniere_modification) {
		// Appel au contructeur de la classe Multimedia via un paramètre "Type"
		super(id_objet_p, id_multimedia_p, Type.VIDEO, 
				video_data_p, desc_lang_p, ordre_p, date_derniere_modification);
	}

}
