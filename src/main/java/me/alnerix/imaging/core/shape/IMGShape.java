package me.alnerix.imaging.core.shape;

/**
 * Kinds of shape a track draws between its begin and end points.
 */
public enum IMGShape {
    ARROW,
    OVAL,
    RECT
}
