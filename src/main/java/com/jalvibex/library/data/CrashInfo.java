/*
 * Captures a Throwable, and optionally every live thread's stack, into a plain tree of
 * ExceptionInfo, ThreadInfo and FrameInfo objects, and converts that tree to and from JSON. A
 * public constructor turns the throwable into ExceptionInfo (cause and suppressed included),
 * computes a SHA-1 signature over that tree, then snapshots all threads and flags the crashing
 * one. Runs of identical consecutive stack frames are collapsed into one FrameInfo with a count.
 * toJsonObject and fromJsonObject mirror each other key by key, except that the additional
 * signature of each exception is never written. uuid, timestamp and isNdkCrash are plain fields
 * that only callers or JSON parsing fill in.
 */
package com.jalvibex.library.data;

import android.os.Build;
import android.os.Looper;

import com.jalvibex.library.obfuscation.ObfuscationDetector;
import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.StringUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashInfo
    implements JsonConvertible, Serializable {
    private static final String sLogTag = CrashInfo.class.getSimpleName();

    public ExceptionInfo exception;
    public ArrayList<ThreadInfo> threads;
    /**
     * None of the constructors set uuid, timestamp or isNdkCrash, so they stay null, 0 and false
     * until a caller or fromJsonObject assigns them.
     */
    public String uuid;
    public long timestamp;
    public boolean handled;
    public boolean obfuscated;
    public boolean isNdkCrash;
    /**
     * Constructors put exactly one entry here; that entry is null when getCrashSignature cannot
     * get SHA-1 or UTF-8.
     */
    public ArrayList<String> signatures;

    /**
     * Skips fillThreadsInfo, so threads stays null and toJsonObject writes no "threads" key; the
     * signature is still computed.
     */
    public static CrashInfo getForInternalLog(Throwable throwable) {
        return new CrashInfo(throwable, true);
    }

    /**
     * Pulls the "signature" value out of a JSON object embedded in an exception's toString text,
     * returning "" when there is none. Example: "x.Err: {\"signature\":\"abc\"}" is cut to the
     * part from the first brace, parsed, and yields "abc".
     */
    private String getSignatureFromReason(String reason)
    {
        if (StringUtils.isEmpty(reason))
        {
            return "";
        }

        reason = reason.trim();

        if (reason.charAt(0) != '{')
        {
            // Drops everything before the first '{'; if the text has no brace at all the whole
            // string is removed, the parse below fails and "" is returned.
            reason = reason.replaceAll("^[^{]*", "");
        }

        JSONObject reasonJson;

        try
        {
            reasonJson = new JSONObject(reason);
        }
        catch (JSONException ignored)
        {
            return "";
        }

        return reasonJson.optString("signature", "");
    }

    /**
     * Recursively converts a throwable, its cause chain and (where supported) its suppressed
     * throwables into ExceptionInfo nodes. The result always has non-null name and frames, which
     * updateMessageDigest relies on.
     */
    private ExceptionInfo getExceptionInfo(Throwable exception) {
        ExceptionInfo exInfo = new ExceptionInfo();
        if (exception.getCause() != null) {
            exInfo.cause = getExceptionInfo(exception.getCause());
        }

        // Throwable.getSuppressed only exists from API 19 (KITKAT), so older devices leave
        // suppressed null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
            && !CollectionUtils.isEmpty(exception.getSuppressed())) {
            exInfo.suppressed = new ArrayList<ExceptionInfo>(exception.getSuppressed().length);
            for (int i = 0; i < exception.getSuppressed().length; i++)
            {
                exInfo.suppressed.add(getExceptionInfo(exception.getSuppressed()[i]));
            }
        }

        String reason = exception.toString();
        exInfo.name = exception.getClass().getName();
        exInfo.reason = reason;
        // Derived from the same toString text stored as reason; it is hashed into the signature,
        // while reason itself is not.
        exInfo.additionalSignature = getSignatureFromReason(reason);

        exInfo.frames = new ArrayList<FrameInfo>();
        FrameInfo frameInfo = null;
        StackTraceElement[] stackTraceArray = exception.getStackTrace();
        // Consecutive equal traces merge into one frame with a count; non-adjacent repeats stay
        // separate. Example: traces a, a, a, b, a give frames a×3, b×1, a×1.
        for (int i = 0; i < stackTraceArray.length; i++) {
            FrameInfo prevFrame = frameInfo;
            frameInfo = new FrameInfo();
            frameInfo.trace = stackTraceArray[i].toString();
            frameInfo.count = 1;
            if (prevFrame == null || !prevFrame.trace.equals(frameInfo.trace)) {
                exInfo.frames.add(frameInfo);
            } else {
                prevFrame.count++;
                frameInfo = prevFrame;
            }
        }

        return exInfo;
    }

    /**
     * Feeds one exception node into the digest in a fixed order: name, additional signature,
     * frames, each suppressed node in list order, then the cause chain. Changing this order
     * changes every signature. Requires non-null name and frames; a NullPointerException here is
     * not caught by getCrashSignature.
     */
    private void updateMessageDigest(MessageDigest messageDigest, ExceptionInfo exception)
        throws UnsupportedEncodingException {

        // Digits are stripped so names that differ only by numbers hash the same; "com.x.Foo$1"
        // and "com.x.Foo$2" both feed "com.x.Foo$".
        messageDigest.update(exception.name.replaceAll("\\d", "").getBytes("UTF-8"));

        if (!StringUtils.isNullOrEmpty(exception.additionalSignature))
        {
            messageDigest.update(exception.additionalSignature.getBytes("UTF-8"));
        }

        int framesCount = exception.frames.size();
        for (int i = 0; i < framesCount; i++)  {
            String trace = exception.frames.get(i).trace;
            // A trailing NativeStart.main frame is left out of the hash, but only when the
            // exception has more than one frame; a single-frame trace still hashes it. Frame
            // counts are never hashed, only trace text.
            if (i == framesCount - 1 && framesCount > 1 &&
                "dalvik.system.NativeStart.main(Native Method)".equalsIgnoreCase(trace))
            {
                continue;
            }

            messageDigest.update(trace.getBytes("UTF-8"));
        }

        if (exception.suppressed != null) {
            for (ExceptionInfo suppressed : exception.suppressed) {
                updateMessageDigest(messageDigest, suppressed);
            }
        }

        if (exception.cause != null) {
            updateMessageDigest(messageDigest, exception.cause);
        }
    }

    public static String normalizeReason(String reason)
    {
        return reason.replaceAll("(?i)[a-f0-9]{8}-?[a-f0-9]{4}-?[a-f0-9]{4}-?[a-f0-9]{4}-?[a-f0-9]{12}", "")
            .replaceAll("(?i)0x[0-9a-f]+", "")
            .replaceAll("(?i)@[0-9a-f]+", "")
            .replaceAll("-?[0-9]+", "")
            .replaceAll("\\$override", "")
            .replaceAll("(?<=UidRecord\\{).+?(?=\\})", ""); // remove contents of UidRecord{...}
    }

    /**
     * Returns the lowercase 40-character hex SHA-1 of the exception tree, or null when SHA-1 or
     * UTF-8 is unavailable.
     */
    private String getCrashSignature(ExceptionInfo exception) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");

            // Prefixing "handled" gives a handled and an unhandled crash with the same stack
            // different signatures, so this.handled must be set before this runs.
            if (handled) {
                messageDigest.update("handled".getBytes("UTF-8"));
            }
            updateMessageDigest(messageDigest, exception);
            byte[] digestResult = messageDigest.digest();
            // Writes each of the 20 digest bytes as two hex digits; the formatter treats a
            // negative byte as unsigned, so -1 prints as "ff".
            return String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x",
                digestResult[0], digestResult[1], digestResult[2], digestResult[3], digestResult[4],
                digestResult[5], digestResult[6], digestResult[7], digestResult[8], digestResult[9],
                digestResult[10], digestResult[11], digestResult[12], digestResult[13], digestResult[14],
                digestResult[15], digestResult[16], digestResult[17], digestResult[18], digestResult[19]
            );
        } catch (NoSuchAlgorithmException noAlgorithm) {
            return null;
        } catch (UnsupportedEncodingException noUtf8Support) {
            return null;
        }
    }

    /**
     * Uses a prebuilt ExceptionInfo as is; it must have non-null name and frames or the signature
     * step throws.
     */
    public CrashInfo(Thread currentThread, ExceptionInfo exceptionInfo, boolean handled) {
        initialize(currentThread, exceptionInfo, handled);
    }

    public CrashInfo(Thread currentThread, Throwable exception, boolean handled) {
        initialize(currentThread, getExceptionInfo(exception), handled);
    }

    /**
     * Only reachable through getForInternalLog; it records the exception and signature but no
     * threads.
     */
    private CrashInfo(Throwable exception, boolean handled) {
        ExceptionInfo exceptionInfo = getExceptionInfo(exception);
        initializeMainPart(exceptionInfo, handled);
    }

    private void initialize(Thread currentThread, ExceptionInfo exceptionInfo, boolean handled) {
        initializeMainPart(exceptionInfo, handled);
        fillThreadsInfo(currentThread);
    }

    private void initializeMainPart(ExceptionInfo exceptionInfo, boolean handled) {
        this.handled = handled;
        obfuscated = ObfuscationDetector.isObfuscated();
        exception = exceptionInfo;
        signatures = new ArrayList<String>();
        signatures.add(getCrashSignature(exception));
    }

    /**
     * Snapshots the stack of every live thread into threads, collapsing repeated consecutive
     * frames the same way getExceptionInfo does.
     */
    private void fillThreadsInfo(Thread currentThread)
    {
        threads = new ArrayList<ThreadInfo>();

        Thread lThread = Looper.getMainLooper().getThread();
        List<Map.Entry<Thread, StackTraceElement[]>> stackTraces =
            new ArrayList<Map.Entry<Thread, StackTraceElement[]>>(Thread.getAllStackTraces().entrySet());

        // On API 24 (N) and above, the main looper thread is added with its own stack trace if
        // getAllStackTraces did not include it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !containsEntryForThread(stackTraces, lThread))
        {
            stackTraces.add(new AbstractMap.SimpleEntry<Thread, StackTraceElement[]>(lThread, lThread.getStackTrace()));
        }

        for (Map.Entry<Thread, StackTraceElement[]> pair: stackTraces) {
            ThreadInfo threadInfo = new ThreadInfo();
            threadInfo.name = pair.getKey().getName();
            // Matched by reference; only the thread passed in gets crashed = true, every other
            // thread keeps crashed as null.
            if (pair.getKey() == currentThread) {
                threadInfo.crashed = true;
            }
            threadInfo.frames = new ArrayList<FrameInfo>();
            FrameInfo frameInfo = null;
            StackTraceElement[] stackTraceArray = pair.getValue();
            for (int i = 0; i < stackTraceArray.length; i++) {
                FrameInfo prevFrame = frameInfo;
                frameInfo = new FrameInfo();
                frameInfo.trace = stackTraceArray[i].toString();
                frameInfo.count = 1;
                if (prevFrame == null || !prevFrame.trace.equals(frameInfo.trace)) {
                    threadInfo.frames.add(frameInfo);
                } else {
                    prevFrame.count++;
                    frameInfo = prevFrame;
                }
            }

            threads.add(threadInfo);
        }
    }

    /**
     * Leaves every field at its default; fromJsonObject fills it key by key.
     */
    public CrashInfo() {
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            if (exception != null) {
                json.put("exception", getExceptionInfoJson(exception));
            }
            if (threads != null) {
                JSONArray threadsJsonArray = new JSONArray();
                for (int i = 0; i < threads.size(); i++) {
                    ThreadInfo threadInfo = threads.get(i);
                    JSONObject threadJson = new JSONObject();
                    threadJson.putOpt("name", threadInfo.name);
                    threadJson.putOpt("crashed", threadInfo.crashed);
                    if (threadInfo.frames != null) {
                        threadJson.put("frames", getFramesJson(threadInfo.frames));
                    }
                    threadsJsonArray.put(threadJson);
                }

                json.put("threads", threadsJsonArray);
            }
            if (signatures != null) {
                json.put("signatures", new JSONArray(signatures));
            }
            json.putOpt("uuid", uuid);
            json.put("handled", handled);
            json.put("timestamp", timestamp);
            json.put("obfuscated", obfuscated);
            json.put("ndkCrash", isNdkCrash);
        } catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to convert to json.", ex);
        }
        return json;
    }

    /**
     * Returns null for null input or on any parse failure, including a key with the wrong type;
     * absent keys leave fields at their defaults. additionalSignature is never restored because
     * toJsonObject never writes it.
     */
    public static CrashInfo fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            CrashInfo crashInfo = new CrashInfo();
            if (jsonObject.has("exception")) {
                crashInfo.exception = getExceptionInfo(jsonObject.getJSONObject("exception"));
            }
            if (jsonObject.has("threads")) {
                JSONArray jsonThreadsArray = jsonObject.getJSONArray("threads");
                crashInfo.threads = new ArrayList<ThreadInfo>(jsonThreadsArray.length());
                for (int i = 0; i < jsonThreadsArray.length(); i++) {
                    JSONObject threadJsonObject = jsonThreadsArray.getJSONObject(i);
                    ThreadInfo threadInfo = new ThreadInfo();
                    if (threadJsonObject.has("name")) {
                        threadInfo.name = threadJsonObject.getString("name");
                    }
                    if (threadJsonObject.has("crashed")) {
                        threadInfo.crashed = threadJsonObject.getBoolean("crashed");
                    }
                    if (threadJsonObject.has("frames")) {
                        threadInfo.frames = getFrames(threadJsonObject.getJSONArray("frames"));
                    }

                    crashInfo.threads.add(threadInfo);
                }
            }
            if (jsonObject.has("signatures")) {
                JSONArray jsonSignaturesArray = jsonObject.getJSONArray("signatures");
                crashInfo.signatures = new ArrayList<String>(jsonSignaturesArray.length());
                for (int i = 0; i < jsonSignaturesArray.length(); i++) {
                    crashInfo.signatures.add(jsonSignaturesArray.getString(i));
                }
            }

            if (jsonObject.has("uuid")) {
                crashInfo.uuid = jsonObject.getString("uuid");
            }
            if (jsonObject.has("handled")) {
                crashInfo.handled = jsonObject.getBoolean("handled");
            }
            if (jsonObject.has("timestamp")) {
                crashInfo.timestamp = jsonObject.getLong("timestamp");
            }
            if (jsonObject.has("obfuscated")) {
                crashInfo.obfuscated = jsonObject.getBoolean("obfuscated");
            }
            if (jsonObject.has("ndkCrash")) {
                crashInfo.isNdkCrash = jsonObject.getBoolean("ndkCrash");
            }

            return crashInfo;
        } catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to parse json for: " + jsonObject.toString(), ex);
            return  null;
        }
    }

    /**
     * Compares thread keys by reference, not by name.
     */
    private static boolean containsEntryForThread(
        List<Map.Entry<Thread, StackTraceElement[]>> stackTraces,
        Thread thread)
    {
        for (Map.Entry<Thread, StackTraceElement[]> entry:stackTraces)
        {
            if (entry.getKey() == thread)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads a node written by getExceptionInfoJson, recursing into "cause" and each "suppressed"
     * entry; missing keys leave fields null.
     */
    private static ExceptionInfo getExceptionInfo(JSONObject jsonExceptionInfoObject) throws JSONException {
        ExceptionInfo exceptionInfo = new ExceptionInfo();
        if (jsonExceptionInfoObject.has("name")) {
            exceptionInfo.name = jsonExceptionInfoObject.getString("name");
        }
        if (jsonExceptionInfoObject.has("reason")) {
            exceptionInfo.reason = jsonExceptionInfoObject.getString("reason");
        }
        if (jsonExceptionInfoObject.has("frames")) {
            exceptionInfo.frames = getFrames(jsonExceptionInfoObject.getJSONArray("frames"));
        }
        if (jsonExceptionInfoObject.has("cause")) {
            exceptionInfo.cause = getExceptionInfo(jsonExceptionInfoObject.getJSONObject("cause"));
        }

        if (jsonExceptionInfoObject.has("suppressed")) {
            JSONArray jsonSuppressedArray = jsonExceptionInfoObject.getJSONArray("suppressed");
            exceptionInfo.suppressed = new ArrayList<ExceptionInfo>(jsonSuppressedArray.length());
            for (int i = 0; i < jsonSuppressedArray.length(); i++) {
                exceptionInfo.suppressed.add(getExceptionInfo(jsonSuppressedArray.getJSONObject(i)));
            }
        }

        return exceptionInfo;
    }

    /**
     * A frame without "count" keeps count 0, and one without "trace" keeps a null trace.
     */
    private static ArrayList<FrameInfo> getFrames(JSONArray jsonFramesArray) throws JSONException {
        ArrayList<FrameInfo> result = new ArrayList<FrameInfo>(jsonFramesArray.length());

        for (int j = 0; j < jsonFramesArray.length(); j++) {
            JSONObject frameObject = jsonFramesArray.getJSONObject(j);
            FrameInfo frameInfo = new FrameInfo();
            if (frameObject.has("trace")) {
                frameInfo.trace = frameObject.getString("trace");
            }
            if (frameObject.has("count")) {
                frameInfo.count = frameObject.getInt("count");
            }
            result.add(frameInfo);
        }

        return result;
    }

    /**
     * Writes name, reason, frames, cause and suppressed recursively; additionalSignature is not
     * written.
     */
    private static JSONObject getExceptionInfoJson(ExceptionInfo exceptionInfo) throws JSONException {
        JSONObject exceptionJson = new JSONObject();
        exceptionJson.putOpt("name", exceptionInfo.name);
        exceptionJson.putOpt("reason", exceptionInfo.reason);
        if (exceptionInfo.frames != null) {
            exceptionJson.put("frames", getFramesJson(exceptionInfo.frames));
        }

        if (exceptionInfo.cause != null) {
            JSONObject exceptionCauseJson = getExceptionInfoJson(exceptionInfo.cause);
            if (exceptionCauseJson != null) {
                exceptionJson.put("cause", exceptionCauseJson);
            }
        }

        if (exceptionInfo.suppressed != null) {
            JSONArray suppressedJson = new JSONArray();
            for (int i = 0; i < exceptionInfo.suppressed.size(); i++) {
                suppressedJson.put(getExceptionInfoJson(exceptionInfo.suppressed.get(i)));
            }
            exceptionJson.put("suppressed", suppressedJson);
        }

        return exceptionJson;
    }

    /**
     * count is always written; a null trace omits the "trace" key.
     */
    private static JSONArray getFramesJson(List<FrameInfo> frames) throws JSONException {
        JSONArray framesJsonArray = new JSONArray();
        for (int i = 0; i < frames.size(); i++) {
            FrameInfo frame = frames.get(i);
            JSONObject jsonFrame = new JSONObject();
            jsonFrame.putOpt("trace", frame.trace);
            jsonFrame.put("count", frame.count);
            framesJsonArray.put(jsonFrame);
        }

        return framesJsonArray;
    }


    @Override
    public String toString() {
        return "CrashInfo{" +
               "exception=" + exception +
               ", threads=" + threads +
               ", uuid='" + uuid + '\'' +
               ", timestamp=" + timestamp +
               '}';
    }

    /**
     * crashed is a Boolean rather than a boolean, so threads other than the crashing one stay null
     * and have no "crashed" key in JSON.
     */
    public static class ThreadInfo implements Serializable {
        public String name;
        public Boolean crashed;
        public ArrayList<FrameInfo> frames;

        @Override
        public String toString() {
            return "ThreadInfo{" +
                   "name='" + name + '\'' +
                   ", crashed=" + crashed +
                   ", frames=" + frames +
                   '}';
        }
    }

    /**
     * Captured nodes carry the exception class name in name and the throwable's toString text in
     * reason.
     */
    public static class ExceptionInfo implements Serializable {
        public String name;
        public String reason;
        public String additionalSignature;
        public ArrayList<FrameInfo> frames;
        public ExceptionInfo cause;
        public ArrayList<ExceptionInfo> suppressed;

        @Override
        public String toString() {
            return "ExceptionInfo{" +
                   "name='" + name + '\'' +
                   ", reason='" + reason + '\'' +
                   ", frames=" + frames +
                   ", cause=" + cause +
                   '}';
        }
    }

    /**
     * count is the number of identical consecutive stack frames merged into this entry; it is 1
     * for a frame that is not repeated.
     */
    public static class FrameInfo implements Serializable {
        public String trace;
        public int count;

        @Override
        public String toString() {
            return "FrameInfo{" +
                   "trace='" + trace + '\'' +
                   ", count=" + count +
                   '}';
        }
    }
}
