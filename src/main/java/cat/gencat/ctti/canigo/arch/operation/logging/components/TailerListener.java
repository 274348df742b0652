package cat.gencat.ctti.canigo.arch.operation.logging.components;

import org.apache.commons.io.input.TailerListenerAdapter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessageSendingOperations;

/**
 * Sends each line that a tailer reads to the message topic of the listener.
 */
public class TailerListener extends TailerListenerAdapter {

	/** Prefix of the destination of the lines. */
	private static final String TOPIC_PREFIX = "/topic/";

	/** The operations that send the lines, supplied by the application. */
	@Autowired
	private SimpMessageSendingOperations messagingTemplate;

	/** The topic the lines are sent to. */
	private String topic;

	/**
	 * Sends a line read by the tailer to the topic.
	 *
	 * @param line the line read
	 */
	@Override
	public void handle(String line) {
		messagingTemplate.convertAndSend(TOPIC_PREFIX + topic, line);
	}

	/**
	 * @return the topic the lines are sent to
	 */
	public String getTopic() {
		return topic;
	}

	/**
	 * @param topic the topic the lines are sent to
	 */
	public void setTopic(String topic) {
		this.topic = topic;
	}
}
