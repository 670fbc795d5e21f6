package com.cmcm.util;

import java.util.ArrayList;

public class NearbyJoinManager {
	public ArrayList<String> nearbyJoinList = new ArrayList<String>();

	private static class SingletonHolder {
		private static NearbyJoinManager INSTANCE = new NearbyJoinManager();
	}

	/**
	 * The holder class creates the instance on the first call, and class initialization makes that
	 * creation thread-safe.
	 */
	public static NearbyJoinManager getInstance() {

		return SingletonHolder.INSTANCE;
	}

	private NearbyJoinManager() {

	}

	/**
	 * 获取 p1 到 p2 之间的距离
	 * 
	 * @param longitude1
	 *            经度
	 * @param latitude1
	 *            纬度
	 * @param longitude2
	 *            经度
	 * @param latitude2
	 *            纬度
	 * @return 距离（米）
	 */
	public static double distanceMeters(double longitude1, double latitude1,
			double longitude2, double latitude2) {
		// This is the haversine distance on a sphere of the given radius. One degree of latitude
		// along a meridian gives about 111319 m.
		double Lat1 = rad(latitude1);
		double Lat2 = rad(latitude2);
		double a = Lat1 - Lat2;// 两点纬度之差
		double b = rad(longitude1 - longitude2);// 两点经度之差
		double s = 2 * Math
				.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
						+ Math.cos(Lat1) * Math.cos(Lat2)
						* Math.pow(Math.sin(b / 2), 2)));
		s = s * 6378137.0;// 取WGS84标准参考椭球中的地球长半径(单位:m)

		return s;
	}

	private static double rad(double d) {
		return d * Math.PI / 180.0;
	}
}
