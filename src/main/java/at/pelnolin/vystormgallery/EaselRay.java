/*
 * Intersects a look ray with the flat map plane of an item frame and turns the hit into a packed
 * canvas pixel. Each facing carries integer normal, right and up vectors. pixel places the plane
 * from the frame block and its offset, solves for the ray parameter, projects the hit onto the
 * facing's axes, rotates them for the frame rotation and scales the result to 128 pixels.
 */
package at.pelnolin.vystormgallery;

/**
 * Ray geometry for aiming at item frames: where a ray crosses a frame's map plane, in canvas
 * pixels.
 */
final class EaselRay {

    /** Distance of a visible frame's map plane from the face it hangs on. */
    static final double VISIBLE_OFFSET = 0.070390625;

    /** Distance of an invisible frame's map plane from the face it hangs on. */
    static final double INVISIBLE_OFFSET = 0.0078906250;

    private EaselRay() {
    }

    /**
     * One item-frame facing: the outward normal and the board's right and up axes.
     */
    enum Face {

        /**
         * Each row is normal, right, up. A south-facing board has right +x and up +y; floor and
         * ceiling boards use a z axis as up.
         */
        SOUTH(0, 0, 1,  1, 0, 0,  0, 1, 0),
        NORTH(0, 0, -1, -1, 0, 0,  0, 1, 0),
        WEST(-1, 0, 0,  0, 0, 1,  0, 1, 0),
        EAST(1, 0, 0,  0, 0, -1,  0, 1, 0),
        UP(0, 1, 0,  1, 0, 0,  0, 0, -1),
        DOWN(0, -1, 0,  1, 0, 0,  0, 0, 1);

        final int nx, ny, nz, rx, ry, rz, ux, uy, uz;

        Face(int nx, int ny, int nz, int rx, int ry, int rz, int ux, int uy, int uz) {
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
            this.rx = rx;
            this.ry = ry;
            this.rz = rz;
            this.ux = ux;
            this.uy = uy;
            this.uz = uz;
        }

        /**
         * The face for a block face name.
         *
         * @return the face for that name, or {@code null} for an unknown or null name
         */
        static Face of(String blockFace) {
            try {
                // valueOf throws on an unknown name and on null; both become null, which pixel
                // treats as a miss.
                return valueOf(blockFace);
            } catch (IllegalArgumentException | NullPointerException other) {
                return null;
            }
        }
    }

    /** An item frame as far as the ray is concerned. */
    record Frame(
            int blockX, int blockY, int blockZ,
            Face face,
            int rotation,
            boolean invisible
    ) {
    }

    /**
     * Where a ray hits a frame's map plane, in canvas pixels — or {@link EaselPen#NONE} when it
     * misses, points away from the face or the hit is farther than {@code maxDistance}.
     */
    static int pixel(double eyeX, double eyeY, double eyeZ, double dirX, double dirY, double dirZ,
                     Frame frame, double maxDistance) {
        Face face = frame.face();

        if (face == null) return EaselPen.NONE;

        // The plane sits offset out from the block's back face: a visible SOUTH frame in block z
        // 10 has its plane at z = 10.5 + (0.070390625 - 0.5) = 10.070390625.
        double offset = (frame.invisible() ? INVISIBLE_OFFSET : VISIBLE_OFFSET) - 0.5;
        double cx = frame.blockX() + 0.5 + offset * face.nx;
        double cy = frame.blockY() + 0.5 + offset * face.ny;
        double cz = frame.blockZ() + 0.5 + offset * face.nz;

        // Only a negative dot product with the outward normal means the ray heads into the face.
        // The small tolerance also rejects rays running nearly parallel to it.
        double denom = dirX * face.nx + dirY * face.ny + dirZ * face.nz;

        // The ray has to point into the face.
        if (denom >= -1.0e-9) return EaselPen.NONE;

        double t = ((cx - eyeX) * face.nx + (cy - eyeY) * face.ny + (cz - eyeZ) * face.nz) / denom;

        double length = Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);

        // The direction need not be unit length, so the hit distance is t times its length. A t of
        // zero or below means the plane lies at or behind the eye.
        if (t <= 0 || t * length > maxDistance) return EaselPen.NONE;

        double dx = eyeX + t * dirX - cx;
        double dy = eyeY + t * dirY - cy;
        double dz = eyeZ + t * dirZ - cz;

        // Hit position along the board's right and up axes.
        double s = dx * face.rx + dy * face.ry + dz * face.rz;
        double u = dx * face.ux + dy * face.uy + dz * face.uz;

        // Map the axes onto pixel coordinates for the frame's rotation; pixel y runs downwards.
        double mx, my;
        // floorMod folds negative rotations into 0..3, so -1 behaves as 3.
        switch (Math.floorMod(frame.rotation(), 4)) {
            case 1 -> {
                mx = -u;
                my = -s;
            }
            case 2 -> {
                mx = -s;
                my = u;
            }
            case 3 -> {
                mx = u;
                my = s;
            }
            default -> {
                mx = s;
                my = -u;
            }
        }

        // Offsets of -0.5 and +0.5 block map to 0 and 128, so s = 0.25 and u = 0.25 at rotation 0
        // give pixel (96, 32). point() returns NONE for any pixel the canvas doesn't contain.
        int px = (int) Math.floor(mx * 128 + 64);
        int py = (int) Math.floor(my * 128 + 64);

        return EaselPen.point(px, py);
    }

    /** The look direction for a yaw and pitch in degrees. */
    static double[] direction(float yaw, float pitch) {
        double yRad = Math.toRadians(yaw);
        double pRad = Math.toRadians(pitch);

        // Yaw 0 and pitch 0 give (0, 0, 1), looking along +z. A positive pitch turns the ray
        // downwards, and pitch 90 gives about (0, -1, 0).
        return new double[]{-Math.sin(yRad) * Math.cos(pRad), -Math.sin(pRad), Math.cos(yRad) * Math.cos(pRad)};
    }
}
