// Stand-in for Brigadier's Message: only the members Hoarfrost and the host use.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
