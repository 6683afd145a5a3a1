package app.hls

import android.net.Uri
import app.playlist.Tracker

class StreamLoader(val owner: LoaderOwner)

// The target is the source that the loader works for.
class LoaderOwner(val target: Any)

class PlaylistSource(val playlistTracker: PlaylistTracker)

// One tracker a playlist uri.
class PlaylistTracker {
    val bundles = HashMap<Uri, Tracker>()
}

class Request(val playlistUri: Uri)
