// Plain stand-in for Minecraft 1.21.1's StreamCodec, written from this mod's calls.
package net.minecraft.network.codec;

import java.util.function.BiConsumer;
import java.util.function.Function;

public interface StreamCodec<B, V> {
    void encode(B buffer, V value);
    V decode(B buffer);

    static <B, V> StreamCodec<B, V> of(BiConsumer<B, V> encoder, Function<B, V> decoder) {
        return new StreamCodec<>() {
            public void encode(B buffer, V value) { encoder.accept(buffer, value); }
            public V decode(B buffer) { return decoder.apply(buffer); }
        };
    }

    // Writes nothing and always reads back the one value.
    static <B, V> StreamCodec<B, V> unit(V value) { return of((b, v) -> {}, b -> value); }
}
