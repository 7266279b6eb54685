/*
 * Runs a fixed pool of 150 particles in one flat int array. The spawn helpers place particles into
 * slots, updateParticles ages and moves every live slot and clears it once its type's lifetime is
 * passed, and render draws each slot with a shared per-type animation, offset by the camera. init
 * must run first so that the pool and the sprites exist.
 */
import javax.microedition.lcdui.Graphics;

public final class ParticleSystem {
  /**
   * Indexed by particle type: column 0 is the lifetime that age is compared against, and column 1
   * is passed to the sprite's select call in init.
   */
  private static final int[][] effectParams = {
      {
          0, -1
      }, {
      1000, 1
  }, {
      1000, 1
  }, {
      500, 1
  }, {
      500, 1
  }, {
      900, 1
  }, {
      20000, 1
  }, {
      1000, 0
  }, {
      1000, 1
  }, {
      1000, 1
  }, {
      1000, 1
  }, {
      1000, 1
  }, {
      1000, 1
  }, {
      600, 1
  }
  };
  private static final int[] spriteIds = {
      -1, 197250, 196838, 131167, 196736, -1, -1, -1, 131168, 197218, 196943, 197360, 262225, 262392
  };
  // Each particle takes 7 ints: type, x, y, vx, vy, age, value.
  private static int[] particles;
  private static Animation[] effectSprites;
  private static int nextParticle;
  private static int debrisTimer;

  public static final void init() {
    // 1050 ints make 150 slots of 7. Because 1050 is a multiple of 7, the ring index wraps exactly
    // onto slot 0.
    particles = new int[1050];
    nextParticle = 0;
    effectSprites = new Animation[14];
    for (int i = 0; i < 14; i++) {
      if (spriteIds[i] == -1) {
        continue;
      }
      effectSprites[i] = SceneRenderer.createSpriteById(spriteIds[i]);
      effectSprites[i].select(0, effectParams[i][1], false);
    }
  }

  public static final void reset() {
    if (particles != null) {
      // Clears the slots but keeps the array, so init need not run again.
      for (int i = 0; i < 1050; i++) {
        particles[i] = 0;
      }
    }
    debrisTimer = 0;
  }

  public static final void updateParticles(int deltaTime) {
    for (int base = 0; base < 1050; base += 7) {
      // Only the low 8 bits select the type; 0 marks a free slot.
      int type = particles[base] & 255;
      if (type == 0) {
        continue;
      }
      particles[base + 5] += deltaTime;
      if (particles[base + 5] > effectParams[type][0]) {
        // An expiring type 5 releases four type 6 particles, one per quarter turn (0, 256, 512,
        // 768), before its own slot is zeroed.
        if (particles[base] == 5) {
          int x = particles[base + 1];
          int y = particles[base + 2];
          int angle = 0;
          for (int i = 4; --i >= 0;) {
            int idx = spawnParticle(x, y, 6, 0);
            int speed = 4000 + MathUtil.randomInt(2000);
            particles[idx + 3] = MathUtil.sin(angle) * speed >> 12;
            particles[idx + 4] = MathUtil.cos(angle) * speed >> 12;
            particles[idx + 5] += MathUtil.randomInt(150);
            angle += 256;
          }
        }
        for (int k = 0; k < 7; k++) {
          particles[base + k] = 0;
        }
        continue;
      }
      switch (type) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 8:
        case 9:
        case 12:
          // Movement scales with 1000 minus age, so these particles slow to a stop as age reaches
          // 1000. Every type here has a lifetime of at most 1000, so the factor never turns
          // negative while the particle lives.
          particles[base + 1] += (particles[base + 3] * (1000 - particles[base + 5]) >> 11) * deltaTime;
          particles[base + 2] += (particles[base + 4] * (1000 - particles[base + 5]) >> 11) * deltaTime;
          break;
        case 5:
        case 6:
          // Setting age to the lifetime makes the next update, with a positive delta, push age
          // past it and expire the particle.
          if (particles[base + 2] - SceneRenderer.cameraOffsetY > SceneRenderer.screenHeight + 40) {
            particles[base + 5] = effectParams[type][0];
          }
          particles[base + 4] += 3 * deltaTime;
          particles[base + 1] += particles[base + 3] * deltaTime;
          particles[base + 2] += particles[base + 4] * deltaTime;
          break;
        case 7:
          // This acceleration drives y steadily toward smaller values.
          particles[base + 4] -= 10 * deltaTime;
          particles[base + 2] += particles[base + 4] * deltaTime;
          break;
        case 10:
          // A shift of 10 instead of 11 moves type 10 twice as far as the group above; type 11
          // below shifts by 12 and moves half as far.
          particles[base + 1] += (particles[base + 3] * (1000 - particles[base + 5]) >> 10) * deltaTime;
          particles[base + 2] += (particles[base + 4] * (1000 - particles[base + 5]) >> 10) * deltaTime;
          break;
        case 11:
          particles[base + 1] += (particles[base + 3] * (1000 - particles[base + 5]) >> 12) * deltaTime;
          particles[base + 2] += (particles[base + 4] * (1000 - particles[base + 5]) >> 12) * deltaTime;
          break;
      }
    }
  }

  public static final void render(Graphics graphics) {
    int offsetX = SceneRenderer.cameraOffsetX;
    int offsetY = SceneRenderer.cameraOffsetY;
    for (int base = 0; base < 1050; base += 7) {
      int type = particles[base] & 255;
      if (type == 0) {
        continue;
      }
      // The top 16 bits are taken as the whole-number coordinate, so stored positions carry 16
      // fractional bits.
      int x = (particles[base + 1] >> 16 << 8) >> 8;
      int y = (particles[base + 2] >> 16 << 8) >> 8;
      x -= offsetX;
      y -= offsetY;
      switch (type) {
        case 3:
        case 4:
          effectSprites[type].setFrame(0);
          // The extra 600 starts these animations further along than the plain age would.
          effectSprites[type].advanceTime(600 + particles[base + 5]);
          effectSprites[type].paintFrame(graphics, x, y);
          break;
        case 5:
        case 6:
          // Their sprite ids are -1, so init leaves no sprite to draw them with.
          if (effectSprites[type] == null) {
            continue;
          }
          effectSprites[type].setFrame(base * 7 % effectSprites[type].getFrameCount());
          effectSprites[type].paintFrame(graphics, x, y);
          continue;
        case 7:
          GameState.font.drawText(graphics, "" + particles[base + 6], x, y, 33);
          continue;
        default:
          break;
      }
      effectSprites[type].setFrame(0);
      // The animation is rewound and advanced by the particle's age, so its frame follows how long
      // the particle has lived.
      effectSprites[type].advanceTime(particles[base + 5]);
      effectSprites[type].paintFrame(graphics, x, y);
    }
  }

  public static final int spawnParticle(int x, int y, int type, int value) {
    // The slot is overwritten whether or not it is live, so once 150 particles exist the oldest
    // spawn is replaced. Age starts at 1 and velocity at zero, and the caller sets the velocity
    // through the returned base index.
    particles[nextParticle + 0] = type;
    particles[nextParticle + 1] = x;
    particles[nextParticle + 2] = y;
    particles[nextParticle + 3] = 0;
    particles[nextParticle + 4] = 0;
    particles[nextParticle + 5] = 1;
    particles[nextParticle + 6] = value;
    int slot = nextParticle;
    nextParticle += 7;
    if (nextParticle >= 1050) {
      nextParticle = 0;
    }
    return slot;
  }

  public static final void spawnSparks(int x, int y) {
    int angle = 0;
    int count = 10;
    while (--count >= 0) {
      int idx = spawnParticle(x, y, 4, 0);
      // Subtracting then adding two random amounts leaves age 1 plus noise from -149 to 149. A
      // negative start delays expiry.
      particles[idx + 5] -= MathUtil.randomInt(150);
      int speed = 3000 + MathUtil.randomInt(2000);
      particles[idx + 3] = MathUtil.sin(angle) * speed >> 12;
      particles[idx + 4] = MathUtil.cos(angle) * speed >> 12;
      particles[idx + 5] += MathUtil.randomInt(150);
      // 102 is close to 1024/10, so the ten sparks spread over nearly a full circle.
      angle += 102;
    }
  }

  public static final void spawnExplosion(int x, int y, int radius) {
    // Each ring gets radius >> 1 particles, and spawnRing divides by that count, so radius must be
    // at least 2.
    spawnRing(x, y, radius >> 1, 0, 10);
    spawnShockwave(x, y, radius >> 1, 0);
  }

  public static final void spawnShockwave(int x, int y, int count, int phase) {
    spawnRing(x, y, count, phase, 1);
  }

  public static final void spawnBurst(int x, int y, int seed) {
    spawnRing(x, y, 2, seed, 8);
  }

  private static void spawnRing(int x, int y, int count, int phase, int type) {
    // count must be non-zero. The first particle sits half a step past phase: for count 8 the step
    // is 128 and angles run 64, 192 and onward.
    int step = 1024 / count;
    int angle = phase + (step >> 1);
    while (--count >= 0) {
      int idx = spawnParticle(x, y, type, 0);
      int speed = 10000 + MathUtil.randomInt(5000);
      particles[idx + 3] = MathUtil.sin(angle) * speed >> 12;
      particles[idx + 4] = MathUtil.cos(angle) * speed >> 12;
      particles[idx + 5] += MathUtil.randomInt(150);
      angle += step;
    }
  }

  public static final void spawnBlast(int x, int y) {
    int angle = MathUtil.randomInt(1024);
    int count = 8;
    while (--count >= 0) {
      int idx = spawnParticle(x, y, 8, 0);
      int speed = 10000 + MathUtil.randomInt(5000);
      particles[idx + 3] = MathUtil.sin(angle) * speed >> 12;
      particles[idx + 4] = MathUtil.cos(angle) * speed >> 12;
      particles[idx + 5] += MathUtil.randomInt(150);
      angle += 128;
    }
  }

  public static final void spawnDust(int x, int y) {
    // Reseeding affects only nextRandom; the randomInt calls below draw from their own seed.
    MathUtil.setSeed(234L);
    int count = 5;
    while (--count >= 0) {
      int idx = spawnParticle(x + 5 - MathUtil.randomInt(10), y + 5 - MathUtil.randomInt(10), 1, 0);
      int speed = 80 + MathUtil.randomInt(160);
      particles[idx + 3] = (MathUtil.randomInt(150) - 75) * speed << 1;
      // rand(75) - 150 is always between -150 and -76, so every dust particle starts moving toward
      // smaller y.
      particles[idx + 4] = (MathUtil.randomInt(75) - 150) * speed / 3;
      particles[idx + 5] += MathUtil.randomInt(150);
    }
  }

  public static final void spawnDirectional(int x, int y, int dx, int dy) {
    int distance = MathUtil.approxDistance(dx, dy);
    if (distance == 0) {
      distance = 1;
    }
    // The direction is scaled to a length of about 256. For (30, 40) the distance is 52, giving
    // 7680/52 = 147 and 10240/52 = 196.
    dx = (dx << 8) / distance;
    dy = (dy << 8) / distance;
    int count = 8 + MathUtil.randomInt(8);
    while (--count >= 0) {
      int idx = spawnParticle(x + 5 - MathUtil.randomInt(10), y + 5 - MathUtil.randomInt(10), 12, 0);
      int speed = 30 + MathUtil.randomInt(25);
      particles[idx + 3] = (dx + MathUtil.randomInt(150) - 75) * speed;
      particles[idx + 4] = (dy + MathUtil.randomInt(150) - 75) * speed;
      particles[idx + 5] += MathUtil.randomInt(150);
    }
  }

  public static final void spawnTimedDebris(int x, int y, int deltaTime) {
    debrisTimer += deltaTime;
    // Debris comes out at most once each time the accumulated delta passes 300; the timer then
    // restarts from zero.
    if (debrisTimer <= 300) {
      return;
    }
    debrisTimer = 0;
    int count = 3 + MathUtil.randomInt(4);
    while (--count >= 0) {
      int angle = MathUtil.randomInt(1024);
      int idx = spawnParticle(x + (MathUtil.sin(angle) * 20 >> -4), y + (MathUtil.sin(angle) * 20 >> -4), 11, 0);
      int speed = 10000 + MathUtil.randomInt(5000);
      particles[idx + 3] = MathUtil.sin(angle) * speed >> 12;
      particles[idx + 4] = MathUtil.cos(angle) * speed >> 12;
      particles[idx + 5] += MathUtil.randomInt(150);
    }
  }

  public static final void spawnSplash(int x, int y) {
    int count = 2 + MathUtil.randomInt(3);
    while (--count >= 0) {
      int angle = MathUtil.randomInt(1024);
      int idx = spawnParticle(x + 5 - MathUtil.randomInt(10), y + 5 - MathUtil.randomInt(10), 11, 0);
      int speed = 500 + MathUtil.randomInt(300);
      particles[idx + 3] = MathUtil.sin(angle) * speed >> 12;
      particles[idx + 4] = MathUtil.cos(angle) * speed >> 12;
      particles[idx + 5] += MathUtil.randomInt(250);
    }
  }

  public static final void spawnFan(int x, int y, int count) {
    int angle = 0;
    // count must be non-zero. The particles start at angle 0, and a single type 13 particle is
    // added at the centre afterwards.
    int step = 1024 / count;
    while (--count >= 0) {
      int idx = spawnParticle(x + 5 - MathUtil.randomInt(10), y + 5 - MathUtil.randomInt(10), 2, 0);
      int speed = 10000 + MathUtil.randomInt(5000);
      particles[idx + 3] = MathUtil.sin(angle) * speed >> 12;
      particles[idx + 4] = MathUtil.cos(angle) * speed >> 12;
      particles[idx + 5] += MathUtil.randomInt(150);
      angle += step;
    }
    spawnParticle(x, y, 13, 0);
  }

  public static final void spawnTrail(int x0, int y0, int x1, int y1) {
    int dx = x1 - x0;
    int dy = y1 - y0;
    // Integer division drops the remainder, and the five particles start at x0 plus 0 to 4 steps.
    // For dx 12 the step is 2, giving offsets 0, 2, 4, 6 and 8, so the end point itself is never
    // reached.
    int stepX = dx / 5;
    int stepY = dy / 5;
    for (int i = 0; i < 5; i++) {
      int value = 0;
      int idx = spawnParticle(x0, y0, 3, value);
      particles[idx + 5] -= MathUtil.randomInt(150);
      x0 += stepX;
      y0 += stepY;
    }
  }
}
