/*
 * Static helpers that build and cache folders under external storage, copy bundled assets into
 * them, validate and convert network and coordinate text, format UTC timestamps, sizes and
 * durations, append change lines to log files, and hand connect strings and descriptions to the
 * comms classes. The cached folder fields are filled when the class loads, each by its own getter.
 * Each getter rebuilds its folder when its field is null or the root folder has vanished.
 * ensureDefaultFiles and the log writers go through these getters, so a deleted root is rebuilt
 * before files are written. The network helpers take octets as decimal strings and parse them with
 * Integer.parseInt, which throws on non-numeric text.
 */
package com.galdetix.android.overwatchplugin.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.galdetix.comms.CommsMapComponent;
import com.galdetix.comms.f_2;
import com.galdetix.coremap.maps.coords.Ellipsoid;
import com.galdetix.coremap.maps.coords.GeoPoint;
import com.galdetix.coremap.maps.coords.MGRSPoint;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OverWatchUtils {
    private static final String TAG = "OverWatchUtils";

    /**
     * These fields are initialized in declaration order at class load, so the folders are created
     * on first use of the class. Each getter tests its own field first, and while that field is
     * still null the test short-circuits, so overWatchDir is not dereferenced before it is set.
     * Once a field is set, its getter returns the cached File as long as the root folder exists,
     * even if its own subfolder was deleted.
     */
    private static File audioAlertFilesDir = getAudioAlertFilesDir();
    private static File videoRecordingsDir = getVideoRecordingsDir();
    private static File snapShotDir = getSnapShotDir();
    private static File crashDir = getCrashDir();
    private static File overWatchDir = getOverWatchDir();
    private static File camera1VideosDir = getCamera1VideosDir();
    private static File camera1SnapShotsDir = getCamera1SnapShotsDir();
    private static File pdfFilesDir = getPdfFilesDir();

    /**
     * Copies the two reference PDFs into the PDF folder and three alert sounds into the audio
     * folder. Each block runs only when its target is missing and reads the asset in 1 KB chunks
     * until read returns -1. Errors are logged, not thrown, and each block has its own try, so a
     * failed asset does not stop the blocks after it. The three sounds share one guard: they are
     * copied only when the klaxon file is missing, so if it exists the beep and chime are not
     * checked.
     */
    public static void ensureDefaultFiles(Resources res) {
        File destFile = null;

        FileOutputStream fos = null;
        InputStream is = null;
        AssetManager assets = res.getAssets();

        String klaxon = "klaxon.mp3";
        String latestOverWatchReference = "OverWatch_ATAK_Plugin_1.0_20_OCT_2024.pdf";

        if (!new File(getPdfFilesDir(), latestOverWatchReference).exists()) {
            try {
                    is = assets.open(latestOverWatchReference);
                    destFile = new File(getPdfFilesDir(), latestOverWatchReference);
                    fos = new FileOutputStream(destFile);

                    // write uses read's count, so the last, shorter chunk adds no stale bytes from
                    // the previous fill.
                    final byte[] buf = new byte[1024];
                    int read;

                    while ((read = is.read(buf)) != -1) {
                        fos.write(buf, 0, read);
                    }

            } catch (FileNotFoundException e) {
                Log.e(TAG, "File Not Found Exception: " + e);
            } catch (IOException e) {
                Log.e(TAG, "Exception copying assets: " + e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Exception closing input stream: " + e);
                    }
                }

                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Exception closing output stream: " + e);
                    }
                }
            }
        }

        String milReferenceFileName = "OverWatch_MIL_SETUP_1.0_20_OCT_2024.pdf";

        // Same copy-if-missing steps as the first PDF, in a separate try so a failure here still
        // lets the sound copies below run.
        if (!new File(getPdfFilesDir(), milReferenceFileName).exists()) {
            try {
                is = assets.open(milReferenceFileName);
                destFile = new File(getPdfFilesDir(), milReferenceFileName);
                fos = new FileOutputStream(destFile);

                final byte[] buf = new byte[1024];
                int read;

                while ((read = is.read(buf)) != -1) {
                    fos.write(buf, 0, read);
                }

            } catch (FileNotFoundException e) {
                Log.e(TAG, "File Not Found Exception: " + e);
            } catch (IOException e) {
                Log.e(TAG, "Exception copying assets: " + e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Exception closing input stream: " + e);
                    }
                }

                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Exception closing output stream: " + e);
                    }
                }
            }
        }

        if (!new File(getAudioAlertFilesDir(), klaxon).exists()) {
            try {
                is = assets.open(klaxon);
                destFile = new File(getAudioAlertFilesDir(), klaxon);
                fos = new FileOutputStream(destFile);

                byte[] buf = new byte[1024];
                int read;

                while ((read = is.read(buf)) != -1) {
                    fos.write(buf, 0, read);
                }

                // Each copy's streams are closed before the next file's are opened.
                is.close();
                fos.close();
                is = assets.open("AnsweringMachineBeep.mp3");
                destFile = new File(getAudioAlertFilesDir(), "answeringMachineBeep.mp3");
                fos = new FileOutputStream(destFile);

                buf = new byte[1024];

                while ((read = is.read(buf)) != -1) {
                    fos.write(buf, 0, read);
                }

                is.close();
                fos.close();
                is = assets.open("ElectronicChime.mp3");
                destFile = new File(getAudioAlertFilesDir(), "electronicChime.mp3");
                fos = new FileOutputStream(destFile);

                buf = new byte[1024];

                while ((read = is.read(buf)) != -1) {
                    fos.write(buf, 0, read);
                }

            } catch (FileNotFoundException e) {
                Log.e(TAG, "File Not Found Exception: " + e);
            } catch (IOException e) {
                Log.e(TAG, "Exception copying assets: " + e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Exception closing input stream: " + e);
                    }
                }

                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Exception closing output stream: " + e);
                    }
                }
            }
        }
    }

    /**
     * Calls six getters for their side effect of creating folders; the Camera1 subfolders are not
     * among them. A getter rebuilds only when its field is null or the root is gone, so a
     * subfolder deleted while the root remains is not remade here; recreateDirectoryStructure
     * forces that.
     */
    public static void ensureDirectoryStructure() {
        getOverWatchDir();
        getCrashDir();
        getSnapShotDir();
        getVideoRecordingsDir();
        getAudioAlertFilesDir();
        getPdfFilesDir();
    }

    /**
     * Absolute difference of a and b; when the values are equal, or either is NaN so that both
     * comparisons are false, the result is 0.0.
     */
    private static double findDelta(double a, double b) {
        if (a > b)
            return a - b;
        else if (a < b)
            return b - a;
        else
            return 0.0;
    }

    /**
     * Builds a dotted address from the IP's first three octets and the mask's octets 1 and 2.
     * Octet 0 is copied as is, octets 1 and 2 get every bit the mask leaves clear set, and the
     * last octet is always 255. Both arrays need at least three numeric entries, otherwise an
     * index or number-format exception escapes.
     */
    public static String getBroadcastAddress(String[] ipAddressOctet, String[] subnetMaskOctet) {
        String ipOctet1 = ipAddressOctet[1];
        String ipOctet2 = ipAddressOctet[2];

        String subnetMaskOctet1 = subnetMaskOctet[1];
        String subnetMaskOctet2 = subnetMaskOctet[2];

        // ~ on the parsed int also sets all bits above the mask byte, so & 0xFF keeps only the
        // inverted low byte. Example: mask octet 240 gives 15, and IP octet 37 | 15 gives 47; mask
        // octet 255 gives 0, so the IP octet stays unchanged.
        String broadcastOctet1 = Integer.toString(Integer.parseInt(ipOctet1) | ((~(Integer.parseInt(subnetMaskOctet1))) & 0xFF));
        String broadcastOctet2 = Integer.toString(Integer.parseInt(ipOctet2) | ((~(Integer.parseInt(subnetMaskOctet2))) & 0xFF));

        return ipAddressOctet[0] + "." + broadcastOctet1 + "." + broadcastOctet2 + "." + "255";
    }

    /**
     * Returns the AudioAlertFiles folder under the root. The path is rebuilt from external
     * storage, and mkdirs, which also creates missing parents, is called when the field is null or
     * the root no longer exists. The File is returned whether or not mkdirs succeeded.
     */
    public static File getAudioAlertFilesDir() {
        if (audioAlertFilesDir == null || !overWatchDir.exists()) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            StringBuilder pathBuilder = new StringBuilder(path);
            pathBuilder.append(File.separator).append("atak").append(File.separator).append("tools").append(File.separator)
                    .append("OverWatch").append(File.separator).append("AudioAlertFiles");
            audioAlertFilesDir = new File(pathBuilder.toString());

            Log.d(TAG, "creating directory");
            audioAlertFilesDir.mkdirs();
        }

        return audioAlertFilesDir;
    }

    /**
     * Initial bearing in degrees from point A to point B, with ThetaA and ThetaB used as latitudes
     * and LA and LB as longitudes, all given in degrees. The formula uses the unsigned longitude
     * difference, so atan2 gives an angle from north with no side; the sign is set afterwards by
     * comparing the longitudes.
     */
    public static double findBearingBetweenTwoLatLongs(double ThetaA, double LA, double ThetaB, double LB) {
        double x, y, beta, deltaL;

        Log.d(TAG, "ThetaA: " + ThetaA);
        Log.d(TAG, "LA: " + LA);
        Log.d(TAG, "ThetaB: " + ThetaB);
        Log.d(TAG, "LB: " + LB);

        ThetaA = Math.toRadians(ThetaA);
        LA = Math.toRadians(LA);
        ThetaB = Math.toRadians(ThetaB);
        LB = Math.toRadians(LB);

        Log.d(TAG, "\nradThetaA: " + ThetaA);
        Log.d(TAG, "radLA: " + LA);
        Log.d(TAG, "radThetaB: " + ThetaB);
        Log.d(TAG, "radLB: " + LB);

        // With latitudes in range and deltaL at most pi, x is never negative. lonComparison
        // records which longitude is larger, so the side can be restored after atan2.
        deltaL = findDelta(LA, LB);
        int lonComparison = Double.compare(LA, LB);

        Log.d(TAG, "\nDeltaL: " + deltaL);

        x = Math.cos(ThetaB) * Math.sin(deltaL);
        Log.d(TAG, "\nX: " + x);

        y = (Math.cos(ThetaA) * Math.sin(ThetaB)) - (Math.sin(ThetaA) * Math.cos(ThetaB) * Math.cos(deltaL));
        Log.d(TAG, "\nY: " + y);

        double betaRadians = Math.atan2(x, y);
        Log.d(TAG, "\nradBeta: " + betaRadians);

        // If B's longitude is equal to or above A's, the angle stays positive; otherwise it is
        // negated, so results run from -180 to 180. Example: A at 0,0 and B at 0,90 give deltaL
        // pi/2, x 1, y 0 and atan2 pi/2, so 90. With B at 0,-90 the same angle is negated to -90.
        if (lonComparison <= 0)
            beta = Math.toDegrees(betaRadians);
        else
            beta = Math.toDegrees(betaRadians * -1);

        Log.d(TAG, "\nBeta: " + beta);

        return beta;
    }

    /**
     * Camera1 folder inside SnapShots, rebuilt by the same rule as the other folder getters;
     * mkdirs also creates SnapShots if it is missing.
     */
    public static File getCamera1SnapShotsDir() {
        if (camera1SnapShotsDir == null || !overWatchDir.exists()) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            StringBuilder pathBuilder = new StringBuilder(path);
            pathBuilder.append(File.separator).append("atak").append(File.separator).append("tools").append(File.separator)
                    .append("OverWatch").append(File.separator).append("SnapShots").append(File.separator).append("Camera1");
            camera1SnapShotsDir = new File(pathBuilder.toString());

            Log.d(TAG, "creating snapshots camera 1 directory");
            camera1SnapShotsDir.mkdirs();
        }

        return camera1SnapShotsDir;
    }

    /**
     * Camera1 folder inside VideoRecordings, cached by the same rule; ensureDirectoryStructure
     * does not call this getter.
     */
    public static File getCamera1VideosDir() {
        if (camera1VideosDir == null || !overWatchDir.exists()) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            StringBuilder pathBuilder = new StringBuilder(path);
            pathBuilder.append(File.separator).append("atak").append(File.separator).append("tools").append(File.separator)
                    .append("OverWatch").append(File.separator).append("VideoRecordings").append(File.separator).append("Camera1");
            camera1VideosDir = new File(pathBuilder.toString());

            Log.d(TAG, "creating camera1 videos directory");
            camera1VideosDir.mkdirs();
        }

        return camera1VideosDir;
    }

    /**
     * Folder named Crash Logs under the root, with a space in its name; same null-or-root-missing
     * rule.
     */
    public static File getCrashDir() {
        if (crashDir == null || !overWatchDir.exists()) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            StringBuilder pathBuilder = new StringBuilder(path);
            pathBuilder.append(File.separator).append("atak").append(File.separator).append("tools").append(File.separator)
                    .append("OverWatch").append(File.separator).append("Crash Logs");
            crashDir = new File(pathBuilder.toString());

            Log.d(TAG, "creating directory");
            crashDir.mkdirs();
        }

        return crashDir;
    }

    /**
     * Keeps the first three dot-separated octets and appends the fixed hosts 50 and 75, so octets
     * a.b.c.d yield a.b.c.50 and a.b.c.75. The last octet and any mask are ignored. Input with
     * fewer than three octets throws ArrayIndexOutOfBoundsException.
     */
    public static String[] getDHCPRange(String ipAddress) {
        String[] adrOctets = ipAddress.split("\\.");

        StringBuilder ipBuilder = new StringBuilder();
        ipBuilder.append(adrOctets[0]);
        ipBuilder.append(".");
        ipBuilder.append(adrOctets[1]);
        ipBuilder.append(".");
        ipBuilder.append(adrOctets[2]);
        ipBuilder.append(".");

        String startRange = ipBuilder.toString() + "50";
        String endRange = ipBuilder.toString() + "75";

        return new String[] {startRange, endRange};
    }

    /**
     * Current UTC date as eight digits, year then month then day. The formatter's time zone, not
     * the Calendar's, decides the printed fields, which is why it is set to GMT.
     */
    public static String getDate() {
        TimeZone tz = TimeZone.getTimeZone("GMT");
        Calendar calendar = Calendar.getInstance(tz);
        Date date = calendar.getTime();
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMdd");
        dateTimeFormat.setTimeZone(tz);

        return dateTimeFormat.format(date);
    }

    /**
     * Current UTC date and time to the millisecond, with underscores between the time fields, so
     * the text has no colons. The fixed-width fields make plain text order match time order.
     */
    public static String getDateTime() {
        TimeZone tz = TimeZone.getTimeZone("GMT");
        Calendar calendar = Calendar.getInstance(tz);
        Date date = calendar.getTime();
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss_SSS");
        dateTimeFormat.setTimeZone(tz);

        return dateTimeFormat.format(date);
    }

    /**
     * Expects an unspaced 15-character MGRS string: 3 characters of grid zone, 2 of square, then 5
     * digits each of easting and northing. Shorter input throws StringIndexOutOfBoundsException,
     * and characters past 15 are ignored. It decodes on WGS 84, converts through UTM and returns
     * latitude then longitude. The spaced text from getMGRS must have its spaces removed before it
     * is passed here.
     */
    public static double[] getLatLonFromMGRS(String mgrs) {
        String gzd = mgrs.substring(0, 3);
        String square = mgrs.substring(3,5);
        String easting = mgrs.substring(5,10);
        String northing = mgrs.substring(10,15);

        MGRSPoint mgrsPoint = MGRSPoint.decode(gzd,square,easting,northing,Ellipsoid.WGS_84,null);
        GeoPoint gp = mgrsPoint.toUTMPoint(null).toGeoPoint();

        return new double[] {gp.getLatitude(), gp.getLongitude()};
    }

    /**
     * Parses both strings as doubles, so non-numeric text throws NumberFormatException. It then
     * cuts the point's text into the same 3-2-5-5 groups joined by single spaces; the cuts assume
     * that text is at least 15 characters long.
     */
    public static String getMGRS(String latitude, String longitude) {
        MGRSPoint mgrs = new MGRSPoint(Double.parseDouble(latitude), Double.parseDouble(longitude));

        String mgrsString = mgrs.toString();

        StringBuilder builder = new StringBuilder();
        builder.append(mgrsString.substring(0, 3));
        builder.append(" ");
        builder.append(mgrsString.substring(3,5));
        builder.append(" ");
        builder.append(mgrsString.substring(5,10));
        builder.append(" ");
        builder.append(mgrsString.substring(10,15));

        return builder.toString();
    }

    /**
     * The root folder. Unlike the other getters, it tests its own existence, and every other
     * getter's rebuild test looks at this folder.
     */
    public static File getOverWatchDir() {
        if (overWatchDir == null || !overWatchDir.exists()) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            StringBuilder pathBuilder = new StringBuilder(path);
            pathBuilder.append(File.separator).append("atak").append(File.separator).append("tools").append(File.separator)
                    .append("OverWatch");
            overWatchDir = new File(pathBuilder.toString());

            Log.d(TAG, "creating directory");
            overWatchDir.mkdirs();
        }

        return overWatchDir;
    }

    /**
     * PdfFiles folder that receives the reference PDFs from ensureDefaultFiles; same rebuild rule.
     */
    public static File getPdfFilesDir() {
        if (pdfFilesDir == null || !overWatchDir.exists()) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            StringBuilder pathBuilder = new StringBuilder(path);
            pathBuilder.append(File.separator).append("atak").append(File.separator).append("tools").append(File.separator)
                    .append("OverWatch").append(File.separator).append("PdfFiles");
            pdfFilesDir = new File(pathBuilder.toString());

            Log.d(TAG, "creating PDF directory");
            pdfFilesDir.mkdirs();
        }

        return pdfFilesDir;
    }

    /**
     * Human-readable size. exp is the power of the unit found from the ratio of logarithms, and
     * its prefix letter comes from a six-letter list, which reaches the exa range of a long.
     * Example: 1536 with si false gives unit 1024, exp 1, prefix K and 1.5 KB; with si true it
     * gives 1.5 kB. Values below the unit, negatives included, print as plain bytes. String.format
     * uses the default locale, so the decimal mark can be a comma.
     */
    public static String getSizeString(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;

        if (bytes < unit)
            return bytes + " B";

        int exp = (int) (Math.log(bytes) / Math.log(unit));
        char pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1);

        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), Character.toString(pre));
    }

    /**
     * SnapShots folder; the Camera1 snapshots getter nests its folder inside this path.
     */
    public static File getSnapShotDir() {
        if (snapShotDir == null || !overWatchDir.exists()) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            StringBuilder pathBuilder = new StringBuilder(path);
            pathBuilder.append(File.separator).append("atak").append(File.separator).append("tools").append(File.separator)
                    .append("OverWatch").append(File.separator).append("SnapShots");
            snapShotDir = new File(pathBuilder.toString());

            Log.d(TAG, "creating directory");
            snapShotDir.mkdirs();
        }

        return snapShotDir;
    }

    /**
     * Network address made by ANDing each of the four IP octets with the matching mask octet; both
     * arrays need four numeric entries. Example: IP octet 37 with mask octet 240 gives 32, while
     * mask octets of 255 or 0 keep or clear an IP octet.
     */
    public static String getSubnetAddress(String[] ipAddressOctet, String[] subnetOctet) {
        String ipOutOctet0 = Integer.toString(Integer.parseInt(ipAddressOctet[0]) & Integer.parseInt(subnetOctet[0]));
        String ipOutOctet1 = Integer.toString(Integer.parseInt(ipAddressOctet[1]) & Integer.parseInt(subnetOctet[1]));
        String ipOutOctet2 = Integer.toString(Integer.parseInt(ipAddressOctet[2]) & Integer.parseInt(subnetOctet[2]));
        String ipOutOctet3 = Integer.toString(Integer.parseInt(ipAddressOctet[3]) & Integer.parseInt(subnetOctet[3]));

        StringBuilder subnetAddressBuilder = new StringBuilder();

        subnetAddressBuilder.append(ipOutOctet0).append(".").append(ipOutOctet1).append(".").append(ipOutOctet2).append(".").append(ipOutOctet3);

        return subnetAddressBuilder.toString();
    }

    /**
     * Same result as getSubnetAddress under a second name.
     */
    public static String getNetworkAddress(String[] ipAddressOctet, String[] subnetOctet) {
        return getSubnetAddress(ipAddressOctet, subnetOctet);
    }

    /**
     * Current UTC time of day with colons, written after getDate in the log lines below.
     */
    public static String getTime() {
        TimeZone tz = TimeZone.getTimeZone("GMT");
        Calendar calendar = Calendar.getInstance(tz);
        Date date = calendar.getTime();
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("HH:mm:ss");
        dateTimeFormat.setTimeZone(tz);

        return dateTimeFormat.format(date);
    }

    /**
     * VideoRecordings folder; parent of the Camera1 videos folder.
     */
    public static File getVideoRecordingsDir() {
        if (videoRecordingsDir == null || !overWatchDir.exists()) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            StringBuilder pathBuilder = new StringBuilder(path);
            pathBuilder.append(File.separator).append("atak").append(File.separator).append("tools").append(File.separator)
                    .append("OverWatch").append(File.separator).append("VideoRecordings");
            videoRecordingsDir = new File(pathBuilder.toString());

            Log.d(TAG, "creating directory");
            videoRecordingsDir.mkdirs();
        }

        return videoRecordingsDir;
    }

    /**
     * Accepts prefix lengths 8 through 24 inclusive, the same range cidrToNetmask maps. Text that
     * is not an integer throws NumberFormatException rather than returning false.
     */
    public static boolean isValidCIDR(String cidr) {
        int cidrInt = Integer.parseInt(cidr);

        return cidrInt > 7 && cidrInt < 25;
    }

    /**
     * Dotted IPv4 check: each of the four octets must be 0 to 255 in up to three digits, so
     * leading zeros such as 010 pass. The ^ and $ anchors make find act as a full match. The
     * pattern is compiled on every call.
     */
    public static boolean isValidIpAddress(String ipAddress) {
        String ipRegex = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
        Pattern pattern = Pattern.compile(ipRegex);
        Matcher matcher = pattern.matcher(ipAddress);

        return matcher.find();
    }

    /**
     * The number in a coordinate's text (what is not a digit, "-" or "." is dropped), or null where
     * there is none: no location yet (a radio never checked), or e.g. "-." while "-.5" is typed.
     */
    private static Double parseCoordinate(String coordinate) {
        if (coordinate == null) {
            return null;
        }
        try {
            return Double.parseDouble(coordinate.replaceAll("[^-\\d.]+", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean isValidLatitude(String latitude) {
        Double latitudeDouble = parseCoordinate(latitude);

        // The negated comparisons give an inclusive range, so -90 and 90 are both valid. A null
        // from parseCoordinate fails first, so unparseable text returns false instead of throwing.
        return latitudeDouble != null && !(latitudeDouble < -90) && !(latitudeDouble > 90);
    }

    public static boolean isValidLongitude(String longitude) {
        Double longitudeDouble = parseCoordinate(longitude);

        // Same inclusive check for -180 to 180; a value such as 200 fails.
        return longitudeDouble != null && !(longitudeDouble < -180) && !(longitudeDouble > 180);
    }

    /**
     * The first octet must be 224 to 239. The other three must be 0 to 255 written without leading
     * zeros, so 01 fails here even though isValidIpAddress accepts it.
     */
    public static boolean isValidMulticastIpAddress(String ipAddress) {
        String multicastIpRegex = "^2(?:2[4-9]|3\\d)(?:\\.(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]\\d?|0)){3}$";
        Pattern pattern = Pattern.compile(multicastIpRegex);
        Matcher matcher = pattern.matcher(ipAddress);

        return matcher.find();
    }

    /**
     * Accepts 0 through 65535. Any one to four digits pass, leading zeros included, while the
     * five-digit branches stop at 65535, so 65536 fails.
     */
    public static boolean isValidPort(String port) {
        String portRegex = "^([0-9]{1,4}|[1-5][0-9]{4}|6[0-4][0-9]{3}|65[0-4][0-9]{2}|655[0-2][0-9]|6553[0-5])$";
        Pattern pattern = Pattern.compile(portRegex);
        Matcher matcher = pattern.matcher(port);

        return matcher.find();
    }

    /**
     * Nulls every cached folder so each getter rebuilds its path from the current external storage
     * and runs mkdirs. This also restores a subfolder that was deleted while the root remained.
     * With all fields null, each getter short-circuits before touching overWatchDir, and the root
     * is set again for later calls.
     */
    public static void recreateDirectoryStructure() {
        audioAlertFilesDir = null;
        videoRecordingsDir = null;
        snapShotDir = null;
        crashDir = null;
        overWatchDir = null;
        camera1VideosDir = null;
        camera1SnapShotsDir = null;
        pdfFilesDir = null;

        getOverWatchDir();
        getAudioAlertFilesDir();
        getVideoRecordingsDir();
        getSnapShotDir();
        getCrashDir();
        getCamera1VideosDir();
        getCamera1SnapShotsDir();
        getPdfFilesDir();
    }

    /**
     * Deletes depth first: children go before their directory, because a directory must be empty
     * for delete to succeed. A path that does not exist returns at once, and the delete results
     * are not checked.
     */
    public static void recursiveDelete(File d) {
        if (!d.exists()) return;
        if (d.isDirectory()) {
            for (File child : d.listFiles()) {
                recursiveDelete(child);
            }
        }
        d.delete();
    }

    /**
     * Appends one line of UTC date, time, a label and the address to board_changes_log.txt in the
     * root folder; append mode keeps earlier lines. getOverWatchDir rebuilds the root first if it
     * was removed. Write failures are logged and swallowed.
     */
    public static void writeIPAddressToLog(String ipAddress) {
        File boardChangesLog = new File(getOverWatchDir(), "board_changes_log.txt");
        FileWriter fw = null;
        try {
            fw = new FileWriter(boardChangesLog, true);
            fw.append(getDate()).append(" ").append(getTime()).append(" ").append("IP Address - ").append(ipAddress).append("\n");
        } catch (IOException e) {
            Log.e(TAG, "Error while saving ipaddress to log: " + e);
        } finally {
            if (fw != null) {
                try {
                    fw.flush();
                    fw.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error while trying to close the file: " + e);
                }
            }
        }
    }

    /**
     * Writes to the same board_changes_log.txt as writeIPAddressToLog, with a netmask label, so
     * both kinds of change interleave in time order.
     */
    public static void writeNetmaskToLog(String netmask) {
        File boardChangesLog = new File(getOverWatchDir(), "board_changes_log.txt");
        FileWriter fw = null;
        try {
            fw = new FileWriter(boardChangesLog, true);
            fw.append(getDate()).append(" ").append(getTime()).append(" ").append("NetmaskIP Address - ").append(netmask).append("\n");
        } catch (IOException e) {
            Log.e(TAG, "Error while saving netmask to log: " + e);
        } finally {
            if (fw != null) {
                try {
                    fw.flush();
                    fw.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error while trying to close the file: " + e);
                }
            }
        }
    }

    /**
     * Appends one UTC date and time line to password_log.txt in the root folder on each call.
     */
    public static void writePasswordToLog(String password) {
        File passwordLog = new File(getOverWatchDir(), "password_log.txt");
        FileWriter fw = null;
        try {
            fw = new FileWriter(passwordLog, true);
            // The log is a file on shared storage, so it tells of the change, not the password.
            fw.append(getDate()).append(" ").append(getTime()).append(" ").append("Password - changed").append("\n");
        } catch (IOException e) {
            Log.e(TAG, "Error while saving password to log: " + e);
        } finally {
            if (fw != null) {
                try {
                    fw.flush();
                    fw.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error while trying to close the file: " + e);
                }
            }
        }
    }

    /**
     * Maps prefix lengths 8 to 24 to dotted masks; any other text, including 25 or a zero-padded
     * number, returns an empty string. Example: 20 is 8+8+4 set bits, so the third octet has its
     * top four bits set, 128+64+32+16 = 240.
     */
    public static String cidrToNetmask(String CIDR) {
        String netmask = "";

        switch (CIDR) {
            case "9":
                netmask = "255.128.0.0";
                break;
            case "8":
                netmask = "255.0.0.0";
                break;
            case "24":
                netmask = "255.255.255.0";
                break;
            case "23":
                netmask = "255.255.254.0";
                break;
            case "22":
                netmask = "255.255.252.0";
                break;
            case "21":
                netmask = "255.255.248.0";
                break;
            case "20":
                netmask = "255.255.240.0";
                break;
            case "19":
                netmask = "255.255.224.0";
                break;
            case "18":
                netmask = "255.255.192.0";
                break;
            case "17":
                netmask = "255.255.128.0";
                break;
            case "16":
                netmask = "255.255.0.0";
                break;
            case "15":
                netmask = "255.254.0.0";
                break;
            case "14":
                netmask = "255.252.0.0";
                break;
            case "13":
                netmask = "255.248.0.0";
                break;
            case "12":
                netmask = "255.240.0.0";
                break;
            case "11":
                netmask = "255.224.0.0";
                break;
            case "10":
                netmask = "255.192.0.0";
                break;
        }

        return netmask;
    }

    /**
     * Inverse of cidrToNetmask over the same 17 masks; any other text, such as a mask with spaces,
     * returns an empty string.
     */
    public static String netmaskToCIDR(String netmask) {
        String CIDR = "";

        switch (netmask) {
            case "255.128.0.0":
                CIDR = "9";
                break;
            case "255.0.0.0":
                CIDR = "8";
                break;
            case "255.255.255.0":
                CIDR = "24";
                break;
            case "255.255.254.0":
                CIDR = "23";
                break;
            case "255.255.252.0":
                CIDR = "22";
                break;
            case "255.255.248.0":
                CIDR = "21";
                break;
            case "255.255.240.0":
                CIDR = "20";
                break;
            case "255.255.224.0":
                CIDR = "19";
                break;
            case "255.255.192.0":
                CIDR = "18";
                break;
            case "255.255.128.0":
                CIDR = "17";
                break;
            case "255.255.0.0":
                CIDR = "16";
                break;
            case "255.254.0.0":
                CIDR = "15";
                break;
            case "255.252.0.0":
                CIDR = "14";
                break;
            case "255.248.0.0":
                CIDR = "13";
                break;
            case "255.240.0.0":
                CIDR = "12";
                break;
            case "255.224.0.0":
                CIDR = "11";
                break;
            case "255.192.0.0":
                CIDR = "10";
                break;
        }

        return CIDR;
    }

    /**
     * Builds a Bundle holding the connect string, the description and enabled set to true, and
     * hands it, keyed by the connect string, to a new f_2 built on ctx.
     */
    public static void addInputMethod(Context ctx, String connectString, String description) {
        f_2 inputMethods = new f_2(ctx);
        Bundle inputConfig = new Bundle();
        inputConfig.putString("connectString", connectString);
        inputConfig.putString("description", description);
        inputConfig.putBoolean("enabled", true);

        inputMethods.a(connectString, inputConfig);
    }

    /**
     * Passes the previous connect string to CommsMapComponent.c().a, then adds the new entry
     * exactly as addInputMethod does. When the connect string is unchanged, the same value goes to
     * both calls.
     */
    public static void editInputMethod(Context ctx, String previousConnectString, String connectString, String description) {
        CommsMapComponent.c().a(previousConnectString);
        f_2 inputMethods = new f_2(ctx);
        Bundle inputConfig = new Bundle();
        inputConfig.putString("connectString", connectString);
        inputConfig.putString("description", description);
        inputConfig.putBoolean("enabled", true);

        inputMethods.a(connectString, inputConfig);
    }

    /**
     * Formats a duration as zero-padded hours, minutes and seconds. Minutes and seconds wrap at
     * 60, but hours do not wrap at 24. Example: 3,723,000 ms is 1 h, 62 min % 60 = 2 and 3723 s %
     * 60 = 3, giving 01h:02m:03s; 100 or more hours prints three digits.
     */
    public static String convertMillisecondsToHoursMinutesSeconds(long milliseconds) {
        return String.format("%02dh:%02dm:%02ds",
                TimeUnit.MILLISECONDS.toHours(milliseconds),
                TimeUnit.MILLISECONDS.toMinutes(milliseconds) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) % TimeUnit.MINUTES.toSeconds(1));
    }
}
