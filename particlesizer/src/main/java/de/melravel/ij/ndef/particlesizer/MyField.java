package de.melravel.ij.ndef.particlesizer;

import java.awt.Color;

/**
 * Create new base field object.
 */
abstract class MyField extends MyObject implements DefaultEntry {
    /**
     * Subclasses assign name and pref_name in their constructors; this class never sets them.
     */
    protected String name;
    protected String pref_name;

    /**
     * pref_name is the key used for the preference file, kept separate from the label text in
     * name.
     */
    public String get_pref_name() {
        return pref_name;
    }

    public String get_name() {
        return name;
    }

    /**
     * Get set value from field object.
     * @return Value in field object.
     */
    public abstract String get_value();

    /**
     * Set value for field object.
     *
     * @param text Value to set into field.
     */
    public abstract void set_value(String text);

    /**
     * Set color for field object.
     *
     * @param color Color to set.
     */
    public abstract void set_color(Color color);

    /**
     * Check if value set in field should be counted as default.
     */
    public abstract void check_default();

}
