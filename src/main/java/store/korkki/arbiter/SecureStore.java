/*
 * Reads and clears one string in a private SharedPreferences file. A missing token reads as the
 * empty string, never null. Clearing is applied asynchronously, but reads in the same process see
 * the removal at once.
 */
package store.korkki.arbiter;

import android.content.Context;
import android.content.SharedPreferences;

/** The mobile token, written by the app's login into its own private preferences file. */
public final class SecureStore {
    static final String FILE = "arbiter_secure";
    static final String KEY_MOBILE_TOKEN = "mobile_token";

    private SecureStore() { }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static String getMobileToken(Context context) {
        return preferences(context).getString(KEY_MOBILE_TOKEN, "");
    }

    public static void clearMobileToken(Context context) {
        preferences(context).edit().remove(KEY_MOBILE_TOKEN).apply();
    }
}
