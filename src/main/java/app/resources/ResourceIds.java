/*
 * Holds two fixed integer resource identifiers as public compile-time constants.
 */
package app.resources;

/**
 * 资源id值
 */
public final class ResourceIds {

    public static final int firstId = 0x7f090012;
    public static final int secondId = 0x7f090016;

}
