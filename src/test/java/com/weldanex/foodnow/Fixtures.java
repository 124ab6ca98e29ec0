/*
 * Creates a verified account for tests through the two-step HTTP registration. The first POST
 * sends the account at regInit. The code is then read from the file under stubs/run/sms named
 * after the phone. A second POST sends that code at regWaitingSms. The account is then saved
 * locally as regComplete, with CITY as the chosen city.
 */
package com.weldanex.foodnow;

import com.weldanex.foodnow.Objects.Account;
import com.weldanex.foodnow.Storage.Preferences;

import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

/** Test set-up through the stand-in servers. */
public class Fixtures {

    public static final String CITY = "morelia";

    /**
     * Registers a fresh phone with the web stand-in (the code read from the SMS it records), which
     * creates its XMPP account, and stores the account as verified (regComplete) with the city.
     */
    public static Account verifiedAccount() throws Exception {
        Account account = new Account();
        account.setName("Ana Prueba");
        account.setEmail("ana@correo.example");
        // nextInt(89999999) gives 0 to 89999998, so the suffix runs from 10000000 to 99999998 and
        // each run registers a fresh eight-digit number.
        account.setPhone("44" + (10000000 + new Random().nextInt(89999999)));
        // Six-digit code from 100000 to 999998.
        account.setSnCode(String.valueOf(100000 + new Random().nextInt(899999)));
        account.setRegisterStatus(Def.regInit);
        register(account);
        String sms = new String(Files.readAllBytes(Paths.get("stubs/run/sms/" + account.getPhone() + ".txt")), StandardCharsets.UTF_8);
        // The text after the first colon, trimmed, is the code; with no colon, indexOf returns -1
        // and the whole trimmed text is used.
        account.setSmsCode(sms.substring(sms.indexOf(':') + 1).trim());
        account.setRegisterStatus(Def.regWaitingSms);
        register(account);
        account.setRegisterStatus(Def.regComplete);
        Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());
        preferences.setCity(CITY);
        preferences.saveAccount(account);
        return account;
    }

    private static void register(Account account) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://service.example:10080/requests").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(GsonF.serializeAccount(account).getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and waits for the reply; any status other than 200
        // stops the fixture with that status in the message.
        if (connection.getResponseCode() != 200) throw new IllegalStateException("registration refused: " + connection.getResponseCode());
    }
}
