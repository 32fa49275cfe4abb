/*
 * Encodes and decodes BER-TLV records, each a tag, a length and a value, as used by ASN.1 BER and
 * ISO 7816. parse walks the input from an offset: parseOptional stops at the end of the input, and
 * parseTlv reads the class and form from the first tag byte, then the tag number, the length and
 * the value. parseTlv returns the number of bytes it consumed, which parse adds to its offset.
 * encodeAll runs each object through encodeTlv, which joins encodeTag, encodeLength and the raw
 * value. No instance state is kept, and the static mask list is only read.
 */
package app.ble.gatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BerTlvCodec {

    /**
     * Places a class value in bits 7 and 6 of a tag byte, so value 2 gives 2 << 6 = 0x80; bits
     * above the lowest two are masked off.
     */
    private static byte classBits(TlvClass clazz) {
        int value = clazz.getTagValue() << 6;
        return (byte) (value & 0xC0);
    }

    /**
     * Places the form value in bit 5; only its lowest bit survives, so 1 gives 0x20 and 0 gives
     * 0x00.
     */
    private static byte formBits(TlvType type) {
        int value = type.getTagValue() << 5;
        return (byte) (value & 0x20);
    }


    // Find the next base 2 exponent
    private int nextPowerOfTwo(int n) {
        // Rounds n up to a power of two through the base-2 logarithm, so 3 gives 4 and 5 gives 8;
        // the callers use it to choose a padded width for bytesToLong.
        return (int)Math.pow(2, Math.ceil(Math.log(n) / Math.log(2)));
    }

    /**
     * Combines the tag-number groups from parseTagNumber into one number. Each byte, from last to
     * first, is copied alone into a zeroed array, passed to shiftBitsLeft with its distance j from
     * the end, and ORed into the result. The result is then left-padded to a power-of-two length
     * for bytesToLong.
     */
    private long toLong(byte [] param) {
        byte [] result = new byte[param.length];
        for (int i = param.length-1, j = 0; j < param.length; i--, j++) {

            byte [] temp = new byte[param.length];
            temp[i] = param[i];
            result = ByteUtils.orBytes(
                    ByteUtils.shiftBitsLeft(temp, j),
                    result);
        }

        byte [] paddedResult = result;
        int newLen = nextPowerOfTwo(result.length);
        int padChars = newLen - result.length;
        if (padChars > 0) {
            paddedResult = new byte[result.length + padChars];
            // Copying at offset padChars keeps the value right-aligned, so the added leading zeros
            // do not change it; three bytes become four, with one zero in front.
            System.arraycopy(result, 0, paddedResult, padChars, result.length);
        }

        return ByteUtils.bytesToLong(paddedResult);
    }

    /**
     * Returns the tag-number bytes and the offset just past the tag.
     */
    private Tuple<byte[], Integer> parseTagNumber(final byte[] data, int offset) {
        requireAvailable(data, offset, 1);
        byte b = data[offset++];
        byte tagNumber = (byte) (b & 0x1f);
        // All five low bits set marks the multi-byte tag-number form.
        if (tagNumber == 31) {
            List<Byte> result = new ArrayList<Byte>();
            byte bt;
            do {
                requireAvailable(data, offset, 1);
                // Each following byte contributes its low seven bits, and the loop stops at the
                // first byte whose bit 7 is clear; for example 1F 81 05 yields groups 01 05 and
                // advances the offset by three.
                bt = (byte) (data[offset++] & 0x7f);
                result.add(bt);
                // Shifting a signed byte keeps its sign, so a set bit 7 gives all ones and & 1 is
                // 1, while a clear bit 7 gives 0.
                bt = (byte) (data[offset - 1] >> 7);
            } while ((bt & 1) == 1);

            byte[] returnBytes = new byte[result.size()];
            for (int i = 0; i < returnBytes.length; i++) {
                returnBytes[i] = result.get(i);
            }
            return new Tuple<>(returnBytes, offset);
        } else {
            return new Tuple<>(new byte[]{tagNumber}, offset);
        }
    }

    private Tuple<byte[], Integer> parseValue(final byte[] data, long length, int offset) {
        // Checked before the cast: once length fits within data.length - offset, it also fits in
        // an int.
        requireAvailable(data, offset, length);
        int count = (int) length;
        final byte[] result = Arrays.copyOfRange(data, offset, offset + count);
        return new Tuple<>(result, offset + count);
    }

    private TlvClass parseTagClass(byte tag) {
        // Takes the top two bits of the first tag byte; the masked result is 0 to 3, so the
        // default branch cannot be reached.
        final int originalValue = (tag >> 6) & 0x03;

        switch (originalValue) {
            case 0:
                return TlvClass.Universal;
            case 1:
                return TlvClass.Application;
            case 2:
                return TlvClass.ContextSpecific;
            case 3:
                return TlvClass.Private;
            default:
                throw new IllegalArgumentException("this should never happen.");
        }
    }

    /**
     * Holds one mask per byte of the intToBytes result, picked by loop position in
     * encodeWithMasks.
     */
    private static List<byte[]> leadingMasks = Arrays.asList(new byte[]{ 0, 0, 0, 127 }, new byte[]{ 0, 0, 63, (byte)128 }, new byte[]{ 0, 31, (byte)192, 0 }, new byte[]{ 15, (byte)224, 0, 0 });

    private static byte[] zeroBytes(int n) {
        byte [] out = new byte[n];
        Arrays.fill(out, (byte)0);
        return out;
    }

    /**
     * Each mask is ANDed with the byte form of param, shifted right by the mask's index and ORed
     * into the payload. param is cast to int first, so only its low 32 bits are used, and
     * bytes.length must not exceed the four masks.
     */
    private static byte[] encodeWithMasks(long param) {
        byte[] bytes = ByteUtils.intToBytes((int)param);
        byte[] payload = zeroBytes(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            byte[] mask = leadingMasks.get(i);
            byte[] temp = ByteUtils.andBytes(bytes, mask);
            byte[] shiftedBytes = ByteUtils.shiftBitsRight(temp, i);
            payload = ByteUtils.orBytes(shiftedBytes, payload);
        }
        return payload;
    }


    /**
     * Builds the number bytes first and then ORs the class and form into the first byte; for
     * example class bits 0x80, form bits 0x20 and number 5 give the single byte 0xA5.
     */
    private static byte[] encodeTag(TlvObject obj) {
        final byte classBits = classBits(obj.getTagClass());
        final byte formBits = formBits(obj.getTagType());
        final byte[] encodedTagNumber = encodeTagNumber(
                encodeWithMasks(obj.getTagNumber()));
        // encodeTagNumber returns a newly built array, so this in-place OR does not touch the
        // object's data.
        encodedTagNumber[0] |= classBits;
        encodedTagNumber[0] |= formBits;
        return encodedTagNumber;
    }


    private static byte[] encodeTagNumber(byte[] encodedTagNumber) {
        byte[] rest = stripLeadingZeros(encodedTagNumber);
        // Empty or all-zero input becomes tag number 0 in one byte.
        if (rest.length == 0) {
            return new byte[] { 0 };
        }

        // Short form.
        if (rest.length == 1 && rest[0] <= 30)
            return new byte[] { rest[0] };

        // In the multi-byte form, bit 7 is set on every byte but the last and cleared on the last,
        // then 0x1F is put in front; 01 05 becomes 1F 81 05, the form parseTagNumber reads.
        for (int i = 0; i < rest.length - 1; i++)
            rest[i] |= 0x80;
        rest[rest.length - 1] = (byte) (rest[rest.length - 1] & 0x7f);
        return ByteUtils.prependByte((byte) 0x1f, rest);
    }


    /**
     * Right-aligns the length bytes into a power-of-two width before bytesToLong, so 01 00 00
     * becomes 00 01 00 00.
     */
    private long toLongPadded(byte [] param) {
        byte [] result = param;
        int newLen = nextPowerOfTwo(result.length);
        int padChars = newLen - result.length;
        if (padChars > 0) {
            byte[] paddedResult = new byte[result.length + padChars];
            System.arraycopy(param, 0, paddedResult, padChars, result.length);
            result = paddedResult;
        }

        return ByteUtils.bytesToLong(result);
    }

    /**
     * Throws IllegalArgumentException unless count bytes exist from offset. Comparing count with
     * data.length - offset avoids the overflow that offset + count could reach, and an offset
     * equal to data.length passes only with count 0.
     */
    private static void requireAvailable(byte[] data, int offset, long count) {
        if (offset < 0 || count < 0 || offset > data.length || count > data.length - offset)
            throw new IllegalArgumentException("TLV data exceeds buffer bounds");
    }

    /**
     * Returns the raw length bytes, not the number; toLongPadded converts them. In the short form
     * (bit 7 clear), the low seven bits are the length, so 05 gives {05}. In the long form they
     * count the bytes that follow, so 82 01 00 gives {01, 00} and advances three bytes, while 80
     * gives an empty array.
     */
    private Tuple<byte[], Integer> parseLength(byte[] in, int offset) {
        requireAvailable(in, offset, 1);
        final byte head = in[offset++];
        final byte value = (byte) (head & 0x7f);
        final boolean shortForm = (((head & 0x80) >> 7) == 0);
        if (shortForm) {
            return new Tuple<>(new byte[] { value }, offset);
        } else {
            requireAvailable(in, offset, value);
            byte[] bytes = new byte[value];
            for (int i = 0; i < value; i++) {
                bytes[i] = in[offset++];
            }
            return new Tuple<>(bytes, offset);
        }
    }

    private byte[] toBytes(int arg) {
        return ByteUtils.intToBytes(arg);
    }

    private TlvType parseTagType(byte tag) {
        // Bit 5 of the first tag byte: 0 is primitive, 1 is constructed.
        int originalValue = (tag >> 5) & 0x01;

        if (originalValue == 0) {
            return TlvType.Primitive;
        } else {
            return TlvType.Constructed;
        }
    }


    private byte[] encodeLength(TlvObject obj) {
        return encodeLengthBytes(toBytes(obj.getValue().length));
    }

    /**
     * Writes the arrays in list order; an empty list gives an empty array.
     */
    private byte[] concatAll(List<byte[]> arrays) {
        ByteArrayOutputStream ostr = new ByteArrayOutputStream();
        for (byte[] array : arrays) {
            ostr.write(array, 0, array.length);
        }
        return ostr.toByteArray();
    }

    /**
     * Returns a copy from the first non-zero byte, or an empty array when the input is empty or
     * all zero; 00 00 01 2C gives 01 2C.
     */
    private static byte[] stripLeadingZeros(byte[] input) {
        int offset = -1;
        for (int i = 0; i < input.length; i++) {
            if (input[i] != 0) {
                offset = i;
                break;
            }
        }

        if (offset != -1) {
            return Arrays.copyOfRange(input, offset, input.length);
        } else {
            return new byte[0];
        }
    }

    /**
     * The caller must keep offset below in.length, as parseOptional does, because the first byte
     * is read directly. Class and form are taken from that byte before parseTagNumber moves past
     * it. For example 81 02 AA BB gives ContextSpecific, Primitive, number 1, value AA BB and a
     * count of 4.
     */
    private Tuple<TlvObject, Integer> parseTlv(byte[] in, int offset) {
        final int startOffset = offset;
        final TlvClass clazz = parseTagClass(in[offset]);
        final TlvType type = parseTagType(in[offset]);
        final Tuple<byte[], Integer> tagNumber = parseTagNumber(in, offset);
        offset = tagNumber.second();
        final long number = toLong(tagNumber.first());
        final Tuple<byte[], Integer> length = parseLength(in, offset);
        offset = length.second();
        final long decodedLength = toLongPadded(length.first());
        final Tuple<byte[], Integer> value = parseValue(in, decodedLength, offset);
        offset = value.second();
        final byte[] theValue = value.first();
        final TlvObject result = new TlvObject(clazz, type, number, theValue);
        return new Tuple<>(result, offset - startOffset);
    }

    private byte[] getValueBytes(TlvObject obj) {
        return obj.getValue();
    }

    /**
     * Uses the minimal big-endian form: 0 gives 00, 200 gives 81 C8, and 300 gives 82 01 2C.
     */
    private byte[] encodeLengthBytes(byte[] data) {
        byte[] rawLength = stripLeadingZeros(data);
        if (rawLength.length == 0) {
            return new byte[] { 0 };
        }

        // The & 0xff reads the byte unsigned, so 0x80 to 0xFF take the long form.
        if (rawLength.length == 1 && (rawLength[0] & 0xff) < 0x80) {
            return new byte[] { rawLength[0] };
        } else {
            // Long form length.
            final byte lengthOfLength = (byte) rawLength.length;
            final byte initial = (byte) (0x80 | lengthOfLength);
            byte[] payload = new byte[]{initial};
            return ByteUtils.concat(payload, rawLength);
        }
    }


    /**
     * Reports false at the end of the input, so parse stops there instead of reading past the
     * buffer.
     */
    private Tuple<Boolean, Tuple<TlvObject, Integer>> parseOptional(final byte[] in, final int offset) {
        if (offset >= in.length) {
            return new Tuple<>(false, new Tuple<>(null, 0));
        }
        final Tuple<TlvObject, Integer> result = parseTlv(in, offset);
        return new Tuple<>(true, result);
    }

    private byte[] encodeTlv(TlvObject obj) {
        final byte[] tag = encodeTag(obj);
        final byte[] length = encodeLength(obj);
        final byte[] value = getValueBytes(obj);

        // Sized for tag, length and value, which are copied back to back.
        byte[] result = zeroBytes(tag.length + length.length + value.length);
        System.arraycopy(tag, 0, result, 0, tag.length);
        int offset = tag.length;

        System.arraycopy(length, 0, result, offset, length.length);
        offset += length.length;

        System.arraycopy(value, 0, result, offset, value.length);
        return result;
    }



    public List<TlvObject> parseAll(byte[] input) {
        return parse(input, 0, -1);
    }

    public List<TlvObject> parseAll(byte[] input, int offset) {
        return parse(input, offset, -1);
    }

    /**
     * A maxParses of zero or less means no limit; otherwise the loop stops after that many
     * records. A truncated record throws IllegalArgumentException, so no partial list is returned.
     * Constructed values are not descended into and keep their contents as raw bytes.
     */
    public List<TlvObject> parse(byte[] input, int offset, int maxParses) {
        List<TlvObject> result = new ArrayList<TlvObject>();
        while ((maxParses > 0 && maxParses == result.size()) == false) {
            final Tuple<Boolean, Tuple<TlvObject, Integer>> parsed = parseOptional(input, offset);
            if (!parsed.first()) {
                break;
            }
            final int byteLength = parsed.second().second();
            final TlvObject tlv = parsed.second().first();
            offset += byteLength;
            result.add(tlv);
        }
        return result;
    }

    /**
     * Encodes each object on its own and joins them in list order; an empty list gives an empty
     * array.
     */
    public byte[] encodeAll(List<TlvObject> list) {
        List<byte[]> encoded = new ArrayList<>();
        for (int i = 0; i < list.size(); i++)
            encoded.add(encodeTlv(list.get(i)));
        return concatAll(encoded);
    }
}
