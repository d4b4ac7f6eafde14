/*
 * Starts the MIDlet once in the headless host, then gives each test a fresh dictionary view by
 * ending the current one with the menu soft key and choosing "Dictionary". Keys go straight to
 * keyPressed on the test thread, and results are read by reflection from the view's private
 * fields. The view draws on its own thread, so tests that need a finished frame reset the
 * renderer's textHeight to -1 and wait for a draw to set it again. lastDigit lets type() add a
 * right press when two letters share a key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host (default device, 176x220), presses keys on the
 * view and reads its state back from its fields.
 */
public class DictionaryCanvasTest {
 private static thilini midlet;
 private DictionaryCanvas canvas;
 /**
  * Last digit key from 2 to 9 sent through press(); JUnit makes a new test instance per test, so
  * it starts at 0 in each.
  */
 private int lastDigit;

 @BeforeClass
 public static void startHost() throws Exception {
  // Polls until the view opened by startApp is current, so the menu steps in openDictionary find a
  // view to end.
  Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "thilini"});
  midlet = (thilini) MIDletBridge.getCurrentMIDlet();
  waitFor(new Callable<Boolean>() {
   public Boolean call() {
    return current() instanceof DictionaryCanvas;
   }
  });
 }

 /** Each test gets a new view: the "menu" soft key ends the current one, "Dictionary" opens one. */
 @Before
 public void openDictionary() throws Exception {
  // After a test that left the menu showing, no view is current and only the choice of
  // "Dictionary" is needed.
  if (current() instanceof DictionaryCanvas) {
   ((DictionaryCanvas) current()).keyPressed(-6);
  }
  chooseDictionary(menu());
 }

 @Test
 public void startShowsTheViewAndRunsItsLoop() throws Exception {
  // startApp opens another view; waitForView accepts it only if it differs from the one already
  // held.
  midlet.startApp();
  waitForView();
  assertEquals(2, get("screenClass"));
 }

 @Test
 public void menuEndsTheViewAndDictionaryOpensANewOne() throws Exception {
  DictionaryCanvas old = canvas;
  old.keyPressed(-6);
  List menu = menu();
  assertEquals(2, menu.size());
  assertEquals("Dictionary", menu.getString(0));
  assertEquals("Exit", menu.getString(1));
  assertEquals(false, field(old, "running"));
  chooseDictionary(menu);
  assertNotSame(old, canvas);
 }

 @Test
 public void idleTaskPutsTheViewToSleepAndTheNextKeyOnlyWakesIt() throws Exception {
  TimerTask idle = (TimerTask) get("idleTask");
  // The window allows for the time between scheduling and this read: the task is expected to be
  // due about 20 s out.
  long due = idle.scheduledExecutionTime() - System.currentTimeMillis();
  assertTrue(due > 19000 && due <= 20000);
  idle.run();
  assertTrue(canvas.sleeping);
  // The first key only wakes the view, so two presses are needed to type one letter.
  press(50);
  assertFalse(canvas.sleeping);
  assertEquals("", get("typedText"));
  press(50);
  assertEquals("a", get("typedText"));
 }

 @Test
 public void rendererWrapsAtSpacesBreaksLongWordsAndClips() throws Exception {
  TextRenderer renderer = new TextRenderer();
  renderer.load("/A");
  renderer.clipBottom = 40;
  Image image = Image.createImage(60, 60);
  Graphics g = image.getGraphics();
  // 56 px hold 7 cells: "abc", "defgh", "ij" at spaces, where a plain cut would give two lines.
  renderer.drawText(g, "abc defgh ij", 0, 10, 56);
  // Three lines of 15 px below y = 10 end at 55.
  assertEquals(10 + 3 * 15, renderer.textHeight);
  // With no space, lastIndexOf gives -1, so each line is cut at 7 cells: "abcdefg", "hijklmn",
  // "op".
  renderer.drawText(g, "abcdefghijklmnop", 0, 10, 56);
  assertEquals(10 + 3 * 15, renderer.textHeight);
  renderer.drawText(g, "", 0, 10, 56);
  assertEquals(10, renderer.textHeight);
  // The third line starts at y = 40, the clip bottom, so rows 40 to 59 stay white while the first
  // row is inked.
  assertTrue(inked(image, 10, 25));
  assertFalse(inked(image, 40, 60));
 }

 @Test
 public void multiTapCyclesLettersWithin900msAndRightStartsANewLetter() throws Exception {
  press(50, 50, 50);
  assertEquals("c", get("typedText"));
  // Taps past the last letter on a key wrap back to its first.
  press(50);
  assertEquals("a", get("typedText"));
  // Right ends the pending "a" so the next 50 adds a new one; 51 is another key and starts "d" at
  // once.
  press(-4, 50, 51);
  assertEquals("aad", get("typedText"));
  // 950 ms exceeds the 900 ms window, so the same key starts a new letter.
  Thread.sleep(950);
  press(51);
  assertEquals("aadd", get("typedText"));
  press(-4, 50, 50);
  assertEquals("aaddb", get("typedText"));
 }

 @Test
 public void lookUpShowsTheEntryBlanksAnUnknownWordAndClearsForAMissingResource() throws Exception {
  type("cart");
  assertEntry("cart", "n. v. ", "A vehicle with two or four wheels");
  press(49);
  type("capitulate");
  assertEntry("capitulate", "v. [formal]", "To give up");
  press(49);
  type("goof");
  assertEntry("goof", "n. v. [slang]", "A silly mistake");
  press(49);
  type("go");
  assertEntry("go", "v. ", "To move");
  // "gox" is unknown: the headword becomes three spaces and the info and definition blank.
  type("x");
  assertEntry("   ", "", "");
  press(49);
  type("zz");
  assertEntry("", "", "");
 }

 @Test
 public void suggestionsToggleMoveWithWrapAroundAndFireTakesTheWord() throws Exception {
  type("car");
  assertEquals(true, get("suggestionsShown"));
  String[] suggestions = (String[]) get("suggestions");
  assertEquals("car", suggestions[1]);
  assertEquals("carrot", suggestions[8]);
  press(42);
  assertEquals(false, get("suggestionsShown"));
  // Star shows the list again; down moves from the typed word at index 1 to 2.
  press(42, -2);
  assertEquals(2, get("selectedIndex"));
  // Up from 2 gives 1, then wraps to the last index, 8.
  press(-1, -1);
  assertEquals(8, get("selectedIndex"));
  press(-2);
  assertEquals(1, get("selectedIndex"));
  press(-1, -5);
  assertEquals("carrot", get("typedText"));
  assertEntry("carrot", "n. ", "A long orange root");
  assertEquals(false, get("suggestionsShown"));
  press(49);
  // Up from index 1 lands on 2 here, so the wrap target depends on the word's suggestions.
  type("goa");
  press(-1);
  assertEquals(2, get("selectedIndex"));
 }

 @Test
 public void longDefinitionScrollsDownToItsEndAndBackUpToTheTop() throws Exception {
  type("cargo");
  TextRenderer renderer = (TextRenderer) get("textRenderer");
  waitForFrame();
  assertTrue(renderer.textHeight > 180);
  // Scrolls down until the drawn text ends at or above 180 px, at most 60 presses.
  for (int presses = 0; presses < 60 && renderer.textHeight > 180; presses++) {
   press(-2);
   waitForFrame();
  }
  assertTrue(renderer.textHeight <= 180);
  Object end = get("scrollY");
  press(-2);
  assertEquals(end, get("scrollY"));
  // 40 up presses are enough to reach the top, where scrollY is 90.
  for (int i = 0; i < 40; i++) {
   press(-1);
  }
  assertEquals(90, get("scrollY"));
 }

 @Test
 public void deleteRemovesTheLastLetterAndLooksUpAgain() throws Exception {
  type("cart");
  press(-8);
  assertEquals("car", get("typedText"));
  assertEntry("car", "n. ", "A road vehicle");
  // 56 adds a new "t" rather than cycling, so the delete ended the pending letter.
  press(56);
  assertEquals("cart", get("typedText"));
 }

 @Test
 public void hashAddsASpaceAfterTwoLetters() throws Exception {
  type("g");
  press(35);
  assertEquals("g", get("typedText"));
  type("oal");
  // Two taps on 53 give "k"; lastDigit is then 53, so "i" on key 52 needs no right press.
  press(35, 53, 53);
  type("ick");
  assertEntry("goal kick", "n. ", "In football");
 }

 @Test
 public void hashOnAnEmptyWordPagesThroughTheReadMe() throws Exception {
  press(35);
  assertEquals("", get("typedText"));
  assertEquals("ReadMe Page 1/8", get("wordInfo"));
  String first = (String) get("definition");
  assertTrue(first.startsWith("Type a word"));
  // Seven more presses reach page 8; the next wraps to page 1 with the same text.
  press(35, 35, 35, 35, 35, 35, 35);
  assertEquals("ReadMe Page 8/8", get("wordInfo"));
  assertTrue(((String) get("definition")).startsWith("Press 0 with an entry"));
  press(35);
  assertEquals("ReadMe Page 1/8", get("wordInfo"));
  assertEquals(first, get("definition"));
 }

 @Test
 public void hashAfterKdIPagesThroughAbout() throws Exception {
  type("kd i");
  press(35);
  assertEquals("About : 1/10", get("wordInfo"));
  assertTrue(((String) get("definition")).startsWith("Pocket Dictionary"));
  press(35, 35, 35, 35, 35, 35, 35, 35, 35);
  assertEquals("About : 10/10", get("wordInfo"));
  assertTrue(((String) get("definition")).startsWith("Press # for the next page"));
  press(35);
  assertEquals("About : 1/10", get("wordInfo"));
  // A letter after About paging replaces "kd i" with a new word.
  press(52);
  assertEquals("g", get("typedText"));
 }

 @Test
 public void oneClearsTheWordTheEntryAndThePaging() throws Exception {
  type("cart");
  press(49);
  assertEquals("", get("typedText"));
  assertEntry("", "", "");
  press(56);
  assertEquals("t", get("typedText"));
  press(49);
  // After two pages, 1 resets the paging, so the next # shows page 1 again.
  press(35, 35, 49, 35);
  assertEquals("ReadMe Page 1/8", get("wordInfo"));
 }

 @Test
 public void zeroTurnsLookUpOffAndFireOrStarLookUpOnDemand() throws Exception {
  press(48);
  assertEquals(false, get("lookupEnabled"));
  type("cart");
  assertEntry("", "", "");
  press(-5);
  assertEntry("cart", "n. v. ", "A vehicle");
  press(49);
  type("car");
  // With look-up off, star both looks the word up and shows suggestions.
  press(42);
  assertEntry("car", "n. ", "A road vehicle");
  assertEquals(true, get("suggestionsShown"));
  press(-2, -5);
  assertEntry("card", "n. ", "A piece of stiff paper");
  // 1 clears the word, and 0 on an empty word turns look-up back on.
  press(49, 48);
  assertEquals(true, get("lookupEnabled"));
 }

 @Test
 public void zeroKeepsTheEntryAndLeftRestoresIt() throws Exception {
  type("cart");
  press(48);
  assertEquals(true, get("marked"));
  press(49);
  type("go");
  // Left brings back the entry kept by 0 in place of the one for "go".
  press(-3);
  assertEntry("cart", "n. v. ", "A vehicle");
 }

 @Test
 public void anyKeyAfterSampleShowsTheSampleText() throws Exception {
  type("sample");
  assertEquals("", get("definition"));
  // A key after "sample" swaps in the sample text with a one-space headword.
  press(-4);
  assertEquals(" ", get("headword"));
  assertFalse("".equals(get("definition")));
 }

 private static Displayable current() {
  return Display.getDisplay(midlet).getCurrent();
 }

 private static List menu() throws Exception {
  waitFor(new Callable<Boolean>() {
   public Boolean call() {
    return current() instanceof List;
   }
  });
  return (List) current();
 }

 /** Chooses "Dictionary" as the host does on fire, and waits for the new view's frames. */
 private void chooseDictionary(List menu) throws Exception {
  // Selecting index 0 and calling commandAction on the test thread stands for the host's fire on
  // the list.
  menu.setSelectedIndex(0, true);
  midlet.commandAction(List.SELECT_COMMAND, menu);
  waitForView();
 }

 /** Waits until a new view is shown and its loop has drawn. */
 private void waitForView() throws Exception {
  // A view that was already current before the call must not count as the new one.
  final Displayable old = canvas;
  waitFor(new Callable<Boolean>() {
   public Boolean call() {
    return current() instanceof DictionaryCanvas && current() != old;
   }
  });
  canvas = (DictionaryCanvas) current();
  waitForFrame();
 }

 /** Waits for two frames, so that the second one was drawn from the state the test has set. */
 private void waitForFrame() throws Exception {
  final TextRenderer renderer = (TextRenderer) get("textRenderer");
  // Two frames, because the first may have begun drawing before the test's last change.
  for (int frame = 0; frame < 2; frame++) {
   renderer.textHeight = -1;
   waitFor(new Callable<Boolean>() {
    public Boolean call() {
     return renderer.textHeight != -1;
    }
   });
  }
 }

 private static void waitFor(Callable<Boolean> condition) throws Exception {
  // Polls up to 200 times at 20 ms, about 4 s, then asserts once more so a timeout fails the test.
  for (int i = 0; i < 200 && !condition.call(); i++) {
   Thread.sleep(20);
  }
  assertTrue(condition.call());
 }

 private void press(int... keys) {
  for (int key : keys) {
   canvas.keyPressed(key);
   if (key >= 50 && key <= 57) {
    lastDigit = key;
   }
  }
 }

 /** Types a word by multi-tap, with the right key before a letter on the last letter's key; ' ' is '#'. */
 private void type(String word) throws Exception {
  String[] keyLetters = (String[]) get("keyLetters");
  for (char c : word.toCharArray()) {
   for (int key = 0; key < keyLetters.length; key++) {
    // If the letter is on the key last tapped, right ends that letter so the taps don't cycle it.
    // A character on no key, such as ' ', gives indexOf -1 and no taps.
    if (keyLetters[key].indexOf(c) >= 0 && 50 + key == lastDigit) {
     press(-4);
    }
    for (int taps = 0; taps <= keyLetters[key].indexOf(c); taps++) {
     press(50 + key);
    }
   }
   // A space is entered with # after the letter keys.
   if (c == ' ') {
    press(35);
   }
  }
 }

 private void assertEntry(String headword, String wordInfo, String definitionStart) throws Exception {
  assertEquals(headword, get("headword"));
  assertEquals(wordInfo, get("wordInfo"));
  assertTrue((String) get("definition"), ((String) get("definition")).startsWith(definitionStart));
 }

 private static boolean inked(Image image, int top, int bottom) {
  // Reads rows top to bottom - 1; any pixel whose colour, alpha ignored, is not white counts as
  // ink.
  int[] rgb = new int[image.getWidth() * (bottom - top)];
  image.getRGB(rgb, 0, image.getWidth(), 0, top, image.getWidth(), bottom - top);
  for (int pixel : rgb) {
   if ((pixel & 0xffffff) != 0xffffff) {
    return true;
   }
  }
  return false;
 }

 private Object get(String name) throws Exception {
  return field(canvas, name);
 }

 private static Object field(Object owner, String name) throws Exception {
  // getDeclaredField looks only at fields declared by the owner's runtime class, not inherited
  // ones.
  Field field = owner.getClass().getDeclaredField(name);
  field.setAccessible(true);
  return field.get(owner);
 }
}
