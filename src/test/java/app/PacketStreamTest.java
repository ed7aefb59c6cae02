/*
 * Writes every PacketStream value type and ShotState into memory and reads them back, once for the
 * default stream and once for the one GridTest.littleEndian builds. It also fixes the byte layout:
 * two header bytes, padding before multibyte values, and three length classes for strings. reader
 * turns what a writer holds into an input stream over the same bytes.
 */
package app;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

import app.gl.PacketStream;
import app.gl.ShotState;

public class PacketStreamTest {

    public static PacketStream[] bothOrders() {
        return new PacketStream[] {new PacketStream(), GridTest.littleEndian()};
    }

    public static PacketStream reader(PacketStream out) {
        return new PacketStream(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void everyTypeAndShotStateRoundTripInBothByteOrders() throws IOException {
        ShotState shot = new ShotState();
        shot.type = 3;
        shot.id = 70000;
        shot.ownerId = -2;
        shot.x = 0.25f;
        shot.y = -1.5f;
        shot.angle = 1.0f;
        shot.speed = 2.0f;
        for (PacketStream out : bothOrders()) {
            out.writeByte((byte) -5);
            out.writeShort((short) -12345);
            out.writeInt(-123456789);
            out.writeLong(-1234567890123456789L);
            out.writeFloat(-1.5f);
            // Null and the empty string stay distinct on the wire.
            out.writeString(null);
            out.writeString("");
            out.writeString("ÄB");
            ShotState.writeTo(out, shot);
            // A null ShotState is written so that readFrom returns null for it.
            ShotState.writeTo(out, null);

            PacketStream in = reader(out);
            assertEquals(-5, in.readByte());
            assertEquals(-12345, in.readShort());
            assertEquals(-123456789, in.readInt());
            assertEquals(-1234567890123456789L, in.readLong());
            assertEquals(-1.5f, in.readFloat(), 0);
            assertNull(in.readString());
            assertEquals("", in.readString());
            assertEquals("ÄB", in.readString());
            ShotState back = ShotState.readFrom(in);
            assertEquals(3, back.type);
            assertEquals(70000, back.id);
            assertEquals(-2, back.ownerId);
            assertEquals(-1.5f, back.y, 0);
            assertEquals(2.0f, back.speed, 0);
            // cosAngle is derived from the written angle of 1.0 when the shot is read.
            assertEquals(Math.cos(1.0), back.cosAngle, 1e-6);
            assertNull(ShotState.readFrom(in));
        }
    }

    @Test
    public void stringLengthClassesAndAlignment() throws IOException {
        String medium = "m".repeat(127);
        String large = "l".repeat(40000);
        for (PacketStream out : bothOrders()) {
            out.writeByte((byte) 1);
            out.writeInt(7);
            // two header bytes, the byte, one pad byte, then the int
            assertEquals(8, out.toByteArray().length);
            // The byte goes at index 8, padding runs to 16, and the long fills 16 to 23, giving 24
            // bytes.
            out.writeByte((byte) 2);
            out.writeLong(9);
            assertEquals(24, out.toByteArray().length);
            out.writeString("s".repeat(126));
            out.writeString(medium);
            out.writeString(large);
            byte[] data = out.toByteArray();
            // A 126-char string takes one length byte, 127, so the next string starts at 24 + 127
            // with the marker 0xFE. That 127-char string adds two length bytes, and the 40000-char
            // string starts after it with the marker 0xFD.
            assertEquals(127, data[24]);
            assertEquals((byte) 0xFE, data[24 + 127]);
            assertEquals((byte) 0xFD, data[24 + 127 + 2 + 127 + 1]);

            PacketStream in = reader(out);
            assertEquals(1, in.readByte());
            assertEquals(7, in.readInt());
            assertEquals(2, in.readByte());
            assertEquals(9, in.readLong());
            assertEquals(126, in.readString().length());
            assertEquals(medium, in.readString());
            assertEquals(large, in.readString());
            // Reading a string past the end of the data returns null.
            assertNull(in.readString());
        }
    }
}
