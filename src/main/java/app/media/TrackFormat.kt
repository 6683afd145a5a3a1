/*
 * An empty class; it has default equality, so DrmManager keys sessions by instance.
 */
package app.media

class TrackFormat
