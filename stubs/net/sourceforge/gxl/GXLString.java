/*
 * Stand-in for the GXL library (net.sourceforge.gxl), which no registry serves: only the members this project
 * calls, writing real GXL XML.
 */
package net.sourceforge.gxl;

public class GXLString extends GXLValue {
    public GXLString(String value) {
        super("string", value);
    }
}
