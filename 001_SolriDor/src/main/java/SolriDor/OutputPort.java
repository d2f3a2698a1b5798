/*
 * Supplies the output stream that a pipeline task writes to.
 */
package SolriDor;

import java.io.OutputStream;

interface OutputPort {
    OutputStream getOutputStream();
}
