/*
 * A source that hands out an InputStream to read from.
 */
package SolriDor;

import java.io.InputStream;

interface InputPort {
    InputStream getInputStream();
}
