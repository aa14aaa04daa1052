/*
 * Stand-in for the credential-management framework's base class of credential agents. The
 * framework's binder is not rebuilt: the host calls the agent's operations directly.
 */
package com.sec.enterprise.knox.ucm.plugin.agent;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class UcmAgentService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
