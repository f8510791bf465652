/*
 * Compares a maintenance serial with a scanned QR serial. Both sides are first normalized by
 * removing slashes, spaces and hyphens, plus carriage returns on the QR side. manualMatch then
 * tests plain equality. autoMatch chooses a rule from the SerialType codec string: exact match,
 * rewriting one maintenance character to '?', case-insensitive or numeric comparison, or raw
 * equality for XDs.
 */
package jp.ne.velvevio.hallqr2.replacment;

import java.math.BigInteger;

/**
 *  製造吊シリアルチェックモジュール。
 *
 */
public class SerialMatch {

	/**
	 *  手動マッチ
	 */
    public static boolean manualMatch(String maintenanceCell, String qrCell) {
		boolean result = false;

        // Slashes, spaces and hyphens are removed from both sides, e.g. "23-C2/ 1" → "23C21". A
        // carriage return is stripped only from the QR side.
        maintenanceCell = maintenanceCell.replace("/", "");
        qrCell = qrCell.replace("/", "");

        maintenanceCell = maintenanceCell.replace(" ", "");
        qrCell = qrCell.replace(" ", "");

        maintenanceCell = maintenanceCell.replace("-", "");
        qrCell = qrCell.replace("-", "");

		qrCell = qrCell.replace("\r", "");		// リターンコード除去

		// The comparison is case-sensitive.
		if (maintenanceCell.equals(qrCell)) {
			result = true;
		}

		return result;
	}

	/**
	 *  自動マッチ
	 */
	public static boolean autoMatch(String codec, String maintenanceCell, String qrCell) {
		// XDsは未加工のまま比較する
		String rawMaintenanceCell = maintenanceCell;
		String rawQrCell = qrCell;

        qrCell = qrCell.replace("/", "");
        qrCell = qrCell.replace(" ", "");
        qrCell = qrCell.replace("-", "");
        qrCell = qrCell.replace("\r", "");		// リターンコード除去

        maintenanceCell = maintenanceCell.replace("/", "");
        maintenanceCell = maintenanceCell.replace(" ", "");
        maintenanceCell = maintenanceCell.replace("-", "");
		
        // A null codec, and any codec not listed such as DCs or Ent, falls back to exact equality
        // of the normalized strings.
        if (codec == null) {
			return maintenanceCell.equals(qrCell);
        } else if (codec.equals(SerialType.CODEC_NKP)) {
			if (maintenanceCell.equals(qrCell)) {
				return true;
			} else {
				// NKp accepts an exact match or a match after toModokiNkp, while NKs below
				// compares only the rewritten form.
				return (toModokiNkp(maintenanceCell).equals(qrCell));
			}
		} else if (codec.equals(SerialType.CODEC_NKS)) {
			return (toModokiNks(maintenanceCell).equals(qrCell));
		} else if (codec.equals(SerialType.CODEC_NDS)) {
			return equalsByNDs(maintenanceCell, qrCell);
		} else if (codec.equals(SerialType.CODEC_XDS)) {
            return rawMaintenanceCell.equals(rawQrCell);
		} else if (codec.equals(SerialType.CODEC_UVS)) {
			return equalsByUVs(maintenanceCell, qrCell);
        } else {
			return maintenanceCell.equals(qrCell);
		}
	}

    /**
     * Replaces one character with '?': index 4 for 12 characters, index 3 for 11 unless index 3 is
     * 'K' followed by a digit. For example, "ABCDK123456" becomes "ABC?K123456", while
     * "ABCK1234567" stays as it is. Other lengths come back unchanged.
     */
    private static String toModokiNks(String cellSerialNumber) {
        if (cellSerialNumber.length() == 12) {
            return cellSerialNumber.substring(0, 4) + "?" + cellSerialNumber.substring(5);
        }
        if (cellSerialNumber.length() == 11) {
            if (cellSerialNumber.charAt(3) == 'K' && cellSerialNumber.substring(4, 5).matches("[0-9]")) {
                return cellSerialNumber;
            }
            return cellSerialNumber.substring(0, 3) + "?" + cellSerialNumber.substring(4);
        }
        return cellSerialNumber;
    }

    /**
     * The maintenance serial needs at least two characters after normalizing, or charAt throws. An
     * 'o' at index 1 makes the whole comparison ignore case.
     */
    private static boolean equalsByNDs(String maintenanceCell, String qrCell) {
		if (maintenanceCell.charAt(1) == 'o') {
			return maintenanceCell.equalsIgnoreCase(qrCell);
		}
		return maintenanceCell.equals(qrCell);
	}

    private static boolean equalsByUVs(String maintenanceCell, String qrCell) {
        if (maintenanceCell.equals(qrCell)) {
            return true;
        }
        // When both sides are all digits and the maintenance side has at least six, they are
        // compared as numbers, so "000123456" equals "123456". BigInteger takes digit strings of
        // any length without overflow.
        if (maintenanceCell.matches("[0-9]{6,}") && qrCell.matches("[0-9]{1,}")) {
            return new BigInteger(maintenanceCell).equals(new BigInteger(qrCell));
        }
        return false;
    }

    /**
     * For 10 characters, index 3 becomes '?' unless it is a digit 1–9, so "ABCD123456" gives
     * "ABC?123456". For 11 characters, index 4 always becomes '?'.
     */
    private static String toModokiNkp(String cellSerialNumber) {
		if (cellSerialNumber.length() == 10) {
			if ('1' <= cellSerialNumber.charAt(3) && cellSerialNumber.charAt(3) <= '9') {
				return cellSerialNumber;
			} else {
				return cellSerialNumber.substring(0, 3) + "?" + cellSerialNumber.substring(4);
			}
		} else 	if (cellSerialNumber.length() == 11) {
			return cellSerialNumber.substring(0, 4) + "?" + cellSerialNumber.substring(5);
		}
		return cellSerialNumber;
	}
}
