/*
 * Plain record of one keyed value that ramps from startValue to endValue across the levels
 * fromLevel to toLevel, read by Spell.applyConfig.
 */
package app.gl;

//config system
public class ConfigEntry {
    public int fromLevel;
    public int toLevel;
    public int startValue;
    public int endValue;
    public String key;
}
