/*
 * Exposes delivery operations over REST under a path that starts with the caller's session key.
 * Every method first passes that key and the caller's remote address to SecurityLayer.access and
 * answers 403 when it fails. Uploading takes two calls: prepost stores the raw bytes in a temp
 * file and returns its absolute path. Then post receives the Delivery XML whose
 * originalDocument.uniqidDelivery carries that path, reads the bytes back, creates the delivery,
 * writes a PNG preview and deletes the temp file. Most write methods report their outcome by
 * throwing WebApplicationException with a status such as 202 or 204 rather than by returning.
 */
package zalroVan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import jobs.Delivery;
import jobs.Document;

import main.License;
import main.Logger;
import main.REDCarrier;
import main.SecurityLayer;

import org.glassfish.grizzly.http.server.Request;

@Path("/{sessionKey}/v1/delivery")
public class RestInterfaceDelivery
{
	static License lic = new License();

	/**
	 * A Provider rather than a plain Request, so each get() yields the request being served; its
	 * remote address feeds every access check, and updateDelivery reads a header from it.
	 */
	@Inject
	private Provider<Request> request;

	@POST
	@Consumes(MediaType.TEXT_PLAIN)
	@Produces(MediaType.APPLICATION_XML)
	@Path("prepost/{deliveryId}")
	public String prepost(byte[] bytes, @PathParam("deliveryId") String deliveryId, @PathParam("sessionKey") String sessionKey)
	{
		Logger.write(Logger.LOG_LEVEL_DEBUG, "RECIEVING PREPOST BINARY POST " + deliveryId );

		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr()))
			throw new WebApplicationException(Response.Status.FORBIDDEN);

		try {
			// A null directory puts the file in java.io.tmpdir, which is where post later requires
			// it to be. createTempFile needs a prefix of at least three characters, so a
			// deliveryId such as "ab" raises IllegalArgumentException, which the IOException
			// handler below does not catch.
			File tempFile = File.createTempFile(deliveryId, "-deliverypost", null);

			try (FileOutputStream fos = new FileOutputStream(tempFile)) {
				fos.write(bytes);
			}
			Logger.write(Logger.LOG_LEVEL_DEBUG, "RECIEVING PREPOST BINARY POST " + deliveryId + " LENGTH OF FILE >> " + tempFile.length() );
			Logger.write(Logger.LOG_LEVEL_DEBUG, "RECIEVING PREPOST BINARY POST WRITTEN TO " + tempFile.getAbsolutePath() );

			// This absolute path is what the client must send back as
			// originalDocument.uniqidDelivery in post; the file stays on disk until that call
			// deletes it.
			String retval = tempFile.getAbsolutePath();

			tempFile = null;
			return retval;
		} catch (IOException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "While writing delivery-post temp file");
		}

		// Reached only after a write failure: the caller gets an empty string instead of a path,
		// and the method still returns normally.
		return "";
	}


	@POST
	@Consumes(MediaType.APPLICATION_XML)
	@Produces(MediaType.APPLICATION_XML)
	public Delivery post(Delivery delivery, @PathParam("sessionKey") String sessionKey )
	{
		Logger.write(Logger.LOG_LEVEL_DEBUG, "RECIEVING DELIVERY - POST " + delivery.uniqid );

		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr()))
			throw new WebApplicationException(Response.Status.FORBIDDEN);

		// testen, ob die delivery schon angekommen ist
		if (delivery.exists()) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "While creating job: delivery (" + delivery.uniqid + ") already sent");
			delivery = null;
			throw new WebApplicationException(Response.Status.CONFLICT);
		}

		Logger.write(Logger.LOG_LEVEL_DEBUG, "RECIEVING DELIVERY - DEL NOT EXISTS " + delivery.uniqid );

		// read binary
		String tempFilename = "";
		boolean tempFileInTempDir = false;
		try {
			// uniqidDelivery is used here as a file path, the one prepost returned.
			tempFilename = delivery.originalDocument.uniqidDelivery;
			File tempFile = new File(tempFilename);
			// Only paths inside the temp folder are read. Any IOException, this one included, ends
			// in 400.
			if (!isInTempDir(tempFile))
				throw new IOException("Delivery-post file is not located in the temp folder");
			tempFileInTempDir = true;
			delivery.originalDocument.binary = Files.readAllBytes(tempFile.toPath());
			Logger.write(Logger.LOG_LEVEL_DEBUG, "RECIEVING DELIVERY - READ BINARY FILE LENGTH >> " + delivery.originalDocument.binary.length );
			Logger.write(Logger.LOG_LEVEL_DEBUG, "RECIEVING DELIVERY - READ BINARY FILE FROM  >> " + new File(tempFilename).getAbsolutePath() );
		} catch (IOException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "While reading delivery-post temp file");
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}


		// eine passende delivery anlegen
		Logger.write(Logger.LOG_LEVEL_DEBUG, "RECIEVING DELIVERY - CREATE NEW DELIVERY FOR SERVICE " + delivery.uniqid );
		// The copy is built while originalDocument.binary still holds the uploaded bytes; the
		// binary is dropped only after it.
		Delivery newDelivery = new Delivery(delivery);

		delivery.originalDocument.dropBinary();
		delivery = null;

		// store the preview of the reserved areas as png
		newDelivery.originalDocument.binary = Document.getPreviewReservedAreas(REDCarrier.flatDBPath + File.separator + newDelivery.originalDocument.nameFull);
		// Writes to documents/previewreservedareas/<uniqid>.png under flatDBPath; a document
		// uniqid abc ends in previewreservedareas/abc.png. The binary field only buffers the
		// preview and is cleared right after.
		newDelivery.originalDocument.writeBinary(REDCarrier.flatDBPath + File.separator + "documents" + File.separator + "previewreservedareas" + File.separator + newDelivery.originalDocument.uniqid + ".png");
		newDelivery.originalDocument.dropBinary();

		// tempfile wieder löschen
		File f = new File(tempFilename);
		Logger.write(Logger.LOG_LEVEL_DEBUG, "RECIEVING DELIVERY - BINARY TMP FILE LENGTH >> " + f.length() );
		// The flag is set only once the temp-folder check has passed, so deletion touches only a
		// file inside the temp folder.
		if (tempFileInTempDir)
			f.delete();

		// The reply carries only the new uniqid.
		Delivery createdDelivery = new Delivery();
		createdDelivery.uniqid = newDelivery.uniqid;
		newDelivery = null;
		return createdDelivery;
	}


	/**
	 * Compares canonical paths, so .. segments and symlinks are resolved first. With tmpdir /tmp,
	 * /tmp/x-deliverypost passes, /tmp/../etc/x becomes /etc/x and fails, and /tmpfoo/x fails
	 * because Path.startsWith matches whole name elements. The temp folder itself is rejected.
	 * getCanonicalFile may throw IOException, which post turns into 400.
	 */
	private static boolean isInTempDir(File file) throws IOException
	{
		File tempDir = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
		File canonical = file.getCanonicalFile();
		return !canonical.equals(tempDir) && canonical.toPath().startsWith(tempDir.toPath());
	}


	@DELETE
	@Consumes(MediaType.APPLICATION_XML)
	@Produces(MediaType.APPLICATION_XML)
	@Path("{deliveryId}")
	public boolean deleteDelivery(@PathParam("deliveryId") String deliveryId, @PathParam("sessionKey") String sessionKey)
	{
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr()))
			throw new WebApplicationException(Response.Status.FORBIDDEN);

		if (Delivery.inWork(deliveryId)) {
			throw new WebApplicationException(Response.Status.NOT_ACCEPTABLE);
		}

		Delivery delivery = new Delivery(deliveryId);
		// The outcome is sent as the status of the thrown exception: 202 when delete returns true,
		// 204 otherwise.
		if (delivery.delete())
			throw new WebApplicationException(Response.Status.ACCEPTED);
		else
			throw new WebApplicationException(Response.Status.NO_CONTENT);
	}


	@PUT
	@Consumes(MediaType.APPLICATION_XML)
	@Produces(MediaType.APPLICATION_XML)
	public boolean updateDelivery(Delivery delivery, @PathParam("sessionKey") String sessionKey)
	{
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr()))
			throw new WebApplicationException(Response.Status.FORBIDDEN);

		// Now take a closer look at it. No mode allows write access => NOT ACCEPTABLE
		if (Delivery.inWork(delivery.uniqid)) {
			throw new WebApplicationException(Response.Status.NOT_ACCEPTABLE);
		}

		// Get header following_action to determine if there are some more actions to run
		String following_action = request.get().getHeader("following_action");

		// update runs before the header is examined, and its outcome is not checked, so a 204 for
		// a failed split comes after update has already run.
		delivery.update();

		// A failed split gives 204.
		if (following_action != null && following_action.equalsIgnoreCase("split")) {
			if (!delivery.split())
				throw new WebApplicationException(Response.Status.NO_CONTENT);
		}

		throw new WebApplicationException(Response.Status.ACCEPTED);
	}


	@PUT
	@Consumes(MediaType.APPLICATION_XML)
	@Produces(MediaType.APPLICATION_XML)
	@Path("{deliveryId}/split")
	public Delivery splitDelivery(@PathParam("deliveryId") String deliveryId, @PathParam("sessionKey") String sessionKey)
	{
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr()))
			throw new WebApplicationException(Response.Status.FORBIDDEN);

		// Now take a closer look at it. No mode allows write access => NOT ACCEPTABLE
		if (Delivery.inWork(deliveryId)) {
			throw new WebApplicationException(Response.Status.NOT_ACCEPTABLE);
		}

		Delivery delivery = new Delivery(deliveryId);

		System.out.println("START SPLITTING");

		// 202 when split, 204 when not.
		if (delivery.split())
			throw new WebApplicationException(Response.Status.ACCEPTED);
		else
			throw new WebApplicationException(Response.Status.NO_CONTENT);
	}

	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("sendToPrint")
	public Delivery sendToPrint(ArrayList<String> deliveryIds, @PathParam("sessionKey") String sessionKey )
	{
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr()))
			throw new WebApplicationException(Response.Status.FORBIDDEN);

		// Now take a closer look at it. No mode allows write access => NOT ACCEPTABLE
		boolean inWork = false;
		// The whole batch is refused with 406 if any id is in work, and the loop stops at the
		// first such id. An empty list passes and goes straight to Delivery.sendToPrint.
		for (String deliveryId: deliveryIds) {
			if (Delivery.inWork(deliveryId)) {
				inWork = true;
				break;
			}
		}

		if (inWork) {
			throw new WebApplicationException(Response.Status.NOT_ACCEPTABLE);
		}

		if (Delivery.sendToPrint(deliveryIds))
			throw new WebApplicationException(Response.Status.ACCEPTED);
		else
			throw new WebApplicationException(Response.Status.CONFLICT);
	}


	@GET
	@Produces(MediaType.APPLICATION_XML)
	@Path("list/{departmentId}")
	public ArrayList<Delivery> getDeliveryList(@PathParam("departmentId") String departmentId, @PathParam("sessionKey") String sessionKey )
	{
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr()))
			throw new WebApplicationException(Response.Status.FORBIDDEN);

		// The id "0" is passed on as null; any other id reaches getDeliveryList unchanged.
		if (departmentId.equals("0")) {
			departmentId = null;
		}

		ArrayList<Delivery> deliveries = Delivery.getDeliveryList(departmentId);
		return deliveries;
	}


	@GET
	@Produces(MediaType.APPLICATION_XML)
	@Path("{deliveryId}")
	public Delivery getDelivery(@PathParam("deliveryId") String deliveryId, @PathParam("sessionKey") String sessionKey )
	{
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr()))
			throw new WebApplicationException(Response.Status.FORBIDDEN);

		// The delivery is built from the id and returned without an existence check here.
		Delivery delivery = new Delivery(deliveryId);
		return delivery;
	}
} //EoC
