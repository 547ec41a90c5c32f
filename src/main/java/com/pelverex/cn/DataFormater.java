/*
 * Text helpers for database content; stripTags turns "<b>Lyon</b>" with replacement " " into "
 * Lyon ".
 */
package com.pelverex.cn;

/**
 * Mise en forme des textes de la base.
 */
public class DataFormater {

	/**
	 * Remplace chaque balise HTML de html par replacement. Un texte null donne une chaîne vide.
	 */
	public static String stripTags(String html, String replacement) {
		if (html == null) {
			return "";
		}
		return html.replaceAll("<[^>]*>", replacement);
	}
}
