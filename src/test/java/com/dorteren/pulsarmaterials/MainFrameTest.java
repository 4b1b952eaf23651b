/*
 * Checks MainFrame on a shown frame: saving and opening list files, the startup choice, errors on
 * opening, and the Read and Write buttons. Each test gets a new list and a new frame, disposed
 * afterwards, and list files go in the folder that holds the device file. Dialogs.pressWhenShown
 * answers the modal dialogs from its own thread while the test thread waits in them.
 */
package com.dorteren.pulsarmaterials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileWriter;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MainFrameTest
{
	private final File folder = new File(System.getenv("STAND_IN_DEVICE")).getParentFile();
	private MainFrame frame;
	
	@Before
	public void newList()
	{
		new File(System.getenv("STAND_IN_DEVICE")).delete();
		Global.data = new Data();
		frame = new MainFrame();
		frame.setVisible(true);
	}
	
	@After
	public void closeWindow()
	{
		frame.dispose();
	}
	
	private JTextField field(int index)
	{
		// Label and field come in pairs, so item index's field is component 2 * index + 1 of the
		// panel; index 2 gives component 5.
		return (JTextField)Dialogs.find(frame, JTextField.class, null).getParent().getComponent(2 * index + 1);
	}
	
	private void press(String text) throws Exception
	{
		AbstractButton button = Dialogs.find(frame, AbstractButton.class, text);
		// Clicks on the event thread and waits, so the click's work is done before the next line.
		SwingUtilities.invokeAndWait(button::doClick);
	}
	
	@Test
	public void startOpensTheLastFileWhenChosen()
	{
		File file = new File(folder, "last.properties");
		field(0).setText("Steel");
		// Saving sets Global.lastFile, which the startup choice below reopens.
		frame.saveFile(file);
		Global.data = new Data();
		Global.startupDialogEnabled = true;
		
		// Started before start(), whose dialog holds this thread until the presser closes it.
		Dialogs.pressWhenShown("Open the last list", "OK");
		frame.start();
		assertEquals("Steel", Global.data.materialList.getItem(0).name);
		assertEquals("Steel", field(0).getText());
	}
	
	@Test
	public void savedListOpensWithItsLanguageAndEditedNames() throws Exception
	{
		File file = new File(folder, "list.properties");
		// Selecting russian fires the box's listener, which sets the list's language and retitles
		// the frame.
		Dialogs.find(frame, JComboBox.class, null).setSelectedItem("russian");
		assertEquals("Материалы", frame.getTitle());
		field(1).setText("Медь");
		frame.saveFile(file);
		assertEquals(file.getPath(), Global.lastFile);
		
		// The button is found by its russian text; the new list then switches the frame back to
		// english.
		press("Новый");
		assertEquals("Materials", frame.getTitle());
		assertEquals("", field(1).getText());
		
		frame.openFile(file);
		assertEquals("russian", Global.data.language.name);
		assertEquals("Медь", Global.data.materialList.getItem(1).name);
		assertEquals("", Global.data.materialList.getItem(0).name);
		assertEquals("Материалы", frame.getTitle());
	}
	
	@Test
	public void missingOrMalformedFileKeepsTheList() throws Exception
	{
		File malformed = new File(folder, "malformed.properties");
		FileWriter writer = new FileWriter(malformed);
		// Only material0 is present, so Data.load fails at material1.
		writer.write("language=english\nmaterial0=Steel\n");
		writer.close();
		Data data = Global.data;
		data.materialList.getItem(0).name = "Kept";
		
		for (File wrong : new File[] { new File(folder, "missing.properties"), malformed })
		{
			// Each failure shows an error box; the presser presses its OK, and a presser still
			// alive after five seconds means no box appeared.
			Thread presser = Dialogs.pressWhenShown("OK");
			frame.openFile(wrong);
			presser.join(5000);
			assertFalse(wrong.getName(), presser.isAlive());
			// The very same Data object must remain, not merely equal names.
			assertSame(data, Global.data);
			assertEquals("Kept", Global.data.materialList.getItem(0).name);
		}
	}
	
	@Test
	public void writeAndReadGoThroughTheFields() throws Exception
	{
		for (int i = 0; i < Data.MATERIALS_COUNT; i++) field(i).setText("Name " + i);
		// Started before the press, since Write waits in its dialog until Close is pressed.
		Dialogs.pressWhenShown("Close");
		press("Write");
		
		press("New");
		Dialogs.pressWhenShown("Close");
		press("Read");
		// Lets the showData posted by changed run before the fields are checked.
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals("Name 4", field(4).getText());
		assertEquals("Name 0", Global.data.materialList.getItem(0).name);
	}
}
