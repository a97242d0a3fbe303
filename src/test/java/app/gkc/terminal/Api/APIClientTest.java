/*
 * Starts a separate JVM that runs a single-file Java server, reads the first line it prints and
 * stores it as the terminal.api.url system property before any test asks APIClient for a client.
 * The single test then makes the four RecyclerInterface calls in a fixed order and checks fields
 * of the decoded JSON maps. The server process is ended once all tests have run.
 */
package app.gkc.terminal.Api;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

/** The four server calls against the stand-in server, started as the README starts it. */
public class APIClientTest {

    private static Process server;

    @BeforeClass
    public static void startServer() throws IOException {
        // The -D values fix what the assertions expect later: 5551234 for the number and MSTAR1
        // for the board. redirectErrorStream merges stderr into the stream that readLine reads.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dterminal.number=5551234",
                "-Dterminal.config.board=MSTAR1", "stubs/api/TerminalApiServer.java", "0").redirectErrorStream(true).start();
        // readLine blocks until the server prints a line. If the process exits first, it returns
        // null and setProperty throws NullPointerException.
        System.setProperty("terminal.api.url", new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Test
    public void registersReadsStatusAndConfigAndBuyStaysUnpaid() throws IOException {
        RecyclerInterface api = APIClient.getClient().create(RecyclerInterface.class);
        // The same registration is repeated on the next line and must answer "known" the second
        // time. The server therefore keeps state across calls, and these two lines must stay in
        // this order.
        assertEquals("user 42 registered", ((Map<?, ?>) api.Register_Api("42").execute().body()).get("message"));
        assertEquals("user 42 known", ((Map<?, ?>) api.Register_Api("42").execute().body()).get("message"));
        assertEquals("5551234", ((Map<?, ?>) api.Get_Whats_app_number_Api().execute().body()).get("value"));
        Map<?, ?> config = (Map<?, ?>) ((Map<?, ?>) api.Get_Config_Api().execute().body()).get("config");
        assertEquals("MSTAR1", config.get("board"));
        Map<?, ?> buy = (Map<?, ?>) api.Buy_Api("42", "PAID-CODE").execute().body();
        assertEquals(false, buy.get("paid"));
        assertEquals(false, buy.get("status"));
    }
}
