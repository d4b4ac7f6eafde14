import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It opens the dictionary view and shows the menu when the view asks for screen 10.
 */
public class thilini extends MIDlet implements CommandListener {

 protected void startApp() {
  showDictionary();
 }

 protected void pauseApp() { }

 protected void destroyApp(boolean unconditional) { }

 private void showDictionary() {
  DictionaryCanvas canvas = new DictionaryCanvas(this);
  Display.getDisplay(this).setCurrent(canvas);
  new Thread(canvas).start();
 }

 /**
  * Called by the dictionary view after it has ended its run() loop. Screen 10 is the menu.
  */
 public void switchCanvas(int screen) {
  if (screen == 10) {
   List menu = new List("Pocket Dictionary", List.IMPLICIT, new String[] {"Dictionary", "Exit"}, null);
   menu.setCommandListener(this);
   Display.getDisplay(this).setCurrent(menu);
  }
 }

 public void commandAction(Command command, Displayable menu) {
  if (((List) menu).getSelectedIndex() == 0) {
   showDictionary();
  } else {
   destroyApp(true);
   notifyDestroyed();
  }
 }
}
