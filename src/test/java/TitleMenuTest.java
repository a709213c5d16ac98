/*
 * Drives the title menu of the shared game, reset by toTitle before each test. It covers five
 * entries cycling with LEFT and RIGHT, the help and about pages, continuing without a save, and
 * clearing the pause.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TitleMenuTest extends GameHarness {

  @BeforeClass
  public static void start() throws Exception {
    launch();
  }

  @Before
  public void title() {
    toTitle();
  }

  @Test
  public void leftAndRightCycleTheFiveEntriesRound() {
    // RIGHT from entry 5 wraps to 1, and LEFT from 1 wraps to 5.
    for (int cursor : new int[] {2, 3, 4, 5, 1}) {
      press(RIGHT);
      expect("cursor", cursor);
    }
    press(LEFT);
    expect("cursor", 5);
    press(LEFT);
    expect("cursor", 4);
  }

  @Test
  public void helpShowsTheStoryThenTheKeyRulesThenReturns() {
    // Entry 3 opens help: the first page shows message 18, FIRE moves to the key rules, and FIRE
    // again returns to subScreen 0.
    press(RIGHT, RIGHT);
    press(FIRE);
    expect("subScreen", 2);
    assertTrue(draw("drawTitleScreen").contains(LocalizedStrings.messages[18]));
    press(FIRE);
    expect("cursor", 1);
    assertTrue(draw("drawTitleScreen").contains("《按键规则》"));
    press(FIRE);
    expect("subScreen", 0);
  }

  @Test
  public void aboutShowsTheCopyrightAndReturnsOnFireOrRightSoftKey() {
    // Two LEFTs from entry 1 reach entry 4, which opens the about page as subScreen 3.
    press(LEFT, LEFT);
    press(FIRE);
    expect("subScreen", 3);
    assertTrue(draw("drawTitleScreen").contains(LocalizedStrings.messages[12]));
    press(FIRE);
    expect("subScreen", 0);
    expect("cursor", 1);
    press(LEFT, LEFT, FIRE);
    expect("subScreen", 3);
    press(RIGHT_SOFT);
    expect("subScreen", 0);
  }

  @Test
  public void continueWithoutSaveStaysOnTheTitleWhileTheTimerRuns() {
    // With no save, continue starts popupTimer, and the screen stays 2 while the timer counts down
    // to 0.
    press(RIGHT);
    press(FIRE);
    assertTrue(num("popupTimer") > 0);
    expect("popupTimer", 0);
    assertEquals(2, num("screenId"));
  }

  @Test
  public void theTitleMenuClearsThePauseItself() {
    // On the title the game clears paused by itself, whereas on the map it waits for the right
    // soft key.
    canvas.hideNotify();
    assertTrue(GirlDiaryCanvas.paused);
    waitFor("pause cleared", () -> !GirlDiaryCanvas.paused);
  }
}
