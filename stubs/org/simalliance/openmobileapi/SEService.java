/*
 * Stand-in for the Open Mobile API's SEService, the device's smart-card service. Like a bound
 * service it connects on another thread and then calls back serviceConnected; its readers are
 * the device's (device.SecureElement).
 */
package org.simalliance.openmobileapi;

import android.content.Context;

import device.SecureElement;

public class SEService {

    public interface CallBack {
        void serviceConnected(SEService service);
    }

    /**
     * The Open Mobile API calls back on the main thread; this stub ignores the context and calls
     * back on its own thread.
     */
    public SEService(Context context, CallBack listener) {
        new Thread(() -> listener.serviceConnected(this), "SEService").start();
    }

    public Reader[] getReaders() {
        return SecureElement.readers().entrySet().stream()
                .map(reader -> new Reader(reader.getKey(), reader.getValue()))
                .toArray(Reader[]::new);
    }
}
