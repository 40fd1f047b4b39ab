/*
 * Holds telemetry tuning values in Gson-mapped fields named after snake_case JSON keys, so a
 * settings response can be parsed straight into this class. Each numeric getter falls back to the
 * same value that defaults() sets when its field is null, so partly filled JSON still yields
 * usable numbers. The fields are volatile, so values written by update are visible to the
 * dispatcher, scheduler and interceptor threads that read them.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

class TelemetrySettings {

    /**
     * Seconds between periodic flush requests; the dispatcher turns periodic flushing off at zero
     * or less.
     */
    @com.google.gson.annotations.SerializedName( "flush_interval")
    private volatile Integer flushInterval;

    /**
     * Seconds used as the fixed wait in handleFailure, as the backoff unit for server errors, and
     * as the fallback delay when the rate-limit header can't be parsed.
     */
    @com.google.gson.annotations.SerializedName( "retry_interval")
    private volatile Integer retryInterval;

    @com.google.gson.annotations.SerializedName( "max_batch_size")
    private volatile Integer maxBatchSize;

    /**
     * When the queue reaches this size, enqueue drops the oldest entry before adding and flushes
     * right after adding.
     */
    @com.google.gson.annotations.SerializedName( "max_queue_size")
    private volatile Integer maxQueueSize;

    /**
     * Retries allowed per request after the first send, counted across all failure kinds.
     */
    @com.google.gson.annotations.SerializedName( "max_retry_attempts")
    private volatile Integer maxRetryAttempts;

    /**
     * Upper limit in bytes for one encoded event; anything larger is dropped.
     */
    @com.google.gson.annotations.SerializedName( "max_payload_size")
    private volatile Integer maxPayloadSize;

    /**
     * Base sampling probability, multiplied by a category rate when one is listed.
     */
    @com.google.gson.annotations.SerializedName( "sample_rate")
    private volatile Double sampleRate;

    @com.google.gson.annotations.SerializedName( "max_batch_file_size")
    private volatile Integer maxBatchFileSize;

    @com.google.gson.annotations.SerializedName( "sampling_categories")
    private volatile Map<String, Double> samplingCategories;

    /**
     * Set only through setContentHash; update leaves it unchanged, and equals, hashCode and
     * toString ignore it.
     */
    @com.google.gson.annotations.SerializedName( "content_hash")
    private volatile String contentHash;

    /**
     * Uses the same numbers as the getter fallbacks, plus an empty category map and an empty
     * content hash.
     */
    static TelemetrySettings defaults() {
        TelemetrySettings settings = new TelemetrySettings();
        settings.flushInterval = 30;
        settings.retryInterval = 30;
        settings.maxBatchSize = 100;
        settings.maxQueueSize = 1000;
        settings.maxRetryAttempts = 5;
        settings.maxPayloadSize = 15000;
        settings.sampleRate = 1.0;
        settings.maxBatchFileSize = 475000;
        settings.samplingCategories = new HashMap<>();
        settings.contentHash = "";
        return settings;
    }

    int getFlushInterval() {
        return flushInterval == null ? 30 : flushInterval;
    }

    int getRetryInterval() {
        return retryInterval == null ? 30 : retryInterval;
    }

    int getMaxBatchSize() {
        return maxBatchSize == null ? 100 : maxBatchSize;
    }

    int getMaxBatchFileSize() {
        return maxBatchFileSize == null ? 475000 : maxBatchFileSize;
    }

    int getMaxRetryAttempts() {
        return maxRetryAttempts == null ? 5 : maxRetryAttempts;
    }

    int getMaxQueueSize() {
        return maxQueueSize == null ? 1000 : maxQueueSize;
    }

    int getMaxPayloadSize() {
        return maxPayloadSize == null ? 15000 : maxPayloadSize;
    }

    double getSampleRate() {
        return sampleRate == null ? 1.0 : sampleRate;
    }

    String getContentHash() {
        return contentHash;
    }

    void setContentHash(String contentHash) {
        this.contentHash = contentHash;
    }

    /**
     * May return null when parsed JSON had no sampling_categories key.
     */
    Map<String, Double> getSamplingCategories() {
        return samplingCategories;
    }

    /**
     * Example: base 0.5 with a category rate of 0.4 gives 0.2; an unlisted category or a null map
     * gives the base 0.5.
     */
    double getCategoryRate(String category) {
        Map<String, Double> categories = samplingCategories;
        Double rate = categories == null ? null : categories.get(category);
        double base = getSampleRate();
        if (rate == null) {
            return base;
        } else {
            return rate * base;
        }
    }

    /**
     * Copies values through the getters, so null fields in other arrive as defaults, not null.
     * samplingCategories takes the other object's map reference, which may be null. Each field is
     * assigned separately, so a reader on another thread may see a mix of old and new values.
     */
    void update(TelemetrySettings other) {
        Logger.d("Updating remote settings");
        this.flushInterval = other.getFlushInterval();
        this.retryInterval = other.getRetryInterval();
        this.maxBatchSize = other.getMaxBatchSize();
        this.maxQueueSize = other.getMaxQueueSize();
        this.sampleRate = other.getSampleRate();
        this.samplingCategories = other.getSamplingCategories();
        this.maxRetryAttempts = other.getMaxRetryAttempts();
        this.maxBatchFileSize = other.getMaxBatchFileSize();
        this.maxPayloadSize = other.getMaxPayloadSize();
    }

    /**
     * Leaves out maxRetryAttempts, maxBatchFileSize and contentHash.
     */
    @Override
    public String toString() {
        return "DrariRoTelemetrySettings{" +
                "flushInterval=" + flushInterval +
                ", retryInterval=" + retryInterval +
                ", maxBatchSize=" + maxBatchSize +
                ", maxQueueSize=" + maxQueueSize +
                ", maxPayloadSize=" + maxPayloadSize +
                ", sampleRate=" + sampleRate +
                ", samplingCategories=" + samplingCategories +
                '}';
    }

    /**
     * Compares the raw fields, not the getters, so a null field and one holding its default value
     * (for example null and 30 for flushInterval) count as different. contentHash is not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TelemetrySettings)) return false;

        TelemetrySettings that = (TelemetrySettings) o;

        if (flushInterval != null ? !flushInterval.equals(that.flushInterval) : that.flushInterval != null)
            return false;
        if (retryInterval != null ? !retryInterval.equals(that.retryInterval) : that.retryInterval != null)
            return false;
        if (maxBatchSize != null ? !maxBatchSize.equals(that.maxBatchSize) : that.maxBatchSize != null)
            return false;
        if (maxRetryAttempts != null ? !maxRetryAttempts.equals(that.maxRetryAttempts) : that.maxRetryAttempts != null)
            return false;
        if (maxBatchFileSize != null ? !maxBatchFileSize.equals(that.maxBatchFileSize) : that.maxBatchFileSize != null)
            return false;
        if (maxQueueSize != null ? !maxQueueSize.equals(that.maxQueueSize) : that.maxQueueSize != null)
            return false;
        if (maxPayloadSize != null ? !maxPayloadSize.equals(that.maxPayloadSize) : that.maxPayloadSize != null)
            return false;
        if (sampleRate != null ? !sampleRate.equals(that.sampleRate) : that.sampleRate != null) return false;
        return samplingCategories != null ? samplingCategories.equals(that.samplingCategories) : that.samplingCategories == null;

    }

    /**
     * Combines the same nine fields that equals compares, so equal settings hash alike.
     */
    @Override
    public int hashCode() {
        int result = flushInterval != null ? flushInterval.hashCode() : 0;
        result = 31 * result + (retryInterval != null ? retryInterval.hashCode() : 0);
        result = 31 * result + (maxBatchSize != null ? maxBatchSize.hashCode() : 0);
        result = 31 * result + (maxRetryAttempts != null ? maxRetryAttempts.hashCode() : 0);
        result = 31 * result + (maxBatchFileSize != null ? maxBatchFileSize.hashCode() : 0);
        result = 31 * result + (maxQueueSize != null ? maxQueueSize.hashCode() : 0);
        result = 31 * result + (maxPayloadSize != null ? maxPayloadSize.hashCode() : 0);
        result = 31 * result + (sampleRate != null ? sampleRate.hashCode() : 0);
        result = 31 * result + (samplingCategories != null ? samplingCategories.hashCode() : 0);
        return result;
    }
}
