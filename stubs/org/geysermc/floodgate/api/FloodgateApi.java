// Stand-in for the Floodgate API (org.geysermc.floodgate.api.FloodgateApi), which is not served by
// any registry reachable here. It holds only the members BelriRex calls and answers from the UUID
// the way Floodgate forms Bedrock UUIDs: the upper 64 bits are zero.
package org.geysermc.floodgate.api;

import java.util.UUID;

public final class FloodgateApi {

    private static final FloodgateApi INSTANCE = new FloodgateApi();

    private FloodgateApi() {
    }

    public static FloodgateApi getInstance() {
        return INSTANCE;
    }

    /** True for a Bedrock player's UUID, whose most significant 64 bits are zero. */
    public boolean isFloodgatePlayer(UUID uuid) {
        return uuid != null && uuid.getMostSignificantBits() == 0L;
    }
}
