/*
 * Resolves a resource name and type to an id with Resources.getIdentifier in the application's own
 * package, then reads the value through the matching Resources getter. Every lookup goes through
 * getIdentifier, so an unknown name fails the same way for all types.
 */
package com.pelverex.cn;

import android.content.Context;
import android.content.res.Resources;

/**
 * Reads the application's resources by their name, in the application package, so that code
 * shared between guides can ask for a string, a setting or a layout without knowing its R id.
 */
public class ResourceGetter {

	private static int getIdentifier(Context context, String name, String type) {
		int id = context.getResources().getIdentifier(name, type, context.getPackageName());
		// getIdentifier answers 0 for an unknown name; NotFoundException with "type/name" as
		// message names the missing resource at once.
		if (id == 0) {
			throw new Resources.NotFoundException(type + "/" + name);
		}
		return id;
	}

	public static String getString(Context context, String name, Object... formatArgs) {
		int id = getIdentifier(context, name, "string");
		// Without arguments the raw string is returned, so a literal % in it is not taken as a
		// format slot; with arguments, e.g. 3 for "%1$d km", the text is formatted to "3 km".
		if (formatArgs == null || formatArgs.length == 0) {
			return context.getResources().getString(id);
		}
		return context.getResources().getString(id, formatArgs);
	}

	public static int getInteger(Context context, String name) {
		return context.getResources().getInteger(getIdentifier(context, name, "integer"));
	}

	public static boolean getBoolean(Context context, String name) {
		return context.getResources().getBoolean(getIdentifier(context, name, "bool"));
	}

	public static int getColor(Context context, String name) {
		return context.getResources().getColor(getIdentifier(context, name, "color"));
	}

	/**
	 * The layout and id getters return the resolved id itself, for inflate or findViewById.
	 */
	public static int getLayoutResourceId(Context context, String name) {
		return getIdentifier(context, name, "layout");
	}

	public static int getIdResourceId(Context context, String name) {
		return getIdentifier(context, name, "id");
	}
}
