/*
 * Single-method contract for writing data out from string parameters; it may throw IOException.
 */
package com.ixlatec.team.sport.backup;

import java.io.IOException;

public interface DataExporter {

   void export(String[] params) throws IOException;
}
