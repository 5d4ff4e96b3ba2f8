/*
 * Stand-in for the GXL library (net.sourceforge.gxl), which no registry serves: only the members this project
 * calls, writing real GXL XML.
 */
package net.sourceforge.gxl;

/** The root element of a GXL document. */
public class GXLGXL extends GXLAttributedElement {
    GXLGXL() {
        super("gxl");
    }
}
