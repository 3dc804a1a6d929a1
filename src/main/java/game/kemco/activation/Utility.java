package game.kemco.activation;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes the values that GActivation keeps in the "kemcoPref" preferences, and decodes them back.
 */
public final class Utility {
    public static String encode(String value) {
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decode(String value) {
        return new String(Base64.decode(value, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
