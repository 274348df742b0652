package cat.gencat.ctti.canigo.arch.operation.logging.service;

import cat.gencat.ctti.canigo.arch.operation.logging.components.TailerListener;
import cat.gencat.ctti.canigo.arch.operation.logging.components.TailerListenerFactory;
import cat.gencat.ctti.canigo.arch.operation.logging.model.TailerControl;
import cat.gencat.ctti.canigo.arch.operation.logging.util.Tailer;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Tails files and sends each new line to a topic, one tailer per topic shared
 * by all who watch it.
 */
public class FileTailService {

	/** Delay between checks of a tailed file, in milliseconds. */
	private static final long DELAY_MILLIS = 1000L;

	/** Creates the listeners of the tailers. */
	@Autowired
	private TailerListenerFactory tailerListenerFactory;

	/** The tailer of each topic. */
	private Map<String, TailerControl> readers = new HashMap<String, TailerControl>();

	/** Time after which a watch that is not kept is stopped, in ms. */
	private long timeout = 60000L;

	/**
	 * Sends the lines appended to a file to a topic. A topic already tailed
	 * keeps its tailer and gets one more watcher.
	 *
	 * @param file the file to tail
	 * @param topic the topic the lines are sent to
	 */
	public synchronized void tailFile(File file, String topic) {
		TailerControl control = readers.get(topic);
		if (control == null) {
			TailerListener listener = tailerListenerFactory
					.createTailerListenerFactory();
			listener.setTopic(topic);
			Tailer tailer = Tailer.create(file, listener, DELAY_MILLIS, true,
					false);
			readers.put(topic, new TailerControl(tailer, 1,
					System.currentTimeMillis()));
		} else {
			control.setCount(control.getCount() + 1);
			control.setTimemillis(System.currentTimeMillis());
		}
	}

	/**
	 * Takes one watcher from a topic, and stops its tailer when it was the
	 * last one.
	 *
	 * @param topic the topic no longer watched
	 */
	public synchronized void stopWatch(String topic) {
		TailerControl control = readers.get(topic);
		if (control == null) {
			return;
		}
		if (control.getCount() > 1) {
			control.setCount(control.getCount() - 1);
		} else {
			control.getTailer().stop();
			readers.remove(topic);
		}
	}

	/**
	 * Records that a topic is still watched, so that it does not expire.
	 *
	 * @param topic the topic still watched
	 */
	public synchronized void keepWatch(String topic) {
		TailerControl control = readers.get(topic);
		if (control != null) {
			control.setTimemillis(System.currentTimeMillis());
		}
	}

	/**
	 * Stops the tailers of the topics not watched within the timeout,
	 * whatever their count.
	 */
	public synchronized void stopExpiredWatches() {
		long now = System.currentTimeMillis();
		Iterator<TailerControl> controls = readers.values().iterator();
		while (controls.hasNext()) {
			TailerControl control = controls.next();
			if (now - control.getTimemillis() > timeout) {
				control.getTailer().stop();
				controls.remove();
			}
		}
	}

	/**
	 * @param timeout time after which a watch that is not kept is stopped,
	 *            in milliseconds
	 */
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
}
