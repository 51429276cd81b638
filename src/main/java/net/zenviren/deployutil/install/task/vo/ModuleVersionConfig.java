/*
 * Holds one service's module list read from its moduleVersion.config file, keeping every raw line
 * so the file can be rewritten in place, and mapping each module line to its parsed item.
 * createFromDir loads the file and returns null when it is absent. compareUpdateVersion finds the
 * first stored module whose project and jar match a new version and wraps the decision with this
 * config. writeModuleVersionConfigFile then writes the new version over the matching lines and
 * swaps in the new line list and map, so later comparisons see the written state.
 */
package net.zenviren.deployutil.install.task.vo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.zenviren.deployutil.log.Logger;
import net.zenviren.deployutil.log.LoggerFactory;

// 一个服务需要的模块的版本信息配置，以及用于对比更新的方法
public class ModuleVersionConfig {
	private static final Logger log = LoggerFactory.getLogger(ModuleVersionConfig.class);

	private String serviceName;// 服务名
	private File dir;
	/**
	 * Keyed by the raw untrimmed line in file order, so two identical module lines collapse into
	 * one entry.
	 */
	private Map<String, ModuleVersionItem> oldVersionMap = new LinkedHashMap<>();// 配置行 + old版本信息
	/**
	 * Every line, including blanks, comments and key=value lines, so a rewrite reproduces them
	 * unchanged.
	 */
	private List<String> allLineList;

	public static Path getModuleVersionConfigPath(File dir) {
		return dir.toPath().resolve("moduleVersion.config");
	}

	public static ModuleVersionConfig createFromDir(File dir) throws Exception {
		Path mvcPath = getModuleVersionConfigPath(dir);
		if (!Files.exists(mvcPath)) {
			// A missing file gives null rather than an empty config, so callers must check.
			return null;
		}
		ModuleVersionConfig mvc = createFromLineList(dir.getName(), Files.readAllLines(mvcPath));
		// dir is set only here; writeModuleVersionConfigFile resolves its output path from it, so
		// a config built by createFromLineList alone has no file to write to.
		mvc.dir = dir;
		return mvc;
	}

	public static ModuleVersionConfig createFromLineList(String serviceName, List<String> allLineList)
			throws Exception {
		ModuleVersionConfig mvc = new ModuleVersionConfig();
		mvc.serviceName = serviceName;
		mvc.allLineList = allLineList;
		for (String line : mvc.allLineList) {
			// Quotes are stripped only for the skip test. The original line is still what gets
			// parsed and used as the key.
			String trimline = line.replace("\"", "").trim();
			if (trimline.isEmpty() || trimline.startsWith("#") 
					|| trimline.startsWith("-") || trimline.contains("=")) {
				continue;
			}
			// readFromString throws unless the line yields exactly three fields, so one malformed
			// module line aborts the whole load.
			mvc.oldVersionMap.put(line, ModuleVersionItem.readFromString(line));
		}
		return mvc;
	}

	/**
	 * 与当前配置文件进行对比版本，如果满足条件，返回本地升级的操作类型
	 * 
	 * @param newVersion
	 * @param returnEqual
	 *            版本相同的模块也返回Equal类型
	 * @return
	 */
	public UpdateModuleInfo compareUpdateVersion(ModuleVersionItem newVersion, boolean returnEqual) {
		// The first matching module in file order wins. Returns null if no module matches, or if
		// the versions are equal and returnEqual is false.
		for (ModuleVersionItem item : oldVersionMap.values()) {
			// The new version is the receiver and the stored item the argument, which is the order
			// compareUpdate expects.
			UpdateModuleInfo.UpdateModuleType upType = newVersion.compareUpdate(item, returnEqual);
			if (upType != null) {
				return new UpdateModuleInfo(upType, item, newVersion, this);
			}
		}
		return null;
	}

	public void writeModuleVersionConfigFile(UpdateModuleInfo um) throws IOException {
		// 本地版本文件最后更新内容
		List<String> relist = new ArrayList<>();
		Map<String, ModuleVersionItem> remap = new LinkedHashMap<>();
		ModuleVersionItem newVersion = um.getNewVersion();
		for (String line : allLineList) {
			ModuleVersionItem old = oldVersionMap.get(line);
			// Every line whose project and jar match is replaced, not just the first, and the
			// version written comes from um's new item.
			if (old != null && old.jarMatch(newVersion)) {
				String newLine = newVersion.getProjectName() + ", " + newVersion.getJarName() + ", " + newVersion.getVersion();
				relist.add(newLine);
				remap.put(newLine, newVersion);
				log.info("成功执行版本更新！" + um.toUpdateString());
			} else {
				relist.add(line);
				// Non-module lines stay in the file but never enter the map.
				if (old != null) remap.put(line, old);
			}
		}
		// The file is written before the fields are swapped, so if the write throws, the in-memory
		// state still matches the old file.
		Files.write(getModuleVersionConfigPath(dir), relist, StandardCharsets.UTF_8);
		this.allLineList = relist;// 重新赋值版本
		this.oldVersionMap = remap;
	}

	public File getDir() {
		return dir;
	}

	public String getServiceName() {
		return serviceName;
	}

	public List<ModuleVersionItem> getOldVersionList() {
		// A copy, so callers cannot change the map through it.
		return new ArrayList<>(oldVersionMap.values());
	}

	public List<String> getModuleNameList() {
		List<String> list = new ArrayList<>();
		for (ModuleVersionItem item : oldVersionMap.values()) {
			if (item.getProjectName().equals("module-starter")) {
				continue;// 跳过module-starter
			}
			list.add(item.getProjectName());
		}
		return list;
	}

}
