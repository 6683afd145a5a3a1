/*
 * An active flag kept volatile for reads across threads, and an empty UI entry.
 */
package ui

class Holder(@Volatile var active: Boolean)

class Entry
