/*
 * Runs the main screen after login. It shows the user's name, status phrase and avatar, a status
 * spinner, a search field, a tab pager and a banner with the number of pending friend invites.
 * onCreate styles the window, wires search and tabs, loads the invite count through Volley,
 * registers on the EventBus, tints the buttons, refreshes last seen and fetches friends. It then
 * checks the Firebase sign-in and sends the user to LoginActivity when there is no user or the
 * reload fails. Search text is not filtered here: it is posted as a SearchEvent. The invite count
 * reloads on return from the invites screen and on invite and friend-removed events.
 */
package com.talretia.amsn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.talretia.amsn.Adapters.StatusAdapter;
import com.talretia.amsn.Core.App;
import com.talretia.amsn.CustomViews.TextViewCLM;
import com.talretia.amsn.Entidades.Friends;
import com.talretia.amsn.Entidades.FriendsRequest;
import com.talretia.amsn.Utils.ImageUtils;

import app.model.network.AppRetryPolicy;
import app.model.adapters.HomePagerAdapter;
import app.model.base.BaseActivity;
import app.entity.UserSession;
import app.model.events.SearchEvent;
import app.model.events.FriendRemovedEvent;
import app.model.events.ProfileChangedEvent;

import es.dmoral.toasty.Toasty;

import java.io.IOException;

import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class TelaPrincipal extends BaseActivity implements View.OnClickListener {
    /**
     * Wires the search field and the home tabs. Every edit posts a filter, and Enter or D-pad
     * center takes the same path as the search button.
     */
    public void setupSearchAndTabs() {
        EditText edtProcurar = findViewById(R.id.edtProcurar);
        edtProcurar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is lowercased before posting, e.g. typing "Ana" posts "ana". When the
                // field becomes empty, null is posted instead of an empty string.
                String texto = s.toString().toLowerCase();
                if (s.toString().length() > 0) {
                    applySearchFilter(TelaPrincipal.this, texto);
                } else {
                    applySearchFilter(TelaPrincipal.this, null);
                }
            }
        });
        edtProcurar.setOnKeyListener( (v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                // Delegates to onClick with the field itself, whose id shares the search button's
                // branch: the text is read, the field is cleared and the search screen opens.
                // Returning true consumes the key so the field does not also handle it.
                onClick(findViewById(R.id.edtProcurar));
                return true;
            }
            return false;
        });

        TabLayout tabLayout = findViewById(R.id.tabs);
        ViewPager vpInicio = findViewById(R.id.vpInicio);
        vpInicio.setAdapter(new HomePagerAdapter(getSupportFragmentManager()));
        vpInicio.setAdapter(new HomePagerAdapter(getSupportFragmentManager()));
        // Tabs are created from the pager's adapter, so getTabAt is meaningful only after this
        // call. It returns null for an index the adapter has no page for, which the checks below
        // guard against.
        tabLayout.setupWithViewPager(vpInicio);
        TabLayout.Tab contatos = tabLayout.getTabAt(0);
        TabLayout.Tab conversas = tabLayout.getTabAt(1);

        // One color filter object is shared by both tab icons so they get the same tint.
        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(Color.parseColor("#78FFFFFF"), PorterDuff.Mode.SRC_IN);

        if (contatos != null) {
            contatos.setIcon(R.drawable.ic_home_black_24dp);
            contatos.getIcon().setColorFilter(porterDuffColorFilter);
        }
        if (conversas != null) {
            conversas.setIcon(R.drawable.more_people_drawable);
            conversas.getIcon().setColorFilter(porterDuffColorFilter);
        }

        // setStatusPhrase recolors the tab bar with the accent color later, and in onCreate it
        // runs after this through setupButtons, so the accent color is what remains.
        tabLayout.setBackgroundColor(UserSession.getInstance().getScene().getCor());
        // Passing false jumps to the first tab without a scroll animation.
        vpInicio.setCurrentItem(0, false);
    }

    /**
     * Static entry that forwards to the activity's postSearch, so a null argument clears the
     * filter.
     */
    public static void applySearchFilter(TelaPrincipal activity, String s) {
        activity.postSearch(s);
    }

    /**
     * Opens the store listing in whatever app handles the view intent; the not-found dialog in
     * onCreate uses it for its positive button.
     */
    public void baixar(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.clmchat")));
    }

    /**
     * Fills name, phrase and avatar from UserSession and builds the five-entry status spinner.
     * Positions 0 to 3 are status values saved in the session, and position 4 logs out. The method
     * runs from onCreate through setupButtons and again on each onResume, so every resume builds a
     * new adapter and listener after onPause has removed the old listener.
     */
    public final void setupStatusSpinner() {
        TextViewCLM frase = findViewById(R.id.txtFrase);
        Spinner status = findViewById(R.id.spnStatus);
        TextView txtNome = findViewById(R.id.txtNome);
        ImageView frameImg = findViewById(R.id.frameImg);

        txtNome.setText(UserSession.getInstance().getNome());
        setStatusPhrase(UserSession.getInstance().getFrase());

        ImageUtils.loadAvatarWithStatus(this, frameImg, UserSession.getInstance().getFotoRight(), UserSession.getInstance().getStatus());

        StatusAdapter customSpinnerAdapterDisponivel = new StatusAdapter(
                false, this,
                R.layout.item_status_entrar, R.id.txtNome,
                new String[]{
                        getResources().getString(R.string.disponivel),
                        getResources().getString(R.string.Ocupado),
                        getResources().getString(R.string.Ausente),
                        getResources().getString(R.string.Invisivel),
                        getString(R.string.sair)
                });
        status.setAdapter(customSpinnerAdapterDisponivel);
        // The saved status index becomes the shown selection, so it must be one of the positions 0
        // to 4.
        status.setSelection(UserSession.getInstance().getStatus(), false);
        // o evento disparado ao selecionar uma opção no spinner de status
        status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int positionSelected, long id) {
                // se clicou em sair
                if(positionSelected >= 4){
                    // exibe msg
                    Toasty.error(TelaPrincipal.this, R.string.fazendo_logout).show();
                    // remove login
                    UserSession.getInstance().removeUser(TelaPrincipal.this,
                            () -> {
                                // en caso de conexão bem sucedida, leve ao login
                                TelaPrincipal.this.startActivity(new Intent(TelaPrincipal.this, LoginActivity.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                TelaPrincipal.this.finish();
                            }, () -> {
                                // On a failed logout the spinner goes back to the stored status,
                                // but the user is still sent to the login screen with a cleared
                                // task.
                                status.setSelection(UserSession.getInstance().getStatus(), false);
                                // exibe msg
                                Toasty.error(TelaPrincipal.this, TelaPrincipal.this.getString(R.string.algo_deu_errado)).show();
                                TelaPrincipal.this.startActivity(new Intent(TelaPrincipal.this, LoginActivity.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                TelaPrincipal.this.finish();
                            });
                } else {
                    // Positions 0, 1 and 2 each get their own avatar frame, and position 3 falls
                    // through to the offline frame.
                    switch (positionSelected) {
                        case 0: frameImg.setBackgroundResource(R.drawable.av_online); break;
                        case 1: frameImg.setBackgroundResource(R.drawable.av_ocupado); break;
                        case 2: frameImg.setBackgroundResource(R.drawable.av_ausente); break;
                        default: frameImg.setBackgroundResource(R.drawable.av_offline); break;
                    }
                    // Positions 3 and up are dimmed to 0.4 alpha; for example, choosing position 2
                    // keeps full opacity.
                    frameImg.setAlpha(positionSelected >= 3 ? 0.4f : 1f);
                    // Update session
                    UserSession.getInstance().updateStatus(TelaPrincipal.this, positionSelected);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Also rerun when the general settings screen returns, so the tints pick up a changed accent
     * color; it rebuilds the status spinner too.
     */
    public void setupButtons(){
        setupStatusSpinner();

        ImageButton btnAdd = findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(v -> showAddContactDialog());
        btnAdd.setColorFilter(getAccentColor(true), PorterDuff.Mode.SRC_ATOP);
        // The add button's filter is read back and reused so the other three icons share the same
        // tint.
        ColorFilter iconColorFilter = btnAdd.getColorFilter();

        ImageButton btnExibicoes = findViewById(R.id.btnExibicoes);
        btnExibicoes.setColorFilter(iconColorFilter);

        ImageButton btnConfiguracoes = findViewById(R.id.btnConfiguracoes);
        btnConfiguracoes.setColorFilter(iconColorFilter);

        ImageButton btnProcurar = findViewById(R.id.btnProcurar);
        btnProcurar.setColorFilter(iconColorFilter);

        EditText edtProcurar = findViewById(R.id.edtProcurar);
        // The search field's background drawable is tinted with the accent color in SRC_ATOP mode
        // before it is applied.
        Drawable editTextBackground = getResources().getDrawable(R.drawable.edittext_principal);
        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(getAccentColor(true), PorterDuff.Mode.SRC_ATOP);
        editTextBackground.setColorFilter(porterDuffColorFilter);
        edtProcurar.setBackground(editTextBackground);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window w = getWindow();
        // se a versão do sistema operacional for lollipop ou superior
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // limpa as flags de transparente e adiciona a flag para mudar a cor
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(Color.TRANSPARENT);
            // muda a cor de fundo da barra de navegaçõa
            w.setNavigationBarColor(getAccentColor(false));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // se a versão do sistema operacional for kitkat ou superior, coloca transparente na barra de status
            w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.tela_principal_teste);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Lets the layout extend behind the status bar, which the transparent status bar color set
        // above makes visible.
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        setupSearchAndTabs();
        loadInvites();

        // The store lookup is skipped when the app runs under its expected package name; other
        // package names get checked in the background.
        if (!getPackageName().equals("com.example.clmchat")) {
            new Thread(() -> {
                try {
                    // The request runs on a worker thread with a 30000 ms (30 s) timeout.
                    // ignoreHttpErrors keeps a 404 from throwing, so its status code can be read.
                    Connection.Response executed = Jsoup.connect("https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=pt")
                            .timeout(30000).
                            ignoreHttpErrors(true).
                            execute();
                    // The dialog is built on the UI thread. It can't be canceled, so the user must
                    // either open the listing through baixar or close the screen.
                    runOnUiThread(() -> {
                        if (executed.statusCode() == 404) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("Oops...");
                            builder.setMessage(getString(R.string.como_usar_clm));
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.baixar), (dialogInterface, i) -> baixar(null));
                            builder.setNegativeButton(getString(R.string.cancelar), (dialogInterface, i) -> finish());
                            builder.show();
                        }
                    });
                } catch (IOException e) {
                    // Network failures are only logged, and no dialog appears.
                    e.printStackTrace();
                }
            }).start();
        }

        // Registration lets the subscriber methods below receive events, and any sticky
        // friend-removed event is delivered now; onDestroy unregisters.
        EventBus.getDefault().register(this);

        setupButtons();

        refreshLastSeen();

        Friends.getFriendsOnServer(this);

        // With no Firebase user the session is removed and the login screen replaces this one
        // whether removal succeeds or fails. The return skips the reload check below.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            UserSession.getInstance().removeUser(this,
                    () -> {
                        TelaPrincipal.this.startActivity(new Intent(TelaPrincipal.this, LoginActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        TelaPrincipal.this.finish();
                    }, () -> {
                        // exibe msg
                        Toasty.error(TelaPrincipal.this, TelaPrincipal.this.getString(R.string.algo_deu_errado)).show();
                        TelaPrincipal.this.startActivity(new Intent(TelaPrincipal.this, LoginActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        TelaPrincipal.this.finish();
                    });
            return;
        }

        // Reloading refreshes the signed-in user from the server. Any error signs out, shows the
        // logout message and goes to login in the same two ways as above.
        FirebaseAuth.getInstance().getCurrentUser().reload().addOnCompleteListener(task -> {
            if (task.getException() != null) {
                Toast.makeText(this, "Deslogar", Toast.LENGTH_SHORT).show();
                task.getException().printStackTrace();
                FirebaseAuth.getInstance().signOut();
                Toasty.error(TelaPrincipal.this, R.string.fazendo_logout).show();
                UserSession.getInstance().removeUser(TelaPrincipal.this,
                        () -> {
                            TelaPrincipal.this.startActivity(new Intent(TelaPrincipal.this, LoginActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            TelaPrincipal.this.finish();
                        }, () -> {
                            // exibe msg
                            Toasty.error(TelaPrincipal.this, TelaPrincipal.this.getString(R.string.algo_deu_errado)).show();
                            TelaPrincipal.this.startActivity(new Intent(TelaPrincipal.this, LoginActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            TelaPrincipal.this.finish();
                        });
            }
        });
    }

    /**
     * Fetches the pending invite count for the session user id. A positive count shows the banner
     * with the number, zero or a request error hides it, and malformed JSON is only logged and
     * leaves the banner as it was.
     */
    public void loadInvites(){
        LinearLayout convites = findViewById(R.id.convites);
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "https://backend.example/convitescount/" + UserSession.getInstance().getId(),
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int qtdConvites = jsonObject.getInt("quantidade");
                        TextView txtConvites = findViewById(R.id.txtConvites);
                        if(qtdConvites > 0){
                            convites.setVisibility(View.VISIBLE);
                            // replaceAll swaps every "%s" in the string for the count, e.g. a
                            // count of 3 turns "%s" into "3".
                            String convitesText = getResources().getString(R.string.voc_tem_convite_de_amizade).replaceAll("%s",String.valueOf(qtdConvites));
                            txtConvites.setText(convitesText);
                        } else {
                            convites.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {
                    convites.setVisibility(View.GONE);
                    error.printStackTrace();
                });
        // The request uses the app's retry policy and the shared queue from App.
        stringRequest.setRetryPolicy(new AppRetryPolicy());
        App.instance.addToRequestQueue(stringRequest);
    }

    public void refreshLastSeen() {
        UserSession.getInstance().updateLastSeen();
    }

    /**
     * Routes clicks by view id. btnLive does nothing, and any id without its own case falls to the
     * default, which opens the general settings under request code 428.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btnLive:
                break;
            case R.id.btnExibicoes:
                startActivityForResult(new Intent(this, SettingsDisplayActivity.class), 562);
                break;
            case R.id.edtProcurar:
            case R.id.btnProcurar:
                EditText edtProcurar = findViewById(R.id.edtProcurar);
                String busca = edtProcurar.getText().toString();
                // Clearing the field fires its text watcher, which posts a null search filter
                // before the search screen opens.
                edtProcurar.setText("");
                // go to search
                openSearch(busca);
                break;
            case R.id.convites:
                TextView txtConvites = findViewById(R.id.txtConvites);
                // The banner text is passed on to the invites screen, and request code 22 makes
                // loadInvites run when it returns.
                Intent intent = new Intent(this, TelaSocitacaoAmizade.class).putExtra("texto", txtConvites.getText());
                startActivityForResult(intent, 22);
                break;
            case R.id.txtFrase:
                startActivity(new Intent(this, TelaMeuPerfil.class).putExtra("frase", true));
                break;
            default:
                startActivityForResult(new Intent(this, TelaConfiguracoes.class), 428);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Spinner status = findViewById(R.id.spnStatus);
        // The listener is removed while the screen is paused; onResume attaches a fresh one
        // through setupStatusSpinner.
        status.setOnItemSelectedListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        ImageView imageBackgroud = findViewById(R.id.imgCover);
        // Reloads the cover from the session's scene on every resume, so changes made on other
        // screens show up here.
        ImageUtils.loadCoverImage(this, imageBackgroud, UserSession.getInstance().getScene(), false);
        setupStatusSpinner();
        setStatusPhrase(UserSession.getInstance().getFrase());
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void myProfileChanged(ProfileChangedEvent event) {
        setStatusPhrase(UserSession.getInstance().getFrase());
    }

    /**
     * Shows the phrase in the accent color, or a placeholder when the phrase is blank after
     * trimming, e.g. "  ". It also recolors the navigation bar and the tab bar.
     */
    public void setStatusPhrase(String frase) {
        TextViewCLM textViewCLM = findViewById(R.id.txtFrase);
        textViewCLM.setTextWithColor(frase.trim().isEmpty() ? getResources().getString(R.string.compartilhe_uma_mensagem_rapida) : frase, getAccentColor(true));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getAccentColor(false));
        }
        textViewCLM.requestFocus();
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setBackgroundColor(getAccentColor(false));
    }

    public final void postSearch(@Nullable String text) {
        // The search text is not applied here but posted as a SearchEvent, null meaning no filter.
        EventBus.getDefault().post(new SearchEvent(text));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Routing depends only on the request code; the result code and data are not checked.
        switch (requestCode) {
            case 22: // socitar amizade
                loadInvites();
                break;
            case 428: // configuracoes gerais
                setupButtons();
                break;
            case 562: // configuracoes de aparência
                onDisplayChanged();
                break;
        }
    }

    public void openSearch(String toSearch) {
        startActivity(
                new Intent(this, SearchPeopleActivity.class)
                        .putExtra("busca", toSearch));
    }

    public final void onDisplayChanged(){
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void recebiSolicitacoes(FriendsRequest event) {
        loadInvites();
    }

    /**
     * A sticky subscription also receives an event posted before registration. Removing it
     * afterwards keeps it from being delivered again on the next registration.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void updateFriendsList(FriendRemovedEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        loadInvites();
    }

    /**
     * The text in the dialog's field is handed to the people search as typed. Empty input only
     * closes the dialog.
     */
    public void showAddContactDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);

        Dialog dialog = new Dialog(this);
        View addContactView = layoutInflater.inflate(R.layout.adicionar_contato, null);
        EditText edtEmail = addContactView.findViewById(R.id.edtEmail);
        Button btnAdicionar = addContactView.findViewById(R.id.btnAdicionar);

        btnAdicionar.setOnClickListener( v -> {
            String busca = edtEmail.getText().toString();
            if (edtEmail.getText().toString().isEmpty()) {
                dialog.dismiss();
            } else {
                dialog.dismiss();
                openSearch(busca);
            }
        });

        dialog.setContentView(addContactView);
        dialog.setCancelable(true);
        dialog.show();
    }
}
