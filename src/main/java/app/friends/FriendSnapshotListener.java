/*
 * Hands each child of a one-shot messages snapshot for one friend to the owning fragment's
 * onMessageSnapshot, then removes itself from the reference it was given. Cancellation errors are
 * only printed.
 */
package app.friends;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.talretia.amsn.Entidades.Friends;

public class FriendSnapshotListener implements ValueEventListener {
    public final Friends friend;
    public final DatabaseReference reference;
    public final FriendsFragment owner;

    public FriendSnapshotListener(FriendsFragment owner, Friends friend, DatabaseReference reference) {
        this.owner = owner;
        this.friend = friend;
        this.reference = reference;
    }

    @Override
    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
        // Children arrive in the order of the query that delivered them; the fragment orders that
        // query by the time child.
        for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren()) {
            owner.onMessageSnapshot(friend, dataSnapshot1);
        }
        reference.removeEventListener(this);
    }

    @Override
    public void onCancelled(@NonNull DatabaseError databaseError) {
        databaseError.toException().printStackTrace();
    }
}
