/*
 * Linux (systemd) implementation of the AbstractInstallAllTask hooks. copyJardecoder fetches
 * libfxft-jardecoder.so and places it in /usr/lib64 only when no copy exists there.
 * afterCreateContainer fills the #{...} placeholders of a bundled service template and writes the
 * result as a unit file under /usr/lib/systemd/system, backing up any previous one.
 * refreshStartScript runs systemctl daemon-reload. The static getRunScriptPath and
 * getExecServiceSample are also used by the other tasks to locate unit files and load templates.
 */
package net.zenviren.deployutil.install.task;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import net.zenviren.deployutil.install.InstallConfig;
import net.zenviren.deployutil.log.Logger;
import net.zenviren.deployutil.log.LoggerFactory;
import net.zenviren.deployutil.util.DownloadUtil;
import net.zenviren.deployutil.util.RunCmdUtil;

public class InstallExecuter4CentOS extends AbstractInstallAllTask {

    
    private static final Logger log=LoggerFactory.getLogger(InstallExecuter4CentOS.class);
    
    
    
    @Override
    protected void copyJardecoder(Path tmpDir, Path installDir, InstallConfig installConfig) throws Exception{
        
        Path tmpJardecoderPath=DownloadUtil.downloadFile("libfxft-jardecoder.so", "libs", false,installExecuter.getDeployUrl(), tmpDir, installConfig);
        
        Path loc=Paths.get("/usr/lib64").resolve("libfxft-jardecoder.so");

        // An existing library is never replaced, so a newly downloaded copy is only installed when
        // /usr/lib64 has none.
        if(!Files.exists(loc)){
            Files.copy(tmpJardecoderPath, loc);
            log.info("拷贝libfxft-jardecoder.so到"+loc.toString());
        }
        
    }
    
    /**
     * Example: dirName "agent" gives /usr/lib/systemd/system/agent.service for profile "default"
     * and /usr/lib/systemd/system/test-agent.service for profile "test".
     */
    public static Path getRunScriptPath(String dirName,String profiles){
        String serviceLocation="/usr/lib/systemd/system";
        String serviceName=dirName+".service";
        if(!"default".equals(profiles)){
            serviceName=profiles+"-"+serviceName;
        }                
        return Paths.get(serviceLocation).resolve(serviceName);
    }
    
    public static String getExecServiceSample(boolean isVueJar) throws IOException{
        String fname="installsample/centos.service";
        if(isVueJar){
            fname="installsample/centos_vue.service";
        }
        try(InputStream is=Thread.currentThread().getContextClassLoader().getResourceAsStream(fname);
                Reader r=new InputStreamReader(is,"UTF-8")){
            // Only the characters returned by one read call, at most 2048, become the template.
            char[] buf=new char[2048];
            int len=r.read(buf);
            return new String(buf,0,len);
        }
    }
    
    @Override
    protected void afterCreateContainer(String containerName,Path containerDir,StringBuilder vmops,boolean isVueJar) throws Exception{
        try {
            String serviceSample=getExecServiceSample(isVueJar);
                            
            serviceSample=serviceSample.replace("#{name}", containerName);
            serviceSample=serviceSample.replace("#{workdir}", containerDir.toString());
            
            // The temp dir defaults to a tmp directory beside the container, e.g. container
            // /opt/app/agent gives /opt/app/tmp/agent; a non-empty executer tmpDir replaces that
            // parent, giving <tmpDir>/agent.
            Path tmpdir=containerDir.resolveSibling("tmp").resolve(containerName).toAbsolutePath();
            if(installExecuter.getTmpDir()!=null&&installExecuter.getTmpDir().length()>0){
                tmpdir=Paths.get(installExecuter.getTmpDir()).resolve(containerName).toAbsolutePath();
            }
            // Created before the unit is written so the #{tmpdir} path exists, and because the
            // backup of an old unit file is placed here.
            if(!Files.exists(tmpdir)){
                Files.createDirectories(tmpdir);//创建tmp目录
                log.info("新建tmp目录："+tmpdir.toString());
            }           
            serviceSample=serviceSample.replace("#{tmpdir}", tmpdir.toString());
            
            serviceSample=serviceSample.replace("#{jarPath}", containerDir.resolve("run.jar").toString());
            
            // vmops is the caller's builder and is appended to in place, so the caller sees the
            // added agent option afterwards.
            if(!installExecuter.getReqNoEncJar()){
                vmops.append(" -agentlib:fxft-jardecoder");  
            }
            // substring(1) drops the leading separator, e.g. " -Xmx1g -agentlib:fxft-jardecoder"
            // becomes "-Xmx1g -agentlib:fxft-jardecoder". An empty vmops throws here, and the
            // catch below logs and rethrows.
            serviceSample=serviceSample.replace("#{vmops}", vmops.substring(1));
            
            String args="";
            if(!"default".equals(installExecuter.getProfiles())){
                args="--spring.profiles.active="+installExecuter.getProfiles();
            }
            serviceSample=serviceSample.replace("#{args}", args);
            
            Path runScriptPath=getRunScriptPath(containerName,installExecuter.getProfiles());
            String serviceName=runScriptPath.getFileName().toString();
            // The backup is named <unit>_bak inside the temp dir and replaces any earlier backup,
            // so only the latest previous unit is kept.
            if(Files.exists(runScriptPath)){
                Path bakscript=tmpdir.resolve(serviceName+"_bak");
                Files.copy(runScriptPath, bakscript, StandardCopyOption.REPLACE_EXISTING);
                log.info("备份原先的启动脚本："+bakscript.toString());
            }
            // Files.write truncates an existing unit, so the new content always replaces the old
            // one.
            Files.write(runScriptPath,serviceSample.getBytes("UTF-8"));
            log.info("生成启动脚本："+runScriptPath.toString());
            
        } catch (Exception e) {
            log.error("生成启动脚本失败！"+e.getMessage());
            throw e;
        }
        
    }
    
    
    @Override
    protected void refreshStartScript() throws Exception{
        log.info("执行刷新启动脚本!  systemctl daemon-reload ");
        // daemon-reload makes systemd reread unit files after they change on disk.
        RunCmdUtil.exec("systemctl daemon-reload");
    }
    
    

}
