/*
 * Drives the download manager screen. It keeps a shared, persisted list of local download tasks
 * and runs at most two of them at once through TaskHandler threads. It also mirrors a second list
 * of server-side tasks fetched through a queued request thread, and sends files to an upload
 * server in size-limited POST chunks. A download enters through addTask, is saved by persist and
 * is started by scheduleNext, which attaches a TaskHandler that calls transfer to copy bytes and
 * onTaskEvent when it ends; onTaskEvent then lets the next waiting task start. The server list
 * flows through enqueue, runQueue, buildRequestBody and parseResponse, which rewrite the static
 * tasks, pendingList and stateFlags that buildPage and paintItem read when drawing.
 */
package unnamed;

import cn.uc.platform.ZUCContentHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

/**
 * Screen over the shared task list that is also the LCDUI command listener for the rename text box
 * and the checkbox lists it puts on the display.
 */
public final class DownloadScreen extends BaseScreen implements CommandListener {
	
	/**
	 * Every task, local and server-side, in display order. It is static so addTask, saveTasks and
	 * the painting code reach it without an instance. setTaskState moves finished tasks to the
	 * front, addNewTask inserts server tasks at the front, and parseResponse rebuilds the server
	 * part.
	 */
	public static Vector tasks = new Vector();
	
	/**
	 * Queued uploads as two-element String arrays of session id and file path, appended by
	 * queueUpload and walked in order by runUpload; an entry with a null path is skipped.
	 */
	private Vector pendingUploads = new Vector();

	private Widget page = null;	
	
	private TaskHandler progress = null;
	
	/**
	 * Set to 1 by queueUpload once a non-empty path is queued; isUploading reports it.
	 */
	private byte uploadQueued = 0;
	
	/**
	 * Boundary bytes built by boundaryBytes for the span of one runUpload call and dropped
	 * afterwards. They open the first chunk of each file and close its last chunk.
	 */
	private byte[] uploadHeader = null;
	
	/**
	 * Upper bound on the body of each upload POST, boundary and metadata included; runUpload sizes
	 * every read so the posted array stays within it.
	 */
	public static int chunkSize = 1000;
	
	/**
	 * Popup menus for one selected row: index 0 for unfinished downloads, 1 for finished ones and
	 * 2 for server tasks, as chosen in openSelected.
	 */
	private MenuView[] menus = null;
	
	/**
	 * Object array of task, new name and old full path, filled by commandAction before the rename
	 * worker starts and read back by applyRename.
	 */
	private Object renameArgs = null;
	
	/**
	 * Section that is expanded in the list: 1, 2 or 3, or 0 when all are collapsed. It is static
	 * because paintSummary draws the header arrows from it.
	 */
	public static byte viewMode = 1;
	
	/**
	 * Section that was open before the last setMode call, so that after a collapse to mode 0
	 * buildPage can keep the cursor on that header.
	 */
	private byte lastViewMode = 0;
	
	/**
	 * Number of finished local tasks, recomputed by countDone and read by paintSummary for the
	 * section counters.
	 */
	private static short doneCount = 0;
	
	/**
	 * The three commands share one label and are told apart only by identity in commandAction:
	 * remove one task, remove all finished tasks, or rename a file.
	 */
	private final Command applyCommand = new Command(Strings.get(29), Command.OK, 1);
	
	private final Command applyAllCommand = new Command(Strings.get(29), Command.OK, 1);
	
	private final Command renameCommand = new Command(Strings.get(29), Command.OK, 1);
	
	/**
	 * Buffer-size state kept across transfers: positive values 1, 2 and 3 select 4, 64 and 128 KiB
	 * buffers. transfer negates it on entry to mark that the buffer must be allocated again.
	 */
	public byte bufferMode = 0;
	
	/**
	 * Upload settings parsed from TaskHandler.config by the Widget constructor; they are static,
	 * so later instances see the values of the last parse.
	 */
	private static String serialNumber = null;
	
	private static String uploadPath = null;
	
	private static String uploadHost = null;
	
	/**
	 * Source of task ids, incremented before use by addTask, addNewTask, ensureQueueThread and
	 * parseResponse. It is stored in the saved list, so numbering continues after a restart.
	 */
	private static int idCounter = 0;
	
	public static String pathSeparator = "/";
	
	public static String urlSeparator = "/";
	
	/**
	 * Requests waiting for the server thread. The vector is also the monitor that enqueue notifies
	 * and runQueue waits on; initQueue creates it lazily and runQueue sets it to null when it
	 * ends.
	 */
	private Vector requests;
	
	/**
	 * Server tasks added locally by addNewTask that no report has named yet. parseResponse removes
	 * them by request id and puts the rest back at the front of pendingList.
	 */
	private Vector newTasks;
	
	/**
	 * Server tasks as last reported plus unacknowledged local ones. saveTasks subtracts its size
	 * from the saved count because these entries also sit in tasks.
	 */
	private static Vector pendingList;
	
	/**
	 * Bit set shared by the screen and the queue thread. As the code uses it, 1 is set when a
	 * report code is not 2 and gates the server section, 2 keeps runQueue looping, 4 marks a
	 * request in flight, 8 records a successful exchange, 16 a failure with no earlier success,
	 * and 32 that the slow-download notice was shown.
	 */
	private static byte stateFlags;
	
	/**
	 * Target of the link shown in the server section while flag 1 is unset, taken from a report
	 * with code 2.
	 */
	private String folder;
	
	private String userId;
	
	/**
	 * Sent with each sync request; replaced from every parsed response and cleared after three
	 * failed posts.
	 */
	private String token;
	
	/**
	 * Counter sent with sync requests, updated from child 4 of each report node and kept when that
	 * child is absent.
	 */
	private int syncCounter;
	
	private String netdiskPath;
	
	private String netdiskName;
	
	private Thread workerThread;
	
	private Timer refreshTimer;
	
	/**
	 * Time of the last user action on server tasks; onResume stops the refresh timer once it is 60
	 * seconds or more old.
	 */
	private long lastActionTime;
	
	/**
	 * Screen used for uploads from a page. It reads the upload server settings and, when the
	 * page's target entry qualifies, attaches itself to the page interpreter.
	 */
	public DownloadScreen(AppConfig appConfig, Widget page) {
		super(appConfig, null);
		app.getDownloadScreen();

		if (TaskHandler.config != null && TaskHandler.config.length() != 0) {
			String[] configData;
			// The config is split on '|' and its third field on ','; for a third field such as
			// host,8080,/up the upload host becomes host:8080 and uploadPath becomes /up.
			serialNumber = (configData = IoUtils.split(TaskHandler.config, "|"))[1];
			String[] parts;
			String host = (parts = IoUtils.split(configData[2], ","))[0];
			String port = parts[1];
			uploadPath = parts[2];
			uploadHost = new StringBuffer().append(host).append(":").append(port).toString();
		}

		this.page = page;
		
		// Attaching happens only for a page in neither mode zero nor mode two whose target entry
		// exists and does not start with type byte 14.
		if (this.page != null && !this.page.isModeTwo() && !this.page.isModeZero()) {
			int cursorPos = this.page.targetIndex;
			byte[] pageData;
			if ((pageData = Widget.getBytesAt(this.page.targetBlock, cursorPos)) != null && pageData[0] != 14) {
				this.page.interpreter.attach(this);
			}
		}
	}

	public final boolean isUploading() {
		if (this.uploadQueued == 1) {
			return true;
		}
		return false;
	}
	
	/**
	 * Sends each queued file as a sequence of POSTs to uploadHost and stops whenever the handler
	 * stops being ready. The first chunk carries the boundary and a length-prefixed filename
	 * record ahead of the data, and the last one ends with the boundary again. Every chunk URL
	 * carries sn, session, boundary, a sequence number counting from 0 and an end flag. A failed
	 * chunk or any exception ends that file and moves on to the next queued one.
	 */
	public final void runUpload(TaskHandler taskHandler, Widget page) {
		this.progress = taskHandler;
		if (!this.progress.isReady()) {
			return;
		}

		int pendingCount = this.pendingUploads.size();
		// Built once per call and shared by all files sent in it.
		this.uploadHeader = boundaryBytes();

		for (int m = 0; m < pendingCount && this.progress.isReady(); m++) {
			String session = ((String[]) this.pendingUploads.elementAt(m))[0];
			String filePath;

			if ((filePath = ((String[]) this.pendingUploads.elementAt(m))[1]) == null) {
				continue;
			}

			boolean lastChunkSent = false;
			int totalBytesUploaded = 0;
			int chunkCount = 0;
			FileHandle file = null;
			InputStream uploadStream = null;
			ByteArrayInputStream photoStream = null;
			byte[] photoData = null;
			String path = filePath;
			int metadataSent = 0;
			StringBuffer uiMessageBuffer = new StringBuffer(Strings.get(100));
			long progressUpdateTime = 0L;

			// Such paths are not on the file system: the number between that prefix and .png
			// indexes a byte array in page.children, so index 3 uploads element 3.
			boolean streamFromPhotoPage = filePath.startsWith("photo://UC_Photo_");

			try {
				while (!lastChunkSent && this.progress.isReady()) {
					// Each chunk may use chunkSize minus one boundary length. With the 20-byte
					// boundary and chunkSize 1000, a middle chunk reads up to 980 bytes, leaving
					// room for the closing boundary a last chunk gets.
					int availableSpace = chunkSize - this.uploadHeader.length;
					byte[] bodyChunk = null;

					try {
						if (streamFromPhotoPage) {
							if (uploadStream == null) {
								// strip the "photo://" scheme
								path = filePath.substring(8);

								// Without a page or its children, photoData stays null and no
								// stream is opened, so the read below throws and ends this file.
								if (page != null && page.children != null) {
									int photoIndex = Integer.parseInt(filePath.substring("photo://UC_Photo_".length(),
											filePath.indexOf(".png")));
									photoData = (byte[]) page.children.elementAt(photoIndex);
								}

								if (photoData != null) {
									photoStream = new ByteArrayInputStream(photoData);
									uploadStream = new DataInputStream(photoStream);
								}
							}
						} else {
							if (file == null) {
								file = FileHandle.open(path, 3);
							}

							if (uploadStream == null) {
								uploadStream = file.openInput();
							}
						}

						// Runs once per file: metadataSent becomes the prefix length, so later
						// passes skip this block and send data only.
						if (metadataSent == 0) {
							String fileNameOriginal = path.substring(path.lastIndexOf('/') + 1, path.length());

							ByteArrayOutputStream tmpBaos = new ByteArrayOutputStream();
							DataOutputStream tmpDos;

							(tmpDos = new DataOutputStream(tmpBaos)).writeByte(1);
							tmpDos.writeUTF("filename");
							tmpDos.writeUTF(fileNameOriginal);

							// The record is a 1 byte followed by the UTF strings filename and the
							// bare name; for a.png that is 1 + 10 + 7 = 18 bytes.
							byte[] nameFields = tmpBaos.toByteArray();
							tmpDos.close();
							tmpBaos.close();

							// A short holding the record length plus 2 precedes the record, so the
							// short equals the whole metadata size: 20 for the 18-byte record
							// above.
							tmpBaos = new ByteArrayOutputStream();

							(tmpDos = new DataOutputStream(tmpBaos)).writeShort(nameFields.length + 2);
							tmpDos.write(nameFields);

							byte[] metadata = tmpBaos.toByteArray();
							tmpDos.close();
							tmpBaos.close();

							// The first chunk also reserves room for this metadata and for its own
							// opening boundary. Boundary, metadata, data and a possible closing
							// boundary together therefore still fit in chunkSize.
							availableSpace = availableSpace - metadata.length - this.uploadHeader.length;

							metadataSent = (bodyChunk = IoUtils.concat(this.uploadHeader, metadata)).length;
						}

						if (!this.progress.isReady()) {
							break;
						}

						byte[] readBuf;
						// readChunk returns the prefix followed by at most availableSpace bytes
						// from the stream; the prefix is null after the first chunk.
						if ((readBuf = readChunk(bodyChunk, uploadStream, availableSpace)) != null) {
							// Only data bytes count: the prefix length is subtracted, so the total
							// compares directly with the file or photo size.
							totalBytesUploaded += readBuf.length - (bodyChunk != null ? bodyChunk.length : 0);

							// The file counts as finished once the data sent reaches its size, and
							// that last chunk is followed by the closing boundary.
							if (streamFromPhotoPage && (photoData != null & totalBytesUploaded < photoData.length)
									|| file != null && totalBytesUploaded < file.size()) {
								lastChunkSent = false;
							} else {
								lastChunkSent = true;

								readBuf = IoUtils.concat(readBuf, this.uploadHeader);
							}
						}

						// The number is taken before posting, so the first chunk is seq=0 and the
						// retries below reuse the same number.
						int seqNum = chunkCount++;

						StringBuffer bodyBuf;
						(bodyBuf = new StringBuffer(40)).append(uploadPath).append('?');
						bodyBuf.append("sn=").append(serialNumber).append('&');
						bodyBuf.append("session=").append(session).append('&');
						bodyBuf.append("boundary=").append("-----Ajzlizbchdz").append('&');
						bodyBuf.append("seq=").append(seqNum).append('&');

						if (lastChunkSent) {
							bodyBuf.append("end=1");
						} else {
							bodyBuf.append("end=0");
						}

						String bodyUrl = bodyBuf.toString();

						// up to three attempts per chunk
						boolean chunkTransmissionOK = false;
						// Each further attempt runs only while the handler is still ready.
						if (this.progress.isReady()) {
							chunkTransmissionOK = postChunk(bodyUrl, readBuf);

							if (!chunkTransmissionOK && this.progress.isReady()) {
								chunkTransmissionOK = postChunk(bodyUrl, readBuf);
							}

							if (!chunkTransmissionOK && this.progress.isReady()) {
								chunkTransmissionOK = postChunk(bodyUrl, readBuf);
							}
						}

						// A chunk that failed three times, or a stop request, abandons the rest of
						// this file; the finally block closes its streams.
						if (!chunkTransmissionOK || !this.progress.isReady()) {
							break;
						}

						int uploadCount = this.pendingUploads.size();

						// Progress text is rebuilt at most once a second, trimmed back to the
						// fixed prefix and, with several queued files, led by a counter such as
						// [2/3].
						if (System.currentTimeMillis() - progressUpdateTime > 1000L) {
							uiMessageBuffer.setLength(Strings.get(100).length());

							if (uploadCount > 1) {
								uiMessageBuffer.append('[').append(m + 1).append('/').append(uploadCount)
										.append("] ");
							}

							uiMessageBuffer.append(IoUtils.formatSize((long) totalBytesUploaded)).append('/')
									.append(IoUtils.formatSize(streamFromPhotoPage ? photoData.length : file.size()));

							String msg = uiMessageBuffer.toString();
							this.progress.setStatus(msg);

							progressUpdateTime = System.currentTimeMillis();
						}
					} catch (Exception e) {
						break;
					}
					DeviceProfile.collectGarbage();
				}
			} finally {
				if (uploadStream != null) {
					try {
						uploadStream.close();
					} catch (IOException e) {
					}
				}

				if (photoStream != null) {
					try {
						photoStream.close();
					} catch (IOException e) {
					}
				}

				if (file != null && !file.isClosed()) {
					file.close();
				}
			}
		}

		// Dropping the boundary after the last file lets the next call build a fresh one.
		this.uploadHeader = null;
		DeviceProfile.collectGarbage();
	}
	
	/**
	 * Posts one chunk and reports whether the server answered with header upload_rst equal to "0".
	 * A response typed as WAP markup triggers one more attempt, and isWap stops it from repeating.
	 * A null connection, a stop request after writing, or any Throwable yields false. The finally
	 * block closes connection and stream on every path, early returns included.
	 */
	private final boolean postChunk(String url, byte[] content) {
		boolean result = false;
		HttpConnection connection = null;
		OutputStream outputStream = null; 
		boolean tryAgain = true;
		boolean isWap = false;
		
		while (tryAgain && !result) {
			try {
				tryAgain = false;
				if ((connection = TaskHandler.openConnection("http://", uploadHost, url)) == null) {
					return result;
				}

				connection.setRequestMethod("POST");
				(outputStream = connection.openOutputStream()).write(content);

				if (!this.progress.isReady()) {
					return result;
				}

				outputStream.close();

				String contentType;
				if ((contentType = connection.getHeaderField("Content-Type")) != null) {
					String lowerType = contentType.toLowerCase();
					// a WAP gateway page answered instead of the server: retry once
					if (!isWap && lowerType.indexOf("text/vnd.wap.wml") >= 0) {
						tryAgain = true;
						isWap = true;
					}
				}

				result = "0".equals(connection.getHeaderField("upload_rst"));
			} catch (Throwable e) {
			} finally {
				try {
					if (connection != null) {
						connection.close();
					}
				} catch (Exception e) {
				}
				connection = null;

				try {
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (Exception e) {
				}
				outputStream = null;
			}
		}

		return result;
	}

	/**
	 * Returns CR LF, the boundary marker also named in the chunk URLs, and CR LF again: 20 bytes
	 * in all.
	 */
	private static byte[] boundaryBytes() {
		ByteArrayOutputStream byteArrayOutputStream;
		
		(byteArrayOutputStream = new ByteArrayOutputStream()).write(13);
		byteArrayOutputStream.write(10);
		
		try {
			byteArrayOutputStream.write("-----Ajzlizbchdz".getBytes());
		} catch (IOException e) {
		}

		byteArrayOutputStream.write(13);
		byteArrayOutputStream.write(10);

		byte[] content = byteArrayOutputStream.toByteArray();

		try {
			byteArrayOutputStream.close();
		} catch (IOException e) {
		}

		return content;
	}

	/**
	 * Returns the given prefix followed by at most freeSpace bytes read from input. The buffer
	 * starts at 1024 bytes, or at freeSpace if smaller, and shrinks after each read to the space
	 * left, so the total cannot pass freeSpace. For freeSpace 980, one full read leaves a
	 * zero-length buffer; its next read returns 0 and the loop ends. Read errors come back as
	 * IOException carrying the original message.
	 */
	private static byte[] readChunk(byte[] bytes, InputStream input, int freeSpace) throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		if (bytes != null) {
			byteArrayOutputStream.write(bytes);
		}

		byte[] buffer = new byte[1024];
		int readBytes = 0;

		if (1024 > freeSpace) {
			buffer = new byte[freeSpace];
		}

		try {
			int amount;
			while (-1 != (amount = input.read(buffer)) && readBytes < freeSpace) {
				readBytes += amount;

				byteArrayOutputStream.write(buffer, 0, amount);

				if (readBytes + buffer.length > freeSpace) {
					buffer = new byte[freeSpace - readBytes];
				}
			}
		} catch (Exception readExc) {
			throw new IOException(readExc.toString());
		}

		return byteArrayOutputStream.toByteArray();
	}

	/**
	 * Full-screen list constructor. It sets the soft-key commands, builds the options menu for the
	 * current viewMode and the three per-row popup menus, then reloads the tasks from storage.
	 */
	public DownloadScreen(AppConfig appConfig, PageWindow pageWindow) {
		super(appConfig, pageWindow);
		app.getDownloadScreen();

		leftCommand = new Command2(Strings.get(3), (short) -1);
		rightCommand = new Command2(Strings.get(572), (short) -1);
		buildMenu();

		// Each item carries the action code that handleAction dispatches on; the code 13 entry
		// appears in all three menus.
		menus = new MenuView[3];

		menus[0] = new MenuView(10, -122, app);
		menus[1] = new MenuView(10, -122, app);
		menus[2] = new MenuView(10, -122, app);

		menus[0].addItem(Strings.get(573), (byte) 10, null);
		menus[0].addItem(Strings.get(574), (byte) 11, null);
		menus[0].addItem(Strings.get(575), (byte) 32, null);
		menus[0].addItem(Strings.get(607), (byte) 19, null);
		menus[0].addItem(Strings.get(576), (byte) 13, null);

		menus[1].addItem(DeviceProfile.isNativePlatform() ? Strings.get(599) : Strings.get(596), (byte) 34, null);
		menus[1].addItem(Strings.get(526), (byte) 3, null);
		menus[1].addItem(Strings.get(582), (byte) 1, null);
		menus[1].addItem(Strings.get(576), (byte) 13, null);
		menus[1].addItem(Strings.get(604), (byte) 63, null);

		menus[2].addItem(Strings.get(387), (byte) 4, null);
		menus[2].addItem(Strings.get(629), (byte) 5, null);
		menus[2].addItem(Strings.get(626), (byte) 20, null);
		menus[2].addItem(Strings.get(625), (byte) 6, null);
		menus[2].addItem(Strings.get(627), (byte) -99, null);
		menus[2].addItem(Strings.get(576), (byte) 13, null);

		pageWindow.setCommands(leftCommand, rightCommand);
		// When stored data exists, loading replaces the contents of the shared static list.
		loadTasks(tasks);
	}
	
	/**
	 * Bare constructor that only initialises the base screen; it sets no commands or menus.
	 */
	public DownloadScreen(AppConfig appConfig) {
		super(appConfig, null);
		app.getDownloadScreen();
	}

	/**
	 * Reads the saved list: a count byte, then the id counter, then one record per task with URL,
	 * referer, cookie, name, id, flags, state, file name, folder and byte counts. For each task an
	 * int body length follows, and when positive, the body and its content type. The list is
	 * cleared before reading, so a read error leaves only the tasks parsed so far; the error
	 * itself is swallowed.
	 */
	private static void loadTasks(final Vector targetTasks) {
		ByteArrayInputStream inputStream = null;
		DataInputStream dataInputStream = null;

		try {
			byte[] bytes;
			if ((bytes = Resources.readTasks()) != null) {
				inputStream = new ByteArrayInputStream(bytes);
				dataInputStream = new DataInputStream(inputStream);

				targetTasks.removeAllElements();

				byte count = dataInputStream.readByte();

				// Restoring the counter keeps ids handed out later above the saved ones.
				idCounter = dataInputStream.readShort();

				for (int a = 0; a < count; a++) {
					Task task;

					(task = new Task((byte) 0)).url = dataInputStream.readUTF();
					task.referer = dataInputStream.readUTF();
					task.cookie = dataInputStream.readUTF();
					task.name = dataInputStream.readUTF();

					task.id = dataInputStream.readShort();
					task.flags = dataInputStream.readByte();
					task.state = dataInputStream.readByte();
					task.fileName = dataInputStream.readUTF();
					task.folder = dataInputStream.readUTF();
					task.doneBytes = dataInputStream.readInt();
					task.totalBytes = dataInputStream.readInt();

					targetTasks.addElement(task);
				}

				for (int a = 0; a < count; a++) {
					Task task = (Task) targetTasks.elementAt(a);

					int len;

					if ((len = dataInputStream.readInt()) > 0) {
						task.body = null;
						task.body = new byte[len];

						dataInputStream.read(task.body);

						task.contentType = dataInputStream.readUTF();
					}
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				if (dataInputStream != null) {
					dataInputStream.close();
				}

				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e1) {
			}
		}
	}
	
	/**
	 * Writes the format loadTasks reads, skipping server tasks (kind 1), and hands the bytes to
	 * Resources.writeTasks with the sync flag. States of 0 or below are stored as 1, so tasks that
	 * were running or waiting come back in state 1. A body is kept only up to 2048 bytes; a longer
	 * one is written as length 0 and is not restored.
	 */
	public static final void saveTasks(final Vector tasks, final boolean sync) {
		ByteArrayOutputStream outputStream = null;
		DataOutputStream dataOutputStream = null;

		try {
			if (tasks != null) {
				outputStream = new ByteArrayOutputStream();
				dataOutputStream = new DataOutputStream(outputStream);

				// The count excludes server tasks by subtracting pendingList's size. That matches
				// the skipped records only while every kind 1 task in tasks is also in
				// pendingList.
				int pendingLength = pendingList == null ? 0 : pendingList.size();
				dataOutputStream.writeByte(tasks.size() - pendingLength);
				dataOutputStream.writeShort(idCounter);

				for (int m = 0; m < tasks.size(); m++) {
					Task task;

					if ((task = (Task) tasks.elementAt(m)).kind != 1) {
						dataOutputStream.writeUTF(IoUtils.encodeText(task.url));
						dataOutputStream.writeUTF(IoUtils.encodeText(task.referer));
						dataOutputStream.writeUTF(IoUtils.encodeText(task.cookie));
						dataOutputStream.writeUTF(IoUtils.encodeText(task.name));
						dataOutputStream.writeShort(task.id);
						dataOutputStream.writeByte(task.flags);
						dataOutputStream.writeByte(task.state <= 0 ? 1 : (int) task.state);
						dataOutputStream.writeUTF(IoUtils.encodeText(task.fileName));
						dataOutputStream.writeUTF(IoUtils.encodeText(task.folder));
						dataOutputStream.writeInt(task.doneBytes);
						dataOutputStream.writeInt(task.totalBytes);
					}
				}

				for (int m = 0; m < tasks.size(); m++) {
					Task task;

					if ((task = (Task) tasks.elementAt(m)).kind != 1) {
						// The length written matches the bytes that follow. It is 0 for a null or
						// oversize body, and the reader then expects no content type either.
						dataOutputStream.writeInt(task.body != null && task.body.length <= 2048 ? task.body.length : 0);

						if (task.body != null && task.body.length > 0 && task.body.length <= 2048) {
							dataOutputStream.write(task.body);
							dataOutputStream.writeUTF(IoUtils.encodeText(task.contentType));
						}
					}
				}

				Resources.writeTasks(outputStream.toByteArray(), sync);
			}
		} catch (Exception fe) {
		} finally {
			try {
				dataOutputStream.close();
				outputStream.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Builds the list page with section 1 open.
	 */
	public final void load(Widget page) {
		buildPage(page, 1);
	}

	/**
	 * Routes keys. An active popup or overlay takes every key first, then the codes below map to
	 * screen actions, and any other key goes to the window for normal navigation.
	 */
	public final void handleKey(int keyCode, int[] keyState) {
		if (window.activePopup != null && window.activePopup.active == 1) {
			window.activePopup.handleKey(keyCode);
			return;
		}

		if (window.overlay != null && window.overlay.active == 1) {
			window.overlay.handleKey(keyCode);
			return;
		}

		switch (keyCode) {
		// With no task selected this key leaves the screen; with one, it runs action 13.
		case -8:
			if (!hasSelection()) {
				app.closeScreen();
				AppConfig.current().notifyKey(62);
				app.refreshScreen();
				return;
			}
			handleAction((byte) 13);
			return;
		case -7:
			onCommand(window.getEffectiveRightCommand());
			return;
		case -6:
			onCommand(window.getEffectiveLeftCommand());
			return;
		case 8:
		// Fire on a task row opens its popup menu, and on a section header toggles that section.
		// On a type 60 entry it hands the item to the app's download screen. Only the first two
		// count as consumed, so a type 60 entry also reaches window.handleKey.
		case 53: {
			boolean consumed = false;

			Widget activeItem = window.getSelectedResolved();
			byte[] selectedPage;

			if ((selectedPage = currentPageData()) != null) {
				switch (selectedPage[0]) {
				case 55:
					openSelected();
					consumed = true;
					break;
				case 56:
					// The header's payload is a byte array holding its section number 1, 2 or 3.
					setMode(((byte[]) getTaskFor(currentPageData()))[0]);
					consumed = true;
					break;
				case 60: {
					Object task = getTaskFor(selectedPage);
					AppConfig.current().getDownloadScreen().onSelect(activeItem, selectedPage, task);
					break;
				}
				default:
					break;
				}
			}

			if (!consumed) {
				break;
			}
			return;
		}
		case 49:
			openSelected();
			return;
		case 51:
			app.setState((byte) 21);
			return;
		default:
			break;
		}

		window.handleKey(keyCode, keyState);
	}
	
	/**
	 * Bytes of the entry under the window's selected item. The first byte is the entry type: 55
	 * for task rows and 56 for section headers, as built in buildPage.
	 */
	private byte[] currentPageData() {
		Widget currentWidget;
		return Widget.getBytesAt((currentWidget = window.getSelectedResolved()).targetBlock,
				currentWidget.targetIndex);
	}
	
	/**
	 * The position returned by the sentinel search indexes the selected item's constants, yielding
	 * the payload addEntry was given for that row.
	 */
	private Object getTaskFor(byte[] data) {
		Widget activeItem = window.getSelectedResolved();

		int index = Block.indexOfPattern(data, PageWindow.SENTINEL_BYTES, 0);
		return activeItem.constants.elementAt(index);
	}
	
	/**
	 * Opens the popup menu that fits the selected task. For a server task the menu opens only
	 * while flag 1 of stateFlags is set, but a repaint is requested either way.
	 */
	public final void openSelected() {
		Task task;
		if ((task = getSelectedTask()) != null) {
			Widget activeItem = window.getSelectedResolved();

			if (task.kind == 1) {
				if (IoUtils.hasFlag(stateFlags, 1)) {
					window.openMenu(activeItem, -1, -1, menus[2]);
				}
			} else if (task.state == 2) {
				window.openMenu(activeItem, -1, -1, menus[1]);
			} else {
				window.openMenu(activeItem, -1, -1, menus[0]);
			}

			notifyUpdate();
		}
	}
	
	/**
	 * Counts local (kind 0) tasks in state 2, storing the result in doneCount as well as returning
	 * it.
	 */
	private static short countDone() {
		doneCount = 0;

		for (int m = 0; m < tasks.size(); m++) {
			Task currentTask;
			if ((currentTask = (Task) tasks.elementAt(m)).state == 2 && currentTask.kind == 0) {
				doneCount++;
			}
		}
		return doneCount;
	}
	
	/**
	 * Lays out the download page as three section headers in order 1, 2, 3, listing the rows of
	 * the section equal to mode right after its header. Section 1 holds unfinished local tasks,
	 * section 2 local tasks in state 2 and section 3 server tasks; mode 0 lists no rows. One entry
	 * is then marked as selected. Any exception silently drops the rest of the layout.
	 */
	private final void buildPage(Widget page, int mode) {
		try {
			countDone();

			// Stored before layout so paintSummary draws the matching arrows.
			viewMode = (byte) mode;

			page.setUrl("ext:dws");

			page.setFlagBit(11); 
			page.setFlagBit(9); 
			page.setFlagBit(15);

			page.styleFlags |= 8;

			page.setPendingAll(AppConfig.contentTop, AppConfig.screenWidth, AppConfig.screenHeight);
			page.setSize(AppConfig.screenWidth, AppConfig.screenHeight);
			page.setMinSize(AppConfig.screenWidth, -1);

			page.depthMode = 1;

			page.beginLayout();

			Block[] blocks = { page.current };
			int[] selection = { -1 };

			int width = AppConfig.screenWidth - (page.pixelMode << 1);
			int rowHeight = IoUtils.fontHeight(AppConfig.font) + (IoUtils.fontHeight(AppConfig.font) >> 1);

			byte[] modes = { 1, 2, 3 };

			for (int m = 0; m < modes.length; m++) {
				Attributes attrs;
				(attrs = new Attributes()).set(60, 115, (byte) 16);
				page.setAttributesFrom(attrs);

				PageWindow.addEntry(page, 56, width, rowHeight, new byte[] { modes[m] });

				// Without a pending selection, the cursor lands on the open section's header, or
				// after a collapse on the header of the section that was open before.
				if (pendingSelection == -1 && (mode == modes[m] || mode == 0 && lastViewMode == modes[m])
						&& selection[0] == -1) {
					selection[0] = page.current.count - 1;
				}

				if (mode == modes[m]) {
					byte current = modes[m];

					if (tasks != null) {
						// With flag 1 unset no server rows are listed; section 3 shows a link to
						// folder instead, or nothing when folder is empty.
						if (current == 3 && !IoUtils.hasFlag(stateFlags, 1)) {
							// not logged in to the netdisk: offer a login link
							if (IoUtils.isNotEmpty(folder)) {
								Attributes linkAttrs;
								(linkAttrs = new Attributes()).set(0, Resources.colors[403], (byte) 17);
								page.setAttributesFrom(linkAttrs);
								page.beginGroup();
								page.writeString(Strings.get(630));
								page.beginLinkText(new StringBuffer().append("ext:wo:").append(folder).toString(), null);
								page.writeString(IoUtils.combine(Strings.get(631), "/", Strings.get(81)));
								page.endLink();
								page.writeString(Strings.get(633));
								page.popBlock();
							}
						} else {
							int size = tasks.size();
							int rowWidth = AppConfig.screenWidth - (page.pixelMode << 1);
							int added = 0;

							for (int index = 0; index < size; index++) {
								Task task;

								if ((task = (Task) tasks.elementAt(index)) != null) {
									if (task.kind == 0 && (current == 1 && task.state != 2 || current == 2 && task.state == 2)
											|| task.kind == 1 && current == 3) {
										// Finished rows are (3 × font height + 1) / 2 tall and
										// unfinished ones two font heights plus 4; with a 16-pixel
										// font that is 24 and 36 pixels.
										int itemHeight = task.state == 2
												? (IoUtils.fontHeight(AppConfig.font) * 3 + 1) / 2
												: (IoUtils.fontHeight(AppConfig.font) << 1) + 4;
										page.applyStyle(new StringBuffer()
												.append("vertical-align:middle; border-bottom: 1px solid #")
												.append(Integer.toHexString(Resources.colors[215])).toString());

										PageWindow.addEntry(page, 55, rowWidth, itemHeight, new int[] { task.id });
										added++;
									}

									// pendingSelection is an entry index saved before a rebuild;
									// when the entry count reaches it again, that entry is
									// selected.
									if (pendingSelection != -1 && pendingSelection == page.current.count - 1) {
										selection[0] = pendingSelection;
										pendingSelection = -1;
									}
								}
							}

							// If the saved index was not reached, the last row added is selected
							// instead.
							if (pendingSelection != -1 && selection[0] == -1 && added > 0) {
								selection[0] = page.current.count - 1;
							}

							if (current == 3 && IoUtils.isNotEmpty(netdiskName) && IoUtils.isNotEmpty(netdiskPath)) {
								page.newLine();
								page.beginLinkText(new StringBuffer().append("ext:wo:").append(netdiskName).toString(), null);
								page.writeString(netdiskPath);
								page.endLink();
							}
						}
					}
				}
			}

			// Falls back to entry 0 when nothing was chosen, the index is out of range, or the
			// entry is not a flow kind.
			if (selection[0] == -1 || selection[0] >= page.current.count
					|| !Widget.isFlowKind(Widget.getBytesAt(page.current, selection[0])[0])) {
				selection[0] = 0;
			}
			pendingSelection = -1;

			this.app.getDownloadScreen().decoratePage(page, "lp_download", this.app);

			page.endLayout();

			page.setTitle(Strings.get(380));

			page.interpreter.markAt(blocks[0], selection[0], 0);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Draws one list entry from its layout bytes: x and y at offset 1, width and height at offset
	 * 5. Type 55 is a task row with progress bar, icon, status, name, size and time; type 56 is a
	 * section header; type 60 goes to the app's download screen. A task row whose id no longer
	 * matches a task draws nothing.
	 */
	public static final void paintItem(Painter painter, Widget page, byte[] data, Object value) {
		switch (data[0]) {
		case 55: {
			painter.beginPaint();
			try {
				int x = Block.readX(data, 1);
				int y = Block.readY(data, 1);
				int w = Block.readX(data, 5);
				int h = Block.readY(data, 5) - 1;
				int textY = y + 2;
				int fullHeight;
				// Text is centred in half the inner height on unfinished rows, whose lower half
				// holds size and time, and in the full height on finished rows.
				int halfHeight = (fullHeight = h - 4) >> 1;

				Task task;
				if ((task = findTaskById(((int[]) value)[0])) != null) {
					int[] colors = Resources.colors;
					boolean done = task.state == 2;

					String status;
					if (task.kind == 0) {
						switch (task.state) {
						case -1:
							status = Strings.get(577);
							break;
						case 0:
							// State 0 shows the speed that transfer keeps in bytes per
							// millisecond, which equals thousands of bytes per second.
							status = new StringBuffer().append(task.speed).append("K/S").toString();
							break;
						case 1:
							status = Strings.get(154);
							break;
						case 2:
							status = IoUtils.formatSize((long) task.totalBytes);
							break;
						default:
							status = Strings.get(108);
							break;
						}
					} else if (task.kind == 1) {
						switch (task.state) {
						case 4:
							status = Strings.get(608);
							break;
						case 5:
							status = new StringBuffer().append(Strings.get(609)).append("...").toString();
							break;
						case 6:
							status = new StringBuffer().append(Strings.get(610)).append("...").toString();
							break;
						case 7: {
							byte result;
							// State 7 picks its message from byte 3 of the owner's byte array,
							// which parseResponse fills from the server; values other than 2 are
							// shown in brackets.
							status = (result = ((byte[]) ((Object[]) task.owner)[1])[3]) == 2 ? Strings.get(636)
									: IoUtils.join(Strings.get(611), "(", String.valueOf(result), ")");
							break;
						}
						case 8:
							status = new StringBuffer().append(Strings.get(635)).append("...").toString();
							break;
						case 9:
							status = new StringBuffer().append(Strings.get(612)).append("...").toString();
							break;
						case 11:
							status = new StringBuffer().append(Strings.get(614)).append("...").toString();
							break;
						case 12:
							status = new StringBuffer().append(Strings.get(615)).append("...").toString();
							break;
						case 13:
							status = new StringBuffer().append(Strings.get(616)).append("...").toString();
							break;
						default:
							status = Strings.get(613);
							break;
						}
					} else {
						status = null;
					}

					String sizeText;
					if (task.kind == 0) {
						if (task.state != 2) {
							sizeText = new StringBuffer().append(IoUtils.formatSize((long) task.doneBytes))
									.append(task.totalBytes > 0 ? "/" : "")
									.append(task.totalBytes > 0 ? IoUtils.formatSize((long) task.totalBytes) : "")
									.append(' ').toString();
						} else {
							sizeText = null;
						}
					} else if (task.kind == 1) {
						String total;
						if (task.totalBytes <= 0) {
							total = Strings.get(634);
						} else {
							total = IoUtils.formatSize((long) task.totalBytes);
						}
						sizeText = new StringBuffer().append(total).append(" ").toString();
					} else {
						sizeText = null;
					}

					int eta = task.etaSeconds;
					String timeText;
					if (task.kind == 0) {
						if (task.state == 0 && AppConfig.screenWidth >= 240 && task.totalBytes > 0) {
							// Seconds are split into hours:minutes:seconds without zero padding,
							// so 3725 gives 1:2:5. The time appears only for a running task with a
							// known total, and only on screens at least 240 pixels wide.
							timeText = new StringBuffer().append(eta / 3600).append(':').append(eta / 60 % 60)
									.append(':').append(eta % 3600 % 60).toString();
						} else {
							timeText = null;
						}
					} else if (task.kind == 1) {
						if (task.state == 6) {
							if (eta == 0) {
								timeText = IoUtils.join(Strings.get(634), " : ", Strings.get(634), " ");
							} else {
								int[] parts;
								if ((parts = IoUtils.splitTime(eta))[0] == -1) {
									timeText = IoUtils.combine(Strings.get(618), "99", Strings.get(621));
								} else if (parts[0] > 99) {
									timeText = IoUtils.combine(Strings.get(618), String.valueOf(parts[0]), Strings.get(621));
								} else if (parts[1] > 0 && parts[1] <= 59) {
									timeText = IoUtils.combine(Strings.get(619), String.valueOf(parts[1]), Strings.get(621));
								} else if (parts[2] > 0 && parts[2] <= 59) {
									timeText = IoUtils.combine(Strings.get(619), String.valueOf(parts[2]), Strings.get(622));
								} else if (parts[3] >= 0 && parts[3] <= 59) {
									timeText = IoUtils.combine(Strings.get(619), String.valueOf(parts[3]), Strings.get(623));
								} else {
									timeText = null;
								}
							}
						} else if (task.state == 4) {
							if (task.getSubType() == 0) {
								timeText = new StringBuffer().append(Strings.get(617)).append(" ").toString();
							} else if (task.getSubType() == 1) {
								int[] parts;
								timeText = (parts = IoUtils.splitTime(((int[]) ((Object[]) task.owner)[0])[0]))[0] > 0
										? IoUtils.combine(Strings.get(624), String.valueOf(parts[0] + (parts[1] + 23) / 24),
												Strings.get(620))
										: parts[1] > 0
												? IoUtils.combine(Strings.get(624),
														String.valueOf(parts[1] + (parts[2] + 59) / 60), Strings.get(621))
												: IoUtils.join(Strings.get(634), " : ", Strings.get(634), " ");
							} else {
								timeText = null;
							}
						} else {
							timeText = null;
						}
					} else {
						timeText = null;
					}

					String nameText = task.kind == 0 ? task.fileName : task.kind == 1 ? task.name : null;

					// Bar width is w × done / total computed on quarters in long arithmetic: with
					// w 200, done 3000 and total 12000 it is 200 × 750 / 3000 = 50 pixels. A total
					// under 4 uses a divisor of 1.
					long progressWidth = 0L;
					if (!done && task.totalBytes > 0) {
						// quartered to keep the product within range
						int doneQuarter = task.doneBytes >> 2;
						int totalQuarter;
						if ((totalQuarter = task.totalBytes >> 2) == 0) {
							totalQuarter = 1;
						}
						progressWidth = (long) w * doneQuarter / totalQuarter;
					}

					int background = colors[213];
					if (!done) {
						painter.setColor(colors[217]);
						painter.fillRect(x, y, (int) progressWidth, h);
					}
					painter.setColor(background);
					painter.fillRect(x + (int) progressWidth, y, w - (int) progressWidth, h);

					// Local tasks choose the icon from their state plus one, so state -1 uses
					// image 0; server tasks use 65 or 66 by subtype.
					int iconIndex = task.state + 1;
					if (task.kind == 1) {
						iconIndex = task.getSubType() == 0 ? 65 : 66;
					}

					Image image;
					if ((image = Resources.getImage(iconIndex)) != null) {
						int iconWidth = image.getWidth() + 2;
						painter.drawImage(image, x + 2, image.getHeight() > h ? y : y + (h - image.getHeight() >> 1), 20);
						x += iconWidth;
						w -= iconWidth;
					}

					int statusWidth = IoUtils.stringWidth(IoUtils.fontId(painter.getFont()), status);
					statusWidth += 12;

					int statusColor = colors[219];
					if (task.kind == 1) {
						switch (task.state) {
						case 4:
							statusColor = colors[399];
							break;
						case 6:
						case 8:
							statusColor = colors[398];
							break;
						case 7:
						case 10:
							statusColor = colors[401];
							break;
						case 11:
						case 13:
							statusColor = colors[400];
							break;
						default:
							break;
						}
					}

					painter.setColor(statusColor);
					painter.drawText(status, x, textY, w - 12, done ? fullHeight : halfHeight, 3, 2);
					painter.setColor(colors[219]);

					if (nameText != null) {
						// The name gets the room left of the status text. When it has more than
						// five characters, the ellipsis and its last five characters are passed as
						// the truncation suffix.
						int availWidth = w - statusWidth - 4;
						String suffix = "";
						if (nameText.length() > 5) {
							suffix = IoUtils.appendLabel("...", nameText.substring(nameText.length() - 5));
						}
						painter.drawTruncated(nameText, x + 4, textY, availWidth, done ? fullHeight : halfHeight, 1, 2,
								suffix, true, 0);
					}

					if (!done) {
						painter.drawText(sizeText, x + 4, y, w - 4, h, 1, 3);

						if (IoUtils.isNotEmpty(timeText)) {
							int sizeWidth = IoUtils.stringWidth(IoUtils.fontId(painter.getFont()), sizeText);
							painter.drawText(timeText, x + 4 + sizeWidth + 4, textY, w - sizeWidth - 11, fullHeight, 3, 3);
						}
					}
				}
			} catch (Exception e) {
				return;
			} finally {
				painter.endPaint();
			}
			return;
		}
		case 56:
			paintSummary(painter, data, value);
			return;
		case 60:
			AppConfig.current().getDownloadScreen().paintItem(painter, page, data, value);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Draws a section header: border lines, a gradient, the section icon, and a title with a count
	 * in brackets. An arrow shows whether this section is open. Icon, label and count come from
	 * arrays indexed by the group byte minus one, so group must be 1, 2 or 3.
	 */
	private static final void paintSummary(Painter painter, byte[] data, Object value) {
		try {
			int x = Block.readX(data, 1);
			int y = Block.readY(data, 1);
			int w = Block.readX(data, 5);
			int h = Block.readY(data, 5);

			byte group = ((byte[]) value)[0];

			int[] colors = Resources.colors;

			painter.setColor(colors[197]);
			painter.drawLine(x, y, x + w - 1, y);

			painter.drawGradient(colors, x, y + 1, w, h - 3, true, 198, 4);

			painter.setColor(colors[202]);
			painter.drawLine(x, y + h - 2, x + w - 1, y + h - 2);

			painter.setColor(colors[203]);
			painter.drawLine(x, y + h - 1, x + w - 1, y + h - 1);

			Image img;
			int imgY = (img = Resources.getImage(new int[] { 5, 6, 64 }[group - 1])).getHeight() > h ? y
					: y + (h - img.getHeight() >> 1);
			int imgX = x + 4;
			painter.drawImage(img, imgX, imgY, 20);

			String label = Strings.get(new int[] { 590, 591, 607 }[group - 1]);

			int count = pendingList == null ? 0 : pendingList.size();

			// The first count is tasks.size minus doneCount minus pendingList's size; 10 tasks
			// with 4 finished and 3 in pendingList give 3, 4 and 3.
			int[] counts = { tasks.size() - doneCount - count, doneCount, count };
			String title = new StringBuffer().append(label).append("[").append(counts[group - 1]).append("]")
					.toString();

			int titleX = imgX + img.getWidth() + 4;
			painter.setColor(colors[196]);
			painter.drawText(title, titleX, y, w - (titleX - x), h, 1, 2);

			Image arrow;
			// While a server request is in flight (flag 4), the open server header shows image 67
			// instead of an arrow. After failed syncs with no success (flag 16), it shows a notice
			// beside the title.
			if (viewMode == 3 && group == 3 && IoUtils.hasFlag(stateFlags, 4)) {
				arrow = Resources.getImage(67);
			} else {
				arrow = Resources.getImage(viewMode != group ? 36 : 34);
				if (viewMode == 3 && group == 3 && IoUtils.hasFlag(stateFlags, 16)) {
					String notice = new StringBuffer().append(Strings.get(632)).append("...").toString();
					int noticeX = titleX + IoUtils.stringWidth(AppConfig.font, title) + 4;
					painter.setColor(colors[397]);
					painter.drawText(notice, noticeX, y, w - (noticeX - x) - (arrow.getWidth() + 8), h, 3, 2);
				}
			}

			painter.drawImage(arrow, x + w - 4, y + (h >> 1), 10);
		} catch (Exception e) {
			return;
		} finally {
			painter.endPaint();
		}
	}
	
	/**
	 * Linear search of tasks by id; returns null when no task has it.
	 */
	private static final Task findTaskById(int taskId) {
		int size = tasks.size();

		for (int a = 0; a < size; a++) {
			Task task;

			if ((task = (Task) tasks.elementAt(a)).id == taskId) {
				return task;
			}
		}

		return null;
	}
	
	/**
	 * Choosing the open section again collapses all sections (mode 0), and lastViewMode keeps the
	 * old one for the cursor. The rebuild is left to a Worker started with code 3.
	 */
	private void setMode(int mode) {
		lastViewMode = viewMode;
		viewMode = viewMode == mode ? (byte) 0 : (byte) mode;
		startWorker();
	}
	
	/**
	 * Switches to section 1 when given state 2.
	 */
	public final void onFinished(int state) {
		if (state == 2) {
			setMode(1);
		}
	}
	
	/**
	 * Runs when a download's handler ends. It releases the handler and deletes the file when the
	 * handler's flags have bit 1, which applyChoice sets for a running task removed with its file.
	 * It fills in an unknown total from the file size and closes the file. A finished task either
	 * triggers app code 74 or shows a notice. scheduleNext runs in every case so a waiting task
	 * can take the freed slot.
	 */
	public final synchronized void onTaskEvent(Task task) {
		try {
			TaskHandler.finish(task);

			if (task != null && task.owner != null && IoUtils.hasFlag(((TaskHandler) task.owner).flags, 1)) {
				FileBrowser.deleteFile(new StringBuffer().append(task.folder).append(task.fileName).toString());
			}

			if (task.owner != null) {
				task.owner = null;
			}

			if (task != null && task.totalBytes < 0 && task.state == 2 && task.fileHandle != null) {
				task.totalBytes = (int) task.fileHandle.size();
			}

			if (task.fileHandle != null) {
				task.fileHandle.close();
				task.fileHandle = null;
			}

			if (task.state == 2) {
				// Code 74 is sent on the native platform when jarMode is 2, or when jarMode is 0
				// and the file ends in .uct or .jar; elsewhere only for .uct files.
				if (DeviceProfile.isNativePlatform() && (Resources.jarMode == 2
						|| Resources.jarMode == 0 && (isUctTask(task) || FileHandle.getExtension(task.fileName).equals(".jar")))
						|| !DeviceProfile.isNativePlatform() && isUctTask(task)) {
					app.sendCode((byte) 74, (byte) 2, task);
				} else {
					app.showNotice(Strings.get(554));
				}
			}
		} catch (Exception e) {
		} finally {
			scheduleNext(null);
		}

		// A finished task also moves the app selection and triggers a rebuild.
		if (task.state == 2) {
			app.setSelection(true);
			startWorker();
		}
	}
	
	private final void startWorker() {
		new Worker(3, this).start();
	}
	
	/**
	 * Yields once so other threads can run, then rebuilds the page for the current section.
	 */
	public final void refresh() {
		Thread.yield();
		applyMode(viewMode);
	}
	
	private final synchronized void applyMode(int mode) {
		applyModeAndRefresh(mode, true);
	}
	
	/**
	 * Rebuilds the whole page for mode on a fresh widget and installs it with a new options menu.
	 * Opening section 3 with refresh set also makes sure the request thread runs, and queues a
	 * sync if nothing is pending. Any other mode stops the refresh timer. checkMode passes refresh
	 * false so the request thread does not queue more work for itself.
	 */
	private final synchronized void applyModeAndRefresh(int mode, boolean refresh) {
		Widget page;

		(page = Widget.createDefault()).setKindValue(1);

		if (mode == 3 && refresh) {
			ensureQueueThread();
		}
		
		if (mode != 3) {
			stopRefreshTimer();
		}
		
		buildPage(page, mode);

		buildMenu();

		window.setMenuSelection(page);

		window.requestFullRepaint();
	}
	
	/**
	 * The left command opens the popup and the right command sets app state 21. The back target
	 * restores both commands and steps back one page. Other commands go to the window.
	 */
	public final void onCommand(Command2 command) {
		if (command == null) {
			return;
		}

		if (command == leftCommand) {
			window.activePopup.open(window);
			window.requestFullRepaint();
			return;
		}

		if (command == this.rightCommand) {
			app.setState((byte) 21);
			return;
		}

		if (command == app.backTarget) {
			window.setCommands(leftCommand, this.rightCommand);
			window.navigateBy((byte) -1);
			return;
		}

		window.dispatchCommand(command);
	}
	
	/**
	 * True only when the cursor is on an entry that resolves to a live task.
	 */
	private boolean hasSelection() {
		if (window.getSelectedResolved().targetIndex != -1 && getSelectedTask() != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Resolves the selected row to its task. It returns null when the cursor is on no entry, when
	 * the entry is not a task row (type 55), or when no task has the stored id.
	 */
	public final Task getSelectedTask() {
		if (window.getSelectedResolved().targetIndex == -1) {
			return null;
		}

		byte[] pageInstruction = currentPageData();
		if (!isCurrentMarked()) {
			return null;
		}

		return findTaskById(((int[]) getTaskFor(pageInstruction))[0]);
	}
	
	/**
	 * Runs a menu action by its code; the codes are the ones passed to addItem in the constructor
	 * and in buildMenu.
	 */
	public final void handleAction(byte action) {
		switch (action) {
		// Opens a form with a text field keyed fn holding the task name; applyFileName later reads
		// that field and queues the new name for the server.
		case -99: {
			Widget form;
			(form = AppConfig.createForm()).setTitle(Strings.get(628));
			int fieldHeight = IoUtils.fontHeight(form.type);
			fieldHeight += 4;
			int fieldWidth = form.width - 6;
			byte[] key = IoUtils.toBytes("fn");
			form.writeRichSprite(0, key, key, IoUtils.toBytes(getSelectedTask().name), null, fieldWidth, fieldHeight, 1024, 1,
					1, 0);
			form.newLine();
			AppConfig.attachForm(form);
			app.getWindow().showDialog(form, null, null, Strings.get(29), (byte) -99, null, Strings.get(117),
					(byte) -1, null);
			return;
		}
		// Builds a details page for a local task. It shows URL and referer unless they start with
		// ext:, then the full path, the bytes done and a line chosen by flag bit 1. The commands
		// are then swapped for a single back command.
		case 1: {
			Task task;
			if ((task = getSelectedTask()) != null) {
				if (task.kind == 0) {
					Task selected;
					if ((selected = getSelectedTask()) != null) {
						Widget clonedPage;
						(clonedPage = Widget.createDefault()).setKindValue(1);
						clonedPage.setTitle(Strings.get(582));

						clonedPage.beginLayout();

						clonedPage.beginGroup();

						String groupStyle = "background-color:#1874CD;";

						clonedPage.applyStyle(groupStyle);
						if (selected.url != null && !selected.url.startsWith("ext:")) {
							clonedPage.openGroup();
							clonedPage.writeChars("URL:".toCharArray());
							clonedPage.popBlock();

							clonedPage.writeString(selected.url);
						}

						clonedPage.applyStyle(groupStyle);
						if (selected.referer != null && !selected.referer.startsWith("ext:")) {
							clonedPage.openGroup();
							clonedPage.writeChars("REF".toCharArray());
							clonedPage.popBlock();

							clonedPage.writeString(selected.referer);
						}

						clonedPage.applyStyle(groupStyle);
						clonedPage.openGroup();
						clonedPage.writeChars(IoUtils.appendLabel(Strings.get(543), ":").toCharArray());
						clonedPage.popBlock();

						clonedPage.writeString(IoUtils.appendLabel(selected.folder, selected.fileName));

						clonedPage.applyStyle(groupStyle);
						clonedPage.openGroup();
						clonedPage.writeChars(IoUtils.appendLabel(Strings.get(583), ":").toCharArray());
						clonedPage.popBlock();

						clonedPage.writeString(IoUtils.formatSize((long) selected.doneBytes));

						clonedPage.applyStyle(groupStyle);
						clonedPage.openGroup();
						clonedPage.writeChars(IoUtils.appendLabel(Strings.get(586), ":").toCharArray());
						clonedPage.popBlock();

						clonedPage.writeString(IoUtils.hasFlag(selected.flags, 1) ? Strings.get(151) : Strings.get(152));

						clonedPage.popBlock();

						clonedPage.endLayout();

						window.showWidget(clonedPage);

						window.setCommands(null, app.backTarget);
					}
					return;
				}
				if (task.kind == 1) {
					return;
				}
			}
			break;
		}
		case 2:
			app.setState((byte) 44);
			return;
		case 3:
			if (hasSelection()) {
				Task task;
				if ((task = getSelectedTask()) != null && task.state == 2) {
					String name;
					int length;
					// The text box allows at least 2048 characters, or the name's length if that
					// is longer, so an existing long name still fits.
					int maxSize = (length = (name = IoUtils.encodeText(task.fileName)).length()) > 2048 ? length : 2048;
					TextBox box;
					(box = new TextBox(IoUtils.encodeText(task.folder), name, maxSize, 0)).addCommand(renameCommand);
					box.addCommand(app.selectCommand);
					box.addCommand(app.backCommand);
					box.setCommandListener(this);
					app.display.setCurrent(box);
				}
				return;
			}
			break;
		// Re-adds the selected server task as a new local download through an ext:add_dl URL
		// carrying its URL, referer, cookie and name.
		case 4: {
			Task task = getSelectedTask();
			app.showUrl(AppConfig.buildUrl("ext:add_dl/",
					new String[] { task.url, task.referer, task.cookie, task.name, null, null }));
			return;
		}
		// Cases 5 and 6 queue a request for the selected server task, with request types 4 and 5
		// and display states 13 and 12.
		case 5:
			lastActionTime = System.currentTimeMillis();
			enqueue(null, (byte) 4, (byte) 13);
			return;
		case 6:
			lastActionTime = System.currentTimeMillis();
			enqueue(null, (byte) 5, (byte) 12);
			return;
		// A running or waiting task that has a handler and lacks flag bit 1 first goes through
		// showCodedNotice with action 10. It is stopped here only when that call returns false.
		// Any other selected task is stopped at once.
		case 10: {
			Task task;
			if (hasSelection() && ((task = getSelectedTask()).state != 0 && task.state != -1 || task.owner == null
					|| IoUtils.hasFlag(task.flags, 1)
					|| !window.showCodedNotice((byte) -122, (byte) 10, (Object) null))) {
				stopSelected();
				return;
			}
			break;
		}
		// Puts a task in state 1 or 3 back to waiting (-1) and lets scheduleNext start it if a
		// slot is free.
		case 11:
			if (hasSelection()) {
				try {
					Task task;
					if ((task = getSelectedTask()) != null && task.state == 1 || task.state == 3) {
						setTaskState(task, (byte) -1);
						scheduleNext(task);
					}
					return;
				} catch (Exception pe) {
					pe.printStackTrace();
					return;
				}
			}
			break;
		// Only on the ext:dws page. A server task not in state 4 gets a type 3 request with its
		// byte flag cleared; any other task gets the checkbox list that leads to applyChoice.
		case 13:
			if ("ext:dws".equals(window.getSelectedResolved().url) && hasSelection()) {
				Task task;
				if ((task = getSelectedTask()) != null) {
					if (task.kind == 1 && task.state != 4) {
						lastSetSpecial(task, false);
						return;
					}
					showSelectList(applyCommand);
				}
				return;
			}
			break;
		// Same list, but confirming it removes every finished task.
		case 14:
			showSelectList(applyAllCommand);
			return;
		case 16:
			app.setState((byte) 106);
			return;
		case 17:
			retryAll();
			return;
		case 18:
			stopAll();
			return;
		// Hands a local task to the server list. A running or waiting task is stopped first, then
		// an ext:wo: URL carrying the task's URL, name, cookie and referer is opened.
		case 19: {
			Task task;
			if ((task = getSelectedTask()).state == -1 || task.state == 0) {
				stopSelected();
				app.showNotice(Strings.get(637));
			}
			String url = IoUtils.join("ext:wo:",
					IoUtils.joinAll("ext:dl_by_netdisk:", task.url, "|", task.name, "|", task.cookie), "|", task.referer);
			app.showUrl(url);
			return;
		}
		case 20:
			ensureQueueThread();
			return;
		case 32:
			if (hasSelection()) {
				retryTask();
				return;
			}
			break;
		case 33:
			if (hasSelection()) {
				Task task;
				if ((task = getSelectedTask()) != null && task.state != 0 && task.state != -1) {
					if (!IoUtils.isEmpty(task.url)) {
						app.copyUrl(task.url);
					}
					return;
				}
				return;
			}
			break;
		case 34:
			openFile(getSelectedTask());
			return;
		case 50:
			window.moveFocus(8);
			return;
		case 61:
			setMode(2);
			return;
		case 62:
			setMode(1);
			return;
		// Posts the file name and encoded URL as a form to the fourth server URL and opens the
		// answer in a new page.
		case 63:
			try {
				Task task = getSelectedTask();
				String[] keys = { "resource_title", "resource_url", "x_back" };
				String[] values = { task.fileName, UrlParser.encode(task.url), "" };
				Object[] request = RequestBuilder.buildForm(NaviCache.serverUrls[3], 1, 0, "UTF-8", null, 0, 0, keys,
						values, null, null, null);
				Widget target = RequestBuilder.createPage(0);
				app.openPage((byte) 3, target, (byte) 4);
				Object[] targetInfo = RequestBuilder.buildTarget(app.getWindow(), 3, target);
				app.submitRequest(request, targetInfo);
				return;
			} catch (Exception e) {
				return;
			}
		// Leaves the screen. Clearing flag 2 and waking the request monitor lets runQueue leave
		// its loop, and the refresh timer is cancelled.
		case 99:
			stateFlags = (byte) IoUtils.clearFlag(stateFlags, 2);
			if (requests != null) {
				synchronized (requests) {
					requests.notifyAll();
				}
			}
			workerThread = null;
			stopRefreshTimer();
			app.closeScreen();
			break;
		default:
			break;
		}
	}
	
	/**
	 * LCDUI listener for the text box and lists this screen shows. Every branch that handles its
	 * own command puts the main display back before acting, except the rename failure, which keeps
	 * the text box open.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == app.backCommand) {
			app.display.setCurrent(app);
			app.restore();
			return;
		}

		// The list has one checkbox. For a local task its value tells applyChoice whether to
		// delete the file too; for a server task it becomes the byte flag sent by lastSetSpecial.
		if (command == this.applyCommand) {
			List list = (List) displayable;
			boolean[] selectedFlags = new boolean[1];
			list.getSelectedFlags(selectedFlags);
			app.display.setCurrent(app);
			app.restore();

			boolean flagValue = selectedFlags[0];
			Task selectedTask;

			if ((selectedTask = getSelectedTask()).kind == 0) {
				applyChoice(selectedTask, flagValue);
				startWorker();
				return;
			}

			if (selectedTask.kind == 1) {
				lastSetSpecial(selectedTask, flagValue);
			}
			return;
		}

		if (command == this.applyAllCommand) {
			List list = (List) displayable;
			boolean[] selectedFlags = new boolean[1];
			list.getSelectedFlags(selectedFlags);
			app.display.setCurrent(app);
			app.restore();

			boolean flagValue = selectedFlags[0];
			// Walking backwards keeps the indices valid while applyChoice removes finished tasks.
			for (int i = tasks.size() - 1; i >= 0; i--) {
				Task t;
				if ((t = (Task) tasks.elementAt(i)).state == 2) {
					applyChoice(t, flagValue);
				}
			}
			Resources.setDefault(Resources.menus[4]);
			startWorker();
			return;
		}

		// An empty name shows a failure and keeps the text box. Otherwise the rename runs on a
		// Worker with code 4, which reads renameArgs.
		if (command == this.renameCommand) {
			String newName;
			if (IoUtils.isEmpty(newName = ((TextBox) displayable).getString())) {
				app.showFailure();
				return;
			}
			app.restore();

			Task task = getSelectedTask();
			String path = new StringBuffer().append(task.folder).append(task.fileName).toString();
			renameArgs = new Object[] { task, newName, path };
			new Worker(4, this).start();
			app.display.setCurrent(app);
			return;
		}

		app.commandAction(command, displayable);
	}
	
	/**
	 * Renames the file on disk and updates the task only on success, then rebuilds. A failed
	 * rename shows a failure and leaves the task as it was.
	 */
	public final void applyRename() {
		Task targetTask = (Task) ((Object[]) renameArgs)[0];
		String newName = (String) ((Object[]) renameArgs)[1];

		if (FileBrowser.renameFile((String) ((Object[]) renameArgs)[2], newName)) {
			targetTask.fileName = newName;
			startWorker();
			return;
		}

		app.showFailure();
	}
	
	/**
	 * Shows a one-entry multiple-choice list; the confirm command passed in decides which branch
	 * of commandAction runs.
	 */
	private void showSelectList(Command command) {
		List list;
		(list = new List(Strings.get(74), List.MULTIPLE)).append(Strings.get(579), null);
		list.addCommand(command);
		list.addCommand(app.backCommand);
		list.setCommandListener(this);
		app.display.setCurrent(list);
	}
	
	/**
	 * Removes a task from the list and saves the list. With mode set the file goes too: a running
	 * task's handler gets flag 1 so onTaskEvent deletes the file once the handler ends, and any
	 * other task's file is deleted now. The cursor index is kept in pendingSelection for the next
	 * rebuild.
	 */
	private void applyChoice(Task task, boolean mode) {
		if (task == null) {
			return;
		}

		if (mode) {
			if (task.state == 0) {
				((TaskHandler) task.owner).flags = 1;
			} else {
				FileBrowser.deleteFile(new StringBuffer().append(task.folder).append(task.fileName).toString());
			}
		}

		pendingSelection = window.getSelectedResolved().targetIndex;

		if (task.state == 0) {
			stopSelected();
		}
		
		tasks.removeElement(task);
		saveTasks(tasks, true);
		window.getSelectedResolved().interpreter.markAt(window.getSelectedResolved().current, -1, 2);
	}
	
	/**
	 * Restarts a task from zero bytes. It returns at once for a running or waiting task; otherwise
	 * it polls up to five times, 200 ms apart, for state 1, 2 or 3. A finished task is moved to
	 * the end of the list and the page is rebuilt on section 1.
	 */
	private void retryTask() {
		try {
			Task task;

			if ((task = getSelectedTask()) == null || task.state == 0 || task.state == -1) {
				return;
			}

			int tries = 0;
			while (tries++ < 5) {
				if (task != null && (task.state == 1 || task.state == 2 || task.state == 3)) {
					task.doneBytes = 0;

					if (task.state == 2) {
						setTaskState(task, (byte) -1);

						tasks.removeElement(task);
						tasks.addElement(task);
						applyMode(1);
					} else {
						setTaskState(task, (byte) -1);
					}

					scheduleNext(task);
					notifyUpdate();
					return;
				}

				IoUtils.sleep(200L);
			}
		} catch (Exception e) {
		}
	}
	
	private void stopSelected() {
		stopTask(getSelectedTask());
	}

	/**
	 * Stops a running task by closing its file and calling its handler's stop; a waiting task is
	 * moved straight to state 1.
	 */
	private void stopTask(Task task) {
		if (task != null) {
			if (task.state == 0) {
				try {
					if (task.fileHandle != null && !task.fileHandle.isClosed()) {
						task.fileHandle.close();
						task.fileHandle = null;
					}

					if (task.owner != null) {
						((TaskHandler) task.owner).stop();
					}
				} catch (Exception fe) {
				}
			}

			if (task.state == -1) {
				setTaskState(task, (byte) 1);
			}
		}
	}

	private void stopAll() {
		for (int m = 0; m < tasks.size(); m++) {
			stopTask((Task) tasks.elementAt(m));
		}

		notifyUpdate();
	}
	
	/**
	 * Moves every task in state 1 or 3 back to waiting and asks scheduleNext to start it, pausing
	 * 200 ms between tasks. Since at most two run at once, the rest stay waiting until a slot
	 * frees.
	 */
	private void retryAll() {
		for (int n = 0; n < tasks.size(); n++) {
			Task task;

			if ((task = (Task) tasks.elementAt(n)).state == 1 || task.state == 3) {
				task.state = -1;
				scheduleNext(task);

				IoUtils.sleep(200L);
			}
		}
		notifyUpdate();
	}

	/**
	 * Creates a local download from a request array: 0 URL, 1 referer, 2 cookie, 3 name, 4 a value
	 * checked for :lnk, 5 method, 6 POST body, 7 headers. The file is created empty if missing and
	 * closed again. The task is appended but neither saved nor started; persist does both.
	 */
	public static void addTask(String[] request, String folder, Object source) {
		Task task;
		(task = new Task((byte) 0)).id = ++idCounter;
		task.url = IoUtils.encodeText(request[0]);
		task.referer = IoUtils.encodeText(request[1]);
		task.cookie = IoUtils.encodeText(request[2]);
		task.name = IoUtils.encodeText(request[3]);
		task.kind = 0;
		task.fileName = FileHandle.uniqueName(folder, task.name, true, false, task);

		if (task.fileHandle == null) {
			task.fileHandle = FileHandle.open(new StringBuffer().append(task.folder).append(task.fileName).toString(), 3);
		}

		if (!task.fileHandle.exists()) {
			task.fileHandle.create();
			task.doneBytes = 0;
		}

		task.fileHandle.close();
		task.fileHandle = null;
		task.folder = IoUtils.encodeText(folder);

		if (request[4] != null && request[4].indexOf(":lnk") != -1) {
			task.flags = (byte) IoUtils.setFlag(task.flags, 2);
		}

		if (source instanceof PageRequest) {
			task.flags = (byte) IoUtils.setFlag(task.flags, 4);
		}

		// Only a POST with a non-empty body keeps that body. A Content-Type header is cut at its
		// CR LF, so Content-Type: text/plain followed by CR LF and another header gives
		// text/plain.
		if (IoUtils.isNotEmpty(request[5]) && IoUtils.sameText(request[5], "post")
				&& IoUtils.isNotEmpty(request[6])) {
			task.flags = (byte) IoUtils.setFlag(task.flags, 8);
			task.body = IoUtils.toBytes(request[6].toCharArray());

			String headers;
			if (IoUtils.isNotEmpty(headers = request[7])) {
				String key = "content-type:";
				int start;
				if ((start = headers.toLowerCase().indexOf(key)) != -1) {
					int end = headers.toLowerCase().indexOf("\r\n", start);
					task.contentType = headers.substring(key.length() + start, end > start ? end : headers.length())
							.trim();
				}
			}
		}

		tasks.addElement(task);
	}

	/**
	 * Saves the list, starts waiting tasks if slots are free and shows section 1.
	 */
	public final void persist() {
		saveTasks(tasks, true);
		scheduleNext(null);
		applyMode(1);
	}

	/**
	 * Starts a download unless it is already running. It opens or creates the file, resetting
	 * doneBytes when new, then attaches a fresh TaskHandler as owner and starts it.
	 */
	private void startTask(Task task) {
		if (task.state == 0) {
			return;
		}

		if (task.fileHandle == null) {
			task.fileHandle = FileHandle.open(new StringBuffer().append(task.folder).append(task.fileName).toString(), 3);
		}

		if (!task.fileHandle.exists()) {
			task.fileHandle.create();
			task.doneBytes = 0;
		}

		TaskHandler handler = new TaskHandler(app, window, this, task);
		task.owner = handler;
		handler.start();
	}

	/**
	 * Copies input to output for a running download until end of stream or until the handler stops
	 * being ready, updating doneBytes, sessionBytes, speed and etaSeconds. From bufferMode 0 a 64
	 * KiB buffer serves one read, and that read's rate sets the size for the rest; a later call
	 * reuses the size chosen before. Any Throwable is rethrown unchanged.
	 */
	public final void transfer(InputStream input, OutputStream output, Task task, TaskHandler handler) {
		try {
			byte[] buffer = null;
			long sampleStart = 0L;
			// a non-positive mode means the buffer still has to be (re)allocated
			bufferMode = (byte) -bufferMode;
			long lastUpdate = System.currentTimeMillis();
			int sampled = 0;
			long now = 0L;
			boolean pendingUpdate = true;

			while (true) {
				// Trace from bufferMode 0: allocate 64 KiB and keep 0; after the first read the
				// rate sets -1, -2 or -3; the next pass allocates 4, 64 or 128 KiB and flips the
				// mode positive. If no buffer exists after a failed allocation, 4 KiB with mode 1
				// is used.
				if (bufferMode <= 0) {
					try {
						if (bufferMode != -2 && bufferMode != 0) {
							if (bufferMode == -3) {
								buffer = new byte[131072];
								bufferMode = (byte) -bufferMode;
							}
						} else {
							buffer = new byte[65536];
							bufferMode = (byte) -bufferMode;
						}
					} catch (Throwable e) {
					}

					if (buffer == null || bufferMode == -1) {
						buffer = new byte[4096];
						bufferMode = 1;
					}

					sampleStart = System.currentTimeMillis();
				}

				int read;
				if ((read = input.read(buffer)) == -1 || !handler.isReady()) {
					break;
				}

				// pick the buffer size from the speed of the first read
				if (bufferMode == 0) {
					sampleStart = Math.max(System.currentTimeMillis() - sampleStart, 1L);
					int rate;
					// The rate is bytes per millisecond of the first read: 40000 bytes in 500 ms
					// gives 80, which is 65 or more, so 128 KiB is chosen; below 33 gives 4 KiB.
					if ((rate = (int) (read / sampleStart)) < 33) {
						bufferMode = -1;
					} else if (rate < 65) {
						bufferMode = -2;
					} else {
						bufferMode = -3;
					}
				}

				output.write(buffer, 0, read);
				task.doneBytes += read;
				task.sessionBytes += read;
				sampled += read;

				long elapsed;
				// Speed is refreshed when 300 ms or more have passed, as bytes per millisecond
				// over that window.
				if ((elapsed = (now = System.currentTimeMillis()) - lastUpdate) > 300L) {
					task.speed = sampled / (int) elapsed;
					lastUpdate += elapsed;
					sampled = 0;

					if (task.totalBytes > 0 && task.doneBytes > 0 && task.speed > 0) {
						// Remaining bytes divided by bytes per second: 5,000,000 left at speed 50
						// gives 100 seconds.
						task.etaSeconds = (task.totalBytes - task.doneBytes) / (task.speed * 1000);
					}

					// The window speed is replaced by the session average when it falls below it,
					// or when it exceeds it by more than twice the buffer size in KiB, which is
					// 128 for a 64 KiB buffer.
					int average = (int) (task.sessionBytes / (now - task.startTime));
					if (task.speed < average || task.speed > average + (buffer.length << 1 >> 10)) {
						task.speed = average;
					}

					notifyUpdate();
					pendingUpdate = false;
				}

				long sinceStart = System.currentTimeMillis() - task.startTime;
				// After 30 seconds, a download of at least 10 MiB running below 50 bytes per
				// millisecond shows a notice, at most once while flag 32 stays set.
				// Resources.disabled counts these notices up to 5, and addNewTask sets it to 5 to
				// stop them.
				if (sinceStart >= 30000L && !IoUtils.hasFlag(stateFlags, 32) && Resources.disabled < 5
						&& task.totalBytes >= 10485760 && task.speed < 50) {
					stateFlags = (byte) IoUtils.setFlag(stateFlags, 32);
					Resources.disabled++;
					app.showNotice(Strings.get(638));
					Resources.save();
					pendingUpdate = true;
				}
			}

			// If no speed update followed the start or the notice, the final speed is set to the
			// session average and the page refreshed.
			if (pendingUpdate) {
				task.speed = (int) (task.sessionBytes / (now - task.startTime));
				notifyUpdate();
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Bumps the selected page's revision and requests both repaints, but only while
	 * app.overlayState is 0.
	 */
	public final void notifyUpdate() {
		if (app.overlayState == 0 && window != null) {
			window.getSelectedResolved().revision++;
			window.requestFullRepaint();
			window.requestLightRepaint();
		}
	}
	
	/**
	 * Rebuilds the options menu for the current section, reusing one MenuView; every variant ends
	 * with the exit action 99.
	 */
	private final void buildMenu() {
		if (optionsMenu == null) {
			optionsMenu = new MenuView(10, -122, app);
		} else {
			optionsMenu.clear();
		}

		switch (viewMode) {
		case 0:
			optionsMenu.addItem(Strings.get(4), (byte) 50, null);
			optionsMenu.addItem(Strings.get(589), (byte) 16, null);
			optionsMenu.addItem(Strings.get(378), (byte) 2, null);
			break;

		case 1: {
			MenuItem menuItem = optionsMenu.addItem(Strings.get(380), (byte) 0, null);

			optionsMenu.addItem(Strings.get(573), (byte) 10, menuItem);
			optionsMenu.addItem(Strings.get(574), (byte) 11, menuItem);
			MenuItem retryMenu = optionsMenu.addItem(Strings.get(575), (byte) 0, menuItem);
			optionsMenu.addItem(Strings.get(594), (byte) 32, retryMenu);
			optionsMenu.addItem(Strings.get(272), (byte) 33, retryMenu);
			optionsMenu.addItem(Strings.get(589), (byte) 16, menuItem);
			optionsMenu.addItem(Strings.get(592), (byte) 17, menuItem);
			optionsMenu.addItem(Strings.get(593), (byte) 18, menuItem);
			optionsMenu.addItem(Strings.get(576), (byte) 13, null);
			optionsMenu.addItem(Strings.get(378), (byte) 2, null);
			optionsMenu.addItem(Strings.get(582), (byte) 1, null);
			break;
		}

		case 2: {
			if (DeviceProfile.isNativePlatform()) {
				optionsMenu.addItem(Strings.get(599), (byte) 34, null);
			} else {
				optionsMenu.addItem(Strings.get(596), (byte) 34, null);
			}
			optionsMenu.addItem(Strings.get(526), (byte) 3, null);
			optionsMenu.addItem(Strings.get(576), (byte) 13, null);
			MenuItem retryMenu = optionsMenu.addItem(Strings.get(575), (byte) 0, null);
			optionsMenu.addItem(Strings.get(594), (byte) 32, retryMenu);
			optionsMenu.addItem(Strings.get(272), (byte) 33, retryMenu);
			optionsMenu.addItem(Strings.get(582), (byte) 1, null);
			optionsMenu.addItem(Strings.get(378), (byte) 2, null);
			optionsMenu.addItem(Strings.get(19), (byte) 14, null);
			break;
		}

		case 3:
			optionsMenu.addItem(Strings.get(387), (byte) 4, null);
			optionsMenu.addItem(Strings.get(629), (byte) 5, null);
			optionsMenu.addItem(Strings.get(626), (byte) 20, null);
			optionsMenu.addItem(Strings.get(625), (byte) 6, null);
			optionsMenu.addItem(Strings.get(627), (byte) -99, null);
			optionsMenu.addItem(Strings.get(576), (byte) 13, null);
			break;

		default:
			break;
		}

		optionsMenu.addItem(Strings.get(538), (byte) 99, null);
	}

	/**
	 * Reads the total from a Content-Range value: bytes 0-99/1234 gives 1234. Null gives 0; no
	 * slash, a trailing slash, or a non-numeric total such as * gives -1.
	 */
	public static long parseSize(String contentRange) {
		if (contentRange == null) {
			return 0L;
		} 

		long length = -1L;

		try {
			int lastPos;
			if ((lastPos = contentRange.indexOf('/')) != -1 && lastPos != contentRange.length() - 1) {
				length = Long.parseLong(contentRange.substring(lastPos + 1, contentRange.length()));
			}
		} catch (Exception e) {
		}
		return length;
	}
	
	/**
	 * Takes the file name from a Content-Disposition value that contains both attachment and
	 * filename=. Quoted values end at the matching quote and unquoted ones at the next semicolon,
	 * so filename="a b.txt"; x=1 gives a b.txt and filename=report.pdf; size=3 gives report.pdf.
	 * Directory parts are cut after the last slash or backslash, and . or .. become empty. Empty
	 * input returns an empty string; a missing keyword returns null.
	 */
	public static String parseFileName(String contentDisposition) {
		if (IoUtils.isEmpty(contentDisposition)) {
			return "";
		} 
		
		String fileName = null;
		String lowerDisposition;
		int pos;
		
		if ((lowerDisposition = contentDisposition.toLowerCase()).indexOf("attachment") != -1
				&& (pos = lowerDisposition.indexOf("filename=")) != -1) { 
			String rest = contentDisposition.substring(pos + 9, contentDisposition.length()).trim(); 
			StringBuffer nameBuffer;
			// the value ends at its closing quote, or unquoted at the next parameter
			int end = rest.startsWith("\"") || rest.startsWith("'") ? rest.indexOf(rest.charAt(0), 1) + 1 : rest.indexOf(';');
			if (end > 0) {
				rest = rest.substring(0, end);
			}
			
			// An unterminated quote leaves end at 0, so the whole rest is kept and only its
			// opening quote is removed here.
			if ((nameBuffer = new StringBuffer(rest.trim())).length() > 0 && (nameBuffer.charAt(0) == '"' || nameBuffer.charAt(0) == '\'')) {
				nameBuffer.deleteCharAt(0);
			}
			if (nameBuffer.length() > 0 && (nameBuffer.charAt(nameBuffer.length() - 1) == '"' || nameBuffer.charAt(nameBuffer.length() - 1) == '\'')) {
				nameBuffer.deleteCharAt(nameBuffer.length() - 1);
			}
					
			fileName = nameBuffer.toString(); 
			nameBuffer.setLength(0);  

			int cut = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
			if (cut >= 0) {
				fileName = fileName.substring(cut + 1);
			}
			if (fileName.equals(".") || fileName.equals("..")) {
				fileName = "";
			}
		}
		
		return fileName;
	}
	
	/**
	 * Renames a task's file to a unique form of fileName in its folder, and does nothing when the
	 * names already match. A generated name starting with unknow_file_ aborts. After an exception
	 * it calls FileHandle.delete on the requested name and tries once more.
	 */
	public static void renameFile(Task task, String fileName) {
		if (task != null && !task.fileName.equals(fileName)) {
			int tryCount = 0;
			
			while (++tryCount <= 2) { 
				try {
					String uniqueFileName; 
					if ((uniqueFileName = FileHandle.uniqueName(task.folder, fileName, false, true, null))
							.startsWith("unknow_file_")) {
						return; 
					}
					
					if (task.fileHandle != null) {
						task.fileHandle.rename(uniqueFileName);
					}
					
					task.fileName = uniqueFileName;
					if (task.fileHandle != null && !task.fileHandle.exists()) {
						task.fileHandle.create(); 
					}
					return;
				} catch (Exception ie) {
					FileHandle.delete(fileName); 
				}
			}
		}
	}
	
	/**
	 * True when any task is in state 0, the state scheduleNext counts as running.
	 */
	public static boolean hasActiveTask() {
		for (int m = 0; m < tasks.size(); m++) {
			if (((Task) tasks.elementAt(m)).state == 0) {
				return true;
			}
		}

		return false;
	}

	public final String queueUpload(String url) {
		if (url != null && url.length() > 0) {
			this.uploadQueued = 1;
		}

		String session = new StringBuffer().append(Long.toString(System.currentTimeMillis()))
				.append(this.pendingUploads.size()).toString();

		String[] pending;
		(pending = new String[2])[0] = session;
		pending[1] = url;

		this.pendingUploads.addElement(pending);

		StringBuffer b;
		(b = new StringBuffer(20)).append("file|upload://");
		b.append(serialNumber).append(':');
		b.append(session).append(':');
		b.append('0');

		return b.toString();
	}
	
	/**
	 * Writes data to a new file and shows a success notice. An existing file is left untouched and
	 * a different notice is shown; any error shows a failure. The finally block closes stream and
	 * file once more on every path.
	 */
	public final void writeFile(String path, String filename, final byte[] data) {
		FileHandle f = null; 
		OutputStream os = null;
		try {
			if (!(f = FileHandle.open(new StringBuffer().append(path).append(filename).toString(), 3)).exists()) {
				f.create();
				(os = f.openOutput()).write(data); 
				os.close();
				f.close(); 
				super.app.showNotice(Strings.get(87));
				super.app.refreshScreen();
				return;
			}

			super.app.showNotice(Strings.get(547));
		} catch (Exception ae) { 
			super.app.showFailure();
		} finally {
			IoUtils.close(os);
			if (f != null) {
				f.close();
			}
		}
	}
	
	/**
	 * Saves a page body into a new file through a DataOutputStream over a ChunkedOutputStream,
	 * calling finish before the success notice. An existing file is not overwritten.
	 */
	public final void saveBody(String path, String filename, Widget body) { 
		FileHandle fh = null;
		OutputStream os = null;
		DataOutputStream dos = null; 
		ChunkedOutputStream cns = null;
		
		try {
			if (!(fh = FileHandle.open(new StringBuffer().append(path).append(filename.trim()).toString(), 3)).exists()) {
				fh.create();
				
				super.app.refreshScreen();
				os = fh.openOutput();
				cns = new ChunkedOutputStream(os); 
				dos = new DataOutputStream(cns); 
				body.save(dos);

				cns.finish();
				super.app.showNotice(Strings.get(570)); 
			} else {
				super.app.showNotice(Strings.get(547));
			}
		} catch (Exception ae) {
			super.app.showFailure();
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e) {
				}
			}
			
			if (cns != null) {
				try {
					cns.close();
				} catch (IOException e) {
				}
			}
			
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
			
			if (fh != null) {
				fh.close();
			}
		}
	}

	/**
	 * Sets a task's state and repaints. Finishing (state 2) moves the task to the front and trims
	 * finished tasks to 50, removing from the back, where the older finished ones sit.
	 */
	public final void setTaskState(Task task, byte state) {
		task.state = state;
		if (task.state == 2) {
			tasks.removeElement(task);
			tasks.insertElementAt(task, 0);
			// With 52 finished tasks, the loop removes the two finished tasks nearest the end.
			int finishedCount = countDone();
			// keep at most 50 finished tasks: the oldest, at the end, go
			for (int o = tasks.size() - 1; finishedCount > 50 && o >= 0; o--) {
				if (((Task) tasks.elementAt(o)).state == 2) {
					tasks.removeElementAt(o);
					finishedCount--;
				}
			}
		}

		notifyUpdate();
	}
	
	/**
	 * Starts downloads while fewer than two run. It scans tasks, returning as soon as two are
	 * running, and remembers the positions of the first two waiting (-1) tasks. A given task is
	 * started only if it is waiting; with null, remembered tasks are started up to the number of
	 * free slots. A start that throws marks that task state 3.
	 */
	private synchronized void scheduleNext(Task specifiedTask) {
		int activeCount = 0;
		int[] pendingIndices = new int[2];

		for (int k = 0; k < 2; k++) {
			pendingIndices[k] = -1;
		}

		int count = 0;
		Task tmpTask = null;

		// at most two downloads run at the same time
		for (int o = 0; o < tasks.size(); o++) {
			if ((tmpTask = (Task) tasks.elementAt(o)).state == 0) {
				activeCount++;
			} else if (tmpTask.state == -1 && count < 2) {
				pendingIndices[count++] = o;
			}

			if (activeCount >= 2) {
				return;
			}
		}

		if (specifiedTask != null) {
			if (specifiedTask.state == -1) {
				try {
					startTask(specifiedTask);
					return;
				} catch (Exception ae) {
					specifiedTask.state = 3;
					return;
				}
			}
		} else {
			// With one task running only the first remembered task starts; with none running, both
			// do.
			for (int m = 0; m < 2 - activeCount; m++) {
				try {
					if (pendingIndices[m] >= 0 && (tmpTask = (Task) tasks.elementAt(pendingIndices[m])).state == -1) {
						startTask((Task) tasks.elementAt(pendingIndices[m]));
					}
				} catch (Exception ae) {
					tmpTask.state = 3;
				}
				
				tmpTask = null;
			}
		}
	}

	public static String getTaskFileName(Task task) {
		if (task == null) {
			return "";
		}

		return task.fileName;
	}
	
	public final String getSelectedFileName() {
		Task task;
		if ((task = getSelectedTask()) == null) {
			return "";
		}

		return task.fileName;
	}
	
	/**
	 * Checks the given task, or the selected one when null, for the .uct extension.
	 */
	public final boolean isUctTask(Task task) {
		if (task == null) {
			task = getSelectedTask();
		}

		if (task == null) {
			return false;
		}

		return isUctFile(task.fileName);
	}
	
	private static boolean isUctFile(String fileName) {
		if (fileName == null) {
			return false;
		}

		String extension;
		if (IoUtils.isNotEmpty(extension = FileHandle.getExtension(fileName)) && extension.toLowerCase().equals(".uct")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Reads a file through IoUtils.readAll. Any error yields null, and stream and handle are
	 * closed either way.
	 */
	public static byte[] readFileBytes(String path) {
		FileHandle fh = null;
		InputStream is = null;
		byte[] data = null;
		
		try {
			data = IoUtils.readAll(is = (fh = FileHandle.open(path, 3)).openInput(), -1, 2048);
		} catch (Exception e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ie) {
				}
			}

			if (fh != null) {
				fh.close();
			}
		}

		return data;
	}
	
	public final void openFile(Task task) {
		if (task == null) {
			return;
		}

		openUrl(new StringBuffer().append(task.folder).append(task.fileName).toString(), (FileBrowser) null);
	}
	
	/**
	 * Opens a local path by extension. .uct data goes to Resources.install, and a non-negative
	 * result to app.installed; .uhtml opens in the app's HTML view. Other files go to the platform
	 * content handler, and only on the native platform.
	 */
	public final void openUrl(String urlString, FileBrowser browser) {
		if (IoUtils.isEmpty(urlString)) {
			return;
		}

		if (isUctFile(urlString)) {
			int installed;
			if (urlString != null && (installed = Resources.install(readFileBytes(urlString), urlString)) >= 0) {
				app.installed(installed);
			}
			return;
		}

		if (FileHandle.getExtension(urlString).equals(".uhtml")) {
			if (browser != null) {
				browser.rememberDirectory();
			}
			app.showHtml(urlString);
			return;
		}

		if (DeviceProfile.isNativePlatform()) {
			if (DeviceProfile.supportsExternalOpen()) {
				ZUCContentHandler.b(urlString);
				return;
			}

			if (DeviceProfile.isSubPlatform3()) {
				ZUCContentHandler.a(urlString);
			}
		}
	}
	
	/**
	 * True when the selected entry is a task row, type 55.
	 */
	public final boolean isCurrentMarked() {
		byte[] pageInstruction;
		if ((pageInstruction = currentPageData()) != null && pageInstruction[0] == 55) {
			return true;
		}
		return false;
	}
	
	public static boolean hasTasksOfKind(int state) {
		for (int o = 0; o < tasks.size(); o++) {
			Task task;
			if ((task = (Task) tasks.elementAt(o)) != null && state == 1 && task.state != 2
					|| state == 2 && task.state == 2) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reports flag 1, which gates the server section.
	 */
	public static boolean isFlagSet() {
		return IoUtils.hasFlag(stateFlags, 1);
	}

	/**
	 * Adds a server task from an ext:dwo_new: URL. Its payload is split on '|' into subtype, URL,
	 * name, size, cookie and referer, with URL, cookie and referer URL-decoded. The task goes into
	 * newTasks, pendingList and the front of tasks, and a type 2 request with state 9 is queued.
	 * Setting Resources.disabled to 5 turns off the slow-download notice in transfer.
	 */
	public final void addNewTask(String request) {
		initQueue();

		lastActionTime = System.currentTimeMillis();

		Task task;
		(task = new Task()).id = ++idCounter;

		String[] result = IoUtils.split(
				request.substring(request.indexOf("ext:dwo_new:") + "ext:dwo_new:".length()), "|");

		task.setKind(IoUtils.parseInt(result[0]));
		task.url = decodeText(result[1]);
		task.name = result[2];
		task.totalBytes = IoUtils.parseInt(result[3]);
		task.cookie = decodeText(result[4]);
		task.referer = decodeText(result[5]);
		task.kind = 1;

		newTasks.addElement(task);
		pendingList.addElement(task);
		tasks.insertElementAt(task, 0);

		enqueue(task, (byte) 2, (byte) 9);
		Resources.disabled = 5;
		Resources.save();
	}

	/**
	 * UTF-8 URL decoding that returns the input unchanged when decoding throws.
	 */
	private static String decodeText(String str) {
		try {
			return UrlParser.decode(str, "UTF-8");
		} catch (Exception e) {
			return str;
		}
	}
	
	/**
	 * Stores the flag in byte 2 of the owner's byte array and queues a type 3 request with state
	 * 11; buildRequestPart sends that byte for type 3.
	 */
	private void lastSetSpecial(Task task, boolean special) {
		lastActionTime = System.currentTimeMillis();
		if (task == null) {
			return;
		}
		((byte[]) ((Object[]) task.owner)[1])[2] = (byte) (special ? 1 : 0);
		enqueue(null, (byte) 3, (byte) 11);
	}
	
	/**
	 * Starts the request thread if needed. When nothing is queued, it also queues a sync (type 1,
	 * state 5) on a throw-away task with a fresh id.
	 */
	private void ensureQueueThread() {
		initQueue();
		
		if (requests.size() == 0) {
			Task task;
			(task = new Task()).id = ++idCounter;
			
			enqueue(task, (byte) 1, (byte) 5);
		}
	}
	
	/**
	 * Queues a request. The task, or the selected one when null, gets the type in byte 0 of its
	 * owner's byte array and the given display state, then joins requests and wakes runQueue.
	 */
	private void enqueue(Task task, byte type, byte state) {
		Task source;
		((byte[]) ((Object[]) (source = task == null ? getSelectedTask() : task).owner)[1])[0] = type;
		source.state = state;
		
		synchronized (requests) {
			requests.addElement(source);
			requests.notifyAll();
		}
	}
	
	/**
	 * Body of the request thread. While flag 2 is set it waits for requests, posts up to ten at a
	 * time and parses the answer. Each post is tried up to three times and counts only with status
	 * 200 and content type application/octet-stream. A request leaves the queue when parseResponse
	 * removes it, when three posts fail, or once it has been sent three times. When flag 2 is
	 * cleared, server tasks leave the list and the session fields are reset.
	 */
	public final void runQueue() {
		while (IoUtils.hasFlag(stateFlags, 2)) {
			try {
				int pendingCount;
				synchronized (requests) {
					if (requests.size() == 0) {
						requests.wait();
					}
					pendingCount = requests.size();
				}

				if (!IoUtils.hasFlag(stateFlags, 2)) {
					break;
				}

				// flag 4 marks the network as busy
				stateFlags = (byte) IoUtils.setFlag(stateFlags, 4);

				// Rebuilds section 3 with the busy flag set so its header shows the in-flight
				// image; the finally block rebuilds again after clearing the flag.
				checkMode();

				byte count = 0;
				HttpConnection httpConnection = null; 
				OutputStream os = null; 
				InputBuffer source = null; 
				DataInputStream in = null; 

				// at most 10 requests per post
				int c = pendingCount > 10 ? 10 : pendingCount;
				byte[] requestBody = buildRequestBody(c);

				while (count < 3) {
					try {
						String[] url = UrlParser.parseUrl(NaviCache.uclxServerUrl); 

						(httpConnection = TaskHandler.openConnection("http://", url[0], url[1])).setRequestMethod("POST");
						httpConnection.setRequestProperty("Accept-Encoding", "gzip;q=1.0,identity;q=0.8");

						(os = httpConnection.openOutputStream()).write(requestBody);

						int responseCode = httpConnection.getResponseCode();
						String type = httpConnection.getHeaderField("Content-Type");

						if (responseCode == 200 && "application/octet-stream".equals(type)) {
							source = TaskHandler.openResponse(httpConnection, new int[1]); 
							in = new DataInputStream(source);

							parseResponse(in);
							break;
						}

						count++;
					} catch (Exception ie) { 
						count++;
					} finally {
						IoUtils.close(source); 
						IoUtils.close((InputStream) in); 
						IoUtils.close(os); 
						IoUtils.close(httpConnection); 
					}
				}
				
				// After three failed posts, the batch's requests are dropped with state 10 and the
				// token is cleared. Flag 16 is set only if no exchange ever succeeded (flag 8).
				if (count >= 3) {
					for (int m = c - 1; m >= 0; m--) {
						Task task = (Task) requests.elementAt(m);
						requests.removeElementAt(m);
						task.state = 10;
					}
					token = null;
					if (!IoUtils.hasFlag(stateFlags, 8)) {
						stateFlags = (byte) IoUtils.setFlag(stateFlags, 16);
					}
				} else {
					// A parsed answer marks success (8) and clears the failure flag (16).
					stateFlags = (byte) IoUtils.clearFlag(stateFlags = (byte) IoUtils.setFlag(stateFlags, 8), 16);
				}

				int size;
				if ((size = requests.size()) > 0) {
					// buildRequestBody raises a request's count each time it is sent, so a request
					// sent three times without removal is dropped here.
					for (int m = size - 1; m >= 0; m--) {
						if (((Task) requests.elementAt(m)).getRetryCount() >= 3) {
							requests.removeElementAt(m);
						}
					}
				}
			} catch (Exception e) {
			} finally {
				stateFlags = (byte) IoUtils.clearFlag(stateFlags, 4);
				checkMode();
			}
		}

		clearItems(tasks);

		token = null;
		userId = null;
		netdiskPath = null;
		netdiskName = null;

		pendingList = null;

		newTasks = null;
		requests = null;	
	}
	
	/**
	 * Builds a post body: a 16-byte header of four tag bytes, bytes 2 and 1, and ten zeros.
	 * Codec.encode of a node tree follows, chaining one part for each of the first size requests.
	 * Each included request has its retry count raised. Any Throwable, such as running out of
	 * memory, yields null.
	 */
	private byte[] buildRequestBody(int size) {
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream;

			(dataOutputStream = new DataOutputStream(byteArrayOutputStream)).write(IoUtils.toBytes("UCLX"));
			dataOutputStream.writeByte(2);
			dataOutputStream.writeByte(1);
			dataOutputStream.write(new byte[10]);

			byte[] data = byteArrayOutputStream.toByteArray();
			IoUtils.close(byteArrayOutputStream);
			IoUtils.close(dataOutputStream);

			ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();
			DataOutputStream bodyOut = new DataOutputStream(bodyStream);

			MenuItem rootNode = null;
			try {
				Task task = (Task) requests.elementAt(0);
				task.setRetryCount(task.getRetryCount() + 1);

				MenuItem firstPart;
				rootNode = NaviCache.buildReportNode(firstPart = buildRequestPart(task));

				MenuItem lastPart = firstPart;
				for (int m = 1; m < size; m++) {
					Task next = (Task) requests.elementAt(m);
					next.setRetryCount(next.getRetryCount() + 1);

					MenuItem part = buildRequestPart(next);
					lastPart.next = part;
					lastPart = part;
				}

				NodeSerializer.write(bodyOut, rootNode);
			} catch (IOException ie) {
			} finally {
				IoUtils.releaseNode(rootNode);
			}

			byte[] compressedData = Codec.encode(bodyStream.toByteArray());
			IoUtils.close(bodyStream);
			IoUtils.close(bodyOut);

			return IoUtils.concat(data, compressedData);
		} catch (Throwable oom) {
			return null;
		}
	}
	
	/**
	 * Maps a request's type, set by enqueue, to a node. Type 1 is a sync with token, user id and
	 * sync counter; 2 a new task with its details; 3 the byte flag with the key; 4 and 5 key-only
	 * requests built by different NaviCache methods; 6 the key with the task name, as
	 * applyFileName queues it. Other types give null.
	 */
	private MenuItem buildRequestPart(Task task) {
		if (task != null) {
			switch ((byte) task.getType()) {
			case 1:
				return NaviCache.buildPageItem(String.valueOf(task.id), token, userId, syncCounter);
			case 2:
				return NaviCache.buildTaskNode(String.valueOf(task.id), IoUtils.toBytes(task.url),
						IoUtils.toBytes(task.cookie), IoUtils.toBytes(task.referer),
						IoUtils.toBytes(task.name), task.totalBytes, task.getSubType());
			case 3:
				return NaviCache.buildSharePage(String.valueOf(task.id), task.getKey(),
						((byte[]) ((Object[]) task.owner)[1])[2]);
			case 4:
				return NaviCache.buildFullInfo(String.valueOf(task.id), task.getKey());
			case 5:
				return NaviCache.buildDeviceInfo(String.valueOf(task.id), task.getKey());
			case 6:
				return NaviCache.buildCheckPage(String.valueOf(task.id), task.getKey(), IoUtils.toBytes(task.name));
			default:
				break;
			}
		}
		
		return null;
	}
	
	/**
	 * Parses a server answer. The header must repeat the four-byte tag, ignoring case, and have 1
	 * as its second byte. For versions 1 and 2 the remaining bytes are read whole, and a window
	 * starting at byte 8 or 2 is parsed, chosen by IoUtils.findOffset. Child 0 of the tree carries
	 * the user id, the server task list, a label pair and the token; child 1 is a chain of
	 * per-request reports. Any exception stops parsing where it is.
	 */
	private void parseResponse(DataInputStream dis) {
		ByteArrayOutputStream baos = null;
		ByteArrayInputStream uncompressed = null;

		try {
			byte[] magic = new byte[4];
			dis.read(magic);
			if (!new String(magic).toUpperCase().equals("UCLX")) {
				return;
			}

			byte version = dis.readByte();
			if (dis.readByte() != 1) {
				return;
			}
			dis.skip(10L);

			if (version == 2 || version == 1) {
				baos = new ByteArrayOutputStream();

				int value;
				while ((value = dis.read()) >= 0) {
					baos.write(value);
				}

				byte[] body;
				int offset;
				int start = (offset = IoUtils.findOffset(body = baos.toByteArray())) == 10 ? 8 : 2;
				uncompressed = new ByteArrayInputStream(body, start, body.length - offset);
				dis = new DataInputStream(uncompressed);
			}

			MenuItem root = NaviCache.createRoot();
			NodeSerializer.read(dis, root);

			MenuItem syncNode;
			// pendingList is emptied before the listed tasks are added when the list node's state
			// is 0, or when it is -1 and no user id came back.
			if ((syncNode = NodeSerializer.getChild(root, 0)).state == 0) {
				userId = stringValue(NodeSerializer.getChild(syncNode, 1));

				MenuItem items;
				if ((items = NodeSerializer.getChild(syncNode, 0)).state == 0 || items.state == -1 && IoUtils.isEmpty(userId)) {
					pendingList.removeAllElements();
				}

				for (; items != null && items.state == 0; items = items.next) {
					MenuItem item = items;
					Task task;
					(task = new Task()).id = ++idCounter;
					task.kind = 1;

					MenuItem keyNode;
					Task parsed;
					if ((keyNode = NodeSerializer.getChild(item, 0)) != null && keyNode.value != null) {
						String key = (String) keyNode.value;
						((Object[]) task.owner)[3] = key;

						MenuItem statusItem = NodeSerializer.getChild(item, 1);
						// A listed task's server status is stored plus 4, so status 0 becomes
						// display state 4; the task gets a fresh local id on each parse.
						task.state = statusItem != null && statusItem.value != null
								? (byte) (((Integer) statusItem.value).intValue() + 4)
								: (byte) 4;

						MenuItem progressItemNode;
						if ((progressItemNode = NodeSerializer.getChild(item, 2)) != null && progressItemNode.value != null) {
							byte progressItem = ((Integer) progressItemNode.value).byteValue();
							((byte[]) ((Object[]) task.owner)[1])[3] = progressItem;
						}

						String name = decodedValue(NodeSerializer.getChild(item, 3), null);
						((Object[]) task.owner)[2] = name;

						task.url = decodedValue(NodeSerializer.getChild(item, 4), null);
						task.cookie = decodedValue(NodeSerializer.getChild(item, 5), null);
						task.referer = decodedValue(NodeSerializer.getChild(item, 6), null);
						task.name = decodedValue(NodeSerializer.getChild(item, 7), null);
						task.totalBytes = intValue(NodeSerializer.getChild(item, 8), 0);
						task.startTime = intValue(NodeSerializer.getChild(item, 9), 0);
						task.etaSeconds = intValue(NodeSerializer.getChild(item, 10), 0);

						task.setKind((byte) intValue(NodeSerializer.getChild(item, 11), task.getSubType()));

						int percent = intValue(NodeSerializer.getChild(item, 12), 0);
						((int[]) ((Object[]) task.owner)[0])[0] = percent;
						parsed = task;
					} else {
						parsed = null;
					}

					if (parsed != null) {
						pendingList.addElement(parsed);
					}
				}

				this.token = stringValue(NodeSerializer.getChild(syncNode, 3));

				MenuItem labelNode;
				// Label fields keep their old values when a child is missing. Without a label node
				// they are cleared only if no token came back.
				if ((labelNode = NodeSerializer.getChild(syncNode, 2)).state == 0) {
					this.netdiskPath = decodedValue(NodeSerializer.getChild(labelNode, 0), this.netdiskPath);
					this.netdiskName = decodedValue(NodeSerializer.getChild(labelNode, 1), this.netdiskName);
				} else if (IoUtils.isEmpty(this.token)) {
					this.netdiskPath = null;
					this.netdiskName = null;
				}
			}

			for (MenuItem reportNode = NodeSerializer.getChild(root, 1); reportNode != null
					&& reportNode.state == 0; reportNode = reportNode.next) {
				int rc;
				// Report code 2 removes all server tasks, clears flag 1 and takes the link folder;
				// any other code sets flag 1.
				if ((rc = ((Integer) NodeSerializer.getChild(reportNode, 1).value).intValue()) == 2) {
					clearItems(tasks);
					pendingList.removeAllElements();
					stateFlags = (byte) IoUtils.clearFlag(stateFlags, 1);
					folder = decodedValue(NodeSerializer.getChild(reportNode, 3), folder);
				} else {
					stateFlags = (byte) IoUtils.setFlag(stateFlags, 1);
				}

				String reqid = (String) NodeSerializer.getChild(reportNode, 2).value;

				// Codes 1 and 3 keep the request for another try until its retry count reaches 2;
				// any other code completes it.
				if (rc != 1 && rc != 3) {
					removeById(requests, reqid);
				} else {
					Task task;
					if ((task = findByNumber(requests, reqid)) != null) {
						if (task.getRetryCount() >= 2) {
							removeById(requests, reqid);
						} else {
							task.setRetryCount(task.getRetryCount() + 1);
						}
					}
				}

				switch (rc) {
				case 4:
					AppConfig.current().showNotice(Strings.get(639));
					break;
				case 5:
					AppConfig.current().showNotice(Strings.get(640));
					break;
				case 6:
					AppConfig.current().showNotice(Strings.get(641));
					break;
				case 7:
					AppConfig.current().showNotice(Strings.get(642));
					break;
				default:
					break;
				}

				// Each reported request id is also removed from newTasks.
				removeById(newTasks, reqid);

				syncCounter = intValue(NodeSerializer.getChild(reportNode, 4), syncCounter);
			}

			int size;
			// Local additions still in newTasks are put back at the front of pendingList while
			// flag 1 is set, unless they failed (state 10), in which case they are dropped.
			if ((size = newTasks.size()) > 0) {
				for (int m = size - 1; m >= 0; m--) {
					Task newTask;
					if ((newTask = (Task) newTasks.elementAt(m)).state == 10) {
						newTasks.removeElementAt(m);
					} else if (IoUtils.hasFlag(stateFlags, 1) && pendingList.indexOf(newTask) < 0) {
						pendingList.insertElementAt(newTask, 0);
					}
				}
			}

			int tsize = requests.size();

			// Server tasks with a request pending show that request's display state, matched by
			// key; new-task requests (type 2) are skipped.
			for (int m = 0; m < tsize; m++) {
				Task requestItem;
				Task item;
				if ((requestItem = (Task) requests.elementAt(m)).getType() != 2
						&& (item = findById(pendingList, requestItem.getKey())) != null) {
					item.state = requestItem.state;
				}
			}

			// With flag 1 set, the server entries of tasks are replaced by pendingList. The
			// refresh timer then runs only while some entry is in a state other than 4 or 7.
			if (IoUtils.hasFlag(stateFlags, 1)) {
				clearItems(tasks);
				int pendingCount = pendingList.size();

				boolean running = false;
				for (int n = 0; n < pendingCount; n++) {
					Task item;
					if ((item = (Task) pendingList.elementAt(n)).state != 4 && item.state != 7) {
						running = true;
					}
					tasks.addElement(item);
				}

				if (running) {
					startRefreshTimer(true, true);
				} else {
					stopRefreshTimer();
				}
			}
		} catch (Exception e) {
		} finally {
			IoUtils.close((InputStream) null);
			IoUtils.close(uncompressed);
			IoUtils.close(baos);
		}
	}
	
	/**
	 * Removes server tasks (kind 1), walking backwards so that removals do not skip entries.
	 */
	private static void clearItems(Vector taskGroup) {
		int size;
		
		if (taskGroup != null && (size = taskGroup.size()) > 0) { 
			for (int m = size - 1; m >= 0; m--) {
				if (((Task) taskGroup.elementAt(m)).kind == 1) {
					taskGroup.removeElementAt(m); 
				}
			}
		}
	}
	
	/**
	 * Node value helpers: each returns the default, or null for strings, when the node or its
	 * value is missing.
	 */
	private static String decodedValue(MenuItem item, String defaultValue) {
		if (item != null && item.value != null) {
			return IoUtils.bytesToString((byte[]) item.value);
		}
		return defaultValue;
	}
	
	private static String stringValue(MenuItem item) {
		if (item != null && item.value != null) {
			return (String) item.value;
		}
		return null;
	}
	
	private static int intValue(MenuItem item, int defaultValue) {
		if (item != null && item.value != null) {
			return ((Integer) item.value).intValue();
		}
		return defaultValue;
	}
	
	/**
	 * findById matches on the task key, while findByNumber and removeById match on the numeric id
	 * as text; an empty id matches nothing.
	 */
	private static Task findById(Vector taskGroup, String taskId) {
		if (IoUtils.isEmpty(taskId)) {
			return null;
		}
		
		int size = taskGroup.size();
		
		for (int i = 0; i < size; i++) {
			Task task = (Task) taskGroup.elementAt(i);
			if (taskId.equals(task.getKey())) {
				return task;
			}
		}
		
		return null;
	}
	
	private static Task findByNumber(Vector taskGroup, String taskId) {
		if (IoUtils.isEmpty(taskId)) {
			return null;
		}
		
		int size = taskGroup.size();
		
		for (int m = 0; m < size; m++) {
			Task task = (Task) taskGroup.elementAt(m);
			if (taskId.equals(String.valueOf(task.id))) {
				return task;
			}
		}
		
		return null;
	}
	
	/**
	 * Removes only the first task whose id matches and reports whether one was found.
	 */
	private static boolean removeById(Vector taskGroup, String taskId) {
		if (IoUtils.isEmpty(taskId)) {
			return false;
		}
		
		int size = taskGroup.size();
		
		for (int m = 0; m < size; m++) {
			if (taskId.equals(String.valueOf(((Task) taskGroup.elementAt(m)).id))) {
				taskGroup.removeElementAt(m); 
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Starts a RefreshTask repeating every 10 seconds while section 3 is open, flag 1 is set and
	 * no timer exists. Unless dueNow is set, it also needs a pendingList entry in a state other
	 * than 4 or 7. delay postpones the first run by one period, and starting also counts as
	 * activity for onResume.
	 */
	public final void startRefreshTimer(boolean dueNow, boolean delay) {
		if (viewMode == 3 && IoUtils.hasFlag(stateFlags, 1) && refreshTimer == null) {
			if (!dueNow) {
				int size = pendingList.size();
				int m = 0;
				boolean waitingOk;
				while (true) {
					if (m >= size) {
						waitingOk = false;
						break;
					}
					Task task;
					if ((task = (Task) pendingList.elementAt(m)).state != 4 && task.state != 7) {
						waitingOk = true;
						break;
					}
					m++;
				}

				if (!waitingOk) {
					return;
				}
			}

			refreshTimer = new Timer();
			lastActionTime = System.currentTimeMillis();
			refreshTimer.schedule(new RefreshTask(3, this), delay ? 10000L : 0L, 10000L);
		}
	}
	
	public final void stopRefreshTimer() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}
	
	/**
	 * Creates the three queue vectors together on first use. It starts a request thread (Worker
	 * code 23) when none is alive, setting flag 2 so runQueue keeps looping.
	 */
	private void initQueue() {
		if (requests == null) {
			requests = new Vector();
			newTasks = new Vector();
			pendingList = new Vector();
		}
		
		if (workerThread == null || !workerThread.isAlive()) {
			stateFlags = (byte) IoUtils.setFlag(stateFlags, 2);
			
			workerThread = new Worker(23, this);
			workerThread.start();
		}
	}
	
	/**
	 * On return to the screen, 60 seconds or more without action stops the refresh timer.
	 * Otherwise, unless the selected page is ext:dwsave, the request thread is ensured and a sync
	 * is queued if nothing is pending.
	 */
	public final void onResume() {
		try {
			if (System.currentTimeMillis() - lastActionTime >= 60000L) {
				stopRefreshTimer();
				return;
			}

			if (app.getWindow().getSelectedResolved().url == "ext:dwsave") {
				return;
			}

			ensureQueueThread();
		} catch (Exception ae) {
		}
	}
	
	public final void setModeThree() {
		applyMode(3);
	}
	
	/**
	 * Reads the fn field from the modal form opened by action -99, stores it as the selected
	 * task's name and queues a type 6 request with state 9. Nothing happens without a modal form
	 * or that field.
	 */
	public final void applyFileName() {
		Widget form;
		if ((form = app.getWindow().modalItem) == null) {
			return;
		}
		
		String[][] results = form.interpreter.getValues();
		
		for (int m = 0; m < results[0].length; m++) {
			if ("fn".equals(results[0][m])) { 
				String name = results[1][m]; 

				lastActionTime = System.currentTimeMillis();
				getSelectedTask().name = name;

				enqueue(null, (byte) 6, (byte) 9);
				return;
			}
		}
	}
	
	/**
	 * While section 3 is open, saves the cursor index unless it is on a header, then rebuilds
	 * without queueing more work; the request thread calls this around each exchange.
	 */
	private void checkMode() {
		if (viewMode == 3) {
			Widget widget;
			byte[] pageInstruction;
			if ((pageInstruction = (widget = window.getSelectedResolved()).getCurrentBytes()) != null 
					&& pageInstruction[0] != 56) {
				pendingSelection = widget.targetIndex;  
			}
			
			applyModeAndRefresh(3, false);
		}
	}

	/**
	 * Throws any Throwable without wrapping it. The unchecked cast to T lets checked exceptions
	 * pass through a method that declares none, and the return type lets callers write throw
	 * rethrow(e).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
