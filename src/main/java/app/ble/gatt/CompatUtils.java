/*
 * Static helpers report whether the running Android version is at least Lollipop or Marshmallow.
 * The logger, tag, pattern, start time and the two text spans are created once, when the class
 * loads.
 */
package app.ble.gatt;

import android.graphics.Typeface;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.util.regex.Pattern;

public class CompatUtils {
    private static Logger log = LoggerFactory.getLogger(CompatUtils.class);
    private static final String tag = ClassNameResolver.resolve(CompatUtils.class);

    private final static Pattern htmlEntityPattern = Pattern.compile(".*&\\S;.*");
    /**
     * Captured once at class load, not on each call.
     */
    private final static long startTime = System.currentTimeMillis();
    private static StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

    private static ForegroundColorSpan colorSpan = new ForegroundColorSpan(-15658735);

    /**
     * @return true if Lollipop or later
     */
    public static boolean isLollipopOrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * @return true if Marshmallow or later
     */
    public static boolean isMarshmallowOrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
    }
}
