/*
 * Sorts one scanned QR string into a maker format, a component kind and a serial. The constructor
 * runs the format parsers in a fixed order and stops at the first one that moves method away from
 * M_NONE, so an earlier parser wins when several patterns fit. Each parser writes the shared
 * fields method, component and serial itself. The getters then expose the result.
 */
package jp.ne.velvevio.hallqr2.replacment;

/**
 *  このクラスで扱うQRデータの種類を定義する
 */
public class QrDataOld {
	/**
	 * Component kinds stored in component; here Cell is 1, while RowData.setStatus numbers Cell as
	 * 0.
	 */
	public static final int COMP_UNKNOWN	= 0;	// 部品種別不明
	public static final int COMP_CELL 		= 1;	// Cell
	public static final int COMP_FRAME		= 2;	// Frame
	public static final int COMP_BOARD		= 3;	// Board

	public static final int M_NONE			= 0;
	public static final int M_NIKKOSO		= 2;
	public static final int M_NICHIDENKYO	= 3;
	public static final int M_GSCM			= 4;	// #CE/#FR/#BD
	public static final int M_ENTERRISE		= 5;
	public static final int M_UNIVERSAL		= 6;
	public static final int M_DAITO_CHILDREN = 7;   // 大東こどもたち
	public static final int M_SMAP 			= 8;

	//QRコードの種類
	private int component = COMP_UNKNOWN;
	/**
	 * Result fields written by whichever parser matches; when none does they keep M_NONE,
	 * COMP_UNKNOWN and an empty serial.
	 */
	private String serial = "";
	private boolean completed = false;
	private int method = M_NONE;

	/**
	 * Order matters: nichidenkyo runs before universal and takes any string starting with '1' or
	 * '2' followed by 1–9, a capital or 'o'. So an 8-digit board such as "12345678" comes out as
	 * M_NICHIDENKYO, never M_UNIVERSAL. bar must not be null, since nikkoso calls bar.length()
	 * first.
	 */
	public QrDataOld(String bar) {
		this.nikkoso(bar);
		if (method == M_NONE) {
			this.gscm(bar);
		}

		if (method == M_NONE) {
			this.smap(bar);
		}
		if (method == M_NONE) {
			this.nichidenkyo(bar);
		}
		if (method == M_NONE) {
			this.daitoChildren(bar);
		}
		if (method == M_NONE) {
			this.universal(bar);
		}
		if (method == M_NONE) {
			this.enterrise(bar);
		}
	}

	public int getMethod() {
		return method;
	}

	public String getSerial() {
		return serial;
	}

	public int getComponent() {
		return component;
	}

	/**
	 * Runs two independent checks and uses the whole input as serial. One is a 13-character cell
	 * code such as "HPS123-456789": a prefix, three digits, a hyphen and at least six digits. The
	 * other is exactly eight digits, read as a board.
	 */
	private void universal(String bar) {
		// The byte-length test rejects any character that the platform default charset encodes in
		// more than one byte.
		if (bar.length() == 13 && bar.getBytes().length == 13) {
			String konReg = bar.substring(0, 3);
			String resin = bar.substring(3, 6);
			String korc = bar.substring(6, 7);
			String sequence = bar.substring(7);

			if ((konReg.equals("HPS") || konReg.equals("UPS") || konReg.equals("XPS"))
					&& resin.matches("[0-9]{3}")
					&& korc.equals("-")
					&& sequence.matches("[0-9]{6,}")) {
				method = M_UNIVERSAL;
				component = COMP_CELL;
				serial = bar;
			}
		}

		// 8桁の数字は基板
		if (bar.matches("[0-9]{8}")) {
			method = M_UNIVERSAL;
			component = COMP_BOARD;
			serial = bar;
		}
	}

	/**
	 * Reads a 13-character code as division (index 0), korc (1), year (2–3), month (4–5), maishuu
	 * (6) and a six-character sequence (7–12). Only division P with korc 0–2, or K with korc 0–3,
	 * is accepted.
	 */
	private void nikkoso(String bar) {
		if (bar.length() != 13) {
			return;
		}
		if (bar.getBytes().length != 13) {
			return;
		}
		boolean isKaido = false;
		String division = bar.substring(0, 1);
		String korc = bar.substring(1, 2);
		String year = bar.substring(2, 4);
		String month = bar.substring(4, 6);
		String maishuu = bar.substring(6, 7);
		String sequence = bar.substring(7);

		int numMonth;
		try {
			numMonth = Integer.parseInt(month);
			// Month numbers become a letter offset: 98–99 give 0–1, 1–12 give 3–14, and 13–97 give
			// 1–85 and mark the code as kaido. Any other value, such as 00, stays unchanged.
			if (98 <= numMonth && numMonth <= 99) {
				numMonth -= 98;
			} else if (1 <= numMonth && numMonth <= 12) {
				numMonth += 2;
			} else if (13 <= numMonth && numMonth <= 97) {
				numMonth -= 12;
				isKaido = true;
			}
		} catch (NumberFormatException e) {
			return;
		}

		// Example: month "05" becomes 7, and 64 + 7 gives 'G'.
		month =  String.valueOf((char) (64 + numMonth));

		if ((division.equals("P") && korc.matches("[0-2]")) || division.equals("K")) {
			if (korc.matches("[0-3]")) {
				// Example: "K012051234567" has year "12" and month 'G'. maishuu "1" adds "2", and
				// K with korc 0 and no kaido adds "-?". Then a space, "K" and the sequence follow,
				// giving "12-G2-? K234567".
				String serial = year + "-" + month;
				if (maishuu.equals("1")) {
					serial += "2";
				}
				if (!isKaido &&
							((division.equals("P") && korc.matches("[0-1]")) ||
							(division.equals("K") && (korc.equals("0") || korc.equals("2") || korc.equals("3"))))
					) {
					serial += "-?";
				}
				serial += " ";

				if (division.equals("K")) {
					serial += division;
				}

				serial += sequence;

				this.completed = true;
				this.serial = serial;
				this.method = M_NIKKOSO;
				// korc is a single digit 0–3 here, so parseInt cannot throw; P and K map the same
				// digit to different components.
				int c = Integer.parseInt(korc);
				if (division.equals("P")) {
					switch(c) {
						case 0:
							this.component = COMP_FRAME;
							break;
						case 1:
							this.component = COMP_CELL;
							break;
						case 2:
							this.component = COMP_BOARD;
							break;
					}
				} else {
					switch(c) {
						case 0:
							this.component = COMP_CELL;
							break;
						case 1:
							this.component = COMP_BOARD;
							break;
						case 2:
							this.component = COMP_FRAME;
							break;
						case 3:
							this.component = COMP_CELL;
							break;
					}
				}
			}
		}
	}

	/**
	 * Resets all result fields first. A '1' or '2', then a capital and a hyphen, sets the method
	 * but leaves component unknown. Otherwise '1' or '2' followed by 1–9, a capital or 'o' is
	 * taken as a board. The serial is always the full input.
	 */
	private void nichidenkyo(String bar) {
		this.component = COMP_UNKNOWN;
		this.serial = "";
		this.completed = false;
		this.method = M_NONE;

		char[] ch = bar.toCharArray();

		if (ch.length > 2 && (ch[0] == '1' || ch[0] == '2')
				&& ('A' <= ch[1] && ch[1] <= 'Z')
				&& ch[2] == '-'
			) {
			this.method = M_NICHIDENKYO;
			this.serial = bar;
			return;
		}
		if (ch.length > 1 && (ch[0] == '1' || ch[0] == '2') && (('1' <= ch[1] && ch[1] <= '9') || ('A' <= ch[1] && ch[1] <= 'Z') || ('o' == ch[1]))) {
			this.component = COMP_BOARD;
			this.method = M_NICHIDENKYO;
			this.serial = bar;
		}
	}
	/**
	 * After a 'PD' or 'SH' prefix, a cell needs a hyphen at 2, a digit at 3, digits at 5–7, '/' at
	 * 8 and six or more digits after it. A board needs digits at 2–3, '/' at 4 and six or more
	 * digits after it. With 15 characters the trailing code is 6 long for a cell and 10 for a
	 * board; with 10 characters neither reaches six.
	 */
	void daitoChildren(String bar) {
		if (bar.length() != 15 && bar.length() != 10) {
			return;
		}
		String konReg = bar.substring(0, 2);
		if(!konReg.equals("PD") && !konReg.equals("SH")) {
            return;
        }
		if (bar.charAt(2) == '-' && bar.charAt(8) == '/') {
			String resin = bar.substring(3,4);
			String sequence = bar.substring(5,8);
			String code = bar.substring(9);
			if (sequence.matches("[0-9]{3}") && resin.matches("[0-9]") && code.matches("[0-9]{6,}")) {
				method = M_DAITO_CHILDREN;
				component = COMP_CELL;
				serial = bar;
			}
		}

		if (bar.charAt(4) == '/') {
			String manuf = bar.substring(2,4);
			if (manuf.matches("[0-9]{2}")) {
				String code = bar.substring(5);
				if (code.matches("[0-9]{6,}")) {
					method = M_DAITO_CHILDREN;
					component = COMP_BOARD;
					serial = bar;
				}
			}
		}

	}

	/**
	 * Accepts 'A' plus nine digits as a cell and 'B' plus seven digits as a board. Unlike the
	 * other parsers, the serial drops the prefix letter, so "A123456789" gives "123456789".
	 */
	private void enterrise(String barcode) {
		if (barcode.length() != barcode.getBytes().length) {
			return;
		}
		if (barcode.startsWith("A") && barcode.getBytes().length == 10 && barcode.substring(1).matches("^[0-9]+$")) {
			serial = barcode.substring(1);
			method = M_ENTERRISE;
			component = COMP_CELL;

		} else if (barcode.startsWith("B") && barcode.getBytes().length == 8 && barcode.substring(1).matches("^[0-9]+$")) {
			serial = barcode.substring(1);
			method = M_ENTERRISE;
			component = COMP_BOARD;
		}
	}

	/**
	 * Clears component, then a leading "#CE", "#FR" or "#BD" picks cell, frame or board, and the
	 * text after the prefix becomes the serial. Input shorter than three characters just fails the
	 * prefix test.
	 */
	private void gscm(String bar) {
		component = COMP_UNKNOWN;

		String company = bar.substring(0, Math.min(3, bar.length()));
		if (company.equals("#CE")) {
			this.component = COMP_CELL;
		}
		if (company.equals("#FR")) {
			this.component = COMP_FRAME;
		}
		if (company.equals("#BD")) {
			this.component = COMP_BOARD;
		}
		if (component > COMP_UNKNOWN) {
			this.method = M_GSCM;
			this.serial = bar.substring(3);
		}
	}

	/**
	 * Same scheme as gscm, with the prefixes "*1*", "*2*" and "*3*".
	 */
	private void smap(String bar) {
		component = COMP_UNKNOWN;

		String company = bar.substring(0, Math.min(3, bar.length()));
		if (company.equals("*1*")) {
			this.component = COMP_CELL;
		}
		if (company.equals("*2*")) {
			this.component = COMP_FRAME;
		}
		if (company.equals("*3*")) {
			this.component = COMP_BOARD;
		}
		if (component > COMP_UNKNOWN) {
			this.method = M_SMAP;
			this.serial = bar.substring(3);
		}
	}
}
