/*
 * Holds the game's shared screen state and builds each frame's vertex data for text, panels and
 * flags. prepareFrame resets the quad counts and drawnItems, advances the clock, fades each
 * screen's alpha toward the current state and releases the menu's touch state. prepareOverlay lets
 * the menu add its quads and, in state 7, adds the top-score rows. Each add method writes one quad
 * into a static vertex array at the given slot and returns the next slot, which callers keep in
 * the matching count field. loadLevel sizes the 8 by 12 board layers and fills the base layer with
 * random colours. The touch methods record the last aim, and touchUp also plays a sound while
 * playing.
 */
package app.gl;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.util.Log;
import android.widget.EditText;

import com.modulardreams.expanse.OrbWarsGLSurfaceViewStandardActivity;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import app.ui.ScreenInsets;

/**
 * Stand-in for the game's engine and renderer, which this project does not hold. It keeps the
 * state, frame bookkeeping, text quads, level start and settings that MenuScreen, Viewport,
 * GridDelta and GridSnapshot rely on. The board simulation is not here, and the texture, board
 * and draw methods issue no drawing.
 */
public class GameRenderer {

    /**
     * Four vertices per quad, each x, y, red, green, blue, alpha, u, v.
     */
    public static final int FLOATS_PER_QUAD = 32;
    /**
     * Each vertex array has room for 1024 quads, which is 32768 floats. quadIndices has 12 chars
     * per quad, so its 12288 entries form 2048 groups of six.
     */
    public static final int MAX_QUADS = 1024;

    /**
     * These arrays are static, so every renderer shares them. The add methods write quad n at
     * offset n * 32, and nothing here clears old data beyond the current count.
     */
    public static float[] textVertices = new float[MAX_QUADS * FLOATS_PER_QUAD];
    public static float[] panelVertices = new float[MAX_QUADS * FLOATS_PER_QUAD];
    public static float[] flagVertices = new float[MAX_QUADS * FLOATS_PER_QUAD];
    /**
     * The colours are red, green, blue and alpha. addPanel multiplies the 0.75 alpha by the alpha
     * it is given.
     */
    public static float[] panelColor = {0.0f, 0.1f, 0.3f, 0.75f};
    public static char[] quadIndices = new char[MAX_QUADS * 12];
    public static CharBuffer[] indexBuffers = new CharBuffer[1];

    public static int positionSlot;
    public static int colorSlot;
    public static int texCoordSlot;
    public static int projectionUniform;
    public static int modelviewUniform;
    public static int textureUniform;

    static {
        // two triangles per quad
        char[] corners = {0, 1, 2, 2, 1, 3};
        // Quad q uses vertices 4q to 4q+3, so entry i maps to 4 * (i / 6) plus corner i % 6. For i
        // = 7 that is 4 + 1 = 5. The largest value, 2047 * 4 + 3 = 8191, fits in a char.
        for (int i = 0; i < quadIndices.length; i++) {
            // The corner order 0, 1, 2 then 2, 1, 3 matches addQuad's vertex order: bottom-left,
            // bottom-right, top-left, top-right.
            quadIndices[i] = (char) (i / 6 * 4 + corners[i % 6]);
        }
    }

    /**
     * 1 main menu, 4 playing, 7 top scores, 10 review prompt, 11 settings, 12 profile editor.
     */
    public int state = 1;
    /**
     * This must be set before prepareFrame, prepareOverlay, resetHud or togglePopupAds, because
     * each of them reads through it.
     */
    public MenuScreen hud;
    /**
     * This must be set before onStateChanged, updateSoundSettings or touchUp is called.
     */
    public SoundManager soundManager;
    public Spell level;

    /**
     * These are the next free slots in textVertices, panelVertices and flagVertices, and
     * prepareFrame sets them back to 0.
     */
    public int textQuadCount;
    public int panelQuadCount;
    public int flagQuadCount;
    /**
     * The items given text quads since the last prepareFrame.
     */
    public List<MenuItem> drawnItems = new ArrayList<MenuItem>();
    public List<MenuItem> cellLabels = new ArrayList<MenuItem>();

    /**
     * This is the wall-clock time of the last prepareFrame in milliseconds. A value of 0 means no
     * frame has run yet.
     */
    public long currentTime;
    public double elapsedTime;
    public long lastTouchTime;
    /**
     * This counts frames while resources are not loaded, and drops back to 0 on the first frame
     * after they are.
     */
    public int loadingTicks;
    public long frameTime;
    public long lastFrameTime;
    public float frameDelta;
    public float framesPerSecond;
    /**
     * This scales ease's step. At 0 no alpha moves, and at 2 each frame moves an alpha by 0.2.
     */
    public float timeScale;

    /**
     * These fade levels stay between 0 and 1 because ease clamps them.
     */
    public float menuAlpha;
    public float hudAlpha;
    public float profileAlpha;
    public float profileEditAlpha;
    public float settingsAlpha;
    public float bannerAlpha;
    public float overlayAlpha;
    public float progressAlpha;
    public float intermissionAlpha;

    public float extentX;
    public float extentY;
    public float marginX;
    public float marginY;
    public float bannerOffset;
    public float bannerInset;
    public float topInset;
    public float bottomInset;
    public float headerHeight;
    public int layoutMode;

    public boolean resourcesLoading;
    public boolean resourcesLoaded;
    public boolean pendingReload;
    public boolean reloadDone;
    public boolean pendingReviewPrompt;
    public boolean attractMode;
    public int quietMode;

    public int depth;
    public long timestamp;
    public long highLevel;
    public long pendingOrbs;
    public int castColor1;
    public int castColor2;

    public int gridWidth;
    public int gridHeight;
    /**
     * After loadLevel each layer holds gridWidth * gridHeight bytes, which is 96. Before loadLevel
     * they are null.
     */
    public byte[] grid, grid1, grid2, grid3, grid4, grid5, grid6, grid7;
    public byte[] gridFromR, gridFromC, gridSize;
    public float[] gridFromAlpha;
    /**
     * How many cells of each special type (10 to 39, 57, 58) are on the board.
     */
    public int[] cellTypeCounts = new int[64];
    public ShotState currentShot;
    public List<AngleDistance> queuedShots = new ArrayList<AngleDistance>();
    public List<AngleDistance> activeShots = new ArrayList<AngleDistance>();
    public List<ShotState> shotStates = new ArrayList<ShotState>();
    public byte[] previousShotTypes;
    public float[] previousShotX;
    public float[] previousShotY;
    public float scrollX;
    public float scrollY;
    public int offsetX;
    public int offsetY;
    public int toolA;
    public int toolB;
    public float zoomX;
    public float zoomY;
    public float brushSize;
    public double weight;

    /**
     * The last aim the touch methods saw.
     */
    public float aimX;
    public float aimY;
    public float aimAngle;

    /**
     * Logs at warning level under the tag BW.
     */
    public static void log(String text) {
        Log.w("BW", text);
    }

    public void prepareFrame(GL10 gl) {
        textQuadCount = 0;
        panelQuadCount = 0;
        flagQuadCount = 0;
        // drawnItems is rebuilt every frame, so afterwards it lists exactly the items that this
        // frame's addText calls accepted.
        drawnItems.clear();

        long now = System.currentTimeMillis();
        // The first frame only records the time. Otherwise elapsedTime would jump by the whole
        // epoch.
        if (currentTime != 0) {
            // A 16 ms gap between frames adds 0.016 seconds.
            elapsedTime += (now - currentTime) / 1000.0;
        }
        currentTime = now;
        loadingTicks = resourcesLoaded ? 0 : loadingTicks + 1;

        // A pause request from the menu is consumed here and returns to the main menu before the
        // fades run, so this frame already fades toward state 1.
        if (hud.isPaused) {
            hud.isPaused = false;
            state = 1;
        }

        menuAlpha = ease(menuAlpha, state == 1);
        hudAlpha = ease(hudAlpha, state == 4);
        // The top-score and profile editor screens share profileAlpha. The editor also drives
        // profileEditAlpha.
        profileAlpha = ease(profileAlpha, state == 7 || state == 12);
        profileEditAlpha = ease(profileEditAlpha, state == 12);
        settingsAlpha = ease(settingsAlpha, state == 11);
        // The banner alpha follows the pixel offset in ScreenInsets, not the game state.
        bannerAlpha = ease(bannerAlpha, ScreenInsets.bannerOffset > 0);

        hud.releaseTouchState();
    }

    /**
     * Moves an alpha by 0.1 per 60 Hz frame toward 1 when shown, else toward 0.
     */
    public float ease(float alpha, boolean shown) {
        // For example, at timeScale 1 a shown alpha of 0.95 goes to 1.0, clamped from 1.05. A
        // hidden alpha of 0.95 goes to 0.85.
        float step = 0.1f * timeScale;
        return shown ? Math.min(1.0f, alpha + step) : Math.max(0.0f, alpha - step);
    }

    public void prepareTextures(GL10 gl) {
    }

    public void prepareBackground(GL10 gl, Viewport viewport) {
    }

    public void prepareBoard(GL10 gl, Viewport viewport) {
    }

    /**
     * The menu adds its quads first. In state 7 each non-null row follows, faded in by
     * profileAlpha and glowing when selected.
     */
    public void prepareOverlay(GL10 gl, Viewport viewport) {
        hud.drawFrame(gl, viewport);
        if (state == 7) {
            for (Object row : hud.rows.toArray()) {
                if (row != null) {
                    // The returned slot is stored back, so the next row takes the following quad.
                    textQuadCount = addText(textVertices, textQuadCount, (MenuItem) row, profileAlpha, profileAlpha, ((MenuItem) row).selected);
                }
            }
        }
    }

    public void draw(GL10 gl, Viewport viewport, Rect screen) {
    }

    public void updateLayout() {
    }

    public void refreshScroll() {
    }

    /**
     * Each character is a square cell twice the item's halfWidth wide.
     */
    public float textWidth(MenuItem item) {
        // For example, the label PLAY with halfWidth 10 is 4 * 20 = 80 wide. An empty label has
        // width 0.
        return item.label.length() * item.halfWidth * 2;
    }

    /**
     * Writes one quad at slot count and returns count + 1. Items are placed at -centerX, where
     * MenuItem.hitTest finds them.
     */
    public int addQuad(float[] vertices, int count, float left, float bottom, float right, float top,
                       float red, float green, float blue, float alpha, float u, float v, float cell) {
        // The bottom corners sample v + cell and the top corners sample v, so the texture's v axis
        // runs opposite to y.
        float[][] corners = {{left, bottom, u, v + cell}, {right, bottom, u + cell, v + cell}, {left, top, u, v}, {right, top, u + cell, v}};
        // There is no bounds check. count must stay below MAX_QUADS, or the array write throws.
        int i = count * FLOATS_PER_QUAD;
        for (float[] c : corners) {
            vertices[i++] = c[0];
            vertices[i++] = c[1];
            vertices[i++] = red;
            vertices[i++] = green;
            vertices[i++] = blue;
            vertices[i++] = alpha;
            vertices[i++] = c[2];
            vertices[i++] = c[3];
        }
        return count + 1;
    }

    /**
     * An alpha of zero or less adds nothing and leaves the item out of drawnItems, even when it is
     * selected. Otherwise the quad is centred at (-centerX, centerY), textWidth wide and 2 *
     * halfWidth tall.
     */
    public int addText(float[] vertices, int count, MenuItem item, float alpha, float glowAlpha, boolean selected) {
        if (alpha <= 0) {
            return count;
        }
        drawnItems.add(item);
        float half = textWidth(item) / 2;
        // Take centerX 100, centerY 50, halfWidth 10 and the label PLAY. Then half is 40, x runs
        // from -140 to -60, and y runs from 40 to 60.
        return addQuad(vertices, count, -item.centerX - half, item.centerY - item.halfWidth, -item.centerX + half, item.centerY + item.halfWidth,
            selected ? item.glowRed : item.red, selected ? item.glowGreen : item.green, selected ? item.glowBlue : item.blue,
            selected ? glowAlpha : alpha, 0, 0, 1);
    }

    /**
     * This is the same as addText with selected false, so the glow colours are never used.
     */
    public int addPlainText(float[] vertices, int count, MenuItem item, float alpha, float glowAlpha) {
        return addText(vertices, count, item, alpha, glowAlpha, false);
    }

    /**
     * This also draws as unselected text, through the same path as addPlainText.
     */
    public int addCellText(float[] vertices, int count, MenuItem item, float alpha, float glowAlpha) {
        return addText(vertices, count, item, alpha, glowAlpha, false);
    }

    public int addUnderline(float[] vertices, int count, MenuItem item, float x, float y, float width, float height, float alpha) {
        if (alpha <= 0) {
            return count;
        }
        // The underline is centred at (-x, y) and takes the item's normal colour.
        return addQuad(vertices, count, -x - width / 2, y - height / 2, -x + width / 2, y + height / 2, item.red, item.green, item.blue, alpha, 0, 0, 1);
    }

    public int addPanel(float[] vertices, int count, float[] color, float x, float y, float halfWidth, float halfHeight, float alpha) {
        // The quad is centred at (-x, y). With panelColor and alpha 0.5, the final alpha is 0.375.
        return addQuad(vertices, count, -x - halfWidth, y - halfHeight, -x + halfWidth, y + halfHeight, color[0], color[1], color[2], color[3] * alpha, 0, 0, 1);
    }

    /**
     * A flag from the atlas of 16 by 16 cells.
     */
    public int addFlag(float[] vertices, int count, float x0, float y0, float x1, float y1, int column, int row, float alpha, float glowAlpha) {
        // Negating and swapping the x pair keeps the quad's width positive: the left edge is -x1
        // and the right edge is -x0. Column 3, row 2 samples from u 0.1875 and v 0.125 with a cell
        // of 0.0625.
        return addQuad(vertices, count, -x1, y0, -x0, y1, 1, 1, 1, alpha, column / 16.0f, row / 16.0f, 1 / 16.0f);
    }

    /**
     * Enters the playing state, resets the shown depth and score, then reapplies the sound
     * settings.
     */
    public void startLevelGame() {
        state = 4;
        resetHud();
        onStateChanged();
    }

    /**
     * Only the counters are reset here, and state is left unchanged.
     */
    public void startExpanseGame() {
        resetHud();
    }

    public void resetHud() {
        depth = 1;
        timestamp = 0;
        pendingOrbs = 0;
        // The labels show depth and timestamp, so they read 1 and 0.
        hud.levelValue.label = Long.toString(depth);
        hud.scoreValue.label = Long.toString(timestamp);
    }

    /**
     * Starts the spell at depth 1 on a board of random colours below its colour count.
     */
    public void loadLevel(Spell spell) {
        level = spell;
        depth = 1;
        spell.applyConfig(depth);
        int colors = spell.getMaxColorCount(depth);

        gridWidth = 8;
        gridHeight = 12;
        // The board is 8 columns by 12 rows, which gives 96 cells per layer.
        int size = gridWidth * gridHeight;
        grid = new byte[size];
        grid1 = new byte[size];
        grid2 = new byte[size];
        grid3 = new byte[size];
        grid4 = new byte[size];
        grid5 = new byte[size];
        grid6 = new byte[size];
        grid7 = new byte[size];
        gridFromR = new byte[size];
        gridFromC = new byte[size];
        gridSize = new byte[size];
        gridFromAlpha = new float[size];
        // Fresh counts keep counts from an earlier board from carrying over.
        cellTypeCounts = new int[64];
        for (int i = 0; i < size; i++) {
            // Only the base layer gets colours. The other layers and gridFromAlpha start at zero.
            grid[i] = (byte) MathUtil.randomRange(0, colors);
        }
    }

    public void addCellType(byte type) {
        // The type is used directly as an index, so a negative byte or a value above 63 throws.
        cellTypeCounts[type]++;
    }

    public void removeCellType(byte type) {
        cellTypeCounts[type]--;
    }

    /**
     * Applies the sound settings: music 0 stops the music, 1 and 2 play their track.
     */
    public void onStateChanged() {
        // Effect volumes are set before the music changes.
        updateSoundSettings();
        int music = GameState.instance.music;
        if (music == 0) {
            soundManager.fadeOutMusicExcept(0, 0);
        } else {
            // Music 1 plays the blue track, and any other non-zero value plays the red one.
            soundManager.fadeOutMusicExcept(music, music == 1 ? R.raw.music_blue : R.raw.music_red);
        }
    }

    public void updateSoundSettings() {
        // Effects are muted unless sfx is 1. Otherwise sfxVolume 80 gives 0.8 on both channels.
        float volume = GameState.instance.sfx == 1 ? GameState.instance.sfxVolume / 100.0f : 0.0f;
        soundManager.sfxVolumeLeft = volume;
        soundManager.sfxVolumeRight = volume;
    }

    public void togglePopupAds() {
        // This flips the stored flag: 0 becomes 1, and any non-zero value becomes 0.
        long noInter = GameState.getInstance().getLong("noInter") == 0L ? 1L : 0L;
        GameState.instance.putLong("noInter", noInter);
        // The label shows the action available next, based on the new value.
        hud.pauseAdsItem.label = noInter != 0L ? "UNPAUSE POPUP ADS" : "PAUSE POPUP ADS";
    }

    /**
     * Asks for an earlier game's progress code on the UI thread and sends it to the server.
     */
    public void showEnterCode() {
        final OrbWarsGLSurfaceViewStandardActivity activity = OrbWarsGLSurfaceViewStandardActivity.instance;
        // The dialog is always built on the UI thread, whichever thread calls showEnterCode.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EditText input = new EditText(activity);
                new AlertDialog.Builder(activity)
                    .setMessage("Enter your progress code.")
                    .setView(input)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The text is trimmed and sent as is, so an empty field sends an empty
                            // code.
                            ServerClient.instance.loadBw1Progress(input.getText().toString().trim());
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
            }
        });
    }

    /**
     * The touch methods ignore the pixel coordinates and keep only the board-space aim.
     */
    public void touchDown(float pixelX, float pixelY, float x, float y, float angle) {
        aim(x, y, angle);
    }

    public void touchDrag(float pixelX, float pixelY, float x, float y, float angle) {
        aim(x, y, angle);
    }

    /**
     * Releasing the aim while playing fires, with sound 1.
     */
    public void touchUp(float pixelX, float pixelY, float x, float y, float angle) {
        aim(x, y, angle);
        if (state == 4) {
            // The sound plays at the current effect volumes, so it is silent when effects are off.
            soundManager.playSound(1, soundManager.sfxVolumeLeft, soundManager.sfxVolumeRight);
        }
    }

    public void touchCancel(float pixelX, float pixelY, float x, float y, float angle) {
        aim(x, y, angle);
    }

    public void touchMove(float pixelX, float pixelY, float x, float y) {
        // A move without a press carries no angle, so the last angle is kept.
        aim(x, y, aimAngle);
    }

    public void aim(float x, float y, float angle) {
        aimX = x;
        aimY = y;
        aimAngle = angle;
    }
}
