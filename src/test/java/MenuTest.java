import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The start, the main menu's rows and the rules of the menus. */
public class MenuTest extends Phone {
   /** Loading, the 3-second info screen, then the main menu with the bouncing ball. */
   @Test
   public void startShowsTheInfoScreenThenTheMainMenu() {
      // State 8 is the info screen. The 100 ms pause lets a frame of it be drawn before the pixel
      // is read.
      waitState(8, 5000);
      long shown = System.currentTimeMillis();
      pause(100);
      assertEquals(0xf338b8, pixel(2, 2));
      toMenu();
      // The clock starts only once state 8 has been seen, so 2800 leaves a margin below the 3
      // seconds for polling and frame timing.
      assertTrue(System.currentTimeMillis() - shown >= 2800);
      assertEquals(0x44bb44, pixel(2, 2));
      assertEquals(0xffffff, pixel(82, 93));
      Set<Integer> frames = new HashSet<Integer>();
      // 20 samples 25 ms apart cover about half a second. Seeing more than one ball frame means
      // the ball is animated.
      for (int i = 0; i < 20; i++) {
         frames.add((int) game.ball.frame);
         pause(25);
      }
      assertTrue(frames.size() > 1);
   }

   /** Any key opens the menu box, up and down move the highlight, the soft key chooses. */
   @Test
   public void menuKeysMoveTheHighlightAndTheSoftKeyChooses() {
      toMenu();
      press('0');
      assertTrue(Game.menuActive);
      assertEquals(1, Game.menuItemIndex());
      // -2 and '8' each move the highlight down one row: 1 to 3.
      press(-2, '8');
      assertEquals(3, Game.menuItemIndex());
      // -1 and '2' move it up. Four steps up from 3 wrap past the top: 3, 2, 1, 0, 9.
      press(-1, '2', '2', '2');
      assertEquals(9, Game.menuItemIndex());
      // From 9 one row up is 8, About, which opens as state 6.
      press('2');
      softKey();
      waitState(6, 1000);
      assertFalse(Game.menuActive);
   }

   /** The row under the highlight decides; row 5 of the main menu does nothing. */
   @Test
   public void theHighlightedRowDecidesAndRowFiveDoesNothing() {
      toMenu();
      // Row 5 leaves the game in the main menu (state 3) and closes the box.
      choose(5);
      pause(100);
      assertEquals(3, game.state);
      assertFalse(Game.menuActive);
      // the menu opens again at the row last chosen
      choose(8);
      waitState(6, 1000);
   }

   /** The score table shows four holes from the first, left and right browse, any other key leaves. */
   @Test
   public void scoreTableBrowsesFourHolesAtATime() {
      toMenu();
      choose(3);
      waitState(5, 1000);
      // The table starts at hole 0, and -4 moves it forward.
      assertEquals(0, game.displayLevel);
      press(-4);
      assertEquals(1, game.displayLevel);
      press('4', -3);
      assertEquals(0, game.displayLevel);
      // More presses than needed: the first shown hole stops at 14, so the last page shows holes
      // 14 to 17.
      for (int i = 0; i < 16; i++) {
         press('6');
      }
      assertEquals(14, game.displayLevel);
      assertEquals(70, game.totalPar);
      press('5');
      waitState(3, 1000);
   }

   /** The sound row's label flips, the menu stays open and the choice is saved. */
   @Test
   public void soundRowFlipsItsLabelAndIsSaved() throws Exception {
      toMenu();
      // Bit 0 of byte 58 holds the sound setting.
      assertEquals(1, saved()[58] & 1);
      choose(4);
      assertFalse(Game.soundOn);
      assertTrue(Game.menuActive);
      // The row shows label 1 while sound is off and label 2 while it is on.
      assertEquals(1, Game.menuItem());
      assertEquals("Sound: off", Game.getText(31).trim());
      assertEquals(0, saved()[58] & 1);
      // '5' chooses a row as well as the soft key.
      press('5');
      pause(100);
      assertTrue(Game.soundOn);
      assertEquals(2, Game.menuItem());
      assertEquals(1, saved()[58] & 1);
   }

   /** Help from the main menu has four pages, left and right browse, '5' leaves. */
   @Test
   public void helpHasFourPagesAndFiveLeaves() {
      toMenu();
      choose(7);
      waitState(7, 1000);
      assertEquals(0, Game.pageIndex);
      // -4, '6' and -2 each turn a page forward: 0 to 3.
      press(-4, '6', -2);
      assertEquals(3, Game.pageIndex);
      press(-3);
      assertEquals(2, Game.pageIndex);
      press('5');
      waitState(3, 1000);
      // right past the last page leaves as well
      choose(7);
      waitState(7, 1000);
      // Three presses reach page 3, and the fourth leaves.
      press('6', '6', '6', '6');
      waitState(3, 1000);
   }

   /** About has three pages, then the main menu. */
   @Test
   public void aboutShowsThreePagesThenTheMenu() {
      toMenu();
      choose(8);
      waitState(6, 1000);
      // -5, '6' and '8' turn forward, '4' turns back, and -2 on the last page leaves.
      press(-5);
      assertEquals(1, game.aboutPage);
      press('4');
      assertEquals(0, game.aboutPage);
      press('6', '8');
      assertEquals(2, game.aboutPage);
      assertEquals(6, game.state);
      press(-2);
      waitState(3, 1000);
   }

   /** Quit from the main menu ends the MIDlet. */
   @Test
   public void quitEndsTheGame() throws Exception {
      toMenu();
      // Both sides are the same object when the game runs, so identity is enough.
      assertTrue(running() == CMidlet.instance);
      choose(6);
      assertEnded();
   }
}
