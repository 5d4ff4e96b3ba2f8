/*
 * Stand-in for the GXL library (net.sourceforge.gxl), which no registry serves: only the members this project
 * calls, writing real GXL XML.
 */
package net.sourceforge.gxl;

public class GXLInt extends GXLValue {
    public GXLInt(int value) {
        super("int", Integer.toString(value));
    }
}
