/*
 * Drives a single USB device through bulk transfers on a fixed pair of endpoints, with one shared
 * instance obtained through getInstance. open must succeed before any transfer, since it locates
 * the device by vendor and product ID and opens it. read and write record their outcome in a
 * shared error code and reset the device after a failure. The query and update methods build small
 * command frames, send them with write and read fixed-length replies with read; the material
 * methods encode names with code page Cp1251 for language 0 and Cp1250 otherwise.
 */
package com.dorteren.pulsarmaterials;

import ch.ntb.usb.Device;
import ch.ntb.usb.LibusbJava;
import ch.ntb.usb.USB;
import ch.ntb.usb.USBException;
import ch.ntb.usb.USBTimeoutException;

import java.io.UnsupportedEncodingException;

/**
 * Wrapper over the USB bulk connection to the device
 */
public class USBHandler {
	
	private static final int VENDOR_GET_PRODUCT_SPECIFICATION = 0x01;
	public static final int VENDOR_GET_SCREENSHOT = 0x1e;
	
	/**
	 * Values of the error code reported by getError after each read or write.
	 */
	public static final int ERROR_NO = 0;
	public static final int ERROR_TIMEOUT = 1;
	public static final int ERROR_UNKNOWN = 2;
	
	/**
	 * Vendor and product IDs that initialize passes to the device lookup.
	 */
	public static final int VID_PULSAR2 = 0x483;
	public static final int PID_PULSAR2 = 0x1200;
	
	// Endpoints for bulk data transfer
	private static final int READ_ENDPOINT_ID = 0x81;
	/**
	 * 0x01 is OUT endpoint 1 and 0x81 above is IN endpoint 1, since bit 7 of a USB endpoint
	 * address marks the device-to-host direction.
	 */
	private static final int WRITE_ENDPOINT_ID = 0x01;
	
	/**
	 * Result of the most recent read or write; opening and closing do not change it.
	 */
	private int m_iError = ERROR_NO;
	/**
	 * Assigned only by initialize, so close, read and write need a prior open that got a device.
	 */
	private Device m_usbDevice = null;
	
	/**
	 * Created when the class loads; the private constructor keeps this the only instance.
	 */
	private static USBHandler m_instance = new USBHandler();
	
	// Class is not instantiable from outside
	private USBHandler() { }

	/**
	 * Singleton
	 */
	public static USBHandler getInstance() {
		return m_instance;
	}
	
	public int getError() {
		return m_iError;
	}
	
	/**
	 * False before open, or when the device obtained by open is not open.
	 */
	public boolean isOpened() {
		if (m_usbDevice == null)
			return false;
		return m_usbDevice.isOpen();
	}
	
    public void open() throws USBException, Exception {
    	initialize();
    }
    
    /**
     * Open USB port
     *
     * @throws USBException
     */
    private void initialize() throws USBException, Exception
    {
        LibusbJava.usb_init();
        LibusbJava.usb_find_busses();
        LibusbJava.usb_find_devices();
        
        m_usbDevice = USB.getDevice((short) VID_PULSAR2, (short) PID_PULSAR2);
        // A null device is reported as a plain Exception with no message.
        if (m_usbDevice == null)
        	throw new Exception();
        
        // Open the device, claim interface 0 and don't set any alternate setting
        m_usbDevice.open(1, 0, -1);
    }

    /**
     * Close USB port
     * 
     * @throws USBException
     */
    public void close() throws USBException {
        m_usbDevice.close();
    }

    /**
     * Reads up to length bytes from the IN endpoint into data within timeout milliseconds and
     * returns the byte count, or -1 on a USBException. getError then tells a timeout from other
     * failures, and after any failure the device is reset, ignoring errors from the reset itself.
     */
    public int read(byte[] data, int length, int timeout) {
        int readResult = -1;
        try {
            // The final false asks the library not to reopen the device on a timeout.
            readResult = m_usbDevice.readBulk(READ_ENDPOINT_ID, data, length, timeout, false);
        	m_iError = ERROR_NO;
        } catch (USBException ex) {
        	if (ex instanceof USBTimeoutException)
        		m_iError = ERROR_TIMEOUT;
        	else
        		m_iError = ERROR_UNKNOWN;
        	// Try to fix the problem
        	try {
        		m_usbDevice.reset();
			} catch (USBException e) { }

        	ex.printStackTrace();
        }

        return readResult;
    }

    /**
     * Same error handling as read but on the OUT endpoint; returns the number of bytes written or
     * -1.
     */
    public int write(byte[] data, int length, int timeout) {
        int writeResult = -1;
        try {
            writeResult = m_usbDevice.writeBulk(WRITE_ENDPOINT_ID, data, length, timeout, false);
        	m_iError = ERROR_NO;
        } catch (USBException ex) {
        	if (ex instanceof USBTimeoutException)
        		m_iError = ERROR_TIMEOUT;
        	else
        		m_iError = ERROR_UNKNOWN;
        	// Try to fix the problem
        	try {
        		m_usbDevice.reset();
			} catch (USBException e) { }

        	ex.printStackTrace();
        }
        
        return writeResult;
    }

	/**
	 * Sends the one-byte query, then needs exactly 6 reply bytes within 500 ms, otherwise returns
	 * null. Each of the three results comes from one byte pair, bytes 0-1, 2-3 and 4-5, passed to
	 * UsbDriverCaller.bytesToInt with zero for the other two arguments.
	 */
	public int[] getProductSpecification() {
		byte[] data = new byte[6];
		byte[] writeData = new byte[1];
		
		writeData[0] = (byte)VENDOR_GET_PRODUCT_SPECIFICATION;
		if (write(writeData, 1, 1000) < 0)
			return null;
		
		if (read(data, data.length, 500) != data.length)
			return null;

		int[] res = new int[3];
		res[0] = UsbDriverCaller.bytesToInt(data[0], data[1], 0, 0);
		res[1] = UsbDriverCaller.bytesToInt(data[2], data[3], 0, 0);
		res[2] = UsbDriverCaller.bytesToInt(data[4], data[5], 0, 0);
		
		return res;
	}
	
	/**
	 * Returns the single reply byte converted by bytesToInt, or -1 if the write fails or no byte
	 * arrives within 500 ms.
	 */
	public int getMaterialLength() {
		byte[] data = new byte[1];
		byte[] writeData = new byte[1];
		
		writeData[0] = (byte)Usb.VENDOR_GET_MATERIAL_LENGTH;
		if (write(writeData, 1, 1000) < 0)
			return -1;
		
		if (read(data, data.length, 500) != data.length)
			return -1;

		return UsbDriverCaller.bytesToInt(data[0], 0, 0, 0);
	}
	
	/**
	 * Requests the name for language lang and slot index, then reads a 19-byte reply whose first
	 * byte is dropped, leaving 18 name bytes. Returns null if sending or reading fails.
	 */
	public String getMaterialWithDfc(int lang, int index) {
		String res = "";
		
		byte[] body = new byte[2];
		body[0] = (byte)lang;
		body[1] = (byte)index;
		if (!dfcCall(Usb.DFC_GET_MATERIAL, body, body.length))
			return null;
		
		byte[] data = dfcReturn(19);		
		if (data == null)
			return null;
		
		byte[] dataBuf = new byte[256];
		for (int i = 1; i < data.length; i++)
			dataBuf[i - 1] = data[i];
		int bufLen = data.length - 1;
		
		if (bufLen < 0)
			return null;
		else if (dataBuf[0] == -1) { // Sign of not set material
			// An unset slot gets a generated name numbered from 1, so index 4 gives Noname-5, or
			// the Russian equivalent for language 0.
			switch (lang) {
			case 0:
				res = new StringBuilder("Без имени-").append(index+1)
				.toString();
				break;
			default:
				res = new StringBuilder("Noname-").append(index+1).toString();
				break;
			}
		}
		else {
			String enc = "Cp1250";
			
			switch (lang) {
			case 0:
				enc = "Cp1251";
				break;
			default:
				break;
			}
			
			try {
				// Decodes the name bytes and trims them, which also strips the space padding that
				// setMaterialWithDfc writes.
				res = new String(dataBuf, 0, bufLen, enc).trim();
			} catch (UnsupportedEncodingException e) {
				res = "";
			}
		}
			
		
		return res;
	}
	
	/**
	 * Same request and decoding as getMaterialWithDfc, sent with the DFC_DBS_GET_MATERIAL code
	 * instead.
	 */
	public String getDbsMaterialWithDfc(int lang, int index) {
		String res = "";
		
		byte[] body = new byte[2];
		body[0] = (byte)lang;
		body[1] = (byte)index;
		if (!dfcCall(Usb.DFC_DBS_GET_MATERIAL, body, body.length))
			return null;
		
		byte[] data = dfcReturn(19);		
		if (data == null)
			return null;
		
		byte[] dataBuf = new byte[256];
		for (int i = 1; i < data.length; i++)
			dataBuf[i - 1] = data[i];
		int bufLen = data.length - 1;
		
		if (bufLen < 0)
			return null;
		else if (dataBuf[0] == -1) { // Sign of not set material
			switch (lang) {
			case 0:
				res = new StringBuilder("Без имени-").append(index+1)
				.toString();
				break;
			default:
				res = new StringBuilder("Noname-").append(index+1).toString();
				break;
			}
		}
		else {
			String enc = "Cp1250";
			
			switch (lang) {
			case 0:
				enc = "Cp1251";
				break;
			default:
				break;
			}
			
			try {
				res = new String(dataBuf, 0, bufLen, enc).trim();
			} catch (UnsupportedEncodingException e) {
				res = "";
			}
		}
			
		
		return res;
	}

	/**
	 * Sends one frame: the byte 2, then dfcIndex as a byte, then the first messageLen bytes of
	 * message; body [lang, index] gives [2, dfcIndex, lang, index], and a messageLen of 0 sends
	 * only the two header bytes. Returns false only when write reports failure; the number of
	 * bytes sent is not checked.
	 */
	private boolean dfcCall(int dfcIndex, byte[] message, int messageLen) {
		if (messageLen < 1) {
			message = new byte[1];
		}
			
		// Call connected DFC
		if (messageLen == 1) {
			byte[] writeBuf = new byte[3];
			writeBuf[0] = (byte)2;
			writeBuf[1] = (byte)dfcIndex;
			writeBuf[2] = message[0];
			if (write(writeBuf, writeBuf.length, 1000) < 0)
				return false;
		}
		else
			if (messageLen == 2) {
				byte[] writeBuf = new byte[4];
				writeBuf[0] = (byte)2;
				writeBuf[1] = (byte)dfcIndex;
				writeBuf[2] = message[0];
				writeBuf[3] = message[1];
				if (write(writeBuf, writeBuf.length, 1000) < 0)
					return false;
			}
			else {
				byte[] writeBuf = new byte[messageLen+2];
				writeBuf[0] = (byte)2;
				writeBuf[1] = (byte)dfcIndex;
				System.arraycopy(message, 0, writeBuf, 2, messageLen);
				if (write(writeBuf, writeBuf.length, 1000) < 0)
					return false;
			}
		
		return true;
	}
	
	/**
	 * Reads the response to a DFC call.
	 * 
	 * @param answerLen - response size in bytes
	 * @return response bytes, or null on failure.
	 */
	private byte[] dfcReturn(int answerLen) {
		byte[] data = new byte[answerLen];
		
		// A short read within 500 ms also counts as failure.
		if (read(data, data.length, 500) != data.length)
			return null;
		
		return data;
	}
	
	/**
	 * Builds [lang, index, name bytes, space padding] in a 256-byte buffer and sends its first
	 * lengthMat + 2 bytes, so lengthMat must not exceed 254. A name that is empty after trimming
	 * is stored as the same 0xFF byte that getMaterialWithDfc treats as an unset slot. Other names
	 * are encoded as on read and cut to lengthMat bytes; "Steel" with lengthMat 16 fills 5 bytes
	 * and pads 11 spaces.
	 */
	public boolean setMaterialWithDfc(String nameOfMaterial, int lengthMat, int lang, int index) {
		boolean status = true;
		byte[] buffer = new byte[256];
		buffer[0] = (byte) lang;
		buffer[1] = (byte) index;
		nameOfMaterial = nameOfMaterial.trim();
		if (nameOfMaterial.length() == 0)
			buffer[2] = (byte)-1; // Sign of not set material

		else {
			String enc = "Cp1250";
			
			switch (lang) {
			case 0:
				enc = "Cp1251";
				break;
			default:
				break;
			}
			
			byte[] sData = null;
			try {
				sData = nameOfMaterial.getBytes(enc);
			} catch (UnsupportedEncodingException e) {
			}

			int len = sData == null ? 0 : sData.length;
			if (len > lengthMat)
				len = lengthMat;

			for (int i = 0; i < len; i++)
				buffer[i + 2] = sData[i];

			for (int i = sData.length; i < lengthMat; i++)
				buffer[i + 2] = (byte) ' ';
		}
		
		status = dfcCall(Usb.DFC_SET_MATERIAL, buffer, lengthMat + 2);

		// Pauses 100 ms after a successful send before returning; a failed send returns at once.
		if (status == true)
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}

		return status;
	}
	
	/**
	 * Same as setMaterialWithDfc but sent with the DFC_DBS_SET_MATERIAL code.
	 */
	public boolean setDbsMaterialWithDfc(String nameOfMaterial, int lengthMat, int lang, int index) {
		boolean status = true;
		byte[] buffer = new byte[256];
		buffer[0] = (byte) lang;
		buffer[1] = (byte) index;
		nameOfMaterial = nameOfMaterial.trim();
		if (nameOfMaterial.length() == 0)
			buffer[2] = (byte)-1; // Sign of not set material

		else {
			String enc = "Cp1250";
			
			switch (lang) {
			case 0:
				enc = "Cp1251";
				break;
			default:
				break;
			}
			
			byte[] sData = null;
			try {
				sData = nameOfMaterial.getBytes(enc);
			} catch (UnsupportedEncodingException e) {
			}

			int len = sData == null ? 0 : sData.length;
			if (len > lengthMat)
				len = lengthMat;

			for (int i = 0; i < len; i++)
				buffer[i + 2] = sData[i];

			for (int i = sData.length; i < lengthMat; i++)
				buffer[i + 2] = (byte) ' ';
		}
		
		status = dfcCall(Usb.DFC_DBS_SET_MATERIAL, buffer, lengthMat + 2);

		if (status == true)
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}

		return status;
	}
}
