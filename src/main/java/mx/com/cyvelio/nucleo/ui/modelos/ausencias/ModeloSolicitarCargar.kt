/*
 * Builds an absence request form's data by starting only the loads its clase needs, running them
 * concurrently in the caller's scope and then merging every result into the model state in one
 * atomic update that also clears cargando.
 */
package mx.com.cyvelio.nucleo.ui.modelos.ausencias

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.update
import kotlinx.datetime.LocalDate

/**
 * Suspends until every started load finishes; if one throws, its await rethrows and the state is
 * left untouched.
 */
internal suspend fun CoroutineScope.cargarSolicitud(modelo: ModeloSolicitar, hoy: LocalDate) {
    // Se lanzan en paralelo y luego se fusionan.
    val tiposDef = if (modelo.clase != "vacaciones") async { modelo.cargarTipos() } else null
    val saldoDef = if (modelo.clase == "vacaciones") async { modelo.cargarSaldo() } else null
    // Incapacidad requests skip schedule and holidays, so the previous laborables, sinHorario and
    // festivos stay.
    val horarioDef = if (modelo.clase != "incapacidad") async { modelo.cargarHorario(hoy) } else null
    val festivosDef = if (modelo.clase != "incapacidad") async { modelo.cargarFestivos(hoy) } else null
    val rutaDef = async { modelo.cargarRuta() }

    val tipos = tiposDef?.await()
    val saldo = saldoDef?.await()
    val horario = horarioDef?.await()
    val festivos = festivosDef?.await()
    val ruta = rutaDef.await()

    modelo._estado.update { s ->
        val tiposActivos = tipos?.tiposPermiso?.filter { it.activo } ?: emptyList()
        s.copy(
            cargando = false,
            errorCarga = if (modelo.clase == "permiso" && tipos == null)
                "No pudimos cargar los tipos de permiso. Revisa tu conexión." else null,
            saldo = saldo ?: s.saldo,
            laborables = horario?.first ?: s.laborables,
            sinHorario = horario?.second ?: s.sinHorario,
            festivos = festivos ?: s.festivos,
            ruta = ruta ?: s.ruta,
            tiposPermiso = tiposActivos,
            tiposIncapacidad = (tipos?.tiposIncapacidad ?: emptyList())
                .ifEmpty { ModeloSolicitar.INCAPACIDADES_IMSS },
            tipoPermisoId = s.tipoPermisoId ?: tiposActivos.singleOrNull()?.id,
            porHoras = if (s.tipoPermisoId == null) {
                // Only when no type was chosen beforehand: one active type with unidad "horas"
                // gives true, while zero or several active types give false.
                tiposActivos.singleOrNull()?.unidad == "horas"
            } else s.porHoras,
        )
    }
}
