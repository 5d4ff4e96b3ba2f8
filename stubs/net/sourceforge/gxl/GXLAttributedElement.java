/*
 * Stand-in for the GXL library (net.sourceforge.gxl), which no registry serves: only the members this project
 * calls, writing real GXL XML.
 */
package net.sourceforge.gxl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An element of a GXL document with its XML attributes, its GXL attributes ("attr") and its child elements. */
public abstract class GXLAttributedElement {
    private final String tag;
    private final String xmlAttributes;
    private final Map<String, GXLValue> attrs = new LinkedHashMap<>();
    private final List<GXLAttributedElement> children = new ArrayList<>();

    /** @param nameValuePairs the XML attributes of the element: name, value, name, value... */
    GXLAttributedElement(String tag, String... nameValuePairs) {
        this.tag = tag;
        StringBuilder attributes = new StringBuilder();
        for (int i = 0; i < nameValuePairs.length; i += 2) {
            attributes.append(' ').append(nameValuePairs[i]).append("=\"").append(escape(nameValuePairs[i + 1])).append('"');
        }
        this.xmlAttributes = attributes.toString();
    }

    public void setAttr(String name, GXLValue value) {
        attrs.put(name, value);
    }

    public void add(GXLAttributedElement child) {
        children.add(child);
    }

    void write(StringBuilder out, String indent) {
        out.append(indent).append('<').append(tag).append(xmlAttributes).append(">\n");
        for (Map.Entry<String, GXLValue> attr : attrs.entrySet()) {
            out.append(indent).append("  <attr name=\"").append(escape(attr.getKey())).append("\">")
                    .append(attr.getValue().toXML()).append("</attr>\n");
        }
        for (GXLAttributedElement child : children) {
            child.write(out, indent + "  ");
        }
        out.append(indent).append("</").append(tag).append(">\n");
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
