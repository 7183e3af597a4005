package org.libsdl.app;

import java.util.ArrayList;

/**
 * Plain holder with public fields and no checks; axes and hats start as null.
 */
public final class SDLJoystick {
    public int device_id;
    public String name;
    public String desc;
    public ArrayList axes;
    public ArrayList hats;
}
