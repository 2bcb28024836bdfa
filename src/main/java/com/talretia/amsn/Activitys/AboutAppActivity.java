/*
 * Shows the about screen: a toolbar with an up arrow, the session's scene, and two vertical lists
 * for supporters and frequent questions. Each adapter gets only the context, so it must load its
 * own items.
 */
package com.talretia.amsn.Activitys;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talretia.amsn.Adapters.ApoiadoresAdapter;
import com.talretia.amsn.Adapters.FaqAdapter;
import com.talretia.amsn.R;

import app.entity.UserSession;
import app.model.base.BaseActivity;

// Sobre o app: apoiadores e perguntas frequentes.
public class AboutAppActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);
        setSupportActionBar(findViewById(R.id.toolbar));
        // getSupportActionBar is non-null here only because the toolbar was set on the previous
        // line.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Must follow setContentView, since the scene is applied to views of this layout.
        applyScene(UserSession.getInstance().getScene());

        RecyclerView rcApoiadores = findViewById(R.id.rcApoiadores);
        rcApoiadores.setLayoutManager(new LinearLayoutManager(this));
        rcApoiadores.setAdapter(new ApoiadoresAdapter(this));

        RecyclerView rcFaq = findViewById(R.id.rcFaq);
        rcFaq.setLayoutManager(new LinearLayoutManager(this));
        rcFaq.setAdapter(new FaqAdapter(this));
    }
}
