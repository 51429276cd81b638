/*
 * Records one module update decision: its type, the stored and new items, and the config of the
 * service they belong to. It also builds the Chinese log text for that decision. A null old item
 * means the module did not exist before.
 */
package net.zenviren.deployutil.install.task.vo;

import net.zenviren.deployutil.log.Logger;
import net.zenviren.deployutil.log.LoggerFactory;

// 用作升级包更新本地版本时，生成的日志信息
public class UpdateModuleInfo {
	private static final Logger log = LoggerFactory.getLogger(UpdateModuleInfo.class);

	public enum UpdateModuleType {
		/**
		 * compareUpdate returns only ModifyVer or Equal.
		 */
		Append, ModifyVer, CreateService, Equal // equal表示版本相同
	}

	private ModuleVersionItem oldVersion; // 可能为null
	private ModuleVersionItem newVersion;
	private ModuleVersionConfig serviceModuleVersion;
	private UpdateModuleType updateType;

	public UpdateModuleInfo(UpdateModuleType updateType, ModuleVersionItem oldVersion, ModuleVersionItem newVersion,
			ModuleVersionConfig serviceModuleVersion) {
		this.updateType = updateType;
		this.oldVersion = oldVersion;
		this.newVersion = newVersion;
		this.serviceModuleVersion = serviceModuleVersion;
	}

	public ModuleVersionItem getOldVersion() {
		return oldVersion;
	}

	public ModuleVersionItem getNewVersion() {
		return newVersion;
	}

	public ModuleVersionConfig getServiceModuleVersion() {
		return serviceModuleVersion;
	}

	public String getServiceName() {
		// Delegates to the owning config, so it needs serviceModuleVersion to be non-null.
		return serviceModuleVersion.getServiceName();
	}

	public UpdateModuleType getUpdateType() {
		return updateType;
	}

	public String getUpdateTypeDesc() {
		switch (updateType) {
		case CreateService:
			return "新建服务";
		case Append:
			return "增加模块";
		case ModifyVer:
			return "修改版本";
		case Equal:
			return "无需修改";
		default:
			// Switching on a null updateType throws before any case. This branch only covers
			// constants outside the four listed.
			return "未知";
		}

	}

	private String getOldVersionString() {
		if (oldVersion == null) {
			return newVersion.getProjectName() + ", " + newVersion.getJarName() + ", 不存在";
		}
		return oldVersion.toString();
	}

	public String toUpdateString() {
		String jarString = "";
		String verString = "";
		// With no old item, both jar and version are shown as going from "不存在" to the new value.
		if (oldVersion == null) {
			jarString = "不存在 --> " + newVersion.getJarName();
			verString = "不存在 --> " + newVersion.getVersion();
		} else {
			// Example: old a, b.jar, 1.0 and new a, b.jar, 1.1 with ModifyVer give "(修改版本) [svc]
			// a, b.jar, 1.0 --> 1.1".
			if (oldVersion.getJarName().equals(newVersion.getJarName())) {
				jarString = oldVersion.getJarName();
			} else {
				jarString = oldVersion.getJarName() + " --> " + newVersion.getJarName();
			}
			if (updateType == UpdateModuleType.Equal) {
				verString = oldVersion.getVersion();
			} else {
				verString = oldVersion.getVersion() + " --> " + newVersion.getVersion();
			}
		}
		return String.format("(%s) [%s] %s, %s, %s", getUpdateTypeDesc(), getServiceName(), newVersion.getProjectName(),
				jarString, verString);
	}

}
