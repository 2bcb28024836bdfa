package app.entity;

// Evento de "digitando" gravado no Firebase; time e a hora do envio.
public class TypingEvent {

    public int de;
    public int tipo;
    public boolean typing;
    public long time;

    public TypingEvent() {
    }

    public TypingEvent(boolean typing, int tipo) {
        this.typing = typing;
        this.tipo = tipo;
        de = UserSession.getInstance().getId();
        time = System.currentTimeMillis();
    }

    public int getDe() { return de; }
    public int getTipo() { return tipo; }
    public boolean isTyping() { return typing; }

    // Idade do evento em ms.
    public long getTimeSented() { return System.currentTimeMillis() - time; }
}
