/*
 * Sound settings built from two vertical lists, each driven by a SonsAdapter. Each adapter is
 * given the current value from the "SONSCONFIG" preferences and the key it belongs to: "SMS" or
 * "CONTACTONLINE". Each list sits in a section that the two hide/show handlers expand or collapse.
 * onPause stops both adapters' players, so no preview keeps playing after the screen is left.
 */
package com.talretia.amsn;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talretia.amsn.Adapters.SonsAdapter;

import app.model.base.BaseActivity;
import app.entity.UserSession;

import net.cachapa.expandablelayout.ExpandableLayout;

public class TelaConfiguracoesSons extends BaseActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuracoes_sons);

        RecyclerView rcSmsNew = findViewById(R.id.rcSomSms);

        Toolbar toolbarSms = findViewById(R.id.toolbar);
        setSupportActionBar(toolbarSms);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Fixed size lets RecyclerView skip relayout of the list itself when adapter contents
        // change.
        rcSmsNew.setHasFixedSize(true);
        LinearLayoutManager layoutManagerSms = new LinearLayoutManager(this);
        layoutManagerSms.setOrientation(LinearLayoutManager.VERTICAL);
        rcSmsNew.setLayoutManager(layoutManagerSms);

        SharedPreferences pref = getSharedPreferences("SONSCONFIG",MODE_PRIVATE);

        // "type" and "online" are the values used when no sound has been stored yet under that
        // key.
        String padraoSms = pref.getString("SMS","type");

        // The key name goes to the adapter alongside the current value, so one adapter class
        // serves both lists.
        SonsAdapter sonsAdapter = new SonsAdapter(this,padraoSms,"SMS");
        rcSmsNew.setAdapter(sonsAdapter);


        RecyclerView rcSonContactOnline = findViewById(R.id.rcSomContactOnline);
        rcSonContactOnline.setHasFixedSize(true);
        LinearLayoutManager layoutManagerOnline = new LinearLayoutManager(this);
        layoutManagerOnline.setOrientation(LinearLayoutManager.VERTICAL);
        rcSonContactOnline.setLayoutManager(layoutManagerOnline);

        String padraoContactOnline = pref.getString("CONTACTONLINE","online");

        SonsAdapter sonsAdapterContactOnline = new SonsAdapter(this,padraoContactOnline,"CONTACTONLINE");
        rcSonContactOnline.setAdapter(sonsAdapterContactOnline);
    }

    @Override
    public void onResume() {
        super.onResume();
        UserSession user = UserSession.getInstance();
        applyScene(user.getScene());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops any sound still previewing.
        ((SonsAdapter) ((RecyclerView) findViewById(R.id.rcSomSms)).getAdapter()).stopPlayer();
        ((SonsAdapter) ((RecyclerView) findViewById(R.id.rcSomContactOnline)).getAdapter()).stopPlayer();
    }

    /**
     * The View parameter is unused; it matches the form android:onClick expects. Each call flips
     * the section between expanded and collapsed.
     */
    public void hideShowNewMessage(View view){

        ExpandableLayout expandableLayout = findViewById(R.id.expandableLayout);

        if (expandableLayout.isExpanded()){
            expandableLayout.collapse();
        }else {
            expandableLayout.expand();
        }
    }

    public void hideShowContactOnline(View view){

        ExpandableLayout expandableLayout = findViewById(R.id.expandableLayoutContactOnline);

        if (expandableLayout.isExpanded()){
            expandableLayout.collapse();
        }else {
            expandableLayout.expand();
        }
    }
}
