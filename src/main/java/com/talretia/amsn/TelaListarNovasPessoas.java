/*
 * Shows an endlessly scrolling list of recent users, or recently online users when the
 * "ultimosOnline" extra is present, with native ads mixed in. carregarPessoas fetches one page at
 * a time from the server, using quantidadeCarregada as the offset. The scroll listener starts the
 * next page when the last item becomes visible. carregando prevents overlapping requests, and
 * semMaisPessoas stops paging after an empty page. carregarAnuncios fills the anunciosNativos
 * pool, and each page takes at most one ad from it.
 */
package com.talretia.amsn;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import app.util.Helpers;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talretia.amsn.Adapters.PessoasAdapter;
import com.talretia.amsn.Entidades.Pessoa;

import app.model.base.BaseActivity;
import app.model.network.AppRetryPolicy;
import app.entity.Scene;
import app.entity.UserSession;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TelaListarNovasPessoas extends BaseActivity {
    public RecyclerView recyclerView;
    public RequestQueue requestQueue;
    public String enderecoId;
    /**
     * Backing list for PessoasAdapter that holds both Pessoa and UnifiedNativeAd entries; its size
     * is used by the scroll check and the error handling.
     */
    public ArrayList<Object> itens;
    /**
     * Set once a page comes back empty or null, after which carregarPessoas returns at once.
     */
    public boolean semMaisPessoas;
    /**
     * True from the start of a request until its response or error is handled, so scrolling cannot
     * start a second request in the meantime.
     */
    public boolean carregando = false;
    public ProgressBar progressBar;
    public AdLoader.Builder adLoaderBuilder;
    /**
     * Server offset for the next page; it counts every person received, including the logged-in
     * user who is later filtered out.
     */
    public int quantidadeCarregada;
    /**
     * Pool of loaded native ads that carregarPessoas takes from, one per page.
     */
    public List<UnifiedNativeAd> anunciosNativos = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_listar_novas_pessoas);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        semMaisPessoas = false;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = findViewById(R.id.rcContatos);
        enderecoId = String.valueOf(UserSession.getInstance().getEnderecoId());
        itens = new ArrayList<>();
        progressBar = findViewById(R.id.progressBar);
        adLoaderBuilder = new AdLoader.Builder(this, getString(R.string.admob_busca_native));

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        requestQueue = Helpers.Common.requestQueue(this);
        final PessoasAdapter pessoasAdapter = new PessoasAdapter(TelaListarNovasPessoas.this, itens);
        recyclerView.setAdapter(pessoasAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NotNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(@NotNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) TelaListarNovasPessoas.this.recyclerView.getLayoutManager();

                if(layoutManager != null){
                    int lastPosition = layoutManager.findLastVisibleItemPosition();
                    // Loads the next page when the last visible position is the final item. For
                    // example, with 20 items, a last visible index of 19 gives 19 + 1 == 20 and
                    // triggers a load.
                    if(!carregando && itens.size() == lastPosition + 1 && !semMaisPessoas){
                        carregarPessoas();
                    }
                }
            }
        });
        quantidadeCarregada = 0;
        carregarPessoas();

        carregarAnuncios();
    }

    /**
     * Asks for five native ads; each one that arrives is added to the pool and used on a later
     * page.
     */
    public final void carregarAnuncios(){
        adLoaderBuilder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(@NonNull UnifiedNativeAd unifiedNativeAd) {
                anunciosNativos.add(unifiedNativeAd);
            }
        }).build().loadAds(Helpers.Common.newAdRequest(), 5);
    }

    @Override
    public void onResume() {
        super.onResume();

        //alteração para a scene correta
        Scene s = UserSession.getInstance().getScene();
        applyScene(s);
    }

    public SearchView searchView;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.listar_novas_pessoas, menu);

        MenuItem searchItem = menu.findItem(
                R.id.action_search);
        SearchManager searchManager = (SearchManager)
                getSystemService(Context.SEARCH_SERVICE);

        // Get SearchView and set the searchable configuration
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();

            // Submitting a query opens SearchPeopleActivity with the text in "busca"; returning
            // false leaves the SearchView's default submit handling in place.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {

                    startActivity(new Intent(TelaListarNovasPessoas.this, SearchPeopleActivity.class).putExtra("busca", s));
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {

                    return false;
                }
            });
        }
        if(searchView != null && searchManager != null)
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == R.id.action_search){
            // Tapping the search action also opens the search screen, passing "collapse" instead
            // of a query.
            startActivity(new Intent(TelaListarNovasPessoas.this, SearchPeopleActivity.class).putExtra("collapse", true));
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the page URL from the endpoint name, the address id, and the offset; for example,
     * address 7 at offset 40 ends in lastestusers/7/40. It sends a GET request through the
     * screen's queue. Responses append people to the adapter, and errors on an empty list offer a
     * retry.
     */
    public void carregarPessoas(){
        if(semMaisPessoas) return;
        carregando = true;
        progressBar.setVisibility(View.VISIBLE);

        String url = "https://backend.example/";
        if(getIntent().hasExtra("ultimosOnline"))
            url = new StringBuilder(url).append("lastestusersonline/").append(enderecoId).append("/").append(quantidadeCarregada).toString();
        else
            url = new StringBuilder(url).append("lastestusers/").append(enderecoId).append("/").append(quantidadeCarregada).toString();

        Request<String> request = new StringRequest(Request.Method.GET, url,
                response -> {


            // The body is parsed as a JSON array of Pessoa; a null or empty result is treated as
            // the end of the list.
            final ArrayList<Pessoa> pessoas = new Gson().fromJson(response, new TypeToken<List<Pessoa>>(){}.getType());
            if(pessoas == null || pessoas.isEmpty()) {
                semMaisPessoas = true;
                carregando = false;
                progressBar.setVisibility(View.GONE);
                return;
            }

            Pessoa pessoaLogada = new Pessoa();
            pessoaLogada.setId(UserSession.getInstance().getId());
            // The offset grows before the logged-in user is removed. For example, if 10 people
            // come back and one is the current user, the offset rises by 10 while 9 are shown.
            quantidadeCarregada += pessoas.size();
            // The removal only succeeds if Pessoa's equality matches this object, which has only
            // the id set.
            pessoas.remove(pessoaLogada);

            // An empty pool triggers a new ad request instead of an insert. Otherwise one ad goes
            // before this page's people, but never at the top of the list and never right after
            // another ad.
            if(anunciosNativos == null || anunciosNativos.isEmpty()){
                carregarAnuncios();
            }else if(itens.size() > 0 && !(itens.get(itens.size() - 1) instanceof UnifiedNativeAd)){
                itens.add(anunciosNativos.get(0));
                anunciosNativos.remove(0);
            }


            PessoasAdapter adapter = (PessoasAdapter) recyclerView.getAdapter();

            if(adapter != null) {
                for (Pessoa pessoa : pessoas) {
                    adapter.add(pessoa);
                }
            }

            carregando = false;
            progressBar.setVisibility(View.GONE);
        }, error -> {
            error.printStackTrace();
            // Only an empty list shows the indefinite retry snackbar; once items are shown, a
            // failed page fails silently and the next scroll to the end tries again.
            if(itens.size() == 0){
                final Snackbar snackbar = Snackbar.make(recyclerView, R.string.voce_nao_esta_conectado, Snackbar.LENGTH_INDEFINITE);
                snackbar.setActionTextColor(Color.WHITE);
                snackbar.setAction(R.string.tentar_novamente, v -> {
                    snackbar.dismiss();
                    carregarPessoas();
                });
                View sbView = snackbar.getView();
                sbView.setBackgroundColor(Color.parseColor("#42b6e7"));
                snackbar.show();
            }
            carregando = false;
            progressBar.setVisibility(View.GONE);
        });

        // One retry policy is created lazily and shared through Helpers.Common.retryPolicy by
        // every request made here.
        if(Helpers.Common.retryPolicy == null) Helpers.Common.retryPolicy = new AppRetryPolicy();
        request.setRetryPolicy(Helpers.Common.retryPolicy);

        requestQueue.add(request);
    }
}
