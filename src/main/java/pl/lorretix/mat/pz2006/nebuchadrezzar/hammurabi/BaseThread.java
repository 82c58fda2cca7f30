/*
 * Serves one client connection on its own thread. The first request line names a command (track,
 * upload, delete or rect), later lines carry its data, and the answer is written back before the
 * socket closes. The constructor picks a MysqlBase or PostgresBase from the shared settings map,
 * and run routes each command to it. For uploads, readPoints recognises text, GPX or NMEA input by
 * its first line; an NmeaParser calls position and altitude on this object, which fill points and
 * alt. Failures are answered with the error text on two lines.
 */
package pl.lorretix.mat.pz2006.nebuchadrezzar.hammurabi;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

import pl.lorretix.mat.pz2006.nebuchadrezzar.marduk.Angle;
import pl.lorretix.mat.pz2006.nebuchadrezzar.marduk.GPXParser;
import pl.lorretix.mat.pz2006.nebuchadrezzar.marduk.GisInfo;
import pl.lorretix.mat.pz2006.nebuchadrezzar.marduk.NmeaParser;
import pl.lorretix.mat.pz2006.nebuchadrezzar.marduk.TXTParser;

public class BaseThread extends Thread implements GisInfo{
    
    protected Socket con;
    private Base bs;
    /**
     * Read from "podzial:" and passed to the Base and to TXTParser.
     */
    int threshold;
    /**
     * Read from "inny:" and passed to the Base and to TXTParser.
     */
    int described;
    /**
     * Altitude stamped on each NMEA point, -1000 until the parser reports one.
     */
    double alt;
    /**
     * Vertices of the uploaded path; for NMEA each is {latitude, longitude, altitude}, while the
     * TXT and GPX branches replace the list with the parser's own.
     */
    ArrayList<double[]> points;
    /**
     * Filled only by TXTParser; the GPX and NMEA branches pass it on empty because readPoints
     * clears it first.
     */
    ArrayList<double[]> special;
    /**
     * Reply text for any failure, sent as two lines.
     */
    String error;
    
    public BaseThread(Socket s1, HashMap hm){
        alt = -1000;
        threshold = 19;
        described = 20;
        points = new ArrayList<double[]>();
        special = new ArrayList<double[]>();
        error = " ";
        con = s1;
        // Keys keep a trailing colon because the config map stores the first tab-separated column
        // as is; these two values overwrite the defaults set above, and parseInt throws on
        // non-numeric text.
        described=Integer.parseInt(hm.get("inny:").toString());
        threshold=Integer.parseInt(hm.get("podzial:").toString());
        String st = hm.get("ip:").toString();
        String name = hm.get("baza:").toString();
        String user = hm.get("uzytkownik:").toString();
        String pass = hm.get("haslo:").toString();
        String type = hm.get("rodzaj_bazy:").toString();
        // Only the exact, case-sensitive strings mysql and postgres select a database.
        if(type.compareTo("mysql")==0)
            bs = new MysqlBase(st,described,threshold,name,user,pass);
        
        if(type.compareTo("postgres")==0)
            bs = new PostgresBase(st,described,threshold,name,user,pass);
    }
    
    public void run(){
        try{
            InputStream is = con.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line=br.readLine();
            // Only the first colon-separated field of the first line is used, as the command name.
            String[] tab=line.split(":");
            HashMap hm = new HashMap();
            if(tab[0].compareTo("track")==0){
                // Parameters come as key:value lines up to end of stream, so the client must shut
                // down its output side before any answer comes; a repeated key overwrites the
                // earlier value.
                while((line=br.readLine())!=null){
                    tab=line.split(":");
                    if(tab[0].compareTo("id")==0){
                        // "id:" splits to one field, so an id with no value gets the error reply
                        // at once; any other line without a value makes tab[1] throw, which also
                        // ends in the error reply from the catch.
                        if(tab.length==1){
                            OutputStream os = con.getOutputStream();
                            OutputStreamWriter osw = new OutputStreamWriter(os);
                            BufferedWriter bw = new BufferedWriter(osw);
                            bw.write(error);
                            bw.newLine();
                            bw.write(error);
                            bw.flush();
                            bw.close();
                            return;
                        }
                    }
                    hm.put(tab[0],tab[1]);
                }
                // A format key means export. An id without latA passes the fixed corners 0,0 and
                // -1,-1, an id with latA passes both corners, and no id passes the corners with a
                // null id. The bytes go back unchanged.
                if(hm.containsKey("format")){
                    byte[] b=null;
                    if(hm.containsKey("id")){
                        if(!hm.containsKey("latA"))
                            b=bs.export(0, 0, -1, -1, hm.get("format").toString(), hm.get("id").toString());
                        else
                            b=bs.export(Double.parseDouble(hm.get("latA").toString()), Double.parseDouble(hm.get("lngA").toString()), Double.parseDouble(hm.get("latB").toString()), Double.parseDouble(hm.get("lngB").toString()), hm.get("format").toString(), hm.get("id").toString());
                    }
                    else{
                        b=bs.export(Double.parseDouble(hm.get("latA").toString()), Double.parseDouble(hm.get("lngA").toString()), Double.parseDouble(hm.get("latB").toString()), Double.parseDouble(hm.get("lngB").toString()), hm.get("format").toString(), null);
                    }
                    OutputStream os=con.getOutputStream();
                    os.write(b);
                    os.flush();
                    os.close();
                    return;
                }
                ArrayList result;
                // Otherwise a path between (latA, lngA) and (latB, lngB) is requested, with except
                // when given and null when not; the returned strings are written back to back with
                // no separator.
                if(!hm.containsKey("except"))
                    result = bs.returnPath(Double.parseDouble(hm.get("latA").toString()),Double.parseDouble(hm.get("lngA").toString()),Double.parseDouble(hm.get("latB").toString()),Double.parseDouble(hm.get("lngB").toString()),null);
                else
                    result = bs.returnPath(Double.parseDouble(hm.get("latA").toString()),Double.parseDouble(hm.get("lngA").toString()),Double.parseDouble(hm.get("latB").toString()),Double.parseDouble(hm.get("lngB").toString()),hm.get("except").toString());
                OutputStream os = con.getOutputStream();
                OutputStreamWriter osw = new OutputStreamWriter(os);
                BufferedWriter bw = new BufferedWriter(osw);
                int n = result.size();
                bw.write("");
                for(int i=0; i<n;i++)
                    bw.write((String)result.get(i));
                bw.flush();
                bw.close();
                return;

            }
            if(tab[0].compareTo("upload")==0){
                
                String[] res = readPoints(br);
                // A null result means readPoints has already sent the error reply.
                if(res != null){
                    OutputStream os = con.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(os);
                    BufferedWriter bw = new BufferedWriter(osw);
                    bw.write(res[0]);
                    bw.write(res[1]);
                    bw.newLine();
                    bw.flush();
                    bw.close();
                }
            }
            else
                if(tab[0].compareTo("delete")==0){
                    // delete and rect read the track number from the next line; a missing or
                    // non-numeric line makes parseInt throw, which ends in the error reply.
                    line = br.readLine();
                    int del = Integer.parseInt(line);
                    bs.delete(del);
                }
                else
                    if(tab[0].compareTo("rect")==0){
                        line = br.readLine();
                        int rec = Integer.parseInt(line);
                        double[] rect = bs.getRect(rec);
                        int len = rect.length;
                        OutputStream os = con.getOutputStream();
                        OutputStreamWriter osw = new OutputStreamWriter(os);
                        BufferedWriter bw = new BufferedWriter(osw);
                        // Values go out space-separated on one line with no final newline.
                        for(int i=0; i<len; i++)
                            bw.write(rect[i]+" ");
                        bw.flush();
                        bw.close();
                    }
        }
        catch(Exception ex){
            ex.printStackTrace();
            // Writing the error reply can itself fail, for example when an earlier close has
            // already closed the socket; that failure is only logged.
            try{
            OutputStream os = con.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os);
            BufferedWriter bw = new BufferedWriter(osw);
            bw.write(error);
            bw.newLine();
            bw.write(error);
            bw.flush();
            bw.close();
            }catch(IOException ex1){ex1.printStackTrace();}
        }
        // Every request ends here, answered or not: the client sees the end of the answer and the
        // database connection is given back.
        finally{
            try{
                con.close();
            }catch(IOException ex){ex.printStackTrace();}
            bs.end();
        }
    }
    
    /**
     * Reads the rest of the request as one upload, picks the parser by its first line and returns
     * the two strings Base.newPath gives back. An unknown format returns the error text. On an
     * exception it sends the error reply itself and returns null.
     */
    private String[] readPoints(BufferedReader br) throws IOException{
              
        // The NMEA branch appends to points through position(), and the GPX branch passes special
        // as it is, so both start empty.
        points.clear();
        special.clear();
        String line;
        String[] result = new String[2];
        result[0]="";
        result[1]="";
        try{
            // An empty upload leaves line null, so the first comparison throws and the catch below
            // replies with the error.
            line=br.readLine();
            
            if(line.compareTo("<Nabuchodonozor>")==0){
                TXTParser txt = new TXTParser();
                txt.parse(br,described,threshold);
                points = txt.getPoints();
                special = txt.getSpecial();
                result = bs.newPath(points,special);
                return result;
            }
            if(line.startsWith("<?xml")){
                ArrayList pathes;
                // GPXParser parses from a file name, so the text is spooled to a file named after
                // this thread, such as fileThread-3.
                String name = "file"+getName();
                FileWriter fw = new FileWriter(name);
                fw.write(line+"\n");
                while((line=br.readLine())!=null)
                    fw.write(line+"\n");
                fw.close();
                GPXParser gpx = new GPXParser();
                gpx.parse(name);
                pathes = gpx.getPoints();
                int n = pathes.size();
                // Each GPX path is stored separately, and the two reply strings of each newPath
                // call are concatenated in order.
                for(int i=0; i<n; i++){
                    points = (ArrayList)pathes.get(i);
                    String[] tmp = bs.newPath(points,special);
                    result[0] = result[0]+tmp[0];
                    result[1] = result[1]+tmp[1];
                }
                return result;
            }
            if(line.startsWith("$GP")){
                
                // The parser reports back through the GisInfo methods below, so when input ends,
                // points holds the positions it reported.
                NmeaParser parser = new NmeaParser(this);
                parser.setFeature("allowSimpleNewLine", true);
                parser.append(line+"\n");
                while((line=br.readLine())!=null){
                    line+="\n";
                    parser.append(line);
                }
                
                result = bs.newPath(points, special);
                return result;
            }
            // The unrecognised case returns the error text, with a newline after the first copy.
            result[0]=this.error+"\n";
            result[1]=this.error;
            return result;
        }
        catch(Exception ex){
            ex.printStackTrace();
            OutputStream os = con.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os);
            BufferedWriter bw = new BufferedWriter(osw);
            bw.write(error);
            bw.newLine();
            bw.write(error);
            bw.flush();
            bw.close();
        }
        return null;
    }

    public void position(Angle latitude, Angle longitude) {
            // Coordinates are divided by a million, so 52123456 becomes 52.123456; the third entry
            // is the latest altitude reported.
            points.add(new double[]{latitude.getDegreeMillion()/1000000.0,longitude.getDegreeMillion()/1000000.0, this.alt});
    }

    /**
     * Time, date, satellite and accuracy reports are ignored.
     */
    public void time(int time) {}

    public void date(int date) {}
    
    public void satellite(int number, int elevation, int azimuth, int strength) {}
    
    public void accuracy(int satellites, int dilution) {}

    public void altitude(int altitude) {
        // The value applies to positions reported after it, not to earlier ones.
        this.alt=altitude;
    }
}
