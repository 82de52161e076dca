/*
 * Runs the whole game front end on a fixed 180×180 image that is shown doubled on a BlackBerry
 * MIDP canvas. The game thread enters run(), which shows the language picker on first start, the
 * splash and loading screens and a sound question, then stays in runLoop until exitRequested.
 * Menus call back into handleAction and handleOption, and the static byte state tells paint and
 * runLoop what to do: low values during start-up, 6 for menus, 7 while a GameScene plays and 8
 * while a level loads. Keys, the platform key listener and touches on an on-screen keypad all
 * become keyCode bits and keyAction values that runLoop or the scene reads. Settings, level stars
 * and scores, a list of save entries and the top five totals live in four record stores. The file
 * also holds helpers the scene uses for orders, region flood fills and small array edits.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import net.rim.device.api.system.Application;
import net.rim.device.api.system.KeyListener;
import net.rim.device.api.ui.Keypad;

public final class GameCanvas extends Canvas implements Runnable, KeyListener {
   /**
    * Owning MIDlet, used for application properties, platformRequest and shutdown.
    */
   private Main midlet;
   /**
    * Assigned at the start of run; flushScreen and setProgress go through it, so they can only run
    * after that.
    */
   public static GameCanvas instance;
   public static Thread thread;
   /**
    * The offscreen Graphics, set on every paint and shared with Text and GameScene, which draw
    * through it.
    */
   static Graphics graphics;
   private GameScene scene;
   /**
    * Set by initBuyButton; in demo mode only level 0 stays playable and endGame shows the demo end
    * screen.
    */
   private boolean demoMode = false;
   /**
    * Frame countdown started by keyReleased; when runLoop brings it to zero the held key is
    * cleared.
    */
   private int idleTicks;
   /**
    * SaveEntry objects mirrored from record store 2 by loadRecords and written back by saveEntry.
    */
   private Vector records = new Vector();
   /**
    * Top five total scores as Integer, highest first, loaded from record store 3.
    */
   private Vector rankings = new Vector();
   /**
    * Mode selector shared by runLoop, paint and the input handlers; -1 until initScreens steps
    * through the start-up values.
    */
   static byte state = -1;
   private boolean exitRequested;
   /**
    * Screen y where the on-screen keypad starts, equal to the height of the doubled game image.
    */
   private static int panelTop = 360;
   /**
    * Images read from /i in file order by initScreens; slot 0 is reused for splash and exit screen
    * art and slot 1 for the header.
    */
   public static Image[] images = new Image[21];
   /**
    * Advances once per shown splash image during initScreens.
    */
   private static byte splashIndex = -1;
   /**
    * Characters typed between '#' and '*' while keyEntryActive is set; keyPressed compares them
    * with fixed codes.
    */
   private StringBuffer keyBuffer = new StringBuffer(10);
   private boolean keyEntryActive;
   private static boolean showDebugInfo = false;
   private static boolean unlockAll = false;
   private static boolean maxLevelUnlocked = false;
   /**
    * 18 frames per second gives a frameDelay of 1000 / 18 = 55 ms, which runLoop pads each frame
    * up to.
    */
   private static int frameRate = 18;
   private static int frameDelay = 1000 / frameRate;
   /**
    * 75 bytes mirroring record store 1: 13 five-byte level slots (stars byte, score int), the
    * total score int at 65 and a flag byte at 69.
    */
   private byte[] slotData;
   static boolean soundOn;
   protected static boolean vibrationOn = true;
   /**
    * Bit from keyBits for the last key; 0 when no key is held.
    */
   private int keyCode;
   /**
    * Action value from gameActionOf (16 up, 32 down, 64 left, 128 right, 8 fire), or 0.
    */
   private int keyAction;
   /**
    * Set by every key event; runLoop only passes input to the current screen while it is set.
    */
   private boolean inputPending = false;
   /**
    * Screen that gets keys and is painted in state 6; null while a level plays.
    */
   Menu currentScreen;
   /**
    * Screen hidden by the message or turn-upright screen, restored when those are left.
    */
   private Menu savedScreen;
   private Menu mainMenu;
   private Menu levelInfoMenu;
   private Menu optionsMenu;
   Menu pauseMenu;
   private Menu interruptMenu;
   private Menu rotateMenu;
   private Menu scoreMenu;
   private Menu levelMenu;
   private MenuItem playButton;
   private MenuItem levelSelectButton;
   private MenuItem optionsButton;
   private MenuItem helpButton;
   private MenuItem aboutButton;
   private MenuItem scoreButton;
   private MenuItem continueButton;
   private MenuItem soundOption;
   private MenuItem sfxOption;
   private MenuItem vibrateOption;
   private MenuItem languageOption;
   MenuItem okButton;
   MenuItem backButton;
   static MenuItem buyButton;
   /**
    * Index into languageCodes, localeCodes and the /l resource names; kept in the settings record.
    */
   private static byte languageIndex = 0;
   private byte languageCount = 0;
   /**
    * One language code byte per language listed in the /li resource.
    */
   private byte[] languageCodes;
   /**
    * First string table of the current language file; menu items refer to entries by number.
    */
   public static String[] strings;
   private static String helpText;
   private static String titleText;
   private MenuItem levelInfoButton;
   public Sprite arrowSprite;
   public Sprite lockSprite;
   private MenuItem loadButton;
   private MenuItem restartButton;
   private MenuItem resetButton;
   private static boolean progressVisible = false;
   /**
    * Width in pixels of the filled part of the loading bar; -2 is also used as the request for
    * runLoop to load a level.
    */
   private static short progressWidth;
   /**
    * Full width of the loading bar, set to 140 in run.
    */
   private static short progressMax;
   public static int currentLevel = 0;
   /**
    * Locale tags picked by languageIndex to build the language-specific application property
    * names.
    */
   private static final String[] localeCodes = new String[]{"en-GB", "cs-CZ", "de-DE", "fr-FR", "it-IT", "es-ES"};
   /**
    * Time the exit offer screen was built; runLoop leaves the app 5 seconds later.
    */
   private int exitOfferTime;
   /**
    * Appended to the about panel text while showDebugInfo is on.
    */
   private static final String debugInfo = ("~||BB_9500 07-07-2010 16:30").toUpperCase() + ("|Owner").toUpperCase() + "|STUDIO";
   /**
    * Display width taken as portrait by isPortrait without further checks.
    */
   private static int screenWidth = 360;
   private static int screenHeightMax = 480;
   /**
    * Set by flushScreen before repainting and cleared at the end of paint; flushScreen waits for
    * the clear.
    */
   private boolean paintPending;
   /**
    * Store index 0 holds settings, 1 level slots, 2 the save entry list and 3 the top scores.
    */
   private static final String[] recordStoreNames = new String[]{"Common", "Slot_1", "Slot_2", "Slot_3"};
   private Image offscreenImage;
   private Graphics offscreenGraphics;
   private int[] bandPixels;
   private int[] scaledPixels;
   public boolean newHighscore;
   /**
    * Level shown on the level info screen, 0..12.
    */
   private int selectedLevel;
   /**
    * Vertical scroll of the level description in pixels, kept between 0 and maxScroll.
    */
   private int scrollOffset;
   /**
    * Count of levels finished with three stars, set by recountLevels; levels below it show their
    * description.
    */
   private int levelsUnlocked;
   /**
    * Largest scrollOffset for the current description, worked out during paint.
    */
   private int maxScroll;
   private int listHeight;
   private boolean pointerDown;
   /**
    * Start of a touch in half-scale coordinates, moved forward after each synthesized swipe step.
    */
   private int dragStartX;
   private int dragStartY;
   /**
    * Menu y or level info scroll at touch start, so a drag moves content by the finger's distance.
    */
   private int dragStartScroll;
   /**
    * Set once a drag has produced a key step, so the release is not also taken as a tap.
    */
   private boolean dragged;
   /**
    * Half-scale position of the last tap, read by the level info paint to hit its arrows.
    */
   int tapX;
   int tapY;
   boolean tapPending;
   /**
    * Key code sent by each of the nine keypad buttons, indexed row * 3 + column: soft keys in the
    * top corners, then digit keys.
    */
   private static final int[] keyCodeMap = new int[]{-6, 50, -7, 52, 53, 54, 55, 56, 57};
   /**
    * Glyph geometry inside a keypad button: an 18-pixel cell placed 49 px in and 9 px down.
    */
   private static int cellSize = 18;
   private static int cellOffsetX = 49;
   private static int cellOffsetY = 9;
   private static final int halfCell = cellSize >> 1;
   private static final int thirdCell = cellSize / 3;
   /**
    * Six ints per keypad button, three x,y corners of a triangle relative to the button;
    * drawDirectionPad steps through them six at a time.
    */
   private static final int[] triangleCoords = new int[]{cellOffsetX - cellSize, cellOffsetY, cellOffsetX + (cellSize << 1), cellOffsetY, cellOffsetX - cellSize, cellOffsetY + thirdCell, cellOffsetX + halfCell, cellOffsetY, cellOffsetX, cellOffsetY + cellSize, cellOffsetX + cellSize, cellOffsetY + cellSize, cellOffsetX - cellSize, cellOffsetY, cellOffsetX + (cellSize << 1), cellOffsetY, cellOffsetX + (cellSize << 1), cellOffsetY + thirdCell, cellOffsetX, cellOffsetY + halfCell, cellOffsetX + cellSize, cellOffsetY, cellOffsetX + cellSize, cellOffsetY + cellSize, cellOffsetX + cellSize, cellOffsetY + halfCell, cellOffsetX, cellOffsetY, cellOffsetX, cellOffsetY + cellSize, cellOffsetX, cellOffsetY + cellSize, cellOffsetX + thirdCell, cellOffsetY, cellOffsetX + cellSize, cellOffsetY + cellSize - thirdCell, cellOffsetX + halfCell, cellOffsetY + cellSize, cellOffsetX, cellOffsetY, cellOffsetX + cellSize, cellOffsetY, cellOffsetX + cellSize, cellOffsetY + cellSize, cellOffsetX + cellSize - thirdCell, cellOffsetY, cellOffsetX, cellOffsetY + cellSize - thirdCell};
   /**
    * Keypad buttons held down by touch; drawDirectionPad draws those inverted.
    */
   private static boolean[] keyPressedFlags = new boolean[9];
   /**
    * Cells visited by the current floodFill pass; also the write index into its result array.
    */
   private int floodCount;
   /**
    * dx,dy pairs for the four neighbours right, left, down and up used by floodFill.
    */
   static final byte[] directionOffsets = new byte[]{1, 0, -1, 0, 0, 1, 0, -1};

   /**
    * Fills records from store 2, where each entry is a type byte, an index byte, a short length
    * and that many data bytes. Any read error ends parsing silently and keeps the entries read so
    * far.
    */
   private void loadRecords() {
      this.records.removeAllElements();

      try {
         byte[] data;
         // readRecord with no buffer returns a fresh copy of the record, or null when it cannot be
         // read.
         if ((data = readRecord(2, null)) != null && data.length > 0) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            while (in.available() > 0) {
               SaveEntry entry;
               (entry = new SaveEntry()).type = in.readByte();
               entry.index = in.readByte();
               entry.data = new byte[in.readShort()];
               in.readFully(entry.data);
               this.records.addElement(entry);
            }
         }
      } catch (Exception ex) {
      }

   }

   /**
    * Stores data as entry number index in a list that holds one type only: an entry of a different
    * type first empties the list. An existing index replaces that entry and drops every later one;
    * an index at or past the end is appended. Example: three entries held, saving index 1 gives
    * two entries. The whole list is then written back to store 2 in the loadRecords format.
    */
   public final void saveEntry(int type, int index, byte[] data) {
      this.loadRecords();
      SaveEntry entry;
      // Only the first entry's type is checked, since every entry is written with the same type.
      if (this.records.size() > 0 && (entry = (SaveEntry)this.records.elementAt(0)).type != type) {
         this.records.removeAllElements();
      }

      (entry = new SaveEntry()).type = (byte)type;
      entry.index = (byte)index;
      entry.data = data;
      // Example: one entry held and index 3 saved: the new entry becomes the second element but
      // keeps 3 in its index field.
      if (this.records.size() != 0 && this.records.size() > entry.index) {
         this.records.setElementAt(entry, index);

         for(int i = this.records.size() - 1; i > index; --i) {
            this.records.removeElementAt(i);
         }
      } else {
         this.records.addElement(entry);
      }

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);

         // Same layout that loadRecords parses, so the two must change together.
         for(int i = 0; i < this.records.size(); ++i) {
            SaveEntry item = (SaveEntry)this.records.elementAt(i);
            out.writeByte(item.type);
            out.writeByte(item.index);
            out.writeShort(item.data.length);
            out.write(item.data);
         }

         out.close();
         bytes.close();
         saveRecord(2, bytes.toByteArray());
      } catch (Exception ex) {
      }

   }

   /**
    * Registers this canvas as a platform key listener unless an earlier attempt failed; a failure
    * sets Main.keyListenerFailed, which makes paint shut the app down.
    */
   public GameCanvas(Main midlet) {
      this.midlet = midlet;
      Main.instance = midlet;

      try {
         if (!Main.keyListenerFailed) {
            Application.getApplication().addKeyListener(this);
         }
      } catch (Exception ex) {
         Main.keyListenerFailed = true;
      }

   }

   private static void sleep(int millis) {
      try {
         Thread.sleep(millis);
      } catch (Exception ex) {
      }

   }

   /**
    * Body of the game thread. Work runs in order: buffers, language picker on first start,
    * initScreens, the sound question, runLoop, then destroy and notifyDestroyed once the loop
    * ends.
    */
   public final void run() {
      this.setFullScreenMode(true);
      sleep(250);
      this.offscreenImage = null;
      this.offscreenGraphics = null;
      this.bandPixels = null;
      this.scaledPixels = null;
      // The game draws into a fixed 180×180 buffer that flushBackBuffer doubles to 360×360.
      // bandPixels holds one band of 180×45 pixels and scaledPixels its doubled 360×90 copy.
      this.offscreenImage = Image.createImage(180, 180);
      this.offscreenGraphics = this.offscreenImage.getGraphics();
      this.bandPixels = new int[8100];
      this.scaledPixels = new int[32400];
      // Must come before any flushScreen or setProgress call, both of which go through instance.
      instance = this;
      GameScene.setScreenSize(180, 180);
      progressMax = 140;
      // A settings record means the language was already chosen, so only the language list is read
      // from /li.
      if (hasRecordStore(0)) {
         loadState(0);
         DataInputStream in = new DataInputStream(Main.openResource("/li"));

         try {
            this.languageCount = in.readByte();
            this.languageCodes = new byte[this.languageCount];
            in.readFully(this.languageCodes);
            in.close();
         } catch (Exception ex) {
         }
      } else {
         // First start: let the player pick a language.
         Menu languageMenu = new Menu(0, 0, 180, 180, -1);
         DataInputStream in = new DataInputStream(Main.openResource("/li"));

         try {
            this.languageCount = in.readByte();
            this.languageCodes = new byte[this.languageCount];
            in.readFully(this.languageCodes);
         } catch (Exception ex) {
         }

         for(int i = 0; i < this.languageCount; ++i) {
            languageMenu.add(new MenuItem((byte)3, readImage(in, 0, true)));
         }

         try {
            in.close();
         } catch (Exception ex) {
         }

         languageMenu.leftButton = new MenuItem((byte)-1, (String)null);
         languageMenu.id = 0;
         languageMenu.listener = this;
         languageMenu.layout();
         // The shift binds after the minus, giving (180 - contentHeight) / 2; content 100 px tall
         // gets y = 40.
         languageMenu.y = 180 - languageMenu.contentHeight >> 1;
         state = 6;
         this.currentScreen = languageMenu;
         this.runLoop();
      }

      // Cleared again because the language picker ended its loop by setting it.
      this.exitRequested = false;
      this.initScreens();
      images[0] = null;
      Menu soundMenu;
      (soundMenu = new Menu(0, 83, 180, 97, -1)).add(new MenuItem((byte)0, 7));
      soundMenu.leftButton = new MenuItem((byte)3, images[2]);
      soundMenu.rightButton = new MenuItem((byte)3, images[3]);
      soundMenu.leftButton.target = this.mainMenu;
      soundMenu.rightButton.target = this.mainMenu;
      soundMenu.id = 1;
      soundMenu.listener = this;
      soundMenu.layout();
      this.currentScreen = soundMenu;
      state = 6;
      // Starting in landscape goes straight to the turn-upright screen through sizeChanged.
      if (!this.isPortrait()) {
         this.sizeChanged(super.getWidth(), super.getHeight());
      }

      // Main game loop; it returns only when exitRequested is set.
      this.runLoop();

      try {
         this.midlet.destroyApp(true);
      } catch (Exception ex) {
      }

      try {
         this.midlet.notifyDestroyed();
      } catch (Exception ex) {
      }

   }

   /**
    * Loads the language strings, shows the splash sequence, reads all images while advancing the
    * loading bar, creates missing record stores with default contents and builds every menu. The
    * order matters: menus use strings and images[2..4] loaded earlier.
    */
   private void initScreens() {
      flushScreen();
      this.loadTitle();
      // languageCodes holds one code per language read from /li, indexed by languageIndex.
      Text.setLanguage(this.languageCodes[languageIndex]);
      flushScreen();
      // Header image for the loading screens, read by loadImage from its own stream before the
      // main pass over /i.
      images[1] = loadImage(1);
      DataInputStream in = new DataInputStream(Main.openResource("/i"));
      state = -1;
      images[0] = readImage(in, 0, false);

      // state runs 0 to 4. At states 0 and 2 the current image shows for 2 s, then the next /i
      // entry replaces it; state 4 shows the third splash with no wait. States 1 and 3 pass at
      // once. So /i entries 0 to 2 are splash art.
      for(int i = 0; i < 5; ++i) {
         ++state;
         flushScreen();
         int start = (int)System.currentTimeMillis();
         if (state != 1 && state != 3) {
            if (i != 4) {
               while((int)System.currentTimeMillis() < start + 2000) {
                  sleep(100);
               }
            }

            if (state < 3) {
               images[0] = readImage(in, 0, false);
            }

            ++splashIndex;
         }
      }

      images[1] = null;
      // The main stream is now at entry 3, the same header entry that loadImage(1) decoded.
      images[1] = readImage(in, 0, false);
      setProgress(0);

      // Entries 4 to 22 fill slots 2 to 20; at the last step the bar reaches 140 * 58500 / 102400
      // = 79 of 140 pixels.
      for(int i = 2; i < 21; ++i) {
         images[i] = readImage(in, 0, false);
         setProgress(i * 2925);
      }

      try {
         in.close();
      } catch (Exception ex) {
      }

      images[19] = null;
      // Writes default settings on first run; otherwise reloads them.
      if (!hasRecordStore(0)) {
         saveState(0);
      } else {
         loadState(0);
      }

      if (!hasRecordStore(1)) {
         // Default level slots: 75 zero bytes, so no level has stars and highestUnlocked returns
         // -1.
         saveRecord(1, new byte[75]);
      }

      if (!hasRecordStore(3)) {
         // Default scores: five zero ints.
         saveRecord(3, new byte[20]);
      }

      if (!hasRecordStore(2)) {
         saveRecord(2, new byte[0]);
      }

      SpriteSheet.open();
      this.arrowSprite = new Sprite(15);
      this.lockSprite = new Sprite(34);
      SpriteSheet.close();
      // 81920 / 102400 of the bar fills 112 of 140 pixels; the next steps reach 126, 133 and the
      // full 140.
      setProgress(81920);
      GameData.load(this.getClass());
      setProgress(92160);
      Sound.init();
      setProgress(97280);
      // Shared confirm and back items reused as soft buttons by many menus; handleAction compares
      // items against them.
      this.okButton = new MenuItem((byte)3, images[2]);
      this.backButton = new MenuItem((byte)3, images[4]);
      this.optionsMenu = new Menu(0, 0, 180, 180, 1);
      this.buildOptionsMenu();
      this.optionsMenu.leftButton = this.okButton;
      this.optionsMenu.rightButton = this.backButton;
      this.optionsMenu.id = 6;
      this.optionsMenu.listener = this;
      this.optionsMenu.layout();
      this.scoreMenu = new Menu(0, 0, 180, 180, 1);
      this.scoreMenu.rightButton = this.backButton;
      this.scoreMenu.id = 7;
      this.scoreMenu.listener = this;
      this.scoreMenu.layout();
      this.levelMenu = new Menu(0, 0, 180, 180, 1);
      this.rebuildLevelMenu();
      this.levelMenu.leftButton = this.okButton;
      this.levelMenu.rightButton = this.backButton;
      this.levelMenu.id = 8;
      this.levelMenu.listener = this;
      this.levelMenu.spacing = 4;
      this.levelMenu.layout();
      this.playButton = new MenuItem((byte)0, 1);
      this.levelSelectButton = new MenuItem((byte)0, 2);
      this.optionsButton = new MenuItem((byte)0, 3);
      this.levelInfoButton = new MenuItem((byte)0, 129);
      this.helpButton = new MenuItem((byte)0, 4);
      this.aboutButton = new MenuItem((byte)0, 5);
      this.scoreButton = new MenuItem((byte)0, 22);
      this.levelInfoMenu = new Menu(0, 0, 180, 180, -1);
      this.levelInfoMenu.listener = this;
      this.levelInfoMenu.id = 10;
      this.levelInfoMenu.rightButton = this.backButton;
      this.levelInfoMenu.layout();
      this.levelInfoButton.target = this.levelInfoMenu;
      this.mainMenu = new Menu(0, 0, 180, 180, 1);
      this.mainMenu.spacing = 4;
      // Level select opens only once level 0 has a stars byte above zero.
      if (this.highestUnlocked() != -1) {
         this.levelSelectButton.setEnabled(true);
      } else {
         this.levelSelectButton.setEnabled(false);
      }

      this.mainMenu.add(this.levelSelectButton);
      this.mainMenu.add(this.playButton);
      this.mainMenu.add(this.levelInfoButton);
      this.mainMenu.add(this.optionsButton);
      this.mainMenu.add(this.scoreButton);
      this.mainMenu.add(this.helpButton);
      this.mainMenu.add(this.aboutButton);
      this.initBuyButton();
      // In demo mode a saved level past 1 falls back to level 0 and level select is switched off.
      if (this.demoMode && currentLevel > 1) {
         currentLevel = 0;
         this.levelSelectButton.setEnabled(false);
      }

      // Its confirm button carries action 1, so confirming leads to buildExitScreen; its target is
      // the dialog itself so the screen stays until handleAction replaces it.
      this.resetButton = new MenuItem((byte)0, 6);
      this.resetButton.target = this.buildDialog(0, 0, 180, 180, 1, 14, this.mainMenu, this.mainMenu);
      this.resetButton.target.leftButton.action = 1;
      this.resetButton.target.leftButton.target = this.resetButton.target;
      this.mainMenu.add(this.resetButton);
      this.mainMenu.leftButton = this.okButton;
      this.mainMenu.id = 2;
      this.mainMenu.listener = this;
      this.mainMenu.layout();
      // Builds pauseMenu, which reuses optionsButton and helpButton from this menu.
      this.initMainMenu();
      this.initInterruptMenu();
      this.initRotateMenu();
      // Reads level slots and top scores into memory.
      this.loadSlots();
      setProgress(102400);
      // A negative value hides the loading bar.
      setProgress(-1);
   }

   /**
    * The /l<index> file starts with the title string, the help text and then string tables; the
    * app's version property is appended to the title. A read error leaves the previous values in
    * place.
    */
   private void loadTitle() {
      try {
         DataInputStream in = new DataInputStream(Main.openResource("/l" + languageIndex));
         titleText = in.readUTF() + " " + this.midlet.getAppProperty("MIDlet-Version");
         helpText = in.readUTF();
         strings = readStrings(in);
         in.close();
      } catch (Exception ex) {
      }

   }

   /**
    * Reads past the title, help text and first table, then skips skip more tables and returns the
    * next one. Example: skip 0 returns the second table in the file. Any read error gives null.
    */
   public final String[] loadStrings(int skip) {
      DataInputStream in = null;

      try {
         (in = new DataInputStream(Main.openResource("/l" + languageIndex))).readUTF();
         in.readUTF();
         readStrings(in);

         for(int i = 0; i < skip; ++i) {
            readStrings(in);
         }

         return readStrings(in);
      } catch (Exception ex) {
         return null;
      } finally {
         try {
            in.close();
         } catch (IOException ex) {
         }

      }
   }

   /**
    * Table layout: a short count, that many UTF strings, then a short checksum equal to the sum of
    * each string's first char, kept in a short so it wraps. Empty strings add nothing. A mismatch
    * gives null.
    */
   private static String[] readStrings(DataInputStream in) {
      String[] result = null;

      try {
         short count;
         result = new String[count = in.readShort()];
         short checksum = 0;

         for(int i = 0; i < count; ++i) {
            result[i] = in.readUTF();
            if (result[i].length() > 0) {
               checksum += result[i].charAt(0);
            }
         }

         if (checksum != in.readShort()) {
            result = null;
         }
      } catch (Exception ex) {
      }

      return result;
   }

   /**
    * Decides demo mode from the C2M-Demo property and adds a buy item to the main menu when a URL
    * exists for the current locale and C2M-BuySetup contains "menu". A full version labels it
    * through buyLabel, demo mode with string 194.
    */
   private void initBuyButton() {
      String demoKey;
      if ((demoKey = ((MIDlet)this.midlet).getAppProperty("C2M-Demo")) != null && demoKey.equals("HU7DJT8DME")) {
         this.demoMode = false;
         String url;
         String buySetup;
         if ((url = this.midlet.getAppProperty("C2M-URL-" + localeCodes[languageIndex])) != null && url.length() > 0 && (buySetup = this.midlet.getAppProperty("C2M-BuySetup")) != null && buySetup.indexOf("menu") >= 0) {
            String label = this.buyLabel();
            (buyButton = new MenuItem((byte)0, label)).style = 33;
            this.mainMenu.add(buyButton);
         }

         return;
      }

      this.demoMode = true;
      String url;
      String buySetup;
      if ((url = this.midlet.getAppProperty("C2M-URL-" + localeCodes[languageIndex])) != null && url.length() > 0 && (buySetup = this.midlet.getAppProperty("C2M-BuySetup")) != null && buySetup.indexOf("menu") >= 0) {
         (buyButton = new MenuItem((byte)0, 194)).style = 33;
         this.mainMenu.add(buyButton);
      }

   }

   /**
    * Uses the locale's C2M-Label property in upper case, falling back to strings[23] when it is
    * missing or empty.
    */
   private String buyLabel() {
      String label;
      if ((label = this.midlet.getAppProperty("C2M-Label-" + localeCodes[languageIndex])) != null && label.length() != 0) {
         if (label.indexOf("\\u") >= 0) {
            // Decode \\uXXXX escapes written in the JAD attribute.
            StringBuffer buffer = new StringBuffer(label);
            int pos = 0;
            char[] hex = new char[4];

            do {
               if (buffer.charAt(pos++) == '\\' && buffer.charAt(pos) == 'u') {
                  buffer.getChars(pos + 1, pos + 5, hex, 0);
                  buffer.setCharAt(pos - 1, (char)Integer.parseInt(new String(hex), 16));
                  buffer.delete(pos, pos + 5);
               }
            } while(pos < buffer.length());

            return buffer.toString().toUpperCase();
         } else {
            return label.toUpperCase();
         }
      } else {
         return strings[23];
      }
   }

   /**
    * Shows a buy-or-quit screen when a URL exists and C2M-BuySetup contains "exit"; otherwise it
    * sets exitRequested and returns the screen already shown. The offer screen uses /i entry 1 as
    * its picture, and runLoop quits 5 s after it appears.
    */
   private Menu buildExitScreen() {
      String demoKey = ((MIDlet)this.midlet).getAppProperty("C2M-Demo");
      String url = this.midlet.getAppProperty("C2M-URL-" + localeCodes[languageIndex]);
      String buySetup = this.midlet.getAppProperty("C2M-BuySetup");
      if (url != null && url.length() > 0 && buySetup != null && buySetup.indexOf("exit") >= 0) {
         String label = strings[194];
         if (demoKey != null && demoKey.equals("HU7DJT8DME")) {
            label = this.buyLabel();
         }

         Menu screen = new Menu(0, 0, 180, 181, -1);
         MenuItem buyItem = new MenuItem((byte)1, label);
         MenuItem quitItem = new MenuItem((byte)1, strings[6]);
         screen.leftButton = buyItem;
         screen.rightButton = quitItem;
         // The buy button targets the screen itself, so this screen stays up while handleAction
         // case 91 opens the URL.
         screen.leftButton.target = screen;
         screen.listener = this;
         screen.id = 91;
         screen.layout();
         buyItem.style = 1;
         quitItem.style = 1;

         try {
            DataInputStream in;
            skipImages(in = new DataInputStream(Main.openResource("/i")), 1);
            images[0] = readImage(in, 0, false);
            in.close();
         } catch (Exception ex) {
         }

         this.exitOfferTime = (int)System.currentTimeMillis();
         return screen;
      } else {
         this.exitRequested = true;
         return this.currentScreen;
      }
   }

   /**
    * Message screen with id 31 that hideNotify puts over the game; runLoop leaves it on the fire
    * key.
    */
   private void initInterruptMenu() {
      this.interruptMenu = new Menu(0, 0, 180, 180, 1);
      String[] lines = Text.wrap(strings[29], 164, 0);
      this.interruptMenu.addText((byte)2, lines);
      this.interruptMenu.id = 31;
      this.interruptMenu.listener = this;
      this.interruptMenu.layout();
   }

   /**
    * Turn-upright screen with id 127, rebuilt on each size change so it uses the current display
    * size.
    */
   private void initRotateMenu() {
      this.rotateMenu = new Menu(0, 0, 180, 180, -1);
      String[] lines = Text.wrap(strings[30], 164, 0);
      this.rotateMenu.addText((byte)2, lines);
      this.rotateMenu.x = this.getWidth() >> 2;
      // The shift binds last: (height / 2 - text height) / 2.
      this.rotateMenu.y = super.getHeight() / 2 - lines.length * Text.lineHeight(0) >> 1;
      this.rotateMenu.id = 127;
      this.rotateMenu.listener = this;
      this.rotateMenu.layout();
   }

   /**
    * Adds sound volume, sound mode, vibration and language items to optionsMenu. handleOption
    * reacts to their values: volume is value * 25, vibration 1 means on.
    */
   private void buildOptionsMenu() {
      String[] labels;
      (labels = MenuItem.volumeLabels)[0] = strings[21];
      this.soundOption = new MenuItem((byte)4, labels);
      this.soundOption.setTitle(16);
      this.optionsMenu.add(this.soundOption);
      this.sfxOption = new MenuItem((byte)4, new String[]{strings[25], strings[26]});
      this.sfxOption.setTitle(24);
      this.sfxOption.value = Sound.mode;
      this.optionsMenu.add(this.sfxOption);
      this.vibrateOption = new MenuItem((byte)4, new int[]{21, 20});
      this.vibrateOption.setTitle(17);
      this.vibrateOption.value = (byte)(vibrationOn ? 1 : 0);
      this.optionsMenu.add(this.vibrateOption);
      int[] languages = new int[this.languageCount];
      this.languageOption = new MenuItem((byte)4, languages);
      this.languageOption.value = languageIndex;
      this.languageOption.setTitle(18);
      this.optionsMenu.add(this.languageOption);
   }

   /**
    * Builds a yes/no dialog from string textId wrapped to 148 px, with the yes and no icons
    * leading to leftTarget and rightTarget. It always spans 180×180 and is centred in the space
    * left by the header image, the 14-pixel button bar and 10 more pixels. Example: header 40,
    * content 60 gives y = (180 - 40 - 60 - 14 - 10) / 2 = 28.
    */
   private Menu buildDialog(int x, int y, int width, int height, int mode, int textId, Menu leftTarget, Menu rightTarget) {
      Menu dialog = new Menu(0, 0, 180, 180, 1);
      String[] lines = Text.wrap(strings[textId], 148, 0);
      dialog.add(new MenuItem((byte)2, lines));
      MenuItem left = new MenuItem((byte)3, images[2]);
      MenuItem right = new MenuItem((byte)3, images[3]);
      left.target = leftTarget;
      right.target = rightTarget;
      dialog.leftButton = left;
      dialog.rightButton = right;
      dialog.listener = this;
      dialog.id = -1;
      dialog.layout();
      int headerHeight = 0;
      if (images[1] != null) {
         headerHeight = images[1].getHeight();
      }

      if (headerHeight > 0) {
         dialog.y = 180 - headerHeight - dialog.contentHeight - 14 - 10 >> 1;
      } else {
         dialog.y = 180 - dialog.contentHeight - 14 >> 1;
      }

      return dialog;
   }

   /**
    * Builds a scrolling text panel with a back button to backTarget. panelId picks the text and is
    * also the menu id: 3 help with a buy note, 4 about with optional debug text, 11 string 111.
    * pointerDragged scrolls these three ids, and scrollMode 2 keeps a held key scrolling in
    * runLoop. Mode -1 places the panel 10 px down and 170 px tall.
    */
   private Menu buildPanel(Menu backTarget, byte panelId, int mode) {
      Menu panel;
      if (mode == -1) {
         panel = new Menu(0, 10, 180, 170, mode);
      } else {
         panel = new Menu(0, 0, 180, 180, mode);
      }

      Text.setMode(0, 0);
      String text = "";
      if (panelId == 3) {
         text = helpText;
         String demoKey = ((MIDlet)this.midlet).getAppProperty("C2M-Demo");
         String url;
         if ((url = this.midlet.getAppProperty("C2M-URL-" + localeCodes[languageIndex])) != null && url.length() > 0) {
            if (demoKey != null && demoKey.equals("HU7DJT8DME")) {
               text = text + "||" + strings[193];
            } else {
               text = text + "||" + strings[195];
            }
         }
      } else if (panelId == 4) {
         text = titleText;
         if (showDebugInfo) {
            text = text + debugInfo;
         }
      } else if (panelId == 11) {
         text = strings[111];
      }

      panel.addText((byte)2, Text.wrap(text, 148, 0));
      panel.showCursor = false;
      panel.rightButton = new MenuItem((byte)3, images[4]);
      panel.rightButton.target = backTarget;
      panel.listener = this;
      panel.id = panelId;
      panel.scrollMode = 2;
      panel.layout();
      panel.y = 0;
      return panel;
   }

   /**
    * Reads one /i entry: a flags byte, a variant count byte when bit 2 is set, a short length and
    * the base bytes, then one length-prefixed block per variant. Bit 128 marks an empty entry, and
    * bit 1 one that is skipped unless force is true; both give null. Variant v (1-based) is copied
    * over the base bytes from offset 41; 0 keeps the base. Any error gives null.
    */
   public static Image readImage(DataInputStream in, int variant, boolean force) {
      byte variantCount = 0;

      try {
         byte flags;
         if (((flags = in.readByte()) & 128) != 0) {
            return null;
         }

         if ((flags & 2) != 0) {
            variantCount = in.readByte();
         }

         if ((flags & 1) != 0 && !force) {
            in.skipBytes(in.readUnsignedShort());

            for(int i = 0; i < variantCount; ++i) {
               in.skipBytes(in.readUnsignedShort());
            }

            return null;
         }

         byte[] data = new byte[in.readShort()];
         in.readFully(data);

         for(int i = 0; i < variantCount; ++i) {
            if (i + 1 == variant) {
               in.readFully(data, 41, in.readUnsignedShort());
            } else {
               in.skipBytes(in.readUnsignedShort());
            }
         }

         return Image.createImage(data, 0, data.length);
      } catch (Exception ex) {
         return null;
      }
   }

   /**
    * Steps over count entries in the readImage layout without decoding them; read errors are
    * ignored per entry.
    */
   public static void skipImages(DataInputStream in, int count) {
      if (count <= 0) {
         return;
      }

      for(int i = 0; i < count; ++i) {
         byte variantCount = 0;

         try {
            byte flags;
            if (((flags = in.readByte()) & 128) == 0) {
               if ((flags & 2) != 0) {
                  variantCount = in.readByte();
               }

               in.skipBytes(in.readUnsignedShort());

               for(int j = 0; j < variantCount; ++j) {
                  in.skipBytes(in.readUnsignedShort());
               }
            }
         } catch (Exception ex) {
         }
      }

   }

   /**
    * Runs one frame per pass: pending input, then state work, then a blocking repaint, then a
    * sleep that pads the frame to frameDelay.
    */
   private void runLoop() {
      while(!this.exitRequested) {
         long frameStart = System.currentTimeMillis();
         // Input is processed only after a key event sets inputPending. idleTicks then clears a
         // released key after 12 such frames, about 660 ms at 55 ms per frame.
         if (this.inputPending) {
            if (this.idleTicks > 0 && --this.idleTicks == 0) {
               this.keyCode = 0;
               this.keyAction = 0;
            }

            if (this.currentScreen != null) {
               // Fire (action 8 or the '5' bit 8192) leaves the message screen; menu music
               // restarts only when no level is loaded.
               if (this.currentScreen.id == 31 && (this.keyAction == 8 || this.keyCode == 8192)) {
                  if (this.scene == null) {
                     Sound.play(2, -1);
                  }

                  this.currentScreen = this.savedScreen;
                  if (this.scene != null && this.scene.phase == 336) {
                     this.scene.phase = 32;
                  }
               } else if (state == 6 && this.currentScreen == this.levelInfoMenu) {
                  if (this.keyAction == 64) {
                     this.selectedLevel--;
                     if (this.selectedLevel < 0) {
                        this.selectedLevel = 12;
                     }

                     this.scrollOffset = 0;
                  } else if (this.keyAction == 128) {
                     this.selectedLevel++;
                     if (this.selectedLevel == 13) {
                        this.selectedLevel = 0;
                     }

                     this.scrollOffset = 0;
                  } else if (this.keyAction == 16) {
                     this.scrollOffset -= 6;
                     if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                     }
                  } else if (this.keyAction == 32) {
                     this.scrollOffset += 6;
                     if (this.scrollOffset > this.maxScroll) {
                        this.scrollOffset = this.maxScroll;
                     }
                  } else {
                     this.currentScreen.handleKey(this.keyCode, this.keyAction);
                  }
               } else {
                  this.currentScreen.handleKey(this.keyCode, this.keyAction);
               }
            } else if (state == 7 && this.keyCode == 2 && this.scene.canPause()) {
               this.showPauseMenu();
            }

            // The && binds first. Scrolling screens and level info keep inputPending set, so a
            // held up or down key scrolls every frame. Left and right on level info change level
            // once per press.
            if (state == 6 && this.currentScreen.scrollMode == 2 || this.currentScreen == this.levelInfoMenu) {
               this.inputPending = this.keyAction != 64 && this.keyAction != 128;
            } else {
               this.inputPending = false;
            }
         }

         switch(state) {
         case 7:
            this.scene.update();
            break;
         case 8:
            // handleAction case 8 asks for a level by setting progressWidth to -2; the level
            // chosen in levelMenu is kept within 0..12 and loaded here on the game thread.
            if (progressWidth == -2 && this.scene == null) {
               int level = this.levelMenu.selected;
               images[1] = null;
               state = 8;
               setProgress(0);
               Sound.stop();
               currentLevel = level;
               if (level < 0) {
                  currentLevel = 0;
               } else if (level >= 13) {
                  currentLevel = 12;
               }

               this.scene = new GameScene(instance);

               try {
                  this.scene.load(180, 180);
                  // Only a successful load switches to play and removes the menu.
                  state = 7;
                  this.currentScreen = null;
               } catch (Throwable ex) {
               }

               Sound.play(this.scene.getMusic(2), 1);
            }
            break;
         default:
            break;
         }

         flushScreen();
         // The exit offer screen (id 91) closes the app 5000 ms after exitOfferTime.
         if (state == 6 && this.currentScreen != null && this.currentScreen.id == 91 && (int)System.currentTimeMillis() >= this.exitOfferTime + 5000) {
            this.exitRequested = true;
         }

         long frameEnd = System.currentTimeMillis();
         int wait;
         // Example: a frame that took 20 ms sleeps 55 - 20 = 35 ms; a frame over 55 ms does not
         // sleep.
         if (frameRate > 0 && (wait = (int)(frameDelay - (frameEnd - frameStart))) > 0) {
            sleep(wait);
         }
      }

   }

   /**
    * Estimates the width of text drawn with the strip in images[9]: its width / 12 per char, 4 px
    * less per '.'. Example: a 96-px strip gives 8 px per char, so "1.234" is 5 * 8 - 4 = 36.
    */
   static int textWidth(String text) {
      int width = images[9].getWidth() / 12 * text.length();

      for(int i = 0; i < text.length(); ++i) {
         if (text.charAt(i) == '.') {
            width -= 4;
         }
      }

      return width;
   }

   /**
    * Lays out and shows pauseMenu and stops the music; the game stays loaded in scene.
    */
   final void showPauseMenu() {
      this.pauseMenu.layout();
      this.currentScreen = this.pauseMenu;
      state = 6;
      Sound.stop();
   }

   /**
    * On return to the foreground with a loading bar visible and a scene present, state goes back
    * to 8.
    */
   public final void showNotify() {
      if (progressVisible && this.scene != null) {
         state = 8;
      }

   }

   /**
    * Stops sound, puts a running game on its pause menu and shows the game message screen (id 31),
    * keeping the covered screen in savedScreen. runLoop restores it on the fire key. The
    * language picker, turn-upright and message screens are left as they are.
    */
   public final void hideNotify() {
      if (this.currentScreen != null && this.currentScreen.equals(this.interruptMenu)) {
         return;
      }

      if (this.currentScreen != null && this.currentScreen.equals(this.rotateMenu)) {
         return;
      }

      try {
         if (soundOn) {
            Sound.stop();
         }
      } catch (Exception ex) {
      }

      // A running game is put on its pause menu first, so that menu is what savedScreen keeps.
      if (this.scene != null) {
         this.currentScreen = this.pauseMenu;
         this.currentScreen.layout();
         state = 6;
      }

      // The language picker (id 0) is not covered by the message screen.
      if (this.currentScreen != null && this.currentScreen.id != 0 && !this.currentScreen.equals(this.rotateMenu) && !this.currentScreen.equals(this.interruptMenu)) {
         this.savedScreen = this.currentScreen;
         this.currentScreen = this.interruptMenu;
         if (images[1] == null) {
            // Without a header image the text sits one line above the centre; with it, 22 px from
            // the top.
            this.interruptMenu.y = 90 - Text.lineHeight(1);
            return;
         }

         this.interruptMenu.y = 22;
      }

   }

   /**
    * Builds pauseMenu: continue, load, restart, options, help, a quit dialog whose confirm carries
    * action 3 and ends the game, and an exit dialog whose confirm carries action 1. Language
    * changes call it again to rebuild the menu.
    */
   private void initMainMenu() {
      this.pauseMenu = new Menu(0, 0, 180, 180, 1);
      this.continueButton = new MenuItem((byte)0, 2);
      this.pauseMenu.add(this.continueButton);
      this.loadButton = new MenuItem((byte)0, 158);
      this.pauseMenu.add(this.loadButton);
      this.restartButton = new MenuItem((byte)0, 19);
      this.pauseMenu.add(this.restartButton);
      this.pauseMenu.add(this.optionsButton);
      this.pauseMenu.add(this.helpButton);
      MenuItem quitItem;
      (quitItem = new MenuItem((byte)0, 28)).target = this.buildDialog(0, 0, 180, 180, 1, 15, this.mainMenu, this.pauseMenu);
      quitItem.target.leftButton.action = 3;
      this.pauseMenu.add(quitItem);
      MenuItem exitItem;
      (exitItem = new MenuItem((byte)0, 6)).target = this.buildDialog(0, 0, 180, 180, 1, 110, this.pauseMenu, this.pauseMenu);
      exitItem.target.leftButton.action = 1;
      exitItem.target.leftButton.target = exitItem.target;
      this.pauseMenu.add(exitItem);
      // Centres both dialogs above the 13-pixel button bar.
      quitItem.target.y = quitItem.target.height - quitItem.target.contentHeight - 13 >> 1;
      exitItem.target.y = exitItem.target.height - exitItem.target.contentHeight - 13 >> 1;
      this.pauseMenu.leftButton = this.okButton;
      this.pauseMenu.rightButton = this.backButton;
      this.pauseMenu.id = 5;
      this.pauseMenu.listener = this;
      this.pauseMenu.spacing = 4;
      this.pauseMenu.layout();
   }

   /**
    * Portrait when the real width equals screenWidth. Otherwise the width is compared with the
    * height; a screenWidth larger than screenHeightMax flips that comparison.
    */
   private boolean isPortrait() {
      if (super.getWidth() == screenWidth) {
         return true;
      } else {
         return screenWidth <= screenHeightMax ? super.getWidth() <= super.getHeight() : super.getWidth() >= super.getHeight();
      }
   }

   /**
    * Ignored until strings are loaded and a menu state (≥ 6) is reached. In landscape, any screen
    * except the language picker is paused and the turn-upright screen is shown. Going back to
    * portrait restores the saved screen.
    */
   protected final void sizeChanged(int width, int height) {
      if (strings != null && state >= 6) {
         if (!this.isPortrait()) {
            this.initRotateMenu();
            // The language picker is never swapped out; it is only remembered so the return to
            // portrait restores it.
            if (this.currentScreen != null && this.currentScreen.id == 0) {
               this.savedScreen = this.currentScreen;
               return;
            }

            if (this.currentScreen == null || !this.currentScreen.equals(this.rotateMenu)) {
               this.hideNotify();
               this.currentScreen = this.rotateMenu;
               return;
            }
         } else {
            // hideNotify then covers the restored screen with the message screen, unless it is the
            // language picker.
            this.currentScreen = this.savedScreen;
            this.hideNotify();
         }

      }
   }

   /**
    * Draws the current state into the 180×180 offscreen image, adds the loading bar, flushes the
    * image doubled to the screen and, in portrait, draws the keypad below it. Every path clears
    * paintPending, which flushScreen waits for.
    */
   public final void paint(Graphics g) {
      boolean portrait = this.isPortrait();
      // A failed key listener registration destroys the app; paintPending is still cleared so
      // flushScreen does not wait forever.
      if (Main.keyListenerFailed) {
         this.midlet.destroyApp(true);
         this.paintPending = false;
         return;
      }

      Text.graphics = graphics = this.offscreenGraphics;
      switch(state) {
      case 0:
         graphics.setColor(16777215);
         // In landscape the real display is filled white and shifted down by half the spare height
         // to centre the image.
         if (!portrait) {
            g.setColor(16777215);
            g.fillRect(0, 0, super.getWidth(), super.getHeight());
            g.translate(0, (super.getHeight() - this.getHeight()) / 2);
         }

         graphics.fillRect(0, 0, 180, 180);
         graphics.drawImage(images[0], 90, 90, 3);
         break;
      case 2:
         graphics.setColor(16777215);
         if (!portrait) {
            g.setColor(16777215);
            g.fillRect(0, 0, super.getWidth(), super.getHeight());
            g.translate(0, (super.getHeight() - this.getHeight()) / 2);
         }

         graphics.fillRect(0, 0, 180, 180);
         graphics.drawImage(images[0], 90, 90, 3);
         break;
      case 4:
         graphics.setColor(6066371);
         if (!portrait) {
            g.setColor(16777215);
            g.fillRect(0, 0, super.getWidth(), super.getHeight());
            g.translate(0, (super.getHeight() - this.getHeight()) / 2);
         }

         graphics.fillRect(0, 0, 180, 180);
         graphics.drawImage(images[0], 90, 0, 17);
         break;
      case 5:
      case 8:
         this.drawBackground(images[1] != null, g);
         break;
      case 6:
         // Top scores screen: with more than 130 px below the header the rows use the line height,
         // otherwise a tighter step. Ranks 1 to 5 are numbered at x 45 and scores right-aligned at
         // x 135.
         if (this.currentScreen.id == 7) {
            this.drawBackground(false, g);
            int space;
            int lineStep = (space = 166 - images[1].getHeight()) > 130 ? Text.lineHeight(1) : Text.height(1) - 2;
            int rowY = images[1].getHeight() + (space > 130 ? Text.lineHeight(1) << 1 : lineStep * 3 / 2);
            if (space > 130) {
               Text.draw(1, strings[22], 90, rowY - 6, 33);
            } else {
               Text.draw(1, strings[22], 90, rowY - 6 - 2, 3);
            }

            for(int rank = 1; rank < 6; ++rank) {
               Text.draw(1, formatNumber(((Integer)this.rankings.elementAt(rank - 1)).intValue()), 135, rowY, 24);
               Text.draw(1, rank + ".", 45, rowY, 20);
               rowY += lineStep;
            }
         } else if (this.currentScreen.id == 10) {
            this.drawBackground(true, g);
            int titleHeight = Text.height(1);
            int textHeight = Text.height(0);
            int top = images[1].getHeight() + titleHeight * 2;
            Text.draw(33, strings[129] + " " + (this.selectedLevel + 1) + " / " + 13, 90, top - 2 * titleHeight - 2, 17);
            this.arrowSprite.setFrame(0);
            this.arrowSprite.draw(167, top - 3);
            this.arrowSprite.setFrame(1);
            this.arrowSprite.draw(5, top - 3);
            // Taps within 15 px of an arrow act as the '6' or '4' key, which runLoop turns into
            // next or previous level; the tap is consumed either way.
            if (this.tapPending) {
               int dx = Math.abs(graphics.getTranslateX() + 180 - 13 - this.tapX);
               int dy = Math.abs(graphics.getTranslateY() + top - 3 - this.tapY);
               if (dx <= 15 && dy <= 15) {
                  this.keyPressed(54);
               } else if (Math.abs(graphics.getTranslateX() + 5 - this.tapX) <= 15 && dy <= 15) {
                  this.keyPressed(52);
               }

               this.tapPending = false;
            }

            // Each level has two strings starting at 132: name then description. Level 2 uses
            // strings 136 and 137.
            int textIndex = this.selectedLevel << 1;
            Text.draw(1, strings[textIndex + 132], 17, top - titleHeight - 3, 20);
            top += 4;
            this.listHeight = 164 - top;
            if (this.selectedLevel < this.levelsUnlocked) {
               // The wrapped lines are cached in GameScene under key -100 - level so wrapping
               // happens only when the level changes.
               if (GameScene.cachedLines == null || GameScene.cachedLinesKey != -100 - this.selectedLevel) {
                  GameScene.cachedLines = Text.wrap(strings[textIndex + 133], 146, 0);
                  GameScene.cachedLinesKey = -100 - this.selectedLevel;
               }

               // Example: 12 lines of 10 px in an 80-px area give maxScroll = 120 - 80 = 40.
               this.maxScroll = GameScene.cachedLines.length * textHeight - this.listHeight;
               if (this.maxScroll < 0) {
                  this.maxScroll = 0;
               }

               graphics.setClip(0, top, 180, this.listHeight);

               // Starts at the first line the scroll reaches and stops after the first line below
               // the area.
               for(int line = this.scrollOffset / textHeight; line < GameScene.cachedLines.length; ++line) {
                  int lineY = top + line * textHeight - this.scrollOffset;
                  Text.draw(0, GameScene.cachedLines[line], 17, lineY, 20);
                  if (lineY > top + this.listHeight) {
                     break;
                  }
               }

               graphics.setClip(0, 0, 180, 180);
               if (this.maxScroll > 0) {
                  this.drawScrollArrows(this.scrollOffset > 0, this.scrollOffset < this.maxScroll);
               }
            } else {
               this.lockSprite.setFrame(0);
               this.lockSprite.draw(90, top + this.listHeight / 2 + 5);
            }
         } else {
            this.drawBackground(false, g);
         }

         this.currentScreen.paint(graphics);
         // Main-style screens (kind 1) with a header get a "DEMO" mark in the top right while in
         // demo mode.
         if (this.demoMode && this.currentScreen != null && this.currentScreen.kind == 1 && images[1] != null) {
            Text.draw(1, "DEMO", 179, -1, 24);
         }
         break;
      case 7:
         this.scene.draw();
         break;
      default:
         break;
      }

      // Loading bar: black track of progressMax pixels with progressWidth pixels filled on top.
      if (progressVisible) {
         graphics.setColor(0);
         graphics.fillRect(20, 164, progressMax, 10);
         graphics.setColor(3562369);
         graphics.fillRect(20, 164, progressWidth, 10);
      }

      try {
         this.flushBackBuffer(g);
      } catch (Exception ex) {
      }

      if (portrait) {
         // The clip is widened so the keypad below the 360-pixel image can be drawn.
         g.setClip(0, 0, 800, 800);
         drawDirectionPad(g);
      }

      if (!portrait) {
         // Undoes the landscape centring shift on the real Graphics.
         g.translate(-g.getTranslateX(), -g.getTranslateY());
      }

      this.paintPending = false;
   }

   /**
    * Bounds are exclusive, so a point on the rectangle's edge is outside.
    */
   public static boolean inRect(int px, int py, int x, int y, int width, int height) {
      if (px > x && px < x + width && py > y && py < y + height) {
         return true;
      }

      return false;
   }

   /**
    * Up and down scroll arrows at the bottom centre of the 180×180 image.
    */
   public final void drawScrollArrows(boolean up, boolean down) {
      if (up) {
         this.arrowSprite.setFrame(2);
         this.arrowSprite.draw(90, 171);
      }

      if (down) {
         this.arrowSprite.setFrame(3);
         this.arrowSprite.draw(90, 177);
      }

   }

   /**
    * Fills the offscreen image behind the current screen. The turn-upright (127), language (0) and
    * exit offer (91) screens get their own plain fills and return early. Other screens get the
    * standard frame, a side panel for the main, level, pause and options menus (except while
    * loading), a bar for level info or a box for scores, then the optional header and a bottom
    * bar.
    */
   private void drawBackground(boolean withHeader, Graphics g) {
      if (this.currentScreen.id == 127) {
         g.setColor(10007760);
         g.fillRect(0, 0, super.getWidth(), super.getHeight());
         graphics.setColor(10007760);
         graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
         return;
      }

      if (this.currentScreen.id == 0) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
         g.setColor(16777215);
         g.fillRect(0, 0, super.getWidth(), super.getHeight());
         graphics.setColor(7902901);
         // Highlights the selected language row; rows are 15 px apart, 4 px below the menu's y.
         graphics.fillRect(0, this.currentScreen.y + this.currentScreen.selected * 15 + 4, 180, 15);

         for(int i = 0; i < 5; ++i) {
            graphics.drawLine(7 - i, 172, 7 - i, 177 - i);
            graphics.drawLine(i + 7, 172, i + 7, 177 - i);
         }

         return;
      }

      if (this.currentScreen.id == 91) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 180, 180);
         graphics.setColor(10007760);
         graphics.fillRect(0, 163, 180, 17);
         graphics.drawImage(images[0], 90, 90, 3);
         return;
      }

      GameScene.graphics = graphics;
      GameScene.drawFrame(0, 0, 180, 180, false);
      if (this.currentScreen != null && (this.currentScreen == this.mainMenu || this.currentScreen == this.levelMenu || this.currentScreen == this.pauseMenu || this.currentScreen == this.optionsMenu) && state != 8) {
         graphics.setColor(7902901);
         graphics.fillRect(3, 3, (GameScene.panelWidth << 1) / 3, 174);
         graphics.setColor(17014);
         graphics.fillRect((GameScene.panelWidth << 1) / 3, 3, 3, 174);
      } else if (this.currentScreen == this.levelInfoMenu) {
         int top = images[1].getHeight() - 1;
         int barHeight = Text.height(1) << 1;
         graphics.setColor(7902901);
         graphics.fillRect(2, top, 176, barHeight);
         graphics.setColor(17014);
         graphics.fillRect(2, top + barHeight, 176, 4);
      } else if (this.currentScreen == this.scoreMenu) {
         int top = images[1].getHeight() - 1;
         int boxHeight = 180 - top - 14;
         graphics.setColor(7902901);
         graphics.fillRect(31, top, 118, boxHeight);
         graphics.setColor(17014);
         graphics.fillRect(31, top, 4, boxHeight);
         graphics.fillRect(145, top, 4, boxHeight);
      }

      if (withHeader) {
         graphics.drawImage(images[1], 90, 0, 17);
      }

      if (state != 8) {
         GameScene.fillBar(3, 165, GameScene.panelWidth, 13, 16777215);
      }

   }

   /**
    * Maps progress on a 0..102400 scale to the bar's width; 51200 gives 140 * 51200 / 102400 = 70
    * px. A negative value hides the bar. Each call repaints and waits for the paint.
    */
   public static void setProgress(int progress) {
      if (progress >= 0) {
         progressVisible = true;
         progressWidth = (short)(progressMax * progress / 102400);
      } else {
         progressVisible = false;
      }

      flushScreen();
   }

   /**
    * Blocks until paint() clears paintPending, so every path through paint must reset it or this
    * loop never ends. It must be called off the painting thread. If the canvas is not shown it
    * returns at once without drawing.
    */
   public static void flushScreen() {
      if (instance.isShown()) {
         instance.paintPending = true;
         // getWidth and getHeight report the 360×360 image, so the repaint names the whole screen,
         // the keypad below the image included.
         instance.repaint(0, 0, 800, 800);

         while(instance.paintPending) {
            Thread.yield();

            try {
               Thread.sleep(1L);
            } catch (InterruptedException ex) {
            }
         }
      }

   }

   /**
    * '#' starts code entry, later keys are collected, and '*' compares the collected text with
    * fixed codes. The codes toggle the debug text, all levels in level info or all levels in the
    * level menu, or trigger a scene cheat during play. Every press is also recorded for runLoop
    * and, during play, passed to the scene.
    */
   public final void keyPressed(int key) {
      if (key == 42 && this.keyEntryActive) {
         String code;
         if ((code = this.keyBuffer.toString()).equals("28453")) {
            showDebugInfo = !showDebugInfo;
         } else if (code.equals("946")) {
            if (this.scene != null && state == 7) {
               this.scene.applyCheat();
            }
         } else if (code.equals("874842")) {
            maxLevelUnlocked = !maxLevelUnlocked;
         } else if (code.equals("865625")) {
            unlockAll = !unlockAll;
            this.rebuildLevelMenu();
            this.levelMenu.layout();
         }

         this.keyEntryActive = false;
         this.keyBuffer.setLength(0);
      } else if (this.keyEntryActive) {
         this.keyBuffer.append((char)key);
      } else if (key == 35 && !this.keyEntryActive) {
         this.keyEntryActive = true;
      }

      this.keyCode = keyBits(key);
      this.keyAction = this.gameActionOf(key);
      this.inputPending = true;
      // The left soft key is kept from the scene when pausing is allowed, because runLoop opens
      // the pause menu for it.
      if (state == 7 && (this.keyCode != 2 || !this.scene.canPause())) {
         this.scene.onKeyPressed(this.keyCode, this.keyAction);
      }

   }

   /**
    * For key codes -8, 1, 2, 5 and 6 the release is recorded like a press. During play the scene
    * gets releaseAction and then onKeyPressed; outside play idleTicks keeps the key for 12 frames.
    * Other releases go to the scene as onKeyReleased during play and clear the held key.
    */
   public final void keyReleased(int key) {
      switch(key) {
      case -8:
      case 1:
      case 2:
      case 5:
      case 6:
         this.keyAction = this.gameActionOf(key);
         this.keyCode = keyBits(key);
         this.inputPending = true;
         if (state == 7 && (this.keyCode != 2 || !this.scene.canPause())) {
            this.scene.releaseAction(this.keyAction);
            this.scene.onKeyPressed(this.keyCode, this.keyAction);
            return;
         }

         this.idleTicks = 12;
         return;
      default:
         if (state == 7) {
            this.scene.onKeyReleased(keyBits(key), this.gameActionOf(key));
         }

         this.keyCode = 0;
         this.keyAction = 0;
      }
   }

   /**
    * Reacts to an activated item by menu id first, then by the item's action. Returning early
    * inside the first switch skips the action, as the play button does.
    */
   public final void handleAction(Menu menu, MenuItem item) {
      switch(menu.id) {
      case 0:
         // Stores the chosen language and ends the picker's nested runLoop.
         languageIndex = (byte)menu.selected;
         menu.close();
         this.exitRequested = true;
         break;
      case 1:
         if (item.equals(menu.leftButton)) {
            menu.close();
            soundOn = true;
            Sound.play(2, -1);
            // Volume is stored on a 0..100 scale, so 75 shows as option value 3.
            this.soundOption.value = (byte)(Sound.getVolume() / 25);
            break;
         }

         if (item.equals(menu.rightButton)) {
            menu.close();
            soundOn = false;
         }
         break;
      case 2:
         if (item.equals(this.scoreButton)) {
            this.currentScreen = this.scoreMenu;
            this.scoreMenu.items.removeAllElements();
            this.scoreMenu.layout();
            break;
         }

         if (item.equals(this.levelSelectButton)) {
            this.currentScreen = this.levelMenu;
            break;
         }

         if (item.equals(this.levelInfoButton)) {
            // Resets the level info screen; the item's target switches the screen to it.
            this.recountLevels();
            break;
         }

         if (item.equals(this.helpButton)) {
            this.currentScreen = this.buildPanel(this.mainMenu, (byte)3, 1);
            break;
         }

         if (item.equals(this.aboutButton)) {
            this.currentScreen = this.buildPanel(this.mainMenu, (byte)4, 1);
            break;
         }

         if (item.equals(this.optionsButton)) {
            this.languageOption.setEnabled(true);
            this.optionsMenu.layout();
            this.currentScreen = this.optionsMenu;
            break;
         }

         if (item.equals(this.playButton)) {
            // Without progress, play goes straight to level selection. Otherwise a confirm dialog
            // appears whose yes button carries action 6 and wipes the progress first.
            if (this.highestUnlocked() == -1) {
               this.currentScreen = this.levelMenu;
               break;
            }

            Menu dialog;
            (dialog = this.buildDialog(0, 0, 180, 180, 1, 108, this.mainMenu, this.mainMenu)).leftButton.action = 6;
            this.currentScreen = dialog;
            return;
         }

         if (item.equals(buyButton)) {
            this.currentScreen = this.buildDialog(0, 0, 180, 180, 1, 196, null, this.mainMenu);
            this.currentScreen.leftButton.target = this.currentScreen;
            this.currentScreen.leftButton.action = 7;
         }
         break;
      case 5:
         // Continue or back resumes play: the image is cleared, the board redrawn and the level
         // music restarted.
         if (!item.equals(this.continueButton) && !item.equals(this.backButton)) {
            if (item.equals(this.loadButton)) {
               state = 7;
               this.currentScreen = null;
               // Reloads the save entries from store 2 and hands them to the running scene.
               this.loadRecords();
               this.scene.loadSave(this.records);
               break;
            }

            if (item.equals(this.restartButton)) {
               this.currentScreen = this.buildDialog(0, 0, 180, 180, 1, 14, this.pauseMenu, this.pauseMenu);
               this.currentScreen.leftButton.action = 5;
               this.currentScreen.y = this.currentScreen.height - this.currentScreen.contentHeight - 13 >> 1;
               break;
            }

            if (item.equals(this.helpButton)) {
               this.currentScreen = this.buildPanel(this.pauseMenu, (byte)3, -1);
               break;
            }

            if (item.equals(this.optionsButton)) {
               // The language cannot be changed while a game is paused.
               this.languageOption.setEnabled(false);
               this.optionsMenu.layout();
               this.currentScreen = this.optionsMenu;
            }
            break;
         }

         state = 7;
         this.currentScreen = null;

         try {
            graphics.setClip(0, 0, 180, 180);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 180, 180);
            if (this.scene.board != null) {
               this.scene.board.reset();
               this.scene.board.render();
            }
         } catch (Throwable ex) {
         }

         Sound.play(this.scene.getMusic(2), 1);
         break;
      case 6:
         if (item.equals(this.backButton)) {
            // Leaving options writes the settings record, then returns to the pause menu if a game
            // is loaded.
            saveState(0);
            if (this.scene != null) {
               this.currentScreen = this.pauseMenu;
               break;
            }

            this.currentScreen = this.mainMenu;
            break;
         }

         MenuItem option;
         (option = (MenuItem)menu.items.elementAt(menu.selected)).handleKey(16384);
         this.handleOption(option, option.value);
         break;
      case 7:
         if (item.equals(menu.rightButton)) {
            this.currentScreen = this.mainMenu;
         }
         break;
      case 8:
         if (item.equals(menu.rightButton)) {
            this.currentScreen = this.mainMenu;
            break;
         }

         // Asks runLoop to load levelMenu's selected level on its next frame.
         state = 8;
         progressWidth = -2;
         break;
      case 10:
         if (item.equals(menu.rightButton)) {
            this.currentScreen = this.mainMenu;
         }
         break;
      case 90:
         if (item.equals(menu.rightButton)) {
            this.currentScreen = this.mainMenu;
            break;
         }

         this.openUrl(this.midlet.getAppProperty("C2M-URL-" + localeCodes[languageIndex]));
         break;
      case 91:
         if (item.equals(menu.rightButton)) {
            this.exitRequested = true;
            break;
         }

         this.openUrl(this.midlet.getAppProperty("C2M-URL-" + localeCodes[languageIndex]));
         break;
      default:
         break;
      }

      // Actions set on dialog confirm buttons: 1 exit screen, 3 abandon the game, 5 restart the
      // level, 6 wipe progress and pick a level, 7 open the buy URL.
      switch(item.action) {
      case 1:
         this.currentScreen = this.buildExitScreen();
         return;
      case 3:
         this.scene.finish(true, true);
         this.scene = null;
         Sound.stop();
         Sound.play(2, -1);
         return;
      case 5:
         this.currentScreen = null;
         state = 7;
         this.scene.restart(true);
         return;
      case 6:
         this.clearSavedGame();
         this.levelSelectButton.setEnabled(false);
         this.rebuildLevelMenu();
         this.levelMenu.layout();
         this.currentScreen = this.levelMenu;
         this.mainMenu.layout();
         return;
      case 7:
         this.openUrl(this.midlet.getAppProperty("C2M-URL-" + localeCodes[languageIndex]));
         break;
      default:
         break;
      }

   }

   /**
    * Deletes and recreates the level slot and save entry stores with empty defaults and clears
    * their in-memory copies; the top scores store is kept.
    */
   private void clearSavedGame() {
      try {
         RecordStore.deleteRecordStore(recordStoreNames[2]);
      } catch (Exception ex) {
      }

      try {
         RecordStore.deleteRecordStore(recordStoreNames[1]);
      } catch (Exception ex) {
      }

      saveRecord(1, new byte[75]);
      saveRecord(2, new byte[0]);
      fill(this.slotData, 0);
      this.records.removeAllElements();
   }

   /**
    * Lists levels 0 up to one past the highest with stars, at most the 13 levels 0..12; unlockAll
    * lists all. Example: stars up to level 4 list levels 0..5, and no stars list only level 0.
    * Each item gets label 160 + level and that level's slot, null for locked levels.
    */
   private void rebuildLevelMenu() {
      this.levelMenu.items.removeAllElements();
      int last;
      if ((last = this.highestUnlocked()) != -1) {
         ++last;
      } else {
         last = 0;
      }

      if (unlockAll) {
         last = 12;
      }

      for(int level = 0; level <= last && level < 13; ++level) {
         int[] slot = this.readSlot(level);
         MenuItem entry;
         (entry = new MenuItem((byte)5, level + 160, images[18], slot)).width = entry.measure();
         this.levelMenu.add(entry);
      }

   }

   /**
    * Applies a changed option value. Volume is value * 25 and switching sound on or off starts or
    * stops the menu music. Sound modes 0 and 2 play music, others stop it. Vibration 1 buzzes 750
    * ms as a test. A new language reloads strings and rebuilds the menus that hold text.
    */
   public final void handleOption(MenuItem option, int value) {
      if (option.equals(this.soundOption)) {
         boolean wasOn = soundOn;
         if (value > 0) {
            Sound.setVolume(value * 25);
            soundOn = true;
         } else {
            soundOn = false;
         }

         if (soundOn && !wasOn) {
            if (this.scene == null) {
               Sound.play(2, -1);
            }
         } else if (!soundOn && wasOn) {
            Sound.stop();
         }
      }

      if (option.equals(this.sfxOption)) {
         Sound.mode = (byte)value;
         if (soundOn) {
            if (Sound.mode != 0 && Sound.mode != 2) {
               Sound.stop();
            } else {
               Sound.play(2, -1);
            }
         }
      } else if (option.equals(this.vibrateOption)) {
         if (vibrationOn = value != 0) {
            Main.setVibration(750);
         } else {
            Main.setVibration(0);
         }
      }

      if (option.equals(this.languageOption)) {
         try {
            languageIndex = (byte)value;
            // The rebuilt options menu resets its volume item, so the current value is carried
            // over.
            byte volume = this.soundOption.value;
            this.loadTitle();
            this.optionsMenu.items.removeAllElements();
            this.buildOptionsMenu();
            this.initInterruptMenu();
            this.initRotateMenu();
            this.initMainMenu();
            this.resetButton.target = this.buildDialog(0, 0, 180, 180, 1, 14, this.mainMenu, this.mainMenu);
            this.resetButton.target.leftButton.action = 1;
            this.resetButton.target.leftButton.target = this.resetButton.target;
            this.soundOption.value = volume;
            Vector items = this.mainMenu.items;
            // The main menu ends with the reset item, preceded by the buy item when present; both
            // are removed so initBuyButton and the re-add put them back in the same order.
            if (((MenuItem)items.elementAt(items.size() - 2)).equals(buyButton)) {
               items.removeElementAt(items.size() - 1);
            }

            items.removeElementAt(items.size() - 1);
            this.initBuyButton();
            this.mainMenu.add(this.resetButton);
         } catch (Exception ex) {
         }
      }

   }

   /**
    * Asks the platform to open the URL, then ends the app whether or not the request succeeded.
    */
   private void openUrl(String url) {
      try {
         this.midlet.platformRequest(url);
      } catch (Exception ex) {
      }

      this.exitRequested = true;
   }

   /**
    * Opening with create=true means a missing store is created empty and reported as false.
    */
   private static boolean hasRecordStore(int index) {
      boolean found = false;

      try {
         RecordStore store;
         if ((store = RecordStore.openRecordStore(recordStoreNames[index], true)).getNumRecords() > 0) {
            found = true;
         }

         store.closeRecordStore();
         return found;
      } catch (Exception ex) {
         return false;
      }
   }

   /**
    * Settings record layout: language index byte, volume byte, sound mode byte, vibration boolean,
    * written to store 0.
    */
   private static void saveState(int index) {
      byte[] data = null;

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream(150);
         DataOutputStream out;
         (out = new DataOutputStream(bytes)).writeByte(languageIndex);
         out.writeByte(Sound.getVolume());
         out.writeByte(Sound.mode);
         out.writeBoolean(vibrationOn);
         out.close();
         bytes.close();
         data = bytes.toByteArray();
      } catch (Exception ex) {
      }

      if (data != null) {
         saveRecord(0, data);
      }

   }

   /**
    * Reads the settings record into a zeroed 150-byte buffer; if it cannot be read the zeros give
    * language 0, volume 0, mode 0 and vibration off.
    */
   private static void loadState(int index) {
      byte[] data = new byte[150];
      readRecord(0, data);

      try {
         DataInputStream in;
         languageIndex = (in = new DataInputStream(new ByteArrayInputStream(data))).readByte();
         Sound.setVolume(in.readByte());
         Sound.mode = in.readByte();
         vibrationOn = in.readBoolean();
      } catch (Exception ex) {
      }

   }

   /**
    * Each store holds a single record with id 1: added when the store is empty, overwritten
    * otherwise.
    */
   private static void saveRecord(int index, byte[] data) {
      try {
         RecordStore store;
         if ((store = RecordStore.openRecordStore(recordStoreNames[index], true)).getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception ex) {
      }

   }

   /**
    * With a buffer, record 1 is copied into it and null is returned; without one, a new array is
    * returned. Exceptions give null; Errors are passed on after closing the store.
    */
   private static byte[] readRecord(int index, byte[] buffer) {
      RecordStore store = null;
      byte[] record;

      try {
         store = RecordStore.openRecordStore(recordStoreNames[index], true);
         if (buffer != null) {
            store.getRecord(1, buffer, 0);
            record = null;
         } else {
            record = store.getRecord(1);
         }
      } catch (Exception ex) {
         try {
            store.closeRecordStore();
         } catch (Exception closeEx) {
         }

         return null;
      } catch (Error err) {
         try {
            store.closeRecordStore();
         } catch (Exception closeEx) {
         }

         throw err;
      }

      try {
         store.closeRecordStore();
      } catch (Exception ex) {
      }

      return record;
   }

   /**
    * Reports the doubled image size rather than the display; code that needs the real display uses
    * super.getWidth() and super.getHeight().
    */
   public final int getWidth() {
      return 360;
   }

   public final int getHeight() {
      return 360;
   }

   // Scales the 180x180 back buffer up twice onto the screen, 45 rows at a time.
   private void flushBackBuffer(Graphics g) {
      if (this.offscreenGraphics == null) {
         return;
      }

      // Centres the image horizontally: a 480-pixel display gets x = (480 - 360) / 2 = 60.
      g.setClip(super.getWidth() - 360 >> 1, 0, 360, 360);
      this.offscreenGraphics.setClip(0, 0, 180, 180);
      int row = 0;
      int[] source = this.bandPixels;
      int[] target = this.scaledPixels;

      for(int band = 0; band < 4; ++band) {
         this.offscreenImage.getRGB(source, 0, 180, 0, row, 180, 45);
         int sourceIndex = 0;
         int targetIndex = 0;

         for(int line = 0; line < 45; ++line) {
            int count = 180;

            while(--count >= 0) {
               int pixel = source[sourceIndex++];
               // Each source pixel is written twice to double the row's width.
               target[targetIndex++] = pixel;
               target[targetIndex++] = pixel;
            }

            System.arraycopy(target, (line << 1) * 360, target, ((line << 1) + 1) * 360, 360);
            targetIndex += 360;
         }

         // Each 45-row band becomes 90 screen rows drawn at twice its source row.
         g.drawRGB(this.scaledPixels, 0, 360, super.getWidth() - 360 >> 1, row << 1, 360, 90, false);
         row += 45;
      }

   }

   /**
    * Turns a key into 16 up, 32 down, 64 left, 128 right or 8 fire, first through the MIDP game
    * action (UP, LEFT, RIGHT, DOWN, FIRE) and then through the digits 2, 4, 5, 6 and 8. Soft keys
    * and unknown keys give 0.
    */
   private int gameActionOf(int key) {
      if (key != -6 && key != -7) {
         int action = 0;

         try {
            action = this.getGameAction(key);
         } catch (Exception ex) {
         }

         switch(action) {
         case 1:
            return 16;
         case 2:
            return 64;
         case 5:
            return 128;
         case 6:
            return 32;
         case 8:
            return 8;
         default:
            switch(key) {
            case 50:
               return 16;
            case 52:
               return 64;
            case 53:
               return 8;
            case 54:
               return 128;
            case 56:
               return 32;
            default:
               return 0;
            }
         }
      } else {
         return 0;
      }
   }

   /**
    * One bit per key: left soft key 2, right soft key 4, '0'..'9' the bits 1 << 8 to 1 << 17, '#'
    * 1 << 18 and '*' 1 << 19; others 0.
    */
   private static int keyBits(int key) {
      switch(key) {
      case -7:
         return 4;
      case -6:
         return 2;
      case 35:
         return 262144;
      case 42:
         return 524288;
      case 48:
         return 256;
      case 49:
         return 512;
      case 50:
         return 1024;
      case 51:
         return 2048;
      case 52:
         return 4096;
      case 53:
         return 8192;
      case 54:
         return 16384;
      case 55:
         return 32768;
      case 56:
         return 65536;
      case 57:
         return 131072;
      default:
         return 0;
      }
   }

   /**
    * Stores a finished level's stars and score, updates the total and saves the slots. Example:
    * level 3 with 3 stars and 1200 points writes 3, 0, 0, 4, 176 at bytes 15..19. Finishing level
    * 12 for the first time sets flag byte 69 and newHighscore; from then on each total that enters
    * the top five is saved. Returns true only when the level now has three stars and did not
    * before.
    */
   public final boolean writeSlot(int level, int score, int stars) {
      this.newHighscore = false;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(5);
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeByte(stars);
         out.writeInt(score);
         out.close();
         bytes.close();
         byte[] entry = bytes.toByteArray();
         int lastUnlocked = this.highestUnlocked();
         // Read before the write, so it holds the level's earlier result, or null if it was
         // locked.
         int[] previous = this.readSlot(level);
         System.arraycopy(entry, 0, this.slotData, level * 5, 5);
         int total = this.totalScore();
         ByteArrayOutputStream totalBytes = new ByteArrayOutputStream(5);
         DataOutputStream totalOut;
         (totalOut = new DataOutputStream(totalBytes)).writeInt(total);
         totalOut.close();
         totalBytes.close();
         System.arraycopy(totalBytes.toByteArray(), 0, this.slotData, 65, 4);
         if (level == 12 && this.slotData[69] == 0) {
            this.slotData[69] = 1;
            this.newHighscore = true;
         }

         saveRecord(1, this.slotData);
         if (this.slotData[69] == 1 && this.insertScore(total)) {
            this.saveScores();
         }

         // Level select is enabled when this result gives the first progress.
         if (lastUnlocked == -1) {
            if (this.highestUnlocked() != -1) {
               this.levelSelectButton.setEnabled(true);
            } else {
               this.levelSelectButton.setEnabled(false);
            }
         }

         this.rebuildLevelMenu();
         this.mainMenu.layout();
         if (stars != 3 || previous != null && previous[0] == 3) {
            return false;
         }

         return true;
      } catch (Exception ex) {
         return false;
      }
   }

   /**
    * Inserts score before the first lower entry, so equal scores go below existing ones, then
    * trims to five. Example: 500, 400, 300, 200, 100 with 350 gives 500, 400, 350, 300, 200.
    */
   private boolean insertScore(int score) {
      boolean inserted = false;

      try {
         for(int i = 0; i < 5; ++i) {
            if (score > ((Integer)this.rankings.elementAt(i)).intValue()) {
               this.rankings.insertElementAt(new Integer(score), i);
               inserted = true;
               break;
            }
         }

         while(this.rankings.size() > 5) {
            this.rankings.removeElement(this.rankings.lastElement());
         }
      } catch (Exception ex) {
      }

      return inserted;
   }

   /**
    * Writes the five scores as 20 bytes of ints to store 3.
    */
   private void saveScores() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(20);

      try {
         DataOutputStream out = new DataOutputStream(bytes);

         for(int i = 0; i < 5; ++i) {
            out.writeInt(((Integer)this.rankings.elementAt(i)).intValue());
         }

         out.close();
         bytes.close();
         saveRecord(3, bytes.toByteArray());
      } catch (Exception ex) {
      }

   }

   /**
    * Returns {stars, score} for a level, or null when it is past highestUnlocked. Example: with
    * stars only on level 0, level 1 gives null.
    */
   public final int[] readSlot(int level) {
      try {
         if (this.highestUnlocked() < level) {
            return null;
         }

         int[] slot = new int[2];
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.slotData));

         for(int i = 0; i < level; ++i) {
            in.skip(5L);
         }

         slot[0] = in.readByte();
         slot[1] = in.readInt();
         in.close();
         return slot;
      } catch (Exception ex) {
         return null;
      }
   }

   /**
    * Returns the level before the first one whose stars byte is zero, 12 when all 13 have stars
    * and -1 when level 0 has none. Example: stars 2, 3, 0 give 1. Slots are loaded on first use.
    */
   private int highestUnlocked() {
      if (this.slotData == null) {
         this.loadSlots();
      }

      int offset = 0;

      for(int level = 0; level < 13; ++level) {
         if (this.slotData[offset] == 0) {
            return level - 1;
         }

         offset += 5;
      }

      return 12;
   }

   /**
    * Reads level slots into slotData and the five top scores from store 3; a failed parse sets all
    * five to zero.
    */
   private void loadSlots() {
      if (this.slotData == null) {
         this.slotData = new byte[75];
      }

      readRecord(1, this.slotData);
      byte[] scores = new byte[20];
      readRecord(3, scores);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(scores));
      this.rankings.removeAllElements();

      try {
         this.rankings.addElement(new Integer(in.readInt()));
         this.rankings.addElement(new Integer(in.readInt()));
         this.rankings.addElement(new Integer(in.readInt()));
         this.rankings.addElement(new Integer(in.readInt()));
         this.rankings.addElement(new Integer(in.readInt()));
      } catch (Exception ex) {
         this.rankings.removeAllElements();

         for(int i = 0; i < 5; ++i) {
            this.rankings.addElement(new Integer(0));
         }
      }

   }

   /**
    * Counts levels finished with three stars for the level info screen and resets its selection
    * and scroll; the level-info code sets the count to 13.
    */
   public final void recountLevels() {
      this.selectedLevel = 0;
      this.scrollOffset = 0;
      this.levelsUnlocked = 0;

      for(int level = 0; level < 13; ++level) {
         int[] slot;
         if ((slot = this.readSlot(level)) != null && slot[0] == 3) {
            ++this.levelsUnlocked;
         }
      }

      if (maxLevelUnlocked) {
         this.levelsUnlocked = 13;
      }

   }

   public static Image loadImage(int index) {
      DataInputStream in = null;

      try {
         // Skips index + 2 entries, so loadImage(1) decodes the fourth entry of /i.
         // force=true decodes it even if it is flagged optional.
         skipImages(in = new DataInputStream(Main.openResource("/i")), index + 2);
         return readImage(in, 0, true);
      } catch (Exception ex) {
         return null;
      } finally {
         try {
            in.close();
         } catch (Exception ex) {
         }

      }
   }

   /**
    * Reloads the header image if it was dropped, as runLoop does before loading a level.
    */
   public final void ensureHeaderImage() {
      if (images[1] == null) {
         images[1] = loadImage(1);
      }

   }

   /**
    * Sums the scores of every level readSlot returns.
    */
   public final int totalScore() {
      int total = 0;

      for(int level = 0; level < 13; ++level) {
         int[] slot;
         if ((slot = this.readSlot(level)) != null) {
            total += slot[1];
         }
      }

      return total;
   }

   /**
    * Touch coordinates are screen pixels of the doubled image. The message screen takes any touch
    * as fire. A 50-px strip at the bottom left of the landscape language picker acts as the left
    * soft key. Below, touches at y 310..360 are soft keys, the keypad rows below that send keys,
    * and touches above y 310 go to the scene or start a drag.
    */
   public final void pointerPressed(int x, int y) {
      if (this.currentScreen != null && this.currentScreen.id == 31) {
         this.keyPressed(53);
         return;
      }

      if (this.currentScreen != null && this.currentScreen.id == 0 && super.getWidth() > super.getHeight()) {
         int bottom = this.currentScreen.height << 1;
         if (y < bottom && y > bottom - 50 && x < super.getWidth() >> 1) {
            this.keyPressed(-6);
         }

         return;
      }

      this.pointerDown = false;
      if (y > 310 && y < panelTop) {
         // The band splits at half-scale x 45 and 135: the left quarter is the left soft key, the
         // right quarter the right one.
         if (x / 2 < 45) {
            this.keyPressed(-6);
         } else if (x / 2 > 135) {
            this.keyPressed(-7);
         }
      }

      if (y > panelTop) {
         int row = y - panelTop - 2;
         // Buttons are 119 px wide and 39 px tall. Example: x 200, y 420 gives row offset 58,
         // column 1, button 1 * 3 + 1 = 4, the '5' key.
         int column = Math.min((x - 2) / 119, 2);
         int button = Math.min(row / 39, 2) * 3 + column;
         keyPressedFlags[button] = true;
         this.keyPressed(keyCodeMap[button]);
      }

      if (y < 310) {
         this.pointerDown = true;
         if (state == 7) {
            this.scene.onPointerPressed(x, y);
            return;
         }

         // Drag origin kept in half-scale coordinates, the same scale as the 180×180 image.
         this.dragStartX = x >> 1;
         this.dragStartY = y >> 1;
         if (this.currentScreen != null) {
            this.dragStartScroll = this.currentScreen.y;
            if (this.currentScreen.id == 10) {
               this.dragStartScroll = this.scrollOffset;
            }
         }

         this.dragged = false;
      }

   }

   /**
    * Releasing on the keypad releases that button's key and clears every highlight. Above the
    * keypad, a touch that moved under 4 half-scale pixels without a drag becomes a tap; after a
    * drag the four direction keys are released.
    */
   public final void pointerReleased(int x, int y) {
      if (y > panelTop) {
         int row = y - panelTop - 2;
         int column = Math.min((x - 2) / 119, 2);
         int button = Math.min(row / 39, 2) * 3 + column;
         keyPressedFlags[button] = false;
         this.keyReleased(keyCodeMap[button]);

         for(int i = 0; i < keyPressedFlags.length; ++i) {
            keyPressedFlags[i] = false;
         }
      }

      if (y < 310) {
         if (state == 7) {
            this.scene.onPointerReleased(x, y);
            return;
         }

         int halfX = x >> 1;
         int halfY = y >> 1;
         if (Math.abs(halfX - this.dragStartX) < 4 && Math.abs(halfY - this.dragStartY) < 4 && !this.dragged) {
            this.tapX = halfX;
            this.tapY = halfY;
            this.tapPending = true;
         }

         if (this.dragged) {
            this.keyReleased(50);
            this.keyReleased(52);
            this.keyReleased(54);
            this.keyReleased(56);
         }
      }

   }

   /**
    * During play the scene gets the drag. Otherwise text panels 3, 4 and 11 follow the finger and
    * level info scrolls against it. Elsewhere each 15 half-scale pixels of swipe presses a
    * direction key and moves the origin, so a long swipe gives several steps. Horizontal swipes
    * are ignored on the options menu.
    */
   public final void pointerDragged(int x, int y) {
      if (state == 7 && this.pointerDown) {
         this.scene.onPointerDragged(x, y);
         return;
      }

      int halfX = x >> 1;
      int halfY;
      // Half-scale y above 180 is over the keypad, so drags there do nothing.
      if ((halfY = y >> 1) > 180) {
         return;
      }

      int dx = halfX - this.dragStartX;
      int dy = halfY - this.dragStartY;
      if (this.currentScreen != null && (this.currentScreen.id == 4 || this.currentScreen.id == 3 || this.currentScreen.id == 11)) {
         this.currentScreen.y = this.dragStartScroll + dy;
         this.currentScreen.clampPosition();
         return;
      }

      if (this.currentScreen != null && this.currentScreen.id == 10) {
         this.scrollOffset = this.dragStartScroll - dy;
         if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
            return;
         }

         if (this.scrollOffset > this.maxScroll) {
            this.scrollOffset = this.maxScroll;
         }

         return;
      }

      if (dx > 15 && this.currentScreen != this.optionsMenu) {
         this.dragged = true;
         this.keyReleased(52);
         this.keyPressed(54);
         this.dragStartX = halfX;
         this.dragStartY = halfY;
         return;
      }

      if (dx < -15 && this.currentScreen != this.optionsMenu) {
         this.dragged = true;
         this.keyReleased(54);
         this.keyPressed(52);
         this.dragStartX = halfX;
         this.dragStartY = halfY;
         return;
      }

      if (dy > 15) {
         this.dragged = true;
         this.keyReleased(50);
         this.keyPressed(56);
         this.dragStartX = halfX;
         this.dragStartY = halfY;
         return;
      }

      if (dy < -15) {
         this.dragged = true;
         this.keyReleased(56);
         this.keyPressed(50);
         this.dragStartX = halfX;
         this.dragStartY = halfY;
      }

   }

   // On-screen keypad drawn below the game area.
   private static void drawDirectionPad(Graphics g) {
      g.setColor(7902901);
      g.fillRect(0, panelTop, 360, 120);
      int coord = 0;
      int x = 2;
      int y = panelTop + 2;

      for(int row = 0; row < 3; ++row) {
         for(int column = 0; column < 3; ++column) {
            int button;
            // Buttons 6 and 8 are not drawn, though touches there still send their keys.
            if ((button = row * 3 + column) != 6 && button != 8) {
               if (keyPressedFlags[button]) {
                  g.setColor(17014);
               } else {
                  g.setColor(7902901);
               }

               g.fillRect(x, y, 117, 37);
               if (keyPressedFlags[button]) {
                  g.setColor(7902901);
               } else {
                  g.setColor(17014);
               }

               g.drawRect(x, y, 117, 37);
               g.drawRect(x + 1, y + 1, 115, 35);
               // The centre button gets a square, the soft key corners a bar and the arrow buttons
               // a triangle from triangleCoords.
               if (button == 4) {
                  g.fillRect(x + cellOffsetX, y + cellOffsetY, cellSize, cellSize);
               } else if (button != 0 && button != 2) {
                  g.fillTriangle(x + triangleCoords[coord++], y + triangleCoords[coord++], x + triangleCoords[coord++], y + triangleCoords[coord++], x + triangleCoords[coord++], y + triangleCoords[coord++]);
               } else {
                  g.fillRect(x + 29, y + 12 + 3, 58, 4);
                  coord += 6;
               }
            } else {
               coord += 6;
            }

            x += 119;
         }

         x = 2;
         y += 39;
      }

   }

   /**
    * Platform key listener: maps hardware keys to the MIDP codes keyPressed uses and returns true
    * when the key is consumed. Key codes 17 and 4098 become the left soft key, 18 and 27 the right
    * one, 19 becomes -8, and digits, '*' and '#' keep their char codes. Keys are ignored while the
    * canvas is hidden.
    */
   public final boolean keyDown(int keycode, int time) {
      int key = Keypad.key(keycode);
      if (!this.isShown()) {
         return false;
      } else if (key != 17 && key != 4098) {
         if (key != 18 && key != 27) {
            if (key == 19) {
               this.keyPressed(-8);
               return true;
            } else if (key != 127 && key != 8) {
               if (key == 257) {
                  return true;
               } else {
                  char mapped;
                  if ((mapped = Keypad.map(key, 1)) >= '0' && mapped <= '9') {
                     // '0'..'9' arrive as codes 48..57.
                     this.keyPressed(mapped);
                     return true;
                  } else if (mapped == '*') {
                     this.keyPressed(42);
                     return true;
                  } else if (mapped == '#') {
                     this.keyPressed(35);
                     return true;
                  } else {
                     return false;
                  }
               }
            } else {
               return true;
            }
         } else {
            this.keyPressed(-7);
            return true;
         }
      } else {
         this.keyPressed(-6);
         return true;
      }
   }

   /**
    * Mirror of keyDown for releases, using the same mapping.
    */
   public final boolean keyUp(int keycode, int time) {
      int key = Keypad.key(keycode);
      if (!this.isShown()) {
         return false;
      } else if (key != 17 && key != 4098) {
         if (key != 18 && key != 27) {
            if (key == 19) {
               this.keyReleased(-8);
               return true;
            } else if (key != 127 && key != 8) {
               if (key == 257) {
                  return true;
               } else {
                  char mapped;
                  if ((mapped = Keypad.map(key, 1)) >= '0' && mapped <= '9') {
                     this.keyReleased(mapped);
                     return true;
                  } else if (mapped == '*') {
                     this.keyReleased(42);
                     return true;
                  } else if (mapped == '#') {
                     this.keyReleased(35);
                     return true;
                  } else {
                     return false;
                  }
               }
            } else {
               return true;
            }
         } else {
            this.keyReleased(-7);
            return true;
         }
      } else {
         this.keyReleased(-6);
         return true;
      }
   }

   /**
    * Repeats are consumed so held keys send only one press.
    */
   public final boolean keyRepeat(int keycode, int time) {
      return true;
   }

   public final boolean keyStatus(int keycode, int time) {
      return false;
   }

   /**
    * Character events are consumed; keys arrive through keyDown and keyUp.
    */
   public final boolean keyChar(char key, int status, int time) {
      return true;
   }

   /**
    * Returns a new array one longer with value appended.
    */
   public static byte[] appendByte(byte[] source, byte value) {
      byte[] result = new byte[source.length + 1];
      System.arraycopy(source, 0, result, 0, source.length);
      result[source.length] = value;
      return result;
   }

   /**
    * Bubble sort in ascending order, repeating passes until one makes no swap.
    */
   public static void sortBytes(byte[] values) {
      boolean swapped = true;

      while(swapped) {
         swapped = false;

         for(int i = 0; i < values.length - 1; ++i) {
            if (values[i] > values[i + 1]) {
               swapped = true;
               byte temp = values[i];
               values[i] = values[i + 1];
               values[i + 1] = temp;
            }
         }
      }

   }

   private static void sortShorts(short[] values) {
      boolean swapped = true;

      while(swapped) {
         swapped = false;

         for(int i = 0; i < values.length - 1; ++i) {
            if (values[i] > values[i + 1]) {
               swapped = true;
               short temp = values[i];
               values[i] = values[i + 1];
               values[i + 1] = temp;
            }
         }
      }

   }

   /**
    * Replaces every match with -1 without changing the length.
    */
   public static void markRemoved(byte[] values, byte value) {
      for(int i = 0; i < values.length; ++i) {
         if (values[i] == value) {
            values[i] = -1;
         }
      }

   }

   /**
    * For each match the later entries move one place left; the length stays the same and the last
    * entry keeps its old value.
    */
   public static void shiftOut(Object[] values, Object value) {
      for(int i = 0; i < values.length; ++i) {
         if (values[i] == value && i < values.length - 1) {
            for(int j = i; j < values.length - 1; ++j) {
               values[j] = values[j + 1];
            }
         }
      }

   }

   /**
    * Removes every match and returns a shorter copy. Example: 1, 2, 2, 3 with 2 gives 1, 3; both
    * 2s are caught because the index is checked again after each shift.
    */
   public static byte[] removeValue(byte[] values, byte value) {
      int length = values.length;

      for(int i = 0; i < length; ++i) {
         if (values[i] == value) {
            --length;
            if (i < values.length - 1) {
               for(int j = i; j < values.length - 1; ++j) {
                  values[j] = values[j + 1];
               }
            }

            // The shift moved the next value to i, so i is looked at again.
            --i;
         }
      }

      byte[] result = new byte[length];
      System.arraycopy(values, 0, result, 0, length);
      return result;
   }

   /**
    * Splits the cells of one region, each stored as x + y * gridWidth, into rows sorted by row
    * number, each row's cells sorted too. Row numbers are kept as bytes, so they must fit in a
    * byte.
    */
   public static short[][] groupByRow(int index, short[][] cells) {
      short[] source = cells[index];
      int rowCount = 0;
      Vector rows = new Vector();

      for(int i = 0; i < source.length; ++i) {
         short cell = source[i];
         Integer row = new Integer(cell / GameScene.gridWidth);
         if (!rows.contains(row)) {
            ++rowCount;
            rows.addElement(row);
         }
      }

      byte[] rowIds = new byte[rowCount];

      for(int i = 0; i < rowCount; ++i) {
         rowIds[i] = ((Integer)rows.elementAt(i)).byteValue();
      }

      sortBytes(rowIds);
      short[][] result = new short[rowCount][];

      for(int i = 0; i < rowCount; ++i) {
         int count = 0;

         for(int j = 0; j < source.length; ++j) {
            if (source[j] / GameScene.gridWidth == rowIds[i]) {
               ++count;
            }
         }

         result[i] = new short[count];
         int pos = 0;

         for(int j = 0; j < source.length; ++j) {
            short cell = source[j];
            if (cell / GameScene.gridWidth == rowIds[i]) {
               result[i][pos++] = cell;
            }
         }

         sortShorts(result[i]);
      }

      return result;
   }

   /**
    * Puts a '.' before each group of three digits from the right: 1234567 gets dots before index 4
    * and then index 1, giving "1.234.567".
    */
   static String formatNumber(int value) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append(value);
      int length = buffer.length();

      for(int i = buffer.length() - 1; i > 0; --i) {
         if ((length - i) % 3 == 0) {
            buffer.insert(i, '.');
         }
      }

      return buffer.toString();
   }

   /**
    * Draws the missing pieces of an order at the bottom right, counting from placed or available
    * pieces as usesPlaced says. Pieces 0..12 add pieceValues times the missing count to the shown
    * cost; any other piece makes the cost "?". The bar is 14 px per missing piece plus 30, at
    * least the label's width, so 3 missing gives 72. When exactly one known piece is missing it
    * becomes the scene's hintPiece.
    */
   final void drawRequirements(Graphics g, Order order) {
      int missingTotal = 0;
      int cost = 0;
      boolean unknownCost = false;

      for(int i = 0; i < order.items.length; i += 2) {
         byte piece = order.items[i];
         byte needed = order.items[i + 1];
         int have = this.scene.countOf(piece, order.usesPlaced() ? this.scene.placedCounts : this.scene.availableCounts);
         int missing;
         if (piece < 13) {
            missing = needed - have < 0 ? 0 : needed - have;
            cost += this.scene.pieceValues[piece] * missing;
         } else {
            unknownCost = true;
            missing = needed - have < 0 ? 0 : needed - have;
         }

         missingTotal += missing;
      }

      Image label = images[14];
      Image bar = images[13];
      int labelWidth = label.getWidth();
      int iconOffset = images[12].getWidth() + 16;
      g.drawImage(label, 180 - label.getWidth(), 180 - bar.getHeight(), 36);
      Text.setMode(1, 65);
      Text.draw(strings[74] + " ~" + (unknownCost ? "?" : formatNumber(cost)) + "~", 180 - labelWidth + 6, 180 - bar.getHeight() - label.getHeight() / 2, 6);
      int barWidth;
      if ((barWidth = missingTotal * 14 + 30) < labelWidth) {
         barWidth = labelWidth;
      }

      g.drawImage(images[13], 180 - barWidth, 180, 36);
      g.setColor(2509681);
      g.fillRect(180 - barWidth + 6, 180 - bar.getHeight(), barWidth, bar.getHeight());
      g.setColor(10007760);
      g.fillRect(180 - barWidth + 6, 180 - bar.getHeight() + 2, barWidth, bar.getHeight());
      int drawn = 0;
      byte lastPiece = -1;

      for(int i = 0; i < order.items.length; i += 2) {
         byte piece = order.items[i];
         int missing;
         if ((missing = order.items[i + 1] - this.scene.countOf(piece, order.usesPlaced() ? this.scene.placedCounts : this.scene.availableCounts)) > 0) {
            for(int j = 0; j < missing; ++j) {
               // Icons are placed right to left, 15 px apart.
               int x = 180 - iconOffset - drawn * 15;
               if (piece < 13) {
                  int y = 171 + ((2 - this.scene.pieces[piece].maxY) * 3 >> 1);
                  this.scene.drawShape(GameScene.shapes[piece], x, y, 2509681, -1, false, true, 2, 1);
                  lastPiece = piece;
               } else {
                  Text.draw(2, "?", x, 173, 6);
               }

               ++drawn;
            }
         }
      }

      if (drawn == 1 && lastPiece != -1) {
         this.scene.hintPiece = lastPiece;
         return;
      }

      this.scene.hintPiece = -1;
   }

   /**
    * Checks an order's rules in turn: for kind 0 enough available pieces, then minimum stage,
    * score, any unit at minLevel, each unit,level pair in levelRequirements and finally enough
    * placed pieces. Kinds 1 and 2 skip the first check; other kinds fail. A value of -1 turns a
    * rule off.
    */
   final boolean canFulfil(Order order) {
      switch(order.kind) {
      case 0:
         for(int i = 0; i < order.items.length; i += 2) {
            byte piece = order.items[i];
            byte needed = order.items[i + 1];
            if (this.scene.countOf(piece, this.scene.availableCounts) < needed) {
               return false;
            }
         }
         break;
      case 1:
      case 2:
         break;
      default:
         return false;
      }

      if (order.minStage != -1 && order.minStage > this.scene.stage) {
         return false;
      }

      if (order.minScore != -1 && order.minScore > this.scene.getScore()) {
         return false;
      }

      if (order.minLevel != -1) {
         boolean found = false;

         for(int i = 0; i < this.scene.unitCount; ++i) {
            if (this.scene.unitLevels[this.scene.units[i]] >= order.minLevel) {
               found = true;
               break;
            }
         }

         if (!found) {
            return false;
         }
      }

      byte[] requirements;
      if ((requirements = order.levelRequirements) != null && requirements.length > 1) {
         for(int i = 0; i < requirements.length; i += 2) {
            byte unit = requirements[i];
            byte level = requirements[i + 1];
            if (this.scene.unitLevels[unit] < level) {
               return false;
            }
         }
      }

      for(int i = 0; i < order.items.length; i += 2) {
         byte piece = order.items[i];
         byte needed = order.items[i + 1];
         if (this.scene.countOf(piece, this.scene.placedCounts) < needed) {
            return false;
         }
      }

      return true;
   }

   /**
    * Draws a 70-pixel message box centred on the scene with the message, a button image and label
    * 93. The button's position is stored in the scene in absolute coordinates, the translation
    * included, so taps can be matched against it.
    */
   final void drawPopup() {
      int width = GameScene.panelWidth;
      int x = (GameScene.screenWidth - width) / 2;
      int y = GameScene.centerY - 35;
      int lineHeight = Text.lineHeight(1);
      GameScene.drawFrame(x, y, width, 70, false);
      graphics.translate(x + 3, y + 3);
      GameScene.fillPanel(0, 0, width - 6, 64);
      Text.draw(2, this.scene.message, GameScene.centerX, lineHeight, 3);
      Text.setMode(1, 33);
      int buttonY = 70 - lineHeight - 12;
      graphics.drawImage(images[16], GameScene.centerX, buttonY, 3);
      this.scene.buttonX = GameScene.centerX + graphics.getTranslateX();
      this.scene.buttonY = buttonY + graphics.getTranslateY();
      Text.draw(0, strings[93], GameScene.centerX, buttonY, 3);
      GameScene.resetTranslate();
   }

   /**
    * Writes the rows back to back with no lengths, so the reader must know each row's size.
    */
   static void writeRows(DataOutputStream out, byte[][] rows) {
      try {
         for(int i = 0; i < rows.length; ++i) {
            out.write(rows[i]);
         }

      } catch (Throwable ex) {
         throw rethrow(ex);
      }
   }

   /**
    * Writes the length as one byte, then each int; readInts reads the same layout, so the length
    * must fit in a byte.
    */
   static void writeInts(DataOutputStream out, int[] values) {
      try {
         out.write(values.length);

         for(int i = 0; i < values.length; ++i) {
            out.writeInt(values[i]);
         }

      } catch (Throwable ex) {
         throw rethrow(ex);
      }
   }

   /**
    * Reuses values when its length matches the stored one and otherwise allocates a new array;
    * returns the filled array.
    */
   static int[] readInts(DataInputStream in, int[] values) {
      try {
         byte length;
         if ((length = in.readByte()) != values.length) {
            values = new int[length];
         }

         for(int i = 0; i < values.length; ++i) {
            values[i] = in.readInt();
         }

         return values;
      } catch (Throwable ex) {
         throw rethrow(ex);
      }
   }

   static void fill(byte[] values, int value) {
      for(int i = 0; i < values.length; ++i) {
         values[i] = (byte)value;
      }

   }

   /**
    * Sets every cell of every row to -1.
    */
   static void clearGrid(byte[][] grid, int value) {
      for(int i = 0; i < grid.length; ++i) {
         for(int j = 0; j < grid[i].length; ++j) {
            grid[i][j] = -1;
         }
      }

   }

   /**
    * Reads a layout in this order: tiles and objects with unsigned short lengths, three tile
    * layers and three object layers the same way, then four bytes for the start and exit x and y.
    */
   public static LevelLayout readLevelLayout(DataInputStream in, LevelLayout layout) {
      try {
         layout.tiles = new byte[in.readUnsignedShort()];
         in.readFully(layout.tiles);
         layout.objects = new byte[in.readUnsignedShort()];
         in.readFully(layout.objects);
         layout.tileLayers = new byte[3][];

         for(int i = 0; i < 3; ++i) {
            layout.tileLayers[i] = new byte[in.readUnsignedShort()];
            in.readFully(layout.tileLayers[i]);
         }

         layout.objectLayers = new byte[3][];

         for(int i = 0; i < 3; ++i) {
            layout.objectLayers[i] = new byte[in.readUnsignedShort()];
            in.readFully(layout.objectLayers[i]);
         }

         layout.startX = in.readByte();
         layout.startY = in.readByte();
         layout.exitX = in.readByte();
         layout.exitY = in.readByte();
         return layout;
      } catch (Throwable ex) {
         throw rethrow(ex);
      }
   }

   /**
    * Works out each spot's board region as a list of cells and each piece's bounds. A spot's cell
    * is its pixel position / 28. Each region is flood-filled twice, once to count cells and once
    * to fill an array of that size. The marks alternate between 1 and 2 so the second pass can
    * revisit cells the first marked.
    */
   final void buildRegions() {
      int count;
      int[][] cells = new int[count = this.scene.spots.length][2];

      for(int i = 0; i < count; ++i) {
         Spot spot = Spot.all[i];
         cells[i][0] = spot.x / 28;
         cells[i][1] = spot.y / 28;
      }

      byte[][] marks = new byte[GameScene.gridWidth][GameScene.gridHeight];
      this.scene.regions = new short[count][];
      this.scene.regionStates = new byte[count];
      this.scene.availableCounts = new byte[13];
      this.scene.placedCounts = new byte[13];

      for(int i = 0; i < count; ++i) {
         int cellX = cells[i][0];
         int cellY = cells[i][1];
         this.floodCount = 0;
         int region = this.scene.board.regionAt(cellX, cellY);
         this.floodFill(cellX, cellY, marks, region, (byte)1, null);
         this.scene.regions[i] = new short[this.floodCount];
         this.floodCount = 0;
         this.floodFill(cellX, cellY, marks, region, (byte)2, this.scene.regions[i]);
      }

      for(int piece = 0; piece < 13; ++piece) {
         Piece info = this.scene.pieces[piece];
         byte[] shape = GameScene.shapes[piece];
         int maxX = 0;
         int maxY = 0;

         // Shapes are 4×4 cells in row-major order; firstX and firstY come from the first filled
         // cell, if they are still -1.
         for(int cell = 0; cell < 16; ++cell) {
            int column = cell % 4;
            int row = cell / 4;
            if (shape[cell] == 1) {
               if (column > maxX) {
                  maxX = column;
               }

               if (row > maxY) {
                  maxY = row;
               }

               if (info.firstX == -1) {
                  info.firstX = (byte)column;
               }

               if (info.firstY == -1) {
                  info.firstY = (byte)row;
               }
            }
         }

         this.scene.pieces[piece].maxX = (byte)maxX;
         this.scene.pieces[piece].maxY = (byte)maxY;
      }

   }

   /**
    * Recursive four-neighbour fill over cells of the same region that don't already carry mark;
    * each visited cell is counted and, when cells is given, stored as x + y * gridWidth. Recursion
    * depth can reach the region's cell count.
    */
   private void floodFill(int x, int y, byte[][] marks, int region, byte mark, short[] cells) {
      if (cells != null) {
         cells[this.floodCount] = (short)(x + y * GameScene.gridWidth);
      }

      ++this.floodCount;
      marks[x][y] = mark;

      for(int i = 0; i < 8; i += 2) {
         int nextX = x + directionOffsets[i];
         int nextY = y + directionOffsets[i + 1];
         if (nextX >= 0 && nextX < GameScene.gridWidth && nextY >= 0 && nextY < GameScene.gridHeight && marks[nextX][nextY] != mark && this.scene.board.regionAt(nextX, nextY) == region) {
            this.floodFill(nextX, nextY, marks, region, mark, cells);
         }
      }

   }

   /**
    * Ends the running level and returns to the menus. In demo mode after level 0, progress is
    * wiped and a demo end screen (id 90) with a buy button appears. Otherwise a completed level
    * opens the level menu with the selection moved currentLevel + 1 steps, capped at the last
    * item; a failed one returns to the main menu or to text panel 11 when showMessage is set.
    */
   final void endGame(boolean completed, boolean showMessage) {
      Sound.stop();
      this.scene.finish(true, true);
      if (currentLevel >= 1 && this.demoMode) {
         currentLevel = 0;
         this.clearSavedGame();
         this.rebuildLevelMenu();
         this.levelMenu.layout();
         this.levelSelectButton.setEnabled(false);
         this.mainMenu.layout();
         Sound.play(2, -1);
         state = 6;
         Menu demoEnd = new Menu(0, 0, 180, 180, 1);
         String text = strings[197];
         Text.setMode(0, 0);
         demoEnd.addText((byte)2, Text.wrap(text, 164, 0));
         demoEnd.showCursor = false;
         demoEnd.scrollMode = 2;
         demoEnd.leftButton = new MenuItem((byte)1, strings[194]);
         demoEnd.rightButton = new MenuItem((byte)3, images[4]);
         demoEnd.listener = this;
         demoEnd.id = 90;
         demoEnd.layout();
         demoEnd.y = 180 - images[1].getHeight() - demoEnd.contentHeight - 14 >> 1;
         this.currentScreen = demoEnd;
         this.scene = null;
         return;
      }

      this.rebuildLevelMenu();
      this.levelMenu.layout();
      this.mainMenu.layout();
      if (completed) {
         state = 6;
         this.currentScreen = this.levelMenu;
         int steps;
         if ((steps = currentLevel + 1) >= this.currentScreen.items.size()) {
            steps = this.currentScreen.items.size() - 1;
         }

         for(int i = 0; i < steps; ++i) {
            this.currentScreen.moveSelection(false);
         }
      } else {
         state = 6;
         this.currentScreen = this.mainMenu;
         if (showMessage) {
            this.currentScreen = this.buildPanel(this.mainMenu, (byte)11, 1);
         }
      }

      this.scene = null;
      Sound.play(2, -1);
   }

   /**
    * Throws any Throwable as it is; the unchecked cast lets checked exceptions such as IOException
    * pass without being declared, and the RuntimeException return type lets callers write throw
    * rethrow(ex).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
