/*
 * Starts the server: reads tab-separated settings from conf.txt in the working directory, then
 * accepts connections on port 1313 without end. Each connection goes to a new BaseThread, and all
 * threads share the one settings map.
 */
package pl.lorretix.mat.pz2006.nebuchadrezzar.hammurabi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

public class Main {
    
    public static void main(String[] args){
        try{
            File conf = new File("conf.txt");
            FileReader fr = new FileReader(conf);
            BufferedReader br = new BufferedReader(fr);
            String line;
            String[] tab;
            HashMap hm = new HashMap();
            while((line=br.readLine())!=null){
                tab=line.split("\t");
                // A blank line or one without a tab holds no setting.
                if(tab.length>1)
                    hm.put(tab[0], tab[1]);
            }
            br.close();
            // Threads only read the map, which is fully filled before the first one starts.
            ServerSocket sv = new ServerSocket(1313);
            while(true){
                Socket con=sv.accept();
                BaseThread bt = new BaseThread(con,hm);
                bt.start();
            }
        }
        catch(IOException ex){
            ex.printStackTrace();
        }
    }
}
