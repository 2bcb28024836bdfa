/*
 * Searches for people by a text query and shows the results in a paged RecyclerView, with native
 * ads mixed in. The query comes either from the "busca" intent extra at creation or from a query
 * submitted in the toolbar SearchView. Each new query clears the items list, resets resultOffset
 * to 0 and calls searchPeople. The scroll listener calls searchPeople again for the next page.
 * Each response appends people to the items list that the PessoasAdapter also holds. Ads arrive
 * asynchronously into nativeAds, and one is placed ahead of a later page while any remain.
 */
package com.talretia.amsn;

import android.app.SearchManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import app.util.Helpers;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talretia.amsn.Adapters.PessoasAdapter;
import com.talretia.amsn.Entidades.Pessoa;

import app.model.base.BaseActivity;
import app.model.network.AppRetryPolicy;
import app.entity.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchPeopleActivity extends BaseActivity {

    public SearchView searchView;
    public Toolbar toolbar;
    public RecyclerView recyclerView;
    /**
     * Set to true once a response holds no people, which stops scroll paging. It is set back to
     * false only when a new query is submitted.
     */
    public boolean noMoreResults;
    /**
     * Shared with PessoasAdapter and holds both Pessoa and UnifiedNativeAd objects.
     */
    public ArrayList<Object> items;
    /**
     * This is null when the screen opens without a "busca" extra. getParams sends it as "busca".
     */
    public String searchQuery;
    /**
     * Counts only people received and goes out as "inicio". It is reset to 0 for each new query,
     * and 0 marks the first page.
     */
    public int resultOffset;

    public ProgressBar progressBar;
    public AdLoader adLoader;
    public AdLoader.Builder adLoaderBuilder;
    /**
     * The AdLoader callback fills this list. Ads are taken from the front as they are placed, and
     * the list is emptied when a search starts at offset 0.
     */
    public List<UnifiedNativeAd> nativeAds = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buscar_contatos);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setSupportActionBar(toolbar);
        noMoreResults = false;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = findViewById(R.id.rcContatos);
        progressBar = findViewById(R.id.progressBar);

        // With a "busca" extra, the search starts at the end of onCreate. Without one, the
        // progress bar is hidden and the list stays empty until the user submits a query.
        if (getIntent().getExtras() != null && getIntent().hasExtra("busca")) {
            searchQuery = getIntent().getExtras().getString("busca");
            toolbar.setTitle(getResources().getString(R.string.buscando) + " " + searchQuery);
        } else {
            toolbar.setTitle(getString(R.string.buscar));
            progressBar.setVisibility(View.GONE);
        }

        items = new ArrayList<>();
        adLoaderBuilder = new AdLoader.Builder(this, getString(R.string.admob_busca_native));

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        Helpers.Common.requestQueue(this);
        // The adapter holds the same items list, so changes to items appear on screen only after
        // notifyDataSetChanged.
        recyclerView.setAdapter(new PessoasAdapter(this, items));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) SearchPeopleActivity.this.recyclerView.getLayoutManager();

                if (layoutManager != null) {
                    // Fires once the last visible position reaches size - 3. For example, with
                    // 20 rows it fires when row 17 or a later one is last visible. "loading" blocks a second
                    // request while one is running, and "noMoreResults" blocks requests after an
                    // empty page.
                    if (!loading && (items.size() - 2 <= layoutManager.findLastVisibleItemPosition() + 1) && !noMoreResults) {
                        searchPeople();
                    }
                }
            }
        });

        // The offset must be 0 before the first call, so that the first page starts at the
        // beginning and leftover ads are discarded.
        resultOffset = 0;
        // The search runs only if searchQuery passes Helpers.Common.hasText, so a missing query
        // never sends a request.
        if (Helpers.Common.hasText(searchQuery))
            searchPeople();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.listar_produtos, menu);

        // Obtém o item de pesquisa.
        MenuItem searchItem = menu.findItem(R.id.action_search);

        // Obtém o SearchManager
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        if (searchItem != null) {
            // Recupera a visão do SearchView a partir do item de pesquisa.
            searchView = (SearchView) searchItem.getActionView();
            // On submit, the query, list and offset are reset before searchPeople runs, because
            // getParams reads searchQuery and resultOffset when the request is sent. Returning
            // false leaves the SearchView's own submit handling in place.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Unlike onCreate, the title shows the "buscando" text without the query
                    // appended.
                    noMoreResults = false;
                    searchQuery = query;
                    toolbar.setTitle(getString(R.string.buscando));
                    items.clear();
                    recyclerView.getAdapter().notifyDataSetChanged();
                    resultOffset = 0;
                    searchPeople();
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
        }

        // searchView stays null when the menu has no action_search item, and the searchable info
        // is then skipped.
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    /**
     * True from the start of searchPeople until its response or error handler runs. The scroll
     * listener reads it to avoid sending two requests at once.
     */
    public boolean loading = false;

    @Override
    public void onResume() {
        super.onResume();
        applyScene(UserSession.getInstance().getScene());
    }

    /**
     * POSTs the query, the people offset and the user id, then appends the returned people
     * after an optional ad.
     */
    public void searchPeople() {
        loading = true;
        progressBar.setVisibility(View.VISIBLE);

        // A search starting at offset 0 drops ads left over from an earlier query. Later pages of
        // the same query keep them.
        if (resultOffset == 0) {
            if (nativeAds != null && nativeAds.size() > 0)
                nativeAds.clear();
        }

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://chat.example/busca", response -> {
            List<Pessoa> pessoas = new Gson().fromJson(response, new TypeToken<List<Pessoa>>() {
            }.getType());
            // The offset advances by the number of people received. For example, at offset 20 with
            // 15 people returned, the next request sends "inicio" = 35.
            if (!response.isEmpty() && !pessoas.isEmpty()) {
                resultOffset += pessoas.size();

                // An ad is added only when the list is not empty and its last item is not an ad,
                // so a first page never starts with an ad. When no ad is stored, a load of up to 5
                // ads starts instead. Those ads arrive asynchronously, so the earliest an ad can
                // appear is ahead of a later page.
                if (nativeAds != null && !nativeAds.isEmpty()) {
                    if (!items.isEmpty() && !(items.get(items.size() - 1) instanceof UnifiedNativeAd)) {
                        items.add(nativeAds.get(0));
                        nativeAds.remove(0);
                    }
                } else {
                    // Each build reuses the same builder, and every ad delivered by the callback
                    // is appended to nativeAds.
                    adLoader = adLoaderBuilder.forUnifiedNativeAd(unifiedNativeAd -> nativeAds.add(unifiedNativeAd)).build();
                    adLoader.loadAds(new AdRequest.Builder()
                            .addTestDevice("9625327F6BB70A05EE464E22DB7DF6C8")
                            .addTestDevice("37E50254B84CA31D2AD6BB4FEC7825A1")
                            .addTestDevice("A8A134CADD89FE7B66421577D415D927")
                            .build(), 5);
                }

                // People always follow any ad just added, so after a successful page the list ends
                // with a Pessoa.
                items.addAll(pessoas);
                if (recyclerView.getAdapter() != null)
                    recyclerView.getAdapter().notifyDataSetChanged();
                loading = false;
                progressBar.setVisibility(View.GONE);
            } else {
                // An empty result ends paging for this query and keeps the rows already shown.
                noMoreResults = true;
                loading = false;
                progressBar.setVisibility(View.GONE);
            }
        }, error -> {

            // The error snackbar appears only when nothing is shown. With rows on screen the error
            // is silent, and since loading is cleared and noMoreResults stays false, further
            // scrolling sends the same page again.
            if (items.size() == 0) {
                Snackbar snackbar = Snackbar.make(recyclerView, R.string.voce_nao_esta_conectado, Snackbar.LENGTH_INDEFINITE);
                snackbar.setActionTextColor(Color.WHITE);
                // Retry resends with the current query and offset.
                snackbar.setAction(R.string.tentar_novamente, view -> {
                    snackbar.dismiss();
                    searchPeople();
                });

                View sbView = snackbar.getView();
                sbView.setBackgroundColor(Color.parseColor("#42b6e7"));
                snackbar.show();
            }
            loading = false;
            progressBar.setVisibility(View.GONE);
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Read when the request is sent: the people received so far, ads not counted.
                params.put("inicio", String.valueOf(resultOffset));
                params.put("busca", searchQuery);
                params.put("userId", String.valueOf(UserSession.getInstance().getId()));
                return params;
            }
        };
        // One retry policy is created the first time it is needed and shared by every later
        // request.
        if (Helpers.Common.retryPolicy == null) {
            Helpers.Common.retryPolicy = new AppRetryPolicy();
        }
        stringRequest.setRetryPolicy(Helpers.Common.retryPolicy);
        Helpers.Common.requestQueue(this).add(stringRequest);
    }
}
