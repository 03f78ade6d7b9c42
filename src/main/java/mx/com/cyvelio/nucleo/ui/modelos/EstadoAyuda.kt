package mx.com.cyvelio.nucleo.ui.modelos

import mx.com.cyvelio.nucleo.api.DocumentoLegal
import mx.com.cyvelio.nucleo.cripto.NivelSeguridad

/** Estado de la vista de Ayuda. */
data class EstadoAyuda(
    val dispositivoId: String? = null,
    val nivelLlave: NivelSeguridad? = null,
    val documentos: List<DocumentoLegal> = emptyList(),
    val pendientes: Int = 0,
    val cerrando: Boolean = false,
    val miFoto: MiFoto = MiFoto.Oculta
)
