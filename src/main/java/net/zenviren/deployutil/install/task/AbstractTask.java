/*
 * Base for install tasks. A caller fills the shared protected state through the setters, such as
 * install dir, temp dir, config, executer and params, and then calls execute, which each concrete
 * subclass implements against that state. The static OS checks match substrings of the os.name
 * system property, so a name like "Windows 10" counts as Windows. A name containing neither
 * "Windows" nor "Linux" makes both checks false.
 */
package net.zenviren.deployutil.install.task;

import java.nio.file.Path;
import java.util.List;

import net.zenviren.deployutil.install.InstallConfig;
import net.zenviren.deployutil.install.InstallExecuter;
import net.zenviren.deployutil.log.Logger;
import net.zenviren.deployutil.log.LoggerFactory;

public abstract class AbstractTask {
    
    private static final Logger log=LoggerFactory.getLogger(AbstractTask.class);
    
    
    protected String installFileName;
    
    protected InstallExecuter installExecuter;
    
    protected InstallConfig installConfig;
    
    protected Path installDir;
    
    protected Path tmpDir;
    
    protected Path tmpRunjarPath;
    
    
    protected List<String> params;

    
    /**
     * Subclasses read the fields set through the setters below, so every setter a subclass relies
     * on must be called before this.
     */
    public abstract void execute() throws Exception;
    
    
    public static String getOSName(){
        return System.getProperty("os.name");
    }
    public static boolean isWindowsOS(){
        // Both checks are case-sensitive substring tests on the raw property value.
        return getOSName().contains("Windows");
    }
    public static boolean isLinuxOS(){
        return getOSName().contains("Linux");
    }
    

    public void setInstallConfig(InstallConfig installConfig) {
        this.installConfig = installConfig;
    }

    public void setInstallDir(Path installDir) {
        this.installDir = installDir;
    }
    public void setTmpRunjarPath(Path tmpRunjarPath) {
        this.tmpRunjarPath = tmpRunjarPath;
    }
    public void setInstallExecuter(InstallExecuter installExecuter) {
        this.installExecuter = installExecuter;
    }

    public void setTmpDir(Path tmpDir) {
        this.tmpDir = tmpDir;
    }

    public void setParams(List<String> params) {
        this.params = params;
    }

    public String getInstallFileName() {
        return installFileName;
    }

    public void setInstallFileName(String installFileName) {
        this.installFileName = installFileName;
    }
    
    

}
