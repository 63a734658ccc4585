/*
 * Holds one replaceable image, which starts as a background of the given size showing a message.
 * changeImage and readImage swap and return the reference under a lock.
 */
package axs.web.synoptic;

import axs.util.video.ImageGetter;

import java.awt.image.BufferedImage;

/**
 * the class contains the current image in the thread safe way
 *
 *
 */
public class MilestoneImage {
    /**
     * The lock is static, so every instance shares it and calls on different instances wait on
     * each other.
     */
    private static final Object lock = new Object();
    private BufferedImage image;

    public MilestoneImage(final int width, final int height, final String message) {
        image = ImageGetter.makeBackGroundWithString(message, width, height);
    }

    public void changeImage(BufferedImage image) {
        synchronized (lock) {
            this.image = image;
        }
    }

    public BufferedImage readImage() {
        synchronized (lock) {
            // Returns the stored reference itself, not a copy.
            return image;
        }
    }
}
