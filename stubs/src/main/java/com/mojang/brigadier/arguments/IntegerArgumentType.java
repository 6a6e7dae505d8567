// Stand-in for Brigadier's IntegerArgumentType: a bounded integer argument.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

public final class IntegerArgumentType implements ArgumentType<Integer> {
    private static final DynamicCommandExceptionType TOO_SMALL = new DynamicCommandExceptionType(
            v -> new LiteralMessage("Integer must not be less than " + ((Object[]) v)[0] + ", found " + ((Object[]) v)[1]));
    private static final DynamicCommandExceptionType TOO_BIG = new DynamicCommandExceptionType(
            v -> new LiteralMessage("Integer must not be more than " + ((Object[]) v)[0] + ", found " + ((Object[]) v)[1]));
    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    /**
     * Brigadier also has integer() and integer(min), which default the missing bounds to
     * Integer.MIN_VALUE and Integer.MAX_VALUE; only the form with both bounds is here.
     */
    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int result = reader.readInt();
        if (result < minimum || result > maximum) {
            reader.setCursor(start);
            throw (result < minimum ? TOO_SMALL : TOO_BIG).createWithContext(reader,
                    new Object[] {result < minimum ? minimum : maximum, result});
        }
        return result;
    }
}
