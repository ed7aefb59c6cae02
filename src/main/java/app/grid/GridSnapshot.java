/*
 * Holds a full copy of a renderer's eight cell layers together with its timestamp, depth, size and
 * offset, and moves that copy through a PacketStream. A snapshot is built either from a
 * GameRenderer, copying width*height cells of each layer, or from a stream through readFrom.
 * writeTo and readFrom share one layout: a format byte, the long timestamp, five ints (depth,
 * width, height, offsetX, offsetY), then each layer in turn as width*height shorts, one per cell.
 */
package app.grid;

import app.gl.GameRenderer;
import app.gl.PacketStream;

import java.io.IOException;

public class GridSnapshot {

  public int offsetX;
  public int offsetY;
  public int width;
  public int height;
  public long timestamp;
  public int depth;

  public byte layer1[];
  public byte layer2[];
  public byte layer3[];
  public byte layer4[];
  public byte layer5[];
  public byte layer6[];
  public byte layer7[];
  public byte layer8[];

  /**
   * Copies the first width*height cells of each renderer layer, so every layer must hold at least
   * that many cells.
   */
  public GridSnapshot(GameRenderer gameRenderer) {
    timestamp = gameRenderer.timestamp;
    depth = gameRenderer.depth;
    width = gameRenderer.gridWidth;
    height = gameRenderer.gridHeight;
    offsetX = gameRenderer.offsetX;
    offsetY = gameRenderer.offsetY;

    // One cell per grid position; for example, 40 by 30 gives 1200 cells per layer.
    int size = width * height;
    layer1 = new byte[size];
    layer2 = new byte[size];
    layer3 = new byte[size];
    layer4 = new byte[size];
    layer5 = new byte[size];
    layer6 = new byte[size];
    layer7 = new byte[size];
    layer8 = new byte[size];

    System.arraycopy(gameRenderer.grid, 0, layer1, 0, size);
    System.arraycopy(gameRenderer.grid1, 0, layer2, 0, size);
    System.arraycopy(gameRenderer.grid2, 0, layer3, 0, size);
    System.arraycopy(gameRenderer.grid3, 0, layer4, 0, size);
    System.arraycopy(gameRenderer.grid4, 0, layer5, 0, size);
    System.arraycopy(gameRenderer.grid5, 0, layer6, 0, size);
    System.arraycopy(gameRenderer.grid6, 0, layer7, 0, size);
    System.arraycopy(gameRenderer.grid7, 0, layer8, 0, size);
  }



  /**
   * Reads the layout that writeTo produces, replacing every field and allocating fresh layers.
   */
  public void readFrom(PacketStream packetStream) throws IOException {
    packetStream.readByte(); // leading format byte, ignored
    timestamp = packetStream.readLong();
    depth = packetStream.readInt();
    width = packetStream.readInt();
    height = packetStream.readInt();
    offsetX = packetStream.readInt();
    offsetY = packetStream.readInt();

    // Negative sizes, or a product beyond int range, are reported as an IOException before any
    // layer is allocated. A size of 0 is accepted and gives empty layers.
    if (width < 0 || height < 0) {
      throw new IOException("Invalid grid dimensions: " + width + "x" + height);
    }
    int size;
    try {
      size = Math.multiplyExact(width, height);
    } catch (ArithmeticException e) {
      throw new IOException("Invalid grid dimensions: " + width + "x" + height);
    }
    layer1 = new byte[size];
    layer2 = new byte[size];
    layer3 = new byte[size];
    layer4 = new byte[size];
    layer5 = new byte[size];
    layer6 = new byte[size];
    layer7 = new byte[size];
    layer8 = new byte[size];

    // Each layer's counter starts at -1 and is incremented before use. It therefore walks 0 to
    // size-1 in row order, always equal to y*width + x.
    int index5 = -1;
    int index6 = -1;
    int index7 = -1;
    int index8 = -1;

    int index1 = -1;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        index1++;
        // Each cell arrives as a short and is narrowed to its low 8 bits. For example, 300 becomes
        // 44 and -1 stays -1.
        layer1[index1] = (byte) packetStream.readShort();
      }
    }
    int index2 = -1;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        index2++;
        layer2[index2] = (byte) packetStream.readShort();
      }
    }
    int index3 = -1;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        index3++;
        layer3[index3] = (byte) packetStream.readShort();
      }
    }
    int index4 = -1;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        index4++;
        layer4[index4] = (byte) packetStream.readShort();
      }
    }
    // Layers 5 to 8 use the counters declared above and the same loop.
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        index5++;
        layer5[index5] = (byte) packetStream.readShort();
      }
    }
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        index6++;
        layer6[index6] = (byte) packetStream.readShort();
      }
    }
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        index7++;
        layer7[index7] = (byte) packetStream.readShort();
      }
    }
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        index8++;
        layer8[index8] = (byte) packetStream.readShort();
      }
    }
  }

  /**
   * Writes the header, then the layers in the order readFrom reads them. Each layer must hold
   * width*height cells, as both constructors set up.
   */
  public void writeTo(PacketStream packetStream) {
    packetStream.writeByte((byte) 1); // leading format byte
    packetStream.writeLong(timestamp);
    packetStream.writeInt(depth);
    packetStream.writeInt(width);
    packetStream.writeInt(height);
    packetStream.writeInt(offsetX);
    packetStream.writeInt(offsetY);

    int index5 = -1;
    int index6 = -1;
    int index7 = -1;
    int index8 = -1;

    int index1 = -1;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        index1++;
        // The byte is widened to a short with sign extension, so readFrom's narrowing gives back
        // the same byte.
        packetStream.writeShort((short) layer1[index1]);
      }
    }
    int index2 = -1;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        index2++;
        packetStream.writeShort((short) layer2[index2]);
      }
    }
    int index3 = -1;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        index3++;
        packetStream.writeShort((short) layer3[index3]);
      }
    }
    int index4 = -1;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        index4++;
        packetStream.writeShort((short) layer4[index4]);
      }
    }
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        index5++;
        packetStream.writeShort((short) layer5[index5]);
      }
    }
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        index6++;
        packetStream.writeShort((short) layer6[index6]);
      }
    }
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        index7++;
        packetStream.writeShort((short) layer7[index7]);
      }
    }
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        index8++;
        packetStream.writeShort((short) layer8[index8]);
      }
    }
  }

  /**
   * Builds a snapshot straight from a stream. Any IOException from readFrom, including one for bad
   * dimensions, propagates to the caller.
   */
  public GridSnapshot(PacketStream packetStream) throws IOException {
    readFrom(packetStream);
  }
}
