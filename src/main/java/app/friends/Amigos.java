package app.friends;

// Antiga tela de amigos; so o tipo e usado (fragments/AmigosListType).
public class Amigos {
}
