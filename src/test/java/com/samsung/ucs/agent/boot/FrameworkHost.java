package com.samsung.ucs.agent.boot;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.samsung.ucm.ucmservice.EFSProperties;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The example host: it does the credential-management framework's part. It creates
 * BootAgentService through the Android lifecycle, reads commands one a line (an operation's name
 * and its arguments) from the file that the system property "host.commands" names, else from
 * standard input, prints what the agent answers, and at the end destroys the service.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameworkHost {

    @Test
    public void run() throws IOException {
        ServiceController<BootAgentService> controller = Robolectric.buildService(BootAgentService.class).create();
        BootAgentService agent = controller.get();
        String file = System.getProperty("host.commands");
        try (BufferedReader in = new BufferedReader(
                (file == null) ? new InputStreamReader(System.in) : new FileReader(file))) {
            for (String line; (line = in.readLine()) != null; ) {
                // An argument that the line leaves out reaches the agent as an empty string.
                String[] words = Stream.concat(Arrays.stream(line.trim().split("\\s+")), Stream.of("", ""))
                        .toArray(String[]::new);
                if (words[0].isEmpty()) {
                    continue;
                }
                try {
                    System.out.println(line.trim() + " -> " + text(call(agent, words)));
                } catch (IllegalArgumentException e) {
                    System.out.println("skipped, not a command: " + line.trim());
                    continue;
                }
                if (words[0].equals("configureCredentialStoragePlugin")) {
                    List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
                    Intent broadcast = sent.get(sent.size() - 1);
                    System.out.println("  broadcast " + broadcast.getAction() + " " + text(broadcast.getExtras()));
                }
            }
        }
        controller.destroy();
    }

    private static Object call(BootAgentService agent, String[] words) {
        switch (words[0]) {
            case "verifyPin": return agent.verifyPin(words[1]);
            case "verifyPuk": return agent.verifyPuk(words[1], words[2]);
            case "setState": return agent.setState(Integer.parseInt(words[1]));
            case "getStatus": return agent.getStatus();
            case "generateDek": return agent.generateDek();
            case "generateWrappedDek": return agent.generateWrappedDek();
            case "getDek": return agent.getDek();
            case "unwrapDek": return agent.unwrapDek(EFSProperties.hex(words[1]));
            case "configureCredentialStoragePlugin":
                return agent.configureCredentialStoragePlugin(Integer.parseInt(words[1]), new Bundle(),
                        Integer.parseInt(words[2]));
            case "getPackageSetting": return agent.getPackageSetting(0, "", "", new Bundle());
            case "setPackageSetting": return agent.setPackageSetting(0, "", "", new Bundle());
            case "notifyChange": return agent.notifyChange(Integer.parseInt(words[1]), new Bundle());
            case "getCredentialStoragePluginConfiguration":
                return agent.getCredentialStoragePluginConfiguration(Integer.parseInt(words[1]));
            case "changePin": return agent.changePin(words[1], words[2]);
            case "getInfo": return agent.getInfo();
            case "APDUCommand": return agent.APDUCommand(EFSProperties.hex(words[1]), new Bundle());
            case "verifyPassword": return agent.verifyPassword(words[1]);
            case "generateKeyguardPassword": return agent.generateKeyguardPassword();
            default: throw new IllegalArgumentException(words[0]);
        }
    }

    /** A Bundle's keys and values, byte arrays in hex. */
    private static String text(Object answer) {
        if (!(answer instanceof Bundle)) {
            return String.valueOf(answer);
        }
        Bundle bundle = (Bundle) answer;
        StringBuilder out = new StringBuilder("{");
        for (String key : new TreeSet<>(bundle.keySet())) {
            Object value = bundle.get(key);
            if (value instanceof byte[]) {
                StringBuilder hex = new StringBuilder();
                for (byte b : (byte[]) value) {
                    hex.append(String.format("%02X", b));
                }
                value = hex;
            }
            out.append(out.length() > 1 ? ", " : "").append(key).append('=').append(value);
        }
        return out.append('}').toString();
    }
}
