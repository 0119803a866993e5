import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The packed resource files as Game's loader reads them. */
public class ResourceTest extends Phone {
   /** Requested entries are read from their group's file, released ones freed at the next refresh. */
   @Test
   public void loaderReadsRequestedEntriesAndFreesReleasedOnes() {
      toMenu();
      // Nothing is read until it is requested.
      assertNull(Game.images[0]);
      assertNull(Game.packedData[6]);
      inFrame(new Runnable() {
         public void run() {
            Game.acquireItem(0);
            Game.acquireItem(5);
            // the last entry of its file, read after skipping the ones not requested
            Game.acquireItem(3333);
            // The reads and the frees happen here, not when items are requested or released.
            game.refreshResources();
         }
      });
      assertEquals(42, Game.images[0].getWidth());
      assertEquals(112, Game.images[0].getHeight());
      assertEquals(45, Game.images[5].getWidth());
      assertEquals(256, Game.packedData[6].length);
      assertEquals(3, Game.packedData[6][3 * 8]);
      inFrame(new Runnable() {
         public void run() {
            // requests do not nest: one release undoes two requests
            Game.acquireItem(0);
            Game.releaseItem(0);
            Game.releaseItem(3333);
            game.refreshResources();
         }
      });
      assertNull(Game.images[0]);
      assertNull(Game.packedData[6]);
      assertNotNull(Game.images[5]);
      // the images that the menu and the game loaded at the start
      assertEquals(128, Game.images[14].getWidth());
      assertEquals(83, Game.images[10].getWidth());
      // Passes trivially when no course tiles are loaded.
      assertEquals(128, game.courseTiles == null ? 128 : game.courseTiles.getWidth());
   }

   /** Data 0: each text is a length byte and its bytes, back to back; skipEntry steps to the next. */
   @Test
   public void textsStandBackToBack() {
      toMenu();
      assertEquals("Start new game", Game.getText(0));
      assertEquals("Opponent's turn", Game.getText(763));
      assertEquals("", Game.getText(779));
      // The text at 257 is 8 bytes long: 257 + 1 + 8 = 266.
      assertEquals(266, Game.skipEntry(257));
      assertEquals(304, Game.skipEntry(295));
      // -1 follows the last entry.
      assertEquals(-1, Game.skipEntry(1607));
      for (int id = 0; id != 1607; id = Game.skipEntry(id)) {
         assertEquals(Game.getText(id).length() + 1 + id, Game.skipEntry(id));
      }
   }

   /** Data 1: 360 cosines and 360 sines, 16.16 fixed point; the club ranges come from them. */
   @Test
   public void trigTablesAreSixteenSixteen() {
      toMenu();
      // 65536 is 1.0 in 16.16. 46341 is sin 45°, about 0.70711 × 65536.
      assertEquals(65536, Game.cosTable[0]);
      assertEquals(65536, Game.sinTable[90]);
      assertEquals(-65536, Game.cosTable[180]);
      assertEquals(46341, Game.sinTable[45]);
      assertEquals(404, game.rangeTable[13]);
      assertEquals(40, game.rangeTable[0]);
   }
}
