/*
 * Runs on an AsyncTask background thread and walks the given generations in order. For each one it
 * loads its SendBundleInfo from the FileResourceStore and calls step until the generation is done.
 * Each step does one stage and advances BundleState in place, so a failure leaves the generation
 * naming the stage that failed. The exception goes to the listeners and the loop moves on. Issue
 * creation uses SendBundleManager's Retrofit and the stored session, and the bundle PUT reuses
 * that Retrofit's OkHttpClient.
 */
package com.jalvibex.library.task.session;

import android.os.AsyncTask;

import com.jalvibex.library.JalvibexException;
import com.jalvibex.library.JalvibexManager;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.StorageType;
import com.jalvibex.library.resourcestore.FileResourceStore;
import com.jalvibex.library.send.SendBundleCallback;
import com.jalvibex.library.send.SendBundleManager;
import com.jalvibex.library.serialization.JsonUtils;
import com.jalvibex.library.serverapi.JalvibexService;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.LogAttrs;
import com.jalvibex.library.serverapi.data.Manifest;
import com.jalvibex.library.serverapi.data.Stream;
import com.jalvibex.library.serverapi.data.TimeStamps;
import com.jalvibex.library.task.AsyncTaskResult;
import com.jalvibex.library.util.TimeUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends queued generations, each step by step: FormBundle (manifest and bundle.zip from the
 * generation's files, and the issue request), CreateIssue (with the session's access token),
 * UploadBundle (bundle.zip PUT to the URL the issue names), Cleanup (files deleted), Complete. The
 * listener is told of every step and of each failure; a failed generation stops at its step and
 * the others go on.
 */
public class UploadTask extends AsyncTask<Void, Void, AsyncTaskResult<Boolean>> {
    private static final String TAG = "UploadTask";
    /**
     * Content type of the bundle.zip PUT body.
     */
    private static final MediaType ZIP = MediaType.parse("application/zip");
    /**
     * Written into each manifest's version field.
     */
    private static final int MANIFEST_VERSION = 1;

    private final String appToken;
    /**
     * The task changes BundleState and CreateIssueResponse on these objects as steps finish.
     */
    private final List<GenerationInfo> generations;
    private final List<SendBundleCallback> listeners = new ArrayList<>();
    /**
     * Only one provider is kept; addAttachmentsProvider replaces any earlier one.
     */
    private ReportAttachmentsProvider attachmentsProvider;

    public UploadTask(String appToken, List<GenerationInfo> generations) {
        this.appToken = appToken;
        this.generations = generations;
    }

    /**
     * Every listener hears each finished step and each failure of every generation.
     */
    public void addListener(SendBundleCallback listener) {
        listeners.add(listener);
    }

    public void addAttachmentsProvider(ReportAttachmentsProvider provider) {
        this.attachmentsProvider = provider;
    }

    @Override
    protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
        for (GenerationInfo generation : generations) {
            SendBundleInfo info = null;
            try {
                FileResourceStore store = JalvibexManager.getInstance().getResourceStore();
                // A generation already at Cleanup only needs its files deleted, so its bundle info
                // is not loaded and stays null, also in any error report.
                if (generation.BundleState != GenerationInfo.State.Cleanup) {
                    info = store.loadBundleInfo(generation.Generation, generation.StorageType);
                }
                // The Cleanup check keeps the loop running for that state whatever
                // isSendingFinished says about it, so the delete step still happens; each pass
                // runs one stage.
                while (!GenerationInfo.State.isSendingFinished(generation.BundleState) || generation.BundleState == GenerationInfo.State.Cleanup) {
                    step(store, generation, info);
                    for (SendBundleCallback listener : listeners) {
                        // Listeners are told after every stage, not only at the end, each time
                        // with a new GenerationInfo built from the current one.
                        listener.onGenerationComplete(new GenerationInfo(generation));
                    }
                }
            } catch (Exception | OutOfMemoryError e) {
                for (SendBundleCallback listener : listeners) {
                    listener.onGenerationError(new GenerationInfo(generation), info, e);
                }
            }
        }
        // Always true: failures reach only the listeners.
        return new AsyncTaskResult<>(true);
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Boolean> result) {
        super.onPostExecute(result);
    }

    private void step(FileResourceStore store, GenerationInfo generation, SendBundleInfo info) throws Exception {
        switch (generation.BundleState) {
            // SaveData falls through, so it is handled like FormBundle.
            case SaveData:
            case FormBundle:
                formBundle(store, generation, info);
                generation.BundleState = GenerationInfo.State.CreateIssue;
                break;
            case CreateIssue:
                // Kept on the generation because uploadBundle reads the upload URL from it.
                generation.CreateIssueResponse = createIssue(store, generation);
                generation.BundleState = GenerationInfo.State.UploadBundle;
                break;
            case UploadBundle:
                uploadBundle(store, generation);
                generation.BundleState = GenerationInfo.State.Cleanup;
                break;
            // Cleanup, and any other state reaching here, deletes the generation's files and ends
            // at Complete.
            default:
                store.deleteGeneration(generation.Generation);
                generation.BundleState = GenerationInfo.State.Complete;
                break;
        }
    }

    private void formBundle(FileResourceStore store, GenerationInfo generation, SendBundleInfo info) throws Exception {
        int gen = generation.Generation;
        StorageType st = generation.StorageType;

        // Written before the streams are gathered so the crash stream below picks up this file.
        if (info.crashInfo != null) {
            FileUtils.write(new File(store.getCrashFile(gen, st)), JsonUtils.serialize(info.crashInfo.toJsonObject()), "UTF-8");
        }

        Manifest manifest = new Manifest();
        manifest.version = MANIFEST_VERSION;
        // The manifest id is the generation number as text, e.g. 7 gives "7".
        manifest.id = String.valueOf(gen);
        manifest.no_video_reason = info.noVideoReason == null ? null : info.noVideoReason.toString();
        manifest.attrs = info.UserAttributes == null ? null : JsonUtils.mapToJson(info.UserAttributes);
        manifest.files = new ArrayList<>();
        List<File> files = new ArrayList<>();

        // Each stream is added only if its file exists and is not empty; only the two log streams
        // carry a log format.
        addStream(manifest, files, store.getLogsFile(gen, st), "logs", Stream.Type.Log, "json");
        addStream(manifest, files, store.getInternalLogsFile(gen, st), "internal_logs", Stream.Type.InternalLog, "json");
        addStream(manifest, files, store.getUserEventsFile(gen, st), "user_events", Stream.Type.Events, null);
        addStream(manifest, files, store.getSystemEventsFile(gen, st), "system_events", Stream.Type.Events, null);
        addStream(manifest, files, store.getUserTracesFile(gen, st), "user_traces", Stream.Type.Traces, null);
        addStream(manifest, files, store.getSystemTracesFile(gen, st), "system_traces", Stream.Type.Traces, null);
        addStream(manifest, files, store.getNetworkEventsFile(gen, st), "network", Stream.Type.Network, null);
        addStream(manifest, files, store.getTouchesFile(gen, st), "touches", Stream.Type.Touch, null);
        addStream(manifest, files, store.getCrashFile(gen, st), "crash", Stream.Type.Crash, null);
        Stream screenshot = addStream(manifest, files, store.getScreenshotPath(gen, st), "screenshot", Stream.Type.Screenshot, null);
        // Screenshot attributes are attached only when a non-empty screenshot file was found.
        if (screenshot != null) {
            screenshot.attrs = info.screenshotAttrs;
        }

        ReportAttachmentsProvider provider = attachmentsProvider;
        // Attachments are asked for only with a provider and a report type; each attachment's
        // stream is named after its file name.
        if (provider != null && info.type != null) {
            List<File> attachments = provider.getAttachments(new Report(info.type, info.Summary));
            if (attachments != null) {
                for (File attachment : attachments) {
                    addStream(manifest, files, attachment.getPath(), attachment.getName(), Stream.Type.CustomAttachment, null);
                }
            }
        }

        // The range ends now and starts at the oldest file's modification time: at now 1000, with
        // files modified at 400 and 700, start is 400. With no files, start equals end; the
        // manifest is written later and does not count.
        manifest.time = new TimeStamps();
        manifest.time.end = System.currentTimeMillis();
        manifest.time.start = manifest.time.end;
        for (File file : files) {
            manifest.time.start = Math.min(manifest.time.start, file.lastModified());
        }

        File manifestFile = new File(store.getManifestFile(gen, st));
        FileUtils.write(manifestFile, JsonUtils.serialize(manifest.toJsonObject()), "UTF-8");
        // Inserted at index 0 so the manifest is the zip's first entry.
        files.add(0, manifestFile);

        File zip = new File(store.getBundleZipFile(gen, st));
        // Entries are flat, named by file name only; two files with the same name make
        // putNextEntry throw ZipException, failing the generation at this stage.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    IOUtils.copy(in, out);
                }
                out.closeEntry();
            }
        }

        // The request is stored with the generation; createIssue reads it back from the store and
        // adds the access token then.
        CreateIssueRequest request = info.toCreateIssueRequest();
        request.app_token = appToken;
        request.environment = info.environment;
        request.created_on = TimeUtils.toIsoString(System.currentTimeMillis());
        // Size and MD5 are taken from the zip just closed, so they describe the finished file.
        request.bundle_size = zip.length();
        request.bundle_md5 = md5(zip);
        store.saveCreateIssueRequest(gen, st, request);
    }

    private static Stream addStream(Manifest manifest, List<File> files, String path, String name, Stream.Type type, String logFormat) {
        File file = new File(path);
        // A missing or zero-length file yields no stream and a null return.
        if (!file.exists() || file.length() == 0) {
            return null;
        }
        Stream stream = new Stream();
        stream.name = name;
        stream.type = type.toString();
        stream.filename = file.getName();
        if (logFormat != null) {
            stream.log_attrs = new LogAttrs().withFormat(logFormat);
        }
        manifest.files.add(stream);
        files.add(file);
        return stream;
    }

    /**
     * Waits for the session request, then creates the issue with the session's access token.
     */
    private CreateIssueResponse createIssue(FileResourceStore store, GenerationInfo generation) throws Exception {
        CreateSessionTask sessionTask = SendBundleManager.getInstance().getCreateSessionTask();
        if (sessionTask != null) {
            // get blocks this background thread until the session task finishes, and throws if
            // that task failed or was cancelled, which fails this generation.
            sessionTask.get();
        }

        CreateSessionResponse session = JalvibexManager.getInstance().getDataStore().getSessionResponse();
        // A missing, resultless or invalid session stops here with SessionNotInitialized before
        // any request is sent.
        if (session == null || session.result == null || session.result.isInvalid) {
            throw new JalvibexException("No session").withErrorType(JalvibexException.JalvibexErrorType.SessionNotInitialized);
        }

        CreateIssueRequest request = store.loadCreateIssueRequest(generation.Generation, generation.StorageType);
        // The token comes from the session current at send time, not from the saved request.
        request.access_token = session.result.access_token;

        retrofit2.Response<CreateIssueResponse> response = SendBundleManager.getInstance().getRetrofit()
                .create(JalvibexService.class).createIssue(request).execute();
        CreateIssueResponse body = response.body();
        // Success needs an HTTP 2xx, a parsed body with ok set, no error and a result.
        if (response.isSuccessful() && body != null && body.ok && body.error == null && body.result != null) {
            return body;
        }

        // Without a body the message carries the HTTP code; otherwise it carries the body's error.
        JalvibexException error = new JalvibexException("Create issue failed: " + (body == null ? response.code() : body.error));
        // Error code 14002 also clears the stored session, so the next createIssue call stops at
        // the session check; 14019 maps to InvalidAppToken and anything else to ServerError.
        if (body != null && body.error != null && body.error.code == 14002) {
            JalvibexManager.getInstance().getDataStore().setSessionResponse(null);
            error.setErrorType(JalvibexException.JalvibexErrorType.SessionNotInitialized);
        } else if (body != null && body.error != null && body.error.code == 14019) {
            error.setErrorType(JalvibexException.JalvibexErrorType.InvalidAppToken);
        } else {
            error.setErrorType(JalvibexException.JalvibexErrorType.ServerError);
        }
        throw error;
    }

    private void uploadBundle(FileResourceStore store, GenerationInfo generation) throws Exception {
        File zip = new File(store.getBundleZipFile(generation.Generation, generation.StorageType));
        String url = generation.CreateIssueResponse == null || generation.CreateIssueResponse.result == null
                ? null : generation.CreateIssueResponse.result.endpoint;
        // Without an issue response or endpoint there is nowhere to PUT, so the stage fails as a
        // server error.
        if (url == null) {
            throw new JalvibexException("No upload URL").withErrorType(JalvibexException.JalvibexErrorType.ServerError);
        }

        // The PUT goes through the same OkHttpClient that backs the Retrofit instance, which
        // relies on its call factory being an OkHttpClient.
        OkHttpClient client = (OkHttpClient) SendBundleManager.getInstance().getRetrofit().callFactory();
        Request request = new Request.Builder().url(url).put(RequestBody.create(ZIP, zip)).build();
        // try-with-resources closes the response, and any status outside 2xx fails the stage.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new JalvibexException("Bundle upload failed: " + response.code()).withErrorType(JalvibexException.JalvibexErrorType.ServerError);
            }
        }
    }

    private static String md5(File file) throws Exception {
        // Reads the file in 8192-byte chunks and returns the digest as lower-case hex, two
        // characters per byte, so 16 bytes give 32 characters; byte 0x0a is written as "0a".
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
