/*
 * Prepares and drives the native 61-point face tracker. trackerinitial unpacks a zip of model
 * files into the app's files directory, builds the full paths the native initialiser expects and
 * stores its success in mInitialized. Until that flag is true, each track overload and getlandmark
 * returns 0. After frames go in through track, getlandmark fills caller-supplied structures, and
 * trackerclear calls through whatever the flag holds.
 */
package com.example.cmfaciallandmark.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.lib.utils.IoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CMMobileMultiTrack61 {
	private static final String sFaceAltXml = "haarcascade_frontalface_alt.xml";
	private static final String sFaceAltXml_2 = "face_front_18_char.dat";
	private static final String sSettingsFileName = "tracksettingmobile.txt";
	private static final String sModelMeanFileName = "mean_61pt.txt";
	private static final String sModelRegMatrixFilename = "regress_matrix_new_61pt_24.dat";
	private static final String sAvgHogFeatureFilename = "avg_hog_61pt.dat";
	
	
	private int mImageW;
	private int mImageH;
	private int mMaxdets;
	private boolean mInitialized = false;
	
	String libraryPath;
	String fileDirPath;
	/**
	 * Writes each zip entry to a file of the same name under zipDirPath. Errors are printed rather
	 * than thrown, and any failure ends extraction of the remaining entries, so the native
	 * initialiser then sees only the files written so far.
	 */
	private void extractModelFile(String libPath,String zipDirPath){
		   
	    ZipInputStream zis = null;
	    try{

	                FileInputStream fis = null;

	                fis = new FileInputStream(libPath );


	                // Closing zis in the finally block also closes fis through the wrapper chain.
	                zis = new ZipInputStream(new BufferedInputStream(fis));  

	                ZipEntry ze=null;  

	                File zipDir = new File(zipDirPath).getCanonicalFile();

	               while ((ze = zis.getNextEntry()) != null) {  

	                        System.out.println("Extracting: " +ze);
	                        int size;
	                        byte[] buffer = new byte[2048];
	                        String k = zipDirPath+"/"+ze.getName();
	                        // Canonical paths resolve ".." and links, so an entry such as "../x"
	                        // whose target falls outside the extraction directory is skipped. The
	                        // appended separator also stops a sibling such as "filesX" from
	                        // passing the prefix test.
	                        File outFile = new File(k).getCanonicalFile();
	                        if (!outFile.getPath().startsWith(zipDir.getPath() + File.separator)) {
	                                zis.closeEntry();
	                                continue;
	                        }
	                        FileOutputStream fos = new FileOutputStream(outFile);
	                        BufferedOutputStream bos = new BufferedOutputStream(fos, buffer.length);
	                        try {
	                                // read returns -1 at the end of the current entry, not the
	                                // archive, so each pass of this loop copies exactly one entry.
	                                while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
	                                        bos.write(buffer, 0, size);
	                                }
	                                bos.flush();
	                        } finally {
	                                bos.close();
	                        }
	               }
	    } catch(Exception e){
	                 e.printStackTrace();
	    } finally {
	                IoUtils.closeQuietly(zis);
	    }
	  }
	private String sSettinsFileFullname;
	private String sModelMeanFileFullname;
	private String sModelRegMatrixFileFullname;
	private String sAvgHogFeatureFileFullname;
	private String sFaceModel;
	private String sFaceModel2;
	
	/**
	 * Stores the image size and detection limit for the native initialiser. The result is true
	 * only when the native call reports success, and calling again reinitialises with the new
	 * values.
	 */
	public boolean trackerinitial(Context context, int imageW, int imageH, int maxDets, String libpath){
		fileDirPath = context.getFilesDir().getAbsolutePath();
		mImageW = imageW;
		mImageH = imageH;
		mMaxdets = maxDets;
		// run() executes synchronously on the calling thread
		new Thread(new Runnable(){
			String mylibraryPath = libpath;
			@Override
			public void run() {
				extractModelFile(mylibraryPath,fileDirPath);
				// Each path joins the files directory with one fixed name, so the archive must
				// hold those names at its top level for the native side to find them.
				sSettinsFileFullname = fileDirPath + File.separator + sSettingsFileName;
				sModelMeanFileFullname = fileDirPath + File.separator + sModelMeanFileName;
				sModelRegMatrixFileFullname = fileDirPath + File.separator + sModelRegMatrixFilename;
				sAvgHogFeatureFileFullname = fileDirPath + File.separator + sAvgHogFeatureFilename;
				sFaceModel = fileDirPath + File.separator + sFaceAltXml;
				sFaceModel2 = fileDirPath + File.separator + sFaceAltXml_2;
				mInitialized = CMMobileApiBridge.FACESDK_INSTANCE.trackerinitial(sSettinsFileFullname, sModelMeanFileFullname, 
						sModelRegMatrixFileFullname, sAvgHogFeatureFileFullname, sFaceModel,sFaceModel2,mImageW, mImageH, mMaxdets);
				
			}
		}).run();
		
		return mInitialized;
	}
	
	/**
	 * Passes scale 4 and uses the bitmap's width as the stride.
	 */
	public int track(Bitmap foriBitmap, int rotation){
		if (!mInitialized) {
			return 0;
		}
		int [] pixels = CMUtils.getBGRAImageByte(foriBitmap);
		return track(pixels, 4, foriBitmap.getWidth(), foriBitmap.getHeight(),
				foriBitmap.getWidth(), rotation);
	}
	
	
	public int track(int[] pic, int scale, int width, int height, int stride, int rotatedegree) {
		if (!mInitialized) {
			return 0;
		}
		System.currentTimeMillis();
		int reve = CMMobileApiBridge.FACESDK_INSTANCE.trackertracking(pic, scale, width, height, stride, rotatedegree);
		System.currentTimeMillis();
		return reve;
	}
	
	/**
	 * Delegates to the seven-argument overload with scale 3; that overload repeats the
	 * initialisation check.
	 */
	public int track(byte[] pic, int width, int height, int leftlanmarkarray, int toplandmarkarray) {
		if (!mInitialized) {
			return 0;
		}
		return track(pic, 3, width, height, width, leftlanmarkarray, toplandmarkarray);
	}
	
	public int track(byte[] thepic, int scale, int width, int height, int orientation, int leftlanmarkarray, int toplandmarkarray){
		if (!mInitialized) {
			return 0;
		}
		return CMMobileApiBridge.FACESDK_INSTANCE.trackertracking(thepic, scale, width, height, orientation, leftlanmarkarray, toplandmarkarray);
	}
	
	/**
	 * Returns 0 before initialisation; otherwise it returns the native result after the native
	 * side fills the supplied array.
	 */
	public int getlandmark(CMMobileApiBridge.cm_mobile_61_t lanmark[]) {
		if (!mInitialized) {
			return 0;
		}
		return CMMobileApiBridge.FACESDK_INSTANCE.trackergetlandmarks(lanmark);
	}
	
	/**
	 * Neither checks nor resets mInitialized, so track calls made after clearing still reach the
	 * native tracker.
	 */
	public void trackerclear() {
		CMMobileApiBridge.FACESDK_INSTANCE.trackerclear();
		
	}
}
