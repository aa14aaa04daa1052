/*
 * Stand-in for the device's secure elements: one card a reader, each holding the ODE applet,
 * personalized from a properties file (the one that the system property "device.config" names,
 * else stubs/device.properties). The applet answers the commands that the agent sends: VERIFY
 * PIN and PUK, PUT DATA and GET DATA for the state, the status and the DEK, and INITIALIZE UPDATE
 * for the secure channel. It keeps its state in memory, afresh each time the file's path changes.
 */
package device;

import com.samsung.ucm.ucmservice.EFSProperties;
import com.samsung.ucs.ucsservice.CommandAPDU;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SecureElement {

    public static final String CONFIG_PROPERTY = "device.config";

    private static final SecureRandom RANDOM = new SecureRandom();
    private static String sLoadedFrom;
    private static Map<String, SecureElement> sReaders = new LinkedHashMap<>();

    private final byte[] mAid;
    private final byte[] mPuk;
    private final int mPukLength;
    private final int mMaxTries;
    private final String mMiscInfo;
    private final SecretKeySpec mKey;
    private final ByteArrayOutputStream mChain = new ByteArrayOutputStream();
    private byte[] mPin;
    /**
     * Like mPukTries, this counter lives only in this object, so it starts again at the configured
     * count whenever readers() loads the file anew, unlike a real smart card, which keeps its
     * retry counters in persistent memory across sessions and power cycles.
     */
    private int mPinTries;
    private int mPukTries;
    private byte mState;
    private byte[] mDek;
    /**
     * Once a right PIN or PUK sets this flag, it stays set for the life of the object, and nothing
     * here ever clears it, unlike a real card, where a card reset clears the security status that
     * a VERIFY reached.
     */
    private boolean mVerified;

    private SecureElement(Properties file, String prefix) {
        mAid = EFSProperties.hex(file.getProperty(prefix + "AID"));
        mPin = file.getProperty(prefix + "PIN").getBytes();
        mPuk = file.getProperty(prefix + "PUK").getBytes();
        mPukLength = Integer.parseInt(file.getProperty(prefix + "pukLength"));
        mMaxTries = Integer.parseInt(file.getProperty(prefix + "tries"));
        mPinTries = mMaxTries;
        mPukTries = mMaxTries;
        mState = EFSProperties.hex(file.getProperty(prefix + "state"))[0];
        mMiscInfo = file.getProperty(prefix + "miscInfo");
        mKey = new SecretKeySpec(EFSProperties.hex(file.getProperty(prefix + "key")), "AES");
    }

    /** The cards by the names of their readers; none when the device file cannot be read. */
    public static synchronized Map<String, SecureElement> readers() {
        String path = System.getProperty(CONFIG_PROPERTY, "stubs/device.properties");
        if (!path.equals(sLoadedFrom)) {
            sReaders = new LinkedHashMap<>();
            Properties file = new Properties();
            try (InputStream in = new FileInputStream(path)) {
                file.load(in);
                for (String name : file.getProperty("readers", "").split(",")) {
                    sReaders.put(name.trim(), new SecureElement(file, name.trim() + "."));
                }
            } catch (IOException e) {
                sReaders.clear();
            }
            sLoadedFrom = path;
        }
        return sReaders;
    }

    /** The card in the first reader whose name starts with the given storage type, or null. */
    public static SecureElement forStorageType(String storageType) {
        for (Map.Entry<String, SecureElement> reader : readers().entrySet()) {
            if (reader.getKey().toLowerCase().startsWith(storageType.toLowerCase())) {
                return reader.getValue();
            }
        }
        return null;
    }

    public boolean holds(byte[] aid) {
        return Arrays.equals(mAid, aid);
    }

    /** Runs one command APDU and answers the response APDU, data then status word. */
    public synchronized byte[] transmit(byte[] apdu) {
        CommandAPDU command = new CommandAPDU(apdu);
        byte[] data = command.getData();
        if ((command.getCLA() & 0x10) != 0) {
            mChain.write(data, 0, data.length);
            return answer(0x9000);
        }
        if (mChain.size() > 0) {
            mChain.write(data, 0, data.length);
            data = mChain.toByteArray();
            mChain.reset();
        }
        int p2 = command.getP2() & 0xFF;
        switch (command.getINS()) {
            case 0x20:
                return verifyPin(data);
            case 0x2C:
                return verifyPuk(data);
            case 0x50:
                return answer(0x9000, random(8));
            case (byte) 0xDA:
                if (p2 == 0xCD) {
                    mState = data[0];
                    return answer(0x9000);
                }
                return (p2 == 0xCF) ? unwrap(data) : answer(0x6A86);
            case (byte) 0xCA:
                return getData(p2);
            default:
                return answer(0x6D00);
        }
    }

    private byte[] verifyPin(byte[] pin) {
        if (mPinTries == 0) {
            return answer(0x6983);
        }
        if (!Arrays.equals(withoutPadding(pin), mPin)) {
            mPinTries--;
            return answer(0x63C0 | mPinTries);
        }
        mPinTries = mMaxTries;
        mVerified = true;
        return answer(0x9000);
    }

    /** The PUK in its field, then the new PIN. */
    private byte[] verifyPuk(byte[] data) {
        if (mPukTries == 0) {
            return answer(0x6983);
        }
        int split = Math.min(mPukLength, data.length);
        if (!Arrays.equals(withoutPadding(Arrays.copyOf(data, split)), mPuk)) {
            mPukTries--;
            return answer(0x63C0 | mPukTries);
        }
        mPin = withoutPadding(Arrays.copyOfRange(data, split, data.length));
        mPinTries = mMaxTries;
        mPukTries = mMaxTries;
        mVerified = true;
        return answer(0x9000);
    }

    private byte[] getData(int p2) {
        switch (p2) {
            case 0xE2:
                return answer(0x9000, tlv(0x8A, new byte[] {mState}),
                        tlv(0xC2, new byte[] {(byte) mPinTries}), tlv(0xC3, mMiscInfo.getBytes()));
            case 0xCE:
                mDek = random(32);
                return answer(0x9000);
            case 0xCF:
                mDek = random(32);
                try {
                    Cipher cipher = Cipher.getInstance("AESWrap");
                    cipher.init(Cipher.WRAP_MODE, mKey);
                    return answer(0x9000, tlv(0xCF, cipher.wrap(new SecretKeySpec(mDek, "AES"))));
                } catch (GeneralSecurityException e) {
                    return answer(0x6F00);
                }
            case 0xCC:
                if (!mVerified) {
                    return answer(0x6982);
                }
                return (mDek == null) ? answer(0x6A88) : answer(0x9000, tlv(0xCE, mDek));
            default:
                return answer(0x6A86);
        }
    }

    private byte[] unwrap(byte[] wrapped) {
        if (!mVerified) {
            return answer(0x6982);
        }
        try {
            Cipher cipher = Cipher.getInstance("AESWrap");
            cipher.init(Cipher.UNWRAP_MODE, mKey);
            Key dek = cipher.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
            return answer(0x9000, tlv(0xCE, dek.getEncoded()));
        } catch (GeneralSecurityException | RuntimeException e) {
            return answer(0x6A80);
        }
    }

    private static byte[] withoutPadding(byte[] value) {
        int end = value.length;
        while (end > 0 && value[end - 1] == 0) {
            end--;
        }
        return Arrays.copyOf(value, end);
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static byte[] tlv(int tag, byte[] value) {
        byte[] out = new byte[value.length + 2];
        out[0] = (byte) tag;
        out[1] = (byte) value.length;
        System.arraycopy(value, 0, out, 2, value.length);
        return out;
    }

    private static byte[] answer(int sw, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        out.write(sw >> 8);
        out.write(sw);
        return out.toByteArray();
    }
}
