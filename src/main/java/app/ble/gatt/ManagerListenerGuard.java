/*
 * Sits between the manager and the caller's PacketListener and lets through at most one result per
 * transmit: the first onPacket or onError seen while connectionFlags is running clears the flag,
 * cancels the connect timeout and forwards to manager.callback. Later results, and any that arrive
 * after cancel, are dropped.
 */
package app.ble.gatt;

import app.ble.model.error.BleError;

class ManagerListenerGuard implements PacketListener
{
    final BaseDeviceManager manager;

    ManagerListenerGuard(BaseDeviceManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void onPacket(ResponsePacket res)
    {
        if (manager.connectionFlags.isRunning())
        {
            manager.connectionFlags.setRunning(false);
            manager.timeoutHandler.removeCallbacksAndMessages(null);
            if (manager.callback != null)
            {
                manager.callback.onPacket(res);
            }
        }
    }

    @Override
    public void onError(BleError e, boolean retry)
    {
        if (manager.connectionFlags.isRunning())
        {
            manager.connectionFlags.setRunning(false);
            if (manager.timeoutHandler != null)
            {
                manager.timeoutHandler.removeCallbacksAndMessages(null);
            }
            if (manager.callback != null)
            {
                manager.callback.onError(e, retry);
            }
        }
    }
}
