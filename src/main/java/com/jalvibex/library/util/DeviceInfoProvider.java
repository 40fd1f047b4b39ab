/*
 * Collects device, display, power, storage, memory, network, Bluetooth and app facts for the
 * library, and works out the capture and video sizes used for frames. Most values are read lazily
 * and cached in instance fields, so one instance is meant to be kept and reused. The size methods
 * all call updateMetrics, which fills screenSize, density, videoSize, scale, offsets and
 * captureSize together the first time and again only after resetCache clears screenSize. Display,
 * battery, disk and memory readers each keep their own cached system object, filled on first use
 * from the Context passed in.
 */
package com.jalvibex.library.util;

import android.Manifest;
import com.jalvibex.library.Size;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.LocaleList;
import android.os.StatFs;
import android.os.UserManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.jalvibex.library.ApplicationState;
import com.jalvibex.library.JalvibexManager;
import com.jalvibex.library.Orientation;
import com.jalvibex.library.data.DeviceIdentity;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.encode.mediacodec.MediaCodecHelper;
import com.jalvibex.library.frame.CaptureMode;
import com.jalvibex.library.serialization.JsonUtils;
import com.jalvibex.library.serverapi.data.Environment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DeviceInfoProvider {

    private static final String TAG = DeviceInfoProvider.class.getSimpleName();

    /**
     * Status as a small integer code through getValue: 1 unplugged, 2 charging, 3 full, as chosen
     * by getBatteryStatus.
     */
    public enum BatteryStatus {
        Unplugged(1),
        Charging(2),
        Full(3);

        private final int value;

        BatteryStatus(int value){
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Pairs each BluetoothAdapter state constant with a lowercase name that toString returns;
     * Unknown carries -1, which matches no adapter state.
     */
    public enum BluetoothState {
        Connecting("connecting", BluetoothAdapter.STATE_CONNECTING),
        Connected("connected", BluetoothAdapter.STATE_CONNECTED),
        Disconnecting("disconnecting", BluetoothAdapter.STATE_DISCONNECTING),
        Disconnected("disconnected", BluetoothAdapter.STATE_DISCONNECTED),
        Off("off", BluetoothAdapter.STATE_OFF),
        On("on", BluetoothAdapter.STATE_ON),
        TurningOn("turning_on", BluetoothAdapter.STATE_TURNING_ON),
        TurningOff("turning_off", BluetoothAdapter.STATE_TURNING_OFF),
        Unknown("unknown", -1);

        private final String name;
        private final int value;

        /**
         * Linear scan over all constants comparing getValue; a state with no entry yields null
         * rather than Unknown.
         */
        public static BluetoothState fromState(int state) {
            for (int i = 0; i < BluetoothState.values().length; i++) {
                if (BluetoothState.values()[i].getValue() == state) {
                    return BluetoothState.values()[i];
                }
            }

            return null;
        }

        BluetoothState(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public int getValue() {
            return value;
        }
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Maps ConnectivityManager type constants to lowercase names; NotReachable uses -1 so it is
     * only produced directly by getNetworkType, never by a matching system type.
     */
    @SuppressLint("InlinedApi")
    public enum NetworkType {
        Wifi("wifi", ConnectivityManager.TYPE_WIFI),
        Mobile("mobile", ConnectivityManager.TYPE_MOBILE),
        MobileDun("mobile_dun", ConnectivityManager.TYPE_MOBILE_DUN),
        BlueTooth("bluetooth", ConnectivityManager.TYPE_BLUETOOTH),
        Ethernet("ethernet", ConnectivityManager.TYPE_ETHERNET),
        Vpn("vpn", ConnectivityManager.TYPE_VPN),
        Wimax("wimax", ConnectivityManager.TYPE_WIMAX),
        NotReachable("not_reachable", -1);

        private static final List<NetworkType> ALL_VALUES = Collections.unmodifiableList(Arrays.asList(values()));
        private final String name;
        private final int value;

        /**
         * Matches on the toString name with case-sensitive equals, so "wifi" gives Wifi while
         * "WiFi" or null give null.
         */
        public static NetworkType fromString(String name) {
            for (NetworkType type : ALL_VALUES) {
                if (ObjectUtils.equals(type.toString(), name)) {
                    return type;
                }
            }

            return null;
        }

        /**
         * Returns the constant whose value equals the given ConnectivityManager type, or null for
         * a type not listed here.
         */
        public static NetworkType fromType(int type) {
            for (int i = 0; i < values().length; i++) {
                if (ALL_VALUES.get(i).getValue() == type) {
                    return ALL_VALUES.get(i);
                }
            }

            return null;
        }

        NetworkType(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return name;
        }
    }
    
    /**
     * Video edge lengths in ascending order; the choosing loops depend on that order, and
     * isMinimalVideoSize treats the first entry as the smallest size.
     */
    private static final int[] PREVIEW_SIZES = new int[] {480, 640};
    private static final int[] DEFAULT_SIZES = new int[] {128, 240, 320, 480};
    
    /**
     * Square candidates. previewSquares goes to MediaCodecHelper.findSupportedSize and
     * defaultSquares to getSupportedSizes.
     */
    private static final List<Size> previewSquares = new ArrayList<>();
    private static final List<Size> defaultSquares = new ArrayList<>();

    static {
        for (int i : PREVIEW_SIZES) {
            previewSquares.add(new Size(i, i));
        }
        for (int i : DEFAULT_SIZES) {
            defaultSquares.add(new Size(i, i));
        }
    }
    /**
     * Reused DisplayMetrics filled by getDisplayMetrics; callers all receive this same instance.
     */
    private final DisplayMetrics metrics = new DisplayMetrics();
    /**
     * Square size and centring offset for non-video capture modes, set together in updateMetrics.
     */
    private volatile Size captureSize;
    private volatile int captureOffset;
    /**
     * Video frame size, offset and scale, written together in updateMetrics; scale is screen
     * pixels per video pixel along the longer side.
     */
    private Size videoSize;
    private int videoOffset;
    private float scale;
    /**
     * Rotation in degrees at the last getDisplayMetrics refill; null forces a refill.
     */
    private Integer cachedRotation;
    private ActivityManager activityManager;
    private ActivityManager.MemoryInfo memoryInfo;
    private PackageInfo packageInfo;
    private volatile StatFs internalStatFs;
    private volatile StatFs externalStatFs;
    private volatile StatFs dataStatFs;
    private volatile Intent batteryIntent;
    private Display display;
    /**
     * Time of the last real rotation read and its Surface rotation value, used by
     * getRotationDegrees to limit display queries.
     */
    private volatile long lastRotationTime;
    private volatile int rotation;

    /**
     * Screen size in rounded-density dp; null means the derived metrics have not been computed
     * yet.
     */
    private PointF screenSize;
    private Float density;
    /**
     * Permission results cached on first check, so a permission granted later is not seen by this
     * instance.
     */
    private volatile Boolean hasWifiPermission;
    private Boolean hasBluetoothPermission;
    /**
     * GPU description parsed from JSON, valid only once gpuInfoLoaded is true.
     */
    private volatile Environment.Gpu gpu;
    private volatile boolean gpuInfoLoaded;
    private volatile int maxDimension;

    /**
     * Runs once per instance: it looks up a class and method by reflection and parses the returned
     * JSON string. A missing class or method is silent and leaves gpu null; any other failure is
     * logged. In every case gpuInfoLoaded becomes true, so a failed attempt is never retried.
     */
    public void loadGpuInfo() {
        if (gpuInfoLoaded) {
            return;
        }

        try {
            Class<?> opengl = Class.forName("com.jalvibex.opengl.VideoFrameProducer");
            Method getGpuInfo = opengl.getMethod("getGpuInfo");

            String gpuInfo = (String)getGpuInfo.invoke(opengl);
            gpu = JsonUtils.fromJson(gpuInfo, Environment.Gpu.FROM_JSON_CREATOR);

        } catch (Exception ex) {
            if (!(ex instanceof ClassNotFoundException) && !(ex instanceof NoSuchMethodException)) {
                Logger.logError(TAG, "Failed to get GPU info.", ex);
            }
        }
        gpuInfoLoaded = true;
    }

    /**
     * Returns null both before loadGpuInfo has run and after a load that failed.
     */
    public Environment.Gpu getGpu() {
        if (!gpuInfoLoaded) {
            return null;
        }
        return gpu;
    }

    /**
     * The cache key is the current rotation in degrees, stored in cachedRotation. The shared
     * metrics instance is refilled only when rotation changes, so callers holding it see later
     * refills.
     */
    public DisplayMetrics getDisplayMetrics(Context context) {
        int rotationDegrees = getRotationDegrees(context);
        if (cachedRotation == null || cachedRotation != rotationDegrees) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            cachedRotation = rotationDegrees;
        }
        return metrics;
    }

    /**
     * Largest of the real pixel width and height, from the display's real metrics.
     */
    public int getMaxDimension(Context context) {
        updateMetrics(context);
        return maxDimension;
    }

    /**
     * Returned in dp with x and y swapped when the display was rotated 90 or 270 degrees at
     * compute time.
     */
    public PointF getScreenSize(Context context) {
        updateMetrics(context);
        return screenSize;
    }

    public float getDensity(Context context) {
        updateMetrics(context);
        return density;
    }

    /**
     * Video mode returns videoSize; every other mode returns the square captureSize.
     */
    public Size getCaptureSize(Context context, CaptureMode mode) {
        updateMetrics(context);

        if (mode == CaptureMode.Video) {
            return videoSize;
        } else {
            return captureSize;
        }
    }

    public Size getDefaultCaptureSize(Context context) {
        return getCaptureSize(context, CaptureMode.Video);
    }

    /**
     * Only forces the metrics to be computed; the offset itself is always 0.
     */
    public int getNoOffset(Context context) {
        updateMetrics(context);

        return 0;
    }

    public int getVideoOffset(Context context) {
        return getOffset(context, CaptureMode.Video);
    }

    /**
     * Offset in frame pixels that centres the screen's short side inside the frame; see
     * updateMetrics for how each value is derived.
     */
    public int getOffset(Context context, CaptureMode mode) {
        updateMetrics(context);

        if (mode == CaptureMode.Video) {
            return videoOffset;
        } else {
            return captureOffset;
        }
    }

    /**
     * Rounds density to the nearest half step with quarter thresholds. For example 2.625 gives
     * floor 2 and remainder 0.625, which is at least 0.25 but under 0.75, so the result is 2.5;
     * 2.8 gives 3 and 1.1 gives 1.
     */
    public float getRoundedDensity(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float rounded = (float)(Math.floor(metrics.density));
        double decimal = metrics.density - rounded;
        if (decimal >= 0.75) {
            rounded += 1f;
        } else if (decimal >= 0.25) {
            rounded += 0.5f;
        }

        return rounded;
    }

    /**
     * True when the chosen video width is the smallest preview size, 480.
     */
    public boolean isMinimalVideoSize(Context context) {
        updateMetrics(context);
        return videoSize.getWidth() == PREVIEW_SIZES[0];
    }

    /**
     * Video mode returns the cached screen-to-video scale; other modes return the current display
     * density instead.
     */
    public float getScale(Context context, CaptureMode mode) {
        updateMetrics(context);

        if (mode == CaptureMode.Video) {
            return scale;
        } else {
            return getDisplayMetrics(context).density;
        }
    }

    /**
     * A null screenSize makes updateMetrics recompute every derived field. Clearing
     * cachedRotation also forces getDisplayMetrics to reload.
     */
    public void resetCache(Context context) {
        screenSize = null;
        cachedRotation = null;
        updateMetrics(context);
    }

    /**
     * False until updateMetrics has stored a density; afterwards compares the live real-metrics
     * density against the stored one, so a density change can be detected before calling
     * resetCache.
     */
    public boolean isDensityChanged(Context context) {
        if (this.density == null) {
            return false;
        }

        return getMetricsOf(getDefaultDisplay(context)).density != this.density;
    }

    /**
     * Worked example for a 1080x1920 portrait display with density 2.625 and a 640x640 videoSize:
     * scale is 1920/640 = 3.0, the short side maps to round(1080/3) = 360, and videoOffset is
     * (640-360)/2 = 140. The density is at least 1.5, so dominantSide is round(1920/2.625) = 731
     * and captureSize is 731x731 (capped at 850). zoomedWidth is round(1080/(1920/731)) = 411,
     * giving captureOffset (731-411)/2 = 160.
     */
    private void updateMetrics(Context context) {
        if (screenSize == null) {
            Display display = getDefaultDisplay(context);
            DisplayMetrics metrics = getMetricsOf(display);
            // Reads the global video settings, so JalvibexManager must already be set up.
            Orientation orientation = JalvibexManager.getInstance().getVideoSettings().getOrientation();

            this.density = metrics.density;
            // Rounded-density dp drives the video size choice, while the raw pixel metrics below
            // drive scale and offsets.
            this.screenSize = computeScreenSize(context, metrics, display.getRotation());
            this.videoSize = chooseVideoSize(new Size(Math.round(this.screenSize.x), Math.round(this.screenSize.y)), orientation);

            int maxDimension = Math.max(metrics.widthPixels, metrics.heightPixels);
            this.maxDimension = maxDimension;
            int minDimension = Math.min(metrics.widthPixels, metrics.heightPixels);

            this.scale = maxDimension / (float)Math.max(videoSize.getWidth(), videoSize.getHeight());
            int width = Math.round(minDimension / scale);
            this.videoOffset = (Math.min(videoSize.getWidth(), videoSize.getHeight()) - width) / 2;

            int dominantSide;

            // Large low-density screens are halved instead of being divided by a density under
            // 1.5, which would give larger sizes; integer division happens before the round.
            if (maxDimension >= 800 && metrics.density < 1.5) {
                dominantSide = Math.round(maxDimension / 2);
            } else {
                dominantSide = Math.round(maxDimension / metrics.density);
            }

            int captureSize = Math.min(850, dominantSide);
            this.captureSize = new Size(captureSize, captureSize);

            int zoomedWidth = Math.round(minDimension / (maxDimension / (float)captureSize));
            captureOffset = (Math.max(this.captureSize.getWidth(), this.captureSize.getHeight()) - zoomedWidth) / 2;
        }
    }
    
    public DisplayMetrics getRealMetrics(Context context) {
        return getMetricsOf(getDefaultDisplay(context));
    }

    /**
     * Real metrics include system decorations where the platform offers them; older releases fall
     * back to the application area metrics.
     */
    private DisplayMetrics getMetricsOf(Display display) {
        DisplayMetrics realMetricsDisplay = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(realMetricsDisplay);
        } else {
            display.getMetrics(realMetricsDisplay);
        }

        return realMetricsDisplay;
    }
    
    /**
     * Swaps the dp width and height when the rotation is 90 or 270, so the result is expressed
     * relative to the display's natural orientation.
     */
    private PointF computeScreenSize(Context context, DisplayMetrics metrics, int rotation) {
        float density = getRoundedDensity(context);
        float heightDp = metrics.heightPixels / density;
        float widthDp = metrics.widthPixels / density;
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            return new PointF(heightDp, widthDp);
        } else {
            return new PointF(widthDp, heightDp);
        }
    }

    @SuppressWarnings("ConstantConditions")
    private Size chooseVideoSize(Size screenSize, Orientation orientation) {
        float scaleFactor = JalvibexManager.getInstance().getVideoSettings().getScaleFactor();
        if (scaleFactor < 1f) {
            Size size = findClosestSize(screenSize, scaleFactor);
            if (size != null) {
                // otherwise use default algorithm
                return size;
            }
        }

        Size supported = MediaCodecHelper.findSupportedSize(previewSquares);

        int width = screenSize.getWidth();
        int height = screenSize.getHeight();
        int maxSize = Math.max(width, height);
        int size = PREVIEW_SIZES[PREVIEW_SIZES.length - 1];
        for (int i = 0; i < PREVIEW_SIZES.length; i++) {
            // An entry equal to the supported preview width wins even when the screen is larger
            // than it.
            if (maxSize <= PREVIEW_SIZES[i] || (supported != null && supported.getWidth() == PREVIEW_SIZES[i])) {
                size = PREVIEW_SIZES[i];
                break;
            }
        }

        if (orientation != Orientation.Mixed) {
            return sizeForOrientation(screenSize, orientation, size, maxSize);
        } else {

            // In Mixed orientation, Samsung devices on API 23 in V2 video mode are forced to the
            // smallest preview size.
            if (isLegacySamsung()) {
                size = PREVIEW_SIZES[0];
            }

            return new Size(size, size);
        }
    }

    /**
     * Picks the preview size that fits the longer screen side, scales it, and returns the
     * supported default square whose width is nearest. For example, a 768 dp side gives 640, and a
     * factor of 0.5 gives 320, which picks 320x320 if supported. It returns null when no default
     * square is supported, which makes chooseVideoSize fall back.
     */
    private Size findClosestSize(Size screen, float scaleFactor) {
        Size result = null;

        int width = screen.getWidth();
        int height = screen.getHeight();
        int maxSize = Math.max(width, height);
        int size = PREVIEW_SIZES[PREVIEW_SIZES.length - 1];
        for (int i = 0; i < PREVIEW_SIZES.length; i++) {
            if (maxSize <= PREVIEW_SIZES[i]) {
                size = PREVIEW_SIZES[i];
                break;
            }
        }

        size = Math.round(size * scaleFactor);
        List<Size> supportedSizes = MediaCodecHelper.getSupportedSizes(defaultSquares);
        if (supportedSizes.size() == 0) {
            return null;
        }

        int index = 0;
        // The strict comparison keeps the earlier entry on ties, so equal distances favour the
        // first listed size.
        for (int i = 1; i < supportedSizes.size(); i++) {
            if (Math.abs(supportedSizes.get(index).getWidth() - size) >
                    Math.abs(supportedSizes.get(i).getWidth() - size)) {
                index = i;
            }
        }

        result = supportedSizes.get(index);

        return result;
    }

    /**
     * The third argument is the chosen frame edge and the fourth is the screen's longer side. For
     * 432x768 dp and edge 640: round(640 * 432/768) = 360, which is raised to 368 as the next
     * multiple of 16, so Portrait gives 368x640. Orientations other than Portrait or Landscape
     * return null.
     */
    private Size sizeForOrientation(Size screenSize, Orientation orientation, int maxSize, int originalSize) {
        int height = screenSize.getHeight();
        int width = screenSize.getWidth();
        int minSide = Math.min(width, height);

        int dependantSide = Math.round(maxSize * (minSide / (float)originalSize));

        // round the dependant side up to a multiple of 16
        if (orientation != Orientation.Mixed && (dependantSide % 16) != 0) {
            dependantSide = dependantSide + (16 - (dependantSide % 16));
        }
        switch (orientation) {
            case Portrait:
                return new Size(dependantSide, maxSize);
            case Landscape:
                return new Size(maxSize, dependantSide);
        }

        return null;
    }

    private static boolean isLegacySamsung() {
        InternalVideoMode videoMode = JalvibexManager.getInstance().getVideoMode();
        if (videoMode != InternalVideoMode.V2) {
            return false;
        }

        return isSamsung() && Build.VERSION.SDK_INT == 23;
    }

    public static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Reads the plug state from the cached battery Intent, which registerBatteryReceiver must
     * already have filled.
     */
    public boolean isPlugged(Context context) {
        registerBatteryReceiver(context);
        return batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    /**
     * Full only when plugged and the level rounds to 100 or more; for example 99.6 rounds to 100
     * and counts as Full.
     */
    public BatteryStatus getBatteryStatus(Context context) {
        if (!isPlugged(context)) {
            return BatteryStatus.Unplugged;
        } else {
            float level = getBatteryLevel(context);
            if (Math.round(level) >= 100) {
                return BatteryStatus.Full;
            } else {
                return BatteryStatus.Charging;
            }
        }
    }

    /**
     * For example, level 45 with scale 100 gives 45.0; a missing level or scale extra gives 0.
     */
    public float getBatteryLevel(Context context) {
        registerBatteryReceiver(context);
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if (level == -1 || scale == -1) {
            return 0.0f;
        }

        return ( (float)level / (float)scale) * 100.0f;
    }

    /**
     * Registers once. For ACTION_BATTERY_CHANGED, registerReceiver returns the current broadcast
     * right away, so batteryIntent is usable immediately, and the receiver replaces it on later
     * changes. Nothing is registered while the context is unusable, and batteryIntent then stays
     * null.
     */
    private void registerBatteryReceiver(Context context) {
        if (batteryIntent == null && !ContextUtils.isUnusable(context)) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            batteryIntent = context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        batteryIntent = intent;
                    }
                }
            }, filter);
        }
    }

    /**
     * The ACCESS_WIFI_STATE check runs only on the first call. The placeholder SSID "<unknown
     * ssid>" is reported as null, and a missing permission also gives null.
     */
    public String getWifiSsid(Context context) {
        if (hasWifiPermission == null) {
            hasWifiPermission = (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE)
                                != PackageManager.PERMISSION_GRANTED) ? false : true;
        }
        if (hasWifiPermission) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String ssid = wifiManager.getConnectionInfo().getSSID();
            return "<unknown ssid>".equalsIgnoreCase(ssid) ? null : ssid;
        }

        return null;
    }

    public String getCarrierName(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getNetworkOperatorName();
    }

    /**
     * Available bytes are available blocks times block size, truncated to whole MiB.
     */
    public int getInternalAvailableMb() {
        initStatFs();
        return toMegabytes(getAvailableBlocks(internalStatFs) * getBlockSize(internalStatFs));
    }

    public int getExternalAvailableMb() {
        return toMegabytes(getExternalAvailableBytes());
    }

    private long getExternalAvailableBytes() {
        initStatFs();
        return getAvailableBlocks(externalStatFs) * getBlockSize(externalStatFs);
    }

    public int getInternalTotalMb() {
        initStatFs();
        return toMegabytes(getBlockCount(internalStatFs) * getBlockSize(internalStatFs));
    }

    public int getExternalTotalMb() {
        initStatFs();
        return toMegabytes(getBlockCount(externalStatFs) * getBlockSize(externalStatFs));
    }

    private long getDataAvailableBytes() {
        initStatFs();
        return getAvailableBlocks(dataStatFs) * getBlockSize(dataStatFs);
    }

    @SuppressWarnings("deprecation")
    private long getBlockCount(StatFs statFs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return statFs.getBlockCountLong();
        }

        return statFs.getBlockCount();
    }

    @SuppressWarnings("deprecation")
    private long getBlockSize(StatFs statFs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return statFs.getBlockSizeLong();
        }

        return statFs.getBlockSize();
    }

    @SuppressWarnings("deprecation")
    private long getAvailableBlocks(StatFs statFs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return statFs.getAvailableBlocksLong();
        }

        return statFs.getAvailableBlocks();
    }

    /**
     * Integer division truncates, for example 3,145,728 bytes gives 3 and 1,048,575 gives 0.
     */
    private int toMegabytes(long bytes) {
        return (int) (bytes / 1048576 /* 1024 * 1024 */);
    }

    /**
     * StatFs values are a snapshot from construction or the last restat, so this call is needed to
     * see current free space; the external stat is refreshed only if it exists.
     */
    public void restatDisks() {
        initStatFs();
        internalStatFs.restat(android.os.Environment.getRootDirectory().getAbsolutePath());
        if (externalStatFs != null) {
            externalStatFs.restat(android.os.Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        dataStatFs.restat("/data");
    }

    /**
     * The root and /data stats are always created, while the external stat is created only once
     * the application context is usable, so it can stay null.
     */
    private void initStatFs() {
        if (internalStatFs == null) {
            internalStatFs = new StatFs(android.os.Environment.getRootDirectory().getAbsolutePath());
        }
        if (!ContextUtils.isUnusable(JalvibexManager.getInstance().getApplication())) {
            if (externalStatFs == null) {
                externalStatFs = new StatFs(android.os.Environment.getExternalStorageDirectory().getAbsolutePath());
            }
        }
        if (dataStatFs == null) {
            dataStatFs = new StatFs("/data");
        }
    }

    public DiskMemoryLevel getDiskMemoryLevel() {
        long bytesAvailable;

        // before Lollipop with legacy memory mode the external storage is checked,
        // otherwise the /data partition is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                && JalvibexManager.getInstance().getConfig().isLegacyMemoryMode()) {
            bytesAvailable = getExternalAvailableBytes();
        } else {
            bytesAvailable = getDataAvailableBytes();
        }

        return DiskMemoryLevel.getByFreeDiskMemorySize(bytesAvailable);
    }

    /**
     * The shared MemoryInfo is refilled on each call; totalMem is only read on API 16 and later,
     * and older releases report 0.
     */
    @SuppressWarnings("deprecation")
    public int getTotalRam(Context context) {
        initActivityManager(context);
        activityManager.getMemoryInfo(memoryInfo);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return toMegabytes(memoryInfo.totalMem);
        } else {
            return 0;
        }
    }

    public int getAvailableRam(Context context) {
        initActivityManager(context);
        activityManager.getMemoryInfo(memoryInfo);
        return toMegabytes(memoryInfo.availMem);
    }

    public int getMemoryClass(Context context) {
        initActivityManager(context);
        return activityManager.getMemoryClass();
    }

    /**
     * Caches the ActivityManager and a single MemoryInfo instance that later calls overwrite.
     */
    private void initActivityManager(Context context) {
        if (activityManager == null) {
            activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        }

        if (memoryInfo == null) {
            memoryInfo = new ActivityManager.MemoryInfo();
        }
    }

    /**
     * Null when the package lookup failed.
     */
    public String getAppVersionName(Context context) {
        initPackageInfo(context);
        return packageInfo != null ? packageInfo.versionName : null;
    }

    /**
     * -1 when the package lookup failed.
     */
    public int getAppVersionCode(Context context) {
        initPackageInfo(context);
        return packageInfo != null ? packageInfo.versionCode : -1;
    }

    /**
     * A failed lookup leaves packageInfo null, so the next call tries again.
     */
    private void initPackageInfo(Context context) {
        if (packageInfo == null) {
            PackageManager packageManager = context.getPackageManager();
            try {
                packageInfo = packageManager.getPackageInfo(context.getApplicationContext().getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.logError(TAG, "Failed to initialize mPackageInfo.", e);
            }
        }
    }

    /**
     * Queries the display when the app is in the foreground or more than 100 ms have passed since
     * the last query; otherwise the cached rotation is reused. Unrecognised rotation values map to
     * 0.
     */
    public int getRotationDegrees(Context context) {
        long curTime = System.currentTimeMillis();
        ApplicationState appState = JalvibexManager.getInstance().getApplicationState();
        if ((appState == null ? false : appState.isInForeground())
                || (curTime - lastRotationTime) > 100) {
            Display defaultDisplay = getDefaultDisplay(context);
            rotation = defaultDisplay.getRotation();
            lastRotationTime = curTime;
        }

        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Based on the rotation-cached metrics from getDisplayMetrics; equal width and height are
     * reported as square.
     */
    public int getOrientation(Context context) {
        DisplayMetrics dm = getDisplayMetrics(context);

        if (dm.widthPixels == dm.heightPixels) {
            return Configuration.ORIENTATION_SQUARE;
        } else if (dm.widthPixels < dm.heightPixels) {
            return Configuration.ORIENTATION_PORTRAIT;
        } else {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
    }

    /**
     * No active network or one that is not connected gives NotReachable; a connected type missing
     * from NetworkType gives null.
     */
    public NetworkType getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return NetworkType.NotReachable;
        } else {
            return NetworkType.fromType(activeNetwork.getType());
        }
    }

    /**
     * Maps exact densityDpi buckets to labels; any other value gives an empty string.
     */
    public static String getDensityName(DisplayMetrics displayMetrics) {
        switch (displayMetrics.densityDpi) {
            case 120: return "ldpi";
            case 160: return "mdpi";
            case 213: return "tvdpi";
            case 240: return "hdpi";
            case 280: return "280dpi";
            case 320: return "xhdpi";
            case 360: return "360dpi";
            case 400: return "400dpi";
            case 420: return "420dpi";
            case 480: return "xxdpi";
            case 560: return "560dpi";
            case 640: return "xxxdpi";
            default:  return "";
        }
    }

    public String getBluetoothName(Context context) {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter(context);
        if (bluetoothAdapter == null) {
            return null;
        } else {
            return bluetoothAdapter.getName();
        }
    }

    public BluetoothState getBluetoothState(Context context) {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter(context);
        if (bluetoothAdapter == null) {
            return BluetoothState.Unknown;
        } else {
            return BluetoothState.fromState(bluetoothAdapter.getState());
        }
    }

    /**
     * Fills the identity from the secure ANDROID_ID setting and the Build model and serial fields.
     */
    @SuppressLint("HardwareIds")
    public DeviceIdentity getDeviceIdentity(Context context) {
        DeviceIdentity identity = new DeviceIdentity();
        identity.AndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        identity.DeviceModel = Build.MODEL;
        identity.DeviceSerial = Build.SERIAL;

        return identity;
    }

    /**
     * Keeps the user's preferred locale order, as given by LocaleList, which needs API 24.
     */
    public static ArrayList<String> getLocales() {
        LocaleList localeList = LocaleList.getDefault();
        ArrayList<String> locales = new ArrayList<>();

        for (int i = 0; i < localeList.size(); i++) {
            locales.add(localeList.get(i).toString());
        }

        return locales;
    }

    /**
     * On API 21 and later returns a fixed-size list view of SUPPORTED_ABIS; earlier releases build
     * a list from the non-null legacy CPU_ABI fields.
     */
    public static List<String> getAbis() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.SUPPORTED_ABIS == null) {
                return null;
            } else {
                return Arrays.asList(Build.SUPPORTED_ABIS);
            }
        } else {
            List<String> supportedABIs = new ArrayList<>();
            if (Build.CPU_ABI != null) {
                supportedABIs.add(Build.CPU_ABI);
            }
            if (Build.CPU_ABI2 != null) {
                supportedABIs.add(Build.CPU_ABI2);
            }

            return supportedABIs;
        }
    }

    /**
     * Returns true only when the restriction is present; otherwise it returns null, both below API
     * 21 and when the restriction is absent, and never false.
     */
    public static Boolean isWorkProfile(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return null;

        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        if (um != null
                && um.hasUserRestriction("WORK_PROFILE_RESTRICTION")) {
            return true;
        }

        return null;
    }

    /**
     * On API 23 and later uses the runtime permission check; earlier releases check whether the
     * manifest requests BLUETOOTH. Without permission it returns null.
     */
    private BluetoothAdapter getBluetoothAdapter(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
        } else {
            if (!hasBluetoothPermission(context)) {
                return null;
            }
        }

        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Scans the manifest-requested permissions once and caches the result; any lookup failure
     * leaves it false.
     */
    private Boolean hasBluetoothPermission(Context context) {
        if (hasBluetoothPermission == null) {
            hasBluetoothPermission = false;
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                if (info.requestedPermissions != null) {
                    for (String permission : info.requestedPermissions) {
                        if (permission.equals(Manifest.permission.BLUETOOTH)) {
                            hasBluetoothPermission = true;
                            break;
                        }
                    }
                }
            }
            catch (Exception e) { /* ignore */ }
        }

        return hasBluetoothPermission;
    }

    /**
     * Caches the Display from the first context passed in; later contexts are not consulted.
     */
    private Display getDefaultDisplay(Context context) {
        if (display == null) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            display = windowManager.getDefaultDisplay();
        }
        return display;
    }
}
