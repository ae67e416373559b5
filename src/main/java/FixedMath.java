/** 
 * A fixed-point math (16.16) class
 */
public final class FixedMath {

    /**
     * Angle constants and ONE are 16.16 values, so ONE = 65536 is 1.0 and sin, cos and atan2 take
     * and return radians in this format.
     */
    public static int HALF_PI = 102944;
    public static int TWO_PI = 411775;
    public static int PI = 205887;
    public static int ONE = 65536;
    /**
     * Both lookup tables hold tableSize (64) entries; tableScale is 64.0 in 16.16, so multiplying
     * by it turns an input into a table position.
     */
    private static int tableSize = 64;
    private static int tableScale = (tableSize << 16);
    private static int[] sinTable = {0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359, 15923, 17479, 19024, 20557, 22078, 23586,
        25079, 26557, 28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319, 41575, 42806, 44011, 45189, 46340, 47464, 48558,
        49624, 50660, 51665, 52639, 53581, 54491, 55368, 56212, 57022, 57797, 58538, 59243, 59913, 60547, 61144, 61705, 62228, 62714, 63162,
        63571, 63943, 64276, 64571, 64826, 65043, 65220, 65358, 65457, 65516};
    private static int[] atanTable = {0, 1023, 2047, 3069, 4090, 5109, 6126, 7139, 8149, 9155, 10157, 11155, 12146, 13133, 14113, 15087,
        16054, 17015, 17967, 18912, 19849, 20778, 21698, 22610, 23512, 24405, 25289, 26163, 27027, 27882, 28726, 29561, 30385, 31199, 32003,
        32796, 33579, 34352, 35114, 35866, 36608, 37339, 38060, 38771, 39471, 40161, 40841, 41512, 42172, 42822, 43463, 44094, 44716, 45328,
        45931, 46524, 47109, 47684, 48251, 48809, 49358, 49899, 50431, 50955};

    /**
     * Widens to long so the product cannot overflow before the shift drops 16 fraction bits; e.g.
     * 2.0 * 3.0 is 131072 * 196608 >> 16 = 393216, which is 6.0.
     */
    private static int mulFixed(int a, int b) {
        return (int) (((long) a * (long) b) >> 16);
    }

    public static int multiply(int a, int b) {
        return mulFixed(a, b);
    }

    /**
     * Shifts the dividend up 32 bits, divides, then shifts down 16, leaving a 16.16 quotient; e.g.
     * 393216 / 131072 (6.0 / 2.0) gives 196608 (3.0). A zero divisor throws ArithmeticException
     * from the long division.
     */
    private static int divideFixed(int a, int b) {
        return (int) (((((long) a) << 32) / b) >> 16);
    }

    public static int divide(int a, int b) {
        return divideFixed(a, b);
    }

    /** newtonian square root approximation */
    public static int sqrt(int in) {
        int x;
        // Starts from (in + 1.0) / 2 and applies eight Newton steps x = (x + in / x) / 2; for in =
        // 4.0 the guesses go 2.5, 2.05, about 2.0006, settling at 131072 (2.0).
        x = (in + 65536) >> 1;

        for (byte i = 0; i <= 7; i++) {
            x = (x + divide(in, x)) >> 1;
        }

        return x;
    }

    /** get the sine of an angle. */
    public static int sin(int theta) {
        // Wraps theta into (-PI, PI) by whole turns, one loop pass per turn.
        while (theta >= PI) {
            theta -= TWO_PI;
        }
        while (theta <= -PI) {
            theta += TWO_PI;
        }

        // Folds angles past a quarter turn back with sin(PI - t) = sin(t); even theta = HALF_PI
        // becomes 102943, so the table index below stays at most 63.
        if (theta >= HALF_PI) {
            theta = PI - theta;
        }

        if (theta <= -HALF_PI) {
            theta = -PI - theta;
        }

        // Sine is odd, so negative angles look up the magnitude and negate the entry.
        if (theta < 0) {
            int abs = -theta;
            int inN = mulFixed(abs, tableScale);

            int in = divideFixed(inN, HALF_PI);

            int roundDownIndex = (in >> 16);
            return -sinTable[roundDownIndex];

        } else {
            // The index is floor(theta * 64 / HALF_PI) with no interpolation: theta = 51472 gives
            // inN = 3294208, which divided by 102944 is exactly 32.0, so entry 32 is returned.
            int inN = mulFixed(theta, tableScale);

            int in = divideFixed(inN, HALF_PI);
            int roundDownIndex = (in >> 16);

            return sinTable[roundDownIndex];
        }

    }

    /** get the cosine of an angle. */
    public static int cos(int theta) {
        return sin(HALF_PI - theta);
    }

    /** table-based approximate arc tangent */
    private static int atan(int opposite) {
        int r = 0;
        boolean neg = false;
        // If a table index falls outside the array the exception is swallowed and 0 is returned,
        // as for Integer.MIN_VALUE, whose negation stays negative.
        try {
            if (opposite < 0) {
                neg = true;
                opposite = -opposite;
            }
            if (opposite <= ONE) {

                // The index is the integer part of opposite * 64, so 0.5 (32768) reads entry 32.
                int inN = mulFixed(opposite, tableScale);
                inN = inN >> 16;
                // An input of exactly ONE gives 64, one past the table: atan(1) is PI/4.
                if (inN == tableSize) {
                    r = (HALF_PI >> 1);
                } else {
                    r = atanTable[inN];
                }
            } else {
                // use atan(x) = PI/2 - atan(1/x)
                int invX = mulFixed(divideFixed(ONE, opposite), tableScale);
                invX = invX >> 16;
                r = (HALF_PI - atanTable[invX]);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        return (neg ? -r : r);
    }

    /** atan2(y, x) computes the principal value of the arc tangent of y/x */
    public static int atan2(int y, int x) {
        int abs_x = (x >= 0 ? x : -x);
        // Below 3 raw units x is treated as zero so it is never divided by, giving +HALF_PI for
        // positive y and -HALF_PI otherwise, including y = 0.
        if (abs_x < 3) {
            return HALF_PI * (y > 0 ? 1 : -1);
        }

        int atan = atan(divideFixed(y, x));

        // Moves atan's result into the quadrant of (x, y): y = 1.0, x = -1.0 gives atan -51472 and
        // PI + atan = 154415; a zero y with negative x yields -PI.
        if (y > 0) {
            if (x > 0) {
                return atan;
            } else {
                return PI + atan;
            }
        } else {
            if (x > 0) {
                return atan;
            } else {
                return atan - PI;
            }
        }
    }
}
