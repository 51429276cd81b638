/*
 * Offers to restart the systemd unit of each module under installDir and, after each confirmed
 * restart, shows error output from that module's info.log. Module names become systemctl restart
 * commands by the same unit-path rule as enabling, are deduplicated, and are confirmed one by one
 * through AskExecuteUtil. After a restart, tail -f runs on the module's info.log; ERROR lines and
 * the untagged lines after them are echoed to the console, and the tail process handed to the
 * second callback is destroyed after a 3 second sleep.
 */
package net.zenviren.deployutil.install.task;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.zenviren.deployutil.install.InstallExecuter;
import net.zenviren.deployutil.log.Logger;
import net.zenviren.deployutil.log.LoggerFactory;
import net.zenviren.deployutil.util.AskExecuteUtil;
import net.zenviren.deployutil.util.RunCmdUtil;

public class RestartTask extends AbstractTask{
    
    private static final Logger log=LoggerFactory.getLogger(RestartTask.class);
    
    
    public static final String LogPathConfigKey="run.log.path";
    
    /**
     * Null off Linux or when the unit file is missing; execRestart skips such names.
     */
    public static String getRestartCmd(InstallExecuter installExecuter,String serviceName){
        if(AbstractTask.isLinuxOS()){
            Path runScriptPath=InstallExecuter4CentOS.getRunScriptPath(serviceName,installExecuter.getProfiles());
            if(Files.exists(runScriptPath)){
                return "systemctl restart "+runScriptPath.getFileName().toString();
            }
        }
        return null;
    }
    
    /**
     * The log dir is the value of the first line starting with run.log.path in
     * moduleVersion.config, e.g. "/data/app/agent/logs". If there is no such line, or its value is
     * empty, it is <installDir>/<service>/logs. The result is null only when reading the file fails.
     */
    public static String getLogPath(Path installDir,String serviceName){
        String logPath=null;
        try {
            //可以从moduleVersion.config文件中取得日志路径
            // run.log.path = /data/app/agent/logs
            
            Path serviceDir=installDir.resolve(serviceName);
            Path confpath=serviceDir.resolve("moduleVersion.config").toAbsolutePath();
            if(Files.exists(confpath)){
                List<String> moduleconfiglist=Files.readAllLines(confpath);
                for(String line:moduleconfiglist){
                    line=line.trim();
                    if(line.startsWith(LogPathConfigKey)){
                        // The split is limited to two parts, so a value that itself contains '='
                        // stays whole.
                        String[] sarr=line.split("=",2);
                        logPath=sarr[1].trim();
                        
                        break;
                    }
                }
            }
                            
            if(logPath==null||logPath.isEmpty()){
                logPath=serviceDir.resolve("logs").toAbsolutePath().toString();
            }
        } catch (IOException e) {
            log.error("getLogPath出错！",e);
        }
        return logPath;

    }
    
    public static void startErrorLogPrint(Path installDir,String serviceName){
        //取出 对应的错误日志文件路径
        String logPath=getLogPath(installDir,serviceName);
        Path infolog=null;
        // With no log dir or no info.log there is nothing to show, so the method returns without
        // running tail.
        if(logPath==null){
            return;
        }else{
            infolog=Paths.get(logPath).resolve("info.log").toAbsolutePath();
            if(!Files.exists(infolog)){
                return;
            }
        }
        
        log.debug("---start print error log by "+serviceName+"--- logPath="+infolog.toString());
        //tail -f xxx.log
        String logCmd="tail -f "+infolog.toString();
        // An AtomicBoolean gives the lambda a mutable flag, since captured locals must be
        // effectively final.
        AtomicBoolean continuePrintError=new AtomicBoolean(false);
        // The line callback is a small state machine: an " ERROR " line is printed and turns
        // printing on, and later lines keep printing until one carries another level tag. E.g. an
        // ERROR line followed by "\tat x.y(Z.java:1)" prints both, and a following INFO line stops
        // it.
        RunCmdUtil.exec(logCmd, null, false, line->{
            if(line.contains(" ERROR ")){
                System.out.print(line);
                continuePrintError.getAndSet(true);
            }else if(continuePrintError.get()){
                if(line.contains(" INFO ")||line.contains(" DEBUG ")||line.contains(" WARN ")||line.contains(" TRACE ")){
                    continuePrintError.getAndSet(false);
                }else{
                    System.out.print(line);
                }
            }
        }, p->{
            // The second callback gets the tail process; it sleeps 3 seconds and then destroys it,
            // so tail -f, which never ends on its own, is stopped. An interrupt is only logged,
            // and the process is still destroyed.
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                log.error("", e);
            }
            p.destroy();
        });
        
        log.debug("---end print error log by "+serviceName+"---");

        
    }
    
    
    /**
     * Offers to restart each named service once, in first-seen order; services without a restart
     * command are skipped.
     */
    public static void execRestart(InstallExecuter installExecuter,Path installDir,List<String> serviceNames) throws Exception{
        // cmdMap maps each restart command to the name of the service it restarts.
        Map<String,String> cmdMap=new LinkedHashMap<>();
        for(String serviceName:serviceNames){
            String cmd=getRestartCmd(installExecuter,serviceName);
            if(cmd!=null){
                // Keying by command lets the callback below find the service name again for the
                // command the user confirmed.
                cmdMap.putIfAbsent(cmd,serviceName);
            }
        }
        
        // Each confirmed command runs first, and its service's log is then tailed before the next item.
        AskExecuteUtil.execute(new ArrayList<>(cmdMap.keySet()), "查找到以下要重启的服务：", item->item.getShowIndexString()+item.getValue(), item->"是否执行重启 "+item.getShowIndexString()+item.getValue(), item->{
            String cmd=item.getValue();
            RunCmdUtil.exec(cmd);
            // The log is tailed only after the restart command has run, so errors from the new
            // start can appear.
            startErrorLogPrint(installDir, cmdMap.get(cmd));
            log.info("成功执行 "+item.getShowIndexString()+cmd);
        });
    }
    
    
    @Override
    public void execute() throws Exception {
        List<String> serviceNames=new ArrayList<>();
        
        
        // Every entry of installDir becomes a name; those without a unit file yield no command.
        for(File dir:installDir.toFile().listFiles()){
            serviceNames.add(dir.getName());
        }
        
        execRestart(installExecuter,installDir,serviceNames);

    }

}
