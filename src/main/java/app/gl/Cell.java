/*
 * Mutable public record of one grid cell's position, frame, alpha and kind.
 */
package app.gl;

public class Cell 
{
	public int frame = 0;
	public int col;
	public int row;
	public float x;
	public float y;
	public float alpha = 0;
    public byte kind;
}
