/*
 * Holds a polyline of (x, z) points with strictly increasing x read from a level stream, and draws
 * the part between viewLeft and viewRight onto a MenuIcons. Points and view edges are stored as
 * the stream value shifted left 13 bits, and every draw call shifts them back with << 3 >> 16.
 * render gives each point an offset toward a spot set by its centre arguments and draws lines or,
 * when the static shaded flag is set, filled quads, marking startIndex and endIndex with wheels;
 * drawRange adds a shaded strip between the focus edges. load, render and renderSimple are
 * synchronized on the instance, so a load cannot interleave with a draw.
 */
import java.io.DataInputStream;

public final class Track {
    private int viewLeft;
    private int viewRight;
    private int focusLeft;
    private int focusRight;
    private int focusZ;
    public int offsetX;
    public int offsetY;
    public int finishX;
    public int startIndex;
    public int endIndex;
    public int pointCount;
    /**
     * Rows are {x, z}; only the first pointCount rows are in use, and the array is reused by later
     * loads.
     */
    public int[][] points;
    /**
     * Running value that drawRange blends from one call to the next.
     */
    private int accum;
    public int markerR;
    public int markerG;
    public int markerB;
    public int colorR;
    public int colorG;
    public int colorB;
    /**
     * prev is a point's drawn position and cur the same point moved along its offset; shaded
     * render keeps the last pair to join consecutive points.
     */
    public int prevX = 0, curX = 0;
    public int prevY = 0, curY = 0;
    /**
     * Integer.MIN_VALUE means there is no previous edge, so the first point of a render fills
     * nothing.
     */
    public int lastPrevX = Integer.MIN_VALUE, lastCurX = Integer.MIN_VALUE;
    public int lastPrevY = Integer.MIN_VALUE, lastCurY = Integer.MIN_VALUE;

    public Track() {
        viewLeft = 0;
        viewRight = 0;
        focusLeft = 0;
        focusRight = 0;
        focusZ = 0;
        markerR = 0;
        markerG = 170;
        markerB = 0;
        colorR = 0;
        colorG = 170;
        colorB = 0;
        startIndex = 0;
        endIndex = 0;
        points = null;
        accum = 0;
        reset();
    }

    private void reset() {
        offsetX = 0;
        offsetY = 0;
        // 13107200 is 200 << 16.
        finishX = 13107200;
        pointCount = 0;
    }

    public final int interpolate(int x) {
        int dx = x - points[startIndex][0];
        int span = points[endIndex][0] - points[startIndex][0];
        // (dx << 32) / span >> 16 equals dx / span × 65536, so dx = 1, span = 4 gives 16384
        // (0.25); a span under 3 in size or an x past the end point gives 65536.
        if ((span >= 0 ? span : -span) >= 3 && dx <= span) {
            return (int)(((long)dx << 32) / (long)span >> 16);
        }
        return 65536;
    }

    public final void setView(int left, int right) {
        // Uses the same scale as points, so viewLeft and viewRight compare directly with point x as
        // the left and right edges.
        viewLeft = left << 16 >> 3;
        viewRight = right << 16 >> 3;
    }

    public final void setFocusHalf(int left, int right) {
        // Both edges are halved before they are stored.
        focusLeft = left >> 1;
        focusRight = right >> 1;
    }

    public final void setFocus(int left, int right, int z) {
        focusLeft = left;
        focusRight = right;
        focusZ = z;
    }

    /**
     * Needs endIdx + 1 < pointCount. Draws the strip between x = focusLeft and x = focusRight
     * along the track.
     */
    private void drawRange(MenuIcons iconModel, int startIdx, int endIdx) {
        if (endIdx <= pointCount - 1) {
            // dz is how far focusZ sits above the mean height of the two end points, floored at 0
            // and capped at 327680 (5 << 16) unless focusZ is above both.
            int dz = focusZ - (points[startIdx][1] + points[endIdx + 1][1] >> 1);
            dz = dz >= 0 ? dz : 0;
            if (focusZ <= points[startIdx][1] || focusZ <= points[endIdx + 1][1]) {
                dz = dz < 327680 ? dz : 327680;
            }
            // Smoothed height above the track decides the shade
            accum = (int)((long)accum * 49152L >> 16) + (int)((long)dz * 16384L >> 16);
            // accum moves a quarter of the way toward dz on each call (49152 and 16384 are 0.75
            // and 0.25 in 16.16). Above 557056 (8.5) nothing is drawn; below it the grey is 25 ×
            // accum, so the brightest shade is 212.
            if (accum <= 557056) {
                int shade = (int)(1638400L * (long)accum >> 16) >> 16;
                iconModel.setDrawColor(shade, shade, shade);
                int xDiff = points[startIdx][0] - points[startIdx + 1][0];
                int zDiff = points[startIdx][1] - points[startIdx + 1][1];
                // slope is the segment's dz/dx in 16.16 and intercept its z at x = 0; addPoint
                // keeps x increasing, so xDiff is never 0.
                int slope = (int)(((long)zDiff << 32) / xDiff >> 16);
                int intercept = points[startIdx][1] - (int)((long)points[startIdx][0] * slope >> 16);
                // leftZ and rightZ are the track heights at the two focus edges, taken from the
                // first and last segments of the range.
                int leftZ = (int)((long)focusLeft * slope >> 16) + intercept;
                int xDiff2 = points[endIdx][0] - points[endIdx + 1][0];
                int zDiff2 = points[endIdx][1] - points[endIdx + 1][1];
                int slope2 = (int)(((long)zDiff2 << 32) / xDiff2 >> 16);
                int intercept2 = points[endIdx][1] - (int)((long)points[endIdx][0] * slope2 >> 16);
                int rightZ = (int)((long)focusRight * slope2 >> 16) + intercept2;
                if (startIdx == endIdx) {
                    iconModel.drawWorldLine(focusLeft << 3 >> 16, leftZ + 65536 << 3 >> 16, focusRight << 3 >> 16, rightZ + 65536 << 3 >> 16);
                } else {
                    // Across several segments: a partial first segment from focusLeft, whole
                    // segments in between, then a partial last one to focusRight.
                    iconModel.drawWorldLine(focusLeft << 3 >> 16, leftZ + 65536 << 3 >> 16, points[startIdx + 1][0] << 3 >> 16, points[startIdx + 1][1] + 65536 << 3 >> 16);
                    for (int k = startIdx + 1; k < endIdx; k++) {
                        iconModel.drawWorldLine(points[k][0] << 3 >> 16, points[k][1] + 65536 << 3 >> 16, points[k + 1][0] << 3 >> 16, points[k + 1][1] + 65536 << 3 >> 16);
                    }
                    iconModel.drawWorldLine(points[endIdx][0] << 3 >> 16, points[endIdx][1] + 65536 << 3 >> 16, focusRight << 3 >> 16, rightZ + 65536 << 3 >> 16);
                }
            }
        }
    }

    private static void fillQuad(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy, MenuIcons m) {
        // The quad is split along b–c into two triangles.
        m.graphics.fillTriangle(ax, ay, bx, by, cx, cy);
        m.graphics.fillTriangle(bx, by, cx, cy, dx, dy);
    }

    private static void fillQuadMapped(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy, MenuIcons m) {
        // Same split, with each world point passed through toScreenX and toScreenY first.
        m.graphics.fillTriangle(m.toScreenX(ax), m.toScreenY(ay), m.toScreenX(bx), m.toScreenY(by), m.toScreenX(cx), m.toScreenY(cy));
        m.graphics.fillTriangle(m.toScreenX(bx), m.toScreenY(by), m.toScreenX(cx), m.toScreenY(cy), m.toScreenX(dx), m.toScreenY(dy));
    }

    private static int clampColor(int value) {
        if (value < 0) return 0;
        if (value > 255) return 255;
        return value;
    }

    /**
     * Makes render use filled drawing instead of line drawing for every Track.
     */
    public static boolean shaded = false;

    public final synchronized void render(MenuIcons iconModel, int centerX, int centerZ) {
        int firstVisibleIdx = 0;
        int viewEdge = 0;
        int redFixed = colorR << 16;
        int greenFixed = colorG << 16;
        int blueFixed = colorB << 16;

        int i;
        int dx1;
        int dz1;
        int normLength;
        int normalX;
        // Skips points up to viewLeft, then steps back one so the segment crossing the left edge
        // is drawn.
        for (i = 0; i < pointCount - 1 && points[i][0] <= viewLeft; i++) {}
        if (i > 0) {
            i--;
        }
        // Offset for the first point: from the point toward (centerX, centerZ + 3276800), divided
        // by a quarter of Geometry.length of that vector; 3276800 is 50 << 16.
        dx1 = centerX - points[i][0];
        dz1 = centerZ + 3276800 - points[i][1];
        normLength = Geometry.length(dx1, dz1);
        normalX = (int)(((long)dx1 << 32) / (long)(normLength >> 1 >> 1) >> 16);
        int normalZ = (int)(((long)dz1 << 32) / (long)(normLength >> 1 >> 1) >> 16);
        iconModel.setDrawColor(colorR, colorG, colorB);

        while (i < pointCount - 1) {
            // dx2 and dz2 keep point i's offset from the previous pass while normalX and normalZ
            // move on to point i + 1, so each pass needs only one new length.
            int dx2 = normalX;
            int dz2 = normalZ;
            int dx3 = centerX - points[i + 1][0];
            int dz3 = centerZ + 3276800 - points[i + 1][1];
            int norm = Geometry.length(dx3, dz3);
            normalX = (int)(((long)dx3 << 32) / (long)(norm >> 2) >> 16);
            normalZ = (int)(((long)dz3 << 32) / (long)(norm >> 2) >> 16);
            int pointX = points[i][0];

            // prev is point i and cur is point i plus its offset, both in drawn units.
            prevX = points[i][0] << 3 >> 16;
            prevY = points[i][1] << 3 >> 16;
            curX = points[i][0] + dx2 << 3 >> 16;
            curY = points[i][1] + dz2 << 3 >> 16;

            // Only from the second point on is there a previous edge to join.
            if(shaded && lastPrevX != Integer.MIN_VALUE && lastPrevY != Integer.MIN_VALUE 
                   && lastCurX != Integer.MIN_VALUE && lastCurY != Integer.MIN_VALUE) {

                int dx = lastCurX - curX << 16;
                int dy = lastCurY - curY << 16;

                // Shade factor from the segment's slope
                dx = Math.abs(FixedMath.divide(dx, FixedMath.sqrt(FixedMath.multiply(dx, dx) + FixedMath.multiply(dy, dy))));
                
                // dx has been divided by FixedMath.sqrt of the step's squared length and made
                // non-negative; each channel of the track colour is scaled by it and clamped to
                // 0..255.
                int shadeR = FixedMath.multiply(dx, redFixed) >> 16;
                int shadeG = FixedMath.multiply(dx, greenFixed) >> 16;
                int shadeB = FixedMath.multiply(dx, blueFixed) >> 16;
                iconModel.graphics.setColor(clampColor(shadeR), clampColor(shadeG), clampColor(shadeB));

                // Fills between the previous point's edge and this one, then restores the base
                // colour for the fill below.
                fillQuadMapped(lastPrevX, lastPrevY, lastCurX, lastCurY, prevX, prevY, curX, curY, iconModel);
                iconModel.graphics.setColor(colorR, colorG, colorB);
                // Fill from the track down to the bottom of the screen
                fillQuad(iconModel.toScreenX(lastPrevX), iconModel.toScreenY(lastPrevY), iconModel.toScreenX(lastPrevX), iconModel.getHeight(),
                        iconModel.toScreenX(prevX), iconModel.toScreenY(prevY), iconModel.toScreenX(prevX), iconModel.getHeight(), iconModel);
            }

            // Kept for the next pass, which joins its edge to this one.
            lastPrevX  = prevX; 
            lastCurX   = curX;
            lastPrevY  = prevY;
            lastCurY   = curY;

            if(!shaded)
            {
            // Unshaded mode draws the offset outline from point i to point i + 1 and a spoke from
            // point i to its offset.
            iconModel.drawWorldLine(pointX + dx2 << 3 >> 16, points[i][1] + dz2 << 3 >> 16, points[i + 1][0] + normalX << 3 >> 16, points[i + 1][1] + normalZ << 3 >> 16);
            iconModel.drawWorldLine(pointX << 3 >> 16, points[i][1] << 3 >> 16, pointX + dx2 << 3 >> 16, points[i][1] + dz2 << 3 >> 16);
            }
            // 0 means "not found yet"; each index is the point before the first one past focusLeft
            // or focusRight.
            if (i > 1) {
                if (pointX > focusLeft && firstVisibleIdx == 0) {
                    firstVisibleIdx = i - 1;
                }
                if (pointX > focusRight && viewEdge == 0) {
                    viewEdge = i - 1;
                }
            }
            // Wheels sit at the offset position of the start and end points; the colour is set
            // again after each, to the track colour or, in shaded mode, the marker colour.
            if (startIndex == i) {
                iconModel.drawRedWheel(points[startIndex][0] + dx2 << 3 >> 16, points[startIndex][1] + dz2 << 3 >> 16);
                if(!shaded)
                {
                iconModel.setDrawColor(colorR, colorG, colorB);
                } else {
                iconModel.setDrawColor(markerR, markerG, markerB);
                }
            }
            if (endIndex == i) {
                iconModel.drawBlackWheel(points[endIndex][0] + dx2 << 3 >> 16, points[endIndex][1] + dz2 << 3 >> 16);
                if(!shaded)
                {
                iconModel.setDrawColor(colorR, colorG, colorB);
                } else {
                iconModel.setDrawColor(markerR, markerG, markerB);
                }
            }
            // The first point past viewRight is still drawn, so the segment crossing the right
            // edge appears.
            if (pointX > viewRight) {
                break;
            }
            i++;
        }

        // Cleared so the next render does not join its first point to this frame's last edge.
        lastPrevX = Integer.MIN_VALUE;
        lastCurX  = Integer.MIN_VALUE;
        lastPrevY = Integer.MIN_VALUE;
        lastCurY  = Integer.MIN_VALUE;
        // Draws a spoke at the last track point using the most recently computed offset.
        iconModel.drawWorldLine(points[pointCount - 1][0] << 3 >> 16, points[pointCount - 1][1] << 3 >> 16, points[pointCount - 1][0] + normalX << 3 >> 16, points[pointCount - 1][1] + normalZ << 3 >> 16);

        // Level.clipToBounds turns on the focus strip; firstVisibleIdx and viewEdge stay 0 when no
        // point past an edge was found.
        if (Level.clipToBounds) {
            drawRange(iconModel, firstVisibleIdx, viewEdge);
        }
    }

    /**
     * Draws the visible track as plain lines with the wheel markers.
     * 
     * @param iconModel target to draw on
     */
    public final synchronized void renderSimple( MenuIcons iconModel ) {
        int i;

        for ( i = 0; i < pointCount - 1 && points[i][0] <= viewLeft; i++ );

        if ( i > 0 ) 
            i--;

        while ( i < pointCount - 1 ) {
            iconModel.drawWorldLine ( points[i][0] << 3 >> 16, points[i][1] << 3 >> 16, points[i + 1][0] << 3 >> 16, points[i + 1][1] << 3 >> 16 );

            // Here the wheels sit on the track points themselves, and the marker colour is set
            // after each.
            if ( startIndex == i ) {
                iconModel.drawRedWheel ( points[startIndex][0] << 3 >> 16, points[startIndex][1] << 3 >> 16 );
                iconModel.setDrawColor ( markerR, markerG, markerB );
            }

            if ( endIndex == i ) {
                iconModel.drawBlackWheel ( points[endIndex][0] << 3 >> 16, points[endIndex][1] << 3 >> 16 );
                iconModel.setDrawColor ( markerR, markerG, markerB );
            }

            if ( points[i][0] > viewRight ) 
                break;

            i++;
        }
    }

    private void addPoint(int x, int y) {
        // Capacity starts at 100 and then grows by 30 each time (100 becomes 130); only row
        // references are copied.
        if (points == null || points.length <= pointCount) {
            int capacity = 100;
            if (points != null) {
                capacity = 100 >= points.length + 30 ? 100 : points.length + 30;
            }
            int[][] grown = new int[capacity][2];
            if (points != null) {
                System.arraycopy(points, 0, grown, 0, points.length);
            }
            points = grown;
        }
        // A point whose x does not exceed the previous x is dropped, keeping spans and slopes free
        // of division by zero.
        if (pointCount == 0 || points[pointCount - 1][0] < x) {
            points[pointCount][0] = x;
            points[pointCount][1] = y;
            pointCount++;
        }
    }

    // Points follow as byte deltas; a -1 marker introduces an absolute int pair
    public final synchronized void load(DataInputStream dataInputStream) {
        // reset sets pointCount to 0, so points from an earlier load are overwritten.
        reset();
        // Any read error ends loading quietly and keeps the points read so far.
        try {
            // The first byte is always consumed; when it is 50, a 20-byte block after it is
            // skipped.
            if (dataInputStream.readByte() == 50) {
                dataInputStream.readFully(new byte[20]);
            }
            endIndex = 0;
            startIndex = 0;
            offsetX = dataInputStream.readInt();
            offsetY = dataInputStream.readInt();
            finishX = dataInputStream.readInt();
            // One int is read and discarded.
            dataInputStream.readInt();
            short pointTotal = dataInputStream.readShort();
            int bx = dataInputStream.readInt();
            int bz = dataInputStream.readInt();
            int ax = bx;
            int az = bz;
            // Shifting left 16 then right 3 multiplies by 8192 while |ax| < 32768; e.g. 10 becomes
            // 81920.
            addPoint(ax << 16 >> 3, az << 16 >> 3);
            // A pointTotal of 1 or less leaves only the first point.
            for (int i = 1; i < pointTotal; i++) {
                int dx;
                int dz;
                byte marker;
                // After -1, two absolute ints follow, and zeroing the running position makes the
                // addition below set it directly; otherwise the byte is the x step and one more
                // byte the z step.
                if ((marker = dataInputStream.readByte()) == -1) {
                    ax = 0;
                    az = 0;
                    dx = dataInputStream.readInt();
                    dz = dataInputStream.readInt();
                } else {
                    dx = marker;
                    dz = dataInputStream.readByte();
                }
                ax += dx;
                az += dz;
                addPoint(ax << 16 >> 3, az << 16 >> 3);
            }
        } catch (Exception e) {
        }
    }
}
