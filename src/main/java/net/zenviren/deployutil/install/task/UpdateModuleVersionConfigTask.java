/*
 * Sets one key=value line in every service's moduleVersion.config under the install directory,
 * then restarts the affected services. execute parses the pair into newKey and newValue, which
 * MatchItem reads. compareModify prepares each file's edited lines, asks through
 * AskExecuteUtil.execute, and restarts the returned services. Lines are edited as text, so
 * comments and line order are kept.
 */
package net.zenviren.deployutil.install.task;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.zenviren.deployutil.log.Logger;
import net.zenviren.deployutil.log.LoggerFactory;
import net.zenviren.deployutil.util.AskExecuteUtil;

public class UpdateModuleVersionConfigTask extends AbstractTask {
	private static final Logger log = LoggerFactory.getLogger(UpdateModuleVersionConfigTask.class);

	private String newKey;
	private String newValue;

	@Override
	public void execute() throws Exception {
		if(params.isEmpty()) throw new Exception("请输入要修改的配置值！格式为：key=value");
		// Parameters are joined without separators and split at the first '=', so ["k", "=v"]
		// gives key k and value v.
		StringBuffer kvsb=new StringBuffer();
		for(String p:params) kvsb.append(p);
		String kvstr=kvsb.toString();
		int i=kvstr.indexOf("=");
		if(i==-1) throw new Exception("输入的配置值格式不对！格式为：key=value");
		newKey=kvstr.substring(0, i).trim();
		newValue=kvstr.substring(i+1).trim();
		log.info("要修改的moduleVersion.config中配置项为："+newKey+"="+newValue);
		
		compareModify();
		
		
	}


	private void compareModify() throws Exception{
		List<MatchItem> matchList=new ArrayList<>();
		for(File cdir:installDir.toFile().listFiles()){
			Path filePath=cdir.toPath().resolve("moduleVersion.config");
			if(Files.exists(filePath)){
				MatchItem mf=new MatchItem();
				mf.compare(filePath.toAbsolutePath());
				matchList.add(mf);
			}
		}
		List<AskExecuteUtil.ExecuteInfo<MatchItem>> executeList=AskExecuteUtil.execute(matchList,
				"需要更新的moduleVersion.config比对结果如下：",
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
		String updateType;
		boolean isModify = false;
		String oldValue = null;
		List<String> newLines=new ArrayList<>();

		public void compare(Path filePath) throws Exception{
			this.filePath = filePath;
			List<String> lines =Files.readAllLines(this.filePath);
			// newLines starts as a copy of the file, so doModify writes the file back unchanged
			// apart from the edited or inserted lines.
			newLines=new ArrayList<>(lines);
			int lastIndex=0;
			for(int m=0;m<lines.size();m++){
				String line=lines.get(m).trim();
				if(line.startsWith("#")) continue;
				int i=line.indexOf("=");
				if(i==-1) continue;
				// lastIndex records the last key=value line. Every matching line whose trimmed
				// value differs is replaced by newKey=newValue and loses its original spacing.
				lastIndex=m;
				String key=line.substring(0, i).trim();
				String value=line.substring(i+1).trim();
				if(key.equals(newKey)){
					oldValue=value;
					if(oldValue.equals(newValue)){
						updateType = "无需修改";
					}else{
						updateType = "修改配置";
						isModify=true;
						newLines.set(m, newKey+"="+newValue);
					}
				}
			}
			// updateType is still null only when no line holds the key. For example, ["#a", "x=1",
			// "#b"] gives lastIndex 1, so the new line goes in at index 2, before "#b". A file
			// with only comment lines keeps lastIndex 0 and gets the new line at index 1.
			if(updateType==null){
				updateType = "新增配置";
				isModify=true;
				// insert after the last key=value line, but never past the end of an empty file
				newLines.add(Math.min(lastIndex+1, newLines.size()), newKey+"="+newValue);
			}
		}
		
		public String getServiceName() {
			// The file sits directly in <installDir>/<service>, so the parent directory's name is
			// the service name.
			return filePath.getParent().getFileName().toString();
		}
		
		public String toUpdateString() {
			return String.format(" (%s) [%s] %s = %s --> %s", 
					updateType, getServiceName(), newKey, oldValue, newValue);
		}

		public void doModify() throws Exception {
			if (isModify) {
				// Files.write uses UTF-8 and ends every line with the platform line separator.
				Files.write(filePath, newLines);
				log.info("修改成功! " + toUpdateString()+"; filePaht="+filePath.toString());
			}
		}

	}
}
