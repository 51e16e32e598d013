/* Stand-in for the Paper API (org.bukkit.util.BoundingBox): a mutable axis-aligned box, as in Bukkit. */
package org.bukkit.util;

public class BoundingBox implements Cloneable {
    private double minX;
    private double minY;
    private double minZ;
    private double maxX;
    private double maxY;
    private double maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    public static BoundingBox of(Vector center, double x, double y, double z) {
        return new BoundingBox(center.getX() - x, center.getY() - y, center.getZ() - z,
            center.getX() + x, center.getY() + y, center.getZ() + z);
    }

    public double getMinX() {
        return minX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMinZ() {
        return minZ;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMaxY() {
        return maxY;
    }

    public double getMaxZ() {
        return maxZ;
    }

    public double getWidthX() {
        return maxX - minX;
    }

    public double getWidthZ() {
        return maxZ - minZ;
    }

    public Vector getMin() {
        return new Vector(minX, minY, minZ);
    }

    public Vector getMax() {
        return new Vector(maxX, maxY, maxZ);
    }

    public Vector getCenter() {
        return new Vector((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2);
    }

    /**
     * Shrinking has no limit: a negative d larger than half a width leaves min above max, whereas
     * Bukkit stops shrinking where opposite faces meet.
     */
    public BoundingBox expand(double d) {
        minX -= d;
        minY -= d;
        minZ -= d;
        maxX += d;
        maxY += d;
        maxZ += d;
        return this;
    }

    public BoundingBox shift(double x, double y, double z) {
        minX += x;
        minY += y;
        minZ += z;
        maxX += x;
        maxY += y;
        maxZ += z;
        return this;
    }

    public boolean contains(Vector v) {
        return v.getX() >= minX && v.getX() < maxX && v.getY() >= minY && v.getY() < maxY && v.getZ() >= minZ && v.getZ() < maxZ;
    }

    public boolean overlaps(BoundingBox o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }

    /** The first point where the ray enters this box within maxDistance (the start itself when it is inside), or null. */
    public RayTraceResult rayTrace(Vector start, Vector direction, double maxDistance) {
        Vector d = direction.clone().normalize();
        double[] s = {start.getX(), start.getY(), start.getZ()};
        double[] v = {d.getX(), d.getY(), d.getZ()};
        double[] lo = {minX, minY, minZ};
        double[] hi = {maxX, maxY, maxZ};
        double near = Double.NEGATIVE_INFINITY;
        double far = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 3; i++) {
            if (v[i] == 0) {
                if (s[i] < lo[i] || s[i] > hi[i]) {
                    return null;
                }
                continue;
            }
            double t1 = (lo[i] - s[i]) / v[i];
            double t2 = (hi[i] - s[i]) / v[i];
            near = Math.max(near, Math.min(t1, t2));
            far = Math.min(far, Math.max(t1, t2));
        }
        if (far < near || far < 0 || near > maxDistance) {
            return null;
        }
        return new RayTraceResult(start.clone().add(d.multiply(Math.max(near, 0))), null);
    }

    @Override
    public BoundingBox clone() {
        return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public String toString() {
        return "BoundingBox[" + minX + "," + minY + "," + minZ + " -> " + maxX + "," + maxY + "," + maxZ + "]";
    }
}
