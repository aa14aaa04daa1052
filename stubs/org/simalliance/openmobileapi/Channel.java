/* Stand-in for the Open Mobile API's Channel to the selected applet. */
package org.simalliance.openmobileapi;

import device.SecureElement;

import java.io.IOException;

public class Channel {

    private SecureElement mCard;

    Channel(SecureElement card) {
        mCard = card;
    }

    /**
     * Unlike the Open Mobile API, this stub never rejects SELECT or MANAGE CHANNEL commands.
     */
    public byte[] transmit(byte[] command) throws IOException {
        if (mCard == null) {
            throw new IllegalStateException("Channel is closed");
        }
        return mCard.transmit(command);
    }

    public void close() {
        mCard = null;
    }
}
