// Stands in for the app's backend (backend/api/chat/... .example hosts) and YouTube's oEmbed, for tests.
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs one shared HTTP server on a free loopback port, loaded from seed.json on the classpath, and
 * publishes its address in the amsn.server system property until stop clears it. Each request
 * merges query and form-body parameters into one map, where a body value replaces a query value of
 * the same name. It then dispatches on the first path segment while holding the state lock, so
 * handlers see the in-memory state unchanged by other requests. A handler returns null for 404, an
 * Integer for a bare status, a String as plain text, bytes as PNG, or anything else as Gson JSON,
 * and a runtime exception becomes 500. Pushes and e-mails are only appended to the notificacoes
 * and emails lists.
 */
public class StubBackend {
    public static class Usuario {
        public int id, status, enderecoId;
        public String nome, email, senha, uid = "", foto = "0", frase = "", cena = "";
    }

    public static class Amizade {
        public int a, b;
        public String chave;
    }

    public static class Convite {
        public int id, de, para;
    }

    public static class State {
        public List<Usuario> usuarios = new ArrayList<>();
        public List<Amizade> amizades = new ArrayList<>();
        public List<Convite> convites = new ArrayList<>();
        public List<Map<String, String>> notificacoes = new ArrayList<>();
        public List<Map<String, Object>> emails = new ArrayList<>();

        public Usuario usuario(int id) {
            return usuarios.stream().filter(u -> u.id == id).findFirst().orElse(null);
        }

        public Usuario porEmail(String email) {
            return usuarios.stream().filter(u -> u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
        }

        public Amizade amizade(int x, int y) {
            return amizades.stream().filter(f -> f.a == x && f.b == y || f.a == y && f.b == x).findFirst().orElse(null);
        }
    }

    static final int PAGINA = 10;
    static final Pattern VIDEO = Pattern.compile("(?:v=|youtu\\.be/|/embed/|/shorts/)([A-Za-z0-9_-]{6,})");
    static final byte[] THUMB = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAABAAAAAJCAIAAAC0SDtlAAAAFElEQVR42mM4o6BAEmIY1TAoNAAAQneWwTFaNyoAAAAASUVORK5CYII=");
    static StubBackend instance;

    public final State state;
    public final HttpServer server;
    public final String url;
    final Gson gson = new Gson();

    public static synchronized StubBackend start() {
        if (instance != null) return instance;
        try (InputStream in = StubBackend.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IllegalStateException("stubserver/seed.json not on the classpath");
            instance = new StubBackend(new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), State.class));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("amsn.server", instance.url);
        return instance;
    }

    public static synchronized void stop() {
        if (instance == null) return;
        instance.server.stop(0);
        instance = null;
        System.clearProperty("amsn.server");
    }

    public static State state() {
        return start().state;
    }

    StubBackend(State state) throws IOException {
        this.state = state;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        String[] s = ex.getRequestURI().getPath().replaceAll("^/+", "").split("/");
        Object r;
        int code = 200;
        try {
            synchronized (state) {
                r = answer(s, p);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = 500;
        }
        if (r == null) r = 404;
        if (r instanceof Integer) {
            code = (Integer) r;
            r = "";
        }
        byte[] body = r instanceof byte[] ? (byte[]) r : (r instanceof String ? (String) r : gson.toJson(r)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", r instanceof byte[] ? "image/png"
                : r instanceof String ? "text/plain; charset=utf-8" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void form(String raw, Map<String, String> p) {
        if (raw == null || raw.isEmpty()) return;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    Object answer(String[] s, Map<String, String> p) {
        int id = s.length > 1 && s[1].matches("\\d+") ? n(s[1]) : n(p.get("userId"));
        Usuario u;
        switch (s[0]) {
            case "userexist":
                return List.of(map("quantidade", state.usuarios.stream().filter(x -> x.email.equalsIgnoreCase(p.get("email")) && x.senha.equals(p.get("senha"))).count()));
            case "logarFirebaseWithLocal":
            case "logarWithoutLocal":
                u = state.porEmail(p.get("email"));
                if (u == null) return List.of();
                if (p.containsKey("uid")) u.uid = p.get("uid");
                if (p.containsKey("status")) u.status = n(p.get("status"));
                return List.of(sessao(u));
            case "cadastrar":
                if (state.porEmail(p.get("email")) != null) return 409;
                u = new Usuario();
                u.id = state.usuarios.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
                u.nome = p.get("nome");
                u.email = p.get("email");
                u.senha = p.get("senha");
                u.uid = p.getOrDefault("uid", "");
                state.usuarios.add(u);
                return List.of(sessao(u));
            case "recuperarsenha":
                u = state.porEmail(p.get("email"));
                if (u == null) return null;
                if (p.get("newPassword") != null && !p.get("newPassword").isEmpty()) u.senha = p.get("newPassword");
                state.emails.add(map("email", u.email, "text", p.get("text")));
                return "sucesso";
            case "amigos":
                return state.amizades.stream().filter(f -> f.a == id || f.b == id)
                        .map(f -> amigo(state.usuario(f.a == id ? f.b : f.a), f.chave)).collect(Collectors.toList());
            case "convitescount":
                return map("quantidade", state.convites.stream().filter(c -> c.para == id).count());
            case "convites":
                return pagina(state.convites.stream().filter(c -> c.para == id).map(c -> {
                    Map<String, Object> m = amigo(state.usuario(c.de), "");
                    m.put("idRequest", c.id);
                    return m;
                }), n(s[2]));
            case "configureamizadenovo": {
                int de = n(p.get("userConvidou"));
                Convite c = state.convites.stream().filter(x -> x.para == id && (p.containsKey("requestId") ? x.id == n(p.get("requestId")) : x.de == de)).findFirst().orElse(null);
                if (c == null) return null;
                state.convites.remove(c);
                if ("sim".equals(p.get("aceitar"))) {
                    if (state.amizade(id, c.de) == null) {
                        Amizade f = new Amizade();
                        f.a = c.de;
                        f.b = id;
                        f.chave = "conversa_" + Math.min(id, c.de) + "_" + Math.max(id, c.de) + "_" + UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
                        state.amizades.add(f);
                    }
                    u = state.usuario(id);
                    push(c.de, "tipo", "aceitou_solicitacao", "id", "" + id, "nome", u.nome, "foto", u.foto);
                }
                return "sucesso";
            }
            case "busca": {
                String q = p.getOrDefault("busca", "").toLowerCase();
                return pagina(state.usuarios.stream().filter(x -> x.id != id && (x.nome.toLowerCase().contains(q) || x.email.toLowerCase().contains(q)))
                        .map(StubBackend::pessoa), n(p.get("inicio")));
            }
            case "lastestusers":
            case "lastestusersonline":
                return pagina(state.usuarios.stream().filter(x -> (id == 0 || x.enderecoId == id) && (s[0].equals("lastestusers") || x.status != 3))
                        .sorted(Comparator.comparingInt((Usuario x) -> x.id).reversed()).map(StubBackend::pessoa), n(s[2]));
            case "usuarios":
                u = state.usuario(id);
                return u == null ? null : pessoa(u);
            case "verificaramizade":
                return List.of(map("quantidade", state.amizade(id, n(p.get("pessoaId"))) == null ? 0 : 1));
            case "deletarcontato": {
                Amizade f = state.amizade(id, n(p.get("pessoaId")));
                if (f == null) return "nao";
                state.amizades.remove(f);
                push(n(p.get("pessoaId")), "tipo", "deletecontato", "de", "" + id);
                return "sucesso";
            }
            case "chamaratencao":
                push(n(p.get("para")), "tipo", "nudge", "de", "" + id);
                return "sucesso";
            case "notificamensagem":
                push(n(p.get("to")), "tipo", p.get("tipo"), "data", p.get("data"));
                return "sucesso";
            case "atualizarusuario":
                u = state.usuario(id);
                if (u == null) return null;
                if (p.containsKey("status")) {
                    u.status = n(p.get("status"));
                    pushAmigos(u, "tipo", "status_mudanca", "id", "" + id, "newStatus", "" + u.status);
                }
                if (p.containsKey("enderecoId")) u.enderecoId = n(p.get("enderecoId"));
                for (String k : new String[]{"foto", "frase", "nome"}) {
                    if (!p.containsKey(k)) continue;
                    if (k.equals("foto")) u.foto = p.get(k);
                    else if (k.equals("frase")) u.frase = p.get(k);
                    else u.nome = p.get(k);
                    pushAmigos(u, "tipo", "user_updated", "id", "" + id, k, p.get(k));
                }
                if (p.containsKey("cena")) {
                    u.cena = p.get("cena");
                    pushAmigos(u, "tipo", "user_updated", "id", "" + id, "cover",
                            gson.toJson(List.of(map("cover", u.cena, "frase", u.frase, "foto", u.foto, "status", u.status))));
                }
                return "sucesso";
            // Unlike YouTube's oEmbed endpoint, the title and author here are made up from the
            // matched id, fields such as html, width and provider_name are absent, and
            // thumbnail_url points back at this server rather than at YouTube's image host.
            case "oembed": {
                Matcher m = VIDEO.matcher(p.getOrDefault("url", ""));
                if (!m.find()) return null;
                return map("type", "video", "title", "Vídeo " + m.group(1), "author_name", "Canal de teste",
                        "thumbnail_url", url + "/vi/" + m.group(1) + "/hqdefault.jpg");
            }
            // Every thumbnail path gets the same fixed image sent as image/png, whatever the video
            // id, where YouTube serves a JPEG for each video.
            case "vi":
                return THUMB;
            default:
                return null;
        }
    }

    void push(int to, String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("to", "" + to);
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        state.notificacoes.add(m);
    }

    void pushAmigos(Usuario u, String... kv) {
        for (Amizade f : state.amizades) if (f.a == u.id || f.b == u.id) push(f.a == u.id ? f.b : f.a, kv);
    }

    static List<?> pagina(Stream<?> itens, int inicio) {
        return itens.skip(inicio).limit(PAGINA).collect(Collectors.toList());
    }

    static int n(String v) {
        return v == null || v.isEmpty() ? 0 : Integer.parseInt(v.trim());
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> sessao(Usuario u) {
        return map("id", u.id, "nome", u.nome, "foto", u.foto, "frase", u.frase, "cena", u.cena, "enderecoId", u.enderecoId);
    }

    static Map<String, Object> pessoa(Usuario u) {
        return map("id", u.id, "nome", u.nome, "uid", u.uid, "foto", u.foto, "frase", u.frase, "scene", u.cena, "status", u.status, "enderecoId", u.enderecoId);
    }

    static Map<String, Object> amigo(Usuario u, String chave) {
        return map("id", u.id, "uid", u.uid, "name", u.nome, "foto", u.foto, "frase", u.frase, "status", u.status, "coverPic", u.cena, "paraId", chave);
    }
}
