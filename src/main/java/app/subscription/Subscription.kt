/*
 * Links a subscription to the notifier that carries its events to Dart.
 */
package app.subscription

import app.realtime.MethodNotifier

class Subscription(val sink: MethodNotifier)
