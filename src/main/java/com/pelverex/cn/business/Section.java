/*
 * Turns the "sections" JSON array from an Objet's extra data into typed Section objects, and holds
 * what every section shares: a title, a tag, a layout id and a type. sectionsArrayFromJsonObject
 * walks the array and hands each entry to sectionFromJsonObject. That method reads meta.type,
 * picks the subclass and passes it the entry's content object. Each subclass's JSON constructor
 * then sets its type and layout.
 */
package com.pelverex.cn.business;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Section implements Serializable {

	private static final long serialVersionUID = -7470572480696757781L;

	/// Type de section
	public enum Type {
		UNKNOWN("UNKNOWN"),
		LIBRE ("LIBRE"),
		FICHE ("FICHE"),
		PRATIQUE ("PRATIQUE"),
		CARTE ("CARTE"),
		PROCHE ("PROCHE"),
		ETAPES ("ETAPES");
		
		private final String name;
		
		public String getStringValue() {
			return toString();  
		}
		
		private Type(String s) {
			name = s;
		}
		
		public String toString() {
			return name;
		}
		
		/**
		 * Compares case-insensitively against every constant without stopping early. A code that
		 * matches none, including null, gives UNKNOWN; for example, "carte" gives CARTE.
		 */
		public static Type valueOfByCode(String code) {
			Type ret = UNKNOWN;
			Type[] vals = Type.values();
			for(Type value : vals) {
				String c = value.toString();
				if(c.equalsIgnoreCase(code)) ret = value;
			}
			return ret;
		}
	}
	

	/**
	 * Package-private so the subclasses' JSON constructors can set it. Sections built by the
	 * Context constructors keep UNKNOWN.
	 */
	Type type = Type.UNKNOWN;
	private String title = "";
	private String tag = "";
	private int layoutId = 0;

	// Dérivé par les sous-classes
	protected Section(Context context) {
		super();
	}

	// Dérivé par les sous-classes
	public Section(JSONObject content) {
		super();
		// A missing title only prints the stack trace and leaves the title as "", so the subclass
		// is still built.
		try {
			setTitle(content.getString("title"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static ArrayList<Section> sectionsArrayFromJsonObject(JSONArray arraySections) {
		ArrayList<Section> sections = null;
		// A failing entry ends the loop, but the list is still returned with the sections read
		// before it. Entries that yield null are left out.
		try {
			sections = new ArrayList<Section>();
			for(int i=0; i < arraySections.length(); i++) {
				JSONObject dictSection = arraySections.getJSONObject(i);
				Section section = sectionFromJsonObject(dictSection);
				if(section != null) sections.add(section);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sections;
	}

	public static Section sectionFromJsonObject(JSONObject dictSection) {
		Section section = null;
		try {
			JSONObject meta = dictSection.getJSONObject("meta");
			String sType = meta.getString("type");
			Section.Type type = Section.Type.valueOfByCode(sType);
			JSONObject content = dictSection.getJSONObject("content");
			// UNKNOWN and any unrecognised meta.type fall to default and leave section null. A
			// missing meta, type or content does the same through the catch.
			switch(type) {
			case LIBRE:
				section = new SectionLibre(content); 
				break;
			case FICHE:
				section = new SectionFiche(content); 
				break;
			case PRATIQUE:
				section = new SectionPratique(content); 
				break;
			case CARTE:
				section = new SectionCarte(content); 
				break;
			case PROCHE:
				section = new SectionProche(content); 
				break;
			case ETAPES:
				section = new SectionEtape(content); 
				break;
			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return section;
	}
	
	public String getTitle() {
		return title;
	}

	protected void setTitle(String title) {
		this.title = title;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getLayoutId() {
		return layoutId;
	}

	public void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
	}

}
