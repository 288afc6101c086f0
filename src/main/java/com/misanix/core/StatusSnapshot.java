/*
 * Immutable set of counts returned by SleepManager.getStatus and stored as the last announced
 * progress.
 */
package com.misanix.core;

public final class StatusSnapshot {
    public final int eligible;
    public final int sleeping;
    public final int required;
    /**
     * Rounded whole percent of eligible players asleep, 0 when none are eligible.
     */
    public final int percentSleeping;
    public final boolean perWorld;

    public StatusSnapshot(int eligible, int sleeping, int required, int percentSleeping, boolean perWorld) {
        this.eligible = eligible;
        this.sleeping = sleeping;
        this.required = required;
        this.percentSleeping = percentSleeping;
        this.perWorld = perWorld;
    }
}
