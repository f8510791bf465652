/*
 * Unit tests of SerialMatch's two ways of comparing a downloaded serial with a scanned one.
 * manualMatch is expected to ignore separators such as '-', '/', spaces and a trailing carriage
 * return. autoMatch follows the codec that SerialType gives, and a null codec behaves like the
 * separator-blind comparison.
 */
package jp.ne.velvevio.hallqr2.replacment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SerialMatchTest {

    @Test
    public void manualMatchIgnoresSeparators() {
        assertTrue(SerialMatch.manualMatch("ABH-M654321", "ABH M654321\r"));
        // Separators may sit anywhere in either string: "23-C2/ 1" still equals "23C21".
        assertTrue(SerialMatch.manualMatch("23-C2/ 1", "23C21"));
        assertFalse(SerialMatch.manualMatch("ABH-M654321", "ABH-M654322"));
    }

    @Test
    public void autoMatchFollowsTheCodec() {
        assertTrue(SerialMatch.autoMatch(null, "ABH-M123456", "AB-H M123456"));
        // NKp: the exact serial, or with a letter in the fourth place read as '?'
        assertTrue(SerialMatch.autoMatch(SerialType.CODEC_NKP, "ABH-M123456", "ABHM123456\r"));
        assertTrue(SerialMatch.autoMatch(SerialType.CODEC_NKP, "ABCD123456", "ABC?123456"));
        // A digit in that place may not be read as '?', so ABC1234567 fails.
        assertFalse(SerialMatch.autoMatch(SerialType.CODEC_NKP, "ABC1234567", "ABC?234567"));
        // Here the fifth character becomes '?'; in every accepted case it is the letter just
        // before the last six digits.
        assertTrue(SerialMatch.autoMatch(SerialType.CODEC_NKP, "ABCDE123456", "ABCD?123456"));
        // NKs: compared in the '?' form
        assertTrue(SerialMatch.autoMatch(SerialType.CODEC_NKS, "ABCDK1234567", "ABCD?1234567"));
        assertTrue(SerialMatch.autoMatch(SerialType.CODEC_NKS, "ABCDK123456", "ABC?K123456"));
        assertTrue(SerialMatch.autoMatch(SerialType.CODEC_NKS, "ABCK1234567", "ABCK1234567"));
        // An identical read is expected to fail for this serial, because only the '?' form counts,
        // while the same check passes for the shorter ABCK1234567 above.
        assertFalse(SerialMatch.autoMatch(SerialType.CODEC_NKS, "ABCDK1234567", "ABCDK1234567"));
        // NDs: a lowercase 'o' second makes the case not count
        assertTrue(SerialMatch.autoMatch(SerialType.CODEC_NDS, "1o2345678901", "1O2345678901"));
        // Without the lowercase 'o' second, the case of a letter matters, so 'A' against 'a'
        // fails.
        assertFalse(SerialMatch.autoMatch(SerialType.CODEC_NDS, "1A2345678901", "1a2345678901"));
        // XDs: compared as read, separators included
        assertTrue(SerialMatch.autoMatch(SerialType.CODEC_XDS, "AL-1-234/567890", "AL-1-234/567890"));
        assertFalse(SerialMatch.autoMatch(SerialType.CODEC_XDS, "AL-1-234/567890", "AL1234567890"));
        // UVs: a board number read without its leading zeros
        assertTrue(SerialMatch.autoMatch(SerialType.CODEC_UVS, "000123456", "123456"));
        assertTrue(SerialMatch.autoMatch(SerialType.CODEC_UVS, "0012345678901", "12345678901"));
        assertFalse(SerialMatch.autoMatch(SerialType.CODEC_UVS, "HPS529-665293", "HPS529-665294"));
        // Unlike XDs, DCs accepts a read with the separators left out.
        assertTrue(SerialMatch.autoMatch(SerialType.CODEC_DCS, "PD-1-234/567890", "PD1234567890"));
    }
}
