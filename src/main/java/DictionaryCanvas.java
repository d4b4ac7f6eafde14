/*
 * Implements a keypad dictionary screen: number keys build text by multi-tap, and once two
 * characters are typed, loadDictionary reads the resource named by those two characters into
 * dictData. From that data, findEntry picks the matching entry and buildSuggestions lists entries
 * that begin with the typed text. The run() loop repaints every 30 ms from fields that keyPressed
 * changes on the event thread; the loop picks one of four fixed-size layouts by the screenClass
 * chosen in the constructor. Each key press restarts a 20-second IdleTimeoutTask, and while the
 * public sleeping flag is set the loop draws only a small marker. The next key press then clears
 * the flag and is otherwise ignored.
 */
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class DictionaryCanvas extends GameCanvas implements Runnable {
 private boolean running = true;
 private Graphics graphics;
 private thilini midlet;
 private String typedText = "";
 /**
  * Letters cycled by keys 2 to 9, in that order; the key's position in this array is chosen by the
  * switch in keyPressed.
  */
 private String[] keyLetters = {"abc","def","ghi","jkl","mno","pqrs","tuv","wxyz"};
 /**
  * Multi-tap state: the key last pressed, the index of its current letter, and when it was
  * pressed; a lastKey of 0 makes the next digit start a new letter.
  */
 private int lastKey = 0;
 private int letterIndex = 0;
 private long lastKeyTime;
 /**
  * Holds the typed characters; cursor is kept equal to its length, since every edit appends or
  * removes at the end.
  */
 private StringBuffer inputBuffer;
 private int cursor = 0;
 private int letterCount = 0;
 /**
  * Decoded contents of the resource for the current two-character prefix; entries start with char
  * 1, the headword tail ends at char 2, and part-of-speech codes end at char 3 before the
  * definition.
  */
 private String dictData;
 private String prefix;
 private String definition = "";
 private String headword = "";
 private String wordInfo = "";
 private String matchTail;
 private TextRenderer textRenderer;
 private int screenHeight = 0;
 private int screenWidth = 0;
 private int lineHeight;
 /**
  * Y position at which the definition is drawn; lowering it scrolls the text up inside the white
  * box.
  */
 private int scrollY = 90;
 private boolean suggestionsShown = false;
 /**
  * Slot 0 is never filled; buildSuggestions fills slots 1 to 8 in data order, and the drawing
  * loops read only those.
  */
 private String[] suggestions = {"","","","","","","","",""};
 /**
  * Field initializers run before the constructor body, so lineHeight is still 0 here and the
  * highlight starts at 0; it is later kept at (selectedIndex - 1) * lineStep.
  */
 private int highlightY = lineHeight;
 private int selectedIndex;
 /**
  * Set by key -4 so that the next press of the same digit starts a new letter instead of cycling.
  */
 private boolean forceNewLetter = false;
 private Image hintImage;
 private Image arrowImage;
 private boolean busy = false;
 /**
  * Read by run() every frame; keyPressed clears it on the next key.
  */
 public boolean sleeping = false;
 /**
  * Snapshot stored by key 0 and restored by key -3.
  */
 private String savedHeadword = "";
 private String savedWordInfo = "";
 private String savedDefinition = "";
 private Timer idleTimer;
 private IdleTimeoutTask idleTask;
 private boolean marked = false;
 /**
  * Page counters for the two paged texts opened with the pound key; a nonzero value keeps the
  * pound key turning pages while nothing is typed.
  */
 private int readmePage = 0;
 private int ambiguityCount = 0;
 private int aboutPage = 0;
 private int ambiguityStep = 0;
 /**
  * Three characters long, so it never equals a two-character prefix and the first lookup always
  * reads a resource.
  */
 private String cachedPrefix = "354";
 /**
  * Prefix whose data is in dictData; buildSuggestions runs only when it equals the typed text's
  * first two characters.
  */
 private String loadedPrefix = "";
 /**
  * Layout index 0 to 3 by screen height; lineStep is the row pitch of that layout's suggestion
  * list, and matches the 15, 15, 19 and 23 used in drawing.
  */
 private int screenClass = 0;
 private int lineStep = 0;
 /**
  * When false, loadDictionary and buildSuggestions return at once, so keys that still need a
  * lookup set it to true around the call and reset it afterwards.
  */
 private boolean lookupEnabled = true;

 public DictionaryCanvas(thilini _midlet) {
  super(false);
  midlet = _midlet;
  setFullScreenMode(true);
  inputBuffer = new StringBuffer();
  textRenderer = new TextRenderer();
  textRenderer.load("/A");
  // Height brackets: below 130, below 208, below 320, and 320 or more; each sets the renderer's
  // bottom clip to match that layout's definition box.
  if (getHeight() < 130) {  
   screenClass = 0;
   lineStep = 15;
   textRenderer.clipBottom = 116;
  } else if (getHeight() < 208) {
   screenClass = 1; 
   lineStep = 15;
   textRenderer.clipBottom = 148;
  } else if (getHeight() < 320) {
   screenClass = 2;
   lineStep = 19;
   textRenderer.clipBottom = 200;
  } else if (getHeight() >= 320) {
   screenClass = 3; 
   lineStep = 23;
   textRenderer.clipBottom = 300;
   textRenderer.clipWidth = 240;
  }
  // A missing image leaves the field null; the load failure itself is swallowed.
  try { hintImage = Image.createImage("/C"); } catch (Exception e) { }
  try { arrowImage = Image.createImage("/E"); } catch (Exception e) { }
  screenHeight = getHeight();
  screenWidth = getWidth();
  lineHeight = screenHeight / 12;
 }

 /**
  * Loops until running is cleared by key -6; each frame redraws the whole layout and then flushes
  * the off-screen buffer.
  */
 public final void run() {
  graphics = getGraphics();
  startIdleTimer();
  while (running) {
   // While sleeping, only the marker is drawn over the last frame, and the loop polls at 200 ms
   // instead of 30 ms.
   if (sleeping) {
    graphics.setColor(255,25,25);
    graphics.drawString("Zz", 2,2, Graphics.TOP | Graphics.LEFT);
    flushGraphics();
    try { Thread.sleep(200); } catch (Exception e) { }
    continue;
   }
   if (screenClass == 0){
    graphics.setColor(85,124,221);
    graphics.fillRect(0,0,128,128);
    graphics.setClip(0,0,128,128);
    graphics.setColor(255,255,255);
    graphics.fillRoundRect(2,47,124,69,5,5);
    // The definition is drawn before the header and footer bands are repainted, so text scrolled
    // outside the white box is covered again.
    textRenderer.drawText(graphics,definition,4,scrollY,124);
    graphics.setClip(0,0,128,128);
    graphics.setColor(85,124,221);
    graphics.fillRect(0,0,128,48);
    graphics.fillRect(0,128,128,12);
    graphics.setColor(136,189,221);
    graphics.drawRoundRect(2,47,124,69,5,5);
    graphics.setColor(0);
    graphics.drawString("Pocket Dictionary",64,11, Graphics.HCENTER | Graphics.BOTTOM);
    graphics.setClip(0,0,128,160);
    graphics.setColor(255,255,255);
    graphics.fillRoundRect(2,12,124,12,5,5);
    graphics.setColor(136,189,221);
    graphics.drawRoundRect(2,12,124,12,5,5);
    graphics.setColor(0);
    graphics.drawString(typedText + "_",4, 23, Graphics.BOTTOM | Graphics.LEFT);
    graphics.setColor(255,255,255);
    graphics.drawString(headword, 4, 35, Graphics.BOTTOM | Graphics.LEFT);
    graphics.drawString(wordInfo, 4, 46, Graphics.BOTTOM | Graphics.LEFT);
    graphics.setColor(0);
    graphics.drawString("menu", 5, 127, Graphics.BOTTOM | Graphics.LEFT);
    graphics.drawString("c", 120, 127, Graphics.BOTTOM | Graphics.RIGHT);
    // Row i is drawn with its bottom at 15 * i + 25, so the 15-high highlight at highlightY + 25
    // covers row selectedIndex; for example, selectedIndex 2 has highlightY 15, giving a rectangle
    // from 40 to 55.
    if (suggestionsShown){
     graphics.setColor(13421772);
     graphics.fillRoundRect(2,25,124,120,5,5);
     graphics.setColor(16777164);
     graphics.fillRoundRect(3, highlightY + 25, 123, 15,5,5);
     graphics.setColor(0);
     for (int i = 1; i <9; i++) {
      graphics.drawString(suggestions[i],4,(15 * i) + 25, Graphics.BOTTOM | Graphics.LEFT);
     }
    }
    if (headword.length() == 0 && !suggestionsShown) {
     graphics.drawImage(hintImage,64,81, Graphics.VCENTER | Graphics.HCENTER );
    }
    // Down marker shows whenever the laid-out text is taller than the box, whatever the scroll
    // position; the 6 by 5 clip with the image drawn 6 pixels to its left shows the image's
    // columns 6 to 11.
    if (textRenderer.textHeight > 100 && headword.length() != 0) {
     graphics.setClip(61,123,6,5);
     graphics.drawImage(arrowImage,55,123, Graphics.TOP | Graphics.LEFT);
     graphics.setClip(0,0,128,128);
    }
    // Up marker shows once the text has scrolled above its top position of 48; here the image is
    // drawn at the clip origin, so columns 0 to 5 show.
    if (scrollY < 48 && headword.length() != 0) {
     graphics.setClip(61,117,6,5);
     graphics.drawImage(arrowImage,61,117, Graphics.TOP | Graphics.LEFT);
     graphics.setClip(0,0,128,128);
    }
    if (busy) {
     graphics.setColor(45,45,255);
     graphics.drawString("wait..", 64,158, Graphics.BOTTOM | Graphics.LEFT);
    }
    if (marked) {
     graphics.setColor(255,45,45);
     graphics.drawString("m", 59,158, Graphics.BOTTOM | Graphics.RIGHT);
    }
    if (lookupEnabled) {
     graphics.setColor(255,45,45);
     graphics.drawString("A",123,2, Graphics.TOP | Graphics.RIGHT);
    }
   } else if (screenClass == 1){
    graphics.setColor(85,124,221);
    graphics.fillRect(0,0,128,160);
    graphics.setClip(0,0,128,160);
    graphics.setColor(255,255,255);
    graphics.fillRoundRect(2,47,124,101,5,5);
    textRenderer.drawText(graphics,definition,4,scrollY,124);
    graphics.setClip(0,0,128,160);
    graphics.setColor(85,124,221);
    graphics.fillRect(0,0,128,48);
    graphics.fillRect(0,148,128,12);
    graphics.setColor(136,189,221);
    graphics.drawRoundRect(2,47,124,101,5,5);
    graphics.setColor(0);
    graphics.drawString("Pocket Dictionary",64,11, Graphics.HCENTER | Graphics.BOTTOM);
    graphics.setClip(0,0,128,160);
    graphics.setColor(255,255,255);
    graphics.fillRoundRect(2,12,124,12,5,5);
    graphics.setColor(136,189,221);
    graphics.drawRoundRect(2,12,124,12,5,5);
    graphics.setColor(0);
    graphics.drawString(typedText + "_",4, 23, Graphics.BOTTOM | Graphics.LEFT);
    graphics.setColor(255,255,255);
    graphics.drawString(headword, 4, 35, Graphics.BOTTOM | Graphics.LEFT);
    graphics.drawString(wordInfo, 4, 46, Graphics.BOTTOM | Graphics.LEFT);
    graphics.setColor(0);
    graphics.drawString("menu", 5, 159, Graphics.BOTTOM | Graphics.LEFT);
    graphics.drawString("c", 120, 159, Graphics.BOTTOM | Graphics.RIGHT);
    if (suggestionsShown){
     graphics.setColor(13421772);
     graphics.fillRoundRect(2,25,124,120,5,5);
     graphics.setColor(16777164);
     graphics.fillRoundRect(3, highlightY + 25, 123, 15,5,5);
     graphics.setColor(0);
     for (int i = 1; i <9; i++) {
      graphics.drawString(suggestions[i],4,(15 * i) + 25, Graphics.BOTTOM | Graphics.LEFT);
     }
    }
    if (headword.length() == 0 && !suggestionsShown) {
     graphics.drawImage(hintImage,64,97, Graphics.VCENTER | Graphics.HCENTER );
    }
    if (textRenderer.textHeight > 126 && headword.length() != 0) {
     graphics.setClip(61,155,6,5);
     graphics.drawImage(arrowImage,55,155, Graphics.TOP | Graphics.LEFT);
     graphics.setClip(0,0,128,160);
    }
    if (scrollY < 48 && headword.length() != 0) {
     graphics.setClip(61,149,6,5);
     graphics.drawImage(arrowImage,61,149, Graphics.TOP | Graphics.LEFT);
     graphics.setClip(0,0,128,160);
    }
    if (busy) {
     graphics.setColor(45,45,255);
     graphics.drawString("wait..", 64,158, Graphics.BOTTOM | Graphics.LEFT);
    } 
    if (marked) {
     graphics.setColor(255,45,45);
     graphics.drawString("m", 59,158, Graphics.BOTTOM | Graphics.RIGHT);
    }
    if (lookupEnabled) {
     graphics.setColor(255,45,45);
     graphics.drawString("A",123,2, Graphics.TOP | Graphics.RIGHT);
    }
   } else if (screenClass == 2){
    graphics.setColor(85,124,221);
    graphics.fillRect(0,0,176,220);
    graphics.setClip(0,0,176,220);
    graphics.setColor(255,255,255);
    graphics.fillRoundRect(4,85,167,114,5,5);
    // This layout passes a width taken from the actual screen width, while the others pass a fixed
    // width.
    textRenderer.drawText(graphics,definition,10,scrollY,screenWidth - 20);
    graphics.setClip(0,0,176,220);
    graphics.setColor(85,124,221);
    graphics.fillRect(0,0,176,85);
    graphics.fillRect(0,199,176,21);
    graphics.setColor(136,189,221);
    graphics.drawRoundRect(4,85,167,114,5,5);
    graphics.setColor(0);
    graphics.drawString("Pocket Dictionary",88,3, Graphics.TOP | Graphics.HCENTER);
    graphics.setClip(0,0,176,220);
    graphics.setColor(136,189,221);
    graphics.fillRoundRect(4,22,168,22,5,5); 
    graphics.setColor(255,255,255);
    graphics.fillRoundRect(5,23,166,20,5,5); 
    graphics.setColor(0);
    graphics.drawString(typedText + "_",10, 23, Graphics.TOP | Graphics.LEFT);
    graphics.setColor(255,255,255);
    graphics.drawString(headword, 10, 45, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(wordInfo, 10, 66, Graphics.TOP | Graphics.LEFT);
    graphics.setColor(0);
    graphics.drawString("menu", 10, 215, Graphics.BOTTOM | Graphics.LEFT);
    graphics.drawString("c", 166, 215, Graphics.BOTTOM | Graphics.RIGHT);
    if (suggestionsShown){
     graphics.setColor(13421772);
     graphics.fillRoundRect(5,45,166,152,5,5);
     graphics.setColor(16777164);
     graphics.fillRoundRect(7, highlightY + 45, 160, 19,5,5);
     graphics.setColor(0);
     for (int i = 1; i <9; i++) {
      graphics.drawString(suggestions[i],10,(19 * i) + 45, Graphics.BOTTOM | Graphics.LEFT);
     }
    }
    if (headword.length() == 0 && !suggestionsShown) {
     graphics.drawImage(hintImage,88,142, Graphics.VCENTER | Graphics.HCENTER );
    }
    if (textRenderer.textHeight > 180 && headword.length() != 0) {
     graphics.setClip(85,210,6,5); 
     graphics.drawImage(arrowImage,79,210, Graphics.TOP | Graphics.LEFT);
     graphics.setClip(0,0,176,220);
    }
    if (scrollY < 90 && headword.length() != 0) {
     graphics.setClip(85,202,6,5); 
     graphics.drawImage(arrowImage,85,202, Graphics.TOP | Graphics.LEFT);
     graphics.setClip(0,0,176,220);
    }
    if (busy) {
     graphics.setColor(45,45,255);
     graphics.drawString("wait..", 88,215, Graphics.BOTTOM | Graphics.LEFT);
    }
    if (marked) {
     graphics.setColor(255,45,45);
     graphics.drawString("M", 83,215, Graphics.BOTTOM | Graphics.RIGHT);
    }
    if (lookupEnabled) {
     graphics.setColor(255,45,45);
     graphics.drawString("A",171,5, Graphics.TOP | Graphics.RIGHT);
    }
   } else if (screenClass == 3) {
    graphics.setColor(85,124,221);
    graphics.fillRect(0,0,240,320);
    graphics.setClip(0,0,240,320);
    graphics.setColor(255,255,255);
    graphics.fillRoundRect(8,105,224,187,10,10);
    textRenderer.drawText(graphics,definition,12,scrollY,220);
    graphics.setClip(0,0,240,320);
    graphics.setColor(85,124,221);
    graphics.fillRect(0,0,240,105);
    graphics.fillRect(0,292,240,25);
    graphics.setColor(136,189,221);
    graphics.drawRoundRect(8,105,224,187,10,10);
    graphics.setColor(0);
    graphics.drawString("Pocket Dictionary",120,4, Graphics.TOP | Graphics.HCENTER);
    graphics.setClip(0,0,240,320);
    graphics.setColor(136,189,221);
    graphics.fillRoundRect(8,28,224,25,5,5); 
    graphics.setColor(255,255,255);
    graphics.fillRoundRect(9,28,224,25,5,5); 
    graphics.setColor(0);
    graphics.drawString(typedText + "_",12, 53, Graphics.BOTTOM | Graphics.LEFT);
    graphics.setColor(255,255,255);
    graphics.drawString(headword, 12, 77, Graphics.BOTTOM | Graphics.LEFT);
    graphics.drawString(wordInfo, 12, 101, Graphics.BOTTOM | Graphics.LEFT);
    graphics.setColor(0);
    graphics.drawString("menu", 12, 315, Graphics.BOTTOM | Graphics.LEFT);
    graphics.drawString("c", 220, 315, Graphics.BOTTOM | Graphics.RIGHT);
    if (suggestionsShown){
     graphics.setColor(13421772);
     graphics.fillRoundRect(8,57,224,184,10,10);
     graphics.setColor(16777164);
     graphics.fillRoundRect(10, highlightY + 57, 220, 23,10,10);
     graphics.setColor(0);
     for (int i = 1; i <9; i++) {
      graphics.drawString(suggestions[i],12,(23 * i) + 57, Graphics.BOTTOM | Graphics.LEFT);
     }
    }
    if (headword.length() == 0 && !suggestionsShown) {
     graphics.drawImage(hintImage,120,196, Graphics.VCENTER | Graphics.HCENTER );
    }
    if (textRenderer.textHeight > 280 && headword.length() != 0) {
     graphics.setClip(115,305,6,5);
     graphics.drawImage(arrowImage,109,305, Graphics.TOP | Graphics.LEFT);
     graphics.setClip(0,0,240,320);
    }
    if (scrollY < 105 && headword.length() != 0) {
     graphics.setClip(115,298,6,5);
     graphics.drawImage(arrowImage,115,298, Graphics.TOP | Graphics.LEFT);
     graphics.setClip(0,0,240,320);
    }
    if (busy) {
     graphics.setColor(45,45,255);
     graphics.drawString("wait..", 120,315, Graphics.HCENTER | Graphics.BOTTOM);
    }
    if (marked) {
     graphics.setColor(255,45,45);
     graphics.drawString("MEM ", 115,315, Graphics.BOTTOM | Graphics.RIGHT);
    }
    if (lookupEnabled) {
     graphics.setColor(255,45,45);
     graphics.drawString("A",235,5, Graphics.TOP | Graphics.RIGHT);
    }
   }
   // Frames are paced by a 30 ms sleep, in addition to the drawing time.
   flushGraphics();
   try { Thread.sleep(30); } catch (Exception e) { }
  }
  graphics = null;
 }
 
 /**
  * Every press first restarts the idle timeout, then each key code is tested in turn; several
  * blocks can run for one key, and the digit handling at the end runs only if the fixed-word check
  * before it does not return.
  */
 protected final void keyPressed(int keyCode) {
  // A press that wakes the screen does nothing else.
  if (sleeping) {
   sleeping = false;
   idleTimer.cancel();
   startIdleTimer();
   return;
  }  
  // Cancelling both the task and the timer before starting a new one leaves only one timeout
  // pending.
  if (idleTimer != null) {
   idleTask.cancel();
   idleTimer.cancel();
  }
  startIdleTimer();
  // Clears all state, ends the run() loop and the idle timer, and releases the renderer and images
  // before asking the MIDlet to switch screens. The 300 ms pause lets the last frame finish before
  // the renderer is disposed.
  if (keyCode == -6) {
   running = false;
   idleTimer.cancel();
   suggestionsShown = false;
   inputBuffer.delete(0, inputBuffer.length());
   typedText = "";
   cursor = 0;
   this.headword = "";
   definition = "";
   wordInfo = "";
   try { Thread.sleep(300); } catch (Exception e) { }
   textRenderer.dispose();
   textRenderer = null;
   hintImage = null;
   arrowImage = null;
   midlet.switchCanvas(10);
  }
  // Restores the snapshot stored by key 0, and resets scrolling so the restored definition starts
  // at the top.
  if (keyCode == -3 && savedHeadword.length() > 1 ){
    setDefaultScroll();
    this.headword = savedHeadword;
   wordInfo = savedWordInfo;
   definition = savedDefinition;   
  }
  if (keyCode == -4) { forceNewLetter = true; }
  if (keyCode == -2) { 
   // Moves down only while the next slot holds more than three characters; otherwise it wraps to
   // the first row.
   if (suggestionsShown) {
    if (selectedIndex < 8 && suggestions[selectedIndex + 1].length() > 3) {
     highlightY += lineStep;
     selectedIndex++;
    } else {
     selectedIndex = 1;
     highlightY = 0;
    }
   } else {
     // Scrolls in 15-pixel steps while the text is taller than the box; the height thresholds
     // match the ones run() uses for the down marker.
     if (screenClass == 0){
     if (textRenderer.textHeight > 100) { scrollY -= 15; }
    } else if (screenClass == 1) {
     if (textRenderer.textHeight > 126) { scrollY -= 15; }
    } else if (screenClass == 2) {
     if (textRenderer.textHeight > 180) { scrollY -= 15; }
    } else if (screenClass == 3) {
     if (textRenderer.textHeight > 280) { scrollY -= 15; }
    }
   }
  }
  if (keyCode == -1) {
   if (suggestionsShown) {
    if (selectedIndex > 1) {
     highlightY -= lineStep;
     selectedIndex--; 
    } else {
     if (suggestions[8].length() == 0) {
      for (int i = 1; i < 9; i++) { 
       if (suggestions[i].length() == 0) {
        selectedIndex = i - 1;
        highlightY = lineStep * (i - 2);
        break;
       }
      }
     } else {
      highlightY = lineStep * 7;
      selectedIndex = 8;
   }  	
   }
   } else {
    // Scrolls back down in 15-pixel steps only while scrollY is above the layout's top limit.
    if (screenClass == 0){
      if (scrollY < 48) { scrollY += 15; }
    } else if (screenClass == 1) {
      if (scrollY < 48) { scrollY += 15; }
    } else if (screenClass == 2) {
      if (scrollY < 90) { scrollY += 15; }
    } else if (screenClass == 3) {
      if (scrollY < 105) { scrollY += 15; }
    }
   }
  }
  // Key -5 accepts the highlighted suggestion or looks up the typed text; when lookup is switched
  // off, it is switched on just for these calls.
  if (keyCode == -5) {
    if (!lookupEnabled) {
    if (typedText.length() >= 2){
     busy = true;
     lookupEnabled = true;
     loadDictionary();
     lookupEnabled = false;
     busy = false;
    }
   if (suggestionsShown) {
    // A suggestion always begins with the text it was built from, so only the remainder is
    // appended; the cursor is then moved to the new length.
    inputBuffer.append(suggestions[selectedIndex].substring(typedText.length()
    ,suggestions[selectedIndex].length()));
    cursor = suggestions[selectedIndex].length();
    typedText = suggestions[selectedIndex];
    suggestionsShown = false;
    busy = true;
    lookupEnabled = true;
    loadDictionary();
    lookupEnabled = false;
    busy = false;
   } else {
    // Skips the lookup when the shown headword already equals the typed text.
    if (!typedText.equals(headword) && typedText.length() >= 2){
     busy = true;
     loadDictionary();
     busy = false;
    }
   }
  } else {
    if (suggestionsShown) {
    inputBuffer.append(suggestions[selectedIndex].substring(typedText.length()
    ,suggestions[selectedIndex].length()));
    cursor = suggestions[selectedIndex].length();
    typedText = suggestions[selectedIndex];
    suggestionsShown = false;
    busy = true;
    loadDictionary();
    busy = false;
   } else {
    if (!typedText.equals(headword) && typedText.length() >= 2){
     busy = true;
     loadDictionary();
     busy = false;
    }
   }
  }
  }
  // Key 1 clears the input, the shown entry and both page counters, so the pound key starts again
  // from its first page.
  if (keyCode == KEY_NUM1) {
   suggestionsShown = false;
   inputBuffer.delete(0, inputBuffer.length());
   typedText = "";
   cursor = 0;
   lastKey = 0;
   this.headword = "";
   definition = "";
   wordInfo = "";
   readmePage = 0;
   ambiguityCount = 0;
   aboutPage = 0;
   ambiguityStep = 0;
  }
  // Removes the last character and looks up again. Below two characters no lookup runs, so the
  // previous headword and definition stay shown; at exactly two characters the list is hidden.
  if (keyCode == -7 || keyCode == -8) {
   if (typedText.length() > 0) {
    inputBuffer.delete(cursor - 1, cursor);
    cursor--;
    lastKey = 0;
    typedText = inputBuffer.toString();
    if (typedText.length() >= 2) {
     busy = true;
     loadDictionary();
     if (typedText.length() > 2){
      buildSuggestions();
     } else { suggestionsShown = false; }
     busy = false;
    }
   }
  }
  if (keyCode == KEY_POUND) {
   // Since && binds tighter than ||, this reads (nothing typed and no page open) or (read-me
   // paging active and nothing typed); each press advances the page, wrapping 8 back to 1.
   if (typedText.equals("") && readmePage + aboutPage == 0 || readmePage > 0 && typedText.length() == 0) {
    suggestionsShown = false;
    ambiguityCount = 0;
    aboutPage = 0;
    ambiguityStep = 0;
    if (readmePage < 8 ) {
     readmePage++;
    } else {
     readmePage = 1;
    }
    switch (readmePage) {
     case 1: typedText = "yt y1"; break;
     case 2: typedText = "yt y2"; break;
     case 3: typedText = "yt y3"; break;
     case 4: typedText = "yt y4"; break;
     case 5: typedText = "yt y5"; break;
     case 6: typedText = "yt y6"; break;
     case 7: typedText = "yt y7"; break;
     case 8: typedText = "yt y8"; break;
    }
    // The page text is loaded like a dictionary entry under a fixed key. The input is then cleared
    // and the headword and info lines are replaced with page labels, while the loaded definition
    // stays.
    if (lookupEnabled) { loadDictionary(); } else { lookupEnabled = true; loadDictionary(); lookupEnabled = false; }
    inputBuffer.delete(0, inputBuffer.length());
    typedText = "";
    cursor = 0;
    this.headword = "dictionary.example"; 
    wordInfo = "ReadMe Page " + readmePage + "/8";
   } else if (typedText.equals("kd i") && readmePage + aboutPage == 0 || aboutPage > 0 && typedText.length() == 0) {
    readmePage = 0;
    ambiguityCount = 0;
    ambiguityStep = 0;
    if (aboutPage < 10) {
     aboutPage++;
    } else {
     aboutPage = 1;
    }
    switch (aboutPage) {
     case 1: typedText = "yt i1"; break;
     case 2: typedText = "yt i2"; break;
     case 3: typedText = "yt i3"; break;
     case 4: typedText = "yt i4"; break;
     case 5: typedText = "yt i5"; break;
     case 6: typedText = "yt i6"; break;
     case 7: typedText = "yt i7"; break;
     case 8: typedText = "yt i8"; break;
     case 9: typedText = "yt i9"; break;
     case 10: typedText = "yt i10"; break;
    }
    if (lookupEnabled) { loadDictionary(); } else { lookupEnabled = true; loadDictionary(); lookupEnabled = false; }
    inputBuffer.delete(0, inputBuffer.length());
    typedText = "";
    cursor = 0;
    lastKey = 0;
    this.headword = " "; 
    wordInfo = "About : " + aboutPage + "/10";
   } else if (typedText.length() > 1) {
    typedText = typedText + " ";
    cursor++;
    lastKey = 0;
    inputBuffer.append(" ");
    buildSuggestions();
   }
  }
  // Star toggles the suggestion list. Setting suggestionsShown after building overrides
  // buildSuggestions' rule, so a single exact match is still shown when requested this way.
  if (keyCode == KEY_STAR) { 
   if (lookupEnabled) {
   if (!suggestionsShown){
    if (typedText.length() > 2){
     buildSuggestions();
     if (suggestions[1].length() > 0) {
      suggestionsShown = true;
     }
    }
   } else { suggestionsShown = false;  }
  } else {
    if (typedText.length() >= 2){
     busy = true;
     lookupEnabled = true;
     loadDictionary();
     lookupEnabled = false;
     busy = false;
    }
    if (!suggestionsShown) {
     if (typedText.length() > 2){
     busy = true;
     lookupEnabled = true;
     buildSuggestions();
     busy = false;
	 lookupEnabled = false;
     if (suggestions[1].length() > 0) {
      suggestionsShown = true;
     }
    }
   } else { suggestionsShown = false;  }
  }
  }
  // With nothing typed or shown, key 0 switches lookups on or off. Separately, any headword longer
  // than one character is saved as the snapshot and the marker flag is set.
  if (keyCode == KEY_NUM0) {
   if (definition.length() == 0 && typedText.length() == 0) {
    if (lookupEnabled) {
     lookupEnabled = false;
    } else { lookupEnabled = true; }
   }
   if (headword.length() > 1) {
    savedHeadword = headword;
    savedWordInfo = wordInfo;
    savedDefinition = definition;
    marked = true;
   }
  }
  // While the typed text equals this fixed word, every key press ends here with a fixed
  // definition, so digit keys add no letters until backspace or key 1 changes the text.
  if (typedText.equals("sample")) { definition = "uf.a mqx\u00d1 iqrx.kd\u00fa"; headword = " "; wordInfo = ""; return; }
  if (keyCode == KEY_NUM2 || keyCode == KEY_NUM3 || keyCode == KEY_NUM4 || keyCode == KEY_NUM5 || keyCode == KEY_NUM6 || keyCode == KEY_NUM7 || keyCode == KEY_NUM8 || keyCode == KEY_NUM9) {
   // Same key within 900 ms cycles the letter in place: the last character is deleted and
   // replaced. For example, pressing 7 four times quickly gives p, q, r, s, and a fifth press
   // wraps to p because letterCount is 4.
   if (keyCode == lastKey) {
    if (System.currentTimeMillis() - lastKeyTime < 900 && !forceNewLetter) {
     if (letterIndex + 1 == letterCount) {
      letterIndex = 0;
     } else {
      letterIndex++; 
     }
     inputBuffer.delete(cursor-1, cursor);
    } else {
     letterIndex = 0;
     cursor++;
    }
    forceNewLetter = false;
   } else {
    letterIndex = 0;
    cursor++;
    forceNewLetter = false;
   }
   int i = 0;
   switch (keyCode) {
    case KEY_NUM2: i = 0; break;
    case KEY_NUM3: i = 1; break;
    case KEY_NUM4: i = 2; break;
    case KEY_NUM5: i = 3; break;
    case KEY_NUM6: i = 4; break;
    case KEY_NUM7: i = 5; break;
    case KEY_NUM8: i = 6; break;
    case KEY_NUM9: i = 7; break;
   }
   letterCount = keyLetters[i].length();
   inputBuffer.append(keyLetters[i].charAt(letterIndex));
   typedText = inputBuffer.toString();
   lastKey = keyCode;
   lastKeyTime = System.currentTimeMillis();
   // Each letter triggers a lookup from two characters on, and a suggestion rebuild from three
   // characters on; the rebuild can open the list by itself.
   if (typedText.length() >= 2) {
    busy = true;
    loadDictionary();
    if (typedText.length() >2 ) {
     buildSuggestions();
    }
    busy = false;
   }
  }
 }

 /**
  * Needs at least two typed characters, since the prefix is the first two. Data is reread only
  * when the prefix differs from the cached one; otherwise findEntry searches the data already
  * loaded.
  */
 private void loadDictionary() {
  if (!lookupEnabled) { return; }
  setDefaultScroll();
  prefix = typedText.substring(0, 2);
  if (cachedPrefix.equals(prefix)){
   findEntry();
   cachedPrefix = prefix;
   return;
  }
  try {
   // The resource is named by the bare two-character prefix; if it is missing, the stream is null
   // and the exception path blanks the entry.
   InputStream stream = getClass().getResourceAsStream(prefix);
   StringBuffer dataBuffer = new StringBuffer();
   int byteData;
   // resource bytes are stored shifted down by one
   while ((byteData = stream.read()) != -1) {
    dataBuffer.append((char) (byteData + 1));
   }
   stream.close();
   dictData = new String(dataBuffer);
   loadedPrefix = prefix;
   findEntry();
   // The cache is updated only after a full read and search, so a failed read is retried on the
   // next lookup.
   cachedPrefix = prefix;
  } catch (Exception err) {
   this.headword = "";
   definition = "";
   wordInfo = "";
  }
 }

 /**
  * Walks dictData from marker to marker; each time a char 1 is met, the text since the previous
  * marker is tested as one entry, so the data must end with a marker.
  */
 private void findEntry() {
  boolean inEntry = false;
  int start = 0;
  for (int pos = 0; ; pos++) {
   if (dictData.charAt(pos) == 1) {
    if (!inEntry) {
     start = pos;
     inEntry = true;
     continue;
    }
    String entry = dictData.substring(start + 1, pos);
    matchTail = entry;
    // The entry's first typedText.length() - 2 characters must equal the rest of the typed text,
    // followed by char 2. For example, typed "cat" with prefix "ca" matches an entry that begins
    // "t" followed by char 2.
    int boundary = typedText.length() - 2;
    if (entry.length() > boundary) {
     matchTail = entry.substring(0, boundary);
    }
    if (typedText.equals(prefix + matchTail) 
     && entry.charAt(boundary) == 2) {
     matchTail = entry.substring(boundary + 1, entry.length());
     int tailEnd = matchTail.length();
     // Everything before the char 3 is passed on as part-of-speech codes and everything after it
     // becomes the definition; the loop does not stop at the first char 3.
     for (int k = 0; k < tailEnd; k++) {
      if (matchTail.charAt(k) == 3) {
       definition = matchTail.substring(k + 1, tailEnd);
       headword = typedText;
       formatPartOfSpeech(matchTail.substring(0, k));
      }
     }
     break;
    }
    start = pos;
    inEntry = true;
    // A marker in the last position means no entry matched: the headword becomes three spaces,
    // which is nonblank, so run() does not show the hint image.
    if (pos + 2 > dictData.length()) {
     this.headword = "   ";
     definition = "";
     wordInfo = "";
     break;
    }
   }
  }
 }

 /**
  * The last character of posCodes is a register flag and the rest are part-of-speech digits. For
  * example, "351" gives "n. v. " from "35" and then "[formal]" from the flag "1".
  */
 private void formatPartOfSpeech(String posCodes) {
  String posFormatted = "";
  String posTrimmed = posCodes.substring(0, posCodes.length() - 1);
  for (int i = 0; i < posTrimmed.length(); i++) {
   char posCode = posTrimmed.charAt(i);
   if (posCode == 48) { posFormatted = posFormatted + "adj. "; }
   if (posCode == 49) { posFormatted = posFormatted + "adv. "; }
   if (posCode == 50) { posFormatted = posFormatted + "conj. "; }
   if (posCode == 51) { posFormatted = posFormatted + "n. "; }
   if (posCode == 52) { posFormatted = posFormatted + "prep. "; }
   if (posCode == 53) { posFormatted = posFormatted + "v. "; }
   if (posCode == 54) { posFormatted = posFormatted + "pron. "; }
   if (posCode == 55) { posFormatted = posFormatted + "abbr. "; }
   if (posCode == 56) { posFormatted = posFormatted + "det. "; }
   if (posCode == 89) { posFormatted = posFormatted + " "; }
  }
  wordInfo = posFormatted;
  String registerFlag = posCodes.substring(posCodes.length() - 1);
  if (registerFlag.equals("0")) { posFormatted = ""; }
  if (registerFlag.equals("1")) { posFormatted = "[formal]"; }
  if (registerFlag.equals("2")) { posFormatted = "[slang]"; }
  wordInfo = wordInfo + posFormatted;
 }

 /**
  * Fills slots 1 to 8 with full words (prefix plus headword tail) that start with the typed text,
  * in data order, and stops adding after eight. It relies on prefix and dictData set by a previous
  * loadDictionary.
  */
 private void buildSuggestions() {
  if (!lookupEnabled) { return; }
  selectedIndex = 1;
  highlightY = 0;
  for (int i = 0; i < 9; i++) {
   suggestions[i] = "";
  }
 if(loadedPrefix.equals(typedText.substring(0,2))) {  
  int i = 0;
  for (int pos = 0; pos < 9; pos++) {
   suggestions[pos] = "";
  }
  for (int pos = 0; pos < dictData.length(); pos++) {
   if (dictData.charAt(pos) == 1) {
    // Jumps pos to the char 2 that ends this headword, so the scan skips over the entry's codes
    // and definition.
    for (int end = pos; end < dictData.length(); end++) {
     if (dictData.charAt(end) == 2) {
      String candidate = prefix + dictData.substring(pos + 1, end);
      pos = end;
      if (candidate.startsWith(typedText) && i < 8 ) {
       i++;
       suggestions[i] = candidate;
      } 
      break;
     }
    }
   }
  }
  // Since && binds tighter than ||, the list is hidden when there is no match, or when the only
  // match is exactly the typed text.
  if (suggestions[1].length() == 0 || suggestions[1].length() == typedText.length()&& suggestions[2].length() == 0) {
   suggestionsShown = false;
  } else { suggestionsShown = true; } 
 }	  
 }
 
 /**
  * Uses a new Timer each time and schedules the task once, 20 seconds from now; callers cancel the
  * previous timer first.
  */
 private void startIdleTimer() {
  idleTimer = new Timer();
  idleTask = new IdleTimeoutTask(this);
  idleTimer.schedule(idleTask, 20000);
 }
 
 /**
  * Top positions for the definition in each layout; run() and the up-scroll handling compare
  * scrollY against similar limits.
  */
 private void setDefaultScroll() {
  if (screenClass == 0){
    scrollY = 48;
  } else if (screenClass == 1){
    scrollY = 48;
  } else if (screenClass == 2) {
    scrollY = 90;
  }
  else if (screenClass == 3) {
    scrollY = 110;
  }
 }
}
