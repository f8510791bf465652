/*
 * Sorts an expected cell serial by layout into a codec string and a display color, both fixed in
 * the constructor. The constructor tries the layout checks in order and keeps the first hit, so a
 * serial that fits several layouts gets the earliest codec. Several checks first strip hyphens,
 * slashes and spaces the way SerialMatch.autoMatch does. They then test length, prefixes and
 * character classes through the static helpers at the end. SerialMatch.autoMatch picks its
 * comparison rule from these same codec strings.
 */
package jp.ne.velvevio.hallqr2.replacment;

import android.graphics.Color;

/**
 *  データのコーデックを判定する。
 */
public class SerialType {
	/**
	 * Codec identifiers that SerialMatch.autoMatch compares with equals; DCs and Ent have no rule
	 * of their own there.
	 */
	public static String CODEC_DCS = "DCs";			// 大東こどもたち
	public static String CODEC_ENT = "Ent";
	public static String CODEC_NDS = "NDs";			// 日電協スマホ対応型基板
	public static String CODEC_NKP = "NKp";			// 日光総通信IDパチンコ
	public static String CODEC_NKS = "NKs";			// 日光総ローケーション型基板
	public static String CODEC_NONE = "";			// 不明
	public static String CODEC_UVS = "UVs";			// Universal
	public static String CODEC_XDS = "XDs";			// 日電協もどき
	
	private String cellSerial;
	private String codec = CODEC_NONE;
	private int color;
	
	public String getCodec() {
		return codec;
	}

	public int getColor() {
		return color;
	}

	public String getCellSerial() {
		return cellSerial;
	}
	
	/**
	 * The first check that matches, in the order below, decides the codec. psType "P" always gives
	 * NKp whatever the serial is; otherwise a null serial gives no codec. psType must not be null.
	 */
	public SerialType(String cellSerial, String psType) {
		this.cellSerial = cellSerial;
		if (psType.equals("P")) {
			this.codec = CODEC_NKP;		// 日光総パチンコ
			this.color = Color.rgb(159, 47, 47);
		} else if (cellSerial == null) {
			this.codec = CODEC_NONE;
		} else if (this.nichidenkyoKaido()) {
			this.codec = CODEC_NDS;		// 日電協スマホ
			this.color = Color.rgb(47, 159, 47);
		} else if (this.nikkosoKaido()) {
			this.codec = CODEC_NKS;		// 日光総回胴
			this.color = Color.rgb(47, 47, 159);
		} else if (this.daitoChildren()) {
			this.codec = CODEC_DCS;     // 大東こどもたち
			this.color = Color.rgb(255, 69, 0);
        } else if (nichidenkyoModoki()) {
            this.codec = CODEC_XDS;
            this.color = Color.rgb(255, 69, 0);
        } else if (this.universal()) {
			this.codec = CODEC_UVS;
			this.color = Color.rgb(47, 47, 159);
		} else if (this.enterrise()) {
			this.codec = CODEC_ENT;
			this.color = Color.rgb(47, 159, 159);
		}

		// Only a serial that matched no check, or a null one, keeps CODEC_NONE; its fallback color
		// is the same value NDs uses.
		if (this.codec == CODEC_NONE) {
			this.color = Color.rgb(47, 159, 47);		// 不明色
		}
	}

	private boolean nikkosoPachinko() {
		if (this.cellSerial == null) {
			return false;
		}
		if (this.cellSerial.equals("")) {
			return false;
		}
		String serial = this.cellSerial.replace("-","").replace("/","").replace(" ", "");
        char[] ch = serial.toCharArray();
        boolean isCodec = false;

		if (serial.length() != 9 && serial.length() != 10 && serial.length() != 11) {
			return false;
		}
		if (serial.length() == 9) {
			if (isatoz(ch[0]) && isatoz(ch[1]) && isatoz(ch[2])) {
				isCodec = true;
			}
			serial = serial.substring(3);
		} else if (serial.length() == 10) {
			if (isatoz(ch[0]) && isatoz(ch[1]) && isatoz(ch[2]) && (isatoz(ch[3]) || isnumber(ch[3]))) {
				isCodec = true;
			}
			serial = serial.substring(4);
		} else if (serial.length() == 11) {
			if (isatoz(ch[0]) && isatoz(ch[1]) && isatoz(ch[2]) && isnumber(ch[3]) && isatoz(ch[4])) {
				isCodec = true;
			}
			serial = serial.substring(5);
		}
        if (!isCodec) {
            return false;
        }
        if (!isSequence(serial)) {
            return false;
        }
        return true;
    }

	/**
	 * After normalizing, 10 characters need three capitals (or 'o') and then K or C. 11 characters
	 * need four such letters and then K or C, or else the 10-character head with a 7-character
	 * tail. The tail must be all digits, so "ABCK123456" and "ABCDK123456" pass, and "ABCK1234567"
	 * passes through the fallback. A null serial throws, which the constructor avoids by testing
	 * null first.
	 */
	public boolean nikkosoKaido() {
        String serial = this.cellSerial.replace("-", "").replace("/", "").replace(" ", "");
        char[] ch = serial.toCharArray();
        boolean isCodec = false;
		
		if (serial.length() != 10 && serial.length() != 11) {
			return false;
		}
		if (serial.length() == 10) {
			if (isatoz(ch[0]) && isatoz(ch[1]) && isatoz(ch[2]) && iskorc(ch[3])) {
				isCodec = true;
			}
			serial = serial.substring(4);
		} else if (serial.length() == 11) {
			if (isatoz(ch[0]) && isatoz(ch[1]) && isatoz(ch[2]) && isatoz(ch[3]) && iskorc(ch[4])) {
				isCodec = true;
			}
            if (isCodec) {
                serial = serial.substring(5);
            } else {
                // 10桁タイプの判定。
                if (isatoz(ch[0]) && isatoz(ch[1]) && isatoz(ch[2]) && iskorc(ch[3])) {
                    isCodec = true;
                }
                serial = serial.substring(4);
            }
        } else {
            // 12桁。
            if (isatoz(ch[0]) && isatoz(ch[1]) && isatoz(ch[2]) && isnumber(ch[3]) && isatoz(ch[4]) && iskorc(ch[5])) {
                isCodec = true;
            }
            serial = serial.substring(6);
        }
        if (!isCodec) {
            return false;
        }
        if (!isSequence(serial)) {
            return false;
        }
        return true;
    }

	public boolean daitoChildren() {
		// The prefix is tested on the raw serial before spaces are removed, so a leading space
		// makes it fail.
		return nichidenkyoModokiCore(this.cellSerial.startsWith("PD") || this.cellSerial.startsWith("SH"));
	}

    public boolean nichidenkyoModoki() {
        return nichidenkyoModokiCore(this.cellSerial.startsWith("AL") || this.cellSerial.startsWith("SL")||this.cellSerial.startsWith("9C") || this.cellSerial.startsWith("GH"));
    }

	/**
	 * nameCondition is the prefix test result. Layout after spaces are removed: index 2 '-', index
	 * 3 a digit, indexes 5–7 digits, index 8 '/', then at least 6 digits. Index 4 is not checked.
	 * Example: "PD-1A234/567890".
	 */
	public boolean nichidenkyoModokiCore(boolean nameCondition) {
        String serial = this.cellSerial.replace(" ", "");

        // Only 15 characters can pass: with 10, the code from index 9 has a single character and
        // fails the six-digit test.
        if (serial.length() != 15 && serial.length() != 10) {
            return false;
        }
        if (nameCondition) {
            if (serial.charAt(2) == '-' && serial.charAt(8) == '/') {
				String resin = serial.substring(3, 4);
                String seq = serial.substring(5, 8);
                String code = serial.substring(9);
                if (seq.matches("[0-9]{3}") && resin.matches("[0-9]") && code.matches("[0-9]{6,}")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Example: "HPS123-456789" normalizes to "HPS123456789", 12 characters with an accepted
     * prefix; the remaining characters are not checked.
     */
    private boolean universal() {
        String cellSerialNumber = this.cellSerial.replace("-", "").replace("/", "").replace(" ", "");
        if (cellSerialNumber.length() != 12) {
            return false;
        }
        if (cellSerialNumber.startsWith("HPS") || cellSerialNumber.startsWith("XPS") || cellSerialNumber.startsWith("UPS")) {
            return true;
        }
        return false;
    }

    /**
     * Example: "2B-3456789012" normalizes to 12 characters starting with '2'; only the length and
     * the first character are checked.
     */
    private boolean nichidenkyoKaido() {
        String cellSerialNumber = this.cellSerial.replace("-", "").replace("/", "").replace(" ", "");
		if (cellSerialNumber.length() == 12) {
			if (cellSerialNumber.charAt(0) == '1' || cellSerialNumber.charAt(0) == '2' || cellSerialNumber.charAt(0) == '3') {
				return true;
			}
		}
		return false;
	}

	/**
	 * Works on the raw serial: exactly 10 characters, digits at 0–1, '-' or '/' at index 3, and
	 * digits from index 4 on. Index 2 may be anything, as in "12X-345678".
	 */
	private boolean enterrise() {
		if (this.cellSerial.length() != 10) {
			return false;
		}
		if (isSequence(this.cellSerial.substring(0, 2)) && isSequence(this.cellSerial.substring(4))) {
			if (this.cellSerial.charAt(3) == '-' || this.cellSerial.charAt(3) == '/') {
				return true;
			}
		}
		return false;
	}

    /**
     *  数列判定
     */
	private static boolean isSequence(String serial) {
		// Returns true for an empty string, since no character fails the test.
		char[] str = serial.toCharArray();
		for (int i = 0; i < str.length; i++) {
			if (str[i] < '0' || str[i] > '9') {
				return false;
			}
		}
		return true;
	}
	
    /**
     *  英字判定
     */
    private static boolean isatoz(char ch) {
		// Lowercase 'o' counts as a letter alongside A–Z.
		if (('A' <= ch && ch <= 'Z') || ch == 'o') {
			return true;
		}
		return false;
	}

    /**
     *  K/C判定
     */
    private static boolean iskorc(char ch) {
		if (ch == 'K' || ch == 'C') {
			return true;
		}
		return false;
	}

    /**
     *  数字判定
     */
    private static boolean isnumber(char ch) {
		if ('0' <= ch && ch <= '9') {
			return true;
		}
		return false;
	}
}
