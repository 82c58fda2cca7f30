package pl.lorretix.mat.pz2006.nebuchadrezzar.hammurabi;

import java.util.ArrayList;

/**
 *
 *Merges polylines ( their duplicating vertices are reduced to one vertex)
 */
public class PolylineMerger {
    
    private ArrayList points1;
    private ArrayList points2;
    private double tol = 4.0e-8;//tolerance
    private double[][] pdist;
    private boolean changed;
    
    /**
     * constructor
     */
    public PolylineMerger() {
        points1 = null;
        points2 = null;
        pdist = null;
        changed = false;
    }

    /**
     *
     * @param points1
     * @param points2
     * @return true if some points were merged, false otherwise
     */
    public boolean merge(ArrayList points1, ArrayList points2){
        this.points1 = points1;
        this.points2 = points2;
        changed = false;
        for(int i=0;i<2;i++){
            pdist = countPointDistances();
            join();
            ArrayList tmp = this.points1;
            this.points1 = this.points2;
            this.points2 = tmp;
        }
        if(changed)
            removeEqual();
        return changed;
    }

    /**
     * Joins points (marks for joining) close enough
     */
    private void join(){
        int n1=points1.size(),j;
        for(int i=0;i<n1;i++){
            double[] x,y;
            if((j=findNearestPoint(pdist[i]))>=0){
                x=(double[])points1.get(i);
                y=(double[])points2.get(j);
                for(int k=0;k<2;k++)
                    x[k]=y[k];
                changed=true;//mark some points were merged
            }    
        }    
        
    }

    /**
     * Counts squared distances between every point of the first list and every point of the second list
     * @return table of squared distances
     */
    private double[][] countPointDistances(){
        int n1=points1.size();
        int n2=points2.size();
        double[][] dist = new double[n1][n2];
        for(int i=0;i<n1;i++){
            double[] x=(double[])points1.get(i);
            for(int j=0;j<n2;j++){
                double[] y=(double[])points2.get(j);
                dist[i][j]=(y[0]-x[0])*(y[0]-x[0])+(y[1]-x[1])*(y[1]-x[1]);
            }    
        }    
        return dist;
    }
    
    /**
     * Returns the point nearest and within the tolerance
     * @param dist
     * @return index of the point or -1 if it does not exist
     */
    private int findNearestPoint(double[] dist){
        int n=dist.length;
        int index=0;
        double min=dist[0];
        for(int j=1;j<n;j++){
            if(dist[j]>=0&&dist[j]<min){
                min=dist[j];
                index=j;
            }    
        }    
        return min<=tol?index:-1;
    }    
    
    /**
     * Removes equal points
     */
    private void removeEqual(){
        //removes points twice
        for(int k=0;k<2;k++){
            int n=points1.size();
            for(int i=n-1;i>=1;i--){
                double[] x=(double[])points1.get(i-1);
                double[] y=(double[])points1.get(i);
                if(x[0]==y[0]&&x[1]==y[1]){
                    //correction for long points
                    if(y.length>=4){
                        //is active
                        if(y[3]!=-1){
                            if(x.length<4){
                                double[] z=new double[4];
                                for(int j=0;j<x.length;j++)
                                    z[j]=x[j];
                                x=z;
                            }    
                            x[3]=y[3];
                            points1.set(i-1,x);
                        }    
                    }
                    points1.remove(i);
                }
            }    
            ArrayList tmp=points1;
            points1=points2;
            points2=tmp;
        }    
    }
}
