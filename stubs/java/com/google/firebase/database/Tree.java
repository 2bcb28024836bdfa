// Stand-in for Firebase Realtime Database: the in-memory tree, push keys and listener delivery.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class Tree {
    static final Object lock = new Object();
    static final Gson gson = new Gson();
    static final List<Reg> regs = new ArrayList<>();
    static Object root;

    static final class Reg {
        final List<String> path;
        final String orderBy;
        final ChildEventListener listener;
        Map<String, Object> last = Collections.emptyMap();
        volatile boolean active = true;

        Reg(List<String> path, String orderBy, ChildEventListener listener) {
            this.path = path;
            this.orderBy = orderBy;
            this.listener = listener;
        }
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static Task<Void> write(List<String> path, Object value) {
        TaskCompletionSource<Void> src = new TaskCompletionSource<>();
        Object tree = toTree(value);
        synchronized (lock) {
            root = put(root, path, 0, tree);
            for (Reg r : regs) diff(r);
            // Completes on a later main-looper pass, with no server confirmation as in the real
            // SDK.
            post(() -> src.setResult(null));
        }
        return src.getTask();
    }

    @SuppressWarnings("unchecked")
    static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        Map<String, Object> m = node instanceof Map ? new LinkedHashMap<>((Map<String, Object>) node) : new LinkedHashMap<>();
        Object c = put(m.get(path.get(i)), path, i + 1, value);
        if (c == null) m.remove(path.get(i));
        else m.put(path.get(i), c);
        return m.isEmpty() ? null : m;
    }

    static Object get(List<String> path) {
        Object node = root;
        for (String k : path) node = children(node).get(k);
        return node;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.emptyMap();
    }

    static void listen(Query q, ChildEventListener l) {
        synchronized (lock) {
            Reg r = new Reg(q.path, q.orderBy, l);
            regs.add(r);
            diff(r);
        }
    }

    static void once(Query q, ValueEventListener l) {
        synchronized (lock) {
            DataSnapshot s = new DataSnapshot(q.getRef(), get(q.path), q.orderBy);
            post(() -> l.onDataChange(s));
        }
    }

    static void unlisten(Object l) {
        synchronized (lock) {
            for (int i = regs.size() - 1; i >= 0; i--) {
                if (regs.get(i).listener == l) regs.remove(i).active = false;
            }
        }
    }

    static void diff(Reg r) {
        Map<String, Object> now = children(get(r.path)), old = r.last;
        r.last = now;
        for (Map.Entry<String, Object> e : old.entrySet()) {
            if (!now.containsKey(e.getKey())) fire(r, 0, e.getKey(), e.getValue(), null);
        }
        String prev = null;
        // In this stub no onChildMoved fires when a child's position changes under orderByChild,
        // as it would in the real SDK; a moved child whose value also changed gets only
        // onChildChanged.
        for (String k : sorted(now, r.orderBy)) {
            Object o = old.get(k);
            if (o == null) fire(r, 1, k, now.get(k), prev);
            else if (!o.equals(now.get(k))) fire(r, 2, k, now.get(k), prev);
            prev = k;
        }
    }

    static void fire(Reg r, int kind, String key, Object value, String prev) {
        List<String> p = new ArrayList<>(r.path);
        p.add(key);
        DataSnapshot s = new DataSnapshot(new DatabaseReference(p), value, null);
        post(() -> {
            if (!r.active) return;
            if (kind == 0) r.listener.onChildRemoved(s);
            else if (kind == 1) r.listener.onChildAdded(s, prev);
            else r.listener.onChildChanged(s, prev);
        });
    }

    static List<String> sorted(Map<String, Object> children, String orderBy) {
        List<String> keys = new ArrayList<>(children.keySet());
        keys.sort((a, b) -> {
            int c = orderBy == null ? 0 : compareValues(children(children.get(a)).get(orderBy), children(children.get(b)).get(orderBy));
            return c != 0 ? c : compareKeys(a, b);
        });
        return keys;
    }

    static Long asInt(String k) {
        if (!k.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long v = Long.parseLong(k);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? v : null;
    }

    static int compareKeys(String a, String b) {
        Long x = asInt(a), y = asInt(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    }

    static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }

    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb || ra == 0 || ra == 4) return Integer.compare(ra, rb);
        if (ra == 1) return Boolean.compare((Boolean) a, (Boolean) b);
        if (ra == 2) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return ((String) a).compareTo((String) b);
    }

    static Object toTree(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Double || v instanceof Float) return ((Number) v).doubleValue();
        if (v instanceof Number) return ((Number) v).longValue();
        // Objects are serialized with Gson, which reads every non-transient field, whereas the
        // real SDK reads getters and public fields.
        return fromJson(gson.toJsonTree(v));
    }

    static Object fromJson(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isString()) return p.getAsString();
            BigDecimal d = p.getAsBigDecimal();
            try {
                return d.longValueExact();
            } catch (ArithmeticException x) {
                return d.doubleValue();
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) putIfSet(m, String.valueOf(i), fromJson(a.get(i)));
        } else {
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) putIfSet(m, x.getKey(), fromJson(x.getValue()));
        }
        return m.isEmpty() ? null : m;
    }

    static void putIfSet(Map<String, Object> m, String k, Object v) {
        if (v != null) m.put(k, v);
    }

    static JsonElement toJson(Object v) {
        if (!(v instanceof Map)) return gson.toJsonTree(v);
        Map<String, Object> m = children(v);
        boolean list = true;
        // In this stub only keys exactly 0 to size-1 make a JSON array, whereas the real SDK also
        // reads sparse integer keys as a list when more than half the slots are filled, putting
        // nulls in the gaps.
        for (int i = 0; i < m.size(); i++) list &= m.containsKey(String.valueOf(i));
        if (list) {
            JsonArray a = new JsonArray();
            for (int i = 0; i < m.size(); i++) a.add(toJson(m.get(String.valueOf(i))));
            return a;
        }
        JsonObject o = new JsonObject();
        for (Map.Entry<String, Object> e : m.entrySet()) o.add(e.getKey(), toJson(e.getValue()));
        return o;
    }

    static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    static final Random random = new Random();
    static final int[] lastRandom = new int[12];
    static long lastTime;

    static synchronized String pushKey() {
        long now = Math.max(System.currentTimeMillis(), lastTime);
        boolean same = now == lastTime;
        lastTime = now;
        char[] out = new char[20];
        for (int i = 7; i >= 0; i--, now /= 64) out[i] = PUSH_CHARS.charAt((int) (now % 64));
        if (!same) {
            for (int i = 0; i < 12; i++) lastRandom[i] = random.nextInt(64);
        } else {
            int i = 11;
            while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
            if (i >= 0) lastRandom[i]++;
        }
        for (int i = 0; i < 12; i++) out[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(out);
    }
}
