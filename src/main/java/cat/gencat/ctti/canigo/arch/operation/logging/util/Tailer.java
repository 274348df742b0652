package cat.gencat.ctti.canigo.arch.operation.logging.util;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.commons.io.input.TailerListener;

/**
 * Follows a file and hands each new line to a listener. The reading is the
 * one of commons-io; this class adds the constructors and the factory methods
 * that start a tailer on a daemon thread.
 */
public class Tailer extends org.apache.commons.io.input.Tailer {

	/** Buffer size used when none is given. */
	private static final int DEFAULT_BUFFER_SIZE = 4096;

	/** The thread that runs the tailer, when create started it. */
	private Thread thread;

	/**
	 * Creates a tailer that reads the file from its start, every second.
	 *
	 * @param file the file to follow
	 * @param listener the listener of the lines read
	 */
	public Tailer(File file, TailerListener listener) {
		super(file, listener);
	}

	/**
	 * Creates a tailer in the default charset.
	 *
	 * @param file the file to follow
	 * @param listener the listener of the lines read
	 * @param delayMillis the delay between checks of the file
	 * @param end true to read from the end of the file
	 * @param reOpen true to close and reopen the file between chunks
	 */
	public Tailer(File file, TailerListener listener, long delayMillis,
			boolean end, boolean reOpen) {
		super(file, listener, delayMillis, end, reOpen);
	}

	/**
	 * Creates a tailer in the given charset that keeps the file open.
	 *
	 * @param file the file to follow
	 * @param charset the charset of the file
	 * @param listener the listener of the lines read
	 * @param delayMillis the delay between checks of the file
	 * @param end true to read from the end of the file
	 */
	public Tailer(File file, Charset charset, TailerListener listener,
			long delayMillis, boolean end) {
		this(file, charset, listener, delayMillis, end, false,
				DEFAULT_BUFFER_SIZE);
	}

	/**
	 * Creates a tailer.
	 *
	 * @param file the file to follow
	 * @param charset the charset of the file
	 * @param listener the listener of the lines read
	 * @param delayMillis the delay between checks of the file
	 * @param end true to read from the end of the file
	 * @param reOpen true to close and reopen the file between chunks
	 * @param bufferSize the size of the read buffer
	 */
	public Tailer(File file, Charset charset, TailerListener listener,
			long delayMillis, boolean end, boolean reOpen, int bufferSize) {
		super(file, charset, listener, delayMillis, end, reOpen, bufferSize);
	}

	/**
	 * Creates a tailer and starts it on a daemon thread.
	 *
	 * @param file the file to follow
	 * @param charset the charset of the file
	 * @param listener the listener of the lines read
	 * @param delayMillis the delay between checks of the file
	 * @param end true to read from the end of the file
	 * @param reOpen true to close and reopen the file between chunks
	 * @param bufferSize the size of the read buffer
	 * @return the started tailer
	 */
	public static Tailer create(File file, Charset charset,
			TailerListener listener, long delayMillis, boolean end,
			boolean reOpen, int bufferSize) {
		return start(new Tailer(file, charset, listener, delayMillis, end,
				reOpen, bufferSize));
	}

	/**
	 * Creates a tailer in the default charset and starts it on a daemon
	 * thread.
	 *
	 * @param file the file to follow
	 * @param listener the listener of the lines read
	 * @param delayMillis the delay between checks of the file
	 * @param end true to read from the end of the file
	 * @param reOpen true to close and reopen the file between chunks
	 * @return the started tailer
	 */
	public static Tailer create(File file, TailerListener listener,
			long delayMillis, boolean end, boolean reOpen) {
		return start(new Tailer(file, listener, delayMillis, end, reOpen));
	}

	/**
	 * Creates a tailer that reads the file from its start and starts it on a
	 * daemon thread.
	 *
	 * @param file the file to follow
	 * @param listener the listener of the lines read
	 * @param delayMillis the delay between checks of the file
	 * @return the started tailer
	 */
	public static Tailer create(File file, TailerListener listener,
			long delayMillis) {
		return create(file, listener, delayMillis, false, false);
	}

	/**
	 * Creates a tailer that reads the file from its start, every second, and
	 * starts it on a daemon thread.
	 *
	 * @param file the file to follow
	 * @param listener the listener of the lines read
	 * @return the started tailer
	 */
	public static Tailer create(File file, TailerListener listener) {
		return start(new Tailer(file, listener));
	}

	/**
	 * Stops the tailer and, called from another thread, waits until the
	 * thread that runs it has ended.
	 */
	@Override
	public void stop() {
		super.stop();
		if (thread != null && thread != Thread.currentThread()) {
			thread.interrupt();
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private static Tailer start(Tailer tailer) {
		tailer.thread = new Thread(tailer);
		tailer.thread.setDaemon(true);
		tailer.thread.start();
		return tailer;
	}
}
