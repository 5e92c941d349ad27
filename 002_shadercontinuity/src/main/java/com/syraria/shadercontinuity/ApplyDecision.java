/*
 * Returns true only for a non-null selectedPack that differs from configuredPack, or equals
 * currentPack while optionsQueued is set, or comes with resetOptions set.
 */
package com.syraria.shadercontinuity;

public final class ApplyDecision {
    private ApplyDecision() {
    }

    public static boolean hasLaterApply(String selectedPack, String configuredPack, String currentPack,
            boolean optionsQueued, boolean resetOptions) {
        return selectedPack != null && (!selectedPack.equals(configuredPack)
                || selectedPack.equals(currentPack) && optionsQueued
                || resetOptions);
    }
}
