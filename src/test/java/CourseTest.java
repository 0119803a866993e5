import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The rules a hole rests on, played with the game's own GameFlow and Projectile: the frame loop is
 * stopped and the test runs the hole's steps itself, with the waits between them cut short. The
 * shots are the opponent's (hole 1 has no wind for it), whose turns follow one another once the
 * player has holed.
 */
public class CourseTest extends Phone {
   /** The view closed in on the green while an opponent's ball was in the air. */
   boolean closedInFlight;

   /** Hole 1 started as the game starts it, the frame loop stopped. */
   void hole(int level) {
      toMenu();
      // The pause lets only the test's own steps move the hole on.
      Game.paused = true;
      pause(50);
      game.currentLevel = (byte) level;
      game.activePlayer = -1;
      Game.gameMode = 1;
      GameFlow.startLevel((byte) level);
      step();
   }

   /** One step of the hole as a frame runs it, its timers run out. */
   static void step() {
      GameFlow.startTime = 0;
      GameFlow.restTime = 0;
      GameFlow.lastMoveTime = 0;
      GameFlow.holdTime = 0;
      Game.player.lastTick = 0;
      Game.opponent.lastTick = 0;
      GameFlow.tick();
   }

   /**
    * Plays opponent turns with the shots (club, angle, gauge level), the next from where the last
    * ended, until one holes or the shots run out; returns the hole states each turn went through.
    */
   String turns(int[][] shots) {
      GameFlow.playerHoled = true;
      GameFlow.state = 4;
      game.activePlayer = 0;
      // With -1 the first step plays shot 0.
      GameFlow.opponentShot = -1;
      GameFlow.opponentClubs = new byte[shots.length];
      GameFlow.opponentAngles = new short[shots.length];
      GameFlow.opponentGaugeLevels = new byte[shots.length];
      for (int i = 0; i < shots.length; i++) {
         GameFlow.opponentClubs[i] = (byte) shots[i][0];
         GameFlow.opponentAngles[i] = (short) shots[i][1];
         GameFlow.opponentGaugeLevels[i] = (byte) shots[i][2];
      }
      StringBuilder states = new StringBuilder();
      // The steps are capped so that a turn that never ends cannot hang the test.
      for (int i = 0; i < 20000 && !GameFlow.opponentHoled; i++) {
         step();
         closedInFlight |= GameFlow.state == 17 && Game.opponent.closeView;
         // Each state is recorded as 'a' + state, with repeats merged. For example, "prlse" is 15,
         // 17, 11, 18, 4.
         if (states.length() == 0 || states.charAt(states.length() - 1) != 'a' + GameFlow.state) {
            states.append((char) ('a' + GameFlow.state));
         }
         if (GameFlow.state == 7 || GameFlow.state == 8) {
            pause(10);
         }
         // The loop stops once the last shot's turn has ended, back in state 4 on the opponent.
         if (GameFlow.state == 4 && game.activePlayer == 0 && GameFlow.opponentShot == shots.length - 1) {
            break;
         }
      }
      return states.toString();
   }

   /** One opponent shot from (x, y). */
   String shot(int x, int y, int club, int angle, int gauge) {
      Projectile ball = Game.opponent;
      // Setting resetX and resetY too means a penalty puts the ball back at (x, y).
      ball.posX = ball.resetX = (short) x;
      ball.posY = ball.resetY = (short) y;
      // The lie is taken from the tile, so the shot is played from that terrain.
      ball.lie = GameFlow.tileAt(ball);
      // Penalties are reset, so each shot counts them alone.
      GameFlow.opponentPenalties = 0;
      return turns(new int[][] {{club, angle, gauge}});
   }

   void at(int x, int y) {
      assertEquals(x, Game.opponent.posX);
      assertEquals(y, Game.opponent.posY);
   }

   /** Rough and bunker stop the ball where it lands, with no roll. */
   @Test
   public void roughAndBunkerStopTheBall() {
      hole(0);
      // From the rough the ball stops, while the fairway shot further down adds states 19 and 20
      // and a second landing.
      assertEquals("prlse", shot(40, 500, 1, 180, 2));
      at(18, 500);
      assertEquals("Rough", game.infoText);
      assertEquals("prlse", shot(352, 600, 1, 270, 5));
      at(352, 566);
      assertEquals("Bunker", game.infoText);
      // the same shot from the fairway rolls on after landing
      assertEquals("prlstulse", shot(352, 620, 1, 270, 5));
   }

   /** Water splashes, and past the map's edge is out of bounds: the ball goes back where it was hit, a stroke is added. */
   @Test
   public void waterAndOutOfBoundsPutTheBallBackWithAStroke() {
      hole(0);
      assertEquals("prise", shot(200, 480, 1, 180, 2));
      String[] messages = {"  Water ", "Out of bounds"};
      int[][] shots = {{200, 480, 2}, {40, 500, 5}};
      for (int i = 0; i < 2; i++) {
         shot(shots[i][0], shots[i][1], 1, 180, shots[i][2]);
         at(shots[i][0], shots[i][1]);
         assertEquals(messages[i], game.infoText);
         assertEquals("Penalty +1", game.subtitle);
         assertEquals(1, GameFlow.opponentPenalties);
      }
   }

   /** Low through the trees the ball drops to a free spot; clubs 3 to 5 are not stopped by them. */
   @Test
   public void treesDropTheBallButNotForClubsThreeToFive() {
      hole(0);
      // A low shot into the trees goes through states 7 and 12.
      assertEquals("prhm", shot(416, 700, 1, 90, 2).substring(0, 4));
      at(416, 704);
      assertEquals("Fairway", game.infoText);
      shot(416, 700, 4, 90, 2);
      at(416, 725);
      assertEquals(5, GameFlow.tileAt(Game.opponent));
      assertEquals("Tree", game.infoText);
   }

   /** A slope pushes the ball its way; the tee's terrain adds a gauge step. */
   @Test
   public void slopesPushAndTheTeeAddsAGaugeStep() {
      hole(0);
      // straight north over the slopes to the north-east and east, the ball ends further east
      shot(290, 420, 1, 270, 8);
      at(428, 390);
      shot(256, 700, 1, 270, 2);
      at(256, 682);
      shot(256, 800, 1, 270, 2);
      at(256, 775);
   }

   /** On the green the view closes in and the club is the putter; a shot coming down on it closes in while in the air. */
   @Test
   public void onTheGreenTheViewClosesInWithThePutter() {
      hole(0);
      Projectile ball = Game.player;
      ball.posX = 300;
      ball.posY = 150;
      ball.lie = GameFlow.tileAt(ball);
      assertEquals(4, ball.lie);
      GameFlow.state = 4;
      game.activePlayer = -1;
      GameFlow.phase = 1;
      step();
      assertTrue(ball.closeView);
      assertEquals(0, game.club);
      assertEquals(0, game.rangeTable[game.club] - 40);
      hole(0);
      shot(184, 355, 10, 295, 8);
      assertEquals(4, Game.opponent.lie);
      assertTrue(closedInFlight);
   }

   /** The result of a hole by strokes over par, and the saved hole outside practice. */
   @Test
   public void holingShowsTheResultByStrokesOverPar() {
      hole(0);
      String[] results = {"Hole in one!", "Eagle", "Birdie", "Par", "Bogey", "Double bogey", "+3"};
      for (int strokes = 1; strokes <= 7; strokes++) {
         GameFlow.playerStrokes = (byte) strokes;
         GameFlow.cheer = false;
         // On hole 1, 4 strokes give "Par". Only 4 strokes or fewer cheer.
         Game.player.finishHole((byte) 0);
         assertEquals(results[strokes - 1], GameFlow.resultMessage.trim());
         assertEquals(strokes <= 4, GameFlow.cheer);
         assertEquals(6, GameFlow.state);
      }
      // A finished hole outside practice is saved. Mode 2 leaves the record untouched.
      assertEquals(1, game.records[18]);
      game.records[18] = 0;
      Game.gameMode = 2;
      Game.player.finishHole((byte) 0);
      assertEquals(0, game.records[18]);
   }

   /** Holing shows the result, and "a new record" when it beats the hole's best; then the other plays on. */
   @Test
   public void holingBeatsTheRecordAndTheOpponentPlaysOn() {
      hole(0);
      game.records[0] = -117 + 1;
      GameFlow.playerStrokes = 4;
      Game.player.finishHole((byte) 0);
      GameFlow.playerHoled = true;
      step();
      assertEquals("Par", game.infoText);
      assertEquals("New record score!", game.subtitle);
      // the opponent has not holed: its turn comes next
      assertEquals(4, GameFlow.state);
      step();
      // The next step hands the turn to the opponent.
      assertEquals(15, GameFlow.state);
      assertEquals(1, game.activePlayer);
      // a result no better than the best has no new record
      hole(0);
      game.records[0] = -117;
      GameFlow.playerStrokes = 5;
      Game.player.finishHole((byte) 0);
      step();
      assertEquals("Bogey", game.infoText);
      assertEquals(null, game.subtitle);
   }

   /** Every variant of the opponent's shots on every hole ends in the hole on its last shot. */
   @Test
   public void everyOpponentVariantHolesOnItsLastShot() {
      hole(0);
      for (int level = 0; level < 18; level++) {
         game.currentLevel = (byte) level;
         List<String> seen = new ArrayList<String>();
         // startLevel can return the same variant again, so the test allows up to 60 draws to meet
         // all three.
         for (int draw = 0; draw < 60 && seen.size() < 3; draw++) {
            GameFlow.startLevel((byte) level);
            // Variants are told apart by their clubs and angles.
            String variant = java.util.Arrays.toString(GameFlow.opponentClubs) + java.util.Arrays.toString(GameFlow.opponentAngles);
            if (seen.contains(variant)) {
               continue;
            }
            seen.add(variant);
            int count = GameFlow.opponentClubs.length;
            int[][] shots = new int[count][];
            for (int i = 0; i < count; i++) {
               shots[i] = new int[] {GameFlow.opponentClubs[i], GameFlow.opponentAngles[i], GameFlow.opponentGaugeLevels[i]};
            }
            assertEquals(count, game.opponentStrokes[level]);
            // Each variant must have the opponent's stroke count for the level and be within one
            // of par.
            assertTrue(Math.abs(count - game.parValues[level]) <= 1);
            turns(shots);
            assertTrue("hole " + (level + 1) + " " + variant, GameFlow.opponentHoled);
            // The last shot must be the one that holes.
            assertEquals(count - 1, GameFlow.opponentShot);
         }
         assertEquals(3, seen.size());
      }
   }

   /** The player holes the hole in the strokes after the opponent; the frames run again to the table. */
   void bothHoled(int level, int strokes) {
      hole(level);
      game.state = 0;
      GameFlow.playerStrokes = (byte) strokes;
      Game.player.finishHole((byte) 0);
      GameFlow.playerHoled = true;
      GameFlow.opponentHoled = true;
      game.resume();
      // The test waits up to 8 seconds for the score table.
      waitState(5, 8000);
   }

   /** When both have holed: the score table, then the course map and the next hole. */
   @Test
   public void bothHoledShowsTheTableThenTheNextHole() throws Exception {
      bothHoled(0, 4);
      assertEquals(2, Game.menuMode);
      assertEquals(4, game.scores[0]);
      assertEquals(1, saved()[18]);
      press('5');
      waitState(2, 1000);
      waitState(0, 6000);
      assertEquals(1, game.currentLevel);
   }

   /** After hole 18 the round's summary shows over the score table; then the main menu. */
   @Test
   public void theRoundEndsWithTheSummaryThenTheMenu() throws Exception {
      bothHoled(17, 5);
      assertTrue(Game.summaryShown);
      assertEquals(18, saved()[18]);
      pause(100);
      // A white pixel here shows the summary drawn over the table.
      assertEquals(0xffffff, pixel(60, 30));
      press('5');
      assertFalse(Game.summaryShown);
      assertEquals(5, game.state);
      press('5');
      waitState(3, 1000);
      assertEquals(0, game.currentLevel);
   }
}
