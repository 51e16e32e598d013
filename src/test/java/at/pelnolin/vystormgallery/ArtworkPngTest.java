/*
 * Round-trips artwork pixel arrays through ArtworkPng with the default PaintPalette. It checks
 * that write leaves its input array unchanged and that a byte outside the palette reads back as
 * 34. It also checks that a PNG made elsewhere is matched to the nearest palette colour and that
 * wrong sizes are refused with IOException.
 */
package at.pelnolin.vystormgallery;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class ArtworkPngTest {
    final PaintPalette palette = PaintPalette.DEFAULT;

    @Test
    void ownPngGivesThePixelsBackAndInvalidOnesBecomeWhite() throws IOException {
        // 16384 is 128 × 128, the same side as the foreign image below. The fill 4 + i % 244 runs
        // through 4..247, and i = 244 wraps back to 4.
        byte[] pixels = new byte[16384];
        for (int i = 0; i < pixels.length; i++) pixels[i] = (byte) (4 + i % 244);
        byte[] expected = pixels.clone();
        // Only this byte is spoiled: the expected copy says it reads back as 34, and every other
        // byte survives unchanged.
        pixels[7] = 0;
        expected[7] = 34;
        byte[] png = ArtworkPng.write(pixels, palette);
        assertEquals(0, pixels[7]);
        assertArrayEquals(expected, ArtworkPng.read(png, palette));
        // Ten bytes are not 128 × 128 pixels, so write refuses them.
        assertThrows(IOException.class, () -> ArtworkPng.write(new byte[10], palette));
    }

    @Test
    void foreignImageMapsToNearestColourAndClearToWhite() throws IOException {
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, 0xFF000000 | palette.rgb((byte) 119));
        image.setRGB(1, 0, 0x40000000 | palette.rgb((byte) 119));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        byte[] read = ArtworkPng.read(out.toByteArray(), palette);
        // An opaque palette colour may come back as any index nearest picks, but that index must
        // carry exactly the same colour.
        assertEquals(palette.nearest(palette.rgb((byte) 119)), read[0]);
        assertEquals(palette.rgb((byte) 119), palette.rgb(read[0]));
        assertEquals(34, read[1]);
        // A 64 × 128 image has the wrong width and read rejects it.
        ImageIO.write(new BufferedImage(64, 128, BufferedImage.TYPE_INT_ARGB), "png", out = new ByteArrayOutputStream());
        byte[] small = out.toByteArray();
        assertThrows(IOException.class, () -> ArtworkPng.read(small, palette));
    }
}
