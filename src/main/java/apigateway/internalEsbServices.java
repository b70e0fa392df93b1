/*
 * Two Integration Server services that move multipart form data into and out of the platform's
 * MIME data structure. createMimeData parses the pipeline's "input" stream as multipart/form-data,
 * has pub.mime build an empty mimeData and adds each body part to it with its headers.
 * extractContent reads one entry of a mimeData's "parts" list back out as a JSON header string and
 * a content stream. Both work on the pipeline through one cursor and wrap any failure in a
 * ServiceException.
 */
package apigateway;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import javax.mail.Header;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.IDataJSONCoder;

// -----( CLASS: apigateway.internalEsbServices

public final class internalEsbServices
{
	// ---( service methods )---
	
	public static final void createMimeData (IData pipeline) throws ServiceException
	{
		// --- <<IS-START(createMimeData)>> ---
		IDataCursor cursor = pipeline.getCursor();
		try {
			// ByteArrayDataSource reads the whole input stream here, and a non-multipart body
			// fails when getCount first parses it.
			MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource((InputStream) IDataUtil.get(cursor, "input"),
					"multipart/form-data"));
			// An empty pipeline is passed, so pub.mime:createMimeData returns a fresh mimeData for
			// the loop to fill.
			IData mimeData = IDataUtil.getIData(Service.doInvoke("pub.mime", "createMimeData", IDataFactory.create())
					.getCursor(), "mimeData");
			for (int i = 0; i < multipart.getCount(); i++) {
				MimeBodyPart part = (MimeBodyPart) multipart.getBodyPart(i);
				IData header = IDataFactory.create();
				for (Object field : Collections.list(part.getAllHeaders())) {
					// Each value is turned back into ISO-8859-1 bytes and read as UTF-8, so UTF-8
					// header bytes held one byte per char become proper text. A repeated header
					// name overwrites the earlier value.
					IDataUtil.put(header.getCursor(), ((Header) field).getName(), new String(
							((Header) field).getValue().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
				}
				// getRawInputStream passes the body without undoing any Content-Transfer-Encoding.
				Service.doInvoke("pub.mime", "addBodyPart", IDataFactory.create(new Object[][] {{"mimeData", mimeData},
						{"mimeHeader", header}, {"content", part.getRawInputStream()}}));
			}
			IDataUtil.put(cursor, "mimeData", mimeData);
			// numParts is written as text, for example "3" for three parts.
			IDataUtil.put(cursor, "numParts", String.valueOf(multipart.getCount()));
			cursor.destroy();
		} catch (Exception e) {
			throw new ServiceException(e);
		}
		// --- <<IS-END>> ---
	}
	
	@SuppressWarnings("unchecked")
	public static final void extractContent (IData pipeline) throws ServiceException
	{
		// --- <<IS-START(extractContent)>> ---
		IDataCursor cursor = pipeline.getCursor();
		try {
			List<IData> parts = (List<IData>) IDataUtil.get(IDataUtil.getIData(cursor, "mimeData").getCursor(), "parts");
			// index defaults to 0 when absent, and an index outside the list throws, which becomes
			// a ServiceException.
			IDataCursor partCursor = parts.get(IDataUtil.getInt(cursor, "index", 0)).getCursor();
			IDataUtil.put(cursor, "headers", new String(new IDataJSONCoder().encodeToBytes(Values.use(
					IDataUtil.getIData(partCursor, "mimeHeader"))), StandardCharsets.UTF_8));
			// The part's "bytes" entry must hold a byte array, which the new stream reads without
			// copying.
			IDataUtil.put(cursor, "content", new ByteArrayInputStream((byte[]) IDataUtil.get(partCursor, "bytes")));
			cursor.destroy();
		} catch (Exception e) {
			throw new ServiceException(e);
		}
		// --- <<IS-END>> ---
	}
}
