/*
 * Parses an XML document from a stream into a record of string fields, each read back through a
 * getter. The constructor does all the work: it walks the root element's direct children and
 * copies the text of each child whose node name matches one of the twelve field names. Fields with
 * no matching child stay null, and parse or I/O errors are only printed, so a caller may get an
 * object whose fields are all null.
 */
package jp.ne.velvevio.hallqr2.warehouse.qrlib;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FirstData {
	String receiptNo;		//受付No  
	String scanDate;		//読取日時  
	String status;			//ステータス   
	String cellQr;			//セルQR  
	String modelName;		//機種名称  
	String cellId;			//セルID  
	String frameId;			//フレームID  
	String message;			//メッセージ   
	String qrType;			//QRタイプ  
	String cellSerial;		//セル製造番号
	String frameSerial;		//ﾌﾚｰﾑ製造番号
	String boardSerial;		//ﾎﾞｰﾄﾞ製造番号

	public String getReceiptNo() {
		return receiptNo;
	}

	public String getScanDate() {
		return scanDate;
	}

	public String getStatus() {
		return status;
	}

	public String getCellQr() {
		return cellQr;
	}

	public String getModelName() {
		return modelName;
	}

	public String getCellId() {
		return cellId;
	}

	public String getFrameId() {
		return frameId;
	}

	public String getMessage() {
		return message;
	}

	public String getQrType() {
		return qrType;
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
	
	// コンストラクタ
	public FirstData(InputStream is) {
		try {
			// XMLパーサのファクトリ作成
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			// XMLパーサ作成
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);

			//　jaxpのDOMにより解析されたファイルを取得
			Element event = doc.getDocumentElement();

			// 要素のリスト取得
			NodeList nodelist = event.getChildNodes();
			// Only direct children of the root are checked, but getTextContent returns the text of
			// a matching child together with all of its descendants. Whitespace text nodes between
			// elements are named "#text" and match no field.
			for(int i = 0; i < nodelist.getLength(); i++){
				String name = nodelist.item(i).getNodeName();
				String text = nodelist.item(i).getTextContent();
	
				// The checks are separate ifs with no break, so a repeated name keeps the later
				// child's text; for example, two receiptNo children leave the second value.
				if(name.equals("receiptNo"))
					this.receiptNo = text;
				if(name.equals("scanDate"))
					this.scanDate = text;
				if(name.equals("status"))
					this.status = text;
				if(name.equals("cellQr"))
					this.cellQr = text;
				if(name.equals("modelName"))
					this.modelName = text;
				if(name.equals("cellId"))
					this.cellId = text;
				if(name.equals("frameId"))
					this.frameId = text;
				if(name.equals("message"))
					this.message = text;
				if(name.equals("qrType"))
					this.qrType = text;
				if(name.equals("cellSerial"))
					this.cellSerial = text;
				if(name.equals("frameSerial"))
					this.frameSerial = text;
				if(name.equals("boardSerial"))
					this.boardSerial = text;	
			}

		} catch (SAXException e1) {
			// The error is swallowed after printing, and closing the stream stays with the caller.
			e1.printStackTrace();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

}
