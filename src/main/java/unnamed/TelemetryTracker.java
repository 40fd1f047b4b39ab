/*
 * Entry point for recording events. The constructor loads cached settings from the
 * PreferencesStore (or defaults), builds the API client and the dispatcher around that same
 * settings object, sets the rate id from the installation id and starts an asynchronous settings
 * fetch. track builds a TelemetryEvent and posts it to the dispatcher. Fetched settings are merged
 * into the shared instance in place, so the client and dispatcher see updates without being
 * rebuilt.
 */
package unnamed;

import com.drariro.sdk.api.DrariRoConfiguration;

import java.util.Map;

public class TelemetryTracker implements TelemetrySink {
    private String machineId;
    private final com.google.gson.Gson gson = new com.google.gson.Gson();

    private final PreferencesStore store;
    private final DrariRoConfiguration configuration;
    private final TelemetrySettings settings;
    private final TelemetryApi client;
    private final TelemetryEventDispatcher uploader;

    public TelemetryTracker(ClientConfig clientConfig, QueueLocation queueLocation,
                            DrariRoConfiguration configuration,
                            PreferencesStore store,
                            Cipher encoder) {
        this.store = store;
        this.configuration = configuration;
        // Loaded before the client and dispatcher are created, because both receive this same
        // instance.
        this.settings = loadSettings();

        // Setup the api
        this.client = new TelemetryApi(settings, clientConfig, store);

        // Create the controller
        this.uploader = new TelemetryEventDispatcher(client, settings, encoder, queueLocation);

        // Issue a request for remote settings and setup the client
        clientConfig.setRateId(store.getInstallationId());
        // The rate id is set before this first request is built; TelemetryApi reads it from
        // ClientConfig whenever it builds a request, so setting it after the constructor is
        // enough.
        fetchSettings();
    }

    @Override
    public void track(String event, String category, Map<String, Object> properties) {
        TelemetryEvent telemetryEvent = TelemetryEvent.create(store, configuration, event, category, properties);
        if(machineId != null) {
            telemetryEvent.setMachineId(machineId);
        }
        uploader.post(telemetryEvent);
    }

    private void fetchSettings() {
        client.fetchSettings(new ResultCallback<TelemetrySettings>() {
            @Override
            public void onSuccess(TelemetrySettings data) {
                Logger.debug("Success in fetching telemetry settings %s", data);
                // Merges into the shared object instead of replacing the reference held by the
                // client and dispatcher.
                settings.update(data);
                // Saved so that loadSettings on the next construction starts from these values.
                store.setTelemetrySettings(gson.toJson(settings));
            }

            @Override
            public void onError(ErrorStatus error) {
                // On failure the cached or default settings stay in effect.
                Logger.error("Failed to fetch remote settings: %s", error);
            }
        });
    }

    private TelemetrySettings loadSettings() {
        String serialized = store.getTelemetrySettings();
        if (serialized == null) {
            // No stored JSON, as on first run, falls back to the defaults.
            return TelemetrySettings.defaults();
        } else {
            return gson.fromJson(serialized, TelemetrySettings.class);
        }
    }
}
