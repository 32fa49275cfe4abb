package app.ble.gatt;

import static app.ble.gatt.StateFactory.on;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Security protocol layer sitting on top of the transport layer: processes every incoming packet and builds the
 * response for it.
 */
public class StackLayer {

    private StateMachine<SessionListener> stateMachine;
    private SessionListener sessionListener;

    /**
     * Holds the transport's key number until step 2 replaces it with a key mixed from both
     * randoms; SetKeyValue can overwrite it later.
     */
    private byte[] sessionKey;
    private byte[] randomA;
    private byte[] randomB;
    private Logger log = LoggerFactory.getLogger(StackLayer.class);

    public JustinMobileProtocol transport;
    public SecureRandom secureRandom;
    /**
     * CBC chaining carries across packets: it starts at zeros and after every encrypt or decrypt
     * becomes the last cipher block, so packets must be handled in order.
     */
    private byte[] iv;

    public StackLayer(final JustinMobileProtocol transport) {
        log.debug("Initializing Nimbus Security Protocol layer");
        initStateMachine();
        this.transport = transport;
        iv = new byte[16];
        Arrays.fill(iv, (byte) 0);
        secureRandom = new SecureRandom();
        log.debug("Nimbus Security Protocol layer initialized");
    }

    /**
     * The only transitions are READY to AUTH_STEP_1 on step 1, then AUTH_STEP_1 to READY on error
     * or to IN_SESSION on completion.
     */
    private void initStateMachine() {
        StateFactory stateFactory = StateFactory.from(SspState.READY);

        stateMachine = stateFactory.build(
                on(SspEvent.openSessStep1).to(SspState.AUTH_STEP_1).chain(
                        on(SspEvent.openSessError).to(SspState.READY).chain(),
                        on(SspEvent.openSessCompleted).to(SspState.IN_SESSION)
                )
        );

        stateMachine.setExecutor(new TraceListener());
        sessionListener = new SessionListener();
        stateMachine.addListener(sessionListener);
    }

    /**
     * Header byte of a packet:
     * |- control bit - bit0
     * |- encrypted bit - bit1
     *
     * @return true if the encrypted bit is not set
     */
    private boolean isPlain(final byte[] packet) {
        // Bit 1 (value 2) marks encryption; e.g. header 0x03 is an encrypted control packet and
        // 0x01 a plain one.
        return (packet[0]
                & 2)
                != 2;
    }

    /**
     * Header byte of a packet:
     * |- control bit - bit0
     * |- encrypted bit - bit1
     *
     * @return true if packet is a control packet
     */
    private boolean isControlPacket(final byte[] packet) {
        return (packet[0]
                & 1)
                == 1;
    }

    /**
     * Handles a control packet (session opening, key setting).
     *
     * @param packet received packet (without headers)
     * @return response for the received packet
     */
    private byte[] handleControl(byte[] packet, boolean wasEncrypted) {
        // packet[0] is the header and packet[1] the control opcode.
        if (packet.length < 2) {
            throw new Iso7816Exception("SSP Error - Invalid SSP packet size");
        }
        byte controlByte = packet[1];
        byte[] returnValue;
        switch (controlByte) {
            case 0: {
                throw new Iso7816Exception("SSP Error - Received SSPError Control packet");
            }
            case 1: {
                final SspState currentState = (SspState) sessionListener.getState();
                if (currentState != SspState.READY) {
                    throw new Iso7816Exception("SSP Error - Inconsistent machine state");
                }
                // This command should be plain
                if (wasEncrypted) {
                    throw new Iso7816Exception("SSP Error - SSPOpenSessionStep1 shouldn't have been encrypted");
                }

                // Fill session key with key number to be used to encrypt the rest of the protocol
                sessionKey = transport.getKeyNumber();
                // Generate a 128 bit random number B
                randomB = new byte[16];
                secureRandom.nextBytes(randomB);
                log.debug("SSP layer, Step 1, RandomB generated");

                // <OP code (1 byte)> <Random B (16 bytes)> <CRC (2 bytes)>
                byte[] packetNoControl = new byte[16 + 1];
                packetNoControl[0] = 1;
                System.arraycopy(randomB, 0, packetNoControl, 1, randomB.length);

                // Add both CRC bytes
                byte[] pktNoControlAndCrc = crc16(packetNoControl);
                log.debug("SSP layer, Step 1, crc: " + ByteUtils.toHex(pktNoControlAndCrc));
                // Concat packet without control and Crc
                byte[] pktNoPadding = new byte[16 + 1 + pktNoControlAndCrc.length];
                System.arraycopy(packetNoControl, 0, pktNoPadding, 0, packetNoControl.length);
                System.arraycopy(pktNoControlAndCrc, 0, pktNoPadding, packetNoControl.length, pktNoControlAndCrc.length);

                // Encrypt without control header
                byte[] pktAfterCtrlEncrypted = encrypt(padToBlock(pktNoPadding));
                // Update IV to be used in next encryption
                System.arraycopy(pktAfterCtrlEncrypted, pktAfterCtrlEncrypted.length - 16, iv, 0, 16);
                log.debug("SSP layer, Step 1, IV is now: " + ByteUtils.toHex(iv));

                // Add control
                returnValue = new byte[1 + pktAfterCtrlEncrypted.length];
                // Header 3 sets both the control bit and the encrypted bit.
                returnValue[0] = 3;
                System.arraycopy(pktAfterCtrlEncrypted, 0, returnValue, 1, pktAfterCtrlEncrypted.length);
                try {
                    // The state changes only after the reply is built, so if encryption fails the
                    // machine stays in READY.
                    stateMachine.fire(SspEvent.openSessStep1, sessionListener);
                } catch (Exception e) {
                    throw new Iso7816Exception("SSP Error - SSPSetKeyValue shouldn't have been encrypted");
                }
                break;
            }
            case 2: {
                final SspState currentState = (SspState) sessionListener.getState();
                if (currentState != SspState.AUTH_STEP_1) {
                    throw new Iso7816Exception("SSP Error - Inconsistent machine state");
                }
                // This command should be encrypted
                if (!wasEncrypted) {
                    throw new Iso7816Exception("SSP Error - SSPOpenSessionStep2 should've been encrypted");
                }
                // Minimum 34 bytes: header, opcode, RandomA at offsets 2 to 17, and RandomB' at
                // offsets 18 to 33.
                if (packet.length < 2 + 16 + 16) {
                    throw new Iso7816Exception("SSP Error - Invalid SSP packet size");
                }

                // Save RandomA
                randomA = new byte[16];
                System.arraycopy(packet, 2, randomA, 0, 16);
                log.debug("SSP layer, Step 2, RandomA received");

                // Save RandomB'
                byte[] randomBPrime = new byte[16];
                System.arraycopy(packet, 18, randomBPrime, 0, 16);
                log.debug("SSP layer, Step 2, RandomB' received");

                // The peer must return our RandomB rotated by ByteUtils.rotate(RIGHT); on a
                // mismatch the session stops before any state change.
                byte[] rotatedRandomB = ByteUtils.rotate(randomB, Side.RIGHT);
                for(int i = 0; i < randomBPrime.length; ++i) {
                    if(rotatedRandomB[i] != randomBPrime[i]) {
                        throw new Iso7816Exception("SSP Error - RandomB' mismatch");
                    }
                }

                // Rotate it
                byte[] rotatedRandomA = ByteUtils.rotate(randomA, Side.RIGHT);
                log.debug("SSP layer, Step 2, built RandomA'");

                // <OP code (1 byte)> <Random A (16 bytes)> <CRC (2 bytes)>
                byte[] packetNoControl = new byte[16 + 1];
                packetNoControl[0] = 2;
                System.arraycopy(rotatedRandomA, 0, packetNoControl, 1, rotatedRandomA.length);

                // Add both CRC bytes
                byte[] pktNoControlAndCrc = crc16(packetNoControl);
                log.debug("SSP layer, Step 2, crc: " + ByteUtils.toHex(pktNoControlAndCrc));
                // Concat packet without control and Crc
                byte[] pktNoPadding = new byte[16 + 1 + pktNoControlAndCrc.length];
                System.arraycopy(packetNoControl, 0, pktNoPadding, 0, packetNoControl.length);
                System.arraycopy(pktNoControlAndCrc, 0, pktNoPadding, packetNoControl.length, pktNoControlAndCrc.length);

                // Encrypt without control header
                byte[] pktAfterCtrlEncrypted = encrypt(padToBlock(pktNoPadding));
                // Update IV to be used in next encryption
                System.arraycopy(pktAfterCtrlEncrypted, pktAfterCtrlEncrypted.length - 16, iv, 0, 16);
                log.debug("SSP layer, Step 2, IV is now: " + ByteUtils.toHex(iv));

                // Add control
                returnValue = new byte[1 + pktAfterCtrlEncrypted.length];
                returnValue[0] = 3;
                System.arraycopy(pktAfterCtrlEncrypted, 0, returnValue, 1, pktAfterCtrlEncrypted.length);
                try {
                    // The state becomes IN_SESSION before the new session key is assembled below.
                    stateMachine.fire(SspEvent.openSessCompleted, sessionListener);
                } catch (Exception e) {
                    throw new Iso7816Exception("SSP Error - SSPSetKeyValue shouldn't have been encrypted");
                }

                // Build the session key from both random numbers
                sessionKey = new byte[16];
                // RandomA: first 4 bytes
                System.arraycopy(randomA, 0, sessionKey, 0, 4);
                // RandomB: first 4 bytes
                System.arraycopy(randomB, 0, sessionKey, 4, 4);
                // RandomA: last 4 bytes
                System.arraycopy(randomA, 12, sessionKey, 8, 4);
                // RandomB: last 4 bytes
                System.arraycopy(randomB, 12, sessionKey, 12, 4);
                log.debug("SSP layer, Step 2, SessionKey computed");
                break;
            }
            case 3: {
                final SspState currentState = (SspState) sessionListener.getState();
                if (currentState != SspState.IN_SESSION) {
                    throw new Iso7816Exception("SSP Error - Inconsistent machine state");
                }
                // This command should be encrypted
                if (!wasEncrypted) {
                    throw new Iso7816Exception("SSP Error - SSPSetKeyValue should've been encrypted");
                }
                // Minimum 19 bytes: the 16 new key bytes start at offset 3, and byte 2 is not
                // read.
                if (packet.length < 3 + 16) {
                    throw new Iso7816Exception("SSP Error - Invalid SSP packet size");
                }
                // 16-bytes starting from 3rd byte
                System.arraycopy(packet, 3, sessionKey, 0, 16);
                log.debug("SSP layer, SetKeyValue, key updated");
                // Opcode plus 2 CRC bytes is 3 bytes, padded to one 16-byte block.
                byte[] packetNoControl = new byte[1];
                packetNoControl[0] = 3;
                byte[] pktNoControlAndCrc = crc16(packetNoControl);
                byte[] pktNoPadding = new byte[1 + pktNoControlAndCrc.length];
                System.arraycopy(packetNoControl, 0, pktNoPadding, 0, packetNoControl.length);
                System.arraycopy(pktNoControlAndCrc, 0, pktNoPadding, packetNoControl.length, pktNoControlAndCrc.length);
                byte[] pktAfterCtrlEncrypted = encrypt(padToBlock(pktNoPadding));
                // Update IV to be used in next encryption
                System.arraycopy(pktAfterCtrlEncrypted, pktAfterCtrlEncrypted.length - 16, iv, 0, 16);
                log.debug("SSP layer, SetKeyValue, IV is now: " + ByteUtils.toHex(iv));
                // Add control
                returnValue = new byte[1 + pktAfterCtrlEncrypted.length];
                returnValue[0] = 3;
                System.arraycopy(pktAfterCtrlEncrypted, 0, returnValue, 1, pktAfterCtrlEncrypted.length);
                break;
            }
            // Accepted in any state and leaves the state machine untouched; the reply is fixed and
            // sent plain.
            case 4: {
                // This command should be plain
                if (wasEncrypted) {
                    throw new Iso7816Exception("SSP Error - SSPSetKeyValue shouldn't have been encrypted");
                }
                returnValue = new byte[]{1, 4, 1, 2};
                break;
            }
            default: {
                throw new Iso7816Exception("SSP Error - Unknown Control OpCode 0x" + ByteUtils.toHex(controlByte));
            }
        }
        return returnValue;
    }

    /**
     * Handles byte array Data.
     *
     * @param packet received packet (without headers)
     * @return response for the received packet
     */
    private byte[] handleData(byte[] packet, boolean wasEncrypted) {
        // If the packet was encrypted, we should be in a session
        if (wasEncrypted) {
            // Encrypted data needs an open session; plain data is accepted in any state.
            if (sessionListener.getState() != SspState.IN_SESSION) {
                throw new Iso7816Exception("SSP Error - Encrypted data received without a session in progress");
            }
        }
        byte[] pktAfterSesAndKeyNum;
        byte[] returnValue;

        // Then, we have to extract:
        if (wasEncrypted) {

            // <key #> for later
            byte keyNumber = packet[0];

            // and set rest of the bytes as the payload
            pktAfterSesAndKeyNum = new byte[packet.length - 1];
            System.arraycopy(packet, 1, pktAfterSesAndKeyNum, 0, pktAfterSesAndKeyNum.length);

            // Get deciphered data and provide to the transport
            byte[] decryptedPacket = transport.processCommand(pktAfterSesAndKeyNum, true);
            byte[] decryptedPacketWithCrc = new byte[decryptedPacket.length + 2];
            // Copy decrypted packet to be able to calculate the crc
            System.arraycopy(decryptedPacket, 0, decryptedPacketWithCrc, 0, decryptedPacket.length);
            // Then add the crc
            byte[] crc = crc16(decryptedPacket);
            System.arraycopy(crc, 0, decryptedPacketWithCrc, decryptedPacket.length, crc.length);
            // Update the array to encrypt now
            pktAfterSesAndKeyNum = decryptedPacketWithCrc;

            // Encrypt the response received from the transport layer
            pktAfterSesAndKeyNum = encrypt(padToBlock(pktAfterSesAndKeyNum));
            // Update IV to be used in next decryption
            System.arraycopy(pktAfterSesAndKeyNum, pktAfterSesAndKeyNum.length - 16, iv, 0, 16);
            log.debug("SSP layer, encrypted data processing, IV is now: " + ByteUtils.toHex(iv));

            // Add then again <key #>
            returnValue = new byte[1 + pktAfterSesAndKeyNum.length];

            returnValue[0] = keyNumber;

            System.arraycopy(pktAfterSesAndKeyNum, 0, returnValue, 1, pktAfterSesAndKeyNum.length);
        } else {
            // <key #> for later
            byte keyNumber = packet[0];

            // and set rest of the bytes as the payload
            pktAfterSesAndKeyNum = new byte[packet.length - 1];
            System.arraycopy(packet, 1, pktAfterSesAndKeyNum, 0, pktAfterSesAndKeyNum.length);

            // Get plain data and answer to the transport
            byte[] result = transport.processCommand(pktAfterSesAndKeyNum, false);
            returnValue = new byte[1 + result.length];
            // Add then again <key #>
            returnValue[0] = keyNumber;
            // Then again the data
            System.arraycopy(result, 0, returnValue, 1, result.length);
        }
        return returnValue;
    }

    /**
     * Checks if the CRC is valid for the given packet
     *
     * @param packet packet with control byte
     * @return whether the received CRC matches the calculated one
     */
    private boolean isValidCRC(byte[] packet) {
        // Layout is header, content, then 2 CRC bytes; the CRC covers the content only. 3 bytes
        // (empty content) is the minimum.
        if (packet.length < 3) {
            return false;
        }
        // Extract both CRC bytes of the received packet
        byte[] receivedCRCPrime = new byte[2];
        System.arraycopy(packet, packet.length - 2, receivedCRCPrime, 0, 2);
        log.debug("SSP layer, isValidCRC - receivedCRC': " + ByteUtils.toHex(receivedCRCPrime));

        // Now we take content without CRC and without Control
        byte[] receivedContentPrime = new byte[packet.length - 3];
        System.arraycopy(packet, 1, receivedContentPrime, 0, packet.length - 3);
        log.debug("SSP layer, isValidCRC - receivedContent' length: " + receivedContentPrime.length);
        // Calculate CRC of the received content
        byte[] calculatedCRCPrime = crc16(receivedContentPrime);
        log.debug("SSP layer, isValidCRC - calculatedCRC': " + ByteUtils.toHex(calculatedCRCPrime));
        // Check CRC
        boolean correctCRC = true;
        for (int i = 0; i < 2; ++i) {
            if (receivedCRCPrime[i] != calculatedCRCPrime[i]) {
                correctCRC = false;
                break;
            }
        }
        return correctCRC;
    }

    /**
     * Decrypts a received packet following the current session context. The IV is then updated with the last received
     * block and returned the decrypted packet with the provided CTRL byte.
     *
     * @param packet whole packet received
     * @return the decrypted packet or exception if unable to decipher
     */
    private byte[] decryptPacket(byte[] packet) {
        // After the header there must be one or more whole 16-byte blocks, e.g. 33 bytes is
        // accepted and 34 rejected.
        if (packet.length < 1 + 16 || (packet.length - 1) % 16 != 0) {
            throw new Iso7816Exception("SSP Error - Cannot decrypt package");
        }
        byte[] withoutControl = new byte[packet.length - 1];
        System.arraycopy(packet, 1, withoutControl, 0, packet.length - 1);
        byte[] tr;
        try {
            tr = decrypt(withoutControl);
            // Same length as the input: the header byte stays at index 0, followed by the
            // plaintext.
            byte[] decrypted = new byte[packet.length];
            decrypted[0] = packet[0];
            System.arraycopy(tr, 0, decrypted, 1, tr.length);
            tr = decrypted;
        } catch (Exception e) {
            throw new Iso7816Exception("SSP Error - Cannot decrypt package");
        }
        // Decryption used the previous IV. The chain advances only after a successful decrypt, to
        // the last cipher block received.
        System.arraycopy(packet, packet.length - 16, iv, 0, 16);
        return tr;
    }

    private byte[] encrypt(byte[] packet) {
        byte[] tr;
        try {
            // NoPadding requires whole blocks, so callers pass the data through padToBlock first.
            tr = AesCipher.encrypt(packet, sessionKey, iv, AesCipher.Mode.CBC, AesCipher.Padding.NoPadding);
        } catch (Exception e) {
            throw new Iso7816Exception("SSP Error - encrypt error");
        }
        return tr;
    }

    private byte[] decrypt(byte[] packet) {
        byte[] tr;
        try {
            tr = AesCipher.decrypt(packet, sessionKey, iv, AesCipher.Mode.CBC, AesCipher.Padding.NoPadding);
        } catch (Exception e) {
            throw new Iso7816Exception("SSP Error - decrypt error");
        }
        return tr;
    }

    /**
     * CRC-16 over the given bytes, processed one nibble at a time.
     *
     * @param ptr Array of bytes used to calculate CRC
     * @return CRC
     */
    private byte[] crc16(final byte[] ptr) {
        // The CRC register stays within 16 bits. The result is returned low byte first.
        int crc = 25443;
        for (byte anPtr : ptr) {
            // The byte is sign-extended, which does no harm because both uses mask to a 4-bit
            // nibble.
            int cc = anPtr;
            int da = (crc >> 4) ^ ((crc ^ cc) & 0x0F) * 0x1081;
            crc = (da >> 4) ^ (((da ^ (cc >> 4)) & 0x0F) * 0x1081);
        }

        crc &= 0xFFFF;
        return new byte[]{
                (byte) (crc & 0xFF),           /* lower part */
                (byte) ((crc >> 8) & 0xFF),    /* higher part */
        };
    }

    /**
     * Drops the last two bytes. isValidCRC has already ensured there are at least 3.
     */
    private byte[] stripCrc(byte[] packet) {
        byte[] ret = new byte[packet.length - 2];
        System.arraycopy(packet, 0, ret, 0, packet.length - 2);
        return ret;
    }

    // Padding method
    private byte[] padToBlock(final byte[] data) {
        // At least one byte is always added, 0x80 followed by zeros, e.g. 19 bytes become 32, 3
        // become 16, and 16 become 32. This lets unpad find the marker.
        if(data.length % 16 != 0) {
            // Cypher block -> 16 bytes -> If we don't have a multiple of 16 add padding
            int missingBytes = data.length % 16;
            int newSize = data.length + (16 - missingBytes);
            final byte[] paddedContent = new byte[newSize];
            Arrays.fill(paddedContent, (byte) 0x00);
            System.arraycopy(data, 0, paddedContent, 0, data.length);
            // Add padding with ISO 9797-1 Padding Method 2 (fill remaining bytes starting with 0x80)
            paddedContent[data.length] = (byte) 0x80;
            return paddedContent;
        } else {
            // Buffer length is already a multiple of the block size.
            // Add extra 16 bytes filled with zeros, starting with 0x80.
            byte[] extraPayload = new byte[16];
            Arrays.fill(extraPayload, (byte) 0x00);
            extraPayload[0] = (byte) 0x80;
            return ByteUtils.concat(data, extraPayload);
        }
    }

    // Unpadding method
    private byte[] unpad(byte[] data) {
        // Strips trailing zeros and then one 0x80 marker, e.g. [.., 0x5A, 0x80, 0, 0] gives [..,
        // 0x5A].
        int i;
        for (i = data.length - 1; i >= 0; i--) {
            if (data[i] != (byte) 0x00) {
                break;
            }
        }
        if (i >= 0 && data[i] == (byte) 0x80) {
            i--;
        }
        return Arrays.copyOf(data, i + 1);
    }

    /**
     * Encrypted packets are decrypted, unpadded, CRC-checked and stripped of their CRC. Both
     * packet kinds are then routed by bit 0 of the header, which decryption leaves in place.
     */
    public byte[] processPacket(final byte[] packet) {
        log.debug("SSP layer, treating packet: " + ByteUtils.toHex(packet));
        // Error checking
        if (packet.length < 2) {
            throw new Iso7816Exception("SSP Error - Invalid SSP packet size");
        }
        byte[] copyOfPkt;
        byte[] ret;

        // Once the packet is received entirely, any encrypted packet should be decrypt and CRC checked before continuing
        boolean packetEncrypted = !isPlain(packet);
        if (packetEncrypted) {
            // DECRYPT packet and remove padding
            byte[] decryptedPk = unpad(decryptPacket(packet));
            // CHECK CRC (should be the last two bytes of the decrypted packet) if valid, otherwise error
            if (!isValidCRC(decryptedPk)) {
                throw new Iso7816Exception("SSP Error - Invalid CRC");
            }
            // If we reach this code, it means that the CRC was correct, so strip the CRC from the content
            copyOfPkt = stripCrc(decryptedPk);
        } else {
            copyOfPkt = packet;
        }
        // DO actions

        if (isControlPacket(copyOfPkt)) {
            ret = handleControl(copyOfPkt, packetEncrypted);
        } else {
            ret = handleData(copyOfPkt, packetEncrypted);
        }
        log.debug("SSP layer, responding packet: " + ByteUtils.toHex(ret));
        return ret;
    }

    private enum SspState implements State {
        READY,
        AUTH_STEP_1,
        IN_SESSION
    }

    private enum SspEvent implements Event {
        openSessStep1,
        openSessCompleted,
        openSessError
    }

    private class SessionListener extends EventSink {
    }
}
