/*
 * A named place and its regions, filled by Firestore's toObject, which needs the public empty
 * constructor.
 */
package com.talretia.amsn.Entidades;

import java.util.ArrayList;
import java.util.List;

public class Local {

    public String name;
    public List<Region> regions = new ArrayList<>();

    public Local() {
    }

    public String getName() { return name; }
    public List<Region> getRegions() { return regions; }
}
