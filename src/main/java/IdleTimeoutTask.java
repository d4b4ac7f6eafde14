import java.util.TimerTask;

/**
 * Scheduled by the dictionary view when its loop starts and after each key press. When it runs,
 * the view goes to sleep.
 */
public class IdleTimeoutTask extends TimerTask {
 private DictionaryCanvas canvas;

 public IdleTimeoutTask(DictionaryCanvas _canvas) {
  canvas = _canvas;
 }

 public void run() {
  canvas.sleeping = true;
 }
}
