/*
 * Records and replays frame-to-frame changes of a GameRenderer's cell layers, alpha values, shot
 * lists, scroll, timestamp and depth. computeChanges compares the renderer with a GridCache. It
 * stores each changed layer as a sorted stream of entries, each holding two index bytes, the
 * cached value and the current value. It then refreshes the cache and returns a sum of change
 * values. applyTo writes the cached values back, so applying a delta returns the renderer to the
 * state the cache held before that computeChanges call. copyInto and mergeBytes fold a newer delta
 * into an older one, keeping the oldest earlier value and the newest later value per index.
 */
package app.grid;

import app.gl.GameRenderer;
import app.gl.ShotState;

import java.io.ByteArrayOutputStream;

/**
 * Incremental change between two grid/render states.
 */
public class GridDelta {

  /**
   * Shared zero-length arrays that mean "no shots". computeChanges puts them in the cache, so the
   * next frame without shots sees length 0 and does not report the clearing a second time.
   */
  public static byte[] EMPTY_BYTES = new byte[0];
  public static float[] EMPTY_FLOATS = new float[0];

  /**
   * Cached timestamp from before the capture, which applyTo restores. The timestamp field holds
   * the renderer's value at capture time.
   */
  public long baseTimestamp;
  public long timestamp;

  public double weight;
  public int width;
  public int height;
  /**
   * baseDepth is the cached depth that applyTo restores, clamped to at least 1. depth is the value
   * seen at capture.
   */
  public int baseDepth;
  public int depth;

  /**
   * Streams for grid through grid7 and for gridFromR, gridFromC and gridSize, with 4 bytes per
   * changed cell: high index byte, low index byte, cached value, current value. A stream is left
   * untouched, which is null on a fresh object, when its layer had no cached copy or no change.
   */
  public byte[] cellsDeltaA;
  public byte[] cellsDeltaB;
  public byte[] cellsDeltaC;
  public byte[] cellsDeltaD;
  public byte[] cellsDeltaE;
  public byte[] cellsDeltaF;
  public byte[] cellsDeltaG;
  public byte[] cellsDeltaH;
  public byte[] gridFromRDelta;
  public byte[] gridFromCDelta;
  public byte[] gridSizeDelta;
  /**
   * Float stream with 10 bytes per changed entry: two index bytes, then the cached float bits,
   * then the current float bits, each most significant byte first.
   */
  public byte[] alphaDelta;

  public int toolA;
  public int toolB;
  public float zoomX;
  public float zoomY;
  public int offsetX;
  public int offsetY;
  public float brushSize;

  /**
   * The type, x and y arrays line up by position, in the order current shot, queued shots, active
   * shots. The previous arrays hold the cache's arrays from before the capture.
   */
  public byte[] previousShotTypes;
  public byte[] shotTypes;
  /**
   * Assigned only when computeChanges sees a shot-state change. While null, applyTo leaves the
   * renderer's shot states alone.
   */
  public byte[] previousShotStateTypes;
  public byte[] shotStateTypes;

  public float previousShotX[];
  public float previousShotY[];
  public float shotX[];
  public float shotY[];

  /**
   * scrollX and scrollY hold the cached scroll that applyTo restores. panX and panY hold the
   * renderer's scroll at capture.
   */
  public float scrollX;
  public float scrollY;
  public float panX;
  public float panY;

  /**
   * Subtracted from the renderer's weight on every applyTo.
   */
  public transient int version = 1;

  /**
   * Merges src, as the newer delta, into dest. Depth, timestamp, pan and the shot and shot-state
   * arrays are taken from src. Each stream is merged with dest as the older side, so per index
   * dest's cached value and src's current value survive. Cell streams carry one byte per value
   * (4-byte entries) and the alpha stream carries four (10-byte entries).
   */
  public static void copyInto(GridDelta dest, GridDelta src) {
    dest.depth = src.depth;
    dest.timestamp = src.timestamp;

    dest.panX = src.panX;
    dest.panY = src.panY;

    dest.cellsDeltaA = mergeBytes(dest.cellsDeltaA, src.cellsDeltaA, 1);
    dest.cellsDeltaB = mergeBytes(dest.cellsDeltaB, src.cellsDeltaB, 1);
    dest.cellsDeltaC = mergeBytes(dest.cellsDeltaC, src.cellsDeltaC, 1);
    dest.cellsDeltaD = mergeBytes(dest.cellsDeltaD, src.cellsDeltaD, 1);
    dest.cellsDeltaE = mergeBytes(dest.cellsDeltaE, src.cellsDeltaE, 1);
    dest.cellsDeltaF = mergeBytes(dest.cellsDeltaF, src.cellsDeltaF, 1);
    dest.cellsDeltaG = mergeBytes(dest.cellsDeltaG, src.cellsDeltaG, 1);
    dest.cellsDeltaH = mergeBytes(dest.cellsDeltaH, src.cellsDeltaH, 1);
    dest.gridFromRDelta = mergeBytes(dest.gridFromRDelta, src.gridFromRDelta, 1);
    dest.gridFromCDelta = mergeBytes(dest.gridFromCDelta, src.gridFromCDelta, 1);
    dest.gridSizeDelta = mergeBytes(dest.gridSizeDelta, src.gridSizeDelta, 1);

    dest.alphaDelta = mergeBytes(dest.alphaDelta, src.alphaDelta, 4);

    dest.shotTypes = src.shotTypes;
    dest.shotX = src.shotX;
    dest.shotY = src.shotY;

    dest.shotStateTypes = src.shotStateTypes;
  }

  /**
   * Merges two index-sorted delta streams; on equal indices the older value of {@code a} and the
   * newer value of {@code b} are kept.
   */
  public static byte[] mergeBytes(byte a[], byte b[], int skipB) {
    // A null side means no recorded changes, so the other array itself is returned instead of a
    // merged copy.
    if (a == null) {
      return b;
    } else if (b == null) {
      return a;
    }

    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    int aLen = a.length;
    int bLen = b.length;

    int a1 = 0;
    int b1 = 0;

    // Both streams must be sorted by ascending index, as diffBytes and diffFloats produce them.
    // Each entry is 2 index bytes, skipB bytes of earlier value and skipB bytes of later value.
    while (a1 < aLen && b1 < bLen) {
      // The masks undo sign extension. For example, bytes 0x01 and 0xC8 (-56) decode to 256 + 200
      // = 456.
      int b0a = ((a[a1] << 8) & 65280) + (a[a1 + 1] & 255);
      int b0b = ((b[b1] << 8) & 65280) + (b[b1 + 1] & 255);

      // The entry with the smaller index is copied whole (2 + 2*skipB bytes), and only that stream
      // advances.
      if (b0a < b0b) {
        baos.write(a[a1]);
        baos.write(a[a1 + 1]);
        if (skipB == 1) {
          baos.write(a[a1 + 2]);
          baos.write(a[a1 + 3]);
        } else {
          for (int i = 0; i < skipB * 2; i++) {
            baos.write(a[a1 + 2 + i]);
          }
        }
        a1 += 2 + skipB * 2;
      } else if (b0a > b0b) {
        baos.write(b[b1]);
        baos.write(b[b1 + 1]);
        if (skipB == 1) {
          baos.write(b[b1 + 2]);
          baos.write(b[b1 + 3]);
        } else {
          for (int i = 0; i < skipB * 2; i++) {
            baos.write(b[b1 + 2 + i]);
          }
        }
        b1 += 2 + skipB * 2;
      } else {
        baos.write(a[a1]);
        baos.write(a[a1 + 1]);
        for (int i = 0; i < skipB; i++) {
          baos.write(a[a1 + 2 + i]);
        }
        for (int i = 0; i < skipB; i++) {
          baos.write(b[b1 + 2 + skipB + i]);
        }
        a1 += 2 + skipB * 2;
        b1 += 2 + skipB * 2;
      }
    }

    // Once one stream is used up, the rest of the other is already sorted and is appended byte by
    // byte.
    while (a1 < aLen) {
      baos.write(a[a1]);
      a1++;
    }

    while (b1 < bLen) {
      baos.write(b[b1]);
      b1++;
    }

    return baos.toByteArray();
  }

  /**
   * Steps g back to the state recorded before the matching computeChanges. Each stream writes back
   * its cached values, and scroll, timestamp, depth and shot fields are restored. Tool, zoom,
   * offset and brush fields take the values captured at computeChanges time, because no earlier
   * copy of them is kept. Always returns true.
   */
  public boolean applyTo(GameRenderer g, int which) {
    // The eight cell layers pass g, so the renderer's per-type counts follow each rewritten cell.
    // gridFromR and gridFromC pass null and are only overwritten.
    applyByteDiff("grid", cellsDeltaA, g, g.grid);
    applyByteDiff("grid1", cellsDeltaB, g, g.grid1);
    applyByteDiff("grid2", cellsDeltaC, g, g.grid2);
    applyByteDiff("grid3", cellsDeltaD, g, g.grid3);
    applyByteDiff("grid4", cellsDeltaE, g, g.grid4);
    applyByteDiff("grid5", cellsDeltaF, g, g.grid5);
    applyByteDiff("grid6", cellsDeltaG, g, g.grid6);
    applyByteDiff("grid7", cellsDeltaH, g, g.grid7);
    applyByteDiff("gridFromRDelta", gridFromRDelta, null, g.gridFromR);
    applyByteDiff("gridFromCDelta", gridFromCDelta, null, g.gridFromC);
    applyFloatDiff("gridFromAlphaDelta", alphaDelta, g.gridFromAlpha);

    g.previousShotTypes = previousShotTypes;
    g.previousShotX = previousShotX;
    g.previousShotY = previousShotY;
    // refreshScroll runs after scrollY is restored but before scrollX is assigned.
    g.scrollY = scrollY;
    g.refreshScroll();
    g.scrollX = scrollX;

    // The HUD labels are rewritten only when the restored value differs from the current one.
    if (baseTimestamp != g.timestamp) {
      g.timestamp = baseTimestamp;
      g.hud.scoreValue.label = Long.toString(g.timestamp);
    }
    if (baseDepth != g.depth) {
      // Clamped so that a restored depth of 0 or below becomes 1. For example, baseDepth 0 gives
      // depth 1 and label "1".
      g.depth = Math.max(1, baseDepth);
      g.hud.levelValue.label = Long.toString(g.depth);
    }

    if (previousShotStateTypes != null) {
      // With the same count, types are overwritten in place and the existing ShotState objects are
      // kept. Otherwise the list is rebuilt from new ShotState objects that carry only the type.
      if (previousShotStateTypes.length == g.shotStates.size()) {
        for (int x = 0; x < previousShotStateTypes.length; x++) {
          g.shotStates.get(x).type = previousShotStateTypes[x];
        }
      } else {
        g.shotStates.clear();
        for (int x = 0; x < previousShotStateTypes.length; x++) {
          ShotState shotState = new ShotState();
          shotState.type = previousShotStateTypes[x];
          g.shotStates.add(shotState);
        }
      }
    }

    g.toolA = toolA;
    g.toolB = toolB;
    g.zoomX = zoomX;
    g.zoomY = zoomY;
    g.offsetX = offsetX;
    g.offsetY = offsetY;
    g.brushSize = brushSize;
    g.weight -= version;

    return true;
  }


  /**
   * Records each changed index as two index bytes, the cached value and the current value.
   */
  public final ByteArrayOutputStream diffBytes(String name, byte[] a1, byte a2[]) {
    // Loops over a1's length, so a2 must be at least as long. Returns null rather than an empty
    // stream when nothing differs, and computeChanges reads that null as "no change".
    int len1 = a1.length;
    ByteArrayOutputStream baos = null;
    for (int d0 = 0; d0 < len1; d0++) {
      if (a1[d0] != a2[d0]) {
        if (baos == null) {
          baos = new ByteArrayOutputStream();
        }

        // The index is stored big-endian in two bytes, and write keeps only the low 8 bits.
        // Indices up to 65535 therefore decode exactly; for example, 300 is written as 1, 44.
        baos.write(d0 / 256);
        baos.write(d0 % 256);
        // The cached value comes first and the current value second. applyByteDiff restores the
        // first, and mergeBytes keeps the first from the older delta.
        baos.write(a2[d0]);
        baos.write(a1[d0]);
      }
    }
    return baos;
  }

  /**
   * Float counterpart of diffBytes. Each changed index yields 10 bytes: the index in two bytes,
   * then the cached value's IEEE bits, then the current value's bits. Returns null when nothing
   * differs.
   */
  public final ByteArrayOutputStream diffFloats(String name, float[] a1, float a2[]) {
    int len1 = a1.length;
    ByteArrayOutputStream baos = null;
    for (int d0 = 0; d0 < len1; d0++) {
      if (a1[d0] != a2[d0]) {
        if (baos == null) {
          baos = new ByteArrayOutputStream();
        }

        int x;
        x = Float.floatToIntBits(a2[d0]);
        baos.write(d0 / 256);
        baos.write(d0 % 256);
        // write(int) keeps only the low 8 bits, so shifting by 24, 16, 8 and 0 emits the four
        // bytes without masking.
        baos.write(x >> 24);
        baos.write(x >> 16);
        baos.write(x >> 8);
        baos.write(x);
        x = Float.floatToIntBits(a1[d0]);
        baos.write(x >> 24);
        baos.write(x >> 16);
        baos.write(x >> 8);
        baos.write(x);
      }
    }
    return baos;
  }


  /**
   * Calculate delta between current and previous frame state.
   */
  public int computeChanges(GameRenderer g, GridCache cache) {
    // Size, tool, zoom, offset and brush are copied every time and add nothing to the result. Only
    // the sections below add to retval.
    width = g.gridWidth;
    height = g.gridHeight;

    toolA = g.toolA;
    toolB = g.toolB;
    zoomX = g.zoomX;
    zoomY = g.zoomY;
    offsetX = g.offsetX;
    offsetY = g.offsetY;
    brushSize = g.brushSize;
    // retval sums one value per changed section. For example, if only grid1 and depth changed, the
    // result is 2 + 262144 = 262146.
    int retval = 0;
    // len comes from g.grid and sizes every cached copy below, including the float alpha cache.
    int len = g.grid.length;

    byte[] current = g.grid;

    ByteArrayOutputStream baos = null;

    // Without a cached copy there is nothing to diff. The stream field is left as it is, the value
    // is still added, and the current layer is copied in as the new baseline.
    if (cache.grid != null) {
      baos = diffBytes("grid", current, cache.grid);
    }
    if (cache.grid != null && baos != null) {
      this.cellsDeltaA = baos.toByteArray();
    }
    // A fresh copy is made each time, so later edits to g.grid do not alter the cached baseline.
    if (cache.grid == null || baos != null) {
      retval += 1;
      cache.grid = new byte[len];
      System.arraycopy(g.grid, 0, cache.grid, 0, len);
    }


    // The remaining layers repeat this pattern, each with the next power of two. baos is reset so
    // that the previous layer's stream is not reused.
    baos = null;
    if (cache.grid1 != null) {
      baos = diffBytes("grid1", g.grid1, cache.grid1);
    }
    if (baos != null) {
      this.cellsDeltaB = baos.toByteArray();

    }
    if (cache.grid1 == null || baos != null) {
      retval += 2;
      cache.grid1 = new byte[len];
      System.arraycopy(g.grid1, 0, cache.grid1, 0, len);
    }

    baos = null;
    if (cache.grid2 != null) {
      baos = diffBytes("grid2", g.grid2, cache.grid2);
    }
    if (baos != null) {
      this.cellsDeltaC = baos.toByteArray();

    }
    if (cache.grid2 == null || baos != null) {
      retval += 4;
      cache.grid2 = new byte[len];
      System.arraycopy(g.grid2, 0, cache.grid2, 0, len);
    }


    baos = null;
    if (cache.grid3 != null) {
      baos = diffBytes("grid3", g.grid3, cache.grid3);
    }
    if (baos != null) {
      this.cellsDeltaD = baos.toByteArray();

    }
    if (cache.grid3 == null || baos != null) {
      retval += 8;
      cache.grid3 = new byte[len];
      System.arraycopy(g.grid3, 0, cache.grid3, 0, len);
    }

    baos = null;
    if (cache.grid4 != null) {
      baos = diffBytes("grid4", g.grid4, cache.grid4);
    }
    if (baos != null) {
      this.cellsDeltaE = baos.toByteArray();

    }
    if (cache.grid4 == null || baos != null) {
      retval += 16;
      cache.grid4 = new byte[len];
      System.arraycopy(g.grid4, 0, cache.grid4, 0, len);
    }


    baos = null;
    if (cache.grid5 != null) {
      baos = diffBytes("grid5", g.grid5, cache.grid5);
    }
    if (baos != null) {
      this.cellsDeltaF = baos.toByteArray();

    }
    if (cache.grid5 == null || baos != null) {
      retval += 32;
      cache.grid5 = new byte[len];
      System.arraycopy(g.grid5, 0, cache.grid5, 0, len);
    }


    baos = null;
    if (cache.grid6 != null) {
      baos = diffBytes("grid6", g.grid6, cache.grid6);
    }
    if (baos != null) {
      this.cellsDeltaG = baos.toByteArray();

    }
    if (cache.grid6 == null || baos != null) {
      retval += 64;
      cache.grid6 = new byte[len];
      System.arraycopy(g.grid6, 0, cache.grid6, 0, len);
    }


    baos = null;
    if (cache.grid7 != null) {
      baos = diffBytes("grid7", g.grid7, cache.grid7);
    }
    if (baos != null) {
      this.cellsDeltaH = baos.toByteArray();

    }
    if (cache.grid7 == null || baos != null) {
      retval += 128;
      cache.grid7 = new byte[len];
      System.arraycopy(g.grid7, 0, cache.grid7, 0, len);
    }


    baos = null;
    if (cache.gridFromR != null) {
      baos = diffBytes("gridFromR", g.gridFromR, cache.gridFromR);
    }
    if (baos != null) {
      this.gridFromRDelta = baos.toByteArray();

    }
    if (cache.gridFromR == null || baos != null) {
      retval += 256;
      cache.gridFromR = new byte[len];
      System.arraycopy(g.gridFromR, 0, cache.gridFromR, 0, len);
    }

    baos = null;
    if (cache.gridFromC != null) {
      baos = diffBytes("gridFromC", g.gridFromC, cache.gridFromC);
    }
    if (baos != null) {
      this.gridFromCDelta = baos.toByteArray();

    }
    if (cache.gridFromC == null || baos != null) {
      retval += 512;
      cache.gridFromC = new byte[len];
      System.arraycopy(g.gridFromC, 0, cache.gridFromC, 0, len);
    }

    baos = null;
    if (cache.gridSize != null) {
      baos = diffBytes("gridSize", g.gridSize, cache.gridSize);
    }
    if (baos != null) {
      this.gridSizeDelta = baos.toByteArray();
    }
    if (cache.gridSize == null || baos != null) {
      retval += 1024;
      cache.gridSize = new byte[len];
      System.arraycopy(g.gridSize, 0, cache.gridSize, 0, len);
    }



    // Alpha uses diffFloats and a float cache, and adds 2048.
    baos = null;
    if (cache.gridFromAlpha != null) {
      baos = diffFloats("gridFromAlpha", g.gridFromAlpha, cache.gridFromAlpha);
    }
    if (baos != null) {
      this.alphaDelta = baos.toByteArray();

    }
    if (cache.gridFromAlpha == null || baos != null) {
      retval += 2048;
      cache.gridFromAlpha = new float[len];
      System.arraycopy(g.gridFromAlpha, 0, cache.gridFromAlpha, 0, len);
    }



    // When any shot is live, all shots are captured into parallel arrays in the order current,
    // queued, active. For example, one current and two queued shots give types [c, q0, q1] with
    // their x and y.
    if (g.currentShot != null || !g.queuedShots.isEmpty() || !g.activeShots.isEmpty()) {
      int curShots =
          ((g.currentShot != null) ? 1 : 0) + g.queuedShots.size() + g.activeShots.size();

      byte types[] = new byte[curShots];
      float b[] = new float[curShots];
      float c[] = new float[curShots];
      int i = 0;
      if (g.currentShot != null) {
        types[0] = g.currentShot.type;
        b[0] = g.currentShot.x;
        c[0] = g.currentShot.y;
        i = 1;
      }
      for (int j = 0; j < g.queuedShots.size(); j++) {
        types[i] = g.queuedShots.get(j).kind;
        b[i] = g.queuedShots.get(j).offsetX;
        c[i] = g.queuedShots.get(j).offsetY;
        i++;
      }
      for (int j = 0; j < g.activeShots.size(); j++) {
        types[i] = g.activeShots.get(j).kind;
        b[i] = g.activeShots.get(j).offsetX;
        c[i] = g.activeShots.get(j).offsetY;
        i++;
      }

      // The cache's arrays become the previous side before the cache takes the new arrays. The
      // delta shares the new arrays with the cache by reference.
      previousShotTypes = cache.shotTypes;
      previousShotX = cache.shotX;
      previousShotY = cache.shotY;
      cache.shotTypes = types;
      cache.shotX = b;
      cache.shotY = c;
      shotTypes = types;
      shotX = b;
      shotY = c;

      if (g.currentShot != null) {
        retval += 4 + 32 + 64;
      }
      if (!g.queuedShots.isEmpty()) {
        retval += 2 + 8;
      }

      if (!g.activeShots.isEmpty()) {
        retval += 1;
      }
    } else if (cache.shotTypes.length != 0) {
      previousShotTypes = cache.shotTypes;
      previousShotX = cache.shotX;
      previousShotY = cache.shotY;
      shotTypes = cache.shotTypes = EMPTY_BYTES;
      shotX = cache.shotX = EMPTY_FLOATS;
      shotY = cache.shotY = EMPTY_FLOATS;
      retval += 8192;
    }

    // The delta keeps the cached scroll for rewinding and the current scroll in panY. For example,
    // cached 10 and current 12 give scrollY 10, panY 12, a cache of 12 and +16384.
    float ra = cache.scrollY;
    float rb = g.scrollY;
    if (ra != rb) {
      retval += 16384;
    }
    scrollY = ra;
    cache.scrollY = rb;
    panY = rb;

    // Same handling for the horizontal scroll, which adds 32768 on change.
    ra = cache.scrollX;
    rb = g.scrollX;
    if (ra != rb) {
      retval += 32768;
    }
    scrollX = ra;
    cache.scrollX = rb;
    panX = rb;


    // The timestamp is compared as a long and adds 131072 on change. baseTimestamp keeps the
    // earlier value for applyTo.
    long a = 0L + cache.timestamp;
    long v = g.timestamp;
    if (a != v) {
      retval += 131072;
    }
    baseTimestamp = a;
    timestamp = v;
    cache.timestamp = v;



    // The depth is compared the same way and adds 262144 on change. baseDepth keeps the earlier
    // value.
    a = 0L + cache.depth;
    v = g.depth;
    if (a != v) {
      retval += 262144;
    }
    baseDepth = (int) a;
    depth = (int) v;
    cache.depth = (int) v;

    // Shot-state types are compared by count first, then element by element. A missing cache or a
    // different count counts as a change.
    int cnt = g.shotStates.size();
    byte types[] = new byte[cnt];
    for (int j = 0; j < g.shotStates.size(); j++) {
      types[j] = g.shotStates.get(j).type;
    }

    boolean changeFound = true;
    if (cache.shotStateTypes != null && cache.shotStateTypes.length == cnt) {
      changeFound = false;
    }
    if (!changeFound) {
      for (int j = 0; j < cnt; j++) {
        if (types[j] != cache.shotStateTypes[j]) {
          changeFound = true;
        }
      }
    }

    // Only a change assigns previousShotStateTypes and refreshes the cached types.
    if (changeFound) {

      retval += 65536;
      previousShotStateTypes = cache.shotStateTypes;
      cache.shotStateTypes = types;
      shotStateTypes = types;
    }

    weight = g.weight;

    return retval;
  }

  /**
   * The shot arrays start as the shared empty arrays, so they are non-null even before
   * computeChanges fills them.
   */
  public GridDelta() {
    previousShotTypes = EMPTY_BYTES;
    previousShotX = EMPTY_FLOATS;
    previousShotY = EMPTY_FLOATS;
    shotTypes = EMPTY_BYTES;
    shotX = EMPTY_FLOATS;
    shotY = EMPTY_FLOATS;
  }

  /**
   * Merges src into this delta, with this delta as the older side.
   */
  public void copyFrom(GridDelta src) {
    copyInto(this, src);
  }

  /**
   * Walks 4-byte entries and writes each entry's cached value (byte 2) at the decoded index,
   * skipping the later value (byte 3). With a renderer, the overwritten value's type is removed
   * and the restored value's type is added whenever it falls in the tracked set.
   */
  public final void applyByteDiff(String name, byte a[], GameRenderer gameRenderer, byte array[]) {
    if (a == null) {
      return;
    }
    int a0a = 0;
    while (a0a < a.length) {
      int b0a = ((a[a0a + 0] << 8) & 65280) + (a[a0a + 1] & 255);
      byte orig = a[a0a + 2];

      if (gameRenderer != null) {
        // cell types 10..39, 57 and 58 are tracked by the renderer
        byte c = array[b0a];
        if ((c >= 10 && c <= 39) || c==58 || c==57) {
          gameRenderer.removeCellType(c);
        }
        if ((orig >= 10 && orig <= 39) || orig==58 || orig==57) {
          gameRenderer.addCellType(orig);
        }
      }
      // The write comes after the bookkeeping, because the check above reads the value being
      // replaced.
      array[b0a] = orig;


      a0a += 4;
    }
  }

  /**
   * Walks 10-byte entries, rebuilds the cached float from bytes 2 to 5 and stores it at the
   * decoded index. Bytes 6 to 9, the later value, are skipped.
   */
  public final void applyFloatDiff(String name, byte a[], float array[]) {
    if (a == null) {
      return;
    }
    int a0a = 0;
    while (a0a < a.length) {
      int b0a = ((a[a0a + 0] << 8) & 65280) + (a[a0a + 1] & 255);
      // The masks strip sign extension from each byte before the four are summed into the int
      // bits.
      float orig = Float.intBitsToFloat(((a[a0a + 2] << 24) & -16777216)
          + ((a[a0a + 3] << 16) & 16711680) + ((a[a0a + 4] << 8) & 65280) + (a[a0a + 5] & 255));

      array[b0a] = orig;

      a0a += 10;
    }
  }


}
