package app.keyexchange.error;

import app.ble.model.error.BleError;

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
   public SdkException(BleError bleError) {
      super(bleError.getMessage());
      this.errorCode = bleError.getCode();
   }

   /**
    * @return the {@link ErrorCode} value, or the BLE error's code
    */
   public int getErrorCode() {
      return errorCode;
   }

}
