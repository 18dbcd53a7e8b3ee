/*
 * Inflates four generated view bindings through an inflater themed with Theme_SharedSettings, and
 * calls the clock views' setup methods to show they bind as the expected custom classes. It also
 * checks that the purchase layout starts with only its main offer visible.
 */
package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import com.bravazo.sharedlibrary.databinding.ClockBinding;
import com.bravazo.sharedlibrary.databinding.IapBinding;
import com.bravazo.sharedlibrary.databinding.InformationBinding;
import com.bravazo.sharedlibrary.databinding.WizardPhotoBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The layouts holding the shared library's own views inflate and bind without a missing view. */
@RunWith(RobolectricTestRunner.class)
public class ViewLayoutsTest {

    @Test
    public void overlayWizardAndPurchaseLayoutsBind() {
        Context app = RuntimeEnvironment.getApplication();
        // Wrapping the application in this theme lets layout attributes taken from
        // Theme_SharedSettings resolve during inflation.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(app, R.style.Theme_SharedSettings));
        ClockBinding clock = ClockBinding.inflate(inflater);
        // Calling these setters only compiles and runs if the bound fields really are
        // OpticalEdgeLinearLayout and the clock's own view class.
        clock.clockLayout.setAlignmentEdge(OpticalEdgeLinearLayout.EDGE_TOP);
        clock.clock.adjustPadding(R.style.FontStyle);
        // A view missing from a layout leaves its binding field null, which these checks catch.
        assertNotNull(InformationBinding.inflate(inflater).infoClock);
        assertNotNull(WizardPhotoBinding.inflate(inflater).cropPreview);
        IapBinding iap = IapBinding.inflate(inflater);
        // The purchase screen starts on its main offer, with the other panels hidden.
        assertEquals(View.VISIBLE, iap.mainOffer.getVisibility());
        assertEquals(View.GONE, iap.restoreOffer.getVisibility());
        assertEquals(View.GONE, iap.businessOffer.getVisibility());
    }
}
