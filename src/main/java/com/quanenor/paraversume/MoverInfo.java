/*
 * Mutable record of a mover's position, rotation, step value and target, with ox, oy and orot
 * alongside.
 */
package com.quanenor.paraversume;

import com.quanenor.paraversume.targets.Target;

public class MoverInfo {
    public int x;
    public int y;
    public float r;
    public float stepper;
    public Target target;
    public float orot;
    public int ox;
    public int oy;
}
