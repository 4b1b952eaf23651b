package com.dorteren.pulsarmaterials;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;

/**
 * A material list: its language and its five material names. A new list is english with five
 * empty names. In a file it is kept as properties: language, material0 ... material4.
 */
class Data
{
	public static final int MATERIALS_COUNT = 5;
	/**
	 * The names a language can have; their texts are 2008 and on, in this order.
	 */
	public static final String[] LANGUAGES = { "english", "russian" };
	
	public Language language = new Language();
	public MaterialList materialList = new MaterialList();
	
	public static class Language
	{
		/**
		 * One of LANGUAGES.
		 */
		public String name = LANGUAGES[0];
	}
	
	public static class Material
	{
		public String name = "";
	}
	
	public static class MaterialList
	{
		private Material[] items = new Material[MATERIALS_COUNT];
		
		public MaterialList()
		{
			for (int i = 0; i < MATERIALS_COUNT; i++) items[i] = new Material();
		}
		
		public Material getItem(int index)
		{
			return items[index];
		}
	}
	
	/**
	 * Fills this list from the file; a file that lacks the language or a name is malformed.
	 */
	public void load(File file) throws IOException
	{
		Properties properties = new Properties();
		InputStream inputStream = new FileInputStream(file);
		
		try
		{
			properties.load(inputStream);
		}
		catch (IllegalArgumentException e)
		{
			throw new IOException(e.getMessage());
		}
		finally
		{
			inputStream.close();
		}
		
		String languageName = properties.getProperty("language");
		if (!Arrays.asList(LANGUAGES).contains(languageName)) throw new IOException("No language in " + file);
		language.name = languageName;
		
		for (int i = 0; i < MATERIALS_COUNT; i++)
		{
			String name = properties.getProperty("material" + i);
			if (name == null) throw new IOException("No material " + i + " in " + file);
			materialList.getItem(i).name = name;
		}
	}
	
	public void save(File file) throws IOException
	{
		Properties properties = new Properties();
		properties.setProperty("language", language.name);
		for (int i = 0; i < MATERIALS_COUNT; i++) properties.setProperty("material" + i, materialList.getItem(i).name);
		
		OutputStream outputStream = new FileOutputStream(file);
		try
		{
			properties.store(outputStream, null);
		}
		finally
		{
			outputStream.close();
		}
	}
}
