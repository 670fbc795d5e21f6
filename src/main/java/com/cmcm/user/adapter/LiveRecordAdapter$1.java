/*
 * Orders VideoDataInfo records by startTick, latest first: compare returns the second record's
 * tick minus the first's, so ticks 100 and 300 give 200 and the tick-300 record sorts first.
 */
package com.cmcm.user.adapter;

import com.cmcm.cmlive.activity.VideoDataInfo;

import java.util.Comparator;

// 按开始时间倒序排列
public final class LiveRecordAdapter$1 implements Comparator {
  public LiveRecordAdapter$1(LiveRecordAdapter adapter){
    this.adapter=adapter;
  }

  final LiveRecordAdapter adapter;

@Override
public final int compare(Object first, Object second) {
  VideoDataInfo firstInfo = (VideoDataInfo)first;
  VideoDataInfo secondInfo = (VideoDataInfo)second;
  return (int)(secondInfo.startTick - firstInfo.startTick);
}
}
