/*
 * Installs every module container. execute copies the jar decoder unless unencrypted jars were
 * requested, creates missing container directories and their start scripts, and can regenerate
 * scripts for existing containers. It then writes the httpDeployConfig section. Each batch goes
 * through AskExecuteUtil, which lists the candidates and asks about each one before acting.
 * OS-specific work (decoder copy, script generation and refresh) is left to the subclass that
 * createInstallAllTask chooses. Module lines starting with "-" become JVM options; the rest go
 * into moduleVersion.config.
 */
package net.zenviren.deployutil.install.task;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.zenviren.deployutil.install.HttpDeployConfig;
import net.zenviren.deployutil.install.InstallConfig;
import net.zenviren.deployutil.log.Logger;
import net.zenviren.deployutil.log.LoggerFactory;
import net.zenviren.deployutil.util.AskExecuteUtil;
import net.zenviren.deployutil.util.RunCmdUtil;

/**
 * 安装所有模块
 */
public abstract class AbstractInstallAllTask extends AbstractTask {
	
	private static final Logger log = LoggerFactory.getLogger(AbstractInstallAllTask.class);
	
	/**
	 * Set only by createInstallAllTask; when it is false, existing containers keep their start
	 * scripts.
	 */
	private boolean overWriteStartScript = false;

	@Override
	public void execute() throws Exception {
		//复制jardecoder
		if(!installExecuter.getReqNoEncJar()) {
			// Skipped when reqNoEncJar is true; downloadLibs likewise adds the decoder agent only
			// when it is false.
			copyJardecoder(tmpDir, installDir, installConfig);
		}
		//创建或检查启动脚本
		List<Path> newServiceList = createRunners();
		//覆盖启动脚本
		overWriteStartScript(newServiceList);
		//写入httpDeployConfig
		writeHttpDeployConfig(installConfig);
	}
	
	/**
	 * 创建安装所有模块任务
	 * 
	 * @param overWriteStartScript 是否重新生成启动脚本
	 */
	public static AbstractInstallAllTask createInstallAllTask(boolean overWriteStartScript) {
		String osName = getOSName();
		AbstractInstallAllTask task = null;
		// Windows is checked first; an OS that is neither Windows nor Linux reaches the exception
		// below.
		if(isWindowsOS()){
			task = new InstallExecuter4Windows();
		}else if(isLinuxOS()) {
			task = new InstallExecuter4CentOS();
		}
		
		if(task==null) {
			throw new RuntimeException("无法处理该操作系统："+osName);
		}
		
		task.overWriteStartScript = overWriteStartScript;
		return task;
	}
	
	protected abstract void copyJardecoder(Path tmpDir,Path installDir,InstallConfig installConfig) throws Exception;
	
	protected abstract void afterCreateContainer(String containerName,Path containerPath,StringBuilder vmops,boolean isVueJar) throws Exception ;
	protected abstract void refreshStartScript() throws Exception ;

	/**
	 * 写入HttpDeployConfig
	 * 
	 * @param installConfig
	 * @throws Exception
	 */
	private void writeHttpDeployConfig(InstallConfig installConfig) throws Exception {
		// Keys and values go into two lists in the same order, so index i of each list forms one
		// pair.
		Set<String> configKeys = installConfig.getConfigKeys("httpDeployConfig");
		List<String> keys = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		for(String key:configKeys) {
			keys.add(key);
			values.add(installConfig.getConfigValue("httpDeployConfig", key));
		}
		HttpDeployConfig.writeConfigValues(installExecuter.getDeployUrl(), installExecuter.getProfiles(), keys, values);
	}
	
	/**
	 * 创建run.jar文件，以及moduleVersion.config文件
	 * 创建启动脚本
	 * 启用并启动服务
	 */
	private List<Path> createRunners() throws Exception {
		//脚本文件
		final List<Path> newServiceList = new ArrayList<>();
		Set<String> containerNameSet = installConfig.getModuleContainerNames();
		List<Path> createList = new ArrayList<>();
		for(String containerName : containerNameSet) {
			/*
			 * 检查服务目录是否存在;
			 * 【否】创建目录、run.jar、moduleVersion.config
			 */
			Path containerDir = installDir.resolve(containerName).toAbsolutePath();
			// An existing directory is skipped without checking its contents.
			if(Files.exists(containerDir)) {
				log.info("该服务已经创建了！loc="+containerDir);
				continue;
			}
			createList.add(containerDir);
		}

		if(createList.size()>0) {
			AskExecuteUtil.execute(createList, "查找到以下需要新建的服务：", (item)->{
				return item.getShowIndexString()+item.getValue();
			}, (item)->{
				return "是否新建该服务 "+item.getShowIndexString()+item.getValue();
			}, (item)->{
				Path containerDir = item.getValue();
				String containerName = containerDir.getFileName().toString();
				log.info("---开始新建服务--- "+item.getShowIndexString()+item.getValue());
				Files.createDirectories(containerDir);
				// The default log dir is installDir/logs/<name>, because the container dir's
				// sibling lies in installDir; a non-empty logDir setting replaces installDir/logs.
				Path logPath = containerDir.resolveSibling("logs").resolve(containerName).toAbsolutePath();
				//可配置log目录
				if(installExecuter.getLogDir()!=null && installExecuter.getLogDir().length()>0) {
					logPath = Paths.get(installExecuter.getLogDir()).resolve(containerName).toAbsolutePath();
				}
				if(!Files.exists(logPath)) {
					Files.createDirectories(logPath);
					log.info("新建logs目录："+logPath.toString());
				}
				//复制运行包
				Files.copy(tmpRunjarPath, containerDir.resolve("run.jar"));
				//写入配置文件
				Files.write(containerDir.resolve("moduleVersion.config"), getVerConfigList(logPath,containerName),StandardCharsets.UTF_8);
				newServiceList.add(containerDir);
				log.info("---成功新建服务--- "+item.getShowIndexString()+item.getValue());
			});
		}

		//拉取缺少libs或resources的服务
		downloadLibs();
		
		// Only containers created in this run get scripts and are enabled; downloadLibs above has
		// already fetched libraries for every container missing them.
		if(newServiceList.size()>0) {
			List<Path> scriptList = doAllAfterCreateContainer(newServiceList);
			if(scriptList.size()>0) {
				//刷新启动管理脚本
				refreshStartScript();
				//启用并启动服务
				List<String> serviceList = new ArrayList<String>();
				for(Path path:scriptList) {
					// The service names passed to enable are the container directory names.
					serviceList.add(path.getFileName().toString());
				}
				EnableTask.execEnable(installExecuter, serviceList);
			}
		}
		
		return newServiceList;
	}

	private List<Path> doAllAfterCreateContainer(List<Path> newServiceList) throws Exception{
		List<Path> createList = new ArrayList<>();
		if(newServiceList.size()>0) {
			AskExecuteUtil.execute(newServiceList, "可以新建启动脚本的服务：", (item)->{
				return item.getValue().getFileName().toString();
			}, (item)->{
				return "是否执行新建启动脚本！name="+item.getValue().getFileName().toString();
			}, (item)->{
				String containerName = item.getValue().getFileName().toString();
				Path containerDir = item.getValue();
				// Each approved container gets its script from the subclass, with options from
				// getVmops and the vuejar flag.
				afterCreateContainer(containerName, containerDir, getVmops(containerName),isVueJar(containerName));
				createList.add(containerDir);
			});
		}
		return createList;
	}
	
	public boolean isVueJar(String containerName) {
		for(String line:installConfig.getModuleContainerValue(containerName)) {
			if(line.contains(".vuejar")) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * For module lines ["-Xms128m", "a.jar"], the file gets run.deployServer, run.log.path and
	 * "a.jar", while "-Xms128m" goes to getVmops instead.
	 */
	private List<CharSequence> getVerConfigList(Path logPath,String containerName){
		List<CharSequence> verConfigList = new ArrayList<>();
		verConfigList.add("run.deployServer="+installExecuter.getDeployUrl());
		verConfigList.add("run.log.path="+logPath.toAbsolutePath().toString());

		for(String line:installConfig.getModuleContainerValue(containerName)) {
			if(!line.startsWith("-")) {//注意：jvm设置不需要写入
				verConfigList.add(line);
			}
		}
		
		return verConfigList;
	}
	
	private StringBuilder getVmops(String containerName) {
		StringBuilder vmops = new StringBuilder();
		for(String line:installConfig.getModuleContainerValue(containerName)) {
			if(line.startsWith("-")) {//jvm设置
				vmops.append(" ").append(line);
			}
		}
		// Example: with only "-Xms128m" configured and profile "dev", the result is " -Xms128m
		// -Xmx256M -Drun.profiles=dev", which keeps its leading space.
		if(vmops.indexOf("-Xmx")==-1) {//若没有设置大小，设置为256M
			vmops.append(" -Xmx256M");
		}
		
		if(!"default".equals(installExecuter.getProfiles())) {
			vmops.append(" -Drun.profiles="+installExecuter.getProfiles());
		}
		
		return vmops;
	}
	
	private void overWriteStartScript(List<Path> newServiceList) throws Exception {
		if(!overWriteStartScript) {
			return;
		}
		Set<String> skipSet = new HashSet<>();
		newServiceList.forEach((p)->{
			skipSet.add(p.getFileName().toString());
		});
		Set<String> containerNameSet = installConfig.getModuleContainerNames();
		List<String> dirList = new ArrayList<>();
		for(String dir:containerNameSet) {
			// Containers created in this run already got scripts in createRunners, so they are
			// left out here.
			if(!skipSet.contains(dir)) {//去掉新建的服务
				dirList.add(dir);
			}
		}
	
		List<AskExecuteUtil.ExecuteInfo<String>> executeList = AskExecuteUtil.execute(dirList, "可以重新生成启动脚本的服务：", (item)->{
			return item.getShowIndexString()+item.getValue();
		}, (item)->{
			return "是否重新生成该服务的启动脚本！ "+item.getShowIndexString()+item.getValue();
		}, (item)->{
			String containerName = item.getValue();
			Path containerDir = installDir.resolve(containerName).toAbsolutePath();
			afterCreateContainer(containerName, containerDir, getVmops(containerName), isVueJar(containerName));
		});
		
		// Scripts are refreshed only if the returned list is non-empty, and its values are then
		// enabled as service names.
		if(executeList.size()>0) {
			//刷新启动管理脚本
			refreshStartScript();
			//启用并启动服务
			List<String> serviceList = new ArrayList<String>();
			for(AskExecuteUtil.ExecuteInfo<String> ei:executeList) {
				serviceList.add(ei.getValue());
			}
			EnableTask.execEnable(installExecuter, serviceList);
		}
	}
	
	public void downloadLibs() throws Exception {
		final List<Path> serviceList = new ArrayList<Path>();
		// Depth 1 visits installDir itself and its direct entries; only entries holding both
		// run.jar and moduleVersion.config are considered.
		try(Stream<Path> paths = Files.walk(installDir,1)) {
			paths.forEach((Path path)->{
				if(!Files.exists(path.resolve("run.jar")) || !Files.exists(path.resolve("moduleVersion.config"))) {
					return;
				}
				
				if(!Files.exists(path.resolve("libs"))
						|| !Files.exists(path.resolve("resources"))) {
					serviceList.add(path);
				}
			});
		}
		if(serviceList.size()>0) {
			AskExecuteUtil.execute(serviceList, "可以拉取以下服务的jar包及配置文件：", (item)->{
				return item.getValue().toString();
			}, (item)->{
				return "是否执行拉取新安装服务的jar包及配置文件！workdir="+item.getValue().toFile();
			}, (item)->{
				String workdir = item.getValue().toAbsolutePath().toString();
				StringBuilder vmops = new StringBuilder();
				vmops.append("-Dlibs.copyDir="+installDir.toString());
				if(!installExecuter.getReqNoEncJar()) {
					vmops.append(" -agentlib:fxft-jardecoder");
				}
				// Example: java -Duser.dir=<dir> -Dlibs.copyDir=<installDir>
				// -agentlib:fxft-jardecoder -jar <dir>/run.jar --main=None, where the agent part
				// is left out when reqNoEncJar is true.
				String cmd = String.format("java -Duser.dir=%s %s -jar %s/run.jar --main=None",workdir,vmops.toString(),workdir);
				log.info("------开始拉取jar包及配置文件！workdir="+workdir+"; cmd="+cmd);
				RunCmdUtil.exec(cmd);
				log.info("======完成拉取jar包及配置文件！workdir="+workdir);
			});
		}
	}
	
}
