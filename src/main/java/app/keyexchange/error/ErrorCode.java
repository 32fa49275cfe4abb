package app.keyexchange.error;

/**
 * This class holds a list of existing error codes that will be returned by the {@link SdkException}.
 */
public enum ErrorCode {

   /** A generic error occurred. */
   GENERIC_ERROR(400),
   /** Invalid MKEY could not be decrypted. */
   DECRYPT_FAILED_ERROR(500),
   /** Private Key is invalid. */
   INVALID_PRIVATE_KEY_ERROR(501),
   /** Private Key is null. */
   PRIVATE_KEY_IS_NULL_ERROR(502),
   /** Private Key is empty. */
   PRIVATE_KEY_IS_EMPTY_ERROR(503),
   /** Supplied MKEY is invalid. */
   INVALID_MKEY_ERROR(504),
   /** Base64 encoding of MKEY is invalid. */
   INVALID_BASE64_MKEY(506),
   /** The API public key is invalid. */
   INVALID_API_PUBLIC_KEY(507),
   /** The API public key is empty. */
   EMPTY_API_PUBLIC_KEY(508);

   /**
    * Numeric code shared with ErrorMessages, which keys its message table by this value.
    */
   private int code;

   /**
    * Codes must stay unique, because ErrorMessages maps each code to exactly one message.
    */
   ErrorCode(int code) {
      this.code = code;
   }

   /**
    * Get the internal integer value that this error code represents.
    *
    * @return An int containing the error code.
    */
   public int getCode() {
      return code;
   }

}
