/* Stand-in for the Open Mobile API's Session with the card in a reader. */
package org.simalliance.openmobileapi;

import device.SecureElement;

import java.io.IOException;
import java.util.NoSuchElementException;

public class Session {

    private final SecureElement mCard;

    Session(SecureElement card) {
        mCard = card;
    }

    /** Selects the applet; NoSuchElementException when the card holds none with that AID. */
    public Channel openLogicalChannel(byte[] aid) throws IOException {
        if (!mCard.holds(aid)) {
            throw new NoSuchElementException("No applet with that AID");
        }
        return new Channel(mCard);
    }
}
