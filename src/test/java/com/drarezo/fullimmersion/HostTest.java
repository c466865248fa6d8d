package com.drarezo.fullimmersion;

import net.neoforged.fml.loading.Host;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/** Tests that run the mod in the stand-in host share one host (the mod's state is static) and an empty scene. */
abstract class HostTest {
    @BeforeAll
    static void startHost() {
        Host.start(true);
    }

    @BeforeEach
    void emptyScene() {
        Host.reset();
    }
}
