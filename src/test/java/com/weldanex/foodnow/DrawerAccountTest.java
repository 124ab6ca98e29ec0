/*
 * Robolectric tests that launch MainActivity through AppHost and check four things: the navigation
 * drawer, account removal, the WhatsApp support links and repeated XMPP authentication failures.
 * Each test seeds stored state through Fixtures or Preferences before launching. It then drives
 * the UI with nav, menuItem and onOptionsItemSelected, and advances the looper with host.run
 * between steps so posted work and fragment transactions finish. Static Vars are reset before
 * every test because they outlive a single activity, and host.finish tears the activity down
 * afterwards.
 */
package com.weldanex.foodnow;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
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
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs: the drawer, account removal, WhatsApp support; the AUTH_ERROR counter. */
@RunWith(RobolectricTestRunner.class)
public class DrawerAccountTest {

    /**
     * JUnit builds a new instance per test, so each test gets its own AppHost and its launch and
     * finish pair up.
     */
    private final AppHost host = new AppHost();
    /**
     * Reads the same application storage the activity writes, so assertions see the app's saved
     * account and cities.
     */
    private final Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());
    private MainActivity activity;

    @Before
    public void freshProcess() {
        // Vars fields are static and persist across tests in one JVM; without this reset, a stale
        // AUTHENTICATE would let launchAuthenticated's wait pass at once.
        Vars.xmppConnState = XmppConn.ConnectionState.DISCONNECTED;
        Vars.permissions = 0;
    }

    @After
    public void end() {
        host.finish();
    }

    /**
     * True only when a fragment with the tag is attached and visible; a fragment that is added but
     * hidden does not count.
     */
    private boolean shown(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && activity.getSupportFragmentManager().findFragmentByTag(tag).isVisible();
    }

    /**
     * The test fails unless the connection reaches AUTHENTICATE within the 30000 limit given to
     * runUntil; only then does it wait for the categories sync.
     */
    private void launchAuthenticated() throws Exception {
        activity = host.launch();
        assertTrue(host.runUntil(() -> Vars.xmppConnState == XmppConn.ConnectionState.AUTHENTICATE, 30000));
        Screens.categoriesSynced(host);
    }

    /** Picks a drawer item; the close animation is not drawn under Robolectric, so the drawer is then closed at once. */
    private void nav(int item) throws Exception {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opening without animation and running 100 ms lets the navigation menu be ready before
        // its item is performed.
        drawer.openDrawer(GravityCompat.START, false);
        host.run(100);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        host.run(500);
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * Index 2 of getCompoundDrawables is the right-hand drawable of the profile name; the shadow
     * gives the resource id it was built from, which is compared with online or offline.
     */
    private int headerIcon() throws Exception {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        host.run(100);
        TextView name = activity.findViewById(R.id.tvprofileName);
        int icon = shadowOf(name.getCompoundDrawables()[2]).getCreatedFromResId();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        return icon;
    }

    @Test
    public void drawerShowsAccountConnectionAndOpensScreens() throws Exception {
        Account account = Fixtures.verifiedAccount();
        launchAuthenticated();
        // While connected the header shows the online icon and the toolbar has no reconnect item.
        assertEquals(R.drawable.online, headerIcon());
        assertEquals(account.getName(), ((TextView) activity.findViewById(R.id.tvprofileName)).getText().toString());
        assertEquals(account.getEmail(), ((TextView) activity.findViewById(R.id.tvProfileEmail)).getText().toString());
        assertNull(menuItem(R.id.action_reconnect));

        // With no orders and an empty cart, snackbars appear; each drawer item then brings up its
        // fragment, checked by tag.
        nav(R.id.nav_orders);
        assertTrue(SignUpTest.shows(activity, R.string.snack_servicelist_empty));
        nav(R.id.nav_shopping_cart);
        assertTrue(SignUpTest.shows(activity, R.string.snack_no_products));
        assertTrue(shown("U8LywQ"));
        nav(R.id.nav_menu);
        assertTrue(shown("a679BD"));
        nav(R.id.nav_address);
        assertTrue(shown("bQD3MP"));
        nav(R.id.nav_support_chat);
        assertTrue(shown("chattag"));
        nav(R.id.nav_account);
        assertTrue(shown("F262uA"));
        // A verified account's phone field is locked; after removal the same field becomes
        // editable and empty.
        assertFalse(activity.findViewById(R.id.et_account_phone).isEnabled());
    }

    @Test
    public void accountRemovalStopsXmppAndKeepsOnlyCities() throws Exception {
        Fixtures.verifiedAccount();
        launchAuthenticated();
        nav(R.id.nav_account);
        // The remove action comes from the toolbar menu of the screen that nav_account just
        // opened.
        activity.onOptionsItemSelected(menuItem(R.id.action_account_remove));
        host.run(1000);
        assertTrue(shown("F262uA"));
        assertTrue(activity.findViewById(R.id.et_account_phone).isEnabled());
        assertEquals("", ((TextView) activity.findViewById(R.id.et_account_phone)).getText().toString());
        // Removal resets registration to regInit and blanks the phone but keeps the saved city
        // list, stops XMPP and leaves no service bound.
        assertEquals(Def.regInit, preferences.getAccount().getRegisterStatus());
        assertEquals("", preferences.getAccount().getPhone());
        assertNotNull(preferences.retreiveCities());
        assertFalse(Vars.xmppConnState == XmppConn.ConnectionState.AUTHENTICATE);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    /**
     * Skips started intents that are not ACTION_VIEW, including ones queued earlier; returns null
     * when the queue runs out.
     */
    private Intent nextViewIntent() {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && !Intent.ACTION_VIEW.equals(intent.getAction()));
        return intent;
    }

    @Test
    public void whatsappSupportFromMenuAndDrawer() throws Exception {
        activity = SignUpTest.launchSignedOut(host);
        activity.onOptionsItemSelected(menuItem(R.id.action_whatsapp_support));
        Intent intent = nextViewIntent();
        assertEquals("com.whatsapp", intent.getPackage());
        assertEquals("api.whatsapp.com", intent.getData().getHost());
        nav(R.id.nav_support_whatsapp);
        assertEquals("com.whatsapp", nextViewIntent().getPackage());

        // checkActivities(true) makes startActivity throw when nothing resolves the intent, so the
        // app takes its not-installed path: a toast, with the F262uA screen still shown.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.onOptionsItemSelected(menuItem(R.id.action_whatsapp_support));
        host.run(300);
        assertEquals(activity.getString(R.string.whatsapp_not_installed), ShadowToast.getTextOfLatestToast());
        assertTrue(shown("F262uA"));
    }

    /** Failures 1-3 only stop XMPP (reconnect item, offline icon); the 4th clears the account back to sign-up. */
    @Test
    public void fourthAuthErrorSendsBackToSignUp() throws Exception {
        Account account = Fixtures.verifiedAccount();
        // Picks whichever of the two six-digit codes differs from the real one, so login fails
        // while the stored account is still regComplete.
        account.setSmsCode(account.getSmsCode().equals("123456") ? "654321" : "123456");
        preferences.saveAccount(account);
        activity = host.launch();
        // Pass 1 is the failure at launch. Passes 2 to 4 first check that the account is still
        // regComplete, the U8LywQ screen is shown and the icon is offline, then retry through the
        // reconnect item. After pass 4 the account is reset.
        for (int failure = 1; failure <= 4; failure++) {
            if (failure > 1) {
                assertEquals(Def.regComplete, preferences.getAccount().getRegisterStatus());
                assertTrue(shown("U8LywQ"));
                assertEquals(R.drawable.offline, headerIcon());
                activity.onOptionsItemSelected(menuItem(R.id.action_reconnect));
            }
            host.run(100);
            // All service connections being unbound marks the end of one failed attempt; the
            // following 300 ms lets the UI react to it.
            assertTrue(host.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty(), 30000));
            host.run(300);
        }
        assertTrue(shown("F262uA"));
        assertTrue(SignUpTest.shows(activity, R.string.snackVerifyingFail));
        assertEquals(Def.regInit, preferences.getAccount().getRegisterStatus());
        assertEquals("", preferences.getAccount().getPhone());
        assertNotNull(preferences.retreiveCities());
        assertNull(menuItem(R.id.action_reconnect));
    }
}
