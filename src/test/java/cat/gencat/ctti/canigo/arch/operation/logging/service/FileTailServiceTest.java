/*
 * Checks how the topic-keyed tailing service manages its private readers map, which holds one
 * TailerControl per topic. Most tests seed that map by reflection with a prebuilt Tailer, call
 * tailFile, stopWatch or keepWatch, then read the same field back and check its size or entry
 * values. The mocked listener factory is expected to be used only when no entry exists for the
 * topic, which verifyNoMoreInteractions enforces. Tests run in name order, and after each one the
 * tailers left in the map are stopped.
 */
package cat.gencat.ctti.canigo.arch.operation.logging.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import cat.gencat.ctti.canigo.arch.operation.logging.components.TailerListener;
import cat.gencat.ctti.canigo.arch.operation.logging.components.TailerListenerFactory;
import cat.gencat.ctti.canigo.arch.operation.logging.model.TailerControl;
import cat.gencat.ctti.canigo.arch.operation.logging.util.Tailer;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;
import org.mockito.internal.util.reflection.FieldReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * This class represent all the unit test needed to ensure the correct
 * functionality of FileTailService class when tailing files.
 */
@RunWith(SpringRunner.class)
@ContextConfiguration(locations = { "classpath:config/canigo-operation-logging.xml" })
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FileTailServiceTest {

	/** Logger for the class */
	private static final Logger log = LoggerFactory
			.getLogger(FileTailServiceTest.class);

	/** topic */
	private static final String TAIL_TEST_TOPIC = "TailTestTopic";
	// The second and third topics are used only by the multi-topic test, so that the map holds
	// three distinct keys.
	private static final String TAIL_TEST_TOPIC2 = "TailTestTopic2";
	private static final String TAIL_TEST_TOPIC3 = "TailTestTopic3";

	/** Example log file to execute test. */
	private static File logExample;

	/**
	 * Example log file to execute test that is re-opened in during Tailer
	 * runtime.
	 */
	private static File logExampleReOpen;

	/**
	 * The Mock interface of TaskFactory for TailerListener service that will be
	 * used by FileTailService Interface
	 */
	@Mock
	private TailerListenerFactory taskFactory;

	// Mockito builds a real FileTailService and injects the mocked factory into it when initMocks
	// runs. JUnit creates a new test instance per method, so each test starts with its own service
	// and readers map.
	@InjectMocks
	private FileTailService fileTailService;

	// Resolves both sample logs from the test class path once per class. If a resource is missing,
	// getResource returns null and the following getFile call throws NullPointerException.
	@BeforeClass
	public static void settingClassUp() {
		if (log.isDebugEnabled()) {
			log.debug("Init settingClassUp");
		}

		URL resource = FileTailServiceTest.class
				.getResource("/file/example.log1");
		logExample = new File(resource.getFile());

		URL resourceReOpen = FileTailServiceTest.class
				.getResource("/file/example-reopen.log1");
		logExampleReOpen = new File(resourceReOpen.getFile());
	}

	@Before
	public void settingUp() {
		if (log.isDebugEnabled()) {
			log.debug("Init settingUp");
		}
		// This must run before any test body, because both annotated fields stay null until
		// initMocks creates the mock and the injected service.
		MockitoAnnotations.initMocks(this);
		assertNotNull(taskFactory);
		assertNotNull(fileTailService);
	}

	/**
	 * Stops the tailers left in the readers, so that their threads do not
	 * keep polling the files during the later tests.
	 */
	@After
	public void tearingDown() throws NoSuchFieldException {
		// Stops only the tailers the service still holds in its map when the test ends, including
		// entries the test seeded itself.
		for (TailerControl tc : getReaderPrivateField().values()) {
			tc.getTailer().stop();
		}
	}

	/**
	 * Method to test FileTailService, with no Tailer created before
	 */
	@Test
	public void whenTailFileThenAddReader() throws NoSuchFieldException {
		// Records the thread count as a baseline, so the final assertion can require exactly one
		// extra thread after tailFile has run.
		int initialThreads = Thread.activeCount();
		TailerListener sc = new TailerListener();
		sc.setTopic(TAIL_TEST_TOPIC);
		// The stubbed factory hands the service a listener already bound to the test topic, so the
		// test controls which listener is used.
		when(taskFactory.createTailerListenerFactory()).thenReturn(sc);
		fileTailService.tailFile(logExample, TAIL_TEST_TOPIC);
		// The factory must be called exactly once and for nothing else, which shows that an empty
		// map forces creation of a new listener.
		verify(taskFactory, times(1)).createTailerListenerFactory();
		verifyNoMoreInteractions(taskFactory);

		final Map<String, TailerControl> readersPrivateField = getReaderPrivateField();
		assertFalse(readersPrivateField.isEmpty());
		int currentThreads = Thread.activeCount();
		// This expects tailFile to have started exactly one thread for the new tailer. For
		// example, with 5 threads before the call, 6 are required after it.
		assertEquals(initialThreads + 1, currentThreads);
	}

	/**
	 * Method to test FileTailService, when the Topic exists but with
	 * TailerControl created before
	 */
	@Test
	public void whenTailFileThenSetTimeMillis() throws NoSuchFieldException {

		// Seeds an entry for the topic with count 1 and the current time. The factory must then
		// stay untouched and the map must keep a single entry.
		TailerListener sc = new TailerListener();
		sc.setTopic(TAIL_TEST_TOPIC);
		// The Tailer is built with its constructor and never passed to a thread here, so only the
		// service's handling of the map entry is exercised.
		Tailer tailer = new Tailer(logExample, sc);
		TailerControl tc = new TailerControl(tailer, 1,
				System.currentTimeMillis());
		Map<String, TailerControl> readers = new HashMap<String, TailerControl>();
		readers.put(TAIL_TEST_TOPIC, tc);
		setReaderPrivateField(readers);
		fileTailService.tailFile(logExample, TAIL_TEST_TOPIC);
		verifyNoMoreInteractions(taskFactory);

		Map<String, TailerControl> readersPrivateField = getReaderPrivateField();
		assertFalse(readersPrivateField.isEmpty());
		assertEquals(1, readersPrivateField.size());
	}

	@Test
	public void whenTailFileThenReadExampleReOpen() throws NoSuchFieldException {

		TailerListener sc = new TailerListener();
		sc.setTopic(TAIL_TEST_TOPIC);
		// Uses the longest create overload with an explicit UTF-8 charset, a 5000 ms delay, both
		// flags false and a trailing 1, all passed as written.
		Tailer tailer = Tailer.create(logExampleReOpen, StandardCharsets.UTF_8,
				sc, 5000L, false, false, 1);
		// The timestamp is set 100000 ms before now, so the seeded entry is older than one created
		// at call time.
		TailerControl tc = new TailerControl(tailer, 1,
				System.currentTimeMillis() - 100000L);
		Map<String, TailerControl> readers = new HashMap<String, TailerControl>();
		readers.put(TAIL_TEST_TOPIC, tc);
		setReaderPrivateField(readers);
		fileTailService.tailFile(logExampleReOpen, TAIL_TEST_TOPIC);
		verifyNoMoreInteractions(taskFactory);

		Map<String, TailerControl> readersPrivateField = getReaderPrivateField();
		assertFalse(readersPrivateField.isEmpty());
		assertEquals(1, readersPrivateField.size());
	}

	@Test
	public void whenTailFileWithoutCharsetThenReadLogExample()
			throws NoSuchFieldException {

		TailerListener sc = new TailerListener();
		sc.setTopic(TAIL_TEST_TOPIC);
		// Uses the overload without a charset and with a 100 ms delay, while keeping the same
		// old-timestamp setup.
		Tailer tailer = Tailer.create(logExampleReOpen, sc, 100L, false, false);
		TailerControl tc = new TailerControl(tailer, 1,
				System.currentTimeMillis() - 100000L);
		Map<String, TailerControl> readers = new HashMap<String, TailerControl>();
		readers.put(TAIL_TEST_TOPIC, tc);
		setReaderPrivateField(readers);
		fileTailService.tailFile(logExampleReOpen, TAIL_TEST_TOPIC);
		verifyNoMoreInteractions(taskFactory);

		Map<String, TailerControl> readersPrivateField = getReaderPrivateField();
		assertFalse(readersPrivateField.isEmpty());
		assertEquals(1, readersPrivateField.size());
	}

	@Test
	public void whenTailFileWithoutEndThenReadLogExample()
			throws NoSuchFieldException {

		TailerListener sc = new TailerListener();
		sc.setTopic(TAIL_TEST_TOPIC);
		// Uses the three-argument overload, so only the file, the listener and the delay are
		// given.
		Tailer tailer = Tailer.create(logExampleReOpen, sc, 100L);
		TailerControl tc = new TailerControl(tailer, 1,
				System.currentTimeMillis() - 100000L);
		Map<String, TailerControl> readers = new HashMap<String, TailerControl>();
		readers.put(TAIL_TEST_TOPIC, tc);
		setReaderPrivateField(readers);
		fileTailService.tailFile(logExampleReOpen, TAIL_TEST_TOPIC);
		verifyNoMoreInteractions(taskFactory);

		Map<String, TailerControl> readersPrivateField = getReaderPrivateField();
		assertFalse(readersPrivateField.isEmpty());
		assertEquals(1, readersPrivateField.size());
	}

	@Test
	public void whenTailFileWithoutFile() throws NoSuchFieldException {

		TailerListener sc = new TailerListener();
		sc.setTopic(TAIL_TEST_TOPIC);
		// Builds the tailer with a null file and then calls tailFile with a null file. The test
		// requires that the map still holds its one entry and that the factory is not used.
		Tailer tailer = Tailer.create(null, sc, 100L);
		TailerControl tc = new TailerControl(tailer, 1,
				System.currentTimeMillis() - 100000L);
		Map<String, TailerControl> readers = new HashMap<String, TailerControl>();
		readers.put(TAIL_TEST_TOPIC, tc);
		setReaderPrivateField(readers);
		fileTailService.tailFile(null, TAIL_TEST_TOPIC);
		verifyNoMoreInteractions(taskFactory);

		Map<String, TailerControl> readersPrivateField = getReaderPrivateField();
		assertFalse(readersPrivateField.isEmpty());
		assertEquals(1, readersPrivateField.size());
	}

	@Test
	public void whenTailFileWitTailerControl0() throws NoSuchFieldException {

		TailerListener sc = new TailerListener();
		sc.setTopic(TAIL_TEST_TOPIC);
		Tailer tailer = Tailer.create(logExampleReOpen, sc, 100L);
		// Seeds a count of 0 instead of 1. The test expects the entry to survive tailFile with the
		// map still at size 1.
		TailerControl tc = new TailerControl(tailer, 0,
				System.currentTimeMillis() - 100000L);
		Map<String, TailerControl> readers = new HashMap<String, TailerControl>();
		readers.put(TAIL_TEST_TOPIC, tc);
		setReaderPrivateField(readers);
		fileTailService.tailFile(logExampleReOpen, TAIL_TEST_TOPIC);
		verifyNoMoreInteractions(taskFactory);

		Map<String, TailerControl> readersPrivateField = getReaderPrivateField();
		assertFalse(readersPrivateField.isEmpty());
		assertEquals(1, readersPrivateField.size());
	}

	@Test
	public void whenTailFileWithCharsetThenReadLogExample()
			throws NoSuchFieldException {

		TailerListener sc = new TailerListener();
		sc.setTopic(TAIL_TEST_TOPIC);
		Tailer tailer = Tailer.create(logExample, StandardCharsets.UTF_8, sc,
				50000L, false, false, 1);
		// Absolute timestamps of 100000 and 100 ms count from the epoch, so all three entries look
		// far older than the current time.
		TailerControl tc = new TailerControl(tailer, 0, 100000L);

		TailerListener sc2 = new TailerListener();
		sc2.setTopic(TAIL_TEST_TOPIC2);
		Tailer tailer2 = Tailer.create(logExampleReOpen, StandardCharsets.UTF_8,
				sc2, 1L, true, true, 0);
		TailerControl tc2 = new TailerControl(tailer2, 0, 100L);

		TailerListener sc3 = new TailerListener();
		sc3.setTopic(TAIL_TEST_TOPIC3);
		Tailer tailer3 = Tailer.create(logExample, sc3, 1L, false, false);
		TailerControl tc3 = new TailerControl(tailer3, 0, 100L);

		Map<String, TailerControl> readers = new HashMap<String, TailerControl>();
		readers.put(TAIL_TEST_TOPIC, tc);
		readers.put(TAIL_TEST_TOPIC2, tc2);
		readers.put(TAIL_TEST_TOPIC3, tc3);
		setReaderPrivateField(readers);

		// Five calls across the three seeded topics mix the two files. TAIL_TEST_TOPIC and
		// TAIL_TEST_TOPIC2 are each called with both files. Every topic already exists, so the
		// factory must never be used and the map must stay at exactly 3 entries.
		fileTailService.tailFile(logExample, TAIL_TEST_TOPIC);
		fileTailService.tailFile(logExample, TAIL_TEST_TOPIC2);
		fileTailService.tailFile(logExampleReOpen, TAIL_TEST_TOPIC);
		fileTailService.tailFile(logExampleReOpen, TAIL_TEST_TOPIC2);
		fileTailService.tailFile(logExample, TAIL_TEST_TOPIC3);
		verifyNoMoreInteractions(taskFactory);

		Map<String, TailerControl> readersPrivateField = getReaderPrivateField();
		assertFalse(readersPrivateField.isEmpty());
		assertEquals(3, readersPrivateField.size());
	}

	/**
	 * Method to test FileTailService.stopWatch, when the Topic exists with
	 * TailerControl created before
	 */
	@Test
	public void whenStopWatchThenRemoveReader() throws NoSuchFieldException {

		TailerListener sc = new TailerListener();
		sc.setTopic(TAIL_TEST_TOPIC);
		Tailer tailer = Tailer.create(logExample, sc);
		TailerControl tc = new TailerControl(tailer, 1,
				System.currentTimeMillis());
		Map<String, TailerControl> readers = new HashMap<String, TailerControl>();
		readers.put(TAIL_TEST_TOPIC, tc);
		setReaderPrivateField(readers);
		// With a count of 1, a single stopWatch call is expected to remove the topic's entry,
		// which leaves the map empty.
		fileTailService.stopWatch(TAIL_TEST_TOPIC);
		verifyNoMoreInteractions(taskFactory);

		Map<String, TailerControl> readersPrivateField = getReaderPrivateField();
		assertTrue(readersPrivateField.isEmpty());
	}

	/**
	 * Method to test FileTailService.stopWatch, when the Topic exists with
	 * TailerControl created before
	 */
	@Test
	public void whenStopWatchThenReduceCount() throws NoSuchFieldException {
		TailerListener sc = new TailerListener();
		sc.setTopic(TAIL_TEST_TOPIC);
		Tailer tailer = new Tailer(logExample, sc, 1000L, false, false);
		long currentTimeMillis = System.currentTimeMillis();
		// A count of 2 lets the test check the decrement path. After one stopWatch call the count
		// must be 1, while the timestamp, the 1000 ms delay and the file stay as seeded.
		TailerControl tc = new TailerControl(tailer, 2, currentTimeMillis);
		Map<String, TailerControl> readers = new HashMap<String, TailerControl>();
		// The key comes from the listener's topic, which equals TAIL_TEST_TOPIC, so stopWatch
		// finds the entry under the same key.
		readers.put(sc.getTopic(), tc);
		setReaderPrivateField(readers);
		fileTailService.stopWatch(TAIL_TEST_TOPIC);
		verifyNoMoreInteractions(taskFactory);

		Map<String, TailerControl> readersPrivateField = getReaderPrivateField();
		assertFalse(readersPrivateField.isEmpty());
		assertEquals(1, readersPrivateField.get(TAIL_TEST_TOPIC).getCount());
		assertEquals(currentTimeMillis,
				readersPrivateField.get(TAIL_TEST_TOPIC).getTimemillis());
		assertEquals(1000L, readersPrivateField.get(TAIL_TEST_TOPIC)
				.getTailer().getDelay());
		assertEquals(logExample, readersPrivateField.get(TAIL_TEST_TOPIC)
				.getTailer().getFile());
	}

	/**
	 * Method to test FileTailService.keepWatch, when the Topic exists with
	 * TailerControl created before
	 */
	@Test
	public void whenKeepWatchThenSetTimeMillis() throws NoSuchFieldException {
		TailerListener sc = new TailerListener();
		sc.setTopic(TAIL_TEST_TOPIC);
		Tailer tailer = new Tailer(logExample, StandardCharsets.UTF_8, sc, 1000L,
				true);
		TailerControl tc = new TailerControl(tailer, 1,
				System.currentTimeMillis());
		Map<String, TailerControl> readers = new HashMap<String, TailerControl>();
		readers.put(TAIL_TEST_TOPIC, tc);
		setReaderPrivateField(readers);
		// keepWatch on an existing topic must leave exactly one entry and must not use the
		// factory.
		fileTailService.keepWatch(TAIL_TEST_TOPIC);
		verifyNoMoreInteractions(taskFactory);

		Map<String, TailerControl> readersPrivateField = getReaderPrivateField();
		assertFalse(readersPrivateField.isEmpty());
		assertEquals(1, readersPrivateField.size());
	}

	// Replaces the whole field with the given HashMap, so the service then reads and changes that
	// same map object.
	private void setReaderPrivateField(Map<String, TailerControl> readers) {
		ReflectionTestUtils.setField(fileTailService, "readers", readers);
	}

	private Map<String, TailerControl> getReaderPrivateField()
			throws NoSuchFieldException {
		// getDeclaredField looks only at fields declared on the service's runtime class and throws
		// NoSuchFieldException if readers is renamed or moved to a superclass.
		FieldReader fieldReader = new FieldReader(fileTailService,
				fileTailService.getClass().getDeclaredField("readers"));
		// The cast cannot be checked at run time, because the field's type arguments are erased.
		@SuppressWarnings("unchecked")
		Map<String, TailerControl> readersPrivateField = (Map<String, TailerControl>) fieldReader
				.read();
		// Returns the map object the field refers to, so the assertions see the service's state as
		// it is after the call.
		return readersPrivateField;
	}
}
