/*
 * Shows one person's profile, keeping it in the shared pessoa field, which onCreate resolves
 * before anything reads it. refreshProfile then paints the scene color, titles and avatar. It
 * looks up a local friend record on a background thread to replace the title, and invalidates the
 * menu so onPrepareOptionsMenu can add the supporter badge. The EventBus subscription lasts from
 * onResume to onPause, so ProfileChangedEvent is handled only while the screen is in front. pessoa
 * is saved under "pessoa" so a recreated activity gets it back.
 */
package com.talretia.amsn.Activitys;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import app.util.Helpers;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.SubtitleCollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.talretia.amsn.Core.App;
import com.talretia.amsn.Database.Banco;
import com.talretia.amsn.Entidades.Apoiadores;
import com.talretia.amsn.Entidades.Friends;
import com.talretia.amsn.Entidades.Pessoa;
import com.talretia.amsn.R;
import com.talretia.amsn.TelaPrincipal;
import com.talretia.amsn.Utils.ImageUtils;
import com.talretia.amsn.VisualizarImagem;

import app.model.adapters.ProfilePagerAdapter;
import app.model.base.BaseActivity;
import app.model.callbacks.api.RequestCallback;
import app.model.dao.FriendsDao;
import app.entity.Scene;
import app.entity.UserSession;
import app.model.events.ProfileChangedEvent;
import app.model.handlers.UserProfileRequestCallback;
import app.model.network.AppRetryPolicy;

import app.util.AppUtils;

import compat.request.error.listeners.CallbackErrorListener;

import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class UserProfileActivity extends BaseActivity {

    /**
     * Every method below dereferences pessoa without a null check, so onCreate must set it before
     * setupTabs, refreshProfile or any menu or event callback runs.
     */
    public Pessoa pessoa;

    @BindView(R.id.appBar)
    public AppBarLayout appBarLayout;

    @BindView(R.id.head)
    public SubtitleCollapsingToolbarLayout collapsingToolbarLayout;

    @BindView(R.id.toolbar)
    public Toolbar toolbar;

    @BindView(R.id.container)
    public ViewPager mViewPager;

    @BindView(R.id.tabs)
    public TabLayout tab;

    @BindView(R.id.img)
    public ImageView imgStatus;

    /**
     * An offscreen limit of 3 keeps all three pages alive once created. The icon calls assume the
     * adapter gives at least three tabs. The adapter gets pessoa as it is now, which after a fetch
     * by id holds only the id.
     */
    public void setupTabs(){
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(new ProfilePagerAdapter(this.getSupportFragmentManager(),pessoa));
        tab.setupWithViewPager(mViewPager);
        tab.getTabAt(0).setIcon(R.drawable.ic_access_time);
        tab.getTabAt(1).setIcon(R.drawable.ic_peoples);
        tab.getTabAt(2).setIcon(R.drawable.ic_more);
    }

    /**
     * Only reacts when the profile on screen belongs to the session user. It copies the new phrase
     * from UserSession and repaints the whole header.
     */
    @Subscribe
    public void myProfileChanged(ProfileChangedEvent e){
        if (pessoa.getId() == UserSession.getInstance().getId()){
            pessoa.setFrase(UserSession.getInstance().getFrase());
            refreshProfile();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tela_perfil2);

        // bind fills the @BindView fields, so it must run before toolbar is handed to
        // setSupportActionBar and before setupTabs uses mViewPager and tab.
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Four sources are tried in order: the Pessoa saved before a recreation, a full Pessoa
        // parcel, a bare "id" fetched from the server, and otherwise the main screen replaces
        // this one.
        if (pessoa == null) {
            // The bundle must also hold a non-null "pessoa". A saved state without it falls
            // through to the intent extras.
            if (savedInstanceState != null && savedInstanceState.getParcelable("pessoa") != null) {
                pessoa = savedInstanceState.getParcelable("pessoa");
                refreshProfile();
            } else if (getIntent().hasExtra("pessoa")) {
                pessoa = getIntent().getParcelableExtra("pessoa");
                refreshProfile();
                getIntent().removeExtra("pessoa");
            } else {
                if (getIntent().getExtras() != null) {
                    if (getIntent().hasExtra("id")) {
                        // Here pessoa holds only the id while the request runs. The response is
                        // handed to Helpers.Common.deliver with the callback, and errors go to
                        // CallbackErrorListener.
                        pessoa = new Pessoa();
                        pessoa.setId(getIntent().getExtras().getInt("id"));

                        int id = pessoa.getId();
                        RequestCallback callback = new UserProfileRequestCallback(this);
                        String url = AppUtils.concat("https://api.example/usuarios/", id);
                        // The network call does not block here: onCreate goes on to setupTabs at
                        // once, and the response comes later through the callback.
                        Request<String> request = new StringRequest(Request.Method.GET, url,
                                response -> Helpers.Common.deliver(callback, response),
                                new CallbackErrorListener(callback));
                        request.setRetryPolicy(new AppRetryPolicy());
                        App.instance.addToRequestQueue(request);
                        getIntent().removeExtra("id");
                    } else {
                        // An intent with extras but no "id" ends up here, and so does one with no
                        // extras at all. The main screen replaces the whole task, and return skips
                        // setupTabs, which would fail on a null pessoa.
                        startActivity(new Intent(this, TelaPrincipal.class));
                        finishAffinity();
                        return;
                    }
                } else {
                    startActivity(new Intent(this, TelaPrincipal.class));
                    finishAffinity();
                    return;
                }
            }
        }

        setupTabs();
    }

    /**
     * Unregistering here pairs with the register in onResume, so each resume registers the
     * activity exactly once.
     */
    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Adds the verified "OFICIAL" action when pessoa's id matches any supporter from
     * Apoiadores.getAll. It runs each time the menu is prepared, including after
     * invalidateOptionsMenu in refreshProfile, so the action added before is cleared first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        ArrayList<Apoiadores> list = Apoiadores.getAll(this);
        Iterator<Apoiadores> it = list.iterator();
        while (it.hasNext()){
            // Apoiadores entries are used as Pessoa and compared by int id. If an id appears twice
            // in the list, a second "OFICIAL" action is added.
            Pessoa p = it.next();
            if (pessoa.getId() == p.getId()){
                MenuItem item = menu.add("OFICIAL")
                        .setIcon(R.drawable.ic_verified_user_24dp);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                onOfficialClick();
                                // Returning false leaves the item unconsumed, so normal menu item
                                // handling still runs after onOfficialClick.
                                return false;
                            }
                        });
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate and overwrites pessoa with the saved value, even if onCreate
        // already read the same one.
        pessoa = savedInstanceState.getParcelable("pessoa");
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This is the value both onCreate and onRestoreInstanceState read back under "pessoa".
        outState.putParcelable("pessoa",pessoa);
    }

    public void seeScene(View v){
        // Builds the Scene with the constructor, not fromJson as refreshProfile does. Only a scene
        // named "custom" opens the viewer with its image path; any other name, or none, does
        // nothing.
        Scene scene = new Scene(pessoa.getScene());
        if (scene.getName() != null && scene.getName().equals("custom"))
            startActivity(new Intent(this,VisualizarImagem.class).putExtra("path",scene.getImagem()));
    }

    public void refreshProfile(){
        Scene scene = Scene.fromJson(pessoa.getScene());
        int color = scene.getCor();

        ImageUtils.setCoverImage(findViewById(R.id.imgCover),scene);

        // Dark mode overrides the scene color for the tabs, the scrim and the system bars alike.
        if (App.isDarkMode(this))
            color = Color.BLACK;

        tab.setBackgroundColor(color);

        collapsingToolbarLayout.setContentScrimColor(color);

        // The status and navigation bar color setters exist from API 21, so older devices keep
        // their default bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
            getWindow().setNavigationBarColor(color);
        }

        toolbar.setTitle(pessoa.getNome());
        collapsingToolbarLayout.setTitle(pessoa.getNome());
        toolbar.setSubtitle(pessoa.getFrase());
        collapsingToolbarLayout.setSubtitle(pessoa.getFrase());

        findViewById(R.id.img).setOnClickListener((v)->{
            // The viewer opens only when getFoto fails to parse as an int. For example, "7" parses
            // and the tap does nothing, while "a.jpg" or null throws NumberFormatException, and
            // the catch opens getFotoRight.
            try {
                Integer.parseInt(pessoa.getFoto());
            }catch (Exception e){
                startActivity(new Intent(this, VisualizarImagem.class).putExtra("path", pessoa.getFotoRight()));
            }
        });

        // The Room query runs on a worker thread, and the database is closed before results go
        // back to the UI thread. A local friend record replaces the title just set from getNome
        // with its display name. The avatar loads whether or not a record is found.
        new Thread(()->{
            Banco db = Helpers.Common.database(this);
            FriendsDao dao = db.friendsDao();
            Friends amigoEfetivo = dao.findById(pessoa.getId());
            db.close();
            runOnUiThread(() -> {
                if (amigoEfetivo != null) {
                    toolbar.setTitle(amigoEfetivo.getNameToShow());
                    collapsingToolbarLayout.setTitle(amigoEfetivo.getNameToShow());
                }
                ImageUtils.loadAvatar(this, imgStatus,pessoa.getFotoRight());
            });
        }).start();

        // This makes the menu prepare again, so the supporter check sees the current pessoa.
        invalidateOptionsMenu();

        collapsingToolbarLayout.setSelected(true);
    }

    private void onOfficialClick(){

    }
}
