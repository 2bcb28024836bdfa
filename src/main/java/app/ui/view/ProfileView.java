/*
 * Contract for a profile screen: show and hide calls for optional details and for a loading state,
 * plus two calls reporting the friendship result.
 */
package app.ui.view;

public interface ProfileView {
    void showSongInformation();

    void hideSongInformation();

    void showBiografia(String bio);

    void hideLocation();

    void showAge(String age);

    void hideAge();

    void showRelationship(String relationship);

    void hideRelationship();

    void showGender(String gender);

    void hideGender();

    void showLoadingSituation();

    void hideLoadingSituation();

    void isFriends();

    void isNotFriends();
}
