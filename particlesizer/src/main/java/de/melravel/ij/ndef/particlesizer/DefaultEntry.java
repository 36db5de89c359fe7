package de.melravel.ij.ndef.particlesizer;

/**
 * Interface to handle default values.
 */
interface DefaultEntry {

    /**
     * Set current default value.
     *
     * @param text Default value to save.
     */
    void set_cur_default_value(String text);

    /**
     * Reset default value to active default value.
     */
    void reset_cur_default_value();
}
