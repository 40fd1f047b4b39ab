/*
 * Finds a reachable API host by trying candidates in stages, then reports the result to waiting
 * callers and listeners. resolveDomain pings the default domain, then cached IPs, hardcoded IPs,
 * fallback domains, fronted domains, and finally domains that appear only after a remote config
 * refresh. It stops at the first stage that yields a host. Each ping sends an HTTPS check_live
 * request pinned to one stored certificate, and a CountDownLatch bounds how long each stage waits.
 * The volatile resolving flag and currentDomain are shared by caller threads, the executor thread
 * and OkHttp callback threads, and wait/notifyAll on this object lets getDomain callers block
 * until a resolve finishes.
 */
package unnamed;

import android.os.Build;

import com.drariro.sdk.dns.DNSRequest;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DomainResolver {
    private ConfigManager config;
    private ApiHost currentDomain = null;
    private ExecutorService executor;
    private List<UnblockListener> listeners;
    /**
     * Set for the whole of a resolve. checkLive callbacks record a host only while it is true, and
     * getDomain and addListener use it to avoid starting a second resolve.
     */
    private volatile Boolean resolving = false;
    private KeyStore trustStore;
    private static final Integer TIMEOUT_SECONDS = 10;
    /**
     * Caps how many cached or hardcoded IPs are pinged in one stage.
     */
    private static final Integer MAX_DOMAINS = 3;


    public interface UnblockListener {
        void onSuccess(ApiHost apiHost);
        void onFailure();
    }

    DomainResolver(ConfigManager config, KeyStore trustStore) {
        this.config = config;
        this.executor = Executors.newSingleThreadExecutor();
        this.listeners = new CopyOnWriteArrayList<>();
        this.trustStore = trustStore;
    }

    /**
     * Shuffles and trims the passed list itself rather than a copy, so the config's own cachedIps
     * or hardcodedIps list is reordered and shortened. Example: with five entries, the two at the
     * front after shuffling are removed and three random ones remain.
     */
    private List<ApiHost> limitDomains(List<ApiHost> domains) {
        Collections.shuffle(domains);
        while (domains.size() > MAX_DOMAINS) {
            domains.remove(0);
        }
        return domains;
    }

    private ApiHost resolveDomain() throws InterruptedException {
        currentDomain = null;
        resolving = true;
        ProxyConfig proxyConfig = this.config.getConfig();
        List<ApiHost> domains;
        // A loaded config skips all network checks and takes the default domain as it is.
        if (proxyConfig.loaded) {
            currentDomain = this.config.getDefaultDomain();
            resolving = false;
            notifyResult();
            return this.currentDomain;
        }
        // Each stage below runs only while no host has been found and its list is non-empty. Every
        // stage waits up to TIMEOUT_SECONDS, so six failing stages spend about 60 seconds in latch
        // waits, plus the time for DNS lookups and the config refresh.
        pingDomain(this.config.getDefaultDomain());
        if (!(this.currentDomain != null || proxyConfig.cachedIps == null || proxyConfig.cachedIps.size() <= 0)) {
            Logger.debug("Trying cached ips...");
            domains = limitDomains(proxyConfig.cachedIps);
            pingAll(domains);
        }
        if (!(this.currentDomain != null || proxyConfig.hardcodedIps == null || proxyConfig.hardcodedIps.size() <= 0)) {
            Logger.debug("Trying hardcoded ips...");
            domains = limitDomains(proxyConfig.hardcodedIps);
            pingAll(domains);
        }
        // Index 0 is the default domain already pinged above, so fallbacks start at index 1, and a
        // list of one entry leaves nothing to try.
        if (!(this.currentDomain != null || proxyConfig.domains == null || proxyConfig.domains.size() <= 1)) {
            Logger.debug("Trying fallback domains...");
            pingFiltered(proxyConfig.domains.subList(1, proxyConfig.domains.size()));
        }
        if (!(this.currentDomain != null || proxyConfig.frontedDomains == null || proxyConfig.frontedDomains.size() <= 0)) {
            Logger.debug("Trying fronted domains...");
            pingFronted(proxyConfig.frontedDomains);
        }
        // The domain list is captured before refreshConfig runs, so findNewDomains can subtract
        // the domains known before the refresh.
        List<ApiHost> old_domains = proxyConfig.domains;
        // A refresh that finds no newer remote config, or fails, returns false, and the search
        // ends with no host.
        if (!(this.currentDomain != null || proxyConfig.remote == null || !this.config.refreshConfig())) {
            Logger.debug("Trying newly found domains...");
            pingFiltered(findNewDomains(old_domains));
        }
        this.resolving = false;
        notifyResult();
        return this.currentDomain;
    }

    private List<ApiHost> findNewDomains(List<ApiHost> old_domains) {
        List<ApiHost> domains = this.config.getConfig().domains;
        if (domains != null) {
            List<ApiHost> newDomains = new ArrayList<>();
            newDomains.addAll(domains);
            if (old_domains != null) {
                // removeAll relies on ApiHost.equals to match old entries; with no old list, every
                // current domain counts as new.
                newDomains.removeAll(old_domains);
            }
            return newDomains;
        }
        return Collections.emptyList();
    }

    public ApiHost getDomain() {
        ApiHost apiHost;
        // A caller that finds no resolve running does the whole resolve on its own thread while
        // holding this monitor. resolveDomain clears resolving before it returns, so the wait loop
        // then exits at once.
        synchronized (this) {
            try {
                if (!this.resolving) {
                    this.currentDomain = resolveDomain();
                    this.notifyAll();
                }
                // Another caller is resolving; wait for its result
                while (this.resolving) {
                    // wait releases the monitor until the executor task's finally block calls
                    // notifyAll, and the loop re-checks the flag after every wakeup.
                    this.wait();
                }
                apiHost = this.currentDomain;
            } catch (InterruptedException e) {
                Logger.warn(e, "Failed to unblock");
                // An interrupted wait or resolve returns null, the same result as when no host is
                // found.
                return null;
            }
        }
        return apiHost;
    }

    void addListener(UnblockListener listener) {
        this.listeners.add(listener);
        // This unsynchronized check only avoids queuing needless tasks; the task re-checks under
        // the monitor, so two tasks cannot both start a resolve. A listener added during a running
        // resolve is reached by that resolve's notifyResult if it is added before the notification
        // runs.
        if (!this.resolving) {
            this.executor.submit(new Callable<ApiHost>() {
                @Override
                public ApiHost call() throws Exception {
                    synchronized (DomainResolver.this) {
                        if (DomainResolver.this.resolving) {
                            return DomainResolver.this.currentDomain;
                        }
                        // Setting resolving inside the monitor makes getDomain callers wait
                        // instead of resolving in parallel. The resolve itself runs outside the
                        // monitor, so those callers can enter and wait.
                        DomainResolver.this.resolving = true;
                    }
                    try {
                        DomainResolver.this.resolveDomain();
                    } finally {
                        synchronized (DomainResolver.this) {
                            DomainResolver.this.resolving = false;
                            DomainResolver.this.notifyAll();
                        }
                    }
                    return DomainResolver.this.currentDomain;
                }
            });
        }
    }

    private void notifyResult() {
        if (this.currentDomain != null) {
            notifySuccess(this.currentDomain);
            return;
        }
        Logger.info("Failed to unblock api");
        notifyFailure();
    }

    private void notifySuccess(ApiHost apiHost) {
        // listeners is a CopyOnWriteArrayList, so the loop walks a snapshot and removing each
        // listener as it is called does not disturb the iteration; each listener fires once and is
        // dropped.
        for (UnblockListener listener : this.listeners) {
            listener.onSuccess(apiHost);
            this.listeners.remove(listener);
        }
    }

    private void notifyFailure() {
        for (UnblockListener listener : this.listeners) {
            listener.onFailure();
            this.listeners.remove(listener);
        }
    }

    private void pingDomain(ApiHost host) throws InterruptedException {
        CountDownLatch signal = new CountDownLatch(1);
        // A host whose plain DNS answer is not fully confirmed by the DNSSEC lookup is never
        // contacted; the latch is released at once, so the await returns immediately.
        if (verifyDns(host.getServer())) {
            checkLive(host, signal);
        } else {
            signal.countDown();
        }
        // The await's result is ignored: whether a host was found is read from currentDomain,
        // which a successful callback sets before it releases the latch.
        signal.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    private void pingAll(List<ApiHost> hosts) throws InterruptedException {
        // Contacts every host without the verifyDns check that pingFiltered applies.
        CountDownLatch signal = new CountDownLatch(hosts.size());
        for (ApiHost host : hosts) {
            checkLive(host, signal);
        }
        signal.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    private void pingFiltered(List<ApiHost> hosts) throws InterruptedException {
        // An empty list, such as findNewDomains can return, gives a latch of zero, so the await
        // returns at once.
        CountDownLatch signal = new CountDownLatch(hosts.size());
        for (ApiHost host : hosts) {
            if (verifyDns(host.getServer())) {
                checkLive(host, signal);
            } else {
                signal.countDown();
            }
        }
        signal.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    private void pingFronted(List<ApiHost> hosts) throws InterruptedException {
        CountDownLatch signal = new CountDownLatch(hosts.size());
        for (ApiHost host : hosts) {
            checkLive(host, signal);
        }
        signal.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    // Trusts only the certificate stored for this host and accepts only its server name
    private boolean setupTrust(OkHttpClient.Builder builder, final ApiHost host) {
        try {
            // An empty in-memory keystore holding only the certificate stored under
            // host.getTrust() makes that certificate the sole trust anchor for this client.
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setCertificateEntry(host.getTrust(), this.trustStore.getCertificate(host.getTrust()));
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // IllegalStateException is not among the exceptions caught below, so it propagates out
            // of checkLive to the resolving thread.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
            }
            X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
            builder.sslSocketFactory(new TlsSocketFactory(trustManagerFactory.getTrustManagers()), trustManager);
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    // hostname is the URL host, which checkLive sets to getServer; the session's
                    // certificate names are not consulted, so the host's identity rests on the
                    // pinned certificate.
                    return hostname.contentEquals(host.getServer());
                }
            });
            return true;
        } catch (KeyStoreException e) {
            Logger.warn(e, "Failed to setup trust store");
            return false;
        } catch (NoSuchAlgorithmException e) {
            Logger.warn(e, "Failed to setup trust manager");
            return false;
        } catch (KeyManagementException e) {
            Logger.warn(e, "Failed to setup socket factory");
            return false;
        } catch (CertificateException e) {
            Logger.warn(e, "Failed to setup trust store");
            return false;
        } catch (IOException e) {
            Logger.warn(e, "Failed to setup trust store");
            return false;
        }
    }

    private boolean verifyDns(String domain) {
        DNSRequest dnsRequest = new DNSRequest();
        Set<String> dnssec_address_list = dnsRequest.lookupDnssecAddresses(domain);
        Set<String> address_list = dnsRequest.resolveHostAddresses(domain);
        // Passes only when both lookups return a set and every plainly resolved address is also in
        // the DNSSEC set. Example: plain {a, b} with DNSSEC {a} fails, while an empty plain set
        // passes as long as the DNSSEC set is non-null.
        if (address_list == null || dnssec_address_list == null || !dnssec_address_list.containsAll(address_list)) {
            return false;
        }
        return true;
    }

    private void checkLive(final ApiHost host, final CountDownLatch signal) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                                          .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                                          .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                                          .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        if (ApiClient.debugLogging) {
            builder.addInterceptor(new LoggingInterceptor());
        }
        // A failed trust setup counts as a failed host, so the stage's latch can still reach zero.
        if (!setupTrust(builder, host)) {
            signal.countDown();
            return;
        }
        OkHttpClient client = builder.build();
        if (ApiClient.debugLogging) {
            Logger.debug("Try to unblock with: %s", host.getServer());
        }
        HttpUrl checkLiveURL = new HttpUrl.Builder()
                                  .scheme("https")
                                  .host(host.getServer())
                                  .addPathSegment("check_live")
                                  .build();
        Request request = new Request.Builder()
                             .url(checkLiveURL)
                             .header("User-Agent", "ExampleVpn Android Client/1.0")
                             .header("Accept", "application/json")
                             .header("SE-Operating-System", Build.VERSION.RELEASE)
                             .header("SE-Platform-ID", "android-" + Build.CPU_ABI + "-32")
                             .header("Host", host.getHost())
                             .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error("ERROR CONNECTING: %s", e.toString());
                signal.countDown();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // Hosts that answer after the resolve has ended are ignored; if several answer
                    // during it, the last one to respond is kept.
                    if (DomainResolver.this.resolving) {
                        DomainResolver.this.currentDomain = host;
                    }
                    // A working host ends the wait for all other candidates
                    while (signal.getCount() != 0) {
                        signal.countDown();
                    }
                } else {
                    // A non-2xx status releases only this host's share of the latch, the same as a
                    // connection failure.
                    signal.countDown();
                }
                response.body().close();
            }
        });
    }
}
