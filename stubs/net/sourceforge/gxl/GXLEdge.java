/*
 * Stand-in for the GXL library (net.sourceforge.gxl), which no registry serves: only the members this project
 * calls, writing real GXL XML.
 */
package net.sourceforge.gxl;

public class GXLEdge extends GXLAttributedElement {
    public GXLEdge(String fromId, String toId) {
        super("edge", "from", fromId, "to", toId);
    }
}
