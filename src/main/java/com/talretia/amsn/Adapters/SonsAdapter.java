/*
 * Lists notification sounds that can be picked: the device's default notification tone comes
 * first, then the bundled raw sounds. Each row can preview its sound with a play/pause button and
 * a seek bar, and tapping a title saves that sound as the chosen one. All rows share one
 * MediaPlayer, and currentPlayingPosition and playingHolder record which row owns it. Both are
 * reset when the player is released, either when playback completes or through stopPlayer. While a
 * sound plays, a SeekBarUpdater reposts itself every 100 ms to move the seek bar. Binding gives
 * each row the playing or idle look, so recycled views show the right state.
 */
package com.talretia.amsn.Adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talretia.amsn.R;

import app.core.model.sound.AudioItem;

import java.util.ArrayList;

/**
 * Adapter que gerencia os sons utilizados no aplicativo
 */
public class SonsAdapter extends RecyclerView.Adapter<SonsAdapter.SoundHolder> {

    /**
     * Title of the chosen sound, compared ignoring case with each row's title to pick its colour;
     * it starts from the config argument and is replaced when a title is tapped.
     */
    public String songSelected;
    public SharedPreferences sharedPreferences;
    public ArrayList<AudioItem> audioItems;
    public LayoutInflater inflater;
    public Context c;

    public MediaPlayer mediaPlayer;
    /**
     * Adapter position of the row whose sound is loaded in mediaPlayer, or -1 when no row has one;
     * onClick compares it with the tapped row to decide between toggling and switching.
     */
    public int currentPlayingPosition;
    /**
     * Holder that currently shows the player's state; onBindViewHolder reassigns it when the
     * owning position is bound to a new view, and onViewRecycled clears it.
     */
    public SoundHolder playingHolder;

    public SeekBarUpdater seekBarUpdater;

    public String conf;//chave da configuraçao do som selecionado

    /**
     * config is the title of the sound chosen so far, and conf is the key it is saved under in the
     * SONSCONFIG preferences.
     */
    public SonsAdapter(final Context context, String config, String conf) {

        this.c = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ArrayList<AudioItem> items = new ArrayList<>();

        AudioItem defItem = new AudioItem();
        // The first entry takes its title from the device's default notification ringtone and gets
        // resId -1; onClick plays position 0 through the default URI, never through resId.
        defItem.title = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).getTitle(context);
        defItem.resId = -1;

        items.add(defItem);
        items.add(newItem("Alien", R.raw.alien));
        items.add(newItem("Band intro", R.raw.band_intro));
        items.add(newItem("Cafe in Paris", R.raw.cafe_in_paris));
        items.add(newItem("Contact online", R.raw.contact_online));
        items.add(newItem("Driving bass", R.raw.driving_bass));
        items.add(newItem("Electric guitar", R.raw.electric_guitar));
        items.add(newItem("Gong", R.raw.gong));
        items.add(newItem("Incoming call", R.raw.incoming_call));
        items.add(newItem("Kiss", R.raw.kiss));
        items.add(newItem("Life in redmond", R.raw.life_in_redmond));
        items.add(newItem("New alert", R.raw.new_alert));
        items.add(newItem("New email", R.raw.new_email));
        items.add(newItem("Nudge", R.raw.nudge));
        items.add(newItem("Online", R.raw.online));
        items.add(newItem("Outgoing", R.raw.outgoing));
        items.add(newItem("Outgoing call", R.raw.outgoing_call));
        items.add(newItem("Phone", R.raw.phone));
        items.add(newItem("Piano", R.raw.piano));
        items.add(newItem("Smooth sax", R.raw.smooth_sax));
        items.add(newItem("Type", R.raw.type));
        items.add(newItem("Vimdone", R.raw.vimdone));


        audioItems = items;

        this.songSelected = config;
        this.sharedPreferences = context.getSharedPreferences("SONSCONFIG", Context.MODE_PRIVATE);

        // -1 means no row owns a player yet, so the first tap always takes the switching branch.
        currentPlayingPosition = -1;
        this.conf = conf;
        seekBarUpdater = new SeekBarUpdater();

    }

    private static AudioItem newItem(String title, int resId) {
        AudioItem item = new AudioItem();
        item.title = title;
        item.resId = resId;
        return item;
    }

    /**
     * Each row listens to its own play button and seek bar, but all playback state lives in the
     * adapter's shared fields.
     */
    public class SoundHolder extends RecyclerView.ViewHolder implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

        public ImageView playButton;
        public TextView titleText;
        public SeekBar seekBar;

        public SoundHolder(View view) {
            super(view);

            playButton = view.findViewById(R.id.ivPlayPause);
            playButton.setOnClickListener(this);

            seekBar = view.findViewById(R.id.sbProgress);
            seekBar.setOnSeekBarChangeListener(this);

            titleText = view.findViewById(R.id.txtNome);

        }

        @Override
        public void onClick(View v) {

            // Tapping the row that already owns the player only pauses or resumes it and keeps the
            // same position.
            if (getAdapterPosition() == currentPlayingPosition) {

                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                } else {
                    mediaPlayer.start();
                }


            } else {

                // When switching rows, the previous row is reset to its idle look and its player
                // released before a new one is created, so at most one player exists at a time.
                currentPlayingPosition = getAdapterPosition();
                if (mediaPlayer != null) {
                    if (playingHolder != null) {
                        updateNonPlayingView(playingHolder);
                    }
                    mediaPlayer.release();
                }

                playingHolder = this;
                if (currentPlayingPosition == 0) {
                    startMediaPlayer();
                } else {
                    startMediaPlayer(audioItems.get(currentPlayingPosition).resId);
                }


            }

            // Syncs the seek bar range (milliseconds from getDuration) and the play/pause icon
            // with the player's current state. A sound that could not be prepared leaves no
            // player, so no row owns one and the next tap tries again.
            if (mediaPlayer != null) {
                updatePlayingView();
            } else {
                currentPlayingPosition = -1;
            }

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // SeekBarUpdater's setProgress also fires this callback with fromUser false; seeking
            // only on user drags keeps those ticks from pulling playback back. Progress is in
            // milliseconds, because the max is the duration.
            if (fromUser) {
                mediaPlayer.seekTo(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    @Override
    public SoundHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_sound, null);
        return new SoundHolder(view);
    }

    /**
     * Removes the updater ticks posted on this holder's seek bar, disables the bar and zeroes it,
     * and shows the play icon.
     */
    private void updateNonPlayingView(SoundHolder holder) {
        if (holder != null) {
            if (holder.seekBar != null) {
                holder.seekBar.removeCallbacks(seekBarUpdater);
                holder.seekBar.setEnabled(false);
                holder.seekBar.setProgress(0);
                holder.playButton.setImageResource(R.drawable.ic_play_circle);
            }
        }
    }

    private void updatePlayingView() {
        // Needs playingHolder and mediaPlayer to be non-null. For example, with a 3,000 ms sound
        // at 1,500 ms, the thumb sits halfway.
        playingHolder.seekBar.setMax(mediaPlayer.getDuration());
        playingHolder.seekBar.setProgress(mediaPlayer.getCurrentPosition());
        playingHolder.seekBar.setEnabled(true);

        if (mediaPlayer.isPlaying()) {
            // While playing, the first tick is scheduled here and each tick reposts itself; when
            // paused, any pending tick is removed so the bar freezes.
            playingHolder.seekBar.postDelayed(seekBarUpdater, 100);
            playingHolder.playButton.setImageResource(R.drawable.ic_pause_circle_filled_black_24dp);
        } else {
            playingHolder.seekBar.removeCallbacks(seekBarUpdater);
            playingHolder.playButton.setImageResource(R.drawable.ic_play_circle);
        }

    }

    @Override
    public void onBindViewHolder(final SoundHolder holder, int position) {

        // Saves the title under conf, makes it songSelected, and rebinds every row so the previous
        // choice goes back to grey; the lambda captures the position from bind time.
        holder.titleText.setOnClickListener(v -> {
            sharedPreferences.edit().putString(conf, audioItems.get(position).title).apply();
            holder.titleText.setTextColor(c.getResources().getColor(R.color.text_dark));
            songSelected = audioItems.get(position).title;
            notifyDataSetChanged();
        });

        // Selection is tracked by title, not position: a row whose title matches songSelected
        // ignoring case is drawn dark, and the others are grey.
        boolean selected = songSelected.equalsIgnoreCase(audioItems.get(position).title);
        holder.titleText.setTextColor(selected ? c.getResources().getColor(R.color.text_dark) : Color.parseColor("#808080"));

        holder.titleText.setText(audioItems.get(position).title);


        // When the owning position is bound again, for example after scrolling back, playingHolder
        // moves to this new view.
        if (position == currentPlayingPosition) {

            playingHolder = holder;
            updatePlayingView();
        } else {

            updateNonPlayingView(holder);

        }

    }

    @Override
    public int getItemCount() {
        return audioItems.size();
    }

    /**
     * Does nothing when no player exists; otherwise the playing row is reset and the player freed.
     */
    public void stopPlayer() {
        if (mediaPlayer != null) {
            releaseMediaPlayer();
        }
    }

    /**
     * Needs mediaPlayer to be non-null. It also runs from the completion listener, so a sound that
     * plays to the end returns its row to idle and frees the player.
     */
    private void releaseMediaPlayer() {
        if (playingHolder != null) {
            updateNonPlayingView(playingHolder);
        }
        mediaPlayer.release();
        mediaPlayer = null;
        currentPlayingPosition = -1;
    }

    /**
     * Stops rescheduling once the holder or the player has been cleared, so the loop ends after a
     * release or a recycle.
     */
    public class SeekBarUpdater implements Runnable {

        @Override
        public void run() {

            if (playingHolder != null) {
                if (mediaPlayer != null) {
                    playingHolder.seekBar.setProgress(mediaPlayer.getCurrentPosition());
                    playingHolder.seekBar.postDelayed(this, 100);
                }
            }

        }
    }

    private void startMediaPlayer() {
        // MediaPlayer.create returns null when the source can't be prepared; onClick then finds no
        // player and resets currentPlayingPosition.
        mediaPlayer = MediaPlayer.create(c, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(mp -> releaseMediaPlayer());
            mediaPlayer.start();
        }
    }

    /**
     * Same as the overload above, but for a bundled raw resource id.
     */
    private void startMediaPlayer(int res) {
        mediaPlayer = MediaPlayer.create(c, res);
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(mp -> releaseMediaPlayer());
            mediaPlayer.start();
        }
    }

    @Override
    public void onViewRecycled(SoundHolder holder) {
        super.onViewRecycled(holder);

        // When the owning row's view is recycled, its updater ticks stop and the holder reference
        // is dropped, so no tick writes into a view reused for another position; the sound itself
        // keeps playing.
        if (currentPlayingPosition == holder.getAdapterPosition()) {
            updateNonPlayingView(playingHolder);
            playingHolder = null;
        }
    }
}
