/*
 * Turns plain text into a list of blocks whose text is split into emphasis runs. bloques walks the
 * input line by line and keeps at most one paragraph, list or quote open in local buffers.
 * Whenever a different kind of line arrives, it flushes the open one through its closer. Every
 * flushed text goes through tramos, which first rewrites links and then scans characters, toggling
 * bold and italic flags and cutting a Tramo at each toggle. plano joins the runs back into bare
 * text.
 */
package mx.com.cyvelio.nucleo.ui.textos

/**
 * Analizador de un subconjunto de Markdown sobre texto plano.
 *
 * Interpreta:
 * - bloques por línea: `#`..`######` (título), `- `/`* `/`+ ` (viñeta), `1.`/`1)` (número),
 *   `>` (cita; las líneas `>` seguidas se unen) y `---`/`***`/`___` (separador);
 * - en línea: `**negrita**` (o `__…__`) y `*cursiva*`;
 * - `[texto](url)` se resuelve a «texto (url)»;
 * - `\` escapa el markdown que sigue.
 *
 * Un marcador de énfasis sin cierre se deja como texto.
 */
public object Markdown {

    /** Un trecho de línea con su énfasis. */
    public data class Tramo(val texto: String, val negrita: Boolean = false, val cursiva: Boolean = false)

    /** Un bloque del cuerpo ya analizado. */
    public sealed interface Bloque {
        /** Nivel 1..6 (`#` .. `######`). */
        public data class Titulo(val nivel: Int, val tramos: List<Tramo>) : Bloque
        public data class Parrafo(val tramos: List<Tramo>) : Bloque
        public data class Cita(val tramos: List<Tramo>) : Bloque

        /** `ordenada = true` para listas numeradas; las viñetas son `ordenada = false`. */
        public data class Lista(val ordenada: Boolean, val elementos: List<List<Tramo>>) : Bloque
        public data object Separador : Bloque
    }

    /**
     * Requires whitespace after the hashes, so "#Hola" stays prose; trailing hashes and spaces are
     * dropped, e.g. "## Hola ##" gives level 2 with text "Hola".
     */
    private val titulo = Regex("""^(#{1,6})\s+(.*?)\s*#*\s*$""")
    private val vineta = Regex("""^\s*[-*+]\s+(.*)$""")
    private val numero = Regex("""^\s*\d{1,3}[.)]\s+(.*)$""")
    /**
     * Allows up to three leading spaces before the > and consumes one optional space after it.
     */
    private val cita = Regex("""^\s{0,3}>\s?(.*)$""")
    /**
     * Three or more of the same character, with spaces allowed between them: "- - -" and "***"
     * match, but "-*-" does not because of the backreference.
     */
    private val separador = Regex("""^\s*([-*_])(\s*\1){2,}\s*$""")
    /**
     * The label must be non-empty, and the URL may contain no whitespace or closing parenthesis.
     */
    private val enlace = Regex("""\[([^\]]+)]\(([^)\s]+)\)""")

    /**
     * Analiza [md] en bloques. Las viñetas consecutivas forman una lista; las demás líneas
     * se unen en el mismo párrafo hasta la línea en blanco. Un `#` a mitad de línea NO es
     * título y se queda en prosa.
     */
    public fun bloques(md: String): List<Bloque> {
        val out = mutableListOf<Bloque>()
        val parrafo = mutableListOf<String>()
        var lista: Pair<Boolean, MutableList<String>>? = null
        val cuerpoCita = mutableListOf<String>()

        fun cerrarParrafo() {
            if (parrafo.isNotEmpty()) {
                out += Bloque.Parrafo(tramos(parrafo.joinToString(" ")))
                parrafo.clear()
            }
        }

        fun cerrarCita() {
            if (cuerpoCita.isNotEmpty()) {
                out += Bloque.Cita(tramos(cuerpoCita.joinToString(" ")))
                cuerpoCita.clear()
            }
        }
        fun cerrarLista() {
            lista?.let { (ord, items) -> out += Bloque.Lista(ord, items.map { tramos(it) }) }
            lista = null
        }

        for (crudo in md.replace("\r\n", "\n").split('\n')) {
            // Trailing whitespace is trimmed for matching, but the untrimmed crudo is still needed
            // below to detect the two-space continuation indent.
            val l = crudo.trimEnd()
            val t = titulo.matchEntire(l)
            val v = vineta.matchEntire(l)
            val n = numero.matchEntire(l)
            val continuaCita = cita.matchEntire(l)
            // Any line that is not a quote, blank lines included, ends the pending quote before
            // the branch below runs, so consecutive > lines merge into one Cita.
            if (continuaCita == null) cerrarCita()
            when {
                l.isBlank() -> {
                    cerrarParrafo(); cerrarLista()
                }
                continuaCita != null -> {
                    cerrarParrafo(); cerrarLista()
                    val citada = continuaCita.groupValues[1].trim()
                    // A bare > line adds no text but keeps the quote open.
                    if (citada.isNotEmpty()) cuerpoCita += citada
                }
                // Tested before the item branch so that "- - -" or "* * *" becomes a separator
                // rather than a list item.
                separador.matches(l) -> { cerrarParrafo(); cerrarLista(); out += Bloque.Separador }
                t != null -> {
                    cerrarParrafo(); cerrarLista()
                    out += Bloque.Titulo(t.groupValues[1].length, tramos(t.groupValues[2]))
                }
                // vineta and numero both accept leading whitespace, so indented items join the
                // same flat list instead of nesting.
                v != null || n != null -> {
                    cerrarParrafo()
                    val ordenada = n != null
                    // Switching between bulleted and numbered items closes the current list and
                    // starts another, e.g. "- a" followed by "1. b" yields two Lista blocks.
                    if (lista == null || lista!!.first != ordenada) { cerrarLista(); lista = ordenada to mutableListOf() }
                    val item = n ?: v
                    lista!!.second += item!!.groupValues[1]
                }
                // Reached only by a non-blank line that is not a quote, separator, title or item,
                // so it must be plain text indented by two or more spaces while a list is open.
                lista != null && crudo.startsWith("  ") -> {
                    // Continuación indentada: se fusiona en el último ítem de la lista.
                    lista!!.second[lista!!.second.lastIndex] = lista!!.second.last() + " " + l.trim()
                }
                else -> { cerrarLista(); parrafo += l.trim() }
            }
        }
        // At most one of paragraph, list and quote can still be open here, because opening any of
        // them closes the other two.
        cerrarParrafo(); cerrarLista(); cerrarCita()
        return out
    }

    /** Énfasis en línea. Un `*` solo abre cursiva si hay otro `*` simple más adelante: un „*" suelto NO deja el texto en cursiva. */
    public fun tramos(texto: String): List<Tramo> {
        // Links are flattened before scanning, so markers inside the label still apply, e.g.
        // "[**a**](u)" yields bold "a" followed by plain " (u)".
        val s = enlace.replace(texto) { "${it.groupValues[1]} (${it.groupValues[2]})" }
        val out = mutableListOf<Tramo>()
        val buf = StringBuilder()
        var negrita = false
        var cursiva = false

        fun cortar() {
            if (buf.isNotEmpty()) {
                out += Tramo(buf.toString(), negrita, cursiva)
                buf.clear()
            }
        }

        var i = 0
        while (i < s.length) {
            val c = s[i]
            val doble = s.startsWith("**", i) || s.startsWith("__", i)
            // Only the listed characters can be escaped; a backslash before any other character is
            // kept as a literal.
            if (c == '\\' && i + 1 < s.length && "\\*_#`[]()-+.".contains(s[i + 1])) {
                buf.append(s[i + 1]); i += 2; continue
            }
            when {
                // Opening needs the same pair again later in the text, while closing always
                // succeeds. For "a **b" no later "**" exists, so both asterisks fall through one
                // by one as literal text.
                doble && (negrita || s.indexOf(s.substring(i, i + 2), i + 2) >= 0) -> {
                    cortar(); negrita = !negrita; i += 2
                }
                // Only * toggles italic; a single underscore is always kept as literal text.
                c == '*' && !doble && (cursiva || tieneCierreSimple(s, i + 1)) -> {
                    cortar(); cursiva = !cursiva; i += 1
                }
                else -> { buf.append(c); i += 1 }
            }
        }
        cortar()
        return out
    }

    /**
     * Double asterisks are skipped, so a later bold marker never counts as an italic closer: in
     * "*a **b**" the first * stays literal while b becomes bold.
     */
    private fun tieneCierreSimple(linea: String, desde: Int): Boolean {
        var i = desde
        while (i < linea.length) {
            if (linea[i] == '*') {
                if (i + 1 < linea.length && linea[i + 1] == '*') { i += 2; continue }
                return true
            }
            i += 1
        }
        return false
    }

    /** Aplana los tramos a texto puro. */
    public fun plano(tramos: List<Tramo>): String = tramos.joinToString("") { it.texto }
}
