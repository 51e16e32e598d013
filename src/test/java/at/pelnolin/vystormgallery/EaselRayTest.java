/*
 * Casts rays at easel frames through EaselRay.pixel and compares the pixel it reports with
 * EaselPen.point for each rotation and facing. A ray that misses must give EaselPen.NONE.
 */
package at.pelnolin.vystormgallery;

import static org.junit.jupiter.api.Assertions.*;

import at.pelnolin.vystormgallery.EaselRay.Face;
import at.pelnolin.vystormgallery.EaselRay.Frame;
import org.junit.jupiter.api.Test;

class EaselRayTest {
    /**
     * Fixes the eye's z at 14, in front of the south-facing frames at z 10.
     */
    static int hit(Frame frame, double ex, double ey, double dx, double dy, double dz, double max) {
        return EaselRay.pixel(ex, ey, 14, dx, dy, dz, frame, max);
    }

    @Test
    void rayHitsThePixelForEachRotation() {
        // The eye sits 0.75 into the block on x and y. Three quarters of 128 is 96, and y counts
        // downward, so the quarter left over gives 32. Each quarter turn moves the point to the
        // next corner, and rotation -1 lands where 3 does.
        int[][] expected = {{96, 32}, {32, 32}, {32, 96}, {96, 96}, {96, 96}};
        int[] rotations = {0, 1, 2, 3, -1};
        for (int i = 0; i < rotations.length; i++) {
            Frame frame = new Frame(0, 64, 10, Face.SOUTH, rotations[i], false);
            assertEquals(EaselPen.point(expected[i][0], expected[i][1]), hit(frame, 0.75, 64.75, 0, 0, -3, 5));
        }
        Frame north = new Frame(0, 64, 20, Face.NORTH, 0, true);
        // Looking along +z at a north-facing board, the same eye point lands on x 32 instead of
        // 96.
        assertEquals(EaselPen.point(32, 32), hit(north, 0.75, 64.75, 0, 0, 1, 10));
        Frame floor = new Frame(0, 10, 14, Face.UP, 0, false);
        // A floor board is hit from above, with the eye at y 12 looking straight down on the frame
        // at y 10.
        assertEquals(EaselPen.point(96, 96), EaselRay.pixel(0.75, 12, 14.75, 0, -1, 0, floor, 5));
    }

    @Test
    void rayMissesAwayFarOffTheBoardOrWithoutAFace() {
        Frame south = new Frame(0, 64, 10, Face.SOUTH, 0, false);
        assertEquals(EaselPen.NONE, hit(south, 0.75, 64.75, 0, 0, 1, 5));
        assertEquals(EaselPen.NONE, hit(south, 0.75, 64.75, 1, 0, 0, 5));
        // The direction (0, 0, -3) is not unit length, yet a limit of 3.9 misses where 5 hits. So
        // the limit is a distance along the ray, not a multiple of the direction.
        assertEquals(EaselPen.NONE, hit(south, 0.75, 64.75, 0, 0, -3, 3.9));
        assertEquals(EaselPen.NONE, EaselRay.pixel(0.75, 12, 14.75, 0, -1, 0, new Frame(0, 10, 14, Face.UP, 0, false), 1.9));
        // x 1.75 lies outside the one-block board at x 0.
        assertEquals(EaselPen.NONE, hit(south, 1.75, 64.75, 0, 0, -1, 5));
        // A face parsed from an unknown name gives no pixel for this ray.
        assertEquals(EaselPen.NONE, hit(new Frame(0, 64, 10, Face.of("SIDEWAYS"), 0, false), 0.75, 64.75, 0, 0, -1, 5));
        // The eye at z 9 is already past the board at z 10 and looks further away from it.
        assertEquals(EaselPen.NONE, EaselRay.pixel(0.5, 64.5, 9, 0, 0, -1, south, 5));
    }
}
