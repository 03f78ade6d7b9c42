package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.json.Json

/**
 * El único [Json] del núcleo: cuerpos HTTP, cachés y payloads firmados. Ignora las claves que el
 * servidor agregue; los campos nulos sin valor por defecto se escriben siempre (el payload firmado
 * los necesita) y los que tienen valor por defecto se omiten.
 */
val jsonNucleo: Json = Json { ignoreUnknownKeys = true }
