/*
 * Empty support-library Fragment subclass that adds no members or behavior.
 */
package cn.symetix.gallavia.room.livehall;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment{
}
