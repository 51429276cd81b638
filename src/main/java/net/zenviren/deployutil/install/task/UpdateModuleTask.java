/*
 * Updates the module versions recorded in each service's moduleVersion.config, either for one
 * module or in batch from an install config, and on Linux offers to restart the changed services.
 * execute picks the mode from the parameters. Both paths collect UpdateModuleInfo entries and pass
 * them to AskExecuteUtil.execute with display, prompt and action callbacks, gathering the names of
 * services whose config was written. restartLinuxService turns those names into restart commands
 * through RestartTask.
 */
package net.zenviren.deployutil.install.task;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.zenviren.deployutil.install.InstallConfig;
import net.zenviren.deployutil.install.task.vo.ModuleVersionConfig;
import net.zenviren.deployutil.install.task.vo.ModuleVersionItem;
import net.zenviren.deployutil.install.task.vo.UpdateModuleInfo;
import net.zenviren.deployutil.log.Logger;
import net.zenviren.deployutil.log.LoggerFactory;
import net.zenviren.deployutil.util.AskExecuteUtil;
import net.zenviren.deployutil.util.ReadInputUtil;
import net.zenviren.deployutil.util.RunCmdUtil;

public class UpdateModuleTask extends AbstractTask {
	private static final Logger log = LoggerFactory.getLogger(UpdateModuleTask.class);

	/**
	 * findServiceDir fills this on first use with the config of each install directory entry that
	 * has one, and keeps it for the life of the task; null means not yet scanned.
	 */
	private List<ModuleVersionConfig> allOldMvcList=null;

	@Override
	public void execute() throws Exception {
		// With no parameters, the text is read interactively with double quotes stripped, and a
		// leading '[' selects batch mode. A single parameter that names an existing file is read
		// as a batch config; any other parameters describe a single module.
		if(params.size()==0){
			String input=ReadInputUtil.readMultiInput("请输入模块版本信息（不支持输入后修改）："+Logger.LineSeparator);
			input=input.replace("\"", "");
			if(input.startsWith("[")){
				InstallConfig installConfig=InstallConfig.readInstallConfigString(input);
				updateBatch(installConfig);
			}else{
				updateSingleModule(Arrays.asList(input));
			}
		}else if(params.size()==1){
			Path updateFilePath=Paths.get(params.get(0));
			if(Files.exists(updateFilePath)){
				InstallConfig installConfig=InstallConfig.readInstallConfigFile(updateFilePath);
				updateBatch(installConfig);
			}else{
				updateSingleModule(params);
			}
		}else{
			updateSingleModule(params);
		}
		
	}

	private void updateBatch(InstallConfig toUpdateConfig) throws Exception{
		List<UpdateModuleInfo> updateList = new ArrayList<>();
		// Each module container name in the batch config is treated as a service name, and its
		// value lines become the wanted versions.
		for (String serviceName : toUpdateConfig.getModuleContainerNames()) {
			
			ModuleVersionConfig toUpdateMvc = ModuleVersionConfig.createFromLineList(serviceName, toUpdateConfig.getModuleContainerValue(serviceName));


			
			Path serviceDir = installDir.resolve(serviceName);
			// When no directory carries the service name, services are matched by module list
			// instead; with no match at all, each module is listed as a new service. A directory
			// without moduleVersion.config is skipped.
			if (Files.exists(serviceDir)) {
				ModuleVersionConfig oldMvc = ModuleVersionConfig.createFromDir(serviceDir.toFile());
				if (oldMvc != null) updateList.addAll(compareModuleVersionConfig(oldMvc, toUpdateMvc));
			}else{
				List<Path> findServiceList=findServiceDir(toUpdateMvc);
				if(findServiceList.size()>0){
					for(Path p:findServiceList){
						ModuleVersionConfig oldMvc = ModuleVersionConfig.createFromDir(p.toFile());
						updateList.addAll(compareModuleVersionConfig(oldMvc, toUpdateMvc));
					}
				}else{
					//此时需要安装新的服务
					for(ModuleVersionItem updateItem:toUpdateMvc.getOldVersionList()){
						// Every wanted module becomes a CreateService entry with no old item, and
						// the action callback only logs it as unsupported.
						UpdateModuleInfo updateModuleInfo = new UpdateModuleInfo(UpdateModuleInfo.UpdateModuleType.CreateService, null, updateItem, toUpdateMvc);
						updateList.add(updateModuleInfo);
					}
				}
			}
		}

		// A service with several changed modules yields several ModifyVer entries, so the set
		// keeps each name once, in first-seen order.
		Set<String> successList=new LinkedHashSet<>();
		AskExecuteUtil.execute(updateList,
				"模块版本比对结果如下：",
				item->{
					return item.getShowIndexString()+item.getValue().toUpdateString();
				},
				item->{
					UpdateModuleInfo um=item.getValue();
					if (um.getUpdateType() == UpdateModuleInfo.UpdateModuleType.Equal) return null;
					return "是否执行更新 "+item.getShowIndexString()+item.getValue().toUpdateString();
				},
				item->{
					UpdateModuleInfo um=item.getValue();
					// Only ModifyVer writes the service's moduleVersion.config and marks the
					// service for restart. Append and CreateService are logged as errors with a
					// new Exception for the stack trace, and any other type does nothing.
					switch (um.getUpdateType()) {
					case ModifyVer:
						um.getServiceModuleVersion().writeModuleVersionConfigFile(um);
						successList.add(um.getServiceName());
						break;
					case Append:
						log.error("暂不支持添加新的模块，请手动操作！"+item.getShowIndexString()+item.getValue().toUpdateString(), new Exception());
						break;
					case CreateService:
						log.error("暂不支持安装新的服务，请使用安装脚本安装！"+item.getShowIndexString()+item.getValue().toUpdateString(), new Exception());
						break;
					default:
						break;
					}
				});
		if (isLinuxOS()) {
			// A copy is passed because restartLinuxService removes names from the list it
			// receives.
			restartLinuxService(new ArrayList<>(successList));
		}
	}

	private List<Path> findServiceDir(ModuleVersionConfig toUpdateMvc)throws Exception {
		// The install directory is scanned once, for the first service whose own directory is
		// missing.
		if(allOldMvcList==null){
			allOldMvcList=new ArrayList<>();
			for(File dir:installDir.toFile().listFiles()){
				ModuleVersionConfig mvc=ModuleVersionConfig.createFromDir(dir);
				if(mvc!=null) allOldMvcList.add(mvc);
			}
		}

		List<Path> relist=new ArrayList<>();
		List<String> toUpdateModuleList=toUpdateMvc.getModuleNameList();
		for(ModuleVersionConfig oldmvc:allOldMvcList){
			// List.equals needs the same module names in the same order, so an installed service
			// that lists the same modules in another order does not match.
			if(oldmvc.getModuleNameList().equals(toUpdateModuleList)){
				relist.add(oldmvc.getDir().toPath());
			}
		}
		return relist;
	}

	private List<UpdateModuleInfo> compareModuleVersionConfig(ModuleVersionConfig oldMvc,
			ModuleVersionConfig toUpdateMvc) {
		List<UpdateModuleInfo> updateList = new ArrayList<>();
		// Each wanted item is matched against the installed list with jarMatch, taking the first
		// hit. An item with no match becomes Append, and a match for which compareUpdate returns
		// null is left out.
		for (ModuleVersionItem updateItem : toUpdateMvc.getOldVersionList()) {
			ModuleVersionItem oldItem = null;
			for (ModuleVersionItem tmpItem : oldMvc.getOldVersionList()) {
				if (updateItem.jarMatch(tmpItem)) {
					oldItem = tmpItem;
					break;
				}
			}
			if (oldItem == null) {
				UpdateModuleInfo upinfo = new UpdateModuleInfo(UpdateModuleInfo.UpdateModuleType.Append, null, updateItem, oldMvc);
				updateList.add(upinfo);
			} else {
				UpdateModuleInfo.UpdateModuleType upType = oldItem.compareUpdate(updateItem, true);
				if (upType != null) {
					UpdateModuleInfo upinfo = new UpdateModuleInfo(upType, oldItem, updateItem, oldMvc);
					updateList.add(upinfo);
				}
			}
		}
		return updateList;
	}

	private void updateSingleModule(List<String> moduleConfig) throws Exception {
		ModuleVersionItem newVersion = ModuleVersionItem.readFromList(moduleConfig);
		log.info("要更新的module为：" + newVersion);

		// 更新配置moduleVersion.config
		List<UpdateModuleInfo> updateList = new ArrayList<>();
		for (File dir : installDir.toFile().listFiles()) {
			ModuleVersionConfig mvc = ModuleVersionConfig.createFromDir(dir);
			if (mvc != null) {
				// Directories without a config, and configs for which compareUpdateVersion returns
				// null, add nothing to the list.
				UpdateModuleInfo updateModuleInfo = mvc.compareUpdateVersion(newVersion, true);
				if (updateModuleInfo != null) {
					updateList.add(updateModuleInfo);
				}
			}
		}
		if (updateList.size() > 0) {
			List<String> successList = new ArrayList<>();
			if (updateList.size() > 0) {

				AskExecuteUtil.execute(updateList,
						"以下服务需要更新模块版本：",
						item->item.getValue().toUpdateString(),
						item->{
							UpdateModuleInfo um=item.getValue();
							if (um.getUpdateType() == UpdateModuleInfo.UpdateModuleType.Equal) return null;
							return "是否更新"+item.getValue().toUpdateString();
						},
						item->{
							UpdateModuleInfo um=item.getValue();
							// Equal entries are only logged. Every other type rewrites the config
							// file and queues the service for restart.
							if (um.getUpdateType() == UpdateModuleInfo.UpdateModuleType.Equal) {
								log.info("版本一样，无需更新！" + um.toUpdateString());
							} else {
								um.getServiceModuleVersion().writeModuleVersionConfigFile(um);
								successList.add(um.getServiceName());
							}
						});
			}

			if (isLinuxOS()) {
				restartLinuxService(successList);
			}
		} else {
			log.info("没有找到需要更新该模块的服务！");
		}
	}

	private void restartLinuxService(List<String> serviceNameList) throws Exception {
		// Services without a unit have no restart command and are skipped, as RestartTask does.
		serviceNameList.removeIf(serviceName->RestartTask.getRestartCmd(installExecuter, serviceName)==null);
		if (serviceNameList.size() > 0) {
			AskExecuteUtil.execute(serviceNameList,
					"以下服务需要重启：",
					item->{
						String cmd=RestartTask.getRestartCmd(installExecuter, item.getValue());
						// The command is stored in the item's attribute map so the prompt and
						// action callbacks can reuse it. They read it back with toString, so they
						// rely on this display callback having run first for the same item.
						item.getAttrMap().put("cmd", cmd);
						return item.getShowIndexString()+cmd;
					},
					item->{
						String cmd=item.getAttrMap().get("cmd").toString();
						return "是否执行重启 "+item.getShowIndexString()+cmd;
					},
					item->{
						String cmd=item.getAttrMap().get("cmd").toString();
						RunCmdUtil.exec(cmd);
						RestartTask.startErrorLogPrint(installDir, item.getValue());
						log.info("成功执行 "+item.getShowIndexString()+cmd);
					});
		}
	}




}
