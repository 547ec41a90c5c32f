/*
 * Practical-info-tab section. The Context constructor sets only a localised title, with no tag,
 * type or layout. The JSON constructor sets PRATIQUE and its layout.
 */
package com.pelverex.cn.business;

import android.content.Context;

import com.pelverex.cn.R;
import com.pelverex.cn.wrd;

import org.json.JSONObject;

public class SectionPratique extends Section {

	private static final long serialVersionUID = -6641517125417654754L;

	// Instancier juste les statics
	public SectionPratique(Context context) {
		super(context);
		setTitle(wrd.get(context, "wrd_onglet_pratique"));
	}

	public SectionPratique(JSONObject content) {
		super(content);
		type = Type.PRATIQUE;
		setLayoutId(R.layout.onglet_pratique);
	}
}
