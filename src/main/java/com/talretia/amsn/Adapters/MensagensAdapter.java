/*
 * Shows the messages of one conversation in a RecyclerView, with a different layout for each
 * message kind. getItemViewType returns the message's tipo, and onCreateViewHolder picks the
 * matching layout and holder. onBindViewHolder sets the shared calendar to the message time, then
 * calls bindDataDrawable for time, status, alignment and bubble colour, and then a binder for that
 * kind, which decodes the message string into an entity such as AudioMessage or FotoMessage. Voice
 * and audio rows share one MediaPlayer; currentPlayingPosition, playingHolder and seekBarUpdater
 * follow the single row that is playing. add, remove and the clear methods keep the list and that
 * position in step, and add also saves each message to the local database on a background thread.
 */
package com.talretia.amsn.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import app.util.Helpers;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.talretia.amsn.Database.Banco;
import com.talretia.amsn.Entidades.AudioMessage;
import com.talretia.amsn.Entidades.FotoMessage;
import com.talretia.amsn.Entidades.Mensagens;
import com.talretia.amsn.Entidades.VideoMessage;
import com.talretia.amsn.Entidades.VoiceMessage;
import com.talretia.amsn.Entidades.YoutubeContent;
import com.talretia.amsn.R;
import com.talretia.amsn.Utils.ImageUtils;
import com.talretia.amsn.VisualizarImagem;

import app.core.data.dao.MensagensDao;
import app.entity.FileMessage;
import app.entity.Wink;
import com.bumptech.glide.Glide;

import es.dmoral.toasty.Toasty;

import jp.wasabeef.glide.transformations.BlurTransformation;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

/**
 * The adapter keeps the list it was given rather than a copy, so add, remove, clear and
 * clearNoReceived change the caller's list as well, and getList returns that same object.
 */
public class MensagensAdapter extends RecyclerView.Adapter<MensagensAdapter.MessageHolder>
{
	/**
	 * Each constant must equal a tipo stored in Mensagens, because getItemViewType returns the
	 * tipo unchanged. The switches in onCreateViewHolder and onBindViewHolder must list the same
	 * values, so that each holder is cast to the class it was created as.
	 */
	public static final int MENSAGEM_DE_TEXTO = 508;
	public static final int MENSAGEM_DE_VOZ_PERSONALIZADA = 843;
	public static final int MENSAGEM_DE_IMAGEM = 840;
	public static final int MENSAGEM_DE_VIDEO = 43;
	public static final int MENSAGEM_DE_WINK = 256;
	public static final int MENSAGEM_DE_AUDIO = 47;
	public static final int MENSAGEM_DE_FILE = 4484;
	public static final int MENSAGEM_DE_MULTIMEDIA = 845;
	/**
	 * One calendar serves every row: onBindViewHolder sets it to the message time just before
	 * bindDataDrawable reads the hour and minute, so its value only holds during a bind.
	 */
	public GregorianCalendar calendar;
	public Context context;
	public LayoutInflater layoutInflater;
	public List<Mensagens> list;
    public MediaPlayer mediaPlayer;
    /**
     * -1 means no row is playing. onClick sets it, releaseMediaPlayer and a failed start reset it,
     * and remove moves it down when a row above it goes.
     */
    public int currentPlayingPosition; // Position of currently playing item
    /**
     * May be null while a row is still playing, for example after onViewRecycled detached it; the
     * audio and voice binders set it again when the playing position is bound.
     */
    public VoiceHolder playingHolder; // Stored reference to currently playing item
    /**
     * A single Runnable instance, so removeCallbacks with this same object cancels any update
     * still pending on a seek bar.
     */
    public SeekBarUpdater seekBarUpdater;
    /**
     * add drops any message whose sender and receiver both differ from this id.
     */
    public int friendId;
    public SimpleDateFormat sdf;

	public MensagensAdapter(Context context, List<Mensagens> list, int friendId)
	{
		this.context = context;
		this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = list;
		calendar = new GregorianCalendar();
        // Starts with nothing playing, so no bind treats a row as the playing one before onClick
        // runs.
        currentPlayingPosition = -1;
        seekBarUpdater = new SeekBarUpdater();
        this.friendId = friendId;
        // Formats a millisecond duration as minutes and seconds. For example, 65000 gives "01:05".
        // Hours are not shown, so 3661000 also gives "01:01". In UTC, so a zone offset such as
        // +5:30 does not shift the minutes.
        sdf = new SimpleDateFormat("mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Fills the parts common to most layouts: the time from the calendar that onBindViewHolder has
     * set, a status icon for sent messages, right or left alignment for sent or received messages,
     * and a bubble tinted with the message colour.
     */
    private void bindDataDrawable(MessageHolder holder, int i) {
        Mensagens mensagem = list.get(i);

        // The minute is zero-padded but the hour is not: 9:05 shows as "9:05" and 14:30 as
        // "14:30".
        String horaSms = calendar.get(Calendar.HOUR_OF_DAY) + (calendar.get(Calendar.MINUTE) > 9 ? ":" : ":0") + calendar.get(Calendar.MINUTE);
        holder.dateText.setText(horaSms);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        if (mensagem.isISent()) {

            // Viewed wins over sent, and sent over pending. A sent message that is not yet
            // delivered shows the clock icon.
            if (mensagem.isVisualizada()) {
                holder.statusButton.setImageResource(R.drawable.ic_done_all);
            } else if (mensagem.isEnviado()) {
                holder.statusButton.setImageResource(R.drawable.ic_done_sms);
            } else {
                holder.statusButton.setImageResource(R.drawable.ic_access_time);
            }

            // Only some layouts have a time row, and findViewById returns null for the others, so
            // the row is aligned only where it exists.
            if (holder.itemView.findViewById(R.id.time) != null) {
                ((LinearLayout) holder.itemView.findViewById(R.id.time)).setGravity(Gravity.END);
                params.gravity = Gravity.END;
            }

            holder.rootLayout.setGravity(Gravity.END);
        } else {
            params.gravity = Gravity.START;
            if (holder.itemView.findViewById(R.id.time) != null) {
                ((LinearLayout) holder.itemView.findViewById(R.id.time)).setGravity(Gravity.START);
            }
            holder.rootLayout.setGravity(Gravity.START);
        }

        if (holder.statusButton != null) {
            // INVISIBLE rather than GONE, so the status button of a received message still takes
            // up its space in the layout.
            holder.statusButton.setVisibility(mensagem.isISent() ? View.VISIBLE : View.INVISIBLE);
        }

        if (holder.background != null) {
            Drawable d = context.getResources().getDrawable(R.drawable.background_message);
            // SRC_IN keeps the alpha of the bubble shape and replaces its colour with the message
            // colour.
            d.setColorFilter(new PorterDuffColorFilter(mensagem.getColor(), PorterDuff.Mode.SRC_IN));
            holder.background.setBackground(d);
        }
    }

    /**
     * Shows the total duration, then hides the spinner and shows the play button once the file is
     * ready. For a sent message that means the URL passes hasText; for a received message, the
     * local path does. For example, a sent message with an empty URL shows only the spinner.
     */
    private void bindMensagemAudio(AudioHolder holder, int position) {
        Mensagens msg = list.get(position);
        AudioMessage audioMessage = new AudioMessage(msg.getMessage());
        holder.totalTimeText.setText(sdf.format(audioMessage.getDuration()));

	    if (msg.isISent()) {
            //enviado
            holder.audioProgress.setVisibility(Helpers.Common.hasText(audioMessage.getUrl()) ? View.GONE : View.VISIBLE);
            holder.playPauseButton.setVisibility(Helpers.Common.hasText(audioMessage.getUrl()) ? View.VISIBLE : View.GONE);
        } else {
            //recebido
            holder.audioProgress.setVisibility(Helpers.Common.hasText(audioMessage.getPathRecebido()) ? View.GONE : View.VISIBLE);
            holder.playPauseButton.setVisibility(Helpers.Common.hasText(audioMessage.getPathRecebido()) ? View.VISIBLE : View.GONE);
        }

        // A holder bound at the playing position becomes playingHolder, so a row scrolled back
        // into view shows its progress again. Any other row is reset, so a reused holder does not
        // keep the progress of the row it showed before.
        if (position == currentPlayingPosition) {
            playingHolder = holder;
            updatePlayingView();
        } else {
            updateNonPlayingView(holder);
        }
    }

    private void bindMensagemDeTexto(RecyclerView.ViewHolder vholder, int i) {
        // The cast holds because onCreateViewHolder makes a TextHolder both for text and for any
        // unknown type.
        TextHolder holder = (TextHolder) vholder;
        Mensagens mensagem = list.get(i);
        holder.messageText.setText(mensagem.getMessage());
        Helpers.Common.applyMessageStyle(holder.messageText, mensagem);
    }

	/**
	 * Same steps as bindMensagemAudio, but it decodes a VoiceMessage and uses the holder's
	 * progressBar. In an AudioHolder, that progressBar and audioProgress are looked up from the
	 * same id.
	 */
	private void bindMensagemDeVoz(VoiceHolder holder, int position)
    {
		Mensagens msg = list.get(position);
		VoiceMessage audioMessage = new VoiceMessage(msg.getMessage());
		holder.totalTimeText.setText(sdf.format(audioMessage.getDuration()));

        if (msg.isISent()) {
            //enviado
            holder.progressBar.setVisibility(Helpers.Common.hasText(audioMessage.getUrl()) ? View.GONE : View.VISIBLE);
            holder.playPauseButton.setVisibility(Helpers.Common.hasText(audioMessage.getUrl()) ? View.VISIBLE : View.GONE);
        } else {
            //recebido
            holder.progressBar.setVisibility(Helpers.Common.hasText(audioMessage.getPathRecebido()) ? View.GONE : View.VISIBLE);
            holder.playPauseButton.setVisibility(Helpers.Common.hasText(audioMessage.getPathRecebido()) ? View.VISIBLE : View.GONE);
        }

        if (position == currentPlayingPosition) {
            playingHolder = holder;
            updatePlayingView();
        } else {
            updateNonPlayingView(holder);
        }
    }

    private void bindMensagemFile(FileHolder holder, Mensagens mensagem) {
        String path;
        FileMessage msg = new FileMessage(mensagem.getMessage());
        // The local path is preferred once it passes hasText, and the spinner is hidden. Otherwise
        // path falls back to the URL and the spinner stays visible.
        if (mensagem.isISent()){
            //enviado
            if (Helpers.Common.hasText(msg.getPathEnviado())) {
                path = msg.getPathEnviado();
                holder.fileProgress.setVisibility(View.GONE);
            } else {
                holder.fileProgress.setVisibility(View.VISIBLE);
                path = msg.getUrl();
            }
        } else {
            //recebido
            if (Helpers.Common.hasText(msg.getPathRecebido())) {
                path = msg.getPathRecebido();
                holder.fileProgress.setVisibility(View.GONE);
            } else {
                path = msg.getUrl();
                holder.fileProgress.setVisibility(View.VISIBLE);
            }
        }

        holder.titleText.setText(msg.getName());
        holder.sizeText.setText(Formatter.formatShortFileSize(context, msg.getSize()));

        // Glide loads the icon given by the message into the icon view.
        Glide.with(context).load(msg.getIcone()).into(holder.icon);

        // The listener keeps the path chosen at bind time. When that path is a URL, new
        // File(url).exists() is false, so tapping shows the error toast instead of opening
        // anything.
        holder.itemView.setOnClickListener(v -> {
            if (path == null) return;
            File file = new File(path);
            if (!file.exists()) {
                Toasty.error(context, R.string.esse_arquivo_nao_existe_mais_no_seu_dispositivo).show();
                return;
            }
            // From Android N, the file is shared through a content URI from FileProvider with read
            // and write grants. The authority string must match the one the provider is declared
            // with.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri downloadedFile = FileProvider.getUriForFile(context, "com.talretia.amsn.provider", file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(downloadedFile, msg.getMimeType());
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                context.startActivity(intent);
            } else {
                // Older versions pass a file:// URI through a chooser. NEW_TASK lets the start
                // work from a non-activity context.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri data = Uri.fromFile(file);
                intent.setDataAndType(data, msg.getMimeType());
                intent = Intent.createChooser(intent, "Open File");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

	/**
	 * For a received image, the local path is used only if the file still exists, so a deleted
	 * file falls back to the URL. A sent image uses its local path whenever that path passes
	 * hasText.
	 */
	private void bindMensagemImagem(ImageHolder holder, Mensagens mensagem) {
        String path;
        FotoMessage msg = new FotoMessage(mensagem.getMessage());
        if (mensagem.isISent()){
            //enviado
            if (Helpers.Common.hasText(msg.getPathEnviado())) {
                path = msg.getPathEnviado();
            } else {
                path = msg.getUrl();
            }
        } else {
            //recebido
            if (Helpers.Common.hasText(msg.getPathRecebido()) && new File(msg.getPathRecebido()).exists()) {
                path = msg.getPathRecebido();
            } else {
                path = msg.getUrl();
            }
        }

        // Glide loads either a local path or a URL, with the rounded options from ImageUtils.
        Glide.with(context).load(path).apply(ImageUtils.getRoundedOptions()).into(holder.photoImage);

        // The viewer receives the same path that was loaded here, together with the caption.
        holder.itemView.setOnClickListener(v -> context.startActivity(new Intent(context, VisualizarImagem.class)
                .putExtra("path", path).putExtra("texto", msg.getText())));

        // The caption is hidden with GONE when it fails hasText, so an image without text leaves
        // no empty line.
        holder.textView.setVisibility(Helpers.Common.hasText(msg.getText()) ? View.VISIBLE : View.GONE);
        holder.textView.setText(msg.getText());

        // The spinner is hidden once hasText accepts the URL.
        holder.photoProgress.setVisibility(Helpers.Common.hasText(msg.getUrl()) ? View.GONE : View.VISIBLE);
	}

	/**
	 * Winks skip bindDataDrawable, so they show no time, status or tinted bubble; the only
	 * alignment is on the wink layout.
	 */
	private void bindMensagemWink(RecyclerView.ViewHolder vholder, int i)
    {
		WinkHolder holder = (WinkHolder)vholder;
		holder.winkLayout.setGravity(list.get(i).isISent() ? Gravity.END : Gravity.START );

		// The message text is a decimal index into Wink.getAll(): for example "3" selects the
		// fourth wink.
		int id = Integer.parseInt(list.get(i).getMessage());

		// An index at or past the end of the list leaves the image as it was from the holder's
		// previous bind.
		if (id < Wink.getAll().size()) holder.winkImage.setImageResource(Wink.getAll().get(id).getDrawableRes());

	}

    /**
     * The path is chosen as in bindMensagemFile: the local path once it passes hasText, otherwise
     * the URL with the spinner shown.
     */
    private void bindVideo(VideoHolder holder, Mensagens mensagem) {
        String path;
        VideoMessage msg = new VideoMessage(mensagem.getMessage());
        if (mensagem.isISent()){
            //enviado
            if (Helpers.Common.hasText(msg.getPathEnviado())) {
                path = msg.getPathEnviado();
                holder.videoProgress.setVisibility(View.GONE);
            } else {
                holder.videoProgress.setVisibility(View.VISIBLE);
                path = msg.getUrl();
            }
        } else {
            //recebido
            if (Helpers.Common.hasText(msg.getPathRecebido())) {
                path = msg.getPathRecebido();
                holder.videoProgress.setVisibility(View.GONE);
            } else {
                path = msg.getUrl();
                holder.videoProgress.setVisibility(View.VISIBLE);
            }
        }

        holder.titleText.setText(msg.getName());

        RequestOptions options = new RequestOptions();

        // The thumbnail is decoded as a bitmap from the same path, centre-cropped, and blurred
        // with radius 25 and sampling 1.
        Glide.with(context)
                .asBitmap()
                .load(path)
                .centerCrop()
                .apply(RequestOptions.bitmapTransform(new BlurTransformation(25, 1)))
                .apply(options)
                .into(holder.thumbImage);

        // A file that exists is shared through FileProvider; any other path, such as a URL, is
        // parsed as a URI. In both cases the type is set to video/mp4 and a player chooser is
        // shown.
        holder.itemView.setOnClickListener(v -> {
            if (path == null) return;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File file = new File(path);

            if (file.exists()) {
                intent.setDataAndType(FileProvider.getUriForFile(context, "com.talretia.amsn.provider", file), "video/mp4");
            } else {
                intent.setDataAndType(Uri.parse(path), "video/mp4");
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.selecione_um_reprodutor_de_video)));
        });

    }

	/**
	 * Tapping the thumbnail opens the first URL found in the message text; the title and thumbnail
	 * come from the decoded YoutubeContent.
	 */
	private void bindYoutubeContent(YoutubeHolder holder, int position)
	{
	    YoutubeContent content = new YoutubeContent(list.get(position).getMessage());

        //Abrir no youtube
        holder.thumbImage.setOnClickListener(view ->
            context.startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse(Helpers.Common.findUrls(content.getMessage()).get(0)))));

        holder.messageText.setText(content.getMessage());
        holder.titleText.setText(content.getTitulo());

        Glide.with(context)
                .applyDefaultRequestOptions(ImageUtils.getRoundedOptions())
                .load(content.getThumb())
                .centerCrop()
                .into(holder.thumbImage);

        // Tints the view with id fundo in the same way bindDataDrawable does, using the message
        // colour.
        Drawable d = context.getResources().getDrawable(R.drawable.background_message);
        d.setColorFilter(new PorterDuffColorFilter(list.get(position).getColor(), PorterDuff.Mode.SRC_IN));
		holder.itemView.findViewById(R.id.fundo).setBackground(d);
	}

	/**
	 * An equal message already in the list (as judged by Mensagens.equals) is replaced where it
	 * stands and that row is refreshed. A new message is stamped with the current time and
	 * appended, so indexOf finds it at the last index. In both cases the message is also saved.
	 */
	public void add(Mensagens mensagem){
	    if (!(mensagem.getDe() == friendId || mensagem.getPara() == friendId))
            return;
        if (list.contains(mensagem)) {
            int index = list.indexOf(mensagem);
            list.set(index, mensagem);
            notifyItemChanged(index);
        } else {
            mensagem.setTimeReceveid(System.currentTimeMillis());
            list.add(mensagem);
            notifyItemInserted(list.indexOf(mensagem));
        }
        adicionarMensagemNoBancoOffline(mensagem);
    }

    /**
     * Each call starts its own thread, which opens the database, inserts, and closes it. An
     * exception from the insert is printed, and the database is still closed afterwards.
     */
    public void adicionarMensagemNoBancoOffline(Mensagens messageOffLine)
    {
        new Thread(() -> {
            Banco amsnDatabase = Helpers.Common.database(context);
            try
            {
                MensagensDao mensagensDao = amsnDatabase.mensagensDao();
                mensagensDao.insert(messageOffLine);
            } catch (final Exception ex)
            {
                ex.printStackTrace();
            }
            amsnDatabase.close();
        }).start();

    }

	public void clear()
    {
        // Stops playback first, so that no player or playing position is left pointing at a row
        // that no longer exists.
        stopPlayer();
        list.clear();
        notifyDataSetChanged();
	}

    public void clearNoReceived() {
        if (list == null) return;
        // Rows move, so playback stops first.
        stopPlayer();
        // Only messages with isVisualizada false are kept, in their original order. For example,
        // three messages of which only the middle one is unseen leave a list of one.
        List<Mensagens> listaRecebidas = new ArrayList<>();
        for (Mensagens mensagens : list) {
            if (!mensagens.isVisualizada()) {
                listaRecebidas.add(mensagens);
            }
        }
        list.clear();
        list.addAll(listaRecebidas);
        notifyDataSetChanged();
    }

    @Override
	public int getItemCount() {
		return list.size();
	}

	@Override
	public long getItemId(int i) {
		// The message time in milliseconds serves as the item id.
		return list.get(i).getTime();
	}

	@Override
	public int getItemViewType(int i) {
		// The view type is the message's tipo; a tipo that is none of the constants above is
		// shown as text.
		return list.get(i).getTipo();
	}

	@Override
	public void onBindViewHolder(MessageHolder holder, int position) {
        // Must run before bindDataDrawable, which reads the hour and minute from this calendar.
        calendar.setTimeInMillis(list.get(position).getTime());

        // Switches on the holder's own view type, so each cast below matches the class that
        // onCreateViewHolder made for that type.
        switch (holder.getItemViewType()) {
            case MENSAGEM_DE_IMAGEM:
                bindDataDrawable(holder, position);
                bindMensagemImagem((ImageHolder) holder, list.get(position));
                break;
            case MENSAGEM_DE_VIDEO:
                bindDataDrawable(holder, position);
                bindVideo((VideoHolder) holder, list.get(position));
                break;
            case MENSAGEM_DE_TEXTO:
                bindDataDrawable(holder, position);
                bindMensagemDeTexto(holder, position);
                break;
            // Winks are the only type bound without bindDataDrawable.
            case MENSAGEM_DE_WINK:
                bindMensagemWink(holder, position);
                break;
            case MENSAGEM_DE_AUDIO:
                bindDataDrawable(holder, position);
                bindMensagemAudio((AudioHolder) holder, position);
                break;
            case MENSAGEM_DE_VOZ_PERSONALIZADA:
                bindDataDrawable(holder, position);
                bindMensagemDeVoz((VoiceHolder) holder, position);
                break;
            case MENSAGEM_DE_MULTIMEDIA:
                bindDataDrawable(holder, position);
                bindYoutubeContent((YoutubeHolder) holder, position);
                break;
            case MENSAGEM_DE_FILE:
                bindDataDrawable(holder, position);
                bindMensagemFile((FileHolder) holder, list.get(position));
                break;
            // Unknown types get a TextHolder from onCreateViewHolder and are bound as text.
            default:
                bindDataDrawable(holder, position);
                bindMensagemDeTexto(holder, position);
                break;
        }

	}

	@NotNull
    @Override
    public MessageHolder onCreateViewHolder(@NotNull ViewGroup viewGroup, int viewType) {
		View v;
        MessageHolder holder;
        // A VideoHolder is a YoutubeHolder, so it reads its thumbnail and title from the same ids
        // in item_video.
        switch (viewType) {
            case MENSAGEM_DE_IMAGEM:
                v = layoutInflater.inflate(R.layout.item_mensagem_foto, viewGroup, false);
                holder = new ImageHolder(v);
                break;
            case MENSAGEM_DE_VIDEO:
                v = layoutInflater.inflate(R.layout.item_video, viewGroup, false);
                holder = new VideoHolder(v);
                break;
            case MENSAGEM_DE_TEXTO:
                v = layoutInflater.inflate(R.layout.item_mensagens, viewGroup, false);
                holder = new TextHolder(v);
                break;
            case MENSAGEM_DE_AUDIO:
                v = layoutInflater.inflate(R.layout.item_audio_mensagem, viewGroup, false);
                holder = new AudioHolder(v);
                break;
            case MENSAGEM_DE_VOZ_PERSONALIZADA:
                v = layoutInflater.inflate(R.layout.item_mensagem_de_voz, viewGroup, false);
                holder = new VoiceHolder(v);
                break;
            case MENSAGEM_DE_MULTIMEDIA:
                v = layoutInflater.inflate(R.layout.youtube_content_new, viewGroup, false);
                holder = new YoutubeHolder(v);
                break;
            case MENSAGEM_DE_WINK:
                v = layoutInflater.inflate(R.layout.item_wink, viewGroup, false);
                holder = new WinkHolder(v);
                break;
            case MENSAGEM_DE_FILE:
                v = layoutInflater.inflate(R.layout.item_mensagem_file, viewGroup, false);
                holder = new FileHolder(v);
                break;
            default:
                v = layoutInflater.inflate(R.layout.item_mensagens, viewGroup, false);
                holder = new TextHolder(v);
                break;
        }
		return holder;
	}

    @Override
    public void onViewRecycled(@NonNull MessageHolder holder) {
        super.onViewRecycled(holder);
        // When the playing row's holder is recycled, its view is reset and playingHolder is
        // cleared. SeekBarUpdater then stops writing into a view that is now showing another row,
        // while the player itself keeps playing.
        if (currentPlayingPosition == holder.getAdapterPosition()) {
            updateNonPlayingView(playingHolder);
            playingHolder = null;
        }
        // Clears click listeners from YouTube thumbnails and image rows, so a reused holder does
        // not keep the action of the row it showed before.
        if (holder instanceof YoutubeHolder) {
            ((YoutubeHolder) holder).thumbImage.setOnClickListener(null);
        } else if (holder instanceof ImageHolder) {
            holder.itemView.setOnClickListener(null);
        }
    }

    /**
     * Does nothing when the message is not in the list. For example, if position 5 is playing and
     * position 2 is removed, playback continues with its position now 4.
     */
    public void remove(Mensagens mensagem){
        if (list.contains(mensagem)) {
            int index = list.indexOf(mensagem);
            // A playing message stops when removed, and moves up one place when one above it goes.
            if (index == currentPlayingPosition) stopPlayer();
            else if (index < currentPlayingPosition) currentPlayingPosition--;
            list.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * Expects mediaPlayer to be non-null; stopPlayer and the completion listener are the callers.
     * It resets the playing row's view, gives up audio focus, releases the player and sets the
     * position back to -1.
     */
    private void releaseMediaPlayer() {
        if (playingHolder != null) updateNonPlayingView(playingHolder);
        AudioManager mManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (mManager != null) mManager.abandonAudioFocus(null);
        mediaPlayer.release();
        mediaPlayer = null;
        currentPlayingPosition = -1;
    }

    private void startMediaPlayer(String path) {
        // MediaPlayer.create prepares the player at once and returns null if the file cannot be
        // opened or played.
        mediaPlayer = MediaPlayer.create(context, Uri.fromFile(new File(path)));

        if (mediaPlayer == null) {
            // Nothing is playing, so no row may be bound as the playing one
            currentPlayingPosition = -1;
            Toasty.error(context, R.string.nao_e_possivel_reproduzir_essa_mensagem).show();
        } else {
            // When playback ends on its own, the player is released and the row goes back to its
            // not-playing view.
            mediaPlayer.setOnCompletionListener(mp -> releaseMediaPlayer());
            AudioManager mManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            // Audio focus is asked for as a short interruption during which other sound may lower
            // its volume. If focus is refused, the player exists but is not started, so
            // updatePlayingView then shows the play icon.
            if (mManager != null && mManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mediaPlayer.start();
            } else if (mManager == null) mediaPlayer.start();
        }
    }

    /**
     * Does nothing when no player exists, so clear and remove can call it at any time.
     */
    public void stopPlayer() {
	    if (mediaPlayer != null) {
	        releaseMediaPlayer();
        }
    }

    /**
     * Accepts a null holder. It cancels the pending seek bar update, disables the bar, and sets it
     * back to 0 and "00:00".
     */
    private void updateNonPlayingView(VoiceHolder holder) {

        if (holder != null && holder.seekBar !=null) {
            holder.seekBar.removeCallbacks(seekBarUpdater);
            holder.seekBar.setEnabled(false);
            holder.seekBar.setProgress(0);
            holder.currentTimeText.setText("00:00");
            // Icon for playing
            holder.playPauseButton.setImageResource(R.drawable.ic_play_circle_filled_white_24dp);
        }
    }

    /**
     * Needs both playingHolder and mediaPlayer to be non-null. The bar's maximum is the duration
     * in milliseconds, so progress values and seekTo both work in milliseconds.
     */
    private void updatePlayingView() {
        playingHolder.seekBar.setMax(mediaPlayer.getDuration());
        playingHolder.seekBar.setProgress(mediaPlayer.getCurrentPosition());
        playingHolder.seekBar.setEnabled(true);

        // Progress updates start after 100 ms only while the player is running; a paused player
        // gets its pending update removed and the play icon.
        if (mediaPlayer.isPlaying()) {
            // Update progress
            playingHolder.seekBar.postDelayed(seekBarUpdater, 100);
            // Icon for pausing
            playingHolder.playPauseButton.setImageResource(R.drawable.ic_pause_circle_filled_white_24dp);
        } else {
            // Remove progress update
            playingHolder.seekBar.removeCallbacks(seekBarUpdater);
            // Icon for playing
            playingHolder.playPauseButton.setImageResource(R.drawable.ic_play_circle_filled_white_24dp);
        }
    }

    public List<Mensagens> getList() {
        return list;
    }

    /**
     * Reposts itself every 100 ms on the playing row's seek bar and stops once playingHolder is
     * null. The time text uses sdf, so 7500 ms shows as "00:07".
     */
    public class SeekBarUpdater implements Runnable {
        @Override
        public void run() {
            if (playingHolder != null) {
                playingHolder.seekBar.setProgress(mediaPlayer.getCurrentPosition());
                playingHolder.seekBar.postDelayed(this, 100);
                playingHolder.currentTimeText.setText(sdf.format(mediaPlayer.getCurrentPosition()));
            }
        }
    }

    public class TextHolder extends MessageHolder {
		public TextView messageText;

		public TextHolder(View v) {
			super(v);
			messageText  = v.findViewById(R.id.txtMessagem);
		}
	}

	/**
	 * Each field is null when the inflated layout has no view with that id, which is why
	 * bindDataDrawable checks some of them before use.
	 */
	public class MessageHolder extends RecyclerView.ViewHolder {
        public ImageButton statusButton;
        public TextView dateText;
        public LinearLayout rootLayout;
        public View background;

        public MessageHolder(@NonNull View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.txtData);
            statusButton = itemView.findViewById(R.id.btnStatus);
            rootLayout = itemView.findViewById(R.id.root);
            background = itemView.findViewById(R.id.fundo);
        }
    }

    /**
     * Only the wink image and its alignment layout are set when a wink is bound.
     */
    public class WinkHolder extends MessageHolder {
		public ImageView winkImage;
		public LinearLayout winkLayout;

		public WinkHolder(View v) {
		    super(v);
            winkLayout = v.findViewById(R.id.wink);
			winkImage = v.findViewById(R.id.imageView6);
		}
	}

    public class ImageHolder extends MessageHolder {
        public ImageView photoImage;
        public TextView textView;
        public ProgressBar photoProgress;

        public ImageHolder(View itemView) {
            super(itemView);
            photoImage = itemView.findViewById(R.id.foto);
            textView = itemView.findViewById(R.id.txtTexto);
            photoProgress = itemView.findViewById(R.id.progress);
        }
    }

    /**
     * Holds the thumbnail, title and text views used for link previews; VideoHolder reuses it.
     */
    public class YoutubeHolder extends MessageHolder {
        public ImageView thumbImage;
        public TextView titleText;
        public TextView messageText;
		public YoutubeHolder(View v) {
		    super(v);
            
            thumbImage = v.findViewById(R.id.imgThumb);
			titleText  = v.findViewById(R.id.txtTitle);
			messageText  = v.findViewById(R.id.txtMessagem);
		}
	}

	/**
	 * Inherits thumbImage and titleText from YoutubeHolder; item_video needs those same ids for
	 * bindVideo to fill them.
	 */
	public class VideoHolder extends YoutubeHolder {
        public ProgressBar videoProgress;

        public VideoHolder(View v) {
            super(v);
            videoProgress = v.findViewById(R.id.progress);
        }
    }

    /**
     * Holds the icon, name, size and download spinner of a file message.
     */
    public class FileHolder extends MessageHolder {
        public ImageView icon;
        public TextView sizeText;
        public TextView titleText;
        public ProgressBar fileProgress;

        public FileHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.imgIcone);
            titleText = itemView.findViewById(R.id.txtTitle);
            sizeText = itemView.findViewById(R.id.txtTamanho);
            fileProgress = itemView.findViewById(R.id.progress);
        }
    }

    /**
     * Listens to its own play button and seek bar, and works through the adapter's shared player
     * and playing position.
     */
    public class VoiceHolder extends MessageHolder implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

        public SeekBar seekBar;
        public TextView currentTimeText;
        public TextView totalTimeText;
        public ImageView playPauseButton;
        public ProgressBar progressBar;

        public VoiceHolder(View itemView) {
            super(itemView);

            playPauseButton = itemView.findViewById(R.id.playPause);
            playPauseButton.setOnClickListener(this);
            seekBar = itemView.findViewById(R.id.seekBar);
            seekBar.getThumb().setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
            seekBar.setOnSeekBarChangeListener(this);
            currentTimeText = itemView.findViewById(R.id.txtTempoAtual);
            totalTimeText = itemView.findViewById(R.id.txtTempoTotal);
            progressBar = itemView.findViewById(R.id.progress);
        }

        /**
         * Tapping the playing row pauses or resumes it. Tapping any other row releases the current
         * player and tries to play this row's file.
         */
        @Override
        public void onClick(View view) {
            // If mediaplayer instance is not null and id is the same of current playing
            if (mediaPlayer!=null && getAdapterPosition() == currentPlayingPosition) {

                // If player instance is playing then pause the instance
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                else {
                    mediaPlayer.start();
                }
                updatePlayingView();
            }
            else {
                // Set current position of item
                currentPlayingPosition = getAdapterPosition();

                // Release the previous player and reset its view
                if (mediaPlayer != null) {
                    if (playingHolder != null)
                        updateNonPlayingView(playingHolder);

                    // The old player is released directly rather than through releaseMediaPlayer,
                    // which would set currentPlayingPosition back to -1 right after it was set to
                    // this row.
                    mediaPlayer.release();
                }
                playingHolder = this;

                String pathHoldr;

                // The path is chosen with the same fallback as files: the local path once it
                // passes hasText, otherwise the URL. A URL then fails the exists check below, so a
                // message without a local copy cannot be played here.
                Mensagens mensagem = list.get(currentPlayingPosition);
                VoiceMessage msg = new VoiceMessage(list.get(currentPlayingPosition).getMessage());

                if (mensagem.isISent()){
                    //enviado
                    if (Helpers.Common.hasText(msg.getPathEnviado())) {
                        pathHoldr = msg.getPathEnviado();
                    } else {
                        pathHoldr = msg.getUrl();
                    }
                } else {
                    //recebido
                    if (Helpers.Common.hasText(msg.getPathRecebido())) {
                        pathHoldr = msg.getPathRecebido();
                    } else {
                        pathHoldr = msg.getUrl();
                    }
                }

                // Playback needs pathHoldr to pass hasText and to name an existing file. Otherwise the
                // row is marked as not playing and an error is shown.
                if (Helpers.Common.hasText(pathHoldr) && new File(pathHoldr).exists()) {
                    startMediaPlayer(pathHoldr);
                    // Runs only when create succeeded; on failure, startMediaPlayer has already
                    // reset the position and shown the error.
                    if (mediaPlayer != null) updatePlayingView();
                } else {
                    currentPlayingPosition = -1;
                    Toasty.error(context, R.string.nao_e_possivel_reproduzir_essa_mensagem).show();
                }
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only a drag by the user seeks. The updater's own setProgress calls arrive with
            // fromUser false, so they do not seek the player back into itself.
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

    /**
     * Adds audioProgress, which is looked up from the same progress id as the inherited
     * progressBar.
     */
    public class AudioHolder extends VoiceHolder {
        public ProgressBar audioProgress;

        public AudioHolder(View itemView) {
            super(itemView);
            audioProgress = itemView.findViewById(R.id.progress);
        }
    }

}
