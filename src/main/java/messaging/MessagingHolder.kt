/*
 * An empty messaging holder, and a string-keyed result map presized to a capacity.
 */
package messaging

class MessagingHolder

class ResultMap(capacity: Int) : HashMap<String, Any?>(capacity)
