/*
 * Checks capitals and digraphs, punctuation, and Latin words and digits mixed into Cyrillic, which
 * must stay unchanged.
 */
package hr.valrorel.prototype

import org.junit.Assert.assertEquals
import org.junit.Test

class CroatianLatinTest {
    @Test fun cyrillicLettersAndDigraphsBecomeCroatianLatinAndTheRestStays() {
        assertEquals("Ljiljana, Njegoš i Džon: đak, ćup, žaba, čaša, šuma.", toCroatianLatin("Љиљана, Његош и Џон: ђак, ћуп, жаба, чаша, шума."))
        assertEquals("Deploy na staging, 3 puta!", toCroatianLatin("Deploy на staging, 3 пута!"))
    }
}
