/*
 * Parses an INI-like install file into two ordered maps. Sections named installConfig or
 * httpDeployConfig hold key=value pairs. Every other section becomes a module container whose
 * lines are kept as written, in order. Both public readers pass their lines to
 * readInstallConfigLines. The getters then read the maps, returning null, or an empty set for
 * keys, when a section is absent.
 */
package net.zenviren.deployutil.install;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 安装配置文件：[installConfig]、[httpDeployConfig]两节为key=value，其它每节为一个服务（模块容器），按行保存
 */
public class InstallConfig {

	private static final String InstallConfigSection = "installConfig";
	public static final String HttpDeployConfigSection = "httpDeployConfig";

	/**
	 * Both maps are LinkedHashMaps, so section names, keys and container lines come back in file
	 * order.
	 */
	private Map<String, Map<String, String>> configMap = new LinkedHashMap<>();
	private Map<String, List<String>> moduleContainerMap = new LinkedHashMap<>();

	public static InstallConfig readInstallConfigFile(Path path) throws Exception {
		return readInstallConfigLines(Files.readAllLines(path, StandardCharsets.UTF_8));
	}

	public static InstallConfig readInstallConfigString(String str) {
		// Splits on LF or CRLF, so text with Windows line endings parses the same as a file read
		// line by line.
		return readInstallConfigLines(Arrays.asList(str.split("\\r?\\n")));
	}

	private static InstallConfig readInstallConfigLines(List<String> lineList) {
		InstallConfig ic = new InstallConfig();
		Map<String, String> config = null;
		List<String> container = null;
		for (String line : lineList) {
			line = line.trim();
			// Lines are trimmed first, so indented comments and blank lines are skipped too.
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("[") && line.endsWith("]")) {
				String section = line.substring(1, line.length() - 1).trim();
				// Each header resets both targets before choosing one, so no line can leak into
				// the previous section. Lines that appear before any header match neither branch
				// and are dropped. A repeated header reuses its earlier map or list through
				// computeIfAbsent, so its lines are appended.
				config = null;
				container = null;
				if (InstallConfigSection.equals(section) || HttpDeployConfigSection.equals(section)) {
					config = ic.configMap.computeIfAbsent(section, k -> new LinkedHashMap<>());
				} else {
					container = ic.moduleContainerMap.computeIfAbsent(section, k -> new ArrayList<>());
				}
			} else if (config != null) {
				// The line is split at the first '=', so 'a=b=c' stores key 'a' with value 'b=c'.
				// A line without '=' is ignored.
				int i = line.indexOf("=");
				if (i != -1) {
					config.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
				}
			} else if (container != null) {
				container.add(line);
			}
		}
		return ic;
	}

	public String getInstallConfig(String key) {
		return getConfigValue(InstallConfigSection, key);
	}

	public Set<String> getConfigKeys(String section) {
		Map<String, String> config = configMap.get(section);
		return config == null ? Collections.<String>emptySet() : config.keySet();
	}

	public String getConfigValue(String section, String key) {
		Map<String, String> config = configMap.get(section);
		return config == null ? null : config.get(key);
	}

	public Set<String> getModuleContainerNames() {
		return moduleContainerMap.keySet();
	}

	public List<String> getModuleContainerValue(String name) {
		return moduleContainerMap.get(name);
	}

}
