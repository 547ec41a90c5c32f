/*
 * Home list screen. Each time it resumes, it rebuilds from CnCore's sorted rubriques the root
 * entries and a parallel list of their labels for a simple ArrayAdapter. A click opens the object
 * list of the matching rubrique through an app-specific intent action and category, and the update
 * button starts MiseAJourActivity. The static helpers give the path of the downloaded home
 * configuration and log page views and events.
 */
package com.pelverex.cn;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

/**
 * Home screen: the root rubriques (parent id "0"), each opening its object list, and a button
 * to the update screen.
 */
public class CnHomeActivity extends ListActivity implements View.OnClickListener {

	/** Downloaded with misc.zip (JSONFileGetter.extractMiscFiles) into the files directory. */
	public static final String HOME_CONFIG_PLIST = "home-config.plist";

	private ArrayList<Rubrique> rubriques = new ArrayList<Rubrique>();

	/**
	 * The downloaded home configuration; it may not exist yet.
	 */
	public static File getHomeConfigPLISTFile(Context context) {
		// Only builds the path; it neither checks nor creates the file.
		return new File(context.getFilesDir(), HOME_CONFIG_PLIST);
	}

	/**
	 * Page view tracking. The analytics service is not part of this application: the stand-in is
	 * the log.
	 */
	public static void trackPageViewActivity(Activity activity, String page) {
		Log.d("CnTracking", "pageView " + activity.getClass().getSimpleName() + " " + page);
	}

	/**
	 * Event tracking. The analytics service is not part of this application: the stand-in is the
	 * log.
	 */
	public static void trackEventActivity(Activity activity, String category, String action, String label) {
		Log.d("CnTracking", "event " + activity.getClass().getSimpleName() + " " + category + "/" + action + "/" + label);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		findViewById(R.id.btnUpdate).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on each return: an update may have changed the rubriques.
		rubriques.clear();
		// rubriques and libelles are filled in step, so a list position indexes the same rubrique
		// in both.
		ArrayList<String> libelles = new ArrayList<String>();
		for (Rubrique r : CnCore.getInstance(this).getSortedListeRubriques()) {
			if ("0".equals(r.getIDPere())) {
				rubriques.add(r);
				libelles.add(r.getLibelle());
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, libelles));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Rubrique r = rubriques.get(position);
		Intent intent = new Intent(ResourceGetter.getString(this, "intent_action_show_object_list"));
		intent.addCategory(ResourceGetter.getString(this, "intent_filter_app_category"));
		// The rubrique id is sent as an int, so a non-numeric id makes parseInt throw here.
		intent.putExtra("idRubrique", Integer.parseInt(r.getID()));
		intent.putExtra("backButtonText", wrd.get(this, "wrd_accueil"));
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Any view registered with this listener opens the update screen, and onCreate registers
		// only the update button.
		startActivity(new Intent(this, MiseAJourActivity.class));
	}
}
