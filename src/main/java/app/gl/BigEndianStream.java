/*
 * Serializes values into an in-memory byte buffer and reads them back from an input stream, most
 * significant byte first. Writing starts with init or writeTo, which put two header bytes at the
 * front. Each later short, int, float or long is zero-padded to an offset that is a multiple of
 * its size, counted from the buffer start, and reads align the same way through the counting
 * reader. Strings carry a one-byte tag that either holds the length or announces a separate short
 * or int length.
 */
package app.gl;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class BigEndianStream implements PacketIo {

	public ByteArrayOutputStream output;	
	public CountingInputStream reader;
	public byte[] data;
	
	
	
	
	/**
	 * The value is padded to an even offset first. For example, at buffer size 3 one zero byte is
	 * added, so 0x1234 lands at offsets 4 and 5 as 0x12, 0x34.
	 */
	@Override
	public void writeShort(short value) {
		alignToTwo();
		output.write((value>>8) & 0xFF);
		output.write(value & 0xFF);
	}

	
	/**
	 * Adopts a caller-supplied buffer instead of a new one. The header bytes go after whatever it
	 * already holds, and alignment then counts from that buffer's full size.
	 */
	@Override
	public void writeTo(ByteArrayOutputStream out) {
		output = out;
		writeHeader((byte)0);
		writeHeader((byte)1); // Big Endian
	}
	
	/**
	 * Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the written
	 * bytes afterwards.
	 */
	@Override
	public void close() throws IOException {
		if (reader != null)
			reader.close();
		if (output != null)
			output.close();
		
	}

	@Override
	public void writeByte(byte b) {
		output.write(b);
	}

	@Override
	public void readFrom(InputStream in) {
		reader = new CountingInputStream(new BufferedInputStream(in, 65536));
	}

	@Override
	public void init() {
		output = new ByteArrayOutputStream();
		writeHeader((byte)0);
		writeHeader((byte)1); // Big Endian
	}

	@Override
	public void writeString(String s) throws IOException {
		if (s == null)
		{
			output.write(0);
		}
		else
		{
			byte[] bytes = null;
			try
			{
				bytes = s.getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				Log.w("BW", "encoding", e);
				bytes = new byte[0];
			}
			int i = bytes.length;
			// Lengths of 32768 and up get tag -3 (0xFD) and an aligned int. Lengths from 127 to
			// 32767 get tag -2 (0xFE) and an aligned short, which stays positive in that range.
			// Shorter strings use i + 1 as the tag, so 0 to 126 bytes give tags 1 to 127 and 0
			// stays free for null; "hi" becomes 3, 'h', 'i'.
			if (i >= 32768)
			{
				output.write((byte)-3);
				writeInt(i);
				output.write(bytes);
			}
			else if (i >= 127)
			{
				output.write((byte)-2);
				writeShort((short)i);
				output.write(bytes);
			}
			else
			{
	
				output.write((byte)(i + 1));
				output.write(bytes);
			}
		}
	}
	
	// Pad to two-byte alignment
	public void alignToTwo()
	{
		if (output.size()%2 != 0)
			output.write(0);
	}
		// Pad to four-byte alignment
		public void alignToFour()
		{
			if (output.size()%4 != 0)
				output.write(0);
			if (output.size()%4 != 0)
				output.write(0);
			if (output.size()%4 != 0)
				output.write(0);
		}
		public void alignToEight()
		{
			if (output.size()%8 != 0)
				output.write(0);
			if (output.size()%8 != 0)
				output.write(0);
			if (output.size()%8 != 0)
				output.write(0);
			if (output.size()%8 != 0)
				output.write(0);
			if (output.size()%8 != 0)
				output.write(0);
			if (output.size()%8 != 0)
				output.write(0);
			if (output.size()%8 != 0)
				output.write(0);
		}


	@Override
	public void writeHeader(byte h) {
		writeByte(h);
	}


	@Override
	public byte readByte() throws IOException {
		return (byte)reader.readByte();
	}


	@Override
	public float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}


	@Override
	public int readInt() throws IOException {
		reader.alignTo(4);
		// Big Endian
		return (reader.readByte() << 24) | (reader.readByte() << 16) | (reader.readByte() << 8) | reader.readByte();
	}

	@Override
	public long readLong() throws IOException
	{
		reader.alignTo(8);
		// Big Endian
		long i = ((long)reader.readByte() << 56);
		i |= ((long)reader.readByte() << 48);
		i |= ((long)reader.readByte() << 40);
		i |= ((long)reader.readByte() << 32);
		i |= ((long)reader.readByte() << 24);
		i |= ((long)reader.readByte() << 16);
		i |= ((long)reader.readByte() << 8);
		i |= reader.readByte();
		
		return i;
	}


	@Override
	public short readShort() throws IOException {
		reader.alignTo(2);
		// Big Endian
		return (short)((short)(reader.readByte() << 8) | reader.readByte());	
	}


	@Override
	public String readString() throws IOException {
		// Tag 0xFD or 0xFE means an aligned int or short length follows. A tag from 1 to 127 is
		// the length plus one, so tag 1 yields an empty string, and tag 0 yields null.
		int length = reader.readByte();
		if (length <= 0)
			return null;
			
		int read = 0;
		int totalData = 0;
		if (length == 0xFD)
			totalData = readInt();
		if (length == 0xFE)
			totalData = readShort();
		if (length > 0 && length < 128)
			totalData = length-1;
		byte[] array = new byte[totalData];
		
		int off = 0;			
        // Loops until all bytes have arrived or readBytes returns nothing; any bytes not delivered
        // stay zero in the array.
        while (totalData != 0 && (read = reader.readBytes(array, off,  totalData)) > 0) {
        	off += read;        	
        	totalData -= read;
        }		

		return new String(array, "UTF-8");
	}

	@Override
	public byte[] toByteArray() {
		// A preset data array takes precedence over the written buffer.
		return (data != null ? data : output.toByteArray());
	}

	@Override
	public void writeFloat(float value) {
		writeInt(Float.floatToIntBits(value));		
	}

	@Override
	public void writeInt(int i) {
		// Big Endian
		alignToFour();
		output.write((i >> 24) & 0xFF);
		output.write((i >> 16) & 0xFF);
		output.write((i >> 8) & 0xFF);
		output.write(i & 0xFF);		
	}

	@Override
	public void writeLong(long i) {
		// Big Endian
		alignToEight();
		output.write((int)((i >> 56) & 0xFF));
		output.write((int)((i >> 48) & 0xFF));
		output.write((int)((i >> 40) & 0xFF));
		output.write((int)((i >> 32) & 0xFF));
		output.write((int)((i >> 24) & 0xFF));
		output.write((int)((i >> 16) & 0xFF));
		output.write((int)((i >> 8) & 0xFF));
		output.write((int)(i & 0xFF));			
	}
}
