package app.ble.gatt;

import android.text.TextUtils;

import app.ble.error.BleError;

class ProtocolVersionHandler implements Callback<VersionResponse> {
    
    final ProtocolSession session;

    ProtocolVersionHandler(ProtocolSession protocolSession) {
        this.session = protocolSession;
    }

    @Override
    public void onSuccess(VersionResponse result) {
        session.logger.debug("HANDLE_PROTOCOL_VERSION");
        int errorCode = 0;
        session.logger.debug("Lock version: " + session.versionResponse.version);
        // A version that is empty or not supported fails with 412.
        if (!TextUtils.isEmpty(session.versionResponse.version) && ProtocolUtils.isSupported(session.versionResponse.version)) {
            errorCode = 0;
        } else {
            session.logger.debug("Error managing received version");
            errorCode = 1;
        }
        // The session is closed before the outcome is known, on both paths.
        session.close();
        if (errorCode != 0) {
            result.error = new BleError(412);
            session.logger.warn(result.error.getMessage());
            result.raise(ProtocolEvent.disconnect);
        }else  {
        	session.protocol = ProtocolUtils.createHandler(session.versionResponse.version, session.keyStore, session.peripheral, session.listener, session.connection);
        	// When no handler exists, a disconnect is raised, but start is still called on null
        	// afterwards.
        	if (session.protocol == null) {
        		result.raise(ProtocolEvent.disconnect);
        	}
        	session.protocol.start(session.context);
        }
    }
}
