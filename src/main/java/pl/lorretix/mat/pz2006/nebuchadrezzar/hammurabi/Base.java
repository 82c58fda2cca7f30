/*
 * Stores GPS paths in a relational database and serves them back as text or as exported files.
 * newPath splits incoming records into road points and marks, and insertPath simplifies the path,
 * merges it with stored paths whose bounding rectangles overlap, and writes rect and points rows
 * under fresh pids. The area form of returnPath and export pick pids whose rect overlaps a query
 * box and that have at least one point inside it, then smooth those paths. returnPath formats them
 * with parse; export hands them, with marks from getSpecialK, to a format-specific exporter. Every
 * method shares con, which the constructor opens and end closes; points, special and road are
 * instance state overwritten by each newPath call.
 */
package pl.lorretix.mat.pz2006.nebuchadrezzar.hammurabi;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import pl.lorretix.mat.pz2006.nebuchadrezzar.marduk.GPXExporter;
import pl.lorretix.mat.pz2006.nebuchadrezzar.marduk.KMLExporter;
import pl.lorretix.mat.pz2006.nebuchadrezzar.marduk.PDFExporter;
import pl.lorretix.mat.pz2006.nebuchadrezzar.marduk.PSExporter;
import pl.lorretix.mat.pz2006.nebuchadrezzar.marduk.TXTExporter;

/**
 * Shared storage and geometry logic for paths kept in the rect and points tables and for marks
 * kept in semiramis_mark. Kinds below threshold go to road, kind described carries a title, proc
 * is the minimum size ratio for listing a path, and neighbourhood is the half-width of the
 * duplicate-mark window.
 */
public abstract class Base {
    
    /**
     * Stays null when the constructor's connection attempt fails; every method here reaches the
     * database only through this field.
     */
    Connection con = null;
    int threshold = 19;
    int described = 20;
    double proc = 0.00000001;
    double neighbourhood = 0.0035;

    /**
     * Holds the incoming path as a list of double[] until insertPath replaces it with a list of
     * simplified sub-paths, each an ArrayList of double[] rows.
     */
    ArrayList points = new ArrayList();
    /**
     * Flat list of accepted marks in the same record layout as spec, read back by parseSpecial.
     */
    ArrayList special = new ArrayList();
    /**
     * Holds double[]{x, y, kind} for each record whose kind is below threshold, and is passed to
     * the simplifier in insertPath.
     */
    ArrayList road = new ArrayList();
    
    /**
     * Opens con at the JDBC url. A failed connection is printed, and each request then gets the
     * error answer.
     */
    protected Base(String url, int described, int threshold, String user, String pass){
        this.described = described;
        this.threshold = threshold;
        try{
            con = DriverManager.getConnection(url, user, pass);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
        
    /**
     * Seeds all four bounds with the first point and then widens them over every point, so an
     * empty list throws IndexOutOfBoundsException. For example, points (1,5) and (3,2) give {1, 2,
     * 3, 5}.
     */
    protected double[]/*minx, miny, maxx, maxy*/ findRect(ArrayList points){
        double[] rect = new double[4];
        rect[0] = ( (double[]) points.get(0))[0];
        rect[1] = ( (double[]) points.get(0))[1];
        rect[2] = ( (double[]) points.get(0))[0];
        rect[3] = ( (double[]) points.get(0))[1];
        for(int i=0;i<points.size();i++){
            if(rect[0] > ( (double[]) points.get(i) )[0]){
                rect[0] = ( (double[]) points.get(i))[0];
            }
            if(rect[1] > ( (double[]) points.get(i) )[1]){
                rect[1] = ( (double[]) points.get(i))[1];
            }
            if(rect[2] < ( (double[]) points.get(i) )[0]){
                rect[2] = ( (double[]) points.get(i))[0];
            }
            if(rect[3] < ( (double[]) points.get(i) )[1]){
                rect[3] = ( (double[]) points.get(i))[1];
            }
        }
        return rect;
    }
    
    /**
     * spec is a flat list of records: Double x, Double y, Integer kind, plus a String only when
     * kind equals described. A list that breaks this layout fails with an index or cast error.
     * Returns the new pids in res[0] and the accepted marks in res[1]; both stay "" when there is
     * nothing to store.
     */
    public String[] newPath ( ArrayList p , ArrayList spec ) throws Exception  {
        
        String[] res = new String[2];
        // The clone is shallow, so the double[] elements stay shared with the caller's list.
        points = (ArrayList)p.clone();
        res[0] = "";
        res[1] = "";
        // With no records only the path is stored; an empty p together with an empty spec returns
        // two empty strings.
        if(spec.size()==0){
            if(points.size()>0){
                res[0] = insertPath();
            }
        }
        else{
            // Cleared so that records from an earlier call do not carry over into this one.
            special.clear();
            road.clear();
            int i=0,nr;
            double x,y;
            String other;

            // i advances by 3 or 4 per record. Example with described 20 and threshold 19: [52.0,
            // 21.0, 5, 52.1, 21.1, 20, "Bridge"] sends the first record to road, and the second
            // consumes four entries and joins special with its title if checkSpecial passes.
            do{
                other = null;
                x = ((Double)spec.get(i)).doubleValue();
                i++;
                y = ((Double)spec.get(i)).doubleValue();
                i++;
                nr = ((Integer)spec.get(i)).intValue();
                i++;
                if(nr==described){
                    other = (String)spec.get(i);
                    i++;
                }
             
                // Kind threshold itself and everything above it is treated as a mark, not a road
                // point.
                if(nr<threshold){
                    road.add(new double[]{x,y,nr});
                }
                else{

                    // Only rows already in semiramis_mark are compared, so two equal marks inside
                    // one spec are not checked against each other.
                    boolean isNew = checkSpecial(x,y,nr,other);
                    if(isNew){
                        special.add(new Double(x));
                        special.add(new Double(y));
                        special.add(new Integer(nr));
                        if(nr==described){
                            special.add(other);
                        }
                    }
                }
               
            }while(i<spec.size());
      
            // insertPath reads road through the simplifier, so the record loop has to finish
            // before this call.
            if(points.size()>0){
                
                res[0] = insertPath();
            }
            if(special.size()>0){
                
                res[1] = parseSpecial();
            }
        }
        return res;
    }
    
    
    /**
     * New pids start at max(pid)+1; on an empty table max is SQL NULL, getInt gives 0, and the
     * first pid is 1. Example: with max 7 and three simplified sub-paths the pids are 8, 9 and 10,
     * and the result is "8\n9\n10\n".
     */
    protected String insertPath ( ) throws Exception {
        
        int n,m;
        double[] maxc;
        Statement st = this.con.createStatement();
        ResultSet pid = st.executeQuery("select max(pid) as max from rect;");
        int max = 0;
        while(pid.next()){
            max = pid.getInt("max");
        }
        max++;
        // Computed on the raw points, because the next steps replace this.points with simplified
        // sub-paths.
        maxc = this.findRect(this.points);       
        ArrayList near = new ArrayList();

        // Finds stored rects that overlap the new box. Either a stored lat and lng bound falls
        // inside the box, or a box bound falls inside the stored range on both axes. This relies
        // on latA/lngA being the minimums, as findRect writes them.
        ResultSet pids = st.executeQuery("select pid from rect where ((latA between "+maxc[0]+" and "+maxc[2]+" or latB between "+maxc[0]+" and "+maxc[2]+") and " +
                                         "(lngA between "+maxc[1]+" and "+maxc[3]+" or lngB between "+maxc[1]+" and "+maxc[3]+")) or (("+maxc[0]+" between latA and latB or "+maxc[2]+" between latA and latB ) and " +
                                         "("+maxc[1]+" between lngA and lngB or "+maxc[3]+" between lngA and lngB ));");
        while(pids.next()){
            near.add(new Integer(pids.getInt("pid")));
        }
        PolylineSimplifier psimp = new PolylineSimplifier();
        // From here on points is a list of sub-paths, whose rows carry height at index 2 and type
        // at index 3.
        this.points = psimp.simplify(this.points,road);
        n = near.size();
        m = this.points.size();
        
        // merge the new paths with stored paths lying nearby
        for(int i=0;i<n;i++){
            ArrayList nearPoints = returnPath( ((Integer)near.get(i)).intValue() );
            if(nearPoints.size()>0){
                for(int j=0;j<m;j++){
                    PolylineMerger pmerg = new PolylineMerger();
                    ArrayList path1 = (ArrayList)this.points.get(j);
                    ArrayList path2 = nearPoints;
                    // When merge reports true, path1 goes back into slot j, and the stored path is
                    // rewritten from path2 under its old pid, so whatever merge leaves in both
                    // lists is persisted.
                    if(pmerg.merge(path1, path2)){
                        this.points.set(j,path1);
                        Statement st3 = this.con.createStatement();
                        // The old rows are removed first so that the reinserted nr values
                        // 0..size-1 do not duplicate existing rows.
                        st3.executeUpdate(" delete from points where pid="+((Integer)near.get(i)).intValue()+";");
                        st3.executeUpdate(" delete from rect where pid="+((Integer)near.get(i)).intValue()+";");
                        maxc = this.findRect(path2);
                        st.executeUpdate("insert into rect values("+((Integer)near.get(i)).intValue()+","+maxc[0]+","+maxc[1]+","+maxc[2]+","+maxc[3]+");");
                        int size=path2.size();
                        for(int k=0;k<size;k++){
                            // Row layout is pid, nr, lat, lng, height, type, with the type cast to
                            // int.
                            st3.executeUpdate(" insert into points values( "+((Integer)near.get(i)).intValue()+","+k+","+( (double[])path2.get(k) )[0]+","+( (double[])path2.get(k) )[1]+","+( (double[])path2.get(k) )[2]+","+ (int)( (double[])path2.get(k) )[3] +");");      
                        }
                    }
                }
            }
        }
        String result= new String();
        
        for(int j=0;j<m;j++){
            ArrayList current = (ArrayList)this.points.get(j);
            n = current.size();
            maxc = this.findRect(current);
            // Sub-path j gets pid max+j, so one call stores consecutive pids.
            st.executeUpdate("insert into rect values("+(max+j)+","+maxc[0]+","+maxc[1]+","+maxc[2]+","+maxc[3]+");");
            for(int i=0;i<n;i++){
                st.executeUpdate(" insert into points values( "+(max+j)+","+i+","+( (double[])current.get(i) )[0]+","+( (double[])current.get(i) )[1]+","+( (double[])current.get(i) )[2]+","+ (int)( (double[])current.get(i) )[3] +");");
            }
            
            result+=""+(max+j)+"\n";
        }
        return result;
    }
    
    /**
     * Returns the path's rows ordered by nr as double[]{lat, lng, height, type}; an unknown pid
     * gives an empty list.
     */
    public ArrayList returnPath ( int id ) throws Exception {
    	ArrayList path = new ArrayList();
        Statement st = this.con.createStatement();
        ResultSet ret = st.executeQuery(" select lat as x, lng as y, height as h,type from points where pid="+id+" order by nr; ");
        while(ret.next()){
            path.add(new double[]{ret.getDouble("x"), ret.getDouble("y"), ret.getDouble("h"), ret.getDouble("type")});
        }
        return path;
    }
    
    /**
     * A type of -1 selects every point whose type is not -1; any other value selects exactly that
     * type.
     */
    public ArrayList returnPath ( int id, int type) throws Exception {

        ArrayList path = new ArrayList();
        Statement st = this.con.createStatement();
        ResultSet ret;
        if(type==-1){
            ret = st.executeQuery(" select lat as x, lng as y, height as h,type from points where pid="+id+" and type<>-1 order by nr; ");
        }
        else{
            ret = st.executeQuery(" select lat as x, lng as y, height as h,type from points where pid="+id+" and type="+type +" order by nr; ");
        }
        while(ret.next()){

            path.add(new double[]{ret.getDouble("x"), ret.getDouble("y"), ret.getDouble("h"), ret.getDouble("type")});
        }
        return path;
    }
    
    /**
     * Returns one parse string per path that passes four tests: its rect overlaps the box, at
     * least one of its points lies inside the box, it is not listed in exc, and its rect is not
     * negligibly small next to the box. exc holds space-separated pids, and a non-numeric token
     * throws NumberFormatException.
     */
    public ArrayList returnPath ( double minx , double miny,double maxx , double maxy, String exc ) throws Exception {

    	ArrayList path = new ArrayList();
        String str= new String();
        Statement st = this.con.createStatement();
        Statement st2 = this.con.createStatement();
        Statement st3 = this.con.createStatement();

        // The last two OR clauses also catch rectangles that cross without either holding a corner
        // of the other, such as a wide flat rect crossing a tall narrow box.
        ResultSet pids = st.executeQuery("select pid from rect where ((latA between "+minx+" and "+maxx+" or latB between "+minx+" and "+maxx+") and " +
                "(lngA between "+miny+" and "+maxy+" or lngB between "+miny+" and "+maxy+")) or (("+minx+" between latA and latB or "+maxx+" between latA and latB ) and " +
                "("+miny+" between lngA and lngB or "+maxy+" between lngA and lngB ))" +"" +
                " or " +
                " ((latA between "+minx+" and "+maxx+" or latB between "+minx+" and "+maxx+") and " +
                "("+miny+" between lngA and lngB or "+maxy+" between lngA and lngB )) or " +
                " (("+minx+" between latA and latB or "+maxx+" between latA and latB ) and (lngA between "+miny+" and "+maxy+" or lngB between "+miny+" and "+maxy+")) " +
                " order by pid;");
        // Both result sets are ordered by pid, so ar only has to move forward to meet each
        // selected pid.
        ResultSet ar = st3.executeQuery(" select latA, lngA, latB, lngB, pid  from rect order by pid; ");
        
        // ids of paths to be excluded from the result
        int[] ids = null;
        int size = 0;
        if(exc!=null){
            String[] idsSt = exc.split(" ");
            size = idsSt.length;
            ids = new int[size];
            for(int i=0;i<size;i++){
                ids[i] = Integer.parseInt(idsSt[i]);
            }
        }
        
        // Absolute box sizes, used as the denominators of the size test below.
        double lat = maxx-minx;
        if(lat<0){
            lat = -1*lat;
        }
        double lng = maxy-miny;
        if(lng<0){
            lng = -1*lng;
        }
        boolean in;
        int cou = 0;
        // Positions ar on its first row; if rect is empty, pids is empty too and ar is never read.
        ar.next();
        while(pids.next()){
            in = false;
            cou=0;
            int count=0;
            // ar runs over every rect row in pid order; it is moved on to this pid's own row.
            while(ar.getInt("pid")!=pids.getInt("pid")) ar.next();
            double tmpx = ar.getDouble("latb")-ar.getDouble("lata");
            double tmpy = ar.getDouble("lngb")-ar.getDouble("lnga");
            
            // Steps past this pid's row so that the next search starts after it.
            ar.next();
            // Linear scan of the excluded ids, stopping at the first match.
            while(!in && cou<size && exc!=null){
                if(pids.getInt("pid")==ids[cou]){
                    in = true;
                }
                cou++;
            }
            if(!in){
                // Counts only stored points inside the box, so a path whose rect overlaps the box
                // but has no point in it is dropped.
                ResultSet inside = st2.executeQuery("select count(*) as c from points where pid="+pids.getString("pid")+" and lat between "+minx+" and "+""+maxx+" and lng between "+miny+" and "+maxy+";");
                inside.next();
                count = inside.getInt("c");
                if(count!=0){
                    str="";
                    // Example: for a box 0.1 wide and proc 1e-8, a path passes when its rect is
                    // wider than 1e-9 on either axis, so only nearly degenerate rects are dropped.
                    if(tmpx/lat>proc || tmpy/lng>proc){
                          // The whole stored path is smoothed and formatted, not only the part
                          // inside the box.
                          ArrayList smoothed= new PolylineSmoother().smooth(this.returnPath(pids.getInt("pid")));
                          str += this.parse(smoothed,pids.getInt("pid"));
                          path.add(str);
                    }
                }
            }

        }
        
        return path;
    }
    
    
    /**
     * Closes the shared connection, after which every query method of this object fails.
     */
    public void end () {
        try {
            this.con.close();
        }

        catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    
    /**
     * Writes one "#x:y:kind:title" line per mark; title is empty unless the kind is described.
     * The do-while requires special to be non-empty.
     */
    protected String parseSpecial() throws Exception {
        // Example with described 20: [52.0, 21.0, 20, "Bridge"] gives "#52.0:21.0:20:Bridge\n",
        // while a record of kind 21 would end in ":21:\n".
        String list = new String();
        double x,y;
        int nr,i=0,n = special.size();
        String other;
        do{

            other = "";
            x = ((Double)special.get(i)).doubleValue();
            i++;
            y = ((Double)special.get(i)).doubleValue();
            i++;
            nr = ((Integer)special.get(i)).intValue();
            i++;
            if(nr==described){
                other = (String)special.get(i);
                i++;
            }
            list+="#"+x+":"+y+":"+nr+":"+other+"\n";

        }while(i<n);
        return list;
    }
        
        
    /**
     * Each entry is Object[]{lat, lng, kind as Double, title}; export hands this list straight to
     * the chosen exporter.
     */
    public ArrayList getSpecialK(double minx, double miny, double maxx, double maxy) throws Exception  {
        
    	ArrayList result = new ArrayList();
        Statement st = this.con.createStatement();
        ResultSet rs = st.executeQuery(" select kind, lat, lng, title from semiramis_mark where lat between "+minx+" and "+""+maxx+" and lng between "+miny+" and "+maxy+";");
        while(rs.next()){
            result.add(new Object[]{ new Double(rs.getDouble("lat")) , new Double(rs.getDouble("lng")) , new Double(rs.getDouble("kind")) , rs.getString("title")});
        }
        
        return result;
    }
    
    /**
     * Writes lines of the form "pid:type:x y x y ...". A point of type -1 extends the current
     * line. A point of a new type closes the line with its coordinates and opens the next line at
     * the same coordinates, so the segments join. A point whose type equals the current one is not
     * written. Example for pid 4 with types 2, -1, 5 at (1,1), (2,2), (3,3): "4:2:2.0 2.0 3.0
     * 3.0\n4:5:3.0 3.0 \n".
     */
    protected String parse(ArrayList as,int pid) throws Exception{
        int n = as.size();
        double[] tab;
        // The first point's type labels the first line, so an empty list throws here.
        double type = (( (double[])as.get(0) )[3]);
        String str = ""+pid+":"+(int)type+":";
        
        for(int i=0;i<n;i++){
            tab = (double[])as.get(i);
            if(tab[3]==-1){
                str += tab[0]+" "+tab[1]+" ";
            }
            else if(tab[3]!=type){
                type = tab[3];
                str += ""+tab[0]+" "+tab[1]+"\n"+pid+":"+(int)type+":"+tab[0]+" "+tab[1]+" ";
            }
        }
        str +="\n";
        return str;
    }
    
    
    /**
     * With id null, paths are chosen from the box as in returnPath but without exclusions. "-1"
     * exports no paths, only the marks in the box. A single pid swaps the box for that path's
     * stored rect, so its marks come from there. Several space-separated pids export those paths
     * and keep the box. An unknown type returns null.
     */
    public byte[] export(double minx, double miny,double maxx,double maxy, String type,String id) throws Exception{
        ArrayList exp = new ArrayList();
        
        byte[] b = null;
        double[] rect = new double[4];
        rect[0] = minx;
        rect[1] = miny;
        rect[2] = maxx;
        rect[3] = maxy;
        
        
        Statement st = this.con.createStatement();
        Statement st2 = this.con.createStatement();
        Statement st3 = this.con.createStatement();
        if(id==null){
            
            ResultSet pids = st.executeQuery("select pid from rect where ((latA between "+minx+" and "+maxx+" or latB between "+minx+" and "+maxx+") and " +
                "(lngA between "+miny+" and "+maxy+" or lngB between "+miny+" and "+maxy+")) or (("+minx+" between latA and latB or "+maxx+" between latA and latB ) and " +
                "("+miny+" between lngA and lngB or "+maxy+" between lngA and lngB ))" +"" +
                " or " +
                " ((latA between "+minx+" and "+maxx+" or latB between "+minx+" and "+maxx+") and " +
                "("+miny+" between lngA and lngB or "+maxy+" between lngA and lngB )) or " +
                " (("+minx+" between latA and latB or "+maxx+" between latA and latB ) and (lngA between "+miny+" and "+maxy+" or lngB between "+miny+" and "+maxy+")) " +
                " order by pid;");
            ResultSet ar = st3.executeQuery(" select latA, lngA, latB, lngB ,pid from rect order by pid; ");
            double lat = maxx-minx;
            if(lat<0){
                lat = -1*lat;
            }
            double lng = maxy-miny;
            if(lng<0){
                lng = -1*lng;
            }
            ar.next();
            while(pids.next()){
                int count=0;
                while(ar.getInt("pid")!=pids.getInt("pid")) ar.next();
                double tmpx = ar.getDouble("latb")-ar.getDouble("lata");
                double tmpy = ar.getDouble("lngb")-ar.getDouble("lnga");
                ar.next();
                ResultSet inside = st2.executeQuery("select count(*) as c from points where pid="+pids.getString("pid")+" and lat between "+minx+" and "+""+maxx+" and lng between "+miny+" and "+maxy+";");
                inside.next();
                count = inside.getInt("c");
                if(count!=0){
                    if(tmpx/lat>proc || tmpy/lng>proc){
                        ArrayList smoothed= new PolylineSmoother().smooth(this.returnPath(pids.getInt("pid"))); 
                        exp.add(smoothed);
                    }
                }
            }
            
        }
        
        
        else if(id.compareTo("-1")!=0){
            
            
            String[] tab = id.split(" ");
            int n = tab.length;
            if(n==1){
                // The result of next() is ignored; for an unknown pid the following getDouble
                // calls have no row and throw SQLException.
                ResultSet ar = st3.executeQuery("select latA, lngA, latB, lngB from rect where pid="+Integer.parseInt(id)+";");
                ar.next();
                rect[0] = ar.getDouble("latA");
                rect[1] = ar.getDouble("lngA");
                rect[2] = ar.getDouble("latB");
                rect[3] = ar.getDouble("lngB");
                ArrayList smoothed= new PolylineSmoother().smooth(this.returnPath(Integer.parseInt(id))); 
                exp.add(smoothed);
            }
            else{
                for(int i=0;i<n;i++){
                    ArrayList smoothed= new PolylineSmoother().smooth(this.returnPath(Integer.parseInt(tab[i]))); 
                    exp.add(smoothed);
                }
            }
        }
        // Maps each names.id to its type column; every exporter is built with this map.
        ResultSet names = st.executeQuery("select * from names;");
        HashMap hm = new HashMap();
        while(names.next()){
            hm.put(names.getInt("id"),names.getString("type"));
        }
        // Marks are looked up in rect, which in the single-pid case is that path's stored
        // rectangle.
        ArrayList mark = this.getSpecialK(rect[0],rect[1],rect[2],rect[3]);
        if(type.compareTo("pdf")==0){
            PDFExporter pdf = new PDFExporter(hm);
            b = pdf.export(exp,mark,rect);
        }
        else if(type.compareTo("ps")==0){
            PSExporter ps = new PSExporter(hm);
            b = ps.export(exp,mark,rect);
        }
        else if(type.compareTo("gpx")==0){
            GPXExporter gpx = new GPXExporter(hm);
            b = gpx.export(exp,mark,rect);
        }
        else if(type.compareTo("kml")==0){
            KMLExporter kml = new KMLExporter(hm);
            b = kml.export(exp,mark,rect);
        }
        else if(type.compareTo("txt")==0){
            TXTExporter txt = new TXTExporter(hm);
            b = txt.export(exp,mark,rect);
        }
        return b;
    }
    
    /**
     * Returns true only when no matching mark already lies within ±neighbourhood of (x, y) on both
     * axes. For example, x = 52.0 searches 51.9965 to 52.0035. For kinds other than described any
     * mark of the same kind blocks; for kind described only one with an equal title does.
     */
    protected boolean checkSpecial(double x,double y,int type,String other) throws Exception {
        boolean ret = true;
        Statement st = this.con.createStatement();
        if(type!=described){

            ResultSet rs = st.executeQuery(" select count(*) as c from semiramis_mark where kind="+type+" and lat between "+(x-neighbourhood)+" and "+(x+neighbourhood)+" and lng between "+(y-neighbourhood)+" and "+(y+neighbourhood)+";");
            rs.next();
            if(rs.getInt("c")==0){
                ret=true;
            }
            else{
                ret=false;
            }
        }
        else{
            
            ResultSet rs = st.executeQuery(" select title from semiramis_mark where kind="+type+" and lat between "+(x-neighbourhood)+" and "+(x+neighbourhood)+" and lng between "+(y-neighbourhood)+" and "+(y+neighbourhood)+";");
            // Stops at the first stored title equal to other; compareTo throws
            // NullPointerException if a stored title is null.
            while(rs.next() && ret){
                String name = rs.getString("title");
                if(name.compareTo(other)==0){
                    ret=false;
                }
            }
        }
        return ret;
    }
    
    /**
     * Removes the rect row and the points rows, so a later path that reuses the pid starts empty.
     */
    public void delete (int id) throws Exception {
        
        Statement st = this.con.createStatement();
        st.executeUpdate(" delete from rect where pid="+id+";");
        PreparedStatement ps = this.con.prepareStatement("delete from points where pid=?");
        ps.setInt(1, id);
        ps.executeUpdate();
    }
    
    
    /**
     * Returns {latA, lngA, latB, lngB}, the same minx, miny, maxx, maxy order that findRect
     * produces; an unknown pid throws because next() finds no row.
     */
    public double[] getRect(int id) throws Exception{

        double[] tab = new double[4];
        Statement st = this.con.createStatement();
        ResultSet rs = st.executeQuery(" select lata, latB, lngA, lngB from rect where pid="+id+";");
        rs.next();
        tab[0] = rs.getDouble("latA");
        tab[1] = rs.getDouble("lngA");
        tab[2] = rs.getDouble("latB");
        tab[3] = rs.getDouble("lngB");

        return tab;
    }
    
}
