import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The 18 holes of holes.txt and the opponent's shots of shots.txt, packed as data 4 (greens and
 * opponent), 5 (maps) and 6 (terrain per tile), as GameFlow.loadGreenAndShots and loadMap read them.
 */
public class Holes {
   /** Map characters: tile index = terrain code (fairway . rough r bunker b water w green g trees t,
    * slopes 1-8 pushing N, NE, E, SE, S, SW, W, NW, e the kind that adds a gauge step). */
   static final String TILES = ".rbwgt81234567e";

   static class Layout {
      int[] green = new int[2], tee = new int[2], hole = new int[2];
      List<String> map = new ArrayList<String>();
      List<String> putting = new ArrayList<String>();
   }

   Map<String, Layout> layouts = new HashMap<String, Layout>();
   String[] holeLayout = new String[18];
   /** shots[hole][variant] = {club, angle, gauge level} per shot; null until found. */
   int[][][][] shots = new int[18][3][][];

   static int tile(char c) {
      int t = TILES.indexOf(c);
      if (t < 0) throw new IllegalArgumentException("unknown tile " + c);
      return t;
   }

   Holes(String file) throws Exception {
      Layout layout = null;
      List<String> block = null;
      for (String line : Generator.lines(file)) {
         // Lines inside a block are taken whole, so a map row that starts like a keyword is not
         // read as one.
         String[] w = line.trim().split("\\s+");
         if (line.trim().isEmpty()) {
            block = null;
         } else if (block != null) {
            block.add(line.trim());
         } else if (w[0].equals("layout")) {
            // The green, tee, hole, map and putting lines set the most recent layout. Before any
            // layout line, layout is null.
            layouts.put(w[1], layout = new Layout());
         } else if (w[0].equals("green") || w[0].equals("tee") || w[0].equals("hole")) {
            int[] p = w[0].equals("green") ? layout.green : w[0].equals("tee") ? layout.tee : layout.hole;
            p[0] = Integer.parseInt(w[1]);
            p[1] = Integer.parseInt(w[2]);
         } else if (w[0].equals("map")) {
            block = layout.map;
         } else if (w[0].equals("putting")) {
            block = layout.putting;
         } else if (w[0].equals("holes")) {
            for (int h = 0; h < 18; h++) {
               // The holes line needs 18 layout names after the keyword.
               holeLayout[h] = w[h + 1];
            }
         }
      }
      File shotFile = new File(new File(file).getParent(), "shots.txt");
      if (shotFile.exists()) {
         for (String line : Generator.lines(shotFile.getPath())) {
            String[] w = line.trim().split("\\s+");
            // Hole and variant are counted from 1. For example, "3 2 ..." fills shots[2][1]. A
            // later line for the same pair replaces the earlier one.
            int[][] variant = new int[w.length - 2][3];
            for (int s = 0; s < variant.length; s++) {
               String[] v = w[s + 2].split(",");
               for (int k = 0; k < 3; k++) {
                  variant[s][k] = Integer.parseInt(v[k]);
               }
            }
            shots[Integer.parseInt(w[0]) - 1][Integer.parseInt(w[1]) - 1] = variant;
         }
      }
   }

   Layout layout(int hole) {
      return layouts.get(holeLayout[hole]);
   }

   /** Data 5: 18 offsets (big-endian, from the end of the table), then each layout once. */
   byte[] maps() {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      Map<String, Integer> at = new HashMap<String, Integer>();
      byte[] table = new byte[36];
      for (int h = 0; h < 18; h++) {
         if (!at.containsKey(holeLayout[h])) {
            // A layout shared by several holes is written only once. Its offset counts from the
            // end of the 36-byte table, so the body must stay under 65536 bytes.
            at.put(holeLayout[h], body.size());
            Layout l = layout(h);
            body.write(0);
            // The coordinates are little-endian 16-bit values, while the offset table is
            // big-endian.
            for (int v : new int[] {l.green[0], l.green[1], l.tee[0], l.tee[1], l.hole[0], l.hole[1]}) {
               body.write(v & 0xff);
               body.write(v >> 8);
            }
            // Each map row must have at least 8 characters. Only the first 8 are read.
            body.write(l.map.size());
            body.write(8);
            for (String row : l.map) {
               for (int c = 0; c < 8; c++) {
                  body.write(tile(row.charAt(c)));
               }
            }
         }
         table[h * 2] = (byte) (at.get(holeLayout[h]) >> 8);
         table[h * 2 + 1] = (byte) (int) at.get(holeLayout[h]);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(table, 0, 36);
      out.write(body.toByteArray(), 0, body.size());
      return out.toByteArray();
   }

   /** Data 6: 8 terrain codes per tile index, one per 2x1 block of the tile's 4x4 cells. */
   byte[] terrain() {
      byte[] out = new byte[32 * 8];
      for (int t = 0; t < 32; t++) {
         for (int k = 0; k < 8; k++) {
            // Every block of a tile gets that tile's own terrain. Tiles 15-31 get fairway, as on
            // the course sheet.
            out[t * 8 + k] = (byte) (t < TILES.length() ? t : 0);
         }
      }
      return out;
   }

   /**
    * Data 4: per hole the green's 12x8 cells, the shot counts of the three variants, then per
    * variant all clubs, all angles (2 bytes, little-endian) and all gauge levels.
    */
   byte[] greens() {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int h = 0; h < 18; h++) {
         for (String row : layout(h).putting) {
            for (int c = 0; c < 12; c++) {
               // With radix 30, '0'-'9' and 'a'-'t' give green values 0-29. Any other character
               // gives -1, which is written as 255.
               out.write(Character.digit(row.charAt(c), 30));
            }
         }
         int[][][] variants = shots[h];
         for (int v = 0; v < 3; v++) {
            // A variant missing from shots.txt gets count 0 and no shot bytes.
            out.write(variants[v] == null ? 0 : variants[v].length);
         }
         for (int v = 0; v < 3; v++) {
            int[][] s = variants[v] == null ? new int[0][] : variants[v];
            for (int[] shot : s) {
               out.write(shot[0]);
            }
            for (int[] shot : s) {
               out.write(shot[1] & 0xff);
               out.write(shot[1] >> 8);
            }
            for (int[] shot : s) {
               out.write(shot[2]);
            }
         }
      }
      return out.toByteArray();
   }
}
