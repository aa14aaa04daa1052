package com.samsung.ucs.ucsservice;

import java.util.Arrays;

/**
 * An ISO 7816-4 command APDU: header, optional data and optional expected length (ne). The short
 * form is used when the data has at most 255 bytes and ne is at most 256, the extended form
 * otherwise. An ne of 0 means no Le field.
 */
public class CommandAPDU {

    private final byte mCla;
    private final byte mIns;
    private final byte mP1;
    private final byte mP2;
    private final byte[] mData;
    private final int mNe;

    public CommandAPDU(byte cla, byte ins, byte p1, byte p2, byte[] data, int ne) {
        mCla = cla;
        mIns = ins;
        mP1 = p1;
        mP2 = p2;
        mData = (data == null) ? new byte[0] : data.clone();
        mNe = ne;
    }

    public CommandAPDU(byte cla, byte ins, byte p1, byte p2, int ne) {
        this(cla, ins, p1, p2, null, ne);
    }

    /**
     * Parses the four cases: header only; header + Le; header + Lc + data; header + Lc + data +
     * Le, each in the short or the extended form.
     */
    public CommandAPDU(byte[] apdu) {
        if (apdu == null || apdu.length < 4) {
            throw new IllegalArgumentException("APDU shorter than its header");
        }
        mCla = apdu[0];
        mIns = apdu[1];
        mP1 = apdu[2];
        mP2 = apdu[3];
        int rest = apdu.length - 4;
        byte[] data = new byte[0];
        int ne = 0;
        if (rest == 1) {
            ne = (apdu[4] == 0) ? 256 : (apdu[4] & 0xFF);
        } else if (rest == 3 && apdu[4] == 0) {
            int le = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
            ne = (le == 0) ? 65536 : le;
        } else if (rest > 1 && apdu[4] != 0) {
            int lc = apdu[4] & 0xFF;
            if (rest == 1 + lc) {
                data = Arrays.copyOfRange(apdu, 5, 5 + lc);
            } else if (rest == 2 + lc) {
                data = Arrays.copyOfRange(apdu, 5, 5 + lc);
                ne = (apdu[5 + lc] == 0) ? 256 : (apdu[5 + lc] & 0xFF);
            } else {
                throw new IllegalArgumentException("Invalid short APDU length");
            }
        } else if (rest > 3) {
            int lc = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
            if (rest == 3 + lc) {
                data = Arrays.copyOfRange(apdu, 7, 7 + lc);
            } else if (rest == 5 + lc) {
                data = Arrays.copyOfRange(apdu, 7, 7 + lc);
                int le = ((apdu[7 + lc] & 0xFF) << 8) | (apdu[8 + lc] & 0xFF);
                ne = (le == 0) ? 65536 : le;
            } else {
                throw new IllegalArgumentException("Invalid extended APDU length");
            }
        } else if (rest != 0) {
            throw new IllegalArgumentException("Invalid APDU length");
        }
        mData = data;
        mNe = ne;
    }

    public byte getCLA() {
        return mCla;
    }

    public byte getINS() {
        return mIns;
    }

    public byte getP1() {
        return mP1;
    }

    public byte getP2() {
        return mP2;
    }

    /** The command data; empty, never null, when there is none. */
    public byte[] getData() {
        return mData.clone();
    }

    public byte[] toByteArray() {
        boolean extended = mData.length > 255 || mNe > 256;
        int lcLen = (mData.length == 0) ? 0 : (extended ? 3 : 1);
        int leLen = (mNe == 0) ? 0 : (extended ? (lcLen == 0 ? 3 : 2) : 1);
        byte[] apdu = new byte[4 + lcLen + mData.length + leLen];
        apdu[0] = mCla;
        apdu[1] = mIns;
        apdu[2] = mP1;
        apdu[3] = mP2;
        int pos = 4;
        if (lcLen == 1) {
            apdu[pos++] = (byte) mData.length;
        } else if (lcLen == 3) {
            apdu[pos++] = 0;
            apdu[pos++] = (byte) (mData.length >> 8);
            apdu[pos++] = (byte) mData.length;
        }
        System.arraycopy(mData, 0, apdu, pos, mData.length);
        pos += mData.length;
        if (leLen == 1) {
            apdu[pos] = (byte) mNe;
        } else if (leLen > 1) {
            if (leLen == 3) {
                apdu[pos++] = 0;
            }
            apdu[pos++] = (byte) (mNe >> 8);
            apdu[pos] = (byte) mNe;
        }
        return apdu;
    }
}
