/*
 * Lists the built-in scenes plus the user's own cover and lets the user pick one, change its color
 * or create a new one. onResume rebuilds the list from Scene.getScenes(), adds the custom scene
 * and sets a fresh adapter, so returning here reflects any changes. Tapping a row stores the scene
 * in the session and reapplies it to the screen and the floating button. Creating a custom scene
 * first requires storage write permission, requested with code 200.
 */
package com.talretia.amsn;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import app.util.Helpers;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.storage.FirebaseStorage;
import com.rarepebble.colorpicker.ColorPickerView;
import com.talretia.amsn.Utils.ImageUtils;

import com.bumptech.glide.Glide;
import app.model.base.BaseActivity;
import app.entity.Scene;
import app.entity.UserSession;

import java.util.ArrayList;

public class TelasSelecionarCenas extends BaseActivity {

    /**
     * Backing list for the adapter, replaced on every resume.
     */
    public ArrayList<Scene> scenes;
    public FloatingActionButton fab;

    public class SceneAdapter extends RecyclerView.Adapter<SceneAdapter.SceneViewHolder> {

        /**
         * The selected scene. It starts as the session's scene, and rows equal to it show the
         * "current" label.
         */
        public Scene scene;
        public LayoutInflater inflater;

        SceneAdapter() {
            super();
            scene = UserSession.getInstance().getScene();

            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemCount() {
            return scenes.size();
        }

        @Override
        public void onBindViewHolder(@NonNull final SceneViewHolder sceneViewHolder, final int i) {
            Scene theScene = scenes.get(i);
            boolean essa = scene.equals(scenes.get(i));
            sceneViewHolder.currentLabel.setVisibility(essa ? View.VISIBLE : View.GONE);

            ImageUtils.setCoverImage(sceneViewHolder.thumbnail, theScene);
        }

        @NonNull
        @Override
        public SceneViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
                View view = inflater.inflate(R.layout.item_scene, viewGroup, false);
            return new SceneViewHolder(view);
        }

        public class SceneViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            public ImageView thumbnail;
            public TextView currentLabel;

            public SceneViewHolder(View itemView) {
                super(itemView);

                thumbnail = itemView.findViewById(R.id.imageView);
                currentLabel = itemView.findViewById(R.id.txtEssa);

                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // notifyDataSetChanged rebinds every row, so the label moves from the old
                // selection to the tapped one.
                scene = scenes.get(getAdapterPosition());
                notifyDataSetChanged();

                UserSession session = UserSession.getInstance();

                // The scene is stored in serialized form through setNewUser, passing the other
                // user fields back unchanged, and then through updateScene.
                session.setNewUser(TelasSelecionarCenas.this, session.getId(), session.getNome(), session.getStatus(),
                        session.getFotoRight(), session.getFrase(), scene.toString(), session.getEnderecoId(), session.getUserInformation().toString());

                session.updateScene(getApplicationContext(), scene);

                applyScene(scene);
                fab.setBackgroundTintList(ColorStateList.valueOf(scene.getCor()));

            }
        }
    }

    /**
     * Opens the creation screen only with storage permission. Otherwise it asks for it, and
     * onRequestPermissionsResult continues with the same code 200.
     */
    public void adicionarPropriaScene(View view) {

        if (hasStoragePermission()) {
            startActivity(new Intent(this, TelaCriarPropriaScene.class));
        } else {

            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
        }

    }

    /**
     * Adds the user's custom scene to the list. A current scene named "custom" is inserted at the
     * top right away. Otherwise the cover at scenes/scene<userId>.jpg is fetched from Firebase
     * Storage, and its dominant palette color becomes the new scene's color before it is appended.
     * If the URL lookup fails, nothing is added.
     */
    public void loadCurrentScene() {
        Scene currentScene = UserSession.getInstance().getScene();

        if (currentScene == null)
            currentScene = new Scene(Scene.getDefaultCover());

        if (Helpers.Common.hasText(currentScene.getName()) && currentScene.getName().equals("custom")) {


            // This happens synchronously, before onResume sets the adapter, so the new adapter
            // already counts it.
            scenes.add(0, currentScene);

        } else {


            final Scene finalCurrentScene = currentScene;




           // fetch the user's own cover and derive its color from the image
           FirebaseStorage.getInstance().getReference().child("scenes/scene" + UserSession.getInstance().getId() + ".jpg")
                   .getDownloadUrl().addOnSuccessListener(uri -> {
               // Starts with the current scene's color; the palette result overwrites it when a
               // palette is produced.
               final Scene theScene = new Scene("custom", finalCurrentScene.getCor(), uri.toString());

               Glide.with(this).asBitmap().load(uri).into(new CustomTarget<Bitmap>() {
                   @Override
                   public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                       Palette.from(resource).generate(palette -> {
                           // getSceneColor(false) is the fallback when the palette finds no
                           // dominant swatch.
                           if (palette != null)
                               theScene.setCor(palette.getDominantColor(getSceneColor(false)));

                           // This arrives asynchronously, after the adapter exists, so the
                           // insertion is reported and the list view is looked up again.
                           scenes.add(theScene);
                           RecyclerView recyclerView = findViewById(R.id.rcScene);
                           if (recyclerView.getAdapter() != null)
                               recyclerView.getAdapter().notifyItemInserted(scenes.indexOf(theScene));
                       });

                   }

                   @Override
                   public void onLoadCleared(@Nullable Drawable placeholder) {

                   }
               });
           });

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selecionar__cena);

        setSupportActionBar(findViewById(R.id.toolbar));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        fab = findViewById(R.id.fab);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tela_selecionar_cenas, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // opCor is the last case, so it needs no break. Every item still falls through to the
        // superclass result.
        switch (item.getItemId()) {
            case R.id.opAjuda:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.the_people));
                builder.setPositiveButton(getString(R.string.ok), null);
                builder.show();
                break;

            case R.id.opAdd:
                adicionarPropriaScene(null);
                break;

            case R.id.opCor:
                showColorPicker();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Continues to the creation screen only if the permission is now granted; a denial does
        // nothing.
        if (requestCode == 200 && hasStoragePermission()) {
            startActivity(new Intent(this, TelaCriarPropriaScene.class));
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        RecyclerView recyclerView = findViewById(R.id.rcScene);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        this.scenes = Scene.getScenes();

        loadCurrentScene();

        recyclerView.setAdapter(new SceneAdapter());

        // Cleared first so each resume leaves one listener, not one more.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // show the button when scrolling up, hide it when scrolling down
                if (dy < 0 && !fab.isShown())
                    fab.show();
                else if(dy > 0 && fab.isShown())
                    fab.hide();
            }
        });

        // Tints the screen and the floating button with the session's scene after the adapter is
        // set.
        Scene scene = UserSession.getInstance().getScene();
        applyScene(scene);
        fab.setBackgroundTintList(ColorStateList.valueOf(scene.getCor()));
    }

    /**
     * Below Android 6.0 permissions are granted at install, so only newer versions need the
     * runtime check.
     */
    public final boolean hasStoragePermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The observer edits a copy of the session's scene for a live preview. Salvar persists it
     * through the session; Cancelar shows the session's scene again.
     */
    public void showColorPicker() {
        final Scene scene = UserSession.getInstance().getScene();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setPositiveButton(R.string.salvar, (dialog, which) -> {
            UserSession session = UserSession.getInstance();
            // Saves the scene the same way a row tap does: serialized through setNewUser, then
            // through updateScene.
            session.setNewUser(this, session.getId(), session.getNome(), session.getStatus(),
                    session.getFotoRight(), session.getFrase(), scene.toString(), session.getEnderecoId(), session.getUserInformation().toString());

            session.updateScene(getApplicationContext(), scene);
        });

        builder.setNegativeButton(R.string.cancelar, (dialog, which) -> {
            applyScene(UserSession.getInstance().getScene());
            // The button tint is taken from getCurrentScene() after the session's scene is
            // reapplied.
            fab.setBackgroundTintList(ColorStateList.valueOf(getCurrentScene().getCor()));
        });

        ColorPickerView picker = new ColorPickerView(this);

        // Alpha, hex and preview are hidden; the screen itself serves as the preview.
        picker.showAlpha(false);
        picker.showHex(false);
        picker.showPreview(false);

        picker.setCurrentColor(scene.getCor());

        // preview the picked color live
        picker.addColorObserver(color -> {
            // Each color change is written into the scene and applied at once to the screen and
            // the button.
            scene.setCor(color.getColor());

            applyScene(scene);
            fab.setBackgroundTintList(ColorStateList.valueOf(scene.getCor()));
        });

        builder.setView(picker);
        builder.show();
    }



}
