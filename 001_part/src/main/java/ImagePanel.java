import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Panel holding the image it shows. Subclasses paint it (ZoomableImagePanel).
 */
public class ImagePanel extends JPanel {

    private volatile BufferedImage image;

    public ImagePanel(BufferedImage img) {
        this.image = img;
    }

    /** Stores the image and repaints; null shows no image. */
    public void setImage(BufferedImage img) {
        this.image = img;
        repaint();
    }

    public BufferedImage getCurrentImage() {
        return image;
    }
}
