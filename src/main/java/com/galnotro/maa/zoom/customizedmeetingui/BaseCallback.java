package com.galnotro.maa.zoom.customizedmeetingui;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app-side listeners of one kind of meeting event. A subclass registers itself with the
 * SDK in init and hands every SDK event to each listener in callbacks.
 */
public abstract class BaseCallback<T extends BaseEvent> {

    protected List<T> callbacks = new ArrayList<>();

    protected abstract void init();
}
