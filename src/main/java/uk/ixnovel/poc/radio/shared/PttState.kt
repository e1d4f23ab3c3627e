/*
 * Push-to-talk state, posted by name as the state field.
 */
package uk.ixnovel.poc.radio.shared

enum class PttState { DOWN, UP }
