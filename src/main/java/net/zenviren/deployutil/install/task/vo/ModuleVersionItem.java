/*
 * Represents one module entry of project name, jar name and version, parsed from comma-separated
 * text. It also holds the rule for deciding whether a new entry updates a stored one. Two entries
 * match on project and jar, and the version then picks the update type.
 */
package net.zenviren.deployutil.install.task.vo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.zenviren.deployutil.log.Logger;
import net.zenviren.deployutil.log.LoggerFactory;
import net.zenviren.deployutil.util.StringUtil;

public class ModuleVersionItem {
	private static final Logger log = LoggerFactory.getLogger(ModuleVersionItem.class);

	private String projectName; // 项目名称
	private String jarName;// 包名
	private String version; // 版本号

	public static ModuleVersionItem readFromList(List<String> params) throws Exception {
		List<String> moduleConfig = new ArrayList<>();
		for (String p : params) {
			// Every parameter is split on commas and all non-empty pieces are pooled. So ["a, b",
			// "1.0"] and "a,,b,1.0" both give a, b, 1.0.
			String[] parr = p.split(",");
			for (String s : parr) {
				s = StringUtil.trimVisibleAscii(s);
				if (s.length() > 0) {
					moduleConfig.add(s);
				}
			}
		}

		// Exactly three fields are required: "a, b" or "a, b, c, d" throws.
		if (moduleConfig.size() != 3) {
			throw new Exception("module版本配置值不正确！value=" + moduleConfig + "; params=" + params);
		}
		ModuleVersionItem item = new ModuleVersionItem();
		item.projectName = moduleConfig.get(0);
		item.jarName = moduleConfig.get(1);
		item.version = moduleConfig.get(2);
		return item;
	}

	public static ModuleVersionItem readFromString(String line) throws Exception {
		return readFromList(Arrays.asList(line));
	}

	public boolean isSnapshot() {
		// Case-insensitive, so "1.0-SNAPSHOT" and "1.0-snapshot" both count.
		return version.toLowerCase().contains("snapshot");
	}

	public boolean jarMatch(ModuleVersionItem other) {
		// Exact, case-sensitive equality on project and jar. The version is ignored.
		if (this.getProjectName().equals(other.getProjectName()) && this.getJarName().equals(other.getJarName())) {
			return true;
		}
		return false;
	}

	public UpdateModuleInfo.UpdateModuleType compareUpdate(ModuleVersionItem item, boolean returnEqual) {
		// item是本地的配置
		if (jarMatch(item)) {
			// Versions are compared only as strings, with no ordering. A lower new version such as
			// "1.9" against "1.10" is also ModifyVer.
			if (!this.getVersion().equals(item.getVersion())) {
				// projectName和jar都相同，但版本不同，代表着要更新
				return UpdateModuleInfo.UpdateModuleType.ModifyVer;
			} else {
				// A matching snapshot version gives ModifyVer whatever returnEqual says.
				if (this.isSnapshot()) { // 版本相同的情况下， 如果是snapshot，则也要更新版本
					return UpdateModuleInfo.UpdateModuleType.ModifyVer;
				} else if (returnEqual) {
					return UpdateModuleInfo.UpdateModuleType.Equal;
				}
			}
		}
		// Null when project or jar differ, or when the versions are equal, not a snapshot, and
		// returnEqual is false.
		return null;
	}

	public String toString() {
		return projectName + ", " + jarName + ", " + version;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getJarName() {
		return jarName;
	}

	public void setJarName(String jarName) {
		this.jarName = jarName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
