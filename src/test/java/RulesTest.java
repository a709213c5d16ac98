/*
 * Calls the canvas's rule methods directly through reflection on a game seeded with 17. It covers
 * action time slots, prices, the refusal that tryAction reports, clampStats, the score thresholds
 * of pickEvent, and checkUniqueGirls. The tests share one game, so each sets the fields its rule
 * reads before calling it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest extends GameHarness {

  @BeforeClass
  public static void start() throws Exception {
    launch();
    newGame(17);
    // An unused screen id keeps the game thread to its frame timing while the rules are called.
    set("screenId", (byte) 99);
  }

  private static byte[][] girls() {
    return (byte[][]) get("girlData");
  }

  @Test
  public void eachActionOpensInItsTimeSlots() {
    // Time-slot bits 10 (9:00) down to 0 (23:00) in which each action id is open.
    int[][] hours = {{10, 0x7ff}, {11, 0x7ff}, {20, 0x7e}, {21, 0x3f0}, {30, 0x3f8}, {31, 0x3f8}, {40, 0x18c},
        {41, 0x18e}, {50, 0x7c6}, {51, 0x7c6}, {60, 0x7f8}, {61, 0x7f0}, {70, 0x7e}, {71, 0x7e}, {72, 0x7e},
        {80, 0x3fc}, {81, 0xfc}, {82, 0x3fc}};
    // progressBits carries one time-slot bit, and isUnlocked must match that bit of the mask. For
    // example, action 20 with mask 0x7e is open only from bit 1 to bit 6.
    for (int[] open : hours) {
      for (int bit = 0; bit <= 10; bit++) {
        set("progressBits", (short) (1 << bit));
        assertEquals(open[0] + " at bit " + bit, (open[1] >> bit & 1) == 1, call("isUnlocked", (byte) open[0]));
      }
    }
  }

  @Test
  public void pricedActionsNeedMoreMoneyThanTheirPrice() {
    int[][] prices = {{20, 5}, {31, 5}, {81, 5}, {21, 7}, {30, 7}, {70, 7}, {82, 7}, {40, 10}, {71, 10}, {72, 10}};
    // Money must exceed the price: money equal to it fails and one more passes. The free ids pass
    // even with 0 money.
    for (int[] price : prices) {
      set("money", (short) price[1]);
      assertEquals("" + price[0], false, call("meetsRequirement", (byte) price[0]));
      set("money", (short) (price[1] + 1));
      assertEquals("" + price[0], true, call("meetsRequirement", (byte) price[0]));
    }
    set("money", (short) 0);
    for (int free : new int[] {10, 11, 41, 50, 51, 60, 61, 80}) {
      assertEquals("" + free, true, call("meetsRequirement", (byte) free));
    }
  }

  /**
   * Sets menu level, option, money, energy and time bits, runs tryAction, and reports whether it
   * passed together with the popupType it left.
   */
  private static String tryAt(int level, int option, int money, int energy, int bits) {
    set("menuLevel", (byte) level);
    set("cursor", (byte) option);
    set("money", (short) money);
    set("energy", (byte) energy);
    set("progressBits", (short) bits);
    return ((Boolean) call("tryAction") ? "allowed " : "refused ") + num("popupType");
  }

  @Test
  public void theLastFailingRuleNamesTheRefusal() {
    // When several checks fail, the popup comes from the later one. At bit 4 the time refusal 2
    // replaces the money refusal 4, and at bit 0 refusal 16 replaces both.
    assertEquals("refused 4", tryAt(4, 0, 10, 20, 4));
    assertEquals("refused 2", tryAt(4, 0, 10, 20, 16));
    assertEquals("refused 16", tryAt(4, 0, 10, 20, 1));
    assertEquals("refused 16", tryAt(4, 1, 0, 0, 16));
    assertEquals("refused 16", tryAt(6, 0, 50, 0, 1024));
    assertEquals("allowed 8", tryAt(4, 0, 11, 0, 4));
    assertEquals("allowed 8", tryAt(1, 0, 0, 0, 1));
    // Some allowed actions raise no popup: level 5 option 0 leaves inPopup false, and level 6
    // option 2 goes back to menuLevel 0.
    assertEquals("allowed 0", tryAt(5, 0, 0, 20, 1024));
    assertFalse((Boolean) get("inPopup"));
    assertEquals("allowed 0", tryAt(6, 2, 0, 0, 1));
    assertEquals(0, num("menuLevel"));
  }

  @Test
  public void clampCapsStatsMoneyEnergyAndWrappedHearts() {
    set("girlIndex", (byte) 2);
    String[] stats = {"strength", "beauty", "culture", "humour", "training", "temperament"};
    short[] values = {10001, -1, 0, 0, 0, 12000};
    for (int i = 0; i < 6; i++) {
      set(stats[i], values[i]);
    }
    set("money", (short) 16301);
    set("energy", (byte) 41);
    // Stats are held to 0..10000, money to 0..16300 and energy to 0..40. Hearts stored as
    // (byte)130, which wraps to -126, come back as 110.
    girls()[2][5] = 4;
    girls()[2][7] = (byte) (120 + 10);
    call("clampStats");
    assertEquals(10000, num("strength"));
    assertEquals(0, num("beauty"));
    assertEquals(10000, num("temperament"));
    assertEquals(16300, num("money"));
    assertEquals(40, num("energy"));
    assertEquals(110, girls()[2][7]);
    // girlScores[2] is recomputed from the clamped values: 1400+1000+2200=4600 here.
    assertEquals(14 * 10000 / 100 + 10 * 10000 / 100 + 110 * 20, ((int[]) get("girlScores"))[2]);
    set("money", (short) -1);
    set("energy", (byte) -1);
    call("clampStats");
    assertEquals(0, num("money"));
    assertEquals(0, num("energy"));
  }

  /**
   * Sets character 0's score and asks pickEvent for the given event type and item, returning the
   * chosen line id.
   */
  private static int pick(int score, int type, int item) {
    ((int[]) get("girlScores"))[0] = score;
    return ((Number) call("pickEvent", (byte) 0, (byte) type, (byte) item)).intValue();
  }

  /**
   * pickEvent can choose at random within a band, so thirty draws must all be even ids in range.
   */
  private static void pickIn(int score, int type, int low, int high) {
    for (int i = 0; i < 30; i++) {
      int line = pick(score, type, 0);
      assertTrue(score + " type " + type + " gave " + line, line >= low && line <= high && line % 2 == 0);
    }
  }

  @Test(timeout = 20000)
  public void pickEventFollowsTheScoreThresholds() {
    // For type 4, scores up to 1500 give 122-132, up to 3500 give 134-144, up to 5000 give
    // 146-154, and higher scores give 156-164.
    pickIn(1500, 4, 122, 132);
    pickIn(1501, 4, 134, 144);
    pickIn(3500, 4, 134, 144);
    pickIn(3501, 4, 146, 154);
    pickIn(5000, 4, 146, 154);
    pickIn(5001, 4, 156, 164);
    pickIn(1500, 0, 122, 132);
    pickIn(3500, 0, 134, 144);
    girls()[0][5] = 0;
    pickIn(3501, 0, 166, 194);
    assertEquals(138, pick(3500, 1, 2));
    // At 3501 with byte 6 at 2, gift item 2 gives 196 and sets byte 6 to 7. From 7 it gives 198.
    girls()[0][6] = 2;
    assertEquals(196, pick(3501, 1, 2));
    assertEquals(7, girls()[0][6]);
    assertEquals(198, pick(3501, 1, 2));
    assertEquals(138, pick(3500, 2, 0));
    assertEquals(142, pick(5000, 2, 0));
    assertEquals(200, pick(5001, 2, 0));
    assertEquals(142, pick(7499, 3, 0));
    assertEquals(201, pick(7500, 3, 0));
    // Type 5 returns 1 regardless of score.
    assertEquals(1, pick(9999, 5, 0));
  }

  @Test
  public void checkUniqueGirlsLeavesNoTwoAlikeInTheGroup() {
    // All characters are made alike. Repeated calls on group 0 end with true and six distinct
    // characters, while the group starting at 6 keeps byte 4 at 3 and a call on it returns false.
    for (byte[] girl : girls()) {
      girl[1] = 1;
      girl[2] = 1;
      girl[3] = 1;
      girl[4] = 3;
    }
    while (!(Boolean) call("checkUniqueGirls", 0)) {
    }
    for (int i = 0; i < 6; i++) {
      for (int j = i + 1; j < 6; j++) {
        assertNotEquals(girls()[i][4], girls()[j][4]);
        assertFalse(girls()[i][1] == girls()[j][1] && girls()[i][2] == girls()[j][2] && girls()[i][3] == girls()[j][3]);
      }
    }
    for (int i = 6; i < 12; i++) {
      assertEquals(3, girls()[i][4]);
    }
    assertFalse((Boolean) call("checkUniqueGirls", 6));
  }
}
