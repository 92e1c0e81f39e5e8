package net.ixsaza.pi3.provider.calendar;

import android.net.Uri;

public class QueryParameterUtils {

    /**
     * Reads a boolean query parameter from a {@link Uri}. A {@code null} value returns the
     * given default value. Valid {@code false} values are: {@code 0} and {@code false},
     * case insensitive. All other values means {@code true}.
     *
     * @param uri
     *            the {@link Uri} to read the query parameter from
     * @param key
     *            the query parameter for which to read the value
     * @param defaultValue
     *            the value to use in case no query parameter for {@code key} is
     *            present
     * @return the boolean value of the query parameter with key {@code key} or
     *         {@code defaultValue} if none present
     */
    public static boolean readBooleanQueryParameter(Uri uri, String key, boolean defaultValue) {
        boolean flag = defaultValue;
        final String query = getQueryParameter(uri, key);
        if (query != null) {
            // Any present value other than 0 or false (case-insensitive) counts as true. For
            // example, "FALSE" and "0" give false, while "yes" gives true.
            flag = (!"false".equals(query.toLowerCase()) && !"0".equals(query.toLowerCase()));
        }

        return flag;
    }

    public static String getQueryParameter(Uri uri, String key) {
        String result = null;
        String query = uri.getEncodedQuery();
        if (query != null) {
            int queryLength = query.length();
            int keyLength = key.length();
            int index = 0;
            do {
                // Searches the encoded query from just past the previous match. The loop ends when
                // there is no later occurrence of the key.
                index = query.indexOf(key, index);
                if (index == -1) {
                    break;
                }
                boolean atParamStart = index == 0 || query.charAt(index - 1) == '&';
                index += keyLength;
                // The key sits at the very end of the query with nothing after it, so there is no
                // value to read.
                if (queryLength == index) {
                    break;
                }
                // Only a key that starts a parameter and is directly followed by '=' counts.
                // Otherwise the search resumes after this occurrence.
                if (atParamStart && query.charAt(index) == '=') {
                    index++;
                    int ampIndex = query.indexOf('&', index);
                    String value = null;
                    // The value runs up to the next '&', or to the end of the query.
                    if (ampIndex == -1) {
                        value = query.substring(index);
                    } else {
                        value = query.substring(index, ampIndex);
                    }
                    // encoded values must be decoded
                    result = Uri.decode(value);
                    break;
                }
            } while (true);
        }

        return result;
    }


    /**
     * Returns a new array with arg first, followed by the existing args. For example, {"a","b"}
     * with "x" gives {"x","a","b"}, so arg binds to the first placeholder of the selection.
     */
    public static String[] insertSelectionArg(String[] selectionArgs, String arg) {
        String[] newSelectionArgs;
        if (selectionArgs == null) { // no existing selection args, avoid reading the length of a null array
            newSelectionArgs = new String[] { arg };
        } else {
            newSelectionArgs = new String[selectionArgs.length + 1];
            newSelectionArgs[0] = arg;
            System.arraycopy(selectionArgs, 0, newSelectionArgs, 1, selectionArgs.length);
        }
        return newSelectionArgs;
    }

}
