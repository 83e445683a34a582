/*
 * Generates the game's placeholder textures, models and sounds and stores each one encrypted. main
 * drives everything: page() paints one PNG whose regions atlas() describes from the names and
 * rects tables, the geometry helpers build triangle lists that model() serializes with the Ubj
 * writer, and wav() synthesizes short tones. Every asset passes through write(), the only method
 * that touches disk. The rects table and the drawing in page() must describe the same pixels.
 * Geometry parts always hold eight floats per vertex, even when model() keeps only three.
 */
package tools;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Asset encoder (a build tool, not a test): writes the game's placeholder assets (atlas + page,
 * G3D binary models, WAV sounds) into src/main/assets, each as "path_" encrypted the way
 * app.audio.GameAssets decrypts it. Run from the repo root after a build:
 * java -cp ~/.m2/repository/com/badlogicgames/gdx/gdx/1.11.0/gdx-1.11.0.jar src/test/java/tools/MakeAssets.java
 * World units as the game reads them: bed z 0, x -10..10, y -5..5, six pockets, ball radius 0.34.
 */
public final class MakeAssets {
    /**
     * A relative path, resolved against the working directory, so the tool has to be started from
     * the repository root.
     */
    static Path root = Path.of("src/main/assets");

    public static void main(String[] args) throws Exception {
        // The one PNG is written three times under the x1, x2 and x4 names, and each atlas names
        // its own page file, so all three resolutions carry identical pixels.
        byte[] page = page();
        for (String n : new String[]{"x1", "x2", "x4"}) {
            write("textures/texture3d-" + n + ".png", page);
            write("textures/texture3d-" + n + ".atlas", atlas("texture3d-" + n + ".png").getBytes("UTF-8"));
        }
        // One textured 22 by 12 quad at z 0; quad() gives it UVs running 0..1 across the whole
        // quad.
        write("models/table.g3db", model(new float[][]{quad(-11, -6, 11, 6, 0)}, true));
        // Untextured bed: a centre quad x -10..10, y -4..4 plus four strips covering y 4..5 and
        // -5..-4. The strips stop at x ±0.5 and ±9, which leaves one-unit gaps at the middles and
        // corners of the long sides, where the six pockets are.
        write("models/table_static.g3db", model(new float[][]{quad(-10, -4, 10, 4, 0),
                quad(-9, 4, -0.5f, 5, 0), quad(0.5f, 4, 9, 5, 0), quad(-9, -5, -0.5f, -4, 0), quad(0.5f, -5, 9, -4, 0)}, false));
        // Borders counter-clockwise from the right cushion: 1 right, 2-3 top, 4 left, 5-6 bottom.
        float[][] borders = {{10, -4, 11, 4}, {0.5f, 5, 9, 6}, {-9, 5, -0.5f, 6}, {-11, -4, -10, 4}, {-9, -6, -0.5f, -5}, {0.5f, -6, 9, -5}};
        for (int i = 0; i < 6; i++) {
            float[] b = borders[i];
            // Each border is a box from z 0 to 0.7 over its rectangle, given as x0, y0, x1, y1;
            // the box normals and UVs are dropped because textured is false.
            write("models/border" + (i + 1) + ".g3db", model(box(b[0], b[1], b[2], b[3], 0, 0.7f), false));
        }
        // Eight stacks by twelve slices give 96 quads, or 576 vertices.
        write("models/ball.g3db", model(new float[][]{sphere(0.34f, 8, 12)}, true));
        String[] sounds = {"cue1", "cue2", "ball1", "ball2", "ball3", "pocket1", "pocket2", "border1", "border2"};
        // Frequencies step by 90 Hz in array order: cue1 gets 300 Hz and border2 (i = 8) gets 1020
        // Hz.
        for (int i = 0; i < sounds.length; i++) write("sounds/" + sounds[i] + ".wav", wav(300 + 90 * i));
    }

    // --- encryption: AES/ECB/PKCS5 with the MD5 of the alphabet read in steps of seven
    static void write(String path, byte[] plain) throws Exception {
        StringBuilder key = new StringBuilder();
        // Because 7 and 26 share no factor, the 26 steps visit every letter exactly once, starting
        // at index 7.
        for (int i = 0, index = 7; i < 26; i++, index = (index + 7) % 26) key.append((char) ('a' + index));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The 16-byte MD5 digest serves directly as an AES-128 key.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.toString().getBytes("UTF-8")), "AES"));
        // The underscore suffix makes the written name differ from the plain asset name the game
        // asks for.
        Path out = root.resolve(path + "_");
        Files.createDirectories(out.getParent());
        // PKCS5 padding rounds the output up to the next multiple of 16 bytes and adds a whole
        // block when the input is already aligned; Files.write replaces any existing file.
        Files.write(out, cipher.doFinal(plain));
    }

    // --- atlas: regions on one 128x64 page
    static final String[] names = {"table", "cue", "cursor", "movement_indicator", "removal_indicator", "start_line", "mid_line", "end_line"};
    /**
     * Each entry is x, y, width, height in page pixels and matches names by index. page() paints
     * at these same positions, so change the two together.
     */
    static final int[][] rects = {{0, 0, 64, 35}, {64, 0, 64, 4}, {64, 8, 16, 16}, {80, 8, 16, 16}, {96, 8, 16, 16}, {64, 26, 6, 6}, {72, 26, 6, 6}, {80, 26, 6, 6}};
    /**
     * Index 0 is the white ball and 1..8 the solid balls; page() reuses entries 1..7 for balls
     * 9..15.
     */
    static final Color[] ballColors = {Color.WHITE, Color.YELLOW, Color.BLUE, Color.RED, new Color(128, 0, 160), Color.ORANGE,
            new Color(0, 140, 0), new Color(128, 0, 0), Color.BLACK};

    static String atlas(String pageName) {
        // The page header gives the 128x64 size, pixel format and filtering, and region blocks
        // follow it.
        StringBuilder s = new StringBuilder("\n" + pageName + "\nsize: 128,64\nformat: RGBA8888\nfilter: Linear,Linear\nrepeat: none\n");
        for (int i = 0; i < names.length; i++) region(s, names[i], rects[i]);
        // Sixteen 8x8 ball regions in two rows at y 40 and 48. For example ball11 is n % 8 = 3 and
        // n / 8 = 1, which puts it at x 24, y 48.
        for (int n = 0; n < 16; n++) region(s, "ball" + n, new int[]{8 * (n % 8), 40 + 8 * (n / 8), 8, 8});
        return s.toString();
    }

    static void region(StringBuilder s, String name, int[] r) {
        // orig equals size and offset is 0, so each region is used untrimmed.
        s.append(name).append("\n  rotate: false\n  xy: ").append(r[0]).append(", ").append(r[1]).append("\n  size: ")
                .append(r[2]).append(", ").append(r[3]).append("\n  orig: ").append(r[2]).append(", ").append(r[3])
                .append("\n  offset: 0, 0\n  index: -1\n");
    }

    static byte[] page() throws IOException {
        BufferedImage img = new BufferedImage(128, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(110, 60, 20)); // rails, then cloth and the six pockets
        g.fillRect(0, 0, 64, 35);
        g.setColor(new Color(20, 120, 60));
        // Rails fill the 64x35 table region, and the cloth leaves a 3-pixel rail on every side.
        g.fillRect(3, 3, 58, 29);
        g.setColor(Color.BLACK);
        // Four-pixel black dots centred on the cloth corners and the midpoints of its long edges.
        for (int[] p : new int[][]{{3, 3}, {32, 3}, {61, 3}, {3, 32}, {32, 32}, {61, 32}}) g.fillOval(p[0] - 2, p[1] - 2, 4, 4);
        g.setColor(new Color(200, 170, 120));
        // A 2-pixel bar inside the 64x4 cue region at (64, 0).
        g.fillRect(64, 1, 64, 2);
        g.setStroke(new BasicStroke(2));
        Color[] rings = {Color.WHITE, new Color(80, 255, 80), Color.RED};
        for (int i = 0; i < 3; i++) {
            g.setColor(rings[i]);
            // Rings at x 65, 81 and 97 sit one pixel inside the 16x16 indicator regions at 64, 80
            // and 96. The 2-pixel stroke around a 13-pixel oval stays within each region.
            g.drawOval(65 + 16 * i, 9, 13, 13);
        }
        g.setColor(Color.WHITE);
        // Three 4x4 squares at x 65, 73 and 81, one pixel inside the 6x6 line regions at 64, 72
        // and 80.
        for (int i = 0; i < 3; i++) g.fillRect(65 + 8 * i, 27, 4, 4);
        for (int n = 0; n < 16; n++) {
            int x = 8 * (n % 8), y = 40 + 8 * (n / 8);
            // Balls 0..8 take their own colour and 9..15 take colour n - 8, so ball 9 matches ball
            // 1 apart from the white bands.
            g.setColor(ballColors[n <= 8 ? n : n - 8]);
            g.fillRect(x, y, 8, 8);
            if (n > 8) { // stripes: white caps
                g.setColor(Color.WHITE);
                g.fillRect(x, y, 8, 2);
                g.fillRect(x, y + 6, 8, 2);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // --- geometry: each part is x,y,z,nx,ny,nz,u,v per vertex, three vertices per triangle
    static float[] quad(float x0, float y0, float x1, float y1, float z) {
        float[][] c = {{x0, y0}, {x1, y0}, {x1, y1}, {x0, y1}};
        float[] v = new float[6 * 8];
        // Corners 0-1-2 and 2-3-0 form two triangles that run counter-clockwise seen from +z when
        // x0 < x1 and y0 < y1, which agrees with the +z normal.
        int[] order = {0, 1, 2, 2, 3, 0};
        for (int i = 0; i < 6; i++) {
            float[] p = c[order[i]];
            // u runs 0 at x0 to 1 at x1, and v runs 0 at y1 to 1 at y0. For quad(-11, -6, 11, 6,
            // 0) the corner (11, -6) gets u 1, v 1. Equal x0 and x1 would divide by zero.
            put(v, i, p[0], p[1], z, 0, 0, 1, (p[0] - x0) / (x1 - x0), (y1 - p[1]) / (y1 - y0));
        }
        return v;
    }

    static float[][] box(float x0, float y0, float x1, float y1, float z0, float z1) {
        float[][] c = new float[8][];
        // Bit 0 of i picks x, bit 1 picks y and bit 2 picks z; for example i = 5 is (x1, y0, z1).
        for (int i = 0; i < 8; i++) c[i] = new float[]{(i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1, (i & 4) == 0 ? z0 : z1};
        // The faces are bottom, top, y0 side, y1 side, x0 side and x1 side, each split into two
        // triangles like quad().
        int[][] faces = {{0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5}};
        float[] v = new float[36 * 8];
        int k = 0;
        // Every box vertex carries a +z normal and UV 0, 0 only to fill the eight-float layout;
        // untextured models drop them.
        for (int[] f : faces) for (int i : new int[]{f[0], f[1], f[2], f[2], f[3], f[0]}) put(v, k++, c[i][0], c[i][1], c[i][2], 0, 0, 1, 0, 0);
        return new float[][]{v};
    }

    static float[] sphere(float r, int stacks, int slices) {
        List<float[]> tri = new ArrayList<>();
        for (int i = 0; i < stacks; i++) for (int j = 0; j < slices; j++) {
            // Four grid points form one quad of the sphere. At i = 0 and i = stacks the two pole
            // points coincide, so one triangle of each pole quad has zero area.
            float[][] q = {pt(r, i, j, stacks, slices), pt(r, i + 1, j, stacks, slices), pt(r, i + 1, j + 1, stacks, slices), pt(r, i, j + 1, stacks, slices)};
            for (int n : new int[]{0, 1, 2, 2, 3, 0}) tri.add(q[n]);
        }
        float[] v = new float[tri.size() * 8];
        for (int i = 0; i < tri.size(); i++) System.arraycopy(tri.get(i), 0, v, i * 8, 8);
        return v;
    }

    static float[] pt(float r, int i, int j, int stacks, int slices) {
        // th runs from 0 at the +z pole to π at the -z pole, and ph goes once around the z axis.
        double th = Math.PI * i / stacks, ph = 2 * Math.PI * j / slices;
        float nx = (float) (Math.sin(th) * Math.cos(ph)), ny = (float) (Math.sin(th) * Math.sin(ph)), nz = (float) Math.cos(th);
        // The normal is the position divided by r. u = j / slices gives the seam u 0 at j = 0 and
        // u 1 at j = slices, although both lie at the same place.
        return new float[]{r * nx, r * ny, r * nz, nx, ny, nz, (float) j / slices, (float) i / stacks};
    }

    static void put(float[] v, int i, float... f) {
        // Vertex i fills v[i*8] to v[i*8+7]; fewer than eight floats make arraycopy throw.
        System.arraycopy(f, 0, v, i * 8, 8);
    }

    /** One mesh (a part per array), one material, one node; textured models keep normals and UVs. */
    static byte[] model(float[][] parts, boolean textured) throws IOException {
        int stride = textured ? 8 : 3, count = 0;
        for (float[] p : parts) count += p.length / 8;
        float[] vertices = new float[count * stride];
        int k = 0;
        // With stride 3 only the first three floats, the position, of each eight-float vertex are
        // copied.
        for (float[] p : parts) for (int i = 0; i < p.length / 8; i++, k++) System.arraycopy(p, i * 8, vertices, k * stride, stride);
        Ubj w = new Ubj();
        // The writes must nest exactly: every o() or a() is closed by e('}') or e(']') in reverse
        // order. The version array is [0, 1] and the id is empty.
        w.o().k("version").a().i(0).i(1).e(']').k("id").s("");
        w.k("meshes").a().o().k("attributes").a();
        for (String a : textured ? new String[]{"POSITION", "NORMAL", "TEXCOORD0"} : new String[]{"POSITION"}) w.s(a);
        w.e(']').k("vertices").a();
        for (float v : vertices) w.f(v);
        w.e(']').k("parts").a();
        int base = 0;
        for (int n = 0; n < parts.length; n++) {
            w.o().k("id").s("part" + n).k("type").s("TRIANGLES").k("indices").a();
            // Indices count vertices across all parts, so each part continues from base. They are
            // written as int16, so a model must stay under 32768 vertices; the ball, the largest
            // here, has 576.
            for (int i = 0; i < parts[n].length / 8; i++) w.i(base + i);
            base += parts[n].length / 8;
            w.e(']').e('}');
        }
        w.e(']').e('}').e(']');
        // A single white diffuse material that every node part uses.
        w.k("materials").a().o().k("id").s("material").k("diffuse").a().f(1).f(1).f(1).e(']').e('}').e(']');
        w.k("nodes").a().o().k("id").s("node").k("parts").a();
        // Each node part refers to its mesh part by the same part0, part1… id used above.
        for (int n = 0; n < parts.length; n++) w.o().k("meshpartid").s("part" + n).k("materialid").s("material").e('}');
        // Closes the node parts array, the node, the nodes array and the root object.
        w.e(']').e('}').e(']').e('}');
        return w.bytes.toByteArray();
    }

    /** UBJSON as libGDX's G3dModelLoader reads it (UBJsonReader.oldFormat: 'i' int16, 'd' float32). */
    static final class Ubj {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        /**
         * DataOutputStream writes big-endian numbers into the bytes buffer that model() returns.
         */
        final DataOutputStream out = new DataOutputStream(bytes);

        Ubj e(char c) throws IOException { out.writeByte(c); return this; }
        Ubj o() throws IOException { return e('{'); }
        Ubj a() throws IOException { return e('['); }
        /**
         * The length goes in one byte, and writeBytes keeps only the low byte of each char. Keys
         * and values must therefore be ASCII and at most 255 characters.
         */
        Ubj k(String key) throws IOException { e('s'); out.writeByte(key.length()); out.writeBytes(key); return this; }
        Ubj s(String value) throws IOException { return k(value); }
        /**
         * writeShort keeps only the low 16 bits, so values must fit in a signed short.
         */
        Ubj i(int value) throws IOException { e('i'); out.writeShort(value); return this; }
        Ubj f(float value) throws IOException { e('d'); out.writeFloat(value); return this; }
    }

    static byte[] wav(int hz) {
        // 400 mono samples at 8000 Hz make 50 ms of sound.
        int rate = 8000, n = 400;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        // Header for 800 data bytes: RIFF size 836, a 16-byte PCM fmt chunk, one channel, a byte
        // rate of 16000, block align 2 and 16 bits per sample; the file totals 844 bytes.
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * n);
        // Seeding with hz makes each sound's noise the same on every run.
        Random random = new Random(hz);
        for (int i = 0; i < n; i++) {
            // A 0.6 sine plus noise in ±0.2 keeps |s| at or below 0.8.
            double s = Math.sin(2 * Math.PI * hz * i / rate) * 0.6 + (random.nextDouble() - 0.5) * 0.4;
            // A linear fade from full to 1/400. The peak is 0.8 × 12000 = 9600, well inside the
            // short range.
            b.putShort((short) (s * 12000 * (n - i) / n));
        }
        return b.array();
    }
}
