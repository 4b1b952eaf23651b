/*
 * Drives ReadDialog and WriteDialog through Dialogs.showUntilDone and checks their logs, error
 * codes and the names left in Global.data. The device's answers depend on the file named by
 * STAND_IN_DEVICE: with no file, as after each reset, reads and writes succeed, and a line written
 * to it changes what the device reports. Each test starts from a new english list.
 */
package com.dorteren.pulsarmaterials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/**
 * Reads and writes through the dialogs against the device stand-in, whose answers the file named
 * by STAND_IN_DEVICE sets.
 */
public class DeviceTest
{
	/**
	 * If STAND_IN_DEVICE is not set, new File(null) throws and the class cannot be initialised.
	 */
	private static final File DEVICE = new File(System.getenv("STAND_IN_DEVICE"));
	
	@Before
	public void defaultDevice()
	{
		// Deleting the file puts the device back to its default answers before each test.
		DEVICE.delete();
		Global.data = new Data();
	}
	
	private static void device(String line) throws IOException
	{
		// Each call replaces the whole file with one line.
		FileWriter writer = new FileWriter(DEVICE);
		writer.write(line + "\n");
		writer.close();
	}
	
	private static void names(String... names)
	{
		// Only as many items are set as names are given.
		for (int i = 0; i < names.length; i++) Global.data.materialList.getItem(i).name = names[i];
	}
	
	private static void assertNames(String... names)
	{
		for (int i = 0; i < names.length; i++) assertEquals(names[i], Global.data.materialList.getItem(i).name);
	}
	
	@Test
	public void writtenNamesReadBack() throws Exception
	{
		names("Steel", "Aluminium", "Zinc", "Copper", "Brass");
		Dialogs.showUntilDone(new WriteDialog(null));
		// Item 2 is emptied before the second write, to see how an empty name reads back.
		Global.data.materialList.getItem(2).name = "";
		WriteDialog writeDialog = new WriteDialog(null);
		String log = Dialogs.showUntilDone(writeDialog);
		assertTrue(writeDialog.isJobDone());
		assertEquals("Connecting to the device... done\nWriting material 1... done\nWriting material 2... done\n"
			+ "Writing material 3... done\nWriting material 4... done\nWriting material 5... done\nMaterials written\n", log);
		
		// A new list ensures the names checked below came from the device.
		Global.data = new Data();
		ReadDialog readDialog = new ReadDialog(null);
		log = Dialogs.showUntilDone(readDialog);
		assertTrue(readDialog.isJobDone());
		assertTrue(log.startsWith("Connecting to the device... done\nReading material 1... done\n"));
		assertTrue(log.endsWith("Reading material 5... done\nMaterials read\n"));
		// The emptied third item reads back as Noname-3, numbered from 1.
		assertNames("Steel", "Aluminium", "Noname-3", "Copper", "Brass");
		
		Global.data.language.name = "russian";
		names("Сталь", "", "Медь", "Латунь", "Олово");
		Dialogs.showUntilDone(new WriteDialog(null));
		names("", "", "", "", "");
		Dialogs.showUntilDone(new ReadDialog(null));
		// With russian as the language, the emptied second item reads back as that language's
		// default name, numbered 2.
		assertNames("Сталь", "Без имени-2", "Медь", "Латунь", "Олово");
	}
	
	@Test
	public void emptyNameClearsItsSlotWithDfc1() throws Exception
	{
		// Uses the handler directly, without the dialogs; it is opened before the calls and closed
		// after them.
		USBHandler handler = USBHandler.getInstance();
		handler.open();
		int length = handler.getMaterialLength();
		handler.setMaterialWithDfc("Steel", length, 1, 0);
		// Writing an empty name over Steel clears the slot instead of leaving Steel there.
		handler.setMaterialWithDfc("", length, 1, 0);
		String name = handler.getMaterialWithDfc(1, 0);
		handler.close();
		assertEquals("Noname-1", name);
	}
	
	@Test
	public void deviceIdVersionAndModelAreChecked() throws Exception
	{
		Object[][] cases = {
			{ "7 310 3 5", ReadDialog.WRONG_DEVICE, "wrong device or version" },
			{ "2 311 3 5", ReadDialog.WRONG_VERSION, "wrong device or version" },
			{ "2 310 1 5", ReadDialog.WRONG_MODEL, "wrong device model" },
		};
		// Each case writes one device line, then checks that both reading and writing stop at the
		// connection with the same error code and reason.
		for (Object[] rejected : cases)
		{
			String line = (String)rejected[0];
			device(line);
			int error = (Integer)rejected[1];
			
			ReadDialog readDialog = new ReadDialog(null);
			String log = Dialogs.showUntilDone(readDialog);
			assertFalse(line, readDialog.isJobDone());
			assertEquals(line, error, readDialog.getError());
			// A refused connection ends the read log right after its first line.
			assertEquals("Connecting to the device... Error!\nReason: " + rejected[2] + "\nMaterials not read\n", log);
			
			WriteDialog writeDialog = new WriteDialog(null);
			log = Dialogs.showUntilDone(writeDialog);
			assertFalse(line, writeDialog.isJobDone());
			assertEquals(line, error, writeDialog.getError());
			assertTrue(line, log.endsWith("Reason: " + rejected[2] + "\nMaterials not written\n"));
		}
	}
	
	@Test
	public void silentSlotIsATimeoutAndKeepsNamesReadBefore() throws Exception
	{
		names("A", "B", "C", "D", "E");
		Dialogs.showUntilDone(new WriteDialog(null));
		// Written after the five names went in; with this line the read stops at material 4.
		device("2 310 3 3");
		names("x", "x", "x", "x", "x");
		
		ReadDialog readDialog = new ReadDialog(null);
		String log = Dialogs.showUntilDone(readDialog);
		assertFalse(readDialog.isJobDone());
		assertEquals(ReadDialog.TIMEOUT_ERROR, readDialog.getError());
		assertTrue(log.endsWith("Reading material 4... Error!\nReason: the device does not answer\nMaterials not read\n"));
		// Items 0 to 2, read before the timeout, keep their new names; the rest keep the x set
		// above.
		assertNames("A", "B", "C", "x", "x");
		
		WriteDialog writeDialog = new WriteDialog(null);
		log = Dialogs.showUntilDone(writeDialog);
		assertFalse(writeDialog.isJobDone());
		assertEquals(WriteDialog.TIMEOUT_ERROR, writeDialog.getError());
		assertTrue(log.endsWith("Writing material 4... Error!\nReason: the device does not answer\nMaterials not written\n"));
	}
}
