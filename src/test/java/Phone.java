import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.function.IntBinaryOperator;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.runner.RunWith;

/**
 * What a player does with the phone in a test: keys through the emulator's event queue, the soft
 * key, waiting for the game to get somewhere, and looking at the screen.
 */
@RunWith(EmulatorRunner.class)
public abstract class Phone {
   /**
    * Phone is loaded by the MIDlet's class loader, so this is the running game's own object.
    */
   protected Game game = CMidlet.game;

   /** Key presses, each pressed and released in the emulator's event thread, between two frames. */
   protected void press(final int... keys) {
      for (final int key : keys) {
         inFrame(new Runnable() {
            public void run() {
               // Both happen in one event, so the game sees a whole key press within a single
               // frame.
               game.keyPressed(key);
               game.keyReleased(key);
            }
         });
      }
   }

   /** The soft key: the emulator hands the soft key's command to the game's command listener. */
   protected void softKey() {
      inFrame(new Runnable() {
         public void run() {
            // The game serves as both the displayable and the command listener.
            game.commandAction(game.actionCommand, game);
         }
      });
   }

   /**
    * Runs the steps in the emulator's event thread between two frames of the game, and returns once
    * two more frames have run (or after a second, when the game no longer runs).
    */
   protected void inFrame(final Runnable steps) {
      // An array, so the event-thread Runnable can report back.
      final boolean[] ran = {false};
      Display.getDisplay(CMidlet.instance).callSerially(new Runnable() {
         public void run() {
            steps.run();
            ran[0] = true;
         }
      });
      // One deadline covers both the wait for the steps and the two frames.
      long end = System.currentTimeMillis() + 1000;
      while (!ran[0] && System.currentTimeMillis() < end) {
         pause(2);
      }
      // Two frame starts are awaited because the first may have begun before the steps ran. After
      // the second, at least one whole frame has seen their effect.
      for (int frames = 0; frames < 2; frames++) {
         long frame = game.frameStart;
         while (game.frameStart == frame && System.currentTimeMillis() < end) {
            pause(2);
         }
      }
   }

   protected static void pause(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   /** Waits up to the time given for the game's state, and fails when it does not come. */
   protected void waitState(int state, long ms) {
      long end = System.currentTimeMillis() + ms;
      while (game.state != state) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("game state " + game.state + ", expected " + state);
         }
         pause(10);
      }
   }

   /** Waits for GameFlow's state, the play of a hole. */
   protected void waitFlow(int state, long ms) {
      long end = System.currentTimeMillis() + ms;
      while (GameFlow.state != state) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("hole state " + GameFlow.state + ", expected " + state);
         }
         pause(10);
      }
   }

   /** From the start to the main menu, as a player sees it. */
   protected void toMenu() {
      // 10 seconds covers loading and the 3-second info screen.
      waitState(3, 10000);
      pause(100);
   }

   /** Opens the main menu box, moves the highlight to the row and chooses it. */
   protected void choose(int row) {
      // When the box is closed, the first key only opens it.
      if (!Game.menuActive) {
         press(-2);
      }
      // The highlight wraps, so stepping down always reaches any row.
      while (Game.menuItemIndex() != row) {
         press(-2);
      }
      // -5 chooses the highlighted row.
      press(-5);
      pause(100);
   }

   /** The colour of the screen's pixel (x, y), 0xRRGGBB, as the emulator shows it. */
   protected static int pixel(int x, int y) {
      // Reached through a system property with a JDK type, because the runner's classes come from
      // a different class loader.
      return ((IntBinaryOperator) System.getProperties().get("screen")).applyAsInt(x, y);
   }

   /** The game's save record, as the record store holds it. */
   protected static byte[] saved() throws Exception {
      // false: the store is not created here. With no store this throws instead of returning null.
      RecordStore store = RecordStore.openRecordStore("Raydata", false);
      try {
         return store.getRecord(1);
      } finally {
         // Closed again, because MIDP deletes a record store only when it is not open.
         store.closeRecordStore();
      }
   }

   /** Starts the game again with the same record store; returns the new run's class loader. */
   @SuppressWarnings("unchecked")
   protected static ClassLoader restart() throws Exception {
      // The restart runs in the runner's class loader, where the emulator is held.
      return ((Callable<ClassLoader>) System.getProperties().get("restart")).call();
   }

   /** The MIDlet that the emulator runs now: CMidlet until the game ends. */
   @SuppressWarnings("unchecked")
   protected static Object running() throws Exception {
      return ((Callable<Object>) System.getProperties().get("midlet")).call();
   }

   /** The game has ended: the emulator runs another MIDlet (its launcher). */
   protected static void assertEnded() throws Exception {
      long end = System.currentTimeMillis() + 2000;
      // The game gets 2 seconds to exit.
      while (running() == CMidlet.instance && System.currentTimeMillis() < end) {
         pause(20);
      }
      if (running() == CMidlet.instance) {
         throw new AssertionError("the game still runs");
      }
   }

   /** The game of a second run, which has its own class loader, reached by reflection. */
   protected static class Run {
      final Object game;

      final MIDlet midlet;

      Run(ClassLoader loader) throws Exception {
         // The CMidlet named in this file belongs to the first run's loader, so the second run's
         // fields can only be reached by reflection.
         Field field = loader.loadClass("CMidlet").getDeclaredField("game");
         field.setAccessible(true);
         game = field.get(null);
         field = loader.loadClass("CMidlet").getDeclaredField("instance");
         field.setAccessible(true);
         midlet = (MIDlet) field.get(null);
      }

      Object get(String name) throws Exception {
         Field field = game.getClass().getDeclaredField(name);
         field.setAccessible(true);
         return field.get(game);
      }

      void waitState(int state) throws Exception {
         long end = System.currentTimeMillis() + 10000;
         // The field is a byte, which Field.get returns boxed as a Byte.
         while (((Byte) get("state")).byteValue() != state) {
            if (System.currentTimeMillis() > end) {
               throw new AssertionError("second run in state " + get("state") + ", expected " + state);
            }
            pause(10);
         }
      }

      void press(final int key) throws Exception {
         final Method pressed = game.getClass().getDeclaredMethod("keyPressed", int.class);
         pressed.setAccessible(true);
         Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
               try {
                  // Only pressed, never released.
                  pressed.invoke(game, key);
               } catch (Exception e) {
                  throw new RuntimeException(e);
               }
            }
         });
         // A fixed pause in place of waiting for frames, since a second run's frames are not
         // tracked.
         pause(60);
      }
   }
}
