/*
 * Holds one decoded tag-length-value element: its tag value, the byte counts of its tag and length
 * fields, and its own copy of the value bytes. Objects are built through the protected constructor
 * and read back through the getters.
 */
package com.samsung.ucs.ucsservice;

public class BerTLVObject {
    public static final byte TAG_RETRY_COUNT = (byte) 0xc2;
    public static final byte TAG_MISC_INFO = (byte) 0xc3;
    public static final byte TAG_APPLET_STATE = (byte) 0x8a;

    // private Class/variables
    private int mTag;
    private int mTagLen;
    private int mValueLen;
    private int mValueLenLen;
    private byte[] mValue;

    //----- getters -------

    public int getTag() {
        return mTag;
    }

    public int getTagLen() {
        return mTagLen;
    }

    public int getValueLen() {
        return mValueLen;
    }

    public int getValueLenLen() {
        return mValueLenLen;
    }

    /**
     * Returns the internal array itself, so writing to it changes this object.
     */
    public byte[] getValue() {
        return mValue;
    }

    //----- constructors -------

    /** @hide */
    protected BerTLVObject(int tagVal, int tagLen, int valueLen, int valueLenLen, byte[] value, int valueStart) {
        mTag = tagVal;
        mTagLen = tagLen;
        mValueLen = valueLen;
        mValueLenLen = valueLenLen;
        mValue = new byte[valueLen];
        // Copies valueLen bytes starting at valueStart, so valueLen 3 with valueStart 2 takes
        // value[2] to value[4]; an out-of-range end throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < valueLen; i++) {
            mValue[i] = value[valueStart + i];
        }
    }

}
