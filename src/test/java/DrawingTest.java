/*
 * Checks the drawing helpers FrameImage and LocalizedStrings against a Recorder Graphics, which
 * logs each clip, image position and string, so every assertion compares the exact coordinates a
 * draw produced. The game is launched once before the tests run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class DrawingTest extends GameHarness {

  @BeforeClass
  public static void start() throws Exception {
    launch();
  }

  @Test
  public void drawFramePutsTheChosenCellAtThePoint() {
    FrameImage sheet = new FrameImage("/buildings.dat", 4, 2, true);
    Recorder g = new Recorder();
    // Frame 6 with four columns is column 2, row 1. With 80 by 90 frames the sheet is drawn at
    // 10-2*80=-150 and 20-90=-70, so only that cell falls inside the clip at 10,20.
    sheet.drawFrame(g, 10, 20, 6);
    assertEquals("[clip 10 20 80 90, image -150 -70]", g.log.toString());
    assertSame(sheet.image, g.image);
  }

  @Test
  public void splitModeTakesTheSecondHalfFromAltImage() throws Exception {
    FrameImage sheet = new FrameImage("/buildings.dat", 4, 2, true);
    set(sheet, "split", true);
    sheet.altImage = Image.createImage("/map.dat");
    Recorder g = new Recorder();
    // Frame 5 lands at -70,20, which is column 1 of the alt image, so the second half restarts its
    // count at 5-4=1. Frame 3 stays on the main image at 10-3*80=-230.
    sheet.drawFrame(g, 10, 20, 5);
    assertSame(sheet.altImage, g.image);
    sheet.drawFrame(g, 10, 20, 3);
    assertSame(sheet.image, g.image);
    assertEquals("[clip 10 20 80 90, image -70 20, clip 10 20 80 90, image -230 20]", g.log.toString());
  }

  @Test
  public void aFailedLoadIsTriedAgainOnTheNextDraw() {
    FrameImage sheet = new FrameImage("/missing.dat", 1, 1, true);
    assertFalse(sheet.loaded);
    Recorder g = new Recorder();
    // While the image failed to load, drawAt logs nothing and throws nothing. After imagePath is
    // changed, the next draw loads the image and draws it.
    sheet.drawAt(g, 0, 0);
    assertTrue(g.log.isEmpty());
    set(sheet, "imagePath", "/heart.dat");
    sheet.drawAt(g, 3, 4);
    assertTrue(sheet.loaded);
    assertEquals("[image 3 4]", g.log.toString());
  }

  @Test
  public void alignFlagsShiftTheLineAndTheCentreBitsWin() {
    LocalizedStrings text = new LocalizedStrings(176, 208, 0, "");
    assertEquals(32, text.lineWidths[2]);
    LocalizedStrings padded = new LocalizedStrings(176, 208, 2, "");
    assertEquals(2 * 18 - 2, padded.lineWidths[2]);
    assertEquals(4 * 18 + 10, padded.lineWidths[221]);
    Recorder g = new Recorder();
    // Flag 8 puts x at 5+176-32=149, and flag 2 overrides it with 5+(176-32)/2=77. Flags 32 and 1
    // act the same way on y, giving 199 and 103.
    for (int flags : new int[] {8, 32, 2 | 8, 1 | 32}) {
      text.drawLine(g, 5, 7, 2, flags);
    }
    // drawAligned draws with anchor 17 and centres on x as 5+176/2=93; 8|1 gives 149,103.
    text.drawAligned(g, 5, 7, 2, 2);
    text.drawAligned(g, 5, 7, 2, 8 | 1);
    List<String> drawn = new ArrayList<>(g.log);
    drawn.removeIf(entry -> entry.startsWith("clip"));
    assertEquals("[确定 149 7 20, 确定 5 199 20, 确定 77 7 20, 确定 5 103 20, 确定 93 7 17, 确定 149 103 17]", drawn.toString());
  }
}
