import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.microemu.app.Headless;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Writes the five packed resource files that Game.refreshResources reads (isz, cqc, w$e, qyh, k6k)
 * from the inputs in this folder: texts.txt (data 0), course.txt (data 3), holes.txt and shots.txt
 * (data 4 to 6). The images are blank placeholders, one flat colour each; the two tile sheets have
 * one flat colour per tile. With the argument "search" it then plays the opponent's shots anew
 * (ShotSearch) in MicroEmulator, writes shots.txt and the files again. Run from the project folder
 * (see the README).
 */
public class Generator {
   static final String OUT = "src/main/resources/";
   static final String IN = OUT + "generator/";

   // Terrain colours as 12-bit RGB, by terrain code 0-14: fairway, rough, bunker, water, green, trees,
   // the eight slopes, and the kind that adds a gauge step.
   static final int[] TERRAIN = {0x5c4, 0x382, 0xed8, 0x36e, 0x7f6, 0x141,
      0x6b5, 0x6b6, 0x6b7, 0x6c5, 0x6c6, 0x6c7, 0x6a5, 0x6a6, 0x9c4};
   // Green sheet colours by slope zone (Projectile.slopeZones): zones 0 and 1 flat, 2-9 sloped.
   static final int[] ZONE = {0x7f6, 0x7e6, 0x8f7, 0x8e7, 0x8f8, 0x9f7, 0x9e7, 0x9f8, 0x8e8, 0x9e8};

   public static void main(String[] args) throws Exception {
      writeAll();
      if (args.length > 0 && args[0].equals("search")) {
         // The emulator's threads stay, so the generator ends with an exit, also on an error.
         Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
               e.printStackTrace();
               System.exit(1);
            }
         });
         String shots = search();
         // shots.txt is written before the second writeAll, because Holes reads the shots from
         // that file.
         Files.write(new File(IN + "shots.txt").toPath(), ("# The opponent's shots, found by ShotSearch: hole, variant, then club,angle,gauge level per shot.\n" + shots).getBytes(StandardCharsets.US_ASCII));
         writeAll();
         System.exit(0);
      }
   }

   /**
    * Starts the game with MicroEmulator's Headless, with the files just written and this folder's
    * classes on the MIDlet's class path, and runs ShotSearch in the MIDlet's class loader.
    */
   static String search() throws Exception {
      // Generator's own class folder goes on the MIDlet's class path too, so that the MIDlet's
      // loader can also load ShotSearch, Holes and the rest of this folder.
      String classes = new File(Generator.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getPath();
      // The game reads the packed files from OUT, so they must be written before this starts. That
      // is why main calls writeAll first, even when shots.txt is missing.
      Headless.main(new String[] {"--appclassloader", "delegating", "--appclasspath", classes, "--appclasspath", OUT, "CMidlet"});
      // ShotSearch has to be loaded by the MIDlet's own loader. A copy loaded here would see its
      // own static Game and GameFlow fields, not the running game's.
      return (String) MIDletResourceLoader.classLoader.loadClass("ShotSearch").getMethod("search").invoke(null);
   }

   static void writeAll() throws Exception {
      // Images 0-14 are flat, 15 is the green's sheet, and 16 and 17 are the two halves of the
      // course sheet.
      byte[][] img = new byte[18][];
      // {width, height, colour} of the flat images 0-14
      int[][] flat = {{42, 112, 0xacf}, {29, 84, 0x262}, {45, 56, 0x25c}, {86, 96, 0xfc9}, {100, 100, 0x999},
         {45, 56, 0x272}, {32, 80, 0xfff}, {23, 38, 0xff0}, {32, 70, 0x22a}, {109, 122, 0xffd},
         {83, 24, 0xff0}, {9, 38, 0xfff}, {19, 32, 0xf33}, {100, 22, 0x33c}, {128, 128, 0x4b4}};
      for (int i = 0; i < flat.length; i++) {
         // A zeroed pixel array points every pixel at index 0, the only colour in the palette.
         img[i] = packImage(flat[i][0], flat[i][1], new int[] {flat[i][2]}, new byte[flat[i][0] * flat[i][1]]);
      }
      // The green's sheet: 4 columns of 8x8 cells, cell v for the green value v, coloured by its zone.
      byte[] cells = new byte[32 * 64];
      for (int v = 0; v < 32; v++) {
         // For example, v = 13 is cell (8, 24). Values 30 and 31 have no entry in slopeZones and
         // take zone 0.
         fill(cells, 32, v % 4 * 8, v / 4 * 8, 8, 8, v < 30 ? Projectile.slopeZones[v] : 0);
      }
      img[15] = packImage(32, 64, ZONE, cells);
      // The course sheet: 8 columns of 16x16 tiles, tile t coloured by terrain t (tiles past 14 are
      // fairway), split into two halves of equal height.
      for (int half = 0; half < 2; half++) {
         byte[] tiles = new byte[128 * 32];
         for (int t = 0; t < 16; t++) {
            int tile = half * 16 + t;
            // For example, t = 9 is tile (16, 16). The second half holds tiles 16-31, all of them
            // fairway.
            fill(tiles, 128, t % 8 * 16, t / 8 * 16, 16, 16, tile < TERRAIN.length ? tile : 0);
         }
         img[16 + half] = packImage(128, 32, TERRAIN, tiles);
      }

      byte[][] data = new byte[7][];
      data[0] = texts();
      data[1] = trig();
      // Data 2 is empty but still takes a header entry of size 0.
      data[2] = new byte[0];
      data[3] = course();
      Holes holes = new Holes(IN + "holes.txt");
      data[4] = holes.greens();
      data[5] = holes.maps();
      data[6] = holes.terrain();

      // Each group file takes a run of images and then a run of data. qyh holds data 1-6 and no
      // images.
      write("isz", img, 0, 6, data, 0, 0);
      write("cqc", img, 6, 7, data, 0, 0);
      write("w$e", img, 13, 2, data, 0, 1);
      write("qyh", img, 0, 0, data, 1, 6);
      write("k6k", img, 15, 3, data, 0, 0);
   }

   static void fill(byte[] pixels, int width, int x, int y, int w, int h, int colour) {
      for (int row = y; row < y + h; row++) {
         for (int col = x; col < x + w; col++) {
            pixels[row * width + col] = (byte) colour;
         }
      }
   }

   /**
    * One group file: a 4-byte header per entry (size, then extra length, 2 bytes big-endian each),
    * then the bodies in the same order, images first.
    */
   static void write(String name, byte[][] img, int firstImage, int images, byte[][] data, int firstData, int datas) throws Exception {
      ByteArrayOutputStream bodies = new ByteArrayOutputStream();
      DataOutputStream header = new DataOutputStream(new FileOutputStream(OUT + name));
      for (int i = 0; i < images + datas; i++) {
         byte[] body = i < images ? img[firstImage + i] : data[firstData + i - images];
         // Only images grow when they are rebuilt, so data entries have an extra length of 0.
         int extra = i < images ? rebuiltSize(body) - body.length : 0;
         // The size must fit 16 unsigned bits, and the extra length must fit 15.
         if (body.length > 0xffff || extra > 0x7fff) throw new IllegalStateException(name + " entry " + i + " too large");
         header.writeShort(body.length);
         header.writeShort(extra);
         bodies.write(body);
      }
      // All headers come first in the file, then the bodies in the same order.
      header.write(bodies.toByteArray());
      header.close();
   }

   /**
    * The packed PNG as refreshResources rebuilds it: a header word (bits 0-9 width, 10-19 height,
    * 20-21 log2 of the bit depth, 22-23 palette type 2 for an indexed image with a palette), the
    * IHDR CRC, the palette count and 12-bit colours, the PLTE CRC, the IDAT data and the IDAT CRC.
    */
   static byte[] packImage(int w, int h, int[] palette, byte[] pixels) throws Exception {
      ByteArrayOutputStream raw = new ByteArrayOutputStream();
      for (int row = 0; row < h; row++) {
         // Each row starts with PNG filter byte 0 (none), so the raw data is h * (w + 1) bytes.
         raw.write(0);
         raw.write(pixels, row * w, w);
      }
      Deflater deflater = new Deflater(9);
      deflater.setInput(raw.toByteArray());
      deflater.finish();
      ByteArrayOutputStream idat = new ByteArrayOutputStream();
      byte[] chunk = new byte[4096];
      while (!deflater.finished()) {
         idat.write(chunk, 0, deflater.deflate(chunk));
      }
      ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(ihdr);
      d.writeInt(w);
      d.writeInt(h);
      // These are the PNG fields bit depth 8, colour type 3 (indexed), then compression, filter
      // and interlace 0. These bytes are used only for the CRC and are not stored in the body.
      d.write(new byte[] {8, 3, 0, 0, 0});
      byte[] plte = new byte[palette.length * 3];
      for (int i = 0; i < palette.length; i++) {
         // This widens each 4-bit channel to 8 bits: 0xf gives 255 and 0x8 gives 136. The reader
         // needs to rebuild the same bytes, or the stored PLTE CRC will not match.
         plte[i * 3] = (byte) (0xff * (palette[i] >> 8) / 15);
         plte[i * 3 + 1] = (byte) (0xff * ((palette[i] >> 4) & 0xf) / 15);
         plte[i * 3 + 2] = (byte) (0xff * (palette[i] & 0xf) / 15);
      }
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      DataOutputStream b = new DataOutputStream(body);
      // Width and height must stay under 1024, or their bits overlap. For example, 128x32 gives
      // 0xB08080.
      b.writeInt(w | h << 10 | 3 << 20 | 2 << 22);
      b.writeInt(crc("IHDR", ihdr.toByteArray()));
      // The palette count is a single byte, so a palette can hold at most 255 colours.
      b.writeByte(palette.length);
      for (int c : palette) {
         b.writeShort(c);
      }
      b.writeInt(crc("PLTE", plte));
      b.write(idat.toByteArray());
      b.writeInt(crc("IDAT", idat.toByteArray()));
      return body.toByteArray();
   }

   /** Size of the PNG that refreshResources rebuilds from a packed body written by packImage. */
   static int rebuiltSize(byte[] body) {
      // Byte 8 is the palette count, after the header word and the IHDR CRC.
      int colours = body[8] & 0xff;
      // The IDAT length is the body minus the word, the CRC, the count byte, 2 bytes per colour
      // and the two remaining CRCs.
      int idat = body.length - 9 - colours * 2 - 4 - 4;
      // This is the signature, IHDR (12 + 13), PLTE (12 + 3n), IDAT and IEND, so the growth is
      // always 52 + n. For example, a one-colour image grows by 53.
      return 8 + 25 + 12 + colours * 3 + 12 + idat + 12;
   }

   static int crc(String type, byte[] content) {
      CRC32 crc = new CRC32();
      crc.update(type.getBytes(StandardCharsets.US_ASCII));
      crc.update(content);
      // The cast keeps the low 32 bits that writeInt stores.
      return (int) crc.getValue();
   }

   static List<String> lines(String file) throws Exception {
      List<String> out = new ArrayList<String>();
      for (String line : Files.readAllLines(new File(file).toPath(), StandardCharsets.US_ASCII)) {
         // Blank lines are kept, because Holes uses them to end a map or putting block.
         if (!line.startsWith("#")) {
            out.add(line);
         }
      }
      return out;
   }

   /**
    * Data 0: each entry is a length byte and that many ASCII bytes, back to back. The id of a text
    * is the offset of its length byte; the last entry before each id is padded to reach it.
    */
   static byte[] texts() throws Exception {
      List<String> lines = lines(IN + "texts.txt");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int i = 0; i < lines.size(); i++) {
         String line = lines.get(i);
         // "offset text" sets a text's id, and "+ text" follows right after the previous text. A
         // line without a space has empty text.
         String text = line.startsWith("+ ") ? line.substring(2) : line.substring(line.indexOf(' ') + 1);
         if (line.indexOf(' ') < 0) {
            text = "";
         }
         if (!line.startsWith("+ ") && Integer.parseInt(line.split(" ")[0]) != out.size()) {
            throw new IllegalStateException("text " + line + " starts at " + out.size());
         }
         if (i + 1 < lines.size() && !lines.get(i + 1).startsWith("+ ")) {
            int next = Integer.parseInt(lines.get(i + 1).split(" ")[0]);
            // For example, "Hi" at offset 10 before id 16 is padded to 5 characters: 10 + 1 + 5 =
            // 16.
            while (out.size() + 1 + text.length() < next) {
               text += " ";
            }
         }
         // The length byte limits a text to 255 characters, padding included.
         if (text.length() > 255) throw new IllegalStateException("text too long: " + line);
         out.write(text.length());
         out.write(text.getBytes(StandardCharsets.US_ASCII));
      }
      return out.toByteArray();
   }

   /** Data 1: 360 cosines, then 360 sines, by whole degree, 16.16 fixed point, big-endian. */
   static byte[] trig() throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(out);
      for (int i = 0; i < 720; i++) {
         double a = Math.toRadians(i % 360);
         // Rounding turns the small nonzero Math.sin of 180 degrees into 0. The cosine of 0 gives
         // 65536.
         d.writeInt((int) Math.round((i < 360 ? Math.cos(a) : Math.sin(a)) * 65536));
      }
      return out.toByteArray();
   }

   /** Data 3: the course map's 8x8 tile indices at bytes 15 to 78 (Game.loadCourseMap). */
   static byte[] course() throws Exception {
      List<String> rows = lines(IN + "course.txt");
      // Bytes 0-14 stay zero.
      byte[] out = new byte[79];
      for (int row = 0; row < 8; row++) {
         for (int col = 0; col < 8; col++) {
            // course.txt needs at least 8 rows of 8 tile characters after its comment lines.
            out[15 + row * 8 + col] = (byte) Holes.tile(rows.get(row).charAt(col));
         }
      }
      return out;
   }
}
