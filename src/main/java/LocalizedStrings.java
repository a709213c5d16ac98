/*
 * Holds the game's display strings and draws them one line at a time with the platform font. The
 * constructor settles the locale, points lines at the shared static messages table and works out a
 * pixel width for each line from a fixed per-character advance. drawAligned and the five-argument
 * drawLine use those widths and the fixed line height to offset text inside a width-by-height box.
 * Every draw ends in one of the two static helpers, which set black and reset the clip first.
 * Callers address lines by their index into messages.
 */
import javax.microedition.lcdui.Graphics;

public final class LocalizedStrings {
   /**
    * Horizontal step for each non-space character: fontSize plus pad, so 18 when pad is 2.
    */
   public int advance;
   /**
    * Shared by every instance; each constructor call overwrites it.
    */
   public static String locale = null;
   public int fontSize;
   public int height;
   /**
    * After construction this is the messages array itself, not a copy, so a write through it
    * changes messages for every instance.
    */
   public String[] lines;
   /**
    * Fixed at 16 and used only for the vertical offsets in the aligned drawing methods.
    */
   int lineHeight;
   /**
    * Computed pixel width of each line, filled by the constructor; its indices match those of
    * lines.
    */
   int[] lineWidths;
   /**
    * Size of both arrays allocated in the constructor.
    */
   static int maxLines = 260;
   /**
    * Callers address entries by position, so inserting or removing an entry shifts every index
    * after it.
    */
   public static String[] messages = {"\u662f", "\u5426", "\u786e\u5b9a", "\u5e2e\u52a9", "\u83dc\u5355", "\u8fd4\u56de",
         "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa",
         "\u9000\u51fa", "\u7248\u6743\u6240\u6709:\u82b1\u56ed\u5de5\u4f5c\u5ba4",
         "\u9c9c\u82b1\u4ee3\u7406\u53d1\u884c",
         "\u4e2d\u56fd\u603b\u4ee3\u7406:\u9c9c\u82b1", "\u5ba2\u670d\u7535\u8bdd:000-00000000",
         "\u5ba2\u670d\u90ae\u7bb1:support", "@publisher.example",
         "\u8fdb\u5165\u6e38\u620f\u4e4b\u540e,\u4f60\u5c06\u5728",
         "\u53e6\u4e00\u4e2a\u4e16\u754c\u91cc\u7684\u65f6\u95f4\u5185",
         "\u6765\u5206\u914d\u5b66\u4e60\u3001\u6253\u626e\u3001\u6253",
         "\u5de5,\u4e5f\u8981\u901a\u8fc7\u5bf9\u8bdd\u9001\u793c",
         "\u7269\uff0c\u7ea6\u4f1a\uff0c\u793a\u7231\u7b49\u65b9\u5f0f",
         "\u6765\u535a\u5f97\u604b\u4eba\u82b3\u5fc3\u3002\u793e\u4ea4",
         "\u5708\u4e2d\u6709\u591a\u4e2a\u89d2\u8272\uff0c\u6839\u636e",
         "\u597d\u611f\u5ea6\u4e0d\u540c\u8ffd\u6c42\u4e0d\u540c\u7684",
         "\u7231\u4eba\u3002\u795d\u4f60\u597d\u8fd0\uff01\u8ffd\u6c42",
         "\u5230\u4e00\u4e2a\u5341\u5168\u5341\u7f8e\u7684\u604b\u4eba", "", "\u4f53\u683c", "\u667a\u529b",
         "\u6d3b\u529b", "\u529b\u91cf", "\u7f8e\u8c8c", "\u6587\u5316", "\u5e7d\u9ed8", "\u8bad\u7ec3",
         "\u6c14\u8d28", "\u5bb6", "\u9910\u9986", "\u9020\u578b\u5ba4", "\u97f3\u4e50\u6559\u5ba4",
         "\u4f11\u95f2\u516c\u56ed", "\u5546\u5e97", "\u82b1\u56ed\u5c0f\u8def", "\u56fe\u4e66\u9986",
         "\u7761\u89c9", "\u5403\u4e1c\u897f", "\u7ec3\u7434", "\u5531\u6b4c", "\u7f8e\u5bb9",
         "\u770b\u65f6\u5c1a\u6742\u5fd7", "\u804a\u5929", "\u6563\u6b65", "\u5de5\u4f5c", "\u4e70\u4e1c\u897f",
         "\u6d47\u82b1", "\u6458\u82b1", "\u6e05\u7406\u6e56\u9762", "\u83b7\u5f97\u4e50\u8da3",
         "\u4f11\u606f\uff0c\u8865\u5145\u7cbe\u529b", "\u6216\u770b\u83dc\u5355", "\u6539\u5584\u4f19\u98df\u6216",
         "\u4ece\u4e8b\u5de5\u4f5c\u8d5a\u94b1", "\u589e\u52a0\u81ea\u8eab\u9b45\u529b",
         "\u5438\u5f15\u5f02\u6027\u773c\u5149", "\u9676\u51b6\u81ea\u8eab ", "\u7684\u827a\u672f\u4fee\u517b",
         "\u953b\u70bc\u8eab\u4f53\u6216", "\u4ea4\u670b\u53cb", "\u8fdb\u884c\u5de5\u4f5c",
         "\u8d2d\u4e70\u4e1c\u897f", "\u6458\u82b1\uff0c\u6d47\u82b1\u6216", "\u8005\u6e05\u7406\u6e56\u9762",
         "\u5b66\u4e60\u77e5\u8bc6\uff0c\u589e\u52a0", "\u81ea\u8eab\u4fee\u517b", "\u5f00\u653e\u65f6\u95f4:",
         "\u770b\u5730\u56fe", "9:00", "10:30", "12:00", "13:00", "15:00", "16:30", "18:00", "19:30", "20:30",
         "22:00", "23:00", "\u5173\u95ed\u4e2d", "\u6211\u7d2f\u4e86", "\u8d5a\u53d6\u91d1\u94b1",
         "\u4f11\u606f\u5230\u660e\u5929", "\u5403\u70b9\u4e1c\u897f", "\u8865\u5145\u8eab\u4f53",
         "\u6240\u9700\u7684\u8425\u517b", "\u683d\u57f9\u6216\u91c7\u6458\u4e00\u4e9b\u82b1",
         "\u4fdd\u6301\u6574\u6d01", "\u6700\u65b0\u7684\u4e00\u672c\u65f6\u5c1a\u6742\u5fd7", "\u51fa\u7248\u4e86",
         "\u5f88\u591a\u4e1c\u897f\u5728", "\u8fd9\u4e9b\u6742\u5fd7\u4e0a", "\u90fd\u6838\u5b9e\u8fc7\u4e86", "",
         "\u542c\u8fc8\u514b\u53f8\u6559\u6388\u7684\u6f14",
         "\u8bb2\uff0c\u505a\u4e00\u4e2a\u9500\u552e\u5458\uff0c", "\u4f11\u606f\uff0c\u8865\u5145\u4f53\u529b",
         "\u770b\u4e66", "\u7684\u7537\u4eba\u7684\u6709", "\u5229\u4e4b\u5904\uff0c",
         "\u4e00\u4e2a\u58eb\u5175\u5728\u6218\u4e89\u4e2d\u906d",
         "\u5230\u88ad\u51fb\u5c31\u8c61\u4e00\u4e2a\u53a8\u5e08", "\u6e05\u7406\u6e56\u9762",
         "\u4fdd\u6301\u6574\u6d01", "\u6574\u7406\u4e66\u7c4d", "\u5b66\u4e60\u589e\u957f\u77e5\u8bc6",
         "\u4eab\u53d7\u751f\u6d3b", "", "\u804a\u5929", "\u9001\u793c\u7269", "\u8be2\u95ee", "\u597d\u611f\u5ea6",
         "\u4f60\u5f88\u559c\u6b22\u6211\uff1f\uff01", "",
         "\u4f60\u4e0d\u662f\u6211\u559c\u6b22\u7684\u7c7b\u578b\u3002", "",
         "\u6eda\u5f00\uff0c\u6211\u5bf9\u4f60\u6ca1\u5174\u8da3\uff01", "", "\u8fc7\u53bb\u770b\u4e0b\uff0c",
         "\u90a3\u91cc\u6709\u5f88\u591a\u6f02\u4eae\u7684\u82b1",
         "\u5355\u72ec\u8fc7\u53bb\uff0c\u4f1a\u8ff7\u8def\u7684\u3002", "", "\u6211\u4e0d\u60f3\u518d\u8bf4\u4e86",
         "", "\u6211\u4e0d\u77e5\u9053\u4f60\u60f3\u4ec0\u4e48", "", "\u6211\u6ca1\u65f6\u95f4\u518d",
         "\u8ddf\u4f60\u5e9f\u8bdd\u4e86", "\u4e5f\u8bb8\u5176\u4ed6\u65f6\u95f4\u53ef\u4ee5?", "",
         "\u6211\u8981\u8fdf\u5230\u4e86\uff0c\u518d\u89c1", "", "\u6539\u5929\u89c1\uff01\u62dc\u62dc\uff01", "",
         "\u6211\u8981\u53bb\u4e0a\u8bfe\u4e86\uff0c", "\u5446\u4f1a\u56de\u6765", "", "",
         "\u8fc7\u53bb\u4e86\u597d\u957f", "\u4e00\u6bb5\u65f6\u95f4",
         "\u4f60\u8fd9\u51e0\u5929\u770b\u4e0a\u53bb\u8fc7\u7684\u5f88\u597d", "",
         "\u597d\uff0c\u5728\u5e72\u4ec0\u4e48", "", "\u65e9\u4e0a\u597d", "",
         " \u563f\uff0c\u5f88\u9ad8\u5174\u89c1\u5230\u4f60", "", "\u5728\u4e9b\u5929\u4e2d\u6211\u4eec\u5e94",
         "\u8be5\u4e00\u8d77\u51fa\u53bb", "\u5982\u679c\u4f60\u559c\u6b22\u6211\u4eec",
         "\u53ef\u4ee5\u4e00\u8d77\u53bb\u516c\u56ed", "\u6211\u4eec\u53ef\u4ee5",
         "\u4e00\u8d77\u53bb\u5403\u996d\u5417", "\u8fd9\u4e9b\u5929\u4f60", "\u5e72\u5417\u53bb\u4e86",
         "\u90a3\u65f6\u5019\u597d\u591a\u5de5\u4f5c", "", "\u6211\u542c\u8bf4\u9644\u8fd1\u6709\u4e9b",
         "\u82b1\u5f88\u597d\u770b", "\u6628\u5929\u6211", "\u59b9\u59b9\u75c5\u4e86",
         "\u8fc8\u514b\u53f8\u6559\u6388\u662f\u4e2a", "\u597d\u8001\u5e08\u662f\u4e0d\u662f\uff1f",
         "\u6211\u9700\u8981\u53bb\u4e70", "\u4e2a\u5305", "\u6211\u60f3\u77e5\u9053\u73b0\u5728\u51e0\u70b9\u4e86",
         "", "\u6211\u559c\u6b22\u4f60\u7684\u8fd9\u4e2a\u65b0\u5305", "", "", "\u6211\u4e0d\u80fd",
         "\u7b49\u5230\u4eca\u5929\u4e86", "\u6211\u5f88\u5d07\u62dc\u4f1a\u4e50\u5668\u7684\u4eba", "",
         "\u5bf9\u6211\u6765\u8bf4\uff0c", "\u5b83\u5f88\u806a\u660e", "\u5bf9\u4e0e\u6211\u6765\u8bf4\u5b8c\u7f8e",
         "\u7684\u4eba\u5e94\u8be5\u662f\u7cbe\u529b\u5145\u6c9b\u7684", "\u6211\u559c\u6b22\u9c9c\u82b1",
         "\u4f60\u5462\uff1f", "\u6211\u542c\u8bf4\u4e00\u4e2a\u65b0\u7684",
         "\u6b4c\u66f2\u5728\u5546\u5e97\u53ef\u4ee5\u4e70\u5230.", "\u6211\u60f3\u8981\u4e00\u4e2a",
         "\u6d41\u884c\u7684\u76ae\u5305", "\u6211\u559c\u6b22\u5728\u5546\u5e97\u627e\u5230\u7684",
         "\u90a3\u4ef6\u5c0f\u73a9\u610f\u513f", "\u8c22\u8c22\uff0c", "\u5b83\u975e\u5e38\u6f02\u4eae",
         "\u54c8\uff0c\u662f\u975e\u5e38\u6f02\u4eae\uff0c",
         "\u6211\u8981\u8d70\u4e86\uff0c\u4e0b\u6b21\u518d\u89c1", "\u6211\u4eec\u8981\u53bb\u54ea\u91cc",
         "\u4e0d\u7528\u5ba2\u6c14", "\u505a\u7684\u597d\uff0c\u4f60\u5df2\u7ecf", "1 \u6708", "2 \u6708",
         "\u7cbe\u529b", "\u94b1", "\u8bf1\u60d1", "\u521b\u9020\u4f60\u7684\u6027\u683c", "",
         "\u4eca\u5929\u662f\u60c5\u4eba\u8282\uff0c", "\u4f60\u6ca1\u6709\u627e\u5230\u4e00\u4e2a",
         "\u5408\u9002\u7684\u670b\u53cb,\u4f60", "\u4f1a\u5f88\u5b64\u5355\u7684", "\u6e38\u620f\u7ed3\u675f", "",
         "\u97f3\u6548", "\u97f3\u6548", "\u8bed\u8a00", "\u6f14\u793a", "\u6307\u5bfc\u65f6\u95f4 ",
         "\u6b22\u8fce\u8fdb\u5165", "\u60c5\u4eba\u8282", "\u60f3\u8981\u5728\u4efb\u4f55\u65f6\u95f4\u9000\u51fa",
         "\u6307\u5bfc\u65f6\u95f4\uff0c\u6309OK", "\u8fd9\u4e2a\u6e38\u620f\u7684\u76ee\u6807\u5c31\u662f",
         "\u83b7\u5f97\u4e00\u4e2a", "\u604b\u4eba", "\u4e3a\u6b64\uff0c\u4f60\u5fc5\u987b",
         "\u5728\u4f11\u95f2\u516c\u56ed\u91cc\u548c", "\u5176\u4ed6\u4eba\u8bf4\u8bdd", "",
         "\u8fd9\u662f\u5f88\u6b8b\u9177\u7684", "\u4f60\u5fc5\u987b\u6bd4\u8f83\u53cb\u597d\u6216\u8005",
         "\u66f4\u52a0\u806a\u660e\u7684\u53bb\u8fdb\u884c\u8fd9\u4ef6\u4e8b",
         "\u901a\u8fc7\u4f60\u7684\u6027\u683c", "\u4f60\u4e0d\u5f97\u4e0d\u56de\u5bb6", "\u8fd9\u5c31\u662f",
         "\u4f60\u7684\u6027", "\u6027\u683c\u6001\u5ea6\uff0c", "\u8fd9\u5c55\u793a\u4f60",
         "\u7684\u7269\u54c1\uff0c\u4f60", "\u6240\u62e5\u6709\u7684\u94b1",
         "\u8ba9\u6211\u4eec\u5f00\u59cb\u589e\u5f3a", "\u6211\u4eec\u7684\u529b\u91cf", "\u7ed3\u675f\u4e86",
         "\u901a\u8fc7\u591a\u4e2a\u884c\u52a8", "\u4f60\u7684\u6bcf\u4e2a\u884c",
         "\u52a8\u80fd\u83b7\u5f97\u5f88\u5c11", "\u7684\u5e2e\u52a9\u548c\u65f6\u95f4",
         "\u8ba9\u6211\u4eec\u73b0\u5728", "\u5c31\u5f00\u59cb\u770b\u4e66\u5427",
         "\u4ece\u73b0\u5728\u5f00\u59cb\u5c31\u8bb0\u5f55\u4e0b",
         "\u4f60\u6027\u683c\u5f62\u6210\u7684\u8fc7\u7a0b", "\u6700\u597d\u662f\u5728\u57ce\u9547\u7684",
         "\u6bcf\u4e2a\u884c\u52a8\u90fd\u80fd\u8ba9", "\u4f60\u7684\u6027\u683c\u53d8\u7684\u66f4",
         "\u52a0\u6709\u9b45\u529b", "\u795d\u4f60\u597d\u8fd0\uff01"};
   int pad = 0;
   int spare = 0;
   /**
    * Set to messages.length by useDefaultStrings; it bounds the width loop in the constructor.
    */
   public int lineCount = 0;
   int spaceWidth = 0;
   /**
    * Width of the layout box that the aligned methods position text in; height is its vertical
    * counterpart.
    */
   public int width;

   /**
    * Takes the layout box size and the extra spacing added after each character.
    */
   public LocalizedStrings(int width, int height, int pad, String string) {
      this.width = width;
      this.height = height;
      this.pad = pad;
      // useDefaultStrings replaces lines below, while lineWidths keeps this size and receives one
      // entry per message.
      this.lines = new String[maxLines];
      this.lineWidths = new int[maxLines];
      // The locale falls back from game.locale to the device's microedition.locale property and
      // then to a fixed string; the property is read only when game.locale is null.
      locale = game.locale;
      if (locale == null) {
         locale = System.getProperty("microedition.locale");
      }
      if (locale == null) {
         locale = "中文";
      }
      // Sizes are constants rather than font metrics, so the widths computed below come from these
      // numbers and not from what drawString measures.
      this.fontSize = 16;
      this.lineHeight = 16;
      this.advance = this.fontSize + this.pad;
      // Example: pad 2 gives advance 18 and spaceWidth 18 / 2 + 1 = 10.
      this.spaceWidth = this.advance / 2 + 1;

      // Must run before the width loop, which reads lineCount and lines.
      this.useDefaultStrings();
      
      boolean lastWasGlyph = false;
      // Each space costs spaceWidth and every other character costs the advance.
      for (int i = 0; i < this.lineCount; ++i) {
         this.lineWidths[i] = 0;
         int position = 0;
         while (position < this.lines[i].length()) {
            lastWasGlyph = false;
            if (this.lines[i].charAt(position) == ' ') {
               this.lineWidths[i] += this.spaceWidth;
            } else {
               lastWasGlyph = true;
               this.lineWidths[i] += this.advance;
            }
            ++position;
         }
         // no trailing spacing after the last glyph
         if (!lastWasGlyph) continue;
         // With pad 2, "ab c" measures 18 + 18 + 10 + 18 - 2 = 62.
         this.lineWidths[i] -= this.pad;
      }
      // Asks for collection once setup is finished; by now the array first allocated for lines is
      // unreachable.
      System.gc();
   }

   /**
    * Returns the character count of a line, not its pixel width.
    */
   public final int lengthOf(int index) {
      return this.lines[index].length();
   }

   /**
    * Points lines at the shared static table and takes its length as the line count; it always
    * returns true.
    */
   private boolean useDefaultStrings() {
      this.lines = LocalizedStrings.messages;
      this.lineCount = this.lines.length;
      return true;
   }

   /**
    * Sets black and a 176 by 208 clip at the origin before drawing, so a clip left behind by an
    * earlier draw, such as the one-frame clip from FrameImage.drawFrame, does not cut the text.
    */
   static void drawText(Graphics g, int x, int y, String text) {
      g.setColor(0);
      g.setClip(0, 0, 176, 208);
      g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Same as drawText, except that x names the horizontal centre of the string.
    */
   static void drawCenteredText(Graphics g, int x, int y, String text) {
      g.setColor(0);
      g.setClip(0, 0, 176, 208);
      g.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
   }

   /**
    * Draws line index centred on x through drawCenteredText.
    */
   public final void drawCenteredLine(Graphics g, int x, int y, int index) {
      drawCenteredText(g, x, y, this.lines[index]);
   }

   public final void drawLine(Graphics g, int x, int y, int index) {
      drawText(g, x, y, this.lines[index]);
   }

   /**
    * Flags: 8 right-aligns by the measured width, 32 bottom-aligns, 2 centres horizontally and 1
    * centres vertically. Each later check overwrites the offset set earlier, so 2 wins over 8 and
    * 1 wins over 32.
    */
   public final void drawAligned(Graphics g, int x, int y, int index, int flags) {
      int offsetX = 0;
      int offsetY = 0;
      if ((flags & 8) != 0) {
         offsetX = this.width - this.lineWidths[index];
      }
      if ((flags & 32) != 0) {
         offsetY = this.height - this.lineHeight;
      }
      if ((flags & 2) != 0) {
         // The text is anchored at its centre, so centring takes half the box: width 176 gives 88.
         offsetX = this.width >> 1;
      }
      if ((flags & 1) != 0) {
         // Subtraction binds tighter than the shift, so this is (height - lineHeight) / 2: a
         // height of 208 and a line height of 16 give 96.
         offsetY = this.height - this.lineHeight >> 1;
      }
      // The offset is added to a centre-anchored x here, unlike the five-argument drawLine.
      LocalizedStrings.drawCenteredText(g, offsetX + x, offsetY + y, this.lines[index]);
   }

   /**
    * Same flags as drawAligned, but the text is anchored top-left, so centring shifts it by half
    * the room that the measured line leaves.
    */
   public final void drawLine(Graphics g, int x, int y, int index, int flags) {
      int offsetX = 0;
      int offsetY = 0;
      if ((flags & 8) != 0) {
         offsetX = this.width - this.lineWidths[index];
      }
      if ((flags & 32) != 0) {
         offsetY = this.height - this.lineHeight;
      }
      if ((flags & 2) != 0) {
         // Example: a box width of 176 and a 62-pixel line give (176 - 62) >> 1 = 57, so the line
         // starts 57 pixels in from x.
         offsetX = this.width - this.lineWidths[index] >> 1;
      }
      if ((flags & 1) != 0) {
         offsetY = this.height - this.lineHeight >> 1;
      }
      // Hands off to the four-argument overload, which anchors the text at its top left.
      this.drawLine(g, offsetX + x, offsetY + y, index);
   }
}
