/*
 * Shows two logo images in turn on a full-screen canvas, then hands control to the menu. The
 * constructor starts a thread that repaints and waits for each paint to finish. Each paint
 * advances frame, so frames 1 to 30 show the first logo and 31 to 60 the second. The first paint
 * after that calls showMenu and clears running, which ends the loop.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen
extends FullCanvas
implements Runnable {

   public Image logo1;
   public Image logo2;
   public short frame = 1;
   game app;
   boolean running = true;
   Thread thread;

   public SplashScreen(game game) {
      this.app = game;
      try {
         this.logo1 = Image.createImage("/logo1.png");
         this.logo2 = Image.createImage("/logo2.png");
      }
      catch (IOException e) {
      }

      this.thread = new Thread(this);
      this.thread.start();
   }

   /**
    * Key presses are ignored, so the splash cannot be skipped.
    */
   protected final void keyPressed(int keyCode) {
   }

   public final void paint(Graphics g) {
         g.setColor(255, 255, 255);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
         if (this.frame >= 1 && this.frame <= 30) {
            g.drawImage(this.logo1, 0, 0, Graphics.TOP | Graphics.LEFT);
         } else if (this.frame >= 30 && this.frame <= 60) {
            g.drawImage(this.logo2, 0, 0, Graphics.TOP | Graphics.LEFT);
         } else if (this.frame >= 60 && this.frame <= 80) {
            this.app.showMenu();
            this.running = false;
         }
         ++this.frame;
      }
   

   public final void run() {
      while (this.running) {
         this.repaint();
         this.serviceRepaints();
         try {
            // The 33 ms pause gives about 30 repaints per second, so each logo stays up for
            // roughly a second.
            Thread.sleep(33L);
         }
         catch (InterruptedException e) {
         }
      }
   }
}
