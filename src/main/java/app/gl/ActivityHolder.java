/*
 * Keeps one static, globally reachable reference to the running game activity.
 */
package app.gl;

import com.modulardreams.expanse.OrbWarsGLSurfaceViewStandardActivity;

public abstract class ActivityHolder {

    public static OrbWarsGLSurfaceViewStandardActivity activity;
}
