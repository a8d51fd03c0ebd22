/*
 * A positioned image drawn centred on (x, y) and clipped to its own size, with drawContent as the
 * step subclasses can replace.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageSprite {

    public int frameCount;
    public Image image;
    public int imageWidth = 0;
    public int imageHeight = 0;
    public int x = 0;
    public int y = 0;
    public boolean ready = false;
    public final Canvas canvas;
    public int halfWidth;
    public int halfHeight;

    public ImageSprite(Image img, int x, int y, int frameCount, Canvas canvas) {
        // Calling toString throws NullPointerException for a null image before any field is set.
        img.toString();
        this.x = x;
        this.y = y;
        this.canvas = canvas;
        this.frameCount = frameCount;
        this.setImage(canvas, img);
    }

    public void setImage(Canvas canvas, Image img) {
        this.image = img;
        this.imageWidth = this.image.getWidth();
        this.imageHeight = this.image.getHeight();
        // Half sizes rounded down: a width of 31 gives (7936 / 2) >> 8 = 15.
        this.halfWidth = ((this.imageWidth << 8) / 2) >> 8;
        this.halfHeight = ((this.imageHeight << 8) / 2) >> 8;
        this.ready = true;
    }

    public void draw(Graphics g) {
        // ready is set only by setImage, which the constructor calls.
        if (!this.ready) {
            return;
        }

        if (this.image == null) {
            return;
        }

        // Moves the origin to the image's top-left corner, so drawContent can draw at 0, 0.
        g.translate(this.x - this.halfWidth, this.y - this.halfHeight);


        // clip to the sprite's bounds while drawing, then restore the previous clip
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(0, 0, this.imageWidth, this.imageHeight);
        this.drawContent(g);
        // The clip is saved and restored in the translated frame, so both steps must stay between
        // the two translate calls.
        g.setClip(clipX, clipY, clipWidth, clipHeight);


        // Undoes the translation so the caller's origin is unchanged.
        g.translate(-this.x + this.halfWidth, -this.y + this.halfHeight);
    }

    public void drawContent(Graphics g) {
        g.drawImage(this.image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
