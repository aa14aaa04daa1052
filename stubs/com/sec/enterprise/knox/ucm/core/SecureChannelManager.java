/*
 * Stand-in for the framework's secure-channel manager. It does no cryptography: it sets up a
 * channel with one INITIALIZE UPDATE exchange and then passes commands and replies through as
 * they are. Message types: 200 wraps a command (status 301 while no channel is set up), 201
 * unwraps a reply, 202 takes the card's reply during set-up.
 */
package com.sec.enterprise.knox.ucm.core;

import java.security.SecureRandom;

public class SecureChannelManager {

    private static SecureChannelManager sInstance;

    private boolean mChannelOpen;

    public static synchronized SecureChannelManager getInstance() {
        if (sInstance == null) {
            sInstance = new SecureChannelManager();
        }
        return sInstance;
    }

    public synchronized ApduMessage processMessage(int messageType, byte[] message) {
        switch (messageType) {
            case 200:
                return mChannelOpen ? new ApduMessage(0, 0, message) : new ApduMessage(301, 0, null);
            case 201:
                return new ApduMessage(0, 0, message);
            case 202:
                int length = message.length;
                mChannelOpen = length >= 2 && message[length - 2] == (byte) 0x90 && message[length - 1] == 0;
                return new ApduMessage(mChannelOpen ? 0 : 1, 0, null);
            default:
                return new ApduMessage(1, 0, null);
        }
    }

    /** Answers the INITIALIZE UPDATE command, with a new host challenge, to send to the card. */
    public synchronized ApduMessage createSecureChannel(int protocol, Object parameters) {
        byte[] command = {(byte) 0x80, 0x50, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0};
        byte[] challenge = new byte[8];
        new SecureRandom().nextBytes(challenge);
        System.arraycopy(challenge, 0, command, 5, 8);
        return new ApduMessage(0, 400, command);
    }
}
