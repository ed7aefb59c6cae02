/*
 * Wraps a PacketIo delegate and forwards every typed read and write to it, so callers use one type
 * whatever the byte order. The writing constructors always build a big-endian delegate. The
 * InputStream constructor peeks at two leading bytes to choose big- or little-endian decoding,
 * then hands the rest of the stream to the delegate.
 */
package app.gl;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PacketStream implements PacketIo {

	/**
	 * Public and replaceable; each read and write goes to whatever object it holds at call time.
	 */
	public PacketIo delegate;

	public byte[] toByteArray() {
		return delegate.toByteArray();
	}

	/**
	 * Calls the delegate's own init, not this class's init below.
	 */
	public PacketStream() {
		delegate = new BigEndianStream();
		delegate.init();
	}

	public PacketStream(ByteArrayOutputStream stream) {
		delegate = new BigEndianStream();
		delegate.writeTo(stream);
	}

	public PacketStream(InputStream ins) {
		delegate = new BigEndianStream();
		try {
			// Both peeked bytes are consumed here, so the delegate's readFrom starts at the third
			// byte. Leading 1, 0 selects little-endian; 0, 1 or 1, 1 stays big-endian. If reading
			// them throws, the big-endian delegate is kept and still bound to the stream.
			int first = ins.read();
			int second = ins.read();
			// a non-zero byte followed by a zero byte marks the little-endian format
			if (first != 0 && second == 0) {
				delegate = new LittleEndianStream();
			} else {
				delegate = new BigEndianStream();
			}
		} catch (IOException e1) {
			Log.w("BW", "Data2", e1);
		}
		delegate.readFrom(ins);
	}

	@Override
	public void writeShort(short value) {
		delegate.writeShort(value);
	}

	@Override
	public void writeHeader(byte b) {
		delegate.writeHeader(b);
	}

	/**
	 * Writes header values 1 then 0 through the delegate; none of the constructors call this
	 * method.
	 */
	@Override
	public void init() {
		writeHeader((byte) 1);
		writeHeader((byte) 0);
	}

	@Override
	public void writeLong(long value) {
		delegate.writeLong(value);
	}

	@Override
	public void writeInt(int value) {
		delegate.writeInt(value);
	}

	@Override
	public void writeFloat(float value) {
		delegate.writeFloat(value);
	}

	@Override
	public void writeByte(byte b) {
		delegate.writeByte(b);
	}

	@Override
	public void writeString(String str) throws IOException {
		delegate.writeString(str);
	}

	@Override
	public byte readByte() throws IOException {
		return delegate.readByte();
	}

	@Override
	public String readString() throws IOException {
		return delegate.readString();
	}

	@Override
	public short readShort() throws IOException {
		return delegate.readShort();
	}

	@Override
	public long readLong() throws IOException {
		return delegate.readLong();
	}

	@Override
	public int readInt() throws IOException {
		return delegate.readInt();
	}

	@Override
	public float readFloat() throws IOException {
		return delegate.readFloat();
	}

	/**
	 * Stream binding happens in the constructors on the delegate, so these two overrides do
	 * nothing on the wrapper.
	 */
	@Override
	public void writeTo(ByteArrayOutputStream byteStream) {

	}

	@Override
	public void readFrom(InputStream bais) {

	}

	@Override
	public void close() throws IOException {
		delegate.close();
	}
}
