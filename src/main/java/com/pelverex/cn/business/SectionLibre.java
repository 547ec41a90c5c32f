/*
 * Free-text section, built only from JSON. It sets LIBRE and its layout, then reads the content's
 * text and replace_pratique flag.
 */
package com.pelverex.cn.business;

import com.pelverex.cn.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SectionLibre extends Section {

	private static final long serialVersionUID = 8477353612484398576L;
	private String text = null;
	private Boolean replacePratique = null;
	
	public SectionLibre(JSONObject content) {
		super(content);
		type = Type.LIBRE;
		setLayoutId(R.layout.onglet_libre);
		// text is read first. If text is missing, the exception also skips replace_pratique, so
		// both stay null; if only replace_pratique is missing, text is kept.
		try {
			setText(content.getString("text"));
			setReplacePratique(content.getBoolean("replace_pratique"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Boolean getReplacePratique() {
		return replacePratique;
	}

	public void setReplacePratique(Boolean replacePratique) {
		this.replacePratique = replacePratique;
	}
}
