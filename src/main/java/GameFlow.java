/*
 * Runs one golf hole as a frame-driven state machine built only from static fields and methods.
 * setUp must run first to store the Game canvas and allocate the arrays, and createSprites and
 * createGauges must build the animations before tick, render or the gauge methods touch them.
 * startLevel loads a hole's tile map, terrain, green and scripted opponent shots. After that, tick
 * advances `state` each frame and ends by calling render, while keyPressed and handleRepeat steer
 * aiming, club choice and scrolling. On the swing screen, updateGauges and gaugeKeyPressed run the
 * power and accuracy gauges, and launch turns their readings into a force and angle for the
 * Projectile. Turns move between the player and the opponent through canvas.activePlayer, bounce
 * and phase.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameFlow {
    /**
     * Current flow state, read by tick, render and keyPressed. Values used here: 2 opening scroll,
     * 3 and 17 ball flight for the player and opponent, 4 aiming, 5 free scrolling, 6 hole-out, 7
     * and 8 the treeAnimation and waterAnimation screens, 9 and 10 help gates before 5 and 4, 11
     * and 18 to 20 the landing sequence, 12 a first-time hint, 14 the green view, 15 the pause
     * before the opponent swings.
     */
    public static byte state = 0;
    /**
     * The state that keyPressed restores when a key is pressed in state 14.
     */
    public static byte returnState = 0;
    /**
     * Set to 1 when state 18 returns to aiming. keyPressed ignores keys in state 4 while it is 1,
     * and the next state-4 tick clears it, so a key held across the change is not used.
     */
    public static byte subState = 0;
    /**
     * Scroll target the view returns to when fire is pressed after free scrolling. It is updated
     * whenever the aim or club changes.
     */
    static short savedViewX = 0;
    static short savedViewY = 0;
    /**
     * True right after a scroll key has moved scrollYTarget. updateCrosshair clamps the crosshair
     * to the screen only while it is false.
     */
    static boolean scrolling = false;
    /**
     * Set when state 11 is entered. State 11 measures its 2-second wait for a follow-up from this
     * value.
     */
    public static long lastMoveTime = 0L;
    /**
     * Player strokes on the current hole. loadMap clears it and launch adds one for each shot that
     * is not a follow-up.
     */
    public static byte playerStrokes = 0;
    public static short maxViewX = 0;
    public static short maxViewY = 0;
    /**
     * Distance scrollYTarget moves per scroll key. handleRepeat adds 4 per held repeat and
     * resetSpeed puts it back to 10.
     */
    public static int scrollStep = 10;
    static boolean introShown = false;
    public static boolean opponentHoled = false;
    public static boolean playerHoled = false;
    protected static String resultMessage = null;
    /**
     * Map size in tiles as read by loadMap. The loops in loadMap and drawMap assume at most 20
     * rows and 8 columns, the size of levelMap.
     */
    protected static byte cols = 0;
    protected static byte rows = 0;
    /**
     * World size. The width is fixed at 512 and the height is rows * 64, so a 20-row map is 1280
     * units tall.
     */
    public static short mapWidth = 0;
    public static short mapHeight = 0;
    public static short minViewX = 0;
    public static short minViewY = 0;
    public static boolean twoPlayer = false;
    /**
     * levelMap holds one tile index per 16-pixel map tile. terrain holds 4x4 cells per tile
     * (80x32), each cell a terrain code from the low nibble of the shade data.
     */
    protected static byte[][] levelMap = null;
    protected static byte[][] terrain = null;
    /**
     * Largest viewY change per scrollStepToTarget call, and the per-frame step of the opening
     * scroll.
     */
    private static byte scrollLimit = 64;
    /**
     * Top-left of the view in world units. Screen pixels are world units shifted right by 2.
     */
    public static short viewX = 0;
    public static short viewY = 0;
    /**
     * viewY at the last tile-cache rebuild. -1 forces drawMap to work out fresh rows.
     */
    public static short cachedViewY = -1;
    /**
     * Ring slot that holds firstRow in the back buffer, or -1 when the cache is invalid.
     * cachedRows gives the map row stored in each of the nine 16-pixel slots.
     */
    public static byte cachedRow = -1;
    public static int[] cachedRows = new int[9];
    /**
     * Marker arrays in the layout [4] x, [5] y, [6] visible (1) used across this class. mapFlag is
     * the exception and uses [0] x, [1] y, [2] visible.
     */
    public static short[] mapFlag = null;
    public static short[] mapCrosshair = null;
    /**
     * Offsets the map crosshair by one pixel, from cy - scrollDir. updateCrosshair flips its sign
     * on every third call that sees lastKeyCode -100.
     */
    public static byte scrollDir = -1;
    /**
     * Aim point in world units, recomputed by resetAim and rotateAim.
     */
    public static short aimX = 0;
    public static short aimY = 0;
    /**
     * Blink phase for each side's ball marker. render toggles the active side's value every 500 ms
     * while blinking is set, and showBall starts it.
     */
    public static byte blinkP2 = 0;
    public static byte blinkP1 = 0;
    public static boolean blinking = false;
    public static long blinkTime = 0L;
    /**
     * Where the view is headed. scrollStepToTarget moves viewY toward scrollYTarget by at most
     * scrollLimit per call.
     */
    public static short scrollXTarget = 0;
    public static short scrollYTarget = 0;
    public static boolean resultShown = false;
    /**
     * State 6 times its 500 ms result display and 1500 ms hand-back from this value.
     */
    public static long holdTime = 0L;
    /**
     * Degrees added per rotate key. handleRepeat grows it while the key is held and resetSpeed
     * restores 1.
     */
    public static short turnSpeed = 1;
    static boolean startCheer = false;
    static boolean cheer = false;
    /**
     * World origin of the green view, read from map data and scaled by 4. Close-view aim and
     * crosshair positions are measured from it.
     */
    public static short greenX = 0;
    public static short greenY = 0;
    private static Game canvas;
    private static short shakeCount = 0;
    public static byte[] greenMap = null;
    public static long startTime = 0L;
    public static long lostTime = 0L;
    /**
     * Turn phase: -1 before the first prompt, 0 while a turn is in progress, 1 to ask the next
     * state-4 or state-5 tick to call beginTurn.
     */
    public static int phase = -1;
    /**
     * Index of the opponent's current scripted shot. It starts at -1, which drawOverlays treats as
     * no opponent shot yet.
     */
    public static byte opponentShot = -1;
    public static byte opponentPenalties = 0;
    public static byte[] enemyTypes = null;
    public static short[] opponentAngles = null;
    public static byte[] opponentGaugeLevels = null;
    public static byte[] opponentClubs = null;
    public static long restTime = 0L;
    /**
     * Landing outcome: 0 normal, 2 a follow-up shot is pending, -1 the shot has ended.
     * onShotLanded sets it and launch and tick read it.
     */
    public static byte bounce = 0;
    /**
     * A value of 1 makes the next state-6 tick finish the hole for the active side.
     */
    public static byte dropping = 0;
    public static boolean inMenu = false;
    /**
     * During the tutorial, keyPressed accepts a digit key only if keyEnabled[digit] is set. Device
     * keys are mapped to entries 1, 2, 3, 4, 6, 8 and 10.
     */
    static boolean[] keyEnabled = null;
    /**
     * Swing-screen sub-state: 0 idle, 2 power gauge running, 3 accuracy gauge running, 6 then 5
     * counting frames before launch, 1 swing animation and ball rise, 4 help gate, 14 green view.
     */
    public static byte swingState = 0;
    public static byte swingReturn = 0;
    static long lastActionTime = 0L;
    /**
     * Frames counted in swingState 5. The swing overlay appears after 4 and the shot launches at
     * 6.
     */
    static byte tapCount = 0;
    public static boolean shotFromGreen = false;
    public static boolean ballStruck = false;
    public static boolean swingSoundPlayed = false;
    static byte tutorialStep = 0;
    static OscillatingAnimation accuracyGauge = null;
    static OscillatingAnimation powerGauge = null;
    public static SpriteSequence swingAnimation = null;
    public static SpriteSequence cheerAnimation = null;
    public static SpriteSequence treeAnimation = null;
    public static SpriteSequence waterAnimation = null;
    public static SpriteSequence mapBall = null;
    public static SpriteSequence swingBall = null;
    public static SpriteSequence greenCrosshair = null;
    public static short swingBallX = 0;
    public static short swingBallY = 0;
    public static short[] ballShadow = null;
    public static long lastUpdate = 0L;
    public static short updateDelay = 0;
    /**
     * 16.16 fixed-point multipliers indexed by gauge level, where 65536 is full distance.
     * createGauges fills entries 0 to 10.
     */
    private static int[] powerScale = null;
    public static short[] labelPos = null;
    /**
     * Force of the most recent launch.
     */
    public static int lastForce = 0;

    /**
     * Puts the map ball at the actor's position relative to the view at half scale, less 3 pixels.
     * For example, posX 100 and viewX 0 give x 47. It also shows the final frame of the ball.
     */
    public static final void centerOn(Projectile actor) {
        mapBall.frame = (byte) (mapBall.frameCount - 1);
        mapBall.setPosition((short) ((actor.posX - viewX >> 1) - 3), (short) ((actor.posY - viewY >> 1) - 3));
    }

    /**
     * Starts the 500 ms blink of the active side's marker, except while a follow-up is pending
     * (bounce above 0). The map ball becomes visible in both cases.
     */
    public final static void showBall() {
        if (bounce <= 0) {
            blinking = true;
            blinkTime = System.currentTimeMillis();
            if (canvas.activePlayer <= 0) {
                blinkP1 = 1;
            } else {
                blinkP2 = 1;
            }
        }
        mapBall.visible = true;
    }

    /**
     * Only states 4, 5 and 18 are entered here, and any other value just refreshes lastInputTime.
     * State 5 hides both crosshairs. In the player's turn, 4 and 18 show the green crosshair on
     * lie 4 and the map crosshair otherwise. The opponent's turn leaves both as they are.
     */
    public final static void enterState(byte b, Projectile actor) {
        canvas.lastInputTime = System.currentTimeMillis();
        if (b == 4 || b == 5 || b == 18) {
            showBall();
            actor.ballInCup[6] = 0;
            state = b;
            if (b == 5) {
                mapCrosshair[6] = 0;
                greenCrosshair.visible = false;
            } else if(canvas.activePlayer > 0) {
                ;
            } else {
                if(actor.lie == 4) {
                    greenCrosshair.visible = true;
                    mapCrosshair[6] = 0;
                } else {
                    greenCrosshair.visible = false;
                    mapCrosshair[6] = 1;
                }
            }
        }
    }

    /**
     * Must be called before any other method here, since all of them reach the canvas and these
     * arrays. keyEnabled has 11 entries to cover digits 0 to 9 plus entry 10 for other device
     * keys.
     */
    public static final void setUp(Game game) {
        canvas = game;
        keyEnabled = new boolean[11];
        enemyTypes = new byte[3];
        levelMap = new byte[20][8];
        terrain = new byte[80][32];
        greenMap = new byte[160];
        state = 1;
        mapFlag = new short[3];
        minViewX = 0;
        minViewY = 0;
        mapCrosshair = new short[7];
    }

    /**
     * Centers the view about 254 units above the aim point, clamped to 0..mapHeight-512. For
     * example, aimY 1000 gives 746, and with mapHeight 1280 the limit is 768.
     */
    public static final void resetScrollTarget() {
        short top = (short) (aimY - 254);
        if (top < 0) {
            top = 0;
        }
        short maxTop = (short) (mapHeight - 508 - 4);
        if (top > maxTop) {
            top = maxTop;
        }
        scrollXTarget = 0;
        scrollYTarget = top;
    }

    /**
     * World to terrain cell: >> 2 then / 4, so each cell spans 16 world units. For example, posX
     * 100 gives column 6. Positions outside the map go past the array bounds.
     */
    public static final byte tileAt(Projectile actor) {
        byte col = (byte) ((actor.posX >> 2) / 4);
        byte row = (byte) ((actor.posY >> 2) / 4);
        return terrain[row][col];
    }

    /**
     * Resets both sides, loads the map and green, then works out marker offsets. loadMap must run
     * first because the offsets use the greenX and greenY it sets. The view starts at the top
     * (viewY 0) with the target at the bottom, and state 2 scrolls down one scrollLimit per frame.
     */
    public static final boolean startLevel(byte level) {
        Game.inputLocked = false;
        scrolling = false;
        cheerAnimation.frame = 0;
        cheerAnimation.finished = true;
        Game.player.offsetX = 0;
        Game.player.offsetY = 0;
        Game.opponent.offsetX = 0;
        Game.opponent.offsetY = 0;
        opponentHoled = false;
        playerHoled = false;
        Game.cachedImages[0] = null;
        Game.cachedImages[1] = null;
        canvas.loadHoleImages();
        loadMap(level);
        loadGreenAndShots(level);
        // Clears the visible flag ([6]) of the green markers before their positions are set.
        Game.player.flagMarker[6] = 0;
        Game.player.cupMarker[6] = 0;
        Game.opponent.flagMarker[6] = 0;
        Game.opponent.cupMarker[6] = 0;
        // Screen offsets for the cup and flag markers: world distance from the green's origin,
        // quartered, then doubled to half scale, minus fixed sprite offsets.
        Game.player.flagMarker[4] = (short) (((Game.player.targetX >> 2) - (greenX >> 2) << 1) - 4);
        Game.player.flagMarker[5] = (short) (((Game.player.targetY >> 2) - (greenY >> 2) << 1) - 14);
        Game.opponent.flagMarker[4] = (short) (((Game.opponent.targetX >> 2) - (greenX >> 2) << 1) - 4);
        Game.opponent.flagMarker[5] = (short) (((Game.opponent.targetY >> 2) - (greenY >> 2) << 1) - 14);
        Game.player.cupMarker[4] = (short) (((Game.player.targetX >> 2) - (greenX >> 2) << 1) - 4);
        Game.player.cupMarker[5] = (short) (((Game.player.targetY >> 2) - (greenY >> 2) << 1) - 1);
        Game.opponent.cupMarker[4] = (short) (((Game.opponent.targetX >> 2) - (greenX >> 2) << 1) - 4);
        Game.opponent.cupMarker[5] = (short) (((Game.opponent.targetY >> 2) - (greenY >> 2) << 1) - 1);
        Game.player.ballInCup[4] = (short) (((Game.player.targetX >> 2) - (greenX >> 2) << 1) - 3);
        Game.player.ballInCup[5] = (short) (((Game.player.targetY >> 2) - (greenY >> 2) << 1) - 2);
        Game.opponent.ballInCup[4] = (short) (((Game.opponent.targetX >> 2) - (greenX >> 2) << 1) - 3);
        Game.opponent.ballInCup[5] = (short) (((Game.opponent.targetY >> 2) - (greenY >> 2) << 1) - 2);
        Game.player.ballInCup[6] = 0;
        Game.opponent.ballInCup[6] = 0;
        Game.player.closeView = false;
        Game.opponent.closeView = false;
        // Both balls are placed before the map ball's frame is reset again below.
        centerOn(Game.player);
        centerOn(Game.opponent);
        mapBall.frame = (byte) (mapBall.frameCount - 1);
        canvas.setUpWind();
        canvas.club = 13;
        canvas.savedClub = 13;
        // Each side starts with its own jittered aim toward its target. resetAim also sets aimX
        // and aimY, which savedViewY uses further down.
        resetAim(Game.player);
        resetAim(Game.opponent);
        viewX = 0;
        viewY = 0;
        scrollXTarget = 0;
        // The same bottom limit that scrollBy clamps to, so the opening scroll ends exactly there.
        scrollYTarget = (short) (mapHeight - 508 - 4);
        Game.player.measureDistance();
        Game.opponent.measureDistance();
        Game.player.ballInCup[6] = 0;
        Game.opponent.ballInCup[6] = 0;
        cheer = false;
        state = 2;
        shakeCount = 0;
        savedViewX = 0;
        // Unlike resetScrollTarget, this value is clamped only at 0 and not at the bottom limit.
        savedViewY = (short) (aimY - 254);
        if (savedViewY < 0) {
            savedViewY = 0;
        }
        canvas.redrawScreen = true;
        canvas.redrawMap = true;
        canvas.redrawHud = true;
        mapCrosshair[6] = 0;
        greenCrosshair.visible = false;
        introShown = false;
        return true;
    }

    /**
     * Aims at the target and then recenters the scroll target on the new aimY. The order matters
     * because resetScrollTarget reads aimY.
     */
    public static final void aimAndScroll(Projectile actor) {
        resetAim(actor);
        resetScrollTarget();
    }

    /**
     * Aims the actor at its target with a jitter of -14 to 14 from nextInt() % 15, then sets aimX
     * and aimY one club range along that angle. The angle is normalized before it indexes the sine
     * and cosine tables.
     */
    public static final void resetAim(Projectile actor) {
        actor.aimAtTarget();
        // small random jitter on the starting angle
        int jitter = new Random().nextInt() % 15;
        actor.angle += jitter;
        actor.angle = (short) Game.normalizeAngle(actor.angle);
        short angle = actor.angle;
        if (actor.lie == 4) {
            canvas.club = 0;
            // On terrain 4 the aim uses club 0. The table range times a 16.16 sine/cosine,
            // shifted >> 16, gives world units. For example, range 400 at cos 0.5 (32768) gives
            // 200.
            long range = canvas.rangeTable[canvas.club];
            aimX = (short) (range * Game.cosTable[angle] >> 16);
            aimY = (short) (range * Game.sinTable[angle] >> 16);
            aimX += actor.posX;
            aimY += actor.posY;
            return;
        }
        // Only the player's side restores the club here. In mode 2 club 0 is raised to 7 only
        // if the last shot did not start in close view.
        if (canvas.activePlayer <= 0) {
            if (Game.gameMode != 2) {
                if (canvas.savedClub != 0) {
                    canvas.club = canvas.savedClub;
                } else {
                    canvas.club = 7;
                }
            } else if (canvas.club == 0 && !shotFromGreen) {
                canvas.club = 7;
            }
        }
        // The aim point sits 10% beyond the table range. For example, range 300 puts it at 330
        // units.
        long range = canvas.rangeTable[canvas.club] * 33 / 30;
        aimX = (short) (range * Game.cosTable[angle] >> 16);
        aimY = (short) (range * Game.sinTable[angle] >> 16);
        aimX += actor.posX;
        aimY += actor.posY;
    }

    /**
     * Moves the view toward scrollYTarget by at most scrollLimit. For example, from 0 to a target
     * of 100 it moves 64, then 36. It returns false once scrollBy reaches an edge.
     */
    public static final boolean scrollStepToTarget() {
        short delta = (short) (scrollYTarget - viewY);
        if (delta >= 0) {
            if (delta <= scrollLimit) {
                return scrollBy(delta);
            }
            return scrollBy(scrollLimit);
        }
        if (-delta <= scrollLimit) {
            return scrollBy(delta);
        }
        return scrollBy((short) -scrollLimit);
    }

    /**
     * Applies a vertical step, clamped to 0..mapHeight-512. It returns false when the step reaches
     * or passes the top (0) or passes the bottom limit, which is how the opening scroll in tick
     * detects its end.
     */
    private static boolean scrollBy(short delta) {
        short next = (short) (viewY + delta);
        if (delta >= 0) {
            short maxTop = (short) (mapHeight - 508 - 4);
            if (next <= maxTop) {
                viewY = next;
                return true;
            }
            viewY = maxTop;
            return false;
        }
        if (next <= 0) {
            viewY = 0;
            return false;
        }
        viewY = next;
        return true;
    }

    /**
     * Draws the map view from a 9-row ring of 16-pixel tile rows in Game.backBuffer, redrawing
     * only rows not already there. For example, viewY 640 shows rows 10 to 17.
     */
    public static final void drawMap() {
        short firstRow = (short) ((viewY >> 2) / 16);
        short lastRow = (short) ((viewY + 508 >> 2) / 16);
        // cachedViewY holds the viewY of the last cache rebuild. These are the rows that rebuild
        // covered.
        short cachedFirst = (short) ((cachedViewY >> 2) / 16);
        short cachedLast = (short) ((cachedViewY + 508 >> 2) / 16);
        // Another user of the back buffer (tileCacheMode other than 1) invalidates the ring, so it
        // is rebuilt from slot 0.
        if (canvas.tileCacheMode != 1) {
            cachedRow = -1;
        }
        canvas.tileCacheMode = 1;
        if (firstRow != cachedFirst || lastRow != cachedLast || cachedRow == -1) {
            cachedViewY = viewY;
            // A jump of more than 8 rows leaves nothing reusable, so the ring is rebuilt.
            if (Math.abs((short) (cachedFirst - firstRow)) > 8) {
                cachedRow = -1;
            }
            int slot;
            if (cachedRow == -1) {
                for (int k = 0; k < 9; k++) {
                    cachedRows[k] = -1;
                }
                slot = 0;
            } else {
                slot = -1;
                // When scrolling moves the first row, the slot already holding it is reused.
                // Otherwise the row goes just before the lowest cached row, wrapping mod 9. For
                // example, lowest row 10 in slot 3 and first row 9 give slot (3+9-1)%9 = 2.
                if (firstRow != cachedFirst) {
                    int lowest = 255;
                    int lowestSlot = 0;
                    for (int k = 0; k < 9; k++) {
                        if (firstRow == cachedRows[k]) {
                            slot = k;
                            break;
                        }
                        if (cachedRows[k] <= lowest) {
                            lowest = cachedRows[k];
                            lowestSlot = k;
                        }
                    }
                    if (slot == -1) {
                        if (lowest > firstRow) {
                            slot = (lowestSlot + 9 - (lowest - firstRow)) % 9;
                        } else {
                            slot = 0;
                        }
                    }
                } else {
                    for (int k = 0; k < 9; k++) {
                        if (firstRow == cachedRows[k]) {
                            slot = k;
                            break;
                        }
                    }
                }
            }
            cachedRow = (byte) slot;
            int current = slot;
            if (canvas.courseTiles == null) {
                canvas.loadTileSheets();
            }
            // the tile buffer is a ring of 9 rows; redraw only rows not yet cached
            for (int row = firstRow; row <= lastRow; row++) {
                if (cachedRows[current] != row) {
                    cachedRows[current] = row;
                    short destY = (short) (current << 4);
                    for (int col = 0; col < 8; col++) {
                        // The tile index picks a 16x16 cell in an 8-column sheet. For example,
                        // index 11 is taken from (48, 16).
                        canvas.blitTile(levelMap[row][col] % 8 << 4, levelMap[row][col] / 8 << 4, 16, 16, (short) (col << 4), destY, canvas.courseTiles);
                    }
                }
                current = (current + 1) % 9;
            }
        }
        // With the ring starting at slot 0 the buffer is drawn in one piece. Anchor 20 is
        // TOP|LEFT, and the offset keeps the sub-row scroll of viewY.
        if (cachedRow == 0) {
            canvas.graphics.setClip(0, 0, 128, 128);
            canvas.graphics.drawImage(Game.backBuffer, 0, (firstRow << 4) - (viewY >> 2), 20);
        } else {
            // This works out to cachedRow * 16. Slots from cachedRow on are drawn first, then
            // slots 0 to cachedRow-1 below them. For example, cachedRow 2 gives a 112-pixel top
            // strip and a 32-pixel bottom strip, 144 pixels in all.
            short split = (short) (9 - (9 - cachedRow) << 4);
            int topHeight = 144 - split;
            int top = (firstRow << 4) - (viewY >> 2);
            int bottomHeight = 144 - topHeight;
            int bottom = top + topHeight;
            canvas.graphics.setClip(0, top, 128, topHeight);
            canvas.graphics.drawImage(Game.backBuffer, 0, top - split, 20);
            canvas.graphics.setClip(0, bottom, 128, bottomHeight);
            canvas.graphics.drawImage(Game.backBuffer, 0, bottom, 20);
        }
    }

    /**
     * Draws the map markers in a fixed order: side markers from images[12] (a 19x19 region for the
     * player, 19x13 for the opponent), then the shadow, green crosshair, ball in cup, flag, map
     * ball and map crosshair. It is skipped in part in close view.
     */
    public static final void drawOverlays(Projectile actor) {
        if (!actor.closeView) {
            // Outside mode 2 the opponent's marker shows once it has shot and while it has not
            // holed. That is during the player's side, or during the opponent's states 11 and 18
            // while blinking.
            if (Game.gameMode != 2 && (canvas.activePlayer <= 0 || canvas.activePlayer == 1 && (state == 11 || state == 18) && blinking) && opponentShot != -1 && !opponentHoled) {
                short sx = (short) ((Game.opponent.posX >> 2) - (viewX >> 2) - 8);
                short sy = (short) ((Game.opponent.posY >> 2) - (viewY >> 2) - 8);
                canvas.drawRegion(0, 19, 19, 13, sx, sy, Game.images[12]);
            }
            if (canvas.activePlayer == 1 || canvas.activePlayer <= 0 && (state == 11 || state == 18) && blinking) {
                short sx = (short) ((Game.player.posX >> 2) - (viewX >> 2) - 8);
                short sy = (short) ((Game.player.posY >> 2) - (viewY >> 2) - 8);
                canvas.drawRegion(0, 0, 19, 19, sx, sy, Game.images[12]);
            }
            // Blink-on phase of the active side's own marker, drawn at the actor's position.
            if (canvas.activePlayer <= 0 && bounce == 0 && blinkP1 == 1 && blinking) {
                short sx = (short) ((actor.posX >> 2) - (viewX >> 2) - 8);
                short sy = (short) ((actor.posY >> 2) - (viewY >> 2) - 8);
                canvas.drawRegion(0, 0, 19, 19, sx, sy, Game.images[12]);
            }
            if (canvas.activePlayer == 1 && bounce == 0 && blinkP2 == 1 && blinking) {
                short sx = (short) ((actor.posX >> 2) - (viewX >> 2) - 8);
                short sy = (short) ((actor.posY >> 2) - (viewY >> 2) - 8);
                canvas.drawRegion(0, 19, 19, 13, sx, sy, Game.images[12]);
            }
        }
        // The shadow shows only while no marker blinks and bounce is 0 or 1.
        if (ballShadow[6] == 1 && bounce <= 1 && bounce != -1 && (canvas.activePlayer <= 0 && blinkP1 == 0 || canvas.activePlayer == 1 && blinkP2 == 0) && !blinking) {
            canvas.drawRegion(14, 53, 4, 3, ballShadow[4], ballShadow[5], Game.images[6]);
        }
        // The green crosshair stores coordinates relative to the green area, so they are moved by
        // 16 and 32 for drawing and then restored to keep the stored position unchanged.
        if (greenCrosshair.visible || Game.player.closeView && bounce == 0) {
            if (canvas.activePlayer <= 0) {
                greenCrosshair.posX += 16;
                greenCrosshair.posY += 32;
                greenCrosshair.draw(Game.images[6], canvas);
                greenCrosshair.posX -= 16;
                greenCrosshair.posY -= 32;
            }
        }
        if (actor.ballInCup[6] == 1) {
            // ballInCup coordinates are read as signed bytes before the same 16 and 32 offsets are
            // added.
            int mx = (byte) actor.ballInCup[4] + 16;
            int my = (byte) actor.ballInCup[5] + 32;
            canvas.drawRegion(10, 53, 4, 4, mx, my, Game.images[6]);
        }
        if (mapFlag[2] == 1) {
            canvas.drawRegion(18, 41, 10, 13, mapFlag[0], mapFlag[1], Game.images[6]);
        }
        if (mapBall.visible && (canvas.activePlayer <= 0 && blinkP1 == 0 || canvas.activePlayer == 1 && blinkP2 == 0) && !blinking) {
            mapBall.draw(Game.images[6], canvas);
        }
        if (mapCrosshair[6] == 1 && canvas.activePlayer <= 0) {
            canvas.drawRegion(18, 0, 13, 8, mapCrosshair[4], mapCrosshair[5], Game.images[6]);
        }
    }

    /**
     * Picks close view when the ball sits on terrain 4 and is not flagged offGreen. Otherwise club
     * 0 is raised to 7. It then draws the map (map view only), positions the flag and crosshair,
     * advances the blink, draws the overlays and adds the HUD for the current state.
     */
    public static final void render(Projectile actor) {
        actor.closeView = false;
        if (!actor.offGreen && tileAt(actor) == 4) {
            actor.closeView = true;
        } else if (canvas.club == 0) {
            canvas.club = 7;
        }
        if (!actor.closeView) {
            // pendingMode 1 drops cached image 6 and the tile ring so drawMap rebuilds them.
            if (Game.pendingMode == 1) {
                Game.pendingMode = 0;
                Game.cachedImages[6] = null;
                cachedViewY = -1;
            }
            drawMap();
        }
        mapFlag[0] = (short) ((actor.targetX >> 2) - (viewX >> 2) - 5);
        mapFlag[1] = (short) ((actor.targetY >> 2) - (viewY >> 2) - 13);
        actor.updateSprites(viewX, viewY);
        // State 6 leaves the crosshair where it was.
        if (state != 6) {
            updateCrosshair(actor);
        }
        // No blinking toggle during states 11 and 18 or while a follow-up is pending. When not
        // blinking, the active side's phase is reset to off.
        if (state != 11 && bounce <= 0 && state != 18) {
            if (blinking) {
                if (System.currentTimeMillis() - blinkTime > 500L) {
                    if (canvas.activePlayer <= 0) {
                        blinkP1 = (short) blinkP1 == 1 ? (byte) 0 : (byte) 1;
                    } else {
                        blinkP2 = (short) blinkP2 == 1 ? (byte) 0 : (byte) 1;
                    }
                    blinkTime = System.currentTimeMillis();
                }
            } else if (canvas.activePlayer <= 0) {
                blinkP1 = 0;
            } else {
                blinkP2 = 0;
            }
        }
        drawOverlays(actor);
        switch (state) {
            case 2:
            case 5:
            case 9:
                canvas.drawShotInfo(actor);
                break;
            case 3:
                canvas.drawShotInfo(actor);
                canvas.drawClubIcon();
                break;
            case 4:
            case 10:
                if (phase != 1) {
                    canvas.drawShotInfo(actor);
                    canvas.drawClubIcon();
                }
                break;
            case 6:
                // While the cheer runs, it is drawn over a circle between lines at the top edge
                // and at y 128.
                if (!cheerAnimation.finished) {
                    canvas.graphics.setClip(0, 0, 128, 128);
                    drawCircle();
                    canvas.graphics.drawLine(0, 128, 128, 128);
                    canvas.graphics.drawLine(0, 0, 128, 0);
                    cheerAnimation.drawWithMode(Game.images[4], canvas, 5, true);
                }
                break;
            case 7:
                canvas.drawRegion(0, 0, 45, 56, 42, 31, canvas.treePanel);
                if (treeAnimation.frame >= 6 && treeAnimation.frame < 9) {
                    treeAnimation.draw(Game.images[1], canvas);
                }
                break;
            case 8:
                canvas.drawRegion(0, 0, 45, 56, 42, 31, canvas.waterPanel);
                if (waterAnimation.frame >= 4 && waterAnimation.frame < 8) {
                    waterAnimation.draw(Game.images[0], canvas);
                }
                if (waterAnimation.frame == 6) {
                    Game.playSound(13);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws a 73-pixel black disc with a 71-pixel white disc inset by one pixel, which leaves a
     * one-pixel outline.
     */
    private static void drawCircle() {
        canvas.graphics.setColor(0);
        canvas.graphics.fillArc(28, 28, 73, 73, 0, 360);
        canvas.graphics.setColor(16777215);
        canvas.graphics.fillArc(29, 29, 71, 71, 0, 360);
    }

    /**
     * Turns the aim by delta degrees and places the aim point one range (table value * 33/30)
     * along the new angle. A point that falls outside the allowed area is pulled back along the
     * same ray.
     */
    public static final void rotateAim(int delta, Projectile actor) {
        int rawAngle = actor.angle + delta;
        int angle = Game.normalizeAngle(rawAngle);
        int range = canvas.rangeTable[canvas.club] * 33 / 30;
        int dx = range * Game.cosTable[angle] >> 16;
        int x = actor.posX + dx;
        int dy = range * Game.sinTable[angle] >> 16;
        int y = actor.posY + dy;
        // Clipping keeps the direction: each clamped coordinate is moved back along dx:dy. For
        // example, from x 100 with dx -200 and dy 100, x is clamped to 0 and y becomes posY + 50.
        if (actor.closeView) {
            // In close view, the aim point is limited to a box around greenX/greenY
            // instead of the whole map.
            int right = greenX + 192 + 32;
            // The close-view box spans greenX-16 to greenX+223 and greenY-32 to greenY+191. The y
            // clamp runs after the x clamp, so a corner is clipped on both axes.
            int bottom = greenY + 128 + 64;
            if (x < greenX - 16) {
                x = greenX - 16;
                y = actor.posY;
                if (dx != 0) {
                    y += dy * (x - actor.posX) / dx;
                }
            } else if (right <= x) {
                x = right - 1;
                if (dx != 0) {
                    y = actor.posY + dy * (x - actor.posX) / dx;
                }
            }
            if (y < greenY - 32) {
                y = greenY - 32;
                if (dy != 0) {
                    x = actor.posX + dx * (y - actor.posY) / dy;
                }
            } else if (bottom <= y) {
                y = bottom - 1;
                if (dy != 0) {
                    x = actor.posX + dx * (y - actor.posY) / dy;
                }
            }
        } else {
            if (x < 0) {
                x = 0;
                y = actor.posY + dy * (x - actor.posX) / dx;
            } else if (mapWidth <= x) {
                x = mapWidth - 1;
                y = actor.posY + dy * (x - actor.posX) / dx;
            }
            if (y < 0) {
                y = 0;
                x = actor.posX + dx * (y - actor.posY) / dy;
            } else if (mapHeight <= y) {
                y = mapHeight - 1;
                x = actor.posX + dx * (y - actor.posY) / dy;
            }
        }
        // The angle is stored only after the aim point is final, so callers read the normalized
        // value.
        actor.angle = (short) angle;
        aimX = (short) x;
        aimY = (short) y;
    }

    /**
     * Converts aimX and aimY to crosshair screen coordinates and stores them either in
     * greenCrosshair (close view) or in mapCrosshair. For example, in close view aimX = greenX +
     * 40 gives cx 14.
     */
    public static final void updateCrosshair(Projectile actor) {
        int cx;
        int cy;
        if (actor.closeView) {
            // Close view draws at half scale relative to greenX/greenY. The map view
            // draws at quarter scale relative to the viewport.
            cx = aimX - greenX >> 1;
            cy = aimY - greenY >> 1;
            cx -= 6;
            cy -= 6;
        } else {
            cx = (aimX >> 2) - (viewX >> 2);
            cy = (aimY >> 2) - (viewY >> 2);
            // At the top of the map a crosshair at or above the screen edge is pinned to y 0.
            // Otherwise it is raised by 8 so it centers on the aim point.
            if (cy <= 0 && viewY == 0) {
                cy = 0;
            } else if (cy > -1) {
                cy -= 8;
            }
            cx -= 7;
        }
        inMenu = false;
        // While aiming in play, on the swing screen, or while waterAnimation is running, the
        // crosshair is kept inside the 128-pixel screen. The 116 limit leaves room for its width.
        if (canvas.state == 0 && state == 4 && !scrolling && state != 10 || canvas.state == 1 || !waterAnimation.finished) {
            inMenu = true;
            if (cy < -32) {
                cy = -32;
            }
            if (cx < 0) {
                cx = 0;
            } else if (cx > 116) {
                cx = 116;
            }
        }
        if (actor.closeView) {
            greenCrosshair.setPosition((short) cx, (short) cy);
        } else {
            // Both values are cast to byte, so they must fit -128..127. The clamp above only
            // applies in the listed states.
            mapCrosshair[4] = (byte) cx;
            mapCrosshair[5] = (byte) (cy - 1 * scrollDir);
        }
        // Every third call that sees lastKeyCode -100 flips scrollDir, which moves the map
        // crosshair by one pixel.
        if (canvas.lastKeyCode == -100) {
            shakeCount++;
            if (shakeCount > 2) {
                scrollDir *= -1;
                shakeCount = 0;
            }
        }
    }

    /**
     * Called on key repeat. Rotate keys speed up turning, and in states 5 and 4 the scroll keys
     * speed up scrolling. Each accepted repeat is passed to keyPressed again, like a new press.
     */
    public static final void handleRepeat() {
        if (canvas.lastKeyCode == Canvas.KEY_NUM4 || canvas.lastKeyCode == Canvas.KEY_NUM6 || canvas.lastKeyCode == -3 || canvas.lastKeyCode == -4) {
            // Holding a rotate key speeds rotation by (14-club)/5+1 per repeat, capped just over
            // 14-club. For example, at club 4 it steps +3 until it passes 10, then becomes 11.
            turnSpeed += (14 - canvas.club) / 5 + 1;
            if (turnSpeed > 14 - canvas.club) {
                turnSpeed = (short) (15 - canvas.club);
            }
            keyPressed(canvas.lastKeyCode);
        }
        if (state == 5 && (canvas.lastKeyCode == Canvas.KEY_NUM2 || canvas.lastKeyCode == Canvas.KEY_NUM8 || canvas.lastKeyCode == -1 || canvas.lastKeyCode == -2)) {
            // Holding a scroll key grows the scroll step by 4 per repeat. resetSpeed restores 10.
            scrollStep += 4;
            keyPressed(canvas.lastKeyCode);
        }
        // In state 4 only 2 and 8 repeat as scroll keys, since the device up and down keys change
        // the club there.
        if (state == 4 && (canvas.lastKeyCode == Canvas.KEY_NUM2 || canvas.lastKeyCode == Canvas.KEY_NUM8)) {
            scrollStep += 4;
            keyPressed(canvas.lastKeyCode);
        }
    }

    /**
     * Returns both key-repeat accelerations to their starting values.
     */
    public static final void resetSpeed() {
        turnSpeed = 1;
        scrollStep = 10;
    }

    /**
     * Runs the aiming and scrolling input in stages: the opponent hole-out shortcut, leaving the
     * green view, a filter to states 4 and 5, the tutorial key gate, the recenter on fire, scroll
     * keys, and then the key switch. An early return at any stage stops the later ones.
     */
    protected static final void keyPressed(int key) {
        // Once the player has holed, fire in the opponent's turn holes the opponent's ball at once,
        // exactly once. opponentHoled guards against repeats.
        if (playerHoled && canvas.activePlayer == 1 && (key == Canvas.KEY_NUM5 || key == -5)) {
            if (!opponentHoled) {
                opponentHoled = true;
                Game.opponent.finishHole((byte) 1);
            }
            return;
        }
        // Leaving the green view clears the cached image and tile ring so the map is redrawn, then
        // restores both state machines.
        if (state == 14) {
            Game.pendingMode = 0;
            Game.cachedImages[6] = null;
            cachedViewY = -1;
            canvas.state = canvas.previousState;
            state = returnState;
            return;
        }
        if (state != 4 && state != 5) {
            return;
        }
        if (state == 4 && subState == 1) {
            return;
        }
        Projectile actor;
        // activePlayer 1 means the opponent acts. Any other value means the player does.
        if (canvas.activePlayer == 1) {
            actor = Game.opponent;
        } else {
            actor = Game.player;
        }
        if (canvas.tutorial) {
            if (twoPlayer && canvas.messageActive) {
                canvas.closeHint();
            } else if (!twoPlayer) {
                // during the tutorial only the keys enabled for the current step work
                if (key < 0) {
                    // A device fire key becomes KEY_NUM5, so the digit check below then needs
                    // keyEnabled[5].
                    switch (key) {
                        case -5:
                            key = Canvas.KEY_NUM5;
                            break;
                        case -4:
                            if (!keyEnabled[6]) {
                                return;
                            }
                            break;
                        case -3:
                            if (!keyEnabled[4]) {
                                return;
                            }
                            break;
                        case -2:
                            if (!keyEnabled[8] && !keyEnabled[3]) {
                                return;
                            }
                            break;
                        case -1:
                            if (!keyEnabled[2] && !keyEnabled[1]) {
                                return;
                            }
                            break;
                        default:
                            if (!keyEnabled[10]) {
                                return;
                            }
                            break;
                    }
                }
                if (key > 0) {
                    // keyEnabled is indexed by digit (key - Canvas.KEY_NUM0). Codes outside '0'..'10'
                    // are ignored during the tutorial.
                    if (key - Canvas.KEY_NUM0 < 0 || key - Canvas.KEY_NUM0 > keyEnabled.length - 1) {
                        return;
                    }
                    if (!keyEnabled[key - Canvas.KEY_NUM0]) {
                        return;
                    }
                }
            }
        }
        tutorialHint(key);
        // The first fire press after scrolling away only brings the view back. In state 4 it is
        // used up, and in state 5 it goes on to return to aiming.
        if ((key == Canvas.KEY_NUM5 || key == -5) && (scrollXTarget != savedViewX || scrollYTarget != savedViewY)) {
            scrollXTarget = savedViewX;
            scrollYTarget = savedViewY;
            if (state == 4) {
                return;
            }
        }
        canvas.updateHud(actor);
        scrolling = false;
        if (state == 5 || state == 4) {
            // '2' and '8' scroll in both states. The device up and down keys scroll only in state
            // 5, since while aiming they change the club.
            if (key == Canvas.KEY_NUM2 || key == -1 && state == 5) {
                scrollYTarget -= scrollStep;
                if (scrollYTarget < 0) {
                    scrollYTarget = 0;
                } else {
                    scrolling = true;
                }
                return;
            }
            if (key == Canvas.KEY_NUM8 || key == -2 && state == 5) {
                scrollYTarget += scrollStep;
                short maxTop = (short) (mapHeight - 508 - 4);
                // Clamped to the same bottom limit as scrollBy. scrolling is set even when the
                // clamp applies.
                if (scrollYTarget >= maxTop) {
                    scrollYTarget = maxTop;
                }
                scrolling = true;
                return;
            }
            // The help page index depends on the state: 0 for scrolling and 1 for aiming. The
            // switch's KEY_NUM0 case then finds canvas.state 7 and does nothing more.
            if (key == Canvas.KEY_NUM0 && canvas.state != 7) {
                canvas.previousState = canvas.state;
                if (state == 5) {
                    Game.pageIndex = 0;
                } else {
                    Game.pageIndex = 1;
                }
                Game.singlePage = true;
                canvas.state = 7;
                canvas.updateHud(actor);
            } else if (state == 5) {
                Game.playSound(5);
                canvas.setInfoLine1(Game.getText(982));
                canvas.setInfoLine2(Game.getText(969));
                enterState((byte) 4, actor);
                state = 10;
                resetScrollTarget();
                canvas.updateHud(actor);
                return;
            }
        }
        switch (key) {
            case -7:
                if (canvas.commandType != 2) {
                    canvas.previousState = 0;
                    canvas.state = 4;
                    Game.navigate(key);
                }
                break;
            case -5:
            case Canvas.KEY_NUM5:
                {
                    Game.playSound(5);
                    // Fire moves to the swing screen. swingState 4 makes updateGauges run the
                    // fire-help gate before the gauges.
                    canvas.beginSwing(actor);
                    swingState = 4;
                    canvas.updateHud(actor);
                    break;
                }
            case -4:
            case Canvas.KEY_NUM6:
                rotateAim(turnSpeed, actor);
                if (!actor.closeView) {
                    resetScrollTarget();
                }
                // The new scroll target is saved so the next fire press does not treat it as a
                // scrolled-away view.
                savedViewX = scrollXTarget;
                savedViewY = scrollYTarget;
                break;
            case -3:
            case Canvas.KEY_NUM4:
                rotateAim(-turnSpeed, actor);
                if (!actor.closeView) {
                    resetScrollTarget();
                }
                savedViewX = scrollXTarget;
                savedViewY = scrollYTarget;
                break;
            case -2:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM8:
                {
                    // On lie 4 the club stays as resetAim set it and the club keys do nothing.
                    if (actor.lie == 4) {
                        return;
                    }
                    if (canvas.club == 0) {
                        Game.playSound(12);
                        return;
                    }
                    Game.playSound(7);
                    // The club never drops below 1 on normal terrain. It reaches 0 only on terrain 4,
                    // which returns earlier.
                    if (canvas.club - 1 >= 0) {
                        canvas.club--;
                        canvas.savedClub = canvas.club;
                    }
                    if (actor.lie != 4 && canvas.club == 0) {
                        canvas.club = 1;
                        canvas.savedClub = canvas.club;
                        Game.playSound(12);
                    }
                    // rotateAim(0) recomputes the aim point at the new club's range without
                    // turning.
                    rotateAim(0, actor);
                    if (!actor.closeView) {
                        resetScrollTarget();
                    }
                    savedViewX = scrollXTarget;
                    savedViewY = scrollYTarget;
                    break;
                }
            case -1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
                {
                    if (actor.lie == 4) {
                        return;
                    }
                    if (canvas.club == 13) {
                        Game.playSound(12);
                        return;
                    }
                    Game.playSound(6);
                    // The club is capped at 13, the top index used for rangeTable and distances.
                    if (canvas.club + 1 <= 13) {
                        canvas.club = (byte) (canvas.club + 1);
                        canvas.savedClub = canvas.club;
                    }
                    rotateAim(0, actor);
                    if (!actor.closeView) {
                        resetScrollTarget();
                    }
                    savedViewX = scrollXTarget;
                    savedViewY = scrollYTarget;
                    break;
                }
            case Canvas.KEY_NUM0:
                {
                    if (canvas.state == 7) {
                        break;
                    }
                    canvas.previousState = canvas.state;
                    Game.singlePage = true;
                    if (state == 5) {
                        Game.pageIndex = 0;
                    } else {
                        Game.pageIndex = 1;
                    }
                    canvas.state = 7;
                    canvas.updateHud(actor);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Per-frame driver. It picks the acting side (activePlayer 1 is the opponent), advances the
     * current state, and then draws through render. States 14 and 19, and the mode-2 and
     * end-of-round exits of state 6, return before render.
     */
    public static final void tick() {
        long now = System.currentTimeMillis();
        greenCrosshair.tickFrame(now);
        Projectile actor;
        if (canvas.activePlayer == 1) {
            actor = Game.opponent;
        } else {
            actor = Game.player;
        }
        switch (state) {
            case 2:
                if (!twoPlayer) {
                    canvas.setSoftKey(2);
                } else {
                    canvas.setSoftKey(0);
                }
                // The opening scroll runs until scrollBy reaches the bottom limit. The flow then
                // moves to scrolling (state 9 then 5) with the map crosshair shown, and the hole
                // and par lines are updated on every frame before that.
                if (!scrollBy(scrollLimit)) {
                    enterState((byte) 5, actor);
                    state = 9;
                    canvas.updateHud(actor);
                    canvas.setInfoLine1(Game.getText(1041));
                    canvas.setInfoLine2(Game.getText(969));
                    mapCrosshair[6] = 1;
                } else {
                    canvas.setInfoLine1(new StringBuffer().append(Game.getText(752)).append(canvas.currentLevel + 1).toString());
                    canvas.setInfoLine2(new StringBuffer().append(Game.getText(758)).append(canvas.parValues[canvas.currentLevel]).toString());
                }
                canvas.waiting = false;
                break;
            case 3:
                actor.update();
                // During the player's flight, activePlayer 0 marks that a player shot just ran,
                // and the next state-4 tick reads it.
                canvas.activePlayer = 0;
                break;
            case 4:
            case 5:
                {
                    dropping = 0;
                    bounce = 0;
                    turn: {
                        // activePlayer 0 in state 4 means the player has just finished a shot.
                        // Outside mode 2, with the opponent still playing, the turn passes to the
                        // opponent. The player branch sets activePlayer to -1, so this handover
                        // happens once per return to 0.
                        if (canvas.activePlayer == 0 && state == 4) {
                            if (Game.gameMode != 2 && !opponentHoled) {
                                // hand the turn to the opponent
                                state = 15;
                                canvas.activePlayer = 1;
                                startTime = System.currentTimeMillis();
                                // bounce was just set to 0, so this always advances opponentShot.
                                // opponentShot then indexes opponentClubs, opponentAngles and
                                // opponentGaugeLevels, and must stay below the loaded count.
                                if (bounce != 2) {
                                    opponentShot++;
                                }
                                canvas.setInfoLine1(Game.getText(731));
                                canvas.setInfoLine2(new StringBuffer().append(Game.getText(745)).append(" ").append(opponentShot + opponentPenalties + 1).toString());
                                canvas.savedClub = canvas.club;
                                // The opponent plays its scripted club for this shot, and the
                                // player's club is saved in savedClub for later.
                                canvas.club = opponentClubs[opponentShot];
                                twoPlayer = true;
                                canvas.closeHint();
                                break turn;
                            }
                        }
                        if (!playerHoled) {
                            // After the first second without input in state 5, the stroke prompt
                            // is shown once (phase moves from -1 to 0).
                            if (phase == -1 && state == 5 && now - canvas.lastInputTime >= 1000L) {
                                canvas.setInfoLine1(Game.getText(738));
                                canvas.setInfoLine2(new StringBuffer().append(Game.getText(745)).append(" ").append(playerStrokes + 1).toString());
                                phase = 0;
                            }
                            // From here on activePlayer is forced to -1, so the player side is
                            // used.
                            canvas.activePlayer = -1;
                            Projectile current;
                            if (canvas.activePlayer == 1) {
                                current = Game.opponent;
                            } else {
                                current = Game.player;
                            }
                            // Outside mode 2 and away from the green, the player's saved club is
                            // restored each tick, so a club forced by the opponent's turn or the
                            // green view does not carry over.
                            if (Game.gameMode != 2 && !opponentHoled && !current.closeView) {
                                canvas.club = canvas.savedClub;
                            }
                            if (!canvas.tutorial && now - canvas.lastInputTime >= 10000L) {
                                canvas.lastInputTime = now;
                                canvas.setInfoLine1(Game.getText(994));
                                canvas.setInfoLine2(Game.getText(1002));
                            }
                            // The HUD is refreshed once, on the tick the view reaches its target.
                            if (viewY != scrollYTarget) {
                                scrollStepToTarget();
                                if (viewY == scrollYTarget) {
                                    canvas.updateHud(current);
                                }
                            }
                        }
                    }
                    if (canvas.activePlayer == 1) {
                        actor = Game.opponent;
                    } else {
                        actor = Game.player;
                    }
                    // phase 1 comes from a finished shot (states 6 and 11). beginTurn then re-aims
                    // and recenters for the side that now acts.
                    if (phase == 1) {
                        if (canvas.activePlayer <= 0) {
                            canvas.setInfoLine1(Game.getText(738));
                            canvas.setInfoLine2(new StringBuffer().append(Game.getText(745)).append(" ").append(playerStrokes + 1).toString());
                            mapCrosshair[6] = 1;
                        }
                        beginTurn(actor);
                        phase = 0;
                    }
                    subState = 0;
                    break;
                }
            case 6:
                // The tick after dropping is set records the hole-out for the active side. It
                // zeroes the ball's altitude and sets phase 1 for the next turn.
                if (dropping == 1) {
                    if (canvas.activePlayer <= 0) {
                        playerHoled = true;
                        actor.finishHole((byte) 0);
                    } else {
                        opponentHoled = true;
                        actor.finishHole((byte) 1);
                    }
                    phase = 1;
                    mapBall.frame = 0;
                    actor.altitude = 0;
                    dropping = 0;
                } else if (now - holdTime >= 500L) {
                    // After 500 ms the result message is shown, and the record line too when the
                    // player qualifies outside mode 2 and the tutorial. A cheer is armed only if
                    // cheer is set, and the cached images are dropped so it can load.
                    if (actor.ballInCup[6] == 1) {
                        canvas.setInfoLine1(resultMessage);
                        if (canvas.activePlayer <= 0 && (canvas.records[canvas.currentLevel] == -128 || canvas.records[canvas.currentLevel] + 117 > playerStrokes - canvas.parValues[canvas.currentLevel])) {
                            if (Game.gameMode != 2 && !canvas.tutorial) {
                                canvas.setInfoLine2(Game.getText(913));
                            }
                        }
                        if (cheer) {
                            startCheer = true;
                            Game.cachedImages[4] = null;
                            Game.cachedImages[3] = null;
                        } else {
                            startCheer = false;
                            cheerAnimation.finished = true;
                        }
                    }
                    actor.ballInCup[6] = 0;
                    resultShown = true;
                }
                // Outside mode 2 the round continues. Only mode 2, or playerHoled with opponentHoled,
                // reaches the end-of-round menu below.
                if (now - holdTime >= 1500L && (!playerHoled || !opponentHoled)) {
                    if (Game.gameMode != 2) {
                        state = 4;
                        if (playerHoled || canvas.activePlayer > 0) {
                            canvas.activePlayer = 0;
                        }
                        phase = 1;
                        break;
                    }
                }
                // The end-of-round sequence waits for the dialog to close and the result to be
                // shown, and outside mode 2 for both sides to have holed. It then plays the cheer
                // to its end.
                if (!canvas.dialogOpen && resultShown) {
                    if (!opponentHoled || !playerHoled) {
                        if (Game.gameMode != 2) {
                            break;
                        }
                    }
                    cheerAnimation.updateFrame(now);
                    if (startCheer) {
                        cheerAnimation.finished = false;
                        startCheer = false;
                    }
                    if (cheerAnimation.finished) {
                        // A tutorial started from the menu returns to the main menu, and all six
                        // cached images are cleared so it redraws from scratch.
                        if (canvas.tutorial && canvas.tutorialFromMenu) {
                            canvas.selectMainMenu();
                            canvas.state = 3;
                            Game.acquireItem(2049);
                            canvas.refreshResources();
                            for (int i = 0; i < 6; i++) {
                                Game.cachedImages[i] = null;
                            }
                            Game.needsRedraw = true;
                            Game.dirty = true;
                            break;
                        }
                        if (Game.gameMode == 2) {
                            Game.cachedImages[6] = null;
                            Game.dirty = true;
                            Game.pendingMode = 0;
                            Game.needsRedraw = false;
                            canvas.endHold();
                            canvas.waiting = false;
                            return;
                        }
                        canvas.waiting = false;
                        // Normal play stores the hole result, marks the summary after level index
                        // 17 (the last of 18), and moves the canvas to state 5 with saved records.
                        canvas.recordHole();
                        if (canvas.currentLevel == 17) {
                            Game.summaryShown = true;
                        }
                        Game.menuMode = 2;
                        Game.maxLevel = canvas.currentLevel;
                        Game.cachedImages[3] = null;
                        Game.cachedImages[5] = null;
                        Game.cachedImages[6] = null;
                        Game.dirty = true;
                        Game.pendingMode = 0;
                        canvas.state = 5;
                        canvas.saveRecords();
                        return;
                    }
                }
                break;
            case 7:
                // Once the tree animation ends, the terrain name of the hit cell is shown if one
                // was recorded, and the hit cell is cleared. The first time outside the tutorial,
                // the flow detours through state 12 for the intro hint.
                if (treeAnimation.finished) {
                    if (Projectile.hitRow != -1) {
                        if (Projectile.hitCol != -1) {
                            canvas.setInfoLine1(Projectile.terrainNames[terrain[Projectile.hitRow][Projectile.hitCol]]);
                        }
                    }
                    Projectile.hitCol = -1;
                    Projectile.hitRow = -1;
                    if (!introShown && !canvas.tutorial) {
                        introShown = true;
                        state = 12;
                        break;
                    }
                    state = 11;
                    lastMoveTime = now;
                    showBall();
                    mapBall.frame = (byte) (mapBall.frameCount - 1);
                    mapCrosshair[6] = 0;
                    break;
                }
                treeAnimation.updateFrame(now);
                break;
            case 8:
                // After the water animation the ball goes back to its reset position, and the rest
                // wait of state 18 follows. A shot that started in close view also sets the start
                // point and club 0 for the green.
                if (waterAnimation.finished) {
                    finishTutorial();
                    canvas.setInfoLine1(new StringBuffer().append("  ").append(Projectile.terrainNames[3]).append(" ").toString());
                    canvas.setInfoLine2(Game.getText(958));
                    state = 18;
                    restTime = System.currentTimeMillis();
                    actor.posX = actor.resetX;
                    actor.posY = actor.resetY;
                    mapBall.visible = true;
                    ballShadow[6] = 1;
                    if (shotFromGreen) {
                        greenCrosshair.visible = true;
                        actor.startX = actor.resetX;
                        actor.startY = actor.resetY;
                        canvas.club = 0;
                    }
                    break;
                }
                waterAnimation.updateFrame(now);
                break;
            case 9:
                // In the tutorial the scrolling step enables only keys 2 and 8 before entering
                // state 5. Outside it, the move help page shows once, gated by moveHelpSeen.
                if (canvas.tutorial) {
                    if (!canvas.dialogOpen) {
                        if (!twoPlayer) {
                            for (byte i = 0; i < 11; i++) {
                                keyEnabled[i] = false;
                            }
                            keyEnabled[2] = keyEnabled[8] = true;
                            canvas.showHint(Game.getText(443));
                        }
                        state = 5;
                        canvas.updateHud(actor);
                    }
                    break;
                }
                if (!canvas.moveHelpSeen) {
                    if (!canvas.dialogOpen) {
                        state = 5;
                        canvas.previousState = 0;
                        Game.singlePage = true;
                        Game.pageIndex = 0;
                        canvas.state = 7;
                        canvas.moveHelpSeen = true;
                        canvas.updateHud(actor);
                    }
                    break;
                }
                state = 5;
                canvas.updateHud(actor);
                break;
            case 10:
                // In the tutorial the aim step enables keys 1 and 3, and tutorialHint unlocks 4
                // and 6 later. Outside it, the aim help page shows once, gated by aimHelpSeen.
                if (canvas.tutorial) {
                    if (!canvas.dialogOpen) {
                        if (!twoPlayer) {
                            for (byte i = 0; i < 11; i++) {
                                keyEnabled[i] = false;
                            }
                            keyEnabled[1] = keyEnabled[3] = true;
                            canvas.showHint(Game.getText(364));
                        }
                        state = 4;
                    }
                    break;
                }
                if (!canvas.aimHelpSeen) {
                    if (!canvas.dialogOpen) {
                        state = 4;
                        canvas.previousState = 0;
                        Game.singlePage = true;
                        Game.pageIndex = 1;
                        canvas.state = 7;
                        canvas.aimHelpSeen = true;
                        canvas.updateHud(actor);
                    }
                    break;
                }
                state = 4;
                break;
            case 11:
                // Waits here while bounce is above 1, unless bounce is 2 and 2 seconds have passed
                // since the shot stopped.
                if ((bounce != 2 && bounce != -1 || now - lastMoveTime < 2000L) && bounce > 1) {
                    break;
                }
                onShotLanded(actor);
                phase = 1;
                break;
            case 12:
                // Waits for the intro dialog to close before going on to state 11 like the tree
                // path. On the player's side it opens help page 3.
                if (!canvas.dialogOpen) {
                    state = 11;
                    lastMoveTime = now;
                    showBall();
                    mapBall.frame = (byte) (mapBall.frameCount - 1);
                    mapCrosshair[6] = 0;
                    if (canvas.activePlayer != 1) {
                        canvas.previousState = 0;
                        Game.singlePage = true;
                        Game.pageIndex = 3;
                        canvas.state = 7;
                    }
                    canvas.updateHud(actor);
                }
                break;
            case 14:
                {
                    // The green view draws the cup marker, then the flag, then the cup region
                    // again. It returns without render so the map does not overdraw it.
                    Projectile.drawGreen(canvas.currentLevel);
                    int bx = actor.cupMarker[4] + 16;
                    int by = actor.cupMarker[5] + 32;
                    canvas.drawRegion(10, 57, 6, 3, bx, by, Game.images[6]);
                    int tx = actor.flagMarker[4] + 16;
                    int ty = actor.flagMarker[5] + 32;
                    canvas.drawRegion(24, 54, 5, 13, tx, ty, Game.images[6]);
                    canvas.drawRegion(10, 57, 6, 3, bx, by, Game.images[6]);
                    return;
                }
            case 15:
                // A 2-second pause before the opponent swings. Its flight clocks are reset and
                // launch mode 0 moves the flow to state 17.
                if (now - startTime >= 2000L) {
                    state = 17;
                    Game.opponent.launchTime = System.currentTimeMillis();
                    Game.opponent.lastTick = System.currentTimeMillis();
                    Game.opponent.elapsed = 0L;
                    resetScrollTarget();
                    startSwing();
                    launch(actor, 0);
                }
                break;
            case 17:
                {
                    Game.opponent.update();
                    break;
                }
            case 18:
                // A positive bounce value means another shot follows.
                if (bounce > 0) {
                    state = 19;
                    lostTime = System.currentTimeMillis();
                    mapCrosshair[6] = 0;
                    break;
                }
                if (now - restTime >= 1000L) {
                    subState = 1;
                    state = 4;
                    bounce = 0;
                    if (playerHoled) {
                        canvas.activePlayer = 0;
                    }
                    if (canvas.activePlayer <= 0 && !actor.closeView) {
                        canvas.club = canvas.savedClub;
                    }
                }
                break;
            case 19:
                // Starts the follow-up flight at once with launch mode 1, which keeps the state,
                // then moves to state 20. It returns before render for this frame.
                mapCrosshair[6] = 0;
                actor.launchTime = System.currentTimeMillis();
                actor.lastTick = System.currentTimeMillis();
                actor.elapsed = 0L;
                // The current club is remembered before the follow-up shot, so it can be restored
                // afterwards.
                if (bounce == 2 && !actor.closeView && canvas.activePlayer <= 0) {
                    canvas.savedClub = canvas.club;
                }
                startSwing();
                launch(actor, 1);
                state = 20;
                return;
            case 20:
                actor.update();
                // actor.update may switch to state 11 on landing. The map crosshair stays hidden
                // while the flight goes on.
                if (state != 11) {
                    mapCrosshair[6] = 0;
                }
                break;
            default:
                break;
        }
        render(actor);
    }

    /**
     * Puts the scroll target back on the saved view. It is the same restore that keyPressed does
     * on fire.
     */
    static final void syncScroll() {
        if (scrollXTarget != savedViewX || scrollYTarget != savedViewY) {
            scrollXTarget = savedViewX;
            scrollYTarget = savedViewY;
        }
    }

    /**
     * The first landing on terrain other than 1 or 2 grants a follow-up (bounce 2). Any other
     * landing ends the shot (bounce -1).
     */
    private static final void onShotLanded(Projectile actor) {
        // startX and startY always move to the landing point. resetX, resetY, the aim and the
        // distance change only when the shot has ended (bounce 0 or less), so a follow-up is
        // measured from where the first flight stopped.
        if (tileAt(actor) != 1 && tileAt(actor) != 2) {
            if (bounce == 0) {
                bounce = 2;
            } else {
                bounce = -1;
            }
        } else {
            bounce = -1;
        }
        if (bounce <= 0) {
            actor.resetX = actor.posX;
            actor.resetY = actor.posY;
        }
        actor.startX = actor.posX;
        actor.startY = actor.posY;
        enterState((byte) 18, actor);
        if (bounce <= 0) {
            aimAndScroll(actor);
            actor.measureDistance();
        }
        actor.altitude = 0;
        swingState = 0;
        savedViewX = scrollXTarget;
        savedViewY = scrollYTarget;
        if (bounce <= 0) {
            rotateAim(0, actor);
        }
        finishTutorial();
    }

    /**
     * Prepares a fresh turn for the acting side. It starts the blink, picks the crosshair by lie
     * on the player's side, re-aims, records the view as the saved one, updates the camera, and
     * snaps the aim point with rotateAim(0).
     */
    private static final void beginTurn(Projectile actor) {
        showBall();
        actor.ballInCup[6] = 0;
        if (canvas.activePlayer <= 0) {
            if (actor.lie == 4) {
                greenCrosshair.visible = true;
                mapCrosshair[6] = 0;
            } else {
                greenCrosshair.visible = false;
                mapCrosshair[6] = 1;
            }
        }
        aimAndScroll(actor);
        actor.measureDistance();
        savedViewX = scrollXTarget;
        savedViewY = scrollYTarget;
        actor.updateCamera();
        rotateAim(0, actor);
    }

    /**
     * Reads the level's green layout and one of three random variants of the opponent's scripted
     * shots. The resource is acquired for the read and released afterwards.
     */
    public static final void loadGreenAndShots(byte level) {
        byte[] pair = new byte[2];
        byte[] counts = new byte[3];
        Game.acquireItem(3331);
        canvas.refreshResources();
        byte[] data = Game.packedData[4];
        int pos = 0;
        // skip the records of the preceding levels
        for (int i = 0; i < level; i++) {
            pos += 96;
            System.arraycopy(data, pos, counts, 0, 3);
            pos += 3;
            pos = pos + counts[0] * 4 + counts[1] * 4 + counts[2] * 4;
        }
        for (int i = 0; i < 96; i++) {
            greenMap[i] = data[pos];
            pos++;
        }
        System.arraycopy(data, pos, counts, 0, 3);
        pos += 3;
        int random = new Random().nextInt();
        if (random < 0) {
            random = -random;
        }
        // pick one of the three variants of the opponent's shots on the hole
        int variant = random % 3;
        // Skips the earlier variants. For example, variant 2 with counts 3 and 4 skips 28 bytes.
        for (int i = 0; i < variant; i++) {
            pos += counts[i] * 4;
        }
        // The variant's shot count becomes the opponent's strokes for this level. opponentShot
        // indexes all three arrays, so it must stay below this count.
        canvas.opponentStrokes[canvas.currentLevel] = counts[variant];
        opponentClubs = new byte[counts[variant]];
        opponentAngles = new short[counts[variant]];
        // Each shot takes 4 bytes, laid out as three arrays: all opponentClubs bytes, then all
        // 16-bit opponentAngles, then all opponentGaugeLevels bytes. This is why the skips multiply
        // counts by 4.
        opponentGaugeLevels = new byte[counts[variant]];
        for (int i = 0; i < counts[variant]; i++) {
            opponentClubs[i] = data[pos];
            pos++;
        }
        for (int i = 0; i < counts[variant]; i++) {
            System.arraycopy(data, pos, pair, 0, 2);
            pos += 2;
            opponentAngles[i] = (short) Game.readShort(pair[1], pair[0]);
        }
        for (int i = 0; i < counts[variant]; i++) {
            opponentGaugeLevels[i] = data[pos];
            pos++;
        }
        Game.releaseItem(3331);
        canvas.refreshResources();
    }

    /**
     * Reads a level's map from packed data. A 36-byte table gives 2-byte offsets for levels 0 to
     * 17, measured from the end of the table. The record holds a header byte, the green origin,
     * the two start points, the rows and columns, and then one byte per tile.
     */
    private static void loadMap(byte level) {
        Game.acquireItem(3332);
        canvas.refreshResources();
        byte[] data = Game.packedData[5];
        int pos = 0;
        playerStrokes = 0;
        byte[] offsets = new byte[36];
        System.arraycopy(data, pos, offsets, 0, 36);
        pos += 36;
        int p = pos + (short) Game.readShort(offsets[2 * level], offsets[2 * level + 1]);
        byte header = data[p];
        p++;
        byte[] size = new byte[4];
        System.arraycopy(data, p, size, 0, 4);
        p += 4;
        // Stored coordinates are multiplied by 4 to give world units, the inverse of the >> 2 used
        // for drawing.
        greenX = (short) Game.readShort(size[1], size[0]);
        greenY = (short) Game.readShort(size[3], size[2]);
        greenX <<= 2;
        greenY <<= 2;
        byte[] starts = new byte[8];
        System.arraycopy(data, p, starts, 0, 8);
        p += 8;
        short startX1 = (short) Game.readShort(starts[1], starts[0]);
        short startY1 = (short) Game.readShort(starts[3], starts[2]);
        short playerX = (short) (startX1 << 2);
        short playerY = (short) (startY1 << 2);
        short startX2 = (short) Game.readShort(starts[5], starts[4]);
        short startY2 = (short) Game.readShort(starts[7], starts[6]);
        short opponentX = (short) (startX2 << 2);
        short opponentY = (short) (startY2 << 2);
        // Both sides receive both start points. placeAt picks what each Projectile needs.
        Game.player.placeAt(playerX, playerY, opponentX, opponentY);
        Game.opponent.placeAt(playerX, playerY, opponentX, opponentY);
        rows = data[p];
        p++;
        cols = data[p];
        p++;
        mapWidth = 512;
        mapHeight = (short) (rows * 16 << 2);
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                levelMap[row][col] = data[p];
                p++;
            }
        }
        Game.releaseItem(3332);
        Game.acquireItem(3333);
        canvas.refreshResources();
        byte[] shades = Game.packedData[6];
        // every map tile expands to a 4x4 block of terrain cells
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Each tile has 8 shade bytes. Byte k fills two side-by-side cells in row k/2 of
                // the tile's 4x4 block, and k odd means the right half. For example, k 5 fills
                // cell row row*4+2, columns col*4+2 and +3, with the low nibble.
                int src = levelMap[row][col] * 8;
                for (int k = 0; k < 8; k++) {
                    int offsetX = (k & 1) << 1;
                    int cellRow = (k >> 1) + row * 4;
                    int cellCol = offsetX + col * 4;
                    terrain[cellRow][cellCol] = (byte) (shades[src] & 0xf);
                    terrain[cellRow][cellCol + 1] = (byte) (shades[src] & 0xf);
                    src++;
                }
            }
        }
        // The balls' lie is read only after terrain is filled, since tileAt reads it.
        Game.player.lie = tileAt(Game.player);
        Game.opponent.lie = tileAt(Game.opponent);
        Game.releaseItem(3333);
    }

    /**
     * Tutorial hints for the aim and scroll steps. keyEnabled[5] records that the hint for 411 was
     * shown, so it appears only once per run, and fire closes any open hint.
     */
    private static final void tutorialHint(int key) {
        if (canvas.tutorial && !twoPlayer) {
            if (state == 5) {
                if ((key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8 || key == -1 || key == -2) && !keyEnabled[5]) {
                    canvas.showHint(Game.getText(411));
                    keyEnabled[5] = true;
                }
            } else if (state == 4) {
                // In the aim step, the first club key (1, 3, up, down) shows one hint and unlocks
                // left and right. The first rotation afterwards shows the next hint.
                if (key != Canvas.KEY_NUM1 && key != Canvas.KEY_NUM3 && key != -1 && key != -2 || keyEnabled[4] | keyEnabled[6]) {
                    if ((key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6 || key == -3 || key == -4) && !keyEnabled[5]) {
                        canvas.showHint(Game.getText(411));
                        keyEnabled[5] = true;
                    }
                } else {
                    canvas.showHint(Game.getText(323));
                    keyEnabled[4] = keyEnabled[6] = true;
                }
            }
            if (key == Canvas.KEY_NUM5 || key == -5) {
                canvas.closeHint();
            }
        }
    }

    /**
     * Marks the tutorial finished by setting twoPlayer, which turns off the tutorial key gates in
     * keyPressed and gaugeKeyPressed. It shows the closing hint and saves records once.
     */
    public static final void finishTutorial() {
        if (canvas.tutorial && !twoPlayer) {
            twoPlayer = true;
            canvas.showHint(Game.getText(493));
            canvas.saveRecords();
        }
    }

    /**
     * Builds the accuracy and power gauges. If either init fails it returns early, which leaves
     * powerGauge or powerScale null for the methods that use them.
     */
    public static final void createGauges() {
        accuracyGauge = new OscillatingAnimation(canvas, true, (byte) 62, (byte) 117, (short) 0, (short) 0, (short) 60, (short) 10, (byte) 114, (byte) 62,
                (byte) 110, (byte) 86, (short) 130, (byte) 12, (short) 67, (short) 0, (byte) 12, (byte) 14);
        if (!accuracyGauge.init((short) 200, (byte) 89, (byte) 118, (byte) 2, (short) 51, (short) 14, (byte) 6, (byte) 6, (byte) 1,
                (byte) 0)) {
            return;
        }
        powerGauge = new OscillatingAnimation(canvas, true, (byte) 6, (byte) 117, (short) 0, (short) 10, (short) 51, (short) 10, (byte) 114, (byte) 6,
                (byte) 51, (byte) 6, (short) 2, (byte) 5, (short) 61, (short) 0, (byte) 6, (byte) 14);
        if (!powerGauge.init((short) 200, (byte) 7, (byte) 118, (byte) 2, (short) 79, (short) 0, (byte) 4, (byte) 8, (byte) 0,
                (byte) 1)) {
            return;
        }
        // The table length comes from the gauge's range divided by its step, plus 2. The eleven
        // assignments below need that length to be at least 11.
        powerScale = new int[(int) Game.abs((powerGauge.maxValue - powerGauge.minValue) / powerGauge.step) + 1 + 1];
        // Gauge level 10 gives full distance. For example, level 5 at 48000 gives about 73% of it.
        powerScale[0] = 0;
        powerScale[1] = 22000;
        powerScale[2] = 31000;
        powerScale[3] = 37000;
        powerScale[4] = 43000;
        powerScale[5] = 48000;
        powerScale[6] = 52000;
        powerScale[7] = 56000;
        powerScale[8] = 60000;
        powerScale[9] = 63500;
        powerScale[10] = 65536;
    }

    /**
     * Builds the swing, ball, cheer, tree, water and crosshair sprite sequences with their frame
     * orders. A failed init returns early and leaves the later sprites null.
     */
    public static final void createSprites() {
        swingAnimation = new SpriteSequence();
        if (!swingAnimation.init(true, (short) 50, false, (byte) 0, 38, 40, (byte) 4, false, (short) 0, (short) 0, (byte) 43,
                (byte) 48, (byte) 0, (byte) 1)) {
            return;
        }
        byte[] swingFrames = new byte[7];
        swingFrames[0] = 0;
        swingFrames[1] = 1;
        swingFrames[2] = 2;
        swingFrames[3] = 2;
        swingFrames[4] = 0;
        swingFrames[5] = 3;
        swingFrames[6] = 3;
        swingAnimation.setSequence(swingFrames);
        // The swing ball and the map ball both start from this point.
        swingBallX = 73;
        swingBallY = 76;
        swingBall = new SpriteSequence();
        if (!swingBall.init(true, (short) 200, false, (byte) 0, 4, 14, (byte) 3, true, (short) 9, (short) 20, (byte) 9, (byte) 10,
                (byte) 0, (byte) 1)) {
            return;
        }
        swingBall.finished = true;
        mapBall = new SpriteSequence();
        if (!mapBall.init(true, (short) 230, false, (byte) 0, (byte) swingBallX, (byte) swingBallY, (byte) 5, true, (short) 9, (short) 0,
                (byte) 9, (byte) 10, (byte) 0, (byte) 1)) {
            return;
        }
        mapBall.finished = true;
        ballShadow = new short[7];
        ballStruck = false;
        swingSoundPlayed = false;
        cheerAnimation = new SpriteSequence();
        if (!cheerAnimation.init(true, (short) 150, false, (byte) 0, 44, 39, (byte) 5, false, (short) 0, (short) 0, (byte) 40,
                (byte) 50, (byte) 0, (byte) 1)) {
            return;
        }
        byte[] cheerFrames = new byte[12];
        cheerFrames[0] = 0;
        cheerFrames[1] = 1;
        cheerFrames[2] = 2;
        cheerFrames[3] = 3;
        cheerFrames[4] = 4;
        cheerFrames[5] = 3;
        cheerFrames[6] = 4;
        cheerFrames[7] = 3;
        cheerFrames[8] = 4;
        cheerFrames[9] = 2;
        cheerFrames[10] = 1;
        cheerFrames[11] = 0;
        cheerAnimation.setSequence(cheerFrames);
        treeAnimation = new SpriteSequence();
        if (!treeAnimation.init(true, (short) 150, false, (byte) 0, 43, 58, (byte) 3, false, (short) 0, (short) 0, (byte) 29,
                (byte) 28, (byte) 0, (byte) 1)) {
            return;
        }
        byte[] treeFrames = new byte[10];
        treeFrames[0] = 5;
        // Repeated frame 5 entries hold the sequence before and after the visible frames. render
        // draws the animation only on indices 6..8.
        treeFrames[1] = 5;
        treeFrames[2] = 5;
        treeFrames[3] = 5;
        treeFrames[4] = 5;
        treeFrames[5] = 5;
        treeFrames[6] = 0;
        treeFrames[7] = 1;
        treeFrames[8] = 2;
        treeFrames[9] = 5;
        treeAnimation.setSequence(treeFrames);
        waterAnimation = new SpriteSequence();
        if (!waterAnimation.init(true, (short) 125, false, (byte) 0, 43, 32, (byte) 4, false, (short) 0, (short) 0, (byte) 42,
                (byte) 28, (byte) 0, (byte) 1)) {
            return;
        }
        // The leading repeated frames delay the splash. render draws the sequence only while its
        // index is 4 to 7.
        byte[] waterFrames = new byte[10];
        waterFrames[0] = 5;
        waterFrames[1] = 5;
        waterFrames[2] = 5;
        waterFrames[3] = 5;
        waterFrames[4] = 0;
        waterFrames[5] = 1;
        waterFrames[6] = 2;
        waterFrames[7] = 3;
        waterFrames[8] = 5;
        waterFrames[9] = 5;
        waterAnimation.setSequence(waterFrames);
        greenCrosshair = new SpriteSequence();
        if (!greenCrosshair.init(true, (short) 100, true, (byte) 0, 0, 0, (byte) 2, true, (short) 18, (short) 19, (byte) 11, (byte) 11,
                (byte) 0, (byte) 1)) {
            return;
        }
        // The label marker starts hidden at (71, 72). renderGauges shows it on the swing's frame
        // 3.
        labelPos = new short[7];
        labelPos[6] = 0;
        labelPos[4] = 71;
        labelPos[5] = 72;
        // The swing ball rises once per 216 ms in updateGauges.
        updateDelay = 216;
        lastUpdate = 0L;
    }

    /**
     * Returns the swing screen to its start: the animation at frame 0, both balls back at the
     * swing point, both gauges reset, and the once-per-swing flags cleared.
     */
    public static final void resetGauges(Projectile actor) {
        canvas.lastInputTime = System.currentTimeMillis();
        swingAnimation.finished = false;
        swingAnimation.frame = 0;
        mapBall.finished = true;
        mapBall.setPosition(swingBallX, swingBallY);
        mapBall.frame = 0;
        swingBall.visible = false;
        swingBall.finished = true;
        swingBall.setPosition(swingBallX, swingBallY);
        swingBall.frame = 0;
        accuracyGauge.reset();
        powerGauge.reset();
        ballStruck = false;
        swingSoundPlayed = false;
        swingState = 0;
    }

    /**
     * Draws the gauge markers from images[10], then the swing ball and label from images[6], each
     * only when its visible flag is set.
     */
    public static final void drawGaugeOverlays(Graphics graphics) {
        if (accuracyGauge.marker[6] == 1) {
            canvas.drawRegion(67, 0, 12, 14, accuracyGauge.marker[4], accuracyGauge.marker[5], Game.images[10]);
        }
        if (powerGauge.marker[6] == 1) {
            canvas.drawRegion(61, 0, 6, 14, powerGauge.marker[4], powerGauge.marker[5], Game.images[10]);
        }
        if (swingBall.visible) {
            swingBall.draw(Game.images[6], canvas);
        }
        if (labelPos[6] == 1) {
            canvas.drawRegion(9, 61, 15, 19, (byte) labelPos[4], (byte) labelPos[5], Game.images[6]);
        }
    }

    /**
     * Draws the map, the swing overlay when swinging (swingState 1, or 5 after 4 counted frames),
     * a 13-pixel HUD bar with both gauges, and the overlays. In close view the overlay and swing
     * ball are skipped.
     */
    public static final void renderGauges(Projectile actor) {
        render(actor);
        if (!actor.closeView) {
            canvas.graphics.setClip(0, 0, 128, 128);
            if (swingState == 5) {
                if (tapCount > 3) {
                    drawCircle();
                    swingBall.visible = true;
                    swingBall.draw(Game.images[6], canvas);
                    swingAnimation.drawWithMode(Game.images[3], canvas, 2, false);
                }
            } else if (swingState == 1) {
                drawCircle();
                swingBall.visible = true;
                swingAnimation.drawWithMode(Game.images[3], canvas, 2, false);
            }
        }
        canvas.graphics.setColor(254, 18, 185);
        canvas.graphics.setClip(0, 0, 128, 128);
        canvas.graphics.fillRect(0, 115, 128, 13);
        canvas.graphics.setColor(0);
        canvas.graphics.drawRect(0, 114, 128, 13);
        powerGauge.draw();
        accuracyGauge.draw();
        if (!actor.closeView) {
            if (swingState == 1 && !canvas.dialogOpen) {
                swingBall.visible = true;
            }
        } else {
            swingBall.visible = false;
        }
        drawGaugeOverlays(canvas.graphics);
        // The label is visible only on swing frame 3 and hidden otherwise.
        if (!actor.closeView && swingState == 1) {
            if (swingAnimation.frame == 3) {
                labelPos[6] = 1;
            } else {
                labelPos[6] = 0;
            }
        }
    }

    /**
     * Per-frame swing-screen update. It shows the 10-second idle hint, finishes any pending scroll
     * first while no swing is running, works out the power gauge speed, advances swingState, and
     * then draws through renderGauges.
     */
    public static final void updateGauges(Projectile actor) {
        long now = System.currentTimeMillis();
        if (now - canvas.lastInputTime >= 10000L && (swingState == 0 || swingState == 2 || swingState == 3)) {
            canvas.lastInputTime = now;
            canvas.setInfoLine1(Game.getText(1017));
            canvas.setInfoLine2(Game.getText(1025));
        }
        // While more than 3 units of scroll remain and no swing is in progress, the frame is spent
        // scrolling and the gauges do not move.
        if (Game.abs(viewY - scrollYTarget) >> 2 != 0L && swingState != 1 && swingState != 5 && swingState != 4) {
            scrollStepToTarget();
            renderGauges(actor);
            return;
        }
        long range = powerGauge.maxValue - powerGauge.value;
        // Number of gauge steps left below max. The fewer that remain, the faster the power gauge
        // runs.
        int gaugeLevel = (int) (range / Game.abs(powerGauge.step));
        int speed;
        // For example, 8 levels left gives speed 0, 4 gives speed 1, and 2 gives speed 2.
        if (gaugeLevel > 5) {
            speed = 0;
        } else if (gaugeLevel > 2) {
            speed = 1;
        } else {
            speed = 2;
        }
        switch (swingState) {
            case 1:
                powerGauge.update(speed);
                accuracyGauge.update(1);
                // Once the ball is struck and its sprite has finished (or at once in close view),
                // control goes back to play (canvas.state 0). The flight clocks restart from now.
                if (ballStruck || actor.closeView) {
                    if (swingBall.finished || actor.closeView) {
                        canvas.state = 0;
                        if (actor.lie == 4) {
                            greenCrosshair.visible = false;
                        }
                        actor.launchTime = System.currentTimeMillis();
                        actor.lastTick = System.currentTimeMillis();
                        actor.elapsed = 0L;
                        swingState = 0;
                        break;
                    }
                    // Every updateDelay ms the swing ball rises 3-5 pixels by club. A low gauge
                    // reading overrides this with 1 or 2 pixels, and club 0 always uses 1.
                    if (now - lastUpdate >= updateDelay) {
                        lastUpdate = now;
                        short nextY = (short) swingBall.posY;
                        if (canvas.club < 5) {
                            nextY -= 5;
                        }
                        if (canvas.club >= 5 && canvas.club < 11) {
                            nextY -= 4;
                        }
                        if (canvas.club >= 11 && canvas.club < 14) {
                            nextY -= 3;
                        }
                        if (gaugeLevel < 3) {
                            nextY = (short) (swingBall.posY - 1);
                        }
                        if (gaugeLevel >= 3 && gaugeLevel < 7) {
                            nextY = (short) (swingBall.posY - 2);
                        }
                        if (canvas.club == 0) {
                            swingBall.setPosition((short) swingBall.posX, (short) (swingBall.posY - 1));
                        } else {
                            swingBall.setPosition((short) swingBall.posX, nextY);
                        }
                    }
                }
                // The swing sound plays once when the animation reaches frame 2.
                if (swingAnimation.frame == 2 && !swingSoundPlayed) {
                    swingSoundPlayed = true;
                    Game.playSound(16);
                }
                // Third-to-last swing frame: the moment the swing ball starts rising. ballStruck
                // makes it fire once per launch.
                if (swingAnimation.frame == swingAnimation.frameCount - 3 && !ballStruck) {
                    Game.playSound(15);
                    ballStruck = true;
                    swingBall.finished = false;
                    swingBall.lastFrameTime = now;
                    lastUpdate = now;
                    if (canvas.club == 0) {
                        swingBall.setPosition((short) swingBall.posX, (short) (swingBall.posY - 1));
                    } else {
                        swingBall.setPosition((short) swingBall.posX, (short) (swingBall.posY - 3));
                    }
                }
                // Animations freeze while a dialog is open.
                if (!canvas.dialogOpen) {
                    swingAnimation.updateFrame(now);
                    swingBall.tickFrame(now);
                }
                break;
            case 2:
                // Both running gauge states set a 160 ms frame delay. State 2 moves only the power
                // gauge and sets soft key 2.
                canvas.frameDelay = 160;
                canvas.setSoftKey(2);
                powerGauge.update(speed);
                break;
            case 3:
                canvas.frameDelay = 160;
                powerGauge.update(speed);
                accuracyGauge.update(1);
                break;
            case 4:
                // Help gate before the gauges. The tutorial shows its hint and restarts its step
                // count, and otherwise the fire help page shows once, gated by fireHelpSeen.
                if (canvas.tutorial) {
                    if (!canvas.dialogOpen) {
                        if (!twoPlayer) {
                            tutorialStep = 0;
                            canvas.showHint(Game.getText(525));
                        }
                        swingState = 0;
                    }
                    break;
                }
                if (!canvas.fireHelpSeen) {
                    if (!canvas.dialogOpen) {
                        swingState = 0;
                        canvas.previousState = 1;
                        Game.pageIndex = 2;
                        canvas.state = 7;
                        Game.singlePage = true;
                        canvas.fireHelpSeen = true;
                        canvas.updateHud(Game.player);
                    }
                    break;
                }
                swingState = 0;
                break;
            case 5:
                powerGauge.update(speed);
                accuracyGauge.update(1);
                // activePlayer 0 marks a finished player shot for the state-4 handover in tick.
                // Close view launches at once, and otherwise the launch waits for 6 counted
                // frames.
                canvas.activePlayer = 0;
                if (actor.closeView) {
                    startSwing();
                    launch(actor, 0);
                    swingState = 1;
                    break;
                }
                if (tapCount == 6) {
                    startSwing();
                    launch(actor, 0);
                    swingState = 1;
                    break;
                }
                // A frame is counted only if more than 20 ms have passed since the last one.
                if (now - lastActionTime > 20L) {
                    lastActionTime = now;
                    tapCount++;
                }
                break;
            case 6:
                powerGauge.update(speed);
                accuracyGauge.update(1);
                canvas.activePlayer = 0;
                // After the gauges stop, close view launches at once and hides both crosshairs. On
                // the map the frame count starts once no dialog is open.
                if (actor.closeView) {
                    startSwing();
                    launch(actor, 0);
                    greenCrosshair.visible = false;
                    mapCrosshair[6] = 0;
                    swingState = 1;
                    break;
                }
                if (!canvas.dialogOpen) {
                    swingState = 5;
                    lastActionTime = System.currentTimeMillis();
                    tapCount = 0;
                }
                break;
            case 14:
                {
                    Projectile.drawGreen(canvas.currentLevel);
                    int bx = actor.cupMarker[4] + 16;
                    int by = actor.cupMarker[5] + 32;
                    canvas.drawRegion(10, 57, 6, 3, bx, by, Game.images[6]);
                    int tx = actor.flagMarker[4] + 16;
                    int ty = actor.flagMarker[5] + 32;
                    canvas.drawRegion(24, 54, 5, 13, tx, ty, Game.images[6]);
                    canvas.drawRegion(10, 57, 6, 3, bx, by, Game.images[6]);
                    return;
                }
            default:
                break;
        }
        renderGauges(actor);
    }

    /**
     * Restarts the swing animation with the ball sprite not yet moving. Club 0 has its own sound.
     */
    public static final void startSwing() {
        swingAnimation.finished = false;
        swingAnimation.frame = 0;
        swingBall.finished = true;
        if (canvas.club == 0) {
            Game.playSound(14);
        }
    }

    /**
     * Swing-screen keys, ignored while a swing runs (swingState 1 or 5). swingState 14 exits the
     * green view as keyPressed does for state 14. Before tutorial step 3 only fire passes.
     */
    protected static final void gaugeKeyPressed(int key) {
        if (swingState != 1 && swingState != 5) {
            if (swingState == 14) {
                cachedViewY = -1;
                Game.cachedImages[6] = null;
                Game.pendingMode = 0;
                canvas.state = canvas.previousState;
                swingState = swingReturn;
                return;
            }
            if (canvas.tutorial && !twoPlayer && tutorialStep < 3 && key != Canvas.KEY_NUM5 && key != -5) {
                return;
            }
            gaugeTutorial(key);
            switch (key) {
                case -7:
                    if (canvas.commandType != 2) {
                        canvas.previousState = 1;
                        Game.navigate(key);
                        canvas.state = 4;
                        Game.menuFromGame = true;
                    }
                    break;
                case -5:
                case Canvas.KEY_NUM5:
                    // Fire walks the gauges: start moving, stop the power gauge, stop the accuracy
                    // gauge, then launch.
                    switch (swingState) {
                        case 0:
                            {
                                // Both gauges take their difficulty from the player's terrain
                                // cell, whichever side is acting.
                                powerGauge.setDifficulty(Projectile.gaugeDivisors[tileAt(Game.player)]);
                                accuracyGauge.setDifficulty(Projectile.gaugeDivisors[tileAt(Game.player)]);
                                swingState = 2;
                                return;
                            }
                        case 2:
                            {
                                swingState = 3;
                                powerGauge.stop();
                                Game.playSound(8);
                                return;
                            }
                        case 3:
                            accuracyGauge.stop();
                            // When the accuracy gauge hits its target exactly, its needle is synced
                            // to the power needle's animation.
                            if (accuracyGauge.value == accuracyGauge.restValue) {
                                accuracyGauge.sequence.frame = powerGauge.sequence.frame;
                                accuracyGauge.sequence.lastFrameTime = powerGauge.sequence.lastFrameTime;
                            }
                            // Both needles on their targets give a special message and sound.
                            // Either way, swingState 6 then launches.
                            if (powerGauge.value == powerGauge.restValue && accuracyGauge.value == accuracyGauge.restValue) {
                                canvas.setInfoLine1(Game.getText(931));
                                Game.playSound(0);
                            } else {
                                Game.playSound(9);
                            }
                            swingState = 6;
                            return;
                        default:
                            return;
                    }
                case Canvas.KEY_NUM0:
                    {
                        // Opens help page 2 unless the help screen is already open.
                        if (canvas.state == 7) {
                            break;
                        }
                        canvas.previousState = canvas.state;
                        Game.pageIndex = 2;
                        Game.singlePage = true;
                        canvas.state = 7;
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Fires the actor's shot. mode 0 is a fresh shot that updates the camera and sets the flight
     * state (3 for the player, 17 for the opponent). mode 1 is a follow-up whose state the caller
     * sets. Force is the club distance times a powerScale factor, and strokes count only when no
     * follow-up is pending.
     */
    public static final void launch(Projectile actor, int mode) {
        short angle = actor.angle;
        int shotAngle;
        if (canvas.activePlayer <= 0) {
            // The accuracy gauge's distance from its target skews the shot angle. The opponent
            // instead uses the scripted angle stored in opponentAngles.
            int adjusted = angle + (short) -(accuracyGauge.value - accuracyGauge.restValue);
            shotAngle = Game.normalizeAngle(adjusted);
        } else {
            shotAngle = opponentAngles[opponentShot];
        }
        if (mode == 0) {
            actor.updateCamera();
        }
        if (mode == 0) {
            if (canvas.activePlayer <= 0) {
                state = 3;
            }
            if (canvas.activePlayer == 1) {
                state = 17;
            }
        }
        actor.descending = 0;
        int force = 0;
        long range = powerGauge.maxValue - powerGauge.value;
        // Gauge steps below max pick the powerScale scale. The opponent uses its scripted
        // opponentGaugeLevels entry, and terrain 14 adds one step.
        int gaugeLevel = (int) (range / Game.abs(powerGauge.step));
        if (canvas.activePlayer > 0) {
            gaugeLevel = opponentGaugeLevels[opponentShot];
        }
        byte club = canvas.club;
        if (tileAt(actor) == 14) {
            gaugeLevel++;
        }
        try {
            // 16.16 scaling. For example, distance 400 at level 5 (48000) gives 400*48000 >> 16 =
            // 292.
            force = (int) ((long) canvas.distances[club] * powerScale[gaugeLevel] >> 16);
            // The player's club 0 uses minDistance in place of the club table.
            if (canvas.activePlayer <= 0 && club == 0) {
                force = (int) ((long) canvas.minDistance * powerScale[gaugeLevel] >> 16);
            }
            if (mode == 1 && bounce == 2) {
                // A follow-up shot gets 7/10 and then 1/3 of the force, halved again at club 3 or
                // 4. For example, 300 becomes 70, then 35.
                force = 7 * force / 10;
                force /= 3;
                if (club == 4 || club == 3) {
                    force /= 2;
                }
            }
        } catch (Exception ex) {
            // an out-of-range gauge level leaves the force as computed so far
        }
        lastForce = force;
        actor.launch(force, (short) shotAngle);
        // A follow-up (bounce 2) adds no stroke, so a tree or water bounce costs nothing extra
        // here.
        if (canvas.activePlayer <= 0 && bounce != 2) {
            playerStrokes++;
        }
        if (bounce <= 0) {
            // Remembers whether the shot started in close view. resetAim reads this for club 0.
            shotFromGreen = actor.closeView;
        }
    }

    /**
     * Moves the tutorial on by one step for each fire press up to step 3. Steps 1 and 2 show hints
     * and step 3 closes them, and later presses stay at 3 and close the hint again.
     */
    private static final void gaugeTutorial(int key) {
        if (canvas.tutorial && !twoPlayer) {
            if (key == Canvas.KEY_NUM5 || key == -5) {
                if (tutorialStep < 3) {
                    tutorialStep++;
                }
                switch (tutorialStep) {
                    case 1:
                        {
                            canvas.showHint(Game.getText(557));
                            break;
                        }
                    case 2:
                        {
                            canvas.showHint(Game.getText(641));
                            break;
                        }
                    case 3:
                        canvas.closeHint();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
