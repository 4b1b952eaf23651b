/*
 * Checks the choice codes of StartupDialog and that its don't-show box reaches the preferences.
 * choose makes a new dialog, lets Dialogs press the given buttons in order, and returns getChoice
 * once the dialog has closed.
 */
package com.dorteren.pulsarmaterials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class StartupDialogTest
{
	@Before
	public void newList()
	{
		Global.data = new Data();
		Global.startupDialogEnabled = true;
	}
	
	private static int choose(String... presses)
	{
		StartupDialog dialog = new StartupDialog(null);
		// The presser must start before setVisible, which does not return until a button closes
		// the dialog.
		Dialogs.pressWhenShown(presses);
		dialog.setVisible(true);
		dialog.dispose();
		return dialog.getChoice();
	}
	
	@Test
	public void okGivesTheChosenRadioButtonAndCancelGivesMinusOne()
	{
		assertEquals(0, choose("Open an existing list", "OK"));
		assertEquals(1, choose("Open the last list", "OK"));
		assertEquals(2, choose("Create a new list", "OK"));
		assertEquals(-1, choose("Create a new list", "Cancel"));
		assertTrue(Global.startupDialogEnabled);
	}
	
	@Test
	public void dontShowIsKeptForTheNextStart()
	{
		choose("Don't show this dialog at startup", "Cancel");
		assertFalse(Global.startupDialogEnabled);
		
		Global.startupDialogEnabled = true;
		// The field is set back to true and reloaded, so only the value saved in the preferences
		// can make it false again.
		Global.load();
		assertFalse(Global.startupDialogEnabled);
	}
}
