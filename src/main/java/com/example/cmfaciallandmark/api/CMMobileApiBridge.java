/*
 * Binds the native-lib face tracker through JNA, with one shared instance in FACESDK_INSTANCE that
 * forwards initialisation, tracking of int or byte frames, landmark retrieval and clearing.
 * Landmark results come back in cm_mobile_61_t structures, whose helpers copy them and convert the
 * points and face box to Android types.
 */
package com.example.cmfaciallandmark.api;

import android.graphics.PointF;
import android.graphics.Rect;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public interface CMMobileApiBridge  extends Library {
	public static CMMobileApiBridge FACESDK_INSTANCE = Native.loadLibrary("native-lib",CMMobileApiBridge.class);
	public boolean trackerinitial(String settings_filename, String mean_filename,String reg_matrix_filename, String avg_hog_filename, String facemodel_filename1,String facemodel_filename2,
			int image_widtharray, int image_heightarray, int maxdetectionsarray);
	public int trackertracking(int[] pic, int scale, int width, int height, int stride, int rotatedegree);
	public int trackertracking(byte[] thepic, int scale, int width, int height, int orientation, int leftlanmarkarray, int toplandmarkarray);
	public int trackergetlandmarks(cm_mobile_61_t[] lanmark);
	public void trackerclear();
	
	public class cm_mobile_61_t extends Structure {
		public cm_mobile_61_t(){
			super();
		}
		public cm_mobile_61_t(Pointer p){
			super(p);
		}
		public float   score;
		// 61 points stored as consecutive x, y pairs
		public float points_array[] = new float[61*2];
		public int    eye_dist;
		public int ID;
		public int[] facerect = new int[4];
		
		@Override
		public List getFieldOrder() {
			return Arrays.asList(new String[]{
					"score",
					"points_array", 
					"eye_dist",
					"ID",
					"facerect"
			});
		}
		
		@Override
		public cm_mobile_61_t clone(){
			// points_array and facerect are copied by value.
			cm_mobile_61_t newResult = new cm_mobile_61_t();
	    	newResult.score = score;
	    	System.arraycopy(points_array, 0, newResult.points_array, 0, points_array.length);
	    	newResult.eye_dist = eye_dist;
	    	newResult.ID = ID;
	    	newResult.facerect[0] = facerect[0];
	    	newResult.facerect[1] = facerect[1];
	    	newResult.facerect[2] = facerect[2];
	    	newResult.facerect[3] = facerect[3];
	    	return newResult;
		}
		
		
	    /**
	     * Deep-copies each element through clone(), so the copies share no arrays with the
	     * originals; a null element throws NullPointerException.
	     */
	    public static cm_mobile_61_t[] arrayCopy(cm_mobile_61_t [] x)
	    {
	        cm_mobile_61_t[] results = new cm_mobile_61_t[x.length];
	        for (int i = 0; i < x.length; i++)
	            results[i] = x[i].clone();
	        return results;
	    }
	    /**
	     * Marker subclass that makes JNA pass the structure as a pointer instead of by value.
	     */
	    public class ByReference extends cm_mobile_61_t implements Structure.ByReference {}
		
		/**
		 * Point i takes x from index 2i and y from index 2i+1, so point 3 reads indexes 6 and 7.
		 */
		public PointF[] getPointsArray(){
			PointF[] pointsArray = new PointF[61];
			for (int i = 0; i < pointsArray.length; i++){
				pointsArray[i] = new PointF();
				pointsArray[i].x = this.points_array[i*2];
				pointsArray[i].y = this.points_array[i*2 + 1];
			}
			return pointsArray;
		}
		
		/**
		 * facerect holds left, top, right and bottom in that order.
		 */
		public Rect getFaceRect(){
			Rect rect = new Rect();
			rect.left = this.facerect[0];
			rect.top = this.facerect[1];
			rect.right = this.facerect[2];
			rect.bottom = this.facerect[3];
			return rect;
		}

	}
}
