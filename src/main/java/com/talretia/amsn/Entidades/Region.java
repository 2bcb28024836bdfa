/*
 * One named region of a Local, deserialized inside Local's regions list.
 */
package com.talretia.amsn.Entidades;

public class Region {

    public String name;

    public Region() {
    }

    public String getName() { return name; }
}
