/*
 * Full-screen image viewer that loads the intent's "path" with Glide and shows an optional caption
 * from "texto". Tapping the image shows or hides the top bar; the caption follows it only when
 * there is caption text. An ImageTouchListener is also attached to the same image view.
 */
package com.talretia.amsn;

import android.os.Bundle;
import app.util.Helpers;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.gestures.ImageTouchListener;
import com.bumptech.glide.Glide;
import app.model.base.BaseActivity;

public class VisualizarImagem extends BaseActivity {

    public String texto;
    public String path;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_visualizar_imagem);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ImageView img = findViewById(R.id.img);

        // When hiding, the bar and caption both go. When showing, the caption comes back only if
        // hasText(texto), so an empty caption never appears. texto is read below, before any tap
        // can happen.
        img.setOnClickListener(v -> {
            if (findViewById(R.id.upBar).getVisibility() == View.VISIBLE){
                findViewById(R.id.upBar).setVisibility(View.GONE);
                findViewById(R.id.textView55).setVisibility(View.GONE);
            }else{
                findViewById(R.id.upBar).setVisibility(View.VISIBLE);
                if (Helpers.Common.hasText(texto))
                    findViewById(R.id.textView55).setVisibility(View.VISIBLE);
            }
        });

        img.setOnTouchListener(new ImageTouchListener(this));

        // Without a "path" extra, path stays null and Glide is given a null model.
        if (getIntent().hasExtra("path"))
            path = getIntent().getExtras().getString("path");

        if (getIntent().hasExtra("texto"))
            texto = getIntent().getExtras().getString("texto");

        // An empty or missing caption starts hidden, which matches the rule the tap toggle uses.
        if (!Helpers.Common.hasText(texto))
            findViewById(R.id.textView55).setVisibility(View.GONE);
        else
            ((TextView)findViewById(R.id.textView55)).setText(texto);

        Glide.with(this).asBitmap().load(path).into(img);
    }

    @Override
    public void voltar(View view) {
        finish();
    }
}
