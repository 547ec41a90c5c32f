/*
 * Collects an app's identity (package name, version name and code, uuid) with device values read
 * when the object is built, and hands them out as a map keyed by the ExportKeys constants. export
 * keeps each value's own type, while exportStrings turns the number and char values into strings
 * so the map holds only strings.
 */
package com.fenlador.application;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class Identity {

	// std identies 
	private Integer  _sdkVersion 	= Build.VERSION.SDK_INT;
	/**
	 * Fixed to 'A' for every instance; no constructor sets it.
	 */
	private char     _platform 		= 'A';
	private String   _model			= android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL; // TODO ce n'est pas vraiment le model
	
	// app identities
	private String  _packageName 	= null;
	private String  _versionName	= null;
	private String  _uuid			= null;
	private Integer _versionCode 	= null;
	
	
	/**
	 * Arguments are stored as given, with no null check; the device fields are already set by
	 * their initializers.
	 */
	public Identity(String packageName, 
	                String versionName,
	                Integer versionCode,
					String uuid)
	{
		_packageName 	= packageName;
		_versionName 	= versionName;
		_versionCode	= versionCode;
		_uuid			= uuid;
	} 
	
	
	public Map<String, Object> export()
	{
		HashMap<String, Object> hm = new HashMap<String, Object>(6);
		
		hm.put(ExportKeys.PACKAGE_NAME,  _packageName);
		hm.put(ExportKeys.VERSION_NAME,  _versionName);
		hm.put(ExportKeys.VERSION_CODE,  _versionCode);
		hm.put(ExportKeys.UUID,          _uuid);
		hm.put(ExportKeys.PLATFORM,      _platform);
		hm.put(ExportKeys.SDK_VERSION,   _sdkVersion);
		hm.put(ExportKeys.MODEL,         _model);
		
		return hm;
	}
	
	public Map<String, String> exportStrings()
	{
		HashMap<String, String> hm = new HashMap<String, String>(6);
		
		hm.put(ExportKeys.PACKAGE_NAME,  _packageName);
		hm.put(ExportKeys.VERSION_NAME,  _versionName);
		// versionCode must be non-null here, since toString is called on it; export, by contrast,
		// stores a null as is.
		hm.put(ExportKeys.VERSION_CODE,  _versionCode.toString());
		hm.put(ExportKeys.UUID,          _uuid);
		hm.put(ExportKeys.PLATFORM,      Character.toString(_platform));
		hm.put(ExportKeys.SDK_VERSION,   _sdkVersion.toString());
		hm.put(ExportKeys.MODEL,         _model);
		
		return hm;
	}
	
	
	
	
	//
	// static export keys
	//
	public abstract class ExportKeys
	{
		/**
		 * Both export methods use these same seven keys, so a caller can read either map by the
		 * same names.
		 */
		public static final String PACKAGE_NAME 	= "package_name";
		public static final String VERSION_NAME 	= "version_name";
		public static final String VERSION_CODE 	= "version_code";
		public static final String UUID         	= "uuid";
		public static final String PLATFORM     	= "plateforme";
		public static final String SDK_VERSION  	= "sdk_version";	
		public static final String MODEL        	= "model";
	}
	
}
