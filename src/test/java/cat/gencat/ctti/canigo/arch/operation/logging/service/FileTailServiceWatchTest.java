/*
 * Tests FileTailService in two ways. The first builds the module's XML context with a messaging
 * template over an in-memory channel, tails a temporary file on one topic twice and checks which
 * appended lines reach the queue. The second puts a map of controls into the service and checks
 * which topics stopExpiredWatches removes.
 */
package cat.gencat.ctti.canigo.arch.operation.logging.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cat.gencat.ctti.canigo.arch.operation.logging.components.TailerListener;
import cat.gencat.ctti.canigo.arch.operation.logging.model.TailerControl;
import cat.gencat.ctti.canigo.arch.operation.logging.util.Tailer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.messaging.Message;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.support.ExecutorSubscribableChannel;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Tests the delivery of the lines of a tailed file through the module's XML,
 * and the expiry of the watches that are not kept.
 */
public class FileTailServiceWatchTest {

	/** topic */
	private static final String TOPIC = "WatchTestTopic";

	/** The messages sent by the module. */
	private final BlockingQueue<Message<?>> received = new LinkedBlockingQueue<Message<?>>();

	/**
	 * Lines appended to a file watched twice, and no line before, arrive in
	 * order until the last watcher stops.
	 */
	@Test
	public void whenLinesAppendedThenSentUntilLastStopWatch()
			throws IOException, InterruptedException {
		ExecutorSubscribableChannel channel = new ExecutorSubscribableChannel();
		// Every message the template sends lands in received, which assertReceived and the final
		// poll read.
		channel.subscribe(received::add);
		File file = Files.createTempFile("tail", ".log").toFile();
		file.deleteOnExit();
		// tailFile starts the tailer at the end of the file, so this line must never be sent; if
		// it were, the first assertReceived would fail.
		append(file, "before the watch");
		try (GenericXmlApplicationContext context = new GenericXmlApplicationContext()) {
			// Registered before refresh, so the autowired messaging operations of the listeners
			// resolve to this template over the test channel.
			context.getBeanFactory().registerSingleton(
					"brokerMessagingTemplate", new SimpMessagingTemplate(channel));
			context.load("classpath:config/canigo-operation-logging.xml");
			context.refresh();
			FileTailService service = context.getBean(FileTailService.class);
			service.tailFile(file, TOPIC);
			// The second call finds the control and raises its count to 2, sharing the one tailer.
			service.tailFile(file, TOPIC);
			// the tailer thread reaches the end of the file
			Thread.sleep(500L);
			append(file, "first");
			// The count drops from 2 to 1, so the tailer keeps running and "second" still arrives.
			service.stopWatch(TOPIC);
			append(file, "second");
			assertReceived("first");
			assertReceived("second");

			service.stopWatch(TOPIC);
			// The call above stopped and removed the tailer; this one finds no control and returns
			// without effect.
			service.stopWatch(TOPIC);
			append(file, "third");
			// The wait is longer than the 1000 ms check delay, so a running tailer would have sent
			// "third".
			assertNull(received.poll(1500L, TimeUnit.MILLISECONDS));
		}
	}

	/**
	 * Topics not kept within the timeout are removed whatever their count.
	 */
	@Test
	public void whenStopExpiredWatchesThenRemoveOnlyExpired() {
		FileTailService service = new FileTailService();
		service.setTimeout(60000L);
		// Twice the timeout ago: now - old is about 120000, above 60000, so these expire unless
		// kept.
		long old = System.currentTimeMillis() - 120000L;
		Map<String, TailerControl> readers = new HashMap<String, TailerControl>();
		// A count of 2 does not save "old" from expiry.
		readers.put("old", control(2, old));
		readers.put("kept", control(1, old));
		readers.put("fresh", control(1, System.currentTimeMillis()));
		ReflectionTestUtils.setField(service, "readers", readers);
		// "kept" gets the current time and survives; "unknown" has no control, so no entry is
		// added.
		service.keepWatch("kept");
		service.keepWatch("unknown");
		service.stopExpiredWatches();
		assertEquals(new HashSet<String>(Arrays.asList("kept", "fresh")),
				readers.keySet());
	}

	private void assertReceived(String line) throws InterruptedException {
		Message<?> message = received.poll(5L, TimeUnit.SECONDS);
		assertEquals("/topic/" + TOPIC,
				SimpMessageHeaderAccessor.getDestination(message.getHeaders()));
		assertEquals(line, message.getPayload());
	}

	private static void append(File file, String line) throws IOException {
		Files.write(file.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.APPEND);
	}

	private static TailerControl control(int count, long timemillis) {
		// The tailer is never started, so its thread is null and stop does not join.
		return new TailerControl(new Tailer(new File("expired.log"),
				new TailerListener()), count, timemillis);
	}
}
