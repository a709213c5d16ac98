/*
 * Saves a game whose values sit at the ends of their ranges and overwrites them with a second new
 * game. It then loads the save through the title's second entry and compares each field, the item
 * counts and a deep copy of the character table against the snapshot.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveTest extends GameHarness {

  private static final String[] SAVED = {"slotOne", "slotTwo", "slotThree", "strength", "beauty", "culture",
      "humour", "temperament", "training", "energy", "money", "progressBits", "dayCount", "girlIndex"};

  /**
   * Clones the item array and every girlData row, so later play cannot change the snapshot through
   * shared arrays.
   */
  private static Object[] saved() {
    Object[] values = new Object[SAVED.length + 2];
    for (int i = 0; i < SAVED.length; i++) {
      values[i] = get(SAVED[i]);
    }
    values[SAVED.length] = ((byte[]) get("itemCounts")).clone();
    byte[][] girls = ((byte[][]) get("girlData")).clone();
    for (int i = 0; i < girls.length; i++) {
      girls[i] = girls[i].clone();
    }
    values[SAVED.length + 1] = girls;
    return values;
  }

  @Test
  public void continueLoadsEverySavedValueOntoTheMap() throws Exception {
    launch();
    newGame(11);
    // Values at the ends of their ranges, as weeks of play would leave them.
    short[] stats = {10000, 0, 5000, 127, 128, 9999};
    for (int i = 0; i < 6; i++) {
      set(SAVED[3 + i], stats[i]);
    }
    set("energy", (byte) 40);
    set("money", (short) 16300);
    set("progressBits", (short) 2);
    set("dayCount", (byte) 29);
    set("girlIndex", (byte) 11);
    set("itemCounts", new byte[] {1, 0, 127, 9});
    byte[][] girls = (byte[][]) get("girlData");
    girls[11][7] = 110;
    girls[0][6] = 7;
    Object[] before = saved();
    call("saveGame");
    toTitle();
    // A new game with another seed replaces the values, so anything that matches afterwards must
    // have come from the saved record.
    newGame(12);
    toTitle();
    press(RIGHT, FIRE);
    expect("screenId", 3);
    for (int i = 0; i < SAVED.length; i++) {
      assertEquals(SAVED[i], before[i], get(SAVED[i]));
    }
    assertArrayEquals((byte[]) before[SAVED.length], (byte[]) get("itemCounts"));
    assertArrayEquals((byte[][]) before[SAVED.length + 1], (byte[][]) get("girlData"));
    assertEquals(0, num("menuLevel"));
  }
}
