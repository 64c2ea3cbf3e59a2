package com.brivivia.video3d.maker;

import android.support.v4.app.Fragment;

/**
 * Returning false leaves back handling to the host activity.
 */
public abstract class BaseFragment extends Fragment {

    /*
    * Subclasses should override this method if they want to handle a device back button press.
    */
    public boolean handlesBackPress() {
        return false;
    }

}
