/*
 * Turns pairs of /proc snapshots into CPU percentages for this process and for the whole system. A
 * caller reads the current lines with readProcessStat and readSystemStat and pushes them into a
 * CpuSample with update. Once two updates have filled both halves, the caller passes the sample to
 * calculate, which fills a CpuUsage. When both system lines exist, the elapsed jiffies that
 * processCpuPercent divides by come from /proc/stat deltas. Otherwise they are estimated from
 * wall-clock time, the CPU count and the tick rate found in the constructor.
 */
package com.jalvibex.library.util;

import android.os.Build;

import com.jalvibex.library.JalvibexManager;
import com.jalvibex.library.encode.mediacodec.VideoUtilities;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public final class CpuUsageCalculator {

    private static final String TAG = "c";

    private final int cpuCount;
    /**
     * Clock ticks per millisecond, not per second, so it can be multiplied directly by a
     * millisecond interval.
     */
    private final float ticksPerSecond;

    public static class CpuUsage {
        public float processUsage;
        public float elapsedUsage;
    }

    public static class CpuSample {
        public String systemStatBefore;
        public String systemStatAfter;
        public String processStatBefore;
        public String processStatAfter;
        public long timeBefore;
        public long timeAfter;

        /**
         * Shifts the previous readings into the before slots, so after two calls the sample holds
         * a consecutive pair; after the first call the before fields are still null.
         */
        public void update(String currentProcessStat, String currentSystemStat) {
            systemStatBefore = systemStatAfter;
            systemStatAfter = currentSystemStat;

            processStatBefore = processStatAfter;
            processStatAfter = currentProcessStat;

            timeBefore = timeAfter;
            timeAfter = System.currentTimeMillis();
        }

        public boolean hasSystemStats() {
            return !StringUtils.isNullOrEmpty(systemStatBefore) && !StringUtils.isNullOrEmpty(systemStatAfter);
        }
    }

    public CpuUsageCalculator() {
        cpuCount = countCpus();

        Long ticks;
        if (NativeLibraryUtils.isUnavailable(JalvibexManager.getInstance().getNativeLibraryState())) {
            ticks = null;
        } else {
            ticks = VideoUtilities.getTicksPerSecond();
        }

        if (ticks == null) {
            Logger.logWarning(TAG, "Failed to get ticks per second from native library.");
        }

        // Falls back to 100 ticks per second; stored per millisecond
        ticksPerSecond = (ticks == null ? 100L : ticks.longValue()) / 1000.0F;
    }

    public String readSystemStat() {
        // From API level 26 this returns null without reading /proc/stat. That leaves
        // hasSystemStats false and makes elapsedJiffies use its time-based estimate.
        if (Build.VERSION.SDK_INT >= 26) {
            return null;
        }

        RandomAccessFile rafSystem = null;
        String systemStat = null;
        try {
            rafSystem = new RandomAccessFile("/proc/stat", "r");
            systemStat = rafSystem.readLine();
        } catch (IOException e) {
            Logger.logError(TAG, "", e);
        } finally {
            IOUtils.closeQuietly(rafSystem);
        }

        return systemStat;
    }

    /**
     * Gives the non-idle delta over the all-jiffies delta, times 100. For example, non-idle 1000
     * and idle 3000 before, then 1300 and 3200 after, gives 300 / 500 * 100 = 60. Returns -1 if a
     * field failed to parse or the counters did not advance.
     */
    public float cpuUsagePercent(String sampleBefore, String sampleAfter) {
        String[] totalBeforeJiffies = splitStat(sampleBefore);
        long idleBefore = idleJiffies(totalBeforeJiffies);
        long totalBefore = totalJiffies(totalBeforeJiffies);

        String[] totalAfterJiffies = splitStat(sampleAfter);
        long idleAfter = idleJiffies(totalAfterJiffies);
        long totalAfter = totalJiffies(totalAfterJiffies);

        if (idleBefore < 0 || totalBefore < 0 || idleAfter < 0 || totalAfter < 0) {
            return -1;
        }

        long diffAfter = idleAfter + totalAfter;
        long diffBefore = idleBefore + totalBefore;

        if (diffAfter <= diffBefore || totalAfter < totalBefore) {
            return -1;
        }

        float cpuPercent = (totalAfter - totalBefore) / (float) (diffAfter - diffBefore) * 100.0F;

        return cpuPercent;
    }

    /**
     * Sums every field except index 0, the line's label, and index 4, the idle count; any
     * non-numeric field makes the result -1.
     */
    public long totalJiffies(String[] totalJiffies) {
        long jiffies = 0;
        for (int i = 1; i < totalJiffies.length; ++i) {
            if (i == 4) continue;
            try {
                jiffies += Long.parseLong(totalJiffies[i]);
            } catch (NumberFormatException e) {
                Logger.logError(TAG, "", e);
                return -1;
            }
        }
        return jiffies;
    }

    /**
     * Only a parse failure gives -1; a line with fewer than five fields throws
     * ArrayIndexOutOfBoundsException instead.
     */
    public long idleJiffies(String[] idleJiffies) {
        try {
            return Long.parseLong(idleJiffies[4]);
        } catch (NumberFormatException e) {
            Logger.logError(TAG, "", e);
            return -1;
        }
    }

    public String readProcessStat(int pid) {
        RandomAccessFile rafProcess = null;
        String processStat = null;

        try {
            rafProcess = new RandomAccessFile("/proc/" + pid + "/stat", "r");
            processStat = rafProcess.readLine();
        } catch (IOException e) {
            Logger.logError(TAG, "", e);
        } finally {
            IOUtils.closeQuietly(rafProcess);
        }

        return processStat;
    }

    /**
     * Process jiffies used over elapsed jiffies, times 100: 500 before, 620 after and 800 elapsed
     * give 120 * 100 / 800 = 15. Returns -1 for a non-positive interval or a falling counter.
     */
    public float processCpuPercent(String sampleBefore, String sampleAfter, long elapsedJiffies) {
        long processUsageBefore = processJiffies(splitStat(sampleBefore));
        long processUsageAfter = processJiffies(splitStat(sampleAfter));

        if (processUsageBefore < 0 || processUsageAfter < processUsageBefore || elapsedJiffies <= 0) {
            return -1;
        }

        float cpuPercent = (processUsageAfter - processUsageBefore) * 100.0F / (float) elapsedJiffies;

        return cpuPercent;
    }

    /**
     * Adds the fields at indices 13 and 14 of the split line, the user and kernel time in the stat
     * format. Unlike the system-line parsers, a bad number throws here.
     */
    public long processJiffies(String[] processUsage) {
        return Long.parseLong(processUsage[13]) + Long.parseLong(processUsage[14]);
    }

    /**
     * Collapsing runs of whitespace first keeps field indices stable. The aggregate line starts
     * with "cpu" followed by two spaces, which would otherwise give an empty field at index 1.
     */
    public String[] splitStat(String statSample) {
        statSample = statSample.replaceAll("\\s{2,}", " ");
        return statSample.split("\\s");
    }

    /**
     * A usage field whose inputs are incomplete keeps its old value, so a reused CpuUsage can
     * carry a stale figure.
     */
    public void calculate(CpuSample cpuSample, CpuUsage cpuUsage) {
        long diffJiffies = elapsedJiffies(cpuSample);

        if (cpuSample.processStatAfter != null && cpuSample.processStatBefore != null) {
            cpuUsage.processUsage = processCpuPercent(cpuSample.processStatBefore, cpuSample.processStatAfter, diffJiffies);
        }

        if (cpuSample.hasSystemStats()) {
            cpuUsage.elapsedUsage = cpuUsagePercent(cpuSample.systemStatBefore, cpuSample.systemStatAfter);
        }
    }

    private long elapsedJiffies(CpuSample cpuSample) {
        if (!cpuSample.hasSystemStats()) {
            // Used when /proc/stat is unavailable: with 4 CPUs, 0.1 ticks per millisecond and 2000
            // ms between updates, this gives round(4 * 0.1 * 2000) = 800.
            return Math.round(cpuCount * ticksPerSecond * (cpuSample.timeAfter - cpuSample.timeBefore));
        }

        String[] totalBeforeJiffies = splitStat(cpuSample.systemStatBefore);
        long totalUsageBefore = totalJiffies(totalBeforeJiffies);
        // The processUsage variables hold idle counts, so each sum below is every jiffy on the
        // line and the result is its delta.
        long processUsageBefore = idleJiffies(totalBeforeJiffies);

        String[] totalAfterJiffies = splitStat(cpuSample.systemStatAfter);
        long totalUsageAfter = totalJiffies(totalAfterJiffies);
        long processUsageAfter = idleJiffies(totalAfterJiffies);

        return totalUsageAfter + processUsageAfter - totalUsageBefore - processUsageBefore;
    }

    private int countCpus() {
        // From API 17 the runtime's count is used. Older devices count the cpuN entries under
        // sysfs, and any failure there, including a null listing, yields 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Runtime.getRuntime().availableProcessors();
        }

        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new FileFilter() {

                @Override
                public boolean accept(File pathName) {
                    // Check if filename is "cpu", followed by a number
                    if (Pattern.matches("cpu[0-9]+", pathName.getName())) {
                        return true;
                    }
                    return false;
                }

            });
            // Return the number of cores (virtual CPU devices)
            return files.length;
        } catch(Exception e) {
            Logger.logError(TAG, "getCpuCount() method failed.", e);
            return 1;
        }
    }
}
