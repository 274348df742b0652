package cat.gencat.ctti.canigo.arch.operation.logging.example;

import cat.gencat.ctti.canigo.arch.operation.logging.service.FileTailService;

import java.io.File;

import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.support.ExecutorSubscribableChannel;

/**
 * Example application: tails a file to a topic and prints each message sent
 * as "destination: line".
 */
public final class LogTailExample {

	private LogTailExample() {
	}

	/**
	 * Runs the example.
	 *
	 * @param args the file to tail, the topic, and optionally how many
	 *            milliseconds to wait before ending
	 * @throws InterruptedException if the wait is interrupted
	 */
	public static void main(String[] args) throws InterruptedException {
		ExecutorSubscribableChannel channel = new ExecutorSubscribableChannel();
		channel.subscribe(message -> System.out.println(
				SimpMessageHeaderAccessor.getDestination(message.getHeaders())
						+ ": " + message.getPayload()));
		try (GenericXmlApplicationContext context = new GenericXmlApplicationContext()) {
			context.getBeanFactory().registerSingleton(
					"brokerMessagingTemplate", new SimpMessagingTemplate(channel));
			context.load("classpath:config/canigo-operation-logging.xml");
			context.refresh();
			context.getBean(FileTailService.class).tailFile(new File(args[0]),
					args[1]);
			if (args.length > 2) {
				Thread.sleep(Long.parseLong(args[2]));
			} else {
				Thread.currentThread().join();
			}
		}
	}
}
