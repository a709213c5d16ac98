/*
 * MIDlet entry point. Creating it builds the splash screen, whose thread starts at once, and the
 * constructor makes that screen current. The splash later calls showMenu, which swaps in a new
 * GirlDiaryCanvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class game
extends MIDlet {
	SplashScreen splash = new SplashScreen(this);
    public static String locale = "中文";


	public final void destroyApp(boolean unconditional) {
		this.notifyDestroyed();
	}

	public game() {

		Display.getDisplay(this).setCurrent(this.splash);
	}

	public final void pauseApp() {
	}

	public final void showMenu() {
		GirlDiaryCanvas canvas = new GirlDiaryCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
	}

	public final void startApp() {
	}
}
