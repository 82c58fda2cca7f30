package pl.lorretix.mat.pz2006.nebuchadrezzar.hammurabi;

/**
 * Base kept in a MariaDB or MySQL database.
 */
public class MysqlBase extends Base {
    
    public MysqlBase(String ip, int described, int threshold, String name, String user,
            String pass){
        super("jdbc:mysql://"+ip+"/"+name, described, threshold, user, pass);
    }
}
