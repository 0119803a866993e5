import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet {
   static Game game = null;
   static CMidlet instance;

   public CMidlet() {
      instance = this;
      game = new Game();
   }

   public final void startApp() {
      // resume runs before the game thread starts, and a new thread is started on every startApp
      // call.
      game.resume();
      new Thread(game).start();
   }

   protected final void pauseApp() {
      game.pause();
   }

   protected final void destroyApp(boolean unconditional) {
      // Clears the display before notifying destruction.
      Display.getDisplay(this).setCurrent(null);
      this.notifyDestroyed();
   }
}
