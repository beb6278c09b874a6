/*
 * Walks the help screens. The first row leads to a list of models, a model leads to a list of
 * languages, and a language leads to a page whose web view loads that model's guide; the fourth
 * row opens a page with the customer service URL. Each step takes the started intent with
 * Flow.next and builds that screen, and loaded reads the web view's last URL.
 */
package com.zenrira.help;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ListView;

import com.tutk.Kalay.Vtech.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.Flow;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    private String loaded(Activity page) {
        // The WebView's shadow records the URL passed to loadUrl without fetching anything.
        return shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void theRowsLeadThroughTheLevelsToTheirPages() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(help.getString(R.string.help), Flow.text(help, R.id.bar_text));

        help.findViewById(R.id.ll1).performClick();
        Activity guides = Flow.next(help);
        assertEquals(help.getString(R.string.help_1), Flow.text(guides, R.id.bar_text));
        ListView models = guides.findViewById(R.id.help_lv);
        // Rows count from 0, so this is the second model, and below, the second language.
        assertEquals("VM990", Flow.row(models, 1, R.id.tv_title));
        shadowOf(models).performItemClick(1);
        Activity languages = Flow.next(guides);
        assertEquals("VM990", Flow.text(languages, R.id.bar_text));
        ListView list = languages.findViewById(R.id.help_lv);
        assertEquals(help.getString(R.string.French), Flow.row(list, 1, R.id.tv_title));
        shadowOf(list).performItemClick(1);
        Activity guide = Flow.next(languages);
        assertEquals(help.getString(R.string.French), Flow.text(guide, R.id.tvTitle));
        assertEquals("https://help.example/wireless-monitoring/mvb/vm990/mobile/guides/user/fr", loaded(guide));

        help.findViewById(R.id.ll4).performClick();
        Activity contact = Flow.next(help);
        assertEquals(help.getString(R.string.help_4), Flow.text(contact, R.id.tvTitle));
        // The default test locale expects the English customer service URL constant.
        assertEquals(HelpActivity.CS_URL_EN, loaded(contact));
    }
}
