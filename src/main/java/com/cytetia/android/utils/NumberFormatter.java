package com.cytetia.android.utils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Counts as the profile shows them: 999, then 1.2K, 12K, then 1.5M...
 */
public class NumberFormatter {

    public static String format(int number) {
        if (number < 1000) {
            return Integer.toString(number);
        } else if (number < 1000000) {
            return compact(number / 1000.0, "K");
        }
        return compact(number / 1000000.0, "M");
    }

    /**
     * The names of the relationships a profile can give, in the order of their codes (0 first).
     */
    public static ArrayList<String> getRelationshipNames() {
        final ArrayList<String> names = new ArrayList<String>();
        names.add(LocalizedStrings.localize("Single", "Relationship"));
        names.add(LocalizedStrings.localize("In a relationship", "Relationship"));
        names.add(LocalizedStrings.localize("Engaged", "Relationship"));
        names.add(LocalizedStrings.localize("Married", "Relationship"));
        names.add(LocalizedStrings.localize("It's complicated", "Relationship"));
        return names;
    }

    /**
     * One decimal below 10, none above; rounded down, so that 999999 stays 999K.
     */
    private static String compact(double value, String unit) {
        if (value < 10) {
            final double tenths = Math.floor(value * 10) / 10;
            return (tenths == Math.floor(tenths) ? Integer.toString((int) tenths)
                    : String.format(Locale.US, "%.1f", tenths)) + unit;
        }
        return (int) Math.floor(value) + unit;
    }
}
