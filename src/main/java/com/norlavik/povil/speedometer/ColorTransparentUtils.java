package com.norlavik.povil.speedometer;

public class ColorTransparentUtils {

    /**
     * The colour as "#AARRGGBB" with the alpha at percent of 255, so 15 gives 0x26.
     */
    public static String convertIntoColor(int color, int percent) {
        return String.format("#%02X%06X", percent * 255 / 100, color & 0xFFFFFF);
    }
}
