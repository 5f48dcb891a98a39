package com.galnotro.maa.zoom.customizedmeetingui;

/**
 * The kind of listener a BaseCallback fans meeting events out to.
 */
public interface BaseEvent {
}
