/*
 * Error listener that builds one message from the failing state, the event when present and the
 * context, and logs it with the ExecutionInfo attached as the cause.
 */
package app.ble.gatt;

public class ExecutionErrorLogger implements ErrorListener<EventSink>
{
    private Logger log = LoggerFactory.getLogger(ExecutionErrorLogger.class);

    @Override
    public void onError(ExecutionInfo executionInfo, EventSink eventContext)
    {
        String msg = "Execution Error in StateHolder [" + executionInfo.getState() + "] ";
        if (executionInfo.getEvent() != null)
        {
            msg += "on EventHolder [" + executionInfo.getEvent() + "] ";
        }
        msg += "with Context [" + executionInfo.getContext() + "] ";
        Exception ex = new Exception(msg, executionInfo);
        log.errorWithCause("Error", ex);
    }
}
