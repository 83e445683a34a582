/*
 * Enum with two constants, LOCAL_PYRAMID and NETWORK_PYRAMID, and no other members.
 */
package app.audio;

public enum PyramidMode {
    LOCAL_PYRAMID, NETWORK_PYRAMID
}
