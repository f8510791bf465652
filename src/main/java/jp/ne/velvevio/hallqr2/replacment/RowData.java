/*
 * Holds one row: the expected cell, frame and board serials with position, type, model and option
 * fields, plus the scanned QR text and a status for each component. The serials and row data are
 * fixed at construction. QR text and statuses change only through setStatus and clear, and
 * setCodec sets codec. The class is Serializable, so its fields are what a serialized row carries.
 */
package jp.ne.velvevio.hallqr2.replacment;

import java.io.Serializable;

/**
 *  QRコードスキャン読み込みデータ
 */
public class RowData implements Serializable {
	/**
	 * Status values kept in cellQrStatus, frameQrStatus and boardQrStatus.
	 */
	public static int S_NONE = 0;		// 未処理
	public static int S_MATCHED = 1;	// 正常
	public static int S_UNMATCHED = 2;	// 不一致
	public static int S_MATCH_ROUGH = 3;// 緩くマッチ
	public static int S_VISUAL_OK = 5;	// 目視OK
	public static int S_VISUAL_NG = 6;	// 目視NG
	
	private static final long serialVersionUID = 1L;
	private int positionNo;
	private String psType;
	private String modelName;
	private String cellSerial;
	private String frameSerial;
	private String boardSerial;
	private String option;
	private String cellQr;		// データ
	private String frameQr;
	private String boardQr;
	private int cellQrStatus;	// ステータス
	private int frameQrStatus;
	private int boardQrStatus;
	private String codec;		// コーデック
	private String separatable;

	public RowData(int positionNo, String psType, String separatable, String modelName, String cellSerial, String frameSerial, String boardSerial, String option, String cellQr, String frameQr, String boardQr, int cellQrStatus, int frameQrStatus, int boardQrStatus) {
		this.positionNo = positionNo;
		this.psType = psType;
		this.separatable = separatable;
		this.modelName = modelName;
		this.cellSerial = cellSerial;
		this.frameSerial = frameSerial;
		this.boardSerial = boardSerial;
		this.option = option;
		this.cellQr = cellQr;
		this.frameQr = frameQr;
		this.boardQr = boardQr;
		this.cellQrStatus = cellQrStatus;
		this.frameQrStatus = frameQrStatus;
		this.boardQrStatus = boardQrStatus;
	}

	public int getPositionNo() {
		return positionNo;
	}

	public String getPsType() {
		return psType;
	}

	public String getModelName() {
		return modelName;
	}

	public String getSeparatable() {
		return separatable;
	}

	public String getCellSerial() {
		return cellSerial;
	}

	public String getFrameSerial() {
		return frameSerial;
	}

	public String getBoardSerial() {
		return boardSerial;
	}

	public String getOption() {
		return option;
	}

	public String getCellQr() {
		return cellQr;
	}

	public String getFrameQr() {
		return frameQr;
	}

	public String getBoardQr() {
		return boardQr;
	}

	public int getCellQrStatus() {
		return cellQrStatus;
	}

	public int getFrameQrStatus() {
		return frameQrStatus;
	}

	public int getBoardQrStatus() {
		return boardQrStatus;
	}

	public String getCodec() {
		return codec;
	}

	public void setCodec(String codec) {
		this.codec = codec;
	}

	// component: 0=Cell, 1=Frame, 2=Board
	public void setStatus(int component, int status, String qrData) {
        // The component index here is 0/1/2, not the QrDataOld COMP_* values 1/2/3. Any other
        // index leaves the QR text and statuses of all three components as they were, apart from
        // the reset below.
        switch(component) {
            case 0:
                this.cellQrStatus = status;
                this.cellQr = qrData;
                break;
            case 1:
                this.frameQrStatus = status;
                this.frameQr = qrData;
                break;
            case 2:
                this.boardQrStatus = status;
                this.boardQr = qrData;
                break;
        }
        // After the update, every status still equal to S_NONE becomes -1, even one just passed in
        // as S_NONE. So after setStatus no status reads as S_NONE.
        if (this.cellQrStatus == S_NONE) {
            this.cellQrStatus = -1;
        }
        if (this.frameQrStatus == S_NONE) {
            this.frameQrStatus = -1;
        }
        if (this.boardQrStatus == S_NONE) {
            this.boardQrStatus = -1;
        }
	}

	// component: 0=Cell, 1=Frame, 2=Board
	public int getStatus(int component) {
        switch(component) {
            case 0:
                return this.getCellQrStatus();
            case 1:
                return this.getFrameQrStatus();
			case 2:
				return this.getBoardQrStatus();
        }
        // An index outside 0–2 yields S_NONE, a value that setStatus and clear never leave in a
        // status field.
        return S_NONE;
    }
	
	/**
	 * Drops the scanned QR text and sets every status to -1; serials, model data and codec are
	 * kept.
	 */
	public void clear() {
		this.cellQr = null;
		this.frameQr = null;
		this.boardQr = null;
		this.cellQrStatus = -1;
		this.frameQrStatus = -1;
		this.boardQrStatus = -1;
	}
}
