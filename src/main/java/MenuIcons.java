/*
 * Draws the game's whole display on a full-screen MIDP canvas and turns key presses into movement
 * for the scene. While screenState is nonzero, renderFrame paints one of three loading pictures
 * with a progress bar fed by Micro.initStep. Once it is 0, the Geometry scene positions the camera
 * and calls back into the public draw methods, which convert world coordinates to pixels and cut
 * frames out of sprite sheets by clipping. Those draw methods write to the static graphics field,
 * which renderFrame points at a back buffer or the paint target and nulls afterwards, so they only
 * work during a frame. Paint, key and command events go to the LevelManager menu instead while
 * Micro.inMenuStatus is set and a menu exists.
 */
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuIcons extends Canvas implements CommandListener {

    /**
     * Pixel gap between the minutes-and-seconds text and the centiseconds in drawTimer; the
     * constructor resets it to the default font's width of "00" plus 3.
     */
    private static int timeTextWidth = 25;
    public boolean hasPointerEvents;
    private boolean showHud;

    private int needleAngle;
    private Image backBuffer;
    private Graphics backGraphics;
    /**
     * True only when the screen-sized back buffer could be created; renderFrame then draws off
     * screen and copies the buffer to the target with one drawImage.
     */
    private boolean useBackBuffer;
    private String message;
    /**
     * Counts up with each showMessage call; clearMessage only clears when it is handed the current
     * count.
     */
    private int messageId;
    private Timer timer;
    private Command menuCommand;
    /**
     * Per sprite index, the top-left of its cell in the sheet; with spriteWidth and spriteHeight
     * this gives the rectangle that drawSprite clips to. Index 4 is a 3 by 3 cell, 10 to 15 are
     * the 12 by 6 cells cycled by the wheel animations, 16 and 17 show on the logo screen, and
     * drawWheel reads indices 0 and 1 against wheel.png.
     */
    public static int[] spriteOriginX = new int[] {
            0 , 0 , 15, 15, 15, 0 , 6 , 12, 18, 18, 25, 25, 25, 37, 37, 37, 15, 32
    };
    public static int[] spriteOriginY = new int[] {
            10, 25, 16, 20, 10, 0 , 0 , 0 , 8 , 0 , 0 , 6 , 12, 0 , 6 , 12, 29, 18
    };
    public static int[] spriteWidth = new int[] {
            15, 15, 8 , 8 , 3 , 6 , 6 , 6 , 7 , 7 , 12, 12, 12, 12, 12, 12, 16, 17
    };
    public static int[] spriteHeight = new int[] {
            15, 15, 4 , 4 , 3 , 10, 10, 10, 8 , 8 , 6 , 6 , 6 , 6 , 6 , 6 , 11, 22
    };
    /**
     * Held for the whole of loadParts, which is its only user here.
     */
    private Object lock;
    public int gaugeX;
    public int gaugeY;
    public static String timeText = "";
    public static String[] centiSecondTexts = new String[100];
    public int lastSeconds;
    /**
     * Sprite indices cycled by drawRedWheel and drawBlackWheel, one per whole step of wheelFrame.
     */
    private final int[] redWheelFrames = new int[] { 12, 10, 11, 10 };
    private final int[] blackWheelFrames = new int[] { 14, 13, 15, 13 };
    /**
     * Indexed by the MIDP game action (UP 1, LEFT 2, RIGHT 5, DOWN 6), giving the step that each
     * held action adds; actions 0, 3 and 4 add nothing. UP adds to the first component, so the
     * first component is the up-down axis.
     */
    private byte[][] keyDirections = new byte[][] { { 0, 0 }, { 1, 0 }, { 0, -1 }, {
            0, 0 }, { 0, 0 }, { 0, 1 }, { -1, 0 } };
    /**
     * Three digit-key tables, one per layout value, each giving the step added by keys 0 to 9 in
     * the same components as keyDirections.
     */
    private byte[][][] numpadDirections = new byte[][][] { {
            { 0, 0 }, { 1, -1 }, { 1, 0 }, { 1, 1 }, { 0, -1 }, { -1, 0 }, { 0, 1 },
            { -1, -1 }, { -1, 0 }, { -1, 1 } }, {
            { 0, 0 }, { 1, 0 }, { 0, 0 }, { 0, 0 }, { -1, 0 }, { 0, -1 }, { 0, 1 },
            { 0, 0 }, { 0, 0 }, { 0, 0 } }, {
            { 0, 0 }, { 0, 0 }, { 0, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 }, { -1, 0 },
            { 0, 0 }, { 0, 0 }, { 0, 0 } } };
    /**
     * Picks the numpadDirections table, so it must stay 0, 1 or 2; it starts at 2.
     */
    public int layout;
    private boolean[] gameKeyHeld;
    private boolean[] digitKeyHeld;
    private Micro midlet;
    private Font font;
    public boolean showLapTime;
    /**
     * 0 renders the game; 1 shows the logo screen, 2 the splash screen and any other value the
     * intro picture, each with the loading bar.
     */
    private int screenState;
    private Image splashImage;
    private Image logoImage;
    private Image introImage;
    private static Image wheelImage = null;
    private static Image spritesImage = null;
    private Image blankImage;
    /**
     * Cell sizes of the arm, leg and body sheets (part indices 0 to 2), set by loadParts from each
     * sheet's variant 0 image as width over 6 and height over 3.
     */
    private int[] partWidths;
    private int[] partHeights;
    /**
     * Cell size of the helmet sheet, which holds 6 by 6 cells, taken from variant 0 in the
     * constructor.
     */
    public int cellWidth;
    public int cellHeight;
    /**
     * Pixels added to a world x, and the screen row of world y 0, both as set by setCameraOffset.
     */
    private int cameraX;
    private int cameraY;
    public int viewWidth;
    public int viewHeight;
    /**
     * Whole canvas height; viewHeight is shorter than it by the gauge strip whenever that strip is
     * shown.
     */
    public int fullHeight;
    public static int screenWidth;
    public static int screenHeight;
    private int engineWidth;
    private int engineHeight;
    private int fenderWidth;
    private int fenderHeight;
    private Geometry scene;
    public LevelManager menu;
    public int offsetX;
    public int offsetY;
    public static Graphics graphics;
    public int bgRed;
    public int bgGreen;
    public int bgBlue;

    public static boolean showBackground;
    public Image backgroundImage;
    /**
     * Set false before the first load attempt, so the background picture is tried only once,
     * whether it loads or not.
     */
    public static boolean bgLoadPending = true;
    public static boolean useLargeBackground = true;

    public MenuIcons(Micro midlet) {
        setFullScreenMode(true);
        bgRed = 0;
        bgGreen = 0;
        bgBlue = 0;
        graphics = null;
        scene = null;
        menu = null;
        offsetX = 0;
        offsetY = 0;
        this.midlet = null;
        font = null;
        showLapTime = true;
        screenState = 1;
        splashImage = null;
        logoImage = null;
        introImage = null;
        partImages = new Image[4][6];
        // A 1 by 1 image that stands in for sprites.png and wheel.png when they fail to load, so
        // drawSprite and drawWheel still have something to draw.
        blankImage = Image.createImage(1, 1);
        partWidths = new int[3];
        partHeights = new int[3];
        showHud = true;
        backBuffer = null;
        backGraphics = null;
        useBackBuffer = false;
        message = null;
        messageId = 0;
        timer = new Timer();
        lock = new Object();
        gaugeX = 0;
        gaugeY = 0;
        lastSeconds = -1;
        layout = 2;
        gameKeyHeld = new boolean[7];
        digitKeyHeld = new boolean[10];
        screenWidth = getWidth();
        screenHeight = getHeight();
        // If the back buffer can't be made, useBackBuffer stays false and frames are drawn
        // straight to the paint target.
        try {
            backBuffer = Image.createImage(screenWidth, screenHeight);
            backGraphics = backBuffer.getGraphics();
            useBackBuffer = true;
        } catch (Throwable t) {}
        try {
            splashImage = Image.createImage("/splash.png");
            logoImage = Image.createImage("/logo.png");
            // Uses the constructor argument, as the midlet field is only set further down.
            introImage = Image.createImage(midlet.UnpackImage("/123.png"), 0
                    , 6751);
        } catch (IOException e) {}
        repaint();
        // The touch check must come before updateLayout, which reserves the 80-pixel gauge strip
        // only on pointer devices with the HUD on.
        hasPointerEvents = hasPointerEvents();
        this.midlet = midlet;
        updateLayout();
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        try {
            partImages[0][5] = Image.createImage("/helmet1.png");
            partImages[1][5] = Image.createImage("/helmet2.png");
            partImages[2][5] = Image.createImage("/helmet3.png");
            partImages[3][5] = Image.createImage("/helmet4.png");
        } catch (Throwable t) {
            partImages[0][5] = Image.createImage(1, 1);
            partImages[1][5] = Image.createImage(1, 1);
            partImages[2][5] = Image.createImage(1, 1);
            partImages[3][5] = Image.createImage(1, 1);
        }
        // With the 1 by 1 placeholders this division gives 0, so drawHelmet's clip is empty and no
        // helmet shows.
        cellWidth = partImages[0][5].getWidth() / 6;
        cellHeight = partImages[0][5].getHeight() / 6;
        try {
            spritesImage = Image.createImage("/sprites.png");
            wheelImage = Image.createImage("/wheel.png");
        } catch (Throwable t) {
            spritesImage = blankImage;
            wheelImage = blankImage;
        }
        cameraX = 0;
        // Puts world y 0 at the bottom of the view, since toScreenY returns cameraY minus y; it
        // follows updateLayout so that viewHeight is already set.
        cameraY = viewHeight;
        menuCommand = new Command("Menu", Command.SCREEN, 1);
        timeTextWidth = Font.getDefaultFont().stringWidth("00") + 3;
    }

    /**
     * Clips to the cell's size at (x, y) and shifts the whole sheet so the cell's top-left lands
     * there, then restores a full-screen clip; draws nothing while spritesImage is null.
     */
    public static void drawSprite(Graphics g, int index, int x, int y) {
        if (spritesImage != null) {
            g.setClip(x, y, spriteWidth[index], spriteHeight[index]);
            g.drawImage(spritesImage, x - spriteOriginX[index], y - spriteOriginY[index],
                    Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Same cell cut as drawSprite but from wheel.png, drawn 10 pixels lower, so index 0 (origin y
     * 10) takes the cell at wheel.png row 0 and index 1 (origin y 25) the cell at row 15.
     */
    private static void drawWheel(Graphics g, int wheelType, int x, int y) {
        if (wheelImage != null) {
            g.setClip(x, y, spriteWidth[wheelType], spriteHeight[wheelType]);
            g.drawImage(wheelImage, x - spriteOriginX[wheelType], y -
                    spriteOriginY[wheelType] + 10, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * State 0 drops the three loading pictures so they can be collected and skips the repaint; any
     * other state repaints at once and waits for that paint to finish.
     */
    public final void setScreenState(int screenState) {
        this.screenState = screenState;
        if (screenState == 0) {
            splashImage = null;
            logoImage = null;
            introImage = null;
            return;
        }
        repaint();
        serviceRepaints();
    }

    public final void setShowHud(boolean showHud) {
        this.showHud = showHud;
        updateLayout();
    }

    private void updateLayout() {
        viewHeight = fullHeight = screenHeight;
        viewWidth = screenWidth;
        // The bottom 80 pixels go to drawGauge; e.g. a 320-high touch screen leaves viewHeight at
        // 240 while fullHeight stays 320.
        if (hasPointerEvents && showHud) {
            viewHeight -= 80;
        }
        repaint();
    }

    /**
     * Bit 1 of flags asks for the engine and fender sheets, bit 2 for the arm, leg and body
     * sheets, and a clear bit drops those images. The result is flags with a bit cleared when its
     * required sheets failed, so the caller learns what is loaded. Images already present are
     * kept, so a repeated call only loads what is missing.
     */
    public final int loadParts(int flags) {
        synchronized (lock) {
            if ((flags & 1) != 0) {
                try {
                    if (partImages[0][4] == null) {
                        partImages[0][4] = Image.createImage("/fender1.png");
                        // Cell size comes from variant 0 only, and only when it is first loaded,
                        // so all four variants must share its layout.
                        fenderWidth = partImages[0][4].getWidth() / 6;
                        fenderHeight = partImages[0][4].getHeight() / 6;
                    }
                    if (partImages[1][4] == null) {
                        partImages[1][4] = Image.createImage("/fender2.png");
                    }
                    if (partImages[2][4] == null) {
                        partImages[2][4] = Image.createImage("/fender3.png");
                    }
                    if (partImages[3][4] == null) {
                        partImages[3][4] = Image.createImage("/fender4.png");
                    }
                    if (partImages[0][3] == null) {
                        partImages[0][3] = Image.createImage("/engine1.png");
                        engineWidth = partImages[0][3].getWidth() / 6;
                        engineHeight = partImages[0][3].getHeight() / 6;
                    }
                    if (partImages[1][3] == null) {
                        partImages[1][3] = Image.createImage("/engine2.png");
                    }
                    if (partImages[2][3] == null) {
                        partImages[2][3] = Image.createImage("/engine3.png");
                    }
                    if (partImages[3][3] == null) {
                        partImages[3][3] = Image.createImage("/engine4.png");
                    }
                } catch (Throwable t) {
                    // Any failure drops every engine and fender image, so none stay half-loaded,
                    // and bit 1 is reported as off.
                    Image[] oi = partImages[0];
                    oi[3] = null;
                    oi[4] = null;
                    oi = partImages[1];
                    oi[3] = null;
                    oi[4] = null;
                    oi = partImages[2];
                    oi[3] = null;
                    oi[4] = null;
                    oi = partImages[3];
                    oi[3] = null;
                    oi[4] = null;
                    flags &= -2;
                }
            } else {
                Image[] oi = partImages[0];
                oi[3] = null;
                oi[4] = null;
                oi = partImages[1];
                oi[3] = null;
                oi[4] = null;
                oi = partImages[2];
                oi[3] = null;
                oi[4] = null;
                oi = partImages[3];
                oi[3] = null;
                oi[4] = null;
                // Asks for a collection so the dropped sheets' memory can be reclaimed soon.
                System.gc();
            }
            if ((flags & 2) != 0) {
                try {
                    if (partImages[0][1] == null) {
                        partImages[0][1] = Image.createImage("/leg1.png");
                    }
                    if (partImages[1][1] == null) {
                        partImages[1][1] = Image.createImage("/leg2.png");
                    }
                    if (partImages[2][1] == null) {
                        partImages[2][1] = Image.createImage("/leg3.png");
                    }
                    if (partImages[3][1] == null) {
                        partImages[3][1] = Image.createImage("/leg4.png");
                    }
                } catch (Throwable t) {
                    // A leg failure drops all arm, leg and body images and returns at once,
                    // skipping the arm and body loads, which rely on the leg sheets as their
                    // fallback.
                    partImages[0][1] = null;
                    partImages[0][0] = null;
                    partImages[0][2] = null;
                    partImages[1][1] = null;
                    partImages[1][0] = null;
                    partImages[1][2] = null;
                    partImages[2][1] = null;
                    partImages[2][0] = null;
                    partImages[2][2] = null;
                    partImages[3][1] = null;
                    partImages[3][0] = null;
                    partImages[3][2] = null;
                    flags &= -3;
                    return flags;
                }
                // Leg sheets are 6 columns by 3 rows, room for the 16 rotation frames that
                // angleToFrame gives limbs.
                partWidths[1] = partImages[0][1].getWidth() / 6;
                partHeights[1] = partImages[0][1].getHeight() / 3;
                // Arm and body sheets are optional: if any one fails, every variant reuses its leg
                // sheet, and the sizes below then match the leg cells.
                try {
                    partImages[0][0] = Image.createImage("/arm1.png");
                    partImages[1][0] = Image.createImage("/arm2.png");
                    partImages[2][0] = Image.createImage("/arm3.png");
                    partImages[3][0] = Image.createImage("/arm4.png");
                } catch (Throwable t) {
                    partImages[0][0] = partImages[0][1];
                    partImages[1][0] = partImages[1][1];
                    partImages[2][0] = partImages[2][1];
                    partImages[3][0] = partImages[3][1];
                }
                partWidths[0] = partImages[0][0].getWidth() / 6;
                partHeights[0] = partImages[0][0].getHeight() / 3;
                try {
                    partImages[0][2] = Image.createImage("/body1.png");
                    partImages[1][2] = Image.createImage("/body2.png");
                    partImages[2][2] = Image.createImage("/body3.png");
                    partImages[3][2] = Image.createImage("/body4.png");
                } catch (Throwable t) {
                    partImages[0][2] = partImages[0][1];
                    partImages[1][2] = partImages[1][1];
                    partImages[2][2] = partImages[2][1];
                    partImages[3][2] = partImages[3][1];
                }
                partWidths[2] = partImages[0][2].getWidth() / 6;
                partHeights[2] = partImages[0][2].getHeight() / 3;
            } else {
                Image[] oi = partImages[0];
                partImages[0][0] = null;
                oi[2] = null;
                oi[1] = null;
                oi = partImages[1];
                partImages[1][0] = null;
                oi[2] = null;
                oi[1] = null;
                oi = partImages[2];
                partImages[2][0] = null;
                oi[2] = null;
                oi[1] = null;
                oi = partImages[3];
                partImages[3][0] = null;
                oi[2] = null;
                oi[1] = null;
            }
        }
        return flags;
    }

    /**
     * Also clears the held-key flags so a key held across the reset stops counting; scene must
     * already be set.
     */
    public final void reset() {
        scene.reset();
        clearKeys();
        gaugeX = 0;
        gaugeY = 0;
    }

    public final void setScene(Geometry scene) {
        this.scene = scene;
        // The scene's span is the smaller view side, e.g. 240 for a 240 by 320 view.
        this.scene.setSpan(viewWidth >= viewHeight ? viewHeight : viewWidth);
    }

    public final void setCameraOffset(int cameraX, int cameraY) {
        this.cameraX = cameraX;
        this.cameraY = cameraY;
        // Screen x is world x plus cameraX, so columns 0 to viewWidth show world x from -cameraX
        // to -cameraX + viewWidth; e.g. cameraX 100 and width 240 give -100 to 140.
        scene.setVisibleRange(-cameraX, -cameraX + viewWidth);
    }

    public final int toScreenX(int x) {
        return x + cameraX;
    }

    public final int toScreenY(int y) {
        // Flips the axis: world y grows upward while screen y grows downward.
        return -y + cameraY;
    }

    private void drawGauge() {
        // Fills the 80-pixel strip below the view and draws a 70-pixel ring in its middle, with a
        // red 45-degree wedge toward the gauge position whenever that position is not 0, 0.
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, viewHeight, viewWidth, 80);
        int centerX = viewWidth >> 1;
        int centerY = viewHeight + 40;
        graphics.setColor(150, 0, 0);
        if (gaugeX != 0 || gaugeY != 0) {
            // The gauge position's angle, measured as the bike parts' angles are (atan2 of x over
            // y), in fixed-point radians; then to whole degrees, snapped to a 45 degree sector.
            needleAngle = FixedMath.atan2(gaugeX, gaugeY);
            int degrees = (int) (((long) (int) (needleAngle * 11796480L >> 16) << 32) / 205887L >> 16) >> 16;
            // Snaps toward zero to a multiple of 45, then turns back by 90; e.g. 100 degrees gives
            // 90 and then 0, while -100 gives -90 and then -180, since Java's remainder keeps the
            // sign.
            int startAngle = degrees - degrees % 45;
            startAngle -= 90;
            // Starting 22 degrees early centres the 45-degree wedge on the snapped angle, so 0
            // draws from -22 to 23.
            graphics.fillArc(centerX - 35, centerY - 35, 70, 70, startAngle - 22, 45);
        }
        graphics.setColor(0, 0, 0);
        graphics.drawArc(centerX - 35, centerY - 35, 70, 70, 0, 360);
        graphics.fillArc(centerX - 2, centerY - 2, 4, 4, 0, 360);
    }

    public final void drawWorldLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(toScreenX(x1), toScreenY(y1), toScreenX(x2), toScreenY(y2));
    }

    public final void drawWorldLineScaled(int x1, int y1, int x2, int y2) {
        // Multiplies each coordinate by 4 and drops 16 fraction bits before mapping; e.g. 65536,
        // which is 1.0 in 16.16, becomes 4 world units.
        graphics.drawLine(toScreenX(x1 << 2 >> 16), toScreenY(y1 << 2 >> 16),
                toScreenX(x2 << 2 >> 16), toScreenY(y2 << 2 >> 16));
    }

    public final void drawPart(int fromX, int fromY, int toX, int toY, int partIndex) {
        // 32768 is half of 65536, so the part is drawn at the midpoint of its two ends.
        drawPartInterpolated(fromX, fromY, toX, toY, partIndex, 32768);
    }

    public final void drawPartInterpolated(int fromX, int fromY, int toX, int toY, int partIndex,
            int middleHandle) {
        long inverseHandle = 65536 - middleHandle;
        // Weights the 16.16 end points by middleHandle and by 65536 minus it, then drops the
        // fraction; e.g. from 0 to 655360 with 32768 gives the sum 327680, which shifts to 5
        // units.
        int x = toScreenX((int) ((long) toX * middleHandle >> 16) + (int) (fromX * inverseHandle >> 16) >> 16);
        int y = toScreenY((int) ((long) toY * middleHandle >> 16) + (int) (fromY * inverseHandle >> 16) >> 16);
        // The frame follows the direction from the from point to the to point; parts 0 to 2 get
        // one of 16 frames over a period of 205887, others keep frame 0.
        int angle = FixedMath.atan2(toX - fromX, toY - fromY);
        int frame = 0;
        if (partIndex <= 2) {
            frame = angleToFrame(angle, 0, 205887, 16, false);
        }
        if (partImages[variant][partIndex] != null) {
            int drawX = x - partWidths[partIndex] / 2;
            int drawY = y - partHeights[partIndex] / 2;
            graphics.setClip(drawX, drawY, partWidths[partIndex], partHeights[partIndex]);
            // Frames run left to right across 6 columns, then down the rows, so frame 7 is column
            // 1 of row 1.
            graphics.drawImage(partImages[variant][partIndex], drawX - partWidths[partIndex] * (frame % 6), drawY - partHeights[partIndex] * (frame / 6), Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    public final void drawAngleArc(int centerX, int centerY, int radius, int angle) {
        // The radius grows by one pixel, and the angle goes to degrees as in drawGauge but
        // negated; a 90-degree arc is then drawn starting 170 degrees past that.
        radius++;
        int x1 = toScreenX(centerX - radius);
        // The bounding box's top-left is centre x minus radius and centre y plus radius in world
        // terms, because y is flipped.
        int y1 = toScreenY(centerY + radius);
        int size = radius << 1;
        int degrees;
        if ((degrees = -(int) (((long) (int) (angle * 11796480L >> 16) << 32) / 205887L >> 16)) < 0) {
            degrees += 360;
        }
        graphics.drawArc(x1, y1, size, size, (degrees >> 16) + 170, 90);
    }

    public final void drawCircle(int centerX, int centerY, int size) {
        int half = size / 2;
        int x = toScreenX(centerX - half);
        int y = toScreenY(centerY + half);
        graphics.drawArc(x, y, size, size, 0, 360);
    }

    public final void drawMarker(int x, int y) {
        // Centres the 3 by 3 sprite 4 on the point; the world top edge is y plus half a height,
        // since screen y runs the other way.
        int halfWidth = spriteWidth[4] / 2;
        int halfHeight = spriteHeight[4] / 2;
        drawSprite(graphics, 4, toScreenX(x - halfWidth), toScreenY(y + halfHeight));
    }

    public final void drawHelmet(int x, int y, int angle) {
        // 32 frames over a period of 411774, twice the limb period, shifted by about a quarter
        // period and mirrored, so angles run backward across the sheet.
        int frame = angleToFrame(angle, -102943, 411774, 32, true);
        if (partImages[variant][5] != null) {
            int drawX = toScreenX(x) - cellWidth / 2;
            int drawY = toScreenY(y) - cellHeight / 2;
            graphics.setClip(drawX, drawY, cellWidth, cellHeight);
            graphics.drawImage(partImages[variant][5], drawX - cellWidth * (frame % 6), drawY - cellHeight * (frame / 6), Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    private void drawTimer(long l) {
        // Takes hundredths of a second: l 6543 gives s 65 and d 43, drawn as "1:05." right-aligned
        // against "43" left-aligned at the same x, timeTextWidth in from the right edge.
        int s = (int) (l / 100L);
        int d = (int) (l % 100L);
        // The minutes-and-seconds text is rebuilt only when the whole second changes, and each
        // two-digit centisecond text is built once and kept in the static 100-entry cache.
        if (lastSeconds != s || timeText == null) {
            timeText = "" + s / 60 + ":" + (s % 60 >= 10 ? "" : "0") + s % 60 + ".";
            lastSeconds = s;
        }
        if (centiSecondTexts[d] == null) {
            centiSecondTexts[d] = "" + (d >= 10 ? "" : "0") + l % 100L;
        }
        // Above 3600000 hundredths the fixed 0:00.00 is shown in place of the real time.
        if (l > 3600000L) {
            setDrawColor(0, 0, 0);
            graphics.drawString("0:00.", viewWidth - timeTextWidth, viewHeight - 5,
                    Graphics.BOTTOM | Graphics.RIGHT);
            graphics.drawString("00", viewWidth - timeTextWidth, viewHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
            return;
        }
        setDrawColor(0, 0, 0);
        graphics.drawString(timeText, viewWidth - timeTextWidth, viewHeight - 5,
                Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawString(centiSecondTexts[d], viewWidth - timeTextWidth,
                viewHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
    }

    public final void showMessage(String message, int delay) {
        // Each message gets a new id, which is handed to the task; the message stays on screen
        // until that task clears it.
        messageId++;
        this.message = message;
        timer.schedule(new LabelTask(messageId, midlet), delay);
    }

    public final void clearMessage(int id) {
        // A newer message has its own task, so an older task leaves it standing.
        if (id == messageId) {
            message = null;
        }
    }

    public static void advanceWheel() {
        // Advances the shared animation in 16.16: wheelAngle steps by 655 and wheelFrame by 6553
        // times one half plus half of the sine's size, i.e. from 3276 up to 6553 per call, so the
        // wheels speed up and slow down with the sine.
        wheelAngle += 655;
        int angle = FixedMath.sin(wheelAngle) >= 0 ? FixedMath.sin(wheelAngle) : -FixedMath.sin(wheelAngle);
        wheelFrame += (int) (6553L * (32768 + (angle >> 1)) >> 16);
    }

    public final void drawRedWheel(int x, int y) {
        // wheelFrame shifted down 16 picks one of four frames; resetting above 229376, which is
        // 3.5 in 16.16, keeps the index in 0 to 3, so the last frame shows for only half a step.
        if (wheelFrame > 229376) {
            wheelFrame = 0;
        }
        setDrawColor(150, 0, 0);
        // Draws a 32-unit pole up from the point and the 12 by 6 frame with its top-left at the
        // pole's top.
        drawWorldLine(x, y, x, y + 32);
        drawSprite(graphics, redWheelFrames[wheelFrame >> 16], toScreenX(x), toScreenY(y) - 32);
    }

    public final void drawBlackWheel(int x, int y) {
        if (wheelFrame > 229376) {
            wheelFrame = 0;
        }
        setDrawColor(0, 0, 0);
        drawWorldLine(x, y, x, y + 32);
        drawSprite(graphics, blackWheelFrames[wheelFrame >> 16], toScreenX(x), toScreenY(y) - 32);
    }

    public final void drawWheelAt(int x, int y, int wheelType) {
        // wheelType 1 uses cell 0 of wheel.png and every other value uses cell 1; both are 15 by
        // 15 and centred on the point.
        int spriteIndex = wheelType == 1 ? 0 : 1;
        int halfWidth = spriteWidth[spriteIndex] / 2;
        int halfHeight = spriteHeight[spriteIndex] / 2;
        int screenX = toScreenX(x - halfWidth);
        int screenY = toScreenY(y + halfHeight);
        drawWheel(graphics, spriteIndex, screenX, screenY);
    }

    // Maps a fixed-point angle, shifted by offset and wrapped into one period, to a frame index
    private static int angleToFrame(int angle, int offset, int period, int frames, boolean mirror) {
        int wrapped;
        // Wraps by whole periods into 0 up to but not including period; a far-off angle costs one
        // loop pass per period it lies away.
        for (wrapped = angle + offset; wrapped < 0; wrapped += period) {}
        for (; wrapped >= period; wrapped -= period) {}
        if (mirror) {
            // Mirroring turns 0 into period itself, which the cap below maps to the last frame.
            wrapped = period - wrapped;
        }
        int frame;
        // Scales wrapped over period, as a 16.16 fraction, by frames and keeps the integer part,
        // capped at frames minus 1; e.g. with 16 frames a wrapped 0 mirrored to period gives 16,
        // returned as 15.
        if ((frame = (int) ((long) (int) (((long) wrapped << 32) / period >> 16) * (frames << 16) >> 16)) >> 16 < frames - 1) {
            return frame >> 16;
        }
        return frames - 1;
    }

    public final void drawEngine(int x, int y, int angle) {
        // Same 32-frame mapping as the helmet but with a larger offset; the engine cell size comes
        // from loadParts.
        int frame = angleToFrame(angle, -247063, 411774, 32, true);
        int drawX = toScreenX(x) - engineWidth / 2;
        int drawY = toScreenY(y) - engineHeight / 2;
        if (partImages[variant][3] != null) {
            graphics.setClip(drawX, drawY, engineWidth, engineHeight);
            graphics.drawImage(partImages[variant][3], drawX - engineWidth * (frame % 6), drawY - engineHeight * (frame / 6), Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    public final void drawFender(int x, int y, int angle) {
        int frame = angleToFrame(angle, -185297, 411774, 32, true);
        if (partImages[variant][4] != null) {
            int drawX = toScreenX(x) - fenderWidth / 2;
            int drawY = toScreenY(y) - fenderHeight / 2;
            graphics.setClip(drawX, drawY, fenderWidth, fenderHeight);
            graphics.drawImage(partImages[variant][4], drawX - fenderWidth * (frame % 6), drawY - fenderHeight * (frame / 6), Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    public final void clearScreen() {
        // Fills only the view above the gauge strip with the background colour, then adds the
        // background picture when showBackground is set.
        graphics.setColor(bgRed, bgGreen, bgBlue);
        graphics.fillRect(0, 0, viewWidth, viewHeight);
        if (showBackground) {
            drawBackgroundImage();
        }
    }

    private static int clampColor(int v) {
        if (v < 0) return 0;
        if (v > 255) return 255;
        return v;
    }

    private void drawBackgroundImage() {
        // Screens 132 pixels wide or less always get the small picture.
        if (screenWidth <= 132) useLargeBackground = false;
        if (backgroundImage == null && bgLoadPending) {
            try {
                if (useLargeBackground) {
                    bgLoadPending = false;
                    backgroundImage = Image.createImage("/bg.jpg");
                } else {
                    bgLoadPending = false;
                    backgroundImage = Image.createImage("/bg_sm.jpg");
                }
            } catch (IOException e) {
                // On failure a three-line notice band is drawn in lighter and darker shades of the
                // background colour, each channel clamped to 0 to 255; the block below draws the
                // same band on later frames.
                bgLoadPending = false;
                graphics.setColor(clampColor(bgRed + 50), clampColor(bgGreen + 50), clampColor(bgBlue + 50));
                graphics.fillRect(0, 0, screenWidth, Font.getDefaultFont().getHeight() * 3);
                graphics.setColor(clampColor(bgRed - 50), clampColor(bgGreen - 50), clampColor(bgBlue - 50));
                graphics.drawRect(0, 0, screenWidth, Font.getDefaultFont().getHeight() * 3);
                graphics.setFont(Font.getDefaultFont());
                graphics.drawString("Can't load", screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("bg image:", screenWidth / 2, Font.getDefaultFont().getHeight(), Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("bg.jpg or bg_sm.jpg", screenWidth / 2, Font.getDefaultFont().getHeight() * 2, Graphics.HCENTER | Graphics.TOP);
            }
        }
        if (backgroundImage == null && !bgLoadPending) {
            graphics.setColor(clampColor(bgRed + 50), clampColor(bgGreen + 50), clampColor(bgBlue + 50));
            graphics.fillRect(0, 0, screenWidth, Font.getDefaultFont().getHeight() * 3);
            graphics.setColor(clampColor(bgRed - 50), clampColor(bgGreen - 50), clampColor(bgBlue - 50));
            graphics.drawRect(0, 0, screenWidth, Font.getDefaultFont().getHeight() * 3);
            graphics.setFont(Font.getDefaultFont());
            graphics.drawString("Can't load", screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("bg image:", screenWidth / 2, Font.getDefaultFont().getHeight(), Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("bg.jpg or bg_sm.jpg", screenWidth / 2, Font.getDefaultFont().getHeight() * 2, Graphics.HCENTER | Graphics.TOP);
        }
        if (backgroundImage != null) {
            // Centred on the whole screen rather than on the view.
            graphics.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public final void setDrawColor(int r, int g, int b) {
        // In menu status every drawing colour is lightened by 128 and capped at 240; e.g. black
        // becomes 128 grey and (150, 0, 0) becomes (240, 128, 128).
        if (Micro.inMenuStatus) {
            r += 128;
            g += 128;
            b += 128;
            if (r > 240) r = 240;
            if (g > 240) g = 240;
            if (b > 240) b = 240;
        }
        graphics.setColor(r, g, b);
    }

    public final void renderFrame(Graphics targetGraphics) {
        // Drawing goes to the back buffer when there is one; the buffer is copied to the real
        // target at the end of the frame.
        if (useBackBuffer) {
            graphics = backGraphics;
        } else {
            graphics = targetGraphics;
        }
        if (screenState != 0) {
            if (screenState == 1) {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (logoImage != null) {
                    graphics.drawImage(logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    drawSprite(graphics, 16, screenWidth - spriteWidth[16] - 5, screenHeight - spriteHeight[16] - 7);
                    drawSprite(graphics, 17, screenWidth - spriteWidth[17] - 4, screenHeight - spriteHeight[17] - spriteHeight[16] - 9);
                }
            } else if (screenState == 2) {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (splashImage != null) {
                    graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (introImage != null) {
                    graphics.drawImage(introImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            // This turns initStep into a 16.16 fraction of 10 steps, e.g. 5 gives 32768, a
            // half-full bar.
            drawProgressBar((int) (((long) (Micro.initStep << 16) << 32) / 655360L >> 16), true);
        } else {
            // Recomputes the view sizes whenever fullHeight no longer matches the screen height.
            if (fullHeight != screenHeight) {
                updateLayout();
            }
            scene.prepare();
            // Places the scene's offset point, shifted by offsetX and offsetY, at the centre of
            // the view; y takes the opposite sign because toScreenY flips the axis.
            setCameraOffset(-scene.getOffsetX() + offsetX + (viewWidth >> 1),
                    scene.getOffsetY() + offsetY + (viewHeight >> 1));
            scene.render(this);
            if (showLapTime) {
                // goalTime is divided by 10 because drawTimer reads its input as hundredths.
                drawTimer(midlet.goalTime / 10L);
            }
            if (message != null) {
                setDrawColor(0, 0, 0);
                graphics.setFont(font);
                // Short views put the message at the top, taller ones set its bottom at a quarter
                // of the view height; both draw it four times in white, one pixel off each way,
                // then once in black on top, for an outline.
                if (viewHeight <= 128) {
                    setDrawColor(255, 255, 255);
                    graphics.drawString(message, viewWidth / 2 - 1, 1,
                            Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString(message, viewWidth / 2 + 1, 1,
                            Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString(message, viewWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString(message, viewWidth / 2, 2, Graphics.HCENTER | Graphics.TOP);
                    setDrawColor(0, 0, 0);
                    graphics.drawString(message, viewWidth / 2, 1, Graphics.HCENTER | Graphics.TOP);
                } else {
                    setDrawColor(255, 255, 255);
                    graphics.drawString(message, viewWidth / 2 - 1, viewHeight / 4,
                            Graphics.BOTTOM | Graphics.HCENTER);
                    graphics.drawString(message, viewWidth / 2 + 1, viewHeight / 4,
                            Graphics.BOTTOM | Graphics.HCENTER);
                    graphics.drawString(message, viewWidth / 2, viewHeight / 4 - 1,
                            Graphics.BOTTOM | Graphics.HCENTER);
                    graphics.drawString(message, viewWidth / 2, viewHeight / 4 + 1,
                            Graphics.BOTTOM | Graphics.HCENTER);
                    setDrawColor(0, 0, 0);
                    graphics.drawString(message, viewWidth / 2, viewHeight / 4,
                            Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
            // The game's bar sits just above the gauge strip at viewHeight, while the loading bar
            // uses fullHeight at the very bottom.
            drawProgressBar(scene.getProgress(), false);
            if (hasPointerEvents && showHud) {
                drawGauge();
            }
        }
        // Nulled so that the draw helpers can only be used within a frame.
        graphics = null;
        if (useBackBuffer) {
            targetGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawProgressBar(int progress, boolean loading) {
        // progress is a 16.16 fraction: a 3-pixel black bar from x 1 holds a 1-pixel white line
        // (viewWidth - 4) times progress long, e.g. 62 pixels for 32768 on a 128-wide view.
        int y = loading ? fullHeight : viewHeight;
        setDrawColor(0, 0, 0);
        graphics.fillRect(1, y - 4, viewWidth - 2, 3);
        setDrawColor(255, 255, 255);
        graphics.fillRect(2, y - 3, (int) ((long) (viewWidth - 4 << 16) * progress >> 16) >> 16, 1);
    }

    private void clearKeys() {
        for (int i = 0; i < 10; i++) {
            digitKeyHeld[i] = false;
        }
        for (int i = 0; i < 7; i++) {
            gameKeyHeld[i] = false;
        }
    }

    private void updateMovement() {
        // Sums the step of every held digit and game key, so opposite keys cancel; e.g. UP and
        // DOWN held together give 0, 0.
        int dx = 0;
        int dy = 0;
        int mapIndex = layout;
        for (int digit = 0; digit < 10; digit++) {
            if (digitKeyHeld[digit]) {
                dx += numpadDirections[mapIndex][digit][0];
                dy += numpadDirections[mapIndex][digit][1];
            }
        }
        for (int action = 0; action < 7; action++) {
            if (gameKeyHeld[action]) {
                dx += keyDirections[action][0];
                dy += keyDirections[action][1];
            }
        }
        // A key released on the loading screens arrives before the scene is set.
        if (scene != null) {
            scene.move(dx, dy);
        }
    }

    private void onKeyDown(int keyCode) {

        int digit;
        int action = getGameAction(keyCode);

        // A digit key is recorded by its digit even if it also maps to a game action; other keys
        // count only for actions 0 to 6.
        digit = keyCode - KEY_NUM0;
        if (digit >= 0 && digit < 10) {
            digitKeyHeld[digit] = true;
        } else if (action >= 0 && action < 7) {
            gameKeyHeld[action] = true;
        }
        updateMovement();
    }

    private void onKeyUp(int keyCode) {
        int action = getGameAction(keyCode);
        int digit = keyCode - KEY_NUM0;
        if (digit >= 0 && digit < 10) {
            digitKeyHeld[digit] = false;
        } else if (action >= 0 && action < 7) {
            gameKeyHeld[action] = false;
        }
        updateMovement();
    }

    public final void removeMenuCommand() {
        removeCommand(menuCommand);
    }

    public final void addMenuCommand() {
        addCommand(menuCommand);
    }

    private void handleCommand(Command command) {
        if (command == menuCommand) {
            menu.menuRequested = true;
            midlet.gameToMenu();
        }
    }

    public final void keyRepeated(int keyCode) {
        if (Micro.inMenuStatus && menu != null) {
            menu.onKeyRepeat(keyCode);
        }
    }

    public final synchronized void keyPressed(int keyCode) {
        if (Micro.inMenuStatus && menu != null) {
            menu.onKeyPress(keyCode);
        } else if (menu != null && (keyCode == -6 || keyCode == -7)) {
            // A full-screen canvas gets the soft keys as key codes, so they open the menu as its
            // command does.
            handleCommand(menuCommand);
        }
        // Held-key tracking runs in every case, after the menu or soft-key handling.
        onKeyDown(keyCode);
    }

    public final synchronized void keyReleased(int keyCode) {
        onKeyUp(keyCode);
    }

    public final void paint(Graphics g) {
        // While the menu is up and exists it paints the whole canvas; otherwise a game or loading
        // frame is drawn.
        if (Micro.inMenuStatus && menu != null) {
            menu.paintMenu(g);
        } else {
            renderFrame(g);
        }
    }

    public final void commandAction(Command command, Displayable ignored) {
        if (Micro.inMenuStatus && menu != null) {
            menu.onCommand(command);
        } else {
            handleCommand(command);
        }
    }

    /**
     * Selects which of the four image sets in partImages the draw methods use, so it must stay 0
     * to 3.
     */
    public int variant = 0;
    /**
     * Indexed by variant then part: 0 arm, 1 leg, 2 body, 3 engine, 4 fender, 5 helmet, going by
     * the resources loaded into each slot. Only helmets are loaded in the constructor; the rest
     * come and go with loadParts, and a null slot draws nothing.
     */
    public Image[][] partImages;
    /**
     * Shared by every instance and advanced only by advanceWheel, in 16.16 units.
     */
    private static int wheelFrame = 0;
    private static int wheelAngle = 0;
}
