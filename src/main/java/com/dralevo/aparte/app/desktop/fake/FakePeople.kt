/*
 * Holds fixed two-language names, each Bi taking the Portuguese text first and the English second,
 * the same order bi() uses.
 */
package com.dralevo.aparte.app.desktop.fake

/** Made-up people, each named in PT and EN. */
object FakePeople {
    /**
     * The two names are not translations of each other, so Marina Duarte in Portuguese text
     * appears as Maya Chen in English.
     */
    val MARINA = Bi("Marina Duarte", "Maya Chen")
    val CAIO = Bi("Caio Mendes", "Daniel Ortiz")
    val BEATRIZ = Bi("Beatriz Lopes", "Priya Raman")
    val THIAGO = Bi("Thiago Ramos", "Tom Becker")
    val DIEGO = Bi("Diego Nunes", "Kevin Park")
    val RENATA = Bi("Renata Alves", "Sarah Mitchell")
    val JULIANA = Bi("Juliana Prado", "Elena Rossi")
    val HELENA = Bi("Helena Vasconcelos", "Grace Turner")
    val FERNANDO = Bi("Fernando Costa", "Mark Allen")
    val YOU = Bi("Você", "You")
}
