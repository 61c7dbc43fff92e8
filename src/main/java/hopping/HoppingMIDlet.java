package hopping;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class HoppingMIDlet extends MIDlet {

  public Display display;
  /**
   * The canvas is held in a static field, so each new MIDlet replaces the one that tests and other
   * code reach through HoppingMIDlet.screen.
   */
  public static HoppingCanvas screen;

  // Create the game canvas and get the display.
  public HoppingMIDlet() {
    screen = new HoppingCanvas(this);
    display = Display.getDisplay(this);
  }

  // Set the current Displayable object.
  public final void startApp() {
    display.setCurrent(screen);

  }

  // Nothing to do on pause.
  protected final void pauseApp() {
  }

  // Terminate the game.
  protected final void destroyApp(boolean unconditional) {
    screen.stopped = true;
    notifyDestroyed();
  }
}
