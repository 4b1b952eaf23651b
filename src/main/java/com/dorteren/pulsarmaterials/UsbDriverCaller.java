/*
 * Declares the native driver bridge that Usb builds on: static native calls that take a Handle,
 * timeout values passed to them, and helpers that assemble little-endian bytes into an int or
 * float. Handle only holds driver descriptors, and validity is judged by comparing them to the
 * driver's invalid value.
 */
package com.dorteren.pulsarmaterials;

public class UsbDriverCaller
{
	/**
	 * READ_ and WRITE_ go to data transfers and IOCTL_ to command calls in Usb; their unit is set
	 * by the native side.
	 */
	public final static int READ_TIMEOUT =      500;
	public final static int WRITE_TIMEOUT =     500;
	public final static int IOCTL_TIMEOUT =     1000;

	public static class Handle
	{
		/**
		 * Fetched from native code when Handle is initialised, so the native library has to be
		 * loaded before Handle is first used.
		 */
		private static final int INVALID_HANDLE = getInvalidHandleValue();
		
		private int readCommandHandle = INVALID_HANDLE;
		private int writeCommandHandle = INVALID_HANDLE;
		private int readHandle = INVALID_HANDLE;
		private int writeHandle = INVALID_HANDLE;

		public boolean isValid()
		{
			// Only the read-command descriptor is checked; the other three are not looked at.
			return (readCommandHandle != INVALID_HANDLE);
		}
	}
	
	//Native Driver Function wrappers
	public native static Handle open(int[] params);
	public native static void close(Handle device);
	public native static int read(Handle handle, byte[] data, int dataLength, int timeout);
	public native static int write(Handle handle, byte[] data, int dataLength, int timeout);
	public native static int executeCommand(Handle handle, int param1, int param2, int param3, int timeout);
	public native static int executeCommandGetData(Handle handle, int param1, int param2, int param3, byte[] data, int dataLength, int timeout);
	public native static int executeCommandSetData(Handle handle, int param1, int param2, int param3, byte[] data, int dataLength, int timeout);
	public native static int readCommandData(Handle handle, byte[] data, int dataLength, int timeout);
	public native static int writeCommandData(Handle handle, byte[] data, int dataLength, int timeout);
	public native static int getUsbVer();
	public native static int getError();
	public native static int getInvalidHandleValue();

	// Debug functions
	public native static String getDebugString();
	public native static int getDebugValue();
	
	protected static int bytesToInt(int byte0, int byte1, int byte2, int byte3)
	{
		// Each argument is masked to its low byte before shifting, so a sign-extended -1 adds
		// 0xFF; bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678.
		return (byte0 & 0xFF) |
				((byte1 << 8) & 0xFF00) |
				((byte2 << 16) & 0xFF0000) |
				((byte3 << 24) & 0xFF000000);
	}
	
	protected static float bytesToFloat(int byte0, int byte1, int byte2, int byte3)
	{
		// Reinterprets the little-endian bits as an IEEE 754 float, so 0x00, 0x00, 0x80, 0x3F give
		// 1.0f.
		return Float.intBitsToFloat(bytesToInt(byte0, byte1, byte2, byte3));
	}
	
}
