/*
 * Reads and writes material name strings on a controller by language and slot index over vendor
 * USB commands, and also reads product data and runs a recovery handshake. Each method issues a
 * vendor command through the inherited native calls and then moves data. Several reads branch on
 * the USB version: on version 10 a command is followed by a separate readCommandData, and
 * otherwise executeCommandGetData does both in one call. Writes stage bytes with
 * VENDOR_SET_COMMAND_DATA and writeCommandData before the command that commits them. The DFC
 * methods run a controller-side call in the order dfcCall, repeated dfcIsDone polls, then
 * dfcReturn, and the WithDfc methods are built on that sequence.
 */
package com.dorteren.pulsarmaterials;

import java.io.UnsupportedEncodingException;

class Usb extends UsbDriverCaller
{
	// public USB Commands
	public static final int VENDOR_GET_PRODUCT_SPECIFICATION =    0x01;
	public static final int VENDOR_SET_COMMAND_DATA =             0x02;
	public static final int VENDOR_GET_MATERIAL_LENGTH =          0x03;
	public static final int VENDOR_GET_MATERIAL =                 0x04;
	public static final int VENDOR_SET_MATERIAL =                 0x05;
	public static final int VENDOR_RESTORE =                      0x32;
	public static final int VENDOR_DBS_GET_MATERIAL_LENGTH =      0xC8;
	public static final int VENDOR_DBS_GET_MATERIAL =             0xC9;
	public static final int VENDOR_DBS_SET_MATERIAL =             0xCA;

	// public DFC function call commands
	public static final int VENDOR_DFC_CALL =                     0x96;
	public static final int VENDOR_DFC_IS_DONE =                  0x97;
	public static final int VENDOR_DFC_RETURN =                   0x98;
	// public DFC command codes definitions
	public static final int DFC_GET_MATERIAL =                    0x00;
	public static final int DFC_SET_MATERIAL =                    0x01;
	public static final int DFC_DBS_GET_MATERIAL =                0x64;
	public static final int DFC_DBS_SET_MATERIAL =                0x65;

	/**
	 * dfcCall, dfcIsDone and dfcReturn require exactly ERROR_NO from executeCommand, while the
	 * other methods only reject negative results.
	 */
	public static final int ERROR_NO =                            0x00;
	public static final int ERROR_TIMEOUT =                       0x01;
	public static final int ERROR_UNKNOWN =                       0x02;

	public static int[] getProductSpecification(Handle handle)
	{
		// Three 16-bit values are returned in 6 bytes
		byte[] buffer = new byte[6];
		
		// Version 10 needs the command and the data read as two steps, and any other version gets
		// both in one call.
		if (Usb.getUsbVer() == 10)
		{
			if (Usb.executeCommand(handle, Usb.VENDOR_GET_PRODUCT_SPECIFICATION, 0, 0, IOCTL_TIMEOUT) < 0)
				return null;
			if (Usb.readCommandData(handle, buffer, buffer.length, READ_TIMEOUT) != 6)
				return null;
		}
		else
		{
			if (Usb.executeCommandGetData(handle, Usb.VENDOR_GET_PRODUCT_SPECIFICATION, 0, 0,
					buffer, buffer.length, IOCTL_TIMEOUT) != 6)
				return null;
		}
		// Each pair is little-endian and unsigned, so bytes 0x34, 0x12 give 0x1234 = 4660, and the
		// method returns null unless all 6 bytes arrived.
		int[] res = new int[]
		{
				bytesToInt(buffer[0], buffer[1], 0, 0),
				bytesToInt(buffer[2], buffer[3], 0, 0),
				bytesToInt(buffer[4], buffer[5], 0, 0)
		};
		return res;
	}
	
	public static int getMaterialLength(Handle handle)
	{
		// Return: int - Material name length
		byte[] buffer = new byte[6];
		if (Usb.executeCommand(handle, Usb.VENDOR_GET_MATERIAL_LENGTH, 0, 0, IOCTL_TIMEOUT) < 0)
			return -1;
		// Uses the two-step read whatever the USB version, and succeeds only if exactly one byte
		// came back even though six fit.
		if (Usb.readCommandData(handle, buffer, buffer.length, READ_TIMEOUT) != 1)
			return -1;
		// bytesToInt masks the byte, so a reply of 0xFF gives 255, not -1, and -1 is left for
		// failure.
		return bytesToInt(buffer[0], 0, 0, 0); // material length is a 1 byte value
	}
	
	public static String getMaterial(Handle handle, int language, int materialIndex)
	{
		// language 0 is decoded as Cp1251, any other as Cp1250
		// Return: the trimmed string, "" for an empty slot, null on error
		
		byte[] buffer = new byte[256];
		if (Usb.executeCommand(handle, Usb.VENDOR_GET_MATERIAL, language, materialIndex, IOCTL_TIMEOUT) < 0)
			return null;
		int n = Usb.readCommandData(handle, buffer, buffer.length, READ_TIMEOUT);
		if (n < 0)
			return null;
		
		// 0xFF reads back as the signed byte -1, which is the empty-slot marker that setMaterial
		// writes.
		if (buffer[0] == -1)
			return "";
		
		String encoding = "Cp1250";
		switch (language)
		{
			case 0:
				encoding = "Cp1251";
				break;
			default:
				break;
		}
		
		String material = "";
		try
		{
			// Only the n bytes actually read are decoded, and trim strips the space padding that
			// setMaterial adds; if the encoding is unsupported the result stays "".
			material = new String(buffer, 0, n, encoding).trim();
		}
		catch (UnsupportedEncodingException e) {}
		
		return material;

	}
	
	/**
	 * Stages the padded name, then commits it to the given language and slot. materialLength is
	 * the number of bytes sent and must not exceed 256, the buffer size.
	 */
	public static boolean setMaterial(Handle handle, String materialNew, int materialLength, int language, int materialIndex)
	{
		byte[] buffer = new byte[256];
		if (Usb.executeCommand(handle, Usb.VENDOR_SET_COMMAND_DATA, 0, 0, IOCTL_TIMEOUT) < 0)
			return false;
		
		// A null name throws here, and a name of only whitespace is stored as empty.
		materialNew = materialNew.trim();
		if (materialNew.length() != 0)
		{
			String encoding = "Cp1250";
			switch (language)
			{
			case 0:
				encoding = "Cp1251";
				break;
			}
			byte[] bytes = null;
			try {
				bytes = materialNew.getBytes(encoding);
			}
			catch (UnsupportedEncodingException e) {}
			
			int count = bytes == null ? 0 : bytes.length;
			// Longer names are cut to materialLength bytes, and shorter ones are padded with
			// spaces, so "Oak" with length 8 is sent as the three letters plus five 0x20 bytes.
			if (count > materialLength)
				count = materialLength;
			for (int i = 0; i < count; i++)
				buffer[i] = bytes[i];
			
			// On all free space:
			for (int i = bytes.length; i < materialLength; i++)
				buffer[i] = (byte)0x20;
		}
		else
		{
			// empty material marker
			buffer[0] = (byte)0xFF;
		}
		
		// Exactly materialLength bytes go out; for an empty name that is 0xFF followed by zero
		// bytes.
		if (Usb.writeCommandData(handle, buffer, materialLength, WRITE_TIMEOUT) < 0)
			return false;
		// The returned length is discarded; the query sits between the data write and the commit
		// command.
		getMaterialLength(handle);
		
		if (Usb.executeCommand(handle, Usb.VENDOR_SET_MATERIAL, language, materialIndex, IOCTL_TIMEOUT) < 0)
		{
			return false;
		}
		
		return true;
	}
	
	// DBS versions
	
	public static int getDbsMaterialLength(Handle handle)
	{
		// Return: int - Material name length
		byte[] buffer = new byte[1];
		// Same version split as getProductSpecification, with a one-byte reply.
		if (getUsbVer() == 10)
		{
			if (Usb.executeCommand(handle, Usb.VENDOR_DBS_GET_MATERIAL_LENGTH, 0, 0, IOCTL_TIMEOUT) < 0)
				return -1;
			if (Usb.readCommandData(handle, buffer, buffer.length, READ_TIMEOUT) != 1)
				return -1;
		}
		else
		{
			if (Usb.executeCommandGetData(handle, Usb.VENDOR_DBS_GET_MATERIAL_LENGTH, 0, 0,
					buffer, buffer.length, IOCTL_TIMEOUT) != 1)
				return -1;
		}

		return bytesToInt(buffer[0], 0, 0, 0); // material length is a 1 byte value
	}
	
	public static String getDbsMaterial(Handle handle, int language, int materialIndex)
	{
		// language 0 is decoded as Cp1251, any other as Cp1250
		// Return: the trimmed string, "" for an empty slot, null on error
		
		byte[] buffer = new byte[256];
		// Same decoding as getMaterial, but read through the DBS vendor command.
		if (Usb.executeCommand(handle, Usb.VENDOR_DBS_GET_MATERIAL, language, materialIndex, IOCTL_TIMEOUT) < 0)
			return null;
		int n = Usb.readCommandData(handle, buffer, buffer.length, READ_TIMEOUT);
		if (n < 0)
			return null;
		
		if (buffer[0] == -1)
			return "";
		
		String encoding = "Cp1250";
		switch (language)
		{
			case 0:
				encoding = "Cp1251";
				break;
			default:
				break;
		}
		
		String material = "";
		try
		{
			material = new String(buffer, 0, n, encoding).trim();
		}
		catch (UnsupportedEncodingException e) {}
		
		return material;
		
	}
	
	public static boolean setDbsMaterial(Handle handle, String materialNew, int materialLength, int language, int materialIndex)
	{
		byte[] buffer = new byte[256];
		// Same staging as setMaterial; only the committing command differs.
		if (Usb.executeCommand(handle, Usb.VENDOR_SET_COMMAND_DATA, 0, 0, IOCTL_TIMEOUT) < 0)
			return false;
		
		materialNew = materialNew.trim();
		if (materialNew.length() != 0)
		{
			String encoding = "Cp1250";
			switch (language)
			{
			case 0:
				encoding = "Cp1251";
				break;
			}
			byte[] bytes = null;
			try {
				bytes = materialNew.getBytes(encoding);
			}
			catch (UnsupportedEncodingException e) {}
			
			int count = bytes == null ? 0 : bytes.length;
			if (count > materialLength)
				count = materialLength;
			for (int i = 0; i < count; i++)
				buffer[i] = bytes[i];
			
			// On all free space:
			for (int i = bytes.length; i < materialLength; i++)
				buffer[i] = (byte)0x20;
		}
		else
		{
			// empty material marker
			buffer[0] = (byte)0xFF;
		}
		
		if (Usb.writeCommandData(handle, buffer, materialLength, WRITE_TIMEOUT) < 0)
			return false;
		// As in setMaterial, an ignored length query comes between the write and the commit.
		getMaterialLength(handle);
		
		if (Usb.executeCommand(handle, Usb.VENDOR_DBS_SET_MATERIAL, language, materialIndex, IOCTL_TIMEOUT) < 0)
		{
			return false;
		}
		return true;
	}
	
	// USB-level function calls executed on the controller side:
	// the call data is sent first, then the call is started, polled and its result read back
	
	public static boolean dfcCall(Handle handle, int callSpecifier, byte[] funcData, int funcDataSize)
	{
		// With no payload, one zero byte is sent in its place, because the write that follows
		// always sends at least one byte.
		if (funcDataSize < 1)
			funcData = new byte[1];

			int error = Usb.executeCommand(handle, VENDOR_SET_COMMAND_DATA, 0, 0, IOCTL_TIMEOUT); // Setup first, then call data
			if (error != ERROR_NO)					
				return false;

			if (funcDataSize > 0)
				error = Usb.writeCommandData(handle, funcData, funcDataSize, WRITE_TIMEOUT);
			else
				error = Usb.writeCommandData(handle, funcData, 1, WRITE_TIMEOUT);
			if (error < 0)
				return false;
			// The controller gets the call code as the second command parameter; its result is
			// collected later with dfcIsDone and dfcReturn.
			error = Usb.executeCommand(handle, VENDOR_DFC_CALL, callSpecifier, 0, IOCTL_TIMEOUT);
			if (error != ERROR_NO)					
				return false;
			return true;
	}
	
	/**
	 * Tri-state result: null when the query fails, otherwise true only when the first of the four
	 * returned bytes is 0.
	 */
	public static Boolean dfcIsDone(Handle handle)
	{
		byte[] buffer = new byte[4];
		if (Usb.getUsbVer() == 10)
		{
			int error = Usb.executeCommand(handle, Usb.VENDOR_DFC_IS_DONE, 0, 0, IOCTL_TIMEOUT);
			if (error != ERROR_NO)					
				return null;

			if (Usb.readCommandData(handle, buffer, 4, READ_TIMEOUT) != 4)
				return null;
		
		}
		else
		{
			if (Usb.executeCommandGetData(handle, Usb.VENDOR_DFC_IS_DONE, 0, 0, buffer, 4, IOCTL_TIMEOUT) != 4)
				return null;
		}
		
		return Boolean.valueOf(buffer[0] == 0);
	}
	
	public static byte[] dfcReturn(Handle handle, int bufferLength)
	{
		// Succeeds only when exactly bufferLength bytes come back, otherwise null.
		byte[] buffer = new byte[bufferLength];
		if (Usb.getUsbVer() == 10)
		{
			int error = Usb.executeCommand(handle, Usb.VENDOR_DFC_RETURN, 0, 0, IOCTL_TIMEOUT);
			if (error != ERROR_NO)					
				return null;
			
			if (Usb.readCommandData(handle, buffer, bufferLength, READ_TIMEOUT) != bufferLength)
				return null;
		}
		else
		{
			if (Usb.executeCommandGetData(handle, Usb.VENDOR_DFC_RETURN, 0, 0, buffer, bufferLength, IOCTL_TIMEOUT) != bufferLength)
				return null;
		}
		
		return buffer;
	}
	
	public static String getDbsMaterialWithDfc(Handle handle, int language, int materialIndex)
	{
		
		// Call arguments are the low 8 bits of each value, so index 300 is sent as 44.
		byte[] buffer = new byte[] { (byte)language, (byte)materialIndex };
		if (!dfcCall(handle, DFC_DBS_GET_MATERIAL, buffer, buffer.length))
			return null;
		// Poll until the call is done, at most 250 times
		for (int i = 250; ; i--)
		{
			try
			{
				// Each poll first waits 2 ms, and an interrupt is swallowed, so the loop goes on.
				Thread.sleep(2);
			}
			catch (Exception e)
			{
			}
			Boolean dfcDone = dfcIsDone(handle);
			if (dfcDone == null)
				return null;
			if (dfcDone == true)
				break;

			// i counts down from 250, so a call still not done on the 250th poll fails, after at
			// least 500 ms of sleeping.
			if (i == 1)
				return null;
		}

		// The reply is always 19 bytes here; dropping the first leaves n at 18 bytes of name.
		byte[] reply = dfcReturn(handle, 19);
		if (reply == null)
			return null;
		buffer = new byte[256];
		// the first returned byte is skipped
		for (int i = 1; i < reply.length; i++)
			buffer[i - 1] = reply[i];
		int n = reply.length - 1;
		
		if (n < 0)
			return null;
		
		// The same 0xFF empty-slot marker, checked on the first byte after the skipped one.
		if (buffer[0] == -1)
			return "";
		
		String encoding = "Cp1250";
		switch (language)
		{
			case 0:
				encoding = "Cp1251";
				break;
			default:
				break;
		}
		
		String material = "";
		try
		{
			material = new String(buffer, 0, n, encoding).trim();
		}
		catch (UnsupportedEncodingException e) {}
		
		return material;
	}
	
	/**
	 * Sends language, slot and name as a single DFC payload and returns true once the controller
	 * reports the call done.
	 */
	public static boolean setDbsMaterialWithDfc(Handle handle, String materialNew, int materialLength, int language, int materialIndex)
	{
		byte[] buffer = new byte[256];
		// The first two payload bytes carry the call arguments, so the name starts at offset 2.
		buffer[0] = (byte)language;
		buffer[1] = (byte)materialIndex;

		materialNew = materialNew.trim();
		if (materialNew.length() != 0)
		{
			String encoding = "Cp1250";
			switch (language)
			{
			case 0:
				encoding = "Cp1251";
				break;
			}
			byte[] bytes = null;
			try {
				bytes = materialNew.getBytes(encoding);
			}
			catch (UnsupportedEncodingException e) {}
			
			int count = bytes == null ? 0 : bytes.length;
			if (count > materialLength)
				count = materialLength;
			// Name bytes are shifted by the two header bytes; "Oak" with length 5 gives language,
			// index, 'O', 'a', 'k', 0x20, 0x20.
			for (int i = 0; i < count; i++)
				buffer[i + 2] = bytes[i];
			
			// On all free space:
			for (int i = count; i < materialLength; i++)
				buffer[i + 2] = (byte)0x20;
		}
		else
			buffer[2] = (byte)0xFF;
		
		// The payload is materialLength + 2 bytes, so materialLength must not exceed 254.
		if (!dfcCall(handle, DFC_DBS_SET_MATERIAL, buffer, materialLength + 2))
			return false;

		// Poll until the call is done, at most 250 times
		for (int i = 250; ; i--)
        {
			try
			{
				Thread.sleep(2);
			}
			catch (Exception e)
			{
			}
			Boolean dfcDone = dfcIsDone(handle);
			if (dfcDone == null)
                return false;
			if (dfcDone == true)
				break;
			
			if (i == 1)
				return false;
        }
        // Nothing is read back with dfcReturn; completion alone counts as success.
        return true;
	}
	
	/**
	 * Version 0 fails at once, and version 10 succeeds without any handshake.
	 */
	public static boolean recover(UsbDriverCaller.Handle handle)
	{
		int usbVer = Usb.getUsbVer();
		
		if (usbVer == 0x00)
			return false;
		
		if (usbVer == 10)
			return true;
		
		byte[] buffer = new byte[1];
		String recoverString = "DORTEREN";
		
		// The device must echo the recover string character by character
		int position = 0;
		// Up to 256 one-byte requests, each asking for the character at that position. A match
		// advances the position. A mismatch restarts from the first character without rechecking
		// that byte.
		for (int i = 0; i < 0x100; i++)
		{
			if (Usb.executeCommandGetData(handle, Usb.VENDOR_RESTORE,
					0, position, buffer, 1, IOCTL_TIMEOUT) != 1)
				return false;
			
			// Casting the signed byte to char maps values above 0x7F to high characters, which
			// never match the string's ASCII letters.
			if (recoverString.charAt(position) == (char) buffer[0])
			{
				position++;
			}
			else
				position = 0;
				
			// Success needs every character matched in a row within the 256 requests.
			if (position == recoverString.length())
				return true;
		}
		return false;
	}
}
