/*
 * Builds a text report of the installed modules and writes it to ex.install.sample in the current
 * working directory. It starts with the head.install template from the classpath. Then, for each
 * entry of installDir that holds a moduleVersion.config, it adds a [name] header, the JVM options
 * taken from the module's systemd unit (Linux only), and the config lines that contain no '='. The
 * report is logged before it is written, and an existing output file is overwritten.
 */
package net.zenviren.deployutil.install.task;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import net.zenviren.deployutil.log.Logger;
import net.zenviren.deployutil.log.LoggerFactory;

public class BuildModuleVersionConfig  extends AbstractTask{
    
    private static final Logger log=LoggerFactory.getLogger(BuildModuleVersionConfig.class);
    
    private String ENTER=Logger.LineSeparator;
    
    @Override
    public void execute() throws Exception {
        StringBuilder resb=new StringBuilder();
        readInstallHeadSample(resb);
        
        // Entries come in whatever order listFiles returns, so section order can differ between
        // runs; a plain file has no moduleVersion.config under it and is skipped.
        for(File dir:installDir.toFile().listFiles()){
            Path mvcPath=dir.toPath().resolve("moduleVersion.config");
            if (Files.exists(mvcPath)) {
                resb.append("["+dir.getName()+"]").append(ENTER);
                readJvmConfig(dir, resb);
                readModuleVersionConfig(mvcPath, resb);
                resb.append(ENTER);
            }
            
        }
        
       
        log.info("打印结果："+ENTER+resb.toString());
        
        writeFile(resb);
    }
    
    private void writeFile(StringBuilder resb) throws Exception{
        Path writePath=Paths.get("ex.install.sample").toAbsolutePath();
        Files.write(writePath, resb.toString().getBytes("UTF-8"));
        log.info("结果已写入文件："+writePath.toString());
    }
    
    private void readModuleVersionConfig(Path mvcPath,StringBuilder resb) throws IOException{
        StringBuilder sb=new StringBuilder();
        List<String> strList=Files.readAllLines(mvcPath);//    run.log.path = /data/app/agent/logs
        for(String line:strList){
            // Only lines without '=' are kept, so key/value settings are dropped and the remaining
            // lines are copied in file order.
            if(line.contains("=")){continue;}
            sb.append(line).append(ENTER);
        }
        resb.append(sb);
    }
    
    private void readJvmConfig(File dir,StringBuilder resb) throws IOException{
        
        //解析该模块的systemd服务文件，读取其中 ExecStart 的值，取出-D、-X开头的值，再排除 java.io.tmpdir java.security.egd 开头的值
        
        StringBuilder sb=new StringBuilder();
        if(isLinuxOS()){
            // Uses the same unit-file path rule as installation, so the active profile decides
            // which unit file is read, e.g. test-agent.service for profile "test".
            Path runScriptPath=InstallExecuter4CentOS.getRunScriptPath(dir.getName(),installExecuter.getProfiles());
            if(!Files.exists(runScriptPath)){log.info("该模块的执行脚本不存在！runScriptPath="+runScriptPath);return;}
            List<String> strList=Files.readAllLines(runScriptPath);
            for(String str:strList){
                if(str.startsWith("ExecStart=")){
                    // Splitting on single spaces means "ExecStart=/usr/bin/java -Xmx1g -Dapp=x
                    // -Djava.io.tmpdir=/t" yields "-Xmx1g " and "-Dapp=x ", each with a trailing
                    // space; the first token keeps the ExecStart= prefix and never matches.
                    String[] sarr=str.split(" ");
                    for(String ops:sarr){
                        if(ops.startsWith("-Djava.io.tmpdir")||ops.startsWith("-Djava.security.egd")){continue;}
                        if(ops.startsWith("-D")||ops.startsWith("-X")){
                            sb.append(ops+" ");
                        }
                    }
                }
            }
        }else{
            log.info("该操作系统暂不支持readJvmConfig操作！osName="+getOSName());
        }
        // Nothing is appended when no option matched or on a non-Linux OS, so such sections have
        // no JVM line.
        if(sb.length()>0){
            resb.append(sb+ENTER);
        }
        
    }
    
    
    private void readInstallHeadSample(StringBuilder resb) throws Exception{
        InputStream is=Thread.currentThread().getContextClassLoader().getResourceAsStream("installsample/head.install");
        BufferedReader r=new BufferedReader(new InputStreamReader(is,"UTF-8"));
        String s=r.readLine();
        while(s!=null){
           
            // Each template line is trimmed, so indentation in head.install is lost, and every
            // line is ended with Logger.LineSeparator.
            s=s.trim();
            
            resb.append(s).append(ENTER);
            
            s=r.readLine();
        }
        r.close();
        is.close();
    }
    

}
