/*
 * Flattens its sections into one position space in which each section takes its item count plus
 * one header row. Every position method walks the sections in order, subtracting each section's
 * size until the position falls inside one, then maps it to that section's local index, one less
 * for the header. View types are renumbered so that 0 is the header and each section's own types
 * follow in a block after the previous section's.
 */
package com.pelverex.cn;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Chains section adapters, each preceded by a header row (headerLayout, its text in
 * headerTextId) holding the section title. Header rows are not clickable.
 */
public class SectionnedListAdapter extends BaseAdapter {

	protected static final int TYPE_HEADER = 0;

	protected Context context;
	protected int headerLayout;
	protected int headerTextId;
	protected ArrayList<String> titres = new ArrayList<String>();
	protected ArrayList<Adapter> sections = new ArrayList<Adapter>();

	public SectionnedListAdapter(Context context, int headerLayout, int headerTextId) {
		this.context = context;
		this.headerLayout = headerLayout;
		this.headerTextId = headerTextId;
	}

	public void addSection(String titre, Adapter adapter) {
		titres.add(titre);
		sections.add(adapter);
	}

	/**
	 * The section adapter a position falls in, its header included; null past the end.
	 */
	public Adapter getAdapter(int position) {
		// Example: sections of 2 and 3 items give positions 0 header, 1 to 2 first section, 3
		// header, 4 to 6 second; position 3 passes the first (size 3) and lands at 0 in the
		// second.
		for(Adapter a : sections) {
			int taille = a.getCount() + 1;
			if(position < taille) return a;
			position -= taille;
		}
		return null;
	}

	public int getCount() {
		int total = 0;
		for(Adapter a : sections) {
			// The +1 counts each header, so the example totals 3 + 4 = 7; an empty section still
			// brings its header row.
			total += a.getCount() + 1;
		}
		return total;
	}

	/**
	 * The section title on a header row, else the section adapter's item.
	 */
	public Object getItem(int position) {
		for(int i = 0; i < sections.size(); i++) {
			Adapter a = sections.get(i);
			if(position == 0) return titres.get(i);
			if(position <= a.getCount()) return a.getItem(position - 1);
			position -= a.getCount() + 1;
		}
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Starts at 1 for the header type.
		int total = 1;
		for(Adapter a : sections) {
			total += a.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int type = TYPE_HEADER + 1;
		for(Adapter a : sections) {
			if(position == 0) return TYPE_HEADER;
			// With a first section of two view types, its rows get 1 or 2 and the second section's
			// rows start at 3.
			if(position <= a.getCount()) return type + a.getItemViewType(position - 1);
			position -= a.getCount() + 1;
			type += a.getViewTypeCount();
		}
		// Positions past the end get IGNORE_ITEM_VIEW_TYPE, so no view is recycled for them.
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers are the only disabled rows, which is why areAllItemsEnabled answers false.
		return getItemViewType(position) != TYPE_HEADER;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		for(int i = 0; i < sections.size(); i++) {
			Adapter a = sections.get(i);
			if(position == 0) {
				// The list only passes back a view of the same type, so a non-null view here is a
				// header row and only null needs inflating.
				if(convertView == null) {
					convertView = LayoutInflater.from(context).inflate(headerLayout, parent, false);
				}
				((TextView) convertView.findViewById(headerTextId)).setText(titres.get(i));
				return convertView;
			}
			// Item rows are drawn by their own section's adapter at its local index.
			if(position <= a.getCount()) return a.getView(position - 1, convertView, parent);
			position -= a.getCount() + 1;
		}
		return null;
	}
}
