/*
 * Stand-in for the GXL library (net.sourceforge.gxl), which no registry serves: only the members this project
 * calls, writing real GXL XML.
 */
package net.sourceforge.gxl;

/** An attribute value: written as an element named after its type, holding the value. */
public abstract class GXLValue {
    private final String type;
    private final String value;

    GXLValue(String type, String value) {
        this.type = type;
        this.value = value;
    }

    String toXML() {
        return "<" + type + ">" + GXLAttributedElement.escape(value) + "</" + type + ">";
    }
}
