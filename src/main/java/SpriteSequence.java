/*
 * Plays and draws a frame animation cut from one image laid out as a strip or as a grid. init sets
 * the frame size, anchor offset, screen position and playback mode, and setSequence can replace
 * the plain frame order with a copied index map. tickFrame, reached directly or through
 * updateFrame, advances frame by elapsed time and sets finished when the frames or repeats run
 * out. draw and drawWithMode clip to a frame-sized window at posX, posY, shift the whole image so
 * the chosen frame lies under that window, and then reset the clip to the full 128 by 128 area.
 */
import javax.microedition.lcdui.Image;

public class SpriteSequence {
   short anchorX;
   short anchorY;
   byte strideX;
   byte strideY;
   boolean visible;
   byte frameCount;
   public byte frame;
   int frameWidth;
   int frameHeight;
   int posX;
   int posY;
   byte totalFrames;
   public boolean playing;
   public boolean repeat;
   public byte repeatCount;
   public byte repeatsDone;
   public short frameDelay;
   public long lastFrameTime;
   public boolean finished;
   public byte[] frameMap = null;
   public boolean useMap = false;

   public SpriteSequence() {
      this.useMap = false;
      this.repeat = false;
      this.playing = false;
   }

   public final void draw(Image image, Game g) {
      // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left corner is placed at the
      // computed point.
      g.graphics.setClip(this.posX, this.posY, this.frameWidth, this.frameHeight);
      // frame may equal frameCount without being skipped, though tickFrame never moves it
      // past frameCount - 1.
      if (this.frame <= this.frameCount) {
         if (this.useMap) {
            g.graphics.drawImage(image, this.posX - this.anchorX - this.frameMap[this.frame] * this.frameWidth * this.strideX, this.posY - this.anchorY - this.frameMap[this.frame] * this.frameHeight * this.strideY, 20);
         } else {
            // strideX and strideY pick the strip direction: with strideX 1, strideY 0 and
            // frameWidth 16, frame 2 shifts the image 32 pixels left.
            g.graphics.drawImage(image, this.posX - this.anchorX - this.frame * this.frameWidth * this.strideX, this.posY - this.anchorY - this.frame * this.frameHeight * this.strideY, 20);
         }
      }

      // Restores the clip so later drawing is not confined to this frame's window.
      g.graphics.setClip(0, 0, 128, 128);
   }

   public final void drawWithMode(Image image, Game g, int columns, boolean mirrorHalf) {
      if (this.frame <= this.frameCount) {
         byte frame;
         if (this.useMap) {
            frame = this.frameMap[this.frame];
         } else {
            frame = this.frame;
         }

         if (mirrorHalf) {
            // each frame is made of two half-width cells drawn side by side
            int cell = frame * 2;
            g.graphics.setClip(this.posX, this.posY, this.frameWidth >> 1, this.frameHeight);
            // Example with columns 4 and frame 3: cell 6 is column 2, row 1; the next draw shows
            // cell 7, column 3, in the right half, its extra half-width shift moving that cell's
            // left edge to posX plus half the frame width.
            g.graphics.drawImage(image, this.posX - this.anchorX - cell % columns * (this.frameWidth >> 1), this.posY - this.anchorY - cell / columns * this.frameHeight, 20);
            g.graphics.setClip(this.posX + (this.frameWidth >> 1), this.posY, this.frameWidth >> 1, this.frameHeight);
            g.graphics.drawImage(image, this.posX - this.anchorX - (cell + 1) % columns * (this.frameWidth >> 1) + (this.frameWidth >> 1), this.posY - this.anchorY - (cell + 1) / columns * this.frameHeight, 20);
         } else {
            g.graphics.setClip(this.posX, this.posY, this.frameWidth, this.frameHeight);
            // Frames fill a grid columns wide: with columns 4, frame 6 is taken from column 2, row
            // 1.
            g.graphics.drawImage(image, this.posX - this.anchorX - frame % columns * this.frameWidth, this.posY - this.anchorY - frame / columns * this.frameHeight, 20);
         }
      }

      g.graphics.setClip(0, 0, 128, 128);
   }

   public final void setSequence(byte[] map) {
      this.useMap = true;
      this.frameCount = (byte)map.length;
      // frameCount now counts map entries, so tickFrame walks the map instead; totalFrames keeps
      // the count given to init.
      this.frameMap = new byte[this.frameCount];

      for(byte i = 0; i < this.frameCount; ++i) {
         this.frameMap[i] = map[i];
      }

   }

   public final void updateFrame(long time) {
      if (this.playing && !this.finished) {
         this.tickFrame(time);
      }
   }

   public final void tickFrame(long time) {
      if (this.playing && !this.finished) {
         // lastFrameTime starts at 0, so the first tick advances immediately. With frameCount 4,
         // repeat and repeatCount 2, frames run 0 to 3, back to 0, 0 to 3 again, then finished is
         // set with frame left at 3.
         if (time - this.lastFrameTime >= this.frameDelay) {
            if (this.frame < this.frameCount - 1) {
               ++this.frame;
               this.lastFrameTime = time;
            } else if (this.repeat) {
               // a repeat count of zero loops forever
               if (this.repeatCount == 0) {
                  this.frame = 0;
                  this.lastFrameTime = time;
               } else {
                  ++this.repeatsDone;
                  if (this.repeatsDone < this.repeatCount) {
                     this.frame = 0;
                     this.lastFrameTime = time;
                  } else {
                     this.finished = true;
                  }
               }
            } else {
               this.finished = true;
            }
         }

      }
   }

   public final void setPosition(short x, short y) {
      this.posX = x;
      this.posY = y;
   }

   public final boolean init(boolean playing, short frameDelay, boolean repeat, byte repeatCount, int x, int y, byte frameCount, boolean flag, short anchorX, short anchorY, byte frameWidth, byte frameHeight, byte strideX, byte strideY) {
      this.frameCount = frameCount;
      this.totalFrames = frameCount;
      this.anchorX = anchorX;
      this.anchorY = anchorY;
      this.strideX = strideX;
      this.strideY = strideY;
      this.posX = x;
      this.posY = y;
      this.frameWidth = frameWidth;
      this.frameHeight = frameHeight;
      this.frame = 0;
      this.visible = true;
      this.frameDelay = frameDelay;
      // The playback state below is reset only when playing is true; otherwise finished, repeat
      // and the repeat counters keep their earlier values.
      if ((this.playing = playing)) {
         this.finished = false;
         this.repeat = repeat;
         this.repeatCount = repeatCount;
         this.repeatsDone = 0;
      }

      this.lastFrameTime = 0L;
      return true;
   }
}
