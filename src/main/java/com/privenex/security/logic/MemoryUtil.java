/*
 * Reports device RAM figures read from ActivityManager.MemoryInfo, plus the JVM heap cap for this
 * process. Every device-memory method fetches the system service through App's context and fills a
 * fresh MemoryInfo, so two calls can see different moments. getUsedMemory and getUsedMemoryPercent
 * are built from several such queries, while the byte variants read one snapshot each. Megabyte
 * values use integer division by MB_2_BYTES, so fractions of a megabyte are dropped.
 */
package com.privenex.security.logic;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;

import com.privenex.security.App;

public class MemoryUtil {
    /**
     * Public and non-final, so reassigning it changes every megabyte conversion in this class.
     */
    public static int MB_2_BYTES = 1024*1024;
    /**
     * Heap ceiling in whole MB, e.g. a maxMemory of 268435456 bytes gives 256.
     */
    public static int getMaxAllowMemory(){
        return (int) (Runtime.getRuntime().maxMemory()/MB_2_BYTES);
    }

    @SuppressLint("NewApi")
    public static long getTotalMemory() {
        ActivityManager actManager = (ActivityManager)App.getContext().getSystemService(Context.ACTIVITY_SERVICE);

        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);

        // Truncates, e.g. 4000000000 bytes gives 3814 MB rather than 3814.7.
        long totalMemInMB = memInfo.totalMem/MB_2_BYTES;

        return totalMemInMB;
    }

    public static long getAvailableMemory(){
        ActivityManager actManager = (ActivityManager)App.getContext().getSystemService(Context.ACTIVITY_SERVICE);

        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);

        long availMemInMB = memInfo.availMem/MB_2_BYTES;
        return availMemInMB;
    }

    public static long getUsedMemory(){
        // Takes two separate snapshots, each truncated to whole MB, so the difference can drift
        // from a single-snapshot figure by a megabyte or from memory changing in between.
        return MemoryUtil.getTotalMemory()-MemoryUtil.getAvailableMemory();
    }


    public static  long getTotalMemoryInBytes() {
        ActivityManager actManager = (ActivityManager)App.getContext().getSystemService(Context.ACTIVITY_SERVICE);

        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);

        long totalMemInBytes = memInfo.totalMem;
        return totalMemInBytes;
    }

    public  static long getUsedMemoryInBytes() {
        ActivityManager actManager = (ActivityManager)App.getContext().getSystemService(Context.ACTIVITY_SERVICE);

        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);

        // Both fields come from one MemoryInfo, so this figure is internally consistent, unlike
        // getUsedMemory.
        long usedMemoryInBytes = memInfo.totalMem - memInfo.availMem;
        return usedMemoryInBytes;
    }

    public static int getUsedMemoryPercent(){
        float used = getUsedMemory();
        float total = getTotalMemory();
        // Float division keeps the fraction before scaling, e.g. used 3000 and total 4000 give
        // 0.75, then 75; integer division would yield 0.
        int percent = (int)((used/total) *100);
        return percent;
    }

    public static  long getAvailableMemoryInBytes() {
        ActivityManager actManager = (ActivityManager)App.getContext().getSystemService(Context.ACTIVITY_SERVICE);

        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);

        long availMemInBytes = memInfo.availMem;
        return availMemInBytes;
    }

}
