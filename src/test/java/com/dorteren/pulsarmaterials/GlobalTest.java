/*
 * Checks that StartupDialog takes its title in the language held by Global.data when the dialog is
 * made.
 */
package com.dorteren.pulsarmaterials;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class GlobalTest
{
	@Before
	public void newList()
	{
		Global.data = new Data();
	}
	
	@Test
	public void dialogTitleFollowsTheLanguage()
	{
		assertEquals("Start", new StartupDialog(null).getTitle());
		
		Global.data.language.name = "russian";
		assertEquals("Начало работы", new StartupDialog(null).getTitle());
	}
}
