/*
 * Maps each error code's integer to a fixed English message. The table is filled once, in a static
 * block, when the class is first used. SdkException reads it to build its exception message.
 */
package app.keyexchange.error;

import android.util.SparseArray;

final class ErrorMessages {

   private static final SparseArray<String> messages;

   static {
      messages = new SparseArray<>();

      messages.put(ErrorCode.GENERIC_ERROR.getCode(), "A generic error occurred.");
      messages.put(ErrorCode.DECRYPT_FAILED_ERROR.getCode(), "Invalid MKEY could not be decrypted.");
      messages.put(ErrorCode.INVALID_PRIVATE_KEY_ERROR.getCode(), "Private Key is invalid.");
      messages.put(ErrorCode.PRIVATE_KEY_IS_NULL_ERROR.getCode(), "Private Key is null.");
      messages.put(ErrorCode.PRIVATE_KEY_IS_EMPTY_ERROR.getCode(), "Private Key is empty.");
      messages.put(ErrorCode.INVALID_MKEY_ERROR.getCode(), "Supplied MKEY is invalid.");
      messages.put(ErrorCode.INVALID_BASE64_MKEY.getCode(), "Base64 encoding of MKEY is invalid.");
      messages.put(ErrorCode.INVALID_API_PUBLIC_KEY.getCode(), "The API public key is invalid.");
      messages.put(ErrorCode.EMPTY_API_PUBLIC_KEY.getCode(), "The API public key is empty.");
   }

   /**
    * Falls back to the generic message for any code not in the table. For example, 505 has no
    * entry, so indexOfKey returns a negative number and the caller gets "A generic error
    * occurred."
    */
   static String messageFor(int code) {
      return messages.indexOfKey(code) < 0 ? messages.get(ErrorCode.GENERIC_ERROR.getCode()) : messages.get(code);
   }
}
