import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The record store "Raydata" and the pause by the phone. */
public class SaveTest extends Phone {
   /** A first run finds no store and makes one: no results, hole 1 saved, sound and music on. */
   @Test
   public void firstRunMakesAnEmptyRecord() throws Exception {
      toMenu();
      byte[] record = saved();
      // Bytes 0 to 57, then byte 58 with the flags. 3 means sound (bit 0) and music both on.
      assertEquals(59, record.length);
      for (int i = 0; i < 58; i++) {
         // -128 means no result. Bytes 18 and 19 and bytes 56 and 57 start at 0.
         assertEquals("byte " + i, i == 18 || i == 19 || i > 55 ? 0 : -128, record[i]);
      }
      assertEquals(3, record[58]);
   }

   /** Best results, the saved hole, scores, opponent scores and the sound stay between runs. */
   @Test
   public void savedDataStaysBetweenRuns() throws Exception {
      toMenu();
      game.records[3] = -119;
      game.records[18] = 5;
      game.scores[2] = 4;
      game.opponentStrokes[2] = 6;
      // Row 4 turns sound off and saves the record, so the second run reads all of these.
      choose(4);
      Run second = new Run(restart());
      second.waitState(3);
      byte[] records = (byte[]) second.get("records");
      assertEquals(-119, records[3]);
      assertEquals(5, records[18]);
      assertEquals(4, ((byte[]) second.get("scores"))[2]);
      assertEquals(6, ((byte[]) second.get("opponentStrokes"))[2]);
      assertFalse((Boolean) second.get("soundOn"));
   }

   /** While the record cannot be rewritten a notice shows, and any key tries again. */
   @Test
   public void noticeShowsWhileTheStoreCannotBeRewritten() throws Exception {
      toMenu();
      RecordStore store = RecordStore.openRecordStore("Raydata", false);
      // With record 1 gone, the game cannot rewrite the record at start and shows the notice
      // (state 13).
      store.deleteRecord(1);
      store.closeRecordStore();
      Run second = new Run(restart());
      second.waitState(13);
      pause(100);
      assertEquals(0x000000, pixel(2, 2));
      second.press(-5);
      second.waitState(13);
      // each failed try closed the store again, so the phone can remove it
      RecordStore.deleteRecordStore("Raydata");
      // The store is gone now, so the retry creates a new one and reaches the menu.
      second.press(-5);
      second.waitState(3);
      assertEquals(59, saved().length);
   }

   /** A hole's best result, stored minus 117, is replaced only by a lower one, and saved; the totals count the played holes. */
   @Test
   public void bestResultIsReplacedOnlyByALowerOne() throws Exception {
      toMenu();
      game.currentLevel = 1;
      GameFlow.playerStrokes = 3;
      game.recordHole();
      // A best result is stored as strokes minus 120: 3 strokes give -117, 2 give -118.
      assertEquals(-117, game.records[1]);
      GameFlow.playerStrokes = 5;
      game.recordHole();
      assertEquals(-117, game.records[1]);
      assertEquals(5, game.scores[1]);
      GameFlow.playerStrokes = 2;
      game.recordHole();
      assertEquals(-118, game.records[1]);
      assertEquals(-118, saved()[1]);
      // The scores are saved from byte 20 on, so scores[1] is byte 21.
      assertEquals(2, saved()[21]);
      assertEquals(-1, game.totalBest);
      // Only hole 1 has been played, so the total is its score alone.
      assertEquals(2, game.totalScore);
   }

   /** The phone pauses the game and resumes it where it was. */
   @Test
   public void pauseAndResumeKeepThePlace() throws Exception {
      toMenu();
      choose(3);
      waitState(5, 1000);
      press(-4);
      // Called straight from the test thread, as the phone would.
      CMidlet.instance.pauseApp();
      assertTrue(Game.paused);
      // While paused the key has no effect. With no frames running, press waits out its one-second
      // deadline.
      press(-4);
      assertEquals(1, game.displayLevel);
      // the frame loop stops while paused, and starts again on resume
      long frame = game.frameStart;
      pause(100);
      assertEquals(frame, game.frameStart);
      CMidlet.instance.startApp();
      assertFalse(Game.paused);
      press(-4);
      assertEquals(2, game.displayLevel);
      assertTrue(game.frameStart > frame);
      pause(100);
      assertEquals(5, game.state);
      // A pixel of the score table drawn after the resume.
      assertEquals(0xffffff, pixel(60, 20));
      // the course map, drawn on the back buffer, still shows after the resume
      press('5');
      choose(9);
      waitState(2, 2000);
      pause(100);
      assertEquals(0x114411, pixel(4, 4));
   }
}
