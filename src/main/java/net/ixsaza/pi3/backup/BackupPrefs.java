/*
 * Serializes a SharedPreferences set into a flat byte record format, encrypts it with AES/CBC into
 * a temp file, and reads such a file back into preferences. Each record is the UTF-8 key, a 0
 * byte, a type byte, a 0 byte, then the value as UTF-8 text and a closing 0. exportKeyValue writes
 * these records, and the import parses them with getString and getByte advancing one shared
 * offset. Export and import derive the same 32-byte key from SHA-256 of the same fixed passphrase
 * and use the same fixed IV.
 */
package net.ixsaza.pi3.backup;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.ixsaza.pi3.shared.Utils;

public class BackupPrefs {

    /**
     * Type bytes stored in each record. The import switch maps them back to the editor setter, and
     * a record with any other type is read and skipped.
     */
    public static final byte TYPE_BOOLEAN = 1;
    public static final byte TYPE_FLOAT = 2;
    public static final byte TYPE_INTEGER = 3;
    public static final byte TYPE_LONG = 4;
    public static final byte TYPE_STRING = 5;

    /**
     * Returns the encrypted temp file, or null on any failure after deleting a partly written
     * file. Keys listed in doNotExport are left out.
     */
    public static File exportSharedPrefsToTempFile(SharedPreferences prefs, String prefix, String[] doNotExport) {
        Map<String, ?> prefValues = prefs.getAll();
        Set<String> keys = prefValues.keySet();
        ByteArrayOutputStream rawBytes = exportSharedPrefsToStream(prefs, prefValues, keys, prefix, doNotExport);

        File tempFile = null;
        try {
            byte[] pKey = Utils.computeSHA256("GhaftSourthyUdkooeeds");
            SecretKeySpec key = new SecretKeySpec(pKey, "AES/CBC/PKCS5Padding");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // A 16-byte IV is required for AES/CBC and must match the one
            // importSharedPrefsFromFile uses.
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[16], 0, 16));
            byte[] encodedBytes = cipher.doFinal(rawBytes.toByteArray());

            // createTempFile names the file prefix plus a generated part plus ".tmp", so the name
            // begins with prefix, which doRestore dispatches on.
            tempFile = File.createTempFile(prefix, null);
            FileOutputStream os = new FileOutputStream(tempFile);
            try {
                os.write(encodedBytes);
            } finally {
                os.close();
            }
        } catch (Exception ex) {
            Log.e("PIA3", "Error on prefs export", ex);
            if (tempFile != null) {
                tempFile.delete();
                tempFile = null;
            }
        }
        return tempFile;
    }

    /**
     * Writes one record per key in iteration order. An exception ends the loop and returns the
     * bytes written so far.
     */
    public static ByteArrayOutputStream exportSharedPrefsToStream(SharedPreferences prefs, final Map<String, ?> prefValues, final Iterable<String> keys, String prefix, String[] doNotExport) {
        ByteArrayOutputStream rawBytes = new ByteArrayOutputStream();
        try {
            for (String key : keys) {
                if ((doNotExport != null) && Utils.arrayContains(doNotExport, key)) {
                    continue;
                }
                Object value = prefValues.get(key);
                exportKeyValue(rawBytes, key, value);
            }
        } catch (Exception ex) {
            // Ignore errors.
        }
        return rawBytes;
    }

    /**
     * Returns false when the file cannot be read or decrypted. Otherwise it applies every record
     * it parses and returns true, even when none parse. Keys absent from the file keep their
     * current values because nothing is cleared first.
     */
    public static boolean importSharedPrefsFromFile(SharedPreferences prefs, File file, boolean decode) {
        byte[] encodedBytes = null;
        FileInputStream is = null;

        try {
            is = new FileInputStream(file);

            encodedBytes = new byte[is.available()];

            is.read(encodedBytes);
        } catch (Exception ex) {
            Log.e("PIA3", "Error on prefs import", ex);
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                    // Ignore errors.
                }
            }
        }

        byte[] decodedBytes = null;

        if (decode) {

            byte[] pKey = Utils.computeSHA256("GhaftSourthyUdkooeeds");

            SecretKeySpec key = new SecretKeySpec(pKey, "AES/CBC/PKCS5Padding");

            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[16]));
                decodedBytes = cipher.doFinal(encodedBytes, 0, encodedBytes.length);
            } catch (Exception ex) {
                Log.e("PIA3", "Error on prefs decode", ex);
                return false;
            }
        } else {
            decodedBytes = encodedBytes;
        }

        if (decodedBytes != null) {
            Utils.IntegerArg offset = new Utils.IntegerArg(0);
            SharedPreferences.Editor editor = prefs.edit();
            Integer type;
            String key, strValue;
            // Stops at the end of the data, at an empty key, or at a truncated record. For
            // example, bytes 'n',0,3,0,'5',0 give key "n", type 3 and value "5", which becomes
            // putInt("n", 5).
            while (((key = getString(decodedBytes, offset)) != null)
                    && (key.length() > 0)
                    && ((type = getByte(decodedBytes, offset)) != null)
                    && ((strValue = getString(decodedBytes, offset)) != null)) {
                switch (type.intValue()) {

                    case TYPE_BOOLEAN:
                        boolean bvalue = Boolean.parseBoolean(strValue);
                        editor.putBoolean(key, bvalue);
                        break;

                    case TYPE_FLOAT:
                        float fvalue = Float.parseFloat(strValue);
                        editor.putFloat(key, fvalue);
                        break;

                    case TYPE_INTEGER:
                        int ivalue = Integer.parseInt(strValue);
                        editor.putInt(key, ivalue);
                        break;

                    case TYPE_LONG:
                        long lvalue = Long.parseLong(strValue);
                        editor.putLong(key, lvalue);
                        break;

                    case TYPE_STRING:
                        editor.putString(key, strValue);
                        break;
                }
            }
            // commit writes the whole batch synchronously in one step.
            editor.commit();
            return true;
        }
        return false;
    }

    /**
     * Only boolean, float, int, long and String values are written, each as its String.valueOf
     * text; for example, 1.5f becomes "1.5" and is parsed back by Float.parseFloat. Other values,
     * such as string sets, are logged and skipped.
     */
    private static void exportKeyValue(ByteArrayOutputStream rawBytes, String key, Object value) throws Exception {
        if ((value instanceof Boolean) || (value instanceof Float) || (value instanceof Integer) || (value instanceof Long) || (value instanceof String)) {

            byte[] kArr = key.getBytes("UTF8");
            rawBytes.write(kArr);
            rawBytes.write(0);

            if (value instanceof Boolean) {
                // The 0 after the type byte is padding that getByte skips by advancing two
                // positions.
                rawBytes.write(TYPE_BOOLEAN);
                rawBytes.write(0);
                boolean vbool = (Boolean) value;
                byte[] bArr = String.valueOf(vbool).getBytes("UTF8");
                rawBytes.write(bArr);
                rawBytes.write(0);

            } else if (value instanceof Float) {
                rawBytes.write(TYPE_FLOAT);
                rawBytes.write(0);
                float vbool = (Float) value;
                byte[] bArr = String.valueOf(vbool).getBytes("UTF8");
                rawBytes.write(bArr);
                rawBytes.write(0);

            } else if (value instanceof Integer) {
                rawBytes.write(TYPE_INTEGER);
                rawBytes.write(0);
                int vbool = (Integer) value;
                byte[] bArr = String.valueOf(vbool).getBytes("UTF8");
                rawBytes.write(bArr);
                rawBytes.write(0);

            } else if (value instanceof Long) {
                rawBytes.write(TYPE_LONG);
                rawBytes.write(0);
                long vbool = (Long) value;
                byte[] bArr = String.valueOf(vbool).getBytes("UTF8");
                rawBytes.write(bArr);
                rawBytes.write(0);

            } else if (value instanceof String) {
                rawBytes.write(TYPE_STRING);
                rawBytes.write(0);
                String vbool = (String) value;
                byte[] bArr = vbool.getBytes("UTF8");
                rawBytes.write(bArr);
                rawBytes.write(0);
            }
        } else {
            Log.i("PIA3", "Unknown property: " + key);
        }
    }

    /**
     * Reads UTF-8 text from offset up to the next 0 byte and leaves offset just past it. For
     * example, bytes 'a','b',0 at offset 0 give "ab" with offset 3. It returns null at the end of
     * the data or when no terminating 0 remains.
     */
    private static String getString(byte[] rawBytes, Utils.IntegerArg offset) {
        String key = null;
        if (offset.getValue() < rawBytes.length) {
            key = null;
            int startOffset = offset.getValue();
            while ((offset.getValue() < rawBytes.length) && (rawBytes[offset.getValue()] != 0)) {
                offset.inc();
            }
            if (offset.getValue() < rawBytes.length) {
                offset.inc();
                try {
                    key = new String(rawBytes, startOffset, offset.getValue() - startOffset - 1, "UTF8");
                } catch (Exception ex) {
                    // Ignore errors.
                }
            }
        }
        return key;
    }

    /**
     * Returns the byte at offset as a signed int and advances by two to step over the padding 0.
     * It returns null when offset is already past the end.
     */
    private static Integer getByte(byte[] rawBytes, Utils.IntegerArg offset) {
        Integer value;
        if (offset.getValue() >= rawBytes.length) {
            value = null;
        } else {
            value = (int) rawBytes[offset.getValue()];
            offset.inc();
            offset.inc();
        }
        return value;
    }
}
