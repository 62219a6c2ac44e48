/*
 * Carries one proxied request's outcome to listeners: a status, the request and response as text
 * and bytes, and content metadata. Each constructor delegates to the next shorter one before
 * setting its own fields.
 */
package be.sollelix.proxy.events;

import java.util.EventObject;

public class RequestHappenedEvent extends EventObject
{
	private static final long serialVersionUID = -1541547779665702523L;

	public enum StatusCode {Handled, Ignored, Malformed, Discarded};

	public String _requestString;
	public String _responseString;
	public byte[] _responseBytes;
	public int _responseContentLength; 
	public String _responseContentEncoding;
	public String _responseContentType;

	public byte[] _requestBytes;
	public int _requestContentLength;
	public String _requestContentType;
	public StatusCode _statusCode;

	/**
	 * Only the status is set here, so strings and byte arrays stay null and both lengths stay 0.
	 */
	public RequestHappenedEvent(Object source, StatusCode statusCode)
	{
		super(source);
		_statusCode = statusCode;
	}
	
	public RequestHappenedEvent(Object source, StatusCode statusCode, String requestString, String responseString)
	{
		this(source,statusCode);
		_requestString = requestString;
		_responseString = responseString;
		// An empty array rather than null, which the five-argument constructor then overwrites.
		_responseBytes = new byte[0];
		// -1 marks an unknown length until the full constructor supplies one.
		_responseContentLength = -1;
	}
	
	public RequestHappenedEvent(Object source, StatusCode statusCode, String requestString, String responseString, byte[] responseBytes)
	{
		this(source,statusCode,requestString,responseString);
		_responseBytes = responseBytes;
	}
	
	public RequestHappenedEvent(Object source, StatusCode statusCode, String requestString, String responseString, byte[] responseBytes, int responseContentLength, String contentEncoding, String contentType, byte[] requestBytes, int requestContentLength, String requestContentType)
	{
		this(source,statusCode,requestString,responseString,responseBytes);
		_responseContentLength = responseContentLength;
		_responseContentEncoding = contentEncoding;
		_responseContentType = contentType;
		_requestBytes = requestBytes;
		_requestContentLength = requestContentLength;
		_requestContentType = requestContentType;
	}

}
