package app.ble.gatt;

/**
 * A layer of a stacked communication channel.
 */
public interface Layer {

    /**
     * Processes a certain data frame and returns a response.
     * If the data is rejected the layer resets its internal state.
     * @param data the data to process
     * @return the response to send
     */
    public byte[] process(byte[] data);
    /**
     * Ends the channel this layer serves.
     */
    public void disconnect();
    /**
     * Sets the error code that this layer reports.
     * @param errorCode the error code for this failure
     */
    public void setErrorCode(int errorCode);

    /**
     * Performs any cleanup to leave this layer in its default state.
     */
    public void cleanUp();
}
