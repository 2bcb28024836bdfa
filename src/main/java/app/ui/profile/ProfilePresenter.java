/*
 * Presenter that fills a ProfileView from a person and their UserInformation. showProfile pushes
 * bio, location, age, relationship and gender into the view, hiding each part whose value is
 * missing or negative. The location is looked up asynchronously in the Firestore Local collection.
 * loadFriendStatus shows a loading state and posts a friend check through the shared Volley queue.
 * A result switches the view to friend or non-friend and then hides the loading state. person must
 * be assigned before updateSongInfo or loadFriendStatus run, since neither checks it.
 */
package app.ui.profile;

import common.listener.FriendCheckErrorListener;
import common.listener.LocationFailureListener;

import app.util.Helpers;

import com.android.volley.Request;
import com.google.firebase.firestore.FirebaseFirestore;
import com.talretia.amsn.Core.App;
import com.talretia.amsn.Entidades.Pessoa;
import com.talretia.amsn.Entidades.UserInformation;

import app.data.callback.FriendCheckCallback;
import app.data.callback.LocationCallback;
import app.data.request.FriendCheckRequest;
import app.model.network.AppRetryPolicy;

import app.ui.contract.ProfileContract;
import app.ui.view.ProfileView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ProfilePresenter implements ProfileContract {
    public ProfileView view;
    /**
     * Not set by the constructor; callers assign it before using the person-based methods.
     */
    public Pessoa person;
    public ProfilePresenter(ProfileView view) {
        this.view = view;
    }

    @Override
    public void updateSongInfo() {
        // a phrase wrapped in music notes marks a song status
        if (person.getFrase().startsWith("\u266a\u266b") && person.getFrase().endsWith("\u266b\u266a")) {
            view.showSongInformation();
        } else {
            view.hideSongInformation();
        }
    }

    /**
     * Static shortcut that forwards to showProfile on the given presenter.
     */
    public static void applyInformation(ProfilePresenter presenter, UserInformation information) {
        presenter.showProfile(information);
    }

    public final void showProfile(UserInformation information) {
        view.showBiografia(information.getBio());
        if (Helpers.Utils.hasValue(information.getLocalId())) {
            String localId = information.getLocalId();
            // Anonymous callback whose only override hides the location row. The Firestore result
            // reaches it through dispatchLocation, and a failed read through
            // LocationFailureListener.
            LocationCallback callback = new LocationCallback() {
                @Override
                public void onNoLocation() {
                    view.hideLocation();
                }
            };
            if (!Helpers.Utils.hasValue(localId)) {
                callback.onNoLocation();
            } else {
                // The read is asynchronous, so the location can update the view after the rest of
                // the profile has been shown.
                FirebaseFirestore.getInstance().collection("Local").document(localId).get()
                        .addOnSuccessListener(document -> Helpers.Utils.dispatchLocation(callback, document))
                        .addOnFailureListener(new LocationFailureListener(callback));
            }
        } else {
            view.hideLocation();
        }
        // A birth date of zero or less counts as unknown and hides the age.
        if (information.getDateNascimento() > 0) {
            GregorianCalendar birthCalendar = new GregorianCalendar();
            birthCalendar.setTimeInMillis(information.getDateNascimento());
            int birthYear = birthCalendar.get(Calendar.YEAR);
            int birthMonth = birthCalendar.get(Calendar.MONTH);
            int birthDay = birthCalendar.get(Calendar.DAY_OF_MONTH);
            Date date = new Date();
            // zero-based, like Calendar.MONTH
            int monthOfYear = date.getMonth();
            int year = date.getYear() + 1900;
            // Age starts as the difference in years and drops by one if this year's birthday is
            // still ahead. Someone born on day 15 of a month, checked on day 10 of that month 24
            // years later, gets 24 - 1 = 23; on day 15 they get 24.
            int age = year - birthYear;
            if (birthMonth > monthOfYear) {
                age--;
            } else if (birthMonth == monthOfYear) {
                if (birthDay > date.getDate()) {
                    age--;
                }
            }
            view.showAge(String.valueOf(age));
        } else {
            view.hideAge();
        }
        // Negative relationship or gender codes mean not set. Zero is a valid code and is shown.
        if (information.getRelacionamento() >= 0) {
            view.showRelationship(information.getRelacionamentoText());
        } else {
            view.hideRelationship();
        }
        if (information.getGenero() >= 0) {
            view.showGender(information.getGeneroText());
        } else {
            view.hideGender();
        }
    }

    @Override
    public void loadFriendStatus() {
        view.showLoadingSituation();
        int userId = person.getId();
        // onResult switches the view to the friend or non-friend state first, then hides the
        // loading state shown above.
        FriendCheckCallback callback = new FriendCheckCallback() {
            @Override
            public void onResult(boolean areFriends) {
                if (areFriends) {
                    view.isFriends();
                } else {
                    view.isNotFriends();
                }
                view.hideLoadingSituation();
            }
        };
        // The response goes through Helpers.Utils.dispatch and errors through
        // FriendCheckErrorListener, both to the same callback. userId here is the viewed person's
        // id, not the session user's.
        FriendCheckRequest request = new FriendCheckRequest(Request.Method.POST, "https://api.example/verificaramizade", response -> Helpers.Utils.dispatch(callback, response), new FriendCheckErrorListener(callback), userId);
        // The request uses the app's retry policy and runs on the shared App.requestQueue, so the
        // callback fires later, after loadFriendStatus has returned.
        request.setRetryPolicy(new AppRetryPolicy());
        App.requestQueue.add(request);
    }
}
