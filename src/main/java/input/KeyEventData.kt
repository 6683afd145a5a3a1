/*
 * A key event's physical and logical key codes, stored as plain longs.
 */
package input

class KeyEventData(val physicalKey: Long, val logicalKey: Long)
