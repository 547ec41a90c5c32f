/*
 * Steps-tab section. The Context constructor sets only a localised title, with no tag, type or
 * layout. The JSON constructor sets ETAPES and its layout.
 */
package com.pelverex.cn.business;

import android.content.Context;

import com.pelverex.cn.R;
import com.pelverex.cn.wrd;

import org.json.JSONObject;

public class SectionEtape extends Section {

	private static final long serialVersionUID = 7632362488556027234L;

	// Instancier juste les statics
	public SectionEtape(Context context) {
		super(context);
		setTitle(wrd.get(context, "wrd_onglet_etapes"));
	}

	public SectionEtape(JSONObject content) {
		super(content);
		type = Type.ETAPES;
		setLayoutId(R.layout.onglet_etapes);
	}
}
