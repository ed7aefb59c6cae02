/*
 * Converts a point to polar form about (0, originY): atan2(x, dy) measures the angle from the
 * y-axis, less angleOffset, and baseDistance keeps the starting radius.
 */
package app.gl;

public class AngleDistance {
	public float angle = 0;
	public float distance = 0;
	public float baseDistance = 0;

	public byte kind;

	public transient float offsetX, offsetY;
	public boolean flagged = false;
	public AngleDistance(float x, float y, byte kind, float originY, float angleOffset) {
		float dy = y - originY;

		angle = (float) Math.atan2(x, dy) - angleOffset;
		distance = (float) Math.sqrt(x * x + dy * dy);
		baseDistance = distance;

		this.kind = kind;
	}
}
