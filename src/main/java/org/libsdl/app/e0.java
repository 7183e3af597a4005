package org.libsdl.app;

import java.util.ArrayList;

/**
 * Plain holder with public fields and no checks; d and e start as null.
 */
public final class e0 {
    public int a;
    public String b;
    public String c;
    public ArrayList d;
    public ArrayList e;
}
