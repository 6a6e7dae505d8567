// Stand-in for Blaze3D's FogShape (com.mojang.blaze3d.shaders).
package com.mojang.blaze3d.shaders;

public enum FogShape { SPHERE, CYLINDER }
