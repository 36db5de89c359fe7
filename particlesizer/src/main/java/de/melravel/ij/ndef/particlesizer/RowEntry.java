/*
 * Describes a row by pref name, name, value and MyCol list.
 */
package de.melravel.ij.ndef.particlesizer;

import java.util.List;

interface RowEntry {
    String get_pref_name();
    String get_name();
    List<MyCol> get_objects();
    String get_value();
}
