// Plain stand-in for Mojang Brigadier's CommandDispatcher, written from this mod's calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.put(command.getLiteral(), command);
        return command;
    }

    // Walks the words of input through the registered literals and runs the last one's command.
    public int execute(String input, S source) {
        Map<String, LiteralArgumentBuilder<S>> level = roots;
        LiteralArgumentBuilder<S> node = null;
        for (String word : input.trim().split("\\s+")) {
            node = level.get(word);
            if (node == null || !node.getRequirement().test(source)) throw new IllegalArgumentException("Unknown or incomplete command: " + input);
            level = node.getChildren();
        }
        if (node == null || node.getCommand() == null) throw new IllegalArgumentException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source));
    }
}
