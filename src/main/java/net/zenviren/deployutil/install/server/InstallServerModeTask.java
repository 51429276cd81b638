/*
 * Generates a service script that runs deployutil.jar from the current working directory with
 * --task=serverMode, then reloads systemd so it picks up the script. installSelf reads deployId
 * and takes the sample template from InstallExecuter4CentOS. It replaces each #{...} placeholder
 * in turn and writes the result to the path that class computes from the service name and the
 * active profiles. It then runs systemctl daemon-reload.
 */
package net.zenviren.deployutil.install.server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.zenviren.deployutil.install.task.AbstractTask;
import net.zenviren.deployutil.install.task.InstallExecuter4CentOS;
import net.zenviren.deployutil.log.Logger;
import net.zenviren.deployutil.log.LoggerFactory;
import net.zenviren.deployutil.util.RunCmdUtil;

/**
 * 安装serverMode模式的运行环境
 */
public class InstallServerModeTask extends AbstractTask {
	
	private static final Logger log = LoggerFactory.getLogger(InstallServerModeTask.class);
	
	@Override
	public void execute() throws Exception {
		installSelf();
	}

	private void installSelf() throws Exception {
		// Server mode needs deployId at login, and ServerModeProcessor.sendLogin throws the same
		// error without it, so the install stops here instead.
		String deployId = installConfig.getInstallConfig("deployId");
		if (deployId == null) {
			throw new Exception("deployId尚未配置，无法使用serverMode！");
		}
		String serviceName = "deployutil";
		Path runScriptPath = InstallExecuter4CentOS.getRunScriptPath(serviceName, installExecuter.getProfiles());
		boolean isVueJar = false;
		String serviceSample = InstallExecuter4CentOS.getExecServiceSample(isVueJar);
		serviceSample = serviceSample.replace("#{name}", serviceName);
		
		//替换work directory
		Path workdir = Paths.get("").toAbsolutePath();
		serviceSample = serviceSample.replace("#{workdir}", workdir.toString());

		//replace tmp dir
		String tmpdir = System.getProperty("java.io.tmpdir");
		serviceSample = serviceSample.replace("#{tmpdir}", tmpdir);
		//替换运行包jar的位置
		serviceSample = serviceSample.replace("#{jarPath}", workdir.resolve("deployutil.jar").toString());

		//替换JVM参数
		StringBuilder vmops = new StringBuilder();
		vmops.append(" -Xmx64m");
		// substring(1) drops the leading space, so " -Xmx64m" becomes "-Xmx64m".
		serviceSample = serviceSample.replace("#{vmops}", vmops.substring(1));

		//替换启动参数
		String args = installFileName + " --task=serverMode";
		serviceSample = serviceSample.replace("#{args}", args);
		
        // Files.write with no options creates or truncates the file, so running the install again
        // overwrites the previous script.
        Files.write(runScriptPath, serviceSample.getBytes("UTF-8"));
        log.info("生成启动脚本：" + runScriptPath.toString());
        //systemctl daemon-reload重新加载配置
		RunCmdUtil.exec("systemctl daemon-reload");
        
	}
}
