/*
 * A TextView with white background, black text and 8-pixel padding holding the given text, which
 * CNItemizedOverlay places at a tapped pin.
 */
package com.pelverex.cn;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

/**
 * The label shown on the map over a tapped pin (see CNItemizedOverlay, which opens the object's
 * fiche when it is clicked).
 */
public class Bubble extends TextView {

	public Bubble(Context context, String texte) {
		super(context);
		setText(texte);
		setBackgroundColor(Color.WHITE);
		setTextColor(Color.BLACK);
		setPadding(8, 8, 8, 8);
	}
}
