/*
 * Checks the VPN pieces the app wires up at start through the VpnConnectionService from
 * App.Companion. The tests cover network-type changes driven by connectivity broadcasts, and show
 * that a VPN screen already destroyed starts no login when credentials arrive later. They also
 * check the OpenVPN profile built from a discovery reply and the app's assets, and a full connect
 * through OpenVpnService followed by a switch-off from the browser's overflow menu. Time moves
 * forward by idling the main looper for a given duration. profileFromAssets stores a fixed
 * discovery reply in the shared configuration and parses the generated config; two tests use it.
 */
package com.getkeepsafe.browser;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.util.JsonReader;
import android.view.View;
import android.widget.TextView;

import com.drariro.sdk.api.DrariRoConfiguration;
import com.getkeepsafe.browser.account.network.VpnCredentials;
import com.getkeepsafe.browser.browser.BrowserActivity;
import com.getkeepsafe.browser.common.core.App;
import com.getkeepsafe.browser.vpn.VpnActivity;
import com.getkeepsafe.browser.vpn.service.NetworkType;
import com.getkeepsafe.browser.vpn.service.VpnLoginState;
import com.sun.net.httpserver.HttpServer;

import de.blinkt.openvpn.ConfigParser;
import de.blinkt.openvpn.OpenVpnService;
import de.blinkt.openvpn.VpnProfile;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import unnamed.DependencyContainer;
import unnamed.DiscoveryResponse;
import unnamed.OvpnConfigBuilder;
import unnamed.ResourceIds;
import unnamed.VpnConnectionService;
import unnamed.VpnStarter;

/** The VPN from the app's start: the network type, a closed VPN screen, the profile and the engine. */
@RunWith(RobolectricTestRunner.class)
public class VpnConnectionTest {
    /**
     * The Robolectric Application of the current test, read when the test instance is created.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Looked up through App.Companion's service module on each call rather than kept in a field.
     */
    private static VpnConnectionService vpn() {
        return App.Companion.getServiceModule().getVpnService();
    }

    /**
     * Runs the main-looper tasks due within the given virtual time; Duration.ZERO runs only those
     * already due.
     */
    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void networkTypeIsReportedOnlineAndNoneWhenTheNetworkIsLost() throws Exception {
        // At start the reported type is MOBILE, which matches the active network info the
        // connectivity shadow begins with.
        assertEquals(NetworkType.MOBILE, vpn().getNetworkState().getValue());

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Saved before clearing, so the same mobile info can be restored afterwards.
        NetworkInfo mobile = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(connectivity);
        // With no active network and a CONNECTIVITY_ACTION broadcast, the service must report NONE
        // after five seconds of looper time.
        network.setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(Duration.ofSeconds(5));
        assertEquals(NetworkType.NONE, vpn().getNetworkState().getValue());

        // Back online, the library's internet probe goes through a loopback proxy that answers 204.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers 204 with a length of -1, which means no response body.
        proxy.createContext("/", exchange -> exchange.sendResponseHeaders(204, -1));
        proxy.start();
        // These are the standard java.net proxy properties. The finally block clears them and
        // stops the proxy, so later tests connect directly.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
        try {
            network.setActiveNetworkInfo(mobile);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // The probe's answer arrives off the main looper, so each round idles 5 s of looper
            // time and sleeps 10 ms, for at most 500 rounds, until the type leaves NONE.
            for (int i = 0; i < 500 && vpn().getNetworkState().getValue() == NetworkType.NONE; i++) {
                idle(Duration.ofSeconds(5));
                Thread.sleep(10);
            }
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            proxy.stop(0);
        }
        assertEquals(NetworkType.MOBILE, vpn().getNetworkState().getValue());
    }

    @Test
    public void aClosedVpnScreenStartsNoLoginWhenAKeySyncsLater() {
        // The VPN screen goes through its whole lifecycle to destroy before any credentials exist.
        Robolectric.buildActivity(VpnActivity.class, VpnActivity.Companion.createIntent(app)).setup()
                .pause().stop().destroy();

        // Credentials pushed into the manifest service's stream after the screen is gone must
        // leave the login NOT_STARTED.
        App.Companion.getServiceModule().getManifestService().vpnCredentials()
                .onNext(new VpnCredentials("tracking@accounts.example", "vpn-key"));
        idle(Duration.ZERO);
        assertEquals(VpnLoginState.NOT_STARTED, vpn().getLoginState().getValue());
    }

    @Test
    public void theProfileIsBuiltFromTheAssets() throws Exception {
        VpnProfile profile = profileFromAssets();

        // checkProfile returns a string resource id, and no_error_found means the parsed profile
        // passes its own checks.
        assertEquals(ResourceIds.StringRes.no_error_found, profile.checkProfile());
        // The cipher comes from the discovery options. tls-auth is inlined, which setAllowInline
        // permitted during parsing.
        assertTrue(profile.options.containsAll(asList("client", "dev tun", "cipher AES-256-GCM", "tls-auth [[INLINE]]")));
        // With inline parsing, mCaFilename holds the certificate text itself rather than a file
        // path.
        assertTrue(profile.mCaFilename.contains("-----BEGIN CERTIFICATE-----"));
        assertArrayEquals(new String[]{"127.0.0.1", "1194", "udp"}, profile.remotes.get(0));
    }

    @Test
    public void theEngineConnectsAndTheScreensShowVpnOnThenOffAfterADisconnect() throws Exception {
        // The browser is opened first so that its overflow menu can later show the VPN state.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))).setup().get();
        VpnActivity vpnScreen = Robolectric.buildActivity(VpnActivity.class, VpnActivity.Companion.createIntent(app))
                .setup().get();

        // Robolectric records started services instead of running them. The next line therefore
        // builds OpenVpnService from the recorded intent and delivers its start command by hand.
        VpnStarter.start(profileFromAssets(), app);
        Robolectric.buildService(OpenVpnService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Once the connection is reported, the VPN screen's status label must read the connected
        // string.
        idle(Duration.ZERO);
        assertEquals(app.getString(R.string.vpn_status_connected),
                ((TextView) vpnScreen.findViewById(R.id.vpn_connection_state)).getText().toString());

        SwitchCompat vpnSwitch = openOverflowSwitch(browser);
        assertTrue(vpnSwitch.isChecked());
        // Unchecking the switch turns the VPN off. Reopening the menu reads the newest popup,
        // whose switch and label must both say off.
        vpnSwitch.setChecked(false);
        idle(Duration.ZERO);
        assertFalse(openOverflowSwitch(browser).isChecked());
    }

    /** Opens the overflow menu and checks that its label says what the switch shows. */
    private SwitchCompat openOverflowSwitch(BrowserActivity browser) {
        // Each call clicks the menu button and then reads the latest popup window, so a popup
        // opened by an earlier call is not reused.
        browser.findViewById(R.id.address_bar_menu).performClick();
        View menu = shadowOf(app).getLatestPopupWindow().getContentView();
        SwitchCompat vpnSwitch = menu.findViewById(R.id.switch_vpn_status);
        assertEquals(vpnSwitch.isChecked() ? "VPN on" : "VPN off",
                ((TextView) menu.findViewById(R.id.text_view_vpn_status)).getText().toString());
        return vpnSwitch;
    }

    /** The discovery reply as the library keeps it, then the profile built as VpnController builds it. */
    private VpnProfile profileFromAssets() throws Exception {
        DiscoveryResponse discovery = new DiscoveryResponse();
        discovery.readJson(new JsonReader(new StringReader("{\"options\":{\"cipher\":\"AES-256-GCM\"},"
                + "\"servers\":[{\"hosts\":[\"127.0.0.1\"],\"udp_ports\":[1194]}]}")));
        // The configuration is the container's shared instance, so the discovery stored here is
        // what later readers in the same test see.
        DrariRoConfiguration configuration = DependencyContainer.getInstance().getDrariRoConfiguration();
        configuration.setLastDiscovery(discovery);
        ConfigParser parser = new ConfigParser();
        parser.setAllowInline(true);
        // The builder turns the assets, the configuration and the server entries into .ovpn text,
        // and ConfigParser reads that text back into a VpnProfile.
        parser.parseConfig(new StringReader(OvpnConfigBuilder.create(app.getAssets(), configuration, discovery.getEntries())
                .toOvpnString(app.getResources())));
        return parser.getProfile();
    }
}
