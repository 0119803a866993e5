/**
 * Moves a byte value back and forth between minValue and maxValue by step, one step per elapsed
 * paramSpeed * stepDelay milliseconds, and copies each stepped value into marker[4]. The
 * constructor stores the drawing rectangle in area and the marker's image source in marker[0..3],
 * then calls reset, which starts the value at maxValue heading down. Until setDifficulty sets
 * stepDelay, it is 0 and every update call steps. Once stop leaves the value at restValue, update
 * advances the sequence made by init and draw shows it over the area cut from Game.images[10], so
 * init must run before that state is reached.
 */
public class OscillatingAnimation {
   public byte y;
   public byte x;
   public byte markerY;
   public byte minValue;
   public byte maxValue;
   public byte value;
   public byte restValue;
   public short duration;
   public short stepDelay;
   public byte step;
   public short[] area = null;
   public short[] marker = null;
   public long lastTick;
   Game game;
   SpriteSequence sequence = null;
   boolean stopped = false;

   public OscillatingAnimation(Game game, boolean flag, byte x, byte y, short areaX, short areaY, short areaWidth, short areaHeight, byte markerY, byte minValue, byte maxValue, byte restValue, short duration, byte step, short markerSrcX, short markerSrcY, byte markerWidth, byte markerHeight) {
      this.game = game;
      this.x = x;
      this.y = y;
      this.area = new short[4];
      this.area[0] = areaX;
      this.area[1] = areaY;
      this.area[2] = areaWidth;
      this.area[3] = areaHeight;
      this.marker = new short[7];
      this.marker[0] = markerSrcX;
      this.marker[1] = markerSrcY;
      this.marker[2] = markerWidth;
      this.marker[3] = markerHeight;
      this.markerY = markerY;
      this.minValue = minValue;
      this.maxValue = maxValue;
      this.restValue = restValue;
      this.duration = duration;
      this.step = step;
      this.reset();
   }

   public final void update(int paramSpeed) {
      long now = System.currentTimeMillis();
      // lastTick is 0 after reset, so the first call after a reset always steps.
      if (!this.stopped && now - this.lastTick >= paramSpeed * this.stepDelay) {
         this.lastTick = now;
         this.value += this.step;
         // The marker records the value before clamping, so for one tick it may lie past minValue or
         // maxValue.
         this.marker[4] = this.value;
         this.marker[5] = this.markerY;
         // bounce back when a bound is reached
         if (this.value <= this.minValue) {
            this.step = (byte)(-this.step);
            this.value = this.minValue;
         } else if (this.value >= this.maxValue) {
            this.step = (byte)(-this.step);
            this.value = this.maxValue;
         }
      } else if (this.stopped && this.value == this.restValue) {
         // The sequence advances only while stopped exactly at restValue, and it is null unless
         // init has run.
         this.sequence.updateFrame(now);
      }

   }

   public final boolean init(short frameDelay, byte x, byte y, byte frameCount, short anchorX, short anchorY, byte frameWidth, byte frameHeight, byte strideX, byte strideY) {
      this.sequence = new SpriteSequence();
      // The sequence plays at once and repeats with repeatCount 0, so tickFrame loops it without
      // end; the shown init always returns true.
      return this.sequence.init(true, frameDelay, true, (byte)0, x, y, frameCount, false, anchorX, anchorY, frameWidth, frameHeight, strideX, strideY);
   }

   public final void reset() {
      // Starting at maxValue with a negative step makes every run begin by moving toward minValue.
      this.value = this.maxValue;
      this.lastTick = 0L;
      if (this.step > 0) {
         this.step = (byte)(-this.step);
      }

      this.marker[4] = this.value;
      this.marker[5] = this.markerY;
      this.stopped = false;
      // marker[6] is 1 while running and is cleared only by stop when value already equals
      // restValue.
      this.marker[6] = 1;
   }

   public final void stop() {
      this.stopped = true;
      // If value is not at restValue here, marker[6] stays 1 even though stepping has ended.
      if (this.value == this.restValue) {
         this.marker[6] = 0;
      }

   }

   public final void setDifficulty(byte divisor) {
      // Integer division: duration 300 with divisor 3 gives 100, which update scales to 200 ms per
      // step when paramSpeed is 2; a divisor of 0 throws ArithmeticException.
      this.stepDelay = (short)(this.duration / (short)divisor);
   }

   public final void draw() {
      game.drawRegion(this.area[0], this.area[1], this.area[2], this.area[3], this.x, this.y, Game.images[10]);
      if (this.stopped && this.value == this.restValue) {
         this.sequence.draw(Game.images[10], this.game);
      }

   }
}
