/*
 * Stand-in for the GXL library (net.sourceforge.gxl), which no registry serves: only the members this project
 * calls, writing real GXL XML.
 */
package net.sourceforge.gxl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class GXLDocument {
    private final GXLGXL documentElement = new GXLGXL();

    public GXLGXL getDocumentElement() {
        return documentElement;
    }

    public void write(File file) throws IOException {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        documentElement.write(out, "");
        Files.writeString(file.toPath(), out);
    }
}
