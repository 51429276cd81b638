/*
 * Offers to enable, through systemctl, the systemd unit of each module under installDir. Names
 * become unit files via InstallExecuter4CentOS.getRunScriptPath, and only names whose unit file
 * exists get a command. The user confirms each command through AskExecuteUtil before RunCmdUtil
 * runs it.
 */
package net.zenviren.deployutil.install.task;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.zenviren.deployutil.install.InstallExecuter;
import net.zenviren.deployutil.log.Logger;
import net.zenviren.deployutil.log.LoggerFactory;
import net.zenviren.deployutil.util.AskExecuteUtil;
import net.zenviren.deployutil.util.RunCmdUtil;

public class EnableTask extends AbstractTask{
    
    private static final Logger log=LoggerFactory.getLogger(EnableTask.class); 
    
    /**
     * Returns null off Linux or when the unit file is missing; e.g. module "agent" with profile
     * "test" gives "systemctl enable test-agent.service".
     */
    private static String  getEnableCmd(InstallExecuter installExecuter,String serviceName){
        if(AbstractTask.isLinuxOS()){
            Path runScriptPath=InstallExecuter4CentOS.getRunScriptPath(serviceName,installExecuter.getProfiles());
            if(Files.exists(runScriptPath)){
                return "systemctl enable "+runScriptPath.getFileName().toString();
            }
        }
        return null;
    }
    
    
    /**
     * Null commands are filtered out, so on a non-Linux OS the list handed to AskExecuteUtil is
     * empty.
     */
    public static void execEnable(InstallExecuter installExecuter,List<String> serviceList) throws Exception{
        
        List<String> cmdList=new ArrayList<>();
        for(String serviceName:serviceList){
            String cmd=getEnableCmd(installExecuter,serviceName);
            if(cmd!=null){
                cmdList.add(cmd);
            }
        }
        
        AskExecuteUtil.execute(cmdList, "查找到以下可以设置开机自动启动的服务：", item->item.getShowIndexString()+item.getValue(), item->"是否设置开机自动启动 "+item.getShowIndexString()+item.getValue(), item->{
            String cmd=item.getValue();
            RunCmdUtil.exec(cmd);
            log.info("成功执行 "+item.getShowIndexString()+cmd);
        });
    }
    

    @Override
    public void execute() throws Exception {
        List<String> serviceList=new ArrayList<>();
        // Every entry of installDir, directory or not, becomes a candidate name; those without a
        // unit file drop out in execEnable.
        for(File dir:installDir.toFile().listFiles()){
            serviceList.add(dir.getName());
        }
        
        execEnable(installExecuter, serviceList);
    }

}
