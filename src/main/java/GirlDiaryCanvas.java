/*
 * Runs a character-meeting simulation game on one full-screen canvas. A thread started by the
 * constructor calls repaint and serviceRepaints in a loop until screenId becomes 6, and paint both
 * handles input and draws, dispatching on screenId to a handler and then a draw method. keyPressed
 * and keyReleased write per-key states into keyState; handlers read a press as 1 and consume it by
 * resetting the slot. Shared state covers six stats, three slot values chosen at the start, money,
 * energy, a time-of-day bit in progressBits that actions shift right, the day count and a 12-row
 * character table whose scores decide conversation results. Sprite sheets load a few per frame on
 * screenId 1, and a game is kept in a record store in a fixed 135-byte layout that saveGame writes
 * and loadGame reads.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends FullCanvas, so drawing covers the whole display. The code treats the display as 176 px
 * wide and 208 px high (176 + 32) and draws its own soft-key labels near y 191. Implementing
 * Runnable lets the constructor start the frame loop in run on this same object.
 */
public
final class GirlDiaryCanvas extends FullCanvas implements Runnable {

  /** Sound playback flag; cleared when the canvas is hidden. */
  private boolean hintShown;

  /** Volume level (0-100), saved in tenths. */
  private int volume;

  /** Frame start timestamp for timing control. */
  private long frameStartTime;

  /** Intro sequence phase. */
  private short phase;

  /** Frame counter within the current phase. */
  private int phaseTick;

  /** Re-entrance guard for the paint() method. */
  private boolean painting;

  /** Whether a popup/dialog overlay is currently shown. */
  private boolean inPopup;

  /** Current popup type being displayed. */
  private byte popupType;

  /** Countdown for the current popup. */
  private byte popupTimer;

  /** Vertical bob offset for the animated title cursor. */
  private int bobOffset;

  /** Direction of the vertical bob animation (+1 or -1). */
  private byte bobStep;

  /** Number of conversation choices made in the current meeting. */
  private byte actionCount;

  /** Text line index of the last conversation result. */
  private short lastResult;

  /** Index of the selected character (0-11). */
  private byte girlIndex;

  /** Counts of the four gift items. */
  private byte[] itemCounts = {
      0, 0, 0, 0
  };

  /** Number of selectable options per menu level (indexed by menuLevel). */
  private static final byte[] menuSizes = {
      8, 3, 3, 3, 3, 3, 3, 4, 4
  };

  /** Current screen ID. */
  private byte screenId;

  /** Sub-screen of the title menu. */
  private byte subScreen;

  /** Current menu level (0 = map, 1-8 = locations). */
  private byte menuLevel;

  /** Cursor position within the current menu. */
  public byte cursor;

  /** Points assigned to the first slot (0-10). */
  private byte slotOne;

  /** Points assigned to the second slot (0-10). */
  private byte slotTwo;

  /** Points assigned to the third slot (0-10). */
  private byte slotThree;

  /** Player stat (0-10000). */
  private short strength;

  /** Player stat (0-10000). */
  private short beauty;

  /** Player stat (0-10000). */
  private short culture;

  /** Player stat (0-10000). */
  private short humour;

  /** Player stat (0-10000). */
  private short temperament;

  /** Player stat (0-10000). */
  private short training;

  /** Previous strength value (for the stat-change display). */
  private short prevStrength;

  /** Previous beauty value (for the stat-change display). */
  private short prevBeauty;

  /** Previous humour value (for the stat-change display). */
  private short prevHumour;

  /** Previous culture value (for the stat-change display). */
  private short prevCulture;

  /** Previous training value (for the stat-change display). */
  private short prevTraining;

  /** Previous temperament value (for the stat-change display). */
  private short prevTemperament;

  /** Previous energy value (for the stat-change display). */
  private short prevEnergy;

  /** Previous money value (for the stat-change display). */
  private short prevMoney;

  /** Previous heart value of the selected character (for the stat-change display). */
  private short prevHearts;

  /** Current energy (0-40). */
  private byte energy;

  /** Current money (0-16300). */
  private short money;

  /**
   * Per-character data [12][9]: 0 sex (0 girl, 1 boy), 1 head, 2 hair,
   * 3 eyes, 4 name index, 5 preference bits, 6 favourite gift,
   * 7 hearts, 8 clothes.
   */
  private byte[][] girlData;

  /** Calculated scores of the 12 characters. */
  private int[] girlScores;

  /** Time-of-day bit, shifted right after each action. */
  private short progressBits;

  /** Days elapsed; the game ends at 31. */
  private byte dayCount;

  /** Character names: 18 girls followed by 18 boys. */
  private static final String[] girlNames = {
      "\u6797\u6653\u6708", "\u5468\u4e3d\u534e", "\u5434\u82b3", "\u5b59\u5c0f\u7ea2", "\u90d1\u9759\u4e91", "\u4f55\u6885", "\u9ad8\u6625\u5170", "\u8bb8\u7389\u7433", "\u51af\u79cb\u840d", "\u80e1\u96e8\u6d01", "\u90ed\u71d5", "\u5b8b\u7433", "\u5510\u82b3", "\u97e9\u96e8", "\u66f9\u6885", "\u5f6d\u6653\u5170", "\u7a0b\u9759", "\u848b\u79cb\u6708", "\u53f6\u5b87\u5cf0", "\u94b1\u6d69\u660e", "\u7530\u521a", "\u8463\u6d69", "\u6f58\u78ca", "\u4e8e\u98de", "\u77f3\u9f99\u98de", "\u767d\u52c7\u5f3a", "\u5d14\u658c", "\u4efb\u9e4f\u98de", "\u8303\u660e\u6d9b", "\u8d3e\u519b", "\u9b4f\u5b87\u8f89", "\u6c88\u6d9b", "\u59dc\u6ce2", "\u8521\u8f89", "\u6bb5\u52c7", "\u6797\u6d69\u5b87"
  };

  /** Sound state (0 or 1). */
  private byte soundState;

  /** Points left to distribute among the three slots. */
  private byte pointsLeft;

  /** Loaded sprite sheets. */
  public FrameImage[] sprites;

  /** General-purpose animation tick counter. */
  int tick;

  /** Whether sound is enabled. */
  public static boolean soundEnabled;

  /** Horizontal scroll offset of the title logo. */
  int scrollX;

  /** Frame counter for arrow blinking. */
  int frameCount;

  /** Button bar image. */
  public static Image buttonImage;

  /** Cursor image. */
  public static Image cursorImage;

  /** Right overlay image. */
  public static Image overlayImage;

  /** Left badge image. */
  public static Image badgeImage;

  /** Pause state flag. */
  public static boolean paused;

  /** Exit state flag. */
  static boolean exiting;

  /** Flag controlling whether an option hint is displayed. */
  boolean showingHint;

  /** Title menu button animation step counter. */
  int blinkStep;

  /** Flag for the right-arrow animation on the title menu. */
  boolean flashRight;

  /** Flag for the left-arrow animation on the title menu. */
  boolean flashLeft;

  /**
   * Key states (1 pressed, -1 released, 0 consumed). Slots: 0 left soft,
   * 1 right soft, 2 up, 3 down, 4 left, 5 right, 6-15 digits 0-9,
   * 16 star, 17 hash, 18 fire.
   */
  private byte[] keyState = {
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
  };

  /** Reference to the main MIDlet. */
  game midlet;

  /** Language strings and text rendering. */
  private LocalizedStrings textBank;

  /** Random number generator for gameplay events. */
  private Random random;

  /** Helper released on shutdown. */
  private RecycleBin helper;

  /** Fade level (0-100). */
  int fadeLevel;

  /** Width in pixels of one text character. */
  public static int sceneCount = 16;

  /**
   * Constructs the main game canvas and initializes all state.
   * Starts the rendering thread.
   */
  public GirlDiaryCanvas(game _midlet) {
    // Fields are set one by one before init, so that loadGame, called from init, overwrites these
    // defaults when a save exists.
    this.frameCount = 0;
    this.showingHint = false;
    this.scrollX = 0;
    this.tick = 0;
    this.fadeLevel = 0;
    this.flashRight = false;
    this.flashLeft = false;
    this.blinkStep = 0;
    this.helper = null;
    this.textBank = null;
    GirlDiaryCanvas.soundEnabled = true;
    this.hintShown = false;
    // Default volume. saveGame stores it in tenths in the sound byte, so 40 is written as 4 and
    // read back as 40.
    this.volume = 40;
    this.soundState = 0;
    this.frameStartTime = 0L;
    // The intro and loading screens begin at phase 1; tickScene also resets phase to 1 when it
    // leaves them.
    this.phase = 1;
    this.phaseTick = 0;
    this.painting = false;
    this.random = null;
    this.inPopup = false;
    this.popupType = 0;
    this.popupTimer = 0;
    this.bobOffset = 0;
    this.bobStep = 1;
    this.actionCount = 0;
    this.lastResult = 0;
    this.girlIndex = 0;
    this.screenId = 0;
    this.subScreen = 0;
    this.menuLevel = 0;
    this.cursor = 0;
    this.slotOne = 0;
    this.slotTwo = 0;
    this.slotThree = 0;
    // Each slot takes at most 10, and handlePointScreen starts a game only when all 20 points are
    // spent and every slot is above zero.
    this.pointsLeft = 20;
    this.strength = 0;
    this.beauty = 0;
    this.culture = 0;
    this.humour = 0;
    this.temperament = 0;
    this.training = 0;
    this.prevStrength = 0;
    this.prevBeauty = 0;
    this.prevHumour = 0;
    this.prevCulture = 0;
    this.prevTraining = 0;
    this.prevTemperament = 0;
    this.prevEnergy = 0;
    this.prevMoney = 0;
    this.prevHearts = 0;
    this.energy = 0;
    this.money = 0;
    this.girlData = null;
    this.girlScores = null;
    this.progressBits = 0;
    this.dayCount = 0;
    this.midlet = _midlet;
    // init creates the sprite array and the Random that nextRandom uses, then tries loadGame. It
    // must run before the thread starts, because the first paint already reads sprites.
    this.init();
    // The thread runs the frame loop in run, so the constructor returns at once and all later work
    // happens in paint, driven by that loop.
    new Thread(this).start();
  }

  /**
   * Picks the text line of a conversation result based on the character's score.
   *
   * @param heroineIdx target character index
   * @param type choice type (0-4)
   * @param locationIdx gift index for gift choices
   * @return text line index
   */
  private short pickEvent(byte heroineIdx , byte type , byte locationIdx) {
    final short[] LOW_SCORE_LINES = {
        122 , 6
    };
    final short[] MID_SCORE_LINES = {
        134 , 6
    };
    final short[] HIGH_SCORE_LINES = {
        146 , 5
    };
    final short[] TOP_SCORE_LINES = {
        156 , 5
    };
    final short[] CHAT_TOPICS = {
        166 , 8
    };

    // Drawn on every call, whatever the type, so each call uses up one random value. Only the
    // favourite-gift branch below uses it, as a gift index 0-3.
    byte randomPick = (byte) this.nextRandom(4);
    // Type 0 is the first conversation choice on the meeting screen. A score up to 1500 picks a
    // low result and up to 3500 a middle result. Above that, a chat topic is picked unless
    // nextRandom(6) returns 3, about one time in six, which leads to a hint line.
    if (type == 0) {
      if (girlScores[heroineIdx] <= 1500) {
        // Results occupy two text lines each, so the index steps by 2. 122 + 2×(0..5) gives
        // 122-132, and drawMeeting draws the second line from index+1.
        return (short) (LOW_SCORE_LINES[0] + this.nextRandom(LOW_SCORE_LINES[1]) * 2);
      } else if (girlScores[heroineIdx] <= 3500) {
        return (short) (MID_SCORE_LINES[0] + this.nextRandom(MID_SCORE_LINES[1]) * 2);
      } else if (this.nextRandom(6) != 3) {
        return (short) (CHAT_TOPICS[0] + this.nextRandom(CHAT_TOPICS[1]) * 2);
      } else {
        if (this.nextRandom(2) == 0 || girlData[heroineIdx][5] == 0) {
          // In half of the remaining cases, and always for a character without preference bits,
          // the character's favourite gift is replaced by the pick, and its hint line 188-194 is
          // returned. The favourite can therefore change during play.
          girlData[heroineIdx][6] = randomPick;
          return (short) (188 + 2 * randomPick);
        }
        // Preference values from pickPreferenceBits lie in 0-7, and the test above rules out 0.
        // The value therefore has a set bit among bits 0-2, and the retry loop below ends.
        // Example: value 5 has bits 0 and 2, so the loop keeps drawing until it gets 0 or 2.
        byte typeCheck;
        // Pick a preference bit that is set for this character
        for (typeCheck = (byte) this.nextRandom(3); (1 << typeCheck & girlData[heroineIdx][5]) == 0; typeCheck = (byte) this.nextRandom(3)) {
          ;
        }
        // The bit number picks one of three hint lines: bit 0 gives 182, bit 1 gives 184 and bit 2
        // gives 186.
        return (short) (182 + 2 * typeCheck);
      }
    } else if (type == 4) {
      if (girlScores[heroineIdx] <= 1500) {
        return (short) (LOW_SCORE_LINES[0] + this.nextRandom(LOW_SCORE_LINES[1]) * 2);
      } else if (girlScores[heroineIdx] <= 3500) {
        return (short) (MID_SCORE_LINES[0] + this.nextRandom(MID_SCORE_LINES[1]) * 2);
      } else if (girlScores[heroineIdx] <= 5000) {
        return (short) (HIGH_SCORE_LINES[0] + this.nextRandom(HIGH_SCORE_LINES[1]) * 2);
      } else {
        return (short) (TOP_SCORE_LINES[0] + this.nextRandom(TOP_SCORE_LINES[1]) * 2);
      }
    } else if (type == 1) {
      if (girlScores[heroineIdx] <= 3500) {
        return 138;
      } else if (locationIdx == girlData[heroineIdx][6]) {
        // Setting the favourite to 7, which no gift index 0-3 matches, lets the bonus result 196
        // happen once. A later favourite-hint result can assign a new favourite and allow it
        // again.
        girlData[heroineIdx][6] = 7;
        return 196;
      } else {
        return 198;
      }
    } else if (type == 2) {
      if (girlScores[heroineIdx] <= 3500) {
        return 138;
      } else if (girlScores[heroineIdx] <= 5000) {
        return 142;
      } else {
        return 200;
      }
    } else if (type == 3) {
      if (girlScores[heroineIdx] < 7500) {
        return 142;
      } else {
        return 201;
      }
    } else {
      return 1;
    }
  }

  /**
   * Checks whether an action is open at the current time of day.
   *
   * @param actionId action identifier (menu level * 10 + cursor)
   * @return true if the action can be performed
   */
  private boolean isUnlocked(byte actionId) {
    // progressBits holds one set bit for the time of day. A new day starts at 1024, and each
    // action shifts the bit right, to 512, 256 and so on. Each case masks the bits during which
    // the action is open. Example: 0x7e covers bits 1 to 6, so action 20 is closed at 1024 and
    // opens after four shifts, at 64.
    switch (actionId) {
    // Sleeping and resting at the first location are open at any time of day.
    case 10:
    case 11:
      return true;
    case 20:
      return (progressBits & 0x7e) != 0;
    case 21:
      // 0x3f0 covers bits 4 to 9, which are values 16 to 512.
      return (progressBits & 0x3f0) != 0;
    case 30:
    case 31:
      return (progressBits & 0x3f8) != 0;
    case 40:
      // 0x18c is bits 2, 3, 7 and 8, so this action is open in two separate windows: at 256 or
      // 128, and again at 8 or 4.
      return (progressBits & 0x18c) != 0;
    case 41:
      return (progressBits & 0x18e) != 0;
    case 50:
    case 51:
      // 0x7c6 is bits 1, 2 and 6 to 10, so these actions are open from the start of the day down
      // to 64 and again at 4 and 2.
      return (progressBits & 0x7c6) != 0;
    case 60:
      return (progressBits & 0x7f8) != 0;
    case 61:
      return (progressBits & 0x7f0) != 0;
    case 70:
    case 71:
    case 72:
      return (progressBits & 0x7e) != 0;
    case 80:
    case 82:
      return (progressBits & 0x3fc) != 0;
    case 81:
      return (progressBits & 0xfc) != 0;
    // Ids not listed here are open at any time.
    default:
      return true;
    }
  }

  /**
   * Clamps all stats to valid ranges.
   * Each stat is capped between 0 and 10000, money at 16300, energy at 40.
   */
  private void clampStats() {
    // Negative values are raised to 0 first and the upper caps follow. Every stat ends in 0-10000,
    // money in 0-16300 and energy in 0-40. The money cap keeps money / 128 at 127 or below, so it
    // fits the single byte saveGame uses for it.
    if (strength < 0) {
      strength = 0;
    }
    if (beauty < 0) {
      beauty = 0;
    }
    if (culture < 0) {
      culture = 0;
    }
    if (humour < 0) {
      humour = 0;
    }
    if (temperament < 0) {
      temperament = 0;
    }
    if (training < 0) {
      training = 0;
    }
    if (energy < 0) {
      energy = 0;
    }
    if (money < 0) {
      money = 0;
    }
    if (strength > 10000) {
      strength = 10000;
    }
    if (beauty > 10000) {
      beauty = 10000;
    }
    if (culture > 10000) {
      culture = 10000;
    }
    if (humour > 10000) {
      humour = 10000;
    }
    if (temperament > 10000) {
      temperament = 10000;
    }
    if (training > 10000) {
      training = 10000;
    }
    if (money > 16300) {
      money = 16300;
    }
    if (energy > 40) {
      energy = 40;
    }
    // Hearts are a byte, so a sum past 127 wraps negative: 120 + 10 becomes -126, which this test
    // catches and sets to 125. updateGirlScores, called next, then lowers anything above 110 to
    // 110. Only the selected character is checked here.
    if (girlData[girlIndex][7] > 125 || girlData[girlIndex][7] < 0) {
      girlData[girlIndex][7] = 125;
    }
    // Scores are rebuilt after every clamp, so the thresholds in pickEvent see the stats as they
    // stand after the last action.
    this.updateGirlScores();
  }

  /**
   * Returns the absolute value of an integer.
   *
   * @param value input value
   * @return absolute value
   */
  private static int abs(int value) {
    // nextRandom applies this to Random.nextInt before taking the remainder, and the title bob
    // animation uses it to test the size of the offset.
    return value < 0 ? -value : value;
  }

  /**
   * Handles the point distribution screen: move between the three slots
   * and spend the 20 points; the right soft key distributes them at random.
   */
  private void handlePointScreen() {
    // Every handler reads the same key slots. Confirm is the fire key, the left soft key or digit
    // 5, and the digits 4, 6, 2 and 8 act as left, right, up and down. A slot counts as pressed
    // only while it holds 1.
    boolean fire = this.keyState[18] == 1 || this.keyState[0] == 1 || this.keyState[11] == 1;
    boolean soft = this.keyState[1] == 1;
    boolean left = this.keyState[4] == 1 || this.keyState[10] == 1;
    boolean right = this.keyState[5] == 1 || this.keyState[12] == 1;
    boolean up = this.keyState[2] == 1 || this.keyState[8] == 1;
    boolean down = this.keyState[3] == 1 || this.keyState[14] == 1;

    // Navigate between the 3 slots
    if (up && --this.cursor < 0) {
      this.cursor = 2;
    }
    if (down && ++this.cursor > 2) {
      this.cursor = 0;
    }

    // Adjust the selected slot (0-10 each, total 20)
    if (left) {
      switch (this.cursor) {
      case 0:
        // The slot drops first. If it went below 0 it is restored without a refund; otherwise the
        // point goes back to pointsLeft. Example: slotOne 0 becomes -1, then 0 again, and
        // pointsLeft stays the same.
        if (--this.slotOne < 0) {
          this.slotOne = 0;
        } else {
          ++this.pointsLeft;
        }
        break;
      case 1:
        if (--this.slotTwo < 0) {
          this.slotTwo = 0;
        } else {
          ++this.pointsLeft;
        }
        break;
      case 2:
        if (--this.slotThree < 0) {
          this.slotThree = 0;
        } else {
          ++this.pointsLeft;
        }
        break;
      }

    }
    // Adding needs a free point. A slot pushed past 10 is put back to 10 and the point stays in
    // pointsLeft, so the three slots and pointsLeft keep summing to 20.
    if (right && this.pointsLeft > 0) {
      switch (this.cursor) {
      case 0:
        if (++this.slotOne > 10) {
          this.slotOne = 10;
        } else {
          --this.pointsLeft;
        }
        break;
      case 1:
        if (++this.slotTwo > 10) {
          this.slotTwo = 10;
        } else {
          --this.pointsLeft;
        }
        break;
      case 2:
        if (++this.slotThree > 10) {
          this.slotThree = 10;
        } else {
          --this.pointsLeft;
        }
        break;
      }
    }

    // Confirm and start the game
    if (fire && this.pointsLeft == 0 && this.slotThree > 0 && this.slotOne > 0 && this.slotTwo > 0) {
      // newGame builds the character table before the screen changes, and it reads the slots
      // through pickPreferenceBits, so the slots must be final at this point.
      this.newGame();
      this.screenId = 3;
      this.inPopup = false;
      this.menuLevel = 0;
      this.cursor = 0;
    }

    // Right soft key: random slot distribution
    if (soft) {
      // slotOne and slotTwo are drawn in 1-9 until their sum is at least 10, which keeps slotThree
      // = 20 - sum within 2-10. Example: 4 and 7 sum to 11 and leave 9, while 3 and 5 sum to 8 and
      // are drawn again.
      do {
        this.slotOne = (byte) (this.nextRandom(9) + 1);
        this.slotTwo = (byte) (this.nextRandom(9) + 1);
      } while (this.slotOne + this.slotTwo < 10);
      this.slotThree = (byte) (20 - this.slotOne - this.slotTwo);
      this.pointsLeft = 0;
    }

    // Reset key states to prevent repeat processing
    this.keyState[0] = 0;
    this.keyState[11] = 0;
    this.keyState[18] = 0;
    this.keyState[1] = 0;
    this.clearKeys();
  }

  /**
   * Initializes a new game with random character data,
   * a fixed starter character and default stats.
   */
  private void newGame() {
    // rot picks one of the four fixed looks below. With 0 it overrides character 0; with any other
    // value it overrides character 6.
    byte rot = (byte) this.nextRandom(4);
    girlData = new byte[12][9];
    for (byte i = 0; i < 12; ++i) {
      // Rows 0-5 get 0 (girl) and rows 6-11 get 1 (boy), so the table always holds two groups of
      // six split by sex.
      girlData[i][0] = (byte) (i / 6);
      // Look indices stay inside the frame counts of the sheets drawGirl uses: heads 0-2, hair
      // 0-4, eyes 0-2 and clothes 0-2. Names are 0-17, and drawGirl adds 18 for boys.
      girlData[i][1] = (byte) this.nextRandom(3);
      girlData[i][2] = (byte) this.nextRandom(5);
      girlData[i][3] = (byte) this.nextRandom(3);
      girlData[i][4] = (byte) this.nextRandom(18);
      girlData[i][8] = (byte) this.nextRandom(3);
      // Preference bits depend on the slots, so handlePointScreen sets them before calling this.
      girlData[i][5] = (byte) this.pickPreferenceBits(i);
      // The favourite gift is one of the four gift indices, and hearts start at 0.
      girlData[i][6] = (byte) this.nextRandom(4);
      girlData[i][7] = 0;
    }
    if (rot == 0) {
      girlData[0][1] = 2;
      girlData[0][2] = 2;
      girlData[0][3] = 0;
      girlData[0][4] = 0;
      girlData[0][8] = 0;
    }
    if (rot == 1) {
      girlData[6][1] = 0;
      girlData[6][2] = 2;
      girlData[6][3] = 1;
      girlData[6][4] = 2;
      girlData[6][8] = 0;
    }
    if (rot == 2) {
      girlData[6][1] = 2;
      girlData[6][2] = 4;
      girlData[6][3] = 0;
      girlData[6][4] = 1;
      girlData[6][8] = 2;
    }
    if (rot == 3) {
      girlData[6][1] = 2;
      // Hair 5 lies outside the 0-4 range drawn above. drawGirl skips the hair layer for a boy
      // with hair 5, so this look has no hair sprite.
      girlData[6][2] = 5;
      girlData[6][3] = 1;
      girlData[6][4] = 0;
      girlData[6][8] = 1;
    }
    // checkUniqueGirls re-rolls at most one clash per call and then returns false, so each loop
    // repeats until a full pass over the group finds none. Looks and names are compared only
    // within the same group of six.
    while (!this.checkUniqueGirls(0)) {
      ;
    }
    while (!this.checkUniqueGirls(6)) {
      ;
    }
    // The scores start at zero and are first computed by updateGirlScores through clampStats. A
    // meeting held before any action that clamps therefore compares against 0.
    girlScores = new int[12];
    // Starting values: money 50, energy 20, and progressBits 1024, the first time slot of a day.
    money = 50;
    energy = 20;
    progressBits = 1024;
    dayCount = 0;
    strength = 0;
    beauty = 0;
    culture = 0;
    humour = 0;
    temperament = 0;
    training = 0;
    itemCounts[0] = 0;
    itemCounts[1] = 0;
    itemCounts[2] = 0;
    itemCounts[3] = 0;
  }

  /**
   * Handles item shop input (buy items with money).
   */
  private void handleBuyItems() {
    boolean fire = this.keyState[18] == 1 || this.keyState[0] == 1 || this.keyState[11] == 1;
    boolean soft = this.keyState[1] == 1;
    boolean left = this.keyState[4] == 1 || this.keyState[10] == 1;
    boolean right = this.keyState[5] == 1 || this.keyState[12] == 1;
    // The four gifts sit in a row, so left and right cycle the cursor through 0-3.
    if (left && --this.cursor < 0) {
      this.cursor = 3;
    }
    if (right && ++this.cursor > 3) {
      this.cursor = 0;
    }
    if (fire) {
      switch (this.cursor) {
      // Prices 10, 15, 25 and 5 must match the labels drawShop prints under the items.
      case 0:
        if (money < 10) {
          // Returning here skips the key reset at the end. The confirm slot stays at 1, and the
          // purchase is tried again each frame until the key is released.
          return;
        }
        money -= 10;
        ++itemCounts[0];
        break;
      case 1:
        if (money < 15) {
          return;
        }
        money -= 15;
        ++itemCounts[1];
        break;
      case 2:
        if (money < 25) {
          return;
        }
        money -= 25;
        ++itemCounts[2];
        break;
      case 3:
        if (money < 5) {
          return;
        }
        money -= 5;
        ++itemCounts[3];
        break;
      }
      // A successful purchase also counts as the soft key, so each confirm buys one item and
      // returns to location 6 with the cursor at 0.
      soft = true;
    }
    if (soft) {
      this.screenId = 3;
      this.menuLevel = 6;
      this.cursor = 0;
    }
    this.keyState[0] = 0;
    this.keyState[11] = 0;
    this.keyState[18] = 0;
    this.keyState[1] = 0;
    this.clearKeys();
  }

  /**
   * Handles input on the intro and loading screens: any confirm or soft key
   * moves to the title menu.
   */
  private void tickScene() {
    // Unlike the other handlers, this one also treats the right soft key as confirm, so any of the
    // four keys leaves for the title menu.
    boolean fire = this.keyState[18] == 1 || this.keyState[0] == 1 || this.keyState[11] == 1
        || this.keyState[1] == 1;
    // Marks the cue as handled while sound is on, so this block runs only on the first frame after
    // hintShown is cleared.
    if (soundEnabled && !hintShown) {
      soundState = 0;
      hintShown = true;
    }
    if (fire) {
      this.screenId = 2;
      this.subScreen = 0;
      this.cursor = 0;
      this.phaseTick = 0;
      this.phase = 1;
      this.bobOffset = 0;
    }
    // phaseTick counts frames. It drives the timed pages of drawIntroScene, 80 frames per page,
    // and the blink in loadingScreen. Because paint holds each frame to at least 40 ms, a page
    // lasts at least 3.2 s.
    ++this.phaseTick;
    this.keyState[0] = 0;
    this.keyState[11] = 0;
    this.keyState[18] = 0;
    this.keyState[1] = 0;
    this.clearKeys();
  }

  /**
   * Handles character selection screen input (flip through 12 characters).
   */
  private void handleGirlSelect() {
    boolean fire = this.keyState[18] == 1 || this.keyState[0] == 1 || this.keyState[11] == 1;
    boolean soft = this.keyState[1] == 1;
    boolean left = this.keyState[4] == 1 || this.keyState[10] == 1;
    boolean right = this.keyState[5] == 1 || this.keyState[12] == 1;
    // The cursor here is girlIndex itself, cycling through all 12 rows of the character table, so
    // the choice carries into the meeting and into the save.
    if (left && --girlIndex < 0) {
      girlIndex = 11;
    }
    if (right && ++girlIndex > 11) {
      girlIndex = 0;
    }
    if (fire) {
      // Confirm opens the meeting screen. The soft key returns to the location screen, whose
      // menuLevel was left unchanged when this screen opened.
      this.screenId = 4;
      this.cursor = 0;
    }
    if (soft) {
      this.screenId = 3;
      this.cursor = 0;
    }
    this.keyState[0] = 0;
    this.keyState[11] = 0;
    this.keyState[18] = 0;
    this.keyState[1] = 0;
    this.clearKeys();
  }

  /**
   * Attempts to delete the saved game data from the record store.
   */
  private static void deleteSave() {
    try {
      // Any failure, such as no store being present, is ignored, and the caller goes on to the
      // title menu either way.
      RecordStore.deleteRecordStore("girlDiary");
    } catch (Exception e) {

    }
  }

  /**
   * Handles the action selection screen. Applies the selected action's
   * costs and returns to the map.
   */
  private void handleActionSelect() {
    boolean fire = this.keyState[18] == 1 || this.keyState[0] == 1 || this.keyState[11] == 1;
    boolean soft = this.keyState[1] == 1;
    boolean left = this.keyState[4] == 1 || this.keyState[10] == 1;
    boolean right = this.keyState[5] == 1 || this.keyState[12] == 1;
    // The cursor runs over 1, 2, 3, 5, 6 and 7: index 4 is skipped in both directions and 0 is not
    // reachable. Example: right from 3 gives 4, which becomes 5, and left from 1 wraps to 7.
    if (left) {
      if (--this.cursor < 1) {
        this.cursor = 7;
      }
      if (this.cursor == 4) {
        this.cursor = 3;
      }
    }
    if (right) {
      if (++this.cursor > 7) {
        this.cursor = 1;
      }
      if (this.cursor == 4) {
        this.cursor = 5;
      }
    }
    if (fire) {
      // While the result text for 200 is still shown, the first confirm only clears it and uses up
      // one time slot. drawActionResult then shows the choices, and the next confirm applies one
      // of them.
      if (lastResult == 200) {
        lastResult = 0;
        progressBits >>= 1;
        keyState[0] = 0;
        keyState[11] = 0;
        keyState[18] = 0;
        keyState[1] = 0;
        this.clearKeys();
        return;
      }
      // The old values are saved before the change so that drawStatChanges can show each
      // before-and-after pair.
      this.prevStrength = this.strength;
      this.prevBeauty = this.beauty;
      this.prevHumour = this.humour;
      this.prevCulture = this.culture;
      this.prevTraining = this.training;
      this.prevTemperament = this.temperament;
      this.prevEnergy = this.energy;
      this.prevMoney = this.money;
      this.prevHearts = this.girlData[girlIndex][7];
      switch (this.cursor) {
      case 1:
        // Each choice adds 10 hearts and lowers two stats by 20 per slot point. Example with
        // slotOne 7 and slotThree 6: strength drops by 140+120 = 260.
        girlData[girlIndex][7] += 10;
        this.strength -= 20 * this.slotOne + 20 * this.slotThree;
        this.beauty -= 20 * this.slotOne + 20 * this.slotTwo;
        break;
      case 2:
        girlData[girlIndex][7] += 10;
        this.culture -= 20 * this.slotTwo + 20 * this.slotThree;
        this.humour -= 20 * this.slotThree + 20 * this.slotTwo;
        break;
      case 3:
        girlData[girlIndex][7] += 10;
        this.beauty -= 20 * this.slotOne + 20 * this.slotTwo;
        this.temperament -= 20 * this.slotTwo + 20 * this.slotOne;
        break;
      case 5:
        girlData[girlIndex][7] += 10;
        this.training -= 20 * this.slotThree + 20 * this.slotOne;
        this.temperament -= 20 * this.slotTwo + 20 * this.slotOne;
        break;
      case 6:
        girlData[girlIndex][7] += 10;
        this.humour -= 20 * this.slotThree + 20 * this.slotTwo;
        this.strength -= 20 * this.slotOne + 20 * this.slotThree;
        break;
      case 7:
        girlData[girlIndex][7] += 10;
        this.training -= 20 * this.slotThree + 20 * this.slotOne;
        this.culture -= 20 * this.slotTwo + 20 * this.slotThree;
        break;
      }
      // Every choice costs 15 energy and 15 money on top of its stat changes, and clampStats then
      // raises any negative result to 0.
      energy -= 15;
      money -= 15;
      this.clampStats();
      // Returns to the location screen with the stat-change popup; menuLevel keeps the value it
      // had when the meeting began.
      this.screenId = 3;
      this.cursor = 0;
      this.inPopup = true;
      this.popupTimer = 1;
      this.popupType = 8;
      if (soundEnabled) {
        hintShown = false;
        soundState = 0;
      }
    }
    // The soft key goes back to the meeting screen without applying anything.
    if (soft) {
      this.screenId = 4;
      this.cursor = 0;
    }
    this.keyState[0] = 0;
    this.keyState[11] = 0;
    this.keyState[18] = 0;
    this.keyState[1] = 0;
    this.clearKeys();
  }

  /**
   * Draws the point distribution screen.
   *
   * @param g the graphics context
   */
  private void drawPointScreen(Graphics g) {
    this.sprites[1].drawAt(g, 0, 0);
    this.textBank.drawCenteredLine(g, 88, 3, 206);
    // pointsLeft×5 turns 0-20 points into 0-100 percent.
    drawHorizontalBar(g, 37, 20, 100, 15, 52000, this.pointsLeft * 5);
    this.textBank.drawLine(g, 15, 170, 29);
    this.textBank.drawLine(g, 77, 170, 30);
    this.textBank.drawLine(g, 139, 170, 31);
    // Slot values 0-10 become 0-100 here. drawVerticalBar then fills width × value / 30 px up from
    // y 165, so a full slot of 10 fills 15 × 100 / 30 = 50 px.
    drawVerticalBar(g, 22, 65, 15, 100, 52000, this.slotOne * 10);
    drawVerticalBar(g, 84, 65, 15, 100, 52000, this.slotTwo * 10);
    drawVerticalBar(g, 146, 65, 15, 100, 52000, this.slotThree * 10);
    // The start label shows only under the same condition handlePointScreen checks. With all points
    // spent but a slot at 0, lines 209 and 210 are shown instead.
    if (this.pointsLeft == 0 && this.slotThree > 0 && this.slotOne > 0 && this.slotTwo > 0) {
      this.drawIcon(g, 0, 191, 3 + textBank.lines[2].length() * sceneCount, 12, 2);
    } else if (this.pointsLeft == 0) {
      this.drawIcon(g, 0, 178, 3 + textBank.lines[209].length() * sceneCount, 12, 209);
      this.drawIcon(g, 0, 191, 3 + textBank.lines[210].length() * sceneCount, 12, 210);
    }
    // A fixed label in the bottom-right corner, where the right soft key triggers the random
    // distribution in handlePointScreen.
    LocalizedStrings.drawText(g, 144, 192, "\u81ea\u52a8");
  }

  /**
   * Draws the blinking arrow that points at the selected option
   * of the current location.
   *
   * @param g the graphics context
   */
  private void drawOptionArrow(Graphics g) {
    // frameCount rises on every call, including on the map where nothing is drawn, and it sets the
    // blink phase below.
    ++this.frameCount;
    // Indexed by location (menuLevel - 1) and then by cursor. Each entry holds x, y and the arrow
    // frame in sprites[19]. Locations with three options leave the fourth entry at zero.
    short[][][] src = {
        {
        {
            85 , 95 , 4
        } , {
            110 , 115 , 5
        } , {
            90 , 180 , 7
        } , {
            0 , 0 , 0
        }
        } , {
        {
            60 , 105 , 5
        } , {
            90 , 110 , 6
        } , {
            90 , 175 , 7
        } , {
            0 , 0 , 0
        }
        } , {
        {
            32 , 55 , 5
        } , {
            110 , 35 , 5
        } , {
            90 , 180 , 7
        } , {
            0 , 0 , 0
        }
        } , {
        {
            50 , 110 , 2
        } , {
            20 , 100 , 5
        } , {
            90 , 180 , 7
        } , {
            0 , 0 , 0
        }
        } , {
        {
            50 , 110 , 7
        } , {
            120 , 135 , 6
        } , {
            90 , 180 , 7
        } , {
            0 , 0 , 0
        }
        } , {
        {
            105 , 115 , 6
        } , {
            25 , 55 , 6
        } , {
            90 , 180 , 7
        } , {
            0 , 0 , 0
        }
        } , {
        {
            80 , 110 , 3
        } , {
            107 , 100 , 3
        } , {
            88 , 75 , 3
        } , {
            90 , 180 , 7
        }
        } , {
        {
            150 , 55 , 6
        } , {
            60 , 140 , 4
        } , {
            90 , 90 , 6
        } , {
            90 , 175 , 7
        }
        }
    };
    // The map has no option arrow.
    if (this.menuLevel <= 0) {
      return;
    }
    // For four frames out of eight the arrow sits at its base point; in the other four it is drawn
    // 2 px away along its direction.
    if (this.frameCount % 8 < 4) {
      this.sprites[19].drawFrame(g, src[this.menuLevel - 1][this.cursor][0], src[this.menuLevel - 1][this.cursor][1], src[this.menuLevel - 1][this.cursor][2]);
      return;
    }
    byte dx = 0;
    byte dy = 0;
    // The frame number selects the shift: 0 and 3 move 2 px left, 1 and 2 move 2 px up, 4 and 6
    // move up and left, and 5, 7 and 8 move up and right. Example: frame 7 at (90, 180) is drawn
    // at (92, 178).
    if (src[this.menuLevel - 1][this.cursor][2] == 0 || src[this.menuLevel - 1][this.cursor][2] == 3) {
      dx = 2;
      dy = 0;
    } else if (src[this.menuLevel - 1][this.cursor][2] == 1 || src[this.menuLevel - 1][this.cursor][2] == 2) {
      dx = 0;
      dy = 2;
    } else if (src[this.menuLevel - 1][this.cursor][2] == 4 || src[this.menuLevel - 1][this.cursor][2] == 6) {
      dx = 2;
      dy = 2;
    } else if (src[this.menuLevel - 1][this.cursor][2] == 5 || src[this.menuLevel - 1][this.cursor][2] == 7 || src[this.menuLevel - 1][this.cursor][2] == 8) {
      dx = -2;
      dy = 2;
    }
    this.sprites[19].drawFrame(g, src[this.menuLevel - 1][this.cursor][0] - dx, src[this.menuLevel - 1][this.cursor][1] - dy, src[this.menuLevel - 1][this.cursor][2]);
  }

  /**
   * Draws the shop screen showing item prices and player money.
   *
   * @param g the graphics context
   */
  private void drawShop(Graphics g) {
    this.sprites[16].drawAt(g, 0, 0);
    drawHorizontalBar(g, 30, 80, 120, 40, 16777215, 100);
    // Frames 0-3 of sprites[22] show the selected gift, and frames 8-11 show the same gifts
    // unselected.
    for (byte i = 0; i < 4; ++i) {
      if (this.cursor == i) {
        this.sprites[22].drawFrame(g, 32 + 20 * i, 82, i);
      } else {
        this.sprites[22].drawFrame(g, 32 + 20 * i, 82, 8 + i);
      }
    }
    LocalizedStrings.drawText(g, 37, 104, "10");
    LocalizedStrings.drawText(g, 57, 104, "15");
    LocalizedStrings.drawText(g, 77, 104, "25");
    LocalizedStrings.drawText(g, 97, 104, "5");
    this.textBank.drawLine(g, 116, 87, 207);
    LocalizedStrings.drawText(g, 126, 104, "" + money);
    this.drawIcon(g, 0, 191, 3 + this.textBank.lines[2].length() * sceneCount, 12, 2);
    this.drawIcon(g, 176 - this.textBank.lines[5].length() * sceneCount - 5, 191, 3 + this.textBank.lines[5].length() * sceneCount, 12, 5);
  }

  /**
   * Draws the intro sequence.
   * The phase counter advances through the tutorial pages.
   *
   * @param g the graphics context
   */
  private void drawIntroScene(Graphics g) {
    // Each phase is a run of pages 80 frames apart, selected by phaseTick. Once the last page's
    // range has passed, the phase advances and phaseTick restarts, and that frame draws nothing
    // new. The last phase returns to the title menu.
    switch (this.phase) {
    case 0:
      if (this.phaseTick < 80) {
        this.sprites[10].drawAt(g, 0, 0);
        this.drawIcon(g, 1, 191, 3 + this.textBank.lines[2].length() * sceneCount, 12, 2);
        drawHorizontalBar(g, 5, 80, 166, 40, 16777215, 100);
        this.textBank.drawLine(g, 0, 85, 221, 2);
        this.textBank.drawLine(g, 0, 100, 222, 2);
      } else if (this.phaseTick < 160) {
        this.sprites[10].drawAt(g, 0, 0);
        this.drawIcon(g, 1, 191, 3 + this.textBank.lines[2].length() * sceneCount, 12, 2);
        drawHorizontalBar(g, 5, 80, 166, 40, 16777215, 100);
        this.textBank.drawLine(g, 0, 85, 223, 2);
        this.textBank.drawLine(g, 0, 100, 224, 2);
      } else if (this.phaseTick < 240) {
        this.sprites[10].drawAt(g, 0, 0);
        this.drawIcon(g, 1, 191, 3 + this.textBank.lines[2].length() * sceneCount, 12, 2);
        drawHorizontalBar(g, 5, 80, 166, 40, 16777215, 100);
        this.textBank.drawLine(g, 0, 82, 225, 2);
        this.textBank.drawLine(g, 0, 95, 226, 2);
        this.textBank.drawLine(g, 0, 108, 227, 2);
      } else if (this.phaseTick < 320) {
        this.sprites[10].drawAt(g, 0, 0);
        this.drawIcon(g, 1, 191, 3 + this.textBank.lines[2].length() * sceneCount, 12, 2);
        drawHorizontalBar(g, 5, 80, 166, 53, 16777215, 100);
        this.textBank.drawLine(g, 0, 82, 228, 2);
        this.textBank.drawLine(g, 0, 95, 229, 2);
        this.textBank.drawLine(g, 0, 108, 230, 2);
        this.textBank.drawLine(g, 0, 121, 231, 2);
      } else {
        ++this.phase;
        this.phaseTick = 0;
      }
      return;
    case 1:
      if (this.phaseTick < 80) {
        this.sprites[10].drawAt(g, 0, 0);
        // Blinks the highlighted building: it is drawn on 5 frames out of every 10.
        if (this.phaseTick % 10 < 5) {
          this.sprites[20].drawFrame(g, 52, 41, 4);
        }
      } else if (this.phaseTick < 160) {
        this.sprites[15].drawAt(g, 0, 0);
        this.drawIcon(g, 1, 191, 3 + this.textBank.lines[2].length() * sceneCount, 12, 2);
        this.drawIcon(g, 176 - this.textBank.lines[3].length() * sceneCount, 191, 3 + this.textBank.lines[3].length() * sceneCount, 12, 3);
        this.drawDateBox(g, 111, 0);
        this.drawTimeBox(g, 1, 0);
        if (this.phaseTick % 10 < 5) {
          this.sprites[19].drawFrame(g, 120, 135, 6);
        }
      } else if (this.phaseTick < 240) {
        this.sprites[21].drawAt(g, 0, 0);
        // Draws a speech box with a tail. The white rectangle's bottom edge is left open between x
        // 123 and 128, six white lines fill the tail down to (100, 70), and two black lines then
        // outline it. drawMeeting, drawActionResult and drawEndingScreen draw the same shape.
        g.setColor(16777215);
        g.fillRect(5, 10, 166, 37);
        g.setColor(0);
        g.drawLine(5, 10, 5 + 166, 10);
        g.drawLine(5, 10, 5, 10 + 37);
        g.drawLine(5 + 166, 10, 5 + 166, 10 + 37);
        g.drawLine(5, 10 + 37, 123, 10 + 37);
        g.drawLine(5 + 166, 10 + 37, 128, 10 + 37);
        g.setColor(16777215);
        g.drawLine(123, 47, 100, 70);
        g.drawLine(124, 47, 100, 70);
        g.drawLine(125, 47, 100, 70);
        g.drawLine(126, 47, 100, 70);
        g.drawLine(127, 47, 100, 70);
        g.drawLine(128, 47, 100, 70);
        g.setColor(0);
        g.drawLine(123, 47, 100, 70);
        g.drawLine(128, 47, 100, 70);
        for (byte i = 0; i < 4; ++i) {
          this.sprites[22].drawFrame(g, 81 + i * 20, 100, 4 + i);
        }
        // A sample character assembled directly from sprite frames, labelled with the name in
        // girlNames entry 1.
        this.sprites[2].drawFrame(g, 12, 111, 0);
        this.sprites[3].drawFrame(g, 18, 72, 2);
        this.sprites[4].drawFrame(g, 20, 83, 0);
        this.sprites[5].drawFrame(g, 10, 55, 1);
        drawHorizontalBar(g, 20, 153, 3 + GirlDiaryCanvas.girlNames[1].length() * sceneCount, 13, 16777215, 100);
        LocalizedStrings.drawText(g, 22, 155, GirlDiaryCanvas.girlNames[1]);
        this.textBank.drawLine(g, 10, 17, 122);
        this.textBank.drawLine(g, 10, 27, 123);
      } else if (this.phaseTick < 320) {
        this.sprites[21].drawAt(g, 0, 0);
        for (byte i = 0; i < 4; ++i) {
          this.sprites[22].drawFrame(g, 81 + i * 20, 100, 4 + i);
        }
        this.sprites[2].drawFrame(g, 12, 111, 0);
        this.sprites[3].drawFrame(g, 18, 72, 2);
        this.sprites[4].drawFrame(g, 20, 83, 0);
        this.sprites[5].drawFrame(g, 10, 55, 1);
        drawHorizontalBar(g, 5, 80, 166, 40, 16777215, 100);
        drawHorizontalBar(g, 20, 153, 3 + GirlDiaryCanvas.girlNames[1].length() * sceneCount, 13, 16777215, 100);
        LocalizedStrings.drawText(g, 22, 155, GirlDiaryCanvas.girlNames[1]);
        this.textBank.drawLine(g, 0, 82, 232, 2);
        this.textBank.drawLine(g, 0, 95, 233, 2);
        this.textBank.drawLine(g, 0, 108, 234, 2);
      } else if (this.phaseTick < 400) {
        this.sprites[21].drawAt(g, 0, 0);
        for (byte i = 0; i < 4; ++i) {
          this.sprites[22].drawFrame(g, 81 + i * 20, 100, 4 + i);
        }
        this.sprites[2].drawFrame(g, 12, 111, 0);
        this.sprites[3].drawFrame(g, 18, 72, 2);
        this.sprites[4].drawFrame(g, 20, 83, 0);
        this.sprites[5].drawFrame(g, 10, 55, 1);
        drawHorizontalBar(g, 5, 80, 166, 30, 16777215, 100);
        drawHorizontalBar(g, 20, 153, 3 + GirlDiaryCanvas.girlNames[1].length() * sceneCount, 13, 16777215, 100);
        LocalizedStrings.drawText(g, 22, 155, GirlDiaryCanvas.girlNames[1]);
        this.textBank.drawLine(g, 0, 85, 235, 2);
        this.textBank.drawLine(g, 0, 98, 236, 2);
      } else {
        ++this.phase;
        this.phaseTick = 0;
      }
      return;
    case 2:
      if (this.phaseTick < 80) {
        this.sprites[10].drawAt(g, 0, 0);
        if (this.phaseTick % 10 < 5) {
          this.sprites[20].drawFrame(g, -5, -16, 0);
        }
      } else if (this.phaseTick < 160) {
        this.sprites[11].drawAt(g, 0, 0);
        this.drawIcon(g, 1, 191, 3 + this.textBank.lines[2].length() * sceneCount, 12, 2);
        this.drawIcon(g, 176 - this.textBank.lines[4].length() * sceneCount - 5, 191, 3 + this.textBank.lines[4].length() * sceneCount, 12, 4);
        this.drawDateBox(g, 111, 0);
        this.drawTimeBox(g, 1, 0);
        if (this.phaseTick % 10 < 5) {
          this.sprites[19].drawFrame(g, 160, 170, 2);
        }
      } else if (this.phaseTick < 400) {
        // Pages 160 to 400 of this phase show a one-column copy of the stats layout with the
        // current stats. An explanation box over it changes its text at 240 and 320.
        g.setClip(0, 0, 176, 176 + 32);
        this.sprites[1].drawAt(g, 0, 0);
        this.sprites[27].drawAt(g, 5, 0);
        g.setColor(16777215);
        g.fillRect(3, 41, 170, 125);
        g.setColor(13119286);
        g.drawRect(3, 41, 170, 125);
        g.drawRect(5, 43, 166, 121);
        g.setColor(16697594);
        g.drawRect(4, 42, 168, 123);
        this.sprites[26].drawAt(g, 111, 139);
        for (byte i = 0; i < 6; ++i) {
          this.textBank.drawLine(g, 10, 10 * i + 48, 32 + i);
        }
        this.textBank.drawLine(g, 10, 108, 206);
        drawHorizontalBar(g, 65, 50, 100, 5, 15009038, this.strength / 100);
        drawHorizontalBar(g, 65, 60, 100, 5, 15009038, this.beauty / 100);
        drawHorizontalBar(g, 65, 70, 100, 5, 15009038, this.culture / 100);
        drawHorizontalBar(g, 65, 80, 100, 5, 15009038, this.humour / 100);
        drawHorizontalBar(g, 65, 90, 100, 5, 15009038, this.training / 100);
        drawHorizontalBar(g, 65, 100, 100, 5, 15009038, this.temperament / 100);
        // Energy 0-40 becomes 0-100. The division comes first, so energy 23 gives 5 × 10 = 50.
        drawHorizontalBar(g, 65, 110, 100, 5, 15009038, this.energy / 4 * 10);
        this.textBank.drawLine(g, 120, 128, 207);
        LocalizedStrings.drawText(g, 138, 143, "" + money);
        for (byte i = 0; i < 4; ++i) {
          this.sprites[22].drawFrame(g, 15 + 20 * i, 128, i);
        }
        LocalizedStrings.drawText(g, 23, 150, "" + itemCounts[0]);
        LocalizedStrings.drawText(g, 43, 150, "" + itemCounts[1]);
        LocalizedStrings.drawText(g, 63, 150, "" + itemCounts[2]);
        LocalizedStrings.drawText(g, 83, 150, "" + itemCounts[3]);
        this.textBank.drawLine(g, 60, 170, 5);
        this.textBank.drawLine(g, 60, 180, 217);
        this.textBank.drawLine(g, 60, 190, 11);
        this.drawIcon(g, 1, 191, 3 + this.textBank.lines[2].length() * sceneCount, 12, 2);
        drawHorizontalBar(g, 5, 80, 166, 40, 16777215, 100);
        if (this.phaseTick < 240) {
          this.textBank.drawLine(g, 0, 82, 237, 2);
          this.textBank.drawLine(g, 0, 95, 238, 2);
          this.textBank.drawLine(g, 0, 108, 239, 2);
        } else if (this.phaseTick < 320) {
          this.textBank.drawLine(g, 0, 82, 240, 2);
          this.textBank.drawLine(g, 0, 95, 241, 2);
          this.textBank.drawLine(g, 0, 108, 242, 2);
          if (this.phaseTick % 10 < 5) {
            this.sprites[19].drawFrame(g, 0, 130, 3);
            this.sprites[19].drawFrame(g, 130, 155, 1);
          }
        } else if (this.phaseTick < 400) {
          this.textBank.drawLine(g, 0, 85, 243, 2);
          this.textBank.drawLine(g, 0, 100, 244, 2);
          if (this.phaseTick % 10 < 5) {
            this.sprites[19].drawFrame(g, 33, 32, 7);
          }
        }
      } else {
        ++this.phase;
        this.phaseTick = 0;
      }
      return;
    case 3:
      if (this.phaseTick < 80) {
        this.sprites[10].drawAt(g, 0, 0);
        if (this.phaseTick % 10 < 5) {
          this.sprites[20].drawFrame(g, 45, -13, 1);
        }
      } else if (this.phaseTick < 160) {
        this.sprites[12].drawAt(g, 0, 0);
        this.drawIcon(g, 1, 191, 3 + this.textBank.lines[2].length() * sceneCount, 12, 2);
        this.drawIcon(g, 176 - this.textBank.lines[3].length() * sceneCount, 191, 3 + this.textBank.lines[3].length() * sceneCount, 12, 3);
        this.drawDateBox(g, 111, 0);
        this.drawTimeBox(g, 1, 0);
        if (this.phaseTick % 10 < 5) {
          this.sprites[19].drawFrame(g, 115, 150, 5);
        }
      } else if (this.phaseTick < 240) {
        this.sprites[12].drawAt(g, 0, 0);
        this.drawIcon(g, 1, 191, 3 + this.textBank.lines[2].length() * sceneCount, 12, 2);
        this.drawIcon(g, 176 - this.textBank.lines[3].length() * sceneCount, 191, 3 + this.textBank.lines[3].length() * sceneCount, 12, 3);
        this.drawDateBox(g, 111, 0);
        this.drawTimeBox(g, 1, 0);
        drawHorizontalBar(g, 5, 80, 166, 40, 16777215, 100);
        this.textBank.drawLine(g, 0, 95, 245, 2);
        if (this.phaseTick % 10 < 5) {
          this.sprites[19].drawFrame(g, 10, 16, 4);
        }
      } else if (this.phaseTick < 320) {
        this.sprites[12].drawAt(g, 0, 0);
        this.drawIcon(g, 1, 191, 3 + this.textBank.lines[2].length() * sceneCount, 12, 2);
        this.drawIcon(g, 176 - this.textBank.lines[3].length() * sceneCount - 5, 191, 3 + this.textBank.lines[3].length() * sceneCount, 12, 3);
        this.drawDateBox(g, 111, 0);
        this.drawTimeBox(g, 1, 0);
        drawHorizontalBar(g, 5, 75, 166, 57, 16777215, 100);
        this.textBank.drawLine(g, 0, 78, 246, 2);
        this.textBank.drawLine(g, 0, 90, 247, 2);
        this.textBank.drawLine(g, 0, 102, 248, 2);
        this.textBank.drawLine(g, 0, 114, 249, 2);
        if (this.phaseTick % 10 < 5) {
          this.sprites[19].drawFrame(g, 158, 170, 2);
        }
      } else if (this.phaseTick < 400) {
        this.sprites[12].drawAt(g, 0, 0);
        this.drawIcon(g, 1, 191, 3 + this.textBank.lines[2].length() * sceneCount, 12, 2);
        this.drawIcon(g, 176 - this.textBank.lines[3].length() * sceneCount - 5, 191, 3 + this.textBank.lines[3].length() * sceneCount, 12, 3);
        this.drawDateBox(g, 111, 0);
        this.drawTimeBox(g, 1, 0);
        if (this.phaseTick % 10 < 5) {
          this.sprites[19].drawFrame(g, 30, 135, 5);
        }
        drawHorizontalBar(g, 5, 75, 166, 40, 16777215, 100);
        this.textBank.drawLine(g, 0, 78, 250, 2);
        this.textBank.drawLine(g, 0, 90, 251, 2);
      } else if (this.phaseTick < 480) {
        this.sprites[12].drawAt(g, 0, 0);
        this.drawIcon(g, 1, 191, 3 + this.textBank.lines[2].length() * sceneCount, 12, 2);
        this.drawIcon(g, 176 - this.textBank.lines[3].length() * sceneCount - 5, 191, 3 + this.textBank.lines[3].length() * sceneCount, 12, 3);
        this.drawDateBox(g, 111, 0);
        this.drawTimeBox(g, 1, 0);
        // A sample stat-change panel with fixed numbers and arrows, in the layout drawStatChanges
        // uses.
        drawHorizontalBar(g, 10, 40, 110, 65, 16777215, 100);
        this.textBank.drawLine(g, 15, 45, 32);
        LocalizedStrings.drawText(g, 55, 45, ":60");
        LocalizedStrings.drawText(g, 100, 45, "57");
        this.sprites[19].drawFrame(g, 80, 45, 6);
        this.textBank.drawLine(g, 15, 65, 33);
        LocalizedStrings.drawText(g, 55, 65, ":41");
        LocalizedStrings.drawText(g, 100, 65, "49");
        this.sprites[19].drawFrame(g, 80, 65, 8);
        this.textBank.drawLine(g, 15, 85, 35);
        LocalizedStrings.drawText(g, 55, 85, ":27");
        LocalizedStrings.drawText(g, 100, 85, "29");
        this.sprites[19].drawFrame(g, 80, 85, 8);
        if (this.phaseTick % 10 < 5) {
          this.sprites[19].drawFrame(g, 123, 50, 4);
        }
      } else if (this.phaseTick < 560) {
        this.sprites[12].drawAt(g, 0, 0);
        this.drawIcon(g, 1, 191, 3 + this.textBank.lines[2].length() * sceneCount, 12, 2);
        this.drawIcon(g, 176 - this.textBank.lines[3].length() * sceneCount - 5, 191, 3 + this.textBank.lines[3].length() * sceneCount, 12, 3);
        this.drawDateBox(g, 111, 0);
        this.drawTimeBox(g, 1, 0);
        drawHorizontalBar(g, 5, 75, 166, 40, 16777215, 100);
        this.textBank.drawLine(g, 0, 78, 252, 2);
        this.textBank.drawLine(g, 0, 90, 253, 2);
      } else if (this.phaseTick < 640) {
        this.sprites[12].drawAt(g, 0, 0);
        this.drawIcon(g, 1, 191, 3 + this.textBank.lines[2].length() * sceneCount, 12, 2);
        this.drawIcon(g, 176 - this.textBank.lines[3].length() * sceneCount - 5, 191, 3 + this.textBank.lines[3].length() * sceneCount, 12, 3);
        this.drawDateBox(g, 111, 0);
        this.drawTimeBox(g, 1, 0);
        drawHorizontalBar(g, 5, 75, 166, 57, 16777215, 100);
        this.textBank.drawLine(g, 0, 78, 254, 2);
        this.textBank.drawLine(g, 0, 90, 255, 2);
        this.textBank.drawLine(g, 0, 102, 256, 2);
        this.textBank.drawLine(g, 0, 114, 257, 2);
      } else if (this.phaseTick < 720) {
        this.sprites[10].drawAt(g, 0, 0);
        drawHorizontalBar(g, 5, 80, 166, 25, 16777215, 100);
        this.textBank.drawLine(g, 0, 87, 258, 2);
      } else {
        // The tutorial ends by returning to the title menu, with the intro reset to phase 1.
        this.cursor = 0;
        this.screenId = 2;
        this.subScreen = 0;
        this.phaseTick = 0;
        this.phase = 1;
      }
      return;
    }
  }

  /**
   * Draws the character selection screen with the selected character's hearts.
   *
   * @param g the graphics context
   */
  private void drawGirlSelect(Graphics g) {
    int starCount = 0;
    this.sprites[21].drawAt(g, 0, 0);
    this.drawGirl(g, 50, 60, girlIndex);
    this.sprites[19].drawFrame(g, 0, 104, 0);
    this.sprites[19].drawFrame(g, 161, 104, 3);
    // One star per 20 hearts, capped at five: 45 hearts give 2 stars and 110 give 5. Filled stars
    // use frame 0 of sprites[25] and empty ones frame 1.
    starCount = this.girlData[this.girlIndex][7] / 20;
    if (starCount > 5) {
      starCount = 5;
    }
    for (int i = 0; i < 5; ++i) {
      if (i < starCount) {
        this.sprites[25].drawFrame(g, 43 + i * 16, 40, 0);
      } else {
        this.sprites[25].drawFrame(g, 43 + i * 16, 40, 1);
      }
    }
    this.drawIcon(g, 0, 191, 3 + this.textBank.lines[2].length() * sceneCount, 12, 2);
    this.drawIcon(g, 176 - this.textBank.lines[5].length() * sceneCount - 5, 191, 3 + this.textBank.lines[5].length() * sceneCount, 12, 5);
  }

  /**
   * Draws the date box (month label and day of month).
   *
   * @param g the graphics context
   * @param x left coordinate of the box
   * @param y top coordinate of the box
   */
  private void drawDateBox(Graphics g, int x, int y) {
    int imageIdx = 1;
    byte n;
    // The game starts on the 15th; past day 16 the second month begins
    if (dayCount <= 16) {
      // Example: dayCount 0 shows 15 and dayCount 16 shows 31.
      n = (byte) (15 + dayCount);
    } else {
      // Past day 16 the day number restarts: dayCount 17 gives 17 - 31 + 15 = 1, and dayCount 30
      // gives 14.
      n = (byte) (dayCount - 31 + 15);
      imageIdx = 2;
    }
    g.setClip(x, y, 75, 20);
    g.setColor(16777215);
    g.fillRect(x, y, 73, 18);
    g.setColor(0);
    g.drawRect(x, y, 73, 18);
    LocalizedStrings.drawText(g, x + 35, y + 2, "" + n + " \u65e5");
    if (imageIdx == 1) {
      this.textBank.drawLine(g, x + 3, y + 2, 204);
    }
    if (imageIdx == 2) {
      this.textBank.drawLine(g, x + 3, y + 2, 205);
    }
  }

  /**
   * Draws the action selection screen, or the result text when the last
   * result is 200.
   *
   * @param g the graphics context
   */
  private void drawActionResult(Graphics g) {
    // Building positions for the map frames, indexed by the cursor of the action selection screen.
    byte[][] positionOffset = {
        {
        7 , 77
        } , {
        49 , -10
        } , {
        100 , 8
        } , {
        -8 , 30
        } , {
        72 , 39
        } , {
        -4 , -14
        } , {
        51 , 124
        } , {
        104 , 92
        }
    };
    // While lastResult is 200, only the result text and the character are shown;
    // handleActionSelect clears the value on the first confirm.
    if (this.lastResult == 200) {
      this.sprites[21].drawAt(g, 0, 0);
      g.setColor(16777215);
      g.fillRect(5, 10, 166, 37);
      g.setColor(0);
      g.drawLine(5, 10, 5 + 166, 10);
      g.drawLine(5, 10, 5, 10 + 37);
      g.drawLine(5 + 166, 10, 5 + 166, 10 + 37);
      g.drawLine(5, 10 + 37, 123, 10 + 37);
      g.drawLine(5 + 166, 10 + 37, 128, 10 + 37);
      g.setColor(16777215);
      g.drawLine(123, 47, 100, 70);
      g.drawLine(124, 47, 100, 70);
      g.drawLine(125, 47, 100, 70);
      g.drawLine(126, 47, 100, 70);
      g.drawLine(127, 47, 100, 70);
      g.drawLine(128, 47, 100, 70);
      g.setColor(0);
      g.drawLine(123, 47, 100, 70);
      g.drawLine(128, 47, 100, 70);
      this.drawIcon(g, 0, 191, 3 + this.textBank.lines[2].length() * sceneCount, 12, 2);
      this.drawGirl(g, 10, 55, girlIndex);
      this.textBank.drawLine(g, 10, 22, this.lastResult);
    } else {
      this.sprites[10].drawAt(g, 0, 0);
      this.sprites[20].drawFrame(g, positionOffset[this.cursor][0], positionOffset[this.cursor][1], this.cursor);
      // The label width comes from the line length, trimmed by 2 px for cursors 1 and 7, and the
      // label is then centred on the 176 px screen.
      int len = this.textBank.lines[38 + this.cursor].length() * sceneCount + 2 + (this.cursor == 1 || this.cursor == 7 ? -2 : 0);
      this.drawIcon(g, (176 - len) / 2, 191, len, 12, 38 + this.cursor);
      this.drawIcon(g, 1, 191, 3 + this.textBank.lines[2].length() * sceneCount, 12, 2);
      this.drawIcon(g, 176 - this.textBank.lines[5].length() * sceneCount - 5, 191, 3 + this.textBank.lines[5].length() * sceneCount, 12, 3);
      this.drawDateBox(g, 119, 0);
      this.drawTimeBox(g, 0, 0);
    }
  }

  /**
   * Draws the map (menu level 0) or the current location with its options,
   * then the date, time and any popup.
   *
   * @param g the graphics context
   */
  private void drawMenuScreen(Graphics g) {
    // Positions of the eight building frames on the map, indexed by the map cursor.
    byte[][] iconPos = {
        {
        9 , 75
        } , {
        48 , 30
        } , {
        97 , 0
        } , {
        -10 , 34
        } , {
        113 , 80
        } , {
        5 , -4
        } , {
        16 , 126
        } , {
        96 , 112
        }
    };
    short[][] textPos = {
        {
        46 , 47 , 0
        } , {
        48 , 49 , 0
        } , {
        50 , 51 , 0
        } , {
        47 , 54 , 0
        } , {
        52 , 53 , 0
        } , {
        54 , 55 , 0
        } , {
        56 , 57 , 58
        } , {
        54 , 107 , 59
        }
    };
    if (this.menuLevel == 0) {
      this.sprites[10].drawAt(g, 0, 0);
      this.sprites[20].drawFrame(g, iconPos[this.cursor][0], iconPos[this.cursor][1], this.cursor);
      // The label is padded by 4 px and centred on the 176 px screen.
      int len = this.textBank.lines[38 + this.cursor].length() * sceneCount + 4;
      this.drawIcon(g, (176 - len) / 2, 191, len, 12, 38 + this.cursor);
    } else {
      // Locations 1-8 use the backgrounds sprites[11] to sprites[18]; sprites[10] is the map.
      this.sprites[10 + this.menuLevel].drawAt(g, 0, 0);
      this.drawOptionArrow(g);
      // The last option of a location is the way back to the map, as tryAction treats it.
      if (this.cursor == menuSizes[this.menuLevel] - 1) {
        int len = this.textBank.lines[5].length() * sceneCount + 3;
        this.drawIcon(g, (176 - len) / 2, 191, len, 16, 5);
      } else {
        int len = this.textBank.lines[textPos[this.menuLevel - 1][this.cursor]].length() * sceneCount + 2;
        this.drawIcon(g, (176 - len) / 2, 191, len, 16, textPos[this.menuLevel - 1][this.cursor]);
      }
    }
    this.drawIcon(g, 1, 191, 3 + this.textBank.lines[2].length() * sceneCount, 12, 2);
    // At location 1 the right soft key opens the stats and save panel, so its label differs from
    // the one at other locations.
    if (this.menuLevel == 1) {
      this.drawIcon(g, 176 - this.textBank.lines[4].length() * sceneCount, 191, 3 + this.textBank.lines[4].length() * sceneCount, 12, 4);
    } else {
      this.drawIcon(g, 176 - this.textBank.lines[3].length() * sceneCount, 191, 3 + this.textBank.lines[3].length() * sceneCount, 12, 3);
    }
    this.drawDateBox(g, 100, 0);
    this.drawTimeBox(g, 1, 0);
    // The popup is drawn last so that it lies over the scene.
    this.drawPopup(g);
  }

  /**
   * Draws popup/dialog overlays based on the current popupType
   * and counts down the popup timer.
   *
   * @param g the graphics context
   */
  private void drawPopup(Graphics g) {
    switch (this.popupType) {
    case 0:
      return;
    case 1:
      drawStatsPanel(g);
      break;
    case 2:
      g.setColor(255, 255, 255);
      // A white oval reaching 20 px past the text on each side, centred on the message; it is
      // outlined after the text is drawn.
      g.fillArc((176 - this.textBank.lines[89].length() * sceneCount) / 2 - 20, 96, this.textBank.lines[89].length() * sceneCount + 40, 26, 0, 360);
      this.drawIcon(g, (176 - this.textBank.lines[89].length() * sceneCount) / 2, 101, this.textBank.lines[89].length() * sceneCount, 12, 89);
      g.drawArc((176 - this.textBank.lines[89].length() * sceneCount) / 2 - 20, 96, this.textBank.lines[89].length() * sceneCount + 40, 26, 0, 360);
      break;
    case 3:
      drawDescription(g);
      break;
    case 4:
      this.drawIcon(g, (176 - this.textBank.lines[91].length() * sceneCount) / 2, 101, this.textBank.lines[91].length() * sceneCount, 12, 91);
      break;
    case 8:
      if (this.popupTimer == 1) {
        drawStatChanges(g, this.prevStrength, this.prevBeauty, this.prevHumour, this.prevCulture, this.prevTraining, this.prevTemperament, this.prevEnergy, this.prevMoney, this.prevHearts);
        break;
      }
      break;
    case 16:
      g.setColor(255, 255, 255);
      g.fillArc((176 - this.textBank.lines[90].length() * sceneCount) / 2 - 20, 96, this.textBank.lines[90].length() * sceneCount + 40, 26, 0, 360);
      this.drawIcon(g, (176 - this.textBank.lines[90].length() * sceneCount) / 2, 101, this.textBank.lines[90].length() * sceneCount, 12, 90);
      g.drawArc((176 - this.textBank.lines[90].length() * sceneCount) / 2 - 20, 96, this.textBank.lines[90].length() * sceneCount + 40, 26, 0, 360);
    }
    // In-game popups open with a timer of 1 and inPopup set. The timer counts down only after the
    // player closes the popup, so the type is cleared on the first frame after closing.
    if (this.popupTimer > 0) {
      if (!this.inPopup) {
        --this.popupTimer;
      }
      if (this.popupTimer == 0) {
        this.popupType = 0;
      }
    }
  }

  /**
   * Draws the player stats panel (stat bars, money and items).
   *
   * @param g the graphics context
   */
  private void drawStatsPanel(Graphics g) {
    g.setClip(0, 0, 176, 176 + 32);
    this.sprites[1].drawAt(g, 0, 0);
    this.sprites[27].drawAt(g, 5, 0);
    g.setColor(16777215);
    g.fillRect(3, 41, 170, 125);
    g.setColor(13119286);
    g.drawRect(3, 41, 170, 125);
    g.drawRect(5, 43, 166, 121);
    g.setColor(16697594);
    g.drawRect(4, 42, 168, 123);
    this.sprites[26].drawAt(g, 111, 139);
    // The first four stat labels fill the left column 18 px apart, and the last two start the
    // right column.
    for (byte i = 0; i < 6; ++i) {
      if (i < 4) {
        this.textBank.drawLine(g, 10, 18 * i + 48, 32 + i);
        continue;
      }
      this.textBank.drawLine(g, 100, 18 * (i - 4) + 48, 32 + i);
    }
    this.textBank.drawLine(g, 100, 84, 206);
    drawHorizontalBar(g, 45, 55, 33, 5, 15009038, this.strength / 100);
    drawHorizontalBar(g, 45, 73, 33, 5, 15009038, this.beauty / 100);
    drawHorizontalBar(g, 45, 91, 33, 5, 15009038, this.culture / 100);
    drawHorizontalBar(g, 45, 109, 33, 5, 15009038, this.humour / 100);
    drawHorizontalBar(g, 133, 55, 30, 5, 15009038, this.training / 100);
    drawHorizontalBar(g, 133, 73, 30, 5, 15009038, this.temperament / 100);
    // Energy 40 gives 10 × 10 / 3 = 33 here.
    drawHorizontalBar(g, 133, 91, 30, 5, 15009038, this.energy / 4 * 10 / 3);
    this.textBank.drawLine(g, 120, 120, 207);
    LocalizedStrings.drawText(g, 138, 143, "" + money);
    for (byte i = 0; i < 4; ++i) {
      this.sprites[22].drawFrame(g, 15 + 20 * i, 128, i);
    }
    LocalizedStrings.drawText(g, 23, 150, "" + itemCounts[0]);
    LocalizedStrings.drawText(g, 43, 150, "" + itemCounts[1]);
    LocalizedStrings.drawText(g, 63, 150, "" + itemCounts[2]);
    LocalizedStrings.drawText(g, 83, 150, "" + itemCounts[3]);
    this.drawIcon(g, 1, 190, 3 + this.textBank.lines[2].length() * sceneCount, 12, 2);
    this.textBank.drawLine(g, 60, 170, 5);
    this.textBank.drawLine(g, 60, 183, 11);
    // The arrow points at one of the two bottom choices. Cursor 0 closes the panel and cursor 1
    // saves and returns to the title, as handleLocationInput handles them.
    this.sprites[19].drawFrame(g, 40, 170 + 14 * this.cursor, 3);
  }

  /**
   * Draws the description panel of the selected map location or option.
   *
   * @param g the graphics context
   */
  private void drawDescription(Graphics g) {
    // For each location, the text line indices of its option descriptions, indexed by cursor.
    short[][] menuStrings = {
        {
        92 , 93 , 77
        } , {
        66 , 66 , 77
        } , {
        64 , 98 , 77
        } , {
        94 , 63 , 77
        } , {
        118 , 116 , 77
        } , {
        91 , 71 , 77
        } , {
        96 , 96 , 112
        } , {
        114 , 115 , 116
        }
    };
    if (this.menuLevel == 0) {
      drawHorizontalBar(g, 10, 69, 156, 40, 16777215, 100);
      this.textBank.drawAligned(g, 0, 72, 60 + this.cursor * 2, 2);
      this.textBank.drawAligned(g, 0, 89, 60 + this.cursor * 2 + 1, 2);
    } else {
      // When a location's first two entries are exactly 2 apart, each option gets two lines, its
      // entry and the one after it. Otherwise one block is drawn through drawAligned.
      int ntc = menuStrings[this.menuLevel - 1][1] - menuStrings[this.menuLevel - 1][0];
      drawHorizontalBar(g, 10, 69, 156, 75, 16777215, 100);
      if (ntc == 2) {
        if (this.cursor == menuSizes[this.menuLevel] - 1) {
          this.textBank.drawLine(g, 0, -18, 77, 3);
        } else {
          this.textBank.drawAligned(g, 0, 74, menuStrings[this.menuLevel - 1][this.cursor], 2);
          this.textBank.drawAligned(g, 0, 91, menuStrings[this.menuLevel - 1][this.cursor] + 1, 2);
        }
      } else if (this.cursor == menuSizes[this.menuLevel] - 1) {
        this.textBank.drawAligned(g, 0, -18, 77, 3);
      } else {
        this.textBank.drawAligned(g, 0, -18, menuStrings[this.menuLevel - 1][this.cursor], 3);
      }
      // Location 1 and the back option show nothing further.
      if (this.menuLevel == 1 || this.cursor == menuSizes[this.menuLevel] - 1) {
        return;
      }
      this.textBank.drawAligned(g, 0, 108, 76, 2);
      switch (this.menuLevel) {
      case 2:
        if (this.cursor == 0) {
          this.textBank.drawAligned(g, -25, 125, 82, 2);
          this.textBank.drawAligned(g, 25, 125, 87, 2);
          break;
        }
        this.textBank.drawAligned(g, -25, 125, 79, 2);
        this.textBank.drawAligned(g, 25, 125, 84, 2);
        break;
      case 3:
        this.textBank.drawAligned(g, -25, 125, 79, 2);
        this.textBank.drawAligned(g, 25, 125, 85, 2);
        break;
      case 4:
        this.textBank.drawAligned(g, -25, 125, 80, 2);
        if (this.cursor == 0) {
          this.textBank.drawAligned(g, 25, 125, 86, 2);
          break;
        }
        this.textBank.drawAligned(g, 25, 125, 87, 2);
        break;
      case 5:
        this.textBank.drawAligned(g, -25, 125, 78, 2);
        this.textBank.drawAligned(g, 25, 125, 87, 2);
        break;
      case 6:
        this.textBank.drawAligned(g, -25, 125, 78, 2);
        if (this.cursor == 0) {
          this.textBank.drawAligned(g, 25, 125, 85, 2);
          break;
        }
        this.textBank.drawAligned(g, 25, 125, 84, 2);
        break;
      case 7:
        this.textBank.drawAligned(g, -25, 125, 82, 2);
        this.textBank.drawAligned(g, 25, 125, 87, 2);
        break;
      case 8:
        if (this.cursor == 1) {
          this.textBank.drawAligned(g, -25, 125, 81, 2);
        } else {
          this.textBank.drawAligned(g, -25, 125, 79, 2);
        }
        this.textBank.drawAligned(g, 25, 125, 86, 2);
        break;
      }
    }
  }

  /**
   * Draws the stat change panel (comparing before/after values).
   *
   * @param g the graphics context
   */
  private void drawStatChanges(Graphics g, short oldStrength, short oldBeauty, short oldHumour, short oldCulture, short oldTraining, short oldTemperament, short oldEnergy, short oldMoney, short oldHearts) {
    int startY = 45;
    // The count starts at 1 for the energy row, which is always drawn, and each changed value adds
    // a 20 px row. Example: a change in strength and money gives 3 rows and a panel 70 px high.
    byte cnt = 1;
    if (oldStrength != this.strength) {
      // Strength is the first test, so setting 2 here has the same effect as an increment from 1.
      cnt = 2;
    }
    if (oldBeauty != this.beauty) {
      ++cnt;
    }
    if (oldHumour != this.humour) {
      ++cnt;
    }
    if (oldCulture != this.culture) {
      ++cnt;
    }
    if (oldTraining != this.training) {
      ++cnt;
    }
    if (oldTemperament != this.temperament) {
      ++cnt;
    }
    if (oldMoney != this.money) {
      ++cnt;
    }
    if (oldHearts != this.girlData[this.girlIndex][7]) {
      ++cnt;
    }
    drawHorizontalBar(g, 20, 40, 110, 20 * cnt + 10, 16777215, 100);
    if (oldStrength != this.strength) {
      this.textBank.drawLine(g, 25, 45, 32);
      // Stats are shown in hundreds, so 4530 shows as 45; money, hearts and energy are shown raw.
      LocalizedStrings.drawText(g, 65, 45, ":" + oldStrength / 100);
      LocalizedStrings.drawText(g, 110, 45, "" + this.strength / 100);
      // Arrow frame 8 marks a rise or no change, and frame 6 marks a fall.
      if (this.strength >= oldStrength) {
        this.sprites[19].drawFrame(g, 90, 45, 8);
      } else {
        this.sprites[19].drawFrame(g, 90, 45, 6);
      }
      startY += 20;
    }
    if (oldBeauty != this.beauty) {
      this.textBank.drawLine(g, 25, startY, 33);
      LocalizedStrings.drawText(g, 65, startY, ":" + oldBeauty / 100);
      LocalizedStrings.drawText(g, 110, startY, "" + this.beauty / 100);
      if (this.beauty >= oldBeauty) {
        this.sprites[19].drawFrame(g, 90, startY, 8);
      } else {
        this.sprites[19].drawFrame(g, 90, startY, 6);
      }
      startY += 20;
    }
    if (oldHumour != this.humour) {
      this.textBank.drawLine(g, 25, startY, 35);
      LocalizedStrings.drawText(g, 65, startY, ":" + oldHumour / 100);
      LocalizedStrings.drawText(g, 110, startY, "" + this.humour / 100);
      if (this.humour >= oldHumour) {
        this.sprites[19].drawFrame(g, 90, startY, 8);
      } else {
        this.sprites[19].drawFrame(g, 90, startY, 6);
      }
      startY += 20;
    }
    if (oldCulture != this.culture) {
      this.textBank.drawLine(g, 25, startY, 34);
      LocalizedStrings.drawText(g, 65, startY, ":" + oldCulture / 100);
      LocalizedStrings.drawText(g, 110, startY, "" + this.culture / 100);
      if (this.culture >= oldCulture) {
        this.sprites[19].drawFrame(g, 90, startY, 8);
      } else {
        this.sprites[19].drawFrame(g, 90, startY, 6);
      }
      startY += 20;
    }
    if (oldTraining != this.training) {
      this.textBank.drawLine(g, 25, startY, 36);
      LocalizedStrings.drawText(g, 65, startY, ":" + oldTraining / 100);
      LocalizedStrings.drawText(g, 110, startY, "" + this.training / 100);
      if (this.training >= oldTraining) {
        this.sprites[19].drawFrame(g, 90, startY, 8);
      } else {
        this.sprites[19].drawFrame(g, 90, startY, 6);
      }
      startY += 20;
    }
    if (oldTemperament != this.temperament) {
      this.textBank.drawLine(g, 25, startY, 37);
      LocalizedStrings.drawText(g, 65, startY, ":" + oldTemperament / 100);
      LocalizedStrings.drawText(g, 110, startY, "" + this.temperament / 100);
      if (this.temperament >= oldTemperament) {
        this.sprites[19].drawFrame(g, 90, startY, 8);
      } else {
        this.sprites[19].drawFrame(g, 90, startY, 6);
      }
      startY += 20;
    }
    if (oldMoney != this.money) {
      this.textBank.drawLine(g, 25, startY, 207);
      LocalizedStrings.drawText(g, 65, startY, ":" + oldMoney);
      LocalizedStrings.drawText(g, 110, startY, "" + this.money);
      if (this.money >= oldMoney) {
        this.sprites[19].drawFrame(g, 90, startY, 8);
      } else {
        this.sprites[19].drawFrame(g, 90, startY, 6);
      }
      startY += 20;
    }
    if (oldHearts != this.girlData[this.girlIndex][7]) {
      // The hearts row uses the heart sprite in place of a text label.
      this.sprites[25].drawFrame(g, 34, startY - 3, 0);
      LocalizedStrings.drawText(g, 65, startY, ":" + oldHearts);
      LocalizedStrings.drawText(g, 110, startY, "" + this.girlData[this.girlIndex][7]);
      if (this.girlData[this.girlIndex][7] >= oldHearts) {
        this.sprites[19].drawFrame(g, 90, startY, 8);
      } else {
        this.sprites[19].drawFrame(g, 90, startY, 6);
      }
      startY += 20;
    }
    // Energy is always the last row and is shown even when unchanged.
    this.textBank.drawLine(g, 25, startY, 206);
    LocalizedStrings.drawText(g, 65, startY, ":" + oldEnergy);
    LocalizedStrings.drawText(g, 110, startY, "" + this.energy);
    if (this.energy >= oldEnergy) {
      this.sprites[19].drawFrame(g, 90, startY, 8);
    } else {
      this.sprites[19].drawFrame(g, 90, startY, 6);
    }
  }

  /**
   * Draws the loading screen.
   *
   * @param g the graphics context
   */
  private void loadingScreen(Graphics g) {
    g.setClip(0, 0, 176, 176 + 32);
    switch (this.phase) {
    case 0:
    case 1:
      // Both phases show the intro picture with a fixed string at the top.
      this.sprites[28].drawAt(g, 0, 0);
      g.setColor(0);
      g.drawString("\u8f7d\u5165\u4e2d...", 88, 10, Graphics.TOP | Graphics.HCENTER);
      break;
    }
    // && binds tighter than ||, so phase 0 always draws the label and phase 1 blinks it, 10 frames
    // on and 10 off.
    if (this.phase == 0 || this.phase == 1 && this.phaseTick % 20 < 10) {
      this.drawIcon(g, 1, 191, 3 + this.textBank.lines[2].length() * sceneCount, 12, 2);
    }
    // phaseTick is wrapped back after 3000 frames so that it stays small while the screen waits
    // for a key.
    if (this.phaseTick > 3000) {
      this.phaseTick = 0;
    }
  }

  /**
   * Draws the title screen and its sub-screens (menu, sound, help, about).
   *
   * @param g the graphics context
   */
  private void drawTitleScreen(Graphics g) {
    this.sprites[28].drawAt(g, 0, 0);
    switch (this.subScreen) {
    case 0:
      this.drawIcon(g, 1, 191, 3 + this.textBank.lines[2].length() * sceneCount, 12, 2);
      if (this.cursor == 0) {
        this.cursor = 1;
      }
      // scrollX grows by 4 per frame, sliding the logo in from x 196 until it reaches x 0 after 49
      // frames. From then on the heart at (62, 134) blinks.
      this.scrollX += 4;
      if (this.fadeLevel > 100) {
        this.fadeLevel = 100;
      }
      g.setClip(0, 0, 176, 176 + 32);
      if (this.cursor == 0 && (176 - this.scrollX < 0 ? 0 : 176 - this.scrollX) == 0) {
        this.bobOffset += this.bobStep;
        if (GirlDiaryCanvas.abs(this.bobOffset) > 2) {
          this.bobStep = (byte) (-this.bobStep);
        }
        g.setColor(0);
      } else {
        g.setColor(0);
      }
      ++this.tick;
      for (byte index = 0; index < 1; ++index) {
        this.sprites[27].drawAt(g, 196 - this.scrollX + index * 18 < 0 ? 0 : 196 - this.scrollX + index * 18, 108 + 18 * index);
      }
      if (this.scrollX >= 196 && this.tick % 20 < 10) {
        g.setClip(62, 134, 15, 15);
        this.sprites[25].drawAt(g, 62, 134);
        g.setClip(0, 0, 176, 176 + 32);
      }
      g.drawImage(buttonImage, 88, 186, Graphics.TOP | Graphics.HCENTER);
      // An arrow press starts a three-frame animation: blinkStep 0 and 2 draw the cursor image at
      // x 88, step 1 draws it at x 87, and after step 2 both flags clear.
      if (this.flashRight || this.flashLeft) {
        g.setClip(58, 0, 60, 176 + 32);
        if (this.blinkStep == 0 || this.blinkStep == 2 || this.blinkStep == 4) {
          g.drawImage(cursorImage, 88, 188, Graphics.TOP | Graphics.HCENTER);
        }
        if (this.blinkStep == 1 || this.blinkStep == 3) {
          g.drawImage(cursorImage, 87, 188, Graphics.TOP | Graphics.HCENTER);
        }
        g.setClip(0, 0, 176, 176 + 32);
        if (this.flashRight) {
          g.drawImage(overlayImage, 126, 186, Graphics.TOP | Graphics.HCENTER);
        }
        if (this.flashLeft) {
          g.drawImage(badgeImage, 50, 186, Graphics.TOP | Graphics.HCENTER);
        }
        if (++this.blinkStep > 2) {
          this.flashRight = false;
          this.flashLeft = false;
          this.blinkStep = 0;
        }
      } else {
        LocalizedStrings.drawCenteredText(g, 88, 189, this.textBank.lines[6 + this.cursor - 1]);
      }
      if (this.popupTimer > 0) {
        this.drawIcon(g, (176 - this.textBank.lengthOf(216) * 16) / 2, 104, (this.textBank.lengthOf(216) + 1) * 16, 15, 216);
      }
      return;
    case 1:
      this.fadeLevel = 0;
      this.sprites[1].drawAt(g, 0, 0);
      g.setClip(0, 0, 176, 176 + 32);
      g.setColor(0);
      g.drawString("\u4fee\u6539", 1, 207, Graphics.BOTTOM | Graphics.LEFT);
      this.sprites[27].drawAt(g, 5, 7);
      this.textBank.drawLine(g, -37, 100, 217, 2);
      if (soundEnabled) {
        this.textBank.drawLine(g, 70 + this.textBank.lengthOf(217) * 16, 100, 0);
      } else {
        this.textBank.drawLine(g, 70 + this.textBank.lengthOf(217) * 16, 100, 1);
      }
      this.drawIcon(g, 176 - this.textBank.lengthOf(5) * 16, 191, this.textBank.lengthOf(5) * 16 + 3, 12, 5);
      this.sprites[19].drawFrame(g, 30, 100 + 20 * this.cursor, 3);
      return;
    case 2:
      this.sprites[1].drawAt(g, 0, 0);
      if (this.cursor == 0) {
        for (byte i = 0; i < 10; ++i) {
          this.textBank.drawCenteredLine(g, 88, 10 + 18 * i, 18 + i);
        }
        g.setClip(0, 0, 176, 176 + 32);
        g.setColor(0);
        g.drawString("\u4e0b\u4e00\u9875", 2, 207, Graphics.BOTTOM | Graphics.LEFT);
      } else {
        g.setClip(0, 0, 176, 176 + 32);
        g.setColor(0);
        g.drawString("\u300a\u6309\u952e\u89c4\u5219\u300b", 88, 10, Graphics.TOP | Graphics.HCENTER);
        g.drawString("\u6e38\u620f\u4e2d,\u65b9\u5411\u952e\u63a7\u5236\u7bad", 88, 28, Graphics.TOP | Graphics.HCENTER);
        g.drawString("\u5934\u79fb\u52a8\uff0c\u6570\u5b57\u952e5\u6216\u8005", 88, 46, Graphics.TOP | Graphics.HCENTER);
        g.drawString("\u4e2d\u95f4\u952e\u9009\u62e9\u5c4f\u5e55\u4e0b\u65b9", 88, 64, Graphics.TOP | Graphics.HCENTER);
        g.drawString("\u4e2d\u95f4\u83dc\u5355\u3002", 88, 82, Graphics.TOP | Graphics.HCENTER);
        this.drawIcon(g, 142, 191, 3 + this.textBank.lines[5].length() * sceneCount, 12, 5);
      }
      return;
    case 3:
      this.sprites[1].drawAt(g, 0, 0);
      for (byte i = 0; i < 6; ++i) {
        this.textBank.drawCenteredLine(g, 88, 10 + 22 * i, 12 + i);
      }
      this.textBank.drawLine(g, 40, 152, 217, 5);
      g.setClip(0, 0, 176, 176 + 32);
      this.drawIcon(g, 142, 191, 3 + this.textBank.lines[5].length() * sceneCount, 12, 5);
      return;
    }
    this.drawIcon(g, 1, 191, 3 + this.textBank.lines[2].length() * sceneCount, 12, 2);
  }

  /**
   * Draws a character portrait (girl or boy sprite) with its name.
   *
   * @param g the graphics context
   * @param x left coordinate
   * @param y top coordinate
   * @param girlIdx character index to draw
   */
  private void drawGirl(Graphics g, int x, int y, byte girlIdx) {
    // The clip confines every layer to an 85 × 120 box at (x, y) and stays set for the caller.
    g.setClip(x, y, 85, 120);
    // Column 0 picks the sheets: girls use sprites 2-5 and boys use 6-9. The layers go clothes,
    // head, eyes, then hair, so later layers cover earlier ones.
    if (girlData[girlIdx][0] == 0) {
      this.sprites[2].drawFrame(g, x + 2, y + 53, girlData[girlIdx][8]);
      this.sprites[3].drawFrame(g, x + 8, y + 17, girlData[girlIdx][1]);
      this.sprites[4].drawFrame(g, x + 10, y + 38, girlData[girlIdx][3]);
      this.sprites[5].drawFrame(g, x, y, girlData[girlIdx][2]);
      GirlDiaryCanvas.drawHorizontalBar(g, x + 10, y + 98, 3 + GirlDiaryCanvas.girlNames[girlData[girlIdx][4]].length() * sceneCount, 20, 16777215, 100);
      LocalizedStrings.drawText(g, x + 12, y + 100, GirlDiaryCanvas.girlNames[girlData[girlIdx][4]]);
    } else {
      this.sprites[6].drawFrame(g, x - 3, y + 51, girlData[girlIdx][8]);
      this.sprites[7].drawFrame(g, x + 8, y + 16, girlData[girlIdx][1]);
      this.sprites[8].drawFrame(g, x + 11, y + 38, girlData[girlIdx][3]);
      if (girlData[girlIdx][2] != 5) {
        this.sprites[9].drawFrame(g, x, y + 10, girlData[girlIdx][2]);
      }
      // Boys' names are the second half of girlNames, so name index 4 reads girlNames[22].
      GirlDiaryCanvas.drawHorizontalBar(g, x + 10, y + 93, 3 + GirlDiaryCanvas.girlNames[18 + girlData[girlIdx][4]].length() * sceneCount, 20, 16777215, 100);
      LocalizedStrings.drawText(g, x + 12, y + 95, GirlDiaryCanvas.girlNames[18 + girlData[girlIdx][4]]);
    }
  }

  /**
   * Draws a vertical bar filled from its bottom edge at y = 165.
   *
   * @param g the graphics context
   * @param x left coordinate
   * @param y top coordinate
   * @param width bar width
   * @param height bar height
   * @param color fill color
   * @param percent fill value
   */
  private static void drawVerticalBar(Graphics g, int x, int y, int width, int height, int color, int percent) {
    g.setClip(x - 1, y - 1, width + 2, height + 2);
    g.setColor(color);
    // The fill does not use y or height. It rises width × percent / 30 px from y 165 and is 15 px
    // wide. Example: width 15 and percent 60 give 30 px, starting at y 135.
    g.fillRect(x, 165 - width * percent / 30, 15, width * percent / 30);
    g.setColor(0);
    g.drawRect(x, y, width, height);
  }

  /**
   * Draws a horizontal progress bar (filled from left to right).
   *
   * @param g the graphics context
   * @param x left coordinate
   * @param y top coordinate
   * @param width bar width
   * @param height bar height
   * @param color fill color
   * @param percent fill percentage (0-100)
   */
  private static void drawHorizontalBar(Graphics g, int x, int y, int width, int height, int color, int percent) {
    // The clip is the bar plus a 1 px border, and it stays set after return, so later drawing
    // outside it is cut off until setClip is called again. With percent 100 and white, the method
    // serves as an outlined box behind text.
    g.setClip(x - 1, y - 1, width + 2, height + 2);
    g.setColor(color);
    // Example: width 100 and percent 35 fill 35 px.
    g.fillRect(x, y, width * percent / 100, height);
    g.setColor(0);
    g.drawRect(x, y, width, height);
  }

  /**
   * Draws the meeting screen with the selected character; when
   * {@code bottom} is set, the gift items and their counts are shown.
   *
   * @param g the graphics context
   * @param bottom whether the gift selection is shown
   */
  private void drawMeeting(Graphics g, boolean bottom) {
    this.sprites[21].drawAt(g, 0, 0);
    g.setColor(16777215);
    g.fillRect(5, 10, 166, 37);
    g.setColor(0);
    g.drawLine(5, 10, 5 + 166, 10);
    g.drawLine(5, 10, 5, 10 + 37);
    g.drawLine(5 + 166, 10, 5 + 166, 10 + 37);
    g.drawLine(5, 10 + 37, 123, 10 + 37);
    g.drawLine(5 + 166, 10 + 37, 128, 10 + 37);
    g.setColor(16777215);
    g.drawLine(123, 47, 100, 70);
    g.drawLine(124, 47, 100, 70);
    g.drawLine(125, 47, 100, 70);
    g.drawLine(126, 47, 100, 70);
    g.drawLine(127, 47, 100, 70);
    g.drawLine(128, 47, 100, 70);
    g.setColor(0);
    g.drawLine(123, 47, 100, 70);
    g.drawLine(128, 47, 100, 70);
    this.drawIcon(g, 0, 191, 3 + this.textBank.lines[2].length() * sceneCount, 12, 2);
    this.drawIcon(g, 176 - this.textBank.lines[5].length() * sceneCount - 5, 191, 3 + this.textBank.lines[5].length() * sceneCount, 12, 5);
    if (bottom) {
      drawHorizontalBar(g, 81, 120, 80, 17, 16777215, 100);
      for (byte index = 0; index < 4; ++index) {
        LocalizedStrings.drawText(g, 87 + index * 20, 121, "" + this.itemCounts[index]);
      }
      for (byte index = 0; index < 4; ++index) {
        if (this.cursor == index) {
          this.sprites[22].drawFrame(g, 81 + 20 * index, 100, index);
        } else {
          this.sprites[22].drawFrame(g, 81 + 20 * index, 100, 8 + index);
        }
      }
    } else {
      for (byte i = 0; i < 4; ++i) {
        if (this.cursor == i) {
          this.sprites[22].drawFrame(g, 81 + 20 * i, 100, 4 + i);
        } else {
          this.sprites[22].drawFrame(g, 81 + 20 * i, 100, 12 + i);
        }
        this.drawIcon(g, 82, 75, this.textBank.lines[118 + this.cursor].length() * sceneCount + 4, 12, 118 + this.cursor);
        // On choice 3 a confirm turns on a fixed red marker, which stays while the cursor remains
        // there. Any other choice clears it, and paint clears it on other screens.
        if (this.cursor == 3) {
          if (this.keyState[18] == 1 || this.keyState[0] == 1 || this.keyState[11] == 1) {
            this.showingHint = true;
          }
          if (this.showingHint) {
            g.setClip(0, 0, 176, 176 + 32);
            g.setColor(16711680);
            g.drawString("\u4e00\u822c", 140, 77, Graphics.TOP | Graphics.LEFT);
          }
          continue;
        }
        this.showingHint = false;
      }
    }
    this.drawGirl(g, 10, 55, this.girlIndex);
    // A result takes two lines, its index and the one after it, except 200 and 201, which take
    // one.
    this.textBank.drawLine(g, 10, 12, this.lastResult);
    if (this.lastResult != 200 && this.lastResult != 201) {
      this.textBank.drawLine(g, 10, 28, this.lastResult + 1);
    }
    // handleEventChoice leaves the keys as they are, so they are consumed here after the hint
    // check above; for this reason paint runs that handler before this draw.
    this.keyState[0] = 0;
    this.keyState[11] = 0;
    this.keyState[18] = 0;
    this.keyState[1] = 0;
    this.clearKeys();
  }

  /**
   * Draws the ending screens.
   *
   * @param g the graphics context
   */
  private void drawEndingScreen(Graphics g) {
    // cursor picks the page: 0 shows the final result text with the character, 1 a closing page,
    // and 10 the page paint opens when the days run out.
    if (this.cursor == 0) {
      this.sprites[21].drawAt(g, 0, 0);
      g.setColor(16777215);
      g.fillRect(5, 10, 166, 37);
      g.setColor(0);
      g.drawLine(5, 10, 5 + 166, 10);
      g.drawLine(5, 10, 5, 10 + 37);
      g.drawLine(5 + 166, 10, 5 + 166, 10 + 37);
      g.drawLine(5, 10 + 37, 123, 10 + 37);
      g.drawLine(5 + 166, 10 + 37, 128, 10 + 37);
      g.setColor(16777215);
      g.drawLine(123, 47, 100, 70);
      g.drawLine(124, 47, 100, 70);
      g.drawLine(125, 47, 100, 70);
      g.drawLine(126, 47, 100, 70);
      g.drawLine(127, 47, 100, 70);
      g.drawLine(128, 47, 100, 70);
      g.setColor(0);
      g.drawLine(123, 47, 100, 70);
      g.drawLine(128, 47, 100, 70);
      this.drawGirl(g, 10, 55, this.girlIndex);
      this.textBank.drawLine(g, 10, 22, this.lastResult);
    }
    if (this.cursor == 1) {
      this.sprites[24].drawAt(g, 0, 0);
      drawHorizontalBar(g, 20, 20, 140, 160, 16777215, 100);
      this.textBank.drawLine(g, 0, 25, 202, 2);
      this.textBank.drawLine(g, 0, 37, 203, 2);
      this.textBank.drawLine(g, 0, 170, 215, 2);
      this.drawGirl(g, 30, 50, this.girlIndex);
      if (soundEnabled && !hintShown) {
        hintShown = true;
      }
    }
    // After this page is drawn, exiting is set, so keyPressed turns the next key press into
    // screenId 6, which ends the run loop and closes the app.
    if (this.cursor == 10) {
      if (this.sprites[24] == null) {
        this.sprites[24] = new FrameImage("/menuscreen", 1, 1, true);
      }
      this.sprites[24].drawAt(g, 0, 0);
      drawHorizontalBar(g, 20, 20, 140, 150, 16777215, 100);
      this.textBank.drawAligned(g, 0, 69, 211, 2);
      this.textBank.drawAligned(g, 0, 84, 212, 2);
      this.textBank.drawAligned(g, 0, 99, 213, 2);
      this.textBank.drawAligned(g, 0, 114, 214, 2);
      this.textBank.drawAligned(g, 0, 150, 215, 2);
      GirlDiaryCanvas.exiting = true;
      if (soundEnabled && !hintShown) {
        hintShown = true;
      }
    }
  }

  /**
   * Draws a text line clipped to a label area.
   *
   * @param g the graphics context
   * @param arg left coordinate
   * @param ytc top coordinate
   * @param ntc label width
   * @param tox label height
   * @param ito text line index
   */
  private void drawIcon(Graphics g, int arg, int ytc, int ntc, int tox, int ito) {
    // The clip is twice the given width and height plus a border, so width 50 and height 12 give a
    // 102 × 26 box. The text starts 2 px inside, and the clip stays set afterwards.
    g.setClip(arg - 1, ytc - 1, ntc * 2 + 2, tox * 2 + 2);
    this.textBank.drawLine(g, arg + 2, ytc + 2, ito);
  }

  /**
   * Draws the time-of-day box derived from the progress bit.
   *
   * @param g the graphics context
   * @param x left coordinate
   * @param y top coordinate
   */
  private void drawTimeBox(Graphics g, int x, int y) {
    short s = 88;
    int t = this.progressBits;
    while (t != 1 && s > 77) {
      t >>= 1;
      --s;
    }
    if (s == 77) {
      return;
    }
    g.setClip(x, y, textBank.lines[s].length() * sceneCount + 17, 20);
    g.setColor(16777215);
    g.fillRect(x, y, textBank.lines[s].length() * sceneCount + 15, 18);
    g.setColor(0);
    g.drawRect(x, y, textBank.lines[s].length() * sceneCount + 15, 18);
    g.drawString("\u65f6\u95f4:", 4, y + 1, Graphics.TOP | Graphics.LEFT);
    this.textBank.drawLine(g, 44, y + 1, s);
  }

  /**
   * Handles map and location input, popups and action dispatch.
   */
  private void handleLocationInput() {
    boolean fire = this.keyState[18] == 1 || this.keyState[0] == 1 || this.keyState[11] == 1;
    boolean soft = this.keyState[1] == 1;
    boolean left = this.keyState[4] == 1 || this.keyState[10] == 1;
    boolean right = this.keyState[5] == 1 || this.keyState[12] == 1;
    boolean up = this.keyState[2] == 1 || this.keyState[8] == 1;
    boolean down = this.keyState[3] == 1 || this.keyState[14] == 1;
    // While a popup is open it takes all input, and the frame ends without moving the map or
    // location cursor.
    if (this.inPopup) {
      if (this.popupType == 1) {
        // In the stats overlay, option 1 saves and returns to the title; a failed save keeps the
        // overlay open. Option 0 or the soft key closes the overlay.
        if (fire && this.cursor == 1 && this.saveGame()) {
          this.screenId = 2;
          this.subScreen = 0;
          this.cursor = 0;
          this.girlIndex = 0;
          this.popupType = 0;
          this.popupTimer = 0;
        } else if (soft || fire && this.cursor == 0) {
          this.inPopup = false;
          this.cursor = 0;
        }
        if (up && --this.cursor < 0) {
          this.cursor = 1;
        }
        if (down && ++this.cursor > 1) {
          this.cursor = 0;
        }
      } else if (soft || fire) {
        this.inPopup = false;
      }
      this.keyState[0] = 0;
      this.keyState[11] = 0;
      this.keyState[18] = 0;
      this.keyState[1] = 0;
      this.clearKeys();
      return;
    }
    if (soundEnabled && !hintShown) {
      this.soundState = 0;
      hintShown = true;
    }
    if (this.menuLevel == 0) {
      // The map has three rows: buildings 0-2, 3-4 and 5-7. Down moves 0 and 1 to 3 and 4, 2 to 7,
      // 3 and 4 to 5 and 6, and the bottom row back to the top; up reverses each move.
      if (down) {
        if (this.cursor == 0 || this.cursor == 1) {
          this.cursor += 3;
        } else if (this.cursor == 2) {
          this.cursor = 7;
        } else if (this.cursor == 3 || this.cursor == 4) {
          this.cursor += 2;
        } else if (this.cursor == 5 || this.cursor == 6 || this.cursor == 7) {
          this.cursor -= 5;
        }
      }
      if (up) {
        if (this.cursor == 3 || this.cursor == 4) {
          this.cursor -= 3;
        } else if (this.cursor == 7) {
          this.cursor = 2;
        } else if (this.cursor == 5 || this.cursor == 6) {
          this.cursor -= 2;
        } else if (this.cursor == 0 || this.cursor == 1 || this.cursor == 2) {
          this.cursor += 5;
        }
      }
    } else if (down) {
      // Inside a location, down jumps to the back option, and up has no effect there.
      this.cursor = (byte) (menuSizes[this.menuLevel] - 1);
    }
    // Left and right cycle through menuSizes[menuLevel] entries: 8 on the map, and 3 or 4 in a
    // location.
    if (left && --this.cursor < 0) {
      this.cursor = (byte) (menuSizes[this.menuLevel] - 1);
    }
    if (right && ++this.cursor > menuSizes[this.menuLevel] - 1) {
      this.cursor = 0;
    }
    if (fire) {
      switch (this.menuLevel) {
      case 0:
        // Map positions do not follow location numbers in order: building 1 opens location 4,
        // building 2 opens 3 and building 3 opens 2, while the others open cursor + 1.
        switch (this.cursor) {
        case 0:
          this.menuLevel = 1;
          break;
        case 1:
          this.menuLevel = 4;
          break;
        case 2:
          this.menuLevel = 3;
          break;
        case 3:
          this.menuLevel = 2;
          break;
        case 4:
          this.menuLevel = 5;
          break;
        case 5:
          this.menuLevel = 6;
          break;
        case 6:
          this.menuLevel = 7;
          break;
        case 7:
          this.menuLevel = 8;
          break;
        }
        this.cursor = 0;
        break;
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
        // tryAction runs first. For the back option it resets menuLevel and cursor to 0, so the id
        // passed on is 0, which matches no case in applyAction.
        if (this.tryAction()) {
          this.applyAction((byte) (this.menuLevel * 10 + this.cursor));
        }
        break;
      default:
        System.err.println("error ?");
      }
    }
    // At location 1 the soft key opens the stats and save panel with the cursor on the first
    // choice; elsewhere it shows the description of the current option.
    if (soft) {
      this.inPopup = true;
      if (this.menuLevel == 1) {
        this.cursor = 0;
        this.popupType = 1;
        this.popupTimer = 1;
      } else {
        this.popupType = 3;
        this.popupTimer = 1;
      }
    }
    this.keyState[0] = 0;
    this.keyState[11] = 0;
    this.keyState[18] = 0;
    this.keyState[1] = 0;
    this.clearKeys();
  }

  /**
   * Called when the canvas is hidden. Pauses the game.
   */
  protected final void hideNotify() {
    System.err.println("hide notify");
    // While paused, keyPressed accepts only the right soft key, and paint draws a pause box over
    // the screen. On the title menu paint clears the pause itself.
    paused = true;
    hintShown = false;
    System.gc();
  }

  /**
   * Initializes game state and loads the saved game if there is one.
   */
  private void init() {
    this.screenId = 0;
    this.menuLevel = 0;
    this.subScreen = 0;
    // 29 slots, read by fixed index in the draw methods and emptied by releaseResources.
    this.sprites = new FrameImage[29];
    this.random = new Random(System.currentTimeMillis());
    // Without a save the character table stays null until newGame runs; saveGame checks for that.
    if (!this.loadGame()) {
      this.progressBits = 1024;
      this.slotThree = 0;
      this.slotTwo = 0;
      this.slotOne = 0;
    }
    System.gc();
  }

  /**
   * Saves the current game state to the record store.
   *
   * @return false when the store could not be written
   */
  private boolean saveGame() {
    // The record is always 135 bytes: 0-2 hold the three slots, 3-14 the six stats as byte pairs
    // in the order strength, beauty, culture, humour, temperament, training, 15 energy, 16-17
    // money, 18-19 progressBits, 20 dayCount, 21-24 the four item counts, 25-132 the 12×9
    // character table row by row, 133 girlIndex and 134 the sound byte. loadGame reads the same
    // offsets, so any change must be made in both methods.
    byte[] buf = new byte[135];
    // With no game started nothing is written, yet true is returned, so the caller goes on as if
    // the game were saved.
    if (girlData == null || girlScores == null) {
      return true;
    }
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("girlDiary", true);
      buf[0] = slotOne;
      buf[1] = slotTwo;
      buf[2] = slotThree;
      // Each value is split into value / 128 and value % 128, and both parts fit a byte for the
      // ranges clampStats keeps. Example: 10000 gives 78 and 16, which loadGame rebuilds as 78 ×
      // 128 + 16; money 16300 gives 127 and 44.
      buf[3] = (byte) (strength / 128);
      buf[4] = (byte) (strength % 128);
      buf[5] = (byte) (beauty / 128);
      buf[6] = (byte) (beauty % 128);
      buf[7] = (byte) (culture / 128);
      buf[8] = (byte) (culture % 128);
      buf[9] = (byte) (humour / 128);
      buf[10] = (byte) (humour % 128);
      buf[11] = (byte) (temperament / 128);
      buf[12] = (byte) (temperament % 128);
      buf[13] = (byte) (training / 128);
      buf[14] = (byte) (training % 128);
      buf[15] = energy;
      buf[16] = (byte) (money / 128);
      buf[17] = (byte) (money % 128);
      // A progressBits value of 1024 is stored as 8 and 0.
      buf[18] = (byte) (progressBits / 128);
      buf[19] = (byte) (progressBits % 128);
      buf[20] = dayCount;
      for (int i = 0; i < 4; ++i) {
        buf[21 + i] = itemCounts[i];
      }
      for (int i = 0; i < 12; ++i) {
        buf[25 + i * 9] = girlData[i][0];
        buf[26 + i * 9] = girlData[i][1];
        buf[27 + i * 9] = girlData[i][2];
        buf[28 + i * 9] = girlData[i][3];
        buf[29 + i * 9] = girlData[i][4];
        buf[30 + i * 9] = girlData[i][5];
        buf[31 + i * 9] = girlData[i][6];
        buf[32 + i * 9] = girlData[i][7];
        buf[33 + i * 9] = girlData[i][8];
      }
      buf[133] = girlIndex;
      // A sound byte of 0 means sound off; otherwise it holds the volume in tenths. A volume of 0
      // with sound on is also written as 0 and therefore loads as off.
      buf[134] = soundEnabled ? (byte) (volume / 10) : 0;
      // Record 1 is overwritten when it is the only record; otherwise a new record is added.
      if (rs.getNumRecords() == 1) {
        rs.setRecord(1, buf, 0, buf.length);
      } else {
        rs.addRecord(buf, 0, buf.length);
      }
      rs.closeRecordStore();
    } catch (Exception e) {
      System.err.println("Exception caught while saving record");
      e.printStackTrace();
      // A failed write leaves the store open, which would keep it from being deleted.
      try {
        if (rs != null) {
          rs.closeRecordStore();
        }
      } catch (Exception closeFailure) {
      }
      return false;
    }
    System.gc();
    return true;
  }

  /**
   * Checks the selected option of the current location and sets the
   * popup to show. The last option of a location returns to the map.
   *
   * @return true if the action can proceed
   */
  private boolean tryAction() {
    // The id joins location and option, so option 1 at location 3 is 31.
    byte actionId = (byte) (this.menuLevel * 10 + this.cursor);
    this.popupType = 0;
    // The last option, the way back, returns to the map and reports success without any checks.
    if (actionId == (byte) (this.menuLevel * 10 + menuSizes[this.menuLevel] - 1)) {
      this.cursor = 0;
      this.menuLevel = 0;
      return true;
    }
    this.inPopup = true;
    // The checks run in a fixed order and each can overwrite popupType, so the last failing check
    // wins. The energy or last-slot message (16) hides the closed message (2), which in turn hides
    // the money message (4).
    if (!this.meetsRequirement(actionId)) {
      this.popupType = 4;
    }
    if (!this.isUnlocked(actionId)) {
      this.popupType = 2;
    }
    // At progressBits 1, the last slot of the day, only sleeping (id 10) can go ahead.
    if (progressBits == 1 && actionId != 10) {
      this.popupType = 16;
    }
    // With no energy left, only ids 10, 11, 81 and 40 can go ahead.
    if (energy <= 0 && actionId != 10 && actionId != 11 && actionId != 81 && actionId != 40) {
      this.popupType = 16;
    }
    if (this.popupType == 0) {
      // Character select and the shop open their own screens, so they need no popup.
      if (actionId == 50 || actionId == 61) {
        this.inPopup = false;
        return true;
      }
      // Every other successful action shows the stat-change popup over the location.
      this.popupType = 8;
      this.popupTimer = 1;
      hintShown = false;
      return true;
    }
    hintShown = false;
    this.popupTimer = 1;
    return false;
  }

  /**
   * Checks whether the player has enough money for an action.
   *
   * @param actionId action identifier (menu level * 10 + cursor)
   * @return true if requirements are met
   */
  private boolean meetsRequirement(byte actionId) {
    switch (actionId) {
    case 20:
    case 31:
    case 81:
      // The tests are strict, so an action in this group needs at least 6 money.
      return money > 5;
    case 21:
    case 30:
    case 70:
    case 82:
      return money > 7;
    case 40:
    case 71:
    case 72:
      return money > 10;
    default:
      return true;
    }
  }

  /**
   * Checks if the 6 characters at the given start index have distinct looks
   * and names. On a duplicate, re-rolls it and returns false.
   *
   * @param baseIdx starting index in girlData (0 or 6)
   * @return false if a duplicate was found (retry needed)
   */
  private boolean checkUniqueGirls(int baseIdx) {
    for (int i = baseIdx; i < baseIdx + 6; ++i) {
      byte t = girlData[i][1];
      byte h = girlData[i][2];
      byte e = girlData[i][3];
      byte n = girlData[i][4];
      for (int j = baseIdx; j < baseIdx + 6; ++j) {
        if (j == i) {
          continue;
        }
        // Two characters clash when head, hair and eyes all match; clothes are not compared. The
        // other character of the pair, j, is re-rolled.
        if (t == girlData[j][1] && h == girlData[j][2] && e == girlData[j][3]) {
          girlData[j][1] = (byte) this.nextRandom(3);
          girlData[j][2] = (byte) this.nextRandom(5);
          girlData[j][3] = (byte) this.nextRandom(3);
          // Returning after one change makes the caller run a fresh pass, because the re-rolled
          // values may clash with another character.
          return false;
        }
        // Names are checked separately, so two characters with different looks still may not share
        // a name.
        if (n == girlData[j][4]) {
          girlData[j][4] = (byte) this.nextRandom(18);
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Called when a key is pressed. Sets the key state and handles
   * the exit and pause states.
   */
  protected final void keyPressed(int keyCode) {
    // Once the final ending page has set exiting, any key ends the game by setting screenId 6 for
    // the run loop.
    if (exiting) {
      this.screenId = 6;
      return;
    }
    if (paused) {
      // Only the right soft key (-7) resumes, matching the label paint draws in the bottom-right
      // corner while paused.
      if (keyCode == -7) {
        paused = false;
      }
      return;
    }
    // Negative codes are the soft, fire and direction keys.
    switch (keyCode) {
    case -7:
      this.keyState[1] = 1;
      break;
    case -6:
      this.keyState[0] = 1;
      break;
    case -5:
      this.keyState[18] = 1;
      break;
    case -4:
      this.keyState[5] = 1;
      break;
    case -3:
      this.keyState[4] = 1;
      break;
    case -2:
      this.keyState[3] = 1;
      break;
    case -1:
      this.keyState[2] = 1;
      break;
    case KEY_POUND:
      this.keyState[17] = 1;
      break;
    case KEY_STAR:
      this.keyState[16] = 1;
      break;
    case KEY_NUM0:
      this.keyState[6] = 1;
      break;
    case KEY_NUM1:
      this.keyState[7] = 1;
      break;
    case KEY_NUM2:
      this.keyState[8] = 1;
      break;
    case KEY_NUM3:
      this.keyState[9] = 1;
      break;
    case KEY_NUM4:
      this.keyState[10] = 1;
      break;
    case KEY_NUM5:
      this.keyState[11] = 1;
      break;
    case KEY_NUM6:
      this.keyState[12] = 1;
      break;
    case KEY_NUM7:
      this.keyState[13] = 1;
      break;
    case KEY_NUM8:
      this.keyState[14] = 1;
      break;
    case KEY_NUM9:
      this.keyState[15] = 1;
    }
  }

  /**
   * Called when a key is released. Marks the key as released.
   */
  protected final void keyReleased(int keyCode) {
    if (exiting) {
      return;
    }
    if (paused) {
      return;
    }
    // Released keys get -1. Handlers test only for 1, so both -1 and the 0 they write when
    // consuming a press read as not pressed.
    switch (keyCode) {
    case -7:
      this.keyState[1] = -1;
      break;
    case -6:
      this.keyState[0] = -1;
      break;
    case -5:
      this.keyState[18] = -1;
      break;
    case -4:
      this.keyState[5] = -1;
      break;
    case -3:
      this.keyState[4] = -1;
      break;
    case -2:
      this.keyState[3] = -1;
      break;
    case -1:
      this.keyState[2] = -1;
      break;
    case KEY_POUND:
      this.keyState[17] = -1;
      break;
    case KEY_STAR:
      this.keyState[16] = -1;
      break;
    case KEY_NUM0:
      this.keyState[6] = -1;
      break;
    case KEY_NUM1:
      this.keyState[7] = -1;
      break;
    case KEY_NUM2:
      this.keyState[8] = -1;
      break;
    case KEY_NUM3:
      this.keyState[9] = -1;
      break;
    case KEY_NUM4:
      this.keyState[10] = -1;
      break;
    case KEY_NUM5:
      this.keyState[11] = -1;
      break;
    case KEY_NUM6:
      this.keyState[12] = -1;
      break;
    case KEY_NUM7:
      this.keyState[13] = -1;
      break;
    case KEY_NUM8:
      this.keyState[14] = -1;
      break;
    case KEY_NUM9:
      this.keyState[15] = -1;
    }
  }

  /**
   * Marks the direction keys and their digit equivalents as released.
   */
  private void clearKeys() {
    // Only the direction keys and their digit equivalents 2, 4, 6 and 8 are reset here; each
    // handler zeroes digit 5 and the soft and fire keys itself.
    this.keyState[2] = -1;
    this.keyState[3] = -1;
    this.keyState[4] = -1;
    this.keyState[5] = -1;
    this.keyState[8] = -1;
    this.keyState[14] = -1;
    this.keyState[10] = -1;
    this.keyState[12] = -1;
  }

  /**
   * Handles title menu input (new game, load, help, about, exit, sound).
   */
  private void handleOptionsInput() {
    boolean fire = this.keyState[18] == 1 || this.keyState[0] == 1 || this.keyState[11] == 1;
    boolean soft = this.keyState[1] == 1;
    boolean left = this.keyState[4] == 1 || this.keyState[10] == 1;
    boolean right = this.keyState[5] == 1 || this.keyState[12] == 1;
    if (soundEnabled && !hintShown) {
      soundState = 0;
      hintShown = true;
    }
    // popupTimer is shared with the in-game popups. Here it counts down by one per frame and times
    // the message drawTitleScreen shows after a failed load.
    if (--popupTimer < 0) {
      popupTimer = 0;
    }
    if (left) {
      // On the main title the cursor cycles 1-5. Left from 1 wraps to 5, and right from 5 goes to
      // 0, which drawTitleScreen shows as 1.
      if (subScreen == 0 && --cursor < 1) {
        cursor = 5;
      }
      // Either arrow starts the title button animation, on every sub-screen.
      flashLeft = true;
    }
    if (right) {
      if (subScreen == 0 && ++cursor > 5) {
        cursor = 0;
      }
      flashRight = true;
    }
    if (subScreen == 1 && soundEnabled) {
      // On sub-screen 1, while sound is on, the volume moves in steps of 10 within 0-100.
      if (left && (volume -= 10) < 0) {
        volume = 0;
      }
      if (right && (volume += 10) > 100) {
        volume = 100;
      }
    }
    if (fire) {
      boolean savedSL;
      switch (subScreen) {
      case 0:
        switch (cursor) {
        // Options 0 and 1 both start a new game at the point screen, with all 20 points unspent.
        case 0:
        case 1:
          this.screenId = 7;
          this.cursor = 0;
          slotThree = 0;
          slotTwo = 0;
          slotOne = 0;
          pointsLeft = 20;
          subScreen = 0;
          break;
        case 2:
          // loadGame replaces soundEnabled with the saved value, so the value chosen before
          // loading is put back after a successful load.
          savedSL = soundEnabled;
          if (!this.loadGame()) {
            // A failed load shows a message for 30 frames and stays on the title.
            popupTimer = 30;
          } else {
            soundEnabled = savedSL;
            this.screenId = 3;
            menuLevel = 0;
            cursor = 0;
            inPopup = false;
          }
          break;
        case 3:
          subScreen = 2;
          cursor = 0;
          break;
        case 4:
          subScreen = 3;
          break;
        case 5:
          // screenId 6 ends the run loop, which releases resources and destroys the MIDlet.
          this.screenId = 6;
          break;
        }
        break;
      case 1:
        if (cursor == 0) {
          soundEnabled = !soundEnabled;
        }
        if (!soundEnabled) {
          hintShown = false;
        }
        break;
      case 2:
        // Help has two pages: the first confirm turns the page, and the second returns to the main
        // title.
        if (cursor == 0) {
          ++cursor;
        } else {
          subScreen = 0;
          cursor = 0;
        }
        break;
      case 3:
        subScreen = 0;
        cursor = 0;
        break;
      }
    }
    // The soft key returns any sub-screen to the main title.
    if (soft) {
      subScreen = 0;
    }
    this.keyState[0] = 0;
    this.keyState[11] = 0;
    this.keyState[18] = 0;
    this.keyState[1] = 0;
    this.clearKeys();
  }

  /**
   * Paints the game screen. Handles all screen transitions
   * and rendering based on the current screenId.
   * Uses a re-entrance guard to prevent concurrent painting.
   *
   * @param g the graphics context
   */
  public final void paint(Graphics g) {
    // A paint that starts while another is running returns at once, so the handlers never run
    // twice at the same time.
    if (painting) {
      return;
    }
    painting = true;
    // When the days run out, ending page 10 replaces whatever screen is current, and dayCount goes
    // back to 0 so that this happens only once.
    if (dayCount >= 31) {
      this.cursor = 10;
      this.screenId = 5;
      hintShown = false;
      dayCount = 0;
    }
    if (this.screenId != 4) {
      this.showingHint = false;
    }
    switch (this.screenId) {
    case 0:
      g.setClip(0, 0, 176, 176 + 32);
      // On screenId 1, cursor serves as the loading step counter. It is set to -1 here, so the
      // first frame on that screen matches no step and only raises it to 0.
      cursor = -1;
      if (this.sprites[28] == null) {
        this.sprites[28] = new FrameImage("/introscreen.dat", 1, 1, true);
      }
      // Failures to load these images are ignored.
      try {
        buttonImage = Image.createImage("/button.dat");
        cursorImage = Image.createImage("/x.dat");
        overlayImage = Image.createImage("/y.dat");
        badgeImage = Image.createImage("/z.dat");
      } catch (IOException ioe) {
      }
      this.screenId = 1;
      break;
    case 1:
      // Subtraction binds tighter than >>, so this is (176 - width) / 2, which centres the picture
      // horizontally; the y term does the same for 208.
      this.sprites[28].drawAt(g, 176 - this.sprites[28].frameWidth >> 1, 208 - this.sprites[28].frameHeight >> 1);
      g.setColor(0);
      g.drawString("\u8f7d\u5165\u4e2d...", 88, 10, Graphics.TOP | Graphics.HCENTER);
      // Each frame loads one step of sprite sheets while the loading picture stays on screen. The
      // numbers are the slots the draw methods read.
      switch (this.cursor) {
      case 0:
        this.sprites[20] = new FrameImage("/buildings.dat", 4, 2, true);
        break;
      case 1:
        this.sprites[27] = new FrameImage("/logo_dv.dat", 1, 1, true);
        this.sprites[10] = new FrameImage("/map.dat", 1, 1, true);
        this.sprites[19] = new FrameImage("/arrows.dat", 9, 1, true);
        break;
      case 2:
        this.sprites[13] = new FrameImage("/BG_C.dat", 1, 1, true);
        this.sprites[18] = new FrameImage("/BG_G.dat", 1, 1, true);
        this.helper = new RecycleBin(this);
        break;
      case 3:
        this.sprites[16] = new FrameImage("/BG_D.dat", 1, 1, true);
        this.sprites[14] = new FrameImage("/BG_F.dat", 1, 1, true);
        break;
      case 4:
        this.sprites[11] = new FrameImage("/BG_E.dat", 1, 1, true);
        this.sprites[15] = new FrameImage("/BG_H.dat", 1, 1, true);
        break;
      case 5:
        this.sprites[1] = new FrameImage("/menuscreen.dat", 1, 1, true);
        this.sprites[2] = new FrameImage("/girl_clothes.dat", 3, 1, true);
        this.sprites[3] = new FrameImage("/girl_heads.dat", 3, 1, true);
        break;
      case 6:
        this.sprites[4] = new FrameImage("/girl_eyes.dat", 3, 1, true);
        this.sprites[5] = new FrameImage("/girl_hairs.dat", 5, 1, true);
        this.sprites[6] = new FrameImage("/boy_clothes.dat", 3, 1, true);
        break;
      case 7:
        this.sprites[7] = new FrameImage("/boy_heads.dat", 3, 1, true);
        this.sprites[8] = new FrameImage("/boy_eyes.dat", 3, 1, true);
        this.sprites[9] = new FrameImage("/boy_hairs.dat", 5, 1, true);
        break;
      case 8:
        this.sprites[22] = new FrameImage("/actionicons.dat", 8, 2, true);
        // Slots 21, 23 and 24 share sheets that are already loaded instead of loading new ones.
        this.sprites[21] = this.sprites[1];
        this.sprites[23] = this.sprites[15];
        break;
      case 9:
        this.sprites[24] = this.sprites[1];
        this.sprites[25] = new FrameImage("/heart.dat", 2, 1, true);
        this.sprites[26] = new FrameImage("/billet.dat", 1, 1, true);
        break;
      case 10:
        this.sprites[12] = new FrameImage("/BG_A.dat", 1, 1, true);
        this.sprites[17] = new FrameImage("/BG_B.dat", 1, 1, true);
        // The last step sets cursor to -1 so that the increment below leaves it at 0 for the
        // language screen.
        this.cursor = -1;
        this.screenId = 12;
        break;
      }
      ++this.cursor;
      break;
    case 2:
      handleOptionsInput();
      drawTitleScreen(g);
      break;
    case 3:
      handleLocationInput();
      drawMenuScreen(g);
      break;
    case 4:
      handleEventChoice(false);
      drawMeeting(g, false);
      break;
    case 5:
      handleEnding();
      drawEndingScreen(g);
      break;
    case 11:
      handleGirlSelect();
      drawGirlSelect(g);
      break;
    case 10:
      handleActionSelect();
      drawActionResult(g);
      break;
    case 9:
      handleEventChoice(true);
      drawMeeting(g, true);
      break;
    case 14:
      tickScene();
      loadingScreen(g);
      break;
    case 7:
      handlePointScreen();
      drawPointScreen(g);
      break;
    case 8:
      handleBuyItems();
      drawShop(g);
      break;
    case 13:
      tickScene();
      drawIntroScene(g);
      break;
    case 12:
      this.handleLanguageSelect();
      // Simulates a left soft key press every frame, so on the next frame handleLanguageSelect
      // sees a confirm and takes the first entry without waiting for the player.
      this.keyPressed(-6);
      break;
    }
    // Frames are held to at least 40 ms, measured from frameStartTime set in run, which gives at
    // most 25 frames per second.
    if (System.currentTimeMillis() - frameStartTime < 40L) {
      try {
        Thread.sleep(40L - (System.currentTimeMillis() - frameStartTime));
      } catch (Exception e) {
      }
    }
    painting = false;
    // The pause box is drawn after the screen so that it stays on top; on the title menu the pause
    // clears itself instead.
    if (paused) {
      if (this.screenId == 2) {
        paused = false;
        return;
      }
      g.setClip(0, 0, 176, 176 + 32);
      g.setColor(0xFFFFFF);
      g.fillRect(72, 96, 32, 16);
      g.fillRect(0x90, 192, 32, 16);
      g.setColor(0);
      g.drawRect(72, 96, 32, 16);
      g.drawString("\u6682\u505c", 88, 97, Graphics.TOP | Graphics.HCENTER);
      g.drawRect(0x90, 192, 31, 15);
      g.setColor(0xFF0000);
      g.drawString("\u6062\u590d", 175, 206, Graphics.BOTTOM | Graphics.RIGHT);
    }
  }

  /**
   * Picks the preference bits of a character. The last character of each
   * group of six gets bits derived from the slot distribution.
   *
   * @param idx character index (0-11)
   * @return preference bits
   */
  private byte pickPreferenceBits(byte idx) {
    byte type = 0;
    // Characters 0-4 and 6-10 get any value 0-7; characters 5 and 11 get a value built from the
    // slots.
    if (idx % 6 != 5) {
      type = (byte) this.nextRandom(8);
    } else {
      // The value is 3 when slotOne is above neither other slot, else 5 when slotTwo is above
      // neither other slot, else 6. Example: slots 4, 8, 8 give 3, slots 8, 4, 8 give 5, and slots
      // 8, 8, 4 give 6. In updateGirlScores each of these values leaves out the weight bit of one
      // stat pair.
      type = (byte) (slotOne > slotTwo ? 0 : (slotOne > slotThree ? 0 : 3));
      if (type == 0) {
        type = (byte) (slotTwo > slotOne ? 0 : (slotTwo > slotThree ? 0 : 5));
        if (type == 0) {
          type = 6;
        }
      }
    }
    return type;
  }

  /**
   * Returns the next random integer within [0, bound).
   *
   * @param bound upper bound (exclusive)
   * @return random value
   */
  private int nextRandom(int bound) {
    // Every gameplay draw goes through this one Random, seeded from the clock in init.
    return abs(this.random.nextInt()) % bound;
  }

  /**
   * Loads the saved game from the record store.
   *
   * @return true if save data was found and loaded successfully
   */
  private boolean loadGame() {
    boolean result = false;
    byte[] buf = new byte[135];
    try {
      // Opening with create set to false throws when no store exists, and the catch turns that
      // into a false result.
      RecordStore rs = RecordStore.openRecordStore("girlDiary", false);
      if (rs.getNumRecords() > 0) {
        // Reads record 1, using the layout saveGame writes.
        rs.getRecord(1, buf, 0);
        slotOne = buf[0];
        slotTwo = buf[1];
        slotThree = buf[2];
        // Rebuilds each pair as high × 128 + low, the reverse of the split in saveGame.
        strength = (short) (buf[3] * 128);
        strength = (short) (strength + buf[4]);
        beauty = (short) (buf[5] * 128);
        beauty = (short) (beauty + buf[6]);
        culture = (short) (buf[7] * 128);
        culture = (short) (culture + buf[8]);
        humour = (short) (buf[9] * 128);
        humour = (short) (humour + buf[10]);
        temperament = (short) (buf[11] * 128);
        temperament = (short) (temperament + buf[12]);
        training = (short) (buf[13] * 128);
        training = (short) (training + buf[14]);
        energy = buf[15];
        money = (short) (buf[16] * 128);
        money = (short) (money + buf[17]);
        progressBits = (short) (buf[18] * 128);
        progressBits = (short) (progressBits + buf[19]);
        dayCount = buf[20];
        for (int i = 0; i < 4; ++i) {
          itemCounts[i] = buf[21 + i];
        }
        girlData = new byte[12][9];
        for (int i = 0; i < 12; ++i) {
          girlData[i][0] = buf[25 + i * 9];
          girlData[i][1] = buf[26 + i * 9];
          girlData[i][2] = buf[27 + i * 9];
          girlData[i][3] = buf[28 + i * 9];
          girlData[i][4] = buf[29 + i * 9];
          girlData[i][5] = buf[30 + i * 9];
          girlData[i][6] = buf[31 + i * 9];
          girlData[i][7] = buf[32 + i * 9];
          girlData[i][8] = buf[33 + i * 9];
        }
        girlIndex = buf[133];
        soundEnabled = buf[134] != 0;
        if (soundEnabled) {
          // The sound byte holds tenths, so 4 restores a volume of 40.
          volume = buf[134] * 10;
        }
        // Scores are not stored, so they are rebuilt from the loaded stats and hearts.
        girlScores = new int[12];
        this.updateGirlScores();
        result = true;
      }
      // An empty store is closed and gives false.
      rs.closeRecordStore();
    } catch (Exception e) {
      return false;
    }
    System.gc();
    return result;
  }

  /**
   * Clears all allocated resources during shutdown.
   *
   * @return true always
   */
  private boolean releaseResources() {
    for (byte i = 0; i < 29; ++i) {
      if (this.sprites[i] == null) {
        continue;
      }
      // Drops each sheet reference so it can be collected before the MIDlet is destroyed.
      this.sprites[i] = null;
    }
    if (this.helper != null) {
      this.helper.clear();
      this.helper = null;
    }
    this.textBank = null;
    this.random = null;
    System.gc();
    return true;
  }

  /**
   * Main rendering thread loop. Repaints the screen until exit is requested,
   * then releases resources and destroys the MIDlet.
   */
  public final void run() {
    // Each pass stamps the frame start, asks for a repaint and blocks in serviceRepaints until
    // paint has run; the sleep in paint sets the pace.
    while (this.screenId != 6) {
      this.frameStartTime = System.currentTimeMillis();
      repaint();
      serviceRepaints();
    }
    // Reached once a handler or keyPressed sets screenId 6.
    this.releaseResources();
    System.gc();
    this.midlet.destroyApp(false);
    this.midlet.notifyDestroyed();
  }

  /**
   * Applies a selected action's effects to the stats, energy and money,
   * then advances the time of day.
   *
   * @param actionId action identifier (menu level * 10 + cursor)
   */
  private void applyAction(byte actionId) {
    // The old values are saved so that the stat-change popup can compare them with the result.
    this.prevStrength = this.strength;
    this.prevBeauty = this.beauty;
    this.prevHumour = this.humour;
    this.prevCulture = this.culture;
    this.prevTraining = this.training;
    this.prevTemperament = this.temperament;
    this.prevEnergy = this.energy;
    this.prevMoney = this.money;
    this.prevHearts = this.girlData[girlIndex][7];
    switch (actionId) {
    // Sleeping starts a new day: 2048, shifted once at the end, gives 1024, the first time slot.
    // Energy rises by 20, and clampStats keeps it at 40 or below.
    case 10:
      ++dayCount;
      energy += 20;
      progressBits = 2048;
      break;
    case 11:
      // Changes scale with the slots: slots 7, 6 and 7 give -300 + 140 + 70 = -90 training.
      this.training += -300 + 20 * this.slotThree + 10 * this.slotOne;
      energy += 15;
      break;
    case 20:
      money += 35;
      energy -= 9;
      this.temperament += -400 + 20 * this.slotOne + 20 * this.slotTwo;
      this.culture += 20 * this.slotTwo + 10 * this.slotThree;
      this.training += 30 * this.slotThree + 10 * this.slotOne;
      break;
    case 21:
      // Integer division: slotOne 7 gives (260 - 140) / 10 = 12 energy.
      energy += (260 - 20 * this.slotOne) / 10;
      this.humour += 50 * this.slotThree + 20 * this.slotTwo;
      this.temperament += -300 + 15 * this.slotTwo + 10 * this.slotOne;
      this.beauty += -200 + 10 * this.slotOne + 10 * this.slotTwo;
      money -= 5;
      break;
    case 30:
      this.beauty += 40 * this.slotOne + 20 * this.slotTwo;
      this.temperament += 30 * this.slotThree + 20 * this.slotTwo;
      this.humour += -300 + 20 * this.slotOne + 10 * this.slotThree;
      energy -= 8;
      money -= 7;
      break;
    case 31:
      this.temperament += 40 * this.slotTwo + 30 * this.slotOne;
      this.beauty += 30 * this.slotOne + 20 * this.slotTwo;
      this.culture += 30 * this.slotTwo + 10 * this.slotThree;
      this.training += -300 + 20 * this.slotThree + 10 * this.slotOne;
      // Division truncates toward zero, so slotTwo 5 gives -80 / 10 = -8 energy.
      energy += (-90 + 2 * this.slotTwo) / 10;
      money -= 10;
      break;
    case 40:
      this.strength += 30 * this.slotOne + 20 * this.slotThree;
      this.humour += 40 * this.slotThree + 20 * this.slotTwo;
      this.culture += -300 + 20 * this.slotTwo + 10 * this.slotThree;
      energy -= 8;
      money -= 10;
      break;
    case 41:
      this.strength += -700 + 40 * this.slotOne + 30 * this.slotThree;
      this.training += 30 * this.slotThree + 10 * this.slotOne;
      energy += (-120 + 4 * this.slotThree) / 10;
      money += 20;
      break;
    // Character select opens its own screen and returns before the time shift and clamp; the
    // meeting uses a time slot itself when it opens.
    case 50:
      this.screenId = 11;
      this.cursor = 0;
      return;
    case 51:
      this.culture += 40 * this.slotTwo + 30 * this.slotThree;
      this.training += 40 * this.slotThree + 20 * this.slotOne;
      this.strength += -300 + 20 * this.slotOne + 10 * this.slotThree;
      energy -= 9;
      break;
    // Same effects as action 20; likewise 71, 81 and 82 repeat 40, 72 and 70.
    case 60:
      money += 35;
      energy -= 9;
      this.temperament += -400 + 20 * this.slotOne + 20 * this.slotTwo;
      this.culture += 20 * this.slotTwo + 10 * this.slotThree;
      this.training += 30 * this.slotThree + 10 * this.slotOne;
      break;
    // The shop uses a time slot here, then opens its screen without a clamp, since nothing else
    // changes.
    case 61:
      this.screenId = 8;
      progressBits >>= 1;
      this.cursor = 0;
      return;
    case 70:
      this.humour += 60 * this.slotThree + 20 * this.slotTwo;
      this.beauty += 30 * this.slotOne + 20 * this.slotTwo;
      this.training += 10 * this.slotThree + 10 * this.slotOne;
      this.strength += -300 + 20 * this.slotOne + 10 * this.slotThree;
      this.temperament += -200 + 15 * this.slotTwo + 10 * this.slotOne;
      energy -= 7;
      money -= 10;
      break;
    case 71:
      this.strength += 30 * this.slotOne + 20 * this.slotThree;
      this.humour += 40 * this.slotThree + 20 * this.slotTwo;
      this.culture += -300 + 20 * this.slotTwo + 10 * this.slotThree;
      energy -= 8;
      money -= 10;
      break;
    case 72:
      this.strength += 40 * this.slotOne + 30 * this.slotThree;
      this.culture += -550 + 30 * this.slotTwo + 20 * this.slotThree;
      energy += (-130 + 2 * this.slotOne) / 10;
      money -= 5;
      break;
    case 80:
      this.humour += 30 * this.slotThree + 20 * this.slotTwo;
      this.training += 20 * this.slotThree + 10 * this.slotOne;
      this.beauty += -200 + 10 * this.slotOne + 10 * this.slotTwo;
      this.temperament += -400 + 30 * this.slotTwo + 10 * this.slotOne;
      energy += (-130 + 4 * this.slotOne) / 10;
      money += 30;
      break;
    case 81:
      this.strength += 40 * this.slotOne + 30 * this.slotThree;
      this.culture += -550 + 30 * this.slotTwo + 20 * this.slotThree;
      energy += (-130 + 2 * this.slotOne) / 10;
      money -= 5;
      break;
    case 82:
      this.humour += 60 * this.slotThree + 20 * this.slotTwo;
      this.beauty += 30 * this.slotOne + 20 * this.slotTwo;
      this.training += 10 * this.slotThree + 10 * this.slotOne;
      this.strength += -300 + 20 * this.slotOne + 10 * this.slotThree;
      this.temperament += -200 + 15 * this.slotTwo + 10 * this.slotOne;
      energy -= 7;
      money -= 10;
      break;
    // Unknown ids, including 0 after the back option, change nothing and use no time.
    default:
      return;
    }
    // Every other action uses one time slot; clampStats then caps the results and rebuilds the
    // scores.
    progressBits >>= 1;
    this.clampStats();
  }

  /**
   * Handles language selection screen input.
   * Up/Down to navigate, FIRE to select.
   */
  private void handleLanguageSelect() {
    boolean fire = this.keyState[18] == 1 || this.keyState[0] == 1 || this.keyState[11] == 1;
    boolean down = this.keyState[14] == 1 || this.keyState[3] == 1;
    boolean up = this.keyState[8] == 1 || this.keyState[2] == 1;
    // All six entries hold the same string, so any choice sets the same locale.
    String[] langs = {
        "\u4e2d\u6587", "\u4e2d\u6587", "\u4e2d\u6587", "\u4e2d\u6587", "\u4e2d\u6587", "\u4e2d\u6587"
    };
    if (up && --cursor < 0) {
      cursor = 5;
    }
    if (down && ++cursor > 5) {
      cursor = 0;
    }
    if (fire) {
      game.locale = langs[cursor];
      // The text bank is created only here, so screens that draw text can run only after this
      // step; the loading screen comes next.
      this.textBank = new LocalizedStrings(176, 208, 0, "");
      System.gc();
      this.screenId = 14;
      cursor = 0;
    }
    this.keyState[0] = 0;
    this.keyState[11] = 0;
    this.keyState[18] = 0;
    this.clearKeys();
  }

  /**
   * Called when the canvas becomes visible again. No-op for this canvas.
   */
  protected final void showNotify() {
  }

  /**
   * Handles input on the ending screens; advancing past the last page
   * deletes the save and returns to the title menu.
   */
  private void handleEnding() {
    boolean fire = this.keyState[18] == 1 || this.keyState[0] == 1 || this.keyState[11] == 1;
    // Each confirm advances one page, from 0 to 1 to 2, or from 10 to 11. Reaching 2 or 11 deletes
    // the save and shows the title's about page.
    if (fire) {
      ++cursor;
      if (cursor == 2 || cursor == 11) {
        GirlDiaryCanvas.deleteSave();
        this.screenId = 2;
        cursor = 0;
        this.menuLevel = 0;
        hintShown = false;
        this.subScreen = 3;
      }
    }
    this.keyState[0] = 0;
    this.keyState[11] = 0;
    this.keyState[18] = 0;
    this.keyState[1] = 0;
    this.clearKeys();
  }

  /**
   * Handles input on the meeting screen.
   *
   * @param trigger if true, a gift is being chosen
   */
  private void handleEventChoice(boolean trigger) {
    boolean fire = this.keyState[18] == 1 || this.keyState[0] == 1 || this.keyState[11] == 1;
    boolean soft = this.keyState[1] == 1;
    boolean left = this.keyState[4] == 1 || this.keyState[10] == 1;
    boolean right = this.keyState[5] == 1 || this.keyState[12] == 1;
    boolean down = this.keyState[14] == 1 || this.keyState[3] == 1;
    boolean up = this.keyState[8] == 1 || this.keyState[2] == 1;
    if (soundEnabled && soundState != 1) {
      soundState = 1;
      hintShown = true;
    }
    // An actionCount of 0 marks a meeting that has just opened: the greeting is picked with type
    // 4, and the meeting uses one time slot. Later frames skip this until the count is reset.
    if (this.actionCount == 0) {
      ++this.actionCount;
      this.lastResult = this.pickEvent(this.girlIndex, (byte) 4, (byte) 0);
      this.progressBits >>= 1;
    }
    // All four arrows cycle the cursor through 0-3, on both the meeting and the gift screen.
    if ((left || up) && --this.cursor < 0) {
      this.cursor = 3;
    }
    if ((right || down) && ++this.cursor > 3) {
      this.cursor = 0;
    }
    if (fire) {
      if (trigger) {
        // A gift can be offered only while at least one is held. A refusal (138) keeps the item;
        // any other result uses one up.
        if (this.itemCounts[this.cursor] > 0) {
          this.screenId = 4;
          this.lastResult = this.pickEvent(this.girlIndex, (byte) 1, this.cursor);
          if (this.lastResult != 138) {
            --this.itemCounts[this.cursor];
          }
          this.cursor = 0;
          // The favourite gift adds 6 hearts and another accepted gift adds 2. Hearts are not
          // clamped here; clampStats limits them after the next action.
          if (this.lastResult == 196) {
            this.girlData[this.girlIndex][7] += 6;
          }
          if (this.lastResult == 198) {
            this.girlData[this.girlIndex][7] += 2;
          }
        }
      } else if (this.cursor == 1) {
        this.screenId = 9;
        this.cursor = 0;
      } else {
        if (++this.actionCount > 8) {
          this.lastResult = 142;
        } else {
          this.lastResult = this.pickEvent(this.girlIndex, this.cursor, (byte) 0);
        }
        // Result 201 moves to the ending screen at page 0, and 200 opens the action selection with
        // the cursor on its first option, 1.
        if (this.lastResult == 201) {
          this.screenId = 5;
          hintShown = false;
          this.cursor = 0;
          this.actionCount = 0;
        }
        if (this.lastResult == 200) {
          this.screenId = 10;
          this.cursor = 1;
          this.actionCount = 0;
        }
      }
    }
    // From the meeting, the soft key leaves to location 5 and resets the count, so the next
    // meeting greets again; from the gift screen it returns to the meeting.
    if (soft) {
      if (!trigger) {
        this.menuLevel = 5;
        this.screenId = 3;
        this.actionCount = 0;
        this.lastResult = 0;
        if (soundEnabled) {
          this.soundState = 0;
        }
      } else {
        this.screenId = 4;
      }
      this.cursor = 0;
    }
  }

  /**
   * Recalculates all 12 character scores from the player stats,
   * each character's preference bits and hearts.
   */
  private void updateGirlScores() {
    for (byte i = 0; i < 12; ++i) {
      // Each preference bit raises the weight of one stat pair. Value 4 makes strength+beauty
      // count 14 instead of 10, value 2 makes culture+humour count 12, and value 1 makes
      // temperament+training count 11. Example: strength+beauty = 5000 with value 4 set adds
      // 14×5000/100 = 700.
      this.girlScores[i] = (10 + (girlData[i][5] & 4)) * (this.strength + this.beauty) / 100;
      this.girlScores[i] += (10 + (girlData[i][5] & 2)) * (this.culture + this.humour) / 100;
      this.girlScores[i] += (10 + (girlData[i][5] & 1)) * (this.temperament + this.training) / 100;
      // Hearts above 110 are lowered to 110 for every character, which caps their share of the
      // score at 2200.
      if (this.girlData[i][7] > 110) {
        this.girlData[i][7] = 110;
      }
      // Upper-bound example: all six stats at 10000 with value 7 give (14 + 12 + 11) × 20000 / 100
      // = 7400, plus 2200 for 110 hearts, 9600 in all. With value 0 the stats give 6000 and the
      // total is 8200.
      this.girlScores[i] += this.girlData[i][7] * 20;
    }
  }
}
