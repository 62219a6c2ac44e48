package be.sollelix.proxy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Represents a log entry of the HTTP transport layer 
 */

public class HTTPLogEntry{
	
	/**
	 * Represents the HTTP method, can be GET or POST
	 */
	public enum HTTPMethodEnum{
		GET,
		POST,
		Response
	}
	
	// delimiter string that is used the get the data object properties from the TCP stream
	public static String DELIMITER = "<16 0C 02 12$>";
	public static String POST_DATA_NEWLINE_DELIMITER_N = "<16 0C 02 12n>";
	public static String POST_DATA_NEWLINE_DELIMITER_R = "<16 0C 02 12r>";
	public static String DATE_FORMAT = "dd/MM/yyyy HH:mm:ss.SSS";
	public static boolean replacePostChars = false;
	public static String POST_DATA_SEARCH_DELIMITER;
	public static String POST_DATA_DELIMITER;
	
	public static boolean savePOSTdataAsBytes = false;
	public static boolean saveCompletelyAsBytes = false;
	public static HTTPOutputFormat OUTPUTFORMAT = HTTPOutputFormat.getDefault();
	
	// TCP data of an HTTP logentry
	public String SequenceNumber;
	public String AcknowledgeNumber;
	public String SourceIPAdress;
	public String DestinationIPAdress;
	public String UserAgent;
	public String RelativeURL;
	public String Host;
	public Date BeginDate;
	public Date EndDate;
	public HTTPMethodEnum HTTPMethod;
	public String GETData;
	public String POSTData;
	public byte[] POSTDataBytes;
	public String Cookie;
	public String RequestContentType;
	public int RequestContentLength;
	public byte[] Bytes;
	public byte[] RequestBytes;
	
	private Hashtable<String, String> _parameterDic;
	
	/**
	 * Constructor for HTTPLogEntry
	 */
	public HTTPLogEntry(){}
	
	public HTTPLogEntry(byte[] requestBytes, String sourceIpAdress, String destinationIpAdress, Date timestamp, String useragent, String relativeurl, HTTPMethodEnum httpmethod, String getdata, byte[] postdataBytes, String postdata, String cookie, String contenttype, int contentlength, String sequenceNumber, String acknowledgenumber, Date endDate, String host){
		this.RequestBytes = requestBytes;
		this.SourceIPAdress = sourceIpAdress;
		this.DestinationIPAdress = destinationIpAdress;
		this.UserAgent = useragent;
		this.RelativeURL = relativeurl;
		this.BeginDate = timestamp;
		this.HTTPMethod = httpmethod;
		this.GETData = getdata;
		this.POSTDataBytes = postdataBytes;
		this.POSTData = postdata;
		this.Cookie = cookie;
		this.RequestContentType = contenttype;
		this.RequestContentLength = contentlength;
		this.SequenceNumber = sequenceNumber;
		this.AcknowledgeNumber = acknowledgenumber;
		this.EndDate = endDate;
		this.Host = host;
	}
	
	/**
	 * Returns a string representation of the instance
	 */
	public String toString(){
		if(saveCompletelyAsBytes){
			String result = "";
			int i = 0;
			for(i = 0; i < Bytes.length - 1; i++){
				result = result + Bytes[i] + ",";
			}
			result = result + Bytes[i];
			return DestinationIPAdress + DELIMITER + new SimpleDateFormat(DATE_FORMAT).format(new Date()) + DELIMITER + result;
		}

		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		String dateString = sdf.format(BeginDate);
		String endDateString = sdf.format(EndDate);
		Vector<HttpItem> v = new Vector<HttpItem>();
		v.add(new HttpItem(HttpItem.HTTP.SequenceNumber, this.SequenceNumber));
		v.add(new HttpItem(HttpItem.HTTP.AcknowledgeNumber, this.AcknowledgeNumber));
		v.add(new HttpItem(HttpItem.HTTP.SourceIp, this.SourceIPAdress));
		v.add(new HttpItem(HttpItem.HTTP.DestinationIp, this.DestinationIPAdress));
		v.add(new HttpItem(HttpItem.HTTP.Date, dateString));
		v.add(new HttpItem(HttpItem.HTTP.Agent, this.UserAgent));
		v.add(new HttpItem(HttpItem.HTTP.RelativeUrl, this.RelativeURL));
		v.add(new HttpItem(HttpItem.HTTP.Method, this.HTTPMethod.toString()));
		v.add(new HttpItem(HttpItem.HTTP.Cookies, this.Cookie));
		v.add(new HttpItem(HttpItem.HTTP.GETdata, this.GETData));
		v.add(new HttpItem(HttpItem.HTTP.POSTdata, this.POSTData));
		v.add(new HttpItem(HttpItem.HTTP.EndDate, endDateString));
		v.add(new HttpItem(HttpItem.HTTP.RequestContentLength, String.valueOf(this.RequestContentLength)));
		v.add(new HttpItem(HttpItem.HTTP.RequestContentType, this.RequestContentType));
		v.add(new HttpItem(HttpItem.HTTP.Host, this.Host));
		return OUTPUTFORMAT.ParseToFormat(v, DELIMITER);
	}
	
	/**
	 * Transforms bytes to utf-8 if possible(text). If it can't be transformed to utf-8, empty string will be returned.
	 * @param bytes
	 * @return		transformed text or empty string
	 */
	public static String tryParseBytesToString(byte[] bytes){
		try{
			return new String(bytes, "UTF-8").trim();
		}catch(Exception ex){
			return "";
		}
	}
	
	/**
	 * Parses text to byte representation
	 * @param input
	 * @return
	 */
	public static byte[] tryParseStringToBytes(String input){
		try{
			return input.getBytes("UTF-8");
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns a HTTPLogEntry instance from the given TCP properties
	 * @param sourceIp
	 * @param destinationIp
	 * @param requestBytes
	 * @return		HTTPLogEntry 	Instance or null if no method has been found
	 */
	public HTTPLogEntry parse(String sourceIp, String destinationIp, byte[] requestBytes){
		if(saveCompletelyAsBytes){
			HTTPLogEntry entry = new HTTPLogEntry();
			entry.Bytes = requestBytes;
			entry.DestinationIPAdress = destinationIp;
			return entry;
		}
		
		parseParameters(tryParseBytesToString(requestBytes));
		Date timestamp = new Date();
		
		String methodStr = getParameter("method");
		if(methodStr == ""){
			System.err.println("Request can't be parsed to HTTPLogEntry because no GET or POST was found.");
			return null;
		}
		
		HTTPMethodEnum method = methodStr == "get" ? HTTPMethodEnum.GET : HTTPMethodEnum.POST;
		String relativeUrl = getParameter("relativeUrl");
		String referer = getParameter("referer");
		
		if(referer != ""){
			if(referer.endsWith("/"))
			referer = referer.substring(0, referer.length() - 1);
			if(relativeUrl.startsWith(referer))
			relativeUrl = relativeUrl.substring(referer.length());
		}

		String host = getParameter("host");
		if (host != "") {
			if(host.endsWith("/"))
			host = host.substring(0, host.length() - 1);
			if(relativeUrl.startsWith(host))
			relativeUrl = relativeUrl.substring(host.length());
			else if(relativeUrl.startsWith("http://" + host))
			relativeUrl = relativeUrl.substring(host.length() + 7);
			int portIndex = host.indexOf(':');
			if (portIndex > -1) {
				host = host.substring(0, portIndex);
			}
		}
		
		String contentType = getParameter("content-type");
		String contentLengthStr = getParameter("content-length");
		int contentLength = contentLengthStr == "" ? 0 : Integer.parseInt(contentLengthStr.trim());
		// a body cut short holds fewer bytes than declared: only those after the blank line are kept
		contentLength = Math.min(contentLength, requestBytes.length - (new String(requestBytes, StandardCharsets.ISO_8859_1).indexOf("\r\n\r\n") + 4));
		String userAgent = getParameter("user-agent");
		
		if(userAgent == "")
			userAgent = "UserAgent_Not_Provided";
		
		String getdata = getParameter("getData");
		
		byte[] postDataBytes = null;
		String postdata = "";
		if(savePOSTdataAsBytes && contentLength > 0){
			ByteArrayInputStream stream = new ByteArrayInputStream(requestBytes, requestBytes.length - contentLength, contentLength);
			byte[] buf = new byte[contentLength];
			try {
				StringBuffer str = new StringBuffer();
				while(stream.read(buf) > 0){
					int i = 0;
					for(i = 0; i < buf.length - 1; i++){
						str.append(buf[i]);
						str.append(",");
					}
					str.append(buf[i]);
					postdata = str.toString();
					postDataBytes = buf;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}else{
			if(contentLength > 0){
				// the post data is the last contentLength bytes of the request
				postDataBytes = Arrays.copyOfRange(requestBytes, requestBytes.length - contentLength, requestBytes.length);
				try {
					postdata = new String(postDataBytes, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					System.err.println(e.getMessage());
					postdata = getParameter("postData");
				}
			}else{
				postdata = getParameter("postData");
			}

			if(postdata.length() > 1){
				postdata = postdata.replace("\r", POST_DATA_NEWLINE_DELIMITER_R);
				postdata = postdata.replace("\n", POST_DATA_NEWLINE_DELIMITER_N);
				if(replacePostChars)
				postdata = replacePostDataDelimiter(postdata);
			}
		}
		String cookie = getParameter("cookie");
		
		return new HTTPLogEntry(requestBytes, sourceIp, destinationIp, timestamp, userAgent, relativeUrl, method, getdata, postDataBytes, postdata, cookie, contentType, contentLength, "", "", timestamp, host);
	}

	/**
	 * Replaces search string of post data in a xml node, changes into new one
	 * @param postData
	 * @return
	 */
	public static String replacePostDataDelimiter(String postData){
		if(POST_DATA_SEARCH_DELIMITER == null || POST_DATA_DELIMITER == null)
		return postData;
		
		int indexOfSoap = postData.toLowerCase().indexOf("<soap:e");
		
		if(indexOfSoap > -1){
			int endOfSoap = postData.toLowerCase().indexOf("</soap:e");
			if(endOfSoap < 1)
				System.err.println("</soap:B has not been found! Original postData has been saved.");
			else
				postData = postData.substring(0, indexOfSoap).replace(POST_DATA_SEARCH_DELIMITER, POST_DATA_DELIMITER) + postData.substring(indexOfSoap, endOfSoap) + postData.substring(endOfSoap).replace(POST_DATA_SEARCH_DELIMITER, POST_DATA_DELIMITER);
		}else postData = postData.replace(POST_DATA_SEARCH_DELIMITER, POST_DATA_DELIMITER);
		
		return postData;
	}
	
	/**
	 * Parses the TCP property string to a key-value structure
	 * @param input
	 */
	private void parseParameters(String input){
		if(_parameterDic != null)
			_parameterDic.clear();
		else
			_parameterDic = new Hashtable<String, String>();
		
		String[] parameterArr = input.split("\r\n");
		
		if(parameterArr.length < 2 && parameterArr.length > 0){
			System.err.println("Request looks like it is not complete: " + parameterArr.toString());
			return;
		}
		
		boolean bBegunWithPostData = false;
		
		for(String parameterWithValue: parameterArr){
			if(parameterWithValue.toLowerCase().startsWith("get") || parameterWithValue.toLowerCase().startsWith("post")){
				int index = parameterWithValue.indexOf("HTTP");
				if(parameterWithValue.toLowerCase().startsWith("get")){
					_parameterDic.put("method", "get");
				}else{
					_parameterDic.put("method", "post");
				}
				
				if(index > -1){
					if(index >= 4){
						String url = parameterWithValue.substring(4, index);
						url = url.trim();
						int indexQuestionMark = url.indexOf('?');
						if(indexQuestionMark > -1){
							_parameterDic.put("relativeurl", url.substring(0, indexQuestionMark));
							_parameterDic.put("getdata", url.substring(indexQuestionMark + 1));
						}else{
							_parameterDic.put("relativeurl", url);
						}
					}else{
						System.err.println("Warning: No relative url has been found.");
					}
				}
			}else{
				if(parameterWithValue.length() > 0) {
					ArrayList<String> pair = parseParameterPiece(parameterWithValue, bBegunWithPostData);
					String key = pair.get(0).toLowerCase();
					String value = pair.get(1);
					
					try {
						if(_parameterDic.containsKey(key) || bBegunWithPostData){
							if(key.contentEquals("postdata")){
								bBegunWithPostData = true;
							}
							if(bBegunWithPostData){
								value = _parameterDic.get(key) + value + POST_DATA_NEWLINE_DELIMITER_R + POST_DATA_NEWLINE_DELIMITER_N;
								_parameterDic.remove(key);
								_parameterDic.put(key, value);
							}else{
								System.err.println(pair.get(0).toLowerCase() + " has already been added.");
								System.err.println("This value: " + pair.get(1));
								System.err.println("Other value: " + _parameterDic.get(pair.get(0).toLowerCase()));
							}
						}else{
								_parameterDic.put(key, value);
						}
					}catch(Exception ex){
						System.err.println("Request piece " + parameterWithValue + " could not been parsed.");
					}
				}
			}
		}
	}
	
	/**
	 * Parses an input string to a key-value pair
	 * @param input
	 * @param bBegunWithPostData
	 * @return
	 */
	private static ArrayList<String> parseParameterPiece(String input, boolean bBegunWithPostData){
		ArrayList<String> answer = new ArrayList<String>();
		
		int splitIndex = input.indexOf(':');
		if(splitIndex > -1 && !bBegunWithPostData){
			String key = input.substring(0, splitIndex);
			String value = "";
			if(input.length() > splitIndex + 2)
				value = input.substring(splitIndex + 2);
			
			answer.add(key);
			answer.add(value);
		}else{
			answer.add("postdata");
			answer.add(input);
		}
		
		return answer;
	}

	/**
	 * Gives the given parameter value
	 * @param parameter
	 * @return			value element
	 */
	private String getParameter(String parameter){
		if(_parameterDic.containsKey(parameter.toLowerCase()))
			return _parameterDic.get(parameter.toLowerCase());
		return "";
	}
	
	/**
	 * Gives a HTTPLogEntry with default output format
	 * @param input
	 * @return HTTPLogEntry
	 */
	public static HTTPLogEntry parseToLogEntry(String input){
		return parseToLogEntry(input, "");
	}
	
	/**
	 * Gives a HTTPLogEntry based on standard format, or by provided configuration file
	 * @param input
	 * @param configFile
	 * @return HTTPLogEntry
	 */
	public static HTTPLogEntry parseToLogEntry(String input, String configFile){
		HTTPLogEntry entry = new HTTPLogEntry();
		HTTPOutputFormat format;
		if(configFile != ""){
			format = HTTPOutputFormat.parseFormatFromFile(configFile);
		}else{
			format = HTTPOutputFormat.getDefault();
		}
		
		Vector<HttpItem.HTTP> sequence = format.FormatSequence;
		
		String[] pieces = input.split(Pattern.quote(DELIMITER));
		
		// check if splitted array corresponds to the format
		if(sequence.size() != pieces.length){
			System.out.println("Input provided did not match configuration! Could not been converted to an HTTP LogEntry");
			return null;
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		try{
			for(int i = 0; i < sequence.size(); i++){
				HttpItem.HTTP element = sequence.get(i);
				String valueString = pieces[i];
				switch(element){
					case Agent: entry.UserAgent = valueString; break;
					case Cookies: entry.Cookie = valueString; break;
					case POSTdata: entry.POSTData = valueString; break;
					case GETdata: entry.GETData = valueString; break;
					case SourceIp: entry.SourceIPAdress =  valueString; break;
					case DestinationIp: entry.DestinationIPAdress = valueString; break;
					case RelativeUrl: entry.RelativeURL = valueString; break;
					case Date: entry.BeginDate = sdf.parse(valueString); break;
					case EndDate: entry.EndDate = sdf.parse(valueString); break;
					case AcknowledgeNumber: entry.AcknowledgeNumber = valueString; break;
					case SequenceNumber: entry.SequenceNumber = valueString; break;
					case Method: entry.HTTPMethod = HTTPMethodEnum.valueOf(valueString); break;
					case Host: entry.Host = valueString; break;
				}
			}
		}catch(ParseException e){
			e.printStackTrace();
			return null;
		}
		return entry;
	}
}
