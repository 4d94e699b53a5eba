/*
 * Loads the PKCS12 keystore with one password for store and key, builds TLS from it, and answers
 * any request method with a matching regular file under the folder, or an empty 404.
 */
package https;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the https servers the app fetches from, the update host among them: serves the
 * files of one folder on 127.0.0.1, at a free port that it prints, until its standard input
 * closes. Run as its own process: java -cp target/test-classes https.ServidorHttps FOLDER KEYSTORE PASSWORD
 */
public final class ServidorHttps {
    public static void main(String[] args) throws Exception {
        Path pasta = Paths.get(args[0]).toAbsolutePath().normalize();
        char[] senha = args[2].toCharArray();
        KeyStore chaves = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(args[1]))) {
            chaves.load(in, senha);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(chaves, senha);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer servidor = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(tls));
        servidor.createContext("/", troca -> {
            Path arquivo = pasta.resolve(troca.getRequestURI().getPath().substring(1)).normalize();
            if (!arquivo.startsWith(pasta) || !Files.isRegularFile(arquivo)) {
                troca.sendResponseHeaders(404, -1);
                troca.close();
                return;
            }
            troca.sendResponseHeaders(200, Files.size(arquivo));
            try (OutputStream out = troca.getResponseBody()) {
                Files.copy(arquivo, out);
            }
        });
        servidor.setExecutor(Executors.newCachedThreadPool());
        servidor.start();
        System.out.println(servidor.getAddress().getPort());
        System.out.flush();
        while (System.in.read() >= 0) { }
        servidor.stop(0);
        System.exit(0);
    }
}
