package cat.gencat.ctti.canigo.arch.operation.logging.model;

import cat.gencat.ctti.canigo.arch.operation.logging.util.Tailer;

/**
 * The tailer of a topic, how many watch it and when it was last watched.
 */
public class TailerControl {

	/** The tailer of the topic. */
	private final Tailer tailer;

	/** How many watch the topic. */
	private int count;

	/** When the topic was last watched, in milliseconds. */
	private long timemillis;

	/**
	 * Creates the control of a topic.
	 *
	 * @param tailer the tailer of the topic
	 * @param count how many watch the topic
	 * @param timemillis when the topic was last watched
	 */
	public TailerControl(Tailer tailer, int count, long timemillis) {
		this.tailer = tailer;
		this.count = count;
		this.timemillis = timemillis;
	}

	/**
	 * @return the tailer of the topic
	 */
	public Tailer getTailer() {
		return tailer;
	}

	/**
	 * @return how many watch the topic
	 */
	public int getCount() {
		return count;
	}

	/**
	 * @param count how many watch the topic
	 */
	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * @return when the topic was last watched, in milliseconds
	 */
	public long getTimemillis() {
		return timemillis;
	}

	/**
	 * @param timemillis when the topic was last watched, in milliseconds
	 */
	public void setTimemillis(long timemillis) {
		this.timemillis = timemillis;
	}
}
