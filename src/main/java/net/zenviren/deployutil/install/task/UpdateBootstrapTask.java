/*
 * Sets one key in every service's resources/bootstrap.properties under the install directory, then
 * restarts the affected services. execute parses the input into newKey and newValue, which the
 * inner MatchItem instances read, so these fields must be set before compareModify runs.
 * compareModify builds one MatchItem per existing file and passes the list to
 * AskExecuteUtil.execute with display, prompt and action callbacks. It then gives the service
 * names of the returned entries to RestartTask.execRestart.
 */
package net.zenviren.deployutil.install.task;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.zenviren.deployutil.log.Logger;
import net.zenviren.deployutil.log.LoggerFactory;
import net.zenviren.deployutil.util.AskExecuteUtil;
import net.zenviren.deployutil.util.FileUtil;
import net.zenviren.deployutil.util.OrderedProperties;

public class UpdateBootstrapTask extends AbstractTask {
	private static final Logger log = LoggerFactory.getLogger(UpdateBootstrapTask.class);

	private String newKey;
	private String newValue;

	@Override
	public void execute() throws Exception {
		if(params.isEmpty()) throw new Exception("请输入要修改的配置值！格式为：key=value");
		// Parameters are joined with no separator and split at the first '=', so ["a.b", "=",
		// "x=y"] becomes key "a.b" and value "x=y", with both sides trimmed.
		StringBuffer kvsb=new StringBuffer();
		for(String p:params) kvsb.append(p);
		String kvstr=kvsb.toString();
		int i=kvstr.indexOf("=");
		if(i==-1) throw new Exception("输入的配置值格式不对！格式为：key=value");
		newKey=kvstr.substring(0, i).trim();
		newValue=kvstr.substring(i+1).trim();
		log.info("要修改的bootstrap.properties中配置项为："+newKey+"="+newValue);
		
		compareModify();
	}


	private void compareModify() throws Exception{
		List<MatchItem> matchList=new ArrayList<>();
		// Entries that are plain files, or that have no resources/bootstrap.properties, fail the
		// exists check and are skipped.
		for(File cdir:installDir.toFile().listFiles()){
			Path filePath=cdir.toPath().resolve("resources").resolve("bootstrap.properties");
			if(Files.exists(filePath)){
				MatchItem mf=new MatchItem();
				mf.compare(filePath.toAbsolutePath());
				matchList.add(mf);
			}
		}
		List<AskExecuteUtil.ExecuteInfo<MatchItem>> executeList=AskExecuteUtil.execute(matchList,
				"需要更新的bootstrap.properties比对结果如下：",
				item->{
					MatchItem mf=item.getValue();
					return mf.toUpdateString();
				},
				item->{
					MatchItem mf=item.getValue();
					if (mf.isModify) return "是否执行修改："+mf.toUpdateString();
					else return null;
				},
				item->{
					MatchItem mf=item.getValue();
					mf.doModify();
				});
		if(executeList.size()>0){
			List<String> serviceNames=new ArrayList<>();
			executeList.forEach(item->serviceNames.add(item.getValue().getServiceName()));
			RestartTask.execRestart(installExecuter, installDir, serviceNames);
		}
	}




	private class MatchItem {
		Path filePath;
		OrderedProperties prep;
		String updateType;
		boolean isModify = false;
		String oldValue = null;

		public void compare(Path filePath) {
			this.filePath = filePath;
			prep = FileUtil.readProperties(filePath, "UTF-8");
			Object oldv = prep.get(newKey);
			// String.valueOf turns a missing key into the text "null", and toUpdateString shows
			// that text as the old value of a new entry.
			oldValue = String.valueOf(oldv);
			if (oldv == null) {
				updateType = "新增配置";
				isModify = true;
			} else if (oldv.toString().equals(newValue)){
				updateType = "无需修改";
			} else {
				updateType = "修改配置";
				isModify = true;
			}
		}
		
		public String getServiceName() {
			// The path is <installDir>/<service>/resources/bootstrap.properties, so going up two
			// parents gives the service directory name.
			return filePath.getParent().getParent().getFileName().toString();
		}
		
		public String toUpdateString() {
			return String.format(" (%s) [%s] %s = %s --> %s", 
					updateType, getServiceName(), newKey, oldValue, newValue);
		}

		public void doModify() throws Exception {
			if (isModify) {
				prep.put(newKey, newValue);
				try (FileOutputStream out = new FileOutputStream(filePath.toFile())) {
					prep.store(out, "update by deployutil.");
				}
				log.info("修改成功! " + toUpdateString()+"; filePaht="+filePath.toString());
			}
		}

	}
}
