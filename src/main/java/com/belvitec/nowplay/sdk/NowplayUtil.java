/*
 * Static helpers shared across the SDK: a checksum test for 32-character app keys,
 * GZIP-plus-Base64 packing and unpacking of text exchanged with the server, connectivity checks,
 * log file lookup and reading under the app's files directory, and parsing of raw Bluetooth LE
 * scan records into NowplayBeacon objects. The class holds no state of its own.
 * getBeaconFromscanRecord is the only caller of the private byte helpers: unsignedByteToInt for
 * lengths and numbers, byteToHex2 for Eddystone IDs, and decodeScheme with decodeByteToURL, which
 * calls decodeURL per byte, to rebuild URLs. The packing and log-reading helpers catch exceptions
 * and return an empty or partial string instead of throwing.
 */
package com.belvitec.nowplay.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import com.belvitec.nowplay.sdk.beacon.NowplayBeacon;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NowplayUtil {

    // Advertising data types and Eddystone frame types
    static final int MANUFACTURER_SPECIFIC_DATA = 0xff;
    static final int EDDYSTONE_SERVICE_DATA = 0xfe;
    /**
     * Frame types are compared against the signed frame byte; both values are below 0x80, so the
     * sign makes no difference.
     */
    static final int EDDYSTONE_UID_FRAME_TYPE = 0x00;
    static final int EDDYSTONE_URL_FRAME_TYPE = 0x10;

    /**
     * Accepts only 32-character keys, read as four groups of eight. The positions in the reference
     * string of a group's first seven characters are XORed together, and the eighth character must
     * equal the reference character at that XOR modulo 32. The running value resets after each
     * group, so groups are checked independently. Any mismatch returns false at once, and a key of
     * another length returns false without checking. The key must not be null.
     */
    public static boolean validateAppKey(String key) {

        boolean isValid = false;
        int key_length = 32;
        int key_unit_length = 8;
        String buffer = "Ci1ZydHm7A2Gx5D4UlJ6wtNcSavVgFunojPsfRLzWqeb8BMT9r30OhIkEKYQpX";

        if (key.length() == key_length) {
            int tmp = 0;
            for (int i = 0; i < key_length; i++) {
                // With zero-based positions, the check characters are at positions 7, 15, 23 and
                // 31.
                if ((i + 1) % key_unit_length == 0) {
                    if (key.charAt(i) != buffer.charAt(tmp % key_length))
                        return isValid;
                    else
                        tmp = 0;
                } else {
                    int idx = buffer.indexOf(key.charAt(i));
                    tmp = tmp ^ idx;
                }
            }
            isValid = true;
        }
        return isValid;
    }

    /**
     * GZIP-compresses the UTF-8 bytes and returns them as single-line Base64, since NO_WRAP adds
     * no line breaks. Null or empty input, or any exception, yields an empty string.
     * DecryptResponse reads this same format back.
     */
    public static String EncryptActivity(String str) {

        String result = "";

        if (str == null || str.length() == 0) {
            return result;
        }

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(str.getBytes("UTF-8"));
            // close writes the GZIP trailer. Taking the bytes before it would give an incomplete
            // stream.
            gzip.close();
            result = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);

        } catch (Exception e) {

            Log.e("debug", "error : " + e.getMessage());
        }
        return result;
    }

    /**
     * Performs exactly the same packing as EncryptActivity and gives the same output for the same
     * input.
     */
    public static String Encrypt(String str) {

        String result = "";

        if (str == null || str.length() == 0) {
            return result;
        }

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(str.getBytes("UTF-8"));
            gzip.close();
            result = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);

        } catch (Exception e) {

            Log.e("debug", "error : " + e.getMessage());
        }
        return result;
    }

    public static String EncryptLogs(String str, String meta) {

        String result = "";
        return result;
    }

    /**
     * Reverses the packing: Base64 decode, then GUNZIP, then UTF-8 text. Lines are joined with
     * their line breaks removed, so "a\nb" comes back as "ab". Null, empty or undecodable input
     * returns an empty string, because result is set only after the whole stream has been read.
     */
    public static String DecryptResponse(String str) {

        String result = "";

        if (str == null || str.length() == 0) {
            return result;
        }

        try {

            byte[] bytes = Base64.decode(str.getBytes("UTF-8"), Base64.NO_WRAP);

            GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(bytes));

            BufferedReader bf = new BufferedReader(new InputStreamReader(gis, "UTF-8"));

            String outStr = "";
            String line;

            while ((line = bf.readLine()) != null) {

                outStr += line;
            }

            result = outStr;

        } catch (Exception e) {

            Log.e("debug", "e : " + e.getMessage());
        }
        return result;
    }

    /**
     * True when getActiveNetworkInfo returns any object; its connected state and type are not
     * checked.
     */
    protected static boolean isNetwork(Context context) {

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null;
    }

    /**
     * Looks only at the Wi-Fi network entry's connected flag; other network types are ignored.
     */
    protected static boolean isWifi(Context context) {

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return netInfo.isConnected();
    }

    public static String getLogDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/logs";
    }

    public static String getTimezone() {
        return TimeZone.getDefault().getID();
    }


    /**
     * Returns the name of a file in dirPath that shares the first 11 characters of fileName. For
     * example, fileName "abcdefghijk_2.log" returns an existing "abcdefghijk_1.log". The first
     * match in File.list order wins, and that order is not guaranteed. With no match, fileName is
     * returned unchanged; a null or empty fileName gives an empty string. dirPath must be an
     * existing directory, and every compared name needs at least 11 characters, or list or
     * substring throws.
     */
    public static String getSaveLogFile(String dirPath, String fileName) {

        String result = fileName;
        if (fileName != null && !fileName.isEmpty() && fileName != "") {
            File f = new File(dirPath);
            String[] fList = f.list();
            if (fList.length > 0) {
                for (int i = 0; i < fList.length; i++) {
                    if (fList[i].substring(0, 11).equals(fileName.substring(0, 11))) {
                        result = fList[i];
                        break;
                    }
                }
            }
        } else {
            result = "";
        }
        return result;
    }

    /**
     * Writes a header line and then the file's lines, one by one, to the debug log. A missing or
     * unreadable file is silently ignored.
     */
    public static void readLogFile(String filePathName) {

        File f = new File(filePathName);

        try {
            FileInputStream fis = new FileInputStream(f);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis));
            String temp = "";

            Log.d("debug", "NP Log : ");
            while ((temp = bufferedReader.readLine()) != null) {
                Log.d("debug", temp);
            }
            bufferedReader.close();

        } catch (Exception e) {
        }
    }

    /**
     * Returns the whole file as one string with the line breaks removed. On a read error it
     * returns the lines appended before the failure, or an empty string if the file could not be
     * opened.
     */
    public static String readLogFileToString(String filePathName) {

        File f = new File(filePathName);
        StringBuffer logs = new StringBuffer();

        try {
            FileInputStream fis = new FileInputStream(f);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis));
            String temp = "";
            while ((temp = bufferedReader.readLine()) != null) {
                logs.append(temp);
            }
            bufferedReader.close();
        } catch (Exception e) {
        }

        return logs.toString();
    }


    /**
     * Returns the file's last line. A line with a comma after its first character is kept whole;
     * any other line loses its first character, so "#abc" becomes "abc". An empty last line makes
     * substring throw, and the catch then returns the line kept before it.
     */
    public static String readLastLogLine(String filePathName) {

        File f = new File(filePathName);
        String temp = "";
        String lastLine = "";
        try {
            FileInputStream fis = new FileInputStream(f);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis));

            while ((temp = bufferedReader.readLine()) != null) {
                if (temp.indexOf(",") > 0) {
                    lastLine = temp;
                } else {

                    lastLine = temp.substring(1);
                }
            }
            bufferedReader.close();

        } catch (Exception e) {
        }

        return lastLine;
    }


    /**
     * Walks the advertising record until it reaches the first manufacturer-specific block (16-byte
     * UUID, then big-endian major and minor) or Eddystone block (UID or URL frame), and stops
     * there whether or not that block decodes. It returns a manufacturer-data beacon when uid,
     * major and minor were all read, an Eddystone beacon when a UID or URL frame was decoded, and
     * null otherwise. Any failed bounds check ends the walk early.
     */
    public static NowplayBeacon getBeaconFromscanRecord(byte[] scanRecord) {
        String uid = "";
        String url = "";
        int major = -1;
        int minor = -1;
        String ns = "";
        String ins = "";

        int startByte = 0;
        int eddystoneType = -1;
        loop:
        while (startByte < scanRecord.length) {
            int length = scanRecord[startByte];
            if (length == 0 || startByte + 1 >= scanRecord.length)
                break;
            // ++startByte moves onto the type byte, and every offset below counts from there.
            int type = unsignedByteToInt(scanRecord[++startByte]);
            switch (type) {
                case MANUFACTURER_SPECIFIC_DATA:
                    // Needs bytes up to startByte+24: the UUID at +5..+20, major at +21,+22 and
                    // minor at +23,+24. With the type byte at index 6, the UUID is bytes 11 to 26
                    // and minor ends at 30, so the record must hold at least 31 bytes.
                    if (startByte + 24 >= scanRecord.length)
                        break loop;
                    for (int u_id = startByte + 5; u_id <= startByte + 20; u_id++) {
                        uid += String.format("%02X", scanRecord[u_id]);
                    }
                    startByte += 21;
                    // Big-endian: bytes 0x01 and 0x02 give 1*256+2 = 258.
                    major = unsignedByteToInt(scanRecord[startByte]) * 256 +
                            unsignedByteToInt(scanRecord[++startByte]);
                    minor = unsignedByteToInt(scanRecord[++startByte]) * 256 +
                            unsignedByteToInt(scanRecord[++startByte]);
                    break loop;
                case EDDYSTONE_SERVICE_DATA:
                    if (startByte + 5 >= scanRecord.length)
                        break loop;
                    int Etype = scanRecord[startByte + 5];
                    switch (Etype) {
                        case EDDYSTONE_UID_FRAME_TYPE:
                            // The namespace is the 10 bytes at +7..+16 and the instance the 6
                            // bytes at +17..+22, both hex-encoded. This check lets the record end
                            // exactly after the instance.
                            if (startByte + 23 > scanRecord.length)
                                break loop;
                            eddystoneType = NowplayBeacon.eddystone_uid_Type;
                            ns = byteToHex2(Arrays.copyOfRange(scanRecord, startByte + 7, startByte + 17));
                            ins = byteToHex2(Arrays.copyOfRange(scanRecord, startByte + 17, startByte + 23));
                            break loop;
                        case EDDYSTONE_URL_FRAME_TYPE:
                            // Unlike the UID frame, the URL frame is read from fixed record
                            // positions, not relative to startByte. Byte 7 gives the length, byte
                            // 13 the scheme, and the encoded URL starts at byte 14.
                            if (scanRecord.length <= 13)
                                break loop;
                            // Example: byte 7 holding 12 gives len 6, so bytes 14 to 19 are
                            // decoded, and the guard needs at least 20 bytes.
                            int len = (scanRecord[7] - 6);
                            if (len < 0 || len + 14 > scanRecord.length)
                                break loop;
                            eddystoneType = NowplayBeacon.eddystone_url_Type;
                            url = decodeScheme(scanRecord[13]) + decodeByteToURL((Arrays.copyOfRange(scanRecord, 14, len + 14)));
                            break loop;
                        default: {
                            break loop;
                        }
                    }
                default: {
                    break;
                }
            }
        }

        NowplayBeacon beacon = null;

        if (eddystoneType == -1) {
            // A manufacturer block that was too short left uid empty, so no beacon is built and
            // null is returned.
            if (!uid.equals("") && major != -1 && minor != -1) {
                beacon = new NowplayBeacon(uid, major, minor);
            }
        } else {

            // The frame that was not decoded leaves its fields empty: a UID beacon has an empty
            // url, and a URL beacon has empty ns and ins.
            beacon = new NowplayBeacon(eddystoneType, ns, ins, url);
        }
        return beacon;
    }


    /**
     * Produces two uppercase hex digits per byte. Masking each nibble with 0xF drops sign
     * extension, so -1 becomes "FF" and 0x0A becomes "0A".
     */
    private static String byteToHex2(byte[] bytes) {

        String result = "";
        for (int i = 0; i < bytes.length; i++) {
            char[] hex_2 = {Character.forDigit((bytes[i] >> 4) & 0xF, 16), Character.forDigit((bytes[i] & 0xF), 16)};
            String hex_value = new String(hex_2);
            result += hex_value;
        }
        return result.toUpperCase();
    }

    /**
     * Maps the signed byte into 0..255, so -1 becomes 255.
     */
    private static int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }

    /**
     * Maps URL scheme codes 0 to 3 to their prefixes; any other code gives no prefix.
     */
    private static String decodeScheme(byte scanByte) {

        String Uri = "";

        switch (scanByte) {

            case 0:
                Uri += "http://www.";
                break;

            case 1:
                Uri += "https://www.";
                break;

            case 2:
                Uri += "http://";
                break;

            case 3:
                Uri += "https://";
                break;
            default:
                Uri += "";
                break;
        }
        return Uri;
    }

    private static String decodeByteToURL(byte[] Value) {

        String Uri = "";

        for (int i = 0; i < Value.length; i++) {

            Uri += decodeURL(Value[i]);
        }

        return Uri;
    }

    /**
     * Codes 0x00 to 0x06 expand to a domain ending with a trailing slash, and 0x07 to 0x0D to the
     * same endings without one. Bytes 0x21 to 0x7E are kept as their ASCII characters. Everything
     * else yields nothing, including space and the negative values that bytes of 0x80 and above
     * become when widened. Example: 'a', 'b', 0x07 gives "ab.com".
     */
    private static String decodeURL(int Value) {

        String Uri = "";

        switch (Value) {

            case 0x00:

                Uri += ".com/";
                break;

            case 0x01:

                Uri += ".org/";
                break;

            case 0x02:

                Uri += ".edu/";
                break;

            case 0x03:

                Uri += ".net/";
                break;

            case 0x04:

                Uri += ".info/";
                break;

            case 0x05:

                Uri += ".biz/";
                break;

            case 0x06:

                Uri += ".gov/";
                break;

            case 0x07:

                Uri += ".com";
                break;

            case 0x08:

                Uri += ".org";
                break;

            case 0x09:

                Uri += ".edu";
                break;

            case 0x0A:

                Uri += ".net";
                break;

            case 0x0B:

                Uri += ".info";
                break;

            case 0x0C:

                Uri += ".biz";
                break;

            case 0x0D:

                Uri += ".gov";
                break;

            default:

                if ((Value > 0x20) && (Value < 0x7F)) {

                    Uri += String.format("%c", Value);

                }
                break;
        }
        return Uri;
    }

}
