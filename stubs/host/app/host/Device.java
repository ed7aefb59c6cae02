package app.host;

import android.view.MotionEvent;

import com.modulardreams.expanse.OrbWarsGLSurfaceViewStandardActivity;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import app.gl.MenuItem;
import app.gl.Viewport;

/**
 * Plays the device's part for the activity under Robolectric, which makes no GL surface: a GL10
 * stand-in whose calls do nothing (glGetError answers GL_NO_ERROR), and the surface, the frames
 * and the touches, run on the GL view's thread as a device runs them.
 */
public class Device {
    public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
        (proxy, method, args) -> method.getReturnType() == int.class ? GL10.GL_NO_ERROR : null);

    public final OrbWarsGLSurfaceViewStandardActivity activity;
    public final Viewport viewport;

    public Device(OrbWarsGLSurfaceViewStandardActivity activity) {
        this.activity = activity;
        this.viewport = activity.viewport;
    }

    /** Runs the work on the GL thread and waits for it, and for the touches queued before it. */
    public void onGlThread(Runnable work) {
        CountDownLatch done = new CountDownLatch(1);
        RuntimeException[] failure = new RuntimeException[1];
        activity.glView.queueEvent(() -> {
            try {
                work.run();
            } catch (RuntimeException e) {
                failure[0] = e;
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("GL thread did not run the work");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    public void surface(int width, int height) {
        onGlThread(() -> {
            viewport.onSurfaceCreated(GL, null);
            viewport.onSurfaceChanged(GL, width, height);
        });
    }

    public void frames(int count) {
        onGlThread(() -> {
            for (int i = 0; i < count; i++) {
                viewport.onDrawFrame(GL);
            }
        });
    }

    /** Sends a touch to the GL view and waits until the GL thread has handled it. */
    public void touch(int action, float x, float y) {
        activity.glView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        onGlThread(() -> { });
    }

    /** The pixel where MenuItem.hitTest finds the item. */
    public float[] pixel(MenuItem item) {
        float zoom = viewport.computeZoom(viewport.world) * 2;
        return new float[] {Viewport.screenWidth / 2 - item.centerX / zoom * viewport.minSide,
            Viewport.screenHeight / 2 - item.centerY / zoom * viewport.minSide};
    }

    public void tap(MenuItem item) {
        float[] at = pixel(item);
        touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(MotionEvent.ACTION_UP, at[0], at[1]);
    }

    /** Waits up to ten seconds for the condition, which work on other threads makes true. */
    public static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }
}
