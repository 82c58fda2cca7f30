/*
 * Connects Base to a PostgreSQL server through a jdbc:postgresql URL built from host and database
 * name; all other arguments pass through unchanged.
 */
package pl.lorretix.mat.pz2006.nebuchadrezzar.hammurabi;

/**
 * Base kept in a PostgreSQL database.
 */
public class PostgresBase extends Base {
    
    public PostgresBase(String ip, int described, int threshold, String name, String user,
            String pass){
        super("jdbc:postgresql://"+ip+"/"+name, described, threshold, user, pass);
    }
}
