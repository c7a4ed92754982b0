/*
 * Keeps open activities in one list held by a lazily created singleton. Callers add and remove
 * activities themselves. The close helpers finish the matching activities and take them out of the
 * list.
 */
package net.taldatec.wet.zenitour.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理打开的Activity
 */
public class ActivityManager {

	private static ActivityManager instance;
	/**
	 * Keeps insertion order. Adding the same activity twice stores it twice.
	 */
	private final List<Activity> activityList = new ArrayList<Activity>();

	public static synchronized ActivityManager getInstance() {
		if (instance == null) {
			instance = new ActivityManager();
		}
		return instance;
	}

	public List<Activity> getActivityList() {
		return activityList;
	}

	public void add(Activity activity) {
		activityList.add(activity);
	}

	public void removeActivity(Activity activity) {
		activityList.remove(activity);
	}

	/** 关闭该类的所有Activity */
	public void remove(Class<?> cls) {
		// The loop runs over a copy, so removing from the live list inside the loop does not break
		// the iteration.
		for (Activity activity : new ArrayList<Activity>(activityList)) {
			// Class identity must match exactly, so subclasses of cls stay open.
			if (activity.getClass() == cls) {
				activity.finish();
				activityList.remove(activity);
			}
		}
	}

	/** 关闭除该类之外的所有Activity */
	public void finishOther(Class<?> cls) {
		for (Activity activity : new ArrayList<Activity>(activityList)) {
			// Every activity whose class is not exactly cls is finished, so the instances of cls
			// stay open.
			if (activity.getClass() != cls) {
				activity.finish();
				activityList.remove(activity);
			}
		}
	}

	/** 关闭所有Activity, 退出应用 */
	public void exit() {
		for (Activity activity : new ArrayList<Activity>(activityList)) {
			activity.finish();
		}
		activityList.clear();
	}
}
