/*
 * Gathers static helpers for the app's UI, text, time and permission code. Most read resources or
 * system services through the App singleton, so App.instance must be set before they are called.
 * Logging, toast and stack-trace helpers act only when BuildConfig.DEBUG is true and otherwise do
 * nothing. The text helpers cover date reformatting, relative-time labels, highlighting matches in
 * HTML or spans, capitalization and word wrapping, and the permission helpers ask only for
 * permissions not yet granted.
 */
package com.galnotro.maa.common;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.galnotro.maa.App;
import com.galnotro.maa.BuildConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    public enum BuildType { PRODUCTION, STAGING, QA, DEVELOP }

    /**
     * The servers this build is for, from BuildConfig.FLAVOR.
     */
    public static final BuildType buildType =
            BuildFlavor.PROD.equals(BuildConfig.FLAVOR) ? BuildType.PRODUCTION
            : BuildFlavor.STAGING.equals(BuildConfig.FLAVOR) ? BuildType.STAGING
            : BuildFlavor.DEVELOP.equals(BuildConfig.FLAVOR) ? BuildType.DEVELOP
            : BuildType.QA;

    /**
     * The app's fonts, loaded from assets once.
     */
    public static final class TypeFaceFonts {
        /**
         * Created lazily on the first AvenirMedium call and reused afterwards; the synchronized
         * getter makes concurrent first calls share one instance.
         */
        private static Typeface sAvenirMedium;
        /**
         * Created lazily on the first AvenirHeavy call, like sAvenirMedium.
         */
        private static Typeface sAvenirHeavy;

        public static synchronized Typeface AvenirMedium() {
            if (sAvenirMedium == null)
                sAvenirMedium = Typeface.createFromAsset(App.instance.getAssets(), "fonts/Avenir-Medium.ttf");
            return sAvenirMedium;
        }

        public static synchronized Typeface AvenirHeavy() {
            if (sAvenirHeavy == null)
                sAvenirHeavy = Typeface.createFromAsset(App.instance.getAssets(), "fonts/Avenir-Heavy.ttf");
            return sAvenirHeavy;
        }
    }

    public static boolean isXlarge(){
        // Masks screenLayout down to its size bits, so other layout flags such as long or
        // direction do not affect the comparison.
        return (App.instance.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static float getDisplayScale() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) (App.instance).getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        // Multiplying by 0.00625 divides by 160, the baseline density, giving the dp-to-pixel
        // factor; a 480 dpi screen yields 3.0.
        float scale =  displayMetrics.densityDpi * 0.00625F;
        return scale;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test is case-insensitive, so a model string that already begins with the
        // manufacturer is not doubled; manufacturer "acme" with model "X1" gives "Acme X1".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)App.Companion.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null active network means no connection at all.
        return netInfo != null && netInfo.isConnected();
    }

    public static String formatDateTime(String input, String oldFormat, String newFormat) {
        // One formatter does both steps: it parses input with oldFormat, then applyPattern
        // switches it to newFormat for output. The locale comes from LocaleUtils, so month and day
        // names follow it. A parse failure returns null.
        SimpleDateFormat output = new SimpleDateFormat(oldFormat,LocaleUtils.INSTANCE.getLocale());
        try {
            Date dateTime = output.parse(input);
            output.applyPattern(newFormat);
            return output.format(dateTime);
        }catch(Exception e){
            printStackTrace(e);
            return null;
        }
    }

    public static String formatLocalDateTIme(String input, String newFormat){
        // The input has no zone, so it is read in the device's default time zone.
        String oldFormat = "yyyy-MM-dd'T'HH:mm:ss";
        return formatDateTime(input, oldFormat, newFormat);
    }

    public static String highlightWord(String string, String word) {
        if(!TextUtils.isEmpty(string) && !TextUtils.isEmpty(word)) {
            // LITERAL keeps regex characters in word from acting as patterns, and CASE_INSENSITIVE
            // lets "hello" match "Hello". Each match keeps its own casing inside the font tag, so
            // "Hello hello" with word "hello" becomes two tagged words. Null or empty arguments
            // return string unchanged.
            Matcher m = Pattern.compile(word, Pattern.LITERAL | Pattern.CASE_INSENSITIVE).matcher(string);
            StringBuilder sb = new StringBuilder();
            int last = 0;
            while (m.find()) {
                sb.append(string.substring(last,m.start()));
                final String color = "0000FF";
                sb.append("<font color=\"#" + color + "\">");
                last = m.end();
                sb.append(m.group());
                sb.append("</font>");
            }
            sb.append(string.substring(last));

            return sb.toString();
        }
        else{
            return string;
        }
    }

    public static TextView setText(View view, int textViewId, String value){
        if(view != null) {
            TextView textView = view.findViewById(textViewId);
            // With an empty or null value nothing changes, so the view keeps its earlier text and
            // visibility; with a value, its parent container is shown as well. The caller must
            // pass an id that exists in view, because textView is used without a null check.
            if(!TextUtils.isEmpty(value)) {
                View containerView = (View) textView.getParent();
                containerView.setVisibility(View.VISIBLE);
                textView.setVisibility(View.VISIBLE);
                textView.setText(value);
            }
            return textView;
        }
        return null;
    }

    public static void setClickableText(TextView textView, String text, ClickableSpan onClickEvent){
        if(textView!=null) {
            SpannableString link = SpannableString.valueOf(text);
            // The span covers the whole text, so any tap on it fires onClickEvent.
            link.setSpan(onClickEvent, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(new SpannableStringBuilder().append(link));
            // ClickableSpan receives taps only through a LinkMovementMethod, so it is installed
            // when the view does not already have one.
            if (!(textView.getMovementMethod() instanceof LinkMovementMethod)) {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    public static boolean arePermissionsGranted(int[] grantResults){
        // An empty array has no denied entry and so counts as granted.
        for(int result: grantResults) {
            if (result == PackageManager.PERMISSION_DENIED)
                return false;
        }
        return true;
    }

    public interface OnPermissionGrantedCallback{
        void onPermissionGranted();
    }

    /*
     * Checks required permissions and calls back if permissions are granted
     */
    public static void checkForPermission(Fragment fragment, String[] permissions, int requestCode, OnPermissionGrantedCallback callback){
        // Only permissions still denied are collected. When none are, the callback runs at once,
        // on the calling thread. Otherwise the missing ones are requested with requestCode and the
        // callback is not called here; the result arrives through the fragment's permission-result
        // callback.
        ArrayList<String> permissionsNeeded = new ArrayList<>();
        for(String permission: permissions) {
            if (ContextCompat.checkSelfPermission(fragment.getContext(), permission) == PackageManager.PERMISSION_DENIED) {
                permissionsNeeded.add(permission);
            }
        }

        if(permissionsNeeded.isEmpty())
            callback.onPermissionGranted();
        else
            fragment.requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]),requestCode);
    }

    /*
     * Checks required permissions and calls back if permissions are granted
     */
    public static void checkForPermission(androidx.fragment.app.Fragment fragment, String[] permissions, int requestCode, OnPermissionGrantedCallback callback){
        // Same flow as the overload above, for AndroidX fragments.
        ArrayList<String> permissionsNeeded = new ArrayList<>();
        for(String permission: permissions) {
            if (ContextCompat.checkSelfPermission(fragment.getContext(), permission) == PackageManager.PERMISSION_DENIED) {
                permissionsNeeded.add(permission);
            }
        }

        if(permissionsNeeded.isEmpty())
            callback.onPermissionGranted();
        else
            fragment.requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]),requestCode);
    }

    /*
     * Formats the interval in words between publishDate and present
     */
    public static String formatInterval(long presentTimeInMillis, long publishDateInMillis) {
        // A publish time of zero or less returns null.
        if (publishDateInMillis <= 0) return null;
        try {
            StringBuilder intervalBuilder = new StringBuilder();

            long absInterval = presentTimeInMillis - publishDateInMillis;

            // Under 24 hours the label is relative: 20 minutes gives "Just now", 45 minutes gives
            // "45 minutes ago", and 90 minutes gives "1 hour ago" because hours is truncated.
            if (absInterval < (24 * 60 * 60 * 1000)) {
                long minutes = absInterval / (60 * 1000);
                long hours = absInterval / (60 * 60 * 1000);
                if (hours < 1) {
                    if (minutes <= 30)
                        intervalBuilder.append("Just now");
                    else
                        intervalBuilder.append(minutes).append(" minutes ago");
                } else {
                    intervalBuilder.append(hours).append(hours > 1 ? " hours ago" : " hour ago");
                }
            } else {
                Calendar timeObj = Calendar.getInstance();
                timeObj.setTimeInMillis(publishDateInMillis);
                Calendar presentTimeObj = Calendar.getInstance();
                presentTimeObj.setTimeInMillis(presentTimeInMillis);
                // Moving the present back one year decides the date format: a publish time before
                // that point includes the year, and a later one shows only month and day, in US
                // English.
                presentTimeObj.add(Calendar.YEAR, -1);
                String format;
                if (presentTimeObj.after(timeObj))
                    format = "MMM d, yyyy";
                else
                    format = "MMM d";
                SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);
                Date date = timeObj.getTime();

                intervalBuilder.append(df.format(date));
            }

            return intervalBuilder.toString();
        } catch (Exception ex) {
            printStackTrace(ex);
            return null;
        }
    }

    /*
     * Formats the interval in words between publishDate and present
     */
    public static String formatIntervalForEngagementOffers(long presentTimeInMillis, long publishDateInMillis) {
        if (publishDateInMillis <= 0) return null;
        try {
            StringBuilder intervalBuilder = new StringBuilder();

            long absInterval = presentTimeInMillis - publishDateInMillis;

            // Integer division truncates, so 3 days 5 hours gives "3 days", 45 minutes gives "45
            // min" and 2 hours 10 minutes gives "2 hours". Any exception returns null.
            long days = (absInterval/(24*60*60*1000));
            if (days < 1) {
                long minutes = absInterval / (60 * 1000);
                long hours = absInterval / (60 * 60 * 1000);
                if (hours < 1) {
                    intervalBuilder.append(minutes).append(" min");
                } else {
                    intervalBuilder.append(hours).append(hours > 1 ? " hours" : " hour");
                }
            } else {
               intervalBuilder.append(days).append(" days");
            }

            return intervalBuilder.toString();
        } catch (Exception ex) {
           printStackTrace(ex);
            return null;
        }
    }

    /*
     * Returns spannable string if input text has highlight text else, null is returned
     */
    public static Spannable getSpannableStringForTextIfHighlightIsFound(CharSequence text, CharSequence highlight, int highlightColor) {
        if(text!=null) {
            if (!TextUtils.isEmpty(highlight)) {
                Spannable spannableString = new SpannableString(text);
                // Matching lowercases both strings, so it is case-insensitive, and it highlights
                // only the first occurrence. highlightColor is a color resource id, resolved
                // through App resources.
                int index = text.toString().toLowerCase().indexOf(highlight.toString().toLowerCase());
                if (index >= 0) {
                    spannableString.setSpan(new ForegroundColorSpan(App.instance.getResources().getColor(highlightColor)), index, index + highlight.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    return spannableString;
                }
            }
        }
        // Null text, an empty highlight or no match all return null, not the plain text.
        return null;
    }

    public static void logWithToast(String str){
        if(BuildConfig.DEBUG)
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(App.Companion.getInstance(), str, Toast.LENGTH_LONG).show());
    }

    public static void logWithToast(String str, int color){
        if(BuildConfig.DEBUG)
            new Handler(Looper.getMainLooper()).post(() -> {
                Toast toast = Toast.makeText(App.Companion.getInstance(), str, Toast.LENGTH_LONG);
                View toastView = toast.getView();
                // The toast's view can be null, in which case the toast is shown in its default
                // color.
                if (toastView != null) {
                    TextView toastMessageView = (TextView) toastView.findViewById(android.R.id.message);
                    toastMessageView.setTextColor(color);
                }
                toast.show();
            });
    }

    public static void logContextInherited() {
        if (BuildConfig.DEBUG) {
            // In debug builds this throws to stop the caller at once; with DEBUG false it does
            // nothing.
            throw new IllegalStateException("context is mandatory for verifying lifecycle of this resource/data.");
        }
    }

    public static void logInfo(String message) {
        if (BuildConfig.DEBUG) {
            String tag = "[MyLogInfo]";
            Log.i(tag, message);
        }
    }

    public static void logError(String message, Exception ex) {
        if (BuildConfig.DEBUG) {
            String tag = "[MyLogError]";
            Log.e(tag, message, ex);
        }
    }

    public static void printStackTrace(Throwable exception){
        if(BuildConfig.DEBUG) {
            exception.printStackTrace();
        }
    }

    /**
     * The session's room, with its venue unless that is the primary venue; without a room, the
     * given full-location column.
     */
    public static String getLocation(android.database.Cursor cursor, String fullLocationColumn, String primaryColumn) {
        // The cursor must have room_name, room_id and venue_name columns plus the two named
        // columns; only room_id is checked for emptiness, room only for null.
        String room = cursor.getString(cursor.getColumnIndex("room_name"));
        String roomId = cursor.getString(cursor.getColumnIndex("room_id"));
        if (!TextUtils.isEmpty(roomId) && room != null) {
            String venue = cursor.getString(cursor.getColumnIndex("venue_name"));
            // The primary flag is text, true only for "true" in any case. Room "Hall A" in venue
            // "Center", not primary, gives "Hall A, Center"; if primary or with no venue, just
            // "Hall A".
            boolean primary = "true".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex(primaryColumn)));
            return (venue == null || primary) ? room : room + ", " + venue;
        }
        return cursor.getString(cursor.getColumnIndex(fullLocationColumn));
    }

    public static boolean equals(Object a, Object b){
        return (a == b) || (a != null && b != null && a.equals(b));
    }

    public static int compare(String a, String b){
        // Nulls sort before any string, and two nulls compare equal.
        return (a == b) ?  0 : (a == null) ? -1 : (b == null) ? 1 : a.compareTo(b);
    }

    public static int compareIgnoreCase(String a, String b){
        return (a == b) ?  0 : (a == null) ? -1 : (b == null) ? 1 : a.compareToIgnoreCase(b);
    }

    public static boolean equals(String s1, String s2){
        if(s1 == s2) return true;
        if (s1 == null || s2 == null) return false;
        // A length mismatch settles inequality before the full character comparison.
        if (s1.length() != s2.length()) return false;
        return s1.equals(s2);
    }

    public static String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return str;
        }
        int strLen = str.length();
        // Code points never outnumber chars, so the char length is enough room.
        int[] newCodePoints = new int[strLen]; // cannot be longer than the char array
        int outOffset = 0;

        int oldCodepoint = str.codePointAt(0);
        int newCodePoint = Character.toTitleCase(oldCodepoint);
        // When the first code point is already in title case the same string is returned; "acme"
        // becomes "Acme", and "Acme" comes back as is.
        if (oldCodepoint == newCodePoint) {
            return str;
        } else {
            newCodePoints[outOffset++] = newCodePoint; // copy the first codepoint
        }

        //copy the remaining ones

        for (int i = Character.charCount(oldCodepoint); i < strLen;) {
            oldCodepoint = str.codePointAt(i);
            newCodePoints[outOffset++] = oldCodepoint;
            i += Character.charCount(oldCodepoint);
        }

        return new String(newCodePoints, 0, outOffset);
    }

    /**
     * Breaks str into lines of at most wrapLength characters at matches of wrapOn, a regex that
     * defaults to a single space when blank. A null newLineStr uses the system line separator, and
     * a wrapLength below 1 becomes 1. For example, "The quick brown fox" at 10 with the default
     * gives "The quick", a line break, then "brown fox".
     */
    public static String wrap(String str, int wrapLength, String newLineStr, boolean wrapLongWords, String wrapOn) {
        if(str == null){
            return null;
        }
        if(newLineStr == null){
            newLineStr = System.lineSeparator();
        }
        if(wrapLength < 1){
            wrapLength = 1;
        }
        Pattern patternToWrapOn = Pattern.compile(isBlank(wrapOn)? " " : wrapOn);
        int inputLineLength = str.length();
        int offset = 0;
        StringBuilder wrappedLine = new StringBuilder(inputLineLength + 32);

        while(offset < inputLineLength) {
            int spaceToWrapAt = -1;
            // The window is wrapLength+1 characters so a separator just after the limit can still
            // be a break point.
            Matcher matcher = patternToWrapOn.matcher( str.substring(
                    offset, Math.min(Math.min(offset + wrapLength+1, inputLineLength), inputLineLength)) );
            if( matcher.find() ){
                // A separator at the window start is skipped without output, so lines never begin
                // with one.
                if(matcher.start() == 0){
                    offset += matcher.end();
                    continue;
                } else spaceToWrapAt = matcher.start() + offset;
            }

            // only last line without leading spaces is left
            if(inputLineLength - offset <=wrapLength){ break; }

            // Keeps the last separator in the window, so each line is as long as the limit allows.
            while( matcher.find() ){
                spaceToWrapAt = matcher.start() + offset;
            }

            if( spaceToWrapAt >= offset ){
                // normal case
                wrappedLine.append(str, offset, spaceToWrapAt);
                wrappedLine.append(newLineStr);
                // Skips one character past the break, dropping the separator.
                offset = spaceToWrapAt + 1;

            } else {
                // really long word or URL
                if(wrapLongWords){
                    // wrap really long word one line at a time
                    wrappedLine.append(str, offset, wrapLength + offset);
                    wrappedLine.append(newLineStr);
                    offset += wrapLength;
                } else {
                    // do not wrap really long word, just extend beyond limit
                    matcher = patternToWrapOn.matcher(str.substring(wrapLength + offset));
                    // With long words kept whole, the line runs on to the first separator after
                    // the window; if there is none, the rest of str becomes the last line.
                    if(matcher.find()){ spaceToWrapAt = matcher.start() + offset + wrapLength; }

                    if(spaceToWrapAt >= 0){
                        wrappedLine.append(str, offset, spaceToWrapAt );
                        wrappedLine.append(newLineStr);
                        offset = spaceToWrapAt + 1;
                    } else {
                        wrappedLine.append(str, offset, str.length() );
                        offset = inputLineLength;
                    }
                }
            }
        }

        // Whatever is left in line is short enough to just pass through
        wrappedLine.append(str, offset, str.length());
        return wrappedLine.toString();
    }

    private static boolean isBlank(CharSequence cs) {
        int strLen;
        // Null, empty or all-whitespace counts as blank.
        if (cs == null || (strLen = cs.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * <p>Checks if the value is in the given array.</p>
     *
     * <p>The method returns {@code false} if a {@code null} array
     * is passed in.</p>
     *
     * @param array  the array to search through
     * @param valueToFind  the value to find
     * @return {@code true} if the array contains the object
     */
    public static boolean contains(final Object[] array, final Object valueToFind) {
        if (array == null) {
            return false;
        }
        if (valueToFind == null) {
            for (final Object element : array) {
                if (element == null) {
                    return true;
                }
            }
        } else {
            for (final Object element : array) {
                // valueToFind can not be null here because of the shortcut above
                if (valueToFind.equals(element)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int exifToDegrees(int exifOrientation) {
        // Any other value, including normal, undefined and the flip orientations, maps to 0.
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }
        return 0;
    }

    public static float interpolate(float a, float b, float proportion) {
        // Linear interpolation: a=10, b=20, proportion 0.25 gives 12.5. Proportion is not clamped,
        // so values outside 0 to 1 extrapolate.
        return (a + ((b - a) * proportion));
    }

    public static final class TimeLogger {
        /**
         * Set only by start in debug builds; otherwise it stays 0.
         */
        private long mStartTime;

        public void start() {
            if (BuildConfig.DEBUG) {
                mStartTime = System.currentTimeMillis();
            }
        }

        public String end() {
            return null;
        }
    }
}
