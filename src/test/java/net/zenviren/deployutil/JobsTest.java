/*
 * Drives each installer task end to end through InstallExecuter, as the command line would. It
 * runs against a loopback HttpServer that serves a generated run.jar, empty native libraries and
 * install files from an in-memory map, and records every request URI. Each test gets a fresh
 * install folder and user.home under a TemporaryFolder. Services are named with the per-run RUN
 * prefix, so the systemd units they produce can be found and deleted afterwards. Output is checked
 * by capturing System.out, and files by reading them back.
 */
package net.zenviren.deployutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import net.zenviren.deployutil.install.HttpDeployConfig;
import net.zenviren.deployutil.install.InstallExecuter;
import net.zenviren.deployutil.install.InstallMain;

/**
 * One test per job of JOBS.md, run as the program runs it, against an in-test deploy server.
 */
public class JobsTest {

	/**
	 * Per-run suffix: the time in milliseconds modulo 1,000,000, written in base 36. It keeps this
	 * run's unit file names apart from any others.
	 */
	private static final String RUN = "dutest" + Long.toString(System.currentTimeMillis() % 1000000, 36);
	/**
	 * The install tasks write unit files into this real systemd folder. removeUnits deletes only
	 * those whose names contain RUN.
	 */
	private static final Path UNIT_DIR = Paths.get("/usr/lib/systemd/system");
	/**
	 * Checked by the Linux install test, which deletes the file afterwards only if it was not
	 * there before.
	 */
	private static final Path DECODER = Paths.get("/usr/lib64/libfxft-jardecoder.so");

	private static HttpServer http;
	/**
	 * Bound one port below the HTTP server. The server-mode test accepts the tool's connection on
	 * it, and it stays open for the rest of the run.
	 */
	private static ServerSocket socketServer;
	private static Socket client;
	private static String url;
	/**
	 * Response bodies keyed by the path below /deploy/g1/, for example 'libs/run.jar'. A missing
	 * key gives 404.
	 */
	private static final Map<String, byte[]> served = new ConcurrentHashMap<>();
	/**
	 * Request URIs in arrival order, query included. The list is cleared before each test.
	 */
	private static final List<String> requests = new CopyOnWriteArrayList<>();
	private static byte[] runJar;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Path installDir;
	/**
	 * Saved at construction so removeUnits can restore it after setUp points user.home at a
	 * temporary folder.
	 */
	private String userHome = System.getProperty("user.home");

	/** The run.jar that the test server hands out: it creates libs/ and resources/ in user.dir. */
	public static class RunJarMain {
		/**
		 * When the installer runs run.jar, these folders appear in its working directory. The
		 * installAll test checks for them in the service folder to prove the jar ran there.
		 */
		public static void main(String[] args) throws Exception {
			Files.createDirectories(Paths.get(System.getProperty("user.dir"), "libs"));
			Files.createDirectories(Paths.get(System.getProperty("user.dir"), "resources"));
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		System.setProperty("fixedReadInput", "all");
		// ProcessImpl reads os.name once: start a process before the Windows test changes it
		new ProcessBuilder("true").start().waitFor();
		InetAddress local = InetAddress.getByName("127.0.0.1");
		// Retries until a free port p is found whose neighbour p+1 is also free for the HTTP
		// server. On a clash the socket is closed and another random port is tried. Example:
		// socket on 40001, HTTP on 40002.
		while (http == null) {
			socketServer = new ServerSocket(0, 5, local);
			try {
				http = HttpServer.create(new InetSocketAddress(local, socketServer.getLocalPort() + 1), 0);
			} catch (Exception e) {
				socketServer.close();
			}
		}
		http.createContext("/deploy/g1/", ex -> {
			requests.add(ex.getRequestURI().toString());
			// The path after the context prefix is the lookup key. The query string is ignored, so
			// signed and unsigned requests get the same body.
			byte[] body = served.get(ex.getRequestURI().getPath().substring("/deploy/g1/".length()));
			// A length of -1 tells HttpServer there is no body; it is used both for 404 and for
			// the empty library files. A positive length is sent as a fixed Content-Length.
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
			if (body != null && body.length > 0) {
				try (OutputStream os = ex.getResponseBody()) {
					os.write(body);
				}
			}
			ex.close();
		});
		http.start();
		url = "http://127.0.0.1:" + http.getAddress().getPort() + "/deploy/g1";
		// run.jar is built with RunJarMain as its main class and kept as bytes to compare against
		// installed copies. The temporary file is then removed.
		Path jar = Files.createTempFile("run", ".jar");
		writeJar(jar, RunJarMain.class);
		runJar = Files.readAllBytes(jar);
		Files.delete(jar);
		served.put("libs/run.jar", runJar);
		// Native libraries are served empty, because the tests only check that they are requested
		// and written.
		for (String lib : new String[] { "libfxft-jardecoder.so", "libfxft-jardecoder.dll", "libgcc_s_dw2-1.dll", "libstdc++-6.dll" }) {
			served.put("libs/" + lib, new byte[0]);
		}
	}

	@AfterClass
	public static void stopServer() {
		http.stop(0);
	}

	@Before
	public void setUp() throws Exception {
		// installDir and user.home are new for each test, so HttpDeployConfig writes into a
		// throwaway home.
		installDir = tmp.newFolder("apps").toPath();
		System.setProperty("user.home", tmp.newFolder("home").toString());
		requests.clear();
	}

	@After
	public void removeUnits() throws Exception {
		System.setProperty("user.home", userHome);
		// Walking two levels down also reaches entries in subfolders such as the .wants folders
		// that systemctl enable fills. Only names containing RUN are deleted, so other units are
		// left alone.
		for (Path dir : new Path[] { UNIT_DIR, Paths.get("/etc/systemd/system") }) {
			try (Stream<Path> files = Files.walk(dir, 2)) {
				for (Path p : (Iterable<Path>) files.filter(p -> p.getFileName().toString().contains(RUN))::iterator) {
					Files.delete(p);
				}
			}
		}
	}

	static void writeJar(Path jar, Class<?> mainClass) throws Exception {
		// The folder the class was loaded from is expected to be a classes directory. Every
		// regular file under it becomes a jar entry.
		Path classes = Paths.get(mainClass.getProtectionDomain().getCodeSource().getLocation().toURI());
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass.getName());
		try (JarOutputStream jos = new JarOutputStream(Files.newOutputStream(jar), mf);
				Stream<Path> files = Files.walk(classes)) {
			for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				// Entry names are made relative to that folder and use '/', as jar entries
				// require, even on Windows.
				jos.putNextEntry(new JarEntry(classes.relativize(f).toString().replace('\\', '/')));
				Files.copy(f, jos);
			}
		}
	}

	interface Job {
		void run() throws Exception;
	}

	/**
	 * Redirects System.out while the job runs and restores it in finally. The captured text is
	 * replayed to the real stream, so it still shows in the test log even when the job throws.
	 */
	static String capture(Job job) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			job.run();
		} finally {
			System.setOut(old);
			old.print(out.toString("UTF-8"));
		}
		return out.toString("UTF-8");
	}

	/**
	 * Parses arguments exactly as the command line does, then runs the chosen task with its output
	 * captured.
	 */
	static String run(String... args) throws Exception {
		InstallExecuter exec = new InstallExecuter();
		exec.parseArgs(args);
		return capture(exec::execInstall);
	}

	static String svc(String name) {
		return RUN + "-" + name;
	}

	/** Writes an install file for this test's installDir, with the given service sections. */
	String installFile(String... sections) throws Exception {
		Path file = tmp.getRoot().toPath().resolve("test.install");
		// reqNonEncJar=true is the default here; tests pass --reqNonEncJar=false when the tool
		// should fetch the native decoder libraries. deployId and the login feed the server-mode
		// login message.
		String head = "# test\n[installConfig]\ndeployServerURL=" + url + "\nprofiles=default\ninstallDir=" + installDir
				+ "\nreqNonEncJar=true\ndeployId=host-01\n\n[httpDeployConfig]\nloginName=admin\nloginPwd=secret\n\n";
		// Sections are joined with newlines after the header, so each caller's section string must
		// end its own last line.
		Files.write(file, (head + String.join("\n", sections)).getBytes(StandardCharsets.UTF_8));
		return file.toString();
	}

	/** An installed service: moduleVersion.config as installAll writes it, optionally a unit. */
	Path service(String name, boolean unit, String... moduleLines) throws Exception {
		// Mirrors the layout installAll produces: <installDir>/<name>/moduleVersion.config with
		// the two run.* lines first, and logs under <installDir>/logs/<name>. This is why later
		// asserts start reading module lines at index 2.
		Path dir = Files.createDirectories(installDir.resolve(name));
		Path logs = Files.createDirectories(installDir.resolve("logs").resolve(name));
		StringBuilder sb = new StringBuilder("run.deployServer=" + url + "\nrun.log.path=" + logs + "\n");
		for (String line : moduleLines) {
			sb.append(line).append("\n");
		}
		Files.write(dir.resolve("moduleVersion.config"), sb.toString().getBytes(StandardCharsets.UTF_8));
		if (unit) {
			// The unit carries -Xmx128m -Da=1, which the installStartScript and
			// buildModuleVersionConfig tests later find in the backup and in the sample.
			Files.write(UNIT_DIR.resolve(name + ".service"), ("[Service]\nExecStart=/usr/bin/java -Djava.io.tmpdir=/tmp/x"
					+ " -Djava.security.egd=file:/dev/./urandom -Xmx128m -Da=1 -jar " + dir.resolve("run.jar") + " \n").getBytes());
		}
		return dir;
	}

	static String read(Path p) throws Exception {
		return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
	}

	static void assertContains(String text, String part) {
		assertTrue("expected [" + part + "] in:\n" + text, text.contains(part));
	}

	@Test
	public void usagePrintsVersionAndEveryTask() throws Exception {
		// With no arguments, main prints usage, which must name every Task constant.
		String out = capture(() -> InstallMain.main(new String[0]));
		assertContains(out, "deployutil版本号：V");
		for (InstallExecuter.Task task : InstallExecuter.Task.values()) {
			assertContains(out, task.name());
		}
	}

	@Test
	public void installFileMissingOnDiskIsDownloadedFromTheServer() throws Exception {
		String name = svc("dl.install");
		// The install file text is served under installConfig/<name>. With no such file on disk,
		// the tool must fetch it, and its first request shows that it did.
		served.put("installConfig/" + name, read(Paths.get(installFile())).getBytes(StandardCharsets.UTF_8));
		// A service folder holding a stale run.jar, which updateRunJar must replace with the
		// served jar.
		Path oldJar = Files.write(Files.createDirectories(installDir.resolve("a")).resolve("run.jar"), "old".getBytes());
		run(name, "--deployServerURL=" + url, "--task=updateRunJar");
		assertEquals("/deploy/g1/installConfig/" + name, requests.get(0));
		assertArrayEquals(runJar, Files.readAllBytes(oldJar));
	}

	@Test
	public void installAllOnLinuxCreatesServicesUnitsAndStoresLogin() throws Exception {
		String a = svc("a"), b = svc("b");
		// Service a has a JVM options line before its module. Service b has no options line and a
		// .vuejar module, for which its unit is expected to carry a (vue) note and -Xmx256M.
		String file = installFile("[" + a + "]\n-Xmx128m -Da=1\na, a.jar, 1.0\n", "[" + b + "]\nb, b.vuejar, 2.0\n");
		String out = run(file);
		Path dirA = installDir.resolve(a);
		assertArrayEquals(runJar, Files.readAllBytes(dirA.resolve("run.jar")));
		assertEquals(Arrays.asList("run.deployServer=" + url, "run.log.path=" + installDir.resolve("logs").resolve(a), "a, a.jar, 1.0"),
				Files.readAllLines(dirA.resolve("moduleVersion.config")));
		assertTrue(Files.isDirectory(installDir.resolve("logs").resolve(b)));
		assertTrue(Files.isDirectory(dirA.resolve("libs")) && Files.isDirectory(dirA.resolve("resources")));
		// The unit's tmpdir is moved to <installDir>/tmp/<name>, while the section's other options
		// are copied as written.
		assertContains(read(UNIT_DIR.resolve(a + ".service")), "WorkingDirectory=" + dirA + "\nExecStart=/usr/bin/java -Djava.io.tmpdir="
				+ installDir.resolve("tmp").resolve(a) + " -Djava.security.egd=file:/dev/./urandom -Xmx128m -Da=1 -jar " + dirA.resolve("run.jar") + " \n");
		String unitB = read(UNIT_DIR.resolve(b + ".service"));
		assertContains(unitB, "(vue)");
		assertContains(unitB, " -Xmx256M -jar ");
		assertContains(out, "systemctl enable " + b + ".service");
		// The login from [httpDeployConfig] must be stored under user.home, keyed by the deploy
		// URL.
		assertArrayEquals(new String[] { "admin", "secret" }, HttpDeployConfig.getNameAndPassword(url));

		// The decoder library lands in a system folder, and it is removed afterwards only if this
		// test put it there.
		boolean hadDecoder = Files.exists(DECODER);
		try {
			run(file, "--reqNonEncJar=false");
			// The '?' shows the decoder request carried a query; here that is the signed login
			// from [httpDeployConfig].
			assertTrue(requests.stream().anyMatch(r -> r.startsWith("/deploy/g1/libs/libfxft-jardecoder.so?")));
			assertTrue(Files.exists(DECODER));
		} finally {
			if (!hadDecoder) {
				Files.deleteIfExists(DECODER);
			}
		}
	}

	@Test
	public void installAllOnWindowsFetchesDllsAndWritesServiceFile() throws Exception {
		String osName = System.getProperty("os.name");
		String a = svc("w");
		// os.name is changed only around this run and restored in finally, so later tests see the
		// real platform.
		System.setProperty("os.name", "Windows 10");
		try {
			run(installFile("[" + a + "]\na, a.jar, 1.0\n"), "--reqNonEncJar=false");
		} finally {
			System.setProperty("os.name", osName);
		}
		for (String dll : new String[] { "libfxft-jardecoder.dll", "libgcc_s_dw2-1.dll", "libstdc++-6.dll" }) {
			assertTrue(dll, requests.stream().anyMatch(r -> r.startsWith("/deploy/g1/libs/" + dll)));
		}
		// On Windows the service file goes into the service folder with an agent option for the
		// decoder, and no systemd unit is written.
		assertContains(read(installDir.resolve(a).resolve(a + ".service")), " -Xmx256M -agentlib:fxft-jardecoder -jar ");
		assertFalse(Files.exists(UNIT_DIR.resolve(a + ".service")));
	}

	@Test
	public void installStartScriptRewritesUnitsOfExistingServices() throws Exception {
		String a = svc("s");
		// The existing unit has -Xmx128m -Da=1, as written by service. The section's -Xmx64m must
		// replace it, and the old unit must be kept as a backup under tmp/<name>.
		service(a, true, "a, a.jar, 1.0");
		run(installFile("[" + a + "]\n-Xmx64m\na, a.jar, 1.0\n"), "--task=installStartScript");
		assertContains(read(UNIT_DIR.resolve(a + ".service")), "urandom -Xmx64m -jar ");
		assertContains(read(installDir.resolve("tmp").resolve(a).resolve(a + ".service_bak")), "-Xmx128m -Da=1");
	}

	@Test
	public void updateRunJarReplacesEveryRunJar() throws Exception {
		// No unit is needed here: the service folder alone is enough for its run.jar to be
		// replaced.
		Path jar = Files.write(service(svc("r"), false).resolve("run.jar"), "old".getBytes());
		run(installFile(), "--task=updateRunJar");
		assertArrayEquals(runJar, Files.readAllBytes(jar));
	}

	@Test
	public void buildModuleVersionConfigWritesSampleFromUnitsAndConfigs() throws Exception {
		String a = svc("m");
		service(a, true, "# c", "a, a.jar, 1.0");
		run(installFile(), "--task=buildModuleVersionConfig");
		// The sample is written to the working directory. Its JVM line comes from the unit's
		// ExecStart options, with a trailing space, and module lines keep their comments.
		String sample = read(Paths.get("ex.install.sample"));
		assertTrue(sample.startsWith("[installConfig]\ndeployServerURL=\n"));
		assertContains(sample, "[httpDeployConfig]\nloginName=\n");
		assertContains(sample, "[" + a + "]\n-Xmx128m -Da=1 \n# c\na, a.jar, 1.0\n\n");
	}

	@Test
	public void updateModuleFromArgumentsBatchFileAndTypedText() throws Exception {
		Path a = service(svc("u"), true, "# keep", "x, x.jar, 1.0", "a, a.jar, 1.0");
		// v has no unit, so it is left out of the restarts
		Path b = service(svc("v"), false, "a, a.jar, 1.0-SNAPSHOT", "b, b.jar, 2.0");
		String file = installFile();
		// Arguments split by the shell ('a,' 'a.jar,' '1.1') must be joined back into one module
		// line. The line is then replaced in place in both services that hold module a, and their
		// other lines are kept.
		run(file, "--task=updateModule", "a,", "a.jar,", "1.1");
		List<String> linesA = Files.readAllLines(a.resolve("moduleVersion.config"));
		// Starting at index 2 skips the two run.* header lines.
		assertEquals(Arrays.asList("# keep", "x, x.jar, 1.0", "a, a.jar, 1.1"), linesA.subList(2, 5));
		assertEquals("a, a.jar, 1.1", Files.readAllLines(b.resolve("moduleVersion.config")).get(2));

		// a section that names no folder goes to the services holding the same modules; a folder
		// without moduleVersion.config is skipped
		Files.createDirectories(installDir.resolve("nocfg"));
		// Expected result: v, which holds both a and b, takes both new versions. u holds a but not
		// b, so it keeps 1.1.
		Path batch = Files.write(tmp.getRoot().toPath().resolve("batch.install"), ("[nocfg]\na, a.jar, 1.2\n[other]\na, a.jar, 1.2\nb, b.jar, 2.1\n").getBytes());
		run(file, "--task=updateModule", batch.toString());
		assertEquals(Arrays.asList("a, a.jar, 1.2", "b, b.jar, 2.1"), Files.readAllLines(b.resolve("moduleVersion.config")).subList(2, 4));
		assertEquals("a, a.jar, 1.1", Files.readAllLines(a.resolve("moduleVersion.config")).get(4));

		// typed text, one read per line: ended by an empty line, by one sent as \r\n, or by the end of input
		String[][] typed = { { "\"x, x.jar, 1.2\"\n", "\n" }, { "x, x.jar, 1.3\r\n", "\r\n", "junk\n" }, { "x, x.jar, 1.4\n" } };
		InputStream in = System.in;
		// Each case's reads are separate streams chained by SequenceInputStream, so one read call
		// returns bytes from at most one of them. Only the first line must land. The quotes in the
		// first case are stripped, and the later junk line is ignored.
		for (String[] reads : typed) {
			List<InputStream> parts = new ArrayList<>();
			for (String read : reads) {
				parts.add(new ByteArrayInputStream(read.getBytes()));
			}
			System.setIn(new SequenceInputStream(Collections.enumeration(parts)));
			try {
				run(file, "--task=updateModule");
			} finally {
				System.setIn(in);
			}
			// Index 3 is the x module line of service u. The expected value is the first read with
			// its quotes and line ending removed.
			assertEquals(reads[0].replace("\"", "").trim(), Files.readAllLines(a.resolve("moduleVersion.config")).get(3));
		}
	}

	/** The restart of svc, then the ERROR line (and its stack line) of its info.log, and no INFO line. */
	static void assertErrorLogPrintedAfterRestart(String out, String svc) {
		int restart = out.indexOf("执行命令：systemctl restart " + svc + ".service");
		assertTrue(out, restart != -1);
		// The ERROR line and its stack line must both appear after the restart line, and neither
		// INFO line around them may appear.
		assertTrue(out, out.indexOf("2026-01-01 10:00:01 ERROR boom\n\tat x.Y\n", restart) != -1);
		assertFalse(out, out.contains("INFO fine"));
	}

	static void writeErrorLog(Path installDir, String svc) throws Exception {
		// An ERROR entry with an indented stack line, placed between two INFO entries.
		Files.write(installDir.resolve("logs").resolve(svc).resolve("info.log"),
				"2026-01-01 10:00:00 INFO fine\n2026-01-01 10:00:01 ERROR boom\n\tat x.Y\n2026-01-01 10:00:02 INFO fine\n".getBytes());
	}

	@Test
	public void restartRunsSystemctlAndPrintsErrorLines() throws Exception {
		String a = svc("rs");
		// Only services with a unit are restarted, and nounit is the negative case.
		service(a, true);
		service(svc("nounit"), false);
		writeErrorLog(installDir, a);
		String out = run(installFile(), "--task=restart");
		assertErrorLogPrintedAfterRestart(out, a);
		assertFalse(out.contains("restart " + svc("nounit")));
	}

	@Test
	public void updatePropertiesBacksUpAndChangesMatchingFiles() throws Exception {
		Path a = service(svc("p"), false);
		// Expected: application.properties gets server.port changed in place and new.key appended
		// after the existing lines. A copy of the old file goes into a folder under bak. The
		// second section, whose predicate lists an extra address, must leave other.properties at
		// k=1.
		Path props = Files.createDirectories(a.resolve("resources").resolve("app")).resolve("application.properties");
		Files.write(props, "# port\nserver.port=9000\nname=app\n".getBytes());
		Path yml = Files.write(props.resolveSibling("other.properties"), "k=1\n".getBytes());
		Path script = Files.write(tmp.getRoot().toPath().resolve("props.update"), ("[app]\n--predicate.ip=127.0.0.1\nserver.port=9100\nnew.key=v\n"
				+ "[app : other.properties]\n--predicate.ip=127.0.0.1 & 10.254.254.254\nk=2\n").getBytes());
		run(installFile(), "--task=updateProperties", script.toString());
		assertEquals(Arrays.asList("# port", "server.port=9100", "name=app", "new.key=v"), Files.readAllLines(props).subList(2, 6));
		assertEquals("k=1\n", read(yml));
		try (DirectoryStream<Path> bak = Files.newDirectoryStream(a.resolve("bak"))) {
			assertContains(read(bak.iterator().next().resolve("application.properties")), "server.port=9000");
		}

		// a typed script whose bytes arrive in two reads split inside a character
		byte[] typed = "[app]\nname=应用\n".getBytes(StandardCharsets.UTF_8);
		InputStream in = System.in;
		System.setIn(new SequenceInputStream(new ByteArrayInputStream(typed, 0, typed.length - 3), new ByteArrayInputStream(typed, typed.length - 3, 3)));
		try {
			run(installFile(), "--task=updateProperties");
		} finally {
			System.setIn(in);
		}
		assertContains(read(props), "name=应用\n");
	}

	@Test
	public void enableRunsSystemctlEnableForServicesWithUnits() throws Exception {
		String a = svc("e");
		service(a, true);
		String out = run(installFile(), "--task=enable");
		assertContains(out, "执行命令：systemctl enable " + a + ".service");
	}

	@Test
	public void updateBootstrapSetsKeyAndRestartsChangedServices() throws Exception {
		String a = svc("bs");
		Path boot = Files.createDirectories(service(a, true).resolve("resources")).resolve("bootstrap.properties");
		Files.write(boot, "spring.name=a\nconfig.uri=http\\://old\n".getBytes());
		writeErrorLog(installDir, a);
		// The key, '=' and the value arrive as three arguments. The stored value must have its ':'
		// escaped, as properties files require.
		String out = run(installFile(), "--task=updateBootstrap", "config.uri", "=", "http://new");
		// The first two lines of the rewritten file are not checked; the two settings follow them.
		assertEquals(Arrays.asList("spring.name=a", "config.uri=http\\://new"), Files.readAllLines(boot).subList(2, 4));
		assertErrorLogPrintedAfterRestart(out, a);
	}

	@Test
	public void updateModuleVersionConfigInsertsAfterLastSettingAndKeepsOtherLines() throws Exception {
		// Service a has only module lines, so run.extra=1 must go straight after the run.* header.
		// Service b already has run.extra, and its value must be replaced.
		Path a = service(svc("mv"), false, "a, a.jar, 1.0", "#end");
		Path b = service(svc("mw"), false, "run.extra=0");
		run(installFile(), "--task=updateModuleVersionConfig", "run.extra=1");
		List<String> lines = Files.readAllLines(a.resolve("moduleVersion.config"));
		assertEquals(Arrays.asList("run.extra=1", "a, a.jar, 1.0", "#end"), lines.subList(2, 5));
		assertEquals(Arrays.asList("run.extra=1"), Files.readAllLines(b.resolve("moduleVersion.config")).subList(2, 3));
	}

	/** Reads framed messages until one of the given type arrives; returns all text read. */
	static String readUntil(InputStream in, String type, ByteArrayOutputStream got) throws Exception {
		byte[] buff = new byte[4096];
		// Messages are framed as [[[type|||body]]]. The loop reads until the start of a message of
		// the wanted type appears anywhere in the text read so far, and fails if the stream ends
		// first.
		while (!got.toString("UTF-8").contains("[[[" + type + "|||")) {
			int n = in.read(buff);
			if (n == -1) {
				fail("closed before " + type + ": " + got.toString("UTF-8"));
			}
			got.write(buff, 0, n);
		}
		return got.toString("UTF-8");
	}

	@Test(timeout = 120000)
	public void serverModeLogsInAndRunsUpdateModuleInAChild() throws Exception {
		// deployutil.jar is written to the working directory with InstallMain as its main class,
		// for the child process that runs updateModule.
		writeJar(Paths.get("deployutil.jar"), InstallMain.class);
		Path a = service(svc("sm"), true, "a, a.jar, 1.0");
		// The login is stored first under the server URL, as installAll would store it.
		HttpDeployConfig.writeConfigValues(url, "default", Arrays.asList("loginName", "loginPwd"), Arrays.asList("admin", "secret"));
		run(installFile(), "--task=serverMode");
		// accept waits at most 30 s for the tool to connect.
		socketServer.setSoTimeout(30000);
		// the server socket stays open for the rest of the run: a refused reconnect would end the JVM
		client = socketServer.accept();
		client.setSoTimeout(90000);
		InputStream in = client.getInputStream();
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		// The login body must start with the login name and end with name@deployId followed by the
		// last path part of the deploy URL.
		String login = readUntil(in, "echo", got);
		assertContains(login, "[[[login|||admin,");
		assertContains(login, ",admin@host-01,g1]]]");
		// The body is '<taskId>#<module line>'. The child's output comes back as redirectPrint
		// messages tagged T7, followed by finishDeploy.
		client.getOutputStream().write("[[[updateModule|||T7#a, a.jar, 1.1]]]".getBytes(StandardCharsets.UTF_8));
		String all = readUntil(in, "finishDeploy", got);
		assertContains(all, "[[[redirectPrint|||T7#");
		assertContains(all, "[[[finishDeploy|||T7]]]");
		assertEquals("a, a.jar, 1.1", Files.readAllLines(a.resolve("moduleVersion.config")).get(2));

		// a batch file, in a message sent in three reads: the first ends inside the start marker,
		// the second inside a character of the id
		Path batch = Files.write(Paths.get("batch-" + RUN + ".install"), ("[" + svc("sm") + "]\na, a.jar, 1.2\n").getBytes());
		byte[] msg = ("[[[echo|||ok]]][[[updateModule|||任务8#" + batch + "]]]").getBytes(StandardCharsets.UTF_8);
		// Everything before these offsets is ASCII, so character counts equal byte offsets. marker
		// ends two bytes into the '[[[' of the second message, and inChar ends one byte into '任',
		// which takes three UTF-8 bytes.
		int marker = "[[[echo|||ok]]][[".length(), inChar = "[[[echo|||ok]]][[[updateModule|||".length() + 1;
		got.reset();
		try {
			for (int[] part : new int[][] { { 0, marker }, { marker, inChar }, { inChar, msg.length } }) {
				client.getOutputStream().write(msg, part[0], part[1] - part[0]);
				// The pauses make each part likely to arrive as a separate read on the tool's
				// side.
				Thread.sleep(300);
			}
			assertContains(readUntil(in, "finishDeploy", got), "[[[finishDeploy|||任务8]]]");
		} finally {
			Files.delete(batch);
		}
		assertEquals("a, a.jar, 1.2", Files.readAllLines(a.resolve("moduleVersion.config")).get(2));

		// when the server ends the connection, the client closes its side too
		client.shutdownOutput();
		client.setSoTimeout(10000);
		// Draining to -1 shows the tool closed its side after the shutdown. The 10 s timeout fails
		// the test if it does not.
		while (in.read() != -1) {
		}
	}

	@Test
	public void installServerModeWritesUnitRunningServerMode() throws Exception {
		String file = installFile();
		// The unit is expected to be named <profiles>-deployutil.service and to run deployutil.jar
		// from the working directory with the same install file and --task=serverMode.
		run(file, "--task=installServerMode", "--profiles=" + RUN);
		String unit = read(UNIT_DIR.resolve(RUN + "-deployutil.service"));
		Path cwd = Paths.get("").toAbsolutePath();
		assertContains(unit, "WorkingDirectory=" + cwd + "\n");
		assertContains(unit, " -Xmx64m -jar " + cwd.resolve("deployutil.jar") + " " + file + " --task=serverMode\n");
	}

	@Test
	public void argumentAndDownloadErrorsStopTheJob() throws Exception {
		// Cases and expected message fragments are paired by index: an unknown task, a missing
		// local file, a file missing on the server (404 from the test server), and a bootstrap
		// update given only a key.
		String[][] cases = { { "x.install", "--task=install" }, { "missing.install" },
				{ "missing.install", "--deployServerURL=" + url }, { installFile(), "--task=updateBootstrap", "novalue" } };
		String[] messages = { "请检查task是不是拼写错误！value=install", "本地没有找到install配置文件",
				"url=" + url + "/installConfig/missing.install; code=404", "输入的配置值格式不对" };
		for (int i = 0; i < cases.length; i++) {
			try {
				run(cases[i]);
				fail("no error for " + Arrays.toString(cases[i]));
			} catch (Exception e) {
				assertContains(e.getMessage(), messages[i]);
			}
		}
	}
}
