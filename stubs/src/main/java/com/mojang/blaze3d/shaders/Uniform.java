// Stand-in for Blaze3D's Uniform (com.mojang.blaze3d.shaders): keeps the values set and counts uploads.
package com.mojang.blaze3d.shaders;

import java.util.Arrays;

public class Uniform {
    private final String name;
    private final float[] values;
    private int uploads;

    public Uniform(String name, int count) {
        this.name = name;
        this.values = new float[count];
    }

    public String getName() { return name; }

    public void set(float x, float y, float z) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
    }

    public void set(float[] v) { System.arraycopy(v, 0, values, 0, Math.min(v.length, values.length)); }

    /**
     * Only counts calls, unlike the game's Uniform, which sends the values to GL here.
     */
    public void upload() { uploads++; }

    public float[] values() { return values.clone(); }

    public int uploads() { return uploads; }

    @Override
    public String toString() { return name + Arrays.toString(values); }
}
