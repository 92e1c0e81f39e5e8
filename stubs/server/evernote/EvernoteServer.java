// Stands in for Evernote's service (EDAM UserStore and NoteStore), which cannot be had: a small
// working replacement on 127.0.0.1 with in-memory data. It reads the Thrift binary calls that the
// served evernote-api clients send over HTTP with that library's own generated argument and result
// classes, and answers the calls the app makes (sync/net/evernote, sync/ui/evernote/EvernoteAuth).
// Notebooks, notes and tags carry update sequence numbers; deleted notes stay inactive and expunged
// notebooks are remembered, so sync chunks report them. Sign-in is not rebuilt: each user id (the
// U= part of the token the session stand-in hands out) gets an account with a default notebook the
// first time the server sees it.
package server.evernote;

import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.notestore.NotesMetadataResultSpec;
import com.evernote.edam.notestore.SyncChunk;
import com.evernote.edam.notestore.SyncChunkFilter;
import com.evernote.edam.notestore.SyncState;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Tag;
import com.evernote.edam.type.User;
import com.evernote.thrift.TApplicationException;
import com.evernote.thrift.TBase;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.protocol.TMessage;
import com.evernote.thrift.protocol.TMessageType;
import com.evernote.thrift.transport.TTransport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import server.pio.PIOServer;

public class EvernoteServer {
	static class Account {
		User mUser = new User();
		int mUpdateCount;
		LinkedHashMap<String, Notebook> mNotebooks = new LinkedHashMap<String, Notebook>();
		LinkedHashMap<String, Tag> mTags = new LinkedHashMap<String, Tag>();
		LinkedHashMap<String, Note> mNotes = new LinkedHashMap<String, Note>();
		// Guids of expunged notebooks and notes with the update count of their removal.
		LinkedHashMap<String, Integer> mExpungedNotebooks = new LinkedHashMap<String, Integer>();
		LinkedHashMap<String, Integer> mExpungedNotes = new LinkedHashMap<String, Integer>();
	}

	HttpServer mServer;
	String mUrl;
	HashMap<String, Account> mAccounts = new HashMap<String, Account>();

	/** Starts a server on a free port of 127.0.0.1; getUrl() gives the address to point the app at. */
	public static EvernoteServer start() throws IOException {
		final EvernoteServer server = new EvernoteServer();
		server.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.mServer.createContext("/edam/", new HttpHandler() {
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

	// ==== Thrift over HTTP ====

	/** The request body in, the reply out. */
	static class Transport extends TTransport {
		ByteArrayInputStream mIn;
		ByteArrayOutputStream mOut = new ByteArrayOutputStream();

		Transport(byte[] request) {
			mIn = new ByteArrayInputStream(request);
		}

		public boolean isOpen() {
			return true;
		}

		public void open() {
		}

		public void close() {
		}

		public int read(byte[] buf, int off, int len) {
			return Math.max(mIn.read(buf, off, len), 0);
		}

		public void write(byte[] buf, int off, int len) {
			mOut.write(buf, off, len);
		}
	}

	/**
	 * Reads one call with the service's generated NAME_args class, hands its fields in order to the
	 * method of this class with the same name, and writes the answer or the declared EDAM exception
	 * into the NAME_result class. A call this replacement does not answer gets Thrift's
	 * UNKNOWN_METHOD.
	 */
	synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String service = path.equals("/edam/user") ? "com.evernote.edam.userstore.UserStore"
				: path.startsWith("/edam/note/") ? "com.evernote.edam.notestore.NoteStore" : null;
		Transport transport = new Transport(PIOServer.readAll(exchange.getRequestBody()));
		if (service == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		TBinaryProtocol protocol = new TBinaryProtocol(transport);
		try {
			TMessage call = protocol.readMessageBegin();
			TBase<?> result;
			try {
				TBase<?> args = (TBase<?>) create(service + "$" + call.name + "_args");
				args.read(protocol);
				protocol.readMessageEnd();
				ArrayList<Object> values = new ArrayList<Object>();
				for (Field f : args.getClass().getDeclaredFields()) {
					if (!Modifier.isStatic(f.getModifiers()) && !f.getName().startsWith("__")) {
						f.setAccessible(true);
						values.add(f.get(args));
					}
				}
				Method method = null;
				for (Method m : EvernoteServer.class.getDeclaredMethods()) {
					if (m.getName().equals(call.name) && m.getParameterTypes().length == values.size()) method = m;
				}
				if (method == null) throw new ClassNotFoundException(call.name);
				result = (TBase<?>) create(service + "$" + call.name + "_result");
				try {
					Object answer = method.invoke(this, values.toArray());
					if (method.getReturnType() != void.class) {
						set(result, "success", answer);
						if (method.getReturnType().isPrimitive()) {
							// The success flag of a primitive answer is the first of the struct's set flags.
							Field isSet = result.getClass().getDeclaredField("__isset_vector");
							isSet.setAccessible(true);
							((boolean[]) isSet.get(result))[0] = true;
						}
					}
				}
				catch (InvocationTargetException e) {
					boolean declared = false;
					for (Field f : result.getClass().getDeclaredFields()) {
						if (f.getType() == e.getCause().getClass()) {
							set(result, f.getName(), e.getCause());
							declared = true;
						}
					}
					if (!declared) throw new RuntimeException(e.getCause());
				}
			}
			catch (ClassNotFoundException e) {
				reply(exchange, transport, protocol, call, TMessageType.EXCEPTION,
						new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '" + call.name + "'"));
				return;
			}
			protocol.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
			result.write(protocol);
			protocol.writeMessageEnd();
			send(exchange, transport);
		}
		catch (Exception e) {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		}
	}

	static Object create(String className) throws Exception {
		Constructor<?> c = Class.forName(className).getDeclaredConstructor();
		c.setAccessible(true);
		return c.newInstance();
	}

	static void set(Object struct, String field, Object value) throws Exception {
		Field f = struct.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(struct, value);
	}

	static void reply(HttpExchange exchange, Transport transport, TBinaryProtocol protocol, TMessage call, byte type,
			TApplicationException error) throws Exception {
		protocol.writeMessageBegin(new TMessage(call.name, type, call.seqid));
		error.write(protocol);
		protocol.writeMessageEnd();
		send(exchange, transport);
	}

	static void send(HttpExchange exchange, Transport transport) throws IOException {
		byte[] data = transport.mOut.toByteArray();
		exchange.getResponseHeaders().set("Content-Type", "application/x-thrift");
		exchange.sendResponseHeaders(200, data.length);
		exchange.getResponseBody().write(data);
		exchange.close();
	}

	// ==== Accounts ====

	/** The account of the token's user id, opened with a default notebook on first sight. */
	Account account(String token) throws EDAMUserException {
		// Any token containing U= is accepted, and the text after it up to the next colon keys the
		// account, with no check of who issued the token; Evernote's service refuses a token it
		// did not issue with an authentication error.
		int start = token == null ? -1 : token.indexOf("U=");
		if (start < 0) {
			EDAMUserException e = new EDAMUserException(EDAMErrorCode.INVALID_AUTH);
			e.setParameter("authenticationToken");
			throw e;
		}
		int end = token.indexOf(':', start);
		String userKey = token.substring(start + 2, end < 0 ? token.length() : end);
		Account account = mAccounts.get(userKey);
		if (account == null) {
			account = new Account();
			account.mUser.setId(mAccounts.size() + 1);
			account.mUser.setUsername("user" + account.mUser.getId());
			account.mUser.setShardId("s1");
			account.mUser.setActive(true);
			mAccounts.put(userKey, account);
			Notebook notebook = new Notebook();
			notebook.setName("First Notebook");
			notebook.setDefaultNotebook(true);
			store(account, notebook);
		}
		return account;
	}

	static EDAMNotFoundException notFound(String identifier, String key) {
		EDAMNotFoundException e = new EDAMNotFoundException();
		e.setIdentifier(identifier);
		e.setKey(key);
		return e;
	}

	static void store(Account account, Notebook notebook) {
		if (!notebook.isSetGuid()) notebook.setGuid(UUID.randomUUID().toString());
		if (!notebook.isSetServiceCreated()) notebook.setServiceCreated(System.currentTimeMillis());
		notebook.setServiceUpdated(System.currentTimeMillis());
		notebook.setUpdateSequenceNum(++account.mUpdateCount);
		account.mNotebooks.put(notebook.getGuid(), notebook);
	}

	static void store(Account account, Tag tag) {
		if (!tag.isSetGuid()) tag.setGuid(UUID.randomUUID().toString());
		tag.setUpdateSequenceNum(++account.mUpdateCount);
		account.mTags.put(tag.getGuid(), tag);
	}

	/** Stores a note, turning its tag names into the account's tags (made when new). */
	static void store(Account account, Note note) {
		if (note.isSetTagNames()) {
			List<String> guids = new ArrayList<String>();
			for (String name : note.getTagNames()) {
				Tag found = null;
				for (Tag tag : account.mTags.values()) {
					if (tag.getName().equalsIgnoreCase(name.trim())) found = tag;
				}
				if (found == null) {
					found = new Tag();
					found.setName(name.trim());
					store(account, found);
				}
				guids.add(found.getGuid());
			}
			note.setTagGuids(guids);
			note.setTagNames(null);
		}
		if (note.isSetContent()) note.setContentLength(note.getContent().length());
		note.setUpdateSequenceNum(++account.mUpdateCount);
		account.mNotes.put(note.getGuid(), note);
	}

	Notebook notebook(Account account, String guid) throws EDAMNotFoundException {
		Notebook notebook = account.mNotebooks.get(guid);
		if (notebook == null) throw notFound("Notebook.guid", guid);
		return notebook;
	}

	Note note(Account account, String guid) throws EDAMNotFoundException {
		Note note = account.mNotes.get(guid);
		if (note == null) throw notFound("Note.guid", guid);
		return note;
	}

	// ==== UserStore ====

	User getUser(String token) throws EDAMUserException {
		return account(token).mUser;
	}

	String getNoteStoreUrl(String token) throws EDAMUserException {
		return mUrl + "/edam/note/" + account(token).mUser.getShardId();
	}

	// ==== NoteStore ====

	SyncState getSyncState(String token) throws EDAMUserException {
		SyncState state = new SyncState();
		state.setCurrentTime(System.currentTimeMillis());
		// Always 0 here, whereas Evernote's service reports a time before which a client must run
		// a full sync instead of an incremental one.
		state.setFullSyncBefore(0);
		state.setUpdateCount(account(token).mUpdateCount);
		return state;
	}

	/**
	 * The objects the filter asks for whose update count is above afterUSN, oldest first and at most
	 * maxEntries; the chunk's high USN is the newest of them and stays unset for an empty chunk.
	 */
	SyncChunk getFilteredSyncChunk(String token, int afterUSN, int maxEntries, SyncChunkFilter filter) throws EDAMUserException {
		Account account = account(token);
		TreeMap<Integer, Object> changes = new TreeMap<Integer, Object>();
		if (filter.isIncludeNotebooks()) {
			for (Notebook notebook : account.mNotebooks.values()) changes.put(notebook.getUpdateSequenceNum(), notebook);
			if (filter.isIncludeExpunged()) {
				for (String guid : account.mExpungedNotebooks.keySet()) changes.put(account.mExpungedNotebooks.get(guid), guid);
			}
		}
		if (filter.isIncludeTags()) {
			for (Tag tag : account.mTags.values()) changes.put(tag.getUpdateSequenceNum(), tag);
		}
		if (filter.isIncludeNotes()) {
			for (Note note : account.mNotes.values()) changes.put(note.getUpdateSequenceNum(), note);
			if (filter.isIncludeExpunged()) {
				for (String guid : account.mExpungedNotes.keySet()) changes.put(account.mExpungedNotes.get(guid), guid);
			}
		}
		SyncChunk chunk = new SyncChunk();
		chunk.setCurrentTime(System.currentTimeMillis());
		chunk.setUpdateCount(account.mUpdateCount);
		for (Integer usn : changes.tailMap(afterUSN, false).keySet()) {
			if (maxEntries-- <= 0) break;
			Object change = changes.get(usn);
			if (change instanceof Notebook) {
				chunk.addToNotebooks((Notebook) change);
			}
			else if (change instanceof Tag) {
				chunk.addToTags((Tag) change);
			}
			else if (change instanceof Note) {
				Note note = ((Note) change).deepCopy();
				note.setContent(null);
				if (!filter.isIncludeNoteAttributes()) note.setAttributes(null);
				chunk.addToNotes(note);
			}
			else if (account.mExpungedNotebooks.containsKey(change)) {
				chunk.addToExpungedNotebooks((String) change);
			}
			else {
				chunk.addToExpungedNotes((String) change);
			}
			chunk.setChunkHighUSN(usn);
		}
		return chunk;
	}

	List<Notebook> listNotebooks(String token) throws EDAMUserException {
		return new ArrayList<Notebook>(account(token).mNotebooks.values());
	}

	List<Tag> listTags(String token) throws EDAMUserException {
		return new ArrayList<Tag>(account(token).mTags.values());
	}

	/** Notes of the filter's notebook (all notebooks when unset), active ones unless it asks for inactive. */
	NotesMetadataList findNotesMetadata(String token, NoteFilter filter, int offset, int maxNotes, NotesMetadataResultSpec resultSpec)
			throws EDAMUserException {
		Account account = account(token);
		ArrayList<Note> found = new ArrayList<Note>();
		// Only the notebook guid and the inactive flag of the filter are applied, in insertion
		// order; Evernote's service also applies the filter's search words and tags and sorts by
		// its order field.
		for (Note note : account.mNotes.values()) {
			if (note.isActive() != filter.isInactive()
					&& (!filter.isSetNotebookGuid() || filter.getNotebookGuid().equals(note.getNotebookGuid()))) found.add(note);
		}
		NotesMetadataList list = new NotesMetadataList();
		list.setStartIndex(offset);
		list.setTotalNotes(found.size());
		list.setNotes(new ArrayList<NoteMetadata>());
		for (int i = offset; i < found.size() && i < offset + maxNotes; i++) {
			NoteMetadata metadata = new NoteMetadata();
			metadata.setGuid(found.get(i).getGuid());
			if (resultSpec != null && resultSpec.isIncludeTitle()) metadata.setTitle(found.get(i).getTitle());
			list.addToNotes(metadata);
		}
		list.setUpdateCount(account.mUpdateCount);
		return list;
	}

	Note getNote(String token, String guid, boolean withContent, boolean withResourcesData, boolean withResourcesRecognition,
			boolean withResourcesAlternateData) throws EDAMUserException, EDAMNotFoundException {
		// The three resource flags are ignored here, while Evernote's service uses them to decide
		// which resource data, recognition data and alternate data to return with the note.
		Note note = note(account(token), guid).deepCopy();
		if (!withContent) note.setContent(null);
		return note;
	}

	List<String> getNoteTagNames(String token, String guid) throws EDAMUserException, EDAMNotFoundException {
		Account account = account(token);
		ArrayList<String> names = new ArrayList<String>();
		if (note(account, guid).isSetTagGuids()) {
			for (String tagGuid : note(account, guid).getTagGuids()) names.add(account.mTags.get(tagGuid).getName());
		}
		return names;
	}

	/** A note without a notebook goes to the default notebook. */
	Note createNote(String token, Note note) throws EDAMUserException, EDAMNotFoundException {
		Account account = account(token);
		if (!note.isSetNotebookGuid()) {
			for (Notebook notebook : account.mNotebooks.values()) {
				if (notebook.isDefaultNotebook()) note.setNotebookGuid(notebook.getGuid());
			}
		}
		notebook(account, note.getNotebookGuid());
		note.setGuid(UUID.randomUUID().toString());
		if (!note.isSetCreated()) note.setCreated(System.currentTimeMillis());
		if (!note.isSetUpdated()) note.setUpdated(note.getCreated());
		note.setActive(true);
		store(account, note);
		return getNote(token, note.getGuid(), false, false, false, false);
	}

	/** Fields the call leaves unset (content, attributes, notebook, tags) stay as they were. */
	Note updateNote(String token, Note note) throws EDAMUserException, EDAMNotFoundException {
		Account account = account(token);
		Note stored = note(account, note.getGuid());
		stored.setTitle(note.getTitle());
		if (note.isSetContent()) stored.setContent(note.getContent());
		if (note.isSetAttributes()) stored.setAttributes(note.getAttributes());
		if (note.isSetNotebookGuid()) stored.setNotebookGuid(notebook(account, note.getNotebookGuid()).getGuid());
		if (note.isSetTagGuids()) stored.setTagGuids(note.getTagGuids());
		if (note.isSetTagNames()) stored.setTagNames(note.getTagNames());
		stored.setUpdated(note.isSetUpdated() ? note.getUpdated() : System.currentTimeMillis());
		store(account, stored);
		return getNote(token, stored.getGuid(), false, false, false, false);
	}

	/** Moves the note to the trash: it stays, inactive, with a new update count. */
	int deleteNote(String token, String guid) throws EDAMUserException, EDAMNotFoundException {
		Account account = account(token);
		Note note = note(account, guid);
		note.setActive(false);
		note.setDeleted(System.currentTimeMillis());
		store(account, note);
		return note.getUpdateSequenceNum();
	}

	Notebook createNotebook(String token, Notebook notebook) throws EDAMUserException {
		notebook.setGuid(null);
		notebook.setDefaultNotebook(false);
		store(account(token), notebook);
		return notebook;
	}

	int updateNotebook(String token, Notebook notebook) throws EDAMUserException, EDAMNotFoundException {
		Account account = account(token);
		Notebook stored = notebook(account, notebook.getGuid());
		stored.setName(notebook.getName());
		store(account, stored);
		return stored.getUpdateSequenceNum();
	}

	/** Removes the notebook and its notes for good. */
	int expungeNotebook(String token, String guid) throws EDAMUserException, EDAMNotFoundException {
		Account account = account(token);
		notebook(account, guid);
		account.mNotebooks.remove(guid);
		for (Iterator<Note> i = account.mNotes.values().iterator(); i.hasNext();) {
			Note note = i.next();
			if (guid.equals(note.getNotebookGuid())) {
				i.remove();
				account.mExpungedNotes.put(note.getGuid(), ++account.mUpdateCount);
			}
		}
		account.mExpungedNotebooks.put(guid, ++account.mUpdateCount);
		return account.mUpdateCount;
	}

	Tag createTag(String token, Tag tag) throws EDAMUserException {
		tag.setGuid(null);
		store(account(token), tag);
		return tag;
	}

	int updateTag(String token, Tag tag) throws EDAMUserException, EDAMNotFoundException {
		Account account = account(token);
		Tag stored = account.mTags.get(tag.getGuid());
		if (stored == null) throw notFound("Tag.guid", tag.getGuid());
		stored.setName(tag.getName());
		store(account, stored);
		return stored.getUpdateSequenceNum();
	}
}
