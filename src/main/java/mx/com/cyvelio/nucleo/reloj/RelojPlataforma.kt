package mx.com.cyvelio.nucleo.reloj

/**
 * Acceso crudo a las lecturas del reloj de la plataforma, usado por
 * [RelojOficial].
 */
public interface RelojPlataforma {
    /**
     * Lectura monotónica en milisegundos desde el arranque; se usa para medir
     * intervalos.
     */
    public fun monotonicoMs(): Long

    /**
     * Identificador del ciclo de arranque vigente del dispositivo: sirve para
     * distinguir arranques, no para medir intervalos.
     */
    public fun idArranque(): String

    /**
     * Epoch-ms del reloj de pared; se usa para [RelojOficial.lectura] y el
     * desfase, no para intervalos.
     */
    public fun ahoraEpochMs(): Long
}
