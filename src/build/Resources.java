import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Build step: writes the game's binary resources from the plain text sources in src/main/text,
 * in the formats that GameCanvas and the classes beside it read. Art and music are blank
 * placeholders: flat single-colour PNGs at the sizes the layout needs and silent MIDI files.
 * Usage: java Resources.java SOURCE_DIR OUTPUT_DIR
 */
public final class Resources {
   private static final String[] LANGUAGES = {"en", "cs"};
   /** The /li code of each language: the font face Text draws it with. */
   private static final int[] LANGUAGE_CODES = {0, 64};
   /** /i entries: width, height, colour; width 0 is an empty entry. */
   private static final int[][] IMAGES = {
      {120, 60, 0x4C8C3A}, {120, 60, 0x3A5C8C}, {180, 150, 0x5C90C3},
      {180, 22, 0x004276},
      {14, 10, 0x2E9E44}, {14, 10, 0xC03A2E}, {14, 10, 0x7A7A7A},
      {0}, {0}, {0}, {0}, {0}, {0}, {0},
      {12, 12, 0x004276}, {40, 13, 0x264B71}, {90, 12, 0x98B4D0},
      {0},
      {60, 14, 0x2E9E44},
      {0},
      {7, 7, 0xFFD200},
      {0}, {0}};
   /** Sprite sheet /s: sprite id, frame count, frame width, height, colour. */
   private static final int[][] SPRITES = {{15, 4, 9, 7, 0xFFD200}, {34, 1, 20, 24, 0x004276}};
   private static final int TRACKS = 5;

   public static void main(String[] args) throws IOException {
      File source = new File(args[0]);
      File target = new File(args[1]);
      target.mkdirs();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(LANGUAGES.length);
      for (int code : LANGUAGE_CODES) {
         out.writeByte(code);
      }
      image(out, 100, 15, 0xFFFFFF);
      image(out, 100, 15, 0xE0E0E0);
      write(target, "li", bytes);
      for (int[] image : IMAGES) {
         if (image[0] == 0) {
            out.writeByte(128);
         } else {
            image(out, image[0], image[1], image[2]);
         }
      }
      write(target, "i", bytes);
      out.writeByte(35);
      for (int id = 0; id < 35; id++) {
         int[] sprite = null;
         for (int[] s : SPRITES) {
            if (s[0] == id) {
               sprite = s;
            }
         }
         if (sprite == null) {
            out.writeByte(0);
            out.writeByte(128);
         } else {
            out.writeByte(sprite[1]);
            image(out, sprite[1] * sprite[2], sprite[3], sprite[4]);
         }
      }
      write(target, "s", bytes);
      for (int i = 0; i < LANGUAGES.length; i++) {
         strings(out, new File(source, "strings-" + LANGUAGES[i] + ".txt"));
         write(target, "l" + i, bytes);
      }
      data(out, new File(source, "levels.txt"));
      write(target, "d", bytes);
      byte[] silence = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
         'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte)0x83, 0, (byte)0xFF, 0x2F, 0};
      for (int i = 0; i < TRACKS; i++) {
         bytes.write(silence);
         write(target, "m" + i, bytes);
      }
   }

   private static void write(File dir, String name, ByteArrayOutputStream bytes) throws IOException {
      try (OutputStream file = new FileOutputStream(new File(dir, name))) {
         bytes.writeTo(file);
      }
      bytes.reset();
   }

   /** An entry in GameCanvas.readImage's format: flags 0, a length and a flat PNG. */
   private static void image(DataOutputStream out, int width, int height, int colour) throws IOException {
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < height; y++) {
         for (int x = 0; x < width; x++) {
            image.setRGB(x, y, colour);
         }
      }
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(image, "png", png);
      out.writeByte(0);
      out.writeShort(png.size());
      png.writeTo(out);
   }

   /**
    * The title line, the help line, then "index=text" lines: written as the title and help UTFs
    * and the string table in GameCanvas.readStrings' format, unlisted indexes left empty.
    */
   private static void strings(DataOutputStream out, File file) throws IOException {
      List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
      out.writeUTF(lines.get(0));
      out.writeUTF(lines.get(1));
      TreeMap<Integer, String> table = new TreeMap<>();
      for (String line : lines.subList(2, lines.size())) {
         int split = line.indexOf('=');
         if (split > 0 && !line.startsWith("#")) {
            table.put(Integer.valueOf(line.substring(0, split).trim()), line.substring(split + 1));
         }
      }
      int count = table.lastKey() + 1;
      out.writeShort(count);
      short checksum = 0;
      for (int i = 0; i < count; i++) {
         String text = table.containsKey(i) ? table.get(i) : "";
         out.writeUTF(text);
         if (text.length() > 0) {
            checksum += text.charAt(0);
         }
      }
      out.writeShort(checksum);
   }

   /**
    * levels.txt: 13 "shape VALUE ROW ROW ROW ROW" lines, then levels, each a "grid" line, its
    * rows (a letter a plot, '.' no plot), "start X Y", "music N", "stars TWO THREE" and
    * "order KIND MINSTAGE MINSCORE MINLEVEL PIECE,COUNT,... [PLOT,LEVEL,...]" lines.
    */
   private static void data(DataOutputStream out, File file) throws IOException {
      List<String[]> shapes = new ArrayList<>();
      List<List<String>> levels = new ArrayList<>();
      List<String> level = null;
      for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
         line = line.trim();
         if (line.isEmpty() || line.startsWith("#")) {
            continue;
         }
         if (line.startsWith("shape ")) {
            shapes.add(line.split("\\s+"));
         } else {
            if (line.equals("grid")) {
               levels.add(level = new ArrayList<>());
            }
            level.add(line);
         }
      }
      for (String[] shape : shapes) {
         for (int row = 2; row < 6; row++) {
            for (char c : shape[row].toCharArray()) {
               out.writeByte(c == 'X' ? 1 : 0);
            }
         }
      }
      for (String[] shape : shapes) {
         out.writeShort(Integer.parseInt(shape[1]));
      }
      out.writeByte(levels.size());
      for (List<String> lines : levels) {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         level(new DataOutputStream(bytes), lines);
         out.writeShort(bytes.size());
         bytes.writeTo(out);
      }
   }

   /** One level: GameCanvas.readLevelLayout's layout, then music, thresholds and orders. */
   private static void level(DataOutputStream out, List<String> lines) throws IOException {
      List<String> rows = new ArrayList<>();
      int i = 1;
      while (lines.get(i).matches("[A-Z.]+")) {
         rows.add(lines.get(i++));
      }
      int width = rows.get(0).length();
      byte[] tiles = new byte[width * rows.size()];
      int plots = 0;
      for (int y = 0; y < rows.size(); y++) {
         for (int x = 0; x < width; x++) {
            char c = rows.get(y).charAt(x);
            tiles[y * width + x] = (byte)(c == '.' ? -1 : c - 'A');
            plots = Math.max(plots, c == '.' ? 0 : c - 'A' + 1);
         }
      }
      // Each plot's spot is the centre of its first cell in row-major order.
      byte[] objects = new byte[plots * 2];
      for (int plot = 0; plot < plots; plot++) {
         for (int cell = tiles.length - 1; cell >= 0; cell--) {
            if (tiles[cell] == plot) {
               objects[plot * 2] = (byte)(cell % width * 28 + 14);
               objects[plot * 2 + 1] = (byte)(cell / width * 28 + 14);
            }
         }
      }
      out.writeShort(tiles.length);
      out.write(tiles);
      out.writeShort(objects.length);
      out.write(objects);
      for (int layer = 0; layer < 6; layer++) {
         out.writeShort(0);
      }
      List<String[]> orders = new ArrayList<>();
      int music = 0;
      int two = 0;
      int three = 0;
      int startX = 0;
      int startY = 0;
      for (; i < lines.size(); i++) {
         String[] words = lines.get(i).split("\\s+");
         if (words[0].equals("start")) {
            startX = Integer.parseInt(words[1]);
            startY = Integer.parseInt(words[2]);
         } else if (words[0].equals("music")) {
            music = Integer.parseInt(words[1]);
         } else if (words[0].equals("stars")) {
            two = Integer.parseInt(words[1]);
            three = Integer.parseInt(words[2]);
         } else if (words[0].equals("order")) {
            orders.add(words);
         } else {
            throw new IOException("unknown line: " + lines.get(i));
         }
      }
      out.writeByte(startX);
      out.writeByte(startY);
      out.writeByte(-1);
      out.writeByte(-1);
      out.writeByte(music);
      out.writeInt(two);
      out.writeInt(three);
      out.writeByte(orders.size());
      for (String[] order : orders) {
         out.writeByte(Integer.parseInt(order[1]));
         out.writeByte(Integer.parseInt(order[2]));
         out.writeInt(Integer.parseInt(order[3]));
         out.writeByte(Integer.parseInt(order[4]));
         pairs(out, order[5]);
         pairs(out, order.length > 6 ? order[6] : "");
      }
   }

   private static void pairs(DataOutputStream out, String list) throws IOException {
      String[] values = list.isEmpty() ? new String[0] : list.split(",");
      out.writeByte(values.length);
      for (String value : values) {
         out.writeByte(Integer.parseInt(value));
      }
   }
}
