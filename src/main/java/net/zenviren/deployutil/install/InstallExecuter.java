/*
 * Installs or maintains a deployment by resolving settings, fetching files and handing the work to
 * a task object. parseArgs must run first: it takes the install file name from the first argument,
 * reads the --key= options and collects the other plain arguments. execInstall then loads the
 * install config, downloading it from the deploy server if it is not found locally. It fills any
 * option the command line left unset from that config, downloads run.jar into install_tmp, and
 * builds and runs the task chosen by Task. The resolved values stay on this object and are read
 * back through its getters.
 */
package net.zenviren.deployutil.install;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import net.zenviren.deployutil.install.server.InstallServerModeTask;
import net.zenviren.deployutil.install.server.ServerModeProcessor;
import net.zenviren.deployutil.install.task.AbstractInstallAllTask;
import net.zenviren.deployutil.install.task.AbstractTask;
import net.zenviren.deployutil.install.task.BuildModuleVersionConfig;
import net.zenviren.deployutil.install.task.EnableTask;
import net.zenviren.deployutil.install.task.RestartTask;
import net.zenviren.deployutil.install.task.UpdateBootstrapTask;
import net.zenviren.deployutil.install.task.UpdateModuleTask;
import net.zenviren.deployutil.install.task.UpdateModuleVersionConfigTask;
import net.zenviren.deployutil.install.task.UpdatePropertiesTask;
import net.zenviren.deployutil.install.task.UpdateRunJarTask;
import net.zenviren.deployutil.log.Logger;
import net.zenviren.deployutil.log.LoggerFactory;
import net.zenviren.deployutil.util.DownloadUtil;
import net.zenviren.deployutil.util.FileUtil;

/*
 * deploy流程：
 * 1、本地不存在安装配置文件时，需配置deployServerURL，从服务器下载
 * 2、参数配置：命令行 > 安装配置文件
 */
public class InstallExecuter {
	private static final Logger log = LoggerFactory.getLogger(InstallExecuter.class);
	
	/**
	 * Taken from the first argument and also handed to the task.
	 */
	protected String installFileName;
	
	/**
	 * Names accepted by --task; they must match a constant exactly, including case.
	 */
	public static enum Task{
        installAll,
        updateRunJar,
        installStartScript,
        buildModuleVersionConfig,
        updateModule,
        restart,
        updateProperties,
        enable,
        updateBootstrap,
        updateModuleVersionConfig,
        serverMode,//server运行模式
        installServerMode //server运行模式安装  
	}
	
	/**
	 * Used when no --task option is given.
	 */
	private Task task = Task.installAll;
	private String deployUrl;
	private String profiles; //配置名称
	private String installLocation; //安装位置
	private String logDir;//log目录
	private String tmpDir;//临时目录
	/**
	 * Boxed so that null means the command line did not set it, and execInstall then falls back to
	 * the config.
	 */
	private Boolean reqNoEncJar;//请求非加密包 true/false
	private List<String> params = new ArrayList<String>();
	
	/**
	 * 获取参数   每个安装方式都支持
	 * @param args
	 */
	public void parseArgs(String[] args) {
		installFileName = args[0];
		// A repeated option overwrites the earlier one, so the last occurrence wins.
		for(String arg : args) {
			String urlKey = "--deployServerURL=";
			if(arg.startsWith(urlKey)) {
				deployUrl = arg.substring(urlKey.length()).trim();
			}
			
			String profilesKey = "--profiles=";
			if(arg.startsWith(profilesKey)) {
				profiles = arg.substring(profilesKey.length()).trim();
			}
			
			String locKey = "--installDir=";
			if(arg.startsWith(locKey)) {
				installLocation = arg.substring(locKey.length()).trim();
			}
			
			String nonEncKey = "--reqNonEncJar=";
			if(arg.startsWith(nonEncKey)) {
				String tmpstr = arg.substring(nonEncKey.length()).trim();
				// Only the word true, in any case, gives true: --reqNonEncJar=TRUE gives true,
				// while --reqNonEncJar=yes gives false.
				reqNoEncJar = "true".equalsIgnoreCase(tmpstr);
			}
			
			String taskKey = "--task=";
			if(arg.startsWith(taskKey)) {
				String taskStr = arg.substring(taskKey.length()).trim();
				try {
					// valueOf needs the exact constant name, so --task=InstallAll fails and is
					// rethrown with the bad value in the message.
					task = Task.valueOf(taskStr);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException("请检查task是不是拼写错误！value=" + taskStr, e);
				}				
			}
			
		}
		// Skips args[0]: for file.cfg --task=restart a b, params becomes [a, b].
		if(args.length > 1) {
			for(int i = 1; i < args.length; i++) {
				String arg = args[i];
				if(!arg.startsWith("--")) {
					params.add(arg);
				}
			}
		}
	}
	
	public void execInstall() throws Exception {
		//判断临时路径
		Path tmpDir = Paths.get("install_tmp");
		if(!Files.exists(tmpDir)) {
			Files.createDirectories(tmpDir);
		}
		//先看看本地是否存在安装配置文件
		Path installconfigPath = Paths.get(installFileName);
		if(!Files.exists(installconfigPath)) {//文件不存在
			if(deployUrl == null) throw new Exception("本地没有找到install配置文件，且没有配置deployServerURL参数值！");
			//从服务器上下载
			installconfigPath = DownloadUtil.downloadFile(installFileName, "installConfig", reqNoEncJar, deployUrl, tmpDir, null);
		}
		InstallConfig installConfig = InstallConfig.readInstallConfigFile(installconfigPath);
		/*
		 * 下面参数优先级： 命令行 > 安装配置文件
		 */
		if(deployUrl == null) {
			// Command line values win, so the config is consulted only for options that are still
			// null.
			deployUrl = installConfig.getInstallConfig("deployServerURL");
		}
		if(deployUrl == null || deployUrl.length() == 0) throw new Exception("必须配置deployServerURL参数值！");
		if(profiles == null) {
			profiles = installConfig.getInstallConfig("profiles");
		}
		// A missing or empty profile, from either source, becomes default.
		if(profiles == null || profiles.length() == 0) profiles = "default";
		if(installLocation == null) {
			installLocation = installConfig.getInstallConfig("installDir");
		}
		if(installLocation == null) throw new Exception("必须配置installDir参数值！");
		this.logDir = installConfig.getInstallConfig("logDir");//返回可能是null
		this.tmpDir = installConfig.getInstallConfig("tmpDir");//返回可能是null
		
		if(reqNoEncJar == null) {
			// A missing config entry also gives false, because equalsIgnoreCase(null) returns
			// false.
			reqNoEncJar = "true".equalsIgnoreCase( installConfig.getInstallConfig("reqNonEncJar") );
		}
		/*
		 * 下载run.jar
		 */
		Path tmpRunjarPath = DownloadUtil.downloadFile("run.jar", "libs", reqNoEncJar, deployUrl, tmpDir, installConfig);
		
		/*
		 * 安装位置
		 */
		Path installDir = Paths.get(installLocation).toAbsolutePath();
		log.info("安装位置："+installDir.toString());
		// A relative installDir is resolved against the working directory by toAbsolutePath, and a
		// missing directory tree is created.
		if(!Files.exists(installDir)) {
			Files.createDirectories(installDir);
		}
		AbstractTask taskRunner = null;
		// Every Task constant has a case, so default is reached only if a constant is added
		// without one. installAll and installStartScript share one factory and differ only in its
		// boolean flag.
		switch(task) {
		case installAll:
			taskRunner = AbstractInstallAllTask.createInstallAllTask(false);
			break;
		case installStartScript:
			taskRunner = AbstractInstallAllTask.createInstallAllTask(true);
			break;
		case updateRunJar:
			taskRunner = new UpdateRunJarTask();
			break;
		case buildModuleVersionConfig:
			taskRunner = new BuildModuleVersionConfig();
			break;
		case updateModule:
			taskRunner = new UpdateModuleTask();
			break;
		case updateProperties:
			taskRunner = new UpdatePropertiesTask();
			break;
		case restart:
			taskRunner = new RestartTask();
			break;
		case enable:
			taskRunner = new EnableTask();
			break;
		case updateBootstrap:
			taskRunner = new UpdateBootstrapTask();
			break;
		case updateModuleVersionConfig:
			taskRunner = new UpdateModuleVersionConfigTask();
			break;
		case serverMode:
			taskRunner = new ServerModeProcessor();//server运行模式
			break;
		case installServerMode:
			taskRunner = new InstallServerModeTask();//server运行模式安装  
			break;
		default:
			throw new Exception("无法处理该Task："+task);
		}
		// All setters run before execute, so the task starts with the config, directories,
		// downloaded run.jar and params. setInstallExecuter passes this object, whose getters
		// expose the resolved URL, profile, flag and config directories.
		taskRunner.setInstallExecuter(this);
		taskRunner.setInstallFileName(installFileName);
		taskRunner.setInstallConfig(installConfig);
		taskRunner.setInstallDir(installDir);
		taskRunner.setTmpDir(tmpDir);
		taskRunner.setTmpRunjarPath(tmpRunjarPath);
		taskRunner.setParams(params);
		// If execute throws, the deletion below is skipped and install_tmp is left in place.
		taskRunner.execute();
		//删除安装临时文件
		FileUtil.deleteFile(tmpDir);
	}
	
	/**
	 * 获取下载包地址
	 * @return
	 */
	public String getDeployUrl() {
		return deployUrl;
	}
	
	public String getProfiles() {
		return profiles;
	}

	/**
	 * 请求非加密Jar
	 * @return
	 */
	public Boolean getReqNoEncJar() {
		// Holds the command line value if one was given, otherwise the value from the config.
		return reqNoEncJar;
	}
	
	public String getLogDir() {
		return logDir;
	}

	/**
	 * Returns the config's tmpDir string, which may be null, not the install_tmp path used by the
	 * task.
	 */
	public String getTmpDir() {
		return tmpDir;
	}
	
}
