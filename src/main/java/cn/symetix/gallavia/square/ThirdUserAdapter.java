/*
 * Only passes the activity on to SimplePeopleAdapter and adds no behaviour of its own, so rows,
 * data and binding all come from the parent.
 */
package cn.symetix.gallavia.square;

import android.app.Activity;

import cn.symetix.gallavia.adapter.SimplePeopleAdapter;

/**
 * Rows of ThirdUserListActivity, the users found through a third-party account: the same compact
 * user row (portrait, name, gender, level, auth) as SimplePeopleAdapter, whose list this is.
 * The activity handles taps itself.
 */
public class ThirdUserAdapter extends SimplePeopleAdapter {

	public ThirdUserAdapter(Activity c) {
		super(c);
	}
}
