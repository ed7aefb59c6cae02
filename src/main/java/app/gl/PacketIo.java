/*
 * Declares a binary packet codec. Typed writes build a packet whose bytes toByteArray returns, and
 * readFrom attaches an input stream that the typed reads then consume field by field, in the order
 * the fields were written.
 */
package app.gl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public interface PacketIo {
	public void writeShort(short value);

	/**
	 * Header bytes go through their own call, apart from payload bytes; PacketStream.init writes 1
	 * then 0 through it.
	 */
	public  void writeHeader(byte b);

	public  void init() ;

	public  void writeLong(long value);

	public  void writeInt(int value);

	public  void writeFloat(float value);

	public  void writeByte(byte b);

	public  void writeString(String str) throws IOException;

	public  byte readByte() throws IOException;

	public  String readString() throws IOException;

	public  short readShort() throws IOException;

	public  long readLong() throws IOException;

	public  int readInt() throws IOException;

	public  void writeTo(ByteArrayOutputStream byteStream);

	public  float readFloat() throws IOException;

	public  byte[] toByteArray();

	public  void readFrom(InputStream ins);

	public  void close() throws IOException;

}
