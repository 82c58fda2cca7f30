/*
 * Runs the JobsTest cases through Main, started on a daemon thread, with the conf.txt settings on
 * port 1313. startMain waits until that port accepts connections. base opens a MysqlBase with the
 * same settings.
 */
package pl.lorretix.mat.pz2006.nebuchadrezzar.hammurabi;

import java.net.Socket;
import java.util.HashMap;

import org.junit.BeforeClass;

/**
 * The jobs through Main, started as the README starts it, with the shipped conf.txt (MariaDB).
 */
public class MysqlJobsTest extends JobsTest {

    static HashMap conf;

    @BeforeClass
    public static void startMain() throws Exception {
        conf = conf();
        Thread main = new Thread(() -> Main.main(new String[0]));
        main.setDaemon(true);
        main.start();
        // Retries every 100 ms and rethrows the connection error after 101 failed attempts, about
        // ten seconds.
        for(int i = 0; ; i++){
            try{
                new Socket("localhost", 1313).close();
                return;
            }catch(java.io.IOException ex){
                if(i == 100)
                    throw ex;
                Thread.sleep(100);
            }
        }
    }

    int port(){
        return 1313;
    }

    Base base(){
        return new MysqlBase(conf.get("ip:").toString(), 20, 19, conf.get("baza:").toString(), conf.get("uzytkownik:").toString(), conf.get("haslo:").toString());
    }
}
