/*
 * Watches the chat text field for two things. Whenever the text contains a YouTube host, it asks
 * TelaConversaMSN for a link preview, and otherwise hides the preview card. After each change it
 * reports typing: the first change since the last reset sends a true status, and each change
 * replaces the Timer with one that runs ResetTypingTask, which clears typingActive and sends
 * false.
 */
package com.talretia.amsn;

import app.util.Helpers;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.Timer;

public class TypingWatcher implements TextWatcher {
    final TelaConversaMSN activity;
    final EditText text;
    public boolean typingActive;
    public Timer resetTimer;

    public TypingWatcher(TelaConversaMSN activity, EditText text) {
        this.activity = activity;
        this.text = text;
        resetTimer = new Timer();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, int start, int before, int count) {
        if (s.toString().contains("youtu.be") || s.toString().contains("youtube.com")) {
            // The preview is requested for the first URL findUrls returns, again on every change
            // while the host text stays present.
            final String video = Helpers.Common.findUrls(s.toString()).get(0);
            TelaConversaMSN.forwardYoutubePreview(
                    this.activity,
                    video
            );
        } else {
            activity.findViewById(R.id.ccYoutubeExample).setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Typing stops being reported 900 ms after the last change
        resetTimer.cancel();
        // A cancelled Timer cannot schedule again, so each change creates a new one.
        resetTimer = new Timer();
        resetTimer.schedule(new ResetTypingTask(this), 900);
        if (!typingActive) {
            typingActive = true;
            activity.sendTypingStatus(true);
        }
        text.removeTextChangedListener(this);
        text.addTextChangedListener(this);
    }

}
