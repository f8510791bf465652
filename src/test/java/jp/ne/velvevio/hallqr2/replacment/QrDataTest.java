/*
 * Checks how QrData splits a scanned code into reading method, component (cell, frame, board or
 * unknown) and a normalised serial, one test per family of formats. assertRead builds a QrData
 * from the code alone, so no Robolectric runner is needed. assertOldRead runs codes through
 * QrDataOld, which is checked for method and component only.
 */
package jp.ne.velvevio.hallqr2.replacment;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QrDataTest {

    /** The code is read as method, component and serial. */
    private static void assertRead(String code, int method, int component, String serial) {
        QrData qr = new QrData(code);
        assertEquals(code + " method", method, qr.getMethod());
        assertEquals(code + " component", component, qr.getComponent());
        assertEquals(code + " serial", serial, qr.getPureSerial());
    }

    @Test
    public void nikkosoCodesGiveTheContractSignAndThePartByFamily() {
        // M1AB200123456 gives cell with serial AB-H M123456: the two letters, a family mark, then
        // the leading letter with the last six digits.
        assertRead("M1AB200123456", QrData.M_NIKKOSO, QrData.COMP_CELL, "AB-H M123456");
        // The family digits 05 give G-? where 20 give H.
        assertRead("M1AB050123456", QrData.M_NIKKOSO, QrData.COMP_CELL, "AB-G-? M123456");
        // The same shape with 0 as second character gives a frame instead of a cell.
        assertRead("M0AB200654321", QrData.M_NIKKOSO, QrData.COMP_FRAME, "AB-H M654321");
        // A leading P with 2 gives a board and drops the letter, leaving H2 and the six digits.
        assertRead("P2AB201123456", QrData.M_NIKKOSO, QrData.COMP_BOARD, "AB-H2 123456");
        assertRead("C2AB990123456", QrData.M_NIKKOSO, QrData.COMP_FRAME, "AB-A-? C123456");
        // K1 gives a board where M1 gives a cell, so the leading letter also decides the
        // component.
        assertRead("K1AB200123456", QrData.M_NIKKOSO, QrData.COMP_BOARD, "AB-H K123456");
    }

    @Test
    public void prefixedCodesNameThePartAndDropThePrefix() {
        // The prefixes #CE, #FR and #BD choose the component and are removed from the serial.
        assertRead("#CE12345", QrData.M_GSCM, QrData.COMP_CELL, "12345");
        assertRead("#FR12345", QrData.M_GSCM, QrData.COMP_FRAME, "12345");
        assertRead("#BD12345", QrData.M_GSCM, QrData.COMP_BOARD, "12345");
        assertRead("*2*ABC-1", QrData.M_SMAP, QrData.COMP_FRAME, "ABC-1");
        // A letter followed by digits: A gives a cell and B a board, with the letter dropped.
        assertRead("A123456789", QrData.M_ENTERRISE, QrData.COMP_CELL, "123456789");
        assertRead("B7654321", QrData.M_ENTERRISE, QrData.COMP_BOARD, "7654321");
    }

    @Test
    public void nichidenkyoAndLookalikeCodes() {
        // Slash or space after the same head decides cell or frame, and the serial is kept whole.
        assertRead("1O-A-X6X/123", QrData.M_NICHIDENKYO, QrData.COMP_CELL, "1O-A-X6X/123");
        assertRead("1O-A-X6X 123", QrData.M_NICHIDENKYO, QrData.COMP_FRAME, "1O-A-X6X 123");
        assertRead("2B-C-DEFG", QrData.M_NICHIDENKYO, QrData.COMP_CELL, "2B-C-DEFG");
        assertRead("25ABCDEF", QrData.M_NICHIDENKYO, QrData.COMP_BOARD, "25ABCDEF");
        // PD- and SH forms belong to DAITO_CHILDREN, while AL- with the same shape is only like
        // Nichidenkyo.
        assertRead("PD-1-234/567890", QrData.M_DAITO_CHILDREN, QrData.COMP_CELL, "PD-1-234/567890");
        assertRead("SH12/34567", QrData.M_DAITO_CHILDREN, QrData.COMP_BOARD, "SH12/34567");
        assertRead("AL-1-234/567890", QrData.M_LIKE_NICHIDENKYO, QrData.COMP_CELL, "AL-1-234/567890");
    }

    @Test
    public void universalCodesAndTheRest() {
        assertRead("HPS529-665293", QrData.M_UNIVERSAL, QrData.COMP_CELL, "HPS529-665293");
        assertRead("4567890", QrData.M_UNIVERSAL, QrData.COMP_BOARD, "4567890");
        assertRead("X1234567", QrData.M_UNIVERSAL, QrData.COMP_BOARD, "X1234567");
        // Even a single digit is read as a universal board.
        assertRead("1", QrData.M_UNIVERSAL, QrData.COMP_BOARD, "1");
        // The normalised form shown above is not recognised as a code, and neither is the
        // visual-OK marker.
        assertRead("ABH-M654321", QrData.M_NONE, QrData.COMP_UNKNOWN, "ABH-M654321");
        assertRead("###OK###", QrData.M_NONE, QrData.COMP_UNKNOWN, "###OK###");
    }

    /** The older reader reads the code as method and component. */
    private static void assertOldRead(String code, int method, int component) {
        QrDataOld qr = new QrDataOld(code);
        assertEquals(code + " method", method, qr.getMethod());
        assertEquals(code + " component", component, qr.getComponent());
    }

    @Test
    public void olderReaderKnowsTheDaitoFormsAndShortCodes() {
        assertOldRead("PD-1-234/567890", QrDataOld.M_DAITO_CHILDREN, QrDataOld.COMP_CELL);
        assertOldRead("SH12/3456789012", QrDataOld.M_DAITO_CHILDREN, QrDataOld.COMP_BOARD);
        assertOldRead("1A", QrDataOld.M_NICHIDENKYO, QrDataOld.COMP_BOARD);
        // An empty code gives no method and an unknown component instead of failing.
        assertOldRead("", QrDataOld.M_NONE, QrDataOld.COMP_UNKNOWN);
    }
}
