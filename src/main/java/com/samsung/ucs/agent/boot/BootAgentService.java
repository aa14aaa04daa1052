/*
 * Exposes a credential-storage agent whose PIN, PUK, state, status and data-encryption-key
 * operations go to secure-element hardware, and answers every other agent call with a fixed
 * Bundle. Each hardware operation reloads the ODE configuration through
 * EFSProperties.loadODEConfig and validates it with checkOdeProps. It then uses isStorageTypeEse
 * to pick EsecommAdapter for an ESE storage type or OMACommunicator for any other. A backend
 * result is returned unchanged; a missing backend puts errorresponse 24, a null result puts 20.
 * The class holds no fields besides TAG, so calls share no state here and need no order between
 * them.
 */
package com.samsung.ucs.agent.boot;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.samsung.ucm.ucmservice.EFSProperties;
import com.samsung.ucs.ucsservice.OMACommunicator;
import com.sec.enterprise.knox.ucm.plugin.agent.UcmAgentService;
import com.sec.esecomm.EsecommAdapter;

import java.util.Arrays;

public class BootAgentService extends UcmAgentService {

    private static final String TAG = "BootAgentService";

    /**
     * Adds only logging to the inherited lifecycle; the base class's own setup still runs first
     * through super.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy ");
    }

    /**
     * Performs no lookup and ignores all four arguments: the caller always gets a null
     * bundleresponse and errorresponse 3.
     */
    public Bundle getPackageSetting(int adminUid, String packageName, String signature, Bundle args) {
        Log.d(TAG, "getPackageSetting NOT_SUPPORTED_API");
        Bundle pluginResponse = new Bundle();
        pluginResponse.putBundle("bundleresponse", null);
        pluginResponse.putInt("errorresponse", 3);
        return pluginResponse;
    }

    /**
     * Changes nothing and ignores its arguments; intresponse 0 comes together with errorresponse
     * 3, so callers should read errorresponse rather than treat 0 as success.
     */
    public Bundle setPackageSetting(int adminUid, String packageName, String signature, Bundle args) {
        Log.d(TAG, "setPackageSetting NOT_SUPPORTED_API");
        Bundle pluginResponse = new Bundle();
        pluginResponse.putInt("intresponse", 0);
        pluginResponse.putInt("errorresponse", 3);
        return pluginResponse;
    }

    /**
     * Every event id gets -1 and the event Bundle is never read, so no event changes this agent's
     * behavior.
     */
    public int notifyChange(int eventId, Bundle event) {
        Log.d(TAG, "notifyChange eventId-" + eventId);
        return -1;
    }

    /**
     * Sends the CONFIG_STATUS broadcast that tells listeners a configuration request has finished,
     * keyed by request_id and adminUid so a receiver can match it to its request. status_code is
     * fixed at 0 whatever happened. The application context is used so that sending does not
     * depend on this service instance's own context.
     */
    private void notifyResult(int adminUid, int requestId){
        Log.d(TAG, "notifyResult");
        Intent i = new Intent("com.samsung.knox.usm.plugin.CONFIG_STATUS");
        Bundle data =  new Bundle();
        data.putInt("request_id", requestId);
        data.putInt("adminUid", adminUid);
        data.putInt("status_code", 0);
        i.putExtras(data);
        getApplicationContext().sendBroadcast(i);
    }
    /**
     * Sends the status broadcast before building the direct reply. Broadcast receivers see
     * status_code 0 for this requestId, while the direct caller gets intresponse 0 with
     * errorresponse 3. The configuration Bundle itself is never read.
     */
    public Bundle configureCredentialStoragePlugin(int adminUid, Bundle configuration, int requestId) {
        Log.d(TAG,  "configureCredentialStoragePlugin NOT IMPLEMENTED requestId-"+requestId + " and adminUid-"+adminUid);
        notifyResult(adminUid,requestId);
        Bundle pluginResponse = new Bundle();
        pluginResponse.putInt("intresponse", 0);
        pluginResponse.putInt("errorresponse", 3);
        return pluginResponse;
    }

    /**
     * Reads no stored configuration: every adminUid gets a null bundleresponse and errorresponse
     * 3.
     */
    public Bundle getCredentialStoragePluginConfiguration(int adminUid) {
        Log.d(TAG,  "getCredentialStoragePluginConfiguration NOT IMPLEMENTED adminUid-"+adminUid);
        Bundle pluginResponse = new Bundle();
        pluginResponse.putBundle("bundleresponse", null);
        pluginResponse.putInt("errorresponse", 3);
        return pluginResponse;
    }

    /**
     * Authenticates a PIN against the configured secure element and returns the backend's Bundle,
     * or a Bundle holding only an errorresponse code.
     */
    public Bundle verifyPin(String pin) {
        Log.d(TAG, "verifyPin");
        Bundle ret = new Bundle();

        // Null and empty PINs return errorresponse 16 before the configuration is loaded or any
        // backend is opened.
        if (null == pin || "".equals(pin)) {
            Log.d(TAG, "pin is empty");
            ret.putInt("errorresponse", 16);
            return ret;
        }

        // The configuration is read again on every call, so a change to it applies to the next
        // request; a null result is caught by checkOdeProps.
        EFSProperties.ODEProperties odeProp = EFSProperties.loadODEConfig();
        // This check must come before isStorageTypeEse, because that method indexes STORAGE_TYPES
        // with storageType and relies on checkOdeProps having rejected values of 9 and above.
        int retVal = checkOdeProps(odeProp);
        if (retVal != 0) {
            Log.d(TAG, "error found in checkOdeProps");
            ret.putInt("errorresponse", retVal);
            return ret;
        }

        byte[] aid = odeProp.AID;
        int storageType = odeProp.storageType;
        int scpType = odeProp.enabledSCP;

        if (isStorageTypeEse(storageType) == false) {
            // The application context, AID, storage type and SCP type from the configuration
            // select the instance; a null instance yields errorresponse 24.
            OMACommunicator omaComm = OMACommunicator.getInstance(getApplicationContext(), aid, storageType, scpType);
            if (null != omaComm) {
                // The PIN goes as its raw default-charset bytes with no padding: "1234" is sent as
                // 4 bytes. verifyPuk instead pads both values to fixed lengths.
                byte[] ucsPIN = pin.getBytes();
                Bundle authResponse = omaComm.authenticate(ucsPIN);

                if (null != authResponse) {
                    // On success the backend Bundle replaces ret entirely, so the keys the caller
                    // sees are whatever that backend put in it.
                    ret = authResponse;
                } else {
                    Log.d(TAG, "null response from OMACommunicator");
                    ret.putInt("errorresponse", 20);
                }
            } else {
                Log.d(TAG, "failed to get OMACommunicator");
                ret.putInt("errorresponse", 24);
            }
        } else {
            // The ESE branch mirrors the OMA branch: it passes the same arguments, minus the
            // context, and applies the same 24 and 20 fallbacks.
            EsecommAdapter eseComm = EsecommAdapter.getEsecommAdapter(aid, storageType, scpType);
            if (null != eseComm) {
                byte[] ucsPIN = pin.getBytes();
                Bundle authResponse = eseComm.authenticate(ucsPIN);

                if (null != authResponse) {
                    ret = authResponse;
                } else {
                    Log.d(TAG, "null response from EsecommAdapter");
                    ret.putInt("errorresponse", 20);
                }
            } else {
                Log.d(TAG, "failed to get EsecommAdapter");
                ret.putInt("errorresponse", 24);
            }
        }

        return ret;
    }

    /**
     * Verifies a PUK and passes along a PIN, routed like verifyPin, but with both values padded to
     * fixed lengths taken from the configuration.
     */
    public Bundle verifyPuk(String puk, String pin) {
        Log.d(TAG, "verifyPuk");
        Bundle pluginResponse = new Bundle();

        // Either value being null or empty returns errorresponse 16 at once, without reading the
        // configuration.
        if ((null == pin) || ("".equals(pin)) || (null == puk)
                || ("".equals(puk))) {
            Log.d(TAG, "pin and/or puk is empty");
            pluginResponse.putInt("errorresponse", 16);
            return pluginResponse;
        }

        EFSProperties.ODEProperties odeProp = EFSProperties.loadODEConfig();
        int retVal = checkOdeProps(odeProp);
        if (0 != retVal) {
            Log.d(TAG, "error found in checkOdeProps");
            pluginResponse.putInt("errorresponse", retVal);
            return pluginResponse;
        }

        byte[] aid = odeProp.AID;
        int storageType = odeProp.storageType;
        int scpType = odeProp.enabledSCP;

        if (false == isStorageTypeEse(storageType)) {
            OMACommunicator omaComm = OMACommunicator.getInstance(getApplicationContext(), aid, storageType, scpType);
            if (null != omaComm) {
                // Arrays.copyOf pads with zero bytes or truncates to pinMaxLength. With
                // pinMaxLength 8, "1234" becomes 4 PIN bytes plus 4 zero bytes, and a 10-byte PIN
                // loses its last 2 bytes. A negative maximum would make copyOf throw
                // NegativeArraySizeException.
                byte[] ucsPINpadded = Arrays.copyOf(pin.getBytes(),
                        odeProp.pinMaxLength);
                // The PUK is fitted the same way, to its own pukMaxLength.
                byte[] ucsPUKpadded = Arrays.copyOf(puk.getBytes(),
                        odeProp.pukMaxLength);

                // The PUK is the first argument and the PIN the second; the ESE call below keeps
                // the same order.
                Bundle authResponse = omaComm.verifyPUK(ucsPUKpadded,
                        ucsPINpadded);
                if (null != authResponse) {
                    pluginResponse = authResponse;
                } else {
                    Log.d(TAG, "null response from OMACommunicator");
                    pluginResponse.putInt("errorresponse", 20);
                }
            } else {
                Log.d(TAG, "failed to get OMACommunicator");
                pluginResponse.putInt(
                        "errorresponse",
                        24);
            }
        } else {
            EsecommAdapter eseComm = EsecommAdapter.getEsecommAdapter(aid,
                    storageType, scpType);
            if (null != eseComm) {
                // The ESE path pads identically, so both backends receive arrays of the configured
                // lengths.
                byte[] ucsPINpadded = Arrays.copyOf(pin.getBytes(),
                        odeProp.pinMaxLength);
                byte[] ucsPUKpadded = Arrays.copyOf(puk.getBytes(),
                        odeProp.pukMaxLength);

                Bundle authResponse = eseComm.verifyPUK(ucsPUKpadded,
                        ucsPINpadded);
                if (null != authResponse) {
                    pluginResponse = authResponse;
                } else {
                    Log.d(TAG, "null response from EsecommAdapter");
                    pluginResponse.putInt("errorresponse", 20);
                }
            } else {
                Log.d(TAG, "failed to get EsecommAdapter");
                pluginResponse.putInt(
                        "errorresponse",
                        24);
            }
        }
        return pluginResponse;

    }

    /**
     * Neither PIN reaches a backend: the reply is always intresponse -1 with errorresponse 3.
     */
    public Bundle changePin(String oldpin, String newpin) {
        Bundle pluginResponse = new Bundle();
        pluginResponse.putInt("intresponse", -1);
        pluginResponse.putInt("errorresponse", 3);
        return pluginResponse;
    }

    /**
     * Passes the requested state to the backend unchanged. Only the configuration is validated
     * here; the state value itself is not range-checked.
     */
    public Bundle setState(int state) {
        Log.d(TAG, "setState");
        Bundle pluginResponse = new Bundle();

        // Unlike the PIN operations there is no argument check before this, so configuration
        // errors are the first failure a caller can see.
        EFSProperties.ODEProperties odeProp = EFSProperties.loadODEConfig();
        int retVal = checkOdeProps(odeProp);
        if (0 != retVal) {
            Log.d(TAG, "error found in checkOdeProps");
            pluginResponse.putInt("errorresponse", retVal);
            return pluginResponse;
        }

        byte[] aid = odeProp.AID;
        int storageType = odeProp.storageType;
        int scpType = odeProp.enabledSCP;

        if (false == isStorageTypeEse(storageType)) {
            OMACommunicator omaComm = OMACommunicator.getInstance(getApplicationContext(), aid, storageType, scpType);
            if (null != omaComm) {
                Bundle stateResponse = omaComm.setState(state);
                if (null != stateResponse) {
                    pluginResponse = stateResponse;
                } else {
                    Log.d(TAG, "null response from OMACommunicator");
                    pluginResponse.putInt("errorresponse", 20);
                }
            } else {
                Log.d(TAG, "failed to get OMACommunicator");
                pluginResponse.putInt("errorresponse", 24);
            }
        } else {
            EsecommAdapter eseComm = EsecommAdapter.getEsecommAdapter(aid,
                    storageType, scpType);
            if (null != eseComm) {
                Bundle stateResponse = eseComm.setState(state);
                if (null != stateResponse) {
                    pluginResponse = stateResponse;
                } else {
                    Log.d(TAG, "null response from EsecommAdapter");
                    pluginResponse.putInt("errorresponse", 20);
                }
            } else {
                Log.d(TAG, "failed to get EsecommAdapter");
                pluginResponse.putInt(
                        "errorresponse",
                        24);
            }
        }
        return pluginResponse;
    }

    /**
     * No backend is queried: the reply is always intresponse -1 with errorresponse 3.
     */
    public Bundle getInfo() {
        Bundle pluginResponse = new Bundle();
        pluginResponse.putInt("intresponse", -1);
        pluginResponse.putInt("errorresponse",
                3);
        return pluginResponse;
    }

    /**
     * The APDU bytes and extras are never forwarded; every call gets intresponse -1 and
     * errorresponse 3.
     */
    public Bundle APDUCommand(byte[] apdu, Bundle extras) {
        Bundle pluginResponse = new Bundle();
        pluginResponse.putInt("intresponse", -1);
        pluginResponse.putInt("errorresponse",
                3);
        return pluginResponse;
    }

    public Bundle verifyPassword(String password) {
        Log.d(TAG, "verifyPassword");
        return null;
    }

    /**
     * Asks the selected backend for its status after the same configuration check and routing as
     * the other hardware operations.
     */
    public Bundle getStatus() {
        Log.d(TAG, "getStatus");
        Bundle pluginResponse = new Bundle();

        EFSProperties.ODEProperties odeProp = EFSProperties.loadODEConfig();
        int retVal = checkOdeProps(odeProp);
        if (retVal != 0) {
            Log.d(TAG, "error found in checkOdeProps");
            pluginResponse.putInt("errorresponse", retVal);
            return pluginResponse;
        }

        byte[] aid = odeProp.AID;
        int storageType = odeProp.storageType;
        int scpType = odeProp.enabledSCP;
        if (isStorageTypeEse(storageType) == false) {
            OMACommunicator omaComm = OMACommunicator.getInstance(getApplicationContext(), aid, storageType, scpType);
            if (null != omaComm) {
                // A non-null status Bundle is handed back as the whole response; only a null
                // result falls back to errorresponse 20.
                Bundle statusResponse = omaComm.getStatus();
                if (null != statusResponse) {
                    pluginResponse = statusResponse;
                } else {
                    Log.d(TAG, "null response from OMACommunicator");
                    pluginResponse.putInt("errorresponse", 20);
                }
            } else {
                Log.d(TAG, "failed to get OMACommunicator");
                pluginResponse.putInt("errorresponse", 24);
            }
        } else {
            EsecommAdapter eseComm = EsecommAdapter.getEsecommAdapter(aid,
                    storageType, scpType);
            if (null != eseComm) {
                Bundle statusResponse = eseComm.getStatus();
                if (null != statusResponse) {
                    pluginResponse = statusResponse;
                } else {
                    Log.d(TAG, "null response from EsecommAdapter");
                    pluginResponse.putInt("errorresponse", 20);
                }
            } else {
                Log.d(TAG, "failed to get EsecommAdapter");
                pluginResponse.putInt("errorresponse", 24);
            }
        }

        return pluginResponse;
    }

    /**
     * Has the selected backend generate a data encryption key; this method itself builds no key
     * material and checks none of the backend's result.
     */
    public Bundle generateDek() {

        Log.d(TAG, "generateDek");
        Bundle pluginResponse = new Bundle();

        EFSProperties.ODEProperties odeProp = EFSProperties.loadODEConfig();
        int retVal = checkOdeProps(odeProp);
        if (retVal != 0) {
            Log.d(TAG, "error found in checkOdeProps");
            pluginResponse.putInt("errorresponse", retVal);
            return pluginResponse;
        }

        byte[] aid = odeProp.AID;
        int storageType = odeProp.storageType;
        int scpType = odeProp.enabledSCP;

        if (isStorageTypeEse(storageType) == false) {
            OMACommunicator omaComm = OMACommunicator.getInstance(getApplicationContext(), aid, storageType, scpType);
            if (null != omaComm) {
                // The generated-key Bundle is passed through as returned, so its keys come from
                // OMACommunicator.
                Bundle genResponse = omaComm.generateDek();
                if (null != genResponse) {
                    pluginResponse = genResponse;
                } else {
                    Log.d(TAG, "null response from OMACommunicator");
                    pluginResponse.putInt("errorresponse", 20);
                }
            } else {
                Log.d(TAG, "failed to get OMACommunicator");
                pluginResponse.putInt("errorresponse", 24);
            }
        } else {
            EsecommAdapter eseComm = EsecommAdapter.getEsecommAdapter(aid,
                    storageType, scpType);
            if (null != eseComm) {
                Bundle genResponse = eseComm.generateDek();
                if (null != genResponse) {
                    pluginResponse = genResponse;
                } else {
                    Log.d(TAG, "null response from EsecommAdapter");
                    pluginResponse.putInt("errorresponse", 20);
                }
            } else {
                Log.d(TAG, "failed to get EsecommAdapter");
                pluginResponse.putInt("errorresponse", 24);
            }
        }

        return pluginResponse;
    }

    /**
     * Asks the backend for a wrapped key rather than a plain one; validation, routing and the 24
     * and 20 fallbacks are as in generateDek.
     */
    public Bundle generateWrappedDek() {
        Log.d(TAG, "generateWrappedDek");

        Bundle pluginResponse = new Bundle();

        EFSProperties.ODEProperties odeProp = EFSProperties.loadODEConfig();
        int retVal = checkOdeProps(odeProp);
        if (retVal != 0) {
            Log.d(TAG, "error found in checkOdeProps");
            pluginResponse.putInt("errorresponse", retVal);
            return pluginResponse;
        }

        byte[] aid = odeProp.AID;
        int storageType = odeProp.storageType;
        int scpType = odeProp.enabledSCP;

        if (isStorageTypeEse(storageType) == false) {
            OMACommunicator omaComm = OMACommunicator.getInstance(getApplicationContext(), aid, storageType, scpType);
            if (null != omaComm) {
                Bundle genResponse = omaComm.generateWrappedDek();
                if (null != genResponse) {
                    pluginResponse = genResponse;
                } else {
                    Log.d(TAG, "null response from OMACommunicator");
                    pluginResponse.putInt("errorresponse",20);
                }
            } else {
                Log.d(TAG, "failed to get OMACommunicator");
                pluginResponse.putInt("errorresponse", 24);
            }
        } else {
            EsecommAdapter eseComm = EsecommAdapter.getEsecommAdapter(aid,
                    storageType, scpType);
            if (null != eseComm) {
                Bundle genResponse = eseComm.generateWrappedDek();
                if (null != genResponse) {
                    pluginResponse = genResponse;
                } else {
                    Log.d(TAG, "null response from EsecommAdapter");
                    pluginResponse.putInt("errorresponse", 20);
                }
            } else {
                Log.d(TAG, "failed to get EsecommAdapter");
                pluginResponse.putInt("errorresponse", 24);
            }
        }

        return pluginResponse;
    }

    /**
     * Fetches the current data encryption key from the selected backend; this method keeps no copy
     * between calls.
     */
    public Bundle getDek() {
        Log.d(TAG, "getDek");

        Bundle pluginResponse = new Bundle();

        EFSProperties.ODEProperties odeProp = EFSProperties.loadODEConfig();
        int retVal = checkOdeProps(odeProp);
        if (retVal != 0) {
            Log.d(TAG, "error found in checkOdeProps");
            pluginResponse.putInt("errorresponse", retVal);
            return pluginResponse;
        }

        byte[] aid = odeProp.AID;
        int storageType = odeProp.storageType;
        int scpType = odeProp.enabledSCP;

        if (isStorageTypeEse(storageType) == false) {
            OMACommunicator omaComm = OMACommunicator.getInstance(getApplicationContext(), aid, storageType, scpType);
            if (null != omaComm) {
                Bundle csResponse = omaComm.getDek();
                if (null != csResponse) {
                    pluginResponse = csResponse;
                } else {
                    Log.d(TAG, "null response from OMACommunicator");
                    pluginResponse.putInt("errorresponse", 20);
                }
            } else {
                Log.d(TAG, "failed to get OMACommunicator");
                pluginResponse.putInt("errorresponse",24);
            }
        } else {
            EsecommAdapter eseComm = EsecommAdapter.getEsecommAdapter(aid,
                    storageType, scpType);
            if (null != eseComm) {
                Bundle csResponse = eseComm.getDek();
                if (null != csResponse) {
                    pluginResponse = csResponse;
                } else {
                    Log.d(TAG, "null response from EsecommAdapter");
                    pluginResponse.putInt("errorresponse",20);
                }
            } else {
                Log.d(TAG, "failed to get EsecommAdapter");
                pluginResponse.putInt("errorresponse",24);
            }
        }

        return pluginResponse;
    }

    /**
     * Hands wrappedDek to the selected backend unchanged. Its length and content are not checked
     * here, so any rejection of a bad wrapped key comes from the backend's response.
     */
    public Bundle unwrapDek(byte[] wrappedDek) {
        Log.d(TAG, "unwrapDek");

        Bundle pluginResponse = new Bundle();

        EFSProperties.ODEProperties odeProp = EFSProperties.loadODEConfig();
        int retVal = checkOdeProps(odeProp);
        if (retVal != 0) {
            Log.d(TAG, "error found in checkOdeProps");
            pluginResponse.putInt("errorresponse", retVal);
            return pluginResponse;
        }

        byte[] aid = odeProp.AID;
        int storageType = odeProp.storageType;
        int scpType = odeProp.enabledSCP;

        if (isStorageTypeEse(storageType) == false) {
            OMACommunicator omaComm = OMACommunicator.getInstance(getApplicationContext(), aid, storageType, scpType);
            if (null != omaComm) {
                // The same wrappedDek array goes to whichever backend is chosen; neither branch
                // modifies it first.
                Bundle csResponse = omaComm.unwrapDek(wrappedDek);
                if (null != csResponse) {
                    pluginResponse = csResponse;
                } else {
                    Log.d(TAG, "null response from OMACommunicator");
                    pluginResponse.putInt("errorresponse",20);
                }
            } else {
                Log.d(TAG, "failed to get OMACommunicator");
                pluginResponse.putInt("errorresponse",24);
            }
        } else {
            EsecommAdapter eseComm = EsecommAdapter.getEsecommAdapter(aid,
                    storageType, scpType);
            if (null != eseComm) {
                Bundle csResponse = eseComm.unwrapDek(wrappedDek);
                if (null != csResponse) {
                    pluginResponse = csResponse;
                } else {
                    Log.d(TAG, "null response from EsecommAdapter");
                    pluginResponse.putInt("errorresponse",20);
                }
            } else {
                Log.d(TAG, "failed to get EsecommAdapter");
                pluginResponse.putInt("errorresponse",24);
            }
        }

        return pluginResponse;
    }

    public Bundle generateKeyguardPassword() {

        Log.d(TAG, "generateKeyguardPassword");

        return null;
    }

    private int getUcmErrorCode(int csError) {
        Log.d(TAG, "getUcmErrorCode");

        return csError;
    }

    // Returns 0 when the ODE configuration is usable, otherwise an error code.
    private int checkOdeProps(EFSProperties.ODEProperties odeProp) {
        Log.d(TAG, "checkOdeProps");

        int result = 0;

        // A missing configuration gets its own code, separate from the one used for an invalid
        // configuration.
        if (null == odeProp) {
            Log.d(TAG, "null == odeProp");
            result = 201326848;
        } else if (0 == odeProp.enabledUCSInODE || odeProp.storageType >= 9) {
            Log.d(TAG, "invalid odeProp");
            result = 201327104;
        } else {
            byte[] aid = odeProp.AID;
            // The AID must be longer than one byte: a 1-byte AID fails with the same code as an
            // invalid configuration, while a 2-byte AID passes and leaves result at 0.
            if (null == aid || aid.length <= 1) {
                Log.d(TAG, "invalid aid in odeProp");
                result = 201327104;
            }
        }

        return result;
    }

    /**
     * Maps a storage type index to its name in EFSProperties.STORAGE_TYPES and treats only "ese"
     * and "ese1" as ESE. The comparison ignores case, so "ESE1" selects EsecommAdapter, while a
     * name such as "ese2" routes to OMACommunicator. Callers must pass an index already checked by
     * checkOdeProps.
     */
    private boolean isStorageTypeEse(int storageType) {
        String storageTypeName = EFSProperties.STORAGE_TYPES[storageType];
        return storageTypeName.toLowerCase().equals("ese")
                || storageTypeName.toLowerCase().equals("ese1");
    }
}
