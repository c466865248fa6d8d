/*
 * Builds the common config specification once, in a static initializer, and exposes each option as
 * a public handle. Options are grouped into combat, navigation, performance, raycast, environment,
 * stability and diagnostics sections by push and pop pairs, and each section becomes a table in
 * the config file. SPEC is built last, after every handle is defined, and FullImmersion registers
 * it.
 */
package com.drarezo.fullimmersion;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class FullImmersionConfig {
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue PLAYER_MELEE;
    public static final ModConfigSpec.BooleanValue MOB_MELEE;
    /**
     * Declared with the combat flags but defined under the navigation section, so its key is
     * navigation.mobPortalPursuit.
     */
    public static final ModConfigSpec.BooleanValue MOB_PURSUIT;
    public static final ModConfigSpec.BooleanValue RANGED_TARGETING;
    public static final ModConfigSpec.IntValue MAX_PORTAL_DEPTH;
    public static final ModConfigSpec.IntValue AI_SCAN_INTERVAL;
    public static final ModConfigSpec.DoubleValue AI_PORTAL_RANGE;
    public static final ModConfigSpec.IntValue PORTAL_CHUNK_LOADING_RADIUS_CAP;
    public static final ModConfigSpec.IntValue PORTAL_DISCOVERY_RANGE_CHUNKS;
    public static final ModConfigSpec.IntValue PARTICLE_VISIBILITY_RANGE;
    public static final ModConfigSpec.IntValue SPAWN_CHUNK_RADIUS;
    public static final ModConfigSpec.BooleanValue FLUID_FLOW;
    public static final ModConfigSpec.IntValue KEEPALIVE_TIMEOUT_SECONDS;
    public static final ModConfigSpec.IntValue READ_TIMEOUT_SECONDS;
    public static final ModConfigSpec.BooleanValue SUPPRESS_LOCAL_READ_TIMEOUTS;
    public static final ModConfigSpec.BooleanValue DIAGNOSTIC_LOGGING;

    static {
        // Each push is closed by a pop before the next section starts; an unbalanced pair would
        // nest the following keys inside the previous section.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        builder.push("combat");
        PLAYER_MELEE = builder
                .comment("Allow players to attack entities through portals.")
                .define("playerMeleeThroughPortals", true);
        MOB_MELEE = builder
                .comment("Allow hostile mobs to make melee attacks through portals.")
                .define("mobMeleeThroughPortals", true);
        RANGED_TARGETING = builder
                .comment("Allow ranged mobs to acquire and fire at targets through portals.")
                .define("rangedTargetingThroughPortals", true);
        builder.pop();

        builder.push("navigation");
        MOB_PURSUIT = builder
                .comment("Allow hostile mobs to pursue players through usable portals.")
                .define("mobPortalPursuit", true);
        // The arguments after the key are the default, minimum and maximum. The default of 10 is
        // also the minimum, so scans can only be made less frequent.
        AI_SCAN_INTERVAL = builder
                .comment("Ticks between portal-awareness scans for each mob.")
                .defineInRange("aiScanIntervalTicks", 10, 10, 100);
        AI_PORTAL_RANGE = builder
                .comment("Maximum route distance considered by portal-aware mobs.")
                .defineInRange("aiPortalRange", 32.0, 4.0, 128.0);
        builder.pop();

        builder.push("performance");
        // The loading cap and discovery range share bounds of 2 to 32 chunks, and discovery
        // defaults to twice the cap, 8 against 4.
        PORTAL_CHUNK_LOADING_RADIUS_CAP = builder
                .comment("Maximum chunk-loading radius requested by ordinary portals. Lower values sharply reduce remote chunk ticking, autosave work, and entity spawning. True Immersion will never raise a lower Immersive Portals setting.")
                .defineInRange("portalChunkLoadingRadiusCap", 4, 2, 32);
        PORTAL_DISCOVERY_RANGE_CHUNKS = builder
                .comment("Maximum distance in chunks at which a player activates portal destination chunk loading. Portals farther away remain inert unless another player or a real chunk loader keeps the destination active.")
                .defineInRange("portalDiscoveryRangeChunks", 8, 2, 32);
        PARTICLE_VISIBILITY_RANGE = builder
                .comment("Maximum apparent distance in blocks for particles viewed through a portal. This does not load chunks.")
                .defineInRange("portalParticleVisibilityRange", 128, 16, 512);
        // The maximum of 11 equals the vanilla radius named in the comment, so this option can
        // only shrink the spawn ticket, never enlarge it.
        SPAWN_CHUNK_RADIUS = builder
                .comment("Radius of the permanent vanilla Overworld spawn ticket. Vanilla uses 11, which retains 2209 chunk holders even with no players online. A radius of 3 retains a compact spawn region and approximately 961 holders.")
                .defineInRange("spawnChunkRadius", 3, 2, 11);
        builder.pop();

        builder.push("raycast");
        // A minimum of 1 means a ray may always traverse at least one portal.
        MAX_PORTAL_DEPTH = builder
                .comment("Maximum number of portals a single interaction ray may traverse.")
                .defineInRange("maxPortalDepth", 4, 1, 16);
        builder.pop();

        builder.push("environment");
        FLUID_FLOW = builder
                .comment("Allow ordinary water and lava to continue flowing through portals when the destination dimension permits that fluid.")
                .define("fluidFlowThroughPortals", true);
        builder.pop();

        builder.push("stability");
        // Both timeouts default to 120 seconds, and their minimums equal the vanilla values of 15
        // and 30, so they can only lengthen the timeouts.
        KEEPALIVE_TIMEOUT_SECONDS = builder
                .comment("Server-side keepalive timeout in seconds. Vanilla is 15. This does not fix tick stalls; it only prevents brief local-server freezes from immediately disconnecting players while the real stall source is profiled.")
                .defineInRange("keepaliveTimeoutSeconds", 120, 15, 600);
        READ_TIMEOUT_SECONDS = builder
                .comment("Netty read timeout in seconds for Minecraft client/server channels. Vanilla is 30. Increasing this prevents local modpack stalls from closing the network channel while the game is still recovering.")
                .defineInRange("readTimeoutSeconds", 120, 30, 600);
        SUPPRESS_LOCAL_READ_TIMEOUTS = builder
                .comment("Suppress Netty read-timeout disconnects for local/loopback connections. This is intended for heavy single-player or localhost modpack testing where long recipe reloads, dimension work, or profiling stalls can otherwise kick the only player before the server recovers.")
                .define("suppressLocalReadTimeouts", true);
        builder.pop();

        builder.push("diagnostics");
        // This is the only switch that defaults to false, so diagnostic logging stays off unless
        // someone enables it.
        DIAGNOSTIC_LOGGING = builder
                .comment("Log concise server-side portal ray diagnostics. Intended for troubleshooting only.")
                .define("diagnosticLogging", false);
        builder.pop();

        // Built only after all defines; the handles hold no file values until this spec is
        // registered and its file loaded.
        SPEC = builder.build();
    }

    private FullImmersionConfig() {
    }
}
