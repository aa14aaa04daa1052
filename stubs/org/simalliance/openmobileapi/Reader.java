/* Stand-in for the Open Mobile API's Reader: one of the device's card readers. */
package org.simalliance.openmobileapi;

import device.SecureElement;

public class Reader {

    private final String mName;
    private final SecureElement mCard;

    Reader(String name, SecureElement card) {
        mName = name;
        mCard = card;
    }

    public String getName() {
        return mName;
    }

    public boolean isSecureElementPresent() {
        return mCard != null;
    }

    /**
     * The Open Mobile API throws IOException without a card; this stub opens a cardless session.
     */
    public Session openSession() {
        return new Session(mCard);
    }
}
