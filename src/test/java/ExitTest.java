/*
 * Drives the title menu to its fifth entry and fires it, then waits until the canvas has dropped
 * its text bank, sprites and random, and until the MIDlet itself is gone.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameHarness {

  @Test
  public void exitEndsTheLoopReleasesAndDestroysTheMidlet() throws Exception {
    launch();
    press(LEFT);
    expect("cursor", 5);
    press(FIRE);
    waitFor("resources released", () -> get("textBank") == null && ((FrameImage[]) get("sprites"))[28] == null);
    assertNull(get("random"));
    waitFor("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() == null);
  }
}
