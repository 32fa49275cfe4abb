package app.keystore;

import android.content.Context;
import android.content.SharedPreferences;

import app.keyexchange.impl.keystore.KeyCipher;

/**
 * Implements the {@link PrivateKeyStore} using the Shared Preferences and encrypting the data using
 * a {@link KeyCipher}
 */
public class SharedPrefKeyStore implements PrivateKeyStore {

    private SharedPreferences preferences;
    private KeyCipher cipher;

    /**
     * Constructs a SharedPrefKeyStore with the given {@link Context} and {@link KeyCipher}
     *
     * @param context   the context
     * @param keyCipher the cipher
     */
    public SharedPrefKeyStore(Context context, KeyCipher keyCipher) {
        // Entries live in a private preferences file, so only this app reads them; the cipher
        // still encrypts each value.
        preferences = context.getSharedPreferences("com.myclay.sdk.encrypted_data", Context.MODE_PRIVATE);
        cipher = keyCipher;
    }

    @Override
    public void storePrivateKey(String key, String keyId) {
        final String encrypted = cipher.encrypt(key, "com.myclay.sdk.privatekey");
        // The preference key is "private_key.<keyId>", so every keyId gets its own entry and
        // storing again overwrites it.
        final String preferencesKey = String.format("%s.%s", "private_key", keyId);
        preferences.edit().putString(preferencesKey, encrypted).apply();
    }

    @Override
    public String getPrivateKey(String keyId) {
        final String preferencesKey = String.format("%s.%s", "private_key", keyId);
        // An unknown keyId gives null here, and that null goes to the cipher unchanged.
        final String encrypted = preferences.getString(preferencesKey, null);
        return cipher.decrypt(encrypted, "com.myclay.sdk.privatekey");
    }
}
