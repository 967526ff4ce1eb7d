/*
 * Sets up one Assets screen, shows it on start, passes start and pause on to its show and hide
 * hooks, and exits through the static quitApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AppMidlet extends MIDlet {
  public static Assets canvas;
  public static AppMidlet main;
  public static Display display;

  public AppMidlet() {
    main = this;
    canvas = new Assets();
    display = Display.getDisplay(this);
  }

  protected void startApp() {
    display.setCurrent(canvas);
    canvas.showNotify();
  }

  protected void pauseApp() {
    canvas.hideNotify();
  }

  protected void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }
  
  public static void quitApp() {
    // Uses the instance stored by the constructor, so it only works after the MIDlet has been
    // built.
    main.destroyApp(true);
  }
}
