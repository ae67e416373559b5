/**
 * The ride: the bike and its rider as one rigid body rolling on the Level's track, in 16.16 fixed
 * point. A pixel is 1 << 14 units, and velocities are units per physics step of 20 ms. The parts
 * are the LabelTasks of a PlayState: 0 rear wheel, 1 front wheel, 2 head (the three that touch the
 * track, each with its radius in radii), 3 engine, 4 hip, 5 hand.
 */
public final class Geometry {
    /**
     * Fixed-point scale: 1 << 14 units per pixel, so ONE is 4 pixels and a velocity of PX moves
     * one pixel per step.
     */
    private static final int PX = 1 << 14;
    private static final int ONE = 65536;
    // The wheels' radius and the rider's head radius.
    public static int[] radii = { 7 * PX, 7 * PX, 4 * PX };
    // Points of bike and rider in pixels, x forward and y up from the centre of mass: the six
    // parts, then foot, fender and the centre itself. The head moves with the lean.
    private static final int[] BODY_X = { -15, 15, -3, 0, -5, 9, -1, 13, 0 };
    private static final int[] BODY_Y = { -9, -9, 17, -3, 4, 9, -5, -2, 0 };
    private static final int GRAVITY = 1100;
    /**
     * Inertia of a unit mass at 13 pixels from the centre (169 = 13 * 13), in units squared.
     */
    private static final long INERTIA = 169L * PX * PX;
    private static final int MAX_SPEED = 8 * PX;
    /**
     * Spin is in 16.16 radians per step, so 9000 is about 0.137 radians per step.
     */
    private static final int MAX_SPIN = 9000;
    private static final int LEAN_TORQUE = 330;
    /**
     * A point sunk deep in the track is pushed out at one eighth of a pixel per step, not just
     * stopped.
     */
    private static final int PUSH_OUT = PX / 8;
    private static final int BRAKE = 1200;
    // Engine power and top speed of the four bike classes.
    private static final int[] ACCEL = { 700, 820, 940, 1060 };
    private static final int[] TOP_SPEED = { 4 * PX, 5 * PX, 6 * PX, 7 * PX };

    private Level level;
    private PlayState state = new PlayState();
    private LabelTask[] parts = state.slots;
    // Centre of mass, its velocity, the unit vector along the bike, the spin, the rider's lean
    // from -ONE (back) to ONE (forward) and the wheels' turn: one array, so a step can be undone.
    private int[] body = new int[9];
    private int[] saved = new int[9];
    private static final int CX = 0, CY = 1, VX = 2, VY = 3, UX = 4, UY = 5, SPIN = 6, LEAN = 7, TURN = 8;
    private int[] offX = new int[9];
    private int[] offY = new int[9];
    private boolean[] touching = new boolean[3];
    private int inputX;
    private int inputY;
    private int mode;
    private boolean crashed;
    private boolean finished;
    public boolean finishReached;
    private int lowestY;
    private int loadedParts;
    private int span;
    // What render draws, taken by advanceFrame.
    private int[] drawX = new int[10];
    private int[] drawY = new int[10];
    private int drawAngle;
    private int drawTurn;
    private int drawVX;
    private int cameraX;
    private int cameraY;

    public Geometry(Level level) {
        this.level = level;
        resetLevel();
    }

    /** The length of a 16.16 vector, exact to a unit. */
    public static int length(int dx, int dy) {
        long sq = (long) dx * dx + (long) dy * dy;
        long root = 0;
        // Integer square root taken bit by bit; bit walks the powers of four down from 2^62, and
        // root ends as floor(sqrt(sq)). Example: (3 * ONE, 4 * ONE) gives 5 * ONE.
        for (long bit = 1L << 62; bit != 0; bit >>= 2) {
            if (sq >= root + bit) {
                sq -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return (int) root;
    }

    private static int clamp(int v, int limit) {
        // limit must not be negative; a limit of 0 gives 0.
        return v > limit ? limit : (v < -limit ? -limit : v);
    }

    public final synchronized void resetLevel() {
        for (int i = 0; i < 9; i++) {
            body[i] = 0;
        }
        body[CX] = level.getMinX();
        body[CY] = level.getMinY();
        body[UX] = ONE;
        crashed = false;
        finished = false;
        finishReached = false;
        lowestY = Integer.MAX_VALUE;
        for (int i = 0; i < level.shape.pointCount; i++) {
            lowestY = Math.min(lowestY, level.shape.points[i][1] << 1);
        }
        state.reset();
        updateParts();
        advanceFrame();
        // The camera starts on the centre of mass (point 8), in pixels, with no easing.
        cameraX = drawX[8] >> 14;
        cameraY = drawY[8] >> 14;
    }

    public final void reset() {
        inputX = 0;
        inputY = 0;
    }

    /** dx 1 throttle, -1 brake; dy -1 lean back, 1 lean forward. */
    public final void move(int dx, int dy) {
        inputX = clamp(dx, 1);
        inputY = clamp(dy, 1);
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    // Turns the body points by the bike's direction and places the parts, with the velocity of
    // each point.
    private void updateParts() {
        int lean = body[LEAN];
        for (int i = 0; i < 9; i++) {
            int bx = BODY_X[i] * PX;
            int by = BODY_Y[i] * PX;
            if (i == 2) {
                // Full lean (ONE) moves the head 6 pixels forward and 3 pixels down, and the hip 2
                // pixels forward.
                bx += 6 * lean >> 2;
                by -= 3 * (lean < 0 ? -lean : lean) >> 2;
            } else if (i == 4) {
                bx += 2 * lean >> 2;
            }
            // Rotates the body offset by the unit direction (UX, UY); each 16.16 product is
            // shifted back by 16.
            offX[i] = (int) ((long) body[UX] * bx - (long) body[UY] * by >> 16);
            offY[i] = (int) ((long) body[UY] * bx + (long) body[UX] * by >> 16);
            // Only the first six points have LabelTasks; foot, fender and centre keep only their
            // offsets.
            if (i < 6) {
                parts[i].posX = body[CX] + offX[i];
                parts[i].posY = body[CY] + offY[i];
                // Point velocity is the centre's velocity plus spin times the perpendicular of the
                // offset: (vx - w * oy, vy + w * ox).
                parts[i].velocityX = body[VX] - (int) ((long) body[SPIN] * offY[i] >> 16);
                parts[i].velocityY = body[VY] + (int) ((long) body[SPIN] * offX[i] >> 16);
            }
        }
    }

    // An impulse (jx, jy) at point i changes the motion of the whole body.
    private void push(int i, int jx, int jy) {
        body[VX] = clamp(body[VX] + jx, MAX_SPEED);
        body[VY] = clamp(body[VY] + jy, MAX_SPEED);
        // The body has unit mass, so the impulse adds straight to the velocity, and its torque
        // about the centre changes the spin.
        long torque = (long) offX[i] * jy - (long) offY[i] * jx;
        body[SPIN] = clamp(body[SPIN] + (int) ((torque << 16) / INERTIA), MAX_SPIN);
        // The parts are placed again so the next contact in the same pass sees the new velocities.
        updateParts();
    }

    // The impulse along the unit (nx, ny) at point i that changes that point's speed by dv.
    private void pushAlong(int i, int nx, int ny, int dv) {
        long arm = (long) offX[i] * ny - (long) offY[i] * nx >> 16;
        // Impulse = dv / (1 + arm^2 / INERTIA) for unit mass; arm is the offset crossed with the
        // normal.
        int j = (int) (((long) dv << 16) / (ONE + (arm * arm << 16) / INERTIA));
        push(i, (int) ((long) j * nx >> 16), (int) ((long) j * ny >> 16));
    }

    // The track holds point i up, and a wheel's grip lets throttle and brake drive the bike.
    private void contact(int i, boolean deep, int dt) {
        int len = length(level.normalX, level.normalY);
        if (len == 0) {
            return;
        }
        // Normal made a unit vector; a zero normal means no contact.
        int nx = (int) (((long) level.normalX << 16) / len);
        int ny = (int) (((long) level.normalY << 16) / len);
        int vn = (int) ((long) parts[i].velocityX * nx + (long) parts[i].velocityY * ny >> 16);
        int wanted = deep ? PUSH_OUT : 0;
        // Only a point moving into the track, or too slowly out of a deep contact, gets an
        // impulse. The contact still counts as touching either way.
        if (vn < wanted) {
            pushAlong(i, nx, ny, wanted - vn);
        }
        touching[i] = true;
        // The head, or any part of a crashed bike, gets only the normal push, with no throttle or
        // brake.
        if (i == 2 || crashed) {
            return;
        }
        int vt = (int) ((long) parts[i].velocityX * ny - (long) parts[i].velocityY * nx >> 16);
        int dv = 0;
        if (inputX < 0) {
            // Braking slows the speed along the track towards zero by at most BRAKE per full step
            // and never reverses it. It works on both wheels.
            dv = -clamp(vt, BRAKE * dt >> 16);
        } else if (inputX > 0 && i == 0 && vt < TOP_SPEED[mode]) {
            dv = Math.min(ACCEL[mode] * dt >> 16, TOP_SPEED[mode] - vt);
        }
        if (dv != 0) {
            pushAlong(i, ny, -nx, dv);
        }
    }

    // Moves the body on by dt (16.16 of a step).
    private void advance(int dt) {
        // y points up, so gravity lowers VY.
        body[VY] = clamp(body[VY] - (GRAVITY * dt >> 16), MAX_SPEED);
        if (!crashed) {
            // The lean moves towards the input by dt >> 3, so going from upright to full lean
            // takes 8 full steps.
            int step = dt >> 3;
            int target = inputY * ONE;
            body[LEAN] += clamp(target - body[LEAN], step);
            // Leaning forward turns the spin clockwise (nose down); leaning back turns it nose up.
            body[SPIN] = clamp(body[SPIN] - (inputY * LEAN_TORQUE * dt >> 16), MAX_SPIN);
        }
        updateParts();
        // Two passes, so a push at one contact, which also changes the spin, can be answered by
        // the others.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < 3; i++) {
                int hit = level.collide(parts[i], i);
                // collide returns 2 for no contact and 0 for too deep. Any head contact crashes
                // the bike.
                if (hit != 2) {
                    if (i == 2) {
                        crashed = true;
                    }
                    contact(i, hit == 0, dt);
                }
            }
        }
        body[CX] += (int) ((long) body[VX] * dt >> 16);
        body[CY] += (int) ((long) body[VY] * dt >> 16);
        int turn = (int) ((long) body[SPIN] * dt >> 16);
        // Turns the direction by a small angle, then scales it back to unit length so rounding
        // does not build up.
        int ux = body[UX] - (int) ((long) body[UY] * turn >> 16);
        int uy = body[UY] + (int) ((long) body[UX] * turn >> 16);
        int len = length(ux, uy);
        body[UX] = (int) (((long) ux << 16) / len);
        body[UY] = (int) (((long) uy << 16) / len);
        int along = (int) ((long) body[VX] * body[UX] + (long) body[VY] * body[UY] >> 16);
        // Distance rolled divided by the wheel radius gives the wheels' turn in 16.16 radians;
        // both wheels use radii[0].
        body[TURN] -= (int) (((long) along * dt >> 16 << 16) / radii[0]);
        updateParts();
    }

    private boolean tooDeep() {
        for (int i = 0; i < 3; i++) {
            if (level.collide(parts[i], i) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * One step of 20 ms. Returns 0 riding, 1 past the finish (2 when passed in the step's first
     * half), 3 crashed, 4 not yet at the start flag, 5 lost below the track.
     */
    public final synchronized int physicsStep() {
        int frontBefore = parts[1].posX;
        level.updateSegments(body[CX] - 40 * PX, body[CX] + 40 * PX, body[CY]);
        touching[0] = touching[1] = touching[2] = false;
        int remaining = ONE;
        while (remaining > 0) {
            int dt = remaining;
            System.arraycopy(body, 0, saved, 0, 9);
            boolean wasCrashed = crashed;
            // advance may set crashed and touching[1], so both are put back along with the body
            // before a retry.
            boolean frontTouched = touching[1];
            advance(dt);
            // Too deep in the track: the step is taken again, shorter.
            while (dt > ONE / 16 && tooDeep()) {
                System.arraycopy(saved, 0, body, 0, 9);
                crashed = wasCrashed;
                touching[1] = frontTouched;
                dt >>= 1;
                advance(dt);
            }
            // The rest of the step runs next. Example: one halving runs ONE / 2 twice.
            remaining -= dt;
        }
        // Lost once the centre is 64 pixels below the lowest track point.
        if (body[CY] < lowestY - 64 * PX) {
            return 5;
        }
        if (crashed) {
            return 3;
        }
        // After the finish, steps report riding, so the finish is reported only once.
        if (finished) {
            return 0;
        }
        int end = level.getEndX();
        if (frontBefore < end && parts[1].posX >= end) {
            finished = true;
            finishReached = touching[1];
            // Example: front wheel going from end - 1 px to end + 3 px has its midpoint at end + 1
            // px, which gives 2.
            return frontBefore + (parts[1].posX - frontBefore) / 2 >= end ? 2 : 1;
        }
        return parts[1].posX < level.getStartX() ? 4 : 0;
    }

    public final synchronized void advanceFrame() {
        for (int i = 0; i < 9; i++) {
            drawX[i] = body[CX] + offX[i];
            drawY[i] = body[CY] + offY[i];
        }
        // The shoulder lies between hip and head.
        drawX[9] = drawX[4] + (drawX[2] - drawX[4]) * 3 / 5;
        drawY[9] = drawY[4] + (drawY[2] - drawY[4]) * 3 / 5;
        drawAngle = FixedMath.atan2(body[UY], body[UX]);
        drawTurn = body[TURN];
        drawVX = body[VX];
        MenuIcons.advanceWheel();
    }

    public final int getLoadedParts() {
        return loadedParts;
    }

    public final void setLoadedParts(int flags) {
        loadedParts = flags;
    }

    public final void setSpan(int span) {
        this.span = span;
    }

    public final void setVisibleRange(int left, int right) {
        level.moveShape(left, right);
    }

    /** The camera follows the bike and looks ahead of it by up to a quarter of the span. */
    public final synchronized void prepare() {
        // Looks ahead 16 steps of travel in pixels, but at most a quarter of the span. Example: VX
        // = 4 * PX gives 64 pixels.
        int ahead = clamp(drawVX * 16 >> 14, span >> 2);
        // Eases a quarter of the gap each call; the sum is taken before the shift.
        cameraX += (drawX[8] >> 14) + ahead - cameraX >> 2;
        cameraY += (drawY[8] >> 14) - cameraY >> 2;
    }

    public final int getOffsetX() {
        return cameraX;
    }

    public final int getOffsetY() {
        return cameraY;
    }

    public final int getProgress() {
        int progress = level.queryShape(parts[1].posX);
        return progress < 0 ? 0 : progress;
    }

    private static int pixel(int v) {
        return v >> 14;
    }

    // A limb from point a to point b, as a sprite or a line.
    private void drawLimb(MenuIcons m, int a, int b, int part, boolean sprite) {
        if (sprite) {
            // drawPart takes 16.16 pixels. A pixel here is 1 << 14, so << 2 makes it 1 << 16.
            m.drawPart(drawX[a] << 2, drawY[a] << 2, drawX[b] << 2, drawY[b] << 2, part);
        } else {
            m.drawWorldLineScaled(drawX[a], drawY[a], drawX[b], drawY[b]);
        }
    }

    public final synchronized void render(MenuIcons m) {
        m.clearScreen();
        if (Level.flipY) {
            level.draw(m, cameraX << 14, cameraY << 14);
        } else {
            level.drawAll(m);
        }
        m.setDrawColor(0, 0, 0);
        // Bit 1 of loadedParts: bike sprites; bit 2: rider sprites. Without them, lines and
        // circles are drawn instead.
        if ((loadedParts & 1) != 0) {
            m.drawWheelAt(pixel(drawX[0]), pixel(drawY[0]), 1);
            m.drawWheelAt(pixel(drawX[1]), pixel(drawY[1]), 2);
            m.drawEngine(pixel(drawX[3]), pixel(drawY[3]), drawAngle);
            m.drawFender(pixel(drawX[7]), pixel(drawY[7]), drawAngle);
        } else {
            for (int i = 0; i < 2; i++) {
                m.drawCircle(pixel(drawX[i]), pixel(drawY[i]), 14);
                m.drawAngleArc(pixel(drawX[i]), pixel(drawY[i]), 4, drawTurn);
            }
            m.drawWorldLineScaled(drawX[0], drawY[0], drawX[3], drawY[3]);
            m.drawWorldLineScaled(drawX[3], drawY[3], drawX[5], drawY[5]);
            m.drawWorldLineScaled(drawX[5], drawY[5], drawX[1], drawY[1]);
            m.drawWorldLineScaled(drawX[4], drawY[4], drawX[3], drawY[3]);
        }
        boolean rider = (loadedParts & 2) != 0;
        drawLimb(m, 6, 4, 1, rider);
        drawLimb(m, 4, 9, 2, rider);
        drawLimb(m, 9, 5, 0, rider);
        if (!rider) {
            m.drawCircle(pixel(drawX[2]), pixel(drawY[2]), 8);
        }
        m.drawHelmet(pixel(drawX[2]), pixel(drawY[2]), drawAngle);
    }
}
