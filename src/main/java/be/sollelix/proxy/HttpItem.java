package be.sollelix.proxy;

public class HttpItem {
	private HTTP Item;
	private String Data;

	/**
	 * Constant names are the exact tokens accepted in an output-format file, so renaming one
	 * changes which files parse.
	 */
	public enum HTTP {
		AcknowledgeNumber, SequenceNumber, SourceIp, DestinationIp, Date, RelativeUrl, Agent, Empty, Method, POSTdata, GETdata, Cookies, EndDate,
		/**
		 * The number of bytes
		 */
		RequestContentLength,
		/**
		 * The content-type of the request (like "application/x-www-form-urlcoded"), also known as MIME-type.
		 */
		RequestContentType,
		Host
	}

	public HttpItem(HTTP item, String data) {
		Item = item;
		Data = data;
	}

	public HTTP getHTTP() {
		return Item;
	}

	public String getData() {
		return Data;
	}

}
