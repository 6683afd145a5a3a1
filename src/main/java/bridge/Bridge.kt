/*
 * Holds the Flutter method channel that dispatched calls are sent through.
 */
package bridge

import io.flutter.plugin.common.MethodChannel

class Bridge(val methodChannel: MethodChannel)
