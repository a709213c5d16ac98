/*
 * Plays the map screen of a new game seeded with 3: moving the cursor between eight spots,
 * entering places, taking or being refused actions, sleeping, saving from the stats panel and
 * pausing when the canvas is hidden. Every test begins with toTitle and newGame, so each one
 * starts on the map of a fresh game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MapTest extends GameHarness {

  @BeforeClass
  public static void start() throws Exception {
    launch();
  }

  @Before
  public void map() {
    toTitle();
    newGame(3);
  }

  @Test
  public void arrowsMoveFireEntersAndTheRightSoftKeyDescribes() {
    // Each pair is a key and the spot the cursor must land on. The map is not a simple row: DOWN
    // from 6 goes to 1, and UP from 0 goes to 5.
    int[][] moves = {{RIGHT, 1}, {DOWN, 4}, {DOWN, 6}, {DOWN, 1}, {UP, 6}, {UP, 4}, {LEFT, 3}, {UP, 0},
        {UP, 5}, {RIGHT, 6}, {RIGHT, 7}, {DOWN, 2}, {UP, 7}, {RIGHT, 0}, {LEFT, 7}};
    for (int[] move : moves) {
      press(move[0]);
      assertEquals(move[1], num("cursor"));
    }
    // The right soft key opens description popup 3 for the spot under the cursor. FIRE closes it
    // and leaves the cursor where it was.
    press(RIGHT_SOFT);
    assertEquals(3, num("popupType"));
    assertTrue(draw("drawDescription").contains(LocalizedStrings.messages[74]));
    press(FIRE);
    assertFalse((Boolean) get("inPopup"));
    expect("popupType", 0);
    assertEquals(7, num("cursor"));
    // levels gives the menuLevel each spot's place opens. DOWN then FIRE leaves the place and goes
    // back to level 0.
    int[] levels = {1, 4, 3, 2, 5, 6, 7, 8};
    for (int spot = 0; spot < 8; spot++) {
      set("cursor", (byte) spot);
      press(FIRE);
      assertEquals(levels[spot], num("menuLevel"));
      press(DOWN, FIRE);
      assertEquals(0, num("menuLevel"));
    }
  }

  @Test
  public void anAllowedActionChangesStatsMoneyEnergyAndTheClock() {
    // From money 50 and energy 20, spot 5's first option ends at 85 money, 11 energy and
    // progressBits 512, with culture derived from the slot values. Popup 8 shows the earlier 50 as
    // prevMoney.
    enter(5);
    press(FIRE);
    assertEquals(85, num("money"));
    assertEquals(11, num("energy"));
    assertEquals(512, num("progressBits"));
    assertEquals(20 * num("slotTwo") + 10 * num("slotThree"), num("culture"));
    assertEquals(8, num("popupType"));
    assertEquals(50, num("prevMoney"));
    assertTrue(draw("drawMenuScreen").contains(":50"));
    press(FIRE);
    expect("popupType", 0);
    press(DOWN, FIRE);
    assertEquals(0, num("menuLevel"));
  }

  /**
   * Enters the spot, moves to the option and fires. It then checks that the given popup and
   * message appear while money, energy, time and stats keep their values, and finally closes the
   * popup and leaves.
   */
  private void refused(int spot, int option, int popupType, String message) {
    enter(spot);
    for (int i = 0; i < option; i++) {
      press(RIGHT);
    }
    Object[] before = {get("money"), get("energy"), get("progressBits"), get("strength"), get("culture"), get("temperament")};
    press(FIRE);
    assertEquals(popupType, num("popupType"));
    assertTrue(draw("drawMenuScreen").contains(message));
    assertArrayEquals(before, new Object[] {get("money"), get("energy"), get("progressBits"), get("strength"), get("culture"), get("temperament")});
    press(FIRE, DOWN, FIRE);
    assertEquals(0, num("menuLevel"));
  }

  @Test
  public void eachRefusalShowsItsMessageAndChangesNothing() {
    refused(3, 0, 2, "关闭中");
    // Later in the day with too little money, then without energy, then in the last slot.
    set("money", (short) 5);
    set("progressBits", (short) 64);
    refused(7, 1, 4, "赚取金钱");
    set("money", (short) 50);
    set("energy", (byte) 0);
    refused(5, 0, 16, "我累了");
    set("energy", (byte) 20);
    set("progressBits", (short) 1);
    refused(5, 0, 16, "我累了");
  }

  @Test
  public void sleepAtHomeStartsTheNextDay() {
    set("progressBits", (short) 8);
    // With progressBits 8, the home's first option sleeps: dayCount steps to 1, energy refills to
    // 40 and progressBits goes back to 1024.
    enter(0);
    press(FIRE);
    assertEquals(1, num("dayCount"));
    assertEquals(40, num("energy"));
    assertEquals(1024, num("progressBits"));
  }

  @Test
  public void theStatsPanelClosesOrSavesAndReturnsToTheTitle() throws Exception {
    enter(0);
    press(RIGHT_SOFT);
    assertEquals(1, num("popupType"));
    assertTrue(draw("drawMenuScreen").contains("" + num("money")));
    press(FIRE);
    assertFalse((Boolean) get("inPopup"));
    assertEquals(1, num("menuLevel"));
    // The right soft key, DOWN and FIRE save and go to the title. In the in-memory store the save
    // is one 135-byte record in girlDiary.
    press(RIGHT_SOFT, DOWN, FIRE);
    expect("screenId", 2);
    RecordStore store = RecordStore.openRecordStore("girlDiary", false);
    assertEquals(1, store.getNumRecords());
    assertEquals(135, store.getRecordSize(1));
    store.closeRecordStore();
  }

  @Test
  public void aHiddenCanvasPausesUntilTheRightSoftKey() {
    // After hideNotify, RIGHT and FIRE change nothing until the right soft key clears paused
    // without leaving a popup open.
    canvas.hideNotify();
    press(RIGHT, FIRE);
    assertEquals(0, num("cursor"));
    assertEquals(0, num("menuLevel"));
    assertTrue(GirlDiaryCanvas.paused);
    press(RIGHT_SOFT);
    assertFalse(GirlDiaryCanvas.paused);
    assertFalse((Boolean) get("inPopup"));
    press(RIGHT);
    assertEquals(1, num("cursor"));
  }
}
