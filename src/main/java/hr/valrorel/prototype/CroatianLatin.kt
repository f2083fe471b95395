package hr.valrorel.prototype

private const val cyrillic = "абвгдђежзијклљмнњопрстћуфхцчџш"
private val latin = "a b v g d đ e ž z i j k l lj m n nj o p r s t ć u f h c č dž š".split(' ')

/**
 * Writes Cyrillic letters in Croatian Latin script (љ lj, њ nj, џ dž, ђ đ, ћ ć, ...); a capital
 * gives a capital first letter (Љ Lj). Everything else stays as it is.
 */
fun toCroatianLatin(text: String): String = buildString {
    for (c in text) {
        val i = cyrillic.indexOf(c.lowercaseChar())
        if (i < 0) append(c) else if (c.isUpperCase()) append(latin[i].replaceFirstChar(Char::uppercaseChar)) else append(latin[i])
    }
}
