/*
 * An alias for Flutter's BinaryMessenger, used by BasicChannel and Registrar.
 */
package app.messaging

typealias ChannelMessenger = io.flutter.plugin.common.BinaryMessenger
