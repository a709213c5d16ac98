/*
 * Covers the point screen reached from the title, where three slots share 20 points with at most
 * 10 each, and the start that turns them into a new game. The second test plants leftovers of a
 * loaded save. It checks that the start resets day, items, money and energy and builds twelve
 * characters in two groups of six with no duplicates inside a group.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class NewCharacterTest extends GameHarness {

  @BeforeClass
  public static void start() throws Exception {
    launch();
  }

  @Before
  public void pointScreen() {
    toTitle();
    press(FIRE);
    expect("screenId", 7);
  }

  @Test
  public void pointsStopAtTenASlotAndTwentyInAllAndAZeroSlotRefusesTheStart() {
    // The title's drawing leaves the cursor on the second slot.
    press(UP);
    assertEquals(0, num("cursor"));
    // Eleven presses stop at 10 in slot one, leaving 10 points.
    for (int i = 0; i < 11; i++) {
      press(RIGHT);
    }
    assertEquals(10, num("slotOne"));
    assertEquals(10, num("pointsLeft"));
    press(LEFT);
    assertEquals(9, num("slotOne"));
    assertEquals(11, num("pointsLeft"));
    press(DOWN);
    for (int i = 0; i < 12; i++) {
      press(RIGHT);
    }
    assertEquals(10, num("slotTwo"));
    // Slot three can take only the one remaining point, after which slot two cannot rise.
    press(DOWN, RIGHT);
    assertEquals(1, num("slotThree"));
    assertEquals(0, num("pointsLeft"));
    press(UP, RIGHT);
    assertEquals(10, num("slotTwo"));
    press(DOWN, LEFT);
    assertEquals(0, num("slotThree"));
    // With slot three back at 0, FIRE does not start the game and 确定 is not drawn.
    press(UP, UP, RIGHT);
    assertEquals(10, num("slotOne"));
    assertEquals(0, num("pointsLeft"));
    String screen = draw("drawPointScreen");
    assertTrue(screen.contains("创造你的性格"));
    assertFalse(screen, screen.contains("确定"));
    press(FIRE);
    assertEquals(7, num("screenId"));
    // The right soft key leaves a spread totalling 20 with every slot from 1 to 10, after which 确定
    // is drawn.
    press(RIGHT_SOFT);
    int one = num("slotOne"), two = num("slotTwo"), three = num("slotThree");
    assertEquals(20, one + two + three);
    assertTrue(one > 0 && two > 0 && three > 0 && one <= 10 && two <= 10 && three <= 10);
    assertEquals(0, num("pointsLeft"));
    assertTrue(draw("drawPointScreen").contains("确定"));
  }

  @Test
  public void startMakesTwelveDistinctCharactersAndTheFirstMorning() {
    // A save loaded at start-up leaves its day and its gifts behind.
    set("dayCount", (byte) 12);
    byte[] items = (byte[]) get("itemCounts");
    items[2] = 1;
    items[3] = 2;
    set("random", new Random(7));
    press(RIGHT_SOFT, FIRE);
    expect("screenId", 3);
    assertEquals(0, num("menuLevel"));
    assertEquals(50, num("money"));
    assertEquals(20, num("energy"));
    assertEquals(1024, num("progressBits"));
    assertEquals(0, num("dayCount"));
    assertArrayEquals(new byte[4], (byte[]) get("itemCounts"));
    byte[][] girls = (byte[][]) get("girlData");
    assertEquals(12, girls.length);
    // Byte 0 is the group number i/6. Within a group, byte 4 differs and bytes 1 to 3 never all
    // match.
    for (int i = 0; i < 12; i++) {
      assertEquals(i / 6, girls[i][0]);
      for (int j = i + 1; j < 6 * (i / 6) + 6; j++) {
        assertNotEquals(girls[i][4], girls[j][4]);
        assertFalse(girls[i][1] == girls[j][1] && girls[i][2] == girls[j][2] && girls[i][3] == girls[j][3]);
      }
    }
  }
}
