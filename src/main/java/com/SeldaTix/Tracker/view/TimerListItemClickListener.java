/*
 * A callback pair for reporting a saved Timer, or a cancel, at a list position.
 */
package com.SeldaTix.Tracker.view;

import com.SeldaTix.Tracker.module.Timer;

public interface TimerListItemClickListener {
    void onSave(int position, Timer timer);
    void onCancel(int position);
}
