package com.valvino.lib;

/**
 * Spells an amount in Arabic words followed by the currency word, in the plain style of cheques:
 * "ثلاثة ريالات", "مائة وخمسون ريال", "ألفان وثلاثة ريالات". The currency is "ريالات" when the
 * last two digits are 3 to 10, else "ريال" (iDialogView swaps both for its own unit text).
 * Hundredths, if any, follow as "و<words> من مائة". Amounts of a trillion and more are given in
 * digits.
 */
public final class SpelNumber {

    private static final String[] ONES = {"", "واحد", "اثنان", "ثلاثة", "أربعة", "خمسة", "ستة",
            "سبعة", "ثمانية", "تسعة", "عشرة", "أحد عشر", "اثنا عشر", "ثلاثة عشر", "أربعة عشر",
            "خمسة عشر", "ستة عشر", "سبعة عشر", "ثمانية عشر", "تسعة عشر"};
    private static final String[] TENS = {"", "", "عشرون", "ثلاثون", "أربعون", "خمسون", "ستون",
            "سبعون", "ثمانون", "تسعون"};
    private static final String[] HUNDREDS = {"", "مائة", "مائتان", "ثلاثمائة", "أربعمائة",
            "خمسمائة", "ستمائة", "سبعمائة", "ثمانمائة", "تسعمائة"};
    /**
     * Scale words by power of 1000: singular, dual, plural (3 to 10).
     */
    private static final String[][] SCALES = {
            {"ألف", "ألفان", "آلاف"},
            {"مليون", "مليونان", "ملايين"},
            {"مليار", "ملياران", "مليارات"}};

    private static final String ZERO = "صفر";
    private static final String AND = " و";
    private static final String CURRENCY = "ريال";
    private static final String CURRENCY_PLURAL = "ريالات";
    private static final String HUNDREDTHS = "من مائة";
    private static final String MINUS = "سالب";

    private SpelNumber() {
    }

    public static String NumToStr(double number) {
        if (Double.isNaN(number) || Double.isInfinite(number))
            return String.valueOf(number);
        boolean negative = number < 0;
        long cents = Math.round(Math.abs(number) * 100);
        long whole = cents / 100;
        int fraction = (int) (cents % 100);

        StringBuilder sb = new StringBuilder();
        if (negative && cents > 0)
            sb.append(MINUS).append(' ');
        if (whole >= 1000000000000L)
            sb.append(whole);
        else
            sb.append(whole == 0 ? ZERO : spell(whole));
        long lastTwo = whole % 100;
        sb.append(' ').append(lastTwo >= 3 && lastTwo <= 10 ? CURRENCY_PLURAL : CURRENCY);
        if (fraction > 0)
            sb.append(AND).append(spell(fraction)).append(' ').append(HUNDREDTHS);
        return sb.toString();
    }

    /**
     * Words of 1 .. 999,999,999,999: groups of three digits from the largest, joined with "و".
     */
    private static String spell(long n) {
        StringBuilder sb = new StringBuilder();
        long[] divisors = {1000000000L, 1000000L, 1000L};
        for (int i = 0; i < divisors.length; i++) {
            int group = (int) (n / divisors[i]);
            n = n % divisors[i];
            if (group == 0)
                continue;
            String[] scale = SCALES[SCALES.length - 1 - i];
            String words;
            if (group == 1)
                words = scale[0];
            else if (group == 2)
                words = scale[1];
            else {
                int lastTwo = group % 100;
                words = spellGroup(group) + " " + (lastTwo >= 3 && lastTwo <= 10 ? scale[2] : scale[0]);
            }
            append(sb, words);
        }
        if (n > 0)
            append(sb, spellGroup((int) n));
        return sb.toString();
    }

    /**
     * Words of 1 .. 999.
     */
    private static String spellGroup(int n) {
        StringBuilder sb = new StringBuilder();
        if (n >= 100)
            append(sb, HUNDREDS[n / 100]);
        int rest = n % 100;
        if (rest > 0 && rest < 20)
            append(sb, ONES[rest]);
        else if (rest >= 20) {
            // The units come before the tens: "خمسة وعشرون".
            if (rest % 10 > 0)
                append(sb, ONES[rest % 10]);
            append(sb, TENS[rest / 10]);
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, String words) {
        if (sb.length() > 0)
            sb.append(AND);
        sb.append(words);
    }
}
