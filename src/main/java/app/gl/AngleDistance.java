package app.gl;

public class AngleDistance {
	public float angle = 0;
	public float distance = 0;
	public float baseDistance = 0;

	public byte kind;

	public transient float offsetX, offsetY;
	public boolean flagged = false;
	public AngleDistance(float x, float y, byte kind2, float cx, float cy) {
		float dy = y - cx;

		angle = (float) Math.atan2(x, dy) - cy;
		distance = (float) Math.sqrt(x * x + dy * dy);
		baseDistance = distance;

		kind = kind2;
	}
}
