/*
 * Checks the version stored in the session's connection context, not the response's own version
 * field. An empty or unsupported version sets error 412 and dispatches disconnect. A supported
 * version gets a versioned session from ProtocolUtils, which is then started with the session's
 * key store.
 */
package app.ble.gatt;

import android.text.TextUtils;

import app.ble.model.error.BleError;

class ProtocolVersionHandler implements Callback<VersionResponse> {
    
    final ProtocolSession session;

    ProtocolVersionHandler(ProtocolSession protocolSession) {
        this.session = protocolSession;
    }

    @Override
    public void handle(VersionResponse result) {
        session.log.debug("HANDLE_PROTOCOL_VERSION");
        int errorCode = 0;
        session.log.debug("Lock version: " + session.connectionContext.version);
        if (!TextUtils.isEmpty(session.connectionContext.version) && ProtocolUtils.isSupportedVersion(session.connectionContext.version)) {
            errorCode = 0;
        } else {
            session.log.debug("Error managing received version");
            errorCode = 1;
        }
        // The receiver is unregistered on both paths, before either the disconnect or the new
        // session starts.
        session.unregisterReceiver();
        if (errorCode != 0) {
            result.error = new BleError(412);
            session.log.warn(result.error.getMessage());
            result.dispatch(ProtocolEvent.disconnect);
        }else  {
        	// The new session replaces session.session and is built from the current session's
        	// context, service, listener and connection flags.
        	session.session = ProtocolUtils.createSession(session.connectionContext.version, session.context, session.service, session.listener, session.connectionFlags);
        	// When no handler exists, a disconnect is raised instead of starting one.
        	if (session.session == null) {
        		result.dispatch(ProtocolEvent.disconnect);
        	} else {
        		session.session.start(session.keyStore);
        	}
        }
    }
}
