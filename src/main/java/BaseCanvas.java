/*
 * Abstract full-screen canvas that draws up to two soft-key commands along the bottom edge, turns
 * key codes into game actions, and paints areas either by tiling an image or filling with a
 * colour. addCommand stores a command and its images for the left or right side. keyPressed sends
 * that command to the listener and marks it pressed until keyReleased, and drawSoftKeys and
 * softKeyHeight read that shared state. initScreen is meant to run after construction, because it
 * switches to full-screen mode and then re-reads the height.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseCanvas extends Canvas
{
    private Image background;
    /**
     * Static, so it is shared by every canvas; when true, fillAreaWithColor tiles background
     * instead of filling with a colour, and initScreen resets it from whether background is set.
     */
    public static boolean tiled = true;
    protected int screenWidth;
    protected int screenHeight;
    private Command leftCommand;
    private Command rightCommand;
    private Image leftImage;
    private Image leftPressedImage;
    private Image rightImage;
    private Image rightPressedImage;
    /**
     * Set by keyPressed and cleared by keyReleased, so drawSoftKeys can show the pressed image
     * while the key is held.
     */
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean showLabels;
    private CommandListener commandListener;
    private Font labelFont;


    public BaseCanvas() {
        showLabels = false;
        screenWidth = getWidth();
        screenHeight = getHeight();
        System.out.println("C Width1 "+getWidth());
        System.out.println("C Height1 "+getHeight());

        labelFont = Font.getFont(Font.FACE_SYSTEM,
                                 Font.STYLE_BOLD,
                                 Font.SIZE_SMALL);
    }

    public final void initFonts()
    {
        GameScreen.mediumFont = Font.getFont(Font.FACE_SYSTEM,
                                             Font.STYLE_PLAIN,
                                             Font.SIZE_SMALL);
        GameScreen.titleFont = Font.getFont(Font.FACE_SYSTEM,
                                            Font.STYLE_BOLD,
                                            Font.SIZE_SMALL);
    }

    public final void initScreen(Display display)
    {
        tiled = background != null;
        // Full-screen mode can change the usable area, so the height is read again here; the width
        // kept from the constructor is not re-read.
        setFullScreenMode(true);
        screenHeight = getHeight();
        System.out.println("C Width2 "+screenWidth);
        System.out.println("C Heigh2t "+screenHeight);

    }

    public final void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    /**
     * Subclasses return the image for a resource name, or null; addCommand and drawSoftKeys treat
     * null as no image.
     */
    protected abstract Image loadImage(String s);

    public final void addCommand(Command cmd)
    {
        // Images are looked up from the lower-cased label, e.g. a command labelled Back loads
        // back_up and back_dn.
        String name = cmd.getLabel().toLowerCase();
        Image img = loadImage(name + "_up");
        Image imgPressed = loadImage(name + "_dn");
        // Without a distinct pressed image the normal one is reused, so the pressed state never
        // draws a missing image.
        if (imgPressed == null)
            imgPressed = img;
        // Each side holds one command, so adding a second of the same side replaces the first;
        // command types not listed here, such as STOP, are ignored.
        switch (cmd.getCommandType())
        {
            case Command.SCREEN:
            case Command.BACK:
            case Command.CANCEL:
            case Command.HELP:
            case Command.EXIT:
                rightCommand = cmd;
                rightImage = img;
                rightPressedImage = imgPressed;
                return;

            case Command.OK:
            case Command.ITEM:
                leftCommand = cmd;
                leftImage = img;
                leftPressedImage = imgPressed;
                return;
        }
    }

    public final void removeCommand(Command c)
    {
        // Matches by reference, so only the exact Command object that was added clears its side.
        if (leftCommand == c)
        {
            leftCommand = null;
            leftImage = null;
            leftPressedImage = null;
        }
        else if (rightCommand == c)
        {
            rightCommand = null;
            rightImage = null;
            rightPressedImage = null;
        }
    }

    public final void setCommandListener(CommandListener l) {
        commandListener = l;
    }

    // -6 and -7 are the left and right soft keys
    public void keyPressed(int keyCode) {
        if (commandListener != null) {
            // The pressed flag is set before dispatch, so any repaint during or after
            // commandAction shows the pressed image.
            if (leftCommand != null && keyCode == -6) {
                leftPressed = true;
                commandListener.commandAction(leftCommand, this);
            }
            if (rightCommand != null && keyCode == -7) {
                rightPressed = true;
                commandListener.commandAction(rightCommand, this);
            }
        }
    }

    public final void keyReleased(int keyCode) {
        if (keyCode == -5 || keyCode == -6)
            leftPressed = false;
        if (keyCode == -7)
            rightPressed = false;
    }

    public final int toGameAction(int keyCode) {
        int keyAction = 0;
        try
        {
            // getGameAction can throw for a code the device does not map; that exception is
            // swallowed and keyAction stays 0, so the number-key mapping below is used.
            keyAction = getGameAction(keyCode);
        }
        catch(Exception e) {}

        if (keyAction == 0) {
            if (keyCode == KEY_NUM2) {
                keyAction = UP;
            } else if (keyCode == KEY_NUM8) {
                keyAction = DOWN;
            } else if (keyCode == KEY_NUM4) {
                keyAction = LEFT;
            } else if (keyCode == KEY_NUM6) {
                keyAction = RIGHT;
            } else if (keyCode == KEY_NUM5) {
                keyAction = FIRE;
            }
        }

        return keyAction;
    }

    public final void drawSoftKeys(Graphics g)
    {
        int softKeyHeight = softKeyHeight();
        // Labels are drawn with a TOP anchor at this y, two pixels above the bar, e.g. screen
        // height 240 and bar height 16 give y 222.
        int baseline = screenHeight - softKeyHeight - 1 - 1;
        int color = g.getColor();
        if (leftImage != null) {
            g.drawImage(leftPressed ? leftPressedImage : leftImage, 0, screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
        } else if (leftCommand != null && showLabels) {
            g.setColor(0xFFFFFFFF);
            g.drawString(leftCommand.getLabel(), 1, baseline, Graphics.LEFT | Graphics.TOP);
        }
        if (rightImage != null) {
            int anchor = Graphics.RIGHT | Graphics.BOTTOM;
            g.drawImage(rightPressed ? rightPressedImage : rightImage, screenWidth - 1, screenHeight - 1, anchor);
        } else if (rightCommand != null && showLabels) {
            g.setColor(0xFFFFFFFF);
            g.drawString(rightCommand.getLabel(), screenWidth - 1, baseline, Graphics.RIGHT | Graphics.TOP);
        }
        g.setColor(color);
    }

    /**
     * The bar is as tall as the taller soft key image, e.g. 20 for images of 20 and 16 pixels;
     * with no images it falls back to the label font height.
     */
    public final int softKeyHeight() {
        int leftHeight = 0;
        if (leftImage != null)
            leftHeight = leftImage.getHeight();
        int rightHeight = 0;
        if (rightImage != null)
            rightHeight = rightImage.getHeight();
        int result = 0;
        if (leftHeight > rightHeight)
            result = leftHeight;
        else
            result = rightHeight;
        if (result == 0 && labelFont != null)
            result = labelFont.getHeight();
        return result;
    }

    public final void paintBackground(Graphics g)
    {
        fillArea(g, 0, 0, screenWidth - 1, screenHeight - 1);
    }

    public final void fillArea(Graphics g, int x, int y, int w, int h)
    {
        fillAreaWithColor(g, x, y, w, h, 0xA0222222);
    }

    public final void fillAreaWithColor(Graphics g, int x, int y, int w, int h, int color)
    {
        // The clip stops tiles that overrun the area from drawing outside it; afterwards the clip
        // is reset to the full screen, not to the caller's previous clip.
        g.setClip(x, y, w, h);
        if (tiled) {
            int tiledW = background.getWidth();
            int tiledH = background.getHeight();
            // Tile counts round up with room to spare: w 100 and tile width 32 give (100 + 32) /
            // 32 = 4 columns, covering 128 pixels.
            for (int col = 0; col < (w + tiledW) / tiledW; ++col)
                for (int row = 0; row < (h + tiledH) / tiledH; ++row)
                    g.drawImage(background, x + col * tiledW, y + row * tiledH, Graphics.LEFT | Graphics.TOP);
        } else {
            g.setColor(color);
            g.fillRect(x, y, w, h);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

}
