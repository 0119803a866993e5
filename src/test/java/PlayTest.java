/*
 * Drives the game through its menus and keys, and checks Game's fields, GameFlow's hole state and
 * the on-screen messages. Each test starts from the start screen and uses Phone's helpers to press
 * keys between frames and to wait for states. until, closeHelp, chooseLabel and holeOut build on
 * these: until polls a Check and closes any help page (state 7) that shows meanwhile, and holeOut
 * ends the player's hole by placing the ball at the target and maxing the power gauge. In these
 * tests, state 0 is play, 1 the swing, 2 the course map, 3 the main menu, 4 the in-game menu and 7
 * help.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Playing the game from its menus with the keys. */
public class PlayTest extends Phone {
   /** Waits for a condition that the game reaches by itself, closing the help pages that show on the way. */
   void until(String what, Check check, long ms) {
      long end = System.currentTimeMillis() + ms;
      while (!check.done()) {
         // Help pages can show by themselves in the middle of play and halt it, so each pass
         // closes one with '5'; otherwise conditions reached only after that page would time out.
         if (game.state == 7) {
            press('5');
         }
         // The message carries both the game state and GameFlow's state, so a timeout shows where
         // play stopped.
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("no " + what + ": game " + game.state + ", hole " + GameFlow.state);
         }
         pause(10);
      }
   }

   /**
    * Polled every 10 ms from the test thread while the game runs in the emulator's threads, so
    * done must only read fields.
    */
   interface Check {
      boolean done();
   }

   /** Hole 2 from the course map, to looking around. */
   void practiceHole() {
      toMenu();
      // Row 9 of the main menu opens the course map. Of the keys that follow, the first two '5's
      // show the panel and then clear the intro, '6' moves from hole index 0 to 1, and the last
      // '5' starts that hole.
      choose(9);
      waitState(2, 2000);
      press('5', '5', '6', '5');
      waitState(0, 3000);
      // GameFlow state 5 is looking around, the first step of a hole.
      waitFlow(5, 5000);
   }

   /** Closes a help page that shows by itself. */
   void closeHelp() {
      // Up to 4 s, since these pages show only after a delay; the assertion proves one '5' is
      // enough to leave.
      waitState(7, 4000);
      press('5');
      assertFalse(game.state == 7);
   }

   /** With the in-game menu open, moves to the row with the label and chooses it. */
   void chooseLabel(int label) {
      // Capped at ten presses of -2, so a label the menu lacks fails on the assertion instead of
      // looping forever; menuItem is the highlighted row's label, not its index.
      for (int i = 0; i < 10 && Game.menuItem() != label; i++) {
         press(-2);
      }
      assertEquals(label, Game.menuItem());
      press('5');
      pause(100);
   }

   /** The player's ball goes into the hole: placed at it, the power gauge stopped at its top. */
   void holeOut() {
      // activePlayer is -1 on the player's turn and 1 on the opponent's, so <= 0 waits for
      // GameFlow's aiming state (4) on the player's turn.
      until("aiming", new Check() {
         public boolean done() {
            return game.state == 0 && GameFlow.state == 4 && game.activePlayer <= 0;
         }
      }, 20000);
      // Both coordinates change in one event between frames, so no frame sees the ball half moved.
      inFrame(new Runnable() {
         public void run() {
            Game.player.posX = Game.player.targetX;
            Game.player.posY = Game.player.targetY;
         }
      });
      // '5' in aiming moves on to the swing.
      press('5');
      until("the swing", new Check() {
         public boolean done() {
            return game.state == 1 && GameFlow.swingState == 0;
         }
      }, 5000);
      press('5');
      // Setting the gauge to its maximum and pressing '5' in the same event leaves no frame that
      // could move the gauge in between.
      inFrame(new Runnable() {
         public void run() {
            GameFlow.powerGauge.value = GameFlow.powerGauge.maxValue;
            game.keyPressed('5');
         }
      });
      press('5');
   }

   /** New game resets the scores, the course map shows with hole 1 blinking, and hole 1 starts. */
   @Test
   public void newGameResetsTheScoresAndStartsHoleOneFromTheMap() throws Exception {
      toMenu();
      // Values the reset must overwrite; -128 is the empty value, as a first run's record shows.
      game.scores[3] = 5;
      game.records[18] = 7;
      choose(1);
      waitState(2, 2000);
      assertEquals(-128, game.scores[3]);
      assertEquals(0, game.currentLevel);
      int shown = 0, hidden = 0;
      // About 150 samples over half a second or more; seeing the red marker both on and off at
      // (20, 115) shows hole 1 blinks.
      for (int i = 0; i < 150; i++) {
         if (pixel(20, 115) == 0xff3333) {
            shown++;
         } else {
            hidden++;
         }
         pause(3);
      }
      assertTrue(shown > 0 && hidden > 0);
      waitState(0, 5000);
      assertEquals(0, game.currentLevel);
      // Byte 18 of the record is the saved hole, here index 0.
      assertEquals(0, saved()[18]);
   }

   /** Continue plays on at the saved hole. */
   @Test
   public void continuePlaysOnAtTheSavedHole() throws Exception {
      toMenu();
      // records[18] is the hole to resume, index 4, and scores[0] must survive the resume
      // unchanged.
      game.records[19] = 1;
      game.records[18] = 4;
      game.scores[0] = 3;
      choose(0);
      waitState(0, 6000);
      assertEquals(4, game.currentLevel);
      // gameMode is 1 for a continued round; a new round is 0, and the tutorial and the course map
      // are 2.
      assertEquals(1, Game.gameMode);
      assertEquals(3, game.scores[0]);
      assertEquals(4, saved()[18]);
   }

   /** After a finished round, continue starts a new one. */
   @Test
   public void continueAfterAFinishedRoundStartsANewOne() {
      toMenu();
      // Index 18 is past the last hole: the score table's last page starts at 14 and shows four,
      // so there are 18 holes, indexes 0 to 17.
      game.records[18] = 18;
      game.scores[0] = 3;
      choose(0);
      waitState(0, 6000);
      assertEquals(0, game.currentLevel);
      assertEquals(0, Game.gameMode);
      assertEquals(-128, game.scores[0]);
   }

   /** The tutorial shows each step's hint, only that step's keys work, and it ends at the menu. */
   @Test
   public void tutorialHintsEachStepAndEndsAtTheMenu() {
      toMenu();
      choose(2);
      waitState(0, 3000);
      assertEquals(2, Game.gameMode);
      until("the first hint", new Check() {
         public boolean done() {
            return game.messageActive && game.message.equals(Game.getText(443));
         }
      }, 8000);
      short angle = Game.player.angle;
      // Neither key belongs to this step: state stays 5 and the angle does not change.
      press('4', '5');
      assertEquals(5, GameFlow.state);
      assertEquals(angle, Game.player.angle);
      int view = GameFlow.scrollYTarget;
      // '2' scrolls the view up, so the target row gets smaller.
      press('2');
      assertTrue(GameFlow.scrollYTarget < view);
      assertEquals(Game.getText(411), game.message);
      press('5');
      waitFlow(4, 4000);
      assertEquals(Game.getText(364), game.message);
      byte club = game.club;
      press('1');
      assertEquals(club - 1, game.club);
      assertEquals(Game.getText(323), game.message);
      press('6');
      assertEquals(Game.getText(411), game.message);
      press('5');
      waitState(1, 1000);
      until("the swing hint", new Check() {
         public boolean done() {
            return Game.getText(525).equals(game.message);
         }
      }, 4000);
      press('5');
      assertEquals(Game.getText(557), game.message);
      press('5');
      assertEquals(Game.getText(641), game.message);
      press('5');
      assertFalse(game.messageActive);
      until("the shot", new Check() {
         public boolean done() {
            return GameFlow.playerStrokes == 1;
         }
      }, 3000);
      holeOut();
      waitState(3, 10000);
   }

   /** The course map shows its two panels, left and right pick a hole, '5' starts it, then the map. */
   @Test
   public void courseMapPicksAHoleAndShowsAgainAfterIt() {
      toMenu();
      choose(9);
      waitState(2, 2000);
      assertFalse(game.panelShown);
      press('5');
      assertTrue(game.panelShown);
      assertTrue(game.introPending);
      press('5');
      assertFalse(game.introPending);
      assertEquals(2, game.state);
      // '6' and -4 both move right and '4' moves left: hole index 0, 1, 2, then back to 1.
      press('6', -4, '4');
      assertEquals(1, game.currentLevel);
      press('5');
      waitState(0, 3000);
      assertEquals(1, game.currentLevel);
      assertEquals(2, Game.gameMode);
      closeHelp();
      press('5');
      closeHelp();
      holeOut();
      // A hole played from the map returns to the map with the same hole picked.
      waitState(2, 10000);
      assertEquals(1, game.currentLevel);
   }

   /** The hole's intro, looking around, aiming and the club, the swing, then the opponent's turn. */
   @Test
   public void aHoleIsAimedAndSwungAndTheOpponentPlaysBetween() {
      toMenu();
      game.records[19] = 1;
      choose(1);
      waitState(0, 6000);
      until("the hole's number", new Check() {
         public boolean done() {
            return "Hole 1".equals(game.infoText);
         }
      }, 1000);
      assertEquals("Par 4", game.subtitle);
      closeHelp();
      int view = GameFlow.scrollYTarget;
      // '2' twice scrolls up; then '8' twice scrolls back and '5' ends looking around.
      press('2', '2');
      assertTrue(GameFlow.scrollYTarget < view);
      press('8', '8', '5');
      closeHelp();
      assertEquals(4, GameFlow.state);
      short angle = Game.player.angle;
      press('6');
      assertTrue(angle != Game.player.angle);
      byte club = game.club;
      // '1' lowers the club by one and '3' raises it back.
      press('1');
      assertEquals(club - 1, game.club);
      press('3');
      assertEquals(club, game.club);
      press('5');
      closeHelp();
      assertEquals(1, game.state);
      // Three presses 200 ms apart carry the swing through until the ball flies (GameFlow state
      // 3).
      press('5');
      pause(200);
      press('5');
      pause(200);
      press('5');
      until("the flight", new Check() {
         public boolean done() {
            return GameFlow.state == 3;
         }
      }, 3000);
      // GameFlow 15 with activePlayer 1 is the opponent's turn, which runs by itself until the
      // player aims again.
      until("the opponent's turn", new Check() {
         public boolean done() {
            return game.activePlayer == 1 && GameFlow.state == 15;
         }
      }, 20000);
      assertEquals("Rival ", game.infoText);
      assertEquals("Stroke 1", game.subtitle);
      until("the player's turn", new Check() {
         public boolean done() {
            return game.activePlayer == -1 && GameFlow.state == 4;
         }
      }, 20000);
      assertEquals("Player", game.infoText);
      assertEquals("Stroke 2", game.subtitle);
   }

   /** The in-game menu's rows: resume, sound, help, view the green, look around, aim, swing. */
   @Test
   public void inGameMenuRowsDoWhatTheySay() {
      practiceHole();
      closeHelp();
      // '5' ends looking around; aiming then shows its own help page first.
      press('5');
      closeHelp();
      softKey();
      waitState(4, 1000);
      // As in the main menu, the sound row leaves the menu open, with the highlight on row 1.
      chooseLabel(2);
      assertFalse(Game.soundOn);
      assertTrue(Game.menuActive);
      assertEquals(1, Game.menuItem());
      chooseLabel(10);
      waitState(7, 1000);
      press('5');
      waitState(0, 1000);
      softKey();
      chooseLabel(3);
      waitState(0, 1000);
      softKey();
      // Label 16 views the green (GameFlow 14); '8' returns to aiming.
      chooseLabel(16);
      assertEquals(14, GameFlow.state);
      press('8');
      assertEquals(4, GameFlow.state);
      softKey();
      chooseLabel(11);
      assertEquals(5, GameFlow.state);
      assertEquals("Look around", game.infoText);
      press('5');
      waitFlow(4, 3000);
      softKey();
      chooseLabel(7);
      assertEquals(0, game.state);
      assertEquals("Aim: 4 or 6", game.infoText);
      softKey();
      chooseLabel(9);
      waitState(1, 1000);
      closeHelp();
      softKey();
      waitState(4, 1000);
      // Resume from the menu opened during the swing returns to the swing, not to aiming.
      chooseLabel(3);
      waitState(1, 1000);
   }

   /** The in-game menu's main menu, course map and quit rows. */
   @Test
   public void inGameMenuLeavesForTheMainMenuTheCourseMapAndQuits() throws Exception {
      practiceHole();
      closeHelp();
      press('5');
      closeHelp();
      softKey();
      // Label 6 goes to the main menu, where continue resumes the practice hole.
      chooseLabel(6);
      waitState(3, 1000);
      game.records[19] = 1;
      choose(0);
      waitState(0, 6000);
      waitFlow(5, 5000);
      press('5');
      waitFlow(4, 4000);
      softKey();
      // Label 13 goes to the course map, which keeps gameMode 2.
      chooseLabel(13);
      waitState(2, 1000);
      assertEquals(2, Game.gameMode);
      press('6', '5');
      waitState(0, 3000);
      waitFlow(5, 5000);
      press('5');
      waitFlow(4, 4000);
      softKey();
      chooseLabel(4);
      assertEnded();
   }

   /** Each step's help page shows by itself the first time, and '0' shows it again. */
   @Test
   public void eachStepShowsItsHelpPageFirstAndOnZero() {
      practiceHole();
      // Pages 0, 1 and 2 belong to looking around, aiming and the swing.
      waitState(7, 4000);
      assertEquals(0, Game.pageIndex);
      press('5');
      press('0');
      waitState(7, 1000);
      assertEquals(0, Game.pageIndex);
      // '6' leaves the page opened by '0', back to play.
      press('6');
      waitState(0, 1000);
      press('5');
      waitState(7, 4000);
      assertEquals(1, Game.pageIndex);
      // '5' closes the page and '0' opens it again on the same page.
      press('5', '0');
      assertEquals(1, Game.pageIndex);
      assertEquals(7, game.state);
      // The first '5' closes help and the second ends aiming, so the swing's page shows next.
      press('5', '5');
      waitState(7, 4000);
      assertEquals(2, Game.pageIndex);
      press('5', '0');
      assertEquals(2, Game.pageIndex);
      press('5');
      waitState(1, 1000);
   }
}
