/*
 * Names the client kind sent as role in every gateway poll and PTT request.
 */
package uk.ixnovel.poc.radio.shared

enum class ClientRole { WATCH }
