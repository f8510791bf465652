/*
 * Loads DataFactory with a small replacement XML built in memory and checks its 15-column status
 * summary. REPLACEMENT has a summary and four all_machine entries, one of them with only a
 * position number, plus one introduction entry; machine writes the other entries with fixed
 * attributes. Results set through setQrCode change the counts, clearRow resets one row, and
 * unclosed or summary-less XML is refused.
 */
package jp.ne.velvevio.hallqr2.replacment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataFactoryTest {
    private static final String REPLACEMENT = "<all>"
            + "<summary replacementNo=\"9\" sectionCode=\"S\" sectionName=\"N\" openDay=\"D\" deliveryDay=\"E\"/>"
            + machine("all_machine", 1, "P", "-9") + machine("all_machine", 2, "S", "-9")
            + machine("all_machine", 3, "P", "5") + "<all_machine positionNo=\"5\"/>"
            + machine("introduction", 1, "P", "-1") + "</all>";

    private static String machine(String tag, int position, String psType, String option) {
        return "<" + tag + " positionNo=\"" + position + "\" cellId=\"C" + position + "\" modelName=\"M\" psType=\""
                + psType + "\" separatable=\"1\" cellSerial=\"c\" frameSerial=\"f\" boardSerial=\"b\" option=\""
                + option + "\"/>";
    }

    /**
     * Reads the row the cursor is returned on, without moving it, and joins the first 15 columns
     * with commas.
     */
    private static String summary(DataFactory factory) {
        Cursor cursor = factory.getStatus();
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < 15; i++) cells.add(cursor.getString(i));
        return String.join(",", cells);
    }

    @Test
    public void statusSummaryCountsOkAndNgByGroup() {
        DataFactory factory = new DataFactory(RuntimeEnvironment.getApplication());
        factory.loadData(REPLACEMENT);
        // P needs all three parts OK (matched, rough or visual); S needs cell and board.
        factory.setQrCode(false, 1, 1, "c", RowData.S_MATCHED);
        factory.setQrCode(false, 1, 2, "f", RowData.S_MATCH_ROUGH);
        factory.setQrCode(false, 1, 3, "b", RowData.S_VISUAL_OK);
        factory.setQrCode(false, 2, 1, "c", RowData.S_MATCHED);
        factory.setQrCode(false, 2, 3, "x", RowData.S_UNMATCHED);
        factory.setQrCode(false, 3, 1, "###NG###", RowData.S_VISUAL_NG);
        // New-side results for positions 1 and 3 mark all three parts matched.
        for (int part = 1; part <= 3; part++) {
            factory.setQrCode(true, 1, part, "new", RowData.S_MATCHED);
            factory.setQrCode(true, 3, part, "stays", RowData.S_MATCHED);
        }
        assertEquals("1,0,1,0,0,0,1,0,1,1,1,2,0,1,1", summary(factory));

        // Clearing old-side position 2 changes only the eleventh count, from 1 to 0.
        factory.clearRow(false, 2);
        assertEquals("1,0,1,0,0,0,1,0,1,1,0,2,0,1,1", summary(factory));
        // Index 1 of that list is the cleared row; its cell and board statuses are back to -1.
        RowData cleared = factory.getCoreData(1).get(1);
        assertEquals(-1, cleared.getCellQrStatus());
        assertEquals(-1, cleared.getBoardQrStatus());
    }

    @Test
    public void brokenOrSummaryLessFilesAreNotLoaded() {
        DataFactory factory = new DataFactory(RuntimeEnvironment.getApplication());
        assertEquals("", factory.getDebugMessage());
        // Cutting the text before position 5 leaves the XML unclosed, and dropping the summary
        // removes a required element; both loads fail and no data exists.
        assertFalse(factory.loadData(REPLACEMENT.substring(0, REPLACEMENT.indexOf("positionNo=\"5\""))));
        assertFalse(factory.loadData(REPLACEMENT.replaceFirst("<summary [^>]*>", "")));
        assertFalse(factory.isExistsData());
    }
}
