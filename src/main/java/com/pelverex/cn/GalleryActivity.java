/*
 * Reads the object id, title and blocked-images flag from the intent extras, fills the image list
 * once from the database, then lists one image per row. The database is opened and closed around
 * that single read, so the adapter works only from the in-memory list.
 */
package com.pelverex.cn;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverex.cn.business.Image;

import java.util.ArrayList;

/**
 * Diaporama d'un objet : ses images, sous le titre donné.
 */
public class GalleryActivity extends ListActivity {

	private ArrayList<Image> images = new ArrayList<Image>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		String idObjet = b.getString("idObjet");

		setContentView(R.layout.gallery);
		((TextView) findViewById(R.id.txtTitre)).setText(b.getString("galleryTitle"));

		BDAccess db = new BDAccess(this);
		db.open();
		// The flag defaults to false when the extra is missing; the list is filled before the
		// adapter is set, so getCount sees its final size.
		db.remplirListeDiapos(idObjet, images, 0, b.getBoolean("loadBlockedImages", false));
		db.close();

		setListAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return images.size();
			}

			@Override
			public Object getItem(int position) {
				return images.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row is reused only when it is an ImageView; otherwise a fresh one is
				// made.
				ImageView img = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(GalleryActivity.this);
				img.setAdjustViewBounds(true);
				img.setImageDrawable(images.get(position).getImageDrawable());
				// The image's description serves as its accessibility text.
				img.setContentDescription(images.get(position).getDescLang());
				return img;
			}
		});
	}
}
