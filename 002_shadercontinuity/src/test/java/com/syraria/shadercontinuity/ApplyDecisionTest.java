package com.syraria.shadercontinuity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ApplyDecisionTest {
    @Test
    void laterApplyFollowsOnlyAChangedPackQueuedOptionsOnTheCurrentPackOrAReset() {
        assertFalse(ApplyDecision.hasLaterApply(null, "Dawn", "Dawn", true, true));
        assertTrue(ApplyDecision.hasLaterApply("Dusk", "Dawn", "Dawn", false, false));
        assertTrue(ApplyDecision.hasLaterApply("Dusk", null, null, false, false));
        assertFalse(ApplyDecision.hasLaterApply("Dawn", "Dawn", "Dawn", false, false));
        assertTrue(ApplyDecision.hasLaterApply("Dawn", "Dawn", "Dawn", true, false));
        assertFalse(ApplyDecision.hasLaterApply("Dawn", "Dawn", "Dusk", true, false));
        assertTrue(ApplyDecision.hasLaterApply("Dawn", "Dawn", "Dusk", false, true));
    }
}
