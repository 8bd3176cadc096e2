/*
 * Frames one message on a stream as a four-byte length, then the Type and SubType shorts, then the
 * Data bytes. Reading fills the fields from a DataInputStream and writing sends them and flushes;
 * any failure in either is rethrown as this package's read or write exception carrying the
 * original's text.
 */
package com.zentera.util.testtalk;

import com.zentera.util.conversions.ByteArrayConversion;
import com.zentera.util.general.DebugMessages;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

class PackedBufC
{
	protected short Type;
	protected short SubType;
	protected String Data;
	
	protected void ReadFromInputStream(DataInputStream IS) 
		throws ErrorReadingFromInputStreamException
	{
		try {
			
			int length = IS.readInt();

			Type = IS.readShort();
			SubType = IS.readShort();

			byte[] bytearray = readBytes(IS, length);
		
			// [No Modifiers] public String (byte ascii[], int hibyte) 
			// Deprecated. the resulting string has the upper eight bits 
			// of each character set to the value of the given hibyte.
			Data = new String( bytearray, 0 );
			
			if (TestTalkConstants.DEBUG_MODE) {
				DebugMessages.WriteMessage("TestTalk Read From Stream : " + length + " " + Type + " " + SubType + " " + Data);
			}
		}
		catch (Exception e) {
			throw (new ErrorReadingFromInputStreamException(""+e));
		}
	}
	
	/**
	 * Reads exactly length bytes in pieces of at most 8192, so a large claimed length does not
	 * allocate its whole buffer up front; a negative length or an early end of stream throws. For
	 * example length 10000 fills an 8192-byte chunk repeatedly until 10000 bytes are collected.
	 */
	private static byte[] readBytes(DataInputStream IS, int length) throws IOException
	{
		if (length < 0)
			throw new IOException("Invalid message length: " + length);

		byte[] chunk = new byte[Math.min(length, 8192)];
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
		int remaining = length;
		while (remaining > 0) {
			int count = IS.read(chunk, 0, Math.min(remaining, chunk.length));
			if (count < 0)
				throw new EOFException();
			buffer.write(chunk, 0, count);
			remaining -= count;
		}
		return buffer.toByteArray();
	}
	
	protected void WriteToOutputStream(BufferedOutputStream OS) 
		throws ErrorWritingToOutputStreamException
	{
		try {
			OS.write(ByteArrayConversion.IntToByteArray(Data.length()));
			OS.write(ByteArrayConversion.ShortToByteArray(Type));
			OS.write(ByteArrayConversion.ShortToByteArray(SubType));
			
			// One byte per char through the deprecated getBytes, so the byte count matches the
			// length written above.
			byte[] ByteArray = new byte[Data.length()];
			Data.getBytes(0,Data.length(),ByteArray,0);
			OS.write(ByteArray);			
			OS.flush();

			if (TestTalkConstants.DEBUG_MODE) {
				DebugMessages.WriteMessage("TestTalk Write To Stream : " + Data.length() + " " + Type + " " + SubType + " " + Data);
			}
		}
		catch (Exception e) {
			throw (new ErrorWritingToOutputStreamException(""+e));
		}
	}
}
