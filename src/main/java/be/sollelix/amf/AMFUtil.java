package be.sollelix.amf;

import com.exadel.flamingo.flex.amf.AMF0Message;
import com.exadel.flamingo.flex.messaging.amf.io.AMF0Deserializer;
import com.exadel.flamingo.flex.messaging.amf.io.AMF0Serializer;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/*
* AMFUtil is a util that is responsible for (de)serialization of AMF messages.
*/

public class AMFUtil {

	/**
	 * Serialize an AMF message.
	 * @param xml
	 * @return
	 */
	public static byte[] serializeAMFfromXML(String xml) {
		XStream stream = new XStream(new DomDriver());
		AMF0Message message = (AMF0Message) stream.fromXML(xml);
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		DataOutputStream outputStream = new DataOutputStream(outStream);
		AMF0Serializer serializer = new AMF0Serializer(outputStream);
		try {
			serializer.serializeMessage(message);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return outStream.toByteArray();
	}

	/**
	 * Deserializes an AMF message and transforms it to XML.
	 * @param bytes
	 * @param contentlength
	 * @return
	 */
	public static String transformAMFtoXML(byte[] bytes, int contentlength) {
		AMF0Message message = deserializeAMF(bytes, contentlength);
		XStream stream = new XStream(new DomDriver());
		String result = stream.toXML(message);
		result = result.replace("\r", "\n");
		result = result.replace("\n", "");
		result = result.replace("  ", "");
		return result;
	}

	/**
	 * Deserialize AMF message.
	 * @param bytes
	 * @param contentlength
	 * @return
	 */
	public static AMF0Message deserializeAMF(byte[] bytes, int contentlength) {
		AMF0Message message = null;
		try {
			DataInputStream stream;
			if (contentlength == 0)
				stream = new DataInputStream(new ByteArrayInputStream(bytes));
			else
				stream = new DataInputStream(new ByteArrayInputStream(bytes, bytes.length - contentlength, contentlength));
			AMF0Deserializer deserializer = new AMF0Deserializer(stream);
			message = deserializer.getAMFMessage();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return message;
	}
}
