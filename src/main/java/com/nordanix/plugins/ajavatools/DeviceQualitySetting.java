/*
 * Picks a graphics quality tier for a device from its GPU vendor and renderer strings, CPU core
 * count, screen size and a version number. detectQualitySetting tests GPU families in a fixed
 * order by substring match and hands the inputs to one per-family method. That method matches
 * renderer substrings and usually passes a table of core counts and tiers to estimateTierByCores.
 * Every result is an immutable Quality, and guessed tiers carry isFallback set to true. All
 * methods are static and share no state.
 */
package com.nordanix.plugins.ajavatools;

import android.graphics.Point;

import com.nordanix.plugins.acustomersupport.util.Common;

import java.util.Locale;

//共通のGPUモデルが存在する場合のクオリティ設定の自動設定を行う
public class DeviceQualitySetting {

    /**
     * Immutable result pair: the chosen tier and whether it was guessed rather than taken from a
     * table entry.
     */
    public static class Quality {
        public final int tier;
        public final boolean isFallback;//品質設定の値が信頼できるものではないことを示す

        public Quality(int tier) {
            this(tier, false);
        }

        public Quality(int tier, boolean isFallback) {
            this.tier = tier;
            this.isFallback = isFallback;
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH,"Quality[tier: %d, isFallback: %s]", tier, isFallback);
        }
    }


    /**
     * The first family whose name appears in either the vendor or the renderer string wins, so the
     * order of these checks decides ambiguous strings. An unknown family yields a fallback tier 1.
     * Only the NVIDIA branch reads version.
     */
    public static Quality detectQualitySetting(String gpuVendor, String renderer, int numCores, Point screenSize, int version) {
        Common.require(gpuVendor != null, "gpuVendor can't be null");
        Common.require(renderer != null, "renderer can't be null");
        Common.require(screenSize != null, "screenSize can't be null");

        if (DeviceQualitySetting.isGpuModel("PowerVR", gpuVendor, renderer)) {
            return detectPowerVRQualitySetting(renderer, numCores, screenSize, version);
        } else if (DeviceQualitySetting.isGpuModel("Adreno", gpuVendor, renderer)) {
            return detectAdrenoQualitySetting(renderer, numCores, screenSize, version);
        } else if (DeviceQualitySetting.isGpuModel("Mali", gpuVendor, renderer)) {
            return detectMaliQualitySetting(renderer, numCores, screenSize, version);
        } else if (DeviceQualitySetting.isGpuModel("NVIDIA Tegra", gpuVendor, renderer) || DeviceQualitySetting.isGpuModel("ULP GeForce", gpuVendor, renderer)) {
            return detectNvidiaQualitySetting(renderer, numCores, screenSize, version);
        } else if (DeviceQualitySetting.isGpuModel("Vivante", gpuVendor, renderer)) {
            return detectVivanteQualitySettings(renderer, numCores, screenSize, version);
        } else if (DeviceQualitySetting.isGpuModel("VideoCore", gpuVendor, renderer)) {
            return detectVideoCoreQualitySettings(renderer, numCores, screenSize, version);
        } else {
            return fallback(1);
        }
    }

    private static Quality detectPowerVRQualitySetting(String renderer, int numCores, Point screenSize, int version) {
        // A single-core PowerVR device returns tier 0 before any renderer match.
        if(numCores == 1){
            return tier(0);
        }else if (renderer.contains("540") || renderer.contains("544") || renderer.contains("531")) {
            if (numCores >= 4) {
                // Example: 4 or more cores on a 1920x1080 screen gives a longer side of 1920,
                // which is over 1800, so tier 4.
                return maxDim(screenSize) > 1800 ? tier(4) : tier(3);
            }else {
                return maxDim(screenSize) > 1024 ?  tier(3) : tier(2);
            }
        } else if (renderer.contains("Rogue Han")) {
            return estimateTierByCores(numCores, 4, tier(3));
        } else if (renderer.contains("Rogue Hood")) {
            return estimateTierByCores(numCores, 4, tier(3));
        } else if (renderer.contains("G6200")) {
            return estimateTierByCores(numCores, 4, tier(3), 8, tier(5));
        } else if (renderer.contains("G6430")) {
            // A G6430 whose shorter side is in (1080, 1200], such as 1200x1920, uses a table
            // capped at tier 3. Other sizes use tier 5.
            return (minDim(screenSize) > 1080 && minDim(screenSize) <= 1200)
                    ? estimateTierByCores(numCores, 4, tier(3))
                    : estimateTierByCores(numCores, 4, tier(5));
        } else {
            return fallback(2);
        }
    }

    private static Quality detectAdrenoQualitySetting(String renderer, int numCores, Point screenSize, int version) {
        // A single-core Adreno device returns tier 1 before any renderer match.
        if(numCores == 1){
            return tier(1);
        }else if (renderer.contains("225")|| renderer.contains("220") || renderer.contains("305")) {
            return estimateTierByCores(numCores, 2, tier(2), 4, tier(2));
        } else if (renderer.contains("320")) {
            return estimateTierByCores(numCores, 2, tier(2), 4, tier(4));
        } else if (renderer.contains("330") || renderer.contains("405") || renderer.contains("418") ||
                renderer.contains("420") || renderer.contains("430") || renderer.contains("510")) {
            // Example: 4 cores match exactly and give tier 5. With 2 cores, the count is below the
            // first entry, so the result is fallback(4), one tier lower.
            return estimateTierByCores(numCores, 4, tier(5), 6, tier(5), 8, tier(5));
        } else if (renderer.contains("530")) {
            return estimateTierByCores(numCores, 4, tier(6), 8, tier(6));
        } else if (renderer.contains("306")) { 
            return estimateTierByCores(numCores, 4, tier(3));
        } else if (renderer.contains("304")) { 
            return estimateTierByCores(numCores, 4, tier(3));
        } else if (renderer.contains("203")) { 
            return estimateTierByCores(numCores, 4, tier(1));
        } else if (renderer.contains("540")) { 
            return estimateTierByCores(numCores, 8, tier(6));
        } else {
            return fallback(2);
        }
    }

    private static Quality detectMaliQualitySetting(String renderer, int numCores, Point screenSize, int version) {
        // Unlike PowerVR and Adreno, Mali has no single-core shortcut, so 1 core falls through to
        // the tables' below-first-entry rule.
        if (renderer.contains("400")) {
            return estimateTierByCores(numCores, 2, tier(2), 4, tier(4));
        } else if (renderer.contains("604")) {
            return estimateTierByCores(numCores, 2, tier(4));
        } else if (renderer.contains("628")) {
            return estimateTierByCores(numCores, 4, tier(4), 8, tier(5));
        } else if (renderer.contains("760") || renderer.contains("860")) {
            return estimateTierByCores(numCores, 8, tier(5));
        } else if (renderer.contains("880")) {
            return estimateTierByCores(numCores, 4, tier(5), 8, tier(6));
        } else if (renderer.contains("624")) {
            return estimateTierByCores(numCores, 6, tier(4));
        } else if (renderer.contains("450")) {
            return estimateTierByCores(numCores, 4, tier(3), 8, tier(3));
        } else if (renderer.contains("720")) {
            return estimateTierByCores(numCores, 4, tier(2), 8, tier(4));
        } else if (renderer.contains("830")) {
            return estimateTierByCores(numCores, 8, tier(4));
        } else if (renderer.contains("G71")) {
            return estimateTierByCores(numCores, 8, tier(6));
        } else {
            return fallback(2);
        }
    }

    private static Quality detectNvidiaQualitySetting(String renderer, int numCores, Point screenSize, int version) {
        if (renderer.contains("K1-64")) {
            return estimateTierByCores(numCores, 2, tier(6));
        } else if (renderer.contains("K1") || version >= 3) {
            return estimateTierByCores(numCores, 2, tier(5), 4, tier(6));
        } else {
            // A single-core device here gets fallback tier 2.
            if(numCores >= 2) {
                // Larger screens get the lower 2-core tier. Example: 1280x800 with 2 cores gives
                // tier 1. With 3 cores, tier 1 and tier 4 differ, so the result is fallback(1).
                return estimateTierByCores(numCores, 2, maxDim(screenSize) > 1024 ? tier(1) : tier(2), 4, tier(4));
            } else {
                return fallback(2);
            }
        }
    }

    private static Quality detectVivanteQualitySettings(String renderer, int numCores, Point screenSize, int version) {
        if (renderer.contains("GC1000") || renderer.contains("GC2000")) {
            return estimateTierByCores(numCores, 2, tier(1), 4, tier(1));
        } else if (renderer.contains("GC7000UL")) {
            return estimateTierByCores(numCores, 4, tier(2));
        } else {
            return fallback(1);
        }
    }

    private static Quality detectVideoCoreQualitySettings(String renderer, int numCores, Point screenSize, int version) {
        if (renderer.contains("IV HW")) {
            return estimateTierByCores(numCores, 2, tier(2));
        } else {
            return fallback(1);
        }
    }


    /**
     * Marks a tier taken directly from a table as reliable.
     */
    private static Quality tier(int tier) {
        return new Quality(tier);
    }

    /**
     * Marks a tier as a guess through isFallback.
     */
    private static Quality fallback(int tier) {
        return new Quality(tier, true);
    }


    /**
     * Taking the larger side makes the screen checks independent of orientation.
     */
    private static int maxDim(Point size) {
        return Math.max(size.x, size.y);
    }

    private static int minDim(Point size) {
        return Math.min(size.x, size.y);
    }

    private static boolean isGpuModel(String modelName, String vendor, String renderer) {
        // The match is a case-sensitive substring test on either string.
        return vendor.contains(modelName) || renderer.contains(modelName);
    }

    /**
     * Arguments alternate Integer core count and Quality, in ascending core order. An exact core
     * match returns that entry. More cores than an entry remembers it and moves on. Fewer cores
     * than the first entry gives fallback one tier below it, at least 1. A count between two
     * entries keeps their tier if equal, otherwise falls back to the lower tier. Example: table
     * (4, tier 6, 8, tier 6) with 6 cores gives tier 6 unflagged.
     */
    private static Quality estimateTierByCores(int actualCores, Object... sortedCoreStrategies) {
        Common.require(sortedCoreStrategies.length > 0, "points must not be empty");
        Common.require(sortedCoreStrategies.length % 2 == 0, "points must have even number of elements");
        Quality strategy = null;
        for (int i = 0; i < sortedCoreStrategies.length; ) {
            // The casts require each pair to be exactly an Integer then a Quality; any other types
            // fail at runtime.
            int numCores = (int)sortedCoreStrategies[i++];
            Quality nextStrategy = (Quality)sortedCoreStrategies[i++];
            if (actualCores > numCores) {
                strategy =nextStrategy;
                continue;
            } else if (actualCores == numCores) {
                return nextStrategy;
            } else if (strategy == null) {
                return fallback(Math.max(1, nextStrategy.tier - 1)); //一つ下のtierを返す(最低1)
            } else if (strategy.tier == nextStrategy.tier) {
                return nextStrategy;
            } else {
                return  fallback(Math.min(strategy.tier, nextStrategy.tier));//tierが異なる場合は低い方を返す
            }
        }
        // Reached only when actualCores exceeds every listed count, for example 10 cores against
        // (4, 8). The last remembered tier is then returned as a fallback.
        return fallback(strategy != null ? strategy.tier : 1);//コアが見つからない場合は現状の選択結果あるいは最も低いtier
    }


}
