package com.samsung.ucs.ucsservice;

public class BerTLVParser {

    private static final byte MASK_BIT8_LEN = (byte) 0x80;
    private static final byte MASK_CONSTRUCTED_TAG = (byte) 0x20; // bit6 of first tag byte
    private static final byte MASK_TAG_VALUE = (byte) 0x1F; // bits 1-5 of first tag byte

    /**
     * Parses only the first TLV at tagStart, reading no further than the smaller of
     * respAPDUDataLen and the array length. Returns null on any out-of-range index, constructed
     * tag, multi-byte tag, long-form length or truncated value.
     */
    public static BerTLVObject parse(byte[] respAPDUData, int tagStart, final int respAPDUDataLen) {
        int idx = tagStart;
        BerTLVObject berTLV = null;
        final int dataEnd = Math.min(respAPDUDataLen, respAPDUData.length);

        // only parse the first tag for now
        do {
            if (idx < 0 || idx >= dataEnd) {
                break;
            }

            // 0. we won't parse composite tag.
            if (((respAPDUData[idx] & MASK_CONSTRUCTED_TAG) == MASK_CONSTRUCTED_TAG)
                    || ((respAPDUData[idx] & MASK_TAG_VALUE) == MASK_TAG_VALUE)) {
                break;
            }

            // 1. Get Tag:
            int tagval = respAPDUData[idx] & 0xFF;
            int tagLen = 1;
            idx++;

            // 2. Get tagval len:
            if (idx >= dataEnd) {
                break;
            }
            // Bit 8 set means long-form length; only lengths 0 to 127 are accepted.
            if ((respAPDUData[idx] & MASK_BIT8_LEN) == MASK_BIT8_LEN) {
                // This is not "SHORT FORM" for LV
                // or LONG FORM (b8=1, and other bits !=0) which is complicated
                break;
            }
            int vallenval = respAPDUData[idx] & 0x7F; // 0 -127
            int vallenLen = 1;
            idx++;

            // 3. Get value, since it is the "SHORT FORM" for LV
            if (vallenval > dataEnd - idx) {
                break;
            }
            berTLV = new BerTLVObject(tagval, tagLen, vallenval, vallenLen, respAPDUData, idx);
        } while (false);

        return berTLV;
    }
}
