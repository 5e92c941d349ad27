/*
 * Returns true only for a non-null nativeCause that differs from nativeCurrent, or equals
 * settingCurrent while nativeOnly is set, or comes with force set.
 */
package com.syraria.shadercontinuity;

public final class ApplyDecision {
    private ApplyDecision() {
    }

    public static boolean hasLaterApply(String nativeCause, String nativeCurrent, String settingCurrent,
            boolean nativeOnly, boolean force) {
        return nativeCause != null && (!nativeCause.equals(nativeCurrent)
                || nativeCause.equals(settingCurrent) && nativeOnly
                || force);
    }
}
