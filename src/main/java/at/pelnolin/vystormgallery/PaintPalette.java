/*
 * Holds the RGB value of each map colour code, matches any RGB value to the closest code, and
 * orders the codes for display. Codes come in runs of four shades that share a base (code / 4).
 * The constructor classifies each base by the HSV of its shade-2 colour, sorts the bases by group
 * and then by hue, and flattens them into hueOrder. of builds a palette from a server lookup and
 * reuses DEFAULT when the lookup matches the built-in table.
 */
package at.pelnolin.vystormgallery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.IntUnaryOperator;

/**
 * The 244 map colour codes (4-247) with their RGB values, grouped and hue-ordered for the palette view.
 */
final class PaintPalette {

    /**
     * The declaration order is the display order, because bases are sorted by ordinal.
     */
    enum Group { GREYS, BEIGES, BROWNS, REDS, ORANGES, YELLOWS, GREENS, CYANS, BLUES, PURPLES }

    static final int FIRST = 4;
    static final int COUNT = 244;
    static final int LAST = FIRST + COUNT - 1;
    static final byte WHITE = 34;

    /** A colour's four shade offsets, brightest first. */
    static final int[] SHADES_BRIGHT_TO_DARK = {2, 1, 0, 3};

    private static final int[] DEFAULT_RGB = {
            5864743, 7182640, 8368696, 4415005, 11445363, 14010764, 16247203, 8551254,
            9211020, 11250603, 13092807, 6908265, 11796480, 14417920, 16711680, 8847360,
            7368884, 9079516, 10526975, 5526663, 7697781, 9474192, 10987431, 5789784,
            22272, 27136, 31744, 16640, 11842740, 14474460, 16777215, 8882055,
            7566977, 9277598, 10791096, 5658721, 6966326, 8543810, 9923917, 5191976,
            5197647, 6316128, 7368816, 3881787, 2960820, 3618780, 4210943, 2171271,
            6575154, 8087102, 9402184, 4931366, 11841964, 14473683, 16776437, 8881537,
            9984292, 12217644, 14188339, 7488283, 8205720, 10043834, 11685080, 6170738,
            4746392, 5801146, 6724056, 3559794, 10592548, 12961068, 15066419, 7960859,
            5869585, 7188501, 8375321, 4418573, 11164020, 13659534, 15892389, 8405847,
            3487029, 4276545, 5000268, 2631720, 7105644, 8684676, 10066329, 5329233,
            3496300, 4287876, 5013401, 2638673, 5844093, 7157401, 8339378, 4399454,
            2372989, 2900377, 3361970, 1779806, 4732196, 5783852, 6704179, 3549211,
            4741412, 5795116, 6717235, 3556123, 7087140, 8662060, 10040115, 5315355,
            1118481, 1381653, 1644825, 855309, 11577398, 14142786, 16445005, 8683048,
            4233878, 5225655, 6085589, 3175280, 3431092, 4157148, 4882687, 2573191,
            39208, 47922, 55610, 29214, 5979170, 7293482, 8476209, 4467993,
            5177600, 6291712, 7340544, 3866880, 9665649, 11835530, 13742497, 7232853,
            7354649, 8996383, 10441252, 5516051, 6896972, 8407901, 9787244, 5123641,
            5196897, 6315383, 7367818, 3881289, 8609049, 10514975, 12223780, 6440467,
            4739621, 5792813, 6780213, 3554588, 7353911, 9060931, 10505550, 5515305,
            2628632, 3220254, 3746083, 1971474, 6245189, 7625812, 8874850, 4667443,
            4014144, 4935503, 5725276, 3026992, 5649214, 6897227, 8014168, 4204078,
            3484480, 4273487, 4996700, 2629680, 3482392, 4270878, 4993571, 2628114,
            3488029, 4277796, 5001770, 2632470, 6564384, 8008487, 9321518, 4923160,
            1707787, 2036237, 2430480, 1248008, 8724770, 10692906, 12398641, 6560025,
            6827076, 8336979, 9715553, 5120307, 4198676, 5182745, 6035741, 3149071,
            1005662, 1207411, 1474182, 737862, 2647138, 3308152, 3837580, 1985354,
            3940139, 4859189, 5647422, 2955040, 950109, 1153906, 1356933, 679750,
            4605510, 5658198, 6579300, 3421236, 9993063, 12228222, 14200723, 7494733,
            5862761, 7180417, 8365974, 4413519,
    };

    /**
     * Built from a clone so the instance never shares the DEFAULT_RGB array that of compares
     * against.
     */
    static final PaintPalette DEFAULT = new PaintPalette(DEFAULT_RGB.clone());

    private final int[] rgb;
    private final List<Byte> hueOrder;
    /**
     * Indexed by base 1..61; slot 0 stays null because codes 0-3 are never valid.
     */
    private final Group[] groupOfBase = new Group[62];

    private PaintPalette(int[] rgb) {
        this.rgb = rgb;
        List<Integer> bases = new ArrayList<>();
        for (int base = 1; base <= 61; base++) bases.add(base);
        // rgb[base * 4 + 2 - FIRST] is a base's shade-2 entry: base 1 gives index 2 (code 6), and
        // base 61 gives index 242 (code 246).
        for (int base : bases) groupOfBase[base] = group(rgb[base * 4 + 2 - FIRST]);
        // Sort by group, then by hue within the group (greys by brightness, brightest first).
        bases.sort(Comparator.comparingInt((Integer b) -> groupOfBase[b].ordinal())
                .thenComparingDouble(b -> sortKey(rgb[b * 4 + 2 - FIRST])));
        List<Byte> order = new ArrayList<>(COUNT);
        for (int base : bases) {
            for (int shade : SHADES_BRIGHT_TO_DARK) order.add((byte) (base * 4 + shade));
        }
        hueOrder = List.copyOf(order);
    }

    /** Build from the server's colours, or null when they cannot be read. */
    static PaintPalette of(IntUnaryOperator rgbOf) {
        int[] table = new int[COUNT];
        try {
            // The mask drops any alpha byte, so the same colours compare equal to DEFAULT_RGB. Any
            // RuntimeException or LinkageError from the lookup makes the whole palette unavailable
            // rather than partly filled.
            for (int i = 0; i < COUNT; i++) table[i] = rgbOf.applyAsInt(FIRST + i) & 0xFFFFFF;
        } catch (RuntimeException | LinkageError unavailable) {
            return null;
        }
        return Arrays.equals(table, DEFAULT_RGB) ? DEFAULT : new PaintPalette(table);
    }

    static boolean valid(byte code) {
        // The byte is signed, so & 0xFF turns (byte) 200, which is -56, back into 200 before the
        // range check.
        int id = code & 0xFF;
        return id >= FIRST && id <= LAST;
    }

    /** Exact 0xRRGGBB of a colour index, white when outside 4..247. */
    int rgb(byte code) {
        return valid(code) ? rgb[(code & 0xFF) - FIRST] : 0xFFFFFF;
    }

    /** Nearest colour by weighted RGB distance, as an index in 4..247. */
    byte nearest(int rgb24) {
        int r = (rgb24 >> 16) & 0xFF;
        int g = (rgb24 >> 8) & 0xFF;
        int b = rgb24 & 0xFF;
        int best = FIRST;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < COUNT; i++) {
            int c = rgb[i];
            long dr = r - ((c >> 16) & 0xFF);
            long dg = g - ((c >> 8) & 0xFF);
            long db = b - (c & 0xFF);
            // Green differences weigh most and red least. For 0xFF0000 against 0xE00000, dr = 31
            // and the distance is 2 * 961 = 1922. Strict < keeps the lowest code among equal
            // distances, and an exact match stops the scan.
            long distance = 2 * dr * dr + 4 * dg * dg + 3 * db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = FIRST + i;
                if (distance == 0) break;
            }
        }
        return (byte) best;
    }

    List<Byte> hueOrder() {
        return hueOrder;
    }

    /**
     * Filters hueOrder, so the result keeps display order; a new mutable list is built on each
     * call.
     */
    List<Byte> group(Group group) {
        List<Byte> out = new ArrayList<>();
        for (byte index : hueOrder) {
            if (groupOfBase[(index & 0xFF) / 4] == group) out.add(index);
        }
        return out;
    }

    Group groupOf(byte code) {
        return valid(code) ? groupOfBase[(code & 0xFF) / 4] : Group.GREYS;
    }

    String hex(byte code) {
        return String.format("#%06X", rgb(code));
    }

    /** {hue degrees, saturation, value} for a 0xRRGGBB colour. */
    private static double[] hsv(int rgb24) {
        double r = ((rgb24 >> 16) & 0xFF) / 255.0;
        double g = ((rgb24 >> 8) & 0xFF) / 255.0;
        double b = (rgb24 & 0xFF) / 255.0;
        double max = Math.max(r, Math.max(g, b));
        double min = Math.min(r, Math.min(g, b));
        double d = max - min;
        double h = 0;
        if (d > 0) {
            // The hue sector depends on the largest channel, and + 6 with % 6 keeps red hues in
            // 0..6 before scaling. For example, 0xFF0000 gives 0, while 0x0000FF gives (0 - 0) / 1
            // + 4 = 4, which is 240 degrees.
            if (max == r) h = ((g - b) / d + 6) % 6;
            else if (max == g) h = (b - r) / d + 2;
            else h = (r - g) / d + 4;
            h *= 60;
        }
        // Black has max 0, so its saturation is set to 0 instead of dividing by zero.
        return new double[] {h, max == 0 ? 0 : d / max, max};
    }

    private static Group group(int rgb24) {
        double[] v = hsv(rgb24);
        // The checks run in order: near-neutral or near-black first, then dark and pale warm
        // colours, then plain hue bands. Hue 30, saturation 0.3 and value 0.8 is warm, not dark
        // and pale, so it lands in BEIGES.
        if (v[1] < 0.12 || v[2] < 0.12) return Group.GREYS;
        double h = v[0];
        boolean warm = h < 45 || h >= 330;
        // Dark warm colours are browns, pale warm ones beiges.
        if (warm && v[2] < 0.55) return Group.BROWNS;
        if (warm && v[1] < 0.45) return Group.BEIGES;
        if (h < 15 || h >= 330) return Group.REDS;
        if (h < 45) return Group.ORANGES;
        if (h < 70) return Group.YELLOWS;
        if (h < 160) return Group.GREENS;
        if (h < 200) return Group.CYANS;
        if (h < 260) return Group.BLUES;
        return Group.PURPLES;
    }

    private static double sortKey(int rgb24) {
        double[] v = hsv(rgb24);
        // Greys sort by negated value so the brightest comes first. Other groups sort by hue, and
        // value only breaks near-ties because value is at most 1 while hue is scaled by ten.
        return group(rgb24) == Group.GREYS ? -v[2] : v[0] * 10 - v[2];
    }
}
