/**
 * Static fixed-point helpers. They provide a 1024-step sine table, which initSineTable must build
 * before sin or cos is used, and two separate random generators. They also give cheap distance and
 * rectangle tests, RGB blending and a lookup into animation frame data.
 */
public final class MathUtil {
  private static int[] sineTable;
  private static long randomSeed;
  private static int fastSeed = (int) System.currentTimeMillis();

  public static final int clamp(int value) {
    if (value < -150) {
      return -150;
    }
    if (value > 150) {
      return 150;
    }
    return value;
  }

  public static final void initSineTable() {
    int angle = 0;
    int step = 4096;

    // Each entry applies a small rotation of about 25/4096 radians, so 1024 entries cover nearly
    // one full turn. Values swing between roughly -4096 and 4096, and 256 entries make a quarter
    // turn.
    if (sineTable == null) {
      sineTable = new int[1024];
      for (int index = 0; index < 1024; index++) {
        sineTable[index] = angle;
        step -= angle * 25 >> 12;
        angle += step * 25 >> 12;
      }
    }
  }

  public static final int sin(int angle) {
    return sineTable[angle & 0x3FF];
  }

  public static final int cos(int angle) {
    return sineTable[(angle + 256) & 0x3FF];
  }

  public static final void setSeed(long seed) {
    // This uses the same multiplier, addend and 48-bit mask as java.util.Random; randomInt keeps
    // its own seed and is not affected by it.
    randomSeed = (seed ^ 0x5DEECE66DL) & 0xFFFFFFFFFFFFL;
  }

  public static final int nextRandom() {
    randomSeed = 0x5DEECE66DL * randomSeed + 11L & 0xFFFFFFFFFFFFL;
    return (int) (randomSeed >>> 16) & 0xFFFFFF;
  }

  public static final int randomInt(int limit) {
    fastSeed = -1644122275 * fastSeed + -1644122275;
    // Scales the low 16 bits of the seed into 0 to limit-1. For limit 150 and low bits 0x8000,
    // 150*32768 >>> 16 gives 75.
    return limit * (fastSeed & 0xFFFF) >>> 16;
  }

  public static int approxDistance(int horizontal, int vertical) {
    int absVerticalRaw = Math.abs(vertical);
    int absHorizontalRaw = Math.abs(horizontal);
    int larger = Math.max(absHorizontalRaw, absVerticalRaw);
    int smaller = Math.min(absHorizontalRaw, absVerticalRaw);
    // 53/128 is about 0.41, so this approximates Euclidean length. For (30, 40) it gives 40 +
    // (1590 >> 7) = 52, against an exact 50.
    return larger + (smaller * 53 >> 7);
  }

  public static final int manhattanDistance(int x1, int y1, int x2, int y2) {
    int dx = x1 - x2;
    int dy = y1 - y2;
    dx = dx < 0 ? -dx : dx;
    dy = dy < 0 ? -dy : dy;
    return dx + dy;
  }

  public static final boolean rectsOverlap(int aX, int aY, int aW, int aH, int bX, int bY, int bW, int bH) {
    // The comparisons are strict, so rectangles that only share an edge do not overlap.
    if (aY + aH > bY && aY < bY + bH && aX + aW > bX && aX < bX + bW) {
      return true;
    }
    return false;
  }

  public static int blendColor(int c0, int c1, int blend) {
    if (blend <= 0) {
      return c0;
    }
    if (blend >= 255) {
      return c1;
    }
    int r0 = c0 >> 16;
    int g0 = c0 >> 8 & 0xFF;
    int b0 = c0 & 0xFF;
    int r1 = c1 >> 16;
    int g1 = c1 >> 8 & 0xFF;
    int b1 = c1 & 0xFF;

    int r = r0 + ((r1 - r0) * blend >> 8);
    int g = g0 + ((g1 - g0) * blend >> 8);
    int b = b0 + ((b1 - b0) * blend >> 8);

    r = Math.max(r, 0);
    g = Math.max(g, 0);
    b = Math.max(b, 0);

    r = Math.min(r, 255);
    g = Math.min(g, 255);
    b = Math.min(b, 255);

    return r << 16 | g << 8 | b;
  }

  public static final int frameValue(Animation animation, int frameIndex, int channel) {
    int[] sequence = animation.getSequence();
    int offset = animation.getFrameOffset();

    // Layout is one header value, then five ints per frame. Channel 5 returns the header, channels
    // 0 to 3 the first four ints, and any other channel the fifth. For frame 2, channel 1 reads
    // offset + 12.
    int value = sequence[offset++];
    if (channel == 5) {
      return value;
    }

    offset += frameIndex * 5;
    value = sequence[offset++];
    if (channel == 0) {
      return value;
    }

    value = sequence[offset++];
    if (channel == 1) {
      return value;
    }

    value = sequence[offset++];
    if (channel == 2) {
      return value;
    }

    value = sequence[offset++];
    if (channel == 3) {
      return value;
    }

    value = sequence[offset];
    return value;
  }
}
