/*
 * Shows a set of chosen image files before they are sent to a friend. A swipeable pager shows each
 * image full size, and a horizontal thumbnail strip mirrors it and highlights the current page.
 * One caption field edits the caption of whichever page is current. The friend and paths arrive as
 * intent extras, and onResume builds the pager, strip and listeners through setupViewPager.
 * imagePaths and captions are parallel lists indexed by pager position and shared by both
 * adapters; picking new images resets the captions, and removing one drops the same index from
 * both lists. enviar hands both lists and the friend to the EnviarImagens service and closes the
 * screen.
 */
package com.talretia.amsn;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fxn.pix.Options;
import com.fxn.pix.Pix;
import com.fxn.utility.ImageQuality;
import com.talretia.amsn.Entidades.Friends;
import com.talretia.amsn.Servicos.EnviarImagens;
import com.talretia.amsn.Utils.ImageUtils;

import app.model.base.BaseActivity;

import app.gestures.ImageTouchListener;

import java.io.File;
import java.util.ArrayList;

public class TelaPreEnviarImagem extends BaseActivity {
    /**
     * Image file paths read by both adapters for item count and pictures, so the list must be
     * non-null before setupViewPager runs.
     */
    public ArrayList<String> imagePaths;
    /**
     * One caption per path at the same index. It stays null until setupViewPager fills it, and
     * onActivityResult sets it back to null when the picker returns a new selection.
     */
    public ArrayList<String> captions;
    public ViewPager photoPager;
    public EditText caption;
    public Friends friend;

    /**
     * The early return makes every call after the first do nothing while the pager still has an
     * adapter. onActivityResult clears both adapters first, so this method rebuilds them.
     */
    public final void setupViewPager(){
        if(photoPager.getAdapter() != null) return;

        photoPager.setAdapter(new PhotoPagerAdapter());

        // Captions are created only when absent, so an existing list is kept. A fresh list has one
        // empty caption per path, e.g. 3 paths give ["", "", ""].
        if(captions == null){
            captions = new ArrayList<>();
            for(String path : imagePaths){
                captions.add("");
            }
        }

        // The delete button appears only when more than one image is present; with one image left,
        // remover closes the screen instead.
        findViewById(R.id.btnExcluir).setVisibility(imagePaths.size() > 1 ? View.VISIBLE : View.GONE);
        RecyclerView recyclerView = findViewById(R.id.rcMiniaturas);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));

        // The thumbnail adapter is created only when the strip has none, which after a new pick is
        // the case because onActivityResult set it to null.
        if(recyclerView.getAdapter() == null){
            recyclerView.setAdapter(new MiniaturasAdapter());
        }

        caption.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Stores the edited text in the slot of the page now shown. Because of this,
                // onPageSelected must load the new page's caption into the field when the page
                // changes.
                captions.set(photoPager.getCurrentItem(), s.toString());
            }
        });

        photoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Page selected before the current one, kept so its thumbnail can be rebound without
            // the highlight; it starts at 0, the pager's first page.
            int previousPage = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Loads the caption of the newly selected page into the shared field.
                caption.setText(captions.get(position));
                recyclerView.scrollToPosition(position);
                // Rebinding both the new and the previous position moves the highlight, because
                // onBindViewHolder pads only the item that matches the pager's current page.
                recyclerView.getAdapter().notifyItemChanged(position);
                recyclerView.getAdapter().notifyItemChanged(previousPage);
                previousPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    /**
     * Opens the Pix picker with the current paths preselected. Its result arrives in
     * onActivityResult under the same request code 256 checked there.
     */
    public void adicionarImagem(View view) {
        Options options = Options.init()
                .setRequestCode(256)
                .setCount(31)
                .setFrontfacing(false)
                .setImageQuality(ImageQuality.LOW)
                .setPreSelectedUrls(imagePaths)
                .setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .setPath("/clm/images/sented/");
        Pix.start(this, options);
    }

    /**
     * Captions and paths travel as parallel lists, so index i of the captions belongs to index i
     * of the paths.
     */
    public void enviar(View view) {
        startService(
                new Intent(this, EnviarImagens.class)
                        .putExtra("friend",friend)
                        .putExtra("legendas",captions)
                        .putExtra("list",imagePaths));

        // The screen closes right away and does not wait for the started service.
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK){
            if(requestCode == 256){
                // The returned list replaces the paths. Both adapters are dropped so that
                // setupViewPager passes its early return and rebuilds. Nulling captions makes it
                // start over with empty ones, so captions typed earlier are lost.
                imagePaths = data.getStringArrayListExtra(Pix.IMAGE_RESULTS);
                photoPager.setAdapter(null);
                captions = null;
                RecyclerView recyclerView = findViewById(R.id.rcMiniaturas);
                recyclerView.setAdapter(null);
                setupViewPager();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_pre_enviar_imagem);
        // Resizing the window for the soft keyboard keeps the caption field visible while typing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        caption = findViewById(R.id.edtTexto);
        photoPager = findViewById(R.id.vpFotos);
        if(getIntent().hasExtra("friend"))
            friend = getIntent().getParcelableExtra("friend");
        // The path list is taken from the launching intent only when the extra is present.
        if(getIntent().hasExtra("list"))
            imagePaths = getIntent().getExtras().getStringArrayList("list");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The presence of the friend key is treated as the sign that saved state exists. The path
        // list is read back alongside it from the key written by onSaveInstanceState.
        if(savedInstanceState.containsKey("friend")){
            friend = savedInstanceState.getParcelable("friend");
            imagePaths = savedInstanceState.getStringArrayList("list");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Building here rather than in onCreate means the pager uses paths that
        // onRestoreInstanceState may already have replaced, since that callback runs between
        // onCreate and onResume.
        setupViewPager();
        ImageUtils.loadAvatar(this, findViewById(R.id.imgPessoa),friend.getFotoRight());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("friend", friend);
        // The list is stored as a Serializable; onRestoreInstanceState reads it back with
        // getStringArrayList.
        outState.putSerializable("list", imagePaths);
    }

    /**
     * With one image left, removing it leaves nothing to send, so the screen just closes.
     * Otherwise the current index is removed from both lists to keep them aligned.
     */
    public void remover(View view) {
        if(imagePaths.size() == 1){
            finish();
            return;
        }
        int position = photoPager.getCurrentItem();
        imagePaths.remove(position);
        captions.remove(position);

        // A fresh adapter rebuilds the pages from the shortened list. Removing index 2 of 4 then
        // shows index 1; removing index 0 shows the new index 0.
        photoPager.setAdapter(new PhotoPagerAdapter());
        RecyclerView recyclerView = findViewById(R.id.rcMiniaturas);
        // The strip is told about the one removed position, so the items after it shift down
        // without a full rebind.
        recyclerView.getAdapter().notifyItemRemoved(position);

        // Selects the page before the removed one, or the first page when the first image was
        // removed.
        photoPager.setCurrentItem(position > 0 ? position - 1 : 0);
        // Loading the caption here is needed because the new adapter already starts at page 0, and
        // moving to page 0 is not a page change, so onPageSelected does not fire.
        caption.setText(captions.get(photoPager.getCurrentItem()));
    }

    @Override
    public void voltar(View view) {
        finish();
    }

    /**
     * Builds one full-size page per path on demand. The inflated view is itself the key object, so
     * isViewFromObject compares by identity and destroyItem removes the object as a view.
     */
    public class PhotoPagerAdapter extends PagerAdapter{
        public LayoutInflater inflater;

        public PhotoPagerAdapter(){
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return (object == view);
        }

        @Override
        public int getCount() {
            return imagePaths.size();
        }

        @SuppressLint("ClickableViewAccessibility")
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.item_selecionar_foto,null);
            ImageView imageView = view.findViewById(R.id.imageViewa);
            imageView.setImageURI(Uri.fromFile(new File(imagePaths.get(position))));
            imageView.setOnTouchListener(new ImageTouchListener(TelaPreEnviarImagem.this));
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Adapter for the thumbnail strip. It reads the pager's current item at bind time to pick the
     * highlight, so items must be rebound whenever the page changes.
     */
    public class MiniaturasAdapter extends RecyclerView.Adapter<MiniaturasAdapter.ThumbnailHolder>{
        public LayoutInflater inflater;
        public int dimensionSelectable;

        public MiniaturasAdapter(){
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            dimensionSelectable = getResources().getDimensionPixelSize(R.dimen.imageview_pre_enviar_selectable);
        }

        @Override
        public int getItemCount() {
            return imagePaths.size();
        }

        @Override
        public void onBindViewHolder(@NonNull ThumbnailHolder holder, int position) {
            holder.thumbnail.setImageURI(Uri.fromFile(new File(imagePaths.get(position))));
            // The highlight is the extra padding from the selectable dimension; every other
            // thumbnail gets zero padding.
            if(position == photoPager.getCurrentItem()){
                holder.thumbnail.setPadding(dimensionSelectable, dimensionSelectable, dimensionSelectable, dimensionSelectable);
            }else {
                holder.thumbnail.setPadding(0,0,0,0);
            }
        }

        @NonNull
        @Override
        public ThumbnailHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_miniatura,parent, false);
            return new ThumbnailHolder(view);
        }

        public class ThumbnailHolder extends RecyclerView.ViewHolder{
            public ImageView thumbnail;

            public ThumbnailHolder(@NonNull View itemView) {
                super(itemView);
                thumbnail = itemView.findViewById(R.id.imageView);
                // Tapping a thumbnail only moves the pager; the pager's listener then updates the
                // caption field and both highlights.
                thumbnail.setOnClickListener( v->{
                    photoPager.setCurrentItem(getAdapterPosition());
                });
            }
        }
    }
}
