/*
 * Keeps an in-memory table of string key/value pairs and loads it from, or saves it to, a UTF-16
 * text file in which each record is written as <key><value></key>, with '%' escaping the
 * characters '%', '<' and '>'. Every table operation is delegated to the inner List, which keeps
 * Item objects either in collation order for the current locale, searched by binary search, or in
 * insertion order, searched linearly. load reads the named file as a classpath resource and
 * rebuilds the table through the local Parser class, while save writes the table to a file-system
 * path through the Encode helpers. Keys may repeat, and lookups by key act on the first matching
 * item.
 */
package com.dorteren.pulsarmaterials;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;

public class TextResource
{
    private String fileName = "";

    /**
     * Holds every record; all public table methods forward to it, so its sorted flag decides both
     * ordering and how keys are searched.
     */
    private List list = new List();

    /**
     * Locale whose Collator decides both key order and key equality inside List; English until
     * setLocale is called.
     */
    private Locale locale = Locale.ENGLISH;

    public TextResource()
    {
    	this("");
    }
    
    public TextResource(String _fileName)
    {
    	fileName = _fileName;
    }

    public String getFileName()
    {
    	return fileName;
    }
    
    public void setFileName(String _fileName)
    {
    	fileName = _fileName;
    }
    
    public int getCount()
    {
        return list.getCount();
    }
    
    public boolean isSorted()
    {
    	return list.isSorted();
    }
    
    public void setSorted(boolean _sorted)
    {
    	list.setSorted(_sorted);
    }
    
    public String getKey(int index)
    {
        return list.getKey(index);
    }
    
    /**
     * In sorted mode the item moves to the position its new key sorts to, and that new index is
     * returned; otherwise the item stays put and index is returned unchanged.
     */
    public int setKey(int index, String key)
    {
        return list.setKey(index, key);
    }
    
    public String getValue(int index)
    {
        return list.getValue(index);
    }
    
    /**
     * Returns an empty string when the key is missing, so a missing key and an empty value look
     * the same to the caller.
     */
    public String getValue(String key)
    {
        return list.getValue(key);
    }
    
    public void setValue(int index, String value)
    {
        list.setValue(index, value);
    }
    
    /**
     * Replaces the value of the first item with this key, or adds a new item when none exists;
     * returns that item's index either way.
     */
    public int setValue(String key, String value)
    {
        return list.setValue(key, value);
    }
    
    /**
     * Adds a new item even if the key already exists, so duplicates are possible; returns the
     * index it was stored at.
     */
    public int add(String key, String value)
    {
        return list.add(key, value);
    }
    
    public int find(String key)
    {
        return list.find(key);
    }
    
    public void remove(int index)
    {
        list.remove(index);
    }
    
    public void remove(String key)
    {
        // Removes only the first matching item; a missing key is ignored.
        list.remove(key);
    }

    public void clear()
    {
        list.clear();
    }
    
    public Locale getLocale()
    {
        return (Locale)locale.clone();
    }
    
    public void setLocale(Locale _locale)
    {
        locale = (Locale)_locale.clone();
    }
    
    /**
     * Clears the table, then reads fileName from the classpath (the added leading slash makes the
     * name absolute) and adds each record in file order. Returns true only when the whole file
     * parsed; on a format error the records read before it stay in the table and false is
     * returned, and any exception while opening or reading also gives false.
     */
    public boolean load()
    {
    	InputStream inputStream;
    	
    	this.clear();
    	
        BufferedReader reader = null;

        try
        {
        	inputStream = getClass().getResource("/"+fileName).openStream();
            // UnicodeBig decodes UTF-16 and honours a leading byte-order mark; save writes with
            // the same charset so files round-trip.
            reader = new BufferedReader(new InputStreamReader(inputStream, "UnicodeBig"));
        }
        catch (Exception e)
        {
        	// Failed open file.
        }

        // Parser reads one record at a time using one character of lookahead. Once error is
        // non-zero every read method returns an empty string without consuming input, so the
        // record loop stops after the first fault.
        class Parser
        {
            private BufferedReader reader;
            
            /**
             * One-character lookahead: -1 means nothing is buffered or input has ended. readChar
             * peeks without consuming; resetChar consumes the buffered character.
             */
            private int bufferedChar = -1;
            
            private int error = 0;
            
            public Parser(BufferedReader _reader)
            {
                reader = _reader;
            }

            public int getError()
            {
                return error;
            }
            
            public void setError(int code)
            {
                error = code;
            }
            
            public int getLastChar()
            {
                return bufferedChar;
            }
            
            private int readChar() throws IOException
            {
                if (bufferedChar != -1)
                {
                	return bufferedChar;
                }
                else
                {
                	// At end of input this stores -1 again, so every later peek re-reads the
                	// stream and keeps seeing -1.
                	bufferedChar = reader.read();
                    return bufferedChar;
                }
            }

            private void resetChar()
            {
            	bufferedChar = -1;
            }

            /**
             * Consumes newlines, carriage returns, tabs and spaces, leaving the first other
             * character buffered, or -1 at end of input, which load then checks through
             * getLastChar.
             */
            public void skipSpaces() throws IOException
            {
            	if (error != 0)
            	{
            		return;
            	}
            	
                while (true)
                {
                	if (readChar() == -1)
                	{
                		return;
                	}

                    switch ((char)bufferedChar)
                    {
	                    case '\n':
	                    case '\r':
	                    case '\t':
	                    case ' ':  // space
	                        resetChar(); // Skip space
	                        break;
	
	                    default:
	                    	return;
                    }
                }
            }

            /**
             * Collects characters up to the first unescaped '>', which is left buffered for the
             * caller to check and consume. A '%' makes the next character literal, so the input
             * a%>b> yields "a>b"; a '%' at end of input sets the error. Reaching end of input
             * without a '>' returns what was read, and the caller's '>' check then fails.
             */
            private String readString() throws IOException
            {
                if (error != 0)
                {
                    return "";
                }
                StringBuffer buffer = new StringBuffer(128);
                char c;
                while (readChar() != -1)
                {
                    c = (char)bufferedChar;
                    if (c == '>')
                    {
                        // End of string
                        break;
                    }
                    
                    if (c == '%') // simbol %
                    {
                    	// Skip % and get next simbol.
                    	resetChar();
                    	if (readChar() ==  -1)
                    	{
                    		error = -1;
                    		break;
                    	}
                        c = (char)bufferedChar;
                    }
                    
                    buffer.append(c);
                    resetChar();
                }
                
                return new String(buffer);
            }
                    
            /**
             * Reads an opening tag such as <name> and returns name; any other first character, or
             * a missing closing '>', sets the error.
             */
            public String readKeyBegin() throws IOException
        	{
                if (error != 0)
                {
                    return "";
                }

                char c = (char)readChar();
                if (c != '<')
                {
                    error = -1;
                    return "";
                }
                // The '<' is consumed only after it matched, so on a mismatch it stays buffered.
                resetChar();
                
                // Read key string.
                String s = readString();
                
                // Get terminate char.
                c = (char)readChar();
                if (c != '>')
                {
                	error = -1;
                    return s;
                }
                resetChar();
                
                return s;
        	}

            /**
             * Same framing as readKeyBegin: the value is the text inside the second pair of angle
             * brackets of a record.
             */
            public String readValue() throws IOException
            {
                if (error != 0)
                {
                    return "";
                }

                char c = (char)readChar();
                if (c != '<')
                {
                	error = -1;
                    return "";
                }
                resetChar();
                
                // Read value string.
                String s = readString();
                
                // Get terminate char.
                c = (char)readChar();
                if (c != '>')
                {
                	error = -1;
                    return s;
                }
                resetChar();
                
                return s;
            }
            
            /**
             * Expects '<' followed by '/', then the key text and '>', so </name> returns name.
             */
            public String readKeyEnd() throws IOException
            {
                if (error != 0)
                {
                    return "";
                }

                char c = (char)readChar();
                if (c != '<')
                {
                	error = -1;
                    return "";
                }
                resetChar();
                
                // Read terminal simbol.
                c = (char)readChar();
                if (c != '/')
                {
                	error = -1;
                    return "";
                }
                resetChar();
                
                // Read end key string.
                String s = readString();

                // Get terminate char.
                c = (char)readChar();
                if (c != '>')
                {
                	error = -1;
                    return s;
                }
                resetChar();
                
                return s;
            }

        }
        
        Parser parser = new Parser(reader);
        
        boolean result = false;

        try
        {
            while (parser.getError() == 0)
            {
                parser.skipSpaces();
                // skipSpaces leaves -1 buffered only at end of input, which is the only normal
                // exit from this loop.
                if (parser.getLastChar() == -1)
                {
                	// End of file
                	break;
                }
                
                String begin = parser.readKeyBegin();
                String value = parser.readValue();
                String end = parser.readKeyEnd();
                
                // A record whose closing key differs from its opening key, as in <a><1></b>, is a
                // format error and is not added; keys are compared exactly here, not with the
                // Collator.
                if (!begin.equals(end))
                {
                	parser.setError(-1);
                }
                
                if (parser.getError() == 0)
                {
                	add(begin, value);
                }
            }
            
            // The error code is never reset to zero during the loop, so zero here means every
            // record in the file parsed.
            result = (parser.getError() == 0);
        }
        catch (Exception e)
        {
        	// Something is wrong with file format.
        }

        // Runs whether or not parsing succeeded; a failure to close leaves the result unchanged.
        try
        {
        	reader.close();
        }
        catch (Exception e)
        {
        	// Failed close file.
        }
        
        return result;
    }
    
    /**
     * Writes to fileName as a file-system path, not from the classpath as load() reads, replacing
     * any existing file. Returns true only if at least one record was written, no write failed and
     * the close succeeded, so an empty table gives false.
     */
    public boolean save()
    {
        OutputStreamWriter writer = null;
        
        try
        {
        	writer = new OutputStreamWriter(new FileOutputStream(fileName), "UnicodeBig");
        }
        catch (Exception e)
        {
        	// Failed create file.
        	return false;
        }
        
        boolean result = false;
        
    	try
    	{
    		int count = list.getCount();
    		
	    	for (int i = 0; i < count; i++)
			{
	    		String key = list.getKey(i);
	    		String value = list.getValue(i);
	    		    		
	    		// Each record becomes <key><value></key> with escaping, so key "a<b" with value
	    		// "1" is written as <a%<b><1></a%<b>.
	    		writer.write(EncodeKeyBegin(key));
				writer.write(EncodeValue(value));
	    		writer.write(EncodeKeyEnd(key));
	    		
	    		// Records are separated by a newline, with none after the last; load skips
	    		// whitespace between records, so this reads back.
	    		if (i != count-1)
	    		{
	    			writer.write("\n");
	    		}
	    			
	    		result = true;
			}
    	}
    	catch (Exception e)
    	{
    		// Failed wrote to file.
    		result = false;
    	}
    	
    	try
    	{
    		writer.close();
    	}
    	catch (Exception e)
    	{
    		// Failed close file.
    		return false;
    	}
    	
    	return result;
    }
    
    /**
     * Prefixes each '%', '<' and '>' with '%', which readString removes on load; for example "50%"
     * becomes "50%%".
     */
    private String EncodeString(String str)
    {
    	StringBuffer buffer = new StringBuffer(128);
    	
    	int n = str.length();
    	for (int i = 0; i < n; i++)
    	{
    		char c = str.charAt(i);
    		switch (c)
    		{
    		case '%':
    		case '>':
    		case '<':
    			buffer.append('%');
    			break;
    		}
    		
    		buffer.append(c);
    	}
    	
    	return new String(buffer);
    }
    
    private String EncodeKeyBegin(String key)
    {
    	return new StringBuilder("<").append(EncodeString(key)).append(">").toString();
    }
    
    private String EncodeKeyEnd(String key)
    {
    	return new StringBuilder("</").append(EncodeString(key)).append(">").toString();
    }
    
    private String EncodeValue(String value)
    {
    	return new StringBuilder("<").append(EncodeString(value)).append(">").toString();
    }
    
    /**
     * One record; List reads and writes its fields directly.
     */
    private class Item
    {
    	String  key = "";
        String value = "";
        
        public Item()
        {
        	this("", "");
        }

        public Item(String _key, String _value)
        {
        	this.key = _key;
            this.value = _value;
        }
    }
    
    /**
     * Ordered store of Item objects. While sorted is true every insert keeps the items in Collator
     * order for the outer locale and find uses binary search; while false, items keep insertion
     * order and find scans linearly.
     */
    private class List
    {
    	/**
    	 * Starts true, so a new table is kept ordered; setSorted(false), add(int, ...) and
    	 * exchange clear it, and only sort sets it back.
    	 */
    	private boolean sorted = true;
        private ArrayList list = new ArrayList();

        public int getCount()
        {
            return list.size();
        }
    
        public void clear()
        {
            list.clear();
        }
    
        private Item getItem(int index)
        {
            return (Item)list.get(index);
        }
        
        private String getKey(int index)
        {
            return getItem(index).key;
        }
        
        public int setKey(int index, String key)
        {
        	if ( ! sorted)
        	{
        		getItem(index).key = key;
        		return index;
        	}

        	Item item = getItem(index);
        	// Removes first and re-adds through add so the renamed item lands at its sorted
        	// position; the returned index may differ from index.
        	remove(index);
        	
        	item.key = key;
        	return add(item.key, item.value);
        }
         
         public String getValue(int index)
         {
            return getItem(index).value;
         }
         
         public String getValue(String key)
         {
        	 int index = find(key);
        	 if (index < 0)
        	 {
        		 return "";
        	 }
        	 else
        	 {
        		 return getValue(index);
        	 }
         }
         
         public void setValue(int index, String value)
         {
            getItem(index).value = value;
         }
         
         public int setValue(String key, String value)
         {
        	 int index = find(key);
        	 
        	 if (index >= 0)
        	 {
        		 setValue(index, value);
        		 return index;
        	 }
        	 else
        	 {
        		 return add(key, value);
        	 }
         }
         
         public boolean isSorted()
         {
        	 return sorted;
         }
        
         /**
          * Switching on re-sorts the current items; switching off only clears the flag and leaves
          * items in place.
          */
         public void setSorted(boolean _sorted)
         {
        	 if ( ! _sorted)
        	 {
        		 sorted = false;
        	 }
        	 else
        	 {
        		 sort();
        	 }
         }

         public void remove(int index)
         {
            list.remove(index);
         }

         public void remove(String key)
         {
        	int index = find(key);
        	if (index >= 0)
        	{
        		remove(index);
        	}
         }

         public int find(String key)
         {
            if (sorted)
            {
            	return findSorted(key);
            }
            else
            {
            	return findNotSorted(key);
            }
         }

         private static final int LESS  = -1;
         private static final int MORE  = 1;

         /**
          * Maps the Collator result to exactly LESS, 0 or MORE so the switch statements in the
          * binary searches can match it; a Collator for the current locale is obtained on each
          * call.
          */
         private int compare(String key1, String key2)
         {
        	 Collator collator = Collator.getInstance(locale);
        	 int result = collator.compare(key1, key2);
        	 if (result == 0)
        	 {
        		 return 0;
        	 }
        	 else
        	 {
        		 return (result < 0 ? LESS : MORE);
        	 }
         }
         
         /**
          * Binary search over the ordered items that steps left past equal keys after a hit: with
          * keys [b, b, c] a search for b hits index 1, finds index 0 also equal, and returns 0.
          * Returns -1 when no key compares equal.
          */
         private int findSorted(String key)
         {
            int left  = 0;
            int right = getCount() - 1;
            
            while (left <= right)
            {
                int mid = (left + right) / 2;
                switch (compare(key, getItem(mid).key))
                {
                    case LESS:
                        right = mid - 1;
                        break;
                 
                    case MORE:
                        left = mid + 1;
                        break;
                 
                    default:
                    	while (mid > 0 && compare(key, getItem(mid-1).key) == 0)
                    	{
                    	    // Return first equal item with smallest index.
                    		mid--;
                    	}
                        return mid;
                }
            }
            return -1;
         }
         
         /**
          * Returns the first index whose key the Collator judges equal, or -1.
          */
         private int findNotSorted(String key)
         {
        	int n = getCount();
        	for (int i = 0; i < n; i++)
        	{
        		if (compare(key, getItem(i).key) == 0)
        		{
        		    return i;
        		}
        	}
        	
        	return -1;
         }

         public int add(String key, String value)
         {
        	 if (sorted)
        	 {
        		 return addSorted(key, value);
        	 }
        	 else
        	 {
        		 return addNotSorted(key, value);
        	 }
         }
         
         /**
          * Inserts at a caller-chosen position, which may break the order, so sorting is switched
          * off.
          */
         public void add(int index, String key, String value)
         {
            list.add(index, new Item(key, value));
            sorted = false;
         }
         
         /**
          * Binary search that tracks the insertion point in ins: a LESS result moves it to mid, a
          * MORE result to mid+1. Adding b to [a, c] gets MORE at index 0, then LESS at index 1,
          * and inserts at 1. An equal key is inserted before the first existing equal item. At
          * loop exit left equals ins, so the returned left is the insertion index; an empty list
          * inserts at 0.
          */
         public int addSorted(String key, String value)
         {
            int left  = 0;
            int right = getCount() - 1;
            int ins   = 0;
         
            while (left <= right)
            {
                int mid = (left + right) / 2;
                switch (compare(key, getItem(mid).key))
                {
                    case LESS:
                        right = mid - 1;
                        ins = mid;
                        break;
                 
                    case MORE:
                        left = ins = mid + 1;
                        break;
                 
                    default:
                    	while (mid > 0 && compare(key, getItem(mid-1).key) == 0)
                    	{
                    		mid--;
                    	}
                    	list.add(mid, new Item(key, value));
                        return mid;
                }
            }
         
            list.add(ins, new Item(key, value));
            return left;
         }

         public int addNotSorted(String key, String value)
         {
            list.add(new Item(key, value));
            return getCount() - 1;
         }
         
         /**
          * Swaps two items and clears sorted, which sort restores once its full pass is done.
          */
         private void exchange(int i1, int i2)
         {
        	Object e1 = list.get(i1);
        	list.set(i1, list.get(i2));
        	list.set(i2, e1);
            sorted = false;
         }
         
         /**
          * Compares every pair (i, j) with i < j and swaps when item i sorts after item j, so
          * after pass i the smallest remaining key sits at i; this takes n(n-1)/2 comparisons.
          * Does nothing when sorted is already true.
          */
         public void sort()
         {
            if (sorted)
            {
            	return;
            }
            
            int n = getCount();
            for (int i = 0; i < n - 1; i++)
            {
               for(int j = i + 1;j < n; j++)
               {
                   if (compare(getKey(i), getKey(j)) > 0)
                   {
                       exchange(i, j);
                   }
               }
            }
            
            sorted = true;
         }
      }
}
