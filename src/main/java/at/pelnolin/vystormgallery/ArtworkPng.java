/*
 * Converts between artwork pixel arrays of 16384 palette indices (128 by 128, row-major) and PNG
 * bytes, using an indexed colour model built from PaintPalette. write stores the indices directly
 * under that model, so read can recognise its own output by comparing palette entries and copy the
 * indices back. Any other image is mapped pixel by pixel to the nearest palette colour. rgb
 * expands indices to packed colours for callers that need plain RGB.
 */
package at.pelnolin.vystormgallery;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/** Artwork pixels as a palette-indexed transparent PNG. */
final class ArtworkPng {
    private ArtworkPng() {
    }

    static byte[] write(byte[] pixels, PaintPalette palette) throws IOException {
        // Only full 128 by 128 arrays are accepted, and the array is cloned before it goes into
        // the raster.
        if (pixels.length != PaintCanvas.PIXELS) {
            throw new IOException("artwork needs 16384 pixels");
        }
        BufferedImage image = new BufferedImage(PaintCanvas.SIZE, PaintCanvas.SIZE,
                BufferedImage.TYPE_BYTE_INDEXED, model(palette));
        image.getRaster().setDataElements(0, 0, PaintCanvas.SIZE, PaintCanvas.SIZE, pixels.clone());
        ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
        try (MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out)) {
            // ImageIO.write returns false when no writer handles the format, and that is turned
            // into an IOException here.
            if (!ImageIO.write(image, "png", stream)) {
                throw new IOException("No PNG writer available");
            }
        }
        return out.toByteArray();
    }

    /** Exact for this palette's own index PNGs, nearest-colour only for other images. */
    static byte[] read(byte[] png, PaintPalette palette) throws IOException {
        BufferedImage image = ImageIO.read(new MemoryCacheImageInputStream(new ByteArrayInputStream(png)));
        if (image == null) {
            throw new IOException("not an image");
        }
        if (image.getWidth() != PaintCanvas.SIZE || image.getHeight() != PaintCanvas.SIZE) {
            throw new IOException("image is " + image.getWidth() + "x" + image.getHeight() + ", not 128x128");
        }
        byte[] pixels = new byte[PaintCanvas.PIXELS];
        // This path reads this class's own output: an 8-bit indexed image whose entries 4 to 247
        // match the palette. Any index the palette rejects is replaced with 34.
        if (image.getColorModel() instanceof IndexColorModel indexed
                && (image.getType() == BufferedImage.TYPE_BYTE_INDEXED
                && samePalette(indexed, palette))) {
            image.getRaster().getDataElements(0, 0, PaintCanvas.SIZE, PaintCanvas.SIZE, pixels);
            for (int i = 0; i < pixels.length; i++) {
                if (!PaintPalette.valid(pixels[i])) {
                    pixels[i] = PaintPalette.WHITE;
                }
            }
            return pixels;
        }
        for (int i = 0; i < pixels.length; i++) {
            // Pixels with alpha below 128 become 34, and the rest go to the nearest palette colour
            // with alpha stripped. Example: 0x40FF0000 has alpha 64 and becomes 34.
            int argb = image.getRGB(i % PaintCanvas.SIZE, i / PaintCanvas.SIZE);
            pixels[i] = (argb >>> 24) < 128
                    ? PaintPalette.WHITE : palette.nearest(argb & 0xffffff);
        }
        return pixels;
    }

    static int[] rgb(byte[] pixels, PaintPalette palette) {
        int[] out = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            out[i] = palette.rgb(pixels[i]);
        }
        return out;
    }

    private static IndexColorModel model(PaintPalette palette) {
        byte[] red = new byte[256];
        byte[] green = new byte[256];
        byte[] blue = new byte[256];
        byte[] alpha = new byte[256];
        // Invalid indices get black with alpha 0, so they come out transparent in the PNG, while
        // valid ones are fully opaque.
        for (int i = 0; i < 256; i++) {
            boolean valid = PaintPalette.valid((byte) i);
            int rgb = valid ? palette.rgb((byte) i) : 0;
            red[i] = (byte) (rgb >> 16);
            green[i] = (byte) (rgb >> 8);
            blue[i] = (byte) rgb;
            alpha[i] = (byte) (valid ? 255 : 0);
        }
        return new IndexColorModel(8, 256, red, green, blue, alpha);
    }

    // Compares entries 4 to 247 by visible colour and full opacity.
    private static boolean samePalette(IndexColorModel model, PaintPalette palette) {
        // A model with 247 or fewer entries cannot hold index 247, so it fails at once.
        if (model.getMapSize() <= PaintPalette.LAST) {
            return false;
        }
        for (int i = PaintPalette.FIRST; i <= PaintPalette.LAST; i++) {
            if ((model.getRGB(i) & 0xffffff) != palette.rgb((byte) i)
                    || model.getAlpha(i) != 255) {
                return false;
            }
        }
        return true;
    }
}
