// Stand-in for NeoForge's IQuadTransformer: vertex layout of baked quad data (8 ints per vertex, block format).
package net.neoforged.neoforge.client.model;

public interface IQuadTransformer {
    int STRIDE = 8;
    int POSITION = 0;
    int UV0 = 4;
}
