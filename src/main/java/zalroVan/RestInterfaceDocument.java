/*
 * Serves document operations over HTTP under a path that starts with a session key: raw bytes,
 * metadata, a cached preview image, lists by type or group, and create, update, delete and group
 * linking. Every handler first passes the session key and the caller's remote address to
 * SecurityLayer.access, and answers 403 when access is refused. Write handlers report their result
 * by throwing WebApplicationException, 202 on success or 204 on failure, so their declared return
 * values are never produced.
 */
package zalroVan;

import java.io.File;
import java.io.IOException;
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
import javax.ws.rs.core.Response.Status;

import jobs.Document;

import main.REDCarrier;
import main.SecurityLayer;

@Path("/{sessionKey}/v1/document")
public class RestInterfaceDocument {

	/**
	 * Injected as a Provider, so each handler reads the request it is currently serving when get()
	 * is called; only the remote address is used.
	 */
	@Inject
	private Provider<org.glassfish.grizzly.http.server.Request> request;

	@GET
	@Consumes(MediaType.APPLICATION_XML)
	@Produces(MediaType.TEXT_PLAIN)
	@Path("{documentId}")
	public byte[] getDocument(@PathParam("documentId") String documentId, @PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr())) {
			throw new WebApplicationException(Status.FORBIDDEN);
		}

		// Built from the id alone, and the body is whatever the constructor left in binary.
		Document document = new Document(documentId);
		return document.binary;
	}

	@GET
	@Consumes(MediaType.APPLICATION_XML)
	@Produces(MediaType.APPLICATION_XML)
	@Path("{documentId}/meta")
	public Document getDocumentMeta(@PathParam("documentId") String documentId, @PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr())) {
			throw new WebApplicationException(Status.FORBIDDEN);
		}

		// Uses the two-argument constructor with true, unlike the raw-bytes handler, and returns
		// the whole object as XML.
		Document document = new Document(documentId, true);
		return document;
	}

	@GET
	@Consumes(MediaType.APPLICATION_XML)
	@Produces(MediaType.TEXT_PLAIN)
	@Path("previewreservedareas/{documentId}")
	public byte[] getPreviewReservedAreas(@PathParam("documentId") String documentId, @PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr())) {
			throw new WebApplicationException(Status.FORBIDDEN);
		}

		Document 	previewDocument = new Document();

		// The cache file is the requested id plus .png in documents/previewreservedareas under the
		// flat database path.
		File f = new File(REDCarrier.flatDBPath+File.separator+"documents"+File.separator+"previewreservedareas"+File.separator+documentId+".png");
		File previewDir = new File(REDCarrier.flatDBPath+File.separator+"documents"+File.separator+"previewreservedareas");
		// An id such as ../x canonicalizes to a path outside the preview folder and gets 404
		// before any file is read or written.
		if (!isInsideFolder(previewDir, f)) {
			throw new WebApplicationException(Status.NOT_FOUND);
		}
		// Cache hit: an existing regular file is returned without rebuilding; a directory with
		// that name counts as a miss.
		if (f.exists() && !f.isDirectory()) {
			previewDocument.readBinary(REDCarrier.flatDBPath+File.separator+"documents"+File.separator+"previewreservedareas"+File.separator+documentId+".png");
			return previewDocument.binary;
		}

		// Cache miss: the preview is computed from the stored file at flatDBPath plus nameFull,
		// then written to the cache before it is returned.
		Document preview = new Document(documentId);
		preview.binary = Document.getPreviewReservedAreas(REDCarrier.flatDBPath+File.separator+preview.nameFull);

		//  write cache
		preview.writeBinary(REDCarrier.flatDBPath+File.separator+"documents"+File.separator+"previewreservedareas"+File.separator+preview.uniqid+".png");

		return preview.binary;
	}

	/**
	 * Compares canonical paths, which resolve . and .. segments and symbolic links. The file path
	 * must start with the folder path plus a trailing separator, so previewreservedareas2/a.png
	 * does not match previewreservedareas/. An IOException gives false, which the caller answers
	 * with 404.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String folderPath = folder.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@DELETE
	@Consumes(MediaType.APPLICATION_XML)
	@Produces(MediaType.APPLICATION_XML)
	@Path("{documentId}")
	public boolean deleteDocument(@PathParam("documentId") String documentId, @PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr())) {
			throw new WebApplicationException(Status.FORBIDDEN);
		}

		Document document = new Document(documentId);
		if (document.delete()) {
			throw new WebApplicationException(Status.ACCEPTED);
		}
		else {
			throw new WebApplicationException(Status.NO_CONTENT);
		}
	}
	
	@GET
	@Consumes(MediaType.APPLICATION_XML)
	@Produces(MediaType.APPLICATION_XML)
	@Path("list/{type}")
	public ArrayList<Document> getDocumentList(@PathParam("type") Integer type, @PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr())) {
			throw new WebApplicationException(Status.FORBIDDEN);
		}

		ArrayList<Document> documents = Document.getDocumentList(type);

		return documents;
	}
	
	@GET
	@Consumes(MediaType.APPLICATION_XML)
	@Produces(MediaType.APPLICATION_XML)
	@Path("listFromGroup/{type}/{groupId}")
	public ArrayList<Document> getDocumentListFromGroup(@PathParam("type") Integer type, @PathParam("groupId") String groupId, @PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr())) {
			throw new WebApplicationException(Status.FORBIDDEN);
		}
		
		ArrayList<Document> documents = Document.getDocumentListForGroup(type, groupId);
		
		return documents;
	}

	@POST
	@Consumes(MediaType.APPLICATION_XML)
	@Produces(MediaType.APPLICATION_XML)
	public void addDocument(Document document, @PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr())) {
			throw new WebApplicationException(Status.FORBIDDEN);
		}

		// The constructor is called only for its effect with the posted document, and the new
		// object is discarded. 202 follows whenever the constructor returns normally.
		new Document(document);
		throw new WebApplicationException(Status.ACCEPTED);
	}

	@PUT
	@Consumes(MediaType.APPLICATION_XML)
	@Produces(MediaType.APPLICATION_XML)
	@Path("update")
	public Document updateDocument(Document document, @PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr())) {
			throw new WebApplicationException(Status.FORBIDDEN);
		}

		// update() works on the posted object itself: true gives 202 and false gives 204.
		if (document.update()) {
			throw new WebApplicationException(Status.ACCEPTED);
		}
		else  {
			throw new WebApplicationException(Status.NO_CONTENT);
		}
	}
	
	@PUT
	@Consumes(MediaType.APPLICATION_XML)
	@Produces(MediaType.APPLICATION_XML)
	@Path("linkToGroup/{groupId}")
	public Document linkDocumentToGroup(Document document, @PathParam("groupId") String groupId, @PathParam("sessionKey") String sessionKey) {
		if (!SecurityLayer.access(sessionKey, request.get().getRemoteAddr())) {
			throw new WebApplicationException(Status.FORBIDDEN);
		}

		// The group id comes from the path and the document from the XML body.
		if (document.linkToGroup(groupId)) {
			throw new WebApplicationException(Status.ACCEPTED);
		}
		else  {
			throw new WebApplicationException(Status.NO_CONTENT);
		}
	}
}
