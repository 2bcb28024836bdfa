/*
 * Timer task run 900 ms after the last edit: it clears the watcher's typing flag and sends a
 * stop-typing event to the friend.
 */
package com.talretia.amsn;

import java.util.TimerTask;

public class TypingStopTask extends TimerTask {

    public final TelaConversa.TypingWatcher watcher;

    public TypingStopTask(TelaConversa.TypingWatcher typingWatcher) {
        super();
        this.watcher = typingWatcher;
    }

    @Override
    public void run() {
        watcher.typing = false;
        watcher.telaConversa.sendTypingStatus(false);
    }
}
