/*
 * Checks TextResource: loading from the classpath, saving and reloading awkward keys and values,
 * failures in save and load, and the order kept by sorted and unsorted lists. Files written here
 * go into the classpath root, so a TextResource can load them by bare name.
 */
package com.dorteren.pulsarmaterials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.junit.Test;

public class TextResourceTest
{
	private static String onClasspath(String fileName) throws Exception
	{
		// The root of the test classpath as a file path, so files saved there can be loaded by
		// name.
		return new File(TextResourceTest.class.getResource("/").toURI()).getPath() + File.separator + fileName;
	}
	
	@Test
	public void loadsTableFromClasspathAndFindsValues()
	{
		TextResource resource = new TextResource("english.txt");
		assertTrue(resource.load());
		assertEquals("OK", resource.getValue("1000"));
		assertEquals("Connecting to the device... ", resource.getValue("2302"));
		// A missing key gives an empty string, not null.
		assertEquals("", resource.getValue("9999"));
	}
	
	@Test
	public void saveThenLoadKeepsEscapedKeysAndValues() throws Exception
	{
		TextResource saved = new TextResource(onClasspath("saved.txt"));
		// Angle brackets, which the file format puts around keys and values, must survive a save
		// and a load.
		saved.add("<key%>", "50% of <b> and >");
		saved.add("plain", "");
		assertTrue(saved.save());
		
		TextResource loaded = new TextResource("saved.txt");
		assertTrue(loaded.load());
		assertEquals(2, loaded.getCount());
		assertEquals("50% of <b> and >", loaded.getValue("<key%>"));
		// find gives the position in the sorted list: '<' sorts before 'p', so plain comes after
		// <key%> at 1.
		assertEquals(1, loaded.find("plain"));
	}
	
	@Test
	public void saveThatFailsPartwayReportsFailure()
	{
		// Writes to /dev/full fail once the writer's buffer fills; its close still succeeds.
		TextResource full = new TextResource("/dev/full");
		for (int i = 0; i < 1000; i++) full.add("key" + i, "a value of some length");
		assertFalse(full.save());
	}
	
	@Test
	public void differentClosingKeyFailsAndKeepsRecordsBefore() throws Exception
	{
		// UnicodeBig is UTF-16, big-endian, with a byte order mark; the second record opens with
		// <b> but closes with </c>.
		Writer writer = new OutputStreamWriter(new FileOutputStream(onClasspath("broken.txt")), "UnicodeBig");
		writer.write("<a><1></a>\n<b><2></c>\n<d><4></d>");
		writer.close();
		
		TextResource resource = new TextResource("broken.txt");
		// Loading stops at the bad record: a is kept, and d after it is never reached.
		assertFalse(resource.load());
		assertEquals(1, resource.getCount());
		assertEquals("1", resource.getValue("a"));
		assertEquals(-1, resource.find("d"));
	}
	
	@Test
	public void sortedAndUnsortedListsKeepTheirOrder()
	{
		TextResource sorted = new TextResource();
		sorted.add("c", "3");
		sorted.add("a", "1");
		// add returns where the item went: b sorts between a and c, at 1.
		assertEquals(1, sorted.add("b", "2"));
		assertEquals("a", sorted.getKey(0));
		assertEquals("c", sorted.getKey(2));
		assertEquals(1, sorted.find("b"));
		
		TextResource unsorted = new TextResource();
		unsorted.setSorted(false);
		unsorted.add("c", "3");
		unsorted.add("a", "1");
		// Unsorted, items keep the order they were added in, so b goes last, at 2.
		assertEquals(2, unsorted.add("b", "2"));
		assertEquals("c", unsorted.getKey(0));
		assertEquals(2, unsorted.find("b"));
		assertEquals("1", unsorted.getValue("a"));
	}
}
