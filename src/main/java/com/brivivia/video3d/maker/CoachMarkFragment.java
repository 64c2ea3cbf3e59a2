/*
 * Base fragment holding a coach-mark id and a map of named rectangles that subclasses set and
 * others read back; on resume and pause it builds the tag "coach_mark_" plus the id, for example
 * "coach_mark_3".
 */
package com.brivivia.video3d.maker;

import android.graphics.Rect;
import android.support.v4.app.Fragment;

import java.util.HashMap;

abstract class CoachMarkFragment extends Fragment {
	private int coachMarkId;
	private HashMap<String, Rect> coachMarkRects;

	protected void setCoachMarkId(int id) {
		coachMarkId = id;
	}
	
	protected void setCoachMarkRects(HashMap<String, Rect> rects) {
		coachMarkRects = rects;
	}
	
	public HashMap<String, Rect> getCoachMarkRects() {
		return coachMarkRects;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		String coachMarkTag = "coach_mark_" + coachMarkId;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		String coachMarkTag = "coach_mark_" + coachMarkId;
	}

}
