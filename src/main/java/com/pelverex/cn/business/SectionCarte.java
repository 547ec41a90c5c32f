/*
 * Map-tab section. The Context constructor fills only a localised title and the tag "OC", leaving
 * type UNKNOWN and layout 0. The JSON constructor sets CARTE and the map layout; light is a plain
 * flag that starts false.
 */
package com.pelverex.cn.business;

import android.content.Context;

import com.pelverex.cn.R;
import com.pelverex.cn.wrd;

import org.json.JSONObject;

public class SectionCarte extends Section {

	private static final long serialVersionUID = -1849845605384388376L;

	private boolean light = false;
	
	// Instancier juste les statics
	public SectionCarte(Context context) {
		super(context);
		setTitle(wrd.get(context, "wrd_onglet_carte"));
		setTag("OC");
	}

	public SectionCarte(JSONObject content) {
		super(content);
		type = Type.CARTE;
		setLayoutId(R.layout.onglet_carte);
	}

	public boolean isLight() {
		return light;
	}

	public void setLight(boolean light) {
		this.light = light;
	}
}
