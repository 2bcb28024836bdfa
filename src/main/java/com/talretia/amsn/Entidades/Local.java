package com.talretia.amsn.Entidades;

import java.util.ArrayList;
import java.util.List;

public class Local {

    public List<Region> regions = new ArrayList<>();

    public Local() {
    }

    public List<Region> getRegions() { return regions; }
}
