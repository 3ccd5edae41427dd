/*
 * Checks LaunchActivity's privacy consent: declining, looking again, refusing, and agreeing. It
 * also checks that once agreed, a later launch shows no panel and starts MainActivity after a
 * delay. Three activities in one test share stored state, so the consent given by second is what
 * third sees. A second test opens the policy link and shows the PDF copied from assets in
 * PDFActivity.
 */
package com.privavio.xinl.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.privavio.xinl.doorbell.activity.main.LaunchActivity;
import com.privavio.xinl.doorbell.activity.main.MainActivity;
import com.privavio.xinl.doorbell.activity.main.PDFActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    /**
     * findViewsWithText matches by containment, ignoring case, so the exact comparison keeps a
     * label that merely contains this text from being clicked too; every match is cast to
     * TextView.
     */
    private static void tap(Activity a, int text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (((TextView) v).getText().toString().equals(a.getString(text))) {
                v.performClick();
            }
        }
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void consentPanelsAndLaunchAfterConsent() {
        LaunchActivity first = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // First launch with no stored consent shows the policy panel.
        assertTrue(shown(first, R.id.llPrivacyPolicy));
        // Disagreeing swaps to the confirm panel; look_again swaps back, and still_disagree
        // finishes the activity.
        tap(first, R.string.disagree);
        assertTrue(shown(first, R.id.llConfirm) && !shown(first, R.id.llPrivacyPolicy));
        tap(first, R.string.look_again);
        assertTrue(shown(first, R.id.llPrivacyPolicy) && !shown(first, R.id.llConfirm));
        tap(first, R.string.disagree);
        tap(first, R.string.still_disagree);
        assertTrue(first.isFinishing());

        // Refusing stored no consent, so the panel shows again.
        LaunchActivity second = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertTrue(shown(second, R.id.llPrivacyPolicy));
        // Agreeing starts MainActivity and finishes the activity.
        tap(second, R.string.agree);
        assertEquals(MainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertTrue(second.isFinishing());

        LaunchActivity third = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Consent is now stored, so no panel shows and MainActivity starts only after a delay:
        // nothing at first, then within 3 s.
        assertFalse(shown(third, R.id.llPrivacyPolicy));
        assertNull(shadowOf(third).peekNextStartedActivity());
        TestDevice.waitFor("MainActivity", 3000, () -> shadowOf(third).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(third).getNextStartedActivity().getComponent().getClassName());
        assertTrue(third.isFinishing());
    }

    @Test
    public void policyLinkOpensThePdf() throws Exception {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        TextView policy = launch.findViewById(R.id.tvPrivacyPolicy);
        Spanned text = (Spanned) policy.getText();
        // Takes the first ClickableSpan, expected to cover characters 31 up to 37, end exclusive,
        // which is six characters.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals(31, text.getSpanStart(link));
        assertEquals(37, text.getSpanEnd(link));
        // Calling onClick directly stands for a tap on the link.
        link.onClick(policy);
        Intent intent = shadowOf(launch).getNextStartedActivity();
        // The asset is copied into the app's helpPdf external files folder; the copy is complete
        // when its length equals the asset's.
        File pdf = new File(launch.getExternalFilesDir("helpPdf"), "芯连隐私政策.pdf");
        // available() on the asset stream is used as the asset's full size.
        long size = launch.getAssets().open("芯连隐私政策.pdf").available();
        TestDevice.waitFor("the PDF copy", 3000, () -> pdf.length() == size);
        PDFActivity pdfActivity = Robolectric.buildActivity(PDFActivity.class, intent).setup().get();
        // pdfView is read as a TextView whose text must start with "Page 1 of 1", a one-page
        // document.
        assertTrue(((TextView) pdfActivity.findViewById(R.id.pdfView)).getText().toString().startsWith("Page 1 of 1"));
    }
}
