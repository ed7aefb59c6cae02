/*
 * Holds one projectile's state and converts it to and from a PacketStream. readFrom and writeTo
 * use the same field order: short type, int id, int ownerId, then float x, y, angle and speed;
 * cosAngle and sinAngle are recomputed on read and not sent.
 */
package app.gl;

import java.io.IOException;

public class ShotState 
{
	public float angle = 0;
	public float x = 0;
	public float y = 0;

    public float speed = 0;
    public byte type = 0;
    public int id = -1;	
    public int ownerId = -1;
    public boolean active = false;
    public float cosAngle = 0;
    public float sinAngle = 0;
    public int flags = 0;       

    public static ShotState readFrom(PacketStream ps) throws IOException 
	{
		ShotState shotState = new ShotState();
		// The short is narrowed to a byte, so only its low eight bits are kept.
		shotState.type = (byte) ps.readShort();
		shotState.id = ps.readInt();		
		shotState.ownerId = ps.readInt();		
		shotState.x = ps.readFloat();
		shotState.y = ps.readFloat();
		shotState.angle = ps.readFloat();
		shotState.speed = ps.readFloat();               
		shotState.cosAngle = (float) Math.cos(shotState.angle);
		shotState.sinAngle = (float) Math.sin(shotState.angle);
        // type 0 marks an empty slot
        if (shotState.type == 0)
        {
            // All fields are read before this check, so the stream stays aligned for the next
            // record.
            return null;
        }		
		return shotState;
	}
	
	public static void writeTo(PacketStream ps, ShotState shotState)
	{
		// A null shot is written as a default one with type 0, which readFrom turns back into
		// null.
		if (shotState == null)
		{
	        shotState = new ShotState();			
		}
		ps.writeShort(shotState.type);
		ps.writeInt(shotState.id);
		ps.writeInt(shotState.ownerId);
		ps.writeFloat(shotState.x);
		ps.writeFloat(shotState.y);
		ps.writeFloat(shotState.angle);
		ps.writeFloat(shotState.speed);
	}
}
