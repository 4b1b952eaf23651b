package com.dorteren.pulsarmaterials;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The program's state: the material list in hand, the settings kept between starts, and the
 * texts of the current language.
 */
class Global
{
	public static Data data = new Data();
	
	public static boolean startupDialogEnabled = true;
	/**
	 * Path of the list file opened or saved last, or "" when there is none.
	 */
	public static String lastFile = "";
	
	private static TextResource textResource = null;
	
	public static void load()
	{
		Preferences preferences = Preferences.userNodeForPackage(Global.class);
		startupDialogEnabled = preferences.getBoolean("startupDialogEnabled", true);
		lastFile = preferences.get("lastFile", "");
	}
	
	public static void save()
	{
		Preferences preferences = Preferences.userNodeForPackage(Global.class);
		preferences.putBoolean("startupDialogEnabled", startupDialogEnabled);
		preferences.put("lastFile", lastFile);
		
		try
		{
			preferences.flush();
		}
		catch (BackingStoreException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Texts come from the classpath file named after the language, loaded again when the language
	 * changes.
	 */
	public static synchronized String getResourceText(int id)
	{
		String fileName = data.language.name + ".txt";
		
		if (textResource == null || !textResource.getFileName().equals(fileName))
		{
			textResource = new TextResource(fileName);
			textResource.load();
		}
		
		return textResource.getValue(Integer.toString(id));
	}
}
