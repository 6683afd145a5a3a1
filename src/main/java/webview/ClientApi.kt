package webview

import android.util.Log
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import app.common.BasicChannel
import app.webview.Registrar
import io.flutter.plugin.common.Reply

// Forwards a web-view client's calls to the Dart side as [client, view, request].
class ClientApi(val registrar: Registrar) {
    fun onClientCertRequest(client: Any, view: WebView, request: ClientCertRequest, callback: WebResult) =
        send("onReceivedClientCertRequest", listOf(client, view, request), callback)

    fun onResourceRequest(client: Any, view: WebView, request: WebResourceRequest, callback: WebResult) =
        send("onResourceRequest", listOf(client, view, request), callback)

    private fun send(method: String, message: List<Any>, callback: WebResult) =
        BasicChannel(registrar.binaryMessenger, "WebViewClient.$method", registrar.codec(), null).send(message, callback)
}

class WebClientA(val api: ClientApi)

class WebClientB(val api: ClientApi)

// A reply of more than one item is an error [code, message, details] and is logged.
class WebResult(val kind: Int) : Reply {
    override fun reply(reply: Any?) {
        if (reply is List<*> && reply.size > 1) Log.e("WebViewClient", "${reply[0]}: ${reply[1]}")
    }
}
