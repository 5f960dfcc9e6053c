package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Hands out the images named in the land and in-game packages. The package files themselves are
 * not shipped, so each image is loaded by its own name from the jar root.
 */
public final class ResourceLoader {
    private static ResourceLoader instance;

    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    /**
     * The package name is ignored; "tile.png" loads "/tile.png".
     */
    public Image loadImage(String name, String pkg) throws IOException {
        return Image.createImage("/" + name);
    }
}
