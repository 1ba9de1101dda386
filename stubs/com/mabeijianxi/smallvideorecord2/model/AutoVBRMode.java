package com.mabeijianxi.smallvideorecord2.model;

/**
 * Stand-in for the small-video recorder library (not served): the H.264 rate mode; the stand-in re-encodes nothing.
 */
public class AutoVBRMode {
}
