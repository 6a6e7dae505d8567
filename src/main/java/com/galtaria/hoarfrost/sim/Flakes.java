package com.galtaria.hoarfrost.sim;

/**
 * The particle pool shared by SnowSimulation and FlakeRenderer: one slot a particle in parallel
 * arrays. Kind 0 marks a free slot. Removing a flake moves no other, so callers may remove while
 * they loop over the slots.
 */
public final class Flakes {
    public final byte[] kind;
    public final double[] x, y, z, prevX, prevY, prevZ;
    public final float[] vx, vy, vz, size, fall, sway, swing, phase, spin, prevSpin, spinRate, alpha, life, span;
    public final byte[] shape;
    public final int[] light;

    /** Free slots, used as a stack, lowest slot on top. */
    private final int[] free;
    private int freeCount;
    private int count;
    private int highWater;

    public Flakes(int capacity) {
        kind = new byte[capacity];
        x = new double[capacity];
        y = new double[capacity];
        z = new double[capacity];
        prevX = new double[capacity];
        prevY = new double[capacity];
        prevZ = new double[capacity];
        vx = new float[capacity];
        vy = new float[capacity];
        vz = new float[capacity];
        size = new float[capacity];
        fall = new float[capacity];
        sway = new float[capacity];
        swing = new float[capacity];
        phase = new float[capacity];
        spin = new float[capacity];
        prevSpin = new float[capacity];
        spinRate = new float[capacity];
        alpha = new float[capacity];
        life = new float[capacity];
        span = new float[capacity];
        shape = new byte[capacity];
        light = new int[capacity];
        free = new int[capacity];
        for (int i = 0; i < capacity; i++) free[i] = capacity - 1 - i;
        freeCount = capacity;
    }

    /**
     * Takes a free slot for a new particle at the position, with no motion, alpha 0 and life -1
     * (no countdown). Returns the slot, or -1 when the pool is full.
     */
    public int add(byte type, double px, double py, double pz) {
        if (freeCount == 0) return -1;
        int i = free[--freeCount];
        kind[i] = type;
        x[i] = prevX[i] = px;
        y[i] = prevY[i] = py;
        z[i] = prevZ[i] = pz;
        vx[i] = vy[i] = vz[i] = 0f;
        size[i] = fall[i] = sway[i] = swing[i] = phase[i] = 0f;
        spin[i] = prevSpin[i] = spinRate[i] = 0f;
        alpha[i] = 0f;
        life[i] = -1f;
        span[i] = 0f;
        shape[i] = 0;
        light[i] = 0;
        count++;
        if (i >= highWater) highWater = i + 1;
        return i;
    }

    /** Frees the slot; no other flake moves. */
    public void remove(int i) {
        if (kind[i] == 0) return;
        kind[i] = 0;
        free[freeCount++] = i;
        count--;
        while (highWater > 0 && kind[highWater - 1] == 0) highWater--;
    }

    public int count() {
        return count;
    }

    public int count(byte type) {
        int n = 0;
        for (int i = 0; i < highWater; i++) {
            if (kind[i] == type) n++;
        }
        return n;
    }

    /** One past the highest slot in use. */
    public int highWater() {
        return highWater;
    }
}
