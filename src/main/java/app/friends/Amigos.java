package app.friends;

// Antiga tela de amigos; so o tipo e usado (fragments/Amigos$2).
public class Amigos {
}
