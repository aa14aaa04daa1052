/* Stand-in for the framework's secure-channel message: a status, a message type and the bytes. */
package com.sec.enterprise.knox.ucm.core;

public class ApduMessage {

    public int status;
    public int messageType;
    public byte[] message;

    public ApduMessage(int status, int messageType, byte[] message) {
        this.status = status;
        this.messageType = messageType;
        this.message = message;
    }
}
