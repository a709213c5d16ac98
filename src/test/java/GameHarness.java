import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet `game` in MicroEmulator once per JVM (Surefire forks one JVM a test class),
 * takes the canvas that the MIDlet puts on the display, and presses keys on it.
 */
class GameHarness {
  static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

  static GirlDiaryCanvas canvas;

  static GirlDiaryCanvas launch() throws Exception {
    if (canvas == null) {
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "game"});
      waitFor("the game canvas on the display", () -> current() instanceof GirlDiaryCanvas);
      canvas = (GirlDiaryCanvas) current();
      expect("screenId", 2);
      expect("cursor", 1);
    }
    return canvas;
  }

  static Object current() {
    MIDlet midlet = MIDletBridge.getCurrentMIDlet();
    return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
  }

  static void waitFor(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      pause(10);
    }
    assertTrue("waited for " + what, condition.getAsBoolean());
  }

  static void expect(String field, int value) {
    waitFor(field + " = " + value, () -> num(field) == value);
  }

  static void pause(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
  }

  static Field field(Class<?> type, String name) throws NoSuchFieldException {
    Field f = type.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  static Object get(Object target, String name) {
    try {
      return field(target.getClass(), name).get(target);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  static void set(Object target, String name, Object value) {
    try {
      field(target.getClass(), name).set(target, value);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  static Object get(String name) {
    return get(canvas, name);
  }

  static void set(String name, Object value) {
    set(canvas, name, value);
  }

  static int num(String name) {
    return ((Number) get(name)).intValue();
  }

  static Object call(String name, Object... args) {
    try {
      for (Method m : GirlDiaryCanvas.class.getDeclaredMethods()) {
        if (m.getName().equals(name) && m.getParameterCount() == args.length) {
          m.setAccessible(true);
          return m.invoke(canvas, args);
        }
      }
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    throw new IllegalArgumentException(name);
  }

  /** Presses each key and releases it once the game has read it (or after a bound). */
  static void press(int... keys) {
    for (int key : keys) {
      int slot = key == LEFT_SOFT ? 0 : key == RIGHT_SOFT ? 1 : key == FIRE ? 18
          : key == RIGHT ? 5 : key == LEFT ? 4 : key == DOWN ? 3 : key == UP ? 2 : key - 42;
      byte[] state = (byte[]) get("keyState");
      canvas.keyPressed(key);
      long end = System.currentTimeMillis() + 1500;
      while (state[slot] == 1 && System.currentTimeMillis() < end) {
        pause(5);
      }
      canvas.keyReleased(key);
    }
  }

  /** Puts the game back on the title menu between the tests of one class, out of any meeting. */
  static void toTitle() {
    GirlDiaryCanvas.paused = false;
    set("inPopup", false);
    set("actionCount", (byte) 0);
    set("girlIndex", (byte) 0);
    set("popupType", (byte) 0);
    set("popupTimer", (byte) 0);
    set("subScreen", (byte) 0);
    set("cursor", (byte) 0);
    set("screenId", (byte) 2);
    expect("cursor", 1);
  }

  /** From the title: 开始游戏, 自动, 确定, with a seeded random, onto the map. */
  static void newGame(long seed) {
    set("random", new Random(seed));
    press(FIRE);
    expect("screenId", 7);
    press(RIGHT_SOFT, FIRE);
    expect("screenId", 3);
  }

  /** From the map at spot 0: moves right to the spot and enters it. */
  static void enter(int spot) {
    for (int i = 0; i < spot; i++) {
      press(RIGHT);
    }
    press(FIRE);
    waitFor("a place", () -> num("menuLevel") != 0);
  }

  /** Draws with the given private draw method of the canvas and returns what was drawn. */
  static String draw(String method) {
    Recorder g = new Recorder();
    call(method, g);
    return g.log.toString();
  }

  /** A Graphics that notes the clip, the images and the strings drawn, and ignores shapes. */
  static class Recorder extends Graphics {
    final List<String> log = new ArrayList<>();
    Image image;

    public void setClip(int x, int y, int width, int height) {
      log.add("clip " + x + " " + y + " " + width + " " + height);
    }

    public void drawImage(Image img, int x, int y, int anchor) {
      image = img;
      log.add("image " + x + " " + y);
    }

    public void drawString(String text, int x, int y, int anchor) {
      log.add(text + " " + x + " " + y + " " + anchor);
    }

    public void setColor(int rgb) {
    }

    public void fillRect(int x, int y, int width, int height) {
    }

    public void drawRect(int x, int y, int width, int height) {
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
    }

    public void fillArc(int x, int y, int width, int height, int start, int arc) {
    }

    public void drawArc(int x, int y, int width, int height, int start, int arc) {
    }
  }
}
