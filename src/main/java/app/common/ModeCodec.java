package app.common;

/**
 * Modes are numbered 1 to 6 and travel as their 0-based value.
 */
final class ModeCodec {
    private static final int MODE_COUNT = 6;

    private ModeCodec() {
    }

    /**
     * Turns a 0-based wire value into its 1-based mode; unknown values give mode 1.
     */
    static int normalize(int value) {
        if (value >= 0 && value < MODE_COUNT) {
            return value + 1;
        }
        return 1;
    }
}
