package com.talretia.amsn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import app.entity.UserSession;
import com.talretia.amsn.Core.App;
import stubserver.StubBackend;

import java.util.function.BooleanSupplier;

/** Shared test setup: a fresh stub backend, a signed-in seed user, and waiting for async work. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Restarts the stub backend from its seed data (sets amsn.server) and empties the Realtime Database. */
    public static StubBackend.State backend() {
        FirebaseDatabase.reset();
        StubBackend.stop();
        StubBackend.start();
        return StubBackend.state();
    }

    /** Signs a seed user in (Auth account + backend uid + saved session), as a finished login leaves it. */
    public static StubBackend.Usuario signIn(int id) {
        StubBackend.Usuario u = StubBackend.state().usuario(id);
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signOut();
        auth.createUserWithEmailAndPassword(u.email, u.senha);
        idle();
        auth.signInWithEmailAndPassword(u.email, u.senha);
        idle();
        u.uid = auth.getCurrentUser().getUid();
        UserSession.getInstance().setNewUser(App.instance, u.id, u.nome, u.status, u.foto, u.frase, u.cena, u.enderecoId, "");
        return u;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (network calls go to the stub server on Volley's threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }
}
