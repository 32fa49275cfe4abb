/*
 * Validates an ISO 7816-4 SELECT AID command APDU and maps its last two bytes to a known stack
 * version. parse catches every failure, so a malformed packet yields STACK_UNKNOWN instead of an
 * exception. StackVersion also supplies the status word: 90 00 for 0100 and 6F 00 otherwise.
 */
package app.ble.gatt;

import java.util.Arrays;

public class StackVersionParser {
    public enum StackVersion {
        STACK_UNKNOWN("FFFF"),
        STACK_0100("0100");

        private final String code;
        StackVersion(String code) { this.code = code; }

        public byte[] getStatusWord() {
            if (this == STACK_0100) return new byte[]{(byte)0x90, (byte)0x00};
            else return new byte[]{(byte)0x6F, (byte)0x00};
        }
    };

    private Logger log = LoggerFactory.getLogger(StackVersionParser.class);

    /**
     * Copies the final two bytes of the packet; the length checks in parseSelectAid guarantee at
     * least five bytes.
     */
    private byte [] extractStatusWord(byte [] selectAidPacket) {

        byte [] statusWord = new byte[2];

        System.arraycopy(selectAidPacket,
                selectAidPacket.length - 2,
                statusWord,
                0,
                2);

        return statusWord;
    }

    private StackVersion parseSelectAid(byte [] selectAidPacket) {

        if (selectAidPacket.length < 5)
            throw new RuntimeException("Invalid ISO-7816-4 packet length");

        if (selectAidPacket[0] != 0x00)
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID packet");

        if (selectAidPacket[1] != (byte)0xA4)
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID packet");

        if (selectAidPacket[2] != 0x04)
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID P1 byte");

        if (selectAidPacket[3] != 0x00)
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID P2 byte");

        // Masking reads Lc unsigned, so 0x80 to 0xFF are not negative.
        int Lc = selectAidPacket[4] & 0xFF;

        if (Lc < 0x01)
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID Lc byte");

        // Requires exactly the five header bytes plus Lc data bytes, with no trailing byte; Lc 7
        // requires a 12-byte packet.
        if (selectAidPacket.length != Lc + 5)
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID packet length");

        byte [] statusWord = extractStatusWord(selectAidPacket);

        // The last two bytes are compared with the hex-decoded code of STACK_0100; with Lc 2 they
        // are both data bytes.
        if (Arrays.equals(statusWord, HexUtil.decode(StackVersion.STACK_0100.code))) {
            log.debug("Select stack version is 0100");
            return StackVersion.STACK_0100;
        }

        log.debug("Unknown stack version announced: " + ByteUtils.toHex(statusWord));
        return StackVersion.STACK_UNKNOWN;
    }

    /**
     *
     * @param selectAidPacket the SELECT AID command APDU
     * @return stack version
     */
    public StackVersion parse(byte[] selectAidPacket) {
        // Catches the RuntimeExceptions thrown above and any other failure, such as a null packet,
        // then logs and returns STACK_UNKNOWN.
        try {
            return parseSelectAid(selectAidPacket);
        } catch (Exception e) {
            log.error("Error determining stack version: " + e.getLocalizedMessage());
        }
        return StackVersion.STACK_UNKNOWN;
    }
}
