package com.brivivia.video3d.maker.prefs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {

    @Test
    public void coachMarkShowsOnceUntilHelpTipsAreReset() {
        assertTrue(AppPrefs.shouldShowCoachMark(102));
        assertFalse(AppPrefs.shouldShowCoachMark(102));
        assertTrue(AppPrefs.shouldShowCoachMark(101));

        AppPrefs.resetHelpTips();

        assertTrue(AppPrefs.shouldShowCoachMark(102));
    }
}
