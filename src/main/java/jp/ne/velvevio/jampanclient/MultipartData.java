/*
 * Builds a multipart/form-data body as text around a given boundary, which must match the one in
 * the request's Content-Type header, such as JampanTask.getBoundary. Each set call appends one
 * part: a "--" boundary line, a Content-Disposition header, an optional Content-Type, a blank
 * line, the data and CRLF. setFinalize appends the closing boundary, and toString returns
 * everything built so far.
 */
package jp.ne.velvevio.jampanclient;

public class MultipartData {
	
	private final String hyphens = "--";
	private final String lineEnd = "\r\n";
	
	private String boundary;
	private StringBuilder data;
	
	public MultipartData(String boundary){
		this.boundary = boundary;
		this.data = new StringBuilder();
	}
	
	/**
	 * Parts appear in call order, and fileData is appended as text. setFinalize must come last,
	 * because later parts would land after the closing boundary.
	 */
	public void setFileData(String mapPad, String fileName, String fileData){ 
		this.data.append(hyphens + boundary + lineEnd);
		this.data.append("Content-Disposition: form-data; name=\"" + mapPad + "\"; filename=\"" + fileName + "\"" + lineEnd);
		this.data.append("Content-Type: application/octet-stream" + lineEnd);
		this.data.append(lineEnd);
		this.data.append(fileData);
		this.data.append(lineEnd);
	}
	
	public void setFinalize(){
		this.data.append(hyphens + boundary + hyphens + lineEnd);
	}
	
	/**
	 * The empty MIME type means no Content-Type line is written for this part.
	 */
	public void setParameter(String name, String fileData ){ setParameterCore(name, fileData, ""); }
	
	public void setParameterOctedStream(String name, String fileData){
		setParameterCore(name, fileData, "application/octet-stream");
	}
	
	public void setXML(String name, String fileData){
		setParameterCore(name, fileData, "text/xml");
	}
	
	public void setText(String name, String fileData){
		setParameterCore(name, fileData, "text/plain");
	}
	
	private void setParameterCore(String name, String fileData, String mimeType){
		this.data.append(hyphens + boundary + lineEnd);
		this.data.append("Content-Disposition: form-data; name=\"" + name + "\"" + lineEnd);
		if(!mimeType.equals("")){
			this.data.append("Content-Type: " + mimeType + lineEnd);
		}
		this.data.append(lineEnd);
		this.data.append(fileData);
		this.data.append(lineEnd);		
	}
	
	@Override
	public String toString(){ return this.data.toString(); }
	
}
