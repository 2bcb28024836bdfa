/*
 * Runs on TypingWatcher's timer after typing pauses, clearing its typingActive flag and sending a
 * false typing status.
 */
package com.talretia.amsn;

import java.util.TimerTask;

public class ResetTypingTask extends TimerTask {

    private final TypingWatcher watcher;

    public ResetTypingTask(TypingWatcher typingWatcher) {
        super();
        watcher = typingWatcher;
    }

    @Override
    public void run() {
        watcher.typingActive = false;
        watcher.activity.sendTypingStatus(false);
    }
}
