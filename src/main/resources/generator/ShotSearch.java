import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the opponent's shots by playing them with the game's own classes. Generator starts the game
 * in MicroEmulator and calls search in the MIDlet's class loader once the main menu shows; for each
 * hole and variant, every turn tries clubs, angles and gauge levels through GameFlow.tick, as the
 * opponent's turns run after the player has holed, and keeps the shot that ends nearest the hole
 * without a penalty, until a shot holes.
 */
public class ShotSearch {
   static Game game;
   static List<Object[]> saved;

   public static String search() throws Exception {
      game = CMidlet.game;
      // State 3 is the main menu.
      while (game.state != 3) {
         Thread.sleep(20);
      }
      // The frame loop stops painting; the search plays the holes from this thread.
      Game.paused = true;
      // The sleep gives a frame already running time to finish before fields are changed.
      Thread.sleep(200);
      StringBuilder out = new StringBuilder();
      for (int hole = 0; hole < 18; hole++) {
         for (int variant = 0; variant < 3; variant++) {
            List<int[]> shots = play(hole, variant);
            out.append(hole + 1).append(' ').append(variant + 1);
            for (int[] shot : shots) {
               out.append(' ').append(shot[0]).append(',').append(shot[1]).append(',').append(shot[2]);
            }
            out.append('\n');
            System.err.println("hole " + (hole + 1) + " par " + game.parValues[hole] + " variant " + (variant + 1) + ": " + shots.size() + " shots");
         }
      }
      return out.toString();
   }

   /**
    * The shots of one variant: each turn takes the shot that ends nearest the hole. Only a putt may
    * hole, and variant v first takes v putts that stop a little short on the green, so the variants come out near par.
    */
   static List<int[]> play(int hole, int variant) throws Exception {
      // This means variant 0 takes no short putts and variant 2 takes two.
      int shortPutts = variant;
      game.currentLevel = (byte) hole;
      Game.gameMode = 1;
      GameFlow.startLevel((byte) hole);
      // The player has holed, so the opponent's turns follow one another.
      GameFlow.playerHoled = true;
      GameFlow.opponentHoled = false;
      GameFlow.state = 4;
      game.activePlayer = 0;
      List<int[]> shots = new ArrayList<int[]>();
      // The search allows at most 9 shots per variant and throws if none of them holes.
      while (shots.size() < 9) {
         // Every candidate is played from this saved state, so each one starts at the same spot.
         save();
         List<int[]> ranked = new ArrayList<int[]>();
         Projectile ball = Game.opponent;
         int dx = ball.targetX - ball.posX, dy = ball.targetY - ball.posY;
         int direct = (int) Math.round(Math.toDegrees(Math.atan2(dy, dx)));
         boolean green = GameFlow.tileAt(ball) == 4;
         // On the green only club 0 is tried. Elsewhere clubs 1-13 are tried.
         for (int club = green ? 0 : 1; club <= (green ? 0 : 13); club++) {
            for (int gauge = 1; gauge <= 9; gauge++) {
               // A short putt may go any way; other shots turn a little from the hole for the wind.
               for (int turn = -16; turn <= (green && shortPutts > 0 ? 343 : 16); turn += green ? 1 : 4) {
                  int[] shot = {club, Game.normalizeAngle(direct + turn), gauge, 0};
                  restore();
                  shot[3] = turn(shot);
                  boolean stays = shot[3] <= 0 || GameFlow.tileAt(Game.opponent) == 4;
                  // A short putt must stay on the green and more than 24 from the hole. Any other
                  // putt must hole or stay on the green, and a shot off the green counts only if
                  // it does not hole.
                  if (green && shortPutts > 0 ? shot[3] > 24 && stays : shot[3] > 0 && (stays || !green) || shot[3] == 0 && green) {
                     ranked.add(shot);
                  }
               }
            }
         }
         if (ranked.isEmpty()) {
            throw new IllegalStateException("no shot on hole " + (hole + 1));
         }
         java.util.Collections.sort(ranked, new java.util.Comparator<int[]>() {
            public int compare(int[] a, int[] b) {
               // The lowest score wins. On a tie, the gauge level nearer 5 wins.
               return a[3] != b[3] ? a[3] - b[3] : Math.abs(a[2] - 5) - Math.abs(b[2] - 5);
            }
         });
         int[] best = ranked.get(0);
         if (green) {
            shortPutts--;
         }
         // The best shot is played once more from the saved state, so the next turn starts where
         // it ended.
         restore();
         shots.add(best);
         if (turn(best) == 0) {
            return shots;
         }
      }
      throw new IllegalStateException("hole " + (hole + 1) + " not holed");
   }

   /**
    * Plays one opponent turn with the shot; returns 0 when it holes, -1 when it costs a penalty
    * (water, out of bounds) or hits the trees, else the distance left to the hole plus a cost for
    * the rough and the bunker.
    */
   static int turn(int[] shot) {
      // With -1 the turn plays entry 0 of the one-shot arrays below.
      GameFlow.opponentShot = -1;
      GameFlow.opponentPenalties = 0;
      GameFlow.opponentClubs = new byte[] {(byte) shot[0]};
      GameFlow.opponentAngles = new short[] {(short) shot[1]};
      GameFlow.opponentGaugeLevels = new byte[] {(byte) shot[2]};
      boolean started = false;
      for (int tick = 0; tick < 4000; tick++) {
         // The timers are cleared on each tick so that the game's waits pass at once.
         GameFlow.startTime = 0;
         GameFlow.restTime = 0;
         GameFlow.lastMoveTime = 0;
         GameFlow.holdTime = 0;
         Game.opponent.lastTick = 0;
         GameFlow.tick();
         if (GameFlow.opponentHoled) {
            return 0;
         }
         // States 7 and 8 both count as a penalty.
         if (GameFlow.state == 7 || GameFlow.state == 8 || GameFlow.opponentPenalties > 0) {
            return -1;
         }
         if (GameFlow.state != 4) {
            started = true;
         } else if (started && game.activePlayer == 0) {
            Projectile ball = Game.opponent;
            int terrain = GameFlow.tileAt(ball);
            long dx = ball.targetX - ball.posX, dy = ball.targetY - ball.posY;
            // The 1 keeps a result that does not hole above 0. The rough costs 40 and the bunker
            // 80, so a lie nearer the hole can still rank worse.
            return 1 + (int) Math.sqrt(dx * dx + dy * dy) + (terrain == 1 ? 40 : terrain == 2 ? 80 : 0);
         }
      }
      // A turn that has not ended after 4000 ticks is ranked like a penalty.
      return -1;
   }

   /** Saves every field the play of a turn can change: the game's, the holes' and both balls'. */
   static void save() throws Exception {
      saved = new ArrayList<Object[]>();
      for (Class<?> type : new Class<?>[] {Game.class, GameFlow.class, Projectile.class}) {
         keep(type, null);
      }
      keep(Game.class, game);
      keep(Projectile.class, Game.opponent);
      keep(SpriteSequence.class, Game.opponent.sprite);
      for (SpriteSequence s : new SpriteSequence[] {GameFlow.swingAnimation, GameFlow.cheerAnimation, GameFlow.treeAnimation,
         GameFlow.waterAnimation, GameFlow.mapBall, GameFlow.swingBall, GameFlow.greenCrosshair}) {
         keep(SpriteSequence.class, s);
      }
   }

   static void keep(Class<?> type, Object owner) throws Exception {
      for (Field f : type.getDeclaredFields()) {
         // A null owner keeps static fields, and a given owner keeps instance fields. Final fields
         // are skipped because they cannot be set back.
         if (Modifier.isStatic(f.getModifiers()) == (owner == null) && !Modifier.isFinal(f.getModifiers())) {
            f.setAccessible(true);
            // The copy keeps later play from changing the saved arrays.
            saved.add(new Object[] {f, owner, copy(f.get(owner))});
         }
      }
   }

   /**
    * Every restore copies again, so the same save serves every candidate.
    */
   static void restore() throws Exception {
      for (Object[] s : saved) {
         ((Field) s[0]).set(s[1], copy(s[2]));
      }
   }

   static Object copy(Object value) {
      if (value instanceof byte[]) return ((byte[]) value).clone();
      if (value instanceof short[]) return ((short[]) value).clone();
      if (value instanceof int[]) return ((int[]) value).clone();
      if (value instanceof long[]) return ((long[]) value).clone();
      if (value instanceof boolean[]) return ((boolean[]) value).clone();
      // Other values are kept by reference. That is why the balls and sprites are saved field by
      // field.
      return value;
   }
}
