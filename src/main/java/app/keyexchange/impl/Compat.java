package app.keyexchange.impl;

import android.os.Build;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The Compat class provides API compatible routines for various Android versions.
 */
public class Compat extends CompatBase {

   /**
    * A version check class that provides simple comparison routines against various Android SDK values.
    */
   public final static class VersionCheck extends CompatBase {

      /**
       * Check if the current Android version is Kit Kat (Android 4.4.x) or newer.
       *
       * @return A boolean that represents true if the current OS version is newer or equal to Android KitKat, false otherwise.
       */
      public static boolean isKitKatOrNewer() {
         // KitKat is the API level where this class's keystore encryption is used; below it,
         // KeystoreCipher passes data through unchanged.
         return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
      }
   }


   // Constants
   static byte[] signatureData = "VIRGIL-DATA-SIGNATURE".getBytes(utf8Charset());

   /**
    * rsaAlgorithm returns the key algorithm used for the key pair in the Android KeyStore.
    *
    * @return the algorithm
    */
   public static String rsaAlgorithm() {
      // Both branches return "RSA", so the result is the same on every API level.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return "RSA";
      }

      return "RSA";
   }

   /**
    * Used for converting the signed payload between bytes and text when splitting it.
    */
   static Charset latin1Charset() {
      // The charset must map bytes one-to-one to chars so that splitting the text never alters
      // binary content.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
         return StandardCharsets.ISO_8859_1;
      } else {
         return Charset.forName("iso8859-1");
      }
   }

   /**
    * utf8Charset returns a reference to the UTF-8 character encoder/decoder for the target platform.
    *
    * @return a static reference to the UTF-8 character encoder/decoder for the target platform
    */
   private static Charset utf8Charset() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
         return StandardCharsets.UTF_8;
      } else {
         return Charset.forName("UTF-8");
      }
   }

}
