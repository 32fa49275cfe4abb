/*
 * Handles one ISO-7816-4 command frame per process() call and returns reply bytes that end in a
 * status word: 90 00 on success, 61 xx when more reply bytes are waiting, 6F 00 when the frame is
 * rejected. A state machine records whether the layer is idle (SELECTED), collecting chained write
 * chunks (MULTI_RECV), forwarding a complete request (PROCESS) or handing out a long reply in
 * pieces (MULTI_SEND). Complete requests go to HceStackCoordinator.transceive(), and its reply is
 * cut into chunks no longer than the Le held from the request. A frame that raises
 * Iso7816Exception or TransitionException resets the coordinator and this layer.
 */
package app.ble.gatt;

public class Iso7816Layer implements Layer {

    /**
     * Built in the constructor from the stack version. process() sends each complete request
     * through it, and the error handlers, cleanUp, setErrorCode and disconnect all act on it.
     */
    public HceStackCoordinator transceiver;

    private Logger log = LoggerFactory.getLogger(Iso7816Layer.class);

    /**
     * Result of classifyCommand. GET_RESP asks for the next reply chunk, SIMPLE_REQ is a request
     * ending in an Le byte (or the last chunk of a chained write), and MULTI_REQ is a chunk that
     * is not the last.
     */
    enum CommandType {
        GET_RESP,
        SIMPLE_REQ,
        MULTI_REQ
    }
    enum LayerState implements State {
        SELECTED,
        MULTI_RECV,
        PROCESS,
        MULTI_SEND
    }

    private enum LayerEvent implements Event {
        onDisconnected,
        onSelect,
        onMultiReq,
        onSimpleReq,
        onMultiRsp,
        onSimpleRsp
    }

    /**
     * Registered as a listener on the built machine. process(), resetState() and cleanUp() read,
     * set and advance the state through this object.
     */
    private class IsoStateMachine extends EventSink {
    }

    private IsoStateMachine stateMachine;

    /**
     * -1 means no Le is held; once set it lies between 1 and 196 and is the largest number of
     * reply bytes sent per response.
     */
    private int expectedLength = -1;
    /**
     * Data bytes of the chained chunks received so far, without their 5-byte headers.
     */
    private byte[] multiBuffer;
    /**
     * The full request handed to transceive() in PROCESS.
     */
    private byte[] requestData;
    /**
     * Reply bytes still waiting for GET_RESP in MULTI_SEND.
     */
    private byte[] responseRemainder;

    public Iso7816Layer(StackVersionParser.StackVersion version) {
        log.debug("Initializing ISO-7816-4 layer");
        setupStateMachine();
        transceiver = new HceStackCoordinator(version);
        // resetState() calls setState on stateMachine, so it must come after setupStateMachine(),
        // which creates that field.
        resetState();
        log.debug("ISO-7816-4 layer initialized");
    }

    /**
     * Returns the command type, checking also the headers for errors.
     * @throws Iso7816Exception if the command is malformed
     */
    private CommandType classifyCommand(byte[] command) {
        // Check command length
        if (command.length < 5) {
            throw new Iso7816Exception("Invalid ISO-7816-4 packet length");
        }
        // CLA 0x00 has two forms. INS 0xC0 is GET_RESP: P1 and P2 must be zero and Le at least 1,
        // but the total length is not checked beyond 5. Any other INS is a SIMPLE_REQ of exactly 5
        // header bytes, Lc data bytes and one trailing Le byte, with P1 and P2 unchecked. Example:
        // 00 01 00 00 02 AA BB 10 has Lc 2 and length 8 = 5+2+1, so it is a SIMPLE_REQ.
        if (command[0] == 0x00) {   // CLA
            if (command[1] == (byte)0xC0) {      // GET_REST    // INS
                if (command[2] != 0x00) {
                    throw new Iso7816Exception("Invalid ISO-7816-4 GET_REST P1 byte");
                }
                if (command[3] != 0x00) {
                    throw new Iso7816Exception("Invalid ISO-7816-4 GET_REST P2 byte");
                }
                if ((command[4] & 0xFF) < 1) {
                    throw new Iso7816Exception("Invalid ISO-7816-4 GET_REST Le byte");
                }
                return CommandType.GET_RESP;
            } else {          // OTHER (SIMPLE)
                int Lc = command[4] & 0xFF;
                if (Lc < 1) {
                    throw new Iso7816Exception("Invalid ISO-7816-4 SIMPLE_REQ Lc byte");
                } else if (command.length != (5+Lc+1)) {
                    throw new Iso7816Exception("Unknown ISO-7816-4 command");
                } else {
                    return CommandType.SIMPLE_REQ;
                }
            }
        } else if (command[0] == 0x10) {   // CLA
            if (command[1] != (byte)0xC2) {            // INS
                throw new Iso7816Exception("Invalid ISO-7816-4 MULTI_REQ INS byte");
            }
            if (command[2] != 0x00) {
                throw new Iso7816Exception("Invalid ISO-7816-4 MULTI_REQ P1 byte");
            }
            if (command[3] != 0x00) {
                throw new Iso7816Exception("Invalid ISO-7816-4 MULTI_REQ P2 byte");
            }
            int Lc = command[4] & 0xFF;
            if (Lc < 1) {
                throw new Iso7816Exception("Invalid ISO-7816-4 MULTI_REQ Lc byte");
            } else if (command.length != (5+Lc)) {
                throw new Iso7816Exception("Invalid ISO-7816-4 MULTI_REQ packet length");
            } else {
                return CommandType.MULTI_REQ;
            }
        } else {
            throw new Iso7816Exception("Invalid ISO-7816-4 packet");
        }
    }

    /**
     * Static helper that returns a new two-byte array, 0x66 0x00, on each call.
     */
    public static byte[] buildGetRestFrame() {
        // Build the frame
        byte[] data = new byte[2];
        data[0] = 0x66;
        data[1] = 0x00;
        return data;
    }

    /**
     * Puts the status word 0x61 xx after the data, where xx is the count of bytes still waiting,
     * capped at 0xFF. Example: 196 data bytes with 104 left gives those bytes then 61 68. With 304
     * left the trailer is 61 FF, so xx is only a lower bound once more than 255 bytes remain.
     */
    private byte[] wrapWithLength(byte[] data, int remainingLength) {
        byte[] head;
        if (remainingLength > 0xFF) {
            head = new byte[] { (byte)0x61, (byte)0xFF };
        } else {
            head = new byte[] { (byte)0x61, (byte)remainingLength };
        }
        byte[] response = new byte[data.length + head.length];
        System.arraycopy(data, 0, response, 0, data.length);
        System.arraycopy(head, 0, response, data.length, head.length);
        return response;
    }

    /**
     * Bare 90 00, the reply to an accepted chained chunk.
     */
    private byte[] successStatus() {
        return new byte[] { (byte)0x90, (byte)0x00 };
    }

    private byte[] appendSuccess(byte[] data) {
        byte[] status = new byte[] { (byte)0x90, (byte)0x00 };
        byte[] response = new byte[data.length + status.length];
        System.arraycopy(data, 0, response, 0, data.length);
        System.arraycopy(status, 0, response, data.length, status.length);
        return response;
    }

    /**
     * 6F 00 is the initial value of each reply and the answer to every frame rejected by an
     * exception handler in process().
     */
    private byte[] errorStatus() {
        return new byte[] { (byte)0x6F, (byte)0x00 };
    }

    /**
     * Returns the Lc bytes starting at index 5, without the trailing Le. It needs at least 6
     * bytes, an Lc of at least 1 and a frame long enough to hold them. Its only caller passes
     * frames that classifyCommand has already accepted as SIMPLE_REQ.
     */
    private byte[] extractData(byte[] command) {
        if (command.length < 6) {
            throw new Iso7816Exception("Trying to extract data but it's not long enough to have data!");
        }
        int dataLength = command[4] & 0xFF;
        if (dataLength < 1 || command.length < 5 + dataLength) {
            throw new Iso7816Exception("Trying to extract data but size is invalid!");
        }
        byte[] data = new byte[dataLength];
        System.arraycopy(command, 5, data, 0, dataLength);
        return data;
    }

    /**
     * Sets up the state machine for handling ISO-7816-4 protocol.
     */
    private void setupStateMachine(){
        // Builds the graph starting from SELECTED. From SELECTED, onMultiReq leads to MULTI_RECV
        // and onSimpleReq to PROCESS. After onMultiReq, onSimpleReq leads to PROCESS and
        // onDisconnected back to SELECTED. After onSimpleReq, onSimpleRsp returns to SELECTED,
        // onMultiRsp goes to MULTI_SEND and onDisconnected returns to SELECTED. After onMultiRsp,
        // onSimpleRsp or onDisconnected return to SELECTED.
        StateFactory factory = StateFactory.from(LayerState.SELECTED);

        Transition multiReq = StateFactory.on(LayerEvent.onMultiReq).to(LayerState.MULTI_RECV);
        Transition multiRecvToProcess = StateFactory.on(LayerEvent.onSimpleReq).to(LayerState.PROCESS);
        multiRecvToProcess.chain(new Transition[0]);
        Transition multiRecvDisconnected = StateFactory.on(LayerEvent.onDisconnected).to(LayerState.SELECTED);
        multiRecvDisconnected.chain(new Transition[0]);
        multiReq.chain(new Transition[] { multiRecvToProcess, multiRecvDisconnected });

        Transition simpleReq = StateFactory.on(LayerEvent.onSimpleReq).to(LayerState.PROCESS);
        Transition simpleRsp = StateFactory.on(LayerEvent.onSimpleRsp).to(LayerState.SELECTED);
        simpleRsp.chain(new Transition[0]);
        Transition multiRsp = StateFactory.on(LayerEvent.onMultiRsp).to(LayerState.MULTI_SEND);
        Transition multiSendDone = StateFactory.on(LayerEvent.onSimpleRsp).to(LayerState.SELECTED);
        multiSendDone.chain(new Transition[0]);
        Transition multiSendDisconnected = StateFactory.on(LayerEvent.onDisconnected).to(LayerState.SELECTED);
        multiSendDisconnected.chain(new Transition[0]);
        multiRsp.chain(new Transition[] { multiSendDone, multiSendDisconnected });
        Transition processDisconnected = StateFactory.on(LayerEvent.onDisconnected).to(LayerState.SELECTED);
        processDisconnected.chain(new Transition[0]);
        simpleReq.chain(new Transition[] { simpleRsp, multiRsp, processDisconnected });

        // Only multiReq and simpleReq are passed to build(); every other transition is linked only
        // through chain() on those two.
        StateMachine machine = factory.build(new Transition[] { multiReq, simpleReq });
        machine.setExecutor(new TraceListener());
        stateMachine = new IsoStateMachine();
        machine.addListener(stateMachine);
    }

    /**
     * Goes back to SELECTED and clears the chunk buffer, the pending reply and the held Le.
     * requestData is kept, because both paths into PROCESS assign it first.
     */
    private void resetState() {
        stateMachine.setState(LayerState.SELECTED);
        multiBuffer = null;
        responseRemainder = null;
        expectedLength = -1;
    }

    @Override
    public void cleanUp() {
        log.info("ISO-7816-4 layer, performing full-stack cleanUp");
        transceiver.reset();
        stateMachine.setState(LayerState.SELECTED);
    }

    @Override
    public void setErrorCode(int errorCode) {
        // Forwards the code to the coordinator; this layer keeps no error code of its own.
        transceiver.setErrorCode(errorCode);
    }

    /**
     * Main processing of this layer: handles one command and returns the response.
     */
    @Override
    public byte[] process(byte[] data) {
        // default send error
        byte[] response = errorStatus();
        // The loop runs until a branch sets exit. A SIMPLE_REQ in SELECTED, or a final chunk in
        // MULTI_RECV, only moves the machine to PROCESS. The next pass then forwards the request,
        // so one call both receives the request and returns its answer.
        boolean exit = false;
        while (!exit) {
            LayerState state = (LayerState)stateMachine.getState();
            // The frame is classified again on every pass, including the pass into PROCESS. A
            // malformed frame throws Iso7816Exception before any state branch runs.
            try {
                // Classify command type
                CommandType commandType = classifyCommand(data);
                switch (state) {
                    case MULTI_RECV: // Waiting for the last multi_write package
                        log.debug("ISO-7816-4 layer (MULTI_RECV), treating data: " + ByteUtils.toHex(data));
                        switch (commandType) {
                            case SIMPLE_REQ:
                                log.debug("ISO-7816-4 layer (MULTI_WRITE), got MULTI_WRITE");
                                // The last multi-write package is a Simple Request:
                                // join all the data without this package's header,
                                // hold the expected length and process the request
                                int innerLength = data[4] & 0xFF;
                                if (innerLength < 1) {
                                    throw new Iso7816Exception("Invalid Lc size!");
                                }
                                int expectedLength = data[data.length-1] & 0xFF;
                                if (expectedLength < 1) {
                                    throw new Iso7816Exception("Invalid Le size!");
                                }
                                // An Le of 196 or more is clamped to 196, so an Le byte of 0xFF
                                // (255) still gives replies of at most 196 bytes.
                                if (expectedLength >= 196) {
                                    expectedLength = 196;
                                }
                                // Finally, hold the expected length
                                this.expectedLength = expectedLength;
                                // Recreate the byte[]
                                byte[] result = new byte[multiBuffer.length + innerLength];
                                // The joined request is all earlier chunk data followed by this
                                // frame's Lc bytes, without header or Le. Example: chunks of 3 and
                                // 4 bytes plus a final Lc of 2 give a 9-byte request.
                                System.arraycopy(multiBuffer, 0, result, 0, multiBuffer.length);
                                System.arraycopy(data, 5, result, multiBuffer.length, innerLength);
                                // Tell the PROCESS state what to process
                                this.requestData = result;
                                // Reset the multiBuffer
                                multiBuffer = null;
                                // And advance the state machine
                                this.stateMachine.dispatch(LayerEvent.onSimpleReq);
                                // exit stays false, so the next pass finds PROCESS and forwards
                                // the joined request.
                                break;
                            case GET_RESP:
                                log.debug("ISO-7816-4 layer (MULTI_RECV), got GET_RESP");
                                // A GET_RESP during a chained write is rejected, which resets the
                                // layer and drops the chunks collected so far.
                                throw new Iso7816Exception("Invalid command!");
                            case MULTI_REQ:
                                log.debug("ISO-7816-4 layer (MULTI_REQ), got MULTI_REQ");
                                // Get length
                                int multiWriteDataLength = data[4] & 0xFF;
                                if (multiWriteDataLength < 1) {
                                    throw new Iso7816Exception("Invalid Lc size!");
                                }
                                // Recreate the byte array: This iteration
                                byte[] multiWriteResult = new byte[multiBuffer.length + multiWriteDataLength];
                                // A middle chunk dispatches no event. The state stays MULTI_RECV,
                                // the buffer grows by Lc bytes and the reply is 90 00.
                                System.arraycopy(multiBuffer, 0, multiWriteResult, 0, multiBuffer.length);
                                System.arraycopy(data, 5, multiWriteResult, multiBuffer.length, multiWriteDataLength);
                                // Hold this chunk
                                this.multiBuffer = multiWriteResult;
                                // Acknowledge the chunk
                                response = successStatus();
                                exit = true;
                                break;
                        }
                        break;
                    case SELECTED:
                        log.debug("ISO-7816-4 layer (SELECTED), treating data: " + ByteUtils.toHex(data));
                        switch (commandType) {
                            case SIMPLE_REQ:
                                log.debug("ISO-7816-4 layer (SELECTED), got SIMPLE_REQ");
                                // Update the expected length
                                int expectedLength = data[data.length-1] & 0xFF;
                                if (expectedLength < 1) {
                                    throw new Iso7816Exception("Invalid Le size!");
                                }
                                if (expectedLength >= 196) {
                                    expectedLength = 196;
                                }
                                // Finally, hold the expected length
                                this.expectedLength = expectedLength;
                                // Update the simple request data
                                this.requestData = this.extractData(data);
                                // Advance the state machine
                                this.stateMachine.dispatch(LayerEvent.onSimpleReq);
                                break;
                            case MULTI_REQ:
                                log.debug("ISO-7816-4 layer (SELECTED), got MULTI_REQ");
                                // The first chunk starts a fresh buffer, replacing any leftover
                                // data. The 90 00 reply is set before dispatch, so a failed
                                // transition still ends in 6F 00.
                                int updateDataLength = data[4] & 0xFF;
                                if (updateDataLength < 1) {
                                    throw new Iso7816Exception("Invalid Lc size!");
                                }
                                // Create the buffer and fill with the data
                                byte[] firstBuffer = new byte[updateDataLength];
                                System.arraycopy(data, 5, firstBuffer, 0, updateDataLength);
                                // Add a success status
                                response = successStatus();
                                // Hold the data as our first multiBuffer
                                this.multiBuffer = firstBuffer;
                                // And advance the state machine
                                this.stateMachine.dispatch(LayerEvent.onMultiReq);
                                exit = true;
                                break;
                            case GET_RESP:
                                log.debug("ISO-7816-4 layer (SELECTED), got GET_RESP");
                                throw new Iso7816Exception("Invalid command!");
                        }
                        break;
                    case PROCESS:
                        log.debug("ISO-7816-4 layer (PROCESS), treating data: " + ByteUtils.toHex(data));
                        // Transceive the request to the other side of the channel!
                        byte[] transceiveResponse = this.transceiver.transceive(requestData);
                        // A reply longer than the held Le is split. The first expectedLength bytes
                        // go out with 61 xx and the rest waits for GET_RESP. Example: Le 196 and a
                        // 500-byte reply send 196 bytes plus 61 FF and keep 304. A reply of 196
                        // bytes or fewer goes out whole with 90 00, and the machine returns to
                        // SELECTED.
                        if (transceiveResponse.length > expectedLength) {
                            byte[] responseChunk = new byte[this.expectedLength];
                            System.arraycopy(transceiveResponse, 0, responseChunk, 0, this.expectedLength);
                            this.responseRemainder = new byte[transceiveResponse.length - this.expectedLength];
                            System.arraycopy(transceiveResponse, this.expectedLength, this.responseRemainder, 0, transceiveResponse.length - this.expectedLength);

                            // Now prepare the response
                            response = wrapWithLength(responseChunk, transceiveResponse.length - this.expectedLength);

                            this.stateMachine.dispatch(LayerEvent.onMultiRsp);
                        } else {
                            // Set response
                            response = appendSuccess(transceiveResponse);
                            // Advance state machine!
                            this.stateMachine.dispatch(LayerEvent.onSimpleRsp);
                        }
                        log.debug("ISO-7816-4 layer (PROCESS), responding data: " + ByteUtils.toHex(response));
                        exit = true;
                        break;
                    case MULTI_SEND:
                        log.debug("ISO-7816-4 layer (MULTI_SEND), treating data: " + ByteUtils.toHex(data));
                        // Each GET_RESP returns at most expectedLength bytes. The last chunk ends
                        // with 90 00, which returns the machine to SELECTED. Any other command
                        // while a response is pending resets the layer.
                        if (commandType != CommandType.GET_RESP) {
                            throw new Iso7816Exception("Invalid command!");
                        }
                        // The chunk size is the Le held from the request; the GET_RESP frame's own
                        // Le byte does not change it. A remainder equal to expectedLength is sent
                        // whole with 90 00.
                        if (this.responseRemainder.length > this.expectedLength) {
                            byte[] responseChunk = new byte[this.expectedLength];
                            System.arraycopy(this.responseRemainder, 0, responseChunk, 0, this.expectedLength);
                            byte[] newRemainder = new byte[this.responseRemainder.length - this.expectedLength];
                            System.arraycopy(this.responseRemainder, this.expectedLength, newRemainder, 0, this.responseRemainder.length - this.expectedLength);

                            // Now prepare the response
                            response = wrapWithLength(responseChunk, this.responseRemainder.length - this.expectedLength);

                            // Continuing the 500-byte example: 304 left sends 196 bytes plus 61 6C
                            // and keeps 108. The next GET_RESP sends those 108 bytes plus 90 00
                            // and returns the machine to SELECTED.
                            this.responseRemainder = newRemainder;
                        } else {
                            // Set response
                            response = appendSuccess(this.responseRemainder);
                            // Advance state machine!
                            this.stateMachine.dispatch(LayerEvent.onSimpleRsp);
                        }
                        log.debug("ISO-7816-4 layer (MULTI_SEND), responding data: " + ByteUtils.toHex(response));
                        exit = true;
                        break;
                }
            } catch (TransitionException e) {
                log.error("ISO-7816-4 layer, event logic violation: " + e.getLocalizedMessage());
                exit = true;
                transceiver.reset();
                resetState();
                // And default send error response
                response = errorStatus();
            } catch (Iso7816Exception e) {
                log.error("ISO-7816-4 layer, runtime exception: " + e.getLocalizedMessage());
                exit = true;
                transceiver.reset();
                resetState();
                // And default send error response
                response = errorStatus();
            }
        }
        // Return response to send
        return response;
    }

    @Override
    public void disconnect() {
        // Only tells the coordinator to complete; this layer's state and buffers stay as they are.
        transceiver.complete();
    }
}
