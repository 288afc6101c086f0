/* Stand-in of the Hytale server API, written for this project from its calls; a real server provides this class. */
package com.hypixel.hytale.server.core.modules.time;

import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.time.LocalDate;
import java.time.LocalDateTime;

/** A world's time of day; new worlds start at noon. */
public final class WorldTimeResource {
    public static final double HOURS_PER_DAY = 24.0;
    private static final ResourceType<WorldTimeResource> TYPE = new ResourceType<>(WorldTimeResource::new);
    private volatile LocalDateTime gameDateTime = LocalDate.of(1, 1, 1).atTime(12, 0);

    public static ResourceType<WorldTimeResource> getResourceType() {
        return TYPE;
    }

    /** dayTime is the share of the day gone since midnight, 0.5 being noon. */
    public void setDayTime(double dayTime, World world, Store<EntityStore> store) {
        gameDateTime = gameDateTime.toLocalDate().atStartOfDay().plusSeconds(Math.round(dayTime * 86400));
    }

    public LocalDateTime getGameDateTime() {
        return gameDateTime;
    }
}
