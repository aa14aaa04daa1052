/*
 * Stand-in for the library that reaches the device's embedded secure element. It sends the ODE
 * applet's commands straight to the eSE card (device.SecureElement) and answers with the same
 * keys and codes as the agent's other path.
 */
package com.sec.esecomm;

import android.os.Bundle;

import com.samsung.ucm.ucmservice.EFSProperties;
import com.samsung.ucs.ucsservice.BerTLVObject;
import com.samsung.ucs.ucsservice.BerTLVParser;
import com.samsung.ucs.ucsservice.CommandAPDU;

import device.SecureElement;

public class EsecommAdapter {

    private final SecureElement mCard;

    private EsecommAdapter(SecureElement card) {
        mCard = card;
    }

    /** Null when no eSE card holds an applet with that AID. */
    public static EsecommAdapter getEsecommAdapter(byte[] aid, int storageType, int scpType) {
        SecureElement card = SecureElement.forStorageType(EFSProperties.STORAGE_TYPES[storageType]);
        return (card != null && card.holds(aid)) ? new EsecommAdapter(card) : null;
    }

    public Bundle authenticate(byte[] pin) {
        return verify(0x20, pin, 32);
    }

    public Bundle verifyPUK(byte[] puk, byte[] pin) {
        byte[] data = new byte[puk.length + pin.length];
        System.arraycopy(puk, 0, data, 0, puk.length);
        System.arraycopy(pin, 0, data, puk.length, pin.length);
        return verify(0x2C, data, 33);
    }

    public Bundle setState(int state) {
        return command(0xDA, 0xCD, new byte[] {(byte) state});
    }

    public Bundle getStatus() {
        return command(0xCA, 0xE2, null);
    }

    public Bundle generateDek() {
        return command(0xCA, 0xCE, null);
    }

    public Bundle generateWrappedDek() {
        return command(0xCA, 0xCF, null);
    }

    public Bundle getDek() {
        return command(0xCA, 0xCC, null);
    }

    public Bundle unwrapDek(byte[] wrappedDek) {
        return command(0xDA, 0xCF, wrappedDek);
    }

    /** After a right or a wrong value, the card's status is read into the answer. */
    private Bundle verify(int ins, byte[] data, int wrongCode) {
        Bundle answer = command(ins, 0, data);
        int code = answer.getInt("errorresponse");
        if (code == 0 || (code & 0xFFF0) == 0x63C0) {
            answer = getStatus();
            answer.putInt("errorresponse", (code == 0) ? 0 : wrongCode);
        }
        return answer;
    }

    /** errorresponse 0 on 9000, else 134217728 + SW; on 9000 the reply's TLVs too. */
    private Bundle command(int ins, int p2, byte[] data) {
        byte[] reply = mCard.transmit(new CommandAPDU((byte) 0x80, (byte) ins, (byte) 0, (byte) p2, data, 0).toByteArray());
        int end = reply.length - 2;
        int sw = ((reply[end] & 0xFF) << 8) | (reply[end + 1] & 0xFF);
        Bundle answer = new Bundle();
        answer.putInt("errorresponse", (sw == 0x9000) ? 0 : 134217728 + sw);
        BerTLVObject tlv;
        for (int pos = 0; sw == 0x9000 && (tlv = BerTLVParser.parse(reply, pos, end)) != null;
                pos += tlv.getTagLen() + tlv.getValueLenLen() + tlv.getValueLen()) {
            byte[] value = tlv.getValue();
            switch (tlv.getTag()) {
                case 0x8A:
                    answer.putInt("state", value[0] & 0xFF);
                    break;
                case 0xC2:
                    answer.putInt("remainCnt", value[0] & 0xFF);
                    break;
                case 0xC3:
                    answer.putString("miscInfo", new String(value));
                    break;
                default:
                    answer.putByteArray("bytearrayresponse", value);
            }
        }
        return answer;
    }
}
