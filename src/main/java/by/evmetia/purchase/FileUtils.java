/*
 * Static helpers for paths, for copying files between local and smb: locations, for number
 * formatting and parsing, for map handling, for reading one properties value and for the EAN-13
 * check digit.
 */
package by.evmetia.purchase;

import android.content.Context;
import android.text.TextUtils;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class FileUtils {
    public static String addTrailingSlash(String path) {
        return !path.endsWith("/") ? path + "/" : path;
    }

    /**
     * Overwrites dst; the whole source is handed to FileChannel.transferTo in a single call.
     */
    public static void copyFile(File src, File dst) throws IOException {
        FileInputStream inStream = new FileInputStream(src);
        FileOutputStream outStream = new FileOutputStream(dst, false);
        FileChannel inChannel = inStream.getChannel();
        FileChannel outChannel = outStream.getChannel();
        inChannel.transferTo(0L, inChannel.size(), outChannel);
        inStream.close();
        outStream.close();
    }

    /**
     * Reads the entire source into memory before writing it out, so the file must fit in the heap;
     * copyLocalToSmb works the same way.
     */
    public static void copySmbToLocal(SmbFile src, File dst) throws IOException {
        SmbFileInputStream inStream = new SmbFileInputStream(src);
        FileOutputStream outStream = new FileOutputStream(dst);
        outStream.write(org.apache.commons.io.IOUtils.toByteArray(inStream));
        inStream.close();

        outStream.close();
    }

    public static void copyLocalToSmb(File src, SmbFile dst) throws IOException {
        FileInputStream inStream = new FileInputStream(src);
        SmbFileOutputStream outStream = new SmbFileOutputStream(dst);
        outStream.write(org.apache.commons.io.IOUtils.toByteArray(inStream));
        inStream.close();
        outStream.close();
    }

    /**
     * Locale.ROOT forces '.' as the separator. Trailing zeros are trimmed and a bare separator
     * gets one zero back: (2.5, 3) gives 2.500 then 2.5, and (2.0, 2) gives 2.0. With precision 0
     * the loop is skipped, so 10 stays 10.
     */
    public static String formatDecimal(double val, int precision) {
        String format = "%." + Integer.toString(precision) + "f";
        String sValue = String.format(Locale.ROOT, format, val);
        while (precision > 0 && sValue.endsWith("0")) {
            sValue = sValue.substring(0, sValue.length() - 1);
        }
        if (sValue.endsWith(".") || sValue.endsWith(",")) {
            sValue = (sValue + "0");
        }
        return sValue;
    }

    /**
     * A key mapped to null returns null, not the default.
     */
    public static <K, V> V getOrDefault(Map<K, V> map, K key, V defaultValue) {
        V v = map.get(key);
        return v != null || map.containsKey(key) ? v : defaultValue;
    }

    /**
     * Returns null when the property is absent; IO errors, including a missing file, propagate to
     * the caller.
     */
    public static String readProperty(String name, String filename, Context context)
            throws IOException {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(new File(filename))) {
            props.load(in);
        }
        String value = props.getProperty(name);
        return value;
    }

    // Appends the EAN-13 check digit to a 12-digit code
    public static String appendEan13Check(String kod) {
        // Only codes of exactly 12 characters get a digit; other lengths return unchanged, and a
        // non-digit throws NumberFormatException.
        if (kod.length() >= 12 && kod.length() <= 12) {
            int i = 0;
            int a = 0;

            int b;
            for (b = 0; i < 12; ++i) {
                int digit = Integer.parseInt(kod.substring(i, i + 1));
                // Even indexes weigh 1 and odd ones weigh 3. For 400638133393, b = 20 and a = 23,
                // so 3*23+20 = 89, c = 10 - 9 = 1, and the result is 4006381333931.
                if (i % 2 == 0) {
                    b += digit;
                } else {
                    a += digit;
                }
            }

            int c = 10 - (a * 3 + b) % 10;
            // A sum already divisible by 10 gives 10 here, which maps to 0.
            if (c == 10) {
                c = 0;
            }

            return String.format("%s%d", kod, c);
        } else {
            return kod;
        }
    }

    /**
     * Returns a LinkedHashMap in ascending value order. Values must be mutually Comparable and
     * non-null, or the sort throws.
     */
    public static HashMap sortByValue(HashMap hm) {
        List list = new LinkedList(hm.entrySet());
        Collections.sort(list, new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((Comparable) ((Map.Entry) o1).getValue()).compareTo(((Map.Entry) o2).getValue());
            }
        });
        HashMap temp = new LinkedHashMap();
        Iterator iterator = list.iterator();

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            temp.put(entry.getKey(), entry.getValue());
        }

        return temp;
    }

    /**
     * Null, empty or unparsable text returns the default; for example, 1,5 with a comma fails to
     * parse.
     */
    public static double parseDoubleOrDefault(String value, double defaultValue){
        try {
            if (!TextUtils.isEmpty(value)) {
                defaultValue = Double.valueOf(value);
            }
        } catch (Exception ignored) {}

        return defaultValue;
    }

}
