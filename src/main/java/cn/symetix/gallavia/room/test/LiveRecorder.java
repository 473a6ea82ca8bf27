/*
 * Declares the camera and filter operations and capability checks that a live recorder exposes.
 */
package cn.symetix.gallavia.room.test;

import cn.symetix.gallavia.room.test.LiveRecorderFilter.FilterType;

public interface LiveRecorder {

	public void switchCamera();

	public boolean isSupportVideo();

	public boolean isSupportFilter();

	public boolean isSupportTwoCamer();

	public boolean changeFilter(FilterType type);
}
