// Stand-in for the Pix image picker's Options.
package com.fxn.pix;

import com.fxn.utility.ImageQuality;

import java.io.Serializable;
import java.util.ArrayList;

public class Options implements Serializable {
    public int requestCode;
    public int count = 1;
    public boolean frontfacing;
    public ImageQuality imageQuality = ImageQuality.LOW;
    public ArrayList<String> preSelectedUrls = new ArrayList<>();
    public int screenOrientation = -1;
    public String path = "Pix/Images";

    public static Options init() {
        return new Options();
    }

    public Options setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public Options setCount(int count) {
        this.count = count;
        return this;
    }

    public Options setFrontfacing(boolean frontfacing) {
        this.frontfacing = frontfacing;
        return this;
    }

    public Options setImageQuality(ImageQuality imageQuality) {
        this.imageQuality = imageQuality;
        return this;
    }

    public Options setPreSelectedUrls(ArrayList<String> preSelectedUrls) {
        this.preSelectedUrls = preSelectedUrls;
        return this;
    }

    public Options setScreenOrientation(int screenOrientation) {
        this.screenOrientation = screenOrientation;
        return this;
    }

    public Options setPath(String path) {
        this.path = path;
        return this;
    }
}
