package com.dalratro.call.thailand.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.dalratro.call.thailand.Spactron;

import java.security.SecureRandom;

/**
 * Small static helpers: platform checks, strings, phone numbers, URLs, network state and round
 * contact photos.
 */
public class Utils {

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasICS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * The photo cut to a circle of its smaller side; null stays null.
     */
    public static Bitmap loadRoundedImage(Bitmap bitmap) {
        return round(bitmap, 0);
    }

    /**
     * Like loadRoundedImage, with a transparent margin of an eighth of the size around the circle
     * (used for the placeholder picture).
     */
    public static Bitmap loadRoundedImageWithPadding(Bitmap bitmap) {
        return bitmap == null ? null : round(bitmap, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 8);
    }

    private static Bitmap round(Bitmap bitmap, int padding) {
        if (bitmap == null)
            return null;
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size + 2 * padding, size + 2 * padding, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(padding + size / 2f, padding + size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size),
                new Rect(padding, padding, padding + size, padding + size), paint);
        return output;
    }

    /**
     * The label shown for a ContactsContract phone type; -1 (no contact) is "Unknown".
     */
    public static String getDescriptionPhoneType(int type) {
        switch (type) {
            case Phone.TYPE_MOBILE:
                return "Mobile";
            case Phone.TYPE_HOME:
                return "Home";
            case Phone.TYPE_WORK:
                return "Work";
            case Phone.TYPE_MAIN:
                return "Main";
            case -1:
                return "Unknown";
            default:
                return "Other";
        }
    }

    /**
     * Digits only, without the leading "+" or "00" of an international number: "+66 81-234" gives
     * "6681234".
     */
    public static String getValidPhoneNumber(String phoneNumber) {
        return phoneNumber == null ? "" : phoneNumber.replaceAll("[^0-9]", "").replaceFirst("^00", "");
    }

    /**
     * The URL with surrounding blanks removed and inner spaces encoded.
     */
    public static String getValidUrl(String url) {
        return url.trim().replace(" ", "%20");
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) Spactron.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static class Device {

        /**
         * Manufacturer and model, e.g. "Samsung GT-I9300"; the model alone when it already names
         * the manufacturer.
         */
        public static String getDeviceName() {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if (model.toLowerCase().startsWith(manufacturer.toLowerCase()))
                return capitalize(model);
            return capitalize(manufacturer) + " " + model;
        }

        private static String capitalize(String s) {
            return isNullOrEmpty(s) ? "" : Character.toUpperCase(s.charAt(0)) + s.substring(1);
        }
    }

    public static class RandomString {

        private static final String SYMBOLS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

        private static final SecureRandom RANDOM = new SecureRandom();

        /**
         * 16 random letters and digits.
         */
        public static String nextString() {
            char[] buf = new char[16];
            for (int i = 0; i < buf.length; i++)
                buf[i] = SYMBOLS.charAt(RANDOM.nextInt(SYMBOLS.length()));
            return new String(buf);
        }
    }
}
