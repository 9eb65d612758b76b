/*
 * Keeps string metadata in its own SharedPreferences file, apart from the internal settings, with
 * limits on entry count, key length and value length. put runs the checks before writing and
 * throws MetaDataException at the first one that fails, so nothing is stored in that case. Removal
 * and clearing run no checks. count reads every entry in the file each time it is called.
 */
package com.teltatix.sdk.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class MetaDataStore {

    private SharedPreferences prefs;
    /**
     * Key and value lengths are measured with String.length, so they count UTF-16 characters.
     */
    private final static int MAX_KEY_LENGTH = 30;
    private final static int MAX_STRING_LENGTH = 300;
    private final static int MAX_UPDATED_NUM = 50;

    public MetaDataStore(Context context) {
        prefs = context.getSharedPreferences("com.teltatix.metadata", Context.MODE_PRIVATE);
    }

    /**
     * The limit counts keys already stored. For example, with 49 keys a put passes, but with 50
     * even a put that replaces an existing key is refused.
     */
    private void checkCount() throws MetaDataException {
        if (count() >= MAX_UPDATED_NUM) {
            throw new MetaDataException("Meta data count limit("
                    + MAX_UPDATED_NUM + ") is exceeded.");
        }
    }

    /**
     * Checks run in order: count, then key, then value. A null key or value makes length() throw
     * NullPointerException rather than MetaDataException.
     */
    private void checkEntry(final String key, final String string) throws MetaDataException {
        checkCount();
        checkKeyLength(key);
        checkValueLength(string);
    }

    private void checkKeyLength(final String key) throws MetaDataException {
        if (key.length() > MAX_KEY_LENGTH) {
            throw new MetaDataException("Key is too long. Max length is " +
                    MAX_KEY_LENGTH + " characters.");
        }
    }

    private void checkValueLength(final String string) throws MetaDataException {
        if (string.length() > MAX_STRING_LENGTH) {
            throw new MetaDataException("String you are trying to put is too long." +
                    " Max length is " + MAX_STRING_LENGTH + " characters");
        }
    }

    public String get(final String key) {
        // Returns null when the key is absent.
        return prefs.getString(key, null);
    }

    public void put(final String key, final String string) throws MetaDataException {
        checkEntry(key, string);
        // apply updates the in-memory map at once, so a following count already sees the new key.
        prefs.edit().putString(key, string).apply();
    }

    public void removeKeys(final String[] keys) {
        SharedPreferences.Editor editor = prefs.edit();

        for (String key : keys) {
            editor.remove(key);
        }

        editor.apply();
    }

    public void clear() {
        prefs.edit().clear().apply();
    }

    public void removeKey(final String key) {
        prefs.edit().remove(key).apply();
    }

    public Map<String, ?> getAll() {
        return prefs.getAll();
    }

    public int count() {
        return getAll().size();
    }
}
