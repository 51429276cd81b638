/*
 * Tests the parsing and decision rules of the deploy utility. It covers install-config sections,
 * module version lines and how they compare, properties-update scripts, IP predicates, properties
 * storage that keeps order and comments, and the y/n/all/none prompt. Each test builds its input
 * inline and asserts on the result. The only state shared across tests is the fixedReadInput
 * system property: askExecuteAnswers changes it and sets it back to "all" when it ends.
 */
package net.zenviren.deployutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import net.zenviren.deployutil.install.InstallConfig;
import net.zenviren.deployutil.install.task.predicate.IpPredicate;
import net.zenviren.deployutil.install.task.vo.ModuleVersionItem;
import net.zenviren.deployutil.install.task.vo.UpdateModuleInfo.UpdateModuleType;
import net.zenviren.deployutil.install.task.vo.UpdatePropertiesInfo;
import net.zenviren.deployutil.install.task.vo.UpdatePropertiesItem;
import net.zenviren.deployutil.log.Logger;
import net.zenviren.deployutil.util.AskExecuteUtil;
import net.zenviren.deployutil.util.OrderedProperties;

/**
 * The rules the jobs rest on.
 */
public class RulesTest {

	@Test
	public void installConfigSections() {
		// The input mixes CRLF and LF endings. It also has a key before any section, a comment
		// line, padded values, an empty value and a value that itself contains '='.
		InstallConfig ic = InstallConfig.readInstallConfigString("before=1\n# c\n[installConfig]\n deployServerURL = http://h:1/a=b \nprofiles=\n"
				+ "[svc2]\n-Xmx1g\nb, b.jar, 1\n\n[httpDeployConfig]\r\nloginName=n\n[svc1]\n  a, a.jar, 1  \n");
		// The value is expected to be split at the first '=' only and trimmed on both sides, so
		// "a=b" stays in the URL.
		assertEquals("http://h:1/a=b", ic.getInstallConfig("deployServerURL"));
		assertEquals("", ic.getInstallConfig("profiles"));
		// Keys that come before the first section header are expected to be dropped.
		assertNull(ic.getInstallConfig("before"));
		// Sections such as svc2 and svc1 are expected as module containers in file order, while
		// httpDeployConfig is not.
		assertEquals(Arrays.asList("svc2", "svc1"), new ArrayList<>(ic.getModuleContainerNames()));
		// Container lines are expected to be kept whole and trimmed, with blank lines dropped and
		// a JVM option line kept beside the module line.
		assertEquals(Arrays.asList("-Xmx1g", "b, b.jar, 1"), ic.getModuleContainerValue("svc2"));
		assertEquals(Arrays.asList("a, a.jar, 1"), ic.getModuleContainerValue("svc1"));
		assertEquals(Collections.singleton("loginName"), ic.getConfigKeys("httpDeployConfig"));
		assertEquals("n", ic.getConfigValue("httpDeployConfig", "loginName"));
		// An unknown section is expected to give an empty key set, not null.
		assertTrue(ic.getConfigKeys("none").isEmpty());
	}

	@Test
	public void moduleVersionItemReadingAndComparing() throws Exception {
		// The tokens carry a BOM, an ideographic space, CRLF and a trailing comma, and all of
		// these are expected to be stripped.
		ModuleVersionItem old = ModuleVersionItem.readFromList(Arrays.asList("\uFEFF a,", " a.jar\u3000", "1.0\r\n"));
		assertEquals("a, a.jar, 1.0", old.toString());
		assertEquals(UpdateModuleType.ModifyVer, ModuleVersionItem.readFromString("a, a.jar, 1.1").compareUpdate(old, false));
		// An equal version gives Equal only when the second argument is true; otherwise it gives
		// null, as the next line expects.
		assertEquals(UpdateModuleType.Equal, ModuleVersionItem.readFromString("a,a.jar,1.0").compareUpdate(old, true));
		assertNull(ModuleVersionItem.readFromString("a,a.jar,1.0").compareUpdate(old, false));
		// A different jar name is expected to give null, even with the second argument true.
		assertNull(ModuleVersionItem.readFromString("a, b.jar, 1.1").compareUpdate(old, true));
		ModuleVersionItem snapshot = ModuleVersionItem.readFromString("a, a.jar, 1.0-snapshot");
		// A version ending in -snapshot counts as changed even when compared with itself.
		assertEquals(UpdateModuleType.ModifyVer, snapshot.compareUpdate(snapshot, false));
		try {
			// Empty fields are expected to throw with the message prefix checked below.
			ModuleVersionItem.readFromString("a,, ,a.jar");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("module版本配置值不正确！"));
		}
	}

	@Test
	public void updatePropertiesScriptHeadersRemarksAndParams() throws Exception {
		// "--" lines are expected as script parameters. Comment lines collect into the remark of
		// the next key even across a blank line, a line without '=' is ignored, and a "[project :
		// file]" header names both parts.
		UpdatePropertiesInfo info = UpdatePropertiesInfo.parseLineList(Arrays.asList("x=before", "[app]", "--predicate.ip=1.2.3.4",
				"# first", "# second", "", " k1 = v1 ", "k2=v=2", "noequals", "[svc : bootstrap.yml]", "k3=v3"));
		List<UpdatePropertiesItem> items = info.getItemList();
		assertEquals(2, items.size());
		UpdatePropertiesItem app = items.get(0);
		assertEquals("app", app.getProjectName());
		// A header that names only a project is expected to default to application.properties.
		assertEquals("application.properties", app.getFileName());
		assertEquals(Arrays.asList("--predicate.ip=1.2.3.4"), app.getParamList());
		assertEquals(Arrays.asList("k1", "k2"), new ArrayList<>(app.getValueMap().keySet()));
		assertEquals("v1", app.getValueMap().get("k1").getValue());
		// The remark lines are expected in reverse order, joined by Logger.LineSeparator.
		assertEquals("# second" + Logger.LineSeparator + "# first", app.getValueMap().get("k1").getRemark());
		assertEquals("v=2", app.getValueMap().get("k2").getValue());
		// The comments were used up by k1, so k2 is expected to get an empty remark rather than
		// null.
		assertEquals("", app.getValueMap().get("k2").getRemark());
		assertEquals("svc", items.get(1).getProjectName());
		assertEquals("bootstrap.yml", items.get(1).getFileName());
	}

	@Test
	public void ipPredicateIsAnOrOfAnds() {
		assertFalse(IpPredicate.parse(Arrays.asList("--predicate.ip=127.0.0.1 & 10.254.254.254", "--predicate.ip=no-such-nic")).isMatch());
		assertTrue(IpPredicate.parse(Arrays.asList("--predicate.ip=10.254.254.254", "--predicate.ip= 127.0.0.1 &  lo ")).isMatch());
		// An empty condition is expected to match.
		assertTrue(IpPredicate.parse(Arrays.asList("--predicate.ip=", "k=v")).isMatch());
	}

	@Test
	public void orderedPropertiesKeepOrderAndCommentsThroughStore() throws Exception {
		OrderedProperties p = new OrderedProperties();
		p.load(new ByteArrayInputStream("\uFEFF#head\nb=1\n# about a\na=x:y\n".getBytes(StandardCharsets.UTF_8)));
		// A new key is expected to be appended at the end, while an existing key is replaced where
		// it stands.
		p.put("c", "3");
		p.put("b", "9");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p.store(out, "update");
		List<String> lines = Arrays.asList(out.toString("UTF-8").split("\\r?\\n"));
		assertEquals("#update", lines.get(0));
		// The line after the header is not checked. ':' is expected to be escaped and comments
		// kept in place.
		assertEquals(Arrays.asList("#head", "b=9", "# about a", "a=x\\:y", "c=3"), lines.subList(2, lines.size()));
	}

	@Test
	public void askExecuteAnswers() throws Exception {
		List<String> items = Arrays.asList("a", "skip", "c");
		// Each row holds the typed answer, the items expected to run and the number of prompts
		// expected. The "skip" item has a null description, so it is neither asked about nor run.
		String[][] expected = { { "y", "a,c", "2" }, { "all", "a,c", "1" }, { "none", "", "1" }, { "n", "", "2" } };
		try {
			for (String[] e : expected) {
				System.setProperty("fixedReadInput", e[0]);
				List<String> done = new ArrayList<>();
				String out = JobsTest.capture(() -> AskExecuteUtil.execute(items, "list", i -> i.getValue(),
						i -> "skip".equals(i.getValue()) ? null : "do " + i.getValue(), i -> done.add(i.getValue())));
				assertEquals(e[0], e[1], String.join(",", done));
				// Prompts are counted by splitting on the marker; a limit of -1 keeps the trailing
				// empty piece, so a marker at the very end is still counted.
				assertEquals(e[0], Integer.parseInt(e[2]), out.split("\\[y/n/all/none\\]", -1).length - 1);
			}
		} finally {
			// Leaves the property at "all" even when an assertion fails.
			System.setProperty("fixedReadInput", "all");
		}
	}
}
