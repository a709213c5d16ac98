/*
 * Plays meetings in the park at spot 4 of a game seeded with 13: choosing a character, greeting,
 * gifts, dates and the confession ending. meet sets the score of the first character shown before
 * entering, because the chosen lines depend on that score. hearts reads byte 7 of that character's
 * girlData row.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MeetingTest extends GameHarness {

  @BeforeClass
  public static void start() throws Exception {
    launch();
  }

  /** From the map: 休闲公园, 聊天, and the character shown first, whose score is set first. */
  private static void meet(int score) {
    ((int[]) get("girlScores"))[num("girlIndex")] = score;
    enter(4);
    press(FIRE);
    expect("screenId", 11);
    press(FIRE);
    expect("screenId", 4);
  }

  private static int hearts() {
    return ((byte[][]) get("girlData"))[num("girlIndex")][7];
  }

  @Before
  public void park() {
    toTitle();
    newGame(13);
  }

  @Test
  public void theChoiceWrapsTheGreetingSpendsASlotAndTheRightSoftKeyLeaves() {
    enter(4);
    press(FIRE);
    expect("screenId", 11);
    // LEFT from the first character wraps to 11, and two RIGHTs pass 0 to reach 1, so the choice
    // cycles through all twelve.
    press(LEFT);
    assertEquals(11, num("girlIndex"));
    press(RIGHT, RIGHT);
    assertEquals(1, num("girlIndex"));
    press(FIRE);
    expect("screenId", 4);
    // The greeting spends a time slot (progressBits 1024 to 512) and picks an even line id from
    // 122 to 132.
    expect("progressBits", 512);
    int greeting = num("lastResult");
    assertTrue(greeting >= 122 && greeting <= 132 && greeting % 2 == 0);
    press(LEFT);
    assertEquals(3, num("cursor"));
    press(DOWN, RIGHT);
    assertEquals(1, num("cursor"));
    // Leaving with the right soft key costs no further slot and returns to the park at menuLevel
    // 5.
    press(RIGHT_SOFT);
    expect("screenId", 3);
    assertEquals(5, num("menuLevel"));
    assertEquals(512, num("progressBits"));
  }

  @Test
  public void giftsUseStockUnlessRefusedAndNoneInStockDoesNothing() {
    set("itemCounts", new byte[] {0, 2, 1, 0});
    meet(3500);
    press(RIGHT, FIRE);
    expect("screenId", 9);
    press(RIGHT, FIRE);
    expect("screenId", 4);
    assertEquals(138, num("lastResult"));
    assertArrayEquals(new byte[] {0, 2, 1, 0}, (byte[]) get("itemCounts"));
    ((int[]) get("girlScores"))[num("girlIndex")] = 3501;
    ((byte[][]) get("girlData"))[num("girlIndex")][6] = 1;
    press(RIGHT, FIRE, RIGHT, FIRE);
    expect("lastResult", 196);
    assertEquals(6, hearts());
    press(RIGHT, FIRE, RIGHT, RIGHT, FIRE);
    expect("lastResult", 198);
    assertEquals(8, hearts());
    assertArrayEquals(new byte[] {0, 1, 0, 0}, (byte[]) get("itemCounts"));
    // An item with no stock makes FIRE stay on screen 9, and neither the line nor the hearts
    // change.
    press(RIGHT, FIRE);
    expect("screenId", 9);
    press(FIRE);
    assertEquals(9, num("screenId"));
    assertEquals(198, num("lastResult"));
    assertEquals(8, hearts());
  }

  @Test
  public void aDateAddsTenHeartsAndAppliesItsCosts() {
    // Score 5001 allows the date. With both stats at 5000, the expected costs are 20 per point of
    // slots three and one for training, and 20 per point of slots two and one for temperament.
    // Hearts reach 10, energy 5 and money 35.
    meet(5001);
    for (String stat : new String[] {"training", "temperament"}) {
      set(stat, (short) 5000);
    }
    press(RIGHT, RIGHT, FIRE);
    expect("screenId", 10);
    assertEquals(1, num("cursor"));
    press(FIRE);
    expect("progressBits", 256);
    assertEquals(10, num("screenId"));
    press(RIGHT, RIGHT, RIGHT);
    assertEquals(5, num("cursor"));
    press(LEFT);
    assertEquals(3, num("cursor"));
    press(RIGHT, FIRE);
    expect("screenId", 3);
    int one = num("slotOne"), two = num("slotTwo"), three = num("slotThree");
    assertEquals(10, hearts());
    assertEquals(5000 - 20 * (three + one), num("training"));
    assertEquals(5000 - 20 * (two + one), num("temperament"));
    assertEquals(5, num("energy"));
    assertEquals(35, num("money"));
    assertEquals(8, num("popupType"));
  }

  @Test
  public void theConfessionEndingDeletesTheSaveAndShowsTheAboutPage() throws Exception {
    // Score 7500 reaches the confession ending. saveGame runs first so the test can see the ending
    // delete the record store and open about subScreen 3.
    meet(7500);
    call("saveGame");
    press(LEFT, FIRE);
    expect("screenId", 5);
    assertEquals(0, num("cursor"));
    press(FIRE);
    expect("cursor", 1);
    // The ending's second page draws message 202 at 56,25 with anchor 20.
    assertTrue(draw("drawEndingScreen").contains(LocalizedStrings.messages[202] + " 56 25 20"));
    press(FIRE);
    expect("screenId", 2);
    assertEquals(3, num("subScreen"));
    assertEquals(0, RecordStore.listRecordStores() == null ? 0 : RecordStore.listRecordStores().length);
  }
}
