package com.lanratra.wheel.widget;

/**
 * Wheel changed listener interface.
 * <p>The onChanged() method is called when the current wheel position changes.
 */
public interface OnWheelChangedListener {
    /**
     * oldValue and newValue are the positions before and after the change.
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
