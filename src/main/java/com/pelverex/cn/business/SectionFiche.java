/*
 * Fiche-tab section. The Context constructor sets only a localised title, with no tag, type or
 * layout. The JSON constructor sets FICHE and its layout.
 */
package com.pelverex.cn.business;

import android.content.Context;

import com.pelverex.cn.R;
import com.pelverex.cn.wrd;

import org.json.JSONObject;

public class SectionFiche extends Section {

	private static final long serialVersionUID = 6570997272041454987L;

	// Instancier juste les statics
	public SectionFiche(Context context) {
		super(context);
		setTitle(wrd.get(context, "wrd_onglet_fiche"));
	}

	public SectionFiche(JSONObject content) {
		super(content);
		type = Type.FICHE;
		setLayoutId(R.layout.onglet_fiche);
	}
}
