/*
 * Stand-in for the collector, the upload server that is not to be had. It accepts POSTs with the
 * Basic credentials of one account and licence key, stores each body in a folder under a name made
 * from its path, answers 200 (401 for other credentials) and prints one line per request.
 * Start: Collector <host> <port> <account name> <licence key> <upload folder>
 */
package collector

import com.sun.net.httpserver.HttpServer

class Collector {

    static HttpServer start(String host, int port, String account, String licenseKey, File folder) {
        String expected = 'Basic ' + "${account}:${licenseKey}".toString().bytes.encodeBase64().toString()
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0)
        server.createContext('/') { exchange ->
            byte[] body = exchange.requestBody.bytes
            String path = exchange.requestURI.path
            int status = exchange.requestHeaders.getFirst('Authorization') == expected ? 200 : 401
            if (status == 200) {
                folder.mkdirs()
                new File(folder, path.replaceAll('[^A-Za-z0-9._-]', '_')).bytes = body
            }
            println "${exchange.requestMethod} ${path} ${exchange.requestHeaders.getFirst('Content-Type')} ${body.length} ${status}"
            byte[] answer = (status == 200 ? 'stored' : 'unauthorized').bytes
            exchange.sendResponseHeaders(status, answer.length)
            exchange.responseBody.withStream { it.write(answer) }
        }
        server.start()
        return server
    }

    static void main(String[] args) {
        HttpServer server = start(args[0], args[1] as int, args[2], args[3], new File(args[4]))
        println "Collector listening on ${server.address.hostString}:${server.address.port}"
    }
}
