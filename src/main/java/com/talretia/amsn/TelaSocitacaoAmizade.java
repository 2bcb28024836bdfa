/*
 * Shows the signed-in user's pending friend invitations in a paged list and lets the user accept
 * or decline each one. Pages come from the backend, using the current list size as the offset. A
 * scroll listener asks for the next page once the last row is fully visible, and the loading flag
 * keeps one fetch in flight at a time. Accepting or declining posts to the backend and removes the
 * row when the answer arrives. Returning from a profile opened from a row removes the matching
 * invitation too. The toolbar subtitle comes from the "texto" extra and is saved across recreation
 * under "quantidade".
 */
package com.talretia.amsn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import app.util.Helpers;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talretia.amsn.Activitys.UserProfileActivity;
import com.talretia.amsn.Core.App;
import com.talretia.amsn.CustomViews.TextViewCLM;
import com.talretia.amsn.Entidades.Friends;
import com.talretia.amsn.Entidades.FriendsRequest;
import com.talretia.amsn.Entidades.Pessoa;
import com.talretia.amsn.Utils.ImageUtils;

import app.model.FriendRequestDeclineRequest;
import app.model.base.BaseActivity;
import app.entity.UserSession;
import app.main.model.util.InterstitialShowListener;
import app.model.network.AppRetryPolicy;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TelaSocitacaoAmizade extends BaseActivity {

    /**
     * Backing list the adapter reads directly. Its size doubles as the offset of the next page
     * request, so rows removed after accept or decline also lower the next offset.
     */
    public ArrayList<FriendsRequest> friendsRequests;
    public RecyclerView.OnScrollListener scrollListener;
    public RecyclerView recyclerView;
    /**
     * True while a page request is in flight. Both the success and the error callbacks reset it,
     * so a failed fetch does not block later scrolls.
     */
    public boolean loading = false;
    public CharSequence subtitle;

    /**
     * Fetches one page from "/convites/<userId>/<offset>" and appends it. For example, after a
     * first page of 10 the next call asks for offset 10. The spinner shows until either callback
     * runs.
     */
    public void loadFriendRequests() {

        loading = true;
        final ProgressBar progressBar = findViewById(R.id.progress);
        progressBar.setVisibility(View.VISIBLE);

        // Captured before the request so the response can tell whether this page added anything,
        // e.g. start 20 and size still 20 means an empty page.
        final int start = friendsRequests.size();

        Request<String> request = new StringRequest("https://backend.example/convites/" + UserSession.getInstance().getId() + "/" + start
                , response -> {

            Gson gson = new Gson();
            // The body is parsed as a JSON array of FriendsRequest and appended after the existing
            // rows. The whole list is then re-notified rather than just the new range.
            friendsRequests.addAll(gson.fromJson(response, new TypeToken<List<FriendsRequest>>() {
            }.getType()));

            if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            } 

            // no new items arrived: stop paging
            if (start == friendsRequests.size()) {
                recyclerView.removeOnScrollListener(scrollListener);
            }
            progressBar.setVisibility(View.GONE);
            loading = false;

        }, error -> {
            progressBar.setVisibility(View.GONE);
            // On error the scroll listener stays attached, so the next scroll to the bottom tries
            // the same offset again.
            Toasty.error(this, getResources().getString(R.string.algo_deu_errado)).show();
            loading = false;
        });

        request.setRetryPolicy(new AppRetryPolicy());

        App.instance.addToRequestQueue(request);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && data != null && data.hasExtra("pessoa") && data.getExtras() != null) {

            Pessoa pessoa = data.getExtras().getParcelable("pessoa");

            int index = -1;

            for (FriendsRequest friend : friendsRequests) {
                if (friend.toPessoa().equals(pessoa)) {
                    index = friendsRequests.indexOf(friend);
                }
            }
            if (index != -1) {
                // Removes by position, not by object, and reports the same position so the adapter
                // animates just that row.
                friendsRequests.remove(index);

                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyItemRemoved(index);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_socitacao_amizade);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getIntent().getExtras() != null && getIntent().hasExtra("texto")) {
            subtitle = getIntent().getExtras().getCharSequence("texto");
        }
        toolbar.setSubtitle(subtitle);

        recyclerView = findViewById(R.id.rcContatos);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        friendsRequests = new ArrayList<>();

        recyclerView.setAdapter(new FriendsRequestAdapter());

        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Uses the activity's field rather than the callback parameter; both refer to the
                // same list view.
                LinearLayoutManager llm = ((LinearLayoutManager) TelaSocitacaoAmizade.this.recyclerView.getLayoutManager());

                // load the next page once the last item is fully visible
                if (llm != null && llm.findLastCompletelyVisibleItemPosition() == friendsRequests.size() - 1) {

                    // Triggers when the last fully visible position equals size - 1, e.g. position
                    // 9 of 10 rows. With an empty list both sides are -1, so a scroll on an empty
                    // list also triggers a fetch.
                    if (!loading) {
                      loadFriendRequests();
                    }
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        // Loads the first page at offset 0.
        loadFriendRequests();

    }

    /**
     * Builds and loads an interstitial with the unit id from R.string.interperfil. Nothing here
     * displays it; what happens after loading is left to InterstitialShowListener.
     */
    public static void showInterstitialAd(final TelaSocitacaoAmizade cnt) {

        final String interstitialId = cnt.getString(R.string.interperfil);

        final InterstitialAd interstitialAd = new InterstitialAd(cnt);
        interstitialAd.setAdUnitId(interstitialId);
        interstitialAd.loadAd(Helpers.Common.newAdRequest());
        interstitialAd.setAdListener(new InterstitialShowListener(interstitialAd));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the paging listener. It may already have been removed when an empty page
        // arrived.
        recyclerView.removeOnScrollListener(scrollListener);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                startActivity(new Intent(this, TelaPrincipal.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                finish();
                break;
        }

        return true;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the subtitle saved under "quantidade"; onCreate has already set the toolbar
        // from the intent by this point.
        subtitle = savedInstanceState.getCharSequence("quantidade");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the session's scene each time the screen returns, so a scene changed elsewhere
        // shows here.
        applyScene(UserSession.getInstance().getScene());

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence("quantidade", subtitle);
    }

    /**
     * Renders one row per invitation. Each row has a profile click, accept and decline actions,
     * the name, a phrase and an avatar.
     */
    public class FriendsRequestAdapter extends RecyclerView.Adapter<FriendsRequestAdapter.FriendRequestViewHolder> {

        public LayoutInflater layoutInflater;
        public Context activity = TelaSocitacaoAmizade.this;

        FriendsRequestAdapter() {
            super();
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemCount() {

            return friendsRequests.size();
        }

        @Override
        public void onBindViewHolder(final FriendRequestViewHolder friendRequestViewHolder, int i) {

            // A row tap opens the profile for result with code 480. onActivityResult does not
            // check the code, so it handles this result like any other.
            final FriendsRequest currentRequest = friendsRequests.get(i);
            friendRequestViewHolder.itemView.setOnClickListener(v -> {
                startActivityForResult(new Intent(TelaSocitacaoAmizade.this, UserProfileActivity.class).putExtra("pessoa", currentRequest.toPessoa()), 480);
            });

            friendRequestViewHolder.nameText.setText(currentRequest.getName());

            // An empty phrase is shown as the localized "let's be friends" text.
            String frase = currentRequest.getFrase().isEmpty() ? getResources().getString(R.string.vamos_ser_amigos) : currentRequest.getFrase();
            friendRequestViewHolder.phraseText.setFrase(frase);

            // New listeners are created on every bind. Each one captures that row's request, so a
            // reused holder always acts on its current item.
            friendRequestViewHolder.acceptButton.setOnClickListener(new AcceptClickListener(currentRequest));
            friendRequestViewHolder.declineButton.setOnClickListener(new DeclineClickListener(currentRequest, friendRequestViewHolder.itemView));

            ImageUtils.loadAvatar(TelaSocitacaoAmizade.this, friendRequestViewHolder.photo, currentRequest.getFotoRight());

        }

        @Override
        public FriendRequestViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = layoutInflater.inflate(R.layout.item_contatos_adicionando, viewGroup, false);
            return new FriendRequestViewHolder(view);
        }

        @Override
        public void onViewRecycled(@NonNull FriendRequestViewHolder holder) {
            super.onViewRecycled(holder);
            // Clears the click listeners so a recycled holder does not act on its old request
            // before it is bound again.
            holder.acceptButton.setOnClickListener(null);
            holder.declineButton.setOnClickListener(null);
            holder.itemView.setOnClickListener(null);
        }

        public class FriendRequestViewHolder extends RecyclerView.ViewHolder {

            public ImageView photo;
            public TextView nameText;
            public TextView declineButton;
            public TextView acceptButton;
            public TextViewCLM phraseText;

            public FriendRequestViewHolder(View itemView) {
                super(itemView);

                nameText = itemView.findViewById(R.id.txtNome);
                phraseText = itemView.findViewById(R.id.edtFrase);

                photo = itemView.findViewById(R.id.imageView);

                acceptButton = itemView.findViewById(R.id.btnAceitar);
                declineButton = itemView.findViewById(R.id.btnRecusar);

                // The scene color is read once, when the holder is created. It tints the name, the
                // decline text and the accept button background.
                int color = UserSession.getInstance().getScene().getCor();

                nameText.setTextColor(color);

                Drawable background = getResources().getDrawable(R.drawable.white_round);
                background.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                acceptButton.setBackground(background);

                declineButton.setTextColor(color);
            }
        }

        public class AcceptClickListener implements View.OnClickListener {
            public FriendsRequest request;

            public AcceptClickListener(FriendsRequest request) {
                this.request = request;
            }

            @Override
            public void onClick(View v) {
                // The ad is requested on every accept tap, before the request is sent and whatever
                // its outcome.
                showInterstitialAd(TelaSocitacaoAmizade.this);

                final Request<String> acceptFriendRequest = new StringRequest(Request.Method.POST,
                        "https://backend.example/configureamizadenovo",
                        response -> {
                            // The index is looked up at response time because other removals may
                            // have shifted it since the click. It is -1 once an earlier answer
                            // already removed the entry.
                            int i = friendsRequests.indexOf(request);
                            friendsRequests.remove(request);
                            if (i != -1) notifyItemRemoved(i);

                            // After a successful accept the friend list is fetched again from the
                            // server.
                            Friends.getFriendsOnServer(TelaSocitacaoAmizade.this);
                        },
                        error -> {
                            // On error the invitation stays in the list, so the user can tap
                            // accept again.
                            Toasty.error(TelaSocitacaoAmizade.this, R.string.algo_deu_errado).show();
                            error.printStackTrace();
                        }
                ) {

                    @Override
                    public Map<String,String> getParams(){
                        Map<String,String> params = new HashMap<String, String>();

                        params.put("aceitar", "sim");
                        params.put("userId", String.valueOf(UserSession.getInstance().getId()));
                        params.put("userConvidou", String.valueOf(request.getId()));

                        params.put("nome", UserSession.getInstance().getNome());

                        return params;
                    }

                };

                acceptFriendRequest.setRetryPolicy(new AppRetryPolicy());

                App.instance.addToRequestQueue(acceptFriendRequest);
            }
        }

        /**
         * Exposes the adapter and the invitation as fields. DeclineClickListener extends it and is
         * passed as itself into FriendRequestDeclineRequest.
         */
        public class FriendRequestHolder {
            public FriendsRequestAdapter adapter = FriendsRequestAdapter.this;
            public FriendsRequest item;
        }

        public class DeclineClickListener extends FriendRequestHolder implements View.OnClickListener {
            public FriendsRequest request;

            public DeclineClickListener(FriendsRequest request, View itemView) {
                this.request = request;
                item = request;
            }

            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(TelaSocitacaoAmizade.this);
                builder.setTitle(getString(R.string.deseja_recusar) + request.getName() + "?");
                builder.setPositiveButton(getResources().getString(R.string.sim), (dialog, which) -> {
                    // The body of this request is built inside FriendRequestDeclineRequest, which
                    // receives this listener and, through it, the adapter and the invitation.
                    final Request<String> declineFriendRequest = new FriendRequestDeclineRequest(
                            DeclineClickListener.this,
                            Request.Method.POST,
                            "https://backend.example/configureamizadenovo",
                            response -> {
                                // Same removal as accept: the index is looked up when the answer
                                // arrives, and a -1 index skips the notify.
                                int i = friendsRequests.indexOf(request);
                                friendsRequests.remove(request);
                                if (i != -1) notifyItemRemoved(i);
                            },
                            error -> {
                                error.printStackTrace();
                                Toasty.error(TelaSocitacaoAmizade.this, R.string.algo_deu_errado).show();
                            }
                    );

                    declineFriendRequest.setRetryPolicy(new AppRetryPolicy());

                    App.instance.addToRequestQueue(declineFriendRequest);
                });
                builder.setNegativeButton(getResources().getString(R.string.cancelar), null);
                builder.show();
            }
        }
    }

}
