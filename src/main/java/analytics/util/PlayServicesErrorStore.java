/*
 * Saves an error text under the fixed metadata key PLAY_SERVICES_ERROR and removes it on request.
 * Each save overwrites the previous text.
 */
package analytics.util;

import android.content.Context;

import com.teltatix.sdk.preferences.MetaDataException;
import com.teltatix.sdk.preferences.MetaDataStore;

public class PlayServicesErrorStore {
    public static void saveError(Context context, String text) {
        try {
            int maxStringLength = 300;
            // Text longer than 300 characters keeps only its first 300 characters. A failed store
            // write is only printed.
            if (text.length() > maxStringLength) {
                text = text.substring(0, maxStringLength);
            }

            MetaDataStore metaDataStore = new MetaDataStore(context);
            metaDataStore.put("PLAY_SERVICES_ERROR", text);
        } catch (MetaDataException e) {
            e.printStackTrace();
        }
    }

    public static void clearError(Context context) {
        MetaDataStore metaDataStore = new MetaDataStore(context);
        metaDataStore.removeKey("PLAY_SERVICES_ERROR");
    }
}
