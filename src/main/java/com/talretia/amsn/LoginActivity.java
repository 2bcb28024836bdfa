/*
 * Runs the login screen. Each resume refills the form from the LEMBRAR preferences and the stored
 * UserSession, and entrar starts the login chain: Firebase sign-in, then a backend request in
 * loginViaServer, then Firestore user information, and finally syncFriendsAndOpenMain, which
 * caches friends in Room and opens the main screen. The preferences field is assigned in onCreate
 * before any refresh reads it. The email watcher is added on every refresh and removed on pause,
 * so only one registration is ever active. A failed step calls falhaLogin or restores the form
 * directly.
 */
package com.talretia.amsn;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import app.util.Helpers;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.room.Room;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talretia.amsn.Adapters.StatusAdapter;
import com.talretia.amsn.Core.App;
import com.talretia.amsn.Database.Banco;
import com.talretia.amsn.Entidades.Friends;
import com.talretia.amsn.Entidades.Local;
import com.talretia.amsn.Entidades.UserInformation;
import com.talretia.amsn.Utils.ImageUtils;
import com.talretia.amsn.Utils.RequestMap;

import app.util.AppUtils;
import app.model.LoginWithoutLocalRequest;
import app.model.network.AppRetryPolicy;
import app.model.base.BaseActivity;
import app.entity.Scene;
import app.entity.UserSession;

import es.dmoral.toasty.Toasty;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both fields are shared across callbacks: the watcher has to be the same instance in
 * refreshLoginScreen, in its own removal and in onPause.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Opened in onCreate as LEMBRAR. PASS holds the remembered password, OLD the last logged-in
     * email, and LEMBRAREMAIL and LEMBRARSENHA the checkbox states.
     */
    public SharedPreferences preferences;
    /**
     * Created once, on the first refresh, and reused after that, so every remove call detaches the
     * exact object that was added.
     */
    public TextWatcher emailWatcher;

    /**
     * Rebuilds the status spinner, restores the saved credentials and checkbox states, greets a
     * returning user and themes the screen from the session scene.
     */
    public void refreshLoginScreen() {
        UserSession user = UserSession.getInstance();
        Spinner spnStatus = findViewById(R.id.spnStatus);
        // The array order fixes the status codes: positions 0 to 3 are the values that
        // AvatarAnimationListener and the server's status parameter receive.
        String[] cores = new String[]{getResources().getString(R.string.disponivel), getResources().getString(R.string.Ocupado), getResources().getString(R.string.Ausente), getResources().getString(R.string.Invisivel)};
        spnStatus.setAdapter(new StatusAdapter(true, this, R.layout.item_status_entrar, R.id.txtNome, cores));
        ImageView avatarView = findViewById(R.id.imgMoldura);
        spnStatus.setOnItemSelectedListener(new AvatarSelectionListener(this, avatarView));
        EditText edtSenha = findViewById(R.id.edtSenha);
        EditText edtEmail = findViewById(R.id.edtEmail);

        // The password is always restored from PASS, and loginViaServer writes an empty string
        // there when remembering is off. The email is restored from OLD only while LEMBRAREMAIL is
        // true, and that flag defaults to true on first run.
        edtSenha.setText(preferences.getString("PASS", ""));
        edtEmail.setText(preferences.getBoolean("LEMBRAREMAIL", true) ? preferences.getString("OLD", "") : "");

        // A stored session name marks a returning user, who gets a greeting with the first word of
        // the name and has the last used status preselected.
        if (!user.getNome().isEmpty()) {
            TextView txtNome = findViewById(R.id.textView3);
            String firstName;
            try {
                // "first second" gives "first". A name made only of spaces splits to an empty
                // array, so index 0 throws and the catch keeps the whole name.
                firstName = user.getNome().split(" ")[0];
            } catch (Exception e) {
                firstName = user.getNome();
            }
            if (txtNome != null)
                txtNome.setText(MessageFormat.format("{0}{1}", getString(R.string.bem_vindo_de_volta),firstName));


            // Changing the selection fires AvatarSelectionListener, which fades the frame in with
            // that status's background.
            spnStatus.setSelection(user.getStatus());
        }
        // The avatar loads from the session photo even when no name is stored.
        ImageUtils.loadAvatar(this, avatarView, user.getFotoRight());

        CheckBox chEmail = findViewById(R.id.chEmail);
        CheckBox chSenha = findViewById(R.id.chSenha);

        chEmail.setChecked(preferences.getBoolean("LEMBRAREMAIL", true));
        chSenha.setChecked(preferences.getBoolean("LEMBRARSENHA", true));

        // Only the first refresh builds the watcher; later resumes re-add the same object.
        if (emailWatcher == null) {
            emailWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The watcher detaches itself on the first edit, so the reset runs once per
                    // resume and not on every keystroke. The next onResume attaches it again.
                    edtEmail.removeTextChangedListener(emailWatcher);
                    // Once the email changes, the remembered account no longer applies, so the
                    // password, status, avatar, greeting, scene and tint all revert.
                    edtSenha.setText("");

                    spnStatus.setSelection(0);

                    ImageUtils.loadAvatar(LoginActivity.this, avatarView, "0");

                    TextView txtNome = findViewById(R.id.textView3);
                    if (txtNome != null)
                        txtNome.setText(getResources().getString(R.string.entrar));

                    applyScene(null);
                    // The tint comes from the default cover's colour rather than from the session
                    // scene, so it matches the cleared scene.
                    applyThemeColor(Scene.fromJson(Scene.getDefaultCover()).getCor());

                }
            };
        }

        // The watcher is added only after the fields are filled, so restoring the saved text does
        // not trigger the reset. onPause removes it before the next refresh adds it again, which
        // prevents double registration.
        edtEmail.addTextChangedListener(emailWatcher);

        Scene cena = UserSession.getInstance().getScene();

        // The session scene overrides the default look until the user edits the email.
        applyThemeColor(cena.getCor());
        applyScene(cena);
    }

    public void cadastrar(View view) {
        startActivity(new Intent(this, TelaCadastro.class));
    }

    /**
     * Called when Firebase reports no user for the typed email. It asks the backend how many
     * matching accounts it knows; if the count is above zero, it creates the Firebase account with
     * the typed password and continues with loginViaServer. A count of zero ends the flow
     * silently.
     */
    public void createAccountIfMissing() {

        EditText edtSenha = findViewById(R.id.edtSenha);
        EditText edtEmail = findViewById(R.id.edtEmail);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://backend.example/userexist"
                , s -> {
            try {
                // The response must be a JSON array whose first object has an integer quantidade.
                // Any other shape lands in the catch and shows the wrong-credentials toast.
                JSONArray array = new JSONArray(s);
                int existe = array.getJSONObject(0).getInt("quantidade");

                if (existe > 0) {
                    String password = edtSenha.getText().toString();
                    FirebaseAuth.getInstance().createUserWithEmailAndPassword(edtEmail.getText().toString(), password).addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            Toasty.error(this, R.string.algo_deu_errado).show();
                            return;
                        }
                        // The sign-in call is not awaited: loginViaServer is queued straight after
                        // account creation, which already leaves a current Firebase user for its
                        // uid parameter.
                        FirebaseAuth.getInstance().signInWithEmailAndPassword(edtEmail.getText().toString(), edtSenha.getText().toString());
                        loginViaServer();
                    });
                }

            } catch (JSONException e) {
                Toasty.error(this, R.string.email_ou_senha_incorretos).show();
                e.printStackTrace();
            }
        }, volleyError -> Toasty.error(this, R.string.algo_deu_errado).show()) {
            @Override
            public Map<String, String> getParams() {
                HashMap<String, String> param = new HashMap<>();
                param.put("email", edtEmail.getText().toString());
                param.put("senha", edtSenha.getText().toString());
                return param;
            }
        };

        stringRequest.setRetryPolicy(new AppRetryPolicy());
        App.network.addToRequestQueue(stringRequest);
    }

    /**
     * Checks that both fields are filled, shows the loading state and signs in with Firebase.
     * Success continues in loginViaServer, and a failure is handled according to its message text.
     */
    public void entrar(View view) {
        EditText edtSenha = findViewById(R.id.edtSenha);
        EditText edtEmail = findViewById(R.id.edtEmail);

        String email = edtEmail.getText().toString();
        String senha = edtSenha.getText().toString();

        // An empty field shakes and returns before the loading state starts, so there is nothing
        // to undo.
        if (email.isEmpty()) {
            YoYo.with(Techniques.Shake).playOn(edtEmail);
            return;
        }

        if (senha.isEmpty()) {
            YoYo.with(Techniques.Shake).playOn(edtSenha);
            return;
        }
        FirebaseAuth auth = FirebaseAuth.getInstance();
        setLoadingState(true);
        auth.signInWithEmailAndPassword(email, senha).addOnFailureListener(e -> {
            // Failures are told apart by substring matches on the exception message. A wrong
            // password shows a toast, an unknown user goes to createAccountIfMissing, a malformed
            // address shows a toast, a disabled account opens a dialog, and anything else offers a
            // retry snackbar.
            if (e.getMessage().contains("The password is invalid or the user does not have a password."))
                Toasty.error(this, R.string.senha_invalida).show();
            else if (e.getMessage().contains("There is no user record corresponding to this identifier. The user may have been deleted."))
                createAccountIfMissing();
            else if (e.getMessage().contains("The email address is badly formatted."))
                Toasty.error(this, R.string.insira_email_valido).show();
            else if (e.getMessage().contains("The user account has been disabled by an administrator.")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                View v = LayoutInflater.from(LoginActivity.this).inflate(R.layout.account_disable, null);
                builder.setView(v);
                AlertDialog dialog = builder.show();
                // A transparent window background leaves only the inflated account_disable layout
                // visible.
                if (dialog.getWindow() != null)
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } else {
                e.printStackTrace();
                Snackbar s = Snackbar.make(edtEmail, R.string.algo_deu_errado, Snackbar.LENGTH_LONG);
                // Retry calls entrar again with the same view, which reruns the field checks and
                // the sign-in.
                s.setAction(getString(R.string.tentar_novamente), v -> entrar(view));
                // The snackbar background uses the current scene colour, and its action text uses
                // that colour passed through darken with 0.1f.
                s.getView().setBackgroundColor(getCurrentScene().getCor());
                s.setActionTextColor(Helpers.Common.darken(getCurrentScene().getCor(), 0.1f));
                s.show();
            }
            // Every failure branch ends here and restores the form. This includes the unknown-user
            // branch, because createAccountIfMissing only queues a request and returns.
            setLoadingState(false);
        }).addOnSuccessListener(authResult -> loginViaServer());

    }

    public void esqueceuSenha(View view) {
        String email = ((EditText) findViewById(R.id.edtEmail)).getText().toString();
        startActivity(new Intent(this, TelaEsqueceuSenha.class).putExtra("email", email));
    }

    public void goFacebook(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage")));
    }

    /**
     * preferences is assigned here, before onResume runs refreshLoginScreen, which reads it
     * immediately.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Fazendo com que a barra de status fique transparente
        Window window = this.getWindow();

        // From Lollipop on, the status bar colour is set to transparent directly. KitKat lacks
        // setStatusBarColor, so only the translucent flag is applied there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        setContentView(R.layout.activity_tela_login);

        preferences = getSharedPreferences("LEMBRAR", MODE_PRIVATE);

        // The fullscreen and stable layout flags let the content draw under the status bar.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Override
    public void onPause() {
        // This removal pairs with the add in refreshLoginScreen, so each pause and resume cycle
        // leaves exactly one registration.
        super.onPause();
        ((EditText) findViewById(R.id.edtEmail)).removeTextChangedListener(emailWatcher);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This also runs after onCreate, so the first display of the screen is filled here.
        refreshLoginScreen();
    }


    public void showTermos(View view) {
        App.dialogs.showTerms(this);
    }

    /**
     * Posts the email, country, Firebase uid and selected status to the backend. On success it
     * saves the remember-me choices and reads the user row, then loads the Firestore user
     * information (plus its Local document when a localId is set) before storing the session,
     * syncing friends and updating the status. Any Volley error switches to loginWithoutLocal.
     */
    public void loginViaServer() {
        CheckBox chEmail = findViewById(R.id.chEmail);
        CheckBox chSenha = findViewById(R.id.chSenha);
        EditText edtSenha = findViewById(R.id.edtSenha);
        EditText edtEmail = findViewById(R.id.edtEmail);
        Spinner spnStatus = findViewById(R.id.spnStatus);
        // Em caso de erro, tenta o login sem o local
        Response.ErrorListener loginWithoutLocal = volleyError -> {
            volleyError.printStackTrace();
            Request<String> logarNaoUsuarioLocal = new LoginWithoutLocalRequest(this, Request.Method.POST, "https://backend.example/logarWithoutLocal"
                    , s -> {
                // chSenha controls both the flag and PASS. Unchecked writes an empty password, so
                // the next refresh shows a blank field.
                if (chSenha.isChecked()) {
                    AppUtils.putBoolean(preferences, "LEMBRARSENHA", true);

                    preferences.edit().putString("PASS", edtSenha.getText().toString()).apply();

                } else {
                    AppUtils.putBoolean(preferences, "LEMBRARSENHA", false);
                    preferences.edit().putString("PASS", "").apply();
                }
                if (chEmail.isChecked()) {
                    AppUtils.putBoolean(preferences, "LEMBRAREMAIL", true);
                } else {
                    AppUtils.putBoolean(preferences, "LEMBRAREMAIL", false);
                }
                try {
                    JSONObject object = new JSONArray(s).getJSONObject(0);
                    // enderecoId is optional and defaults to 0 when absent.
                    int enderecoId = 0;
                    if (object.has("enderecoId"))
                        enderecoId = object.getInt("enderecoId");
                    UserSession.getInstance().setNewUser(LoginActivity.this, object.getInt("id"),
                            object.getString("nome"), spnStatus.getSelectedItemPosition(),
                            object.getString("foto"), object.getString("frase"), object.getString("cena"),
                            enderecoId, "");
                    // syncFriendsAndOpenMain only queues a request, so updateStatus runs before
                    // the friends list arrives.
                    syncFriendsAndOpenMain();
                    UserSession.getInstance().updateStatus(this, spnStatus.getSelectedItemPosition());
                } catch (JSONException e) {
                    e.printStackTrace();
                    falhaLogin();
                }
            }, retryError -> {
                // If the fallback fails as well, the form comes back with a short toast.
                findViewById(R.id.login).setVisibility(View.VISIBLE);
                findViewById(R.id.logando).setVisibility(View.GONE);
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.algo_deu_errado), Toast.LENGTH_SHORT).show();
            }, edtEmail);

            logarNaoUsuarioLocal.setRetryPolicy(new AppRetryPolicy());
            App.network.addToRequestQueue(logarNaoUsuarioLocal);
        };

        // Its error listener is loginWithoutLocal, so a failure here retries against the fallback
        // endpoint rather than ending the login.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://backend.example/logarFirebaseWithLocal",
                s -> {
                    if (chSenha.isChecked()) {
                        AppUtils.putBoolean(preferences, "LEMBRARSENHA", true);
                        preferences.edit().putString("PASS", edtSenha.getText().toString()).apply();
                    } else {
                        AppUtils.putBoolean(preferences, "LEMBRARSENHA", false);
                        preferences.edit().putString("PASS", "").apply();
                    }
                    if (chEmail.isChecked()) {
                        AppUtils.putBoolean(preferences, "LEMBRAREMAIL", true);
                    } else {
                        AppUtils.putBoolean(preferences, "LEMBRAREMAIL", false);
                    }
                    try {
                        JSONObject object = new JSONArray(s).getJSONObject(0);
                        int localId = 0;
                        if (object.has("enderecoId"))
                            localId = object.getInt("enderecoId");

                        // When hasText rejects the cena value, the default cover is used. A
                        // missing cena key makes getString throw, which ends in falhaLogin.
                        String cena = Scene.getDefaultCover();
                        if (Helpers.Common.hasText(object.getString("cena")))
                            cena = object.getString("cena");

                        // These locals are effectively final copies, so the Firestore callbacks
                        // can capture them.
                        String finalCena = cena;
                        int finalLocalId = localId;

                        // Reads the user's Firestore document by Firebase uid. A null snapshot, or
                        // a document that maps to null, falls back to the default information.
                        FirebaseFirestore.getInstance().collection("UsuariosInformation")
                                .document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                .get()
                                .addOnSuccessListener(snapshot -> {
                                    UserInformation information;

                                    if (snapshot != null) {
                                        information = snapshot.toObject(UserInformation.class);
                                        if (information == null)
                                            information = UserInformation.getDefault();
                                    } else {
                                        information = UserInformation.getDefault();
                                    }
                                    UserInformation finalInformation = information;
                                    // A non-empty localId triggers a second read from the Local
                                    // collection, and its result is attached before the session is
                                    // saved. Otherwise the session is saved straight away with the
                                    // information as it is.
                                    if (Helpers.Common.hasText(finalInformation.getLocalId())) {

                                        FirebaseFirestore.getInstance().collection("Local").document(finalInformation.getLocalId())
                                                .get()
                                                .addOnSuccessListener(snapshot1 -> {
                                                    // The session is set up on this path only when the
                                                    // Local snapshot is non-null.
                                                    if (snapshot1 != null) {
                                                        finalInformation.setLocation(snapshot1.toObject(Local.class));
                                                        try {
                                                            // The information, including any attached location,
                                                            // goes to the session in its toString form.
                                                            UserSession.getInstance().setNewUser(LoginActivity.this, object.getInt("id"),
                                                                    object.getString("nome"), spnStatus.getSelectedItemPosition(),
                                                                    object.getString("foto"), object.getString("frase"), finalCena,
                                                                    finalLocalId, finalInformation.toString());
                                                            syncFriendsAndOpenMain();
                                                            UserSession.getInstance().updateStatus(this, spnStatus.getSelectedItemPosition());
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                            falhaLogin();
                                                        }
                                                    }
                                                });

                                    } else {
                                        try {
                                            UserSession.getInstance().setNewUser(LoginActivity.this, object.getInt("id"),
                                                    object.getString("nome"), spnStatus.getSelectedItemPosition(),
                                                    object.getString("foto"), object.getString("frase"), finalCena,
                                                    finalLocalId, finalInformation.toString());
                                            syncFriendsAndOpenMain();
                                            UserSession.getInstance().updateStatus(this, spnStatus.getSelectedItemPosition());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            falhaLogin();
                                        }
                                    }
                                });


                    } catch (JSONException e) {
                        e.printStackTrace();
                        falhaLogin();
                    }
                }, loginWithoutLocal) {
            @Override
            public Map<String, String> getParams() {
                // RequestMap starts the map from the activity before the login fields are added.
                // Because the map is built at send time, getCurrentUser must already be signed in
                // here.
                HashMap<String, String> param = new RequestMap(LoginActivity.this);
                param.put("email", edtEmail.getText().toString());
                param.put("pais", Locale.getDefault().getCountry());
                param.put("uid", FirebaseAuth.getInstance().getCurrentUser().getUid());
                // Sent as the spinner position, 0 to 3, converted to text.
                param.put("status", String.valueOf(spnStatus.getSelectedItemPosition()));

                return param;
            }
        };
        stringRequest.setRetryPolicy(new AppRetryPolicy());
        App.network.addToRequestQueue(stringRequest);
    }

    /** A failed login step returns to the form with the error toast. */
    public void falhaLogin() {
        setLoadingState(false);
        Toasty.error(this, R.string.algo_deu_errado).show();
    }

    /**
     * Switches between the form container and the loading container, and starts or stops the frame
     * animation drawn as the imgEntrando background. The cast requires that background to be an
     * AnimationDrawable.
     */
    public final void setLoadingState(boolean state) {
        AnimationDrawable rocketAnimation = (AnimationDrawable) ((ImageView) findViewById(R.id.imgEntrando)).getBackground();
        if (state) {
            findViewById(R.id.login).setVisibility(View.GONE);
            findViewById(R.id.logando).setVisibility(View.VISIBLE);
            rocketAnimation.start();
            rocketAnimation.start();
        } else {
            rocketAnimation.stop();
            findViewById(R.id.login).setVisibility(View.VISIBLE);
            findViewById(R.id.logando).setVisibility(View.GONE);
        }
    }

    /**
     * Gathers the greeting and forgot-password texts and the three checkboxes, then passes them
     * with the colour to tintViews.
     */
    public void applyThemeColor(int cor) {
        ArrayList views = new ArrayList<>();
        List checks = new ArrayList<>();

        views.add(findViewById(R.id.textView3));
        views.add(findViewById(R.id.txtEsqueceu));

        checks.add(findViewById(R.id.chEmail));
        checks.add(findViewById(R.id.chSenha));
        checks.add(findViewById(R.id.chManter));

        tintViews(views, checks, cor);
    }

    /**
     * Fetches the friend list for the session id and merges it into the Room database named amigos
     * on a worker thread. It then plays a sound, records the email in OLD, subscribes to messaging
     * topics, opens the main screen and finishes this task's activities.
     */
    public final void syncFriendsAndOpenMain() {
        // Both emails are read before the request, so the comparison uses the account from the
        // previous login before this one overwrites OLD.
        String emailAtual = UserSession.getInstance().getEmail(), lastEmail = preferences.getString("OLD", "");
        StringRequest usuariosAmigos = new StringRequest(Request.Method.GET, "https://backend.example/amigos/" + UserSession.getInstance().getId(),
                response -> new Thread(() -> {
                    Banco banco = Room.databaseBuilder(LoginActivity.this, Banco.class, "amigos").build();

                    // A different account from last time wipes the cached friends first. The
                    // comparison ignores case, so "A@x" and "a@x" count as the same account.
                    if (!emailAtual.equalsIgnoreCase(lastEmail))
                        banco.friendsDao().deleteAll();

                    List<Friends> amigos = new Gson().fromJson(response, new TypeToken<List<Friends>>() {
                    }.getType());

                    // Rows are merged by id: new friends are inserted and subscribed to a
                    // per-friend topic, and existing ones are updated field by field. Friends
                    // missing from the response stay in the table unless the wipe above ran.
                    for (Friends friends : amigos) {
                        if (banco.friendsDao().findById(friends.getId()) == null) {
                            banco.friendsDao().insert(friends);
                            FirebaseMessaging.getInstance().subscribeToTopic("user_friends_" + friends.getId());
                        } else {
                            banco.friendsDao().update(friends.getId(),
                                    friends.getUid(), friends.getFrase(), friends.getName(), friends.getFoto(),
                                    friends.getStatus(), friends.getCoverPic());
                        }
                    }
                    // The database is closed before the remaining work, so the connection does not
                    // outlive its use.
                    banco.close();
                    // A failure to play the sound must not block login, so any exception from the
                    // player is only logged.
                    try {
                        MediaPlayer player = MediaPlayer.create(this, R.raw.contact_online);
                        player.setOnCompletionListener(MediaPlayer::release);
                        player.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // OLD is written only after the merge, so it always names the account whose
                    // friends are now cached.
                    preferences.edit().putString("OLD", emailAtual).apply();
                    FirebaseMessaging.getInstance().subscribeToTopic("user_" + UserSession.getInstance().getId());

                    startActivity(new Intent(this, TelaPrincipal.class));
                    // finishAffinity closes this login screen together with the activities below
                    // it in the task, so back does not return here.
                    finishAffinity();
                }).start(),
                volleyError -> falhaLogin());

        usuariosAmigos.setRetryPolicy(new AppRetryPolicy());
        App.network.addToRequestQueue(usuariosAmigos);
    }
}
