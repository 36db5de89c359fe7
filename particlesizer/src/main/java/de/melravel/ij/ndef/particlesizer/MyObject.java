package de.melravel.ij.ndef.particlesizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Define base object.
 */
abstract class MyObject {
    /**
     * Subclass constructors fill this list with columns. get_objects returns this list itself, not
     * a copy.
     */
    protected List<MyCol> objects = new ArrayList<MyCol>();

    /**
     * Get list of joined component.
     *
     * @return List of joined component.
     */
    public List<MyCol> get_objects() {
        return this.objects;
    }
}
