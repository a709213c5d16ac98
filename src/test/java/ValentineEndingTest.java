/*
 * Skips to the last night by writing 30 into the day counter, then checks that one fire press
 * reaches screen 5, draws message 211 on the ending page, and that a further key leaves no current
 * MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ValentineEndingTest extends GameHarness {

  @Test
  public void day31ShowsTheValentinePageAndTheNextKeyEndsTheGame() throws Exception {
    launch();
    newGame(5);
    // The thirtieth night, some 300 key presses away.
    set("dayCount", (byte) 30);
    enter(0);
    press(FIRE);
    expect("screenId", 5);
    assertEquals(10, num("cursor"));
    // The press must also reset the day counter from 30 to 0.
    assertEquals(0, num("dayCount"));
    waitFor("the last page drawn", () -> GirlDiaryCanvas.exiting);
    assertTrue(draw("drawEndingScreen").contains(LocalizedStrings.messages[211]));
    press(DOWN);
    waitFor("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() == null);
  }
}
