// Stands in for a Microsoft Exchange server's Exchange Web Services (<server>/EWS/Exchange.asmx),
// which cannot be had here: a small working replacement on 127.0.0.1 with in-memory mailboxes,
// answering the SOAP operations that the served EWS Java API (exchange-ws-api 1.1.5.2) sends for the
// app's Exchange tasks sign-in and sync: GetFolder, FindFolder, CreateFolder, UpdateFolder,
// DeleteFolder and SyncFolderHierarchy under the Tasks folder, and GetItem, CreateItem, UpdateItem,
// MoveItem, DeleteItem and SyncFolderItems of tasks. Folders and items keep the property elements
// the client sent; sync states are the server's change counter, and deletions are kept so a sync
// reports them. Every request signs in with NTLM, the scheme the library picks first: the server
// sends a challenge and checks the client's LMv2 answer against the account's password, user and
// domain, and refuses (401) a wrong one. It holds only the accounts its starter adds, each with an
// empty Tasks folder. The app reaches it through the server address typed on its sign-in screen
// (getUrl()).
package server.exchange;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.smb.NtlmPasswordAuthentication;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import server.pio.PIOServer;

public class ExchangeServer {
	static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String M = "http://schemas.microsoft.com/exchange/services/2006/messages";
	static final String T = "http://schemas.microsoft.com/exchange/services/2006/types";

	/** A folder or an item, with the property elements set on it. */
	static class Entry {
		String mId;
		String mParent;
		String mKind;
		boolean mFolder;
		int mVersion;
		// Change counter values: when it came into its folder, last changed, deleted or moved out.
		long mCreated;
		long mChanged;
		long mGone;
		LinkedHashMap<String, Element> mProps = new LinkedHashMap<String, Element>();
	}

	static class Mailbox {
		String mPassword;
		String mDomain;
		Entry mTasks;
		long mCounter;
		LinkedHashMap<String, Entry> mEntries = new LinkedHashMap<String, Entry>();
		ArrayList<Entry> mGone = new ArrayList<Entry>();
	}

	/** A refused operation, with its EWS response code. */
	static class Failure extends Exception {
		final String mCode;

		Failure(String code, String message) {
			super(message);
			mCode = code;
		}
	}

	HttpServer mServer;
	String mUrl;
	Document mStore;
	SecureRandom mRandom = new SecureRandom();
	HashMap<String, Mailbox> mMailboxes = new HashMap<String, Mailbox>();
	// The NTLM challenge last sent on each connection (client address and port).
	HashMap<String, byte[]> mChallenges = new HashMap<String, byte[]>();

	/**
	 * Starts a server on a free port of 127.0.0.1; getUrl() is the server address to type into the
	 * sign-in screen (the app adds /EWS/Exchange.asmx).
	 */
	public static ExchangeServer start() throws Exception {
		final ExchangeServer server = new ExchangeServer();
		server.mStore = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		server.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.mServer.createContext("/EWS/Exchange.asmx", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				server.handle(exchange);
			}
		});
		server.mServer.start();
		server.mUrl = "http://127.0.0.1:" + server.mServer.getAddress().getPort();
		return server;
	}

	public String getUrl() {
		return mUrl;
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Adds an account (domain "" for none) with an empty Tasks folder. */
	public synchronized void addAccount(String user, String password, String domain) {
		Mailbox box = new Mailbox();
		box.mPassword = password;
		box.mDomain = domain;
		box.mTasks = addFolder(box, null, "Tasks");
		mMailboxes.put(user.toLowerCase(Locale.US), box);
	}

	// ==== What another client or a look at the mailbox sees ====

	/** Adds a task folder with this name under the Tasks folder; returns its id. */
	public synchronized String addFolder(String user, String name) {
		Mailbox box = mailbox(user);
		return addFolder(box, box.mTasks.mId, name).mId;
	}

	/** Adds a task with this subject to the Tasks folder; returns its id. */
	public synchronized String addTask(String user, String subject) {
		Mailbox box = mailbox(user);
		Entry task = add(box, box.mTasks.mId, "Task", false);
		task.mProps.put("Subject", text("Subject", subject));
		addDefaults(task);
		return task.mId;
	}

	/** The id of the task with this subject, or null. */
	public synchronized String findTask(String user, String subject) {
		for (Entry entry : mailbox(user).mEntries.values()) {
			Element value = entry.mProps.get("Subject");
			if (!entry.mFolder && value != null && subject.equals(value.getTextContent())) {
				return entry.mId;
			}
		}
		return null;
	}

	/** A property of a folder or item as its XML element, or null when it has none. */
	public synchronized String getProperty(String user, String id, String name) {
		Element value = mailbox(user).mEntries.get(id).mProps.get(name);
		return value == null ? null : xml(value);
	}

	/** Sets a plain-text property (Subject, Importance, ...) of a folder or item. */
	public synchronized void setProperty(String user, String id, String name, String value) {
		Mailbox box = mailbox(user);
		Entry entry = box.mEntries.get(id);
		entry.mProps.put(name, text(name, value));
		touch(box, entry);
	}

	public synchronized void delete(String user, String id) {
		Mailbox box = mailbox(user);
		remove(box, box.mEntries.get(id));
	}

	Mailbox mailbox(String user) {
		return mMailboxes.get(user.toLowerCase(Locale.US));
	}

	// ==== Requests ====

	synchronized void handle(HttpExchange exchange) throws IOException {
		byte[] body = PIOServer.readAll(exchange.getRequestBody());
		Mailbox box = signIn(exchange);
		if (box == null) {
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
			return;
		}
		String reply;
		int status = 200;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
			Element operation = children(child(envelope, "Body")).get(0);
			reply = envelope(operation.getLocalName(), answer(box, operation));
		}
		catch (Exception e) {
			status = 500;
			reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + SOAP + "\"><s:Body><s:Fault>"
					+ "<faultcode>s:Client</faultcode><faultstring>" + escape(e.toString()) + "</faultstring></s:Fault></s:Body></s:Envelope>";
		}
		byte[] data = reply.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	/**
	 * NTLM: a request without a negotiate message is asked for one, a negotiate message gets a
	 * challenge, and the authenticate message that follows on the same connection must answer it
	 * with the account's password. Returns the mailbox, or null with the 401 header set.
	 */
	Mailbox signIn(HttpExchange exchange) {
		String connection = exchange.getRemoteAddress().toString();
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		byte[] token = header != null && header.startsWith("NTLM ") ? Base64.getDecoder().decode(header.substring(5).trim()) : null;
		byte[] challenge = mChallenges.remove(connection);
		String answer = "NTLM";
		try {
			if (token != null && token.length > 8 && token[8] == 1) {
				challenge = new byte[8];
				mRandom.nextBytes(challenge);
				mChallenges.put(connection, challenge);
				answer = "NTLM " + Base64.getEncoder().encodeToString(new Type2Message(new Type1Message(token), challenge, null).toByteArray());
			}
			else if (token != null && token.length > 8 && token[8] == 3 && challenge != null) {
				Type3Message message = new Type3Message(token);
				String domain = message.getDomain() == null ? "" : message.getDomain();
				Mailbox box = message.getUser() == null ? null : mailbox(message.getUser());
				byte[] lm = message.getLMResponse();
				if (box != null && box.mDomain.equalsIgnoreCase(domain) && lm != null && lm.length == 24
						&& Arrays.equals(lm, NtlmPasswordAuthentication.getLMv2Response(domain, message.getUser(), box.mPassword,
								challenge, Arrays.copyOfRange(lm, 16, 24)))) {
					return box;
				}
			}
		}
		catch (IOException e) {
			// A malformed message is refused like a wrong answer.
		}
		exchange.getResponseHeaders().add("WWW-Authenticate", answer);
		return null;
	}

	/** The response messages of one operation. */
	String answer(Mailbox box, Element request) throws Failure {
		String name = request.getLocalName();
		StringBuilder out = new StringBuilder();
		if (name.equals("GetFolder") || name.equals("DeleteFolder") || name.equals("GetItem") || name.equals("DeleteItem")) {
			boolean folders = name.endsWith("Folder");
			for (Element id : children(child(request, folders ? "FolderIds" : "ItemIds"))) {
				try {
					Entry entry = find(box, id, folders);
					if (name.startsWith("Get")) {
						message(out, name, (folders ? "<m:Folders>" : "<m:Items>") + write(entry) + (folders ? "</m:Folders>" : "</m:Items>"));
					}
					else {
						remove(box, entry);
						message(out, name, "");
					}
				}
				catch (Failure e) {
					error(out, name, e);
				}
			}
		}
		else if (name.equals("FindFolder")) {
			for (Element id : children(child(request, "ParentFolderIds"))) {
				Entry parent = find(box, id, true);
				StringBuilder found = new StringBuilder();
				int count = 0;
				for (Entry entry : box.mEntries.values()) {
					if (entry.mFolder && parent.mId.equals(entry.mParent)) {
						found.append(write(entry));
						count++;
					}
				}
				message(out, name, "<m:RootFolder IndexedPagingOffset=\"" + count + "\" TotalItemsInView=\"" + count
						+ "\" IncludesLastItemInRange=\"true\"><t:Folders>" + found + "</t:Folders></m:RootFolder>");
			}
		}
		else if (name.equals("CreateFolder") || name.equals("CreateItem")) {
			boolean folders = name.equals("CreateFolder");
			Entry parent = find(box, children(child(request, folders ? "ParentFolderId" : "SavedItemFolderId")).get(0), true);
			for (Element sent : children(child(request, folders ? "Folders" : "Items"))) {
				Entry entry = add(box, parent.mId, sent.getLocalName(), folders);
				for (Element property : children(sent)) {
					entry.mProps.put(property.getLocalName(), store(property));
				}
				if (!folders) {
					addDefaults(entry);
				}
				message(out, name, folders ? "<m:Folders>" + reference(entry) + "</m:Folders>" : "<m:Items>" + reference(entry) + "</m:Items>");
			}
		}
		else if (name.equals("UpdateFolder") || name.equals("UpdateItem")) {
			boolean folders = name.equals("UpdateFolder");
			for (Element change : children(child(request, folders ? "FolderChanges" : "ItemChanges"))) {
				try {
					Entry entry = find(box, children(change).get(0), folders);
					for (Element update : children(child(change, "Updates"))) {
						ArrayList<Element> parts = children(update);
						String field = parts.get(0).getAttribute("FieldURI");
						if (update.getLocalName().startsWith("Delete")) {
							entry.mProps.remove(field.substring(field.indexOf(':') + 1));
						}
						else {
							Element property = children(parts.get(1)).get(0);
							entry.mProps.put(property.getLocalName(), store(property));
						}
					}
					touch(box, entry);
					message(out, name, folders ? "<m:Folders>" + reference(entry) + "</m:Folders>"
							: "<m:Items>" + reference(entry) + "</m:Items><m:ConflictResults><t:Count>0</t:Count></m:ConflictResults>");
				}
				catch (Failure e) {
					error(out, name, e);
				}
			}
		}
		else if (name.equals("MoveItem")) {
			Entry target = find(box, children(child(request, "ToFolderId")).get(0), true);
			for (Element id : children(child(request, "ItemIds"))) {
				try {
					Entry entry = find(box, id, false);
					if (!target.mId.equals(entry.mParent)) {
						// The old folder's sync sees a deletion, the new one's a new item.
						Entry left = new Entry();
						left.mId = entry.mId;
						left.mParent = entry.mParent;
						left.mCreated = entry.mCreated;
						left.mGone = ++box.mCounter;
						box.mGone.add(left);
						entry.mParent = target.mId;
						touch(box, entry);
						entry.mCreated = entry.mChanged;
					}
					message(out, name, "<m:Items>" + reference(entry) + "</m:Items>");
				}
				catch (Failure e) {
					error(out, name, e);
				}
			}
		}
		else if (name.equals("SyncFolderHierarchy") || name.equals("SyncFolderItems")) {
			boolean folders = name.equals("SyncFolderHierarchy");
			Element folderId = child(request, "SyncFolderId");
			Entry folder = folderId == null ? box.mTasks : find(box, children(folderId).get(0), true);
			Element state = child(request, "SyncState");
			long since = state == null || state.getTextContent().length() == 0 ? 0 : Long.parseLong(state.getTextContent());
			Element max = child(request, "MaxChangesReturned");
			sync(out, box, name, folder, folders, since, max == null ? Integer.MAX_VALUE : Integer.parseInt(max.getTextContent()));
		}
		else {
			throw new Failure("ErrorInvalidRequest", "Unsupported operation " + name);
		}
		return out.toString();
	}

	/**
	 * The changes after the given counter value: folders below the folder, or the folder's items,
	 * created, changed or deleted since, oldest first, at most max of them.
	 */
	void sync(StringBuilder out, Mailbox box, String name, final Entry folder, boolean folders, long since, int max) {
		ArrayList<Entry> changed = new ArrayList<Entry>();
		for (Entry entry : box.mEntries.values()) {
			if (entry.mFolder == folders && entry.mChanged > since && (folders ? below(box, entry, folder) : folder.mId.equals(entry.mParent))) {
				changed.add(entry);
			}
		}
		for (Entry entry : box.mGone) {
			if (entry.mFolder == folders && entry.mGone > since && entry.mCreated <= since
					&& (folders ? entry.mParent != null : folder.mId.equals(entry.mParent))) {
				changed.add(entry);
			}
		}
		Collections.sort(changed, new Comparator<Entry>() {
			public int compare(Entry a, Entry b) {
				return Long.compare(a.mGone != 0 ? a.mGone : a.mChanged, b.mGone != 0 ? b.mGone : b.mChanged);
			}
		});
		boolean all = changed.size() <= max;
		long state = box.mCounter;
		StringBuilder changes = new StringBuilder();
		for (int i = 0; i < changed.size() && i < max; i++) {
			Entry entry = changed.get(i);
			if (entry.mGone != 0) {
				changes.append("<t:Delete>" + idElement(entry, folders ? "FolderId" : "ItemId") + "</t:Delete>");
				state = entry.mGone;
			}
			else {
				String type = entry.mCreated > since ? "Create" : "Update";
				changes.append("<t:" + type + ">").append(write(entry)).append("</t:" + type + ">");
				state = entry.mChanged;
			}
		}
		if (all) {
			state = box.mCounter;
		}
		message(out, name, "<m:SyncState>" + state + "</m:SyncState><m:" + (folders ? "IncludesLastFolderInRange" : "IncludesLastItemInRange")
				+ ">" + all + "</m:" + (folders ? "IncludesLastFolderInRange" : "IncludesLastItemInRange") + "><m:Changes>" + changes + "</m:Changes>");
	}

	static boolean below(Mailbox box, Entry entry, Entry folder) {
		for (Entry parent = box.mEntries.get(entry.mParent); parent != null; parent = box.mEntries.get(parent.mParent)) {
			if (parent == folder) {
				return true;
			}
		}
		return false;
	}

	// ==== Data ====

	Entry add(Mailbox box, String parent, String kind, boolean folder) {
		Entry entry = new Entry();
		entry.mId = "AAMk" + UUID.randomUUID().toString().replace("-", "");
		entry.mParent = parent;
		entry.mKind = kind;
		entry.mFolder = folder;
		touch(box, entry);
		entry.mCreated = entry.mChanged;
		box.mEntries.put(entry.mId, entry);
		return entry;
	}

	Entry addFolder(Mailbox box, String parent, String name) {
		Entry folder = add(box, parent, "TasksFolder", true);
		folder.mProps.put("FolderClass", text("FolderClass", "IPF.Task"));
		folder.mProps.put("DisplayName", text("DisplayName", name));
		return folder;
	}

	void addDefaults(Entry item) {
		String[][] defaults = { { "ItemClass", "IPM.Task" }, { "Importance", "Normal" }, { "Sensitivity", "Normal" },
				{ "ReminderIsSet", "false" }, { "PercentComplete", "0" }, { "Status", "NotStarted" } };
		for (String[] value : defaults) {
			if (!item.mProps.containsKey(value[0])) {
				item.mProps.put(value[0], text(value[0], value[1]));
			}
		}
	}

	static void touch(Mailbox box, Entry entry) {
		entry.mChanged = ++box.mCounter;
		entry.mVersion++;
	}

	/** Deletes a folder with what it holds, or an item; syncs report the deletion. */
	void remove(Mailbox box, Entry entry) {
		for (Entry inside : new ArrayList<Entry>(box.mEntries.values())) {
			if (entry.mId.equals(inside.mParent)) {
				remove(box, inside);
			}
		}
		box.mEntries.remove(entry.mId);
		entry.mGone = ++box.mCounter;
		box.mGone.add(entry);
	}

	/** The folder or item a FolderId, DistinguishedFolderId or ItemId element names. */
	Entry find(Mailbox box, Element id, boolean folder) throws Failure {
		Entry entry = id.getLocalName().equals("DistinguishedFolderId") && id.getAttribute("Id").equals("tasks") ? box.mTasks
				: box.mEntries.get(id.getAttribute("Id"));
		if (entry == null || entry.mFolder != folder) {
			throw folder ? new Failure("ErrorFolderNotFound", "The specified folder could not be found in the store.")
					: new Failure("ErrorItemNotFound", "The specified object was not found in the store.");
		}
		return entry;
	}

	/**
	 * A sent property, kept as the server answers it: dates without a zone (a recurrence's start
	 * and end) are given in UTC, since requests carry no time zone context.
	 */
	Element store(Element property) {
		Element result = (Element) mStore.importNode(property, true);
		NodeList all = result.getElementsByTagNameNS(T, "*");
		for (int i = 0; i < all.getLength(); i++) {
			if (all.item(i).getTextContent().matches("\\d{4}-\\d{2}-\\d{2}")) {
				all.item(i).setTextContent(all.item(i).getTextContent() + "Z");
			}
		}
		return result;
	}

	Element text(String name, String value) {
		Element element = mStore.createElementNS(T, "t:" + name);
		element.setTextContent(value);
		return element;
	}

	// ==== XML ====

	String idElement(Entry entry, String name) {
		return "<t:" + name + " Id=\"" + entry.mId + "\" ChangeKey=\"CK" + entry.mVersion + "\"/>";
	}

	/** The entry with its id alone, as create, update and move replies give it. */
	String reference(Entry entry) {
		return "<t:" + entry.mKind + ">" + idElement(entry, entry.mFolder ? "FolderId" : "ItemId") + "</t:" + entry.mKind + ">";
	}

	String write(Entry entry) {
		StringBuilder out = new StringBuilder("<t:" + entry.mKind + ">");
		out.append(idElement(entry, entry.mFolder ? "FolderId" : "ItemId"));
		if (entry.mParent != null) {
			out.append("<t:ParentFolderId Id=\"" + entry.mParent + "\"/>");
		}
		for (Element property : entry.mProps.values()) {
			out.append(xml(property));
		}
		return out.append("</t:" + entry.mKind + ">").toString();
	}

	static void message(StringBuilder out, String operation, String content) {
		out.append("<m:" + operation + "ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>" + content + "</m:"
				+ operation + "ResponseMessage>");
	}

	static void error(StringBuilder out, String operation, Failure failure) {
		out.append("<m:" + operation + "ResponseMessage ResponseClass=\"Error\"><m:MessageText>" + escape(failure.getMessage())
				+ "</m:MessageText><m:ResponseCode>" + failure.mCode + "</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:"
				+ operation + "ResponseMessage>");
	}

	static String envelope(String operation, String messages) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + SOAP + "\"><s:Header><h:ServerVersionInfo MajorVersion=\"14\""
				+ " MinorVersion=\"0\" MajorBuildNumber=\"639\" MinorBuildNumber=\"21\" Version=\"Exchange2010\" xmlns:h=\"" + T + "\"/></s:Header>"
				+ "<s:Body><m:" + operation + "Response xmlns:m=\"" + M + "\" xmlns:t=\"" + T + "\"><m:ResponseMessages>" + messages
				+ "</m:ResponseMessages></m:" + operation + "Response></s:Body></s:Envelope>";
	}

	static ArrayList<Element> children(Element parent) {
		ArrayList<Element> result = new ArrayList<Element>();
		for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				result.add((Element) node);
			}
		}
		return result;
	}

	static Element child(Element parent, String name) {
		for (Element element : children(parent)) {
			if (element.getLocalName().equals(name)) {
				return element;
			}
		}
		return null;
	}

	static String xml(Node node) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(out));
			return out.toString();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
