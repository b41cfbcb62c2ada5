package me.alnerix.imaging.core;

/**
 * What a touch on the image does: NONE only selects and moves existing shapes, SHAPE also draws
 * new ones.
 */
public enum IMGMode {
    NONE,
    SHAPE
}
