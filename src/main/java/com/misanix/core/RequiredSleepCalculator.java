/*
 * Turns an eligible player count into the number of sleepers needed, using the percentage, minimum
 * and optional maximum from the settings.
 */
package com.misanix.core;

import com.misanix.config.SleepConfig;

/**
 * Computes how many players are required to sleep based on config.
 */
public final class RequiredSleepCalculator {
    public int requiredSleepers(int eligible, SleepConfig.SleepSettings settings) {
        if (eligible <= 0) {
            return 0;
        }

        // Example: 5 eligible at 0.25 gives ceil(1.25) = 2; minimumRequired 1 keeps 2;
        // maximumRequired -1 applies no cap.
        int required = (int) Math.ceil(eligible * settings.requiredPercent);
        required = Math.max(required, settings.minimumRequired);
        if (settings.maximumRequired > 0) {
            required = Math.min(required, settings.maximumRequired);
        }
        // The final cap keeps the result at or below eligible, so a minimum of 3 with 2 players
        // online yields 2. Zero eligible already returned 0, which callers treat as "never skip".
        return Math.min(required, eligible);
    }
}
