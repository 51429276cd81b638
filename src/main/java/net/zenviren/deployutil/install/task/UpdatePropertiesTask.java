package net.zenviren.deployutil.install.task;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.zenviren.deployutil.install.task.predicate.IpPredicate;
import net.zenviren.deployutil.install.task.vo.UpdatePropertiesInfo;
import net.zenviren.deployutil.install.task.vo.UpdatePropertiesItem;
import net.zenviren.deployutil.log.Logger;
import net.zenviren.deployutil.log.LoggerFactory;
import net.zenviren.deployutil.util.AskExecuteUtil;
import net.zenviren.deployutil.util.FileUtil;
import net.zenviren.deployutil.util.OrderedProperties;
import net.zenviren.deployutil.util.ReadInputUtil;

public class UpdatePropertiesTask extends AbstractTask {

    private final static Logger log = LoggerFactory.getLogger(UpdatePropertiesTask.class);

    @Override
    public void execute() throws Exception {
        // With no parameters the script is read from the console; lines are split on "\n" only.
        if(params.isEmpty()) {
            String input = ReadInputUtil.readMultiInput("请输入要修改的配置脚本（不支持输入后修改）："+Logger.LineSeparator);
            List<String> lineList= Arrays.asList(input.split("\\n"));
            UpdatePropertiesInfo upinfo = UpdatePropertiesInfo.parseLineList(lineList);
            compareModify(upinfo);
        } else {
            String pathstr = params.get(0);
            Path path = Paths.get(pathstr).toAbsolutePath();
            log.info("配置文件路径为："+path);
            UpdatePropertiesInfo upinfo = UpdatePropertiesInfo.parseFile(path);
            compareModify(upinfo);
        }
    }

    /**
     * Builds, compares and reports every target, then restarts the services of the entries
     * AskExecuteUtil returns.
     */
    private void compareModify(UpdatePropertiesInfo upinfo) throws Exception {
        List<ModifyFile> modifyList = new ArrayList<>();
        for (UpdatePropertiesItem item : upinfo.getItemList()) {
            // The predicate is stored on the item so doCompare can test it later. A parameter list
            // without "--predicate.ip" lines gives an empty predicate, which always matches.
            IpPredicate ip = IpPredicate.parse(item.getParamList());
            item.setIpPredicate(ip);
            boolean added = false;
            // Every entry in the install directory is probed as a service directory. For example,
            // two services that both hold resources/app/x.properties give two ModifyFile entries
            // for one item.
            for (File cdir : installDir.toFile().listFiles()) {
                Path filePath = cdir.toPath().resolve("resources").resolve(item.getProjectName()).resolve(item.getFileName());
                if(Files.exists(filePath)) {
                    ModifyFile mf = new ModifyFile();
                    mf.item = item;
                    mf.servicePath = cdir.toPath().toAbsolutePath();
                    mf.filePath = filePath.toAbsolutePath();
                    // Values are cloned so that each target file records its own compare result
                    // and old value without touching the shared item.
                    mf.putValueMap(item.getValueMap());
                    modifyList.add(mf);
                    added = true;
                }
            }
            // An item with no file anywhere is still listed, with null paths, so it appears in the
            // report; doCompare then marks all of its values as unchanged.
            if(!added) {
                ModifyFile mf = new ModifyFile();
                mf.item = item;
                mf.putValueMap(item.getValueMap());
                mf.nonModifyRemark = "没有找到该模块";
                modifyList.add(mf);
            }
        }
        for (ModifyFile mf : modifyList) {
            mf.doCompare();
        }
        List<AskExecuteUtil.ExecuteInfo<ModifyFile>> executeList = AskExecuteUtil.execute(modifyList, "需要更新的配置项比对结果如下：",
                (executeInfo)-> {
            ModifyFile modifyFile = executeInfo.getValue();
            StringBuilder sb = new StringBuilder();
            String desc = executeInfo.getShowIndexString()+"["+modifyFile.item.getProjectName()+":"+modifyFile.item.getFileName()+"] "+
                    (modifyFile.filePath==null ? "没有找到配置文件" : modifyFile.filePath.toString());
            executeInfo.getAttrMap().put("desc", desc);
            sb.append(desc + Logger.LineSeparator);
            // Starts by assuming no question is needed; the flag is cleared as soon as any value
            // needs modifying.
            executeInfo.setDonotAsk(true);
            modifyFile.valueMap.forEach((k, v) -> {
                if (v.getRemark()!=null && v.getRemark().length()>0) {
                    sb.append(" " + v.getRemark()).append(Logger.LineSeparator);
                }
                if(v.getNeedModify()) {
                    sb.append(" (修改) ");
                } else {
                    sb.append(" (不改) ");
                }
                sb.append ("(" + v.getCompareRemark() + ") " + k + "=" + v.getOldValue()+" --> "+v.getValue()+
                        Logger.LineSeparator);
                if(v.getNeedModify()) {
                    executeInfo.setDonotAsk(false);
                }
            });
            return sb.toString();
        }, (executeInfo)-> "是否执行修改："+executeInfo.getAttrMap().get("desc").toString(),
                (executeInfo)-> executeInfo.getValue().doModify());
        if(executeList.size()>0) {
            // A service with several modified files is restarted once.
            List<String> serviceNames = new ArrayList<>();
            // The service name is the last element of the service directory path, and one name is
            // added for each returned entry.
            executeList.forEach((executeInfo)-> serviceNames.add(executeInfo.getValue().servicePath.toFile().getName()));
            RestartTask.execRestart(installExecuter, installDir, serviceNames);
        }
    }

    /**
     * Pairs one item with one target file. filePath and servicePath stay null when no file was
     * found. A non-null nonModifyRemark means no value of this entry will be changed.
     */
    class ModifyFile {
        UpdatePropertiesItem item;
        String nonModifyRemark;
        Path filePath;
        Path servicePath;
        Map<String, UpdatePropertiesItem.PropertiesValue> valueMap = new LinkedHashMap<>();

        void putValueMap(Map<String, UpdatePropertiesItem.PropertiesValue> valueMap) {
            valueMap.forEach((k, v)->{
                this.valueMap.put(k, v.clone());
            });
        }

        /**
         * Sets needModify, a remark and the old value on every cloned value. For example, a key
         * that is absent from the file gets "新增" and is modified. A key whose value is equal to
         * the new one gets "值没变" and is left alone.
         */
        void doCompare() {
            // An IP mismatch replaces a "not found" remark when both apply.
            if(item.getIpPredicate()!=null && !item.getIpPredicate().isMatch()) {
                nonModifyRemark = "IP地址不匹配";
            }
            if(filePath==null) {
                valueMap.forEach((k, pv)-> {
                    pv.setCompareResult(false,  nonModifyRemark,null);
                });
            } else {
                OrderedProperties orgProperties = FileUtil.readProperties(filePath, "UTF-8");
                valueMap.forEach((k, pv)-> {
                    String oldv = orgProperties.getProperty(k);
                    if(nonModifyRemark!=null) {
                        pv.setCompareResult(false, nonModifyRemark, oldv);
                    } else if (oldv==null) {
                        pv.setCompareResult(true, "新增", oldv);
                    } else if (oldv.equals(pv.getValue())) {
                        pv.setCompareResult(false, "值没变", oldv);
                    } else {
                        pv.setCompareResult(true, "修改", oldv);
                    }
                });
            }
        }

        void doModify() throws Exception {
            //先备份
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");
            String time = df.format(new Date());
            Path bakdir = servicePath.resolve("bak").resolve(item.getProjectName()+"_"+item.getFileName()+"_"+time);
            if(!Files.exists(bakdir)) {
                Files.createDirectories(bakdir);
            }
            Path bakFile = bakdir.resolve(item.getFileName());
            if(Files.exists(bakFile)) {
                bakFile = bakdir.resolveSibling(item.getFileName()+"_"+System.currentTimeMillis());
            }
            Files.copy(filePath, bakFile, StandardCopyOption.REPLACE_EXISTING);
            log.info("备份配置文件到："+bakFile.toString());
            // The file is read again rather than reusing the compare snapshot. Keys outside
            // valueMap are kept, and only values flagged needModify are written.
            OrderedProperties orgProperties = FileUtil.readProperties(filePath, "UTF-8");
            valueMap.forEach((key, pv)-> {
                if(pv.getNeedModify()) {
                    orgProperties.put(key, pv.getValue());
                }
            });
            try (FileOutputStream out = new FileOutputStream(filePath.toFile())) {
                orgProperties.store(out, "update by deployutil.");
            }
            log.info("配置文件修改成功！" + filePath.toString());
        }
    }
}
