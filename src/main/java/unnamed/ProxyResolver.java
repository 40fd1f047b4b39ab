/*
 * Finds a system-configured proxy for a VPN profile's server. resolveProxyAddress builds an https
 * URL from the profile's server name and port, and asks selectProxy for the first proxy that has a
 * non-null address. It returns that address only when it is an InetSocketAddress. Any other
 * outcome, including a malformed URL or a URI conversion error (both logged through OpenVPN),
 * gives null.
 */
package unnamed;

import de.blinkt.openvpn.OpenVPN;
import de.blinkt.openvpn.VpnProfile;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

public class ProxyResolver {

    static SocketAddress resolveProxyAddress(VpnProfile profile) {
        try {
            // A port that is not a valid number makes the URL constructor throw
            // MalformedURLException, which is logged before null is returned.
            final URL url = new URL(String.format("https://%s:%s", profile.mServerName, profile.mServerPort));
            final Proxy proxy = selectProxy(url);

            if(proxy == null) {
                return null;
            }
            SocketAddress proxaddr = proxy.address();
            if(proxaddr instanceof InetSocketAddress)
                return proxaddr;
        } catch (MalformedURLException e) {
            OpenVPN.logError(ResourceIds.StringRes.getproxy_error,e.getLocalizedMessage());
        } catch (URISyntaxException e) {
            OpenVPN.logError(ResourceIds.StringRes.getproxy_error, e.getLocalizedMessage());
        }
        return null;
    }

    static Proxy selectProxy(URL url) throws URISyntaxException {
        // Setting this before calling ProxySelector.getDefault() makes the default selector
        // consult the operating system's proxy settings; the property applies to the whole JVM.
        System.setProperty("java.net.useSystemProxies", "true");
        List<Proxy> proxylist = ProxySelector.getDefault().select(url.toURI());
        if(proxylist != null) {
            for (Proxy proxy : proxylist) {
                SocketAddress addr = proxy.address();
                // A DIRECT entry (Proxy.NO_PROXY) has a null address, so direct entries are
                // skipped, and a list holding only DIRECT gives null.
                if(addr != null) {
                    return proxy;
                }
            }
        }
        return null;

    }
}
