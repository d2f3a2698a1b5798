/*
 * Sets up a byte vector with fixed initialize arguments and a type.
 */
package SolriDor;

class ConfigurationDefaults extends AbstractByteVector {

    public ConfigurationDefaults()
    {
        initialize(10, 4, false);
        type = 3;
    }
}
