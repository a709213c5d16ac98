/*
 * Buys in the shop opened by spot 5's second option. A purchase spends money, adds one to that
 * item count and returns to menuLevel 6. A purchase the money cannot cover stays on screen 8 with
 * money and stock unchanged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest extends GameHarness {

  @Test
  public void buysWhenMoneyAllowsAndRefusesOtherwise() throws Exception {
    launch();
    newGame(9);
    enter(5);
    // Opening the shop spends a time slot, taking progressBits from 1024 to 512.
    press(RIGHT, FIRE);
    expect("screenId", 8);
    assertEquals(512, num("progressBits"));
    press(RIGHT, RIGHT, FIRE);
    expect("screenId", 3);
    assertEquals(6, num("menuLevel"));
    assertEquals(25, num("money"));
    assertArrayEquals(new byte[] {0, 0, 1, 0}, (byte[]) get("itemCounts"));
    press(RIGHT, FIRE);
    expect("screenId", 8);
    press(LEFT, FIRE);
    assertEquals(20, num("money"));
    assertArrayEquals(new byte[] {0, 0, 1, 1}, (byte[]) get("itemCounts"));
    press(RIGHT, FIRE);
    press(LEFT, LEFT, FIRE);
    assertEquals(8, num("screenId"));
    assertEquals(20, num("money"));
    assertArrayEquals(new byte[] {0, 0, 1, 1}, (byte[]) get("itemCounts"));
    press(RIGHT_SOFT);
    expect("screenId", 3);
  }
}
