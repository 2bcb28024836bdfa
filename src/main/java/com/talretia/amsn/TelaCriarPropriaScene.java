/*
 * Lets the user pick a gallery image, crop it, take a dominant color from it, and upload it as a
 * custom scene for their session. onCreate opens the picker at once through alterarFoto, which
 * asks for storage permission first when needed; onActivityResult then hands the chosen URI to
 * exibirCropper. The btnSalvar button text acts as the screen's state: "cortar" makes criarCena
 * start the crop, "criar_cena" makes it upload, and any other text is ignored. corSelecionada is
 * shared by the palette result, the color picker and atualizarCores, which repaints every tinted
 * view from it.
 */
package com.talretia.amsn;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import app.util.Helpers;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.BitmapCompat;
import androidx.palette.graphics.Palette;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.rarepebble.colorpicker.ColorPickerView;
import com.theartofdev.edmodo.cropper.CropImageView;

import app.model.CloseOnAdListener;
import app.model.base.BaseActivity;
import app.entity.Scene;
import app.entity.UserSession;

import es.dmoral.toasty.Toasty;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TelaCriarPropriaScene extends BaseActivity {

    /**
     * Source image chosen in the gallery; set in onActivityResult and read by exibirCropper.
     */
    public Uri uriFoto;
    /**
     * Scene color shown across the screen and saved with the new Scene; seeded from the session
     * scene and later replaced by the palette or the picker.
     */
    public int corSelecionada;
    public InterstitialAd anuncioIntersticial;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tela_criar_propria_scene);

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The screen starts straight in image selection, before the ad and colors are set up.
        alterarFoto(null);

        anuncioIntersticial = new InterstitialAd(this);
        anuncioIntersticial.setAdUnitId(getString(R.string.interscene));
        anuncioIntersticial.loadAd(new AdRequest.Builder()
                .addTestDevice("37E50254B84CA31D2AD6BB4FEC7825A1")
                .addTestDevice("A8A134CADD89FE7B66421577D415D927")
                .build());

        // Must be set before atualizarCores, which reads this field to tint every view.
        corSelecionada = UserSession.getInstance().getScene().getCor();
        atualizarCores();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.tela_criar_propria_scene, menu);


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.opAlterarFoto){
            alterarFoto(null);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the permissions list, then stops at the first one not granted. If any is missing it
     * asks for it and waits for onRequestPermissionsResult; otherwise it launches the gallery
     * picker. Both paths use request code 32, which onActivityResult checks.
     */
    public void alterarFoto(View view){
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        boolean permitido = true;
        for(String permission : permissions){
            if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED){
                permitido = false;
                break;
            }
        }
        if(!permitido) {
            ActivityCompat.requestPermissions(this, permissions, 32);
        }else {
            startActivityForResult(
                    new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 32);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked, which matches the single permission requested; a
        // denial leaves the screen without a picker.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            alterarFoto(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, including a cancelled pick, closes the screen.
        if(resultCode != RESULT_OK){
            finish();
            return;
        }

        if(requestCode == 32){
            uriFoto = data.getData();
            exibirCropper();
        }
    }

    /**
     * Swaps the cover image for the crop view and relabels the button so the next tap crops. The
     * listener set here runs when criarCena calls getCroppedImageAsync, and it switches the screen
     * back to the cover with the button set to "criar_cena".
     */
    public void exibirCropper(){
        final CropImageView cropView = findViewById(R.id.crop_view);
        cropView.setImageUriAsync(uriFoto);

        final ImageView cover = findViewById(R.id.imgCover);
        ((Button)findViewById(R.id.btnSalvar)).setText(R.string.cortar);
        cover.setVisibility(View.INVISIBLE);
        cropView.setVisibility(View.VISIBLE);

        cropView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
            @Override
            public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
                new StringBuilder("CORTADA DO TAMANHO DE ").append(BitmapCompat.getAllocationByteCount(result.getBitmap())).toString();

                File outputFile;
                try {
                    // The timestamp prefix gives each crop its own cache file name.
                    outputFile = new File(getCacheDir(), System.currentTimeMillis() + "crop");
                    outputFile.createNewFile();

                    TelaCriarPropriaScene.this.fotoRecortada = result.getBitmap();

                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    // The crop is written to the cache file as JPEG at quality 95, so it can be
                    // decoded again at a bounded size.
                    TelaCriarPropriaScene.this.fotoRecortada.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
                    byte[] bitmapData = outputStream.toByteArray();

                    try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                        fos.write(bitmapData);
                        fos.flush();
                    }

                    // The scaled decode, with arguments 612 and 816, replaces the raw crop in
                    // fotoRecortada, so the upload uses this version.
                    Bitmap fotoFinal = TelaCriarPropriaScene.this.fotoRecortada = Helpers.Common.decodeScaled(outputFile, 612, 816);

                    if(fotoFinal != null) {
                        // Palette generation runs asynchronously, so the color changes after the
                        // cover is already shown.
                        Palette.from(fotoFinal).generate(new Palette.PaletteAsyncListener() {
                            @Override
                            public void onGenerated(@Nullable Palette palette) {
                                // If the palette finds no dominant swatch, the fallback comes from
                                // getCor(false); atualizarCores runs even when palette is null.
                                if(palette != null)
                                    corSelecionada = palette.getDominantColor(getCor(false));

                                atualizarCores();
                            }
                        });
                    }



                    // The button text changes back only on success, so after an IOException the
                    // screen stays in crop mode and the user can retry.
                    Glide.with(TelaCriarPropriaScene.this).load(fotoRecortada).into(cover);
                    ((Button)findViewById(R.id.btnSalvar)).setText(R.string.criar_cena);
                    cover.setVisibility(View.VISIBLE);
                    cropView.setVisibility(View.INVISIBLE);

                } catch (IOException e) {
                    e.printStackTrace();
                    Toasty.error(TelaCriarPropriaScene.this, getString(R.string.algo_deu_errado)).show();
                }
            }
        });
    }

    /**
     * Cropped, scaled bitmap that criarCena compresses and uploads.
     */
    public Bitmap fotoRecortada;

    /**
     * Handles the btnSalvar tap based on its current text. "cortar" only starts the asynchronous
     * crop; the crop listener then relabels the button "criar_cena". A later tap uploads the
     * image, saves the new scene, and closes the screen.
     */
    public void criarCena(View view){
        Button botao = (Button) view;
        if(botao.getText().toString().equals(getString(R.string.cortar))){
            CropImageView cropImageView = findViewById(R.id.crop_view);
            cropImageView.getCroppedImageAsync();
            return;
        }

        // While the text is "criando_cena", an upload is in progress, so further taps fall through
        // here and do nothing.
        if(!botao.getText().toString().equals(getString(R.string.criar_cena))) return;

        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        botao.setText(R.string.criando_cena);

        FirebaseStorage firebaseStorage = FirebaseStorage.getInstance();
        StorageReference storageReference = firebaseStorage.getReference();
        // The object path depends only on the user id (for example scenes/scene42.jpg), so a new
        // upload by the same user overwrites the previous one in Firebase Storage.
        final StorageReference arquivo = storageReference.child(
                new StringBuilder("scenes/scene").append(UserSession.getInstance().getId()).append(".jpg").toString());
        ByteArrayOutputStream bais = new ByteArrayOutputStream();
        fotoRecortada.compress(Bitmap.CompressFormat.JPEG, 100, bais);

        byte[] bytes = bais.toByteArray();
        UploadTask uploadTask = arquivo.putBytes(bytes);

        // On upload failure the continuation shows an error, closes the screen, and rethrows so
        // the chained task fails; on success it chains the download URL request.
        uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {

                if(!task.isSuccessful()){
                    Toasty.error(TelaCriarPropriaScene.this, getString(R.string.algo_deu_errado)).show();
                    if(task.getException() != null) task.getException().printStackTrace();
                    finish();
                    throw task.getException();
                }

                return arquivo.getDownloadUrl();
            }
        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                if(task.isSuccessful() && task.getResult() != null){
                    String caminhoImagem = task.getResult().toString();
                    // The scene is stored with the type "custom", the current color, and the
                    // public download URL of the image.
                    Scene minhaCena = new Scene("custom", corSelecionada, caminhoImagem);
                    final UserSession userSession = UserSession.getInstance();
                    // Re-saves the session with every field copied from itself except the scene,
                    // which becomes the serialized new scene.
                    userSession.setNewUser(TelaCriarPropriaScene.this, userSession.getId(), userSession.getNome(),
                            userSession.getStatus(), userSession.getFotoRight(), userSession.getFrase(), minhaCena.toString(),
                            userSession.getEnderecoId(), userSession.getUserInformation().toString());

                    // The scene update runs off the UI thread, and the screen does not wait for it
                    // before finishing.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            userSession.updateScene(TelaCriarPropriaScene.this, minhaCena);
                        }
                    });
                    thread.start();

                    findViewById(R.id.progress).setVisibility(View.GONE);

                    // If the interstitial has loaded, CloseOnAdListener takes over after the ad;
                    // otherwise the screen closes at once.
                    if(anuncioIntersticial.isLoaded()){
                        anuncioIntersticial.setAdListener(new CloseOnAdListener(TelaCriarPropriaScene.this));
                        anuncioIntersticial.show();
                    }else {
                        finish();
                    }

                }else{
                    // Restoring the text to "criar_cena" lets the next tap retry the upload.
                    botao.setText(R.string.criar_cena);
                    findViewById(R.id.progress).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Opens a color picker dialog with no buttons. Each color the picker reports is applied at
     * once, so the last color chosen before the dialog closes is kept.
     */
    public void alterarCor(View view){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final ColorPickerView colorPickerView = new ColorPickerView(this);
        colorPickerView.showAlpha(false);
        colorPickerView.showHex(false);
        colorPickerView.showPreview(false);

        colorPickerView.setCurrentColor(corSelecionada);


        colorPickerView.addColorObserver(observableColor -> {
            corSelecionada = observableColor.getColor();
            atualizarCores();
        });


        builder.setView(colorPickerView);

        builder.show();
    }

    @Override
    public void definirCorBarras(int cor){
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(cor);
            window.setStatusBarColor(cor);
        }
    }

    /**
     * Applies corSelecionada with SRC_IN filters, which keep each drawable's shape but replace its
     * pixels with the color. The circle, button, and system bars get the color itself; the
     * progress bar background and action bar get darken(cor, 0.8f); the spinner stays white.
     */
    public void atualizarCores(){
        ImageView circuloCor = findViewById(R.id.corSelected);
        PorterDuffColorFilter filtroCor = new PorterDuffColorFilter(corSelecionada, PorterDuff.Mode.SRC_IN);
        circuloCor.setColorFilter(filtroCor);

        Drawable fundoBarra = getResources().getDrawable(R.drawable.scrool_view_bar);
        fundoBarra.setColorFilter(filtroCor);
        findViewById(R.id.btnSalvar).setBackground(fundoBarra);
        definirCorBarras(corSelecionada);
        ProgressBar progressBar = findViewById(R.id.progress);
        progressBar.setBackgroundColor(Helpers.Common.darken(corSelecionada, 0.8f));
        progressBar.getIndeterminateDrawable().setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));

        if(getSupportActionBar() != null) getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Helpers.Common.darken(corSelecionada, 0.8f)));
    }
}
