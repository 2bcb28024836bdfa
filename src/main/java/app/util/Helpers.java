/*
 * Groups static helpers in two nested classes. They cover text and status formatting, TextView
 * styling, bitmap decoding, URL extraction, and access points to Room, Firebase, Volley and ads.
 * Utils also turns raw responses into callback results. Both classes keep no state except
 * Common.retryPolicy.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Patterns;
import android.widget.TextView;
import android.widget.Toast;

import androidx.room.Room;

import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.google.android.gms.ads.AdRequest;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentSnapshot;
import com.talretia.amsn.Core.App;
import com.talretia.amsn.Database.Banco;
import com.talretia.amsn.Entidades.Friends;
import com.talretia.amsn.Entidades.Mensagens;
import com.talretia.amsn.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import app.data.callback.FriendCheckCallback;
import app.data.callback.LocationCallback;
import app.model.callbacks.api.RequestCallback;

// The project's own static helpers.
public class Helpers {

    public static class Common {
        public static RetryPolicy retryPolicy;
        // Chat fonts in the order of the settings spinner, mapped to the system families.
        public static final String[] FONTES = {"sans-serif", "serif", "serif", "casual", "serif", "cursive", "sans-serif-condensed"};

        public static boolean hasText(String s) {
            return s != null && !s.isEmpty();
        }

        // A phrase wrapped in music notes is the automatic "now playing" phrase.
        public static boolean isMusicPhrase(String frase) {
            // Both the opening and the closing note pairs are required; a phrase with only the
            // prefix is not treated as a music phrase.
            return frase != null && frase.startsWith("\u266a\u266b") && frase.endsWith("\u266b\u266a");
        }

        /**
         * Maps 0, 1 and 2 to their strings, and every other value, such as 3 or -1, to the
         * invisible string.
         */
        public static int statusName(int status) {
            switch (status) {
                case 0: return R.string.disponivel;
                case 1: return R.string.Ocupado;
                case 2: return R.string.Ausente;
                default: return R.string.Invisivel;
            }
        }

        // The color darkened by the factor (alpha kept).
        public static int darken(int cor, float fator) {
            // Each channel is multiplied and truncated; with fator 0.5, (200, 101, 50) becomes
            // (100, 50, 25). The factor is meant to be at most 1, because values are not clamped
            // to 255.
            return Color.argb(Color.alpha(cor), (int) (Color.red(cor) * fator), (int) (Color.green(cor) * fator), (int) (Color.blue(cor) * fator));
        }

        public static Typeface chatTypeface(Context context, int fonte) {
            // An index outside FONTES falls back to entry 0, so -1 or 9 gives sans-serif.
            return Typeface.create(FONTES[fonte >= 0 && fonte < FONTES.length ? fonte : 0], Typeface.NORMAL);
        }

        public static void applyTextStyle(TextView tv, boolean riscado, boolean sublinhado, boolean negrito, boolean italico) {
            // Both line flags are cleared before any is set, so passing false removes a strike or
            // underline left over from an earlier bind.
            int flags = tv.getPaintFlags() & ~(Paint.STRIKE_THRU_TEXT_FLAG | Paint.UNDERLINE_TEXT_FLAG);
            if (riscado) flags |= Paint.STRIKE_THRU_TEXT_FLAG;
            if (sublinhado) flags |= Paint.UNDERLINE_TEXT_FLAG;
            tv.setPaintFlags(flags);
            // Combines bold and italic bits into one style, so both true gives BOLD_ITALIC and
            // both false gives NORMAL on the current family.
            int style = (negrito ? Typeface.BOLD : 0) | (italico ? Typeface.ITALIC : 0);
            tv.setTypeface(Typeface.create(tv.getTypeface(), style), style);
        }

        public static void applyMessageStyle(TextView tv, Mensagens m) {
            tv.setTypeface(chatTypeface(tv.getContext(), m.getFont()));
            applyTextStyle(tv, m.isRiscado(), m.isSublinhado(), m.isNegrito(), m.isItalico());
        }

        public static Bitmap decodeScaled(File file, int largura, int altura) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass only reads the image size into outWidth and outHeight, without
            // allocating pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), o);
            o.inSampleSize = 1;
            while (o.outWidth / (o.inSampleSize * 2) >= largura && o.outHeight / (o.inSampleSize * 2) >= altura) o.inSampleSize *= 2;
            o.inJustDecodeBounds = false;
            Bitmap b = BitmapFactory.decodeFile(file.getPath(), o);
            // decodeFile returns null for a missing or undecodable file, and that null is passed
            // on to the caller.
            if (b == null) return null;
            // The smaller ratio fits the whole image inside the box while keeping its aspect;
            // 1000x750 into 500x500 scales by 0.5 to 500x375.
            float escala = Math.min((float) largura / b.getWidth(), (float) altura / b.getHeight());
            return Bitmap.createScaledBitmap(b, Math.round(b.getWidth() * escala), Math.round(b.getHeight() * escala), true);
        }

        // URLs found in the text, in order.
        public static List<String> findUrls(String texto) {
            List<String> urls = new ArrayList<>();
            // Pattern.matcher throws on a null text, so callers must pass a non-null string.
            Matcher m = Patterns.WEB_URL.matcher(texto);
            while (m.find()) urls.add(m.group());
            return urls;
        }

        public static Banco database(Context context) {
            // Builds a new database instance on each call; the callers here close it when done,
            // and Room rejects queries on the main thread by default.
            return Room.databaseBuilder(context, Banco.class, "amigos").build();
        }

        // The messages of the conversation with this friend.
        public static DatabaseReference messagesRef(Friends friend) {
            // Conversation messages live under mensagens/<paraId>, so an empty paraId points at
            // the mensagens node itself.
            return FirebaseDatabase.getInstance().getReference("mensagens").child(friend.getParaId());
        }

        // A user's event inbox (typing events).
        public static DatabaseReference eventsRef(int userId, String uid) {
            // The path is eventos/<userId>/<uid>.
            return FirebaseDatabase.getInstance().getReference("eventos").child(String.valueOf(userId)).child(uid);
        }

        // The conversation can't be used (bad destination id or failed send).
        public static void showSendFailure(Context context, Friends friend) {
            Toast.makeText(context, R.string.falha_ao_enviar, Toast.LENGTH_LONG).show();
        }

        public static RequestQueue requestQueue(Context context) {
            // Returns the queue App.onCreate created; the context argument is not used, and the
            // result is null before onCreate.
            return App.requestQueue;
        }

        public static AdRequest newAdRequest() {
            return new AdRequest.Builder().build();
        }

        public static void deliver(RequestCallback callback, String response) {
            callback.onResponse(response);
        }
    }

    public static class Utils {
        public static boolean hasValue(String s) {
            return Common.hasText(s);
        }

        public static void dispatchLocation(LocationCallback callback, DocumentSnapshot document) {
            // Reports onNoLocation only for a null or missing document; an existing document
            // triggers no callback here.
            if (document == null || !document.exists()) callback.onNoLocation();
        }

        // The answer is [{"quantidade": n}]; n > 0 means friends.
        public static void dispatch(FriendCheckCallback callback, String response) {
            boolean amigos;
            try {
                // A body such as [{"quantidade":2}] gives true. An empty array, a missing key or
                // invalid JSON throws JSONException and gives false.
                amigos = new JSONArray(response).getJSONObject(0).getInt("quantidade") > 0;
            } catch (JSONException e) {
                amigos = false;
            }
            callback.onResult(amigos);
        }
    }
}
