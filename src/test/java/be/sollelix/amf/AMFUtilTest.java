/*
 * Builds a one-body AMF0 message calling Catalog.find with "shoes", wraps it after HTTP headers as
 * the proxy sees a request, and checks that AMFUtil turns it into one-line XML holding the method
 * and argument and that serializing that XML gives back the same AMF bytes.
 */
package be.sollelix.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.exadel.flamingo.flex.amf.AMF0Body;
import com.exadel.flamingo.flex.amf.AMF0Message;
import com.exadel.flamingo.flex.messaging.amf.io.AMF0Serializer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class AMFUtilTest {
	@Test
	public void amfBodyToXmlAndBack() throws Exception {
		AMF0Message message = new AMF0Message();
		message.addBody("Catalog.find", "/1", "shoes", AMF0Body.DATA_TYPE_STRING);
		ByteArrayOutputStream amf = new ByteArrayOutputStream();
		new AMF0Serializer(new DataOutputStream(amf)).serializeMessage(message);
		byte[] amfBytes = amf.toByteArray();

		// the request as a listener gets it: headers, then the AMF body
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		request.write(("POST /gateway HTTP/1.1\r\nContent-Type: application/x-amf\r\nContent-Length: "
				+ amfBytes.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		request.write(amfBytes);

		// The converter gets the whole request, headers included, together with the length of the
		// AMF body.
		String xml = AMFUtil.transformAMFtoXML(request.toByteArray(), amfBytes.length);
		assertFalse(xml.contains("\n"));
		assertTrue(xml.contains("Catalog.find"));
		assertTrue(xml.contains("shoes"));
		// The round trip must reproduce the serializer's output byte for byte.
		assertArrayEquals(amfBytes, AMFUtil.serializeAMFfromXML(xml));
	}
}
