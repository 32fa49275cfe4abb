package app.keyexchange.error;

import c.d.a.b.b.b_2;

/**
 * This exception is thrown when an error occurs during the use of the SDK components.
 */
public class SdkException extends Exception {

   private int errorCode;

   public SdkException(ErrorCode errorCode) {
      super(ErrorMessages.messageFor(errorCode.getCode()));
      this.errorCode = errorCode.getCode();
   }

   /**
    * Takes the message and numeric code from the BLE error, so errorCode may hold values outside
    * ErrorCode.
    */
   public SdkException(b_2 bleError) {
      super(bleError.getMessage());
      this.errorCode = bleError.a();
   }

}
