/*
 * Robolectric tests that drive MainActivity through sign-up. Each test launches through AppHost,
 * fills the account form and uses runUntil to wait for the register status that Preferences stores
 * to move from regInit through regWaitingSms to regComplete. Verification codes are read from
 * stubs/run/sms/<phone>.txt. Incoming SMS are simulated with host.receiveSms, and what the user
 * sees is checked by collecting the texts of the visible view tree. Before each test the static
 * connection and permission state is reset, and after each test the host is finished.
 */
package com.weldanex.foodnow;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.weldanex.foodnow.Objects.Account;
import com.weldanex.foodnow.Storage.Preferences;
import com.weldanex.foodnow.xmpp.XmppConn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs: first start, sign-up with SMS verification, restart with a verified account; the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    private final AppHost host = new AppHost();
    private final Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());
    private MainActivity activity;

    @Before
    public void freshProcess() {
        // Vars holds static state, so each test starts disconnected and with no permission bits
        // set, as Orders.launch also does for the connection.
        Vars.xmppConnState = XmppConn.ConnectionState.DISCONNECTED;
        Vars.permissions = 0;
    }

    @After
    public void end() {
        host.finish();
    }

    /**
     * Collects the text of every visible TextView depth-first, each followed by "\n". An invisible
     * view returns "" before its children are visited, so a GONE layout hides every text inside
     * it.
     */
    static String screen(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        String text = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text += screen(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    static boolean shows(Activity activity, int string) {
        return screen(activity.getWindow().getDecorView()).contains(activity.getString(string));
    }

    static String newPhone() {
        // nextInt(89999999) gives 0..89999998, so the suffix runs from 10000000 to 99999998 and
        // the number always has ten digits, e.g. "4310000000". A random number keeps each
        // registration on a phone that is unlikely to be in use already.
        return "43" + (10000000 + new Random().nextInt(89999999));
    }

    static String smsTo(String phone) throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/run/sms/" + phone + ".txt")), StandardCharsets.UTF_8);
    }

    static String codeTo(String phone) throws Exception {
        // Takes the text after the first ':' and trims it, so "FoodNow: 123456" gives "123456".
        // The file is read twice.
        return smsTo(phone).substring(smsTo(phone).indexOf(':') + 1).trim();
    }

    /** Launches and waits for the sign-up screen's own XMPP login (nuevousuario), so no login is left in flight. */
    static MainActivity launchSignedOut(AppHost host) throws Exception {
        MainActivity activity = host.launch();
        assertTrue(host.runUntil(() -> Vars.xmppConnState == XmppConn.ConnectionState.AUTHENTICATE, 30000));
        return activity;
    }

    private int status() {
        return preferences.getAccount().getRegisterStatus();
    }

    private void fill(String name, String phone) {
        ((EditText) activity.findViewById(R.id.et_account_name)).setText(name);
        ((EditText) activity.findViewById(R.id.et_account_phone)).setText(phone);
        ((EditText) activity.findViewById(R.id.et_account_email)).setText("prueba@correo.example");
    }

    /** Fills the form, presses the button and waits for the SMS field. */
    private void register(String phone) throws Exception {
        fill("Rosa Prueba", phone);
        activity.findViewById(R.id.account_signup_register).performClick();
        // The status changes only after the server's answer, hence the wait of up to 30 s.
        assertTrue(host.runUntil(() -> status() == Def.regWaitingSms, 30000));
    }

    private void typeCode(String code) {
        ((EditText) activity.findViewById(R.id.et_account_sms)).setText(code);
        activity.findViewById(R.id.account_signup_register).performClick();
    }

    private boolean categoriesShown() {
        // findFragmentByTag runs twice, and the null check keeps isVisible from being called on a
        // missing fragment.
        return activity.getSupportFragmentManager().findFragmentByTag("U8LywQ") != null
                && activity.getSupportFragmentManager().findFragmentByTag("U8LywQ").isVisible();
    }

    @Test
    public void firstStartShowsSignUpWithDownloadedCities() throws Exception {
        activity = host.launch();
        Spinner cities = activity.findViewById(R.id.account_spinner_cities);
        // The spinner gets an adapter only once the city list is in place. Only then are the
        // selection, the enabled state and the stored city checked.
        assertTrue(host.runUntil(() -> cities.getAdapter() != null, 30000));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("F262uA").isVisible());
        assertEquals("morelia", cities.getSelectedItem());
        assertTrue(cities.isEnabled());
        assertEquals("morelia", preferences.getCity());
        assertTrue(host.runUntil(() -> Vars.xmppConnState == XmppConn.ConnectionState.AUTHENTICATE, 30000));
    }

    @Test
    public void signUpVerifiedBySmsBroadcast() throws Exception {
        // With RECEIVE_SMS granted, the simulated SMS reaches the app and fills the code field by
        // itself; the ladder test below runs without this permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS);
        activity = launchSignedOut(host);
        String phone = newPhone();
        register(phone);
        String sms = smsTo(phone);
        String code = codeTo(phone);
        EditText field = activity.findViewById(R.id.et_account_sms);
        // The body is exactly the stored SMS text, so the field must end up holding the code
        // parsed from it.
        host.receiveSms("5512345678", sms);
        host.run(300);
        assertEquals(code, field.getText().toString());
        assertTrue(host.runUntil(() -> status() == Def.regComplete, 60000));
        host.run(500);
        assertTrue(categoriesShown());
        assertTrue(shows(activity, R.string.snackRegCompleted));
        // Waits until the back office has received the registration message from the phone's own
        // jid.
        assertTrue(host.runUntil(() -> backOfficeLog().contains("<- " + phone + "@messaging.example: Registro completo:" + phone), 15000));
        assertTrue(host.runUntil(() -> preferences.retreiveRatingKeys() != null && preferences.retreivePaymentMethod() != null, 15000));
    }

    private static String backOfficeLog() throws Exception {
        // Only the first output line is read, and the contains check in the test runs against that
        // line alone.
        Process process = new ProcessBuilder("bash", "stubs/backoffice.sh", "log", "200").start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            return reader.readLine();
        }
    }

    /**
     * The status ladder with a typed code and no SMS permission: regInit with an incomplete profile;
     * regInit -> regWaitingSms on the server's regInit; in regWaitingSms a short code, a wrong code, a
     * changed phone, a code after the minute; regWaitingSms -> regSmsResponse on the server's
     * regWaitingSms; regSmsResponse -> regComplete at the XMPP login as the phone.
     */
    @Test
    public void registrationLadderWithTypedCode() throws Exception {
        activity = launchSignedOut(host);
        fill("", newPhone());
        activity.findViewById(R.id.account_signup_register).performClick();
        // An empty name stops registration locally: the progress text shows the incomplete-profile
        // message and the status stays regInit.
        host.run(1000);
        assertEquals(activity.getString(R.string.snack_incomplete_profile), ((TextView) activity.findViewById(R.id.account_progresstext)).getText().toString());
        assertEquals(Def.regInit, status());

        String first = newPhone();
        register(first);
        // RECEIVE_SMS is not granted here, so the app says it cannot read the SMS and shows the
        // field for typing the code.
        assertTrue(shows(activity, R.string.snack_sms_cant_register));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.et_account_sms).getVisibility());
        String firstCode = codeTo(first);

        // Five digits are rejected as a wrong code. The six-digit code next is chosen to differ
        // from the real one, so the server refuses it and the status stays regWaitingSms.
        typeCode("12345");
        host.run(500);
        assertTrue(shows(activity, R.string.snack_register_wrongcode));
        typeCode(firstCode.equals("111111") ? "222222" : "111111");
        assertTrue(host.runUntil(() -> shows(activity, R.string.regerror_message), 30000));
        assertEquals(Def.regWaitingSms, status());

        // Pressing register with a new phone starts over for that number; the wait lasts until its
        // SMS file exists.
        String phone = newPhone();
        ((EditText) activity.findViewById(R.id.et_account_phone)).setText(phone);
        activity.findViewById(R.id.account_signup_register).performClick();
        assertTrue(host.runUntil(() -> status() == Def.regWaitingSms && Files.exists(Paths.get("stubs/run/sms/" + phone + ".txt")), 30000));
        String sms = smsTo(phone);

        // Backdates the register date by two minutes in the same yyMMddHHmmss form, so the typed
        // code arrives after the minute. A new SMS with different content is expected and the
        // status must not advance.
        preferences.storeRegisterDate(new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault()).format(new Date(System.currentTimeMillis() - 120000)));
        typeCode(codeTo(phone));
        assertTrue(host.runUntil(() -> status() == Def.regWaitingSms && !smsTo(phone).equals(sms), 30000));
        assertFalse(categoriesShown());

        // The code from the fresh SMS completes registration, and the account is stored under the
        // changed phone.
        typeCode(codeTo(phone));
        assertTrue(host.runUntil(() -> status() == Def.regComplete, 60000));
        assertTrue(categoriesShown());
        Account account = preferences.getAccount();
        assertEquals(phone, account.getPhone());
    }

    /** The SMS body rule: one ':', "foodnow" in any case before it, six digits after it. */
    @Test
    public void onlyFoodNowCodeSmsFillsTheCode() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS);
        activity = launchSignedOut(host);
        String phone = newPhone();
        register(phone);
        String code = codeTo(phone);
        EditText field = activity.findViewById(R.id.et_account_sms);
        // Each body breaks one rule: no "foodnow" before the ':', five digits, a letter among the
        // digits, and a second ':'. The field must stay empty for every one of them.
        for (String body : new String[]{"Banco: " + code, "FoodNow: " + code.substring(1), "FoodNow: 12a456", "FoodNow: " + code + ": 1"}) {
            host.receiveSms("5512345678", body);
            host.run(300);
            assertEquals(body, "", field.getText().toString());
        }
        assertEquals(Def.regWaitingSms, status());
        // The keyword is matched in any case, and the spaces around the code are trimmed.
        host.receiveSms("5512345678", "Tu codigo FOODNOW :  " + code + " ");
        host.run(300);
        assertEquals(code, field.getText().toString());
        // Using >= accepts regComplete or any status numbered above it.
        assertTrue(host.runUntil(() -> status() >= Def.regComplete, 30000));
    }

    @Test
    public void restartWithVerifiedAccountOpensCategoriesAndLogsIn() throws Exception {
        // The verified account is stored before launch, so the categories show at once without the
        // sign-up screen.
        Account account = Fixtures.verifiedAccount();
        activity = host.launch();
        assertTrue(categoriesShown());
        assertTrue(host.runUntil(() -> Vars.xmppConnState == XmppConn.ConnectionState.AUTHENTICATE, 30000));
        // The server's own log confirms that the login used the phone's jid, not the sign-up
        // login.
        assertTrue(host.runUntil(() -> new String(Files.readAllBytes(Paths.get("stubs/run/prosody.log")), StandardCharsets.UTF_8)
                .contains("Authenticated as " + account.getPhone() + "@messaging.example"), 15000));
        assertEquals(Def.regComplete, status());

        // the relaunch MainActivity makes of itself names the class alone, with no action
        host.controller.pause().stop().destroy();
        activity = host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        host.run(500);
        assertTrue(categoriesShown());
    }
}
