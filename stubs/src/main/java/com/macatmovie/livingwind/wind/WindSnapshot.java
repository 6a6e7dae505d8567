// Stand-in for Living Wind's WindSnapshot (com.macatmovie.livingwind.wind): a level's wind at one moment.
package com.macatmovie.livingwind.wind;

/** directionDegrees: where the wind blows to, as a yaw (0 towards +z, 90 towards -x). */
public record WindSnapshot(float strength, float directionDegrees) { }
