/*
 * Checks the help menu's level screen for each type. The list must hold the titles from
 * HelpActivity's static arrays, in order. Tapping the first row opens either a deeper level (type
 * 1 leads to type 4) or HelpWebViewActivity with a URL made of a fixed prefix and a per-type path.
 * tapFirst compares the adapter item by item, so a missing or reordered title fails.
 */
package com.tutk.P2PCam264.zenrira;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.zenrira.help.HelpActivity;
import com.zenrira.help.HelpWebViewActivity;
import com.tutk.Kalay.Vtech.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpLevenlActivityTest {
    /** Opens the level of this type and taps its first row; gives what the tap starts. */
    private Intent tapFirst(int type, String[] titles) {
        // Built and dropped before each level screen, which is then checked against HelpActivity's
        // static arrays.
        Robolectric.buildActivity(HelpActivity.class).setup();
        HelpLevenlActivity level = Robolectric.buildActivity(HelpLevenlActivity.class,
                new Intent().putExtra("type", type).putExtra("title", "T")).setup().get();
        ListView list = level.findViewById(R.id.help_lv);
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], list.getAdapter().getItem(i));
        shadowOf(list).performItemClick(0);
        return shadowOf(level).getNextStartedActivity();
    }

    @Test
    public void eachTypeShowsItsListAndOpensItsPage() {
        Intent next = tapFirst(1, HelpActivity.level2_1);
        assertEquals(HelpLevenlActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(4, next.getIntExtra("type", 0));

        // Indexed by type, with slots 0 and 1 unused; each entry holds the path of that type's
        // first row only.
        String[][] pages = { null, null, { "vm991/mobile/guides/interactive/en" }, { "vm991/mobile/faq/en" },
                { "vm991/mobile/guides/user/en" }, { "vm990/mobile/guides/user/en" }, { "vm981/mobile/guides/user/en" },
                { "vm980/mobile/guides/user/en" } };
        for (int type = 2; type <= 7; type++) {
            // Types 2 and 3 show the level2_2 titles; types 4 to 7 show level3.
            next = tapFirst(type, type <= 3 ? HelpActivity.level2_2 : HelpActivity.level3);
            assertEquals(HelpWebViewActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("https://help.example/wireless-monitoring/mvb/" + pages[type][0], next.getStringExtra("url"));
        }
    }
}
