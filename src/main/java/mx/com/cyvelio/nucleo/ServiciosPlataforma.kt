package mx.com.cyvelio.nucleo

import app.cash.sqldelight.db.SqlDriver
import io.ktor.client.engine.HttpClientEngine
import kotlinx.coroutines.CoroutineDispatcher
import mx.com.cyvelio.nucleo.almacen.AlmacenPreferencias
import mx.com.cyvelio.nucleo.almacen.AlmacenSeguro
import mx.com.cyvelio.nucleo.api.Plataforma
import mx.com.cyvelio.nucleo.cripto.CifradorLocal
import mx.com.cyvelio.nucleo.cripto.FirmadorDispositivo
import mx.com.cyvelio.nucleo.reloj.RelojPlataforma
import mx.com.cyvelio.nucleo.sincronizacion.ProgramadorSincronizacion

/**
 * Servicios nativos por plataforma: el driver SQLite, el cifrado y la firma del dispositivo,
 * los almacenes, el reloj y el motor HTTP.
 */
class ServiciosPlataforma(
    val plataforma: Plataforma,
    val firmador: FirmadorDispositivo,
    val cifrador: CifradorLocal,
    val almacenSeguro: AlmacenSeguro,
    val preferencias: AlmacenPreferencias,
    val reloj: RelojPlataforma,
    /** Crea el driver SQLite. */
    val crearDriver: () -> SqlDriver,
    /** Directorio donde se guardan las fotos. */
    val directorioFotos: String,
    val motorHttp: HttpClientEngine,
    val programador: ProgramadorSincronizacion,
    val io: CoroutineDispatcher,
    /** Firmador del kiosco. `null` si el equipo no tiene uno. */
    val firmadorKiosco: FirmadorDispositivo? = null,
)
