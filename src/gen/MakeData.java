/*
 * Builds every resource file the game loads, into the output directory given as the second
 * argument. main writes a small byte table, tile images, menu and game text, object types and
 * twelve levels, each through write into the directory that out holds for the whole run. Images
 * come from tiles, object types from type, and levels from level, which reads the text maps
 * through lines, cells and layer. pak puts an index in front of a list of entries, and the nested
 * Data class gives each part a big-endian byte buffer with chainable string and int writers.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the game's resource files at build time: java MakeData.java SOURCE_DIR OUTPUT_DIR.
 * Levels come from the text maps in SOURCE_DIR/levels; all art is flat colour placeholders.
 * Map legend: '#' ground, '=' brick, '+' back layer bush, '~' front layer grass, 'H' hero,
 * 'M' monster, 'c' coin worth 1, 'C' coin worth 5, 'E' decoration, 'S' switch of the level's
 * bridge, 'B' ground holding the bridge's home (it travels 64 px right), 'K' checkpoint,
 * 'X' exit.
 */
public class MakeData {
    /**
     * Output directory; main sets it before the first write, which resolves every name against it.
     */
    static File out;

    public static void main(String[] args) throws Exception {
        // mkdirs also creates missing parents, and its result is not checked, so a directory that
        // cannot be made shows up when the first write's FileOutputStream fails to open.
        out = new File(args[1]);
        out.mkdirs();
        ByteArrayOutputStream snd = new ByteArrayOutputStream();
        // A count byte of 8, then eight six-byte records: the bytes 0 and 4, then four bytes whose
        // last is the record's index, 0 to 7.
        snd.write(8);
        for (int i = 0; i < 8; i++) {
            snd.write(0);
            snd.write(4);
            snd.write(new byte[] {2, 74, 58, (byte) i});
        }
        write("snd.bin", snd.toByteArray());
        write("sp0.bin", tiles(128, 160, 0, 0, 128, 160, 0xF8AE));
        // Three entries with ids 801 to 803, and tiles gives one frame per colour listed, so the
        // second set has ten frames of 6 by 7 pixels inside 8 by 7 cells.
        write("gr.pak", pak(new int[] {801, 802, 803}, tiles(18, 19, 2, 2, 14, 15, 0xFFF0, 0xFF80),
            tiles(8, 7, 1, 0, 6, 7, 0xFFFF, 0xFEEE, 0xFDDD, 0xFCCC, 0xFBBB, 0xFAAA, 0xF999, 0xF888, 0xF777, 0xF666),
            tiles(128, 16, 0, 0, 128, 16, 0xF333)));
        // One entry holding two tile sets back to back, joined by cat; the pak index records only
        // their combined length.
        write("menu.pak", pak(new int[] {0}, cat(tiles(100, 60, 0, 0, 100, 60, 0xFC42), tiles(12, 16, 2, 2, 8, 12, 0xFFF0, 0xFFF0))));

        // A bare string list and the colours come first; each menu after them is a string list
        // followed by two ints.
        Data mn = new Data();
        mn.strings("", "", "Ann", "Bob", "Cid", "Dee");
        colours(mn);
        int page = 0x1BA;
        mn.strings("Resume", "New game", "Options", "Help", "High scores", "About", "Exit").ints(5, 0x40);
        mn.strings("Level 1", "Level 2", "Level 3", "Level 4", "Level 5", "Level 6", "Level 7", "Level 8", "Level 9",
            "Level 10", "Level 11", "Level 12", "Reset").ints(0, 0x19A);
        mn.strings("Music", "Sound", "Vibration").ints(1, page);
        mn.strings("Left, right: walk", "Up or 2: jump", "1, 3: jump aside", "Fire or 5: throw", "At a switch, fire",
            "moves its bridge", "Down or 8: look", "Coins add copper", "25 copper: a life", "5 copper: strength",
            "F1: pause").ints(2, 0x19A);
        // A menu with no strings: strings() writes only the count 0 before its two ints.
        mn.strings().ints(2, page);
        mn.strings("A platform game", "for 128x160", "phones.", "Art: placeholders").ints(2, 0x19A);
        write("mn.bin", mn.bytes());

        Data gm = new Data();
        colours(gm);
        gm.strings("Paused", "Your name", "Quit", "Resume", "Restart");
        // Empty strings keep their slot, because writeUTF still writes a two-byte zero length for
        // each.
        gm.strings("Level complete", "", "Monsters ", "Time ", "", "Well done!", "All levels", "are cleared.", "",
            "Press a key", "Copper", " lives", " strength");
        write("gm.bin", gm.bytes());

        // Object types: image id, collision box, animations (frame numbers)
        int[] types = {1, 2, 3, 4, 5, 6, 7, 8, 9};
        // obj[i] gets the id types[i], which is i + 1. Actor.loadAll takes the first three listed
        // types as the stone, flash and sparkle templates, so their order matters.
        byte[][] obj = new byte[9][];
        obj[0] = type(5, new int[] {0, 0, 6, 6}, new int[][] {{0}});
        obj[1] = type(6, new int[] {0, 0, 20, 16}, new int[][] {{0, 1, 0, 1, 0, 1}});
        obj[2] = type(7, new int[] {0, 0, 12, 12}, new int[][] {{0, 1, 0, 1, 0, 1}});
        // The hero: its box {6, 6, 16, 24} is the coloured rectangle of image 3, and its nine
        // animations are indexed by Actor's modes, with 8 the hurt one.
        obj[3] = type(3, new int[] {6, 6, 16, 24}, new int[][] {{0}, {0, 0, 1, 1}, {0}, {3}, {0}, {0}, {0}, {0}, {2}});
        obj[4] = type(4, new int[] {0, 0, 20, 16}, new int[][] {{0}, {1}});
        obj[5] = type(8, new int[] {0, 0, 10, 10}, new int[][] {{0, 0, 1, 1}});
        obj[6] = type(9, new int[] {0, 0, 12, 16}, new int[][] {{0}, {1}});
        // Ten one-frame animations, because Actor.move picks animation 9 while the bridge travels
        // and 0 when it stands.
        obj[7] = type(10, new int[] {0, 0, 64, 8}, new int[][] {{0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}});
        obj[8] = type(11, new int[] {0, 0, 16, 16}, new int[][] {{0, 0, 0, 1, 1, 1}});
        write("obj.pak", pak(types, obj));

        // The map layers use cell values 1 to 4, which match the four frames of id 1, and the far
        // layer uses 1 and 2, the two frames of id 2. Ids 3 to 11 are the object images named by
        // the types above.
        write("gr0.pak", pak(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11},
            tiles(16, 16, 0, 0, 16, 16, 0xF852, 0xF964, 0xF373, 0xF4A4),
            tiles(16, 16, 0, 0, 16, 16, 0xF586, 0xF697),
            tiles(28, 30, 6, 6, 16, 24, 0xF22E, 0xF33F, 0xFF44, 0xF888),
            tiles(20, 16, 0, 0, 20, 16, 0xFB2B, 0xFA1A),
            tiles(6, 6, 0, 0, 6, 6, 0xFDDD),
            tiles(20, 16, 0, 0, 20, 16, 0xFFF8, 0xFFA0),
            tiles(12, 12, 2, 2, 8, 8, 0xFFFC, 0xFFF0),
            tiles(10, 10, 1, 1, 8, 8, 0xFFD0, 0xFEB0),
            tiles(12, 16, 2, 0, 8, 16, 0xF0F0, 0xFF00),
            tiles(64, 8, 0, 0, 64, 8, 0xF741),
            tiles(16, 16, 4, 0, 8, 16, 0xFE8E, 0xFC6C)));
        // The same roles for odd levels: id 20 has four frames for the map layers and id 21 has
        // two for the far layer.
        write("gr1.pak", pak(new int[] {20, 21},
            tiles(16, 16, 0, 0, 16, 16, 0xF667, 0xF778, 0xF365, 0xF476),
            tiles(16, 16, 0, 0, 16, 16, 0xF435, 0xF546)));

        // Level i uses map i % 2, so levels 0, 2, ..., 10 share a.txt and the odd ones share
        // b.txt, each with its own tile set pair and background colour.
        String[][] layouts = {lines(new File(args[0], "levels/a.txt")), lines(new File(args[0], "levels/b.txt"))};
        int[] ids = new int[12];
        byte[][] levels = new byte[12][];
        for (int i = 0; i < 12; i++) {
            ids[i] = i;
            levels[i] = level(layouts[i % 2], types, i % 2 == 0 ? new int[] {1, 2} : new int[] {20, 21},
                i % 2 == 0 ? 0x6090D0 : 0x504070);
        }
        write("lev.pak", pak(ids, levels));
    }

    static String[] lines(File file) throws Exception {
        // trim drops blank lines at both ends, and split on \n alone leaves any \r at a line end,
        // where it counts as one more column of empty cells.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8").trim().split("\n");
    }

    static void write(String name, byte[] data) throws Exception {
        FileOutputStream stream = new FileOutputStream(new File(out, name));
        stream.write(data);
        stream.close();
    }

    static byte[] cat(byte[] a, byte[] b) {
        byte[] all = new byte[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** A pak: int count; per entry int id, int byte length, int offset; then the entries. */
    static byte[] pak(int[] ids, byte[]... entries) throws Exception {
        Data data = new Data();
        data.out.writeInt(ids.length);
        // Offsets count from the start of the pak: a 4-byte count plus 12 header bytes per entry.
        // For three entries of 10, 20 and 30 bytes they are 40, 50 and 70.
        int offset = 4 + 12 * ids.length;
        for (int i = 0; i < ids.length; i++) {
            data.ints(ids[i], entries[i].length, offset);
            offset += entries[i].length;
        }
        // The header loop reads entries[i] for each id, so there must be at least as many entries
        // as ids.
        for (byte[] entry : entries) {
            data.out.write(entry);
        }
        return data.bytes();
    }

    /**
     * A tile set of cells cw x ch, one frame per ARGB 4444 colour: the frame is that colour in the
     * rectangle x, y, w, h of the cell, trimmed to columns x to x + w - 1, transparent elsewhere.
     */
    static byte[] tiles(int cw, int ch, int x, int y, int w, int h, int... colours) throws Exception {
        Data data = new Data();
        int frames = colours.length;
        // The palette: its size frames + 1, then the colours from last to first, then 0, which has
        // alpha 0 and so draws nothing.
        data.out.writeShort(frames + 1);
        for (int i = frames; i >= 0; i--) {
            data.out.writeShort(i == 0 ? 0 : colours[i - 1]);
        }
        data.out.writeShort(cw);
        data.out.writeShort(ch);
        data.out.writeShort(frames);
        // Per frame, the left trim x and the right trim cw - x - w, the same pair for every frame.
        for (int i = frames; --i >= 0;) {
            data.out.writeShort(x);
            data.out.writeShort(cw - x - w);
        }
        // Pixels of a strip w * frames wide and ch high, written from the last to the first.
        // Inside rows y to y + h - 1, each pixel holds its frame number plus 1. For tiles(18, 19,
        // 2, 2, 14, 15, a, b) the strip is 28 by 19, or 532 bytes, and a pixel in row 5, column 20
        // gets 20 / 14 + 1 = 2.
        for (int p = w * frames * ch; --p >= 0;) {
            int row = p / (w * frames);
            data.out.writeByte(row >= y && row < y + h ? p % (w * frames) / w + 1 : 0);
        }
        return data.bytes();
    }

    /**
     * Short image id, the four box bytes, the animation count, then each animation as a length
     * byte and its frame bytes; every value after the id is a single byte, so it must fit in 8
     * bits.
     */
    static byte[] type(int image, int[] box, int[][] anims) throws Exception {
        Data data = new Data();
        data.out.writeShort(image);
        for (int value : box) {
            data.out.writeByte(value);
        }
        data.out.writeByte(anims.length);
        for (int[] anim : anims) {
            data.out.writeByte(anim.length);
            for (int frame : anim) {
                data.out.writeByte(frame);
            }
        }
        return data.bytes();
    }

    static void colours(Data data) throws Exception {
        data.ints(0x7080B0, 0xFFFFFF, 0x303870, 0xFFFFFF, 0, 0, 8);
    }

    /**
     * An actor record in the field order Actor.load reads: type, x, y and index as shorts, then
     * mode 0 and facing false.
     */
    static void actor(Data data, int type, int x, int y, int index) throws Exception {
        data.out.writeShort(type);
        data.out.writeShort(x);
        data.out.writeShort(y);
        data.out.writeShort(index);
        data.out.writeByte(0);
        data.out.writeBoolean(false);
    }

    /**
     * A level from its map: image ids, type list, layers far, back, main, front, the hero, the
     * monsters, extras, bridges, switches, bonuses, the checkpoints then the exit, the colour.
     */
    static byte[] level(String[] map, int[] types, int[] images, int colour) throws Exception {
        int rows = map.length;
        int cols = map[0].length();
        Data data = new Data();
        // Image ids the level needs: the object images 3 to 11 plus its two tile sets, sorted, so
        // odd levels list 3 to 11, then 20 and 21.
        int[] ids = {3, 4, 5, 6, 7, 8, 9, 10, 11, images[0], images[1]};
        java.util.Arrays.sort(ids);
        data.out.writeShort(ids.length);
        for (int id : ids) {
            data.out.writeShort(id);
        }
        data.out.writeShort(types.length);
        for (int type : types) {
            data.out.writeShort(type);
        }
        // Four layers follow: far, back, main and front. Actor.solid treats any nonzero cell of
        // the main layer as solid.
        data.out.writeShort(4);
        // The far layer is half the map width plus 8 columns. Column c rises to row rows - 3 - (c
        // * 7) % 4, with frame 2 on top and frame 1 below, so columns 0 to 3 top out at rows - 3,
        // rows - 6, rows - 5 and rows - 4, repeating every four columns. The map needs at least
        // six rows, or that start row falls below 0.
        int farCols = cols / 2 + 8;
        byte[] far = new byte[farCols * rows];
        for (int c = 0; c < farCols; c++) {
            for (int r = rows - 3 - c * 7 % 4; r < rows; r++) {
                far[r * farCols + c] = (byte) (r == rows - 3 - c * 7 % 4 ? 2 : 1);
            }
        }
        layer(data, farCols, rows, images[1], far);
        layer(data, cols, rows, images[0], cells(map, "+", 3));
        // Both '#' and 'B' give frame 1, so the bridge's home cell is solid ground; '=' gives
        // frame 2.
        layer(data, cols, rows, images[0], cells(map, "#B=", 1, 1, 2));
        layer(data, cols, rows, images[0], cells(map, "~", 4));
        // Actor groups in written order: hero, monsters, decorations, bridges, switches, coins.
        // 'C' is counted in the coin group.
        String groups = "HMEBSc";
        List<Data> actors = new ArrayList<Data>();
        int[] counts = new int[groups.length()];
        for (int g = 0; g < groups.length(); g++) {
            actors.add(new Data());
        }
        List<int[]> rects = new ArrayList<int[]>();
        int[] exit = null;
        // The scan goes column by column, then down each column, so each group's actors are stored
        // from left to right.
        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rows; r++) {
                char ch = map[r].charAt(c);
                int x = c * 16;
                int y = r * 16;
                int g = groups.indexOf(ch == 'C' ? 'c' : ch);
                if (g >= 0) {
                    counts[g]++;
                }
                switch (ch) {
                // The type-4 box starts 6 px in and 6 px down, so placing the hero at x - 6, y -
                // 14 puts the box bottom at y + 16, the cell's bottom edge. For 'H' at column 3,
                // row 5 the actor sits at 42, 66 and its box spans 48 to 63 by 72 to 95.
                case 'H': actor(actors.get(g), 4, x - 6, y - 14, 0); break;
                case 'M': actor(actors.get(g), 5, x, y, 0); break;
                case 'E': actor(actors.get(g), 9, x, y, 0); break;
                // A bridge's index is its travel distance: Actor.move sends it to home + index.
                case 'B': actor(actors.get(g), 8, x, y, 64); break;
                // The offsets centre the 12 px switch box and the 10 px coin box in the 16 px
                // cell: (16 - 12) / 2 = 2 and (16 - 10) / 2 = 3.
                case 'S': actor(actors.get(g), 7, x + 2, y, 0); break;
                // The coin's index, 1 or 5, is what Actor.animate adds to copper.
                case 'c': actor(actors.get(g), 6, x + 3, y + 3, 1); break;
                case 'C': actor(actors.get(g), 6, x + 3, y + 3, 5); break;
                // Checkpoint and exit areas are 16 by 48, reaching from two cells above the marker
                // down to its bottom edge.
                case 'K': rects.add(new int[] {x, y - 32, 16, 48}); break;
                case 'X': exit = new int[] {x, y - 32, 16, 48}; break;
                default: break;
                }
            }
        }
        // The hero group goes out with no count in front, unlike the groups after it, so the map
        // should hold exactly one 'H'.
        data.out.write(actors.get(0).bytes());
        for (int g = 1; g < groups.length(); g++) {
            data.out.writeShort(counts[g]);
            data.out.write(actors.get(g).bytes());
        }
        // The exit is the last rectangle; a map with no 'X' leaves it null, and the loop below
        // then throws.
        rects.add(exit);
        data.out.writeShort(rects.size());
        for (int[] rect : rects) {
            for (int value : rect) {
                data.out.writeShort(value);
            }
        }
        data.out.writeInt(colour);
        return data.bytes();
    }

    /**
     * One byte per map cell, row by row: a character at position i of chars takes frames[i], and
     * any other character takes 0. Every row must be at least as long as the first.
     */
    static byte[] cells(String[] map, String chars, int... frames) {
        int cols = map[0].length();
        byte[] cells = new byte[cols * map.length];
        for (int r = 0; r < map.length; r++) {
            for (int c = 0; c < cols; c++) {
                int i = chars.indexOf(map[r].charAt(c));
                cells[r * cols + c] = (byte) (i < 0 ? 0 : frames[i]);
            }
        }
        return cells;
    }

    static void layer(Data data, int cols, int rows, int image, byte[] cells) throws Exception {
        data.out.writeShort(cols);
        data.out.writeShort(rows);
        data.out.writeShort(image);
        data.out.writeShort(16);
        data.out.writeShort(16);
        data.out.write(cells);
        // Two zero shorts close each layer.
        data.out.writeShort(0);
        data.out.writeShort(0);
    }

    static class Data {
        /**
         * DataOutputStream writes big-endian straight into buffer, and bytes returns a copy of
         * everything written so far.
         */
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        /**
         * A short count, then each string as writeUTF's two-byte length and modified UTF-8 bytes;
         * it returns this, so a menu's ints can follow in the same chain.
         */
        Data strings(String... strings) throws Exception {
            out.writeShort(strings.length);
            for (String s : strings) {
                out.writeUTF(s);
            }
            return this;
        }

        Data ints(int... values) throws Exception {
            for (int v : values) {
                out.writeInt(v);
            }
            return this;
        }

        byte[] bytes() {
            return buffer.toByteArray();
        }
    }
}
