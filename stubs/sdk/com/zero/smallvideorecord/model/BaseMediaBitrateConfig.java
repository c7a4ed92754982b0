/*
 * Stand-in for the small-video recorder and compressor (com.zero.smallvideorecord, a fork of
 * mabeijianxi small-video-record), which is not served and needs the camera and FFmpeg: a compression mode.
 */
package com.zero.smallvideorecord.model;

public abstract class BaseMediaBitrateConfig {
}
