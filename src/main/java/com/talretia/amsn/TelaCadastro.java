/*
 * Registration screen: cadastrar checks that three fields are filled, creates the account in
 * Firebase Auth and, once that succeeds, posts the details with the new uid to the backend. Only a
 * backend success opens LoginActivity and closes this screen. Any failure clears the loading state
 * so the form can be submitted again. setCarregando disables the button while work is in flight,
 * which blocks double submits.
 */
package com.talretia.amsn;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.firebase.auth.FirebaseAuth;
import com.talretia.amsn.Core.App;

import app.model.base.BaseActivity;
import app.model.network.AppRetryPolicy;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.Map;

// Cadastro: cria a conta no Auth e no servidor e volta ao login.
public class TelaCadastro extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_cadastro);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.cadastrar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void cadastrar(View view) {
        EditText edtNome = findViewById(R.id.edtNome), edtEmail = findViewById(R.id.edtEmail), edtSenha = findViewById(R.id.edtSenha);
        // Stops at the first field that is blank after trimming and shakes only that one; nothing
        // is sent.
        for (EditText campo : new EditText[]{edtNome, edtEmail, edtSenha}) {
            if (campo.getText().toString().trim().isEmpty()) {
                YoYo.with(Techniques.Shake).playOn(campo);
                return;
            }
        }
        // Name and email are trimmed but the password is not, so a password with surrounding
        // spaces is used exactly as typed.
        String nome = edtNome.getText().toString().trim(), email = edtEmail.getText().toString().trim(), senha = edtSenha.getText().toString();
        setCarregando(true);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, senha).addOnFailureListener(e -> {
            setCarregando(false);
            // Maps Auth errors by matching English message text: a malformed email marks the email
            // field, a short password marks the password field, and anything else shows a generic
            // toast.
            if (e.getMessage().contains("badly formatted"))
                edtEmail.setError(getString(R.string.insira_email_valido));
            else if (e.getMessage().contains("at least 6 characters"))
                edtSenha.setError(getString(R.string.senha_minima));
            else
                Toasty.error(this, R.string.algo_deu_errado).show();
        }).addOnSuccessListener(result -> {
            // The uid of the account just created, sent so the backend record carries the same uid
            // as the Auth user.
            String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
            StringRequest request = new StringRequest(Request.Method.POST, "https://backend.example/cadastrar", s -> {
                // CLEAR_TOP returns to an existing LoginActivity in the task instead of stacking a
                // new one above it.
                startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }, error -> {
                setCarregando(false);
                Toasty.error(this, R.string.algo_deu_errado).show();
            }) {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("nome", nome);
                    params.put("email", email);
                    params.put("senha", senha);
                    params.put("uid", uid);
                    return params;
                }
            };
            request.setRetryPolicy(new AppRetryPolicy());
            App.network.addToRequestQueue(request);
        });
    }

    public void setCarregando(boolean carregando) {
        findViewById(R.id.progress).setVisibility(carregando ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnCadastrar).setEnabled(!carregando);
    }
}
