package app.keyexchange.impl;

import android.util.Log;

/**
 * Logs the failures that the key exchange turns into return values.
 */
public final class Logger {

   public static void log(String tag, Exception e) {
      // Passing the exception also logs its stack trace; a null message prints as "null".
      Log.e(tag, e.getClass().getSimpleName() + ": " + e.getMessage(), e);
   }
}
