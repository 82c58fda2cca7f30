/*
 * Runs the JobsTest cases on PostgreSQL without Main. A daemon thread accepts connections on a
 * free port and starts a BaseThread for each, with conf.txt's settings and rodzaj_bazy set to
 * postgres.
 */
package pl.lorretix.mat.pz2006.nebuchadrezzar.hammurabi;

import java.net.ServerSocket;
import java.util.HashMap;

import org.junit.BeforeClass;

/**
 * The jobs on PostgreSQL: each connection gets a BaseThread, as in Main, with rodzaj_bazy postgres.
 */
public class PostgresJobsTest extends JobsTest {

    static HashMap conf;
    static ServerSocket server;

    @BeforeClass
    public static void startServer() throws Exception {
        conf = conf();
        conf.put("rodzaj_bazy:", "postgres");
        // Port 0 lets the system pick a free port, which port() then reports.
        server = new ServerSocket(0);
        Thread accept = new Thread(() -> {
            try{
                // Accepting continues until accept throws, which prints the trace and ends the
                // thread.
                while(true)
                    new BaseThread(server.accept(), conf).start();
            }catch(java.io.IOException ex){
                ex.printStackTrace();
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    int port(){
        return server.getLocalPort();
    }

    Base base(){
        return new PostgresBase(conf.get("ip:").toString(), 20, 19, conf.get("baza:").toString(), conf.get("uzytkownik:").toString(), conf.get("haslo:").toString());
    }
}
