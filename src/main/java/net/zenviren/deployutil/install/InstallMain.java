/*
 * Command line entry point. With no arguments it prints the tool version, the OS name and a usage
 * line listing every Task name. Otherwise it logs the same version and passes all arguments to a
 * new InstallExecuter, calling parseArgs before execInstall.
 */
package net.zenviren.deployutil.install;

import net.zenviren.deployutil.log.Logger;
import net.zenviren.deployutil.log.LoggerFactory;

/**
 * 安装程序入口 <br/>
 * 
 * <br/>参数配置：
 * 
 * <li>java -jar deployutil.jar INSTALLFILENAME [ --task=(Task) ] [ --deployServerURL= ] [ --profiles= ] [ --installDir= ] [ --reqNonEncJar= ]</li>
 * 
 * <br/>参数说明：
 * <li>deployServerURL：下载包地址根路径</li>
 * <li>profiles：配置名称，未指定时为default</li>
 */
public class InstallMain {
	private static final Logger log = LoggerFactory.getLogger(InstallMain.class);
	
	private static final String version = "V2020-07-02.1";
	
	/**
	 * 安装文件参数：INSTALLFILENAME [ --task=(Task) ] [ --deployServerURL= ] [ --profiles= ] [ --installDir= ] [ --reqNonEncJar= ]
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		String osName = System.getProperty("os.name");
		// Returns before parsing, because parseArgs reads args[0] and would fail on an empty
		// array.
		if(args.length < 1) {
			System.out.println("deployutil版本号："+version+"; os.name=" + osName);
			System.out.println("Usage："+"java -jar deployutil.jar installFileName"
					+" [--task="+getAllTask()+"]"
					+" [--deployServerURL=]"
					+" [--profiles=]"
					+" [--installDir=]"
					+" [--reqNonEncJar=]"
					+" ");
			return;
		}
		log.info("deployutil版本号："+version+"; os.name=" + osName);
		
		InstallExecuter exec = new InstallExecuter();
		exec.parseArgs(args);
		exec.execInstall();
		
	}

	private static String getAllTask() {
		StringBuilder sb = new StringBuilder();
		// Follows declaration order, giving installAll | updateRunJar | installStartScript and so
		// on, with the separator added only between names.
		for(InstallExecuter.Task task : InstallExecuter.Task.values()) {
			if(sb.length() > 0) {
				sb.append(" | ");
			}
			sb.append(task.toString());
		}
		return sb.toString();
	}

}
