/*
 * Drives a golf game on a MIDP canvas: resume queues run through Display.callSerially, and run
 * repaints and re-queues itself each frame, so every paint runs the current state's handler and
 * then draws the message box, the scrolling hint and key repeat on top. keyPressed routes keys by
 * state to menu navigation, the course map, the score table, the help and about pages, or on to
 * GameFlow during play, and several choices are carried out on the next paint through flags such
 * as actionPending and retryPending. Images and data come from five packed resource groups:
 * acquireItem and releaseItem mark entries, and refreshResources then frees or loads them in one
 * pass, rebuilding each image as a PNG. Scores, best results, the saved hole and the sound flags
 * share one 59-byte record that loadRecords and saveRecords copy to and from the arrays. Sin and
 * cos tables read from a resource feed the wind and club values, with a fixed-point square root
 * and arctangent alongside.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Static fields hold the resource tables, the menu and page state and the trig tables used by the
 * static helpers; instance fields hold the state machine, the round and the drawing setup. resume
 * and pause reach the MIDlet through CMidlet.instance.
 */
public class Game extends Canvas implements Runnable, CommandListener {
   /**
    * Slots are numbered across groups in group order: group 0 fills 0-5, group 1 fills 6-12, group
    * 2 fills 13-14 and group 4 fills 15-17, while group 3 adds none. A slot is null until
    * refreshResources loads its entry.
    */
   public static Image[] images;                             // decoded images
   /**
    * Numbered across groups the same way: group 2 gives slot 0, which getText reads, and group 3
    * gives slots 1 to 6, so loadTrig reads slot 1 and loadCourseMap slot 3.
    */
   public static byte[][] packedData;                        // raw data entries
   /**
    * Holds one rebuilt PNG while refreshResources runs; writeInt appends at writePos, and the
    * field is set back to null once the image is created.
    */
   private static byte[] buffer = null;                      // image unpacking writes here
   private static int writePos;                              // write position in buffer
   /**
    * Within a group the images come first and the data entries after them, matching counts[g][0]
    * and counts[g][1].
    */
   private static byte[][] entries;                          // per-entry flags: 1=requested, 2=loaded
   /**
    * The pending counters [2] and [3] only decide which groups refreshResources visits in each
    * pass; it sets each back to zero after handling that group.
    */
   private static byte[][] counts;                           // per-group: [0]=image count [1]=data count [2]=pending frees [3]=pending loads
   /**
    * One resource file per group, opened as "/" plus the name; the index is the group number taken
    * from bits 10-13 of a packed id.
    */
   private static final String[] resourcePaths = {"isz", "cqc", "w$e", "qyh", "k6k"};
   static Player[] players = null;                           // 17 preloaded MIDI players (null = not yet loaded)
   /**
    * Set by pause and cleared by resume; while set, paint, run and keyPressed return at once.
    */
   static boolean paused = false;
   /**
    * Saved as bit value 2 of the flags byte; selectMainMenu uses it to choose among the main-menu
    * sets.
    */
   public static boolean musicOn = true;
   public static boolean needsRedraw;
   /**
    * True when the course back buffer must be redrawn from courseMap; buildBackBuffer and
    * drawBackBuffer clear it after redrawing, and updateMainMenu also uses a true value to reset
    * its soft key and deferred choice once.
    */
   public static boolean dirty = true;
   /**
    * drawCourseMap also raises it after 12 frames, and checkHold waits for it before starting a
    * hole.
    */
   public static boolean retryPending = false;              // set when a menu choice is deferred to the next frame
   int pendingChoice;                                       // menu choice deferred to the next frame
   /**
    * Value 2 makes scoreTableKey move on to the next hole instead of returning to the main menu;
    * opening the score table from the main menu sets 3.
    */
   public static byte menuMode = 0;
   public static byte maxLevel = 0;                          // last hole whose scores are shown
   /**
    * Set to 1 when the main menu's first choice finds a saved hole of 17 or less, 0 when the
    * scores are reset, and 2 for menu choices 2 and 9; mode 2 skips saving the hole, hides the
    * two-player alert and draws the course map with its help panels.
    */
   public static byte gameMode = -1;
   public static boolean summaryShown = false;
   public static boolean inputLocked = false;

   // 8x8 background tile indices
   protected static byte[][] courseMap = null;

   public static Projectile opponent;
   /**
    * Created in initGame; this is the ball passed to GameFlow rendering and the gauges, and its
    * closeView flag picks the in-game menu set.
    */
   public static Projectile player;
   static byte prevStep = 0;                                     // page navigation
   /**
    * When set, the next stepPage call leaves the help pages whatever the key.
    */
   public static boolean singlePage;
   public static byte pageIndex = 0;
   /**
    * Number of pages drawPage knows (0 to 3); a pageIndex of -1 or at least pageCount means the
    * pages are left.
    */
   public static byte pageCount = 4;
   static long startedAt = 0;
   /**
    * Saved as bit value 1 of the flags byte; when false playSound returns at once, and it also
    * picks which sound label the menu sets show.
    */
   static boolean soundOn = true;
   public static int[] tmpInts = null;

   /**
    * Raised by navigate on a confirm key and cleared by clearActionPending once updateMainMenu or
    * updateGameMenu has acted on it; it stays raised while updateMainMenu defers a choice to the
    * next frame.
    */
   public static boolean actionPending;
   /**
    * While false drawMenuPanel draws nothing and the next navigate call only opens the menu.
    */
   public static boolean menuActive = false;
   public static boolean menuFromGame = false;


   /**
    * Row of the set drawn at the top of the panel; the highlighted row is two further on, modulo
    * the set length.
    */
   private static byte menuIndex;
   /**
    * Index into menuTable: sets 0-3 serve the main menu and sets 4-11 the in-game menu.
    */
   private static byte menuSet = 0;

   public static int menuOffset = 0;
   /**
    * Filled from the text data in state 20; menuTable values index it.
    */
   private static String[] menuLabels = new String[17];

   // label indices of each menu set
   private static byte[][] menuTable =
   {
      {12,0,15,14, 1,3,4,10,8,13},
      {12,0,15,14, 2,3,4,10,8,13},
      {12,0,15,14, 1,3,4,10,8,13},
      {12,0,15,14, 2,3,4,10,8,13},
      {7,16,9,6, 2,10,3,4,11,13},
      {7,16,9,6, 1,10,3,4,11,13},
      {16,9,6, 2,10,3,4,11,7,13},
      {16,9,6, 1,10,3,4,11,7,13},
      {7,9,6, 2,10,3,4,11,13},
      {7,9,6, 1,10,3,4,11,13},
      {9,6, 2,10,3,4,11,7,13},
      {9,6, 1,10,3,4,11,7,13}
   };

   /**
    * Cleared when the sound row is confirmed; the next time navigate opens a closed menu it then
    * keeps menuIndex once instead of moving it to the last row, and sets this back to true.
    */
   public static boolean menuReady = true;
   /**
    * Filled by loadTrig with 360 entries, one per degree, so degree values index both tables
    * directly.
    */
   public static int[] cosTable = null;
   public static int[] sinTable = null;
   /**
    * Slots 0-5 are cleared each time the main menu is re-entered from play or the score table, and
    * slot 6 when help opens from the main menu or a pending mode-1 return ends on the course map.
    */
   public static byte[][] cachedImages = new byte[7][];
   public static short[][] shortTable = new short[7][];
   public static short[] levelSizes = new short[7];
   public static byte[] levelBytes = new byte[7];
   public static short[] keyBuffer = new short[3795];
   public static short[] bigBuffer = new short[0x4000];
   /**
    * 128x144 off-screen image made in showNotify; blitTile draws course tiles into it through
    * backGraphics, and buildBackBuffer copies it to the screen.
    */
   public static Image backBuffer = null;
   public static Graphics backGraphics = null;
   public static InputStream streamIn = null;
   /**
    * Set to 1 by in-game menu label 16 and reset to 0 on returning to the course map, which also
    * clears cachedImages[6].
    */
   public static byte pendingMode;
   
   // angles in 1/1024 radian units
   static int fullTurn = 6433;                  
   static int halfTurn = 3216;                
   static int quarterTurn = 1608;            
   /**
    * 804, the value atanSeries returns for ratios between rangeLow and rangeHigh.
    */
   static int    eighthTurn       =    (quarterTurn >> 1);
   /**
    * The series loops in atanSeries stop once a term is 10 or less.
    */
   static int    iterLimit        =  10;
   /**
    * atanSeries takes a ratio from 1013 to 1034 (about 1.0 in the 1024 scale) as exactly an eighth
    * turn and uses neither series there.
    */
   static int    rangeLow         =  1013;
   static int    rangeHigh        =  1034;
   static int    posQuarter       =  (quarterTurn);
   static int    negQuarter       =  (-quarterTurn);
   /**
    * Set from records[19] by loadRecords; while true the course map draws the intro panel in
    * gameMode 2, and courseMapKey uses up the next key clearing it.
    */
   public boolean introPending = true;
   
   /** Current game state. */
   public byte state = 11;
   /**
    * Target of state 21, entered once the clock passes pauseUntil.
    */
   public byte nextState;
   /** A timed transition on the course map is running. */
   boolean holding = false;
   byte holdPhase = -1;           // 0=before advancing, 1=advanced, 2=waiting to start the hole
   long holdStart;
   /** About screen page. */
   public byte aboutPage;
   boolean moveHelpSeen = false;
   boolean aimHelpSeen = false;
   boolean fireHelpSeen = false;
   /** Time of the last key press. */
   long lastInputTime;

   /** Current hole. */
   byte currentLevel;
   /** First hole shown in the score table. */
   byte displayLevel;
   /** Par for each hole. */
   byte[] parValues;
   /**
    * Ten entries filled in initData and read together with playerSlopeForce and opponentSlopeForce
    * by index.
    */
   byte[] slopeDirections;
   byte[] playerSlopeForce;
   byte[] opponentSlopeForce;
   /** Strokes per hole, -128 = not played. */
   byte[] scores;
   /** Best result per hole (stored minus 117, -128 = none); [18] = saved hole, [19] = intro seen. */
   byte[] records;
   /**
    * Twenty slots, all saved at bytes 38-57, of which the score table reads the first 18; -128
    * keeps a hole out of totalOpponentDiff.
    */
   byte[] opponentStrokes;
   /** Sum of par over all holes. */
   byte totalPar;
   /** Sum of strokes. */
   byte totalScore;
   /** Sum of strokes minus par. */
   byte totalDiff;
   /** Sum of best results. */
   short totalBest;
   /** Sum of opponentStrokes minus par. */
   short totalOpponentDiff;

   /**
    * Set on each frame by runState: true in play and the menus, false on screens such as the
    * course map, score table and help.
    */
   public boolean waiting = false;

   /** Show the distance label. */
   boolean showDistance;
   /** Show the wind indicator. */
   boolean showWind;
   /** Show the club icon at the bottom left. */
   boolean showClub;
   /** Help panel on the course map already dismissed. */
   boolean panelShown = false;

   /** Key held for repeat, -100 = none. */
   public int lastKeyCode = -100;
   /**
    * State to return to from help and the in-game menu; a value of 0 or 1 also picks the in-game
    * menu set and what help draws behind its page.
    */
   public byte previousState;
   public byte startLevel = 0;
   /**
    * Checked at the end of each run; when set, the MIDlet is destroyed and notifyDestroyed is
    * called from the loop.
    */
   public boolean exitRequested = false;
   public CMidlet midlet = null;
   /**
    * Captured from the first paint in state 11 and reused by every drawing helper afterwards, so
    * those helpers need that paint to have run first.
    */
   public Graphics graphics = null;
   /**
    * Six values passed to drawRegion over images[6]: source x, y, width, height, then destination
    * x, y.
    */
   short[] windArrow = null;
   /**
    * Each is a doubled strength factor times a sinTable or cosTable entry, so it carries the
    * table's scale.
    */
   public int opponentWindX;
   public int opponentWindY;
   public int windX;
   public int windY;
   /** Wind strength. */
   byte strength;
   /** Wind direction in 45 degree steps. */
   byte direction;
   /**
    * One value per club from initClubs; entry 0 is fixed at 40 and the rest are computed from
    * distances and angles.
    */
   public short[] rangeTable;
   public short[] angles;
   public int[] distances;
   public int minDistance;
   /**
    * Index 0-13 into the club tables; drawClubIcon maps it to column club/7 and row club%7 of
    * images[8].
    */
   public byte club;
   public byte savedClub;
   String infoText;
   /**
    * Message queued behind the open box; drawOverlay or clearMessage shows it once the current one
    * ends.
    */
   String pendingMessage = null;
   String subtitle;
   boolean dialogOpen;
   /**
    * Shared timer start for the message blink, the state 21 wait and the 3-second info screen.
    */
   long scrollStart;
   /**
    * State 21 holds until the clock passes this time.
    */
   long pauseUntil;
   /**
    * 0 while the message box is in its first 2 s, then 1, after which drawOverlay closes or
    * replaces the box.
    */
   byte scrollStep;
   /**
    * The message box is drawn only while this is true; drawOverlay turns it false after 2 s.
    */
   boolean blinkOn;
   /** Small plain font. */
   Font hudFont = null;
   /** Small bold font. */
   Font labelFont = null;
   /** Default-size bold font. */
   Font titleFont = null;
   /** Height of titleFont. */
   byte lineHeight;
   /** Width of the message box. */
   short textWidth;
   /** Height of the message box. */
   short textHeight;
   short[] spareShorts = null;
   public boolean tutorial = false;
   /**
    * Distinguishes the tutorial started from main-menu choice 2 from the one that starts by itself
    * on the first play of hole 0.
    */
   public boolean tutorialFromMenu = false;
   /**
    * Animated sprite drawn over the main-menu background each frame; initGame stops early if its
    * init fails.
    */
   SpriteSequence ball = null;
   // hole marker X positions on the course map
   byte[] xPositions = {14, 42, 66, 93, 105, 83, 92, 58, 33, 3, 15, 7, 28, 13, 39, 65, 103, 82};
   // hole marker Y positions on the course map
   byte[] yPositions = {109, 104, 108, 105, 89, 78, 60, 75, 84, 83, 65, 43, 33, 7, 13, 18, 14, 2};
   // per-hole strength used for opponentWindX/opponentWindY
   byte[] opponentWindStrengths = {0, 2, 4, 2, 4, 3, 1, 1, 4, 3, 5, 3, 5, 5, 1, 3, 3, 5};
   // per-hole direction in 45 degree steps used for opponentWindX/opponentWindY
   byte[] opponentWindDirections = {0, 1, 1, 6, 5, 0, 3, 1, 0, 3, 6, 7, 7, 5, 5, 5, 4, 0};
   /**
    * Counts course-map frames after the back buffer is ready; checkHold resets it when it starts
    * the hole.
    */
   byte frameCounter = 0;
   /**
    * -1 until play sets a player; 1 shows the bottom alert in two-player play, and 0 or below lets
    * player.closeView choose the menu set.
    */
   public byte activePlayer = -1;
   String message;
   /**
    * The visible window of message, at most 26 characters, that drawScrollText shifts.
    */
   String displayedMessage;
   boolean messageActive = false;
   long messageExpiry;
   byte scrollIndex;
   boolean imagesLoaded = false;

   /**
    * Built by loadTileSheets by stacking two images; hideNotify drops it and it is rebuilt when
    * next needed.
    */
   Image courseTiles = null;
   /**
    * Copy of images[15], kept after the resource itself is released.
    */
   Image greenTiles = null;
   /**
    * Copy of images[9] that drawPage cuts the help pages from.
    */
   Image helpImage = null;
   Image treePanel = null;
   Image waterPanel = null;
   Display display;
   /**
    * Keeps paint from running its body again while a paint is already in progress.
    */
   boolean painting = false;
   int tileCacheMode = 0;
   boolean redrawScreen = false;
   boolean redrawMap = false;
   boolean redrawHud = false;
   /**
    * Computed on first use and then kept: menuWidth in state 20, the panel widths in drawCourseMap
    * and bannerWidth in drawBanner.
    */
   int menuWidth = 0;
   int introPanelWidth = 0;
   int keyPanelWidth = 0;
   int bannerWidth = 0;
   int baseY = 0;
   Command backCommand;
   Command actionCommand;
   /**
    * Mode last passed to setSoftKey, -1 before the first call; commandAction ignores commands
    * while it is 2.
    */
   int commandType = -1;
   long frameStart = 0;
   long prevFrameStart = 0;
   /**
    * Minimum gap between frame starts in ms; run sets it back to 10 after every frame, so a larger
    * value lasts one frame.
    */
   public int frameDelay = 10;

   /**
    * A text id holds the data slot in its high 16 bits and a byte offset in its low 16; the byte
    * at the offset is the length and the characters follow. Id 257 takes the length from
    * packedData[0][257] and decodes that many bytes from offset 258 with the platform default
    * encoding.
    */
   public static final String getText(int id) {
      return new String(packedData[id >> 16], (id & 0xffff) + 1, packedData[id >> 16][id & 0xffff] & 0xff);
   }

   /**
    * Returns the id of the entry that follows, or -1 when it would start at or past the end of the
    * slot. drawCourseMap walks label runs this way: from 257, a length byte of 8 gives 266, the
    * next label it draws.
    */
   public static final int skipEntry(int startIdx) {
      int arrayIdx = startIdx >> 16;
      int byteIdx = startIdx & 0xffff;
      int newByteIdx = byteIdx + (packedData[arrayIdx][byteIdx] & 0xff) + 1;
      return (newByteIdx >= packedData[arrayIdx].length ? -1 : startIdx + (packedData[arrayIdx][byteIdx] & 0xff) + 1);
   }

   /**
    * Must run before acquireItem, releaseItem or refreshResources; resume calls it on the first
    * start, and running it again drops every loaded image and data slot along with their flags.
    */
   public static final void initTables() {
      images = new Image[18];
      packedData = new byte[7][];

      // 5 resource groups: [imageCount, dataCount, pending frees, pending loads], entries[] = per-entry state flags
      entries = new byte[5][];
      counts = new byte[5][4];
      counts[0][0] = 6;       // group 0: 6 images
      counts[0][1] = 0;
      entries[0] = new byte[6];
      counts[1][0] = 7;       // group 1: 7 images
      counts[1][1] = 0;
      entries[1] = new byte[7];
      counts[2][0] = 2;       // group 2: 2 images, 1 data
      counts[2][1] = 1;
      entries[2] = new byte[3];
      counts[3][0] = 0;       // group 3: 6 data entries
      counts[3][1] = 6;
      entries[3] = new byte[6];
      counts[4][0] = 3;       // group 4: 3 images
      counts[4][1] = 0;
      entries[4] = new byte[3];
   }

   /**
    * A packed id holds the entry within its group in bits 0-7 and the group in bits 10-13. Id 2049
    * (0x801) is group 2 entry 1, which refreshResources places in images[14]. Nothing loads until
    * refreshResources runs.
    */
   public static final void acquireItem(int packedId) {
      int resIdx = packedId & 0xff;                                                                    // entry in group
      int grpIdx = (packedId & 0x3c00) >> 10;                                                          // group (0-4)
      // Counters change only when the requested bit goes from 0 to 1, so repeated calls do not
      // stack.
      if ((entries[grpIdx][resIdx] & 0x1) == 0)
      {
         entries[grpIdx][resIdx] |= 1;            // mark requested
         if ((entries[grpIdx][resIdx] & 2) == 0)          // not loaded yet? mark for loading
            counts[grpIdx][3]++;
         else                                // still loaded? cancel a pending free
            counts[grpIdx][2]--;
      }
   }

   /**
    * Mirrors acquireItem: a loaded entry is counted for freeing and a not-yet-loaded one just
    * cancels its load; nothing is freed until refreshResources runs, and an entry that isn't
    * requested is left alone.
    */
   public static final void releaseItem(int packedId) {
      int resIdx = packedId & 0xff;                                                                    // entry in group
      int grpIdx = (packedId & 0x3c00) >> 10;                                                          // group (0-4)
      if ((entries[grpIdx][resIdx] & 0x1) > 0)
      {
         entries[grpIdx][resIdx] &= 0xfe;         // clear requested flag
         if ((entries[grpIdx][resIdx] & 2) > 0)           // loaded? mark for freeing
            counts[grpIdx][2]++;
         else                                // not loaded yet? cancel the pending load
            counts[grpIdx][3]--;
      }
   }

   /**
    * Appends value big-endian at writePos, the byte order PNG uses for its lengths, sizes and
    * CRCs.
    */
   private static void writeInt(int value) {
      buffer[writePos++] = (byte) (value >> 24);
      buffer[writePos++] = (byte) (value >> 16);
      buffer[writePos++] = (byte) (value >> 8);
      buffer[writePos++] = (byte) (value);
   }

   /**
    * Both passes keep the running indexes imgRead and datRead, so each entry finds its images[] or
    * packedData[] slot even when its group is skipped, since the else branches add the group's
    * counts. Pass 1 nulls entries that are loaded but no longer requested; pass 2 opens a group's
    * file only when it has pending loads and reads just the requested entries.
    */
   public final void refreshResources() {
      int imgRead = 0, datRead = 0, total;
      for (int r = 0; r < 5; r++)                        // pass 1: dispose unneeded resources
      {
         if (counts[r][2] > 0)
         {
            for (int e = 0; e < entries[r].length; e++)
            {
               // Under mask 3, value 2 means loaded but no longer requested.
               if ((entries[r][e] & 3) == 2)
               {
                  if (e < counts[r][0])
                  {
                     images[imgRead] = null;
                  }
                  else { packedData[datRead] = null; }
                  entries[r][e] &= 0xfd;         // clear loaded flag
               }
               // The indexes advance for every entry, freed or not, to keep the slot numbering
               // aligned.
               if (e < counts[r][0]) imgRead++;
               else datRead++;
            }
            counts[r][2] = 0;
         }
         else
         {
            imgRead += counts[r][0];
            datRead += counts[r][1];
         }
      }

      // Reset so pass 2 counts through the same slot numbering from the start.
      imgRead = datRead = 0;

      for (int r = 0; r < 5; r++)                        // pass 2: load needed resources
      {
         if (counts[r][3] > 0)                 // pending loads? read the group file
         {
            try
            {
               // Group file layout: a 4-byte table entry per resource (2-byte body size, 2-byte
               // extra length), then the bodies in table order.
               DataInputStream stream = new DataInputStream(new Object().getClass().getResourceAsStream("/" + resourcePaths[r]));
                // total counts the bytes read from the stream and headerSize the file offset of
                // the current entry's body; both start just past the table. Example: a 3-entry
                // table is 12 bytes, and with bodies of 100, 50 and 30 bytes and only entry 2
                // requested, headerSize is 162 at entry 2, so 150 bytes are skipped.
                total = entries[r].length * 4;                            // entry table: 4 bytes per resource
                int headerSize = total;
                int headerOffset = 0;
                byte[] entryTable = new byte[headerSize];
               stream.readFully(entryTable);
               for (int e = 0; e < entries[r].length; e++)
               {
                  // extraLength is added to the body size to size the output buffer for the
                  // rebuilt PNG.
                  int entrySize = ((entryTable[headerOffset++] & 0xff) << 8) + (entryTable[headerOffset++] & 0xff);
                  short extraLength = (short) (((entryTable[headerOffset++] & 0xff) << 8) + (entryTable[headerOffset++] & 0xff));
                  // Under mask 3, value 1 means requested and not loaded; other entries are only
                  // counted here, and their bodies are passed over by the next skip.
                  if ((entries[r][e] & 3) == 1)
                  {
                     if (headerSize > total)
                     {
                        stream.skip(headerSize - total);      // read to new read point
                        total = headerSize;
                     }
                     if (e < counts[r][0])
                     {
                        // A packed image body holds a 4-byte header word, the 4-byte IHDR CRC, an
                        // optional palette block, then the image data and its 4-byte CRC; a
                        // standard PNG is rebuilt around these.
                        byte[] raw = new byte[entrySize];
                        buffer = new byte[entrySize + extraLength];
                        stream.readFully(raw, 0, entrySize);
                        writePos = 0;
                        int rawPos = 0;
                        writeInt(0x89504e47);                    // PNG sig: \x89PNG
                        writeInt(0x0d0a1a0a);                    // PNG sig: \r\n\x1a\n
                        writeInt(0x0000000d);                    // IHDR chunk length: 13
                        writeInt(0x49484452);                    // IHDR chunk type: "IHDR"
                        // Header word bits: 0-9 width, 10-19 height, 20-21 log2 of the bit depth,
                        // 22-23 palette type, 24 transparency. For example 0x00A04010 gives width
                        // 16, height 16, bit depth 4 and palette type 2.
                        int headerWord = ((raw[rawPos++] & 0xff) << 24) | ((raw[rawPos++] & 0xff) << 16) | ((raw[rawPos++] & 0xff) << 8) | (raw[rawPos++] & 0xff);
                        writeInt(headerWord & 0x3ff);         // width
                        writeInt((headerWord >> 10) & 0x3ff);  // height
                        buffer[writePos++] = (byte) (1 << ((headerWord >> 20) & 3));  // bit depth
                        int paletteType = (headerWord >> 22) & 3;
                        // Palette type 0 writes PNG colour type 0 (greyscale); any other value
                        // writes 3 (indexed).
                        buffer[writePos++] = (byte) (paletteType == 0 ? 0 : 3);   // color type
                        writePos += 3;                                             // compression, filter, interlace (zeroed)
                        // The stored CRC is copied through unchanged rather than computed here.
                        writeInt((((raw[rawPos++] & 0xff) << 24) | ((raw[rawPos++] & 0xff) << 16) | ((raw[rawPos++] & 0xff) << 8) | (raw[rawPos++] & 0xff)));  // IHDR CRC
                        int paletteCount;
                        int rgb;
                        if (paletteType == 2)                 // PLTE chunk length/type
                        {
                           // One count byte, then two packed bytes per colour that become three
                           // PLTE bytes; a count of 0 means 256 colours.
                           paletteCount = (raw[rawPos++] & 0xff) * 3;
                           if (paletteCount == 0) paletteCount = 0x300;   // 256 colors
                           writeInt(paletteCount);
                           writeInt(0x504c5445);                  // PLTE type: "PLTE"
                           while (paletteCount > 0)
                           {
                              // The low 12 bits hold 4-bit red, green and blue, each widened by
                              // 255*v/15: a nibble of 15 gives 255, 8 gives 136 and 0 gives 0.
                              rgb = ((raw[rawPos++] & 0xff) << 8) + (raw[rawPos++] & 0xff);
                              buffer[writePos++] = (byte) (0xff * (rgb >> 8) / 15);
                              buffer[writePos++] = (byte) (0xff * ((rgb >> 4) & 0x0f) / 15);
                              buffer[writePos++] = (byte) (0xff * (rgb & 0x0f) / 15);
                              paletteCount -= 3;
                           }
                           writeInt((((raw[rawPos++] & 0xff) << 24) | ((raw[rawPos++] & 0xff) << 16) | ((raw[rawPos++] & 0xff) << 8) | (raw[rawPos++] & 0xff)));  // PLTE CRC
                        }
                        // Bit 24 of the header word adds a fixed one-entry tRNS chunk whose only
                        // byte is 0; for an indexed image that makes palette index 0 fully
                        // transparent.
                        if ((headerWord & 0x000001000000) > 0)
                        {
                           // one-byte tRNS chunk
                           writeInt(1);
                           writeInt(0x74524e53);  // tRNS type: "tRNS"
                           buffer[writePos++] = 0;
                           writeInt(1088870502);                                 // tRNS CRC
                        }
                        // What is left after the current position, less the trailing 4-byte CRC,
                        // is the IDAT payload, and paletteCount is reused for its length. Example:
                        // entrySize 200 with rawPos at 60 gives a 136-byte IDAT.
                        rawPos += (paletteCount = entrySize - rawPos - 4);
                        writeInt(paletteCount);
                        writeInt(0x49444154);                    // IDAT type: "IDAT"
                        // rawPos already points past the payload, so the copy starts paletteCount
                        // bytes back.
                        System.arraycopy(raw, rawPos - paletteCount, buffer, writePos, paletteCount);
                        writePos += paletteCount;
                        writeInt(((raw[rawPos++] & 0xff) << 24) | ((raw[rawPos++] & 0xff) << 16) | ((raw[rawPos++] & 0xff) << 8) | (raw[rawPos++] & 0xff));  // IDAT CRC
                        writeInt(0x00000000);                    // IEND chunk length: 0
                        writeInt(0x49454e44);                    // IEND type: "IEND"
                        writeInt(0xae426082);                    // IEND CRC (standard IEND CRC)
                        // Only writePos bytes are passed, since the buffer is sized from the table
                        // and may be larger than what was written.
                        images[imgRead] = Image.createImage(buffer, 0, writePos);
                        raw = null;
                        buffer = null;
                     }
                     else if (extraLength == 0)
                     {
                        // Data entries are copied into their slot unchanged.
                        packedData[datRead] = new byte[entrySize];
                        stream.readFully(packedData[datRead], 0, entrySize);
                     }
                     entries[r][e] |= 6;               // set loaded flags
                     // total now equals the stream position after this body, which the next skip
                     // depends on.
                     total += entrySize;
                  }
                  // headerSize advances for every entry, requested or not, so it always holds the
                  // offset of the next body.
                  headerSize += entrySize;
                  if (e < counts[r][0]) imgRead++;
                  else datRead++;
               }
               stream.close();
            }
            catch (Exception ex) { }
            counts[r][3] = 0;
         }
         else
         {
            imgRead += counts[r][0];
            datRead += counts[r][1];
         }
      }
   }

   /**
    * Returns null when the resource is missing or creating or realizing the MIDI player throws;
    * otherwise returns a realized player.
    */
   public final Player loadPlayer(String path) {
      Player p = null;
      try
      {
         InputStream s = this.getClass().getResourceAsStream(path);
         if (s != null) { p = Manager.createPlayer(s, "audio/midi"); p.realize(); }
      }
      catch (Exception e) { }
      return p;
   }

   /**
    * Loads the 17 players on the first call and keeps the array on later ones. The slot numbers
    * are the indexes playSound takes: for example 12 is played when a move hits a limit, and 6 and
    * 7 when stepping forward and back through holes.
    */
   public final void initSounds() {
      if (players == null)
      {
         players = new Player[17];
          players[0] = loadPlayer("/sound_perfect_shot.mid");
          players[1] = loadPlayer("/sound_title.mid");
          players[2] = loadPlayer("/sound_land_on_green.mid");
          players[3] = loadPlayer("/sound_ball_in_hole.mid");
          players[4] = loadPlayer("/sound_land_on_common.mid");
          players[5] = loadPlayer("/sound_scroll.mid");
          players[6] = loadPlayer("/sound_better_club.mid");
          players[7] = loadPlayer("/sound_lower_club.mid");
          players[8] = loadPlayer("/sound_speed.mid");
          players[9] = loadPlayer("/sound_direction.mid");
          players[10] = loadPlayer("/sound_tree.mid");
          players[11] = loadPlayer("/sound_out_of_bounds.mid");
          players[12] = loadPlayer("/sound_error.mid");
          players[13] = loadPlayer("/sound_frog.mid");
          players[14] = loadPlayer("/sound_putter.mid");
          players[15] = loadPlayer("/sound_swing_hit.mid");
          players[16] = loadPlayer("/sound_swing_move.mid");
      }
   }

   /**
    * Stops every player before starting idx, so one sound plays at a time, and -1 means no sound.
    * Any exception, including one from a slot that loadPlayer left null, is swallowed and ends the
    * call.
    */
   static final void playSound(int idx) {
      if (!soundOn) return;                                              // sound disabled in save data
      if (idx == -1) return;
      try
      {
         for (int i = 0; i < 17; i++) players[i].stop();          // stop current sound before starting new one
         players[idx].start();
      }
      catch (Exception e) { }
   }

   /**
    * Registers the canvas as its own command listener and adds a blank back command; the action
    * command is attached later by setSoftKey.
    */
   Game() {
      setCommandListener(this);

      backCommand = new Command("", Command.SCREEN, 1);
      addCommand(backCommand);
      // setSoftKey removes the previous action command first, which MicroEmulator cannot do with null.
      actionCommand = new Command("", Command.SCREEN, 1);
   }

   /**
    * The state handler draws the frame first, drawOverlay and drawScrollText draw on top of it,
    * and pollInput runs key repeat last. The painting flag drops a paint that arrives while one is
    * already running.
    */
   public final void paint(Graphics g) {
      if (painting || paused) return;
      painting = true;
      runState(g);
      drawOverlay();
      drawScrollText();
      pollInput();
      painting = false;
   }

   /**
    * The first call, while not paused, builds the resource tables; a call after pause keeps
    * everything and resets GameFlow's cached row, speed and key repeat. Either way it shows this
    * canvas and starts the loop by queuing run.
    */
   public final void resume() {
      if (paused)
      {
         paused = false;
         GameFlow.cachedRow = -1;
         GameFlow.resetSpeed();
         lastKeyCode = -100;
      }
      else
      {
         initTables();
      }

      display = Display.getDisplay(CMidlet.instance);
      if (display.getCurrent() != this) display.setCurrent(this);
      repaint();
      display.callSerially(this);
   }

   /**
    * The off-screen images are dropped while hidden. showNotify recreates the back buffer and
    * marks it dirty, and loadTileSheets rebuilds courseTiles when it is next needed.
    */
   protected final void hideNotify() {
      backBuffer = null;
      backGraphics = null;
      courseTiles = null;
   }

   /**
    * Recreates the back buffer only when it is missing, on the first show or after hideNotify, and
    * then marks the course tiles for redrawing into it.
    */
   protected final void showNotify() {
      if (backBuffer == null)
      {
         // 128 wide and 144 tall; the 8x8 course map fills the top 128 rows.
         backBuffer = Image.createImage(128, 144);
         backGraphics = backBuffer.getGraphics();
         GameFlow.cachedRow = -1;
         dirty = true;
      }
   }

   /**
    * Freezes paint, run and key handling and tells the MIDlet it is paused; resume undoes this.
    */
   public final void pause() {
      paused = true;
      CMidlet.instance.notifyPaused();
   }

   /**
    * Run through callSerially, it re-queues itself every frame while not paused, forming the game
    * loop with repaint. It sleeps so frame starts are at least frameDelay ms apart: with
    * frameDelay 10 and the last start 4 ms ago it sleeps 6 ms.
    */
   public final void run() {
      if (!paused) repaint();

      // Once paused, run stops re-queuing itself; resume starts it again.
      if (!paused) display.callSerially(this);
      prevFrameStart = frameStart;
      frameStart = System.currentTimeMillis();

      try
      {
         if (frameStart - prevFrameStart < frameDelay)
         {
            Thread.sleep(frameDelay - (frameStart - prevFrameStart));
         }
      }
      catch (Exception e) { }

      frameDelay = 10;

      // Exit is carried out here, at the end of a frame, rather than inside keyPressed or the menu
      // handlers.
      if (exitRequested)
      {
         CMidlet.instance.destroyApp(false);
         CMidlet.instance.notifyDestroyed();
      }
   }

   /**
    * Dispatches on state once per paint; most cases draw a screen and set waiting and the soft
    * key, and several advance state themselves. Any change of state resets GameFlow's speed and
    * the held key so repeat does not carry into the new screen.
    */
   private final void runState(Graphics g) {
      int courseType = 0;
      byte prevState = state;
      switch (state)
      {
         case 0:       // playing a hole
             if (!GameFlow.twoPlayer) setSoftKey(2);
            else setSoftKey(0);
             waiting = true;
             GameFlow.tick();
             break;
         case 1:
             // waiting drops to false once GameFlow.swingState reaches 1 or 5.
             GameFlow.updateGauges(player);
             if (GameFlow.swingState == 1 || GameFlow.swingState == 5)
            {
               waiting = false;
            }
             break;
         case 2:       // course map
             checkHold();
             waiting = false; 
             break;
         case 3:       // main menu
             needsRedraw = true;
             waiting = true; 
             updateMainMenu(); 
             break;
         case 4:       // in-game menu
             waiting = true; 
             updateGameMenu(); 
             break;
         case 5:       // score table
             waiting = false;
             drawScoreTable();
             break;
         case 6:       // about pages
             waiting = false;
             drawAbout();
             break;
         case 7:       // help pages
             waiting = false;
             if (courseTiles == null) loadTileSheets();

             // What shows behind a help page depends on where help was opened: the play view, the
             // swing gauges, or the course back buffer.
             if (previousState == 0) GameFlow.render(player);
            else if (previousState == 1) GameFlow.renderGauges(player);
             else drawBackBuffer();

             showPage();

             break;
         case 8:       // timed info screen
             waiting = false;
             drawInfoScreen();
             break;
         // Startup runs 11, 20, 12, 21, 8 and then 3 over successive frames: splash, menu labels,
         // initGame, the timed info screen and the main menu. This case captures graphics and the
         // three fonts that all later drawing uses.
         case 11:        // startup: draw splash image
             this.graphics = g;
             needsRedraw = true;
             waiting = false;
             hudFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
             labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
             titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
             graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0xffffff);
             graphics.fillRect(0, 0, 128, 128);
             // images[13] (id 2048) is loaded for this single draw and released at once; the next
             // refreshResources frees it.
             acquireItem(2048);
             refreshResources();
             graphics.drawImage(images[13], 14, 53, 20);
             releaseItem(2048);
             state = 20;                                       // start menu setup
             break;
         case 12:        // load everything
             waiting = false; 
             // initGame moves on to state 21, or to 13 when the save can't be written; if the
             // sprite init fails it returns early and state 12 runs it again on the next frame.
             initGame();
             scrollStart = System.currentTimeMillis();
             break;
         case 13:        // save data unavailable
             waiting = true;
             drawSaveNotice();
             break;
         // Opens the in-game menu with menuIndex 3, so the highlighted row is position 5 of the
         // set.
         case 15:
            state = 4;
            menuActive = true;
            waiting = true;
            menuIndex = 3;
             break;
         // Reached from state 17 one frame after the banner was drawn, so the banner is on screen
         // while the hole loads.
         case 16:        // start the chosen hole
            playSound(5);
            previousState = 0;
            selectGameMenu(); 
             startLevel = currentLevel;
             displayLevel = currentLevel;
             // Hole 0 with records[19] still 0 is the first start of the game; it becomes the
             // single-player tutorial and records[19] is set, to be written by the next
             // saveRecords.
             if (currentLevel == 0 && records[19] == 0)
            {
               records[19] = 1;
                tutorial = true;
                tutorialFromMenu = false;
                GameFlow.twoPlayer = false; 
             }
             GameFlow.startLevel(currentLevel);
             state = 0;
             break;
         case 17:        // show banner, start the hole next frame
             drawBanner(108, 0);
             setSoftKey(2);
             state = 16;
             break;
         // Frees the hole images, loads the menu background images[14] (id 2049) and text slot 0
         // (id 2306), then reads the 17 menu labels from the text.
         case 20:      // setup menu structure
             unloadHoleImages();
             acquireItem(2049);
             acquireItem(2306);
             refreshResources();
             menuLabels[0] = getText(0);
             menuLabels[1] = getText(31);
             menuLabels[2] = getText(44);
             menuLabels[3] = getText(147);
             menuLabels[4] = getText(56);
             menuLabels[5] = getText(142);
             menuLabels[6] = getText(61);
             menuLabels[7] = getText(154);
             menuLabels[8] = getText(71);
             menuLabels[9] = getText(1034);
             menuLabels[10] = getText(77);
             menuLabels[11] = getText(1041);
             menuLabels[12] = getText(15);
             menuLabels[13] = getText(101);
             menuLabels[14] = getText(82);
             menuLabels[15] = getText(92);
             menuLabels[16] = getText(166);
             // menuWidth is the widest label plus 3, clamped to 90..120; a 100-pixel label gives
             // 103.
             for (int i = 0; i < 17; i++)
             {
                int w = hudFont.stringWidth(menuLabels[i]);
                if (w > menuWidth) menuWidth = w;
             }
             menuWidth += 3;
             if (menuWidth > 120) menuWidth = 120;
             if (menuWidth < 90) menuWidth = 90;
             drawBanner(108, 0);
             waiting = false;
             state = 12;                                             // load everything
             dirty = true;
             break;
         case 21:      // wait then advance: time-gated transition to nextState
             if (System.currentTimeMillis() > pauseUntil)
            {
               scrollStart = System.currentTimeMillis();
                state = nextState;
            }
             break;
      }
      if (prevState != state)
      {
          GameFlow.resetSpeed();
         lastKeyCode = -100;
      }
   }

   /**
    * Shown in state 13 when the save record can't be rewritten; any key moves to state 12, which
    * runs initGame again.
    */
   private final void drawSaveNotice() {
      graphics.setColor(0x000000);
       graphics.fillRect(0, 0, 128, 128);
      graphics.setColor(0xffffff);
      drawLabel(185, 18);
      drawLabel(202, 26);
      drawLabel(220, 34);
      drawLabel(236, 42);
   }

   /**
    * Draws two overlays on top of the state's frame: a bottom alert on player 1's turn in
    * two-player play, and the message box set up by setInfoLine1. The box stays for 2 s, then it
    * closes or the queued pendingMessage replaces it.
    */
   public final void drawOverlay() {
      int h;
      graphics.setClip(0, 0, 128, 128);

      if (GameFlow.twoPlayer && activePlayer == 1 && state == 0 && gameMode != 2 && !GameFlow.inMenu)
      {
          String alertText1 = getText(763);
          String alertText2 = getText(779);

          // The alert takes one 10-pixel line when the second text is empty, otherwise two lines
          // and 20 pixels.
          if (alertText2.length() == 0) h = 10;
         else h = 20;

         graphics.setColor(0xffffff);
          graphics.fillRect(0, 128 - h, 128, h);
         graphics.setColor(0x2424ff);
          drawCenteredText(alertText1, 128 - h + 2);
          drawCenteredText(alertText2, 128 - h + 10 + 2);
      }

      if (!dialogOpen) return;
      // With scrollStep 0 the box shows until 2000 ms after scrollStart; the flip then turns
      // blinkOn false, so the box vanishes that frame and the next frame closes it or loads the
      // queued message.
      if (scrollStep < 1)
      {
         long now = System.currentTimeMillis();
         if (now - scrollStart >= 2000L)
         {
            scrollStart = now;
            blinkOn = !blinkOn;
            scrollStep++;
         }
      }
      else
      {
         if (pendingMessage == null)
         {
            dialogOpen = false;
            return;
         }
         setInfoLine1(pendingMessage);
         pendingMessage = null;
      }
      if (blinkOn)
      {
         graphics.setClip(0, 0, 128, 128);
         graphics.setColor(0xffffff);
          // Messages starting with text 731 or 738 get a fixed framed box with an icon from
          // images[12] instead of the box sized from the text.
          if (infoText.startsWith(getText(731)) ||
             infoText.startsWith(getText(738)))
         {
            graphics.fillRect(15, 47, 97, 34);
            graphics.setColor(0x000000); graphics.drawRect(14, 46, 98, 35);
            graphics.setColor(0x2424ff); graphics.setFont(titleFont);
             if (infoText.startsWith(getText(731)))
            {
               graphics.drawString(infoText, 64, 51, 17);
               drawRegion(0, 19, 19, 13, 18, 50, images[12]);
            }
            else
            {
               graphics.drawString(infoText, 64, 51, 17);
               drawRegion(0, 0, 19, 19, 17, 49, images[12]);
            }
             drawText(subtitle, 41, 71);
         }
         else
         {
            graphics.setFont(titleFont);
             // Without a subtitle the box is textWidth by textHeight+1 at y 55; with one it is
             // centred on y 62 and widened to the subtitle's pixel width plus 4 when that is
             // larger.
             if (subtitle == null) graphics.fillRect(64 - textWidth / 2 - 1, 55, textWidth, textHeight + 1);
            else
            {
               h = (short) (hudFont.stringWidth(subtitle) + 4);
                if (h > textWidth) graphics.fillRect(64 - h / 2 - 2, 62 - textHeight / 2, h + 1, textHeight + 1);
               else graphics.fillRect(64 - textWidth / 2 - 2, 62 - textHeight / 2, textWidth + 1, textHeight + 1);
            }
            graphics.setColor(0x2424ff);
             if (subtitle == null) graphics.drawString(infoText, 64, 59, 17);
            else
            {
               h = (short) (hudFont.stringWidth(subtitle) + 4);
                graphics.drawString(infoText, 64, 52, 17);
                drawText(subtitle, (128 - h) / 2 + 2, 68);
            }
             graphics.setColor(0x000000);
             if (subtitle == null) graphics.drawRect(64 - textWidth / 2 - 1, 55, textWidth, textHeight + 1);
            else
            {
               h = (short) (hudFont.stringWidth(subtitle) + 4);
                if (h > textWidth) graphics.drawRect(64 - h / 2 - 2, 62 - textHeight / 2, h + 1, textHeight + 1);
               else graphics.drawRect(64 - textWidth / 2 - 2, 62 - textHeight / 2, textWidth + 1, textHeight + 1);
            }
         }
      }
   }

   /**
    * Opens the box with a fresh 2 s timer and sizes it from the title font: width is the text
    * width plus 4 and height the line height plus 4. Any subtitle from an earlier message is
    * dropped.
    */
   public final void setInfoLine1(String msg) {
      blinkOn = true;
      scrollStep = 0;
       infoText = msg;
      scrollStart = System.currentTimeMillis();
      dialogOpen = true;
      subtitle = null;
      graphics.setFont(titleFont);
       textWidth = (short) (titleFont.stringWidth(infoText) + 4);
      textHeight = (short) (lineHeight + 4);
   }

   public final void setInfoLine2(String sub) {
      subtitle = sub;
      // Must follow setInfoLine1, since it enlarges the box that setInfoLine1 sized. Width is
      // estimated at 4 pixels per character plus 8, and the subtitle adds 7 pixels of height.
      if (textWidth < subtitle.length() * 4) textWidth = (short) (subtitle.length() * 4 + 8);
      textHeight += 7;
   }

   /**
    * Shows the queued message if there is one, otherwise closes the box, and in both cases resets
    * the subtitle and box size.
    */
   public final void clearMessage() {
      if (pendingMessage != null)
      {
         setInfoLine1(pendingMessage);
         pendingMessage = null;
      }
      else
      {
         dialogOpen = false;
      }
      subtitle = null;
      textHeight = 0;
      textWidth = 0;
   }

   /**
    * Draws only during play, or on help pages opened from play. Club 9 takes the 16x10 cell at
    * (16, 20) of images[8]: column 9/7 = 1, row 9%7 = 2.
    */
   public final void drawClubIcon() {
      if (state != 0 && (state != 7 || previousState != 0)) return;
      if (showClub)
      {
         drawRegion(club / 7 * 16, club % 7 * 10, 16, 10, 2, 115, images[8]);
      }
   }

   /**
    * Draws the top-right distance label and the top-left wind panel, each gated by the flags
    * updateHud sets; the wind panel is also left out while GameFlow.tileAt reports 4 under the
    * ball.
    */
   public final void drawShotInfo(Projectile ball) {
      int r;
      graphics.setClip(0, 0, 128, 128);

      if (showDistance)
      {
          String dist = "" + ball.distance;
          String distLabel = dist + "  " + getText(780);

          // The white backing is the label's width plus 4, anchored to the right edge.
          r = hudFont.stringWidth(distLabel) + 4;

          graphics.setColor(0xffffff);
         graphics.fillRect(128 - r, 1, r, 10);
         graphics.setColor(0x2424ff);
          drawRightAlignedText(distLabel, 126, 3);
      }

      r = 1;
      if (GameFlow.tileAt(ball) == 4)
      {
         r = 0;
      }

      if (r != 0 && showWind)
      {
         graphics.setColor(0xffffff);
         graphics.fillRect(1, 1, 24, 13);
         graphics.setColor(0x2424ff);
          drawText("" + strength, 3, 4);
          drawRegion(windArrow[0], windArrow[1], windArrow[2], windArrow[3], windArrow[4], windArrow[5], images[6]);
      }
   }

   public final void initData() {
      // Order matters: loadCourseMap needs the resource tables, initClubs needs sinTable and cosTable
      // from loadTrig, and lineHeight needs titleFont.
      loadCourseMap();
      lineHeight = (byte) titleFont.getHeight();

      windArrow = new short[6];
      initClubs();

      // Par totals 70 over the 18 holes, 35 on each half.
      parValues = new byte[18];
      parValues[0] = 4;
      parValues[1] = 3;
      parValues[2] = 3;
      parValues[3] = 4;
      parValues[4] = 4;
      parValues[5] = 4;
      parValues[6] = 5;
      parValues[7] = 5;
      parValues[8] = 3;
      parValues[9] = 3;
      parValues[10] = 3;
      parValues[11] = 3;
      parValues[12] = 4;
      parValues[13] = 4;
      parValues[14] = 4;
      parValues[15] = 5;
      parValues[16] = 4;
      parValues[17] = 5;
      // Indices 0-5 get 4 for the player and 2 for the opponent; indices 6-9 get 6 and 4.
      playerSlopeForce = new byte[10];
      for (byte i = 0; i < 6; i++) playerSlopeForce[i] = 4;
      for (byte i = 6; i < 10; i++) playerSlopeForce[i] = 6;
      opponentSlopeForce = new byte[10];

      for (byte i = 0; i < 6; i++) opponentSlopeForce[i] = 2;
      for (byte i = 6; i < 10; i++) opponentSlopeForce[i] = 4;
      slopeDirections = new byte[10];
      slopeDirections[0] = 0; slopeDirections[1] = 0; slopeDirections[2] = 5; slopeDirections[3] = 7;
      slopeDirections[4] = 1; slopeDirections[5] = 3; slopeDirections[6] = 5; slopeDirections[7] = 7;
      slopeDirections[8] = 1; slopeDirections[9] = 3;
      // scores start at 0 here; loadRecords then overwrites them from the save or with -128, so it
      // has to run after this.
      scores = new byte[18];
      for (byte i = 0; i < 18; i++) scores[i] = 0;
   }


   /**
    * Marks every hole unplayed and the saved hole as 0, then writes the save; the best results in
    * records 0-17 and the opponent's strokes are kept.
    */
   private final void resetScores() {
      byte len = (byte) scores.length;
      for (byte i = 0; i < len; i++)
      {
         scores[i] = -128;
      }
      records[18] = 0;
      saveRecords();
   }

   public final void loadRecords() {
      // Save record 1 layout, 59 bytes: 0-19 records, 20-37 scores (18 holes), 38-57 opponentStrokes,
      // and 58 flags with bit 0 for sound and bit 1 for music. scores must already be allocated by
      // initData.
      byte[] data = new byte[59];
      // records and opponentStrokes are new arrays on each call, while scores is filled in place.
      records = new byte[20];
      opponentStrokes = new byte[20];

      try
      {
          // With false the store is not created, so a missing store throws and sends control to
          // the default path below.
          RecordStore store = RecordStore.openRecordStore("Raydata", false);
         data = store.getRecord(1);

         for (int i = 0; i < 20; i++)
         {
            records[i] = data[i];
         }
         for (int i = 20; i < 38; i++)
         {
            scores[i - 20] = data[i];
         }
         for (int i = 38; i < 58; i++)
         {
            opponentStrokes[i - 38] = data[i];
         }
         if ((data[58] & 0x01) != 0) soundOn = true;
         else soundOn = false;
         if ((data[58] & 0x02) != 0) musicOn = true;
         else musicOn = false;
         store.closeRecordStore();
      }
      catch (Exception e)
      {
         // First run or unreadable save: creates the store with one 59-byte zeroed record so
         // record 1 exists, fills the defaults (-128 everywhere, saved hole 0, intro not seen) and
         // writes them over it. soundOn and musicOn keep their current values and are saved as
         // they are.
         try
         {
             RecordStore store = RecordStore.openRecordStore("Raydata", true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
         }
         catch (Exception ignored) { }

         for (int i = 0; i < 18; i++)
         {
            records[i] = -128;
         }
         records[18] = 0; // saved hole
         records[19] = 0;
         for (int i = 0; i < 18; i++)
         {
            scores[i] = -128;
         }
         for (int i = 0; i < 18; i++)
         {
            opponentStrokes[i] = -128;
         }
         saveRecords();
      }
      // Stays true until the first start of hole 0 sets records[19].
      introPending = records[19] == 0;
   }

   /**
    * Writes player save data to RMS.
    */
   public final void saveRecords() {
      // Uses the same layout as loadRecords. setRecord needs record 1 to exist; if opening or
      // writing fails, the data is dropped silently.
      byte[] data = new byte[59];
      for (int i = 0; i < 20; i++)
      {
         data[i] = records[i];
      }
      for (int i = 20; i < 38; i++)
      {
         data[i] = scores[i - 20];
      }
      for (int i = 38; i < 58; i++)
      {
         data[i] = opponentStrokes[i - 38];
      }
      data[58] = 0;
      if (soundOn) data[58] |= 0x01;
      if (musicOn) data[58] |= 0x02;

      RecordStore store = null;
      try
      {
          store = RecordStore.openRecordStore("Raydata", false);
         store.setRecord(1, data, 0, data.length);
         store.closeRecordStore();
      }
      catch (Exception e)
      {
         try { store.closeRecordStore(); } catch (Exception ex) { }
      }
   }

   /**
    * Fills 14 entries of angle, distance and range, one per club; angles are degrees used directly
    * as sinTable and cosTable indexes, so loadTrig must have run. minDistance sits below every
    * distance entry.
    */
   private void initClubs() {
      club = 0;
      rangeTable = new short[14];
      angles = new short[14];
      distances = new int[14];
      for (int i = 0; i < 14; i++)
      {
         rangeTable[i] = 0;
      }
      // angle in degrees for each entry
      angles[0] = 2;
      angles[1] = 75;
      angles[2] = 70;
      angles[3] = 67;
      angles[4] = 65;
      angles[5] = 62;
      angles[6] = 60;
      angles[7] = 57;
      angles[8] = 55;
      angles[9] = 52;
      angles[10] = 50;
      angles[11] = 35;
      angles[12] = 40;
      angles[13] = 45;
      distances[0] = 1572864;
      minDistance = 1310720;
      distances[1] = 2293760;
      distances[2] = 2293760;
      distances[3] = 2359296;
      distances[4] = 2490368;
      distances[5] = 2621440;
      distances[6] = 2752512;
      distances[7] = 2883584;
      distances[8] = 3014656;
      distances[9] = 3145728;
      distances[10] = 3276800;
      distances[11] = 3538944;
      distances[12] = 3801088;
      distances[13] = 4128768;
      rangeTable[0] = 40;

      // Each range grows with the square of the distance entry and with the product of sin and cos
      // of the angle; the products are taken in long so they do not overflow int.
      for (int i = 1; i < 14; i++)
      {
         long t1 = 2L * distances[i] * sinTable[angles[i]] >> 16;
         long t2 = (long) distances[i] * cosTable[angles[i]] / 642688L;
         rangeTable[i] = (short) (t1 * t2 >> 32);
      }
   }

   /**
    * Order: sprite, trig tables, sounds, fixed data, save data, then a check that the save can be
    * rewritten before any game objects are built. On success it enters state 21 with nextState 8
    * and leaves images 6-8 and 10-12 of group 1 loaded.
    */
   public final void initGame() {
      ball = new SpriteSequence();
       boolean ok = ball.init
      (
         true,      (short)75,     true,     (byte)0,  79,  90,  (byte)4,    false,
         (short)0,   (short)0,   (byte)8,  (byte)8,  (byte)0,  (byte)1
      );
      if (!ok) return;
      loadTrig();
      initSounds();
      initData();
      loadRecords();
      if (!recordsWritable())
      {
         state = 13;
         return;
      }
      GameFlow.setUp(this);
      player = new Projectile();
      opponent = new Projectile();
      player.init(this);
      opponent.init(this);
      GameFlow.createSprites();
      GameFlow.createGauges();
      resetPage();
      state = 21;
      nextState = 8;
      // Ids 1024-1030 are group 1, images[6] to images[12]. images[9] is copied into helpImage and
      // then released, so only the copy stays in memory.
      acquireItem(1024);
      acquireItem(1025);
      acquireItem(1026);
      acquireItem(1027);
      acquireItem(1028);
      acquireItem(1029);
      acquireItem(1030);
      refreshResources();
      if (helpImage == null)
      {
         helpImage = Image.createImage(images[9].getWidth(), images[9].getHeight());
          helpImage.getGraphics().drawImage(images[9], 0, 0, 20);
      }
      releaseItem(1027);
      refreshResources();
   }

   /**
    * Three about pages chosen by aboutPage; keyPressed goes back to the main menu after page 2.
    * The 9x6 region from images[11] at the bottom right is drawn on every page.
    */
   private void drawAbout() {
      setSoftKey(3);
      graphics.setColor(0xf338b8);
      graphics.fillRect(0, 0, 128, 128);
      graphics.setColor(0xffffff);
      switch (aboutPage)
      {
         case 0:
            drawLabel(1053, 6);
            drawCenteredText(getText(1065) + "1.1.7", 15);
            drawLabel(1074, 24);
            drawLabel(1092, 43);
            drawLabel(1110, 52);
            drawCenteredText("SUPPORT@PUBLISHER.EXAMPLE", 61);
            drawLabel(1148, 75);
            drawLabel(1164, 84);
            drawLabel(1176, 93);
            drawLabel(1187, 102);
            break;
         case 1:
            drawLabel(1203, 8);
            drawLabel(1215, 17);
            drawLabel(1231, 26);
            drawLabel(1248, 35);
            drawLabel(1263, 49);
            drawLabel(1276, 58);
            drawLabel(1289, 72);
            drawLabel(1298, 81);
            break;
         case 2:
            drawLabel(1310, 8);
            drawLabel(1323, 17);
            drawLabel(1339, 31);
            drawLabel(1351, 40);
            drawLabel(1366, 54);
            drawLabel(1374, 63);
            drawLabel(1391, 72);
            drawLabel(1408, 81);
            drawLabel(1424, 90);
            break;
      }
      drawRegion(0, 32, 9, 6, 119, 122, images[11]);
   }

   /**
    * Stores the hole's strokes, replaces the best result when there is none or the new
    * strokes-minus-par is lower, saves, then recomputes the totals. Example: par 4 with 5 strokes
    * gives diff 1, stored as -116, which replaces an earlier -115 (diff 2).
    */
   public final void recordHole() {
      displayLevel = currentLevel;
      // Capped at 14 because the score table shows four holes from displayLevel, the last being
      // hole index 17.
      if (displayLevel > 14) displayLevel = 14;
      scores[currentLevel] = GameFlow.playerStrokes;
      // compute overall level performance vs par and update player save data
      byte diff = (byte) (scores[currentLevel] - parValues[currentLevel]);
      if (records[currentLevel] == -128 || records[currentLevel] + 117 > diff)
      {
         records[currentLevel] = (byte) (diff - 117);
      }
      saveRecords();
      totalPar = 0;
      totalScore = 0;
      totalDiff = 0;
      totalBest = 0;
      // totalScore and totalDiff count only played holes up to the current one; totalBest counts
      // every hole that has a record.
      for (byte i = 0; i < 18; i++)
      {
         totalPar += parValues[i];
         if (i <= currentLevel && scores[i] != -128)
         {
            totalScore += scores[i];
            totalDiff += scores[i] - parValues[i];
         }
         if (records[i] != -128)
         {
            totalBest += records[i] + 117;
         }
      }
   }

   /**
    * Keys -4, -2, 6 and 8 move the first shown hole forward and -3, -1, 2 and 4 back, within
    * 0..14, with sound 12 at a limit. Any other key leaves the table: in menuMode 2 it goes on to
    * the next hole through the course map, or after hole index 17 back to the main menu.
    */
   private void scoreTableKey(int keyCode) {
      // summaryShown swallows one key: the one that closes the summary box drawn by drawScoreTable.
      if (summaryShown)
      {
         summaryShown = false;
         return;
      }
      switch (keyCode)
      {
         case -4: case -2: case '6': case '8':                   // Down/Right = next level
            if (displayLevel == 14)
            {
               playSound(12);
               break;
            }
            playSound(6);
            displayLevel++;
            break;
         case -3: case -1: case '2': case '4':                   // Up/Left = prev level
            if (displayLevel == 0)
            {
                playSound(12);
               break;
            }
            playSound(7);
            displayLevel--;
            break;
         default:
             if (menuMode == 2)
            {
               if (currentLevel < 17)
               {
                  GameFlow.opponentShot = -1;
                   GameFlow.opponentPenalties = 0;
                  GameFlow.cachedViewY = -1;
                  activePlayer = -1;
                   holding = true;
                   holdStart = System.currentTimeMillis();
                   holdPhase = 0;
                   state = 2;
               }
               else
               {
                  if (!soundOn) setMenu(0);
                  else setMenu(1);
                  state = 3;
                  currentLevel = 0;
                  for (int i = 0; i < 6; i++) cachedImages[i] = null;
                  needsRedraw = true;
                  unloadHoleImages();
                  acquireItem(2049);
                  refreshResources();
                  dirty = true;
               }
               break;
            }
            if (!soundOn) setMenu(0);
            else setMenu(1);
             state = 3;
            for (int i = 0; i < 6; i++) cachedImages[i] = null;
            needsRedraw = true;
            unloadHoleImages();
            acquireItem(2049);
            refreshResources();
            dirty = true;
             break;
      }
   }

   /**
    * Key repeat acts only during play; keyPressed sets lastKeyCode to a key only in state 0, and
    * keyReleased sets it back to -100.
    */
   protected final void pollInput() {
      // called from paint()
      if (lastKeyCode == -100) return;                                    // -100 = no key held / nothing to do
      if (state == 0) GameFlow.handleRepeat();
   }

   /**
    * Both the back and the action command act as key -7, except while the action command is in
    * mode 2, where commands are ignored.
    */
   public final void commandAction(Command c, Displayable d) {
      if (commandType != 2) { keyPressed(-7); }
   }

   /**
    * Ends key repeat in every state; during play it also resets GameFlow's speed.
    */
   protected final void keyReleased(int keyCode) {
      if (state == 0)
      {
         GameFlow.resetSpeed();
      }
      lastKeyCode = -100;                                          // stop key repeat tracking
   }

   /**
    * Handles the global keys first (-12 saves and exits, any key exits in state 9), records the
    * input time, clears messages, then routes the key by state.
    */
   protected final void keyPressed(int keyCode) {
      if (paused) return;
      if (keyCode == -12)
      {
         saveRecords();
         exitRequested = true;
      }

      if (state == 9) exitRequested = true;

      lastInputTime = System.currentTimeMillis();
      lastKeyCode = -100;
      // Two calls: the first shows any queued message and the second closes the box, so one key
      // clears both.
      clearMessage();                                          // dismiss any active scroll message
      clearMessage();

      switch (state)
      {
         case 0:
             GameFlow.keyPressed(keyCode);
             lastKeyCode = keyCode;                               // enable key repeat tracking (only in state 0)
             break;
         case 1:
             GameFlow.gaugeKeyPressed(keyCode);
             break;
         case 2:
             GameFlow.opponentShot = -1;
             GameFlow.opponentPenalties = 0;
             GameFlow.cachedViewY = -1;
             GameFlow.phase = -1;
             courseMapKey(keyCode);
             break;
         case 3:
             navigate(keyCode);
             break;
         case 4:
             navigate(keyCode);
             break;
         case 5:
             scoreTableKey(keyCode);
             break;
         case 6:
            // About pages: keys -7, -5, -2, 6 and 8 go forward and, after page 2, back to the main
            // menu; -1, 2 and 4 go back, stopping at page 0.
            if (keyCode == -7 || keyCode == -5 || keyCode == -2 || keyCode == '6' || keyCode == '8')
            {
               aboutPage++;
               if (aboutPage > 2)
               {
                  setSoftKey(0);
                  aboutPage = 0;
                  state = 3;
               }
            }
             else if (keyCode == -1 || keyCode == '2' || keyCode == '4')
            {
               if (aboutPage > 0)
               {
                  aboutPage--;
               }
            }
             break;
         case 7:
            dirty = true;
            stepPage(keyCode);
            // Still on a valid page, help stays open; otherwise stepPage has left the pages, so
            // the screen help was opened from is restored.
            if (pageIndex < pageCount && pageIndex >= 0) break;
            state = previousState;
            if (previousState == 3) selectMainMenu();
            updateHud(player);
            lastInputTime = System.currentTimeMillis();
             break;
         // Any key retries the startup load through state 12.
         case 13:
            needsRedraw = false;
            if (dirty) dirty = !dirty;
            GameFlow.opponentShot = -1;
            GameFlow.opponentPenalties = 0;
            GameFlow.cachedViewY = -1;
            GameFlow.phase = -1;
            state = 12;
             break;
      }
   }

   /**
    * Switches to play with the aiming prompt; with player 0 or no player it also draws the 13x8
    * region of images[6] at GameFlow.mapCrosshair[4] and [5].
    */
   public final void beginAim() {
      GameFlow.centerOn(player);
      selectGameMenu();
      state = 0;
      setInfoLine1(getText(982));
      setInfoLine2(getText(969));
      GameFlow.mapCrosshair[6] = 1;
      showClub = true;
      if (activePlayer <= 0)
      {
         drawRegion(18, 0, 13, 8, GameFlow.mapCrosshair[4], GameFlow.mapCrosshair[5], images[6]);
      }
   }

   /**
    * Enters the swing gauges, state 1, with reset gauges and the swing prompt.
    */
   public final void beginSwing(Projectile ball) {
      GameFlow.resetGauges(ball);
      selectGameMenu();
      setInfoLine1(getText(1034));
      setInfoLine2(getText(969));
      state = 1;
   }

   /**
    * Resumes at the saved hole: the course map holds in phase 2 for 2 s and then starts
    * currentLevel. On a first run, hole 0 becomes the single-player tutorial; any other start
    * clears tutorial.
    */
   private final void beginLevel() {
      GameFlow.opponentShot = -1;
      GameFlow.opponentPenalties = 0;
      GameFlow.cachedViewY = -1;
      GameFlow.phase = -1;
      activePlayer = -1;
      // saved hole: records slot 18
      byte saved = records[18];
      startLevel = saved;
      displayLevel = saved;
      currentLevel = saved;
      if (currentLevel < 18) inputLocked = false;
      // Phase 2 starts the saved hole after 2 s, once drawCourseMap has set retryPending.
      holding = true;
      holdPhase = 2;
      holdStart = System.currentTimeMillis();
      state = 2;
      selectGameMenu();
      if (currentLevel == 0 && records[19] == 0)
      {
         records[19] = 1;
         GameFlow.twoPlayer = false;
         tutorial = true;
         tutorialFromMenu = false;
      }
      else
      {
         tutorial = false;
      }
   }

   /**
    * The first call copies images[5] and images[2] into treePanel and waterPanel and frees the
    * originals; every call then loads images 0, 1, 3 and 4 of group 0 for play.
    */
   public final void loadHoleImages() {
      if (treePanel == null || waterPanel == null)
      {
         // treePanel and waterPanel are copies, so they survive the refresh that frees images[5] and
         // images[2]. Images 0, 1, 3 and 4 stay loaded until unloadHoleImages.
         unloadHoleImages();

         acquireItem(2);
         acquireItem(5);
         refreshResources();

         treePanel = Image.createImage(images[5].getWidth(), images[5].getHeight());
         treePanel.getGraphics().drawImage(images[5], 0, 0, 20);

         waterPanel = Image.createImage(images[2].getWidth(), images[2].getHeight());
         waterPanel.getGraphics().drawImage(images[2], 0, 0, 20);

         releaseItem(2);
         releaseItem(5);
         refreshResources();
      }

      acquireItem(0);
      acquireItem(1);
      acquireItem(3);
      acquireItem(4);
      refreshResources();
   }

   /**
    * Drops the copies and releases images 0, 1, 3 and 4; releasing entries that were never
    * acquired does nothing, so it can run from any state.
    */
   public final void unloadHoleImages() {
      treePanel = null;
      waterPanel = null;

      releaseItem(0);
      releaseItem(1);
      releaseItem(3);
      releaseItem(4);
      refreshResources();
   }

   /**
    * Each of images[16] and images[17] is loaded only while it is copied, so the two source sheets
    * are never in memory together; the last refresh frees whichever source image is still held.
    */
   public final void loadTileSheets() {
      if (courseTiles == null)
      {
         acquireItem(4097);           // images[16]
         refreshResources();
         // courseTiles stacks images[16] above images[17] at double height; the tile indices from
         // loadCourseMap address 16x16 cells of it.
         courseTiles = Image.createImage(images[16].getWidth(), images[16].getHeight() << 1);

         Graphics g = courseTiles.getGraphics();

         g.drawImage(images[16], 0, 0, 20);

         releaseItem(4097);

         acquireItem(4098);           // images[17]
         refreshResources();
         g.drawImage(images[17], 0, images[17].getHeight(), 20);
         releaseItem(4098);
      }
      if (greenTiles == null)
      {
         acquireItem(0x1000);   // images[15]
         refreshResources();
         greenTiles = Image.createImage(images[15].getWidth(), images[15].getHeight());
         greenTiles.getGraphics().drawImage(images[15], 0, 0, 20);
         releaseItem(0x1000);
      }
      imagesLoaded = true;
      refreshResources();
   }

   /**
    * Each frame draws the menu background, the animated sprite and the panel, then acts on a
    * confirmed row. Rows at positions 0, 1, 2 and 9 are deferred: this frame draws the banner and
    * the next frame runs them after loadTileSheets.
    */
   private void updateMainMenu() {
      long now = System.currentTimeMillis();
      if (dirty)
      {
         dirty = !dirty;
         retryPending = false;
         setSoftKey(0);
      }

      needsRedraw = false;
      graphics.setClip(0, 0, 128, 128);
      graphics.drawImage(images[14], 0, 0, 20);
      ball.updateFrame(now);
      ball.draw(images[11], this);
      drawMenuPanel();

      int choice;

      // a choice deferred on the previous frame is handled now
      if (retryPending)
      {
          choice = pendingChoice;
         retryPending = false;
         pendingMode = 0;
         GameFlow.cachedViewY = -1;
         needsRedraw = false;
         waiting = false;
         dirty = true;
         loadTileSheets();
         setSoftKey(2);
          // fall through to the common handler below
      }
      else
      {
         if (!actionPending) return;
         setSoftKey(0);
         // choice is the position of the highlighted row in the menu set, not its label index as
         // in updateGameMenu. For sets 0-3, position 0 is label 12 and position 1 is label 0.
         choice = menuItemIndex();
          // All four deferred positions lead to the course map or play, which draw from the tile
          // sheets.
          if (choice <= 2 || choice == 9)
         {
            pendingChoice = choice;
            retryPending = true;
            drawBanner(108, 0xffffff);
            setSoftKey(2);
            return;
         }
      }

      // handle the selected action (used both for fresh selection and retry)
      switch (choice)
      {
         case 0:
             // A saved hole of 17 or less continues the round; a larger value resets the scores
             // first.
             if (records[18] <= 17)
            {
                gameMode = 1;
            }
            else
            {
               gameMode = 0;
                resetScores();
            }
             beginLevel();
             break;
         case 1:
            gameMode = 0;
            resetScores();
            beginLevel();
            break;
         case 2:
            gameMode = 2;
            currentLevel = 0;
            holding = false;
            GameFlow.startLevel(currentLevel);
            previousState = 0;
            selectGameMenu();
             state = 0;
            tutorial = true;
            tutorialFromMenu = true;
            GameFlow.twoPlayer = false;
             break;
         // These totals include every played hole, while recordHole counts only holes up to the
         // current one.
         case 3: // score table
            totalPar = 0;
            totalScore = 0;
            totalDiff = 0;
            totalBest = 0;
            for (byte i = 0; i < 18; i++)
            {
                totalPar += parValues[i]; 
                if (records[i] != -128) totalBest += records[i] + 117; 
                if (scores[i] != -128) { totalScore += scores[i]; totalDiff += scores[i] - parValues[i]; } 
            }
            menuMode = 3;
             waiting = false;
            // maxLevel is the last saved hole, records[18] - 1, so later columns show dashes;
            // records[18] of 16 gives displayLevel 14 after the cap and maxLevel 15.
            if (records[18] > 0)
            {
               displayLevel = (byte) (records[18] - 1);
               maxLevel = displayLevel;
                if (displayLevel > 14) displayLevel = 14;
            }
            else
            {
               displayLevel = 0;
               maxLevel = 0;
            }
            state = 5;
             break;
         case 4: // toggle sound
            soundOn = !soundOn;
            saveRecords();
            selectMainMenu();
             break;
         case 6: // quit
            exitRequested = true;
             break;
         case 7: // help pages
             previousState = 3;
            pageIndex = 0;
            pendingMode = 0;
            dirty = true;
            cachedImages[6] = null;
            GameFlow.cachedViewY = -1;
            drawBanner(108, 0xffffff);
             state = 7;
             break;
         case 8: // about
            state = 6;
             break;
         case 9:
            gameMode = 2;
            currentLevel = 0;
            holding = false;
             state = 2;
            tutorialFromMenu = false;
             break;
      }

      clearActionPending();
      // Leaving for the course map or play (states 0 to 2) releases the menu background
      // images[14].
      if (state < 3)
      {
         drawBanner(108, 0xffffff);
         setSoftKey(2);
         releaseItem(2049);
         refreshResources();
          return;
      }
   }

   public final void endHold() {
       holding = false;
       state = 2;
   }

   /**
    * The action command is replaced only when the mode changes, so calling this every frame adds
    * no commands. Modes 2 and 3 use a blank label.
    */
   public final void setSoftKey(int mode) {
      if (commandType != mode)
      {
         // The old command is removed before the new one is made, so one action command is
         // attached at a time.
         removeCommand(actionCommand);
         commandType = mode;
         switch (commandType)
         {
            case 0:
               actionCommand = new Command(getText(115), Command.SCREEN, 1);
               break;
            case 1:
               actionCommand = new Command(getText(120), Command.SCREEN, 1);
               break;
            case 2:
               actionCommand = new Command("", Command.SCREEN, 1);
               break;
            case 3:
               actionCommand = new Command("", Command.SCREEN, 1);
               break;
         }
          addCommand(actionCommand);
      }
   }

   /**
    * Draws the map view with the panel each frame and, once a row is confirmed, acts on its label
    * index from menuItem, unlike updateMainMenu, which switches on row positions.
    */
   private void updateGameMenu() {
      GameFlow.drawMap();
      drawMenuPanel();
      if (!actionPending) return;
      dirty = true;
      GameFlow.cachedRow = -1;
      setSoftKey(0);
      switch (menuItem())
      {
         case 1:
         // The menu stays open after a toggle (see navigate), so selectGameMenu swaps in the set that
         // shows the other sound label.
         case 2: // toggle sound
            soundOn = !soundOn;
            selectGameMenu();
             break;
         case 3: // back to previous state
             state = previousState;
             break;
         case 4: // quit
             exitRequested = true;
            break;
         case 6: // back to main menu
             selectMainMenu(); 
             state = 3;
            for (int i = 0; i < 6; i++) cachedImages[i] = null;
             unloadHoleImages();
             acquireItem(2049);
             refreshResources();
             dirty = true;
             playSound(1);
             break;
         // Back to aiming with the message timer moved back 200 ms and blinkOn false, so the
         // prompt box starts hidden.
         case 7:
             beginAim();
             updateHud(player);
            scrollStart = System.currentTimeMillis() - 200L;
            blinkOn = false;
            GameFlow.syncScroll();
            break;
         case 9:
             beginSwing(player);
            GameFlow.syncScroll();
            GameFlow.swingState = 4;
            updateHud(player);
            scrollStart = System.currentTimeMillis() - 200L;
            blinkOn = false;
             break;
         case 10: // help -> show page 0
             pageIndex = 0;
             state = 7;
            if (previousState != 0 && previousState != 1)
            {
               // Colour value 1 fills the screen with near-black behind help when it was not
               // opened from play or the gauges.
               graphics.setColor(1);
               graphics.fillRect(0, 0, 128, 128);
            }
            break;
         // Swaps GameFlow between states 4 and 5 and fixes the scroll limits and target at the
         // current view.
         case 11:
            if (GameFlow.state == 4) { GameFlow.state = 5; }
            else if (GameFlow.state == 5) { GameFlow.state = 4; }
            GameFlow.maxViewX = GameFlow.viewX;
            GameFlow.maxViewY = GameFlow.viewY;
            GameFlow.scrollYTarget = GameFlow.viewY;
            setInfoLine1(getText(1041));
            setInfoLine2(getText(969));
            state = 0;
            break;
         case 13: // back to the course map
            gameMode = 2;
            holding = false;
             state = 2;
             tutorialFromMenu = false;
            if (pendingMode == 1)
             {
                cachedImages[6] = null;
                pendingMode = 0;
             }
             dirty = true;
             waiting = false;
             break;
         case 16:
             state = previousState;
            pendingMode = 1;
            dirty = true;
            // The current sub-state is saved so GameFlow can return to it after state 14.
            if (previousState == 0) { GameFlow.returnState = GameFlow.state; GameFlow.state = 14; GameFlow.tick(); }
            if (previousState == 1) { GameFlow.swingReturn = GameFlow.swingState; GameFlow.swingState = 14; GameFlow.updateGauges(player); }
            break;
      }
      clearActionPending();
   }

   /**
    * Selects a menu based on the ball's closeView flag and the soundOn flag.
    */
   private final void selectGameMenu() {
      int g = 0;
      // The ball's closeView flag only matters while activePlayer is 0 or below.
      if (activePlayer <= 0)
      {
         if (player.closeView)
         {
            g = 1;
         }
         else
         {
            g = 0;
         }
      }
      // Play uses sets 6, 7, 10 and 11, and previousState 1 uses sets 4, 5, 8 and 9. Any other
      // previousState leaves the current set unchanged.
      if (previousState == 0)
      {
         if (soundOn)
         {
            if (g == 0) { setMenu(6); } else { setMenu(10); }
         }
         else
         {
            if (g == 0) { setMenu(7); } else { setMenu(11); }
         }
      }
      else if (previousState == 1)
      {
         if (soundOn)
         {
            if (g == 0) { setMenu(4); } else { setMenu(8); }
         }
         else
         {
            if (g == 0) { setMenu(5); } else { setMenu(9); }
         }
      }
   }

   public final void setUpWind() {
       // The opponent's wind per hole: opponentWindDirections gives the direction in 45 degree
       // steps, and opponentWindStrengths % 6, doubled, gives the factor. Hole index 2 has factor
       // 8 at 45 degrees, so opponentWindX = 8 * sinTable[45].
       int holeStrength = opponentWindStrengths[currentLevel];
       int holeDirection = opponentWindDirections[currentLevel];
      int holeAngle = holeDirection * 45;                                                            // 45 degrees per step
      int holeFactor = holeStrength % 6 << 1;
      opponentWindX = holeFactor * sinTable[holeAngle];
      opponentWindY = holeFactor * cosTable[holeAngle];
      // The player's wind is random: direction 0-7 from nextInt, strength the direction modulo 6.
      // Integer.MIN_VALUE stays negative after negation but divides evenly by 8, so idx is still
      // 0-7.
      Random rng = new Random();
      int rand = rng.nextInt();
      if (rand < 0) { rand = -rand; }
      int idx = rand % 8;                                               
      int angle = idx * 45;
      direction = (byte) idx;
      // The arrow is the 9x10 cell at (0, direction*10) of images[6], drawn at (14, 3) in the wind
      // panel; direction 3 takes y 30.
      windArrow[0] = 0; 
      windArrow[1] = (short) (0 + direction * 10); 
      windArrow[2] = 9; 
      windArrow[3] = 10; 
      windArrow[4] = 14; 
      windArrow[5] = 3;
      // Strength follows the direction: direction 7 always gives strength 1, and direction 6 gives
      // 0 and so no wind.
      int s = idx % 6;
       strength = (byte) s;
       int factor = s << 1;
       windX = factor * sinTable[angle];
       windY = factor * cosTable[angle];
   }

   /**
    * Advances the timed transition on the course map, then draws the map.
    */
   private void checkHold() {
       // Phase 0 waits 2 s, moves to the next hole and turns into phase 2 within the same call;
       // phase 2 waits another 2 s and for drawCourseMap's 12-frame flag, then starts the hole.
       if (holding)
      {
          if (holdPhase == 0)         // wait 2s, then move to the next hole
         {
            if (System.currentTimeMillis() - holdStart >= 2000L)
            {
               holdPhase = 1;
               holdStart = System.currentTimeMillis();
               currentLevel++;
            }
         }
         else if (holdPhase == 2)    // wait 2s and the deferred flag, then start the hole
         {
            // retryPending here is the flag drawCourseMap sets after 12 frames.
            if (System.currentTimeMillis() - holdStart >= 2000L && retryPending)
            {
               retryPending = false;
               displayLevel = currentLevel;
               GameFlow.startLevel(currentLevel);
               previousState = 0;
               selectGameMenu();
               // Free selection in gameMode 2 leaves the saved hole as it is.
               if (gameMode != 2)
               {
                   // saved hole: records slot 18
                  records[18] = currentLevel;
                  saveRecords();
               }
               state = 0;
                frameCounter = 0;
               retryPending = false;
            }
         }
          // Phase 1 lasts only until this check in the same call, which restarts the 2 s timer for
          // phase 2.
          if (holding && holdPhase == 1 || !holding)
         {
            if (holding)
            {
               holdPhase = 2;
               holdStart = System.currentTimeMillis();
            }
         }
      }
      drawCourseMap();
   }

   /**
    * Draws the course map with the blinking hole marker and the help panels.
    */
   private void drawCourseMap() {
      // A dirty frame only rebuilds the back buffer and returns, so the marker and panels appear
      // from the next frame on.
      setSoftKey(2);
      if (dirty)
      {
         GameFlow.opponentShot = -1;
         GameFlow.opponentPenalties = 0;
         GameFlow.cachedViewY = -1;
         activePlayer = -1;
         buildBackBuffer();
         return;
      }
      buildBackBuffer();
      frameCounter++;

      if (gameMode == 2)
      {
         drawRegion(0, 0, 19, 19, xPositions[currentLevel], yPositions[currentLevel], images[12]);
         graphics.setClip(0, 0, 128, 128);
         // Panel widths are measured once from the label runs starting at 257 (five labels) and
         // 295 (four labels), walked with skipEntry, padded and capped at 120.
         if (introPanelWidth == 0)
         {
             int t = 257;
            for (int j = 0; j < 5; j++)
            {
                int w = hudFont.stringWidth(getText(t)); t = skipEntry(t);
               if (w > introPanelWidth) introPanelWidth = w;
            }
            introPanelWidth += 20;
            if (introPanelWidth > 120) introPanelWidth = 120;
             t = 295;
            for (int j = 0; j < 4; j++)
            {
                int w = hudFont.stringWidth(getText(t)); t = skipEntry(t);
               if (w > keyPanelWidth) keyPanelWidth = w;
            }
            keyPanelWidth += 40;
            if (keyPanelWidth > 120) keyPanelWidth = 120;
         }
         // In gameMode 2 the key help panel shows first, then the intro panel while introPending;
         // courseMapKey uses up one key to close each.
         if (!panelShown)
         {
            // (128 - width) / 2 + 2 centres the panel; a 100-pixel panel starts at x 16.
            int s = (128 - keyPanelWidth >> 1) + 2;
            graphics.setColor(0xffffff);
            graphics.fillRect(s, 46, keyPanelWidth, 50);
            graphics.setColor(0x000000);
            graphics.fillRect(s - 1, 31, keyPanelWidth, 15);
            graphics.drawRect(s - 1, 30, keyPanelWidth, 66);
            graphics.setColor(0xef2cc4);
            // key hints 4, 6 and 5
            graphics.fillArc(s + 2, 53, 14, 14, 0, 360);
            graphics.fillArc(s + keyPanelWidth - 18, 53, 14, 14, 0, 360);
            graphics.fillArc(s + 2, 78, 14, 14, 0, 360);
            drawLabel(295, 34);
            drawLabel(304, 52);
            drawLabel(311, 62);
            drawLabel(316, 80);
            graphics.setColor(0xffffff);
            drawText("4", s + 7, 57);
            drawText("6", s + keyPanelWidth - 13, 57);
            drawText("5", s + 7, 82);
         }
         else if (introPending)
         {
             int s = (128 - introPanelWidth >> 1) + 2;
            graphics.setColor(0xffffff);
            graphics.fillRect(s, 46, introPanelWidth, 50);
            graphics.setColor(0x000000);
            graphics.fillRect(s - 1, 31, introPanelWidth, 15);
            graphics.drawRect(s - 1, 30, introPanelWidth, 66);
            graphics.setColor(0xef2cc4);
            drawLabel(257, 34);
            drawLabel(266, 50);
            drawLabel(273, 61);
            drawLabel(279, 72);
            drawLabel(286, 83);
         }
      }
      else
      {
         // blink the hole marker
         if (frameCounter % 3 < 2)
         {
            // The marker shows when frameCounter % 3 is 0 or 1, so it is off on every third frame;
            // after 12 frames retryPending lets checkHold start the hole.
            drawRegion(0, 0, 19, 19, xPositions[currentLevel], yPositions[currentLevel], images[12]);
         }
         if (frameCounter > 12)
         {
             retryPending = true;
             drawBanner(108, 0);
             setSoftKey(2);
         }
      }
   }

   /**
    * Keys are ignored during a timed hold. In gameMode 2 the first key closes the key panel and,
    * while introPending, the next closes the intro panel; later keys move between holes 0 and 17
    * or, with -5, -7 or 5, start the marked hole through states 17 and 16. Hole 0 starts as the
    * single-player tutorial, the others as two-player.
    */
   private void courseMapKey(int keyCode) {
      if (holding) return;
      if (gameMode == 2 && !panelShown)
      {
         panelShown = true;
         return;
      }
      if (introPending) { introPending = false; return; }
      switch (keyCode)
      {
         case -3:
         case -2:
         case KEY_NUM4:
         case KEY_NUM8:
            if (currentLevel == 0) { playSound(12); break; }
            currentLevel--;
            playSound(7);
            break;
         case -4:
         case -1:
         case KEY_NUM2:
         case KEY_NUM6:
            if (currentLevel == 17) { playSound(12); return; }
            currentLevel++;
            playSound(6);
            break;
         case -5:
         case -7:
         case KEY_NUM5:
            if (currentLevel == 0)
            {
               tutorial = true;
               tutorialFromMenu = false;
               GameFlow.twoPlayer = false;
            }
            else
            {
               tutorial = false;
               GameFlow.twoPlayer = true;
            }
            drawBanner(108, 0);
            setSoftKey(2);
            state = 17;
            break;
      }
   }

   /**
    * Returns false only when box 1 lies wholly left of, right of, above or below box 2. Touching
    * edges count as overlap: x 18 width 2 meets a box at x 2 width 16, while x 20 does not.
    */
   private final boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      if (x1 < x2 && x1 + w1 < x2) return false;
      if (x1 > x2 + w2 && x1 + w1 > x2 + w2) return false;
      if (y1 < y2 && y1 + h1 < y2) return false;
      if (y1 > y2 + h2 && y1 + h1 > y2 + h2) return false;
      return true;
   }

   /**
    * Help pages hide all three HUD items. In the map views tested below, each item is hidden when
    * the map ball or the crosshair overlaps its screen area: club icon (2, 115, 16, 10), distance
    * label (83, 0, 44, 12), wind panel (0, 0, 25, 14). Everywhere else all three are shown.
    */
   public final void updateHud(Projectile ball) {
      if (state == 7)
      {
         showClub = false;
         showWind = false;
         showDistance = false;
         return;
      }
      if (state != 3) selectGameMenu();
      // hide HUD elements that the cursor or the marker overlaps
      if ((state == 0 && (state != 0
         || GameFlow.state == 4
         || GameFlow.state == 10
         || GameFlow.state == 3))
         || (state == 1
         && (GameFlow.state == 4
            || GameFlow.state == 10
            || GameFlow.state == 3))
         || (state == 0 && GameFlow.state == 5 && ball.closeView)
         )
      {
         // This block runs in three cases: during play with GameFlow.state 3, 4 or 10 (the inner
         // state != 0 never holds here), in state 1 with those same GameFlow states, or during play
         // with GameFlow.state 5 and the ball in close view.
         int showAll = 0;
         // Ball lie 4 places the sprite from the ball offsets at half scale and shows every HUD
         // item. showAll = 1 then skips all the hiding tests except the wind panel test against the
         // marker.
         if (ball.lie == 4)
         {
            showAll = 1;
            int trackX = ball.startX + ball.offsetX - GameFlow.greenX;
            int trackY = ball.startY + ball.offsetY - GameFlow.greenY;
            ball.sprite.setPosition((short) ((trackX >> 1) - 3), (short) ((trackY >> 1) - 3));
            showClub = true;
            showDistance = true;
            showWind = true;
         }
         int ballX = GameFlow.mapBall.posX;
         int ballY = GameFlow.mapBall.posY;
         short crosshairX = GameFlow.mapCrosshair[4];
         short crosshairY = GameFlow.mapCrosshair[5];
         if (showAll == 0 && overlaps(ballX, ballY, 2, 2, 2, 115, 16, 10) || (showAll == 0 && overlaps(crosshairX, crosshairY, 9, 8, 2, 115, 16, 10)))
         {
            showClub = false;
         }
         else
         {
            showClub = true;
         }
         if (showAll == 0 && overlaps(ballX, ballY, 2, 2, 83, 0, 44, 12) || (showAll == 0 && overlaps(crosshairX, crosshairY, 9, 8, 83, 0, 44, 12)))
         {
            showDistance = false;
         }
         else
         {
            showDistance = true;
         }
         if (showAll == 0 && overlaps(ballX, ballY, 2, 2, 0, 0, 25, 14) || (overlaps(crosshairX, crosshairY, 9, 8, 0, 0, 25, 14)))
         {
            showWind = false;
         }
         else
         {
            showWind = true;
         }
      }
      else
      {
         showDistance = true;
         showWind = true;
         showClub = true;
      }
   }

   /**
    * Shows the eight-line info page for 3 s from scrollStart, then enters the main menu and plays
    * sound 1.
    */
   private final void drawInfoScreen() {
      if (System.currentTimeMillis() - scrollStart < 3000L)
      {
         graphics.setColor(0xf338b8);
         graphics.fillRect(0, 0, 128, 128);
         graphics.setColor(0xffffff);
         graphics.setFont(hudFont);
         drawLabel(1441, 10);
         drawLabel(1460, 24);
         drawLabel(1474, 38);
         drawLabel(1495, 52);
         drawLabel(1512, 66);
         drawLabel(1532, 80);
         drawLabel(1550, 94);
         drawLabel(1559, 108);
         drawBanner(118, 0xffff00);
         setSoftKey(2);
      }
      else
      {
         state = 3;
         selectMainMenu();
         playSound(1);
      }
   }

   /**
    * Draws four hole columns from displayLevel at x 52, 68, 84 and 100 plus right-aligned totals,
    * with rows for par (y 50), strokes (65), strokes minus par (80), best (95) and the opponent's
    * strokes minus par (110). A column shows values only when its hole is at most maxLevel and a
    * saved hole exists.
    */
   private void drawScoreTable() {
      setSoftKey(3);
      // startLevel is forced to 0, so only maxLevel limits which columns show values.
      startLevel = 0;
      int anchor = 20;
      graphics.setClip(0, 0, 128, 128);
      graphics.setColor(0xffffff);
      graphics.fillRect(0, 0, 128, 128);
      drawRegion(0, 32, 9, 6, 119, 122, images[11]);
      drawRegion(0, 19, 19, 13, 96, 12, images[12]);
      drawRegion(0, 0, 19, 19, 111, 10, images[12]);
      graphics.setClip(0, 0, 128, 128);
      graphics.setFont(titleFont);
      graphics.setColor(0x2424ff);
      graphics.drawString(getText(1574), 1, 2, anchor);
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
      graphics.setColor(0);
      graphics.drawString(getText(1584), 1, 35, anchor);
      graphics.drawString(getText(1589), 1, 50, anchor);
      graphics.drawString(getText(1593), 1, 65, anchor);
      graphics.drawString(getText(1597), 1, 80, anchor);
      graphics.drawString(getText(1602), 1, 95, anchor);
      graphics.drawString(getText(1607), 1, 110, anchor);
      graphics.setColor(0);
      int y = 47;
      for (byte i = 0; i < 5; i++)
      {
         graphics.drawLine(0, y, 128, y);
         y += 15;
      }
      int x = 52;
      int hole = displayLevel;
      // records slot 18 = saved hole: limits which score columns are shown
      for (byte i = 0; i < 4; i++)
      {
          drawRightAlignedText("" + (hole + 1), x, 35);
          if (records[18] > 0)
         {
             drawRightAlignedText("" + parValues[hole], x, 50);
         }
         else
         {
             drawRightAlignedText("-", x, 50);
         }
          if (startLevel <= hole && hole <= maxLevel && records[18] > 0)
         {
             drawRightAlignedText("" + (scores[hole]), x, 65);
             drawRightAlignedText("" + (scores[hole] - parValues[hole]), x, 80);
             drawRightAlignedText("" + (opponentStrokes[hole] - parValues[hole]), x, 110);
             if (records[hole] == -128)
            {
                drawRightAlignedText("-", x, 95);
            }
             else
             {
                drawRightAlignedText("" + (records[hole] + 117), x, 95);
             }
         }
         else
         {
            drawRightAlignedText("-", x, 65);
            drawRightAlignedText("-", x, 80);
            drawRightAlignedText("-", x, 95);
         }
         x += 16;
         hole++;
      }
      drawRightAlignedText("" + totalPar, 128, 50);
      drawRightAlignedText("" + totalScore, 128, 65);
      drawRightAlignedText("" + totalDiff, 128, 80);
      drawRightAlignedText("" + totalBest, 128, 95);
      // Counts only holes that both scores and opponentStrokes have played, recomputed on every
      // draw.
      totalOpponentDiff = 0;
      for (int i = 0; i < 18; i++)
      {
         if (opponentStrokes[i] != -128 && scores[i] != -128)
         {
            totalOpponentDiff += opponentStrokes[i] - parValues[i];
         }
      }
      drawRightAlignedText("" + totalOpponentDiff, 128, 110);
      // summaryShown shows the round summary box; the next key in scoreTableKey closes it.
      if (summaryShown)
      {
         graphics.setColor(0xffffff);
         graphics.fillRect(10, 24, 110, 80);
         graphics.setColor(0);
         drawText(getText(784), 14, 34);
         if (totalDiff == totalOpponentDiff)
         {
            drawText(getText(802), 46, 54);
         }
         else
         {
            drawText(getText(807), 43, 54);
         }
         // The lower total goes on the first line; on a tie totalDiff comes first.
         if (totalDiff <= totalOpponentDiff)
         {
            drawText(getText(738) + ":", 28, 69);
            drawRightAlignedText("" + totalDiff, 98, 69);
            drawText(getText(731) + ":", 28, 84);
            drawRightAlignedText("" + totalOpponentDiff, 98, 84);
         }
         else
         {
            drawText(getText(731) + ":", 28, 69);
            drawRightAlignedText("" + totalOpponentDiff, 98, 69);
            drawText(getText(738) + ":", 28, 84);
            drawRightAlignedText("" + totalDiff, 98, 84);
         }
         graphics.setColor(0);
         graphics.drawRect(10, 24, 110, 80);
      }
   }

   /**
    * Sets 1 and 3 hold label 2 at position 4 and sets 0 and 2 hold label 1; otherwise each pair
    * has the same rows.
    */
   final void selectMainMenu() {
      if (soundOn)
      {
         if (musicOn) setMenu(1);
         else setMenu(3);
      }
      else
      {
         if (musicOn) setMenu(0);
         else setMenu(2);
      }
   }

   /**
    * Starts the top ticker: a message of 26 characters or more shows its first 26 and scrolls, and
    * a shorter one shows whole and rotates. scrollIndex marks the last character shown.
    */
   public final void showHint(String msg) {
      message = msg;
      if (message.length() >= 26)
      {
         displayedMessage = message.substring(0, 26);
         scrollIndex = 25;
      }
      else
      {
         displayedMessage = message;
         scrollIndex = (byte) (message.length() - 1);
      }
      messageExpiry = System.currentTimeMillis() + 250L;
      messageActive = true;
   }

   public final void closeHint() {
      messageActive = false;
      message = null;
   }

   /**
    * Every 250 ms the window drops its first character and appends the next one, wrapping to the
    * start. A 30-character message starts as characters 0-25, ends with character 29 after four
    * steps, and the next step appends character 0.
    */
   public final void drawScrollText() {
      if (!messageActive) return;
      long now = System.currentTimeMillis();
      if (now >= messageExpiry)
      {
         scrollIndex++;
         if (scrollIndex >= message.length()) scrollIndex = 0;
         messageExpiry = now + 250L;
         displayedMessage = displayedMessage.substring(1, displayedMessage.length());
         displayedMessage = new StringBuffer().append(displayedMessage).append(message.charAt(scrollIndex)).toString();
      }
      graphics.setColor(0);
      graphics.drawLine(0, 0, 128, 0);
      graphics.drawLine(0, 13, 128, 13);
      graphics.setColor(0xffffff);
      graphics.fillRect(0, 1, 128, 12); 
      graphics.setColor(0x2424ff);
      drawText(displayedMessage, 0, 5);
   }

    /**
     * Checks that the save record can be read and rewritten.
     */
   public final boolean recordsWritable() {
      boolean ok = true;
      RecordStore store = null;
      try
      {
          store = RecordStore.openRecordStore("Raydata", false);
         // Writing record 1 back with its own first 59 bytes changes nothing but shows that the
         // store accepts writes; a record shorter than 59 bytes makes this throw and return false.
         store.setRecord(1, store.getRecord(1), 0, 59);
         store.closeRecordStore();
      }
      catch (Exception ex)
      {
         ok = false;
         try { store.closeRecordStore(); } catch (Exception e) { }
      }
      return ok;
   }

   /**
    * Reads 64 tile indexes row by row from bytes 15 to 78 of data slot 3 (id 3330), then marks the
    * slot to be freed by the next refreshResources.
    */
   private void loadCourseMap() {
      acquireItem(3330);
      refreshResources();
      int k = 15;          // tile data starts at byte 15
      courseMap = new byte[8][8];
      for (int row = 0; row < 8; row++)
      {
         for (int col = 0; col < 8; col++)
         {
            courseMap[row][col] = packedData[3][k];
            k++;
         }
      }
      releaseItem(3330);
   }

   /**
    * When dirty, redraws the 8x8 tile map into the back buffer and adds a 23x21 sprite at (56, 45)
    * and a numbered 21x17 marker for each of the 18 holes; every call then copies the buffer to
    * the screen. The number's x offset shrinks as it widens: +5 for holes 1-9, +3 for hole 11, +2
    * for the rest.
    */
   public final void buildBackBuffer() {
      needsRedraw = false;
      if (dirty)
      {
         dirty = !dirty;
         if (courseTiles == null) loadTileSheets();
         for (short row = 0; row <= 7; row++)
         {
            for (short col = 0; col < 8; col++)
            {
               // A tile index picks a 16x16 cell of courseTiles, 8 cells per row; index 13 is taken
               // from (80, 16).
               blitTile(courseMap[row][col] % 8 << 4, courseMap[row][col] / 8 << 4, 16, 16, (short) (col << 4), (short) (row << 4), courseTiles);
            }
         }
         drawSpriteTo(0, 17, 23, 21, 56, 45, images[7], backGraphics);
         for (int i = 0; i < 18; i++)
         {
            drawSpriteTo(0, 0, 21, 17, xPositions[i], yPositions[i], images[7], backGraphics);
            backGraphics.setColor(0xf42700);
            if (i < 9)
               drawTextTo("" + (i + 1) + "", xPositions[i] + 5, yPositions[i] + 5, backGraphics);
            else if (i == 10)
               drawTextTo("" + (i + 1) + "", xPositions[i] + 3, yPositions[i] + 5, backGraphics);
            else
               drawTextTo("" + (i + 1) + "", xPositions[i] + 2, yPositions[i] + 5, backGraphics);
         }
      }
      GameFlow.cachedRow = -1;
      graphics.setClip(0, 0, 128, 128);
      graphics.drawImage(backBuffer, 0, 0, 20);
   }

   /**
    * When dirty, redraws only the tiles, without the hole markers, and copies the buffer to the
    * screen; a clean call draws nothing.
    */
   public final void drawBackBuffer() {
      if (dirty)
      {
         dirty = !dirty;
         for (short row = 0; row <= 7; row++)
         {
            for (short col = 0; col < 8; col++)
            {
               blitTile((courseMap[row][col] % 8) << 4, (courseMap[row][col] / 8) << 4, 16, 16, (short) (col << 4), (short) (row << 4), courseTiles);
            }
         }
         graphics.setClip(0, 0, 128, 128);
         graphics.drawImage(backBuffer, 0, 0, 20);
         return;
      }
   }

   /**
    * Puts help back on page 0 with no exit pending.
    */
   public static final void resetPage() {
      prevStep = 0;
      pageIndex = 0;
      singlePage = false;
   }

   /**
    * Moves pageIndex by one key; -1 tells keyPressed to leave the help pages, and going back from
    * page 0 stays on page 0.
    */
   public static final void stepPage(int keyCode) {
      if (singlePage)                                               // pending exit: leave the pages
      {
         pageIndex = -1;
         singlePage = false;
      }
      else
      {
          prevStep = pageIndex;
         if (keyCode == -2 || keyCode == -4 || keyCode == '6' || keyCode == '8')       // Down/Right = next page
         {
            pageIndex++;
            if (pageIndex >= pageCount)
            {
               pageIndex = -1;
            }
         }
          else if (keyCode == -1 || keyCode == -3 || keyCode == '2' || keyCode == '4')  // Up/Left = prev page
         {
            if (pageIndex > 0)
            {
                pageIndex--;
            }
         }
         else if (keyCode == -7 || keyCode == -5 || keyCode == '5')             // OK = leave the pages (page -1)
         {
            pageIndex = -1;
         }
      }
   }

   public final void showPage() {
      if (pageIndex < 0 || pageCount <= pageIndex) return;
      drawPage(pageIndex);
   }

   /**
    * Each page is one or two cut-outs of helpImage drawn at x 36; pages 0 and 3 share the strip at
    * (54, 106).
    */
   public final void drawPage(byte pageNum) {
      needsRedraw = false;
      switch (pageNum)
      {
         case 0:
            drawRegion(54, 0, 55, 53, 36, 27, helpImage);
            drawRegion(54, 106, 55, 16, 36, 80, helpImage);
            break;
         case 1:
            drawRegion(54, 53, 55, 69, 36, 27, helpImage);
            break;
         case 2:
            drawRegion(0, 0, 55, 69, 36, 27, helpImage);
            break;
         case 3:
            drawRegion(0, 68, 55, 53, 36, 27, helpImage);
            drawRegion(54, 106, 55, 16, 36, 80, helpImage);
            break;
      }
   }

   public static final void clearActionPending() {
      actionPending = false;
   }

   public static final synchronized void setMenu(int set) {
      menuSet = (byte) set;
   }

   /**
    * The highlighted row sits two past menuIndex, modulo the set length; after navigate opens a
    * 10-row set, menuIndex 9 gives position 1.
    */
   public static final byte menuItemIndex() {
      return (byte) ((menuIndex + 2) % menuTable[menuSet].length);
   }

   /**
    * Label index at the highlighted row, as updateGameMenu uses it; in set 6 with menuIndex 9,
    * position 1 holds label 9.
    */
   public static final byte menuItem() {
      return menuTable[menuSet][(byte) ((menuIndex + 2) % menuTable[menuSet].length)];
   }

   /**
    * The first call on a closed menu only opens it, normally with menuIndex on the last row; later
    * calls scroll with -1 or 2 and -2 or 8, wrapping, or confirm with -5, -7 or 5. Confirming the
    * sound row keeps the menu open, and any other row closes it.
    */
   public static final void navigate(int keyCode) {
      if (!menuActive)
      {
         menuActive = true;
         if (menuReady)
         {
             menuIndex = (byte) (menuTable[menuSet].length - 1);
         }
         else
         {
            menuReady = true;
         }
      }
      else
      {
         switch (keyCode)
         {
            case -1: case '2':
                menuIndex--;
                if (menuIndex < 0) menuIndex = (byte) (menuTable[menuSet].length - 1);
                break;
            case -2: case '8':
                menuIndex = (byte) ((menuIndex + 1) % menuTable[menuSet].length);
                break;
            case -5: case -7: case '5':
                // Sound rows are position 4 in sets 0-5 and position 3 in sets 6 and 7.
                if (((menuSet == 0 || menuSet == 1 || menuSet == 2 || menuSet == 3) && menuItemIndex() == 4)
                   || ((menuSet == 6 || menuSet == 7) && menuItemIndex() == 3)
                   || ((menuSet == 4 || menuSet == 5) && menuItemIndex() == 4))
                {
                   menuActive = true; menuReady = false;
                }
                else
                {
                   menuActive = false; menuReady = true;
                }
                // updateMainMenu or updateGameMenu acts on this during the next paint and then clears
                // it.
                actionPending = true;
                break;
         }
      }
   }

   /**
    * Shows five rows of the set from menuIndex at y 46, 57, 68, 79 and 90; the middle one, the
    * highlighted row, is drawn in bold white on a filled band. Clipping to the panel keeps long
    * labels inside it.
    */
   public final void drawMenuPanel() {
      if (!menuActive) return;
      graphics.setClip(0, 0, 128, 128);
      setSoftKey(1);
      // (128 - menuWidth) / 2 centres the panel; a width of 100 starts at x 14.
      int x = 128 - menuWidth >> 1;
      graphics.setColor(0xffea00);
       graphics.fillRect(x, 30, menuWidth, 67);
      graphics.setColor(0xf338b8);
       graphics.drawRect(x, 30, menuWidth, 67);
      graphics.setFont(labelFont);
      graphics.setColor(0x2424ff);
       graphics.drawString(getText(177), 64, 32, 17);
      graphics.setColor(0xf338b8);
       graphics.drawLine(x, 42, x + menuWidth, 42);
      int top = 0;
       graphics.setFont(hudFont);
       graphics.setColor(0x2424ff);
       graphics.setClip(x + 1, 30, menuWidth - 1, 67);
       graphics.drawString(menuLabels[menuTable[menuSet][menuIndex]], x + 2, 46, 20);
       graphics.drawString(menuLabels[menuTable[menuSet][(menuIndex + 1) % menuTable[menuSet].length]], x + 2, 57, 20);
       graphics.drawString(menuLabels[menuTable[menuSet][(menuIndex + 3) % menuTable[menuSet].length]], x + 2, 79, 20);
       graphics.drawString(menuLabels[menuTable[menuSet][(menuIndex + 4) % menuTable[menuSet].length]], x + 2, 90, 20);
       graphics.setColor(0xf338b8);
       graphics.fillRect(x + 1, 65, menuWidth - 1, 11);
       graphics.setFont(labelFont);
       graphics.setColor(0xffffff);
       graphics.drawString(menuLabels[menuTable[menuSet][(menuIndex + 2) % menuTable[menuSet].length]], x + 2, 68, 20);
   }

   /**
    * Each text helper resets the clip to the full screen and sets the small font first, because
    * drawRegion leaves the clip on its last region.
    */
   public final void drawText(String str, int x, int y) {
      graphics.setClip(0, 0, 128, 128);
      graphics.setFont(hudFont);
       graphics.drawString(str, x, y, 20);
   }

   public final void drawTextTo(String str, int x, int y, Graphics target) {
      target.setClip(0, 0, 128, 128);
       target.setFont(hudFont);
       target.drawString(str, x, y, 20);
   }

   /**
    * Anchor 17 is HCENTER|TOP, so y is the top of the text and x 64 the screen centre.
    */
   public final void drawCenteredText(String str, int y) {
      graphics.setClip(0, 0, 128, 128);
      graphics.setFont(hudFont);
       graphics.drawString(str, 64, y, 17);
   }

   /**
    * Anchor 24 is RIGHT|TOP, so x is the right edge of the text.
    */
   public final void drawRightAlignedText(String str, int x, int y) {
      graphics.setClip(0, 0, 128, 128);
      graphics.setFont(hudFont);
       graphics.drawString(str, x, y, 24);
   }

   /**
    * Draws a centred line from the text data with its top at y.
    */
   public final void drawLabel(int textId, int y) {
      graphics.setClip(0, 0, 128, 128);
      graphics.setFont(hudFont);
       graphics.drawString(getText(textId), 64, y, 17);
   }

   /**
    * Loads once: 360 cos values then 360 sin values, 4 bytes each (2880 bytes) from data slot 1
    * (id 3328), then releases the slot and frees it.
    */
   public final void loadTrig() {
      if (cosTable == null)
      {
         cosTable = new int[360];
         sinTable = new int[360];
         acquireItem(3328);
         refreshResources();
         byte[] raw = packedData[1];
         int pos = 0;
         for (int i = 0; i < 360; i++)
         {
            cosTable[i] = readInt(raw, pos);
            pos += 4;
         }
         for (int i = 0; i < 360; i++)
         {
            sinTable[i] = readInt(raw, pos);
            pos += 4;
         }
         releaseItem(3328);
         refreshResources();
      }
   }

   /**
    * Fixed-point square root by Newton iteration; the result is scaled by 1024.
    */
   static final int sqrt(long n) {
      // Inputs 0 and 1 come back unchanged rather than scaled by 1024, and negative inputs come
      // back as they are.
      if (n <= 1L) return (int) n;
      // Shifting by 20 makes the root 1024 times larger. For n 4, x runs 2560, 2099, 2048, 2048,
      // and the loop stops when the change is 10 or less, giving 2048.
      n <<= 20;
      long x = 1024, d2 = 0, d1 = 10, y = 1024; int i = 0;
      do
      {
         x = (x * x + n) / (x << 1); d2 = x - y; if (d2 < 0L) d2 = -d2; y = x;
      } while (d2 > d1 && i++ < 30);
      int r = (int) y; if (r < 0) r = -r; return r;
   }

   /**
    * Big-endian: high 0x01 and low 0xff give 511.
    */
   public static final int readShort(byte high, byte low) {
      return (low & 0xff) + ((high & 0xff) << 8);
   }

    /**
     * Returns the angle of (x, y) in 1/1024 radian units, 0 to fullTurn,
     * depending on the signs of the inputs.
     */
   static final int atan2(int x, int y) {
      // Angles count from the positive y axis toward positive x: (1, 0) gives quarterTurn and (0,
      // -1) gives halfTurn.
      if (y == 0)
      {
         if (x < 0) return 3 * quarterTurn;
         if (x > 0) return quarterTurn;
         return 0;
      }
      if (x == 0)
      {
         if (y < 0) return halfTurn;
         if (y > 0) return 0;
         return 0;
      }
      // The ratio |x|/|y| is scaled by 1024; x = y = 100 gives 1024, which atanSeries maps to 804,
      // and with y negative the result becomes 3216 - 804 = 2412.
      long numerator = x << 10, denominator = y;
      if (numerator < 0) numerator = -numerator; if (denominator < 0) denominator = -denominator;
      long angle = atanSeries(numerator / denominator);
      if (y < 0 && x > 0) angle = halfTurn - angle;
      if (y < 0 && x < 0) angle = halfTurn + angle;
      if (y > 0 && x < 0) angle = fullTurn - angle;
      return (int) angle;
   }

   static final long abs(long n) {
      if (n < 0) return -n;
      return n;
   }

    /**
     * Fixed-point arctangent (argument and result scaled by 1024) from its series;
     * large arguments use a quarter turn minus the series of the reciprocal.
     */
   private static final long atanSeries(long x) {
      // Below rangeLow it sums 1 - x^2/3 + x^4/5 - ... two terms per pass in the 1024 scale,
      // stopping once a term is 10 or less, and then multiplies by x.
      if (abs(x) < rangeLow)
      {
         long sum = 1024, xp = x * x >> 10, cp = 1, pow = sum, term;
         do
         {
            long p1 = pow * xp >> 10;
            long p2 = p1 * xp >> 10;
            pow = p2;
            cp += 2;
            long t1 = p1 / cp;
            cp += 2;
            term = p2 / cp;
            sum = sum - t1 + term;
         } while (term > iterLimit);
         return x * sum >> 10;
      }
      else if (abs(x) > rangeHigh)
      {
         // Above rangeHigh it uses a quarter turn minus atan of the reciprocal, with inv as 1/x in
         // the 1024 scale; sum starts at -1024, so sum times inv gives minus that arctangent.
         long sum = -(1024), inv = 1048576 / x, xp = inv * inv >> 10, cp = 1, pow = (1024), term;
         do
         {
            long p1 = pow * xp >> 10;
            long p2 = p1 * xp >> 10;
            pow = p2;
            cp += 2;
            long t1 = p1 / cp;
            cp += 2;
            term = p2 / cp;
            sum = sum + t1 - term;
         } while (term > iterLimit);
         if (inv > 0) return (sum * inv >> 10) + posQuarter;
         return (sum * inv >> 10) + negQuarter;
      }
      // Between the two bounds the ratio is taken as 1, giving an eighth turn.
      if (x < 0) return -eighthTurn;
      return eighthTurn;
   }

   /**
    * Wraps degrees into 0..359: 725 gives 5 and -30 gives 330.
    */
   static final int normalizeAngle(int angleDegrees) {
      while (angleDegrees >= 360) angleDegrees -= 360;
      while (angleDegrees < 0) angleDegrees += 360;
      return angleDegrees;
   }

   /**
    * Clips to the destination rectangle and offsets the whole image so the source corner lands
    * there; the clip stays set afterwards. Source (16, 20) drawn to (2, 115) places the image at
    * (-14, 95).
    */
   public final void drawRegion(int srcX, int srcY, int w, int h, int dstX, int dstY, Image image) {
       graphics.setClip(dstX, dstY, w, h);
       graphics.drawImage(image, dstX - srcX, dstY - srcY, 20);
   }

   /**
    * Same as drawRegion, but on the given Graphics.
    */
   public final void drawSpriteTo(int srcX, int srcY, int w, int h, int dstX, int dstY, Image image, Graphics target) {
       target.setClip(dstX, dstY, w, h);
       target.drawImage(image, dstX - srcX, dstY - srcY, 20);
   }

   /**
    * Same technique on backGraphics, which needs showNotify to have created the back buffer.
    */
   public final void blitTile(int srcX, int srcY, int w, int h, int dstX, int dstY, Image image) {
       backGraphics.setClip(dstX, dstY, w, h);
       backGraphics.drawImage(image, dstX - srcX, dstY - srcY, 20);
   }

   /**
    * Reads a big-endian int from four bytes, as the trig data stores them.
    */
   private static final int readInt(byte[] data, int offset) {
      return (data[offset++] & 0xff) << 24 |
             (data[offset++] & 0xff) << 16 |
             (data[offset++] & 0xff) << 8 |
             (data[offset++] & 0xff);
   }

   /**
    * Draws a framed banner with text 127 centred on the screen at y; its width is the text width
    * plus 12, measured on the first call and kept.
    */
   private final void drawBanner(int y, int color) {
      waiting = false;
      if (bannerWidth == 0)
      {
         bannerWidth = labelFont.stringWidth(getText(127));
         bannerWidth += 12;
      }
      int c = 64 - (bannerWidth >> 1);
      graphics.setClip(0, 0, 128, 128);
      graphics.setColor(0xffffff);
      graphics.fillRect(c, y - 2, bannerWidth + 1, 11);
      graphics.setColor(0);
      graphics.drawRect(c + 1, y - 1, bannerWidth - 2, 8);
      graphics.setFont(labelFont);
      graphics.drawString(getText(127), 64, y + 1, 17);
   }

}
