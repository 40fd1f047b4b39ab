/*
 * Holds what the telemetry API client reads: endpoint and key source are fixed at construction,
 * while rate id and SSL config are set afterwards and stay null until then.
 */
package unnamed;

public class ClientConfig {
    private SslConfig sslConfig;
    private String rateId;

    private ApiHost endpoint;
    private ApiKeyProvider credentials;

    public ClientConfig(ApiHost endpoint, ApiKeyProvider credentials) {
        this.endpoint = endpoint;
        this.credentials = credentials;
    }

    /**
     * Asks the provider on every call rather than caching the key here.
     */
    public String getApiKey() {
        return credentials.getApiKey();
    }

    public ApiHost getEndpoint() {
        return endpoint;
    }

    public String getRateId() {
        return rateId;
    }

    public void setRateId(String rateId) {
        this.rateId = rateId;
    }

    public SslConfig getSslConfig() {
        return sslConfig;
    }

    public void setSslConfig(SslConfig sslConfig) {
        this.sslConfig = sslConfig;
    }
}
