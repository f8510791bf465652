/*
 * Robolectric test that SerialType takes its codec from the machine type and the cell serial. Type
 * "P" gives CODEC_NKP even for a serial shaped like a UVs one, while under type "S" the serial's
 * shape chooses among the codecs. A serial that fits none of them, or a null serial, gives
 * CODEC_NONE.
 */
package jp.ne.velvevio.hallqr2.replacment;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialTypeTest {

    @Test
    public void codecFollowsTheTypeAndTheCellSerial() {
        assertEquals(SerialType.CODEC_NKP, new SerialType("HPS529-665293", "P").getCodec());
        String[][] slotSerials = {
                {"123-4567/89012", SerialType.CODEC_NDS},
                {"ABCK123456", SerialType.CODEC_NKS},
                {"ABCDC-123456", SerialType.CODEC_NKS},
                {"PD-1-234/567890", SerialType.CODEC_DCS},
                {"GH-1-234/567890", SerialType.CODEC_XDS},
                {"UPS216-593604", SerialType.CODEC_UVS},
                {"12X-345678", SerialType.CODEC_ENT},
        };
        for (String[] serialCodec : slotSerials) {
            // The serial is passed as the assertion message so that a failure names its row.
            assertEquals(serialCodec[0], serialCodec[1], new SerialType(serialCodec[0], "S").getCodec());
        }
        assertEquals(SerialType.CODEC_NONE, new SerialType("QZ-77", "S").getCodec());
        assertEquals(SerialType.CODEC_NONE, new SerialType(null, "S").getCodec());
    }
}
