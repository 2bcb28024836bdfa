/*
 * Pairs a display title with an int resource id for a sound.
 */
package app.core.model.sound;

public class AudioItem {
    public String title;
    public int resId;
}
