/*
 * Drives a secure-element applet through the Open Mobile API: each public operation builds an ISO
 * 7816 command APDU, sends it over a fresh logical channel, checks the two-byte status word and
 * copies results into an Android Bundle under keys such as errorresponse, state, remainCnt and
 * bytearrayresponse. The constructor creates the SEService and waits on mLock for
 * serviceConnected, which picks a reader by storage-type name and stores the session in a static
 * field read by every later send. When the SCP type is 1, 2 or 3, commands carry class byte 0x84
 * and pass through SecureChannelManager for wrapping, secure-channel setup and unwrapping. Long
 * data go out as chained pieces, and pending reply data are fetched with GET RESPONSE.
 */
package com.samsung.ucs.ucsservice;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.samsung.ucm.ucmservice.EFSProperties;
import com.sec.enterprise.knox.ucm.core.ApduMessage;
import com.sec.enterprise.knox.ucm.core.SecureChannelManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

/**
 * Implements SEService.CallBack so the Open Mobile API can call serviceConnected on this object
 * once the service binding completes; the constructor passes this as that callback.
 */
public class OMACommunicator implements SEService.CallBack{

	public static final int STATUS_SUCCESS = 0;
	public static final int STATUS_ERROR_INVALID_DATA = -1;
	public static final int STATUS_FAILED = -2;

	/**
	 * Instruction bytes written at offset 1 of each command built by buildAPDU; the GET RESPONSE
	 * one is sent only by getResponse, to fetch reply data the card reports as pending with SW1
	 * 0x61.
	 */
	public static final byte INS_VERIFY_PIN = 0x20;
	public static final byte INS_VERIFY_PUK = 0x2C;
	public static final byte INS_PUT_DATA = (byte)0xDA;
	public static final byte INS_GET_DATA = (byte)0xCA;
	private static final byte INS_GET_RESPONSE = (byte)0xC0;
	
    /**
     * buildAPDU uses the one-byte Lc form for data up to 255 bytes and the three-byte extended
     * form up to 65535 bytes; any longer data make it return null.
     */
    private static final int MAX_APDU_DATA_LENGTH_LEGACY = 255;
    private static final int MAX_APDU_DATA_LENGTH_EXTENDED = 65535;

    /**
     * authenticate and verifyPUK reject a PIN or PUK longer than this with error 4 before building
     * anything; verifyPUK checks each part on its own, so the joined data can reach 1024 bytes and
     * then take the extended Lc form.
     */
    static final int MAX_KEY_LENGTH = 512;
    
    /**
     * buildAPDU picks 0x84 whenever mSCPType is 1, 2 or 3 and 0x80 otherwise; sendOMAData routes a
     * command through transmitEncryptedData only when its first byte is 0x84 and the SCP type is
     * set.
     */
    static final byte CLA_ENCRYPTED = (byte) 0x84;
    static final byte CLA_UNENCRYPTED = (byte) 0x80;
    
	  static final String TAG = "OMACommunicator"; 

	  /**
	   * Used for the handshake between the constructor and serviceConnected: the constructor waits
	   * on it for at most one second, and serviceConnected calls notify on it after trying to open
	   * a session.
	   */
	  private Object mLock = new Object();
	  /**
	   * The service created in the constructor; serviceConnected works with the service instance
	   * passed to it and only logs this field.
	   */
	  private SEService mSeService = null;

	  /**
	   * A response APDU ends with a two-byte status word, SW1 then SW2, read from the last two
	   * bytes.
	   */
	  private static final int RESP_APDU_LENGTH_SW = 2;
	    /**
	     * Status word meaning plain success; the public operations treat only this value as
	     * success from the card.
	     */
	    private static final int ISO7816_SW_NO_FURTHER_QUALIFICATION = 0x9000;
	    /**
	     * Lowest value of the 0x63C0 to 0x63CF range, which authenticate and verifyPUK test with a
	     * 0xFFF0 mask.
	     */
	    private static final int ISO7816_SW_CTR_MIN = 0x63c0;

	  /**
	   * Static and volatile so the single instance and the session opened by serviceConnected are
	   * shared across threads; getInstance reads both, sendOMAData reads the session.
	   */
	  private static volatile OMACommunicator mOMACommunicator = null;
	  private static volatile Session mSession = null; 
	  /**
	   * Per-instance settings set by the constructor: the applet AID opened on every send, the
	   * index into EFSProperties.STORAGE_TYPES used to choose a reader, and the SCP type that
	   * decides the class byte and encryption.
	   */
	  byte[] OMA_AID = null;
	  int mstorageType = -1;
	  int mSCPType = EFSProperties.ODEProperties.getSCPTypeIndex("NONE");
	  
	  static final short MAX_SIZE_KEY_STORAGE = 20;

	  /**
	   * Lock for the double-checked creation in getInstance.
	   */
	  private static Object syncObj = new Object();

      static final int MAX_PLAIN_TEXT_SIZE_RSA_1024 = 86;
      static final int MAX_PLAIN_TEXT_SIZE_RSA_2048 = 214;
      
      static final int MIN_PLAIN_TEXT_SIZE = 1;
      
      private static final boolean DEBUG_ENABLED = true;

      /**
       * ORed into the class byte of every chained piece sent by transmitLongApdu except the last
       * one.
       */
      private static final byte CLA_COMMAND_CHAINING_MASK = 0x10;
      /**
       * Size in bytes of each piece when transmitLongApdu splits command data.
       */
      private static final int MAX_APDU_LEN = 100;
      
      /**
       * Command header layout: class, instruction, P1 and P2 at offsets 0 to 3, then Lc at offset
       * 4; the extended form puts a zero byte at 4 and the two length bytes at 5 and 6.
       */
      private static final int APDU_OFFSET_CLASS = 0;
      private static final int APDU_OFFSET_INSTRUCTION = 1;
      private static final int APDU_OFFSET_P1 = 2;
      private static final int APDU_OFFSET_P2 = 3;
      private static final int APDU_OFFSET_LEGACY_LC = 4;
      private static final int APDU_OFFSET_EXTENDED_LC_0 = 4;

      @SuppressWarnings("unused")
	private static final int APDU_OFFSET_EXTENDED_LC_1 = 5;
      @SuppressWarnings("unused")
	private static final int APDU_OFFSET_EXTENDED_LC_2 = 6;

      /**
       * Source of the secure-channel operations used by transmitEncryptedData; set at the end of
       * the constructor.
       */
      SecureChannelManager mUtil; 
      
      /**
       * Stores the settings, creates the SEService with this object as callback and waits up to
       * 1000 ms for serviceConnected. If the callback has not run by then, construction still
       * completes and mSession stays null, so sends fail until a session is stored. Binding and
       * other failures are only logged.
       */
      private OMACommunicator(Context context, byte[] OMA_AID, int storageType, int SCPType) {
            Log.d(TAG, "OMACommunicator Construtor");

            this.OMA_AID = OMA_AID;
            this.mstorageType = storageType;
            this.mSCPType = SCPType;
    	    try {
    	      // serviceConnected also synchronizes on mLock, so a callback on another thread
    	      // cannot reach notify until wait releases the lock.
    	      synchronized (mLock) {
    	        mSeService = new SEService(context, this);
    	        mLock.wait(1000);
    	      }
    	    } catch (SecurityException e) {
    	      Log.e(TAG, "Binding not allowed, uses-permission org.simalliance.openmobileapi.SMARTCARD?");
    	    }
    	    catch (Exception e) {
    	      Log.e(TAG, "Exception: " + e.getMessage());
    	    }
            mUtil = SecureChannelManager.getInstance();
      }
      
      /**
       * Creates the instance under syncObj only while mOMACommunicator is null; once one exists,
       * the same object is returned and the arguments of later calls are not applied. A null
       * mSession only sends a caller into the locked block, where the inner check tests the
       * instance alone.
       */
      public static OMACommunicator getInstance(Context context, byte[] OMA_AID, int storageType, int SCPType){
    	Log.d(TAG, "getInstance");
        if(mOMACommunicator == null || mSession == null) {
            synchronized (syncObj){
                if(mOMACommunicator == null)
                    mOMACommunicator = new OMACommunicator(context, OMA_AID, storageType, SCPType);
            }
        }
        return mOMACommunicator;
      }
         /**
          * Maps SCP type 1, 2 and 3 to 100, 101 and 102 and any other type to 0;
          * transmitEncryptedData passes the result to createSecureChannel.
          */
         private int getScpProtocol(){
        int protocol = 0;
                if(mSCPType == 1){
                    protocol = 100;
                }else if(mSCPType == 2){
                    protocol = 101;
                }else if(mSCPType == 3){
                    protocol = 102;
	            }
	      return protocol;
    }

      /**
       * Sends VERIFY PIN with the PIN as data and P1 and P2 zero. On 9000 it reports state 131 and
       * error 0; on 63Cx it reports error 32, then reads the status with GET DATA P2 0xE2 to add
       * state and remainCnt; any other status word becomes 134217728 plus the 16-bit SW. Failures
       * before a status word is read return early with only errorresponse set.
       */
      public Bundle authenticate(byte[] pin) {
    	  Log.d(TAG, "authenticate");
            byte[] respApdu;
            Bundle csResponse = new Bundle();
            boolean doGetStatus = false;

            // A null or too-long PIN is refused with error 4 and nothing is sent to the card.
            if(pin == null || pin.length > MAX_KEY_LENGTH){
              csResponse.putInt("errorresponse", 4);
              return csResponse;
            }

            // Example, no SCP: a 4-byte PIN gives a 9-byte command 80 20 00 00 04 followed by the
            // four PIN bytes.
            byte[] cmdApdu = buildAPDU(INS_VERIFY_PIN, (byte)0, (byte)0, pin);

        // buildAPDU returns null only for data over 65535 bytes, which the length check above
        // already excludes.
        if(cmdApdu == null){
              Log.d(TAG, "FAILED building APDU.");
              csResponse.putInt("errorresponse", 16777472);
              return csResponse;
            }

            try {
              respApdu = sendOMAData(cmdApdu);
            } catch (UcmException e) {
              csResponse.putInt("errorresponse", e.getErrorCode());
              return csResponse;
            }

            // checkRespAPDU gives 20 for a null reply, which transmitEncryptedData can return, and
            // 23 for a length outside 2 to 65537.
            int ret = checkRespAPDU(respApdu);
        if(ret != 0){
            Log.d(TAG, "authenticate... bad responseAPDU");
                csResponse.putInt("errorresponse", ret);
                return csResponse;
            }

        int sw = getRespApduSW(respApdu);
            switch(sw) {
              case ISO7816_SW_NO_FURTHER_QUALIFICATION:
                csResponse.putInt("state", 131);
                csResponse.putInt("errorresponse", 0);
                break;
              default:
                // Masking with 0xFFF0 matches the 63C0 to 63CF range alone.
                if((sw & 0xFFF0) == ISO7816_SW_CTR_MIN){ // 0x63c0
                    doGetStatus = true;
                    csResponse.putInt("errorresponse", 32);
                } else { // everything else
                  // Example: SW 0x6982 gives 134217728 + 27010 = 134244738, so the status word can
                  // be read back from the low 16 bits.
                  int ucamErrorCode = 134217728 + (0x0000FFFF & sw);
                  csResponse.putInt("errorresponse", ucamErrorCode);
                }
              break;
            }

            // Status read after a wrong PIN: any failure in it leaves the stored error 32 as the
            // result and only omits state and remainCnt.
            if(doGetStatus){
            cmdApdu = buildAPDU(INS_GET_DATA, (byte)0, (byte)0xE2, null);
            if(cmdApdu == null){
                  Log.d(TAG, "FAILED building APDU for getStatus.");
                } else {
                try {
                    respApdu = sendOMAData(cmdApdu);
                } catch (UcmException e) {
                  return csResponse;
                }

                ret = checkRespAPDU(respApdu);
                if(ret != 0){
                    Log.d(TAG, "authenticate... bad responseAPDU for getStatus");
                  } else {
                        sw = getRespApduSW(respApdu);
                        switch(sw){
                          case ISO7816_SW_NO_FURTHER_QUALIFICATION:
                              // True marks a tag getTagDataFromRespApdu must find for it to return
                              // 0, false an optional one; its return value is not checked here, so
                              // the Bundle just gains whatever tags were parsed.
                              HashMap<Byte, Boolean> wishList = new HashMap<Byte, Boolean>();
                              wishList.put(BerTLVObject.TAG_APPLET_STATE, true);
                              wishList.put(BerTLVObject.TAG_RETRY_COUNT, true);
                              wishList.put(BerTLVObject.TAG_MISC_INFO, false);
                    
                              getTagDataFromRespApdu(respApdu, wishList, csResponse);
                          break;
                            default:
                            break;
                        }
                    }
                }
              }
            return csResponse;
          }
          
          /**
           * Sends VERIFY PUK with the PUK followed by the new PIN as data. On 9000 it reports
           * error 0, on 63Cx error 33; both cases then read the status with GET DATA P2 0xE2, so
           * state and remainCnt come from that read. Any other status word becomes 134217728 plus
           * the SW.
           */
          public Bundle verifyPUK(byte[] puk, byte[] pin) {
    	  Log.d(TAG, "verifyPUK");
                byte[] respApdu;
                Bundle csResponse = new Bundle();
                boolean doGetStatus = false;

                if(puk == null || puk.length > MAX_KEY_LENGTH){
                    csResponse.putInt("errorresponse", 4);
                    return csResponse;
                }

                if(pin == null || pin.length > MAX_KEY_LENGTH){
                    csResponse.putInt("errorresponse", 4);
                    return csResponse;
                }                
                
                // Example: an 8-byte PUK and a 4-byte PIN give 12 bytes of data, PUK at offsets 0
                // to 7 and PIN at 8 to 11.
                byte[] data = new byte[puk.length + pin.length];
                System.arraycopy(puk, 0, data, 0, puk.length);
                System.arraycopy(pin, 0, data, puk.length, pin.length);
                byte[] cmdApdu = buildAPDU(INS_VERIFY_PUK, (byte)0, (byte)0, data);

            if(cmdApdu == null){
                  Log.d(TAG, "FAILED building APDU.");
                  csResponse.putInt("errorresponse", 16777472);
                  return csResponse;
                }

                try {
                  respApdu = sendOMAData(cmdApdu);
                } catch (UcmException e) {
                  csResponse.putInt("errorresponse", e.getErrorCode());
                  return csResponse;
                }

                int ret = checkRespAPDU(respApdu);
            if(ret != 0){
                Log.d(TAG, "bad responseAPDU");
                    csResponse.putInt("errorresponse", ret);
                    return csResponse;
                }

            int sw = getRespApduSW(respApdu);
                switch(sw) {
                  case ISO7816_SW_NO_FURTHER_QUALIFICATION:
                    doGetStatus = true;
                    csResponse.putInt("errorresponse", 0);
                    break;
                  default:
                    if((sw & 0xFFF0) == ISO7816_SW_CTR_MIN){ // 0x63c0
                        doGetStatus = true;
                      csResponse.putInt("errorresponse", 33);
                  } else { // everything else
                      int ucamErrorCode = 134217728 + (0x0000FFFF & sw);
                      csResponse.putInt("errorresponse", ucamErrorCode);
                    }
                  break;
                }

                if(doGetStatus){
                cmdApdu = buildAPDU(INS_GET_DATA, (byte)0, (byte)0xE2, null);
                if(cmdApdu == null){
                      Log.d(TAG, "FAILED building APDU for getStatus.");
                      // Unlike authenticate, a failed build of the status command replaces the
                      // earlier error with 16777472.
                      csResponse.putInt("errorresponse", 16777472);
                    } else {
                    try {
                      respApdu = sendOMAData(cmdApdu);
                    } catch (UcmException e) {
                      // A transport failure during the status read keeps the error already stored
                      // from the PUK check.
                      return csResponse;
                    }

                    ret = checkRespAPDU(respApdu);
                    if(ret != 0){
                        Log.d(TAG, "verifyPUK... bad responseAPDU for getStatus");
                      } else {
                            sw = getRespApduSW(respApdu);
                            switch(sw){
                              case ISO7816_SW_NO_FURTHER_QUALIFICATION:
                                  HashMap<Byte, Boolean> wishList = new HashMap<Byte, Boolean>();
                                  wishList.put(BerTLVObject.TAG_APPLET_STATE, true);
                                  wishList.put(BerTLVObject.TAG_RETRY_COUNT, true);
                                  wishList.put(BerTLVObject.TAG_MISC_INFO, false);
                        
                                  getTagDataFromRespApdu(respApdu, wishList, csResponse);
                              break;
                                default:
                                break;
                            }
                        }
                    }
                  }
                return csResponse;
              }
          
      /**
       * Sends PUT DATA with P2 0xCD and one data byte holding the new state. Only 9000 maps to
       * error 0; every other status word becomes 134217728 plus the SW, and no response data are
       * read.
       */
      public Bundle setState(int value) {
    	  Log.d(TAG, "setState");
            byte[] respApdu;
            Bundle csResponse = new Bundle();
            byte[] data = new byte[1];
            // The cast keeps the low 8 bits alone: a value of 0x185 is sent as 0x85.
            data[0] = (byte)value;
            byte[] cmdApdu = buildAPDU(INS_PUT_DATA, (byte)0, (byte)0xCD, data);

        if(cmdApdu == null){
              Log.d(TAG, "FAILED building APDU.");
              csResponse.putInt("errorresponse", 16777472);
              return csResponse;
            }

            try {
              respApdu = sendOMAData(cmdApdu);
            } catch (UcmException e) {
              csResponse.putInt("errorresponse", e.getErrorCode());
              return csResponse;
            }

            int ret = checkRespAPDU(respApdu);
        if(ret != 0){
            Log.d(TAG, "bad responseAPDU");
                csResponse.putInt("errorresponse", ret);
                return csResponse;
            }

        int sw = getRespApduSW(respApdu);
            switch(sw) {
              case ISO7816_SW_NO_FURTHER_QUALIFICATION:
                csResponse.putInt("errorresponse", 0);
                break;
              default:
                  int ucamErrorCode = 134217728 + (0x0000FFFF & sw);
              csResponse.putInt("errorresponse", ucamErrorCode);
                  break;
              }
            return csResponse;
          }
          

       /**
        * Sends GET DATA with P2 0xCE and no data, then reports only errorresponse; response data,
        * if any, are not copied into the Bundle.
        */
       public Bundle generateDek() {
    	   Log.d(TAG, "generateDek : ");
         byte[] respApdu;
         Bundle csResponse = new Bundle();
         // With no data, buildAPDU returns just the 4-byte header, for example 80 CA 00 CE without
         // SCP.
         byte[] cmdApdu = buildAPDU(INS_GET_DATA, (byte)0, (byte)0xCE, null);

         if(cmdApdu == null){
               Log.d(TAG, "FAILED building APDU for getStatus.");
               csResponse.putInt("errorresponse", 16777472);
               return csResponse;
             } else {
             try {
               respApdu = sendOMAData(cmdApdu);
             } catch (UcmException e) {
               csResponse.putInt("errorresponse", e.getErrorCode());
               return csResponse;
             }

             int ret = checkRespAPDU(respApdu);
             if(ret != 0){
                   Log.d(TAG, "bad responseAPDU");
                   csResponse.putInt("errorresponse", ret);
               } else {
                   int sw = getRespApduSW(respApdu);
                 switch(sw){
                   case ISO7816_SW_NO_FURTHER_QUALIFICATION:
                       csResponse.putInt("errorresponse", 0); 
                       break;
                     default:
                       int ucamErrorCode = 134217728 + (0x0000FFFF & sw);
                       csResponse.putInt("errorresponse", ucamErrorCode); 
                     break;
                 }
             }
         }
         return csResponse;
       }

       /**
        * Sends GET DATA with P2 0xCF and requires tag 0xCF in the reply, whose value is stored
        * under bytearrayresponse; if the tag is missing or parsing fails, errorresponse becomes
        * 16777728.
        */
       public Bundle generateWrappedDek() {
    	   Log.d(TAG, "generateWrappedDek");

           byte[] respApdu;
           Bundle csResponse = new Bundle();
           byte[] cmdApdu = buildAPDU(INS_GET_DATA, (byte)0, (byte)0xCF, null);

           if(cmdApdu == null){
                 Log.d(TAG, "FAILED building APDU for getStatus.");
                 csResponse.putInt("errorresponse", 16777472);
           } else {
                 try {
                   respApdu = sendOMAData(cmdApdu);
                 } catch (UcmException e) {
                   csResponse.putInt("errorresponse", e.getErrorCode());
                   return csResponse;
                 }

                 int ret = checkRespAPDU(respApdu);
                 if(ret != 0){
                     Log.d(TAG, "bad responseAPDU for getStatus");
                     csResponse.putInt("errorresponse", ret);
             } else {
                     int sw = getRespApduSW(respApdu);
                switch(sw){
                  case ISO7816_SW_NO_FURTHER_QUALIFICATION:
                      HashMap<Byte, Boolean> wishList = new HashMap<Byte, Boolean>();
                          // The only entry and a required one, so the reply must carry exactly
                          // this tag for errorresponse to be 0.
                          wishList.put((byte) 0xCF, true);
                    
                          ret = getTagDataFromRespApdu(respApdu, wishList, csResponse);
                      if (ret != 0) {
                            Log.d(TAG, "getStatus : error in getTagDataFromRespApdu");
                            csResponse.putInt("errorresponse", ret);
                          } else{
                          csResponse.putInt("errorresponse", 0);
                          }        
                          break;               
                    default:
                      int ucamErrorCode = 134217728 + (0x0000FFFF & sw);
                      csResponse.putInt("errorresponse", ucamErrorCode);
                    break;
                }
            }
          return csResponse;
        }
          return csResponse;
      }

    /**
     * Sends GET DATA with P2 0xCC and requires tag 0xCE in the reply, whose value goes to
     * bytearrayresponse.
     */
    public Bundle getDek() {
    	Log.d(TAG, "getDek");
           byte[] respApdu;
           Bundle csResponse = new Bundle();
          byte[] cmdApdu = buildAPDU(INS_GET_DATA, (byte)0, (byte)0xCC, null);
          if(cmdApdu == null){
                Log.d(TAG, "FAILED building APDU.");
                csResponse.putInt("errorresponse", 16777472);
          } else {
                try {
                  respApdu = sendOMAData(cmdApdu);
                } catch (UcmException e) {
                  csResponse.putInt("errorresponse", e.getErrorCode());
                  return csResponse;
                }

                int ret = checkRespAPDU(respApdu);
                if(ret != 0){
                    Log.d(TAG, "bad responseAPDU");
                    csResponse.putInt("errorresponse", ret);
            } else {
                    int sw = getRespApduSW(respApdu);
                  switch(sw){
                    case ISO7816_SW_NO_FURTHER_QUALIFICATION:
                    HashMap<Byte, Boolean> wishList = new HashMap<Byte, Boolean>();
                            wishList.put((byte) 0xCE, true);
                      
                            ret = getTagDataFromRespApdu(respApdu, wishList, csResponse);
                        if (ret != 0) {
                            Log.d(TAG, "getDek : error in getTagDataFromRespApdu");
                              csResponse.putInt("errorresponse", ret);
                            } else{
                              csResponse.putInt("errorresponse", 0);
                            }
                            break;
                      default:
                        int ucamErrorCode = 134217728 + (0x0000FFFF & sw);
                        csResponse.putInt("errorresponse", ucamErrorCode);
                        break;
                    }
                  }
           }
             return csResponse;
      }

      /**
       * Sends PUT DATA with P2 0xCF carrying the caller's bytes, and on 9000 requires tag 0xCE in
       * the reply, stored under bytearrayresponse. Null or empty input is refused with error 4 and
       * nothing is sent.
       */
      public Bundle unwrapDek(byte[] untrustedDek) {
    	  Log.d(TAG, "unwrapDek");
          byte[] respApdu;
          Bundle csResponse = new Bundle();
      
          if(untrustedDek == null || untrustedDek.length == 0){
              csResponse.putInt("errorresponse", 4);
              return csResponse;
          }
   
          // The input length picks the Lc form: 300 bytes give a 307-byte command whose bytes 4 to
          // 6 are 00 01 2C.
          byte[] cmdApdu = buildAPDU(INS_PUT_DATA, (byte)0, (byte)0xCF, untrustedDek);

          if(cmdApdu == null){
              Log.d(TAG, "FAILED building APDU.");
              csResponse.putInt("errorresponse", 16777472);
          } else {
              try {
                respApdu = sendOMAData(cmdApdu);
              } catch (UcmException e) {
                csResponse.putInt("errorresponse", e.getErrorCode());
                return csResponse;
              }
   
              int ret = checkRespAPDU(respApdu);
              if(ret != 0){
                  Log.d(TAG, "bad responseAPDU");
                  csResponse.putInt("errorresponse", ret);
               } else {
                   int sw = getRespApduSW(respApdu);
                  switch(sw){
                    case ISO7816_SW_NO_FURTHER_QUALIFICATION:
                    HashMap<Byte, Boolean> wishList = new HashMap<Byte, Boolean>();
                            wishList.put((byte) 0xCE, true);
                          
                              ret = getTagDataFromRespApdu(respApdu, wishList, csResponse);
                          if (ret != 0) {
                              Log.d(TAG, "unwrapDek : error in getTagDataFromRespApdu");
                                csResponse.putInt("errorresponse", ret);
                            } else{
                                csResponse.putInt("errorresponse", 0);
                            }       
                              break;                        
                    default:
                      int ucamErrorCode = 134217728 + (0x0000FFFF & sw);
                        csResponse.putInt("errorresponse", ucamErrorCode);
                      break;
                  }
              }
          }
   
          return csResponse;
      }
          
        /**
         * Sends GET DATA with P2 0xE2 and parses state and remaining count, both required, plus
         * optional misc info. errorresponse is 0 only when the status word is 9000 and both
         * required tags were found.
         */
        public Bundle getStatus(){
        	Log.d(TAG, "getStatus");
              byte[] respApdu;
              Bundle csResponse = new Bundle();
            byte[] cmdApdu = buildAPDU(INS_GET_DATA, (byte)0, (byte)0xE2, null);
            if(cmdApdu == null){
                  Log.d(TAG, "FAILED building APDU for getStatus.");
                  csResponse.putInt("errorresponse", 16777472);
              } else {
                  try {
                    respApdu = sendOMAData(cmdApdu);
                  } catch (UcmException e) {
                    csResponse.putInt("errorresponse", e.getErrorCode());
                    return csResponse;
                  }

                  int ret = checkRespAPDU(respApdu);
                  if(ret != 0){
                      Log.d(TAG, "bad responseAPDU for getStatus");
                      csResponse.putInt("errorresponse", ret);
              } else {
                      int sw = getRespApduSW(respApdu);
                  switch(sw){
                    case ISO7816_SW_NO_FURTHER_QUALIFICATION:
                      HashMap<Byte, Boolean> wishList = new HashMap<Byte, Boolean>();
                          wishList.put(BerTLVObject.TAG_APPLET_STATE, true);
                            wishList.put(BerTLVObject.TAG_RETRY_COUNT, true);
                            wishList.put(BerTLVObject.TAG_MISC_INFO, false);
                    
                            ret = getTagDataFromRespApdu(respApdu, wishList, csResponse);
                        if (ret != 0) {
                            Log.d(TAG, "getStatus : error in getTagDataFromRespApdu");
                              csResponse.putInt("errorresponse", ret);
                            } else{
                              csResponse.putInt("errorresponse", 0);
                            }
                            break;
                      default:
                        int ucamErrorCode = 134217728 + (0x0000FFFF & sw);
                        csResponse.putInt("errorresponse", ucamErrorCode);
                      break;
                }
            }
          }
            return csResponse;
         }
          

      /**
       * Builds a command with no Le: a bare 4-byte header when there are no data, header plus one
       * Lc byte and data for up to 255 bytes, header plus three Lc bytes and data for up to 65535
       * bytes. For more it returns null. Example: 3 data bytes give 8 bytes, the data at offsets 5
       * to 7.
       */
      private byte[] buildAPDU(byte ins, byte p1, byte p2, byte[] data)
      {
       // build apdu
        byte cla = 0;
        // The same test sendOMAData makes, so with SCP set every command built here takes the
        // encrypted path.
        if (mSCPType == 1 || mSCPType == 2 || mSCPType == 3)
          cla = CLA_ENCRYPTED;
        else
          cla = CLA_UNENCRYPTED;
        byte[] apduCmd;
        int dataLength;
        // Null and empty data are treated alike and give a header-only command.
        if(data == null || data.length == 0){
            apduCmd = new byte[4];
        }else if (data.length <= MAX_APDU_DATA_LENGTH_LEGACY){
            apduCmd = new byte[data.length + 5];
            // A single Lc byte: 255 is stored as 0xFF, and lengths 1 to 255 fit without ambiguity.
            apduCmd[APDU_OFFSET_LEGACY_LC] = (byte) data.length;
            dataLength = data.length;
            fillData(apduCmd, APDU_OFFSET_LEGACY_LC + 1, data);
        } else if (data.length <= MAX_APDU_DATA_LENGTH_EXTENDED){
            apduCmd = new byte[data.length + 7];
            dataLength = data.length;
            // Extended form: zero marker, then high and low length bytes; 65535 is written as 00
            // FF FF.
            apduCmd[APDU_OFFSET_EXTENDED_LC_0] = 0;
            apduCmd[APDU_OFFSET_EXTENDED_LC_0 + 1] = (byte)((dataLength >> 8)&255);
            apduCmd[APDU_OFFSET_EXTENDED_LC_0 + 2] = (byte)(dataLength&255);
            fillData(apduCmd, APDU_OFFSET_EXTENDED_LC_0 + 1 + 2, data);
        } else {
            Log.e(TAG, "Max data length exceeded");
            return null;
        }

        // The header is filled after the array is sized in the branches above; offsets 0 to 3
        // never overlap the data, which start at 5 or 7.
        fillHeader(apduCmd, cla, ins, p1, p2);
        return apduCmd;
      }



      /**
       * Writes class, instruction, P1 and P2 into offsets 0 to 3 of an array of at least four
       * bytes.
       */
      private static void fillHeader(byte[] apdu, byte cla, byte ins, byte p1, byte p2)
      {
        apdu[APDU_OFFSET_CLASS] = cla;
        apdu[APDU_OFFSET_INSTRUCTION] = ins;
        apdu[APDU_OFFSET_P1] = p1;
        apdu[APDU_OFFSET_P2] = p2;
      }
     
      /**
       * Copies every data byte to the array starting at datastartOffset; the caller sizes the
       * array so offset plus data length fits.
       */
      private static void fillData(byte[] apdu, int datastartOffset, byte[] data){
        int counter = 0;
        int datalen = data.length;
        while(counter < datalen){
            apdu[datastartOffset+counter] = data[counter];
            counter++;
        }
      }
     
      /**
       * Opens a new logical channel to OMA_AID for each command, sends it plainly or through
       * transmitEncryptedData, and closes the channel in finally. Each failure maps to its own
       * UcmException code, so callers can report where it happened; a null session fails with
       * 33555713 before any channel is opened.
       */
      private byte[] sendOMAData(byte[] data) throws UcmException {

        if (mSession == null) {
          Log.e(TAG, "OMA session not ready");
          throw new UcmException(33555713);
        }

        Channel channel;
        try {
          Log.d(TAG, "openLogicalChannel : " + OMA_AID);
          // Opening a logical channel selects the applet by AID, so each command runs on its own
          // channel with nothing carried over from an earlier call.
          channel = mSession.openLogicalChannel(OMA_AID);
          if (channel == null) {
            Log.e(TAG, "Invalid channel");
            throw new UcmException(33555206);
          }
        } catch (IOException e) {
          Log.d(TAG, "ERROR_openLogicalChannel_IOException");
          throw new UcmException(33555201);
        } catch (IllegalStateException e) {
          Log.d(TAG, "ERROR_openLogicalChannel_IllegalStateException");
          throw new UcmException(33555202);
        } catch (IllegalArgumentException e) {
          Log.d(TAG, "ERROR_openLogicalChannel_IllegalArgumentException");
          throw new UcmException(33555203);
        } catch (SecurityException e) {
          Log.d(TAG, "ERROR_openLogicalChannel_SecurityException");
          throw new UcmException(33555204);
        } catch (NoSuchElementException e) {
          Log.d(TAG, "ERROR_openLogicalChannel_NoSuchElementException");
          throw new UcmException(33555205);
        } catch (Exception e) {
          Log.d(TAG, "ERROR_openLogicalChannel_Unknown");
          throw new UcmException(33555206);
        }

        byte[] rspApdu;
        try {
          // data[0] is the class byte from buildAPDU, so this path is taken for every command
          // built while an SCP type is set.
          if ((mSCPType == 1 || mSCPType == 2 || mSCPType == 3) && (data[0] == CLA_ENCRYPTED) ) {
        	  // May return null on a secure-channel failure; the null flows back to the caller,
        	  // where checkRespAPDU turns it into 20.
        	  rspApdu = transmitEncryptedData(channel, data);
          } else {
        	  rspApdu = channel.transmit(data);
          }
        } catch (IOException e) {
          throw new UcmException(33555457);
        } catch (IllegalStateException e) {
          throw new UcmException(33555458);
        } catch (IllegalArgumentException e) {
          throw new UcmException(33555459);
        } catch (SecurityException e) {
          throw new UcmException(33555460);
        } catch (NullPointerException e) {
          throw new UcmException(33555461);
        } catch (Exception e) {
          throw new UcmException(33555462);
        } finally{
          // Runs after both success and failure; channel is non-null here because a null channel
          // threw above.
          channel.close();
        }

        return rspApdu;
      }
     
      /**
       * Turns each byte into two lowercase hex digits by prefixing "0" and keeping the last two
       * characters: 0x0A gives "0a" and 0xFF gives "ff". Null or empty input gives null.
       */
      private static String byteArrayToHex(byte[] ba)
      {
        String string = null;
        if ((ba != null) && (ba.length != 0)) {
          StringBuffer str = new StringBuffer(ba.length * 2);
          for (int x = 0; x < ba.length; x++) {
            String hex = "0" + Integer.toHexString(ba[x] & 0xFF);
            str.append(hex.substring(hex.length() - 2));
          }

          string = str.toString();
        }
        return string;
      }
     
      /**
       * Asks mUtil to wrap the command with processMessage(200). Status 301 means no secure
       * channel yet, so one is created, its setup messages are relayed to the card, and wrapping
       * is retried. The wrapped command goes out through transmitLongApdu, and the reply is
       * unwrapped with processMessage(201) unless it is 4 or 10 bytes long. Any failure returns
       * null instead of throwing.
       */
      private byte[] transmitEncryptedData(Channel channel, byte[] data) throws UcmException,
        IllegalStateException, IllegalArgumentException, SecurityException,
        NullPointerException, IOException{

        if (mUtil == null) Log.d(TAG, "Can not get UCMUtil instance"); 

		byte[] rspApdu = null;
		Log.d(TAG, "transmitEncryptedData");
    	    // Computed before wrapping, but used only if a secure channel has to be created.
    	    int protocol = getScpProtocol();
		ApduMessage encApduCommand = mUtil.processMessage(200, data);
		Log.d(TAG, "encApduCommand.status : " + encApduCommand.status);
		// Status 1 from the first wrap ends the call with null.
		if (encApduCommand.status == 1){
			  Log.d(TAG, "SCP processMsg ... Command encryption failed"); 
			  return null;
        		}
			if(encApduCommand.status == 301){
			  Log.d(TAG, "SCP processMsg ... need to do createSecureChannel"); 
			  ApduMessage createResp = mUtil.createSecureChannel(protocol, null);
			  if(createResp.status == 1){
			    Log.d(TAG, "Create secure channel failed"); 
			    return null;
			    }	
			// Each round sends the message from mUtil to the card and feeds the card's reply back
			// with processMessage(202). Status 0 or 300 leaves the switch, and the loop goes on
			// only while messageType stays 400; any other status, or a null card reply, returns
			// null.
			while(createResp.messageType == 400){
				CommandAPDU createCommand = new CommandAPDU(createResp.message);
				byte[] sdResp = transmitLongApdu(channel, createCommand);
				if (sdResp == null){
				    Log.d(TAG, "Create secure channel failed sdResp == null");   
				    return null;
				}
				createResp = mUtil.processMessage(202, sdResp);
				switch(createResp.status){
				        case 0:
                    // continue applies to the enclosing while, so the success log below is skipped
                    // for rounds that still have a message to send.
                    if(createResp.messageType == 400)
                        continue;   	
					break;
				        case 300:
				            break;
				        case 1:
				        default:
		                  Log.d(TAG, "Create secure channel failed during processMsg");
		                  return null;
				}
				Log.d(TAG, "Create secure channel success!");
			  }
				// now encrypt the data
			
			encApduCommand= mUtil.processMessage(200,data);
			// After setup the wrap must now give status 0; a null result or any other status
			// returns null.
			if(encApduCommand == null || encApduCommand.status != 0){
				Log.d(TAG, "SCP processMsg ... Command encryption failed again!");
				return null;
			}
		}
		// Status 0 from the first wrap comes straight here, skipping secure-channel creation.
		CommandAPDU encCommand = new CommandAPDU(
				encApduCommand.message);
		rspApdu = transmitLongApdu(channel, encCommand);

		if( rspApdu == null){
		    Log.d(TAG, "SCP did transmit... null response");
		    return null;
		}
				
		// A 4-byte reply is returned as it stands; a 10-byte reply is cut to its last two bytes;
		// any other length is unwrapped by mUtil.
		if (rspApdu.length != 4){
		    if (rspApdu.length == (RESP_APDU_LENGTH_SW + 8)){ 
			Log.d(TAG, "rspApdu has no data");
			// Example: a 10-byte reply whose bytes 8 and 9 are 90 00 becomes the 2-byte status
			// word 90 00.
			rspApdu = new byte[] { rspApdu[8], rspApdu[9] };
		    }else{
			ApduMessage decApduResponse = mUtil.processMessage(201, rspApdu);
			if (decApduResponse == null || decApduResponse.status != 0){
			    Log.d(TAG,"SCP processMsg ... Response decryption failed");   
			    return null;
			}
			rspApdu = decApduResponse.message;
        }
    }
        return rspApdu;
        
     }
 
      /**
       * Sends the command data in 100-byte pieces, every piece but the last with the chaining bit
       * set in the class byte, and returns a piece's reply early if its status word is not 9000.
       * After the last piece it gathers reply data across any 61xx GET RESPONSE rounds and returns
       * that data followed by the final status word. Transport exceptions give null.
       */
      private byte[] transmitLongApdu(Channel channel, CommandAPDU comm) throws UcmException, IllegalStateException, IllegalArgumentException, SecurityException, NullPointerException, IOException{
          byte[] command_data = comm.getData();
          int sent_offset = 0;
          byte[] responseBytes =  null;
          
          Log.d(TAG, "transmitLongApdu : comm.len: " + command_data.length);
          // The strict < keeps the last piece out of the loop: 250 bytes go as chained 0 to 99 and
          // 100 to 199, then 200 to 249 unchained; exactly 100 bytes go as one unchained piece.
          byte[] data_part;
          // send all but the last part with the command chaining bit set
          while( (sent_offset+MAX_APDU_LEN) < command_data.length){
              Log.d(TAG, "sent_offset: " + sent_offset);
              data_part = Arrays.copyOfRange(command_data, sent_offset, sent_offset+MAX_APDU_LEN);
              CommandAPDU command_part = new CommandAPDU( (byte) (comm.getCLA() | CLA_COMMAND_CHAINING_MASK)
                  , comm.getINS(),
                  comm.getP1(),
                  comm.getP2(),
                  data_part,
                  256);
              // Transport exceptions are only printed. responseBytes then stays null, and null is
              // returned below.
              responseBytes = null;
              try
              {
            	  responseBytes = channel.transmit(command_part.toByteArray());
              }
              catch (IllegalStateException e)
              {
            	  e.printStackTrace();
              }
              catch (IllegalArgumentException e)
              {
            	  e.printStackTrace();
              }
              catch (SecurityException e)
              {
            	  e.printStackTrace();
              }
              catch (NullPointerException e)
              {
            	  e.printStackTrace();
              }
              catch (IOException e1)
              {
            	  e1.printStackTrace();
              }

              if(responseBytes == null){
                 return null;
              }
              // Each chained piece must be acknowledged with 9000 before the next is sent; any
              // other reply goes back to the caller unchanged.
              int sw = getRespApduSW(responseBytes);
              if(sw != ISO7816_SW_NO_FURTHER_QUALIFICATION){
                  return responseBytes;
              }
              sent_offset += MAX_APDU_LEN;
          }
          
          // The final piece keeps the original class byte without the chaining bit, marking the
          // end of the chain.
          data_part = Arrays.copyOfRange(command_data, sent_offset, command_data.length);          
          CommandAPDU command_part = new CommandAPDU( comm.getCLA(),
              comm.getINS(),
              comm.getP1(),
              comm.getP2(),
              data_part,
              256);
          Log.d(TAG,"CLA: " + comm.getCLA() + " INS: " + comm.getINS() + " P1: " + comm.getP1() + " P2: " + comm.getP2());
          responseBytes = null;
          try
          {
        	  responseBytes = channel.transmit(command_part.toByteArray());
          }
          catch (IllegalStateException e1)
          {
        	  e1.printStackTrace();
          }
          catch (IllegalArgumentException e1)
          {
        	  e1.printStackTrace();
          }
          catch (SecurityException e1)
          {
        	  e1.printStackTrace();
          }
          catch (NullPointerException e1)
          {
        	  e1.printStackTrace();
          }
          catch (IOException e1)
          {
        	  e1.printStackTrace();
          }
          
          if(responseBytes == null){
             return null;
          }
              
          
          int sw1;
          int sw2;
          // collect the response data, fetching further parts while the card reports 0x61xx
          ByteArrayOutputStream response_buffer = new ByteArrayOutputStream();
          try {
              // The reply minus its status word is buffered first, so the result holds the data of
              // every reply in order.
              byte [] respData = Arrays.copyOfRange(responseBytes,0, responseBytes.length-2);
              response_buffer.write(respData);
          } catch (IOException e) {
              Log.e(TAG, "Error calling response_buffer.write#1  ", e);
          }
          sw1 = getRespApduSW1(responseBytes);
          Log.d(TAG, "SW1 : " + sw1);
          // SW1 0x61 means more reply data wait, and SW2 gives their count: a reply ending in 61
          // 20 is followed by GET RESPONSE with length 0x20, and the loop ends at the first reply
          // whose SW1 is not 0x61.
          while(sw1 == 0x61){
              sw2 = getRespApduSW(responseBytes) & 0x00FF;
              responseBytes = getResponse(channel, sw2);
              try {
                  byte [] respData = Arrays.copyOfRange(responseBytes,0, responseBytes.length-2);
                  response_buffer.write(respData);
              } catch (IOException e) {
                  Log.e(TAG, "Error calling response_buffer.write#2 ", e);
              }              
              sw1 = getRespApduSW1(responseBytes);
          }
          // The status word of the last reply is appended big-endian, so the result ends in a
          // status word like a single reply and getRespApduSW can read it.
          response_buffer.write((byte)((getRespApduSW(responseBytes) & 0xFF00) >> 8));
          response_buffer.write((byte)((getRespApduSW(responseBytes) & 0x00FF) >> 0));
          responseBytes = response_buffer.toByteArray();

          return responseBytes;
      }
      /**
       * Builds GET RESPONSE with the unencrypted class byte, P1 and P2 zero and length as Le, and
       * returns the card's raw reply; exceptions go to the caller.
       */
      public byte[] getResponse(Channel channel, int length) throws IllegalStateException, IllegalArgumentException, SecurityException, NullPointerException, IOException{
          CommandAPDU command = new CommandAPDU( CLA_UNENCRYPTED, INS_GET_RESPONSE, (byte) 0, (byte) 0, length);
          byte[] responseBytes = channel.transmit(command.toByteArray());
          return responseBytes;
      }
	   /**
	    * Reads two hex digits per byte, high digit first: "a0" gives 0xA0. Null input gives null,
	    * and so does a string of length 0 or 1, since len / 2 is then 0.
	    */
	   private static byte[] hexStringToByteArray(String s)
	   {
	       byte[] data = null;
		  if (s != null) {
	       int len = s.length();
		    if(len / 2 != 0){
	       data = new byte[len/2];
	       for(int i=0; i < len; i+=2){
	           data[i/2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                                 + Character.digit(s.charAt(i+1), 16));
	       }
	   }
		  }
	   return data;
	   }
	   
	   /**
	    * Logs each byte as two uppercase hex digits followed by a space: bytes 0x0A and 0xFF
	    * appear as " 0A FF ", after the size.
	    */
	   static void logBytes(String message, byte[] data){
	        if(data == null){
	            Log.i(TAG, message + " null array");

	            return;
	        }
	        String result = " ";
	        for(byte b : data){
	            result += String.format("%02X", b) + " ";
	        }
	        Log.i(TAG, message + " size " + data.length + " : " + result );
	   }

	   // extracts the payload that follows a 2-byte big-endian length prefix
	   static byte[] extractPayload(byte[] input) {
	        // The first two bytes give the payload length big-endian: input 00 03 41 42 43 yields
	        // the three bytes 41 42 43. Input must hold at least that length plus two bytes, and
	        // bytes after the payload are dropped.
	        byte[] result = null;
	        
	        if(input == null){
	            Log.i(TAG, "extractpayload null input");
	            return null;
	        }

	        logBytes("before extracting", input);
	        // skip 2 bytes of len
	        int payloadLen = ( (input[0] & 0x000000ff) << 8 ) + ( input[1] & 0x000000ff);
	        
	        result = new byte[payloadLen];
	        for(int i = 0; i< payloadLen; i++){
	            result[i] = input[i+2];
	        }
	        logBytes("after extracting", result);
	        return result;
	   }
	   
	   // removes the trailing 2-byte status word
	    static byte[] removeStatusCode(byte[] input) {
	        // Needs at least three bytes, so a bare status word gives null rather than an empty
	        // array; 41 90 00 gives the single byte 41.
	        byte[] result;
	        
	        if(input == null || input.length < 3){
	            Log.e(TAG, " null or empty input for sanitization");
	            return null;
	        }

	        result= new byte[input.length-2];
	        for(int i = 0; i<input.length -2; i++){
	            result[i] = input[i];
	        }
	        return result;
	    }
	    
	    /**
	     * True only when the last two bytes are 90 00; null or inputs shorter than two bytes give
	     * false.
	     */
	    static boolean isSuccess(byte[] input){
	        boolean ret = false;

	        if(input == null) return ret;
	        
	        int len = input.length;
	        if(input==null || len < 2) return ret;
	        byte sw1 = input[len-2];
	        byte sw2 = input[len-1];

	        Log.i(TAG, "isSuccess: " + String.format("%02X", sw1) + " " + String.format("%02X", sw2));
            if(sw1 == (byte)0x90 && sw2 == (byte)0x00) ret = true;
	        
	        return ret;
	    }
	    
	    /**
	     * Lists the readers, picks the first whose name starts with the configured storage-type
	     * name, ignoring case, and opens a session on it if a secure element is present. The
	     * session goes to the static mSession; getInstance and sendOMAData read it. Exceptions are
	     * only logged, and notify at the end wakes the constructor's wait.
	     */
	    @Override
	    public void serviceConnected(SEService service) {
	      synchronized(mLock){
    	         Log.i(TAG, "service connected " + service);
    	         Log.i(TAG, "mSeService connected " + mSeService);
    	               try {
    	                    Log.i(TAG, "Retrieve available readers...");
    	                 Reader[] readers = service.getReaders();
    	                 if (readers.length < 1) {
    	                     Log.i(TAG, " reader size less than 1");
    	                     return;
    	                   } else {
    	                     Log.i(TAG, "reader size " + readers.length);
    	                   }
    	                 for (int i = 0; i < readers.length; i++) {
    	                     Log.i(TAG, "reader " + i + " : " + readers[i].getName());
    	                   }
    	                 int foundFlag = -1;
    	                 // mstorageType indexes EFSProperties.STORAGE_TYPES, so it must be a valid
    	                 // index into that array.
    	                 String storageTypeName = EFSProperties.STORAGE_TYPES[mstorageType];
    	                 for (int i = 0; i < readers.length; i++) {
    	                     String readerName = readers[i].getName();
    	                     Log.i(TAG, "Checking readers match for readerName = " + readerName
    	                           + ", mstorageType = " + storageTypeName);
    	                   // Prefix match: a reader whose name is the storage-type name plus a
    	                   // suffix is chosen, and break keeps the first such reader.
    	                   if (readerName.toLowerCase().startsWith(storageTypeName.toLowerCase())) {
    	                     foundFlag = i;
    	                     Log.i(TAG, "matching readers found readerName = " + readerName
    	                         + ", mstorageType = " + storageTypeName);
    	                           break;
    	                   }
    	                 }

             if (foundFlag == -1) {
               Log.i(TAG, "No matching readers found");
               return;
             }
             Reader reader = readers[foundFlag];
             Log.i(TAG, "Reader " + foundFlag + " with name = " + reader.getName());
             if (reader.isSecureElementPresent()) {
               Log.i(TAG, "Secure element present");
               try {
            	   // A null session or a failed open leaves mSession null, so every later send
            	   // fails with 33555713.
            	   mSession = reader.openSession();
            	   if (mSession == null) {
            		   Log.e(TAG, "Failed to get session");
            	   }
               } catch (Exception e) { 
            	   Log.i(TAG, "No session available", e); 
               }
             } else {
               Log.i(TAG, reader.getName() + " not present");
             }
           } catch (Exception e) {
             Log.e(TAG, "Error occured:", e);
           }
    	         // Called while holding mLock, as notify requires; it ends the constructor's
    	         // one-second wait early.
    	         mLock.notify();
    	  }
      }
      
      /**
       * A reply must hold at least a status word and at most 65537 bytes, 65535 data bytes plus
       * the two status bytes.
       */
      private int checkRespAPDU(byte[] data) {
        if (data == null) {
          return 20;
        }
        if (data.length < 2 || data.length > 65537) {
          return 23;
        }
        return 0;
      }

      
      /**
       * Joins the last two bytes big-endian: a reply ending 63 C2 gives 0x63C2. Null gives 0; a
       * non-null array must have at least two bytes.
       */
      private int getRespApduSW(byte[] data) {
        int sw = 0;
        byte[] swBytes = null;
        if (data != null) {
          swBytes = new byte[] {data[data.length - RESP_APDU_LENGTH_SW],
              data[data.length - RESP_APDU_LENGTH_SW + 1]};
          sw = ((swBytes[0] & 0x000000ff) << 8) + (swBytes[1] & 0x000000ff);
        }
        return sw;
      }
      
      /**
       * Returns SW1 as a signed byte, so 0x90 comes back as -112; a test against 0x61 still works
       * because that value is positive. Null or short input gives 0.
       */
      private byte getRespApduSW1(byte[] data) {
    	  if (data != null && data.length >= 2) {
    		  return (data[data.length - RESP_APDU_LENGTH_SW]);
    	  } else {
    		  return 0;
    	  }
      }
      
      /**
       * Counts the wishList entries marked true, walks the BER-TLV objects before the status word,
       * and for each known tag that has a wishList key copies its value into the Bundle, counting
       * the required ones found. Returns 0 when the found count equals the required count,
       * 16777728 on a parse failure or a count mismatch, and 271 for a null argument.
       */
      private int getTagDataFromRespApdu(byte[] respData, HashMap<Byte, Boolean> wishList, Bundle csResponse) {
        if (respData == null || wishList == null || csResponse == null) {
          return 271;
        }
        // skipping bytes for SW
        int retDataLen = respData.length - RESP_APDU_LENGTH_SW;
        // Offset of the next TLV object; parsing stops once it reaches retDataLen, the length
        // without the status word.
        int startPos = 0;   
    	int howManyShouldIFind = 0;
    	int howManyDidIFind = 0;
    	BerTLVObject respDataObject = null;
        int tag = 255;
        int tagLen = 0;
        int len = 0;
        int lenLen = 0;
        int state = 255;
        int count = 255;
        String strRespData = null;
        byte[] byteArrayRespData = null;
        boolean skipThis = true;
        boolean mustFindThis = false;

        Iterator<Map.Entry<Byte, Boolean>> iterator = wishList.entrySet().iterator();
    	while (iterator.hasNext()){
        	Map.Entry<Byte, Boolean> wishListItem = iterator.next();
    		if(wishListItem.getValue()){
    			howManyShouldIFind ++;
    		}
    	}
    	while (startPos < retDataLen) {
          // BerTLVParser.parse is bounded by retDataLen, so the status word is never read as a TLV
          // object.
          respDataObject = BerTLVParser.parse(respData, startPos, retDataLen);
          if (respDataObject == null) {
            return 16777728;
          }
          tag = respDataObject.getTag();
          tagLen = respDataObject.getTagLen();
          len = respDataObject.getValueLen();
          lenLen = respDataObject.getValueLenLen();
          byteArrayRespData = respDataObject.getValue();

          // Moves past the whole object: 8A 01 83 has tag, length and value lengths of 1 each, so
          // startPos advances by 3.
          startPos = startPos + tagLen + len + lenLen;
          switch (tag) {
            case 0x8A:
              skipThis = true;
              iterator = wishList.entrySet().iterator();
              while (iterator.hasNext()){
               	Map.Entry<Byte, Boolean> wishListItem = iterator.next();
              	// The keys are boxed Byte values. Auto-unboxing compares the values rather than the
              	// objects.
              	if(wishListItem.getKey() == BerTLVObject.TAG_APPLET_STATE){
              		mustFindThis = wishListItem.getValue();
              		skipThis = false;
              	}
              }
              
              // State is taken only from a one-byte value equal to 0x83, 0x84 or 0x85, stored as
              // 131, 132 or 133; other values store nothing and are not counted as found.
              if (skipThis == false && len == 1 && byteArrayRespData != null) {
                state = byteArrayRespData[0];
                // The byte sign-extends when widened, so 0x83 becomes -125 until the mask brings
                // it back to 131.
                state = state & (0x000000ff);

                switch (state) {
                  case 0x83:
                	  csResponse.putInt("state",131);
                	  if(mustFindThis) howManyDidIFind++;
                  break;
                  case 0x84:
                	  csResponse.putInt("state",132);
                	  if(mustFindThis) howManyDidIFind++;
                  break;
                  case 0x85:
                	  csResponse.putInt("state",133);
                	  if(mustFindThis) howManyDidIFind++;
                  break;
                  default:
                  break;
                }
              }
              break;

            case 0xC2:
              skipThis = true;
              iterator = wishList.entrySet().iterator();
              while (iterator.hasNext()){
               	Map.Entry<Byte, Boolean> wishListItem = iterator.next();
              	if(wishListItem.getKey() == BerTLVObject.TAG_RETRY_COUNT){
              		mustFindThis = wishListItem.getValue();
              		skipThis = false;
              	}
              }

              if (skipThis == false && len == 1 && byteArrayRespData != null) {
                // Masked for the same reason: a count byte of 0xFF becomes 255 rather than -1.
                count = byteArrayRespData[0];
                count = count & (0x000000ff);
                csResponse.putInt("remainCnt", count);
                if(mustFindThis) howManyDidIFind++;
              }
              break;

            case 0xC3:
              skipThis = true;
              iterator = wishList.entrySet().iterator();
              while (iterator.hasNext()){
               	Map.Entry<Byte, Boolean> wishListItem = iterator.next();
              	if(wishListItem.getKey() == BerTLVObject.TAG_MISC_INFO){
              		mustFindThis = wishListItem.getValue();
              		skipThis = false;
              	}
              }

              if (skipThis == false && len >= 1 && byteArrayRespData != null) {
                // The value bytes become a String in the platform default charset.
                strRespData = new String(byteArrayRespData);
                csResponse.putString("miscInfo", strRespData);
                if(mustFindThis) howManyDidIFind++;
              }
              break;

            case 0xCE:
              skipThis = true;
              iterator = wishList.entrySet().iterator();
              while (iterator.hasNext()){
               	Map.Entry<Byte, Boolean> wishListItem = iterator.next();
              	if(wishListItem.getKey() == (byte) 0xCE){
              		mustFindThis = wishListItem.getValue();
              		skipThis = false;
              	}
              }

              if (skipThis == false && len >= 1 && byteArrayRespData != null){
                // Tags 0xCE and 0xCF both write bytearrayresponse, so when both appear the one
                // parsed later stays.
                csResponse.putByteArray("bytearrayresponse", byteArrayRespData);
                if(mustFindThis) howManyDidIFind++;
              }
              break;

            case 0xCF:
              skipThis = true;
              iterator = wishList.entrySet().iterator();
              while (iterator.hasNext()){
               	Map.Entry<Byte, Boolean> wishListItem = iterator.next();
              	if(wishListItem.getKey() == (byte) 0xCF){
              		mustFindThis = wishListItem.getValue();
              		skipThis = false;
              	}
              }

              if (skipThis == false && len >= 1 && byteArrayRespData != null) {
                csResponse.putByteArray("bytearrayresponse", byteArrayRespData);
                if(mustFindThis) howManyDidIFind++;
              }
            break;

            default:
            break;
          }
        }
        // Only required entries are counted, so optional tags never change the result, and a
        // required tag that appears twice also counts twice.
        if(howManyDidIFind == howManyShouldIFind){
        	return 0;
        }else{
        	return 16777728;
        }
    }
}
