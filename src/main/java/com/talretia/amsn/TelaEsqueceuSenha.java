/*
 * Password recovery screen that asks Firebase Authentication to send a reset email and, if that
 * fails, offers a fallback. The email field can be prefilled from the "email" intent extra, and
 * the send button is tinted with a darkened form of the session scene color. esqueceuSenha calls
 * sendPasswordResetEmail; success shows a confirmation dialog, while any failure opens
 * mostrarDialogoNovaSenha. That dialog generates a random eight-character password and POSTs the
 * email and message through PasswordResetRequest on the shared App queue, closing the screen once
 * the server answers.
 */
package com.talretia.amsn;

import android.app.AlertDialog;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import app.util.Helpers;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.volley.Request;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.talretia.amsn.Core.App;

import app.model.PasswordResetRequest;
import app.model.network.AppRetryPolicy;
import app.model.base.BaseActivity;
import app.entity.Scene;
import app.entity.UserSession;

import es.dmoral.toasty.Toasty;

import java.security.SecureRandom;

public class TelaEsqueceuSenha extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_esqueceu_senha);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final EditText edtEmail = findViewById(R.id.edtEmail);
        if(getIntent().getExtras() != null && getIntent().hasExtra("email")){
            Bundle bundle = getIntent().getExtras();
            edtEmail.setText(bundle.getString("email",""));
        }

        // The watcher is attached after the prefill, so a prefilled address does not trigger it
        // and the button keeps the enabled state set in the layout.
        edtEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int i1, int count) {
                // Enables the send button only while the field has text.
                findViewById(R.id.button6).setEnabled(charSequence.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        edtEmail.requestFocus();

        Scene minhaCena = UserSession.getInstance().getScene();
        Button btnEnviar = findViewById(R.id.button6);
        Drawable fundoBarra = getResources().getDrawable(R.drawable.fundo_botao);
        fundoBarra.setColorFilter(new PorterDuffColorFilter(Helpers.Common.darken(minhaCena.getCor(), 0.8f), PorterDuff.Mode.SRC_IN));
        btnEnviar.setBackground(fundoBarra);
    }

    @Override
    public void onResume() {
        super.onResume();
        //alteração para a scene correta
        Scene s = UserSession.getInstance().getScene();
        applyScene(s);
    }

    public void esqueceuSenha(View view){
        final EditText edtEmail = findViewById(R.id.edtEmail);
        // An empty field shows an inline error and sends nothing.
        if(edtEmail.getText().toString().isEmpty()){
            edtEmail.setError(getString(R.string.preencha_email));
            return;
        }

        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.sendPasswordResetEmail(edtEmail.getText().toString()).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // Any failure, whatever the exception, leads to the fallback dialog rather than an
                // error message.
                if (task.isSuccessful()){
                    AlertDialog.Builder alert = new AlertDialog.Builder(TelaEsqueceuSenha.this);
                    alert.setTitle(getResources().getString(R.string.ok));
                    alert.setMessage(getString(R.string.foi_enviada));
                    alert.setNeutralButton(getResources().getString(R.string.ok),null);
                    alert.show();
                }else{
                    if(task.getException() != null) task.getException().printStackTrace();
                    mostrarDialogoNovaSenha();
                }
            }
        });

    }

    /**
     * Fills length slots, each with a character chosen uniformly from chars by SecureRandom. For
     * example, a length of 8 gives eight characters, possibly with repeats. A length of 0 returns
     * an empty string, and an empty chars array makes nextInt(0) throw IllegalArgumentException.
     */
    public String gerarSenhaAleatoria(char[] chars, int length){
        char[] newPassword = new char[length];
        SecureRandom random = new SecureRandom();
        for(int i = 0; i< newPassword.length; i++){
            newPassword[i] = chars[random.nextInt(chars.length)];
        }

        return new String(newPassword);
    }

    /**
     * Most recently generated password; it is replaced each time the fallback is confirmed.
     */
    public String novaSenha;

    public void mostrarDialogoNovaSenha(){
        AlertDialog.Builder alert = new AlertDialog.Builder(TelaEsqueceuSenha.this);

        alert.setTitle(getResources().getString(R.string.esqueceu_sua_senha));
        alert.setMessage(R.string.uma_nova_senha_sera_gerada);

        // The email is read when OK is pressed, not when the dialog opens, so edits made in
        // between are used.
        alert.setPositiveButton(getResources().getString(R.string.ok), (dialogInterface, i) -> {

            final EditText edtEmail = findViewById(R.id.edtEmail);

            char[] senhaSplit = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRTSUVWXYZ0987654312".toCharArray();
            int tamanhoSenha = 8;
            novaSenha = gerarSenhaAleatoria(senhaSplit, tamanhoSenha);

            // The message is the localized recovery text, the new password, a line break, and then
            // the text asking the user to log in and change it.
            String mensagem = getResources().getString(R.string.recuperacao_senha) + " " +
                    novaSenha + " \n" +
                    getResources().getString(R.string.faca_login_para_alterar);

            String email = edtEmail.getText().toString();
            Request<String> request = new PasswordResetRequest(TelaEsqueceuSenha.this, Request.Method.POST,
                    "https://backend.example/recuperarsenha",
                    response -> {
                        Toasty.success(TelaEsqueceuSenha.this,
                                getResources().getString(R.string.email_enviado) + " " + email).show();
                        finish();
                    }, error -> {
                // On error only a toast appears and the screen stays open, so the user can try
                // again.
                Toast.makeText(TelaEsqueceuSenha.this, getResources().getString(R.string.algo_deu_errado), Toast.LENGTH_SHORT).show();
            }, email, mensagem);

            request.setRetryPolicy(new AppRetryPolicy());
            App.instance.addToRequestQueue(request);


        });

        alert.setNegativeButton(getResources().getString(R.string.cancelar), null);

        // runOnUiThread shows the dialog immediately when already on the main thread, and posts it
        // there otherwise.
        TelaEsqueceuSenha.this.runOnUiThread(alert::show);

    }
}
