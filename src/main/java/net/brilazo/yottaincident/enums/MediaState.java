package net.brilazo.yottaincident.enums;

/**
 * State of a media attachment (Media.state). No state is named by the code yet.
 */
public enum MediaState {
}
