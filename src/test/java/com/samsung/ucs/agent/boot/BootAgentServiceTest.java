package com.samsung.ucs.agent.boot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doCallRealMethod;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.samsung.ucs.ucsservice.OMACommunicator;
import com.sec.enterprise.knox.ucm.core.SecureChannelManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Session;

/** The agent's operations, as the framework calls them, on the stand-in device's cards. */
@RunWith(RobolectricTestRunner.class)
public class BootAgentServiceTest {

    private static final String AID = "A00000015141434C00";
    private static final String KEY = "000102030405060708090A0B0C0D0E0F";
    private static final int BLOCKED = 134217728 + 0x6983;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServiceController<BootAgentService> controller;
    private BootAgentService agent;

    @Before
    public void setUp() throws Exception {
        StringBuilder device = new StringBuilder("readers=SIM1,eSE1\n");
        for (String reader : new String[] {"SIM1", "eSE1"}) {
            device.append(String.format("%1$s.AID=%2$s\n%1$s.PIN=1234\n%1$s.PUK=12345678\n%1$s.pukLength=8\n"
                    + "%1$s.tries=3\n%1$s.state=83\n%1$s.miscInfo=%1$s applet\n%1$s.key=%3$s\n", reader, AID, KEY));
        }
        System.setProperty("device.config", write("device.properties", device.toString()));
        useOde(1, "SIM1", AID, "NONE");
        controller = Robolectric.buildService(BootAgentService.class).create();
        agent = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private String write(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /** Writes a new ODE config and drops what the process kept from the one before. */
    private void useOde(int ucs, String storageType, String aid, String scp) throws Exception {
        String ode = String.format("enabledUCSInODE=%d\nstorageType=%s\nAID=%s\nenabledSCP=%s\n"
                + "pinMaxLength=8\npukMaxLength=8\n", ucs, storageType, aid, scp);
        System.setProperty("ode.config", write("ode-" + System.nanoTime() + ".properties", ode));
        clearStatic(OMACommunicator.class, "mOMACommunicator");
        clearStatic(OMACommunicator.class, "mSession");
        clearStatic(SecureChannelManager.class, "sInstance");
    }

    private static void clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private static int error(Bundle answer) {
        return answer.getInt("errorresponse", Integer.MIN_VALUE);
    }

    private static byte[] wrap(byte[] dek) throws Exception {
        Cipher cipher = Cipher.getInstance("AESWrap");
        cipher.init(Cipher.WRAP_MODE, new SecretKeySpec(com.samsung.ucm.ucmservice.EFSProperties.hex(KEY), "AES"));
        return cipher.wrap(new SecretKeySpec(dek, "AES"));
    }

    @Test
    public void frameworkStartsCallsAndStopsTheAgent() {
        assertEquals("com.samsung.ucs.agent.boot", agent.getPackageName());
        assertEquals(0, error(agent.verifyPin("1234")));
    }

    @Test
    public void verifyPinAnswersRightWrongAndEmpty() {
        Bundle right = agent.verifyPin("1234");
        assertEquals(0, error(right));
        assertEquals(131, right.getInt("state"));
        Bundle wrong = agent.verifyPin("9999");
        assertEquals(32, error(wrong));
        assertEquals(131, wrong.getInt("state"));
        assertEquals(2, wrong.getInt("remainCnt"));
        assertEquals(16, error(agent.verifyPin("")));
        assertEquals(16, error(agent.verifyPin(null)));
    }

    @Test
    public void pinTriesCountDownToBlockedAndARightPinResetsThem() {
        agent.verifyPin("1111");
        assertEquals(0, error(agent.verifyPin("1234")));
        assertEquals(3, agent.getStatus().getInt("remainCnt"));
        assertEquals(2, agent.verifyPin("1111").getInt("remainCnt"));
        assertEquals(1, agent.verifyPin("1111").getInt("remainCnt"));
        Bundle last = agent.verifyPin("1111");
        assertEquals(32, error(last));
        assertEquals(0, last.getInt("remainCnt"));
        assertEquals(BLOCKED, error(agent.verifyPin("1234")));
    }

    @Test
    public void verifyPukSetsANewPinThatThenVerifies() {
        agent.verifyPin("1111");
        Bundle right = agent.verifyPuk("12345678", "4321");
        assertEquals(0, error(right));
        assertEquals(131, right.getInt("state"));
        assertEquals(3, right.getInt("remainCnt"));
        assertEquals(0, error(agent.verifyPin("4321")));
        assertEquals(32, error(agent.verifyPin("1234")));
    }

    @Test
    public void verifyPukAnswersWrongAndEmpty() {
        Bundle wrong = agent.verifyPuk("87654321", "4321");
        assertEquals(33, error(wrong));
        assertEquals(3, wrong.getInt("remainCnt"));
        assertEquals(32, error(agent.verifyPin("4321")));
        assertEquals(16, error(agent.verifyPuk("", "4321")));
        assertEquals(16, error(agent.verifyPuk("12345678", null)));
    }

    @Test
    public void setStateShowsInGetStatus() {
        assertEquals(0, error(agent.setState(132)));
        assertEquals(132, agent.getStatus().getInt("state"));
    }

    @Test
    public void getStatusReadsStateTriesAndMiscInfo() {
        Bundle status = agent.getStatus();
        assertEquals(0, error(status));
        assertEquals(131, status.getInt("state"));
        assertEquals(3, status.getInt("remainCnt"));
        assertEquals("SIM1 applet", status.getString("miscInfo"));
    }

    @Test
    public void generateDekMakesTheDekThatGetDekReturns() {
        assertEquals(0, error(agent.verifyPin("1234")));
        assertEquals(134217728 + 0x6A88, error(agent.getDek()));
        assertEquals(0, error(agent.generateDek()));
        Bundle dek = agent.getDek();
        assertEquals(0, error(dek));
        assertEquals(32, dek.getByteArray("bytearrayresponse").length);
    }

    @Test
    public void getDekIsRefusedBeforeARightPin() {
        agent.generateDek();
        assertEquals(134217728 + 0x6982, error(agent.getDek()));
        agent.verifyPin("1111");
        assertEquals(134217728 + 0x6982, error(agent.getDek()));
        assertEquals(134217728 + 0x6982, error(agent.unwrapDek(new byte[40])));
    }

    @Test
    public void generateWrappedDekAndUnwrapDekGiveTheDek() {
        Bundle wrapped = agent.generateWrappedDek();
        assertEquals(0, error(wrapped));
        byte[] blob = wrapped.getByteArray("bytearrayresponse");
        assertEquals(40, blob.length);
        agent.verifyPin("1234");
        byte[] dek = agent.getDek().getByteArray("bytearrayresponse");
        Bundle unwrapped = agent.unwrapDek(blob);
        assertEquals(0, error(unwrapped));
        assertArrayEquals(dek, unwrapped.getByteArray("bytearrayresponse"));
        assertEquals(134217728 + 0x6A80, error(agent.unwrapDek(new byte[40])));
        assertEquals(4, error(agent.unwrapDek(new byte[0])));
    }

    @Test
    public void eseStorageTypesGoThroughTheEseCard() throws Exception {
        useOde(1, "eSE1", AID, "NONE");
        Bundle wrong = agent.verifyPin("1111");
        assertEquals(32, error(wrong));
        assertEquals(2, wrong.getInt("remainCnt"));
        assertEquals("eSE1 applet", agent.getStatus().getString("miscInfo"));
        byte[] blob = agent.generateWrappedDek().getByteArray("bytearrayresponse");
        assertEquals(134217728 + 0x6982, error(agent.getDek()));
        assertEquals(0, error(agent.verifyPuk("12345678", "4321")));
        assertEquals(0, error(agent.setState(133)));
        assertEquals(133, agent.getStatus().getInt("state"));
        assertArrayEquals(agent.getDek().getByteArray("bytearrayresponse"),
                agent.unwrapDek(blob).getByteArray("bytearrayresponse"));
        assertEquals(0, error(agent.generateDek()));

        useOde(1, "eSE", AID, "NONE");
        assertEquals(0, error(agent.verifyPin("4321")));
        useOde(1, "SIM1", AID, "NONE");
        assertEquals(3, agent.getStatus().getInt("remainCnt"));
        assertEquals(0, error(agent.verifyPin("1234")));
    }

    @Test
    public void eseWithoutTheAppletAnswers24() throws Exception {
        useOde(1, "eSE1", "A0000001", "NONE");
        assertEquals(24, error(agent.verifyPin("1234")));
        assertEquals(24, error(agent.getDek()));
        assertEquals(24, error(agent.unwrapDek(new byte[40])));
    }

    @Test
    public void secureChannelIsSetUpAndChainsLongCommands() throws Exception {
        useOde(1, "SIM1", AID, "SCP02");
        assertEquals(0, error(agent.verifyPin("1234")));
        assertEquals(0, SecureChannelManager.getInstance().processMessage(200, new byte[4]).status);
        assertEquals(131, agent.getStatus().getInt("state"));
        byte[] longKey = new byte[96];
        longKey[0] = 7;
        Bundle unwrapped = agent.unwrapDek(wrap(longKey));
        assertEquals(0, error(unwrapped));
        assertArrayEquals(longKey, unwrapped.getByteArray("bytearrayresponse"));
        assertEquals(134217728 + 0x6A80, error(agent.unwrapDek(new byte[120])));

        Field session = OMACommunicator.class.getDeclaredField("mSession");
        session.setAccessible(true);
        Session card = (Session) session.get(null);
        session.set(null, losingTheCardOnTheSecondTransmit(card));
        assertEquals(20, error(agent.unwrapDek(wrap(longKey))));
        session.set(null, losingTheCardOnTheSecondTransmit(card));
        assertEquals(20, error(agent.unwrapDek(wrap(new byte[200]))));
    }

    /** A session whose next channel fails its second transmit alone, as when the card is lost a moment. */
    private static Session losingTheCardOnTheSecondTransmit(Session card) throws Exception {
        Channel channel = spy(card.openLogicalChannel(com.samsung.ucm.ucmservice.EFSProperties.hex(AID)));
        doCallRealMethod().doThrow(new IOException("card lost")).doCallRealMethod().when(channel).transmit(any());
        Session session = mock(Session.class);
        when(session.openLogicalChannel(any())).thenReturn(channel);
        return session;
    }

    @Test
    public void odeConfigErrors() throws Exception {
        System.setProperty("ode.config", new File(folder.getRoot(), "none.properties").getPath());
        assertEquals(201326848, error(agent.verifyPin("1234")));
        useOde(0, "SIM1", AID, "NONE");
        assertEquals(201327104, error(agent.getStatus()));
        useOde(1, "9", AID, "NONE");
        assertEquals(201327104, error(agent.generateDek()));
        useOde(1, "SIM1", "A0", "NONE");
        assertEquals(201327104, error(agent.setState(132)));
    }

    @Test
    public void noMatchingReaderOrAppletIsReported() throws Exception {
        useOde(1, "SD1", AID, "NONE");
        assertEquals(33555713, error(agent.verifyPin("1234")));
        useOde(1, "SIM1", "A0000001", "NONE");
        assertEquals(33555205, error(agent.getStatus()));
    }

    @Test
    public void configureCredentialStoragePluginBroadcastsConfigStatus() {
        Bundle answer = agent.configureCredentialStoragePlugin(1000, new Bundle(), 7);
        assertEquals(3, error(answer));
        List<Intent> sent = shadowOf(agent.getApplication()).getBroadcastIntents();
        Intent status = sent.get(sent.size() - 1);
        assertEquals("com.samsung.knox.usm.plugin.CONFIG_STATUS", status.getAction());
        assertEquals(7, status.getIntExtra("request_id", -1));
        assertEquals(1000, status.getIntExtra("adminUid", -1));
        assertEquals(0, status.getIntExtra("status_code", -1));
    }

    @Test
    public void unsupportedOperationsAnswerAsCoded() {
        for (Bundle answer : new Bundle[] {agent.getPackageSetting(0, "p", "s", new Bundle()),
                agent.setPackageSetting(0, "p", "s", new Bundle()), agent.getCredentialStoragePluginConfiguration(0),
                agent.changePin("1234", "4321"), agent.getInfo(), agent.APDUCommand(new byte[4], new Bundle())}) {
            assertEquals(3, error(answer));
        }
        assertEquals(-1, agent.notifyChange(1, new Bundle()));
        assertNull(agent.verifyPassword("x"));
        assertNull(agent.generateKeyguardPassword());
    }
}
