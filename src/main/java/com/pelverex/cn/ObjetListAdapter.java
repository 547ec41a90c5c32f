/*
 * Adapts an object list to rows by handing each one to the static remplirLigne, which other code
 * in the package can call for rows it builds itself. The list is held by reference, so changes
 * made to it by its owner show on the next redraw. Both flags are read at each getView, so
 * setGeolocalised takes effect on the next redraw too.
 */
package com.pelverex.cn;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverex.cn.business.Objet;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Rows of already loaded objects: image (or the empty thumbnail), label, town, and the distance
 * when the list is geolocalised. Each row carries a ViewHolder tag naming its object.
 */
public class ObjetListAdapter extends BaseAdapter {

	/**
	 * Cached child views of a row, so a recycled row need not search them again; idObjet is public
	 * so click handlers can tell which object a row shows.
	 */
	public static class ViewHolder {
		public String idObjet;
		ImageView imgObjet;
		TextView txtLibelle;
		TextView txtVille;
		TextView txtDistance;
	}

	protected Context context;
	protected ArrayList<Objet> listeObjets;
	/** Rows without image when true. */
	protected boolean sansImage;
	/**
	 * Off by default, so distances stay hidden until setGeolocalised(true).
	 */
	protected boolean geolocalised = false;

	public ObjetListAdapter(Context context, ArrayList<Objet> listeObjets, boolean sansImage) {
		this.context = context;
		this.listeObjets = listeObjets;
		this.sansImage = sansImage;
	}

	public void setGeolocalised(boolean geolocalised) {
		this.geolocalised = geolocalised;
	}

	public int getCount() {
		return listeObjets.size();
	}

	public Object getItem(int position) {
		return listeObjets.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return remplirLigne(context, convertView, parent, listeObjets.get(position), sansImage, geolocalised);
	}

	/**
	 * Inflates a row (or reuses convertView) and shows the object in it; a null object leaves the
	 * row blank, as while it is still loading.
	 */
	static View remplirLigne(Context context, View convertView, ViewGroup parent, Objet o, boolean sansImage, boolean geolocalised) {
		ViewHolder vh;
		// A recycled view is reused only when its tag is a ViewHolder; any other view leads to a
		// fresh inflation.
		if(convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
			convertView = LayoutInflater.from(context).inflate(R.layout.ligne_objet, parent, false);
			vh = new ViewHolder();
			vh.imgObjet = (ImageView) convertView.findViewById(R.id.imgObjet);
			vh.txtLibelle = (TextView) convertView.findViewById(R.id.txtLibelle);
			vh.txtVille = (TextView) convertView.findViewById(R.id.txtVille);
			vh.txtDistance = (TextView) convertView.findViewById(R.id.txtDistance);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		// Every field is rewritten, to empty or null if need be, because a recycled row still
		// shows its previous object.
		vh.idObjet = o != null ? o.getId() : null;
		vh.txtLibelle.setText(o != null ? o.getLibelle() : "");
		vh.txtVille.setText(o != null && o.getVille() != null ? o.getVille() : "");

		if(o != null && geolocalised) {
			double d = o.getDistance();
			// Under 1000 the rounded metres are shown, e.g. 742.6 gives "743 m"; from 1000 up,
			// kilometres with one decimal, e.g. 2345 gives "2.3 km", written with the default
			// locale's decimal separator.
			vh.txtDistance.setText(d < 1000 ? String.format(Locale.getDefault(), "%d m", Math.round(d)) : String.format(Locale.getDefault(), "%.1f km", d / 1000));
			vh.txtDistance.setVisibility(View.VISIBLE);
		} else {
			// Gone rather than invisible, so the row takes back the space.
			vh.txtDistance.setVisibility(View.GONE);
		}

		if(sansImage) {
			vh.imgObjet.setVisibility(View.GONE);
		} else {
			Drawable d = o != null ? o.getImageDrawable() : null;
			if(d != null) {
				vh.imgObjet.setImageDrawable(d);
			} else {
				// Objects without an image, and blank rows, get the placeholder thumbnail, so a
				// recycled row never keeps another object's picture.
				vh.imgObjet.setImageResource(R.drawable.vignette_vide);
			}
			vh.imgObjet.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
}
