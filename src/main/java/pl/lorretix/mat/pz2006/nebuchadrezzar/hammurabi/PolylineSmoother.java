/*
 * Smooths a polyline by blending each inner point with a distance-weighted mean of its neighbours;
 * it returns cloned points and leaves the input list unchanged.
 */
package pl.lorretix.mat.pz2006.nebuchadrezzar.hammurabi;

import java.util.ArrayList;

public class PolylineSmoother {
    private ArrayList points;
    private ArrayList smoothed;
    private int neighbour;
    private double attr;
    
    public PolylineSmoother() {
        points = null;
        smoothed = null;
        neighbour = 5;
        attr = 0.75;
    }
    
    public ArrayList smooth(ArrayList pts){
        points=pts;
        return McMaster();
    }
    
    public ArrayList McMaster(){
        int i,n=points.size();
        double sumx=0,sumy=0,div=0;
        smoothed = new ArrayList();
        // div is the sum of the weights 1/(1+|i-k|) used below: for neighbour 5 it is
        // 1/3+1/2+1+1/2+1/3 = 2.667, so sumx/div is a weighted mean.
        for(i=neighbour/2+1;i<neighbour;i++)
            div+=2.0f/(i+1-neighbour/2);
        div++;
        
        // The first points are copied unchanged: indices 0, 1 and 2 for neighbour 5, or the whole
        // list if it is shorter.
        for(i=0;i*2<neighbour&&i<n;i++)
            smoothed.add(((double[])points.get(i)).clone());
        
        if(n>=neighbour){
            // Smoothed points run from index 3 to n-3, each having two neighbours on each side.
            for(i=neighbour/2+1;i+neighbour/2<n;i++){
                sumy=0;sumx=0;
                for(int k=i-neighbour/2;k<=i+neighbour/2;k++){
                    double[] x=((double[])points.get(k));
                    sumx+=x[0]/(1+Math.abs(i-k));
                    sumy+=x[1]/(1+Math.abs(i-k));
                }
               
                double[] p=(double[])points.get(i);
                double[] sm=p.clone();
                // Only x and y change: with attr 0.75 the result is a quarter of the mean plus
                // three quarters of the original point; other coordinates stay as cloned.
                sm[0]=(1-attr)*sumx/div+attr*p[0];
                sm[1]=(1-attr)*sumy/div+attr*p[1];
                smoothed.add(sm);
            }
        }
        
        // A short path already copied whole above is not copied again.
        for(i=Math.max(i,n-neighbour/2);i<n;i++)
            smoothed.add(((double[])points.get(i)).clone());
        
        return smoothed;
    }    
    
}
