/*
 * Possible relay states, carried by RelayState alongside an optional message.
 */
package id.zaldaro.core

enum class RelayStatus { Off, Connecting, Online, Error }
