package com.weldanex.foodnow;

import com.google.android.gms.maps.model.LatLng;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Utils {

    /**
     * Lower case, accents dropped, and every character other than a-z, 0-9, ':', '/', '.', '_'
     * and '-' replaced by '_', so "La Cabaña 2" gives "la_cabana_2". Applying it twice gives the
     * same text, and it never adds a '/'. null gives "".
     */
    public static String getWebString(String s) {
        if (s == null) {
            return "";
        }
        String result = Normalizer.normalize(s.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return result.toLowerCase(Locale.US).replaceAll("[^a-z0-9:/._\\-]", "_");
    }

    /**
     * null, "" or text that is not a number gives 0.
     */
    public static double doubleValue(String s) {
        if (s == null) {
            return 0;
        }
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static double parseDouble(String s) {
        return doubleValue(s);
    }

    /**
     * Two decimals, '.' as the decimal point and no grouping in every locale, so the text parses
     * back with Double.parseDouble: 1234.5 gives "1234.50".
     */
    public static String getDecimalFormat(double value) {
        DecimalFormat decimalFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        return decimalFormat.format(value);
    }

    public static String getDecimalFormat(String value) {
        return getDecimalFormat(doubleValue(value));
    }

    public static String getMoneyFormat(String value) {
        return "$ " + getDecimalFormat(value);
    }

    /**
     * Reads "lat,lng" (spaces allowed). Returns null unless both parts are numbers.
     */
    public static LatLng getLatlng(String latlng) {
        if (latlng == null) {
            return null;
        }
        String[] parts = latlng.replace(" ", "").split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * True unless Vars.outofStock lists the meal for that restaurant.
     */
    public static boolean inStock(String rid, String mealId) {
        if (Vars.outofStock == null) {
            return true;
        }
        List<String> outOfStock = Vars.outofStock.get(rid);
        return outOfStock == null || !outOfStock.contains(mealId);
    }

    /**
     * The current time as a log key, yyMMddHHmmss.
     */
    public static String getDateForLog() {
        SimpleDateFormat sdf = new SimpleDateFormat(Def.dateformat, Locale.US);
        return sdf.format(Calendar.getInstance().getTime());
    }
}
