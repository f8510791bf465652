/*
 * Unit test of RowData's per-component statuses: setStatus stores a status and the read code under
 * an index, an index never set reads as -1, and clear resets statuses and read codes but keeps the
 * serials given to the constructor.
 */
package jp.ne.velvevio.hallqr2.replacment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RowDataTest {

    @Test
    public void statusesGoToTheirComponentAndUnsetOnesBecomeMinusOne() {
        RowData row = new RowData(101, "P", "1", "CR", "ABH-M123456", "ABH-M654321", "ABH-M111111", "-9",
                null, null, null, 0, 0, 0);
        row.setStatus(1, RowData.S_VISUAL_OK, "###OK###");
        assertEquals(-1, row.getStatus(0));
        assertEquals(RowData.S_VISUAL_OK, row.getStatus(1));
        assertEquals("###OK###", row.getFrameQr());
        assertEquals(-1, row.getStatus(2));
        // Index 1 is read back through getFrameQr and index 2 through getBoardQrStatus.
        row.setStatus(2, RowData.S_UNMATCHED, "ABH-M000000");
        assertEquals(RowData.S_UNMATCHED, row.getBoardQrStatus());
        // Index 3 is never set here, yet it is compared with S_NONE rather than -1.
        assertEquals(RowData.S_NONE, row.getStatus(3));

        row.clear();
        assertEquals(-1, row.getStatus(1));
        assertNull(row.getFrameQr());
        assertEquals("ABH-M654321", row.getFrameSerial());
    }
}
