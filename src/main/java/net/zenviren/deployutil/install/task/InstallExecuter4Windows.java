/*
 * Windows implementation of the same AbstractInstallAllTask hooks. copyJardecoder passes each of
 * three DLL names to DownloadUtil with tmpDir as target and copies nothing elsewhere, and
 * refreshStartScript does nothing. afterCreateContainer reuses the CentOS templates but writes
 * <name>.service inside the container dir, and only when that file does not exist yet.
 */
package net.zenviren.deployutil.install.task;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.zenviren.deployutil.install.InstallConfig;
import net.zenviren.deployutil.log.Logger;
import net.zenviren.deployutil.log.LoggerFactory;
import net.zenviren.deployutil.util.DownloadUtil;

public class InstallExecuter4Windows extends AbstractInstallAllTask {

    
    private static final Logger log=LoggerFactory.getLogger(InstallExecuter4Windows.class);
    
    
    
    @Override
    protected void copyJardecoder(Path tmpDir, Path installDir, InstallConfig installConfig)  throws Exception{
        String[] files=new String[]{"libfxft-jardecoder.dll","libgcc_s_dw2-1.dll","libstdc++-6.dll"};
        for(String name:files){
            // Unlike CentOS, which passes false, the third DownloadUtil argument here is the
            // executer's ReqNoEncJar flag.
            DownloadUtil.downloadFile(name, "libs", installExecuter.getReqNoEncJar(),installExecuter.getDeployUrl(), tmpDir, installConfig);
        }
    }
    
    
    
    private String getExecServiceSample(boolean isVueJar) throws IOException{
        // The same template as on CentOS, the vue one for a vue jar.
        return InstallExecuter4CentOS.getExecServiceSample(isVueJar);
    }
    
    @Override
    protected void afterCreateContainer(String containerName,Path containerDir,StringBuilder vmops,boolean isVueJar) throws Exception{
        // The unit file lives inside the container dir, e.g. <containerDir>/agent.service, with no
        // profile prefix.
        Path runScriptPath=containerDir.resolve(containerName+".service");
        
        
        // An existing script is left as is: no backup, no rewrite, and vmops is not appended to on
        // that path.
        if(!Files.exists(runScriptPath)){
            String serviceSample=getExecServiceSample(isVueJar);
            serviceSample=serviceSample.replace("#{name}", containerName);
            serviceSample=serviceSample.replace("#{workdir}", containerDir.toString());
                        
            // Unlike CentOS, the executer's tmpDir setting is not consulted; the temp dir is
            // always the tmp sibling of the container dir.
            Path tmpdir=containerDir.resolveSibling("tmp").resolve(containerName).toAbsolutePath();            
            if(!Files.exists(tmpdir)){
                Files.createDirectories(tmpdir);//创建tmp目录
                log.info("新建tmp目录："+tmpdir.toString());
            }           
            serviceSample=serviceSample.replace("#{tmpdir}", tmpdir.toString());
            
            serviceSample=serviceSample.replace("#{jarPath}", containerDir.resolve("run.jar").toString());
            
            if(!installExecuter.getReqNoEncJar()){
                vmops.append(" -agentlib:fxft-jardecoder");  
            }
            serviceSample=serviceSample.replace("#{vmops}", vmops.substring(1));
            // As on CentOS, a profile other than "default" is passed to Spring.
            serviceSample=serviceSample.replace("#{args}", "default".equals(installExecuter.getProfiles())?"":"--spring.profiles.active="+installExecuter.getProfiles());
                        
            Files.write(runScriptPath,serviceSample.getBytes("UTF-8"));
            log.info("生成启动脚本："+runScriptPath.toString());
        }
    }
    
    
    @Override
    protected void refreshStartScript() throws Exception{
        //暂无
    }

}
