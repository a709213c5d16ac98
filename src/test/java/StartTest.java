/*
 * Checks start-up: the title text under the cursor, every sprite from index 1 loaded with an image
 * that divides exactly into its frame grid, the four static images, and the splash sequence.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest extends GameHarness {

  @BeforeClass
  public static void start() throws Exception {
    launch();
  }

  @Test
  public void startLoadsEveryImageAndShowsTheTitleMenu() throws Exception {
    assertEquals("开始游戏", ((LocalizedStrings) get("textBank")).lines[6 + num("cursor") - 1]);
    FrameImage[] sprites = (FrameImage[]) get("sprites");
    for (int i = 1; i < sprites.length; i++) {
      FrameImage sprite = sprites[i];
      assertTrue("sprite " + i, sprite != null && sprite.loaded);
      assertEquals("columns of sprite " + i, sprite.imageWidth, sprite.frameWidth * (Integer) get(sprite, "columns"));
      assertEquals("rows of sprite " + i, sprite.imageHeight, sprite.frameHeight * (Integer) get(sprite, "rows"));
    }
    assertNotNull(GirlDiaryCanvas.buttonImage);
    assertNotNull(GirlDiaryCanvas.cursorImage);
    assertNotNull(GirlDiaryCanvas.overlayImage);
    assertNotNull(GirlDiaryCanvas.badgeImage);
  }

  @Test
  public void splashShowsLogo1ThenLogo2ThenTheMenuOnce() throws Exception {
    SplashScreen splash = (SplashScreen) get(MIDletBridge.getCurrentMIDlet(), "splash");
    // By now the splash has stopped at frame 62 and the canvas is current. Repainting chosen
    // frames shows that frames up to 30 draw logo1 and later frames draw logo2.
    pause(300);
    assertFalse(splash.running);
    assertEquals(62, splash.frame);
    assertSame(canvas, current());
    Recorder g = new Recorder();
    for (short frame : new short[] {1, 30, 31, 60}) {
      splash.frame = frame;
      splash.paint(g);
      assertSame("frame " + frame, frame <= 30 ? splash.logo1 : splash.logo2, g.image);
    }
  }
}
