package tk.galviza.core.helpers;

import java.util.UUID;

public class UUIDTools {
    // Mojang's API gives the UUID as 32 hex digits without dashes
    public static UUID UUIDFromDashlessString(String id) {
        // Unsigned parsing accepts halves with the top bit set; shorter ids throw, and characters
        // past 32 are ignored.
        return new UUID(Long.parseUnsignedLong(id.substring(0, 16), 16), Long.parseUnsignedLong(id.substring(16, 32), 16));
    }
}
