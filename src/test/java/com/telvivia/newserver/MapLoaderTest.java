/*
 * Checks MapLoader on a 3 x 2 grayscale image: read from a stream, only black pixels become 1 and
 * all others 0; read from a file path, the first band's gray values are kept as they are. Either
 * way a loader reads one map only; a second read throws IllegalStateException.
 */
package com.telvivia.newserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapLoaderTest {

    /** A 3 x 2 grayscale image: black, light gray, white / white, black, gray. */
    static BufferedImage image() {
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_GRAY);
        // Row-major gray values, the top row first.
        int[] grays = { 0, 200, 255, 255, 0, 160 };
        image.getRaster().setPixels(0, 0, 3, 2, grays);
        return image;
    }

    @Test
    void fromAStreamBlackPixelsAreTrack() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image(), "png", png);
        MapLoader loader = new MapLoader();
        loader.readMap(new ByteArrayInputStream(png.toByteArray()));
        assertEquals(3, loader.getWidth());
        assertEquals(2, loader.getHeight());
        // Only gray 0 becomes 1; 200, 255 and 160 all become 0.
        assertArrayEquals(new int[] { 1, 0, 0, 0, 1, 0 }, loader.getMap());
        assertThrows(IllegalStateException.class, () -> loader.readMap(new ByteArrayInputStream(png.toByteArray())));
    }

    @Test
    void fromAFileTheFirstBandIsRead(@TempDir Path folder) throws Exception {
        File file = folder.resolve("map.png").toFile();
        ImageIO.write(image(), "png", file);
        MapLoader loader = new MapLoader();
        loader.readMap(file.getPath());
        assertEquals(3, loader.getWidth());
        // Read by path, the raw gray values come back unchanged.
        assertArrayEquals(new int[] { 0, 200, 255, 255, 0, 160 }, loader.getMap());
        assertThrows(IllegalStateException.class, () -> loader.readMap(file.getPath()));
    }
}
