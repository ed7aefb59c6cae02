/*
 * Implements the GLSurfaceView renderer for the game view. On surface creation it compiles a
 * textured shader program and a flat-colour shader program. On each size change it recomputes the
 * world extents, zoom and banner offset. On each frame it derives a clamped time scale and then
 * calls drawScene, which prepares the world and menu and binds the textured program's attribute
 * and uniform locations. The pointer callbacks map pixel positions into the same zoomed world
 * space and pass them to menuScreen and world. It also sends a background install report whose
 * plain-text reply is applied as space-separated flags to GameState, and it can save a square
 * screenshot as a PNG.
 */
package app.gl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;

import com.modulardreams.expanse.OrbWarsGLSurfaceViewStandardActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.IntBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.grid.ResourceLoader;
import app.ui.ScreenInsets;

/**
 * Work happens on two threads: the GL callbacks (onSurfaceCreated, onSurfaceChanged, onDrawFrame)
 * and the pointer handlers, which read the same world, menuScreen and static screen fields.
 */
public final class Viewport implements GLSurfaceView.Renderer {

    /**
     * Set by the constructor, so it refers to the most recently constructed Viewport;
     * updateViewport and onSurfaceChanged reach menuScreen and bannerHeight through it.
     */
    public static Viewport instance;

    /**
     * Static pixel size of the surface, 600 until onSurfaceChanged stores the real width and
     * height; computeZoom and the pointer mapping both read it.
     */
    public static int screenWidth = 600;
    public static int screenHeight = 600;
    /**
     * Shorter and longer surface sides in pixels, set in onSurfaceChanged; the pointer handlers
     * divide by minSide so the short side spans two world units.
     */
    public int minSide = 600;
    public int maxSide = 600;
    /**
     * Banner height in pixels, written by updateViewport only in portrait, as the ad height times
     * display density.
     */
    public int bannerHeight = 100;

    /**
     * Both must be assigned before the first surface or pointer callback, because those callbacks
     * dereference them without null checks (computeZoom alone tolerates a null world).
     */
    public GameRenderer world;
    public MenuScreen menuScreen;

    public static String logTag = "BubbleShooterReduxGLRenderer";

    public Viewport() {
        instance = this;
    }

    // @formatter:off
    public final String texVertexShader
            = "attribute vec4 Position;\n"
            + "attribute vec4 SourceColor; \n"
            + "\n"
            + "varying vec4 DestinationColor;\n"
            + "\n"
            + "uniform mat4 Projection;\n"
            + "uniform mat4 Modelview;\n"
            + "\n"
            + "attribute vec2 TexCoordIn;\n"
            + "varying vec2 TexCoordOut;\n"
            + "\n"
            + "void main(void) {\n"
            + "    //DestinationColor.rgb = (SourceColor.rgb*SourceColor.a) + (DestinationColor.rgb * (1.0-SourceColor.a));\n"
            + "    //DestinationColor.a = SourceColor.a;\n"
            + "    DestinationColor = SourceColor;\n"
            + "    //DestinationColor.a = 1.0;\n"
            + "    gl_Position = Projection * Modelview * Position;\n"
            + "    TexCoordOut = TexCoordIn;\n"
            + "}";

    /**
     * The textured vertex shader above passes SourceColor and TexCoordIn through; this fragment
     * shader multiplies that colour by the sampled texel, so a white vertex colour shows the
     * texture unchanged. drawScene looks up exactly these attribute and uniform names.
     */
    public final String texFragmentShader
            = "precision mediump float;\n"
            + "\n"
            + "varying lowp vec4 DestinationColor;\n"
            + "varying lowp vec2 TexCoordOut;\n"
            + "uniform sampler2D Texture;\n"
            + "void main() {\n"
            + "    gl_FragColor = DestinationColor * texture2D(Texture, TexCoordOut);\n"
            + "}\n";

    /**
     * Flat-colour pair: the vertex shader applies Projection * Modelview like the textured one,
     * and the fragment shader writes the interpolated Color directly.
     */
    public final String colorVertexShader
            = "uniform mat4 uMVPMatrix;\n"
            + "\n"
            + "attribute vec4 Position;\n"
            + "attribute vec4 Color;\n"
            + "uniform mat4 Projection;\n"
            + "uniform mat4 Modelview;\n"
            + "\n"
            + "varying vec4 color;\n"
            + "\n"
            + "void main() {\n"
            + "     gl_Position = Projection * Modelview * Position;\n"
            + "    color = Color;\n"
            + "}";

    public final String colorFragmentShader
            = "precision mediump float;\n"
            + "\n"
            + "varying vec4 color;\n"
            + "\n"
            + "void main() {\n"
            + "    gl_FragColor = color;\n"
            + "}";
    // @formatter:on


    // Reads pixels into an ARGB bitmap flipped vertically; pure black becomes transparent
    // and pixels next to black lose the top bit of their alpha.
    public static Bitmap readPixelsToBitmap(int x, int y, int w, int h, GL10 gl) {
        // glReadPixels writes RGBA bytes; read as ints on a little-endian device each value is
        // laid out as ABGR, which the loop below converts to Bitmap's ARGB.
        int b[] = new int[(y+h)*w];
        int bt[] = new int[w*h];
        IntBuffer ib = IntBuffer.wrap(b);
        ib.position(0);
        gl.glReadPixels(x, y, w, y+h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

        int i, k;
        int c;
        int a,r,g,b1,a1,a2,a3;
        boolean skip;
        // Source rows run from 2 to h-3 while k counts output rows from 0, so source row 2 lands
        // in output row h-1. With h = 10, rows 2..7 fill output rows 9 down to 4, and the
        // two-pixel border and the rows not written keep their initial 0, which is fully
        // transparent.
        for(i=2, k=0; i< h-2; i++, k++) {
            for (int j = 2; j < w-2; j++) {
                c = b[i*w + j];
                // The four neighbours above, below, right and left are read before conversion, so
                // they are compared in the raw ABGR layout; 0xff000000 is opaque black in both
                // layouts.
                a1 = b[(i+1)*w + j];
                a2 = b[(i-1)*w + j];
                a3 = b[i*w + j+1];
                a  = b[i*w + j-1];
                // Red moves from the low byte to bits 16..23, green and alpha stay in place, and
                // blue moves down to the low byte.
                r = (c & 0x0000ff) << 16;
                g = ~0x00ff00ff & c;
                b1 = (c & 0xff0000) >> 16;
                c = r | g | b1;
                if( c == 0xff000000) {
                    c = 0x00000000;
                }
                skip = false;
                if( a1 == 0xff000000 ||
                    a2 == 0xff000000 ||
                    a3 == 0xff000000 ||
                    a == 0xff000000){
                    skip = true;
                }
                if(skip){
                    // Clearing bit 31 leaves alpha at 0x7f for an opaque pixel, roughly half
                    // transparent.
                    c &= 0x7fffffff;
                }
                bt[(h-k-1)*w + j] = c;
            }
        }
        return Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
    }

    // "&o=" maps to "&m="; any other parameter yields the base URL of the flag service.
    public String buildRequestParam(String p) {
        // Appending the stats base URL and this "&m=" separator around the package name yields the
        // start of reportInstall's query string.
        if (p.equals("&o=")) {
            return "&m=";
        }
        // The base is read from GameState under "statsUrl", so a stored value replaces the
        // built-in default.
        return GameState.getInstance().getStringDefault("statsUrl", "https://stats.service.example:8443/s?a=");
    }

    public void checkGlError(GL10 gl, String op) {
        int error;
        // GL can hold several pending error flags, and each glGetError call returns and clears
        // one, so the loop drains and logs all of them under the same op label.
        while ((error = gl.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(logTag, op + ": glError " + error);
        }
    }

    /**
     * Handles returned by createShaderProgram; 0 means creation failed. drawScene binds only
     * mProgram.
     */
    public int mProgram;
    public int mColorProgram;

    public final int
    createShaderProgram(GL10 gl, String vertexShader, String fragmentShader) {

        // Either shader failing to compile returns 0 at once, before any program object is
        // created.
        int vertexShaderHandle = compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        if(vertexShaderHandle == 0){
            return 0;
        }
        int fragmentShaderHandle = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        if(fragmentShaderHandle == 0){
            return 0;
        }

        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShaderHandle);
            checkGlError(gl, "glAttachShader1");
            GLES20.glAttachShader(program, fragmentShaderHandle);
            checkGlError(gl, "glAttachShader2");
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            // On link failure the info log is printed and the program deleted, so callers see only
            // a usable handle or 0.
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Log.e(logTag, "Could not link program: ");
                Log.e(logTag, GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        Log.w("AZ", "created Program " + program);
        return program;
    }

    public void applyServerFlags(String flags) {
        if (flags == null) {
            return;
        }
        // Tokens are matched only as whole strings, so an unlisted value such as "bmc=90" or an
        // unknown key is ignored. Tokens apply in order, so "bmc=60 bmc=120" leaves timeLimit at
        // 120.
        String[] ps = flags.split(" ");
        for (String s : ps) {
            if (s.equals("bmc=0")) {
                GameState.instance.timeLimit = 0;
            }
            if (s.equals("bmc=60")) {
                GameState.instance.timeLimit = 60;
            }
            if (s.equals("bmc=120")) {
                GameState.instance.timeLimit = 120;
            }
            if (s.equals("bmc=180")) {
                GameState.instance.timeLimit = 180;
            }

            if (s.equals("fin=0")) {
                GameState.instance.finEnabled = false;
            }
            if (s.equals("fin=1")) {
                GameState.instance.finEnabled = true;
            }

            if (s.equals("finbmax=0")) {
                GameState.instance.finBmaxEnabled = false;
            }
            if (s.equals("finbmax=1")) {
                GameState.instance.finBmaxEnabled = true;
            }

            // These tokens persist the admob value through GameState.putInt. updateViewport shows
            // the banner offset only when that value, floored at 0, is odd.
            if (s.equals("admob=-1")) {
                GameState.getInstance().putInt("admob", -1);
            }
            if (s.equals("admob=0")) {
                GameState.getInstance().putInt("admob", 0);
            }
            if (s.equals("admob=1")) {
                GameState.getInstance().putInt("admob", 1);
            }
            if (s.equals("admob=2")) {
                GameState.getInstance().putInt("admob", 2);
            }
            if (s.equals("admob=3")) {
                GameState.getInstance().putInt("admob", 3);
            }
        }
    }

    /**
     * Uses the world field rather than its argument. Landscape gives 1.3 and a square surface
     * gives 1. In portrait the zoom is 1.3 divided by the height-after-banner to width ratio,
     * floored at 1. At 1080x1200 with no banner the ratio is 1.111 and the zoom 1.17; at 1080x1920
     * it would be 0.73, so 1 is used.
     */
    public float computeZoom(GameRenderer world2) {

        if(world == null){
            return 1;
        }
        float z = 1;
        if(screenWidth < screenHeight) {
            z = (1.3f / (((float)screenHeight - ScreenInsets.bannerHeight)/(float)screenWidth));
            if(z < 1){
                z = 1;
            }
        }
        if(screenWidth > screenHeight) {
            z = 1.3f;
        }


        return z;
    }

    /**
     * Returns a compiled shader handle, or 0 if creation or compilation failed, in which case the
     * shader is deleted after its info log is printed.
     */
    public final int
    compileShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        if (shader != 0) {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                Log.e(logTag, "Could not compile shader " + shaderType + ":");
                Log.e(logTag, GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }

    public void reportInstall(final Context context, final String packageName, boolean b) {
        // An UnsupportedEncodingException in any block below leaves that field unencoded. A
        // missing package leaves versionCode at 0, giving profile "S0".
        String device = android.os.Build.MANUFACTURER + " " + Build.MODEL + " " + android.os.Build.BRAND + " " + Build.DEVICE;
        try {
            device = URLEncoder.encode(device, "UTF-8");
        }catch(UnsupportedEncodingException e){
        }
        String system = "Android";
        try {
            system = URLEncoder.encode(system, "UTF-8");
        }catch(UnsupportedEncodingException e){
        }
        String version = Build.VERSION.SDK;
        try {
            version = URLEncoder.encode(version, "UTF-8");
        }catch(UnsupportedEncodingException e){
        }
        String launch = "Google";
        try {
            launch = URLEncoder.encode(launch, "UTF-8");
        }catch(UnsupportedEncodingException e){
        }
        int versionCode = 0;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException n) {
        }
        String profile = "S" + versionCode;

        // The request carries the package name as a, the encoded device string as m, then s, v, l and d.
        final String requestUrl = buildRequestParam("a=") + packageName + buildRequestParam("&o=") + device + "&s=" + system + "&v=" + version + "&l=" + launch + "&d=" + profile;
        // The HTTP request runs on a new thread, since Android rejects network access on the main
        // thread. Its flags are applied from that thread.
        new Thread() {
            @Override
            public void run() {
                fetchAndApplyFlags(requestUrl);
            }
        }.start();
    }

    public void fetchAndApplyFlags(final String requestUrl) {
        String response = null;
        try {
            URL url = new URL(requestUrl);
            URLConnection connection = url.openConnection();
            String contentType = null;
            if (connection != null) {
                // A null content type ends the request without reading the body, so no flags are
                // applied.
                contentType = connection.getContentType();
                if (contentType == null) {
                    return;
                }
                // Only a header of the form "text/html; charset=X" supplies the charset for
                // decoding; any other content type falls back to ISO-8859-1.
                Pattern charsetPattern = Pattern.compile("text/html;\\s+charset=([^\\s]+)\\s*");
                if (charsetPattern == null) {
                    return;
                }


                Matcher m = charsetPattern.matcher(contentType);
                /* If Content-Type doesn't match this pre-conception, choose default and
                 * hope for the best. */
                String charset = m.matches() ? m.group(1) : "ISO-8859-1";
                Reader r = new InputStreamReader(connection.getInputStream(), charset);
                StringBuilder buf = new StringBuilder();

                // The body is read one char at a time until read returns -1, and the whole reply
                // is then handed to applyServerFlags.
                while (true) {
                    int ch = r.read();
                    if (ch < 0) {
                        break;
                    }
                    buf.append((char) ch);
                }
                response = buf.toString();

                applyServerFlags(response);
                return;
            } else {
                return;
            }
        } catch (IOException e) {
            Log.w("BW", "log1", e);
        } catch (Exception e) {
            Log.w("BW", "log2", e);
        } catch (Error e) {
            Log.w("BW", "log3", e);
        }
    }

    public void drawScene(GL10 gl) {
        Rect screenOrientedRect = new Rect(0, 0, screenWidth, screenHeight);
        // Loading starts only when the world is neither loaded nor loading, so calling this every
        // frame starts the ResourceLoader once.
        if (world.resourcesLoaded || world.resourcesLoading) {
            // nothing to start
        } else {
            ResourceLoader.instance.load(world);
        }

        // The prepare steps and menuScreen.uploadQuads run before the program is bound.
        world.prepareFrame(gl);
        world.prepareTextures(gl);
        world.prepareBackground(gl, Viewport.instance);
        world.prepareBoard(gl, Viewport.instance);
        world.prepareOverlay(gl, Viewport.instance);

        menuScreen.uploadQuads(gl, this);

        GLES20.glUseProgram(mProgram);
        checkGlError(gl, "glUseProgram");

        // Attribute and uniform locations are looked up again on every frame and stored in
        // GameRenderer's static slots before world.draw runs.
        GameRenderer.positionSlot = GLES20.glGetAttribLocation(mProgram, "Position");
        GameRenderer.colorSlot = GLES20.glGetAttribLocation(mProgram, "SourceColor");
        GLES20.glEnableVertexAttribArray(GameRenderer.positionSlot);
        checkGlError(gl, "glUseProgram");
        GLES20.glEnableVertexAttribArray(GameRenderer.colorSlot);
        checkGlError(gl, "glUseProgram");
        GameRenderer.projectionUniform = GLES20.glGetUniformLocation(mProgram, "Projection");
        checkGlError(gl, "glUseProgram");
        GameRenderer.modelviewUniform = GLES20.glGetUniformLocation(mProgram, "Modelview");
        checkGlError(gl, "glUseProgram");

        GameRenderer.texCoordSlot = GLES20.glGetAttribLocation(mProgram, "TexCoordIn");
        GLES20.glEnableVertexAttribArray(GameRenderer.texCoordSlot);
        checkGlError(gl, "glUseProgram");

        GameRenderer.textureUniform = GLES20.glGetUniformLocation(mProgram, "Texture");
        checkGlError(gl, "glUseProgram");

        world.draw(gl, this, screenOrientedRect);
    }

    public void saveScreenshot(GL10 gl) {
        // Setting admob to 0 and zeroing the banner height and offset removes the banner before
        // the capture.
        GameState.getInstance().admob = 0;
        ScreenInsets.bannerHeight = 0;
        ScreenInsets.bannerOffset = 0;
        Log.w("BW", "NNN screenshot");

        try {
            View v = ActivityHolder.activity.getWindow().getDecorView().getRootView();
            // Captures a width-by-width square centred vertically: on a 1080x1920 view, delta =
            // 960 - 540 = 420, so pixel rows starting at 420 are read.
            int delta = v.getHeight()/2 - v.getWidth()/2;
            Bitmap b = readPixelsToBitmap(0, delta, v.getWidth(), v.getWidth(), gl);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            bytes.flush();
            bytes.close();

            String level = world.level.name;
            // The file goes to the public Pictures directory, named with "mic" plus the current
            // level name. An existing file of that name is deleted first, and any exception is
            // logged as a single line.
            String fname = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES).toString() + "/mic" + level + ".png";
            File f = new File(fname);
            f.getParentFile().mkdir();
            f.delete();
            try (FileOutputStream fo = new FileOutputStream(f)) {
                fo.write(bytes.toByteArray());
                fo.flush();
            }
        }catch(Exception e){
            Log.e("BW", "Iconize exception.");
        }
    }


    public void onPointerDown(int x, int y) {

        // Pixels are mapped to world units: the origin moves to the centre, y is flipped, the
        // short side is scaled to span -1..1, and the result is multiplied by the zoom. On a
        // 1080x1920 surface with zoom 1, a touch at (1080, 0) maps to (1.0, 1.78).
        float x2 = x - screenWidth / 2;
        float y2 = -y + screenHeight / 2;
        x2 = x2 / minSide * 2;
        y2 = y2 / minSide * 2;
        x2 = x2 * computeZoom(world);
        y2 = y2 * computeZoom(world);

        // In states 4, 6, 7 or 12, a touch within 0.4 of the left edge and above 90% of the area
        // below the header sets isPaused and stops the touch here.
        menuScreen.isPaused =
                (world.state == 4 ||
                        world.state == 6 ||
                        world.state == 7 ||
                        world.state == 12
                        ) &&
                (x2 < -world.extentX + 0.4f && y2 > (world.extentY-world.headerHeight)*0.90f);
        if(menuScreen.isPaused) {
            return;
        }
        // In state 6, a touch to the upper right of the menu button's mirrored centre sets
        // wasPressed and also consumes the touch.
        menuScreen.wasPressed = (world.state == 6 && menuScreen.menuButton != null && x2 > -menuScreen.menuButton.centerX && y2 > menuScreen.menuButton.centerY);
        if(menuScreen.wasPressed) {
            return;
        }

        float yCorrection = 0;
        if (world.layoutMode == 1) {
            yCorrection = 1.16f;
        }
        // The angle is measured from the point (0, yCorrection), which is raised by 1.16 when
        // layoutMode is 1, with x mirrored; a touch straight above that point gives pi/2.
        float angle = (float) (Math.atan2(y2-yCorrection, 0 - x2));
        // World receives the touch only when handleTouch returns false. Cancel, up and drag go to
        // both menuScreen and world unconditionally.
        boolean tapped = menuScreen.handleTouch(0, yCorrection, x2, y2, angle);
        if (!tapped) {
            world.touchDown(0, yCorrection, x2, y2, angle);
        }
    }

    public void onPointerCancel(int x, int y) {
        Log.w("AH", "touchesCancelled");

        // Uses the same pixel-to-world mapping and angle as onPointerDown, so menu and world see
        // matching coordinates across a whole gesture.
        float x2 = x - screenWidth / 2;
        float y2 = -y + screenHeight / 2;
        x2 = x2 / minSide * 2;
        y2 = y2 / minSide * 2;
        x2 = x2 * computeZoom(world);
        y2 = y2 * computeZoom(world);

        float yCorrection = 0;
        if (world.layoutMode == 1) {
            yCorrection = 1.16f;
        }
        float angle = (float) (Math.atan2(y2-yCorrection, 0 - x2));
        menuScreen.onTouchCancel(0, yCorrection, x2, y2, angle);
        world.touchCancel(0, yCorrection, x2, y2, angle);
    }

    public void onPointerUp(int x, int y) {
        float x2 = x - screenWidth / 2;
        float y2 = -y + screenHeight / 2;
        x2 = x2 / minSide * 2;
        y2 = y2 / minSide * 2;
        x2 = x2 * computeZoom(world);
        y2 = y2 * computeZoom(world);

        float yCorrection = 0;
        if (world.layoutMode == 1) {
            yCorrection = 1.16f;
        }
        float angle = (float) (Math.atan2(y2-yCorrection, 0 - x2));
        menuScreen.onTouchUp(0, yCorrection, x2, y2, angle);
        world.touchUp(0, yCorrection, x2, y2, angle);
    }

    public void onPointerDrag(int x, int y) {
        float x2 = x - screenWidth / 2;
        float y2 = -y + screenHeight / 2;
        x2 = x2 / minSide * 2;
        y2 = y2 / minSide * 2;
        x2 = x2 * computeZoom(world);
        y2 = y2 * computeZoom(world);

        float yCorrection = 0;
        if (world.layoutMode == 1) {
            yCorrection = 1.16f;
        }
        float angle = (float) (Math.atan2(y2-yCorrection, 0 - x2));
        menuScreen.onTouchDrag(0, yCorrection, x2, y2, angle);
        world.touchDrag(0, yCorrection, x2, y2, angle);
    }

    @Override
    public void
    onDrawFrame(GL10 gl) {
        world.lastFrameTime = world.frameTime;
        world.frameTime = System.nanoTime();
        // timeScale equals 60 times the frame delta in seconds: 30 fps gives 0.0333 s and a
        // timeScale of 2.
        world.frameDelta = ((world.frameTime - world.lastFrameTime) / 1000000000.0f);
        world.framesPerSecond = 1.0f / world.frameDelta;
        world.timeScale = 60.0f / world.framesPerSecond;
        // On the first frame lastFrameTime is 0, so the delta spans the whole nanoTime value;
        // timeScale is reset to 1 instead.
        if (world.lastFrameTime == 0) {
            world.timeScale = 1.0f;
        }
        // Clamping to 0.25..4 limits how far a single very short or very long frame can speed up
        // or slow down game time.
        if (world.timeScale < 0.25f) {
            world.timeScale = 0.25f;
        }
        if (world.timeScale > 4) {
            world.timeScale = 4;
        }
        // Logs timing for about one frame in a thousand.
        if (Math.random() > 0.999f) {
            Log.w("BW", "Time Delta => " + world.timeScale + " " + (world.frameTime - world.lastFrameTime) + " " + world.frameDelta + " " + world.framesPerSecond);
        }

        drawScene(gl);
    }


    @Override
    public void
    onSurfaceChanged(GL10 gl, int width, int height) {
        // On API level VANILLA_ICE_CREAM and above, topInset and cutoutInset are both set from the
        // system window top inset of the root view.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowInsets bounds = OrbWarsGLSurfaceViewStandardActivity.currentActivity.getWindow().getDecorView().getRootWindowInsets();
            ScreenInsets.topInset = bounds.getSystemWindowInsetTop();
            ScreenInsets.cutoutInset = bounds.getSystemWindowInsetTop();
            Log.w("BW", "inset " + ScreenInsets.topInset + " "  + ScreenInsets.cutoutInset);
        }
        OrbWarsGLSurfaceViewStandardActivity.currentActivity.applyWindowSettings();
        // screenWidth and screenHeight must be stored before updateViewport runs, because it and
        // computeZoom read them.
        screenWidth = width;
        screenHeight = height;
        if(screenHeight > screenWidth) { // portrait
            // updateViewport runs before the extents are computed so that computeZoom sees the
            // current ScreenInsets.bannerHeight.
            updateViewport();
            world.extentX = 1.0f * 1;
            // In portrait the width spans 2 units and height follows the aspect ratio: 1080x1920
            // at zoom 1 gives extentX 1 and extentY 1.78.
            world.extentY = (float) screenHeight * 1.0f / (float) screenWidth;
            world.extentX = 1;
            world.extentX *= computeZoom(world);
            world.extentY *= computeZoom(world);

            menuScreen.halfHeight = world.extentY;
            menuScreen.halfWidth = world.extentX;
            maxSide = screenHeight;
            minSide = screenWidth;
        } else {
            updateViewport();
            world.extentY = 1.0f * 1;
            world.extentX = (float) screenWidth * 1.0f / (float) screenHeight;
            world.extentX *= computeZoom(world);
            world.extentY *= computeZoom(world);

            menuScreen.halfHeight = world.extentY;
            menuScreen.halfWidth = world.extentX;

            maxSide = screenWidth;
            minSide = screenHeight;
        }
        // Margins are 1.2 times the extents in each direction.
        world.marginX = 1.2f * world.extentX;
        world.marginY = 1.2f * world.extentY;

        // Recomputes the banner offset and extents now that minSide and maxSide are set, then
        // rebuilds the world layout and HUD from them.
        updateViewport();
        world.updateLayout();

        instance.menuScreen.buildHud();
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void
    onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.w("AZ", "onSurfaceCreated");

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

        mProgram = createShaderProgram(gl, texVertexShader, texFragmentShader);
        if (mProgram == 0) {
            return;
        }
        mColorProgram = createShaderProgram(gl, colorVertexShader, colorFragmentShader);
    }

    public void onPointerMove(int x, int y) {
        float x2 = x - screenWidth / 2;
        float y2 = -y + screenHeight / 2;
        x2 = x2 / minSide * 2;
        y2 = y2 / minSide * 2;
        x2 = x2 * computeZoom(world);
        y2 = y2 * computeZoom(world);

        // Unlike the other handlers, the world receives the raw pixel position alongside the
        // mapped one, and menuScreen receives nothing.
        world.touchMove(x, y, x2, y2);
    }

    public void updateViewport() {
            Log.w("BW", "ADH1 " + OrbWarsGLSurfaceViewStandardActivity.currentActivity.getAdSize().getHeight() + "  " + ActivityHolder.activity.getApplicationContext().getResources().getDisplayMetrics().density);
            // Landscape removes the banner height. Portrait converts the ad height to pixels with
            // the display density, so a height of 50 at density 3 gives 150.
            if (OrbWarsGLSurfaceViewStandardActivity.currentActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ScreenInsets.bannerHeight = 0;
            } else {
                instance.bannerHeight = (int) (OrbWarsGLSurfaceViewStandardActivity.currentActivity.getAdSize().getHeight() * ActivityHolder.activity.getApplicationContext().getResources().getDisplayMetrics().density);
                ScreenInsets.bannerHeight = instance.bannerHeight;
            }
            // An admob value of 1 or 3 shows the offset, while 0, 2 or a negative value does not.
            // The offset is also dropped once timeUsed reaches timeLimit.
            if ((Math.max(0, GameState.getInstance().admob) & 1) != 0 && GameState.instance.timeUsed < GameState.instance.timeLimit) {
                ScreenInsets.bannerOffset = (int) (ScreenInsets.bannerHeight * computeZoom(world));
            } else {
                ScreenInsets.bannerOffset = 0;
            }
            if (screenHeight > screenWidth) {
                // The pixel offset is converted to world units by dividing twice its value by
                // screenWidth; the landscape branch below uses the same formula.
                world.bannerOffset = (2.0f * ScreenInsets.bannerOffset) / screenWidth;
                world.extentX = 1.0f * 1;
                world.extentY = (float) screenHeight * 1.0f / (float) screenWidth;
                world.extentX = 1;
                world.extentX *= computeZoom(world);
                world.extentY *= computeZoom(world);

                menuScreen.halfHeight = world.extentY;
                menuScreen.halfWidth = world.extentX;

            } else {
                world.bannerOffset = (2.0f * ScreenInsets.bannerOffset) / screenWidth;
                world.extentY = 1.0f * 1;
                world.extentX = (float) screenWidth * 1.0f / (float) screenHeight;
                world.extentX *= computeZoom(world);
                world.extentY *= computeZoom(world);

                menuScreen.halfHeight = world.extentY;
                menuScreen.halfWidth = world.extentX;
            }
    }
}
