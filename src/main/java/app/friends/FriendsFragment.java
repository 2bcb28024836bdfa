/*
 * Shows the user's friends and favourites from the local database in two lists, keeps them current
 * from Firebase and the event bus, and hosts a news fragment. onResume calls carregarAmigos, which
 * rebuilds both adapters on a worker thread and attaches a one-shot message listener per friend;
 * swipe-to-refresh pulls the list from the server, stores it and calls carregarAmigos again.
 * Between onStart and onStop the fragment receives bus events for new messages, friend updates,
 * searches, profile colour changes and removals, and patches the adapters in place. Typing nodes
 * under the user's events path arrive through a child listener held from onResume to onPause.
 */
package app.friends;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import app.util.Helpers;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talretia.amsn.Adapters.FriendsAdapter;
import com.talretia.amsn.Core.App;
import com.talretia.amsn.Database.Banco;
import com.talretia.amsn.Entidades.Friends;
import com.talretia.amsn.Entidades.FriendsRequest;
import com.talretia.amsn.Entidades.Mensagens;
import com.talretia.amsn.R;

import app.model.network.AppRetryPolicy;
import app.entity.TypingEvent;
import app.model.events.SearchEvent;
import app.model.events.FriendRemovedEvent;
import app.model.events.ProfileChangedEvent;
import app.model.base.BaseActivity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FriendsFragment extends Fragment {
    /**
     * Both adapters are replaced on every carregarAmigos run, and neither is built when there are
     * no friends; the favourites one is also skipped while favourites are hidden, which is why
     * handlers below check for null.
     */
    public FriendsAdapter adapterFavoritos;
    public FriendsAdapter adapterAmigos;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fragment_inicio_amigos, container, false);
    }
    /**
     * Reads display flags from the DESIGN preferences, then loads friends on a worker thread and
     * builds the adapters on the UI thread. It touches rcFavoritos before the thread starts, so
     * onViewCreated must have set it first.
     */
    public final void carregarAmigos() {
        if (getContext() == null || getView() == null) return;
        SharedPreferences prefs = getContext().getSharedPreferences("DESIGN", Context.MODE_PRIVATE);
        boolean apenas_favoritos = prefs.getBoolean("mostrar_favoritos", true);
        boolean grupos = prefs.getBoolean("mostrar_grupos", true);
        // This flag reads mostrar_offline: when true (the default) every friend is loaded, when
        // false only those returned by getOnline().
        boolean apenas_online = prefs.getBoolean("mostrar_offline", true);
        if (apenas_favoritos) {
            getView().findViewById(R.id.cabFav).setVisibility(View.VISIBLE);
            rcFavoritos.setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.cabFav).setVisibility(View.GONE);
            rcFavoritos.setVisibility(View.GONE);
            // The empty-favourites notice is hidden too, so nothing of the section remains on
            // screen.
            getView().findViewById(R.id.txtSemFavoritos).setVisibility(View.GONE);
        }
        if (grupos) {
            getView().findViewById(R.id.rcGroups).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.cabGrup).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.rcGroups).setVisibility(View.GONE);
            getView().findViewById(R.id.cabGrup).setVisibility(View.GONE);
        }
        new Thread(() -> {
            Banco db = Helpers.Common.database(getContext());
            List<Friends> amigos = new ArrayList<>(apenas_online ? db.friendsDao().getAll() : db.friendsDao().getOnline());
            List<Friends> favoritos = new ArrayList<>(db.friendsDao().getFavorites());
            int online = 0;
            for (int i = 0; i < amigos.size(); i++) {
                // Each friend gets its unread list from the local message store; onMessageSnapshot
                // later checks this list to skip messages already known.
                amigos.get(i).setNaoLidas(db.mensagensDao().getNaoLidas(amigos.get(i).getId()));
                DatabaseReference userDref = Helpers.Common.messagesRef(amigos.get(i));
                // keepSynced keeps this path cached by the Firebase client; the single-value query
                // below hands each message, ordered by time, to onMessageSnapshot through
                // FriendSnapshotListener.
                userDref.keepSynced(true);
                Query pQuery = userDref.orderByChild("time");
                pQuery.addListenerForSingleValueEvent(new FriendSnapshotListener(this, amigos.get(i), userDref));
                // Any status other than 3 adds to the online figure shown in the header.
                if (amigos.get(i).getStatus() != 3) {
                    online++;
                }
                // Swaps the favourite for the equal object from the friends list, so both lists
                // share one instance and the unread list set above also shows in favourites; for
                // example, if friend 7 is in both lists, favoritos now holds the amigos copy with
                // its unread messages.
                if (favoritos.contains(amigos.get(i))) {
                    favoritos.set(favoritos.indexOf(amigos.get(i)), amigos.get(i));
                }
            }
            int onlineFav = 0;
            // Counted after the swap, from each favourite's own status, so favourites not in the
            // loaded friends list still count.
            for (Friends f : favoritos) if (f.getStatus() != 3) onlineFav++;
            int finalOnlineFav = onlineFav;
            // The database is closed before any UI work; the UI lambda only uses the lists already
            // in memory.
            db.close();
            // The fragment may have been detached while the queries ran; the result is then
            // dropped and the spinner is left as it was.
            if (getActivity() == null || getView() == null) {
                return;
            }
            int finalOnline = online;
            getActivity().runOnUiThread(() -> {
                if (getView() == null) return;
                if (amigos.isEmpty()) {
                    getView().findViewById(R.id.semAmigos).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.swp).setVisibility(View.GONE);
                } else {
                    getView().findViewById(R.id.semAmigos).setVisibility(View.GONE);
                    getView().findViewById(R.id.swp).setVisibility(View.VISIBLE);
                    ((TextView) getView().findViewById(R.id.txtAmigos)).setText(MessageFormat.format("  ({0}/{1})", finalOnline, amigos.size()));
                    // The default order is by status ascending; any other saved choice sorts by
                    // display name using String.compareTo, which is case-sensitive.
                    if (prefs.getInt("ordenar", R.id.rbStatus) == R.id.rbStatus) {
                        Collections.sort(amigos, (f1, f2) -> Integer.compare(f1.getStatus(), f2.getStatus()));
                    } else {
                        Collections.sort(amigos, (f1, f2) -> f1.getNameToShow().compareTo(f2.getNameToShow()));
                    }
                    int tipo_amigos = prefs.getInt("tipo_amigos", 236);
                    RecyclerView recyclerView = getView().findViewById(R.id.rcAmigos);
                    adapterAmigos = new FriendsAdapter(getContext(), tipo_amigos, amigos);
                    recyclerView.setAdapter(adapterAmigos);
                    // The favourites adapter is only built when the section is shown, so
                    // adapterFavoritos can stay null.
                    if (apenas_favoritos) {
                        ((TextView) getView().findViewById(R.id.txtFavoritos)).setText(MessageFormat.format("  ({0}/{1})", finalOnlineFav, favoritos.size()));
                        int tipo_fav = prefs.getInt("tipo_fav", 526);
                        adapterFavoritos = new FriendsAdapter(getContext(), tipo_fav, favoritos);
                        rcFavoritos.setAdapter(adapterFavoritos);
                        if (favoritos.isEmpty()) {
                            getView().findViewById(R.id.txtSemFavoritos).setVisibility(View.VISIBLE);
                        } else {
                            getView().findViewById(R.id.txtSemFavoritos).setVisibility(View.GONE);
                        }
                    }
                }
                // The spinner is stopped whether or not friends exist, which ends a pull started
                // by fetchFriendsFromServer.
                SwipeRefreshLayout swp = getView().findViewById(R.id.swp);
                if (swp != null) {
                    swp.setRefreshing(false);
                }
            });
        }).start();
    }

    /**
     * Pull-to-refresh handler: GETs the friend list for the current user, merges it into the local
     * table on a worker thread, then reloads through carregarAmigos, which stops the spinner. On a
     * request error it only stops the spinner.
     */
    public final void fetchFriendsFromServer() {
        if (getContext() == null || getView() == null) return;
        SwipeRefreshLayout swp = getView().findViewById(R.id.swp);
        Request<String> request = new StringRequest(Request.Method.GET, "https://api.example/amigos/" + App.currentUser.getId(), response -> new Thread(() -> {
            final Banco db = Helpers.Common.database(App.instance);
            List<Friends> usuariosAtuais = db.friendsDao().getAll();
            ArrayList<Friends> novosUsuarios = new Gson().fromJson(response, new TypeToken<List<Friends>>() {
            }.getType());
            // Membership is decided by Friends.equals against the stored rows: new friends are
            // inserted and subscribed to their messaging topic, while known ones have their
            // profile fields overwritten. Friends the server no longer returns stay in the table.
            for (Friends amigo : novosUsuarios) {
                if (!usuariosAtuais.contains(amigo)) {
                    FirebaseMessaging.getInstance().subscribeToTopic("user_friends_" + amigo.getId());
                    db.friendsDao().insert(amigo);
                } else {
                    db.friendsDao().update(amigo.getId(),
                            amigo.getUid(),
                            amigo.getFrase(),
                            amigo.getName(),
                            amigo.getFoto(),
                            amigo.getStatus(),
                            amigo.getCoverPic());
                }
            }
            db.close();
            if (FriendsFragment.this.getActivity() != null) {
                // The reload is posted to the UI thread because carregarAmigos touches views
                // before it starts its own worker.
                FriendsFragment.this.getActivity().runOnUiThread(FriendsFragment.this::carregarAmigos);
            }
        }).start(), error -> {
            if (swp != null) {
                swp.setRefreshing(false);
            }
        });
        request.setRetryPolicy(new AppRetryPolicy());
        App.requestQueue.add(request);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getContext() == null || getView() == null) return;
        ((SwipeRefreshLayout) getView().findViewById(R.id.swp)).setOnRefreshListener(null);
        if (childEventListener != null) {
            Helpers.Common.eventsRef(App.currentUser.getId(),
                    App.currentUser.getUid()).removeEventListener(childEventListener);
            childEventListener = null;
        }
    }

    public ChildEventListener childEventListener;

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() == null || getView() == null) return;
        carregarAmigos();
        ((SwipeRefreshLayout) getView().findViewById(R.id.swp)).setOnRefreshListener(this::fetchFriendsFromServer);
        //crio um listener para ver se acontece mudanças de amigos.
        if (childEventListener == null) {
            childEventListener = new ChildEventListener() {
                @Override
                public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildName) {
                    if (!dataSnapshot.exists()) return;
                    onFriendSnapshot(dataSnapshot);
                }

                @Override
                public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildName) {
                }

                @Override
                public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                }

                @Override
                public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildName) {
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    databaseError.toException().printStackTrace();

                }
            };
        }
        Helpers.Common.eventsRef(App.currentUser.getId(),
                App.currentUser.getUid()).addChildEventListener(childEventListener);
    }

    /**
     * Called by FriendSnapshotListener for each message under a friend. Messages the user sent, or
     * ones already in the friend's unread list by Mensagens.equals, are skipped. Otherwise a
     * worker checks the local store and, unless the stored copy is marked viewed, saves the
     * message and posts it on the event bus, where novaMensagem adds it to the friend's row.
     */
    public final void onMessageSnapshot(Friends amigo, DataSnapshot dataSnapshot) {
        final Mensagens message = dataSnapshot.getValue(Mensagens.class);
        if (message != null && Helpers.Common.hasText(message.getId())) {
            if (message.isISent()) return;
            if (amigo.getNaoLidas().contains(message)) return;
            new Thread(() -> {
                if (getActivity() == null) return;
                final Banco db = Helpers.Common.database(getActivity());
                Mensagens dbMessage = db.mensagensDao().findById(message.getId());
                if (dbMessage != null && dbMessage.isVisualizada()) {
                    //mensagem ja esta visualizada, não preciso notificar.
                    db.close();
                    return;
                }
                db.mensagensDao().insert(message);
                db.close();
                EventBus.getDefault().post(message);
            }).start();
        }
    }

    /**
     * Assigned in onViewCreated; carregarAmigos and friendUpdated use it without a null check.
     */
    public RecyclerView rcFavoritos;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle container) {
        super.onViewCreated(view, container);
        ButterKnife.bind(this, view);

        // Counts stored friends off the main thread to choose the frame for the news fragment:
        // newsFrameNoFriend when there are none, newsFrameFriend otherwise. The choice is made
        // once per view and does not follow later changes to the count.
        new Thread(() -> {
            Banco dba = Helpers.Common.database(getContext());
            int qtdAmigos = dba.friendsDao().count();
            dba.close();
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    boolean temAmigo = qtdAmigos > 0;
                    FrameLayout flNews = null;
                    if (getView() != null) {

                        if (!temAmigo) {
                            flNews = getView().findViewById(R.id.newsFrameNoFriend);
                        } else {
                            flNews = getView().findViewById(R.id.newsFrameFriend);
                        }
                        // If adding the child fragment fails, the error is printed and the screen
                        // shows no news.
                        try {
                            // Create an instance of the news fragment and add it to the frame
                            NewsFragment newsFragment = new NewsFragment();
                            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                            ft.add(flNews.getId(), newsFragment).commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
        if (getView() != null) {
            final RecyclerView rcAmigos = getView().findViewById(R.id.rcAmigos);
            // Animators are off so the notifyItemChanged calls made by bus events redraw rows in
            // place without animation.
            rcAmigos.setItemAnimator(null);
            rcAmigos.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            rcAmigos.setHasFixedSize(true);
            rcAmigos.setNestedScrollingEnabled(false);

            this.rcFavoritos = getView().findViewById(R.id.rcFavoritos);
            rcAmigos.setItemAnimator(null);
            rcFavoritos.setItemAnimator(null);
            rcFavoritos.setHasFixedSize(true);
            rcFavoritos.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            rcFavoritos.setNestedScrollingEnabled(false);

            final TextView textAd = getView().findViewById(R.id.textView13);
            final TextView txtSemFavoritos = getView().findViewById(R.id.txtSemFavoritos);
            Drawable icon = getResources().getDrawable(R.drawable.ic_adc);
            // Tinting is skipped when there is no activity; the cast requires the host activity to
            // be a BaseActivity.
            if (getActivity() == null) return;
            int color_image = ((BaseActivity) getActivity()).getThemeColor(true);
            // The same tinted icon is set on textView13 and on the empty-favourites notice.
            icon.setColorFilter(new PorterDuffColorFilter(color_image, PorterDuff.Mode.SRC_IN));
            textAd.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            textAd.setTextColor(color_image);
            txtSemFavoritos.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void myProfileChanged(ProfileChangedEvent event) {
        if (getActivity() == null || getView() == null) return;
        int color_image = ((BaseActivity) getActivity()).getThemeColor(true);
        ((TextView) getView().findViewById(R.id.textView10)).setTextColor(color_image);
        ((TextView) getView().findViewById(R.id.textView12)).setTextColor(color_image);
        ((TextView) getView().findViewById(R.id.textView15)).setTextColor(color_image);
        ((TextView) getView().findViewById(R.id.txtFavoritos)).setTextColor(color_image);
        ((TextView) getView().findViewById(R.id.txtAmigos)).setTextColor(color_image);
        ((TextView) getView().findViewById(R.id.textView10)).setTextColor(color_image);
        ((TextView) getView().findViewById(R.id.txtGrupos)).setTextColor(color_image);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void novaMensagem(Mensagens m) {
        if (adapterAmigos == null) return;
        for (Friends f : adapterAmigos.getFriendsList()) {
            if (f.getId() != m.getDe()) continue;
            f.getNaoLidas().add(m);
            if (adapterFavoritos != null && adapterFavoritos.getFriendsList() != null && adapterFavoritos.getFriendsList().contains(f)) {
                adapterFavoritos.getFriendsList().set(adapterFavoritos.getFriendsList().indexOf(f), f);
                adapterFavoritos.notifyItemChanged(adapterFavoritos.getFriendsList().indexOf(f));
            }
            adapterAmigos.notifyItemChanged(adapterAmigos.getFriendsList().indexOf(f));
            break;
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void friendUpdated(Friends f) {
        if (getActivity() == null || getView() == null || getContext() == null) return;
        Banco db = Helpers.Common.database(getContext());
        f.setNaoLidas(db.mensagensDao().getNaoLidas(f.getId()));
        db.close();

        getActivity().runOnUiThread(() -> {
            // Friend requests are ignored, and a friend not already in the list is dropped,
            // because index -1 returns.
            if (adapterAmigos != null && adapterAmigos.getFriendsList() != null && !(f instanceof FriendsRequest)) {
                if (getActivity() == null || getView() == null || getContext() == null) return;
                int index = adapterAmigos.getFriendsList().indexOf(f);
                if (index == -1) return;
                adapterAmigos.getFriendsList().set(index, f);
                adapterAmigos.notifyItemChanged(index);
                // favourites may be disabled, in which case there is no favourites adapter
                if (adapterFavoritos == null) return;
                // Keeps favourites in step with the flag: a friend that lost it is removed,
                // showing the empty notice if none remain; one that kept it is replaced and
                // redrawn; a newly favourite friend is appended at the end.
                if (adapterFavoritos.getFriendsList().contains(f)) {
                    if (!f.isFavorite()) {
                        int favoritoIndex = adapterFavoritos.getFriendsList().indexOf(f);
                        adapterFavoritos.getFriendsList().remove(favoritoIndex);
                        adapterFavoritos.notifyItemRemoved(favoritoIndex);
                        if (adapterFavoritos.getFriendsList().isEmpty()) {
                            getView().findViewById(R.id.txtSemFavoritos).setVisibility(View.VISIBLE);
                            rcFavoritos.setVisibility(View.GONE);
                        }
                    } else {
                        getView().findViewById(R.id.txtSemFavoritos).setVisibility(View.GONE);
                        rcFavoritos.setVisibility(View.VISIBLE);
                        int favoritoIndex = adapterFavoritos.getFriendsList().indexOf(f);
                        adapterFavoritos.getFriendsList().set(favoritoIndex, f);
                        adapterFavoritos.notifyItemChanged(favoritoIndex);
                    }
                } else if (f.isFavorite()) {
                    adapterFavoritos.getFriendsList().add(f);
                    adapterFavoritos.notifyItemInserted(adapterFavoritos.getFriendsList().size() - 1);
                    if (adapterFavoritos.getFriendsList().isEmpty()) {
                        getView().findViewById(R.id.txtSemFavoritos).setVisibility(View.VISIBLE);
                        rcFavoritos.setVisibility(View.GONE);
                    } else {
                        getView().findViewById(R.id.txtSemFavoritos).setVisibility(View.GONE);
                        rcFavoritos.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearch(SearchEvent e) {
        if (adapterAmigos != null) {
            adapterAmigos.filter(e.query);
        }
        if (adapterFavoritos != null) {
            adapterFavoritos.filter(e.query);
        }
    }

    /**
     * Handles one node from the user's events path as a typing event. Nodes that fail to parse,
     * parse to null, or have getTimeSented of 10000 or more are deleted. Otherwise the first
     * friend whose id matches the sender gets its typing flag set in both lists and the node is
     * deleted. Nodes with no matching friend, or with a tipo other than 138, are left in place.
     */
    public final void onFriendSnapshot(DataSnapshot dataSnapshot) {
        if (dataSnapshot == null) return;
        TypingEvent typingEvent;
        try {
            typingEvent = dataSnapshot.getValue(TypingEvent.class);
            if (typingEvent == null) {
                dataSnapshot.getRef().removeValue();
                return;
            }
        } catch (Exception e) {
            dataSnapshot.getRef().removeValue();
            return;
        }
        if (typingEvent.getTimeSented() >= 10000) {
            dataSnapshot.getRef().removeValue();
            return;
        }
        // If the friends list has not been built yet, the node stays in the database.
        if (adapterAmigos == null) return;
        for (Friends f : adapterAmigos.getFriendsList()) {
            if (f.getId() != typingEvent.getDe()) continue;
            if (typingEvent.getTipo() != 138) continue;
            int index = adapterAmigos.getFriendsList().indexOf(f);
            if (adapterAmigos != null && adapterAmigos.getFriendsList() != null) {
                Friends newF = adapterAmigos.getFriendsList().get(index);
                newF.setDigitando(typingEvent.isTyping());
                adapterAmigos.getFriendsList().set(index, newF);
                adapterAmigos.notifyItemChanged(index);
            }
            int oldIndex = -1;
            if (adapterFavoritos != null && adapterFavoritos.getFriendsList() != null) {
                oldIndex = adapterFavoritos.getFriendsList().indexOf(f);
            }
            // The favourite row, found by equality, gets the same typing flag and is redrawn.
            if (oldIndex != -1) {
                Friends oldF = adapterFavoritos.getFriendsList().get(oldIndex);
                oldF.setDigitando(typingEvent.isTyping());
                adapterFavoritos.notifyItemChanged(oldIndex);
            }
            dataSnapshot.getRef().removeValue();
            break;
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void updateFriendsList(FriendRemovedEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        carregarAmigos();
    }
}
