/*
 * Nearby-tab section. The Context constructor sets only a localised title, with no tag, type or
 * layout. The JSON constructor sets PROCHE and its layout.
 */
package com.pelverex.cn.business;

import android.content.Context;

import com.pelverex.cn.R;
import com.pelverex.cn.wrd;

import org.json.JSONObject;

public class SectionProche extends Section {

	private static final long serialVersionUID = 6128607741682158416L;

	// Instancier juste les statics
	public SectionProche(Context context) {
		super(context);
		setTitle(wrd.get(context, "wrd_onglet_proche"));
	}

	public SectionProche(JSONObject content) {
		super(content);
		type = Type.PROCHE;
		setLayoutId(R.layout.onglet_proche);
	}
}
