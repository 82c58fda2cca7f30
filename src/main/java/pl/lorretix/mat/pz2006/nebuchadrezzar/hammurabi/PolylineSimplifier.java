package pl.lorretix.mat.pz2006.nebuchadrezzar.hammurabi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

/**
 *
 *Simplifies polylines
 */
public class PolylineSimplifier {
     
    private ArrayList<ArrayList<double[]>> points;
    private HashMap special;

    private int local;
    private int minLength;
    private double ratio;
    private double tv;
    private double tl;
    private int threshold;

    public PolylineSimplifier() {
        points = null;
        special = null;
        local = 20;
        minLength = 3;
        ratio = 20.0;
        tv = 1.0e-12;
        tl = 4.0e-5 * 4.0e-5;
        threshold = 19;
    }
    
    /**
     * Simplifies the polyline and divides it into parts
     * @param al
     * @param specialList
     * @return list of simplified parts
     */
    public ArrayList simplify(ArrayList al, ArrayList specialList){
        points = new ArrayList<ArrayList<double[]>>();
        points.add((ArrayList<double[]>)al.clone());
        ArrayList<double[]> raw = points.get(0);
        special = new HashMap();
        convertSpecial(specialList);
        markSpecialPoints();
        reduceVertices(raw);
        dividePath();
        
        int n=points.size();
        ArrayList<double[]> single = null;
        for(int i=0;i<n;i++){
            single = points.get(i);
            reduceVertices(single);
            DouglasPeucker(single);
        }
        return points;
    }
    
    /**
     * Refreshes special map
     * @param specialList
     */
    private void convertSpecial(ArrayList specialList){
        if(specialList!=null){
            int n = specialList.size();
            for(int i=0;i<n;i++){
                double[] x = (double[])specialList.get(i);
                double[] y = new double[2];
                for(int j=0;j<2;j++)
                    y[j]=x[j];
                special.put(new SpecialTable(y), x[x.length-1]);
            }
        }
    }
    
    /**
     * Appends the special value to every point (-1 for ordinary short points)
     */
    private void markSpecialPoints(){
        if(special!=null){
            ArrayList tmp = points.get(0);
            int n = tmp.size();
            for(int i=0;i<n;i++){
                double[] x = (double[])tmp.get(i);
                double[] y = new double[x.length+1];
                for(int j=0;j<x.length;j++)
                    y[j]=x[j];
                if(special.containsKey(new SpecialTable(x)))
                    y[y.length-1]=(Double)special.get(new SpecialTable(x));
                else
                    if(x.length<4)           
                        y[y.length-1]=-1.0;
                tmp.set(i, y);
            }
        }

    }
    
    /**
     * Removes points that are too close to the previous remaining point
     * @param pts
     */
    public void reduceVertices(ArrayList pts){
        int i,n;
        double d;

        /* First stage: eliminate points that are very close to a neighbor. */
        
        if( (n=pts.size())>1){
            double[] e = (double[])pts.get(0);//last remaining point
            double[] f = null;//currently checked point
            for(i=1; i<n;){
                f=(double[])pts.get(i);
                d=sqDistance(e[0], e[1], f[0], f[1]);
                if ( (d>tv)||(special.containsKey(new SpecialTable(f))&&d!=0.0)){
                    e = f;
                    i++;
                }
                else{
                    pts.remove(i);
                    n--;//list shortens
                }
            }
        }
    }
    
    /**
     * divides one list on clusters sorting out worsening points
     */
    public void dividePath(){
        ArrayList<double[]> raw = points.get(0);
        double[] dist;
        double[] medium;
        int i,j,n;
        ArrayList<double[]> tmp=new ArrayList<double[]>();
        n=raw.size();
        dist=new double[n-1];
        medium=new double[n-1];
        int paving=-1;
    
        if(n>3){
            mediumDistance(raw,dist,medium);
            tmp.add(raw.get(0));
            j=1;
            for(i=1;i<n;i++){
                double[] x=raw.get(i);
                if(x.length>=4&&x[3]>=0&&x[3]<=threshold){
                    if(x[3]==paving)
                        x[3]=-1.0;
                    else
                        paving=(int)x[3];
                }    
                if(dist[i-1] > ratio*medium[i-1]){
                    if(tmp.size()>minLength){
                        points.add(tmp);
                        j++;
                    }
                    tmp=new ArrayList<double[]>();
                    if(((x.length<4)||(x.length>=4&&x[3]==-1.0))&&(paving>=0)){
                        double[] z=new double[4];
                        for(j=0;j<x.length;j++)
                            z[j]=x[j];
                        x=z;
                        x[3]=paving;
                    }
                }
                
                tmp.add(x);
            }    
            if(dist[n-2] > ratio*medium[n-2])
                tmp.add(raw.get(n-1));
            if(tmp.size()>minLength)
                points.add(tmp);
            points.remove(0);
        }
                
    }

    /**
     * Removes points acording to Douglas-Peucker algorithm
     * @param pts
     */
    public void DouglasPeucker(ArrayList pts){
        
        int i,j, n = pts.size();
        boolean[] bk = new boolean[n];//flag for points to remain
        Stack stack = new Stack();
        
        bk[n-1]=true;//the last point always remains
        bk[0]=true;//so does as the first point
        stack.push(new int[]{0,n-1});
        
        while(!stack.isEmpty()){
            int[] indices = (int[]) stack.pop();
            int len = indices[1]-indices[0]-1;
            if(len<1)
                continue;//nothing lies between the two points
            double[] r1  = (double[])pts.get(indices[0]);
            double[] r2 = (double[])pts.get(indices[1]);
            double[] dist=new double[len];
            for(i=indices[0]+1;i<indices[1];i++){
                double[] r0 = (double[])pts.get(i);
                dist[i-indices[0]-1]= sqDistance(r0[0], r0[1], r1[0], r1[1], r2[0], r2[1]);
            }        
            i=findMaxIndex(dist);
            
            if(i>=0){
                i+=indices[0]+1;
                bk[i]=true;
                if(indices[0]<i)
                    stack.push(new int[]{indices[0],i});
                if(i<indices[1])
                    stack.push(new int[]{i,indices[1]});
            }
        }
        
        i=0;j=0;
        while(i<n){
            if(!bk[i+j]&&!special.containsKey(new SpecialTable((double[])pts.get(i)))){
                pts.remove(i);
                n--;
                j++;
            }
            else
                i++;
        }
    }
    
    /**
     * Counts average distance between local points
     * @param al
     * @param dist
     * @param mdist
     */
    private void mediumDistance(ArrayList al, double[] dist, double[] mdist){
        int n=al.size()-1;
        double psum=0, ssum=0;
        double[] prefix=new double[n];
        double[] suffix=new double[n];
        double[] p1 = (double[])al.get(0);
        double[] p2;
        
        for(int i=0;i<n;i++){
            p2 = (double[])al.get(i+1);
            dist[i]=distance(p1[0], p1[1], p2[0], p2[1]);
            p1=p2;
        }    
        
        for(int i=0;i<n;i++){
            if(i-local>0)
                psum-=dist[i-local-1];
            if(n-i+local<n)
                ssum-=dist[n-i+local];
            prefix[i]=psum;
            suffix[n-i-1]=ssum;
            psum+=dist[i];
            ssum+=dist[n-i-1];
        }
        
        for(int i=0;i<n;i++)
            mdist[i] = (prefix[i]+suffix[i]) / (Math.min(i, local) + Math.min(n-i-1, local)) ;
    }
  
    /**
     * Finds distance between two points
     * @param x0
     * @param y0
     * @param x1
     * @param y1
     * @return
     */
    private double distance(double x0, double y0, double x1, double y1){
        return Math.sqrt((x1-x0)*(x1-x0) + (y1-y0)*(y1-y0));
    }
    
    /**
     * Finds squared distance between two points
     * @param x0
     * @param y0
     * @param x1
     * @param y1
     * @return
     */
    private double sqDistance(double x0, double y0, double x1, double y1){
        return (x1-x0)*(x1-x0) + (y1-y0)*(y1-y0);
    }
    
    
    /**
     * Finds squared distance between the point (x0,y0) and the line defined by two other points,
     * or the first of them where the two coincide, as the ends of a closed path do
     * @param x0
     * @param y0
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @return
     */
    private double sqDistance(double x0, double y0, double x1, double y1, double x2, double y2){
        double x = x2-x1;
        double y = y2-y1;
        double t = (x * x + y * y) == 0 ? 0 : (x * (x0-x1) + y * (y0-y1)) / (x * x + y * y);
        double vx=-x0+x1+t*x;
        double vy=-y0+y1+t*y;
        return vx*vx+vy*vy;
    }

    /**
     * Returns index of the greatest element of the table
     * if that element is not greater than tl (maximum error) then the method returns -1
     * @param table
     * @return index or -1
     */
    private int findMaxIndex(double[] table){
        int index=0;
        double max=table[0];
        for(int i=0; i<table.length; i++){
            if(table[i]>max){
                max=table[i];
                index=i;
            }    
        }        
        if(max>tl)
            return index;
        else
            return -1;
    }

    

    /**
     * Hashmap key made of the first two coordinates of a point
     */
    private class SpecialTable{
        double[] d;
        public SpecialTable(double[] d){
            this.d = new double[2];
            if(d.length>=2){
                this.d[0] = d[0];
                this.d[1] = d[1];
            }
        }

        public double[] getTable() {
            return d;
        }
        
        public boolean equals(Object obj) {
            SpecialTable r=(SpecialTable)obj;
            double[] table = r.getTable();
            if(table!= null&&d.length>=2&&table.length>=2){
                for(int i=0;i<2;i++)
                    if(d[i]!=table[i])
                        return false;
                return true;
            }
            return false;
        }

        public String toString(){
            String s = new String();
            for(int i=0;i<d.length;i++)
                s+=String.valueOf(d[i])+" ";
            return s;
        }
        
        public int hashCode() {
            //constant
            return 0;
        }

    }
}
