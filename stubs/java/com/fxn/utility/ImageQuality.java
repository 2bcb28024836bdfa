// Stand-in for the Pix image picker's ImageQuality.
package com.fxn.utility;

public enum ImageQuality {
    LOW
}
