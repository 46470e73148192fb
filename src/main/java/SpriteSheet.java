/*
 * Cuts one image into equal frames laid out in a row or column, and draws a single frame by
 * shifting the whole image and clipping to that frame's rectangle intersected with the caller's
 * clip. The constructor fixes the frame size from the image, drawFrame reads it, and release drops
 * the image reference.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    int frameWidth;
    int frameHeight;
    int frameCount;
    int layout;
    Image image;

    public final void release()
    {
        image = null;
    }

    // layout 1: frames stacked top to bottom, layout 0: frames side by side
    public SpriteSheet(Image sourceImage, int count, int layout)
    {
        frameCount= count;
        this.layout = layout;
        image = sourceImage;
        if (layout == 1) {
            // Integer division drops leftover pixels, e.g. a 100-pixel-tall strip of 3 frames
            // gives 33-pixel frames; any layout other than 0 or 1 leaves both sizes 0, so
            // drawFrame draws nothing.
            frameHeight = image.getHeight() / frameCount;
            frameWidth = image.getWidth();
        }
        else if (layout == 0)
        {
            frameWidth = image.getWidth() / frameCount;
            frameHeight = image.getHeight();
        }
        System.gc();
    }

    public final void drawFrame(Graphics g, int x, int y, int frameIndex, int anchor)
    {
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
            x -= frameWidth >> 1;
        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
            y -= frameHeight >> 1;

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        int destX = x;
        int destY = y;
        int destWidth = frameWidth;
        int destHeight = frameHeight;
        // Intersects the frame with the current clip, e.g. x -5, clip x 0 and frame width 16 give
        // destX 0 and width 11.
        if (x < clipX) {
            destX = clipX;
            destWidth -= clipX - x;
        }

        if ((x + frameWidth) > (clipX + clipWidth))
            destWidth -= (x + frameWidth) - (clipX + clipWidth);

        if (y < clipY) {
            destY = clipY;
            destHeight -= clipY - y;
        }
        if ((y + frameHeight) > (clipY + clipHeight))
            destHeight -= (y + frameHeight) - (clipY + clipHeight);

        // A frame wholly outside the clip is skipped.
        if (destHeight > 0 && destWidth > 0)
        {
            g.setClip(destX, destY, destWidth, destHeight);
            // The image is offset so the wanted frame lands at x, y, e.g. frame 3 of 16-pixel
            // side-by-side frames draws the image at x - 48.
            if (layout == 1)
                g.drawImage(image, x, y - (frameIndex * frameHeight), 0);
            else if (layout == 0)
                g.drawImage(image, x - (frameIndex * frameWidth), y, 0);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

}
